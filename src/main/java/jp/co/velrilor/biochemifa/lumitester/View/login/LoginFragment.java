/*
 * Handles sign-in, both from the form and automatically on resume for a saved, registered user.
 * Both paths register loginListener as the point callback and then call AccountController.login. A
 * locked result offers loginLocal, a success while online calls loadAllPoints through
 * showSessionReset, and a success while offline posts delayedNavigate. loginListener and
 * delayedNavigate both end by opening TabCommonActivity with FLAG_ACTIVITY_CLEAR_TOP and finishing
 * this activity. Each text field gets a clear button driven by focus and a shared TextWatcher, and
 * onDestroy removes any pending navigation from the handler.
 */
package jp.co.velrilor.biochemifa.lumitester.View.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseScreenFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.register.RegisterFragment;
import jp.co.velrilor.biochemifa.lumitester.View.reissuepassword.ReissuePasswordPopup;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class LoginFragment extends BaseScreenFragment implements View.OnClickListener {

    /**
     * Replaced with a new AccountController on each login attempt, on resume, and after a
     * completed point load. The lock dialogs' loginLocal calls use whichever instance is current
     * when the user confirms.
     */
    private AccountController authController;
    private Button loginButton;
    private Button forgetPasswordButton;
    private Button newAccountButton;
    private ReissuePasswordPopup forgetPasswordPopup;
    /**
     * Captured in onCreateView; the callbacks mostly read resources and build controllers through
     * this field rather than through getContext().
     */
    private Context context;
    private EditText mailEdit;
    private EditText passwordEdit;
    private ImageButton mailClearButton;
    private ImageButton passwordClearButton;
    /**
     * Created with the fragment's thread and used only to post delayedNavigate with a 1500 ms
     * delay.
     */
    private final Handler handler = new Handler();

    /**
     * Reached through the point callback set before each login, and it first calls showProgress
     * with false. On failure it shows errorMessage and, once the user confirms, still syncs user
     * data and opens the tab screen, so a failed point load does not block sign-in.
     */
    private AccountController.PointCallback loginListener = new AccountController.PointCallback() {
        @Override
        public void onResult(boolean isCompleted, String errorMessage) {
            ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
            if (!isCompleted) {
                MessageDialog.MessageDialogListener msgListener = new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onConfirmed() {
                        UserController ctrl = new UserController(context);
                        ctrl.syncUserData();
                        Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                };
                showAlertDialog("", errorMessage, msgListener);
            } else {
                UserController ctrl = new UserController(context);
                ctrl.syncUserData();

                // ユーザーが未登録の場合は案内を表示してから遷移する
                authController = new AccountController(context);
                // When loadUser reports a total of 0, the WD_INFO_12 notice must be confirmed
                // before navigation; the return stops the unconditional navigation below from also
                // running.
                if (authController.loadUser().getTotal() == 0) {
                    MessageDialog.MessageDialogListener msgListener = new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onConfirmed() {

                            Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    };

                    showAlertDialog("", context.getResources().getString(R.string.WD_INFO_12), msgListener);
                    return;
                }

                // finish removes the login activity, so Back from the tab screen does not return
                // to it; CLEAR_TOP also clears any activities above an existing TabCommonActivity.
                Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The login layout is inflated into the inherited contentLayout of the view from super, so
        // the findViewById calls below search that view.
        getLayoutInflater().inflate(R.layout.layout_login, contentLayout);

        loginButton = (Button) view.findViewById(R.id.buttonLogin);
        forgetPasswordButton = (Button) view.findViewById(R.id.buttonForgetPassword);
        // ORs the underline flag into the existing paint flags so that the other text flags stay
        // set.
        forgetPasswordButton.setPaintFlags(forgetPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        newAccountButton = (Button) view.findViewById(R.id.buttonNewAccount);
        mailEdit = (EditText)view.findViewById(R.id.editTextAccount);
        passwordEdit = (EditText)view.findViewById(R.id.editTextPassword);
        mailClearButton = (ImageButton)view.findViewById(R.id.imageButtonMailClear);
        passwordClearButton = (ImageButton)view.findViewById(R.id.imageButtonPasswordClear);

        // Each field is tied to its own clear button in both directions: focus decides whether the
        // button shows, and the button empties its field.
        bindFocusClear(mailEdit, mailClearButton);
        bindFocusClear(passwordEdit, passwordClearButton);

        bindClearButton(mailClearButton, mailEdit);
        bindClearButton(passwordClearButton, passwordEdit);


        loginButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        newAccountButton.setOnClickListener(this);

        context = getContext();
        // Clears the stored selected set each time the login view is created.
        AppPrefs.getInstance().clearSelectedSet(context);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonLogin:
                String mail = mailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Example: a filled mail field with an empty password fails this check and shows
                // WD_ERR_06 as the title with an empty message; no controller is created.
                if (mail.equals("") || password.equals("")) {
                    showAlertDialog(context.getResources().getString(R.string.WD_ERR_06), "", null);
                } else {
                    ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), true);
                    authController = new AccountController(context);
                    // The point callback is set before login so that loginListener is already in
                    // place when a success leads showSessionReset to call loadAllPoints.
                    authController.setPointCallback(loginListener);
                    authController.login(mail, password, new AccountController.LoginResultCallback() {
                        @Override
                        public void onResult(boolean isSuccess, String message, boolean isLock) {
                            if (!isSuccess) {
                                // A lock result does not end the attempt. Confirming the dialog
                                // retries with loginLocal using the same mail and password, and
                                // only a failure of that retry clears the login user.
                                if (isLock) {
                                    MessageDialog.MessageDialogListener msgListener = new MessageDialog.MessageDialogListener() {
                                        @Override
                                        public void onCancelled() {

                                        }

                                        @Override
                                        public void onConfirmed() {
                                            authController.loginLocal(mail, password, new AccountController.LoginResultCallback() {

                                                @Override
                                                public void onResult(boolean isSuccess, String message, boolean isLock) {
                                                    if (isSuccess) {
                                                        ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_06), false);
                                                        // A successful local login opens the tab screen
                                                        // after the same 1500 ms delay as an offline
                                                        // success.
                                                        handler.postDelayed(delayedNavigate, 1500L);
                                                    } else {
                                                        DatabaseHelper.getInstance(getContext()).clearLoginUser();
                                                        showError(message);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    showAlertDialog("", message, msgListener);
                                } else {
                                    // Unlike the automatic login in onResume, a failure without a
                                    // lock here does not call clearLoginUser; showError still
                                    // clears the saved login user sequence.
                                    showError(message);
                                }
                            } else {
                                // A success while online goes through showSessionReset and the
                                // point callback; a success while offline skips that and navigates
                                // after 1500 ms.
                                if (AppUtils.isNetworkConnected(context)) {
                                    ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                                    showSessionReset();
                                } else {
                                    handler.postDelayed(delayedNavigate, 1500L);
                                }
                            }
                        }
                    });
                }

                break;
            case R.id.buttonForgetPassword:
                // パスワード変更画面へ遷移
                forgetPasswordPopup = new ReissuePasswordPopup(view.findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(), false, null);
                break;
            case R.id.buttonNewAccount:
                // ネットワークの疎通確認
                if (AppUtils.isNetworkConnected(context)) {
                    ((CommonActivity)getActivity()).replaceFragment(new RegisterFragment());
                } else {
                    // Without a network the register screen is not opened, and WD_ERR_05 is shown
                    // instead.
                    String message = context.getString(R.string.WD_ERR_05);
                    showAlertDialog("", message, null);
                }
                break;
        }
    }

    /**
     * Posted with a 1500 ms delay after an offline or local login. It turns off the
     * WD_COMM_STATE_06 progress and opens the tab screen the same way loginListener does.
     * onDestroy removes it so that it cannot run after the fragment is gone.
     */
    private final Runnable delayedNavigate = new Runnable() {
        @Override
        public void run() {
            ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
            Intent intent = new Intent(getActivity(), TabCommonActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    };

    /**
     * A single watcher shared by both fields, attached only while a field has focus. It tells
     * which field changed by comparing the hash code of the changed text with each field's current
     * text. It then shows that field's clear button only when the text is non-empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mailEdit.getText().hashCode() == charSequence.hashCode()) {
                if (!TextUtils.isEmpty(mailEdit.getText())) {
                    setClearVisible(mailClearButton,true);
                } else {
                    setClearVisible(mailClearButton, false);
                }
            } else if (passwordEdit.getText().hashCode() == charSequence.hashCode()) {
                if (!TextUtils.isEmpty(passwordEdit.getText())) {
                    setClearVisible(passwordClearButton,true);
                } else {
                    setClearVisible(passwordClearButton, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * When the field gains focus, a non-empty password is emptied, while a non-empty mail field
     * shows its clear button; the watcher is attached either way. When the field loses focus, the
     * watcher is removed and the button hidden, so text set on an unfocused field leaves its
     * button unchanged.
     */
    private void bindFocusClear(EditText editText, ImageButton button) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        if (editText.equals(passwordEdit)) { // パスワードフィールドは入力内容を消去する
                            passwordEdit.getText().clear();
                        } else {
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                    editText.addTextChangedListener(textWatcher);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                    button.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearButton(ImageButton button, EditText editText) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText(null) empties the field, because TextView treats null text as empty.
                editText.setText(null);
            }
        });
    }

    private void setClearVisible(ImageButton button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the WD_COMM_STATE_10 progress and calls loadAllPoints on the current authController,
     * whose point callback is loginListener. Callers have already cleared the WD_COMM_STATE_06
     * progress.
     */
    private void showSessionReset() {
        ((CommonActivity)getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        authController.loadAllPoints();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the device link with no callback and then stops any connection it reports, so the
        // login screen runs without an active device connection.
        LumiTesterLink link = LumiTesterLink.getInstance();

        // 通信サービスの起動
        link.connect(context, null);

        if (link.getConnectionInfo() != null) {
            link.stopConnection();
        }

        // A sequence above 0 that the database still lists as registered triggers an automatic
        // login with the stored record. A value of 0 or below, or an unregistered user, leaves the
        // form for manual entry.
        int userSeq = AppPrefs.getInstance().getLoginUserSeq(context);
        if (userSeq > 0) {
            boolean ret = DatabaseHelper.getInstance(context).isUserRegistered(userSeq);
            if (ret) {
                ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), true);

                authController = new AccountController(context);
                authController.setPointCallback(loginListener);

                final ResultRecord record = authController.loadUser();

                // With no stored record, the progress is cleared and the form is left as it is.
                if (record == null) {
                    ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                    return;
                }
                // The fields are filled from the record's note and source before login, so they
                // show what was tried if the login fails.
                mailEdit.setText(record.getNote());
                passwordEdit.setText(record.getSource());

                authController.login(record.getNote(), record.getSource(), new AccountController.LoginResultCallback() {

                    @Override
                    public void onResult(boolean isSuccess, String message, boolean isLock) {
                        if (!isSuccess) {
                            if (isLock) {
                                MessageDialog.MessageDialogListener msgListener = new MessageDialog.MessageDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                    }

                                    @Override
                                    public void onConfirmed() {
                                        authController.loginLocal(record.getNote(), record.getSource(), new AccountController.LoginResultCallback() {

                                            @Override
                                            public void onResult(boolean isSuccess, String message, boolean isLock) {
                                                if (isSuccess) {
                                                    ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_06), false);
                                                    handler.postDelayed(delayedNavigate, 1500L);
                                                } else {
                                                    DatabaseHelper.getInstance(getContext()).clearLoginUser();
                                                    showError(message);
                                                }
                                            }
                                        });
                                    }
                                };
                                showAlertDialog("", message, msgListener);
                            } else {
                                // A failure without a lock during the automatic login also clears
                                // the login user from the database before showError runs.
                                DatabaseHelper.getInstance(getContext()).clearLoginUser();
                                showError(message);
                            }
                        } else {
                            if (AppUtils.isNetworkConnected(context)) {
                                ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                                showSessionReset();
                            } else {
                                handler.postDelayed(delayedNavigate, 1500L);

                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing the pending navigation before destruction keeps delayedNavigate from calling
        // getActivity() after the fragment is gone.
        handler.removeCallbacks(delayedNavigate);
        super.onDestroy();
    }

    /**
     * Common end of a failed login: clears the WD_COMM_STATE_06 progress, clears the saved login
     * user sequence, and shows the message with an empty title.
     */
    private void showError(String message) {
        ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_06), false);
        AppPrefs.getInstance().clearLoginUserSeq(getContext());
        showAlertDialog("", message, null);
    }
}
