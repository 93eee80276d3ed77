/*
 * Shows a non-closable alert popup with a cover message and an image chosen from that message,
 * until dismiss is called.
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
 * Popup that informs about the cover state
 */
public class CoverErrorPopup {
    private AlertView popup;

    public CoverErrorPopup(View view, Context context, Activity activity, String message)
    {
        this.popup = new AlertView(context, activity);
        popup.show(view, R.layout.layout_cover_error, null, 0);

        TextView textView = popup.getChildView().findViewById(R.id.textViewCoverError);
        textView.setText(message);

        ImageView imageView = popup.getChildView().findViewById(R.id.imageViewCoverError);
        // Only a message exactly equal to the WD_NOTIFY_01 string gets the close-cover image, and
        // any other text gets the open-cover image; message must be non-null.
        imageView.setImageResource(message.equals(context.getString(R.string.WD_NOTIFY_01)) ? R.drawable.ic_close_cover : R.drawable.ic_open_cover);

        popup.setCloseButtonVisible(false);
    }

    /**
     * Closes the popup
     */
    public void dismiss()
    {
        popup.dismiss();
    }
}
