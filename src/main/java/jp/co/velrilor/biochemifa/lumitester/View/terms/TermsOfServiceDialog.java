/*
 * Shows a two-button dialog with the terms of service and uses the answer to set
 * RegisterFragment's static contract checkbox. The constructor opens the dialog, then reads the
 * whole terms text from a raw resource chosen by the system language and puts it into the dialog's
 * text view. One button leaves the box unchecked, the other checks it, and both close the dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.terms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertDialogView;
import jp.co.velrilor.biochemifa.lumitester.View.register.RegisterFragment;

public class TermsOfServiceDialog {

    /**
     * Collects the terms line by line; it is filled once, in the constructor.
     */
    private StringBuilder termsText = new StringBuilder();

    private AlertDialogView.ChoiceListener dialogListener = new AlertDialogView.ChoiceListener() {

        // onYes clears the checkbox and onNo sets it. The checkbox is a static field of
        // RegisterFragment, not something this class owns.
        @Override
        public void onYes() {
            RegisterFragment.contractCheckBox.setChecked(false);
            dialog.dismiss();
        }

        @Override
        public void onNo() {
            RegisterFragment.contractCheckBox.setChecked(true);
            dialog.dismiss();
        }
    };

    private AlertDialogView dialog;
    private Context context;
    private TextView termsView;

    public TermsOfServiceDialog(View parent, Context context, Activity act){

        dialog = new AlertDialogView(context, act, dialogListener, null);
        dialog.show(parent, R.layout.layout_terms_of_service, context.getResources().getString(R.string.WD_BTN_07), 16, R.drawable.alert_popup_two_button_white_corners_left, R.color.colorSlateGrey, R.color.colorSlateGrey,
                context.getResources().getString(R.string.WD_BTN_06), 16, R.drawable.alert_popup_two_button_corners_right, R.color.colorAlertButton);
        this.context = context;
        termsView = dialog.getChildView().findViewById(R.id.textViewTermsOfServiceText);

        //ファイル読み出し
        BufferedReader reader = null;
        try {
            // システム言語を取得
            String systemLanguage = Locale.getDefault().getLanguage();

            // Any locale whose language is "ja", whatever its country, gets R.raw.jpn; every other
            // language gets R.raw.eng.
            if(systemLanguage.equals("ja")) {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.jpn)));
            } else {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.eng)));
            }

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets "\n" back and the text ends with
                // one trailing newline. For example, lines "A" and "B" become "A\nB\n".
                termsText.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the stack trace is printed, and the text read so far is still set
            // below.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the resource stream on both the normal and the error
            // path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any exception from setting the text is only printed; the dialog opened above is not
        // closed.
        try{
            // 読み込みファイルをセット
            termsView.setText(termsText.toString());
        } catch(Exception e){
            e.printStackTrace();
        }

    }
}
