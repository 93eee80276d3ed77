/*
 * Handles account operations for the caller: password reissue, password change, user update, user
 * deletion and clearing the logged-in user. Each operation passes its request to AccountManager or
 * to an ApiTask. Each result is reduced to a boolean plus a message string for the caller's
 * callback. On failure the message comes from ApiTask.getMessage, except that code E00001 maps to
 * the WD_ERR_02 string. When the looked-up text is empty, the WD_ERR_18 string is used instead.
 * Every callback may be null, and its result is then dropped.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller.account;

import android.content.Context;
import android.text.TextUtils;

import jp.co.velrilor.biochemifa.lumitester.Communication.BluetoothLink;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.ValueSet;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

public class PasswordReissueController {
    /**
     * Success is always reported as (true, "") and failure as (false, message), where message is
     * the text to show.
     */
    public interface ReissueCallback {
        void onResult(boolean result, String message);
    };
    public interface PasswordChangeCallback {
        void onResult(boolean result, String message);
    };

    private Context context;
    private BluetoothLink bluetoothLink = BluetoothLink.getInstance();
    private boolean initialized = false;
    private AccountController accountController;
    private ValueSet valueSet;
    private AccountManager accountManager;
    private AppPrefs appPrefs;

    public interface UpdateCallback {
        void onResult(boolean result, String errorMessage);
    }
    public interface DeleteCallback {
        void onResult(boolean result, String errorMessage);
    }

    /**
     * Builds its own AccountController and AccountManager. The login callback handed to
     * AccountManager returns at once, so login results from it are ignored.
     */
    public PasswordReissueController(Context context) {
        this.context = context;
        accountController = new AccountController(context);
        valueSet = new ValueSet();
        accountManager = new AccountManager(this.context, new AccountManager.LoginCallback() {
            @Override
            public void onLogin(boolean result, String errorCode, String errorMessage) {
                return;
            }
        });

        appPrefs = AppPrefs.getInstance();
    }

    /**
     * userDataBase64 is passed to AccountManager unchanged. The ApiTask created on failure is only
     * used to look up message text, under the name CanLogin with an empty ResultRecord. It is not
     * executed.
     */
    public void reissuePassword(String userDataBase64, final ReissueCallback reissueCallback) {
        accountManager.reissuePassword(userDataBase64, new AccountManager.ReissueCallback() {
            @Override
            public void onReissue(boolean result, String errorCode) {
                if (result) {
                    if (reissueCallback != null) {
                        reissueCallback.onResult(true, "");
                    }
                }
                else {
                    ApiTask apiTask = new ApiTask(context, "CanLogin", new ResultRecord());

                    String message = apiTask.getMessage(errorCode);
                    // Example: code E00001 discards whatever getMessage returned and reports the
                    // WD_ERR_02 string. Any other code reports its looked-up text, or the
                    // WD_ERR_18 string when that text is empty.
                    if (errorCode.equals("E00001")) {
                        if (reissueCallback == null) {
                            return;
                        }
                        message = context.getResources().getString(R.string.WD_ERR_02);
                    }
                    else {
                        if (!TextUtils.isEmpty(message)) {
                            if (reissueCallback == null) {
                                return;
                            }
                        }
                        else {
                            if (reissueCallback == null) {
                                return;
                            }
                            message = context.getResources().getString(R.string.WD_ERR_18);
                        }
                    }

                    // Only reached with a non-null callback, because every null case has already
                    // returned above.
                    reissueCallback.onResult(false, message);
                }

            }
        });
    }

    /**
     * currentUser is loaded once, before the request is sent, and is the record the failure lookup
     * uses. The user argument is the record whose password is changed.
     */
    public void changePassword(final ResultRecord user, String password, final PasswordChangeCallback callback) {
        final ResultRecord currentUser = accountController.loadUser();

        accountManager.changePassword(user, password, new AccountManager.PasswordCallback() {

            @Override
            public void onPasswordChanged(boolean result, String errorCode) {
                if (result) {
                    if (callback != null) {
                        callback.onResult(result, "");
                    }
                }
                else {
                    ApiTask apiTask = new ApiTask(context, "ChangePassword", currentUser);

                    String message = apiTask.getMessage(errorCode);
                    // A non-empty lookup result is reported as is. An empty one is replaced with
                    // the WD_ERR_18 string.
                    if (message.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, message);
                        }
                    }
                    else {
                        if (callback != null) {
                            message = context.getResources().getString(R.string.WD_ERR_18);
                            callback.onResult(false, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends user through an UpdateUser ApiTask, with this listener set before execute so no
     * response is missed. A first listener argument equal to "1" takes the success path. The
     * measurer preference is saved only while MeasurerController reports a valid session for the
     * stored user. The user is then stored locally through saveUser. If saveUser fails, or the
     * failure text lookup is empty, the method falls through to the WD_ERR_18 message. onFailure
     * reports an empty message.
     */
    public void updateUser(final ResultRecord user, final UpdateCallback callback) {
        final ApiTask apiTask = new ApiTask(context, "UpdateUser", user);
        apiTask.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String apiName, String commuStatus, String message, Object[] values) {
                if (apiName.equals("1")) {
                    AccountController accountController = new AccountController(context);
                    ResultRecord currentUser = accountController.loadUser();
                    MeasurerController uc = new MeasurerController(context, currentUser);
                    if (uc.checkSessionValid()) {
                        AppPrefs.getInstance().saveMeasurer(user.getSequence(), user.getUnit(), context);
                    }

                    if (accountManager.saveUser(user)) {
                        if (callback != null) {
                            callback.onResult(true, "");
                        }
                        return;
                    }
                    else {
                        if (callback == null) {
                            return;
                        }
                    }
                }
                else {
                    // On the failure path, the message string from the response is itself used as
                    // the lookup key for getMessage.
                    message = apiTask.getMessage(message);
                    if (message.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, message);
                        }
                        return;
                    }
                    else {
                        if (callback == null) {
                            return;
                        }
                    }
                }

                // Reached only with a non-null callback, after either saveUser returned false or
                // the failure lookup came back empty.
                message = context.getResources().getString(R.string.WD_ERR_18);
                callback.onResult(false, message);
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }
            }
        });

        apiTask.execute(user);
    }

    /**
     * Returns AppPrefs' result unchanged.
     */
    public boolean clearLoginUser() {
        return appPrefs.clearLoginUserSeq(context);
    }

    /**
     * Passes user to AccountManager.registerUser and returns true at once, before the callback
     * runs. The return value therefore says nothing about the outcome.
     */
    public boolean deleteUser(final ResultRecord user, final DeleteCallback callback) {
        accountManager.registerUser(user, new AccountManager.UpdateCallback() {
            @Override
            public void onUpdate(boolean result, final String errorCode) {
                if (result){
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                }
                else {
                    ApiTask apiTask = new ApiTask(context, "UpdateUser", user);
                    String message = apiTask.getMessage(errorCode);
                    // An empty errorCode skips both special cases and goes straight to WD_ERR_18.
                    // A non-empty code other than E00001 with no lookup text also ends there.
                    if (!TextUtils.isEmpty(errorCode)) {
                        if (errorCode.equals("E00001")) {
                            if (callback != null) {
                                callback.onResult(false, context.getResources().getString(R.string.WD_ERR_02));
                            }
                            return;
                        }
                        else if (!TextUtils.isEmpty(message)) {
                            if (callback != null) {
                                callback.onResult(false, message);
                            }
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.onResult(false, context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });

        return true;
    }
}
