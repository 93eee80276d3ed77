/*
 * Shows a non-closable alert popup telling the user to put in or take out the tester, depending on
 * the remove flag, until dismiss is called.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * Popup that instructs the user to put in or remove the tester
 */
public class PutTesterPopup {
    private AlertView popup;


    public PutTesterPopup(View view, Context context, Activity activity, boolean remove)
    {
        this.popup = new AlertView(context, activity);
        popup.show(view, R.layout.layout_put_tester, null, 0);


        // The close button is hidden right after show, before the image and text are set.
        popup.setCloseButtonVisible(false);

        // If remove is true, it shows ic_remove_tester with WD_NOTIFY_03, and if false,
        // ic_put_tester with WD_NOTIFY_02; both branches fill the same two views of
        // layout_put_tester.
        if (remove) {
            ImageView imageView = popup.getChildView().findViewById(R.id.imageViewPutTester);
            imageView.setImageResource(R.drawable.ic_remove_tester);

            TextView tv = popup.getChildView().findViewById(R.id.textViewPutTester);
            tv.setText(R.string.WD_NOTIFY_03);
        } else {
            ImageView imageView = popup.getChildView().findViewById(R.id.imageViewPutTester);
            imageView.setImageResource(R.drawable.ic_put_tester);

            TextView tv = popup.getChildView().findViewById(R.id.textViewPutTester);
            tv.setText(R.string.WD_NOTIFY_02);
        }
    }

    /**
     * Closes the popup
     */
    public void dismiss()
    {
        popup.dismiss();
    }
}
