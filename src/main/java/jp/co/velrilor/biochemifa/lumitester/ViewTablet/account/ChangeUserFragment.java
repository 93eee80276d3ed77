/*
 * Lets the signed-in user edit their account profile and submit it to the server, or open account
 * deletion. onCreateView loads the stored record into userInfo, fetches the industry list
 * asynchronously, and fills the form through fillFields only after that list arrives. The
 * choice-dialog listeners write the picked industry, country and area back into userInfo. The
 * update button checks the network, runs validateInput, and then submitChange copies the form into
 * userInfo before the asynchronous update. A device link is also opened; only its disconnect event
 * is acted on, and it is routed through handleMessage.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.account;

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
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.model.LabelCatalog;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

/**
 * Serves as the text watcher for all four edit fields and as the click listener for update, delete
 * and the three picker buttons.
 */
public class ChangeUserFragment extends CommonFragment implements TextWatcher, View.OnClickListener {

    private EditText userIdEdit;
    private EditText companyEdit;
    private EditText placeEdit;
    private EditText mailEdit;
    private ImageButton industryButton;
    private ImageButton countryButton;
    private ImageButton japanButton;
    private ImageButton clearMailButton;
    private ImageButton clearCompanyButton;
    private ImageButton clearPlaceButton;
    private ImageButton clearUserIdButton;
    private TextView industryText;
    private TextView countryText;
    private TextView japanText;
    private Button updateButton;
    private Button deleteButton;
    /**
     * onCreateView overwrites both this controller and userInfo before they are used: it builds a
     * controller from the attached context and loads the stored record.
     */
    private AccountController userController = new AccountController(getContext());
    private ResultRecord userInfo = new ResultRecord();
    /**
     * Industry tags in the order the server returned them. The industry choice dialog reports
     * positions in this order, so the list must not be reordered between building the names and
     * handling the choice.
     */
    private ArrayList<Tag> industries;
    private Context context;
    /**
     * Source of country and area labels; rank and level in userInfo hold the dialog index plus one
     * and are looked up here by that value.
     */
    private LabelCatalog countryMaster;
    /**
     * Maps the record into the form: note to mail, label to company, tag code to place, unit to
     * user id. The area text is set only when the country label resolved from rank passes
     * isRjnLabelSecond, so for other countries it keeps its layout value.
     */
    private void fillFields() {
        mailEdit.setText(userInfo.getNote());
        companyEdit.setText(userInfo.getLabel());
        placeEdit.setText(userInfo.getTagCode());
        userIdEdit.setText(userInfo.getUnit());

        countryText.setText(countryMaster.getRjnLabel(userInfo.getRank()));
        if (countryMaster.isRjnLabelSecond(countryText.getText().toString())){
            japanText.setText(countryMaster.getAreaLabel(userInfo.getLevel()));
        }
    }

    /**
     * Shows the clear button only while the field has focus and holds text. It registers the
     * fragment as a text watcher only during focus, so onTextChanged sees edits to the focused
     * field alone. Removing the watcher on blur balances the add on each focus gain, so repeated
     * focus changes do not stack watchers.
     */
    private void bindClearButton(EditText editText, ImageButton clearButton) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    editText.addTextChangedListener(ChangeUserFragment.this);
                } else {
                    editText.removeTextChangedListener(ChangeUserFragment.this);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearAction(ImageButton newButton, EditText newEdit) {
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the field still has focus, its watcher sees the empty text and hides this
                // button.
                newEdit.setText((CharSequence) null);
            }
        });
    }
    private void setClearVisible(ImageButton clearButton, boolean visible) {
        clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Does nothing when validation failed. Otherwise it shows progress, copies the form into
     * userInfo and sends it with updateUser. The callback hides progress, then either refreshes
     * the activity header and shows WD_INFO_03, or shows the server's error text.
     */
    private void submitChange(boolean isValid) {
        if (isValid) {

            ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);
            collectInput();
            // This local controller shadows the AccountController field; the update goes through
            // PasswordReissueController.
            final PasswordReissueController userController = new PasswordReissueController(getContext());
            userInfo.setNote(mailEdit.getText().toString());
            userInfo.setLabel(companyEdit.getText().toString());
            userInfo.setTagCode(placeEdit.getText().toString());
            userInfo.setUnit(userIdEdit.getText().toString());
            // Rank and level are taken again from the visible label text here, not from the values
            // the choice listeners stored.
            userInfo.setRank(countryMaster.indexOfRjnLabel(countryText.getText().toString()));
            userInfo.setLevel(countryMaster.indexOfAreaLabel(japanText.getText().toString()));
            userController.updateUser(userInfo, new PasswordReissueController.UpdateCallback() {
                @Override
                public void onResult(boolean ok, String errMsg) {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);
                    if (ok) {
                        ((TabCommonActivity) getActivity()).updateHeader();
                        showConfirmDialog("", getResources().getString(R.string.WD_INFO_03), null);
                    } else {
                        showConfirmDialog("", errMsg, null);
                    }
                }
            });
        }
    }

    /**
     * Checks run in a fixed order, and each runs only if the earlier ones passed: no industry
     * (total 0), then no country (rank 0), then rank 1 without an area (level 0), then the text
     * fields. Title and msg therefore describe only the first failure. Example: rank 1 with level
     * 0 stops at the third check and shows WD_ERR_09.
     */
    private boolean validateInput() {
        boolean err = (userInfo.getTotal() == 0);
        String title = getString(R.string.WD_ERR_06);
        String msg = getString(R.string.WD_PHT_10);
        if (!err) {
            err = (userInfo.getRank() == 0);
            msg = getString(R.string.WD_ERR_09);
            title = getString(R.string.WD_ERR_06);
        }

        if (!err) {
            err = (userInfo.getLevel() == 0) && (userInfo.getRank() == 1);
            title = getString(R.string.WD_ERR_06);
            msg = getString(R.string.WD_ERR_09);
        }

        // All four text checks are combined with |=, so one bad field fails the whole group with a
        // shared WD_ERR_08 message that does not say which field.
        if (!err) {
            err = !InputValidator
                    .isValidEmail(mailEdit.getText().toString());

            err |= !InputValidator.isValidNameLength(companyEdit.getText().toString());

            err |= !InputValidator.isValidCodeLength(placeEdit.getText().toString());

            err |= !InputValidator.isValidTitleLength(userIdEdit.getText().toString());
            title = getString(R.string.WD_ERR_06);
            msg = getString(R.string.WD_ERR_08);

            // The user list is loaded only when every text field passes. The entered user id is
            // compared by exact string equality with each entry's title; a match shows WD_ERR_16
            // and returns at once.
            if(!err) {

                    AccountController accountController = new AccountController(getContext());
                    MeasurerController userController = new MeasurerController(getContext(),accountController.loadUser());
                    ArrayList<Reminder> mUserList = userController.loadUserList();

                // 先頭の要素はスキップ
                for (int i = 1; i < mUserList.size(); i++) {
                    Reminder user = mUserList.get(i);
                    if(user.getTitle().equals(userIdEdit.getText().toString())){
                        title = getContext().getResources().getString(R.string.WD_ERR_06);
                        msg = getContext().getResources().getString(R.string.WD_ERR_16);
                        showConfirmDialog(title, msg, null);
                        return false;

                    }

                }
            }

        }

        if (!err) {
            return true;
        }

        showConfirmDialog(title, msg, null);
        return false;
    }



        /**
         * Copies the four text fields into userInfo and stamps it with the current time and a
         * count of zero; recordedAt and count are set only here.
         */
        private void collectInput() {
        userInfo.setNote(mailEdit.getText().toString());
        userInfo.setUnit(userIdEdit.getText().toString());
        userInfo.setLabel(companyEdit.getText().toString());
        userInfo.setTagCode(placeEdit.getText().toString());
        userInfo.setRecordedAt(DateUtils.now());
        userInfo.setCount(0);
    }

    /**
     * Device link listener passed to connect in onCreateView. Only onDisconnected does anything:
     * it posts message 5722948 carrying a title and the WD_COMM_STATE_05 text, which handleMessage
     * turns into a dialog.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback()
    {
        @Override
        public void onStatusChanged(int status){}

        @Override
        public void onProgress(int sub, int total){}

        @Override
        public void onSetupComplete(int first, int second, int third, int fourth){}

        @Override
        public void onEnabledChanged(boolean enabled){}

        @Override
        public void onDisconnected() {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            // The bundle keys must match the ones handleMessage reads.
            sendMessage(5722948, bundle);
        }
        @Override
        public void onFlagReceived(int flag, boolean flagOn){}
        @Override
        public void onFlagValueReceived(int flag, boolean flagOn, int val){}
        @Override
        public void onFlagsReceived(int step, boolean flag, int mode, int setting){}
        @Override
        public void onCheckResult(int ret, boolean lamp){}

        @Override
        public void onRangeReceived(int min){}
        @Override
        public void onRangeError(int min, int max){}
        @Override
        public void onCompleted(){}
        @Override
        public void onAbort(){}
        @Override
        public void onStop(){}
        @Override
        public void onDone(){}
        @Override
        public void onStepProgress(int step){}
        @Override
        public void onMeasurement(Result result){}
        @Override
        public void onStepFailed(int stop, int err){}
        @Override
        public void onLampStateChanged(boolean on){}
        @Override
        public void onMeasurementReceived(Result result){}
        @Override
        public void onLiveModeChanged(boolean on){}
        @Override
        public void onBatchCount(int count){}
         @Override
        public void onBatchProgress(int index, int count){}
        @Override
        public void onTimeout(int errorCode) {}
    };
    /**
     * Builds the view and wires its fields and buttons, then starts two asynchronous steps: the
     * industry list load, whose success fills the form, and the device link connection. If the
     * industry load fails, the form is left unfilled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        industries = new ArrayList<Tag>();

        simpleDialog = new MessageDialog(getString(R.string.WD_ERR_06), getString(R.string.WD_ERR_05),null);

        View v = inflater.inflate(R.layout.layout_change_user, container, false);
        context = this.getContext();
        countryMaster = new LabelCatalog(getContext());
        mailEdit = v.findViewById(R.id.editTextMailAddressChange);
        companyEdit = v.findViewById(R.id.editTextCompanyChange);
        placeEdit = v.findViewById(R.id.editTextPlaceChange);
        userIdEdit = v.findViewById(R.id.editTextUserIdChange);


        // Company, place and user id are capped at 18 characters as they are typed. Mail has no
        // length filter and is checked only by isValidEmail on update.
        InputFilter filter = new InputFilter.LengthFilter(18);
        companyEdit.setFilters(new InputFilter[]{filter});
        placeEdit.setFilters(new InputFilter[]{filter});
        userIdEdit.setFilters(new InputFilter[]{filter});

        clearMailButton = v.findViewById(R.id.imageButtonClearMail);
        clearCompanyButton = v.findViewById(R.id.imageButtonClearCompany);
        clearPlaceButton = v.findViewById(R.id.imageButtonClearPlace);
        clearUserIdButton = v.findViewById(R.id.imageButtonClearUserId);

        bindClearButton(mailEdit, clearMailButton);
        bindClearButton(companyEdit, clearCompanyButton);
        bindClearButton(placeEdit, clearPlaceButton);
        bindClearButton(userIdEdit, clearUserIdButton);

        bindClearAction(clearMailButton, mailEdit);
        bindClearAction(clearCompanyButton, companyEdit);
        bindClearAction(clearPlaceButton, placeEdit);
        bindClearAction(clearUserIdButton, userIdEdit);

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
        userController = new AccountController(getContext());
        // userInfo must be loaded before the industry callback runs, because that callback reads
        // its total and fillFields reads the rest.
        userInfo = userController.loadUser();

        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
        AccountController controller = new AccountController(getContext());
        controller.loadIndustryList(new AccountController.IndustryListCallback() {
            @Override
            public void onResult(boolean ok, String errMessage, ArrayList<Tag> qList) {
                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                if (ok){
                    industries = qList;
                    // A total of 0 means no industry, as in validateInput. Otherwise the tag whose
                    // id equals the total supplies the shown name; if no tag matches, the text is
                    // left as it is.
                    if (userInfo.getTotal() > 0) {
                        for (int j = 0; j < industries.size(); j++) {
                            if (userInfo.getTotal() == industries.get(j).getId()) {
                                industryText.setText(industries.get(j).getName());
                            }
                        }
                    }

                    fillFields();

                } else {
                    showSimpleDialog("", errMessage, new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {
                            // Declining the error dialog removes this fragment and sends message
                            // 5722947 to the activity, the same code sent after a device
                            // disconnect.
                            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(ChangeUserFragment.this).commit();
                            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
                        }
                    });
                }
            }
        });

        LumiTesterLink link = LumiTesterLink.getInstance();
        link.connect(getContext(), commListener);

        return v;
    }
    /**
     * Handles only message 5722948: it shows the title and text from the bundle built in
     * onDisconnected, then sends 5722947 to the activity.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 5722948) {
            Bundle data = msg.getData();
            showConfirmDialog(data.getString("dialog_title"), data.getString("dialog_msg"), null);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Finds which field changed by comparing the hash code of each field's current text with s,
     * checking mail, company, place and user id in that order. The first match shows that field's
     * clear button when its text is non-empty and hides it when empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(mailEdit.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(mailEdit.getText())) {
                setClearVisible(clearMailButton, true);
            } else {
                setClearVisible(clearMailButton, false);
            }
        } else if(companyEdit.getText().hashCode() == s.hashCode()) {

            if (!TextUtils.isEmpty(companyEdit.getText())) {
                setClearVisible(clearCompanyButton, true);
            } else {
                setClearVisible(clearCompanyButton, false);
            }
        } else if(placeEdit.getText().hashCode() == s.hashCode()) {
            if (!TextUtils.isEmpty(placeEdit.getText())) {
                setClearVisible(clearPlaceButton, true);
            } else {
                setClearVisible(clearPlaceButton, false);
            }
        } else if(userIdEdit.getText().hashCode() == s.hashCode()) {

            if (!TextUtils.isEmpty(userIdEdit.getText())) {
                setClearVisible(clearUserIdButton, true);
            } else {
                setClearVisible(clearUserIdButton, false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * An index of -1 means nothing was chosen and leaves userInfo unchanged. Otherwise the
     * position is mapped back to that industry's id, which is the value total holds.
     */
    private ChoiceDialog.OnChoiceListener industryListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int index) {

            if (index != -1) {
                int i = industries.get(index).getId();
                userInfo.setTotal(i);
            }
        }
    };
    private ChoiceDialog.OnChoiceListener countryListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int index) {

            if (index != -1) {
                // Choosing a country that fails isRjnLabelSecond clears the area text and level,
                // so no earlier area remains. Example: index 0 stores rank 1.
                if(!countryMaster.isRjnLabelSecond(countryMaster.getRjnLabel(index+1))){
                    japanText.setText(null);
                    userInfo.setLevel(0);
                }
                userInfo.setRank(index+1);
            }
        }
    };

    private ChoiceDialog.OnChoiceListener japanListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int index) {

            if (index != -1) {
                // Index 0 becomes level 1; level 0 is what validateInput treats as no area.
                userInfo.setLevel(index+1);
            }
        }
    };
    /**
     * Rebuilds the industry name list on every click in the same order as industries, so the index
     * the industry dialog reports maps straight back into industries.
     */
    @Override
    public void onClick(View v) {
        ArrayList<String> industryList = new ArrayList<String>();
        for(int i =0 ; i < industries.size() ; i++) {
            industryList.add(industries.get(i).getName());
        }

        switch (v.getId()) {
            case R.id.imageButtonChangeUserCountry:
                ChoiceDialog cd = new ChoiceDialog(v, getContext(), getActivity(), countryMaster.getRjnLabels(), R.id.textViewChangeUserCountry, countryListener);
                break;
            case R.id.imageButtonChangeUserIndustry:
                ChoiceDialog cd2 = new ChoiceDialog(v, getContext(), getActivity(), industryList, R.id.textViewChangeUserIndustry, industryListener);
                break;
            case R.id.buttonUpdate:
                // The network is checked before validation, so a tap while offline shows WD_ERR_05
                // and skips the duplicate user id check.
                if(AppUtils.isNetworkConnected(getContext().getApplicationContext())) {
                    boolean isValid = validateInput();
                    submitChange(isValid);
                } else {
                    showConfirmDialog("", getString(R.string.WD_ERR_05), null);
                }
                break;
            case R.id.buttonGoDelete:
                // The delete dialog displays itself in its constructor, so creating it is enough.
                DeleteAccountDialog dd = new DeleteAccountDialog(v, getContext(), getActivity());
                break;
            case R.id.imageButtonChangeUserJapan:
                // The area picker opens only when the current country label passes
                // isRjnLabelSecond; otherwise the tap does nothing.
                if(countryMaster.isRjnLabelSecond(countryText.getText().toString())){
                    ChoiceDialog cd3 = new ChoiceDialog(v, getContext(), getActivity(), countryMaster.getAreaLabels(), R.id.textViewChangeUserJapan, japanListener);
                }
                break;
            default:
                break;
        }
    }
}
