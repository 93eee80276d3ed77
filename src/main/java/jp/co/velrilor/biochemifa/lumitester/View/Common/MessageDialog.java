/*
 * A one-button alert fragment: its WD_SEL_03 button calls onConfirmed on an optional listener. Any
 * pause of the host counts as a cancellation, after which the dialog closes itself.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velrilor.biochemifa.lumitester.R;

@SuppressLint("ValidFragment")
public class MessageDialog extends DialogFragment {
    public interface MessageDialogListener {
        void onConfirmed();

        void onCancelled();
    }

    private String title;
    private String message;

    private MessageDialogListener listener;

    @SuppressLint("ValidFragment")
    public MessageDialog(String title, String message, MessageDialogListener listener) {
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    /**
     * Lets callers see which text this dialog was created with.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        // There is no negative button, so onCancelled can only come from onPause.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.WD_SEL_03),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onConfirmed();
                                }
                            }
                        })
                .show();

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, such as the app moving to the background, and is followed by
        // dismiss().
        if (listener != null) {
            listener.onCancelled();
        }

        dismiss();
    }
}
