/*
 * Confirmation dialog built as an AlertDialog whose positive and negative buttons forward to a
 * ConfirmDialogCallback. onCreateDialog picks the negative button label by comparing the message
 * with one string resource, then turns off all-caps on both buttons. onPause reports onDismiss to
 * the callback and dismisses the dialog, so the dialog does not outlive a pause of its host.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velrilor.biochemifa.lumitester.R;

@SuppressLint("ValidFragment")
public class ConfirmDialog extends DialogFragment {
    private ConfirmDialogCallback callback;
    private String title;
    private String message;

    /**
     * Title, message and callback are held in fields set by this constructor rather than in a
     * Bundle.
     */
    @SuppressLint("ValidFragment")
    public ConfirmDialog(String _title, String _message, ConfirmDialogCallback callback) {
        title = _title;
        message = _message;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = null;

        // message must be non-null, since equals is called on it; when it matches WD_PERMISSION_05
        // the negative label is WD_SEL_07, otherwise WD_SEL_03, while the positive label is
        // WD_SEL_04 in both branches.
        if (message.equals(getResources().getString(R.string.WD_PERMISSION_05)) ) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(message).setPositiveButton(getResources().getString(R.string.WD_SEL_04), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a null callback, tapping either button only closes the dialog.
                            if (callback != null)
                                callback.onPositive();
                        }
                    }).setNegativeButton(getResources().getString(R.string.WD_SEL_07), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null)
                                callback.onNegative();
                        }
                    });
        } else {
             alertDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(message).setPositiveButton(getResources().getString(R.string.WD_SEL_04), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null)
                                callback.onPositive();
                        }
                    }).setNegativeButton(getResources().getString(R.string.WD_SEL_03), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null)
                                callback.onNegative();
                        }
                    });
        }

        // The buttons can be fetched only after show(), so the builder is shown here and that same
        // AlertDialog is returned.
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

        return alertDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onDismiss fires on every pause, whether or not a button was tapped before it.
        if (callback != null)
            callback.onDismiss();
        dismiss();
    }


    public interface ConfirmDialogCallback {
        void onPositive();
        void onNegative();
        void onDismiss();
    }
}
