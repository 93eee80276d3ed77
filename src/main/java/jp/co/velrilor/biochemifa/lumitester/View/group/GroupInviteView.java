/*
 * Shows an input panel for invite text with a clear button, and sends the text through
 * UserController when the panel's button is pressed. The constructor shows the AlertView at once
 * and wires the focus and clear handlers. A button press first checks network connectivity. Then
 * submitInvite shows a progress indicator and requestInvite sends the text. The result callback
 * hides the progress and either closes the panel and notifies the InviteListener, or shows the
 * returned error in a MessageDialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.group;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class GroupInviteView {
    private Activity activity;
    private Context context;
    private AlertView inputView;        // クリアや保存ボタンの入ったビュー
    private EditText inviteEdit;        //　メールアドレス入力エディットテキスト
    private ImageButton deleteButton;   //　クリアボタン
    private MessageDialog errorDialog;  // エラーダイアログ
    /**
     * A new controller replaces this one on each requestInvite call.
     */
    private UserController controller;
    public interface InviteListener {
        void onInvited();
    }
    private InviteListener callback;
    private String pendingText = "";

    /**
     * buttonListener is a field initializer, so it is already set when passed to AlertView.
     * context and activity are assigned only afterwards, which works because the listener reads
     * them only on a click.
     */
    public GroupInviteView(View parent, Context context, Activity activity, InviteListener callback) {

        // パーツの初期化
        inputView = new AlertView(context, activity, buttonListener);
        // The panel is shown immediately. The lookups below read from inputView's child view, so
        // they come after show.
        inputView.show(parent, R.layout.layout_group_invite, context.getResources().getString(R.string.WD_BTN_13), Gravity.CENTER_VERTICAL);

        this.context = context;
        this.activity = activity;

        inviteEdit = (EditText) inputView.getChildView().findViewById(R.id.editTextGroupInvite);
        deleteButton = (ImageButton) inputView.getChildView().findViewById(R.id.imageButtonTextDelete);

        // エラーダイアログの作成
        errorDialog = new MessageDialog(this.activity.getString(R.string.WD_ERR_06), this.activity.getString(R.string.WD_ERR_05), null);

        // コールバックの取得
        this.callback = callback;

        // リスナー設定
        // フォーカス変更
        bindFocusListener(inviteEdit, deleteButton);

        // クリア
        bindClearListener(deleteButton, inviteEdit);

    }

    // ボタン押下
    private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {


            // ネットワークが接続されているか？
            if(AppUtils.isNetworkConnected(context)) {
                // 接続されている場合 招待を送信
                submitInvite();
            } else {
                // 接続されていない場合  エラーダイアログ表示
                errorDialog = new MessageDialog("", context.getResources().getString(R.string.WD_ERR_05), null);
                // Each offline press builds a new MessageDialog with an empty title, replacing the
                // one made in the constructor.
                errorDialog.show(activity.getFragmentManager(), "err");
            }
        }
    };

    /**
     * The progress shown here is hidden only in requestInvite's result callback, so the two calls
     * must stay paired.
     */
    private void submitInvite() {

        // 送信中ダイアログを表示
        ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_09), true);

        // Sends the field's text as is, with no trimming or empty check here.
        requestInvite(inviteEdit.getText().toString());
    }


    private void bindFocusListener(final EditText txt, final ImageButton btnClear) {
        //フォーカス変更
        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text watcher is attached only while the field has focus and removed when
                // focus is lost. This keeps at most one copy registered and stops it from toggling
                // the button while the field is unfocused.
                if (hasFocus) {
                    // フォーカス

                    // クリアボタン
                    if(!TextUtils.isEmpty(txt.getText())) {
                        // On focus gain the button is shown only if text is already present. Later
                        // changes are handled by the watcher.
                        btnClear.setVisibility(View.VISIBLE);
                    }

                    // テキスト変更
                    txt.addTextChangedListener(textWatcher);
                } else {
                    // 未フォーカス

                    // テキスト変更
                    txt.removeTextChangedListener(textWatcher);

                    // クリアボタン
                    btnClear.setVisibility(View.GONE);
                }
            }
        });
    }

    // テキスト変更
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // オブジェクトのハッシュが同じテキストが変更対象
            if(inviteEdit.getText().hashCode() == s.hashCode()) {
                if(!TextUtils.isEmpty(inviteEdit.getText())) {
                    setButtonVisible(deleteButton, true);
                }
                else
                {
                    setButtonVisible(deleteButton, false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void bindClearListener(ImageButton button, final EditText txt) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the field is focused, clearing fires onTextChanged, and the watcher then
                // hides the clear button.
                txt.setText(null);
            }
        });
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Public, so it can be called without the button press. It does not check connectivity itself,
     * and its callback hides the progress whether or not submitInvite showed it.
     */
    public void requestInvite(String inviteAddr) {

        controller = new UserController(context);

        controller.inviteGroupWithCode(inviteAddr, new UserController.RegisterCallback() {
            @Override
            public void onResult(boolean result, String err) {

                // 送信中ダイアログを非表示
                ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_09), false);

                // On success the panel is closed before the listener is told, and the listener may
                // be null.
                if(result) {
                    inputView.dismiss();

                    if(callback != null) {
                        callback.onInvited();
                    }

                } else {

                    // 失敗 エラーダイアログ表示
                    errorDialog = new MessageDialog("", err, null);

                    // err is shown as the message with an empty title.
                    errorDialog.show(activity.getFragmentManager(), "dialog");
                }
            }
        });
    }
}
