/*
 * Shows a confirmation popup for deleting the current account and carries out the deletion when
 * the user confirms. The constructor displays the popup and wires both buttons. The confirm button
 * checks the network, loads the stored user and calls deleteUser asynchronously, with progress
 * shown until the callback. On success, once the message is acknowledged, CommonActivity is
 * started with fragment extra 9 and the current activity finishes; on failure, the returned error
 * text is shown.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * The activity passed in must be a TabCommonActivity, because the confirm path casts it to show
 * progress.
 */
public class DeleteAccountDialog {

    private AlertView popupDialog;
    private PasswordReissueController accountController;
    private Context context;
    private Activity activity;
    private ResultRecord userInfo;
    private MessageDialog messageDialog;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * The popup is shown before any field is set, so callers only need to construct the object.
     */
    public DeleteAccountDialog(View parent, final Context context, final Activity activity) {
        popupDialog = new AlertView(context, activity);
        popupDialog.show(parent, R.layout.layout_delete_account, context.getResources().getString(R.string.WD_h6_7_01), 16);
        this.activity = activity;
        this.context = context;
        // Dialog shown when there is no network; the delete callback replaces it with a success or
        // error dialog.
        messageDialog = new MessageDialog("", this.activity.getString(R.string.WD_ERR_05),null);

        accountController = new PasswordReissueController(this.context);
        positiveButton = popupDialog.getChildView().findViewById(R.id.buttonDeletePossitive);
        negativeButton = popupDialog.getChildView().findViewById(R.id.buttonDeleteNegative);
        // Keeps the button labels in their given case instead of upper case.
        positiveButton.setAllCaps(false);
        negativeButton.setAllCaps(false);

        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(AppUtils.isNetworkConnected(DeleteAccountDialog.this.context.getApplicationContext())) {
                    ((TabCommonActivity) DeleteAccountDialog.this.activity).showProgress(activity.getResources().getString(R.string.WD_COMM_STATE_09), true);

                    /// ユーザ情報をロードする
                    AccountController mAccountController = new AccountController(DeleteAccountDialog.this.context);
                    // The user is loaded when the button is tapped rather than at construction, so
                    // the record deleted is the one stored at that moment.
                    userInfo = mAccountController.loadUser();

                    accountController.deleteUser(userInfo, new PasswordReissueController.DeleteCallback() {
                        @Override
                        public void onResult(boolean ok, String errMsg) {
                            ((TabCommonActivity) DeleteAccountDialog.this.activity).showProgress(activity.getResources().getString(R.string.WD_COMM_STATE_09), false);
                            // The popup is dismissed on either outcome, before the result dialog
                            // opens over the same activity.
                            DeleteAccountDialog.this.popupDialog.dismiss();
                            if (ok) {
                                messageDialog = new MessageDialog("", DeleteAccountDialog.this.activity.getString(R.string.WD_INFO_02), new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        Intent intent = new Intent(DeleteAccountDialog.this.activity.getApplication(), CommonActivity.class);
                                        intent.putExtra("fragment", 9);
                                        DeleteAccountDialog.this.activity.startActivity(intent);
                                        DeleteAccountDialog.this.activity.finish();
                                    }
                                    @Override
                                    public void onNegative() {
                                        Intent intent = new Intent(DeleteAccountDialog.this.activity.getApplication(), CommonActivity.class);
                                        intent.putExtra("fragment", 9);
                                        DeleteAccountDialog.this.activity.startActivity(intent);
                                        DeleteAccountDialog.this.activity.finish();
                                    }
                                });
                                messageDialog.show(DeleteAccountDialog.this.activity.getFragmentManager(), "Suc");
                            } else {
                                messageDialog = new MessageDialog(null, errMsg, null);
                                messageDialog.show(DeleteAccountDialog.this.activity.getFragmentManager(), "Err");
                            }
                        }
                    });
                } else {
                    messageDialog.show(DeleteAccountDialog.this.activity.getFragmentManager(), "Err");
                }
            }

        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling only dismisses the popup; nothing is loaded or sent.
                DeleteAccountDialog.this.popupDialog.dismiss();
            }

        });
    }
}
