/*
 * Shows a password prompt in an AlertView as soon as it is constructed and reports the outcome
 * through PasswordLockListener. The decide button compares the typed text with the stored user's
 * value. A match calls onSuccess and dismisses the prompt; a mismatch shows an error dialog and
 * leaves the prompt open. Closing the alert, or leaving through the forgotten-password flow, ends
 * in onCancel. While the field has focus, a TextWatcher keeps the delete button visible only when
 * the field holds text.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.reissuepassword.ReissuePasswordView;

public class PasswordLockController implements View.OnClickListener{

    private Activity activity;
    private Context context;
    private Button forgetButton;
    private ImageButton deleteButton;
    private Button decideButton;
    private EditText passwordField;
    private AlertView alertView;
    private PasswordLockListener listener;

    /**
     * Each callback checks listener for null, so passing null gives a prompt that reports no
     * outcome.
     */
    public PasswordLockController(View popuParentView, final Context context, final Activity activity, final PasswordLockListener listener){
        alertView = new AlertView(context, activity);
        alertView.show(popuParentView, R.layout.layout_password_lock_view, context.getResources().getString(R.string.WD_r2_3_01), Gravity.CENTER_VERTICAL);

        passwordField = (EditText) alertView.getChildView().findViewById(R.id.editTextPassword);
        deleteButton = (ImageButton) alertView.getChildView().findViewById(R.id.imageButtonDelete);
        forgetButton = (Button) alertView.getChildView().findViewById(R.id.buttonForgetPassword);
        forgetButton.setPaintFlags(forgetButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        decideButton = (Button) alertView.getChildView().findViewById(R.id.buttonPasswordDecide);

        // textWatcher is a field initializer, so it already exists when this runs, before the rest
        // of the constructor body.
        bindFocusListener(passwordField, deleteButton);

        deleteButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);

        // context and activity are read only later, from the click handlers and checkPassword, so
        // assigning them after the views are wired is enough.
        this.context = context;
        this.activity = activity;

        this.listener = listener;

        // メッセージ画面キャンセル処理
        alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                if(listener != null) listener.onCancel();
            }
        });

        // 決定ボタンの処理
        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the whole typed text at the moment of the click with the stored value.
                boolean permitted = checkPassword(passwordField.getText().toString());
                // 入力されたpasswordと保存されたものが合っているか確認

                if (permitted) {
                    if (listener != null) listener.onSuccess();
                    // onSuccess runs before the prompt is dismissed.
                    alertView.dismiss();
                } else {
                    // On a mismatch nothing clears the field or closes the prompt, so the user can
                    // correct the entry and try again.
                    MessageDialog message = new MessageDialog("", context.getResources().getString(R.string.WD_ERR_01), null);
                    message.show(activity.getFragmentManager(), "error");
                }
            }
        });
    }

    /**
     * The watcher is attached when the field gains focus and removed when it loses focus, so the
     * delete button reacts only to edits made while focused. Losing focus always hides the delete
     * button.
     */
    private void bindFocusListener(final EditText passwordField, final ImageButton deleteButton) {
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    if (!TextUtils.isEmpty(passwordField.getText())) {  // テキストが入っているなら
                        deleteButton.setVisibility(View.VISIBLE);               // 削除ボタンを表示
                    }

                    passwordField.addTextChangedListener(textWatcher);          // テキスト変更リスナーに登録
                } else {
                    passwordField.removeTextChangedListener(textWatcher);       // テキスト変更リスナーから削除
                    deleteButton.setVisibility(View.GONE);                      // 削除ボタンのみ非表示
                }
            }
        });
    }

    // テキスト変更リスナー
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        // After each change the delete button is shown when the field holds text and hidden once
        // it becomes empty.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // 指定したViewからのメッセージであるか
            if (passwordField.getText().hashCode() == charSequence.hashCode()) {
                setButtonVisible(deleteButton, !TextUtils.isEmpty(passwordField.getText()));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void setButtonVisible(ImageButton imageButton, boolean isDraw) {
        imageButton.setVisibility(isDraw ?  View.VISIBLE : View.GONE);
    }

    /**
     * Loads the user through a new AccountController and compares its getSource value with
     * String.equals, so case and whitespace must match exactly.
     */
    private boolean checkPassword(String input) {
        AccountController au = new AccountController(context);
        String saved = au.loadUser().getSource();

        if (saved.equals(input)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();

        switch (id) {
            // The lock prompt is dismissed before the reissue view opens. Whether that view is
            // dismissed or completed, the caller gets onCancel, so the reissue flow never unlocks.
            case R.id.buttonForgetPassword:
                alertView.dismiss();
                new ReissuePasswordView(v.findViewById(android.R.id.content), activity.getApplicationContext(), activity, true, new ReissuePasswordView.ReissuePasswordListener() {
                    @Override
                    public void onDismissed() {
                        if(listener != null) listener.onCancel();
                    }

                    @Override
                    public void onCompleted() {
                        if(listener != null) listener.onCancel();
                    }
                });
                break;
            case R.id.imageButtonDelete:
                // Clearing the text fires the watcher while it is attached, which then hides the
                // delete button.
                passwordField.getText().clear();
                break;
            default:
                break;
        }
    }

    /**
     * Outcome callbacks: onSuccess after a correct password, onCancel after the alert is closed or
     * the forgotten-password flow ends.
     */
    public interface PasswordLockListener {
        void onSuccess();
        void onCancel();
    }
}
