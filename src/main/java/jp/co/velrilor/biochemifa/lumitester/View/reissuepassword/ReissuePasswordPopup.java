/*
 * Shows a password-reissue popup inside an AlertView, reads an email address from its layout and
 * sends a reissue request through PasswordReissueController once the user confirms. The
 * AlertView's button checks network connectivity and either calls sendReissue or shows a prebuilt
 * error dialog. sendReissue asks for confirmation, shows a progress indicator on the host activity
 * and, in the controller's callback, hides it and shows a result MessageDialog. Closing that
 * result dialog dismisses the popup. When returnToMenu is set and the request succeeded, closing
 * it first clears the stored login user and restarts CommonActivity. The listeners read context,
 * activity and errorDialog, which the constructor assigns, so they depend on construction having
 * finished before any button press.
 */
package jp.co.velrilor.biochemifa.lumitester.View.reissuepassword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;

public class ReissuePasswordPopup implements View.OnClickListener{
    //画面部品
    private AlertView popupView;
    /**
     * Email field read when the request is sent; the delete button empties it through onClick.
     */
    private EditText mailInput;
    private ImageButton deleteButton;

    //閉じるイベントのリスナ
    public interface OnCloseListener {
        void onClose();
    }

    /**
     * May be null; the close event checks it before calling onClose.
     */
    private OnCloseListener closeListener;
    private Context context;
    private Activity activity;
    private ConfirmDialog confirmDialog;
    /**
     * Decides which success dialog is built: the login-return one when true, the plain WD_INFO_01
     * one otherwise.
     */
    private boolean returnToMenu;

    //エラーダイアログ
    private MessageDialog errorDialog;

    //ポップアップ画面のリスナ
    private AlertView.ButtonClickListener popupListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            //ネットワークの接続をチェック
            if(AppUtils.isNetworkConnected(context.getApplicationContext())) {
                //送信
                sendReissue();
            } else {
                // Offline: no request is made and the errorDialog built in the constructor is
                // shown instead.
                errorDialog.show(activity.getFragmentManager(),"Err");
            }
        }
    };

    //メッセージダイアログを閉じたらポップアップを閉じる
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onConfirmed() {
            popupView.dismiss();
        }

        @Override
        public void onCancelled() {
            popupView.dismiss();
        }
    };

    /**
     * 再発行ダイアログ
     */
    public ReissuePasswordPopup(View parent, Context context, Activity activity,  boolean returnToMenu,
                                OnCloseListener closeListener) {
        //ログイン画面に戻るか
        this.returnToMenu = returnToMenu;
        //AlertViewを作成
        popupView = new AlertView(context, activity, popupListener);
        //layoutを設定する
        popupView.show(parent, R.layout.layout_reissue_password,
                context.getResources().getString(R.string.WD_BTN_13), 16);

        // The child views exist only after show has inflated layout_reissue_password, so these
        // lookups must come after the show call.
        mailInput = (EditText)popupView.getChildView().findViewById(R.id.editTextMail);
        deleteButton = (ImageButton)popupView.getChildView().findViewById(R.id.imageButtonDelete);

        //Context,Activity
        this.context = context;
        this.activity = activity;
        //閉じるイベントリスナー
        this.closeListener = closeListener;

        //リスナ
        deleteButton.setOnClickListener(this);

        //エラーダイアログ
        errorDialog = new MessageDialog("",this.activity.getString(R.string.WD_ERR_05),null);
        //閉じるリスナー
        popupView.setAlertViewCloseEvent(new AlertView.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                if(ReissuePasswordPopup.this.closeListener != null) ReissuePasswordPopup.this.closeListener.onClose();
            }
        });

    }

    /**
     * Shows a WD_CHK_01 confirmation; only onPositive does work, so declining or dismissing leaves
     * the popup open with its input intact.
     */
    private void sendReissue()  {

        confirmDialog = new ConfirmDialog("",
                activity.getString(R.string.WD_CHK_01),
                new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        //データの送信
                        if (AppUtils.isNetworkConnected(context)) {
                            final PasswordReissueController reissueController =
                                    new PasswordReissueController(context);

                            //送信処理画面表示
                            boolean isTab = false;
                            // The host may be either activity type: the cast to CommonActivity is
                            // tried first, and a ClassCastException marks it as a
                            // TabCommonActivity so the second cast is used.
                            try {
                                ((CommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), true);
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                                isTab = true;
                            }
                            if (isTab) {
                                ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), true);
                            }
                            // A final copy lets the asynchronous callback hide the progress
                            // indicator on the same activity type that showed it.
                            final boolean tabActivity = isTab;

                            //再発行リクエスト要求
                            reissueController.reissuePassword(mailInput.getText().toString(), new PasswordReissueController.ReissueCallback() {
                                @Override
                                public void onResult(boolean isSuccess, final String resultString) {
                                    //送信処理画面を終了する
                                    if (!tabActivity) {
                                        ((CommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), false);
                                    } else {
                                        ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_02), false);
                                    }
                                    MessageDialog dialog;
                                    // 結果に応じたダイアログの作成
                                    if(isSuccess) {

                                        //ログイン画面に戻る場合
                                        if(returnToMenu) {
                                            // Login-return success: confirming and cancelling both
                                            // run goToLogin and then dismiss the popup.
                                            dialog = new MessageDialog("",
                                                    context.getResources().getString(R.string.WD_INFO_11),
                                                    new MessageDialog.MessageDialogListener() {
                                                        @Override
                                                        public void onConfirmed() {
                                                            //ログイン画面に戻る
                                                            goToLogin();
                                                            //ポップアップを閉じる
                                                            popupView.dismiss();
                                                        }

                                                        @Override
                                                        public void onCancelled() {
                                                            //ログイン画面に戻る
                                                            goToLogin();
                                                            //ポップアップを閉じる
                                                            popupView.dismiss();
                                                        }
                                                    });
                                        }else{
                                            //通常の終了処理
                                            dialog = new MessageDialog("",
                                                    context.getResources().getString(R.string.WD_INFO_01),
                                                    dialogListener);
                                        }
                                    } else {
                                        dialog = new MessageDialog("",resultString, dialogListener);
                                    }
                                    //結果ダイアログを表示する
                                    dialog.show(activity.getFragmentManager(),"dialog");

                                }
                            });

                        } else {
                            // Offline at confirmation time: WD_ERR_05 is shown with
                            // dialogListener, so closing it also dismisses the popup, unlike the
                            // offline case in popupListener.
                            MessageDialog dialog;
                            dialog = new MessageDialog("",
                                    context.getResources().getString(R.string.WD_ERR_05),
                                    dialogListener);

                            //エラーダイアログを表示する
                            dialog.show(activity.getFragmentManager(),"dialog");
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });

        // The confirmation tag is "Suc"; the result and offline dialogs use "dialog".
        confirmDialog.show(activity.getFragmentManager(),"Suc");

    }

    //ログイン画面に戻る
    private void goToLogin() {
        //キャッシュを削除できた場合に画面を遷移する
        PasswordReissueController reissueController = new PasswordReissueController(context);
        // Navigation happens only when clearLoginUser returns true; otherwise nothing happens
        // here, though the caller still dismisses the popup.
        if(reissueController.clearLoginUser()) {
            Intent intent = new Intent(activity.getApplication(), CommonActivity.class);
            intent.putExtra("fragment", 9);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing CommonActivity
            // instance in the task, if one exists, instead of stacking a new screen on top of
            // them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }


    /**
     * ボタンイベント
     */
    @Override
    public void onClick(View v) {
        // Only the delete button is registered with this listener; any other id is ignored.
        if(v.getId() == R.id.imageButtonDelete) {
            //メールアドレスを削除する
            mailInput.getText().clear();
        }
    }

}
