/*
 * Shows a password prompt inside an AlertView and reports the result through PasswordLockListener.
 * The AlertView's button checks the typed text against the stored user's value; a match calls
 * onPasswordAccepted and closes the prompt, otherwise an error dialog appears. The delete button
 * follows the field's text only while the field has focus, because the text watcher is attached on
 * focus gain and removed on focus loss. The forget button closes the prompt and opens
 * ReissuePasswordPopup, and both that popup's close and the AlertView's own close event call
 * onDismissed.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementtop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.View.reissuepassword.ReissuePasswordPopup;

public class PasswordLockView implements View.OnClickListener {
	private EditText passwordField;
	private ImageButton deleteButton;
	private Button forgetButton;
	private Context context;
	private Activity activity;
	private AlertView alertView;
	private PasswordLockListener listener;

	public interface PasswordLockListener {
		void onPasswordAccepted();
		void onDismissed();
	}

	/**
	 * Created as a field initializer, so it already exists when the constructor passes it to the
	 * AlertView.
	 */
	private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
		@Override
		public void onButtonClick() {
			if (checkPassword(passwordField.getText().toString())) {
				if (listener != null) listener.onPasswordAccepted();
				// The listener is told about the success before the prompt is dismissed.
				alertView.dismiss();
			} else {
				// The error dialog has an empty title and shows only the error message string.
				MessageDialog dialog = new MessageDialog(
						"",
						context.getResources().getString(R.string.WD_ERR_01),
						null
				);
				dialog.show(activity.getFragmentManager(), "error");
			}
		}
	};


	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// EidtTextへの変化を検知しなさい　ということを表すようです。

			// EditText自体に変化があった場合のみ処理を行う
			if (passwordField.getText().hashCode() == s.hashCode()) {
				// 文字が設定されている場合のみXmarkのタッチ処理を受け付ける
				setDeleteButtonVisible(deleteButton, !TextUtils.isEmpty(passwordField.getText()));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * context, activity and listener are stored after the view is shown; buttonListener and
	 * onClick read them, so they must be set before the user can tap anything.
	 */
	public PasswordLockView(View parentView, Context context, Activity activity, PasswordLockListener listener) {
		this.alertView = new AlertView(context, activity, buttonListener);
		this.alertView.show(parentView, R.layout.layout_password_lock_view, context.getResources().getString(R.string.WD_SEL_03), 16);
		this.passwordField = (EditText) this.alertView.getChildView().findViewById(R.id.editTextPassword);
		this.deleteButton = (ImageButton) this.alertView.getChildView().findViewById(R.id.imageButtonDelete);
		this.forgetButton = (Button) this.alertView.getChildView().findViewById(R.id.buttonForgetPassword);

		// Adds the underline flag and keeps the button's other paint flags.
		this.forgetButton.setPaintFlags(this.forgetButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		bindFocusListener(this.passwordField, this.deleteButton);

		this.deleteButton.setOnClickListener(this);
		this.forgetButton.setOnClickListener(this);

		this.context = context;
		this.activity = activity;
		this.listener = listener;

		this.alertView.setAlertViewCloseEvent(new AlertView.ButtonClickListener() {
			@Override
			public void onButtonClick() {
				if (PasswordLockView.this.listener != null) PasswordLockView.this.listener.onDismissed();
			}
		});
	}

	private void bindFocusListener(final EditText passwordField, final ImageButton deleteButton) {
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if(isFocus) {
					if (!TextUtils.isEmpty(passwordField.getText())) {
						deleteButton.setVisibility(View.VISIBLE);
					}

					// Adding on focus gain and removing on focus loss keeps the field's watcher
					// registration matched to its focus.
					passwordField.addTextChangedListener(passwordWatcher);

				} else {
					passwordField.removeTextChangedListener(passwordWatcher);
					// Losing focus hides the delete button even when the field still holds text.
					deleteButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The clear argument means the field has text; true shows the button and false removes it from
	 * the layout with GONE.
	 */
	private void setDeleteButtonVisible(ImageButton deleteButton, boolean clear){
		int visible;
		if(clear){
			visible = View.VISIBLE;
		}else{
			visible = View.GONE;
		}
		deleteButton.setVisibility(visible);
	}

	private boolean checkPassword(String value) {
		AccountController controller = new AccountController(context);
		// An exact, case-sensitive match with the stored user's value; loadUser must return a user
		// here.
		if (controller.loadUser().getSource().equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonDelete:
				// While the field has focus, clearing the text triggers the watcher, which then
				// hides the delete button.
				passwordField.getText().clear();
				break;

			case R.id.buttonForgetPassword:
				// The lock prompt is closed before the reissue popup opens, and the popup's close
				// is reported as a dismissal.
				alertView.dismiss();
				new ReissuePasswordPopup(
						v.findViewById(android.R.id.content),
						activity.getApplicationContext(),
						activity,
						true,
						new ReissuePasswordPopup.OnCloseListener() {
							@Override
							public void onClose() {
								if (listener != null) listener.onDismissed();
							}
						});

			break;
		}
	}
}
