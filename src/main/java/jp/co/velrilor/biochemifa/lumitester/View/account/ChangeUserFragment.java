/*
 * Lets the stored user edit and resubmit their profile, or start deleting the account.
 * onCreateView loads the local profile and then fetches the industry list asynchronously. Only
 * after that fetch succeeds are the text fields and selection labels filled in. Three selection
 * popups write the industry id, country rank and area level straight into userProfile, while the
 * typed fields are read back only at submit time. Pressing update checks the network, runs
 * validateInputs, and passes its verdict to submitUpdate, which sends the profile to
 * PasswordReissueController. A device link stays connected so that a disconnection shows up as an
 * alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.LabelCatalog;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

public class ChangeUserFragment extends NoButtonCommonFragment implements TextWatcher, View.OnClickListener {

    private Context context;
    private Button updateButton, deleteButton;
    /**
     * Starts as an empty record; onCreateView replaces it with the locally stored user, and the
     * popup listeners and submitUpdate then edit this same instance.
     */
    private ResultRecord userProfile = new ResultRecord();
    private LabelCatalog lookupTable;
    private TextView industryText, countryText, japanText;
    private ImageButton industryButton, countryButton, japanButton;
    private EditText mailInput, companyInput, placeInput, userIdInput;
    private ImageButton clearMailButton, clearCompanyButton,
            clearPlaceButton, clearUserIdButton;
    private AccountController userRepository = new AccountController(getContext());
    /**
     * Filled only by a successful industry-list load; until then it is empty, so the industry
     * popup opens with no choices.
     */
    private ArrayList<Tag> industries;

    private SelectionPopup.SelectionListener industrySelectionListener =
            new SelectionPopup.SelectionListener() {

                @Override
                public void onSelected(int i) {
                    // -1 means the popup closed without a choice, so the stored value is left as
                    // it was.
                    if (i != -1) {
                        int id = industries.get(i).getId();
                        // The tag's id is stored, not the list position, and validateInputs treats
                        // a total of 0 as "no industry chosen".
                        userProfile.setTotal(id);
                    }
                }
            };
    private SelectionPopup.SelectionListener countrySelectionListener =
            new SelectionPopup.SelectionListener() {

                @Override
                public void onSelected(int i) {
                    if (i != -1) {

                        // Positions are shifted by one because rank 0 means "none". For example,
                        // picking the first entry (i = 0) looks up label 1. If that label fails
                        // isRjnLabelSecond, any area chosen earlier is cleared on screen and its
                        // level reset to 0, so no area is kept that the area popup would not
                        // allow.
                        if (!lookupTable.isRjnLabelSecond(lookupTable.getRjnLabel(i + 1))) {
                            japanText.setText(null);
                            userProfile.setLevel(0);

                        }

                        userProfile.setRank(i + 1);

                    }
                }
            };
    private SelectionPopup.SelectionListener japanSelectionListener =
            new SelectionPopup.SelectionListener() {

                @Override
                public void onSelected(int i) {
                    if (i != -1) {

                        // Stored one-based like the country rank, so a level of 0 stays reserved
                        // for "no area chosen".
                        userProfile.setLevel(i + 1);

                    }
                }
            };
    /**
     * Every callback is empty except onDisconnected, so the link is kept only to report a lost
     * connection.
     */
    private LumiTesterLink.DeviceCallback linkCallback =
            new LumiTesterLink.DeviceCallback() {
                @Override
                public void onStatusChanged(int statusCode) {

                }

                @Override
                public void onProgress(int current, int scanTime) {

                }

                @Override
                public void onSetupComplete(int modeNo,
                                            int probeTime, int scanTime, int scanLightNo) {

                }

                @Override
                public void onFlagReceived(int flagNo, boolean enabled) {

                }

                @Override
                public void onFlagValueReceived(int flagNo, boolean set, int value) {

                }

                @Override
                public void onFlagsReceived(int mask, boolean report, int index, int value) {

                }

                @Override
                public void onMeasurementReceived(Result result) {

                }

                @Override
                public void onLiveModeChanged(boolean active) {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onAbort() {

                }

                @Override
                public void onRangeReceived(int lowerValue) {

                }

                @Override
                public void onRangeError(int lowerValue, int addressLowerValue) {

                }

                @Override
                public void onDone() {

                }

                @Override
                public void onStepProgress(int stepEndValue) {

                }

                @Override
                public void onStepFailed(int stepEndValue, int reason) {

                }

                @Override
                public void onDisconnected() {
                    // The alert is not shown here. It is packed into a bundle under the keys that
                    // onMessage reads back, and posted with the code that onMessage switches on.
                    Bundle bundle = new Bundle();
                    bundle.putString("dialog_title", "");
                    bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
                    sendMessage(5722948, bundle);
                }

                @Override
                public void onBatchCount(int totalCount) {

                }

                @Override
                public void onBatchProgress(int progress, int total) {

                }

                @Override
                public void onCheckResult(int flags, boolean status) {

                }

                @Override
                public void onEnabledChanged(boolean enabled) {

                }

                @Override
                public void onMeasurement(Result result) {

                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onTimeout(int stepNumber) {

                }

                @Override
                public void onLampStateChanged(boolean active) {

                }
            };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Set before anything else so that onClick, which walks this list on every click, always
        // finds a list even if the industry load has not finished.
        this.industries = new ArrayList<>();
        View v = super.onCreateView(layoutInflater, viewGroup, bundle);
        getLayoutInflater().inflate(R.layout.layout_change_user, constraintLayout);

        context = getContext();
        lookupTable = new LabelCatalog(getContext());
        getActivity().setTitle(R.string.WD_SM_08);
        openScreen(R.color.colorWhiteTwo);

        mailInput = v.findViewById(R.id.editTextMailAddressChange);
        companyInput = v.findViewById(R.id.editTextCompanyChange);
        placeInput = v.findViewById(R.id.editTextPlaceChange);
        userIdInput = v.findViewById(R.id.editTextUserIdChange);

        InputFilter[] filters = new InputFilter[1];
        // Company, place and user ID are capped at 18 characters while typing; the mail field has
        // no such filter and relies on validateInputs.
        filters[0] = new InputFilter.LengthFilter(18);
        companyInput.setFilters(filters);
        placeInput.setFilters(filters);
        userIdInput.setFilters(filters);

        clearMailButton = v.findViewById(R.id.imageButtonClearMail);
        clearCompanyButton = v.findViewById(R.id.imageButtonClearCompany);
        clearPlaceButton = v.findViewById(R.id.imageButtonClearPlace);
        clearUserIdButton = v.findViewById(R.id.imageButtonClearUserId);


        // The text watcher is attached only while a field has focus, so at most one field drives
        // onTextChanged at a time.
        bindClearButtonFocus(mailInput, clearMailButton);
        bindClearButtonFocus(companyInput, clearCompanyButton);
        bindClearButtonFocus(placeInput, clearPlaceButton);
        bindClearButtonFocus(userIdInput, clearUserIdButton);


        bindClearButtonClick(clearMailButton, mailInput);
        bindClearButtonClick(clearCompanyButton, companyInput);
        bindClearButtonClick(clearPlaceButton, placeInput);
        bindClearButtonClick(clearUserIdButton, userIdInput);

        industryText = v.findViewById(R.id.textViewChangeUserIndustry);
        industryButton = v.findViewById(R.id.imageButtonChangeUserIndustry);

        countryText = v.findViewById(R.id.textViewChangeUserCountry);
        countryButton = v.findViewById(R.id.imageButtonChangeUserCountry);

        japanButton = v.findViewById(R.id.imageButtonChangeUserJapan);
        japanText = v.findViewById(R.id.textViewChangeUserJapan);

        updateButton = v.findViewById(R.id.buttonUpdate);
        deleteButton = v.findViewById(R.id.buttonGoDelete);

        updateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        countryButton.setOnClickListener(this);
        japanButton.setOnClickListener(this);
        industryButton.setOnClickListener(this);

        userRepository = new AccountController(getContext());
        // Must run before the industry callback, which matches userProfile's industry id and fills
        // the fields from it.
        userProfile = userRepository.loadUser();

        ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);

        AccountController userRepository = new AccountController(getContext());
        userRepository.loadIndustryList(new AccountController.IndustryListCallback() {
            @Override
            public void onResult(boolean success, String message, ArrayList<Tag> industryTags) {
                CommonActivity commonActivity = (CommonActivity) getActivity();
                commonActivity.showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                if (success) {
                    ChangeUserFragment.this.industries = industryTags;
                    // A total of 0 means no industry is saved, so the label is left blank.
                    // Otherwise the label shows the name of the tag whose id matches.
                    if (userProfile.getTotal() > 0) {
                        for (int i = 0; i < industries.size(); i++) {
                            if (userProfile.getTotal() == industries.get(i).getId()) {
                                industryText.setText(industries.get(i).getName());
                            }
                        }
                    }
                    // The fields are filled only on success; on failure the screen stays empty and
                    // the dialog sends the user back.
                    populateFields();
                } else {
                    ChangeUserFragment.this.showAlertDialog("", message,
                            new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onCancelled() {

                                }

                                @Override
                                public void onConfirmed() {
                                    Objects.requireNonNull((CommonActivity) getActivity()).goBack();
                                }
                            });
                }
            }
        });

        // Connected last, after all views are bound, so the disconnection alert has a screen to
        // appear on.
        LumiTesterLink.getInstance().connect(getContext(), linkCallback);

        return v;

    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Matches the code that onDisconnected posts and shows that bundle's title and
            // message.
            case 5722948:
                Bundle data = msg.getData();
                showAlertDialog(data.getString("dialog_title"), data.getString("dialog_msg"), null);
                break;
        }
    }

    /**
     * Maps stored fields to inputs: note to mail, label to company, tag code to place, unit to
     * user ID. The country label comes from the one-based rank, and the area label is filled only
     * when that country label passes isRjnLabelSecond, so other countries keep a blank area.
     */
    private void populateFields() {
        mailInput.setText(userProfile.getNote());
        companyInput.setText(userProfile.getLabel());
        placeInput.setText(userProfile.getTagCode());
        userIdInput.setText(userProfile.getUnit());
        countryText.setText(lookupTable.getRjnLabel(userProfile.getRank()));
        if (lookupTable.isRjnLabelSecond(countryText.getText().toString())) {
            japanText.setText(lookupTable.getAreaLabel(userProfile.getLevel()));
        }
    }

    private void bindClearButtonFocus(final EditText input, final ImageButton clearButton) {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the clear button appears only if the field already has text. On
                // losing focus the watcher is removed and the button is hidden whatever the text.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(input.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    input.addTextChangedListener(ChangeUserFragment.this);
                } else {
                    input.removeTextChangedListener(ChangeUserFragment.this);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearButtonClick(ImageButton clearButton, final EditText input) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a focused field fires onTextChanged, which hides the clear button again
                // because the text is now empty.
                input.setText(null);
            }
        });
    }

    private void setClearButtonVisible(ImageButton clearButton, boolean visible) {
        clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives validateInputs' verdict. When it is false nothing is sent, because validateInputs
     * has already shown its own error dialog.
     */
    private void submitUpdate(boolean inputsFilled) {

        if (inputsFilled) {

            CommonActivity commonActivity = (CommonActivity) getActivity();
            commonActivity.showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);

            fillProfileFromInputs();

            PasswordReissueController userUpdater = new PasswordReissueController(getContext());

            userProfile.setNote(mailInput.getText().toString());
            userProfile.setLabel(companyInput.getText().toString());
            userProfile.setTagCode(placeInput.getText().toString());
            userProfile.setUnit(userIdInput.getText().toString());
            // Rank and level are looked up again from the labels on screen, so whatever the popup
            // listeners stored is replaced by the index of the displayed text.
            userProfile.setRank(lookupTable.indexOfRjnLabel(countryText.getText().toString()));
            userProfile.setLevel(lookupTable.indexOfAreaLabel(japanText.getText().toString()));

            // The progress indicator started above is hidden in this callback whether the update
            // succeeds or fails, and the user gets a dialog either way.
            userUpdater.updateUser(userProfile, new PasswordReissueController.UpdateCallback() {
                @Override
                public void onResult(boolean success, String message) {

                    CommonActivity commonActivity = (CommonActivity) getActivity();
                    commonActivity.showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);


                    if (success) {

                        ChangeUserFragment.this.showAlertDialog("", getResources().getString(R.string.WD_INFO_03), null);
                    } else {

                        ChangeUserFragment.this.showAlertDialog("", message, null);
                    }
                }
            });
        }
    }

    /**
     * Checks run in a fixed order and the first failing group decides the dialog. First, a missing
     * industry gives WD_ERR_06 with WD_PHT_10. Next, a missing country, or rank 1 with no area,
     * gives WD_ERR_09. Then any bad mail or length gives WD_ERR_08. Last, a user ID already in the
     * list gives WD_ERR_16. For example, rank 1 with level 0 shows WD_ERR_09 and returns false
     * before any text field is checked.
     */
    private boolean validateInputs() {

        boolean inputError = false;
        boolean inputSize = false;
        String title, message;

        if (userProfile.getTotal() == 0) {
            inputSize = true;
        }

        if (inputSize) {
            title = getString(R.string.WD_ERR_06);
            message = getString(R.string.WD_PHT_10);

        } else {

            if (userProfile.getRank() == 0) {
                inputError = true;
            }

            // Only rank 1 needs an area. With rank 2 and level 0 this check passes.
            if (userProfile.getLevel() == 0 && userProfile.getRank() == 1) {
                inputError = true;
            }

            if (inputError) {
                title = getString(R.string.WD_ERR_06);
                message = getString(R.string.WD_ERR_09);

            } else {

                if (!InputValidator.isValidEmail(mailInput.getText().toString())) {
                    inputError = true;
                }
                if (!InputValidator.isValidNameLength(companyInput.getText().toString())) {
                    inputError = true;
                }
                if (!InputValidator.isValidCodeLength(placeInput.getText().toString())) {
                    inputError = true;
                }
                if (!InputValidator.isValidTitleLength(userIdInput.getText().toString())) {
                    inputError = true;
                }

                // The database lookup runs only after every format check has passed.
                if (!inputError) {
                    // Reject a user ID that is already registered.
                    AccountController profileLoader = new AccountController(getContext());
                    MeasurerController userDbCtrl = new MeasurerController(getContext(),
                            profileLoader.loadUser());
                    ArrayList<Reminder> users = userDbCtrl.loadUserList();

                    // The scan starts at index 1, so the first entry of the loaded user list is
                    // never compared. It returns false right away with its own dialog, skipping
                    // the shared one at the end.
                    for (int i = 1; i < users.size(); i++) {
                        if (users.get(i).getTitle().equals(userIdInput.getText().toString())) {
                            title = getContext().getResources().getString(R.string.WD_ERR_06);
                            message = getContext().getResources().getString(R.string.WD_ERR_16);
                            showAlertDialog(title, message, null);

                            return false;
                        }
                    }
                }

                if (!inputError) {
                    return true;
                }

                title = getString(R.string.WD_ERR_06);
                message = getString(R.string.WD_ERR_08);


            }
        }

        showAlertDialog(title, message, null);

        return false;
    }

    /**
     * Besides the typed fields, this stamps the record with the current time from DateUtils and
     * resets its count to 0 before the update is sent.
     */
    private void fillProfileFromInputs() {

        userProfile.setNote(mailInput.getText().toString());
        userProfile.setUnit(userIdInput.getText().toString());
        userProfile.setLabel(companyInput.getText().toString());
        userProfile.setTagCode(placeInput.getText().toString());
        userProfile.setRecordedAt(DateUtils.now());
        userProfile.setCount(0);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Finds the edited field by its text and toggles that field's clear button.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The existing comment describes the intent; the matching works by comparing hash codes.
        // Each field's Editable hash code is compared with that of s, and the first match decides
        // which clear button is toggled. Because the watcher is attached only to the focused
        // field, s is normally that field's text.
        if (mailInput.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(mailInput.getText())) {
                setClearButtonVisible(clearMailButton, true);
            } else {
                setClearButtonVisible(clearMailButton, false);
            }
        } else if (companyInput.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(companyInput.getText())) {
                setClearButtonVisible(clearCompanyButton, true);
            } else {
                setClearButtonVisible(clearCompanyButton, false);
            }
        } else if (placeInput.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(placeInput.getText())) {
                setClearButtonVisible(clearPlaceButton, true);
            } else {
                setClearButtonVisible(clearPlaceButton, false);
            }
        } else if (userIdInput.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(userIdInput.getText())) {
                setClearButtonVisible(clearUserIdButton, true);
            } else {
                setClearButtonVisible(clearUserIdButton, false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View view) {

        // The name list is rebuilt on every click, even for buttons that do not use it, so it
        // always mirrors the current industries list.
        ArrayList<String> industryTags = new ArrayList<>();
        for (int i = 0; i < industries.size(); i++) {
            industryTags.add(industries.get(i).getName());
        }

        switch (view.getId()) {
            case R.id.buttonUpdate:
                // Offline, validation is skipped entirely and only the WD_ERR_05 notice is shown.
                if (AppUtils.isNetworkConnected(getContext().getApplicationContext())) {
                    submitUpdate(validateInputs());
                } else {
                    showAlertDialog("", getString(R.string.WD_ERR_05), null);
                }

                break;
            case R.id.buttonGoDelete:
                // The object is not kept; its constructor shows the confirmation popup, and its
                // own listener handles the rest.
                new DeleteAccount(view, getContext(), getActivity());
                break;
            case R.id.imageButtonChangeUserIndustry:
                new SelectionPopup(view, getContext(), getActivity(), industryTags,
                        R.id.textViewChangeUserIndustry, industrySelectionListener);
                break;
            case R.id.imageButtonChangeUserCountry:
                new SelectionPopup(view, getContext(), getActivity(), lookupTable.getRjnLabels(),
                        R.id.textViewChangeUserCountry, countrySelectionListener);
                break;
            case R.id.imageButtonChangeUserJapan:
                // The area popup opens only when the displayed country label passes
                // isRjnLabelSecond. For any other country the button does nothing, which matches
                // the clearing done in countrySelectionListener.
                if (lookupTable.isRjnLabelSecond(countryText.getText().toString())) {
                    new SelectionPopup(view, getContext(), getActivity(), lookupTable.getAreaLabels(),
                            R.id.textViewChangeUserJapan, japanSelectionListener);
                }
                break;
        }
    }

}
