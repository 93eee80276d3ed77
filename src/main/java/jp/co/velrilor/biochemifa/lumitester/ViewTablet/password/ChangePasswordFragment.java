/*
 * Runs a password change screen with three fields: current password, new password and the new
 * password repeated. Each field has a clear button that shows only while that field has focus and
 * holds text. onCreateView wires focus, clear and input-filter listeners, loads the user record
 * through AccountController and connects to LumiTesterLink with a callback whose only active
 * method reports a disconnection. A tap on the change button checks the network, compares the
 * current password with the loaded record and requires the new and repeated entries to match and
 * be non-empty. It then hands the change to PasswordReissueController and shows the outcome in a
 * dialog. A disconnection comes back as a message to handleMessage, which shows a dialog and
 * passes a code on to the hosting TabCommonActivity.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.password;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class ChangePasswordFragment extends CommonFragment implements View.OnClickListener {
    private ImageButton clearNowButton;
    private ImageButton clearNewButton;
    private ImageButton clearReButton;
    private Button changeButton;
    private EditText nowPasswordField;
    private EditText newPasswordField;
    private EditText rePasswordField;
    /**
     * Replaced in onCreateView by the record from accountController.loadUser(); onClick treats its
     * getSource() value as the current password to compare against.
     */
    private ResultRecord userInfo;
    /**
     * Created anew for each change request that passes the checks in onClick.
     */
    private PasswordReissueController passwordChanger;

    private Context context = this.getContext();
    private AccountController accountController = new AccountController(this.getContext());

    /**
     * Shared by all three fields, but bindFocusListener attaches it only to the field that has
     * focus, so onTextChanged normally runs for one field at a time.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Finds the changed field by comparing the hash code of each field's text with that of
            // s, checking new, then current, then repeated; the matching field's clear button is
            // shown while it has text and hidden once it is emptied.
            if(newPasswordField.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(newPasswordField.getText())) {
                    setButtonVisible(clearNewButton,true);
                } else {
                    setButtonVisible(clearNewButton,false);
                }
            } else if(nowPasswordField.getText().hashCode() == s.hashCode()) {

                if (!TextUtils.isEmpty(nowPasswordField.getText())) {
                    setButtonVisible(clearNowButton,true);
                } else {
                    setButtonVisible(clearNowButton,false);
                }
            } else if(rePasswordField.getText().hashCode() == s.hashCode()) {

                if (!TextUtils.isEmpty(rePasswordField.getText())) {
                    setButtonVisible(clearReButton,true);
                } else {
                    setButtonVisible(clearReButton,false);
                }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Gives the field a character filter followed by a 16-character length cap.
     */
    private void setInputFilter(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // An inserted chunk passes only if every character lies in 0x21–0x7E, printable
                // ASCII without space. An empty source, as from a deletion, fails the match and
                // gets "" back, which leaves the deletion as it is.
                boolean checkValue = source.toString().matches("^[\\x21-\\x7E]+$");

                if(checkValue) {
                    //記号チェック
                    if(source.toString().contains("\u00a5") || source.toString().contains("\\") ||
                            source.toString().contains("'") || source.toString().contains("\"") ||
                            source.toString().contains("|")) {
                        // Returning "" drops the whole inserted chunk, so one banned symbol in a
                        // paste rejects all of it; for example, "ab|c" inserts nothing.
                        return "";
                    } else {
                        // Returning source unchanged accepts the chunk as typed.
                        return source;
                    }
                } else {
                    return "";
                }
            }
        };

        // The character filter runs first, then LengthFilter trims what is accepted so the field
        // never holds more than 16 characters.
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(16)});
    }

    private void bindFocusListener(final EditText editText, final ImageButton clearButton) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus gain the clear button appears only if the field already has text, and
                // edits start being watched. On focus loss the watcher is removed and the button
                // hidden, so a field without focus never toggles its button.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    editText.addTextChangedListener(textWatcher);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearListener(ImageButton clearBtn, EditText editText) {
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the field still has the watcher attached, clearing it fires onTextChanged,
                // which hides this clear button again.
                editText.setText(null);
            }
        });
    }

    private void setButtonVisible(ImageButton button, boolean isVisible) {
        // GONE, not INVISIBLE, so a hidden button takes no layout space.
        button.setVisibility((isVisible ? View.VISIBLE : View.GONE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        accountController = new AccountController(context);
        userInfo = new ResultRecord();

        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.layout_change_password, container, false);
        nowPasswordField = (EditText) view.findViewById(R.id.editTextNowPassword);
        newPasswordField = (EditText) view.findViewById(R.id.editTextNewPassword);
        rePasswordField = (EditText) view.findViewById(R.id.editTextRePassword);
        clearNowButton = (ImageButton) view.findViewById(R.id.imageButtonClearNowPassword);
        clearNewButton = (ImageButton) view.findViewById(R.id.imageButtonClearNewPassword);
        clearReButton = (ImageButton) view.findViewById(R.id.imageButtonClearRePassword);
        changeButton = (Button) view.findViewById(R.id.buttonPassWordChangeDecide);

        // Each field gets its own focus and clear listeners and the same kind of filter, so all
        // three accept the same characters and length.
        bindFocusListener(nowPasswordField,clearNowButton);
        bindFocusListener(newPasswordField,clearNewButton);
        bindFocusListener(rePasswordField,clearReButton);
        bindClearListener(clearNowButton, nowPasswordField);
        bindClearListener(clearNewButton, newPasswordField);
        bindClearListener(clearReButton, rePasswordField);
        setInputFilter(nowPasswordField);
        setInputFilter(newPasswordField);
        setInputFilter(rePasswordField);

        accountController = new AccountController(this.getContext());
        // This record is what onClick checks the typed current password against.
        userInfo = accountController.loadUser();
        // Registers communicationListener so that a device disconnection reaches handleMessage.
        LumiTesterLink.getInstance().connect(getContext(),communicationListener);

        changeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        // 5722948 is posted by the device callback below
        if (msg.what == 5722948) {
            // An empty title with the disconnection text; the activity then receives its own code
            // to act on.
            this.showSimpleDialog("", this.getContext().getString(R.string.WD_COMM_STATE_05), (MessageDialog.DialogCallback) null);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }
    }

    @Override
    public void onClick(View v) {
        // The application context is used only for the connectivity check.
        Context context = this.getContext().getApplicationContext();
        // Without a network connection no field is read and only the WD_ERR_05 dialog is shown.
        if (AppUtils.isNetworkConnected(context)) {

            String strNowPass = nowPasswordField.getText().toString();
            String strNewPass = newPasswordField.getText().toString();
            String strRePass = rePasswordField.getText().toString();

            // The current password is checked first, so with a wrong current password the mismatch
            // error for the new entries is never shown.
            if (!this.userInfo.getSource().equals(strNowPass)) {

                this.showSimpleDialog(null, getString(R.string.WD_ERR_01), (MessageDialog.DialogCallback) null);
            } else {
                // Matching empty entries are still rejected; for example, "" and "" are equal but
                // fail isEmpty, so WD_ERR_07 is shown.
                if (!strNewPass.equals(strRePass) || TextUtils.isEmpty(strNewPass) || TextUtils.isEmpty(strRePass)) {
                    this.showSimpleDialog(null, getString(R.string.WD_ERR_07), (MessageDialog.DialogCallback) null);
                } else {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);
                    this.passwordChanger = new PasswordReissueController(getContext());
                    // The callback gets a success flag and a message. On success a fixed info
                    // string is shown; on failure the controller's message is shown as it is.
                    this.passwordChanger.changePassword(this.userInfo, strNewPass, (_success, message) -> {
                        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);
                        if (_success) {
                            this.showSimpleDialog("", this.getResources().getString(R.string.WD_INFO_04), (MessageDialog.DialogCallback) null);
                        } else {
                            this.showSimpleDialog("", message, (MessageDialog.DialogCallback) null);
                        }
                    });
                }
            }
        } else {
            this.showSimpleDialog("", getString(R.string.WD_ERR_05), (MessageDialog.DialogCallback) null);
        }
    }

    /**
     * Only onDisconnected acts; it posts the code that handleMessage checks for.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onDisconnected() {
            sendEmptyMessage(5722948);
        }

        // Every other callback is empty, so progress, measurement, flag and status events from the
        // device are ignored on this screen.
        @Override
        public void onCompleted() { }

        @Override
        public void onSetupComplete(int ae_str_id, int ae_color_num, int tube_num, int tube_height) {

        }

        @Override
        public void onProgress(int currentProgress, int maxProgress) {

        }

        @Override
        public void onFlagsReceived(int cal, boolean err, int dev_step, int result) {

        }

        @Override
        public void onBatchProgress(int currentProgress, int maxProgress) {

        }

        @Override
        public void onFlagReceived(int count, boolean err) {

        }

        @Override
        public void onAbort() { }

        @Override
        public void onFlagValueReceived(int currentProgress, boolean err, int counts) {

        }

        @Override
        public void onCheckResult(int code, boolean successful) {

        }

        @Override
        public void onStepFailed(int nowProcessStep, int totalProcessStep) {

        }

        @Override
        public void onDone() { }

        @Override
        public void onLiveModeChanged(boolean end) {

        }

        @Override
        public void onBatchCount(int err) { }

        @Override
        public void onRangeError(int retry, int err) { }

        @Override
        public void onStop() { }

        @Override
        public void onEnabledChanged(boolean status) { }

        @Override
        public void onTimeout(int time) { }

        @Override
        public void onMeasurementReceived(Result result) { }

        @Override
        public void onMeasurement(Result result) { }

        @Override
        public void onLampStateChanged(boolean end) { }

        @Override
        public void onStepProgress(int time) { }

        @Override
        public void onRangeReceived(int state) { }

        @Override
        public void onStatusChanged(int code) { }
    };
}
