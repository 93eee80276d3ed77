/*
 * Drives a sign-up form that collects an email, three 18-character text fields, an industry, a
 * country and a sub-area into one ResultRecord, registerData. The record's fields fill in as the
 * pickers and the text inputs change. On submit, the form is validated, then either registerUser
 * is called or a code-entry view is opened, depending on the register button's label. That label
 * flips to WD_BTN_20 once registration succeeds. A code entered in PasswordCertificationView goes
 * through requestLogin. After success, a non-empty source on the record routes later submits to
 * updateUser instead. Success on either path asks the host NewRegisterCommonActivity to show page
 * 1.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.register;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NewRegisterCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.passwordcertification.PasswordCertificationView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.register.contract.ContractDialog;
import jp.co.velrilor.biochemifa.lumitester.model.LabelCatalog;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

/*
 *
 *
 * 新規登録
 *
 *
 */

public class NewRegisterFragment extends CommonFragment implements View.OnClickListener {

    //変数定義
    private EditText mailInput, companyInput, placeInput, userIdInput;
    private ImageButton clearMailButton, clearCompanyButton, clearPlaceButton, clearUserIdButton;
    private ImageButton selectIndustryButton, selectCountryButton, selectJapanButton;
    private TextView industryText, countryText, japanText;
    private Button registButton, contractButton;
    /**
     * Static, so the checkbox reference is shared across every instance of this fragment and is
     * replaced each time onCreateView runs.
     */
    public static CheckBox contractCheckBox;
    private LabelCatalog countryData;

    /**
     * Created only when null in onCreateView, so picker choices and server results survive view
     * recreation while this fragment instance lives; confirmRegistration and sendWithCode replace
     * it with the server's record.
     */
    private ResultRecord registerData; //登録リクエスト
    /**
     * Remembers the register button's text after registration succeeds, so a recreated view
     * restores WD_BTN_20 instead of the layout default; submitForm branches on that text.
     */
    private String buttonLabel;

    /**
     * Starts empty and is replaced by the list from loadIndustryList, so the industry picker shows
     * nothing until that load succeeds.
     */
    private ArrayList<Tag> industries;

    /**
     * Stores the chosen industry's Tag id, not its list position, in total; submitForm treats a
     * total of 0 as no industry chosen.
     */
    private ChoiceDialog.OnChoiceListener industryListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int choice) {
            // A choice of -1 is ignored, leaving the previous selection in the record.
            if (choice != -1) {
                int priority = industries.get(choice).getId();
                registerData.setTotal(priority);
            }
        }
    };

    /**
     * Stores the country as a 1-based rank: list position 0 becomes rank 1, so rank 0 can mean
     * unset.
     */
    private ChoiceDialog.OnChoiceListener countryListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int choice) {
            if (choice != -1) {
                // If the newly chosen label fails isRjnLabelSecond, the sub-area text and level
                // are cleared, because the sub-area picker only opens for labels that pass this
                // check.
                if (!countryData.isRjnLabelSecond(countryData.getRjnLabel(choice + 1))) {
                    japanText.setText(null);
                    registerData.setLevel(0);
                }
                registerData.setRank(choice + 1);
            }
        }
    };

    /**
     * Stores the sub-area as a 1-based level, so position 0 becomes level 1 and level 0 stays
     * "none".
     */
    private ChoiceDialog.OnChoiceListener japanListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int choice) {
            if (choice != -1) {
                registerData.setLevel(choice + 1);
            }
        }
    };


    /**
     * Shown after registerUser succeeds. Either answer switches the button label to WD_BTN_20, so
     * the next submit takes the code path instead of registering again. Only the positive answer
     * opens the code-entry view right away.
     */
    private MessageDialog.DialogCallback infoDialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
            registButton.setText(R.string.WD_BTN_20);
            buttonLabel = registButton.getText().toString();
            // The code-entry view reports back through retryListener, whose onNext sends the code
            // with sendWithCode.
            new PasswordCertificationView(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.WD_r2_04), retryListener);
        }

        @Override
        public void onNegative() {
            registButton.setText(R.string.WD_BTN_20);
            buttonLabel = registButton.getText().toString();
        }
    };

    private PasswordCertificationView.PasswordCertificationListener retryListener = new PasswordCertificationView.PasswordCertificationListener() {
        @Override
        public void onDelete() {}

        @Override
        public void onNext(String code) {
            // The network is checked again here, since time may have passed between submitting the
            // form and entering the code.
            if (AppUtils.isNetworkConnected(getContext())) {
                sendWithCode(code);
            } else {
                showConfirmDialog("", getString(R.string.WD_ERR_05), null);
            }
        }
    };

    /**
     * Validates in a fixed order and reports only the first group that fails. The order is
     * industry, then country and sub-area, then the four text fields. After that come the network
     * check and the label-based action. Every failure ends at the shared dialog call; the network
     * and action branches return early instead.
     */
    private void submitForm() {

        // total holds the chosen industry's id and stays 0 until industryListener stores one.
        boolean isInvalid = registerData.getTotal() == 0;
        String errorMsg = null;
        int errorTitle;

        if (isInvalid) {
            errorMsg = getString(R.string.WD_ERR_06);
            errorTitle = R.string.WD_PHT_10;
        } else {
            isInvalid = registerData.getRank() == 0;
            // Rank 1, the first country in the list, also requires a sub-area level. For example,
            // rank 1 with level 0 fails, while rank 3 with level 0 passes.
            if (registerData.getLevel() == 0 && registerData.getRank() == 1) isInvalid = true;
            if (isInvalid) {
                errorMsg = getString(R.string.WD_ERR_06);
                errorTitle = R.string.WD_ERR_09;
            } else {
                // 残りのフィールドのバリデーション
                if (!InputValidator.isValidEmail(mailInput.getText().toString())) isInvalid = true;
                if (!InputValidator.isValidNameLength(companyInput.getText().toString())) isInvalid = true;
                if (!InputValidator.isValidCodeLength(placeInput.getText().toString())) isInvalid = true;
                if (!InputValidator.isValidTitleLength(userIdInput.getText().toString())) isInvalid = true;

                if (isInvalid) {
                    errorMsg = getString(R.string.WD_ERR_06);
                    errorTitle = R.string.WD_ERR_08;
                } else {
                    if (AppUtils.isNetworkConnected(getContext())) {
                        // The button text chooses the action: WD_BTN_20 (set after registration
                        // succeeds) sends or requests a code, WD_BTN_04 registers. Any other label
                        // does nothing.
                        if (registButton.getText().toString().equals(getResources().getString(R.string.WD_BTN_20))) {
                            // A non-empty source means sendWithCode already succeeded and stored a
                            // code, so the account data is sent straight to updateUser. A null or
                            // empty source, such as after a failed code attempt, reopens code
                            // entry.
                            if (registerData.getSource() != null) {
                                if (!registerData.getSource().equals("")) {
                                    submitNewAccount();
                                } else {
                                    new PasswordCertificationView(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.WD_r2_04), retryListener);
                                }
                            } else {
                                new PasswordCertificationView(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.WD_r2_04), retryListener);
                            }
                        } else if (registButton.getText().toString().equals(getResources().getString(R.string.WD_BTN_04))) {
                            confirmRegistration();
                        }
                    } else {
                        showConfirmDialog("", getString(R.string.WD_ERR_05), null);
                    }
                    // Returns so the shared error dialog below runs only for validation failures.
                    return;
                }
            }
        }
        // The WD_ERR_06 text goes first and the branch's own string second, the same order as the
        // other showConfirmDialog calls use "" and a message.
        showConfirmDialog(errorMsg, getString(errorTitle), null);
    }

    /**
     * The shared clearButtonWatcher is attached only while a field has focus and detached on blur.
     * This is why just the focused field's clear button reacts to typing; a field losing focus
     * always hides its button.
     */
    private void bindClearOnFocus(final EditText editText, final ImageButton clearButton) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    editText.addTextChangedListener(clearButtonWatcher);
                } else {
                    editText.removeTextChangedListener(clearButtonWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * One watcher serves all four fields; it tells them apart by comparing the changed text with
     * each field's current Editable.
     */
    private TextWatcher clearButtonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        // Checks the fields in order mail, company, place, user ID by hashCode, and the first
        // match toggles that field's clear button: visible when text remains, hidden once it is
        // empty.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //変更された入力欄を特定し、対応するクリアボタンの表示を切り替える
            if (mailInput.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(mailInput.getText())) setButtonVisible(clearMailButton, true);
                else setButtonVisible(clearMailButton, false);
            } else if (companyInput.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(companyInput.getText())) setButtonVisible(clearCompanyButton, true);
                else setButtonVisible(clearCompanyButton, false);
            } else if (placeInput.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(placeInput.getText())) setButtonVisible(clearPlaceButton, true);
                else setButtonVisible(clearPlaceButton, false);
            } else if (userIdInput.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(userIdInput.getText())) setButtonVisible(clearUserIdButton, true);
                else setButtonVisible(clearUserIdButton, false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Clearing sets the text to null, which a focused field's watcher sees as an empty change and
     * so hides the clear button.
     */
    private void bindClearOnClick(ImageButton clearButton, final EditText editText) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(null);
            }
        });
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        button.setVisibility(visibility);
    }

    /**
     * Used when a code is already stored in source: copies the four text fields into the record,
     * stamps the time, resets count to 0, and sends the record to updateUser. The progress shown
     * here is hidden inside the callback before the result is checked.
     */
    private void submitNewAccount() {
        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);
        registerData.setNote(mailInput.getText().toString());
        registerData.setLabel(companyInput.getText().toString());
        registerData.setTagCode(placeInput.getText().toString());
        registerData.setUnit(userIdInput.getText().toString());
        registerData.setRecordedAt(DateUtils.now());
        registerData.setCount(0);

        new PasswordReissueController(getContext()).updateUser(registerData, new PasswordReissueController.UpdateCallback() {
            @Override
            public void onResult(boolean success, String message) {
                ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);
                // Success moves the host activity to page 1; on failure the server's message is
                // shown and the form stays as filled in.
                if (success) {
                    ((NewRegisterCommonActivity) getActivity()).changePage(1);
                } else showConfirmDialog("", message, null);
            }
        });
    }

    /**
     * First-step registration: fills the record from the inputs, resets index and count to 0, and
     * calls registerUser. Only error code "1" counts as success, any other code shows errorMessage
     * with a dialog whose buttons do nothing.
     */
    private void confirmRegistration() {
        registerData.setNote(mailInput.getText().toString());
        registerData.setLabel(companyInput.getText().toString());
        registerData.setTagCode(placeInput.getText().toString());
        registerData.setUnit(userIdInput.getText().toString());
        registerData.setIndex(0);
        registerData.setRecordedAt(DateUtils.now());
        registerData.setCount(0);

        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_07), true);
        new AccountController(getContext()).registerUser(registerData, new AccountController.RegistrationCallback() {
            @Override
            public void onResult(String errorCode, String errorMessage, ResultRecord result) {
                ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_07), false);
                if (errorCode.equals("1")) {
                    // The server's record replaces the local one, so later code and update calls
                    // carry whatever the server returned, including its source value.
                    registerData = result;
                    showSimpleDialog("", getContext().getResources().getString(R.string.WD_INFO_06), infoDialogListener);
                } else showSimpleDialog("", errorMessage, new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositive() {
                    }
                    @Override
                    public void onNegative() {
                    }
                });
            }
        });
    }

    /**
     * Sends the entered code with the current form data through requestLogin. On success, it keeps
     * a copy of the returned record and moves to page 1. On failure, it resets source to "" so the
     * next submit opens code entry again instead of calling updateUser.
     */
    private void sendWithCode(String code) {
        registerData.setNote(mailInput.getText().toString());
        registerData.setLabel(companyInput.getText().toString());
        registerData.setTagCode(placeInput.getText().toString());
        registerData.setUnit(userIdInput.getText().toString());
        registerData.setIndex(0);
        registerData.setRecordedAt(DateUtils.now());
        registerData.setCount(0);

        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), true);

        AccountController accountController = new AccountController(getContext());
        // The code is stored in source before the request, which is what submitForm later checks
        // to choose updateUser.
        registerData.setSource(code);
        accountController.requestLogin(registerData, new AccountController.UserCallback() {
            @Override
            public void onResult(boolean success, String message, ResultRecord result) {
                ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), false);
                if (success) {
                    try {
                        // If copying fails, the handling below matches a failed login: source is
                        // cleared and the message is shown.
                        registerData = result.copyResult();
                        ((NewRegisterCommonActivity) getActivity()).changePage(1);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        registerData.setSource("");
                        showConfirmDialog("", message, null);
                    }
                } else {
                    registerData.setSource("");
                    showConfirmDialog("", message, null);
                }
            }
        });
    }


    /**
     * Adds nothing to the bundle; registerData and buttonLabel persist only as fields of this
     * fragment instance.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    //画面表示
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //変数初期化
        industries = new ArrayList<Tag>();
        View view = inflater.inflate(R.layout.layout_new_register, container, false);

        countryData = new LabelCatalog(getContext());

        mailInput = view.findViewById(R.id.editTextMailAdress);
        companyInput = view.findViewById(R.id.editTextCompany);
        placeInput = view.findViewById(R.id.editTextPlace);
        userIdInput = view.findViewById(R.id.editTextUserId);

        // The 18-character limit covers company, place and user ID only; the mail field has no
        // length filter here.
        InputFilter.LengthFilter filter18 = new InputFilter.LengthFilter(18);
        companyInput.setFilters(new InputFilter[]{filter18});
        placeInput.setFilters(new InputFilter[]{filter18});
        userIdInput.setFilters(new InputFilter[]{filter18});

        clearMailButton = view.findViewById(R.id.imageButtonClearMail);
        clearCompanyButton = view.findViewById(R.id.imageButtonClearCompany);
        clearPlaceButton = view.findViewById(R.id.imageButtonClearPlace);
        clearUserIdButton = view.findViewById(R.id.imageButtonClearUserId);
        registButton = view.findViewById(R.id.buttonRegist);
        registButton.setOnClickListener(this);

        bindClearOnFocus(mailInput, clearMailButton);
        bindClearOnFocus(companyInput, clearCompanyButton);
        bindClearOnFocus(placeInput, clearPlaceButton);
        bindClearOnFocus(userIdInput, clearUserIdButton);

        bindClearOnClick(clearMailButton, mailInput);
        bindClearOnClick(clearCompanyButton, companyInput);
        bindClearOnClick(clearPlaceButton, placeInput);
        bindClearOnClick(clearUserIdButton, userIdInput);

        // Skipped when the view is rebuilt for an existing instance, so earlier picker choices are
        // kept and restored further below.
        if (registerData == null) {
            registerData = new ResultRecord();
            registerData.setNote("");
            registerData.setLabel("");
            registerData.setRank(0);
            registerData.setTagCode("");
            registerData.setUnit("");
            registerData.setLevel(0);
            registerData.setTotal(0);
        }

        // Every edit to the place field overwrites the user ID field with the place text, so
        // typing in place replaces anything typed in user ID.
        placeInput.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userIdInput.setText(placeInput.getText());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //--業種
        industryText = view.findViewById(R.id.textViewSelectIndustry);
        selectIndustryButton = view.findViewById(R.id.imageButtonSelectIndustry);
        selectIndustryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the picker list from industry names in the same order as industries, so
                // the chosen index maps back to the matching Tag in industryListener.
                ArrayList<String> selectedChoices = new ArrayList<String>();
                for (int i = 0; i < industries.size(); i++) {
                    selectedChoices.add(industries.get(i).getName());
                }
                new ChoiceDialog(view, getContext(), getActivity(), selectedChoices, R.id.textViewSelectIndustry, industryListener);
            }
        });

        //--国
        countryText = view.findViewById(R.id.textViewSelectCountry);
        selectCountryButton = view.findViewById(R.id.imageButtonSelectCountry);
        selectCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog(v, getContext(), getActivity(), countryData.getRjnLabels(), R.id.textViewSelectCountry, countryListener);
            }
        });

        //--日本
        selectJapanButton = view.findViewById(R.id.imageButtonSelectJapan);
        japanText = view.findViewById(R.id.textViewSelectJapan);
        selectJapanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sub-area picker opens only when the country text on screen passes
                // isRjnLabelSecond; otherwise the tap does nothing.
                if (countryData.isRjnLabelSecond(countryText.getText().toString())) {
                    new ChoiceDialog(v, getContext(), getActivity(), countryData.getAreaLabels(), R.id.textViewSelectJapan, japanListener);
                }
            }
        });

        //--利用規約リンク
        contractButton = view.findViewById(R.id.buttonContract);
        contractCheckBox = view.findViewById(R.id.checkBoxContract);
        contractButton.setPaintFlags(contractButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the terms view unchecks the agreement box, which disables the register
                // button through the listener below.
                new ContractDialog(view, getContext(), getActivity());
                contractCheckBox.setChecked(false);
            }
        });
        // The register button starts disabled with the grey background and is enabled only while
        // the agreement box is checked.
        registButton.setEnabled(false);
        registButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_corners_radius25_glay));
        contractCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    registButton.setEnabled(true);
                    registButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_corners_radius25));
                } else {
                    registButton.setEnabled(false);
                    registButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_corners_radius25_glay));
                }
            }
        });

        LabelCatalog labelCatalog = new LabelCatalog(getContext());
        // Restores the picker texts from the stored 1-based rank and level, for example rank 2
        // shows the label for getRjnLabel(2); 0 means unset and is skipped.
        if (registerData.getRank() != 0) countryText.setText(labelCatalog.getRjnLabel(registerData.getRank()));
        if (registerData.getLevel() != 0) japanText.setText(labelCatalog.getAreaLabel(registerData.getLevel()));
        // Without this, a rebuilt view would show the layout's label and submitForm would stop
        // taking the code path.
        if (buttonLabel != null) registButton.setText(buttonLabel);

        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
        // A progress indicator covers the load and is hidden before the result is checked.
        new AccountController(getContext()).loadIndustryList(new AccountController.IndustryListCallback() {
            @Override
            public void onResult(boolean success, String message, ArrayList<Tag> tags) {
                ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                if (success) {
                    industries = tags;
                    // Restores the industry text after view recreation by finding the Tag whose id
                    // equals the stored total; the loop does not stop at a match, so with
                    // duplicate ids the last one wins.
                    if (registerData.getTotal() > 0) {
                        for (int i = 0; i < industries.size(); i++) {
                            if (registerData.getTotal() == industries.get(i).getId()) {
                                industryText.setText(industries.get(i).getName());
                            }
                        }
                    }
                } else {
                    showSimpleDialog("", message, new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() { }

                        @Override
                        public void onNegative() {
                            // Declining the load-failure dialog opens CommonActivity with fragment
                            // extra 9 and finishes this activity; accepting it leaves the form
                            // open with an empty industry list.
                            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                            intent.putExtra("fragment", 9);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                    });
                }
            }
        });

        //返す
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the register button is bound to this handler, in onCreateView; the other buttons
        // use their own listeners.
        if (v.getId() == R.id.buttonRegist) {
            submitForm();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
