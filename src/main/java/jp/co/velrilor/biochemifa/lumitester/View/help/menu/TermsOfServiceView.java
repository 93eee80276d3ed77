/*
 * Opens a dialog with the terms-of-service text, doing all its work in the constructor. It shows
 * an AlertView with the terms layout and looks up the text view in the dialog's child view. It
 * then reads a raw text resource, chosen by the device language, line by line into textBuilder and
 * sets the collected text on that view.
 */
package jp.co.velrilor.biochemifa.lumitester.View.help.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

/**
 * 利用規約のクラス
 */
public class TermsOfServiceView {
    private Activity activity;
    private TextView textView;
    private Context context;
    private AlertView dialog;
    /**
     * Collects the resource text; each line read is followed by a newline.
     */
    private StringBuilder textBuilder = new StringBuilder();

    /**
     * コンストラクタ
     * @param view
     * @param context
     * @param activity
     */
    public TermsOfServiceView(View view, Context context, Activity activity) {
        this.activity = activity;
        this.context = context;

        dialog = new AlertView(context, activity, null);
        // The text view is looked up in the dialog's child view only after show has been called
        // with the terms layout.
        dialog.show(view, R.layout.layout_terms_of_service,null, 1);

        textView = dialog.getChildView().findViewById(R.id.textViewTermsOfServiceText);

        BufferedReader reader = null;
        try {

            // Only a Japanese default locale selects the jpn resource; any other language, such as
            // fr or en, reads eng.
            if (Locale.getDefault().getLanguage().equals("ja")) {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.jpn)));
            } else {
                reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.eng)));
            }

            String line;
            // readLine strips line endings, so a newline is appended after each line; non-empty
            // text therefore always ends with a newline.
            while ((line = reader.readLine()) != null) {
                textBuilder.append(line);
                textBuilder.append("\n");
            }
        } catch (IOException e) {
            // After a read error, the text gathered so far is kept and is still set on the view
            // below.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the BufferedReader also closes the resource stream it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            textView.setText(textBuilder.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
