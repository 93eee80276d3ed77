/*
 * Runs a login screen fragment that checks the mail and password fields, shows a progress
 * indicator and asks an AccountController to log in; onResume retries the login automatically with
 * a stored user record when a saved user sequence number exists. A successful login with a network
 * connection calls loadAllPoints, whose result arrives in loginListener; without a connection the
 * tab screen opens after a 1500 ms delay through goToTabRunnable. A network failure shows the
 * message and, once the dialog's positive button is pressed, retries with loginLocal using the
 * same credentials. The context field is set in onCreateView and is read by the login callbacks,
 * so onCreateView must run before any of them.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.login;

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

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NewRegisterCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NoBarNoButtonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.reissuepassword.ReissuePasswordView;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * ログイン画面 Fragment
 *
 */
public class LoginFragment extends NoBarNoButtonFragment implements View.OnClickListener {

    /**
     * Replaced by a new AccountController on each manual login, on each automatic login in
     * onResume and inside loginListener's success branch, so it always refers to the controller
     * created last.
     */
    private AccountController loginController;
    /**
     * Holds the ReissuePasswordView created on each press of the forget-password button; nothing
     * else reads it.
     */
    private ReissuePasswordView forgetPasswordDialog;
    private Button loginButton, forgetPasswordButton, newAccountButton;
    private EditText mailEditText, passwordEditText;
    private ImageButton mailClearButton, passwordClearButton;
    /**
     * Null until onCreateView assigns it; the login callbacks and goToTabRunnable read it for
     * resources and network checks.
     */
    private Context context;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * onDestroy removes goToTabRunnable from it so a pending delayed navigation cannot run after
     * the fragment is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Called only after a successful login while a network connection is reported; it shows a
     * progress state and starts loadAllPoints, whose outcome reaches loginListener through the
     * PointCallback set on this same controller before login.
     */
    private void cancelLogin(){
        ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        loginController.loadAllPoints();
    }

    /**
     * Receives the loadAllPoints result; both outcomes end on the tab screen, a failure only after
     * the user confirms the message dialog.
     */
    private AccountController.PointCallback loginListener = new AccountController.PointCallback() {
        @Override
        public void onResult(boolean success, String message) {
            ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
            // On failure the message is shown first, and user data is synced and the tab screen
            // opened only from the positive button; the negative button leaves the user on the
            // login screen.
            if (!success) {
                showSimpleDialog("", message, new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        UserController userController = new UserController(context);
                        userController.syncUserData();
                        Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                        // finish() on the next lines removes the hosting activity, so Back does
                        // not return to the login screen after navigation.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
            } else {
                UserController userController = new UserController(context);
                userController.syncUserData();
                // This controller gets no PointCallback and is used only for the loadUser call
                // below.
                loginController = new AccountController(context);
                // A total of zero shows the WD_INFO_12 message before navigating; any other total
                // navigates immediately.
                if (loginController.loadUser().getTotal() == 0){
                    showSimpleDialog("", context.getResources().getString(R.string.WD_INFO_12), new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                } else {
                    Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Links a field with its clear button: gaining focus may wipe or show the button and then
     * attaches the shared watcher, and losing focus detaches the watcher and hides the button, so
     * each field has the watcher only while focused.
     */
    private void bindFocusClear(final EditText editText, final ImageButton clearButton){
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        // The password field is emptied whenever it regains focus with content, so
                        // it is retyped rather than edited; the clear runs before the watcher is
                        // added, so the watcher is not told and the button stays hidden.
                        if (editText.equals(passwordEditText)) {
                            editText.getText().clear();
                        } else {
                            clearButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // Added after any clearing above, so the watcher only sees edits the user
                    // makes while the field has focus.
                    editText.addTextChangedListener(clearButtonWatcher);
                } else {
                    editText.removeTextChangedListener(clearButtonWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    //输入文本监听
    private TextWatcher clearButtonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The changed text is matched to a field by comparing the hash code of each field's
            // Editable with s; the mail field is checked first.
            if (mailEditText.getText().hashCode() == s.hashCode()) {
                // The button is visible exactly while the field has text; for example, deleting
                // the last character of "a" hides it.
                if (!TextUtils.isEmpty(mailEditText.getText())) {
                    setClearButtonVisible(mailClearButton, true);
                } else {
                    setClearButtonVisible(mailClearButton, false);
                }
            } else if (passwordEditText.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(passwordEditText.getText())) {
                    setClearButtonVisible(passwordClearButton, true);
                } else {
                    setClearButtonVisible(passwordClearButton, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * setText(null) leaves the field empty; if the field is focused, the watcher then hides the
     * clear button.
     */
    private void bindClearButton(ImageButton clearButton, final EditText editText) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(null);
            }
        });
    }

    private void setClearButtonVisible(ImageButton imageButton, boolean visible) {
        imageButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view comes from the inherited fragment; the login layout is inflated into its
        // constraintLayout, and every view below is then looked up through the returned view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getLayoutInflater().inflate(R.layout.layout_login, constraintLayout);
        loginButton = view.findViewById(R.id.buttonLogin);
        forgetPasswordButton = view.findViewById(R.id.buttonForgetPassword);
        // OR keeps the existing paint flags and only adds underlining.
        forgetPasswordButton.setPaintFlags(forgetPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        newAccountButton = view.findViewById(R.id.buttonNewAccount);
        mailEditText = view.findViewById(R.id.editTextAccount);
        passwordEditText = view.findViewById(R.id.editTextPassword);
        mailClearButton = view.findViewById(R.id.imageButtonMailClear);
        passwordClearButton = view.findViewById(R.id.imageButtonPasswordClear);

        bindFocusClear(mailEditText,mailClearButton);
        bindFocusClear(passwordEditText,passwordClearButton);
        bindClearButton(mailClearButton,mailEditText);
        bindClearButton(passwordClearButton,passwordEditText);

        loginButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        newAccountButton.setOnClickListener(this);

        // Assigned after the listeners are bound; that is enough because none of them runs before
        // the view is shown.
        context = getContext();
        // The stored selected set is cleared every time this view is created.
        AppPrefs.getInstance().clearSelectedSet(context);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonLogin:
                final String mailAddress = mailEditText.getText().toString();
                final String password = passwordEditText.getText().toString();

                // Only exact emptiness is rejected: a mail of " " and any non-empty password pass
                // this check and go to login.
                boolean isEmpty = mailAddress.equals("");
                isEmpty = password.equals("") || isEmpty;

                if (isEmpty) {
                    // The error text is used as the dialog title, with an empty message and no
                    // callback.
                    showSimpleDialog(context.getResources().getString(R.string.WD_ERR_06), "", null);
                } else {
                    ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), true);

                    // A new controller gets loginListener before login starts, so a later
                    // cancelLogin call reports through it.
                    loginController = new AccountController(context);
                    loginController.setPointCallback(loginListener);

                    AppUtils.hideKeyboard(context, getView());
                    loginController.login(mailAddress, password, new AccountController.LoginResultCallback() {
                        @Override
                        public void onResult(boolean success, String message, boolean isNetworkException) {

                            if (success) {

                                // With a connection the login progress is hidden and cancelLogin
                                // shows its own progress state; without one, the tab screen opens
                                // after 1500 ms while the progress stays visible.
                                if (AppUtils.isNetworkConnected(context)) {
                                    ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                                    cancelLogin();
                                } else {

                                    handler.postDelayed(goToTabRunnable, 1500);
                                }

                            } else {
                                // Any failure not marked as a network exception goes straight to
                                // showLoginError.
                                if (isNetworkException) {
                                    // ネットワーク異常の場合はメッセージ表示後にローカル認証に切り替え
                                    showSimpleDialog("", message, new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onNegative() {

                                        }

                                        @Override
                                        public void onPositive() {
                                            // The fallback reuses the same controller and the same
                                            // final mail and password strings captured from the
                                            // fields.
                                            loginController.loginLocal(mailAddress, password, new AccountController.LoginResultCallback() {
                                                @Override
                                                public void onResult(boolean success, String message, boolean isNetworkException) {

                                                    if (success) {

                                                        ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                                                        handler.postDelayed(goToTabRunnable, 1500);

                                                    } else {
                                                        showLoginError(message);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    showLoginError(message);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.buttonForgetPassword:
                // Constructing the view is all this branch does; the instance is kept only in
                // forgetPasswordDialog.
                forgetPasswordDialog = new ReissuePasswordView(v.findViewById(android.R.id.content), getActivity().getApplicationContext(), getActivity(), false, null);
                break;
            case R.id.buttonNewAccount:
                // Registration opens only while a network connection is reported; otherwise the
                // WD_ERR_05 message is shown and the screen stays.
                if (AppUtils.isNetworkConnected(context)) {

                    Intent intent = new Intent(getActivity(), NewRegisterCommonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    String message = context.getString(R.string.WD_ERR_05);
                    showSimpleDialog("", message, null);
                }
                break;
        }
    }

    /**
     * Hides the progress, clears the stored login user sequence that onResume reads to decide on
     * automatic login, and shows the message with no callback.
     */
    private void showLoginError(String message){
        ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
        AppPrefs.getInstance().clearLoginUserSeq(context);
        showSimpleDialog("", message, null);
    }

    /**
     * Shared delayed target of the offline and local-login success paths; it hides the progress
     * and opens the tab screen in place of this activity.
     */
    private final Runnable goToTabRunnable = new Runnable() {
        @Override
        public void run() {
            ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
            Intent intent = new Intent(getActivity(), TabCommonActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    };

    @Override
    public void onDestroy() {
        // Removal comes before super so a queued navigation is dropped while the fragment is being
        // torn down.
        handler.removeCallbacks(goToTabRunnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared link instance is connected with a null second argument and stopped at once if
        // it then reports connection info.
        LumiTesterLink lumiTesterLink = LumiTesterLink.getInstance();
        lumiTesterLink.connect(getContext(), null);

        if (lumiTesterLink.getConnectionInfo() != null){
            lumiTesterLink.stopConnection();
        }

        // 保存済みのログインユーザーがあれば自動ログイン
        int userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
        // Zero or a negative sequence means no saved user, so the screen waits for manual login.
        if (userSeq <= 0){
            return;
        }

        // Reads the context field assigned in onCreateView; automatic login goes ahead only when
        // the database reports the sequence as registered.
        boolean existLoginUser = DatabaseHelper.getInstance(this.context).isUserRegistered(userSeq);

        if (existLoginUser) {

            loginController = new AccountController(getContext());
            loginController.setPointCallback(loginListener);

            // A null record ends automatic login before any progress is shown.
            final ResultRecord user = loginController.loadUser();
            if (user == null) {
                return;
            }

            ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_06), true);

            // The record's note and source values fill the mail and password fields and are then
            // passed to login as the credentials.
            mailEditText.setText(user.getNote());
            passwordEditText.setText(user.getSource());
            loginController.login(user.getNote(), user.getSource(), new AccountController.LoginResultCallback() {
                @Override
                public void onResult(boolean success, String message, boolean isNetworkException) {

                    if (success) {

                        if (AppUtils.isNetworkConnected(context)) {
                            ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                            cancelLogin();
                        } else {

                            handler.postDelayed(goToTabRunnable, 1500);
                        }

                    } else {
                        // The result is handled as in manual login, except that every failure here
                        // also calls clearLoginUser on the database before showLoginError.
                        if (isNetworkException) {
                            // ネットワーク異常の場合はメッセージ表示後にローカル認証に切り替え
                            showSimpleDialog("", message, new MessageDialog.DialogCallback() {
                                @Override
                                public void onNegative() {

                                }

                                @Override
                                public void onPositive() {
                                    loginController.loginLocal(user.getNote(), user.getSource(), new AccountController.LoginResultCallback() {
                                        @Override
                                        public void onResult(boolean success, String message, boolean isNetworkException) {

                                            if (success) {
                                                ((CommonActivity) getActivity()).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_06), false);
                                                handler.postDelayed(goToTabRunnable, 1500);
                                            } else {
                                                // Clearing the database user and then the stored
                                                // sequence in showLoginError stops the next onResume
                                                // from retrying these credentials.
                                                DatabaseHelper.getInstance(context).clearLoginUser();
                                                showLoginError(message);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            DatabaseHelper.getInstance(context).clearLoginUser();
                            showLoginError(message);
                        }
                    }
                }
            });


        }


    }


}
