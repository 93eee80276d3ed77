/*
 * Runs the account flows for the app's screens: online and offline login, a two-step server check
 * and update of a user, registration, loading the industry list, and syncing measurement points.
 * Results go back through the caller's callback interfaces; only loadUser and saveUser return
 * values. Online login is handed to AccountManager, and its answer comes back through
 * repositoryListener. requestLogin chains a CanLogin call into an UpdateUser call, whose answer is
 * handled by apiListener using the user copy kept in the user field. The callback fields hold only
 * the most recent caller's callback, so a new call replaces the earlier one's target.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EventListener;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class AccountController {
    private Context context;
    private PointCallback pointCallback;
    /**
     * Replaced on every loadAllPoints or loadRecentPoints call, so it always refers to the latest
     * point sync started.
     */
    private MeasureTask pointListTask;
    /**
     * Set by login and read later by repositoryListener, so a second login made before the first
     * one answers sends both results to the newer callback.
     */
    private LoginResultCallback loginResultCallback;
    /**
     * Set by requestLogin and read both by its inline listener and by apiListener, which reports
     * the outcome of the UpdateUser step.
     */
    private UserCallback loginCallback;
    private AccountManager userRepository;
    private AppPrefs accountStore;
    /**
     * Holds a copy of the user made after a successful CanLogin; apiListener saves this copy, not
     * the object passed to requestLogin.
     */
    private ResultRecord user;

    public interface LoginResultCallback {
        void onResult(boolean isSuccess, String message, boolean isRegistered);
    }

    public interface RegistrationCallback {
        void onResult(String code, String message, ResultRecord user);
    }

    public interface UserCallback {
        void onResult(boolean isSuccess, String message, ResultRecord user);
    }

    public interface PointCallback extends EventListener {
        void onResult(boolean isSuccess, String message);
    }

    public interface IndustryListCallback {
        void onResult(boolean isSuccess, String code, ArrayList<Tag> tags);
    }

    /**
     * Java runs all field initializers before the constructor body, so repositoryListener is
     * already assigned when it is passed to AccountManager here.
     */
    public AccountController(Context context) {
        this.context = context;
        userRepository = new AccountManager(context, repositoryListener);
        accountStore = AppPrefs.getInstance();
    }

    /**
     * Builds an AND of equality filters on mail_addr and password and looks up one user; true only
     * when a record is found and its sequence is positive, so a null result or a sequence of 0
     * gives false.
     */
    private boolean verifyCredentials(String email, String password) {
        ArrayList<String> whereClause = new ArrayList<>();
        whereClause.add(SqlFilters.equalsText("mail_addr", email));
        whereClause.add(SqlFilters.equalsText("password", password));

        String where = SqlFilters.joinAnd(whereClause);
        ResultRecord result = userRepository.getUser(where);

        if (result == null) {
            return false;
        }

        return result.getSequence() > 0;
    }

    /**
     * Looks up the user whose user_seq matches the login sequence stored in preferences and
     * returns whatever getUser yields for that filter.
     */
    public ResultRecord loadUser() {
        int userID = accountStore.getLoginUserSeq(context);
        String where = SqlFilters.equalInt("user_seq", userID);

        return userRepository.getUser(where);
    }

    /**
     * When online, the result arrives later through repositoryListener; when offline, it follows
     * the same checks as loginLocal but reports through the stored field.
     */
    public void login(String email, String password, LoginResultCallback callback) {

        loginResultCallback = callback;
        if (AppUtils.isNetworkConnected(context)) {
            userRepository.login(email, password);
        } else {
            // Offline: check the credentials against the locally stored account
            if (AppPrefs.getInstance().hasUserAccount(email, context)) {
                // If the stored sequence for this email is not registered in the database, the
                // method returns without calling the callback at all.
                if (!DatabaseHelper.getInstance(context).isUserRegistered(
                        AppPrefs.getInstance().findUserSeq(email, context))) {
                    return;
                }
                String where = SqlFilters.equalsText("mail_addr", email);
                ResultRecord localRecord = userRepository.getUser(where);

                // A local record with an empty source is refused with WD_ERR_29 before the
                // password is checked.
                if (localRecord != null && TextUtils.isEmpty(localRecord.getSource())) {
                    if (loginResultCallback == null)
                        return;
                    loginResultCallback.onResult(
                            false,
                            context.getResources().getString(R.string.WD_ERR_29),
                            false);
                } else {
                    if (verifyCredentials(email, password)) {
                        // Storing the login sequence here is what makes later loadUser calls and
                        // point syncs use this account.
                        AppPrefs.getInstance().saveLoginUserSeq(AppPrefs.getInstance().findUserSeq(email, context), context);
                        if (loginResultCallback != null) {
                            loginResultCallback.onResult(true, "", false);
                        }
                    } else {
                        if (loginResultCallback == null)
                            return;
                        loginResultCallback.onResult(
                                false,
                                context.getResources().getString(R.string.WD_ERR_01),
                                false);
                    }
                }
            } else {
                // No stored account for this email while offline gives the same WD_ERR_01 message
                // as a wrong password.
                if (loginResultCallback == null)
                    return;
                loginResultCallback.onResult(
                        false,
                        context.getResources().getString(R.string.WD_ERR_01),
                        false);
            }
        }
    }

    /**
     * Set this before loadAllPoints or loadRecentPoints; while offline, those methods report
     * success at once without fetching anything.
     */
    public void setPointCallback(PointCallback callback) {
        this.pointCallback = callback;
    }

    /**
     * On failure, the code is turned into text by an ApiTask's message lookup, and WD_ERR_18 is
     * used when that lookup gives an empty string.
     */
    public void loadIndustryList(IndustryListCallback callback) {
        userRepository.getIndustryList(new AccountManager.IndustryListCallback() {
            @Override
            public void onIndustryList(boolean isSuccess, String code, ArrayList<Tag> industryList) {
                if (isSuccess) {
                    if (callback != null)
                        callback.onResult(true, "", industryList);
                } else {
                    // This task is never executed; it is built only so its getMessage lookup can
                    // be used.
                    ApiTask task = new ApiTask(context, "IndustryList", new ResultRecord());
                    String error = task.getMessage(code);

                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null)
                            callback.onResult(false, error, null);
                    } else {
                        if (callback != null)
                            callback.onResult(false, context.getResources().getString(R.string.WD_ERR_18), null);
                    }
                }
            }
        });
    }

    /**
     * The first step sends CanLogin with the user's note and source; on success a second
     * UpdateUser call follows, and apiListener delivers the final result to loginCallback.
     */
    public void requestLogin(ResultRecord user, UserCallback callback) {
        this.loginCallback = callback;
        ApiTask task = new ApiTask(context, "CanLogin", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String result, String error, Object[] data) {
                if (code.equals("1")) {
                    // The result string becomes the user sequence; a non-numeric result makes
                    // Integer.parseInt throw NumberFormatException.
                    user.setSequence(Integer.parseInt(result));

                    try {
                        // If the copy fails, the field keeps its earlier value, which apiListener
                        // will then save.
                        AccountController.this.user = user.copyResult();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                    // UpdateUser is sent with the passed object, while apiListener persists the
                    // copy held in the field; both have the sequence set just above.
                    ApiTask task = new ApiTask(context, "UpdateUser", user);
                    task.setListener(apiListener);
                    task.execute(user);
                } else if (code.equals("0")) {
                    // Error E00001 maps to the generic WD_ERR_01 text; any other error code is
                    // looked up for its own message.
                    if (error.equals("E00001")) {
                        if (loginCallback != null)
                            loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
                    } else {
                        if (loginCallback != null)
                            loginCallback.onResult(false, task.getMessage(error), null);
                    }
                } else {
                    if (loginCallback != null)
                        loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
                }
            }

            @Override
            public void onFailure() {
                if (loginCallback != null)
                    loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
            }
        });
        task.execute(user.getNote(), user.getSource());
    }

    /**
     * Sends RegistUser with the user's note; on code "1" the user is filled with defaults, stored
     * in preferences and possibly saved locally before the callback gets it.
     */
    public void registerUser(ResultRecord user, RegistrationCallback callback) {
        ApiTask task = new ApiTask(context, "RegistUser", new ResultRecord());
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String result, String error, Object[] data) {
                String message = error;
                ResultRecord record = null;
                if (code.equals("1")) {
                    // The server's result becomes the sequence; source and memo are cleared, the
                    // default icon is set, and count and index start at 0. The empty source is the
                    // case that the offline login checks refuse with WD_ERR_29.
                    user.setSequence(Integer.parseInt(result));
                    user.setSource("");
                    user.setMemo("");
                    IconResources icons = new IconResources(context);
                    user.setRemark(icons.getDefaultIcon());
                    user.setCount(0);
                    user.setIndex(0);

                    // The measurer is written to preferences before the database check, so it is
                    // stored even when the local save below is skipped.
                    AppPrefs.getInstance().saveMeasurer(user.getSequence(), user.getUnit(), context);

                    // The user is saved only if the database reports this sequence as registered;
                    // the callback runs either way, and the result of saveUser is ignored.
                    if (DatabaseHelper.getInstance(context).isUserRegistered(user.getSequence())) {
                        userRepository.saveUser(user);
                    }

                    if (callback == null)
                        return;
                    callback.onResult(code, message, user);
                } else if (code.equals("0")) {
                    if (callback == null)
                        return;
                    // For code "0", the message comes from the error lookup, and the record passed
                    // back is always null.
                    callback.onResult(code, task.getMessage(error), record);
                } else {
                    if (callback == null)
                        return;
                    callback.onResult(code, context.getResources().getString(R.string.WD_ERR_18), null);
                }
            }

            @Override
            public void onFailure() {
                // A transport failure reports an empty code, unlike the "0" and other-code
                // branches, which pass the server's code.
                if (callback != null)
                    callback.onResult("", context.getResources().getString(R.string.WD_ERR_18), null);
            }
        });
        task.execute(user.getNote());
    }

    public boolean saveUser(ResultRecord user) {
        return userRepository.saveUser(user);
    }

    /**
     * Handles the UpdateUser answer. Success requires the copied user to exist, its sequence to be
     * registered, and the local save to succeed; any other outcome reports WD_ERR_01.
     */
    private ApiTask.ApiListener apiListener = new ApiTask.ApiListener() {
        @Override
        public void onResponse(String code, String result, String error, Object[] data) {
            if (code.equals("1")) {
                if (user != null) {
                    // The account and login sequence are written before the database checks, so
                    // they stay stored even when a later check fails and WD_ERR_01 is reported.
                    accountStore.saveUserAccount(user.getSequence(), user.getNote(), context);
                    accountStore.saveLoginUserSeq(user.getSequence(), context);

                    if (DatabaseHelper.getInstance(context).isUserRegistered(user.getSequence())) {
                        if (userRepository.saveUser(user)) {
                            // The measurer is stored only after a successful local save, unlike
                            // registerUser, which stores it first.
                            accountStore.saveMeasurer(user.getSequence(), user.getUnit(), context);

                            if (loginCallback != null)
                                loginCallback.onResult(true, "", user);

                            return;
                        }
                    }
                }
                if (loginCallback == null)
                    return;

                loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
            } else if (code.equals("0")) {
                // Built only for its message lookup and never executed.
                ApiTask task = new ApiTask(context, "UpdateUser", new ResultRecord());

                // Same mapping as in requestLogin: E00001 gives WD_ERR_01, and other codes give
                // their looked-up text.
                if (!error.equals("E00001")) {
                    if (loginCallback != null)
                        loginCallback.onResult(false, task.getMessage(error), null);
                } else {
                    if (loginCallback == null)
                        return;
                    loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
                }
            } else {
                if (loginCallback == null)
                    return;

                loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
            }
        }

        @Override
        public void onFailure() {
            if (loginCallback != null)
                loginCallback.onResult(false, context.getResources().getString(R.string.WD_ERR_01), null);
        }
    };

    /**
     * Starts a full point sync for the user returned by loadUser and passes byte 127 to the task;
     * loadRecentPoints passes 1 instead.
     */
    public void loadAllPoints() {
        if (!AppUtils.isNetworkConnected(context)) {
            if (pointCallback != null)
                pointCallback.onResult(true, "");
        } else {
            ResultRecord user = loadUser();

            // The previous task object is dropped from this field without being cancelled here.
            pointListTask = new MeasureTask(context, user);
            pointListTask.setListener(pointListListener);
            pointListTask.execute(Byte.valueOf((byte) 127));
        }
    }

    /**
     * Runs the same offline checks as login, but answers through the parameter directly and leaves
     * loginResultCallback unchanged; an email whose sequence is not registered gets no callback.
     */
    public void loginLocal(String email, String password, LoginResultCallback callback) {
        if (AppPrefs.getInstance().hasUserAccount(email, context)) {
            if (!DatabaseHelper.getInstance(context).isUserRegistered(
                    AppPrefs.getInstance().findUserSeq(email, context))) {
                return;
            }
            String where = SqlFilters.equalsText("mail_addr", email);
            ResultRecord localRecord = userRepository.getUser(where);

            if (localRecord != null && TextUtils.isEmpty(localRecord.getSource())) {
                if (callback == null)
                    return;
                callback.onResult(
                        false,
                        context.getResources().getString(R.string.WD_ERR_29),
                        false);
            } else {
                // A successful check stores the login sequence found for this email, which
                // loadUser then reads.
                if (verifyCredentials(email, password)) {
                    AppPrefs.getInstance().saveLoginUserSeq(AppPrefs.getInstance().findUserSeq(email, context), context);
                    if (callback != null) {
                        callback.onResult(true, "", false);
                    }
                } else {
                    if (callback == null)
                        return;
                    callback.onResult(
                            false,
                            context.getResources().getString(R.string.WD_ERR_01),
                            false);
                }
            }
        } else {
            if (callback == null)
                return;
            callback.onResult(
                    false,
                    context.getResources().getString(R.string.WD_ERR_01),
                    false);
        }
    }

    public void loadRecentPoints() {
        // Uses the application context for the network check, while loadAllPoints passes the
        // controller's context.
        if (!AppUtils.isNetworkConnected(context.getApplicationContext())) {
            if (pointCallback != null)
                pointCallback.onResult(true, "");
        } else {
            ResultRecord user = loadUser();

            pointListTask = new MeasureTask(context, user);
            pointListTask.setListener(pointListListener);
            pointListTask.execute(Byte.valueOf((byte) 1));
        }
    }

    /**
     * Chooses the message by code alone and passes isSuccess through unchanged. An empty code
     * gives WD_ERR_36 and X00001 gives its looked-up text, both with isRegistered true; any other
     * code gives WD_ERR_01 with false.
     */
    private AccountManager.LoginCallback repositoryListener = new AccountManager.LoginCallback() {
        @Override
        public void onLogin(boolean isSuccess, String code, String message) {
            ApiTask task;
            if (loginResultCallback != null) {
                // Created only to translate X00001 into text; it is never executed.
                task = new ApiTask(context, "CanLogin", new ResultRecord());
                if (code.equals("")) {
                    loginResultCallback.onResult(isSuccess, context.getResources().getString(R.string.WD_ERR_36), true);
                } else if (code.equals("X00001")) {
                    loginResultCallback.onResult(isSuccess, task.getMessage(code), true);
                } else {
                    loginResultCallback.onResult(isSuccess, context.getResources().getString(R.string.WD_ERR_01), false);
                }
            }
        }
    };

    /**
     * Forwards the point sync result to pointCallback: success has an empty message, and failure
     * has the looked-up text for the code or WD_ERR_18 when that text is empty.
     */
    private MeasureTask.Listener pointListListener = new MeasureTask.Listener() {
        @Override
        public void onEvent(boolean isSuccess, String code) {
            if (isSuccess) {
                if (pointCallback == null)
                    return;
                pointCallback.onResult(isSuccess, "");
            } else {
                ApiTask task = new ApiTask(context, "PointList", new ResultRecord());
                String error = task.getMessage(code);

                if (error.length() > 0) {
                    if (pointCallback != null)
                        pointCallback.onResult(isSuccess, error);
                } else {
                    if (pointCallback == null)
                        return;
                    pointCallback.onResult(isSuccess, context.getResources().getString(R.string.WD_ERR_18));
                }
            }
        }
    };
}
