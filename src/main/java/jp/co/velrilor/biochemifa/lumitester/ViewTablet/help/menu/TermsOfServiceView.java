/*
 * Shows the terms of service in an AlertView popup. It opens the popup, reads a raw text resource
 * chosen by the device language into a buffer, then puts the buffered text into the popup's text
 * view.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

public class TermsOfServiceView {

    private AlertView alertView;
    private TextView textView;
    private StringBuilder textBuffer = new StringBuilder();

    private Context context;
    private Activity activity;

    public TermsOfServiceView(View rootView, Context context, Activity activity) {
        this.activity = activity;
        this.context = context;

        alertView = new AlertView(this.context, this.activity);
        alertView.show(rootView, R.layout.layout_terms_of_service,
                context.getResources().getString(R.string.WD_NM_08), 0x14);

        textView = alertView.getChildView().findViewById(R.id.textViewTermsOfServiceText);

        BufferedReader reader = null;
        try {
            // Only a default locale language of "ja" picks R.raw.jpn; any other language, such as
            // "fr", falls back to R.raw.eng.
            if (Locale.getDefault().getLanguage().equals("ja")) {
                reader = new BufferedReader(new InputStreamReader(
                        this.context.getResources().openRawResource(R.raw.jpn)));
            } else {
                reader = new BufferedReader(new InputStreamReader(
                        this.context.getResources().openRawResource(R.raw.eng)));
            }

            String str;
            // readLine strips line endings, so each line gets "\n" added back; a two-line file
            // "A","B" becomes "A\nB\n", with a trailing newline.
            while ((str = reader.readLine()) != null) {
                textBuffer.append(str);
                textBuffer.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the resource stream whether reading succeeded or not.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            textView.setText(textBuffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
