/*
 * A fragment screen where the user changes their account password, using three password fields
 * that each have a clear button, a character and length filter, and a submit button. On creation
 * it inflates its layout into the base fragment's content area, wires focus, clear and filter
 * behaviour to each field, loads the stored user and connects to the device with a callback.
 * Submitting checks the network, checks the current password against the loaded account and checks
 * the new and repeated entries. It then shows progress until the controller's callback reports
 * success or an error message. A device disconnect is posted as a message and shown as a dialog in
 * handleMessage.
 */
package jp.co.velrilor.biochemifa.lumitester.View.password;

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
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class ChangePasswordView extends BaseFragment {

    // Message id posted when the device disconnects.
    private static final int DEVICE_DISCONNECT = 5722948;

    private Context context = getContext();
    private AccountController accountController = new AccountController(getContext());
    /**
     * The stored user, loaded in onCreateView; its getSource() is the value the typed current
     * password must equal.
     */
    private ResultRecord account;
    private EditText nowPasswordText;
    private EditText newPasswordText;
    private EditText rePasswordText;
    private ImageButton clearNowPasswordButton;
    private ImageButton clearNewPasswordButton;
    private ImageButton clearRePasswordButton;
    /**
     * Created anew on each submit that passes local validation.
     */
    private PasswordReissueController passwordChangeController;

    /**
     * Shared by all three fields but attached only to the focused one (see bindFocusListener), so
     * it toggles the clear button of whichever field is being edited.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Finds the edited field by comparing the hash code of each field's text with the
            // changed sequence, checked in the order new, current, repeat; the first match wins,
            // and if none matches nothing changes.
            if (newPasswordText.getText().hashCode() == s.hashCode()) {
                // Shows the clear button once the field has text and hides it again when it
                // becomes empty, for example after deleting the last character.
                if (!TextUtils.isEmpty(newPasswordText.getText())) {
                    setButtonVisible(clearNewPasswordButton, true);
                } else {
                    setButtonVisible(clearNewPasswordButton, false);
                }
            } else if (nowPasswordText.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(nowPasswordText.getText())) {
                    setButtonVisible(clearNowPasswordButton, true);
                } else {
                    setButtonVisible(clearNowPasswordButton, false);
                }
            } else if (rePasswordText.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(rePasswordText.getText())) {
                    setButtonVisible(clearRePasswordButton, true);
                } else {
                    setButtonVisible(clearRePasswordButton, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Only disconnection is handled; every other device event is ignored on this screen.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
        }

        @Override
        public void onDisconnected() {
            // Posts the id rather than showing the dialog here; handleMessage turns it into the
            // disconnect dialog.
            sendEmptyMessage(DEVICE_DISCONNECT);
        }

        @Override
        public void onLiveModeChanged(boolean enabled) {
        }

        @Override
        public void onProgress(int progress, int batchNumber) {
        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onLampStateChanged(boolean lampOn) {
        }

        @Override
        public void onFlagsReceived(int number, boolean status, int day, int total) {
        }

        @Override
        public void onRangeReceived(int range) {
        }

        @Override
        public void onSetupComplete(int setupId, int step, int previousState, int totalSteps) {
        }

        @Override
        public void onFlagValueReceived(int percentage, boolean resultFlag, int atp) {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onRangeError(int range, int returnCode) {
        }

        @Override
        public void onCheckResult(int reason, boolean status) {
        }

        @Override
        public void onFlagReceived(int setting, boolean enabled) {
        }

        @Override
        public void onTimeout(int maxMeasurementTime) {
        }

        @Override
        public void onBatchCount(int batchCount) {

        }

        @Override
        public void onBatchProgress(int current, int total) {
        }

        @Override
        public void onStepProgress(int progress) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onStepFailed(int step, int error) {
        }

        @Override
        public void onStop() {
        }
    };

    /**
     * Attaches the shared watcher when the field gains focus and detaches it when focus is lost,
     * so a field's clear button shows only while the field is focused and non-empty; one add per
     * gain and one remove per loss keep at most one registration per field.
     */
    private void bindFocusListener(final EditText editText, final ImageButton clearButton) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The watcher has not yet seen text that was already present, so visibility is
                    // set here when focus arrives on a non-empty field.
                    if (!TextUtils.isEmpty(editText.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    editText.addTextChangedListener(passwordTextWatcher);
                } else {
                    editText.removeTextChangedListener(passwordTextWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearButton(ImageButton clearButton, final EditText editText) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher while the field is focused, which then hides
                // this button because the field is empty.
                editText.setText(null);
            }
        });
    }

    /**
     * Installs a character filter followed by a 16-character length filter; Android runs the
     * filters in array order on each inserted chunk.
     */
    private void applyPasswordFilter(EditText editText) {
        InputFilter passwordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Accepts the inserted chunk only if every character is printable ASCII from '!'
                // to '~', so space and non-ASCII characters fail. The whole chunk is dropped, not
                // just the bad characters: pasting "ab c" inserts nothing because of the space.
                if (source.toString().matches("^[\\x21-\\x7E]+$")) {
                    // Also drops any chunk holding a yen sign, backslash, single or double quote,
                    // or pipe.
                    if (source.toString().contains("¥")
                            || source.toString().contains("\\")
                            || source.toString().contains("'")
                            || source.toString().contains("\"")
                            || source.toString().contains("|")
                            ) {
                        return "";
                    }
                    return source;
                } else {
                    // An empty source, as passed when characters are deleted, fails the '+'
                    // pattern and returns empty, which leaves the deletion as it is.
                    return "";
                }
            }
        };
        // The limit is per field, so each password holds at most 16 characters.
        int maxLength = 16;
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(new InputFilter[]{passwordFilter, lengthFilter});
    }

    /**
     * Hidden buttons use GONE, so they take no layout space.
     */
    private void setButtonVisible(ImageButton clearButton, boolean isVisible) {
        if (isVisible) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        accountController = new AccountController(context);
        account = new ResultRecord();

        // The base fragment builds the outer view, and the password layout is inflated into its
        // contentLayout, so the findViewById calls on v below reach the fields.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_change_password, contentLayout);

        setButtonText(getResources().getString(R.string.WD_BTN_26));
        getActivity().setTitle(R.string.WD_SM_09);
        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);

        nowPasswordText = (EditText) v.findViewById(R.id.editTextNowPassword);
        newPasswordText = (EditText) v.findViewById(R.id.editTextNewPassword);
        rePasswordText = (EditText) v.findViewById(R.id.editTextRePassword);
        clearNowPasswordButton = (ImageButton) v.findViewById(R.id.imageButtonClearNowPassword);
        clearNewPasswordButton = (ImageButton) v.findViewById(R.id.imageButtonClearNewPassword);
        clearRePasswordButton = (ImageButton) v.findViewById(R.id.imageButtonClearRePassword);


        bindFocusListener(nowPasswordText, clearNowPasswordButton);
        bindFocusListener(newPasswordText, clearNewPasswordButton);
        bindFocusListener(rePasswordText, clearRePasswordButton);

        bindClearButton(clearNowPasswordButton, nowPasswordText);
        bindClearButton(clearNewPasswordButton, newPasswordText);
        bindClearButton(clearRePasswordButton, rePasswordText);


        applyPasswordFilter(nowPasswordText);
        applyPasswordFilter(newPasswordText);
        applyPasswordFilter(rePasswordText);

        accountController = new AccountController(getContext());
        // Replaces the empty placeholder record with the stored user that onButtonClicked
        // validates against.
        account = accountController.loadUser();

        //connect device.
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
        return v;
    }

    /**
     * check update required when tap update button.
     */
    @Override
    protected void onButtonClicked() {

        super.onButtonClicked();

        // Stops early without a network, before any field is read or validated.
        if(!AppUtils.isNetworkConnected(getContext().getApplicationContext())) {
            showMessageDialog("", getString(R.string.WD_ERR_05), null);
            return;
        }

        String nowPassword = nowPasswordText.getText().toString();
        String newPassword = newPasswordText.getText().toString();
        String rePassword = rePasswordText.getText().toString();

        // The value -1 means no error; any other value is a string resource id to show.
        int errMsgResourceId = -1;
        //Check password is same.
        if (!account.getSource().equals(nowPassword)) {
            errMsgResourceId = R.string.WD_ERR_01;
        } else if (!newPassword.equals(rePassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(rePassword)) {
            errMsgResourceId = R.string.WD_ERR_07;
        }

        if (errMsgResourceId != -1) {
            showMessageDialog(null, getString(errMsgResourceId), null);
            return;
        }

        ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);
        passwordChangeController = new PasswordReissueController(getContext());
        // Progress stays visible until onResult hides it; success shows the fixed info message and
        // failure shows the controller's own error text.
        passwordChangeController.changePassword(account, newPassword, new PasswordReissueController.PasswordChangeCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {

                ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);
                if (success) {
                    String message = getResources().getString(R.string.WD_INFO_04);
                    showMessageDialog("", message, null);
                } else {
                    showMessageDialog("", errorMessage, null);
                }
            }
        });
    }

    /**
     * detect disconnect the device.
     */
    @Override
    public void handleMessage(Message message) {
        // Messages with any other what value are ignored.
        switch (message.what) {
            case DEVICE_DISCONNECT:
                showMessageDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
                break;
            default:
                break;
        }
    }
}
