/*
 * Shows a group-invite form inside an AlertView attached to the given view, then wires up its
 * input field, clear button and send button. The widgets are looked up after the alert is shown,
 * so the invite layout must contain the three ids used. Pressing send starts an invite when the
 * network is up. Otherwise it shows an error dialog, calls onClose and dismisses the alert. An
 * invite shows progress on the host activity and calls the user controller. The callback then
 * hides the progress, reports onInviteSent or onInviteFailed to the listener and dismisses the
 * alert.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.group;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class GroupInviteView {

	private ImageButton clearButton;

	private Context context;
	private Activity activity;

	/**
	 * Optional receiver of the outcome; every call site checks it for null, so passing null only
	 * silences the callbacks.
	 */
	private GroupInviteListener listener;
	private EditText inputField;
	private String query = "";
	private AlertView alertView;
	private Button sendButton;

	private UserController groupController;

	private MessageDialog errorDialog;

	public GroupInviteView(View view, Context context, Activity activity,
			GroupInviteListener listener) {
		alertView = new AlertView(context, activity);
		// show must run before getChildView is used below, because the widget lookups search the
		// child view that show inflates from the invite layout.
		alertView.show(view, R.layout.layout_group_invite, context.getResources()
				.getString(R.string.WD_h5_3_01), 16);
		this.context = context;
		this.activity = activity;
		this.listener = listener;
		inputField = (EditText) alertView.getChildView().findViewById(
				R.id.editTextGroupInvite);
		clearButton = (ImageButton) alertView.getChildView().findViewById(
				R.id.imageButtonTextDelete);
		sendButton = (Button) alertView.getChildView().findViewById(
				R.id.buttonGroupInviteSend);
		this.errorDialog = new MessageDialog(activity.getString(R.string.WD_ERR_06),
				activity.getString(R.string.WD_ERR_05), null);
		bindFocusListener(inputField, clearButton);
		bindClearButton(clearButton, inputField);

		alertView
				.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
					@Override
					public void onButtonClick() {
						// Closing the alert with its own close button reports only onClose, never
						// a send result.
						if (GroupInviteView.this.listener != null) {
							GroupInviteView.this.listener.onClose();
						}
					}
				});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.isNetworkConnected(GroupInviteView.this.context)) {
					sendInvite();
				} else {
					// This replaces the dialog built in the constructor with one that has an empty
					// title and the same message, and the listener then hears onClose rather than
					// onInviteFailed.
					GroupInviteView.this.errorDialog = new MessageDialog("", GroupInviteView.this.context
							.getResources().getString(R.string.WD_ERR_05), null);
					GroupInviteView.this.errorDialog.show(GroupInviteView.this.activity.getFragmentManager(), "err");
					if (GroupInviteView.this.listener != null) {
						GroupInviteView.this.listener.onClose();
					}
					alertView.dismiss();
				}

			}
		});
	}

	/**
	 * The activity must be a TabCommonActivity or the cast throws ClassCastException; the progress
	 * shown here is hidden again in the submitInvite callback, and the field text is sent as is.
	 */
	private void sendInvite() {
		((TabCommonActivity) activity)
				.showProgress(context.getResources()
						.getString(R.string.WD_COMM_STATE_09), true);
		submitInvite(inputField.getText().toString());
	}

	private void bindFocusListener(final EditText inputField,
			final ImageButton clearButton) {
		inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The watcher is attached while the field has focus and removed when focus is
				// lost, so the clear button only tracks typing in the focused field and is hidden
				// otherwise.
				if (hasFocus == true) {
					if (!TextUtils.isEmpty(inputField.getText())) {
						clearButton.setVisibility(View.VISIBLE);
					}
					inputField.addTextChangedListener(textWatcher);
				} else {
					inputField.removeTextChangedListener(textWatcher);
					clearButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Created by a field initializer, which runs before the constructor body, so it already exists
	 * when bindFocusListener registers it.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Acts only when the changed sequence hashes the same as the field's current text; it
			// then shows the clear button for non-empty text and hides it for empty text.
			if (inputField.getText().hashCode() == s.hashCode()) {
				if (!TextUtils.isEmpty(inputField.getText())) {
					setButtonVisible(clearButton, true);
				} else {
					setButtonVisible(clearButton, false);
				}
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

	private void bindClearButton(ImageButton button, final EditText inputField) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextView treats null as empty text, which fires the watcher and so hides the
				// clear button while the field is focused.
				inputField.setText(null);
			}
		});
	}

	private void setButtonVisible(ImageButton button, boolean visible) {
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each call builds a fresh UserController. In the callback the progress is hidden before the
	 * listener runs, the controller's message is passed on failure, and the alert is dismissed on
	 * both success and failure.
	 */
	public void submitInvite(String user) {
		this.groupController = new UserController(context);
		this.groupController.inviteGroupWithCode(user, new UserController.RegisterCallback(){
			@Override
			public void onResult(boolean success, String message) {
				((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_09), false);
				if (success) {
					// グループ招待が完了しました
					if (listener != null) {
						listener.onInviteSent();
					}
				} else {
					// グループ招待に失敗しました
					if (listener != null) {
						listener.onInviteFailed(message);
					}
				}
				alertView.dismiss();
			}
		});
	}



	/**
	 * onClose fires for the close button and for the offline path; the two invite results fire
	 * only after a request completes.
	 */
	public interface GroupInviteListener {
		void onInviteSent();
		void onInviteFailed(String message);
		void onClose();
	}
}
