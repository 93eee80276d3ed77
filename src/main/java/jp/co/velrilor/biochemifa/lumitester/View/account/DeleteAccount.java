/*
 * Shows a yes/no confirmation popup and, if the user agrees, deletes the stored account through
 * PasswordReissueController. The constructor opens the popup and sets up the network-error dialog
 * and the updater that the listener needs later. On yes, the listener checks the network, reloads
 * the local user and sends the deletion. Success restarts CommonActivity on a cleared task;
 * failure shows the returned message and leaves the confirmation popup open.
 */
package jp.co.velrilor.biochemifa.lumitester.View.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertDialogView;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class DeleteAccount {

    private AlertDialogView confirmDialog;
    private Context context;
    private Activity activity;
    /**
     * Starts as the network-error dialog built in the constructor. Each deletion result replaces
     * it with a success or failure dialog.
     */
    private MessageDialog messageDialog;
    private ResultRecord userProfile;
    private PasswordReissueController userUpdater;
    private AlertDialogView.ChoiceListener actionListener =
            new AlertDialogView.ChoiceListener() {
                @Override
                public void onYes() {

                    // The progress indicator is shown only when online; offline, the WD_ERR_05
                    // dialog prepared in the constructor is shown instead.
                    if (AppUtils.isNetworkConnected(context.getApplicationContext())) {

                        CommonActivity commonActivity = (CommonActivity) activity;
                        commonActivity.showProgress(activity.getResources().getString(R.string.WD_COMM_STATE_09), true);

                        AccountController userProfileHandler = new AccountController(context);

                        // The user is read again from local storage on each tap rather than taken
                        // from the calling screen.
                        userProfile = userProfileHandler.loadUser();

                        userUpdater.deleteUser(userProfile, new PasswordReissueController.DeleteCallback() {
                            @Override
                            public void onResult(boolean success, String message) {

                                CommonActivity commonActivity = (CommonActivity) activity;
                                commonActivity.showProgress(activity.getResources().getString(R.string.WD_COMM_STATE_09), false);

                                // The confirmation popup is dismissed only on success; on failure
                                // it stays open behind the error dialog, so the user can try
                                // again.
                                if (success) {
                                    confirmDialog.dismiss();

                                    messageDialog = new MessageDialog("",
                                            activity.getString(R.string.WD_INFO_02),
                                            new MessageDialog.MessageDialogListener() {
                                                @Override
                                                public void onCancelled() {

                                                }

                                                @Override
                                                public void onConfirmed() {

                                                    // The launch flags clear the whole task, so after
                                                    // deletion the back stack holds only the new
                                                    // CommonActivity, which receives 9 as its "fragment"
                                                    // extra.
                                                    Intent intent = new Intent(activity.getApplication(),
                                                            CommonActivity.class);
                                                    intent.putExtra("fragment", 9);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            });

                                    messageDialog.show(activity.getFragmentManager(), "Suc");

                                } else {

                                    messageDialog = new MessageDialog(null, message, null);
                                    messageDialog.show(activity.getFragmentManager(), "Err");
                                }
                            }
                        });
                    } else {
                        messageDialog.show(activity.getFragmentManager(), "Err");
                    }
                }

                @Override
                public void onNo() {
                    confirmDialog.dismiss();
                }
            };

    public DeleteAccount(View view, Context context, Activity activity) {

        // The listener field is already initialised at this point, so the popup can be given it
        // before the constructor body assigns activity and context.
        confirmDialog = new AlertDialogView(context, activity, actionListener, null);

        confirmDialog.show(view, R.layout.layout_delete_account,
                context.getResources().getString(R.string.WD_SEL_01),
                16, R.drawable.alert_popup_two_button_corners_left,
                R.color.colorWhiteTwo,
                R.color.colorWhiteTwo,
                context.getResources().getString(R.string.WD_SEL_02),
                16, R.drawable.alert_popup_two_button_corners_right,
                R.color.colorWhiteTwo);

        this.activity = activity;

        this.context = context;

        messageDialog = new MessageDialog("", this.activity.getString(R.string.WD_ERR_05), null);

        userUpdater = new PasswordReissueController(this.context);
    }
}
