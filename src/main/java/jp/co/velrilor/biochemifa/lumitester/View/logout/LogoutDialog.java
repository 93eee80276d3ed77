/*
 * Shows a two-button confirmation dialog as soon as it is constructed. When the yes choice is
 * picked, it clears the stored login user, restarts CommonActivity with fragment number 9, and
 * finishes the current activity.
 */
package jp.co.velrilor.biochemifa.lumitester.View.logout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertDialogView;

public class LogoutDialog {
  private AlertDialogView dialog;
  private Context context;
  private Activity activity;

  private PasswordReissueController logoutController;

  // ダイアログリスナの実装
  private AlertDialogView.ChoiceListener dialogListener = new AlertDialogView.ChoiceListener() {
    @Override
    public void onYes() {
      // ログアウト処理を行う
      logoutController = new PasswordReissueController(context);
      // Navigation happens only when clearLoginUser reports success; the dialog is dismissed in
      // either case.
      if (logoutController.clearLoginUser()) {
        Intent intent = new Intent(activity.getApplication(), CommonActivity.class);
        intent.putExtra("fragment", 9);
        // If a CommonActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the
        // activities above it instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
      }
      dialog.dismiss();
    }

    @Override
    public void onNo() {
      dialog.dismiss();
    }
  };

  /**
   * コンストラクタ
   */
  public LogoutDialog(final View v, Context context, Activity activity) {
    dialog = new AlertDialogView(context, activity, dialogListener, null);
    dialog.show(v,
        R.layout.layout_logout,
        context.getResources().getString(R.string.WD_SEL_01),
        16,
        R.drawable.alert_popup_two_button_corners_left,
        R.color.colorWhiteTwo,
        R.color.colorWhiteTwo,
        context.getResources().getString(R.string.WD_SEL_02),
        16,
        R.drawable.alert_popup_two_button_corners_right,
        R.color.colorWhiteTwo);
    dialog.setCloseButtonVisible(false);
    // The listener reads activity and context, which are stored only here, after show has already
    // been called.
    this.activity = activity;
    this.context = context;
  }
}
