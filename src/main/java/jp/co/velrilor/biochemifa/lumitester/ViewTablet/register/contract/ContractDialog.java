/*
 * Builds a two-button terms dialog, fills its text view from a raw text resource picked by the
 * device language, and lets the pressed button write the sign-up screen's static contract
 * checkbox. The constructor does the work in order: show the dialog, look up the text view in its
 * child view, read the file, then set the text. The listener refers to the dialog field, which is
 * assigned before any button can be pressed.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.register.contract;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.TwoButtonAlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.register.NewRegisterFragment;

/**
 * Shows the terms in a two-button dialog, and the button chosen sets the sign-up screen's
 * contract checkbox.
 */
public class ContractDialog {

    /**
     * Collects the whole terms file, line by line, for a single setText call.
     */
    private StringBuilder termsText = new StringBuilder();

    /**
     * Made as a field initializer, so it already exists when the constructor passes it to
     * TwoButtonAlertView; each button sets the shared checkbox to a fixed value and then dismisses
     * the dialog.
     */
    private TwoButtonAlertView.TwoButtonAlertListener dialogListener = new TwoButtonAlertView.TwoButtonAlertListener() {

        @Override
        public void onYes() {
            NewRegisterFragment.contractCheckBox.setChecked(false);
            dialog.dismiss();
        }

        @Override
        public void onNo() {
            NewRegisterFragment.contractCheckBox.setChecked(true);
            dialog.dismiss();
        }
    };

    private TwoButtonAlertView dialog;
    private Context context;
    private TextView termsView;

    public ContractDialog(View parent, Context context, Activity act) {

        dialog = new TwoButtonAlertView(context, act, dialogListener, null);
        dialog.show(parent, R.layout.layout_terms_of_service, context.getResources().getString(R.string.WD_BTN_07), 16, R.drawable.alert_popup_two_button_white_corners_left, R.color.colorSlateGrey, R.color.colorSlateGrey,
                context.getResources().getString(R.string.WD_BTN_06), 16, R.drawable.alert_popup_two_button_corners_right, R.color.colorAlertButton,
                context.getResources().getString(R.string.WD_NM_08), 20);
        this.context = context;
        termsView = dialog.getChildView().findViewById(R.id.textViewTermsOfServiceText);

        //ファイル読み出し
        BufferedReader reader = null;
        try {
            // Only a language code of exactly "ja" picks the Japanese file; every other locale,
            // such as "en" or "fr", gets the English one.
            if (Locale.getDefault().getLanguage().equals("ja")) {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.jpn)));
            } else {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.eng)));
            }

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a "\n" back; a three-line file
                // gives three newlines, one after the last line too.
                termsText.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the exception is only printed, and the dialog shows whatever lines
            // were read before it.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        termsView.setText(termsText.toString());
    }
}
