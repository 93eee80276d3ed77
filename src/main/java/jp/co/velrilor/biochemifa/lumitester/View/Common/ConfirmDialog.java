/*
 * Shows a title and message with a positive and a negative button, forwarding clicks to an
 * optional listener. It closes itself whenever its host pauses. The constructor stores the texts
 * and the listener in fields. onCreateDialog builds the AlertDialog from those fields, and onPause
 * reports onDismissed before dismissing.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * Two-button dialog whose listener may be null. The negative (cancel) label is always WD_SEL_04. The
 * positive label is WD_SEL_07 (retry) when the message equals WD_PERMISSION_05, and WD_SEL_03 (OK) otherwise.
 */
@SuppressLint("ValidFragment")
public class ConfirmDialog extends DialogFragment {
    public interface ConfirmDialogListener {
        void onPositive();

        void onNegative();

        void onDismissed();
    }

    private String title;
    private String message;

    /**
     * May be null; every callback checks it before calling, so a null listener only loses the
     * notifications.
     */
    private ConfirmDialogListener listener;

    @SuppressLint("ValidFragment")
    public ConfirmDialog(String title, String message, ConfirmDialogListener listener) {
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog;

        // An exact string match against the resource text chooses the branch, so any other wording
        // gets the WD_SEL_03 label. The two branches differ only in that positive label.
        if(message.equals(getResources().getString(R.string.WD_PERMISSION_05))){
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.WD_SEL_07),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) {
                                        listener.onPositive();
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.WD_SEL_04),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) {
                                        listener.onNegative();
                                    }
                                }
                            });

        }else{
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.WD_SEL_03),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) {
                                        listener.onPositive();
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.WD_SEL_04),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) {
                                        listener.onNegative();
                                    }
                                }
                            });
        }

        // getButton returns the buttons only once the dialog has been shown. That is why show()
        // comes before all-caps is turned off on both labels.
        AlertDialog alertDialog = dialog.show();

        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setAllCaps(false);
        return alertDialog;

    }

    @Override
    public void onPause() {
        super.onPause();

        // onDismissed fires on every pause of this fragment, such as the app going to the
        // background. The dialog is then dismissed, so it is gone when the screen resumes.
        if (listener != null) {
            listener.onDismissed();
        }

        dismiss();
    }
}
