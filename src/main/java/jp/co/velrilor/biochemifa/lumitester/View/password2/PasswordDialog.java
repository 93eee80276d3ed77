/*
 * Shows a password entry dialog inside an AlertView, with the given title as the explanation text
 * and WD_BTN_02 as the confirm label. Confirming passes the field's text to the callback's
 * onSubmit and then dismisses the dialog. A clear button is visible only while the field has focus
 * and holds text. The text watcher that drives it is attached when focus is gained and removed
 * when focus is lost, so it is never registered twice. Pressing the clear button calls onDelete
 * and then empties the field.
 */
package jp.co.velrilor.biochemifa.lumitester.View.password2;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

public class PasswordDialog implements View.OnClickListener{

    public interface PasswordCallback{
        void onSubmit(String password);
        void onDelete();
    }

    private Context context;
    private Activity activity;
    private PasswordCallback callback;

    private AlertView dialog;

    private TextView explanationView;
    private EditText passwordField;
    private ImageButton deleteButton;

    public PasswordDialog(View parentView, Context context, Activity activity, String title, PasswordCallback callback) {
        // dialogListener is a field initializer, so it is already set when the constructor body
        // runs and can be passed here.
        this.dialog = new AlertView(context, activity, dialogListener);
        this.dialog.show(parentView, R.layout.layout_password_certification, context.getResources().getString(R.string.WD_BTN_02), 16);
        this.passwordField = (EditText) this.dialog.getChildView().findViewById(R.id.editTextPassword);
        this.deleteButton = (ImageButton) this.dialog.getChildView().findViewById(R.id.imageButtonDelete);
        this.explanationView = (TextView) this.dialog.getChildView().findViewById(R.id.textViewExplanation);
        this.explanationView.setText(title);

        bindFocusListener(passwordField, deleteButton);

        this.deleteButton.setOnClickListener(this);

        this.context = context;
        this.activity = activity;
        // Both listeners read callback when they fire and check it for null, so a null callback
        // only disables the notifications.
        this.callback = callback;
    }

    private void bindFocusListener(final EditText field, final ImageButton button) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus gain, the button is shown when text is already present, because the
                // watcher only reacts to later edits. On focus loss, the watcher is removed and
                // the button is hidden whatever the text.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(field.getText()))
                        button.setVisibility(View.VISIBLE);
                    field.addTextChangedListener(passwordWatcher);
                } else {
                    field.removeTextChangedListener(passwordWatcher);
                    button.setVisibility(View.GONE);
                }
            }
        });
    }

    private AlertView.ButtonClickListener dialogListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if (callback != null)
                callback.onSubmit(passwordField.getText().toString());

            dialog.dismiss();
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The visibility update runs only when the hash of the field's text equals the hash of
            // the changed sequence, and it shows the button when the field is non-empty.
            if (passwordField.getText().hashCode() == s.hashCode())
                setButtonVisible(deleteButton, !TextUtils.isEmpty(passwordField.getText()));
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };

    private void setButtonVisible(ImageButton button, boolean isVisible) {
        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonDelete) {
            if (callback != null)
                callback.onDelete();
            // Clearing the text fires the watcher while the field has focus, which hides the
            // button because the field is now empty.
            passwordField.getText().clear();
        }
    }
}
