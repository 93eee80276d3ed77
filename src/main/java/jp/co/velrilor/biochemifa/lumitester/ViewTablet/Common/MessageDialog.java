package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * Dialog with a single confirm button, whose callback may be null. It takes its state through
 * constructor arguments instead of a no-argument constructor, hence the suppressed lint check.
 */
@SuppressLint("ValidFragment")
public class MessageDialog extends DialogFragment {
    private String title;
    private String message;
    private DialogCallback callback;

    @SuppressLint("ValidFragment")
    public MessageDialog(String title, String message, DialogCallback callback) {
        this.title = title;
        this.message = message;
        this.callback = callback;
    }

    /**
     * Returns the message, not the title.
     */
    public String getText() {
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.WD_SEL_03),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With a null callback the button only closes the dialog.
                                if (callback != null) {
                                    callback.onPositive();
                                }
                            }
                        })
                .show();
        // getButton returns the button only once the dialog is shown, which is why show() comes
        // first.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

        return alertDialog;
    }

    /**
     * Any pause, including the removal after the button closed the dialog, reports onNegative and
     * dismisses the dialog, so it never outlives a pause of its screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (callback != null) {
            callback.onNegative();
        }

        dismiss();
    }

    /**
     * onPositive runs on the confirm button. onNegative runs on every pause, including after
     * onPositive.
     */
    public interface DialogCallback {
        void onPositive();

        void onNegative();
    }
}
