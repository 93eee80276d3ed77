/*
 * Builds a registration form whose choices and text fields are gathered into one ResultRecord,
 * userInfo, which is kept across view rebuilds. onCreateView inflates the form, restores the
 * selection labels and button text from the saved fields, and starts an asynchronous industry list
 * load. The selection popups write the picked entries into userInfo through the three selection
 * listeners. The base button runs onButtonClicked, which validates the form and then branches on
 * the button's label. With WD_BTN_04 it calls checkRegistration, and on success the confirm dialog
 * switches the label to WD_BTN_20. After that, presses go to the password dialog and
 * submitWithCode, or straight to sendRegistration when a source is already stored.
 */
package jp.co.velrilor.biochemifa.lumitester.View.register;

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

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.View.password2.PasswordDialog;
import jp.co.velrilor.biochemifa.lumitester.View.businesstype.BusinessTypeFragment;
import jp.co.velrilor.biochemifa.lumitester.View.terms.TermsOfServiceDialog;
import jp.co.velrilor.biochemifa.lumitester.model.LabelCatalog;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

public class RegisterFragment extends BaseFragment {

    private EditText mailEditText;
	private EditText companyEditText;
	private EditText placeEditText;
	private EditText userIdEditText;
	private ImageButton clearMailButton;
	private ImageButton clearCompanyButton;
	private ImageButton clearPlaceButton;
	private ImageButton clearUserIdButton;
	private ImageButton selectIndustryButton;
	private TextView industryTextView;
	private ImageButton selectCountryButton;
	private TextView countryTextView;
	private ImageButton selectJapanButton;
	private TextView japanTextView;
	private Button contractButton;
	/**
	 * Reassigned to the newly inflated check box on every onCreateView, so it refers to the
	 * current view's box.
	 */
	public static CheckBox contractCheckBox;
    /**
     * Null until the confirm dialog relabels the main button. onCreateView copies it back onto the
     * button so a rebuilt view keeps the WD_BTN_20 flow.
     */
    private String buttonLabel;
    /**
     * Empty until loadIndustryList succeeds. The industry popup lists these names in the same
     * order, so a popup index addresses an element here directly.
     */
    private ArrayList<Tag> industryItems;
    private LabelCatalog countryList;

    /**
     * The field userInfo.total holds the chosen industry id, rank the country position and level
     * the region position. Zero in any of them means nothing is selected yet, which
     * onButtonClicked checks.
     */
    private ResultRecord userInfo;

    private SelectionPopup.SelectionListener industryListener = new SelectionPopup.SelectionListener() {
        @Override
        public void onSelected(int index) {

            // Index -1 leaves the record unchanged. The Tag's id is stored, not the index: picking
            // the third entry whose id is 12 stores 12.
            if(index != -1){
                int industryKey = industryItems.get(index).getId();
    			userInfo.setTotal(industryKey);
            }
        }
    };

	private SelectionPopup.SelectionListener countryListener = new SelectionPopup.SelectionListener() {
		@Override
		public void onSelected(int index) {
			// The popup index is zero-based while LabelCatalog lookups here use index + 1. Popup
			// index 0 therefore becomes rank 1, and 0 stays free to mean unselected.
			if(index != -1){
				// 日本以外が選ばれた場合は地域選択をクリアする
				if(!countryList.isRjnLabelSecond(countryList.getRjnLabel(index + 1))){
					// Clears both the shown region and the stored level, so a region left over
					// from an earlier country choice cannot pass validation.
					japanTextView.setText(null);
					userInfo.setLevel(0);
				}
				userInfo.setRank(index + 1);
			}
		}
	};

	private SelectionPopup.SelectionListener japanListener = new SelectionPopup.SelectionListener() {
		@Override
		public void onSelected(int index) {
			if(index != -1){
				// Stored one-based like rank, so level 0 keeps meaning no region.
				userInfo.setLevel(index + 1);
			}
		}
	};

	private MessageDialog.MessageDialogListener confirmListener = new MessageDialog.MessageDialogListener() {
		@Override
		public void onConfirmed() {
			// Both confirm and cancel move the button to WD_BTN_20, so the next press follows the
			// password path. Confirm also opens the password dialog at once.
			button.setText(R.string.WD_BTN_20);
			buttonLabel = button.getText().toString();

			new PasswordDialog(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(),
					getResources().getString(R.string.WD_r2_04), messageCallback);
		}

		@Override
		public void onCancelled() {
			button.setText(R.string.WD_BTN_20);
			buttonLabel = button.getText().toString();
		}
	};

	/**
	 * The connection is checked before submitting. Offline, only the WD_ERR_05 message is shown
	 * and userInfo is not touched.
	 */
	private PasswordDialog.PasswordCallback messageCallback = new PasswordDialog.PasswordCallback() {
		@Override
		public void onSubmit(String password) {
			// 通信可能か確認してください
			if(AppUtils.isNetworkConnected(getContext())){
				submitWithCode(password);
			}else{
				showMessageDialog("",getString(jp.co.velrilor.biochemifa.lumitester.R.string.WD_ERR_05),null);
			}
		}
		@Override
		public void onDelete() {

		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// One watcher serves all four fields. The field that changed is found by comparing
			// each field's Editable hash code with s, and the matching clear button is shown only
			// while that field has text.
			if(mailEditText.getText().hashCode() == s.hashCode()){
				if(!TextUtils.isEmpty(mailEditText.getText())){
					setButtonVisible(clearMailButton, true);
				}else{
					setButtonVisible(clearMailButton, false);
				}
			}else if(companyEditText.getText().hashCode() == s.hashCode()){
				if(!TextUtils.isEmpty(companyEditText.getText())){
					setButtonVisible(clearCompanyButton, true);
				}else{
					setButtonVisible(clearCompanyButton, false);
				}
			}else if(placeEditText.getText().hashCode() == s.hashCode()){
				if(!TextUtils.isEmpty(placeEditText.getText())){
					setButtonVisible(clearPlaceButton, true);
				}else{
					setButtonVisible(clearPlaceButton, false);
				}
			}else if(userIdEditText.getText().hashCode() == s.hashCode()){
				if(!TextUtils.isEmpty(userIdEditText.getText())){
					setButtonVisible(clearUserIdButton, true);
				}else{
					setButtonVisible(clearUserIdButton, false);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts empty so the industry button can open an empty list before the load finishes.
        industryItems = new ArrayList<>();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Needs super.onCreateView to have run first, because the form goes into the base layout's
        // contentLayout and all later lookups search the returned view.
        getLayoutInflater().inflate(R.layout.layout_new_register, contentLayout);
        countryList = new LabelCatalog(getContext());

        setButtonText(getResources().getString(R.string.WD_BTN_04));
        getActivity().setTitle(R.string.WD_REG_01);
        setContentBackground(R.color.colorPaleGrey);
        setBaseBackground(R.color.colorPaleGrey);

        mailEditText = (EditText)view.findViewById(R.id.editTextMailAdress);
    	companyEditText = (EditText)view.findViewById(R.id.editTextCompany);
    	placeEditText = (EditText)view.findViewById(R.id.editTextPlace);
    	userIdEditText = (EditText)view.findViewById(R.id.editTextUserId);
    	// Company, place and user id are capped at 18 characters as they are typed. The mail field
    	// has no length filter.
    	InputFilter filter = new InputFilter.LengthFilter(18);
    	companyEditText.setFilters(new InputFilter[]{filter});
    	placeEditText.setFilters(new InputFilter[]{filter});
    	userIdEditText.setFilters(new InputFilter[]{filter});
    	clearMailButton = (ImageButton)view.findViewById(R.id.imageButtonClearMail);
    	clearCompanyButton = (ImageButton)view.findViewById(R.id.imageButtonClearCompany);
    	clearPlaceButton = (ImageButton)view.findViewById(R.id.imageButtonClearPlace);
    	clearUserIdButton = (ImageButton)view.findViewById(R.id.imageButtonClearUserId);

	    bindFocusListener(mailEditText, clearMailButton);
        bindFocusListener(companyEditText, clearCompanyButton);
        bindFocusListener(placeEditText, clearPlaceButton);
        bindFocusListener(userIdEditText, clearUserIdButton);
        bindClearButton(clearMailButton, mailEditText);
        bindClearButton(clearCompanyButton, companyEditText);
        bindClearButton(clearPlaceButton, placeEditText);
        bindClearButton(clearUserIdButton, userIdEditText);

        // Created only when absent, so a view rebuilt while the fragment instance lives keeps
        // earlier selections and any record returned by the server.
        if(userInfo == null){
        	userInfo = new ResultRecord();
        	userInfo.setNote("");
        	userInfo.setLabel("");
        	userInfo.setRank(0);
        	userInfo.setTagCode("");
        	userInfo.setUnit("");
        	userInfo.setLevel(0);
        	userInfo.setTotal(0);
    	}

        industryTextView = (TextView)view.findViewById(R.id.textViewSelectIndustry);
        selectIndustryButton = (ImageButton)view.findViewById(R.id.imageButtonSelectIndustry);
        selectIndustryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> industryList = new ArrayList<>();
                for(int i = 0; i < industryItems.size(); i++){
                    industryList.add(industryItems.get(i).getName());
                }
                new SelectionPopup(v, getContext(), getActivity(), industryList, R.id.textViewSelectIndustry, industryListener);
            }
        });

        countryTextView = (TextView)view.findViewById(R.id.textViewSelectCountry);
    	selectCountryButton = (ImageButton)view.findViewById(R.id.imageButtonSelectCountry);
    	selectCountryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SelectionPopup(v, getContext(), getActivity(), countryList.getRjnLabels(), R.id.textViewSelectCountry, countryListener);
			}
		});

    	selectJapanButton = (ImageButton)view.findViewById(R.id.imageButtonSelectJapan);
    	japanTextView = (TextView)view.findViewById(R.id.textViewSelectJapan);
    	selectJapanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The region popup opens only when the shown country label passes
				// isRjnLabelSecond. Otherwise the click does nothing.
				if(countryList.isRjnLabelSecond(countryTextView.getText().toString())){
					new SelectionPopup(v, getContext(), getActivity(), countryList.getAreaLabels(), R.id.textViewSelectJapan, japanListener);
				}
			}
		});

        contractButton = (Button)view.findViewById(R.id.buttonContract);
    	contractCheckBox = (CheckBox)view.findViewById(R.id.checkBoxContract);
    	contractButton.setPaintFlags(contractButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	contractButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			new TermsOfServiceDialog(v, getContext(), getActivity());
    			// Opening the terms always unticks the box, which disables the main button through
    			// the listener below. The user must tick it again after viewing.
    			contractCheckBox.setChecked(false);
    		}
    	});

		// The main button starts grey and disabled, and only the check box state changes it.
		setButtonBackground(R.drawable.button_corners_radius25_glay);
		setButtonEnabled(false);
        contractCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					setButtonBackground(R.drawable.button_corners_radius25);
					setButtonEnabled(true);
				}else{
					setButtonBackground(R.drawable.button_corners_radius25_glay);
					setButtonEnabled(false);
				}
			}
		});

        LabelCatalog labelCatalog = new LabelCatalog(getContext());

		// Rank and level are passed straight to LabelCatalog, matching the index + 1 used when
		// they were stored.
		if(userInfo.getRank() != 0){
			countryTextView.setText(labelCatalog.getRjnLabel(userInfo.getRank()));
		}

		if(userInfo.getLevel() != 0){
			japanTextView.setText(labelCatalog.getAreaLabel(userInfo.getLevel()));
		}

        // Without this the base layout's WD_BTN_04 label would return, and a rebuilt view would
        // restart at checkRegistration.
        if (buttonLabel != null){
        	button.setText(buttonLabel);
        }

        ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);

		// 通信状態を表示してください
		// 業種リスト情報を取得してください
        new AccountController(getContext()).loadIndustryList(new AccountController.IndustryListCallback() {
			@Override
			public void onResult(boolean status, String error, ArrayList<Tag> items) {

                ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);

                // On success the list is replaced and the name whose id equals userInfo.total is
                // shown, for example id 12 shows that Tag's name. On failure, cancelling the error
                // dialog pops this fragment off the back stack.
                if (status) {

                    industryItems = items;

                    if(userInfo.getTotal() > 0){
                        for (int i = 0; i < industryItems.size(); i++) {
                            if(userInfo.getTotal() == industryItems.get(i).getId()){
                                industryTextView.setText(industryItems.get(i).getName());
                            }
                        }
                    }

                }else{

                    showMessageDialog("",error, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {
                        }

                        @Override
                        public void onCancelled() {
                            getFragmentManager().popBackStack();
                        }
                    });
                }
            }
		});

		return view;
	}

	@Override
	protected void onButtonClicked() {
		super.onButtonClicked();

		boolean validation_error = false;

		String errorTitle = null;
		int errorMessage = 0;

		// The loop runs once as a breakable block. Each break falls through to the error dialog at
		// the bottom, while the path that reaches return skips it. Industry is checked first with
		// its own message, then country and region, then the text fields.
		do {
			if (userInfo.getTotal() == 0) {
				validation_error = true;
				errorTitle = getString(R.string.WD_ERR_06);
				errorMessage = R.string.WD_PHT_10;
				break;
			}

			if (userInfo.getRank() == 0) {
				validation_error = true;
			}

			// Rank 1, the first country entry, also requires a region.
			if (userInfo.getLevel() == 0 && userInfo.getRank() == 1) {
				validation_error = true;
			}

			if (validation_error) {
				errorTitle = getString(R.string.WD_ERR_06);
				errorMessage = R.string.WD_ERR_09;
				break;
			}

			// All four text checks run before the test below, and any failure gives the single
			// WD_ERR_08 message.
			if (!InputValidator.isValidEmail(mailEditText.getText().toString())) {
				validation_error = true;
			}

			if (!InputValidator.isValidNameLength(companyEditText.getText().toString())) {
				validation_error = true;
			}

			if (!InputValidator.isValidCodeLength(placeEditText.getText().toString())) {
				validation_error = true;
			}

			if (!InputValidator.isValidTitleLength(userIdEditText.getText().toString())) {
				validation_error = true;
			}

			if (validation_error) {
				errorTitle = getString(R.string.WD_ERR_06);
				errorMessage = R.string.WD_ERR_08;
				break;
			}

			// 通信可能か確認してください
			if (AppUtils.isNetworkConnected(getContext())) {

				// The button's current text selects the step. A label matching neither string does
				// nothing.
				if (button.getText().toString().equals(getResources().getString(R.string.WD_BTN_20))) {

					// A non-empty source is set by submitWithCode and cleared on its failure, so
					// it decides whether a password must be asked for again.
					if (userInfo.getSource() != null) {
						if (!userInfo.getSource().equals("")) {

							sendRegistration();

						} else {

							new PasswordDialog(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(),
									getResources().getString(R.string.WD_r2_04), messageCallback);

						}
					} else {

						new PasswordDialog(getView().findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(),
								getResources().getString(R.string.WD_r2_04), messageCallback);

					}

				} else if (button.getText().toString().equals(getResources().getString(R.string.WD_BTN_04))) {

					checkRegistration();

				}

			} else {

				showMessageDialog("", getString(R.string.WD_ERR_05), null);

			}

			return;

		} while(true);

		showMessageDialog(errorTitle, getString(errorMessage), null);
	}

	/**
	 * Copies the text fields into userInfo, stamps the time and resets the count before
	 * updateUser. Unlike the other two senders it leaves the index as it is. Success replaces this
	 * screen with BusinessTypeFragment.
	 */
	private void sendRegistration() {
		((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), true);

		userInfo.setNote(mailEditText.getText().toString());
		userInfo.setLabel(companyEditText.getText().toString());
		userInfo.setTagCode(placeEditText.getText().toString());
		userInfo.setUnit(userIdEditText.getText().toString());
		userInfo.setRecordedAt(DateUtils.now());
		userInfo.setCount(0);

		PasswordReissueController controller = new PasswordReissueController(getContext());
		controller.updateUser(userInfo, new PasswordReissueController.UpdateCallback() {
			@Override
			public void onResult(boolean status, String error) {
				((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_08), false);
				if (status) {
					((CommonActivity) getActivity()).replaceFragment(new BusinessTypeFragment());

				} else {
					showMessageDialog("", error, null);
				}
			}
		});
	}

	/**
	 * Success is the status string "1". Any other value shows the server error in a dialog whose
	 * buttons do nothing, leaving the label at WD_BTN_04 so the user can retry.
	 */
	private void checkRegistration() {
		// 登録確認-データオブジェクト
		userInfo.setNote(mailEditText.getText().toString());
		userInfo.setLabel(companyEditText.getText().toString());
		userInfo.setTagCode(placeEditText.getText().toString());
		userInfo.setUnit(userIdEditText.getText().toString());
		userInfo.setIndex(0);
		userInfo.setRecordedAt(DateUtils.now());
		userInfo.setCount(0);

		// 基準ステータスの表示変更
		((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_07), true);

		// 通信処理を行なってください
		new AccountController(getContext()).registerUser(userInfo, new AccountController.RegistrationCallback() {
			@Override
			public void onResult(String status, String error, ResultRecord resultRecord) {
				((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_07), false);
				if (status.equals("1")) {
					// From here on userInfo is the server's record, so the later password and
					// update steps send what the server returned.
					userInfo = resultRecord;
					showMessageDialog("", getContext().getResources().getString(R.string.WD_INFO_06), confirmListener);

				} else {
					showMessageDialog("", error, new MessageDialog.MessageDialogListener() {
						@Override
						public void onConfirmed() {
						}

						@Override
						public void onCancelled() {
						}
					});
				}
			}
		});
	}

	/**
	 * The password is stored as the record's source before requestLogin. On success userInfo
	 * becomes a copy of the returned record and the screen moves on.
	 */
	private void submitWithCode(final String password) {
		// ログインリクエスト呼び出し-データオブジェクト
		userInfo.setNote(mailEditText.getText().toString());
		userInfo.setLabel(companyEditText.getText().toString());
		userInfo.setTagCode(placeEditText.getText().toString());
		userInfo.setUnit(userIdEditText.getText().toString());
		userInfo.setIndex(0);
		userInfo.setRecordedAt(DateUtils.now());
		userInfo.setCount(0);

		// 基準ステータスの表示変更
		((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), true);
		// 通信処理を行なってください
		AccountController loginController = new AccountController(getContext());
		userInfo.setSource(password);
		loginController.requestLogin(userInfo, new AccountController.UserCallback() {
			@Override
			public void onResult(boolean status, String error, ResultRecord resultRecord) {
				// 基準ステータスの表示変更
				((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), false);
				if (status) {
					try {
						// 取得データオブジェクトを設定
						userInfo = resultRecord.copyResult();

						((CommonActivity) getActivity()).replaceFragment(new BusinessTypeFragment());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
						// Clearing the source makes the next press ask for the password again
						// instead of calling sendRegistration.
						userInfo.setSource("");
						showMessageDialog("", error, null);
					}

				} else {

					// リクエストコード空欄
					userInfo.setSource("");
					showMessageDialog("", error, null);
				}
			}
		});
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Utils
     */
    private void bindFocusListener(final EditText editText, final ImageButton clearButton){
		// The shared watcher is attached on focus gain and removed on focus loss, so at most one
		// field feeds it at a time. Leaving a field always hides its clear button.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(!TextUtils.isEmpty(editText.getText())){
						setButtonVisible(clearButton, true);
					}
					editText.addTextChangedListener(textWatcher);
				}else{
					setButtonVisible(clearButton, false);
					editText.removeTextChangedListener(textWatcher);
				}
			}
		});
    }

    private void bindClearButton(final ImageButton clearButton, final EditText editText){
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the field while it is focused fires the watcher, which hides the clear
				// button again.
				editText.setText(null);
			}
		});
    }

    private void setButtonVisible(ImageButton imageButton, boolean visible) {
			// GONE rather than INVISIBLE, so a hidden clear button takes no layout space.
			imageButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
