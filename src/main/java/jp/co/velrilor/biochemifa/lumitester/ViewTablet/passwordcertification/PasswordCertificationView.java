/*
 * Shows a password prompt inside an AlertView, with an explanation text, a password field, a clear
 * button and a next button, and reports the user's choice through PasswordCertificationListener.
 * The constructor shows the alert and then finds and wires the views inside it. Focus changes
 * attach or detach a text watcher that keeps the clear button in step with whether the field holds
 * text. Both buttons route to onClick, which calls the listener before dismissing the alert or
 * clearing the field.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.passwordcertification;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * パスワード再確認プロンプトを作成するクラス
 */
public class PasswordCertificationView implements View.OnClickListener {

    private Activity activity;
    private Context context;

    private AlertView alertView;

    private TextView explanationView;
    private EditText passwordField;
    private ImageButton deleteButton;
    private Button nextButton;

    private PasswordCertificationListener listener;

    /**
     * Shares deleteButton with the focus listener, which registers this watcher only while the
     * password field has focus, so text changes made without focus leave the button's visibility
     * alone.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Acts only when the changed sequence hashes the same as the field's current text. It
            // then shows the clear button for non-empty text and hides it once the field becomes
            // empty.
            if(passwordField.getText().hashCode() == s.hashCode()){
                setDeleteVisible(deleteButton, TextUtils.isEmpty(passwordField.getText()) ? false : true);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Callbacks to the owner. The listener may be null, in which case clicks still dismiss the
     * alert or clear the field.
     */
    public interface PasswordCertificationListener {
        void onNext(String password);
        void onDelete();
    }

    /**
     * The child views are looked up through alertView.getChildView() only after show(), because
     * the layout is inflated into the alert there.
     */
    public PasswordCertificationView(View parentView, Context context, Activity activity, String explanation, PasswordCertificationListener listener) {
        this.alertView = new AlertView(context, activity);
        this.alertView.show(parentView, R.layout.layout_password_certification,context.getResources().getString(R.string.WD_r2_3_01), Gravity.CENTER_VERTICAL);

        this.passwordField = (EditText)this.alertView.getChildView().findViewById(R.id.editTextPassword);
        this.passwordField.setHint(context.getResources().getString(R.string.WD_PHT_02));

        this.deleteButton = (ImageButton)this.alertView.getChildView().findViewById(R.id.imageButtonDelete);

        this.explanationView = (TextView) this.alertView.getChildView().findViewById(R.id.textViewExplanation);
        this.explanationView.setText(explanation);

        this.nextButton = (Button) this.alertView.getChildView().findViewById(R.id.buttonNext);
        this.nextButton.setOnClickListener(this);

        bindFocusListener(passwordField, deleteButton);

        this.deleteButton.setOnClickListener(this);

        this.context = context;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * On gaining focus, shows the clear button if the field already has text and registers the
     * watcher. On losing focus, unregisters the watcher and hides the button, so later edits
     * without focus do not show it again.
     */
    private void bindFocusListener(final EditText field, final ImageButton button) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(!TextUtils.isEmpty(field.getText())) {
                        button.setVisibility(View.VISIBLE);
                    }
                    field.addTextChangedListener(textWatcher);

                } else {
                    field.removeTextChangedListener(textWatcher);
                    button.setVisibility(View.GONE);
                }
            }

        });

    }

    private void setDeleteVisible(ImageButton button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Next passes the field's text, possibly empty, to onNext and then dismisses the alert.
        // Delete calls onDelete first and then clears the text; if the watcher is attached,
        // clearing fires it and hides the clear button.
        switch(v.getId()) {
        case R.id.buttonNext:
            if(listener != null) {
                listener.onNext(this.passwordField.getText().toString());
            }
            this.alertView.dismiss();
            break;
        case R.id.imageButtonDelete:
            if(listener != null) {
                listener.onDelete();
            }
            this.passwordField.getText().clear();
            break;
        }
    }

}
