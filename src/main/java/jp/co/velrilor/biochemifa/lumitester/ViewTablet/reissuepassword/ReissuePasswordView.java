/*
 * Shows a password-reissue prompt in an AlertView where the user enters a mail address and sends
 * it after confirming. The send button opens a ConfirmDialog whose onNegative handler checks the
 * network, shows progress on the host activity and calls
 * PasswordReissueController.reissuePassword. The outcome appears in a MessageDialog whose buttons
 * decide what follows: success with reissuable clears the login user and opens the login screen,
 * while the other outcomes dismiss the alert, and failures first call onCompleted. Closing the
 * alert with its close button reports onDismissed.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.reissuepassword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * パスワード再発行プロンプトを作成するクラス
 */
public class ReissuePasswordView implements View.OnClickListener {

    private Activity activity;
    private Context context;

    private AlertView alertView;

    private EditText mailField;
    private ImageButton deleteButton;
    private Button sendButton;

    private MessageDialog messageDialog;
    private ConfirmDialog confirmDialog;

    private ReissuePasswordListener listener;

    /**
     * Selects the success path. True sends the user back to login after the info message; false
     * only dismisses the alert.
     */
    private boolean reissuable;

    public interface ReissuePasswordListener {
        void onCompleted();
        void onDismissed();
    }


    /**
     * The views are looked up after show(), from the alert's inflated child view. The close
     * listener reads the listener field at click time and skips the call when it is null.
     */
    public ReissuePasswordView(View parentView, Context context, Activity activity, boolean reissuable, ReissuePasswordListener listener) {
        this.reissuable = reissuable;
        this.alertView = new AlertView(context, activity);
        this.alertView.show(parentView, R.layout.layout_reissue_password,context.getResources().getString(R.string.WD_r1_3_01), Gravity.CENTER_VERTICAL);
        this.mailField = (EditText)this.alertView.getChildView().findViewById(R.id.editTextMail);
        this.deleteButton = (ImageButton)this.alertView.getChildView().findViewById(R.id.imageButtonDelete);
        this.sendButton = (Button)this.alertView.getChildView().findViewById(R.id.buttonReissuePasswordSend);

        this.context = context;
        this.activity = activity;
        this.listener = listener;


        this.deleteButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);

        messageDialog = new MessageDialog("", this.activity.getString(R.string.WD_ERR_05), null);

        this.alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                if(ReissuePasswordView.this.listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    /**
     * Builds a new ConfirmDialog on every call, replacing the one stored in confirmDialog, and
     * shows it. Nothing is sent until that dialog's onNegative fires.
     */
    private void confirmAndSend() {

        confirmDialog = new ConfirmDialog("", this.activity.getString(R.string.WD_CHK_01), new ConfirmDialog.ConfirmDialogCallback() {

            @Override
            public void onPositive() {
            }

            // The reissue request runs here; onPositive and onDismiss do nothing. Without a
            // network connection no request is made, and the error dialog reports onCompleted and
            // closes the prompt whichever button is pressed.
            @Override
            public void onNegative() {
                //パスワードの再発行
                //ネットワークの確認
                if(!AppUtils.isNetworkConnected(context)) {
                    //ネットワークが繋がっていない場合
                    MessageDialog dialog = new MessageDialog("", context.getResources().getString(R.string.WD_ERR_05), new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {
                            if(listener != null) {
                                listener.onCompleted();
                            }
                            alertView.dismiss();
                        }

                        @Override
                        public void onNegative() {
                            if(listener != null) {
                                listener.onCompleted();
                            }
                            alertView.dismiss();
                        }
                    });

                    dialog.show(activity.getFragmentManager(), "dialog");
                } else {
                    PasswordReissueController controller = new PasswordReissueController(context);


                    // The host may be either activity type. The cast to CommonActivity is tried
                    // first, and a ClassCastException marks the host as a TabCommonActivity, so
                    // showProgress(…, true) runs once on whichever type it is.
                    boolean isTablet = false;
                    try {
                        ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), true);
                    } catch(ClassCastException e) {
                        e.printStackTrace();
                        isTablet = true;
                    }

                    if(isTablet) {
                        ((TabCommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), true);
                    }

                    // Copied into a final local so the asynchronous callback can hide the progress
                    // on the same activity type it was shown on.
                    final boolean tabActivity = isTablet;

                    // The mail address is read from the field at this moment, when the
                    // confirmation is answered, not when the dialog was built.
                    controller.reissuePassword(mailField.getText().toString(), new PasswordReissueController.ReissueCallback() {

                        @Override
                        public void onResult(boolean success, String msg) {
                            // Hides the progress first, on the activity type chosen above, then
                            // builds exactly one dialog for the outcome.
                            if(!tabActivity) {
                                ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), false);
                            } else {
                                ((TabCommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), false);
                            }
                            MessageDialog dialog = null;
                            if (success) {
                                // Success with reissuable set: either button clears the login
                                // user, starts the login screen, and then dismisses the alert.
                                // onCompleted is not called on this path.
                                if (reissuable) {
                                    String dialogMsg = "";
                                    dialogMsg = context.getResources().getString(R.string.WD_INFO_11);
                                    dialog = new MessageDialog("", dialogMsg, new MessageDialog.DialogCallback() {

                                        @Override
                                        public void onPositive() {
                                            returnToLogin();
                                            alertView.dismiss();
                                        }

                                        @Override
                                        public void onNegative() {
                                            returnToLogin();
                                            alertView.dismiss();
                                        }
                                    });
                                } else {
                                    // Success without reissuable: either button only dismisses the
                                    // alert, and the listener is not notified.
                                    String dialogMsg = "";
                                    dialogMsg = context.getResources().getString(R.string.WD_INFO_01);
                                    dialog = new MessageDialog("", dialogMsg, new MessageDialog.DialogCallback() {

                                        @Override
                                        public void onPositive() {
                                            alertView.dismiss();
                                        }

                                        @Override
                                        public void onNegative() {
                                            alertView.dismiss();
                                        }
                                    });
                                }
                            } else {
                                // Failure shows the controller's msg text. Either button reports
                                // onCompleted and then dismisses the alert.
                                dialog = new MessageDialog("", msg, new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        if(listener != null) {
                                            listener.onCompleted();
                                        }
                                        alertView.dismiss();
                                    }

                                    @Override
                                    public void onNegative() {
                                        if(listener != null) {
                                            listener.onCompleted();
                                        }
                                        alertView.dismiss();
                                    }
                                });
                            }

                            // dialog is non-null here because every branch above assigns it.
                            dialog.show(activity.getFragmentManager(), "dialog");

                        }
                    });
                }
            }

            @Override
            public void onDismiss() {

            }
        });

        confirmDialog.show(this.activity.getFragmentManager(), "Suc");

    }

    /**
     * Does nothing unless clearLoginUser returns true. In that case no activity is started, but
     * the caller still dismisses the alert afterwards.
     */
    private void returnToLogin(){
        PasswordReissueController controller = new PasswordReissueController(context);
        if(controller.clearLoginUser()) {
            Intent intent = new Intent(activity.getApplication(), CommonActivity.class);
            // 9: login screen fragment
            intent.putExtra("fragment", 9);
            // CLEAR_TOP removes any activities above an existing CommonActivity in the task, and
            // finish() closes the current activity so Back does not return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }

    }


    @Override
    public void onClick(View v) {
        // Send only opens the confirmation. Delete clears the mail field without any listener
        // callback.
        switch (v.getId()) {
            case R.id.buttonReissuePasswordSend:
                confirmAndSend();
                break;
            case R.id.imageButtonDelete:
                this.mailField.getText().clear();
                break;
        }
    }

}
