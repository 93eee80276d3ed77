/*
 * Handles account login, password reissue and change, user registration and sync against a remote
 * API, and keeps a local user row and preferences in step with the results. Each remote operation
 * builds an ApiTask named by an operation string and attaches a listener. It then executes the
 * task and reports success or failure through one of the nested callback interfaces, passing the
 * server message on a non-"1" code and empty strings on a transport failure. The logged-in user is
 * identified by the user sequence stored in AppPrefs, and getCurrentUser looks up the UserDao row
 * with that sequence. Local writes go through saveUser or updateLocalUser, which both rely on
 * saveIfChanged to decide between insert, full update, memo-only update or nothing.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class AccountManager {
    private Context context;
    /**
     * Receives the results of login only; the other operations take their own callback per call.
     */
    private LoginCallback listener;

    private UserDao userStore;
    /**
     * Records a group-user entry for the "m_user" table whenever saveUser inserts or fully updates
     * a user.
     */
    private GroupRelationStore logWriter;
    private AppPrefs settings;
    private ResultRecord currentUser;

    public interface LoginCallback {
        void onLogin(boolean success, String message, String timestamp);
    }

    public interface ReissueCallback {
        void onReissue(boolean success, String message);
    }

    public interface IndustryListCallback {
        void onIndustryList(boolean success, String message, ArrayList<Tag> industryList);
    }

    public interface UserInfoCallback {
        void onUserInfo(boolean success, String message, String timestamp);
    }

    public interface PasswordCallback {
        void onPasswordChanged(boolean success, String message);
    }

    public interface UpdateCallback {
        void onUpdate(boolean success, String message);
    }

    public interface SaveCallback {
        void onSaved(boolean success, String message);
    }

    /**
     * Builds the DAO and the group store from the same context; the callback may be null, and
     * every use of it is null-checked.
     */
    public AccountManager(Context ctx, LoginCallback callback) {
        context = ctx;
        listener = callback;
        userStore = new UserDao(ctx);
        logWriter = new GroupRelationStore(ctx);
        settings = AppPrefs.getInstance();
        currentUser = new ResultRecord();
    }

    // Deletes the user's local data folders, clears the database and removes the stored preferences.
    private boolean prepareSession(int userSeq, String account) {
        // The path template keeps its "%d" placeholder through getExternalPath and is filled with
        // the user sequence afterwards. The steps stop at the first failure, so any later folder
        // or preference removal is left undone.
        FileStorage fileStorage = new FileStorage();
        String dataPath = fileStorage.getExternalPath(context, "/LumitesterData/%d/");
        if (!fileStorage.deletePath(String.format(dataPath, userSeq))) return false;

        DatabaseHelper.getInstance(context).clearAll();

        PhotoManager photoManager = new PhotoManager(context, null);
        String photoRoot = photoManager.getPhotoPath("/LumitesterData/%d/");
        if (!fileStorage.deletePath(String.format(photoRoot, userSeq))) return false;

        if (!AppPrefs.getInstance().clearLoginUserSeq(context)) return false;
        if (!AppPrefs.getInstance().removeMeasurer(userSeq, context)) return false;
        if (!AppPrefs.getInstance().removeUserAccount(account, context)) return false;

        return true;
    }

    // Inserts the user when missing; otherwise a change in the profile fields, count or total
    // triggers a full update, and a change in the memo alone a partial one.
    // Returns true only for an insert or a full update.
    private boolean saveIfChanged(ResultRecord incoming, String whereClause) {
        ResultRecord existing = getUser(whereClause);
        boolean fullSave;
        boolean memoUpdate;

        if (existing == null) {
            return userStore.saveUser(incoming);
        }

        // If every profile field matches but the memo differs, only the memo-only update runs,
        // even when count or total also differ. Example: stored count 1, incoming count 2, same
        // memo gives a full update; the same counts with memo "a" versus "b" give
        // updateUser(incoming, false) and a false return.
        if (incoming.getLabel().equals(existing.getLabel()) &&
            incoming.getTagCode().equals(existing.getTagCode()) &&
            incoming.getRank() == existing.getRank() &&
            incoming.getLevel() == existing.getLevel() &&
            incoming.getNote().equals(existing.getNote()) &&
            incoming.getUnit().equals(existing.getUnit()) &&
            incoming.getSource().equals(existing.getSource()) &&
            incoming.getIndex() == existing.getIndex() &&
            incoming.getRemark().equals(existing.getRemark())) {
            if (!incoming.getMemo().equals(existing.getMemo())) {
                fullSave = false;
                memoUpdate = true;
            } else {
                fullSave = incoming.getCount() != existing.getCount() ||
                    incoming.getTotal() != existing.getTotal();
                memoUpdate = false;
            }
        } else {
            fullSave = true;
            memoUpdate = false;
        }

        // The memo-only path discards the DAO result and returns false, so saveUser skips its log
        // and account writes for it.
        if (fullSave) return userStore.updateUser(incoming, true);
        if (memoUpdate) userStore.updateUser(incoming, false);
        return false;
    }

    public ResultRecord getCurrentUser() {
        // Depends on the login sequence having been saved to preferences first; before any login
        // this filters on whatever sequence AppPrefs returns.
        String filter = SqlFilters.equalInt("user_seq", settings.getLoginUserSeq(context));
        return userStore.findUser(filter);
    }

    public ResultRecord getUser(String whereClause) {
        return userStore.findUser(whereClause);
    }

    public void login(final String account, final String password) {
        // The probe record carries an empty password and sequence -1 for the CanLogin call; the
        // account and password themselves travel as the execute arguments.
        final ResultRecord probe = new ResultRecord();
        probe.setSource("");
        probe.setSequence(-1);

        Object[] credentials = new Object[] { account, password };
        ApiTask authTask = new ApiTask(context, "CanLogin", probe);
        authTask.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqText, String message, Object[] args) {
                if (code.equals("1")) {
                    // seqText must be a decimal integer, or Integer.valueOf throws
                    // NumberFormatException inside the listener.
                    int seq = Integer.valueOf(seqText).intValue();
                    // Saved before any local lookup because getCurrentUser builds its filter from
                    // this stored sequence.
                    settings.saveLoginUserSeq(seq, context);
                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                    if (db.isUserRegistered(seq)) {
                        ResultRecord local = getCurrentUser();
                        if (local != null) {
                            // The locally kept password is replaced with the one just accepted by
                            // the server when it is missing, empty or different, so the stored
                            // copy follows the latest successful login.
                            if (local.getSource() == null || TextUtils.isEmpty(local.getSource()) ||
                                !local.getSource().equals(password)) {
                                local.setSource(password);
                                saveUser(local);
                            }
                            if (listener != null) listener.onLogin(true, message, "");
                        } else {
                            // With no local row yet, the same probe is reused with the real
                            // password and sequence to fetch the profile from the server.
                            probe.setSource(password);
                            probe.setSequence(seq);
                            // Read again after the lookup above; when it is still null, the memo
                            // of the fetched record is cleared to an empty string.
                            ResultRecord loaded = getCurrentUser();
                            final ResultRecord current = loaded;
                            ApiTask fetchTask = new ApiTask(context, "GetUserInfo", probe);
                            fetchTask.setListener(new ApiTask.ApiListener() {
                                @Override
                                public void onResponse(String status, String seqStr, String msg, Object[] data) {
                                    if (!"1".equals(status)) {
                                        if (listener != null) listener.onLogin(false, msg, "");
                                        return;
                                    }
                                    // The server returns only the profile, so sequence and
                                    // password are filled in from the login values before saving.
                                    ResultRecord detailed = (ResultRecord) data[0];
                                    detailed.setSequence(seq);
                                    detailed.setSource(password);
                                    detailed.setMemo(current == null ? "" : detailed.getMemo());
                                    settings.saveLoginUserSeq(detailed.getSequence(), context);
                                    final String loginTime = DateUtils.formatDate(detailed.getRecordedAt());
                                    settings.saveLoginUserSeq(detailed.getSequence(),context);
                                    final ResultRecord userInfo = detailed;
                                    DatabaseHelper db2 = DatabaseHelper.getInstance(context);
                                    if (db2.isUserRegistered(detailed.getSequence())) {
                                        // A Handler built with no arguments posts to the looper of
                                        // the thread running this listener. The measurer check and
                                        // save therefore run after this callback returns.
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            public void run() {
                                                MeasurerController ctrl = new MeasurerController(context, userInfo);
                                                String storedUnit = settings.getMeasurer(userInfo.getSequence(), context);
                                                // The server's measurer unit overwrites the stored
                                                // one only when none is stored yet or the controller
                                                // reports the session as valid.
                                                if ((storedUnit == null || storedUnit.equals("")) || ctrl.checkSessionValid()) {
                                                    settings.saveMeasurer(userInfo.getSequence(), userInfo.getUnit(), context);
                                                }
                                                // saveUser always returns true, so this branch
                                                // reports success with the formatted record time.
                                                if (saveUser(userInfo)) {
                                                    if (listener != null) listener.onLogin(true, msg, loginTime);
                                                } else {
                                                    if (listener != null) listener.onLogin(false, "", "");
                                                }
                                            }
                                        });
                                    }
                                }
                                public void onFailure() {
                                    if (listener != null) listener.onLogin(false, "", "");
                                }
                            });
                            fetchTask.execute(new Object());
                        }
                    } else {
                        // The server accepted the credentials but this sequence is not registered
                        // in the local database, so login is reported as failed with the server
                        // message.
                        if (listener != null) listener.onLogin(false, message, "");
                    }
                } else {
                    if (listener != null) listener.onLogin(false, message, "");
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) listener.onLogin(false, "", "");
            }
        });
        authTask.execute(credentials);
    }

    public void reissuePassword(final String account, final ReissueCallback callback) {
        // The current user record is passed to the task; only the account name is sent as the
        // execute argument.
        ApiTask task = new ApiTask(context, "ReissuePassword", getCurrentUser());
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    AppPrefs prefs = AppPrefs.getInstance();
                    // The account is mapped back to a local user sequence through preferences; a
                    // value of zero or less means no local user, and the success callback still
                    // fires.
                    int userSeq = prefs.findUserSeq(account, context);
                    if (userSeq > 0) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        if (db.isUserRegistered(userSeq)) {
                            String filter = SqlFilters.equalInt("user_seq", userSeq);
                            ResultRecord found = getUser(filter);
                            if (found != null) {
                                // The locally stored password is cleared because the reissued one
                                // is not known on the device.
                                found.setSource("");
                                saveUser(found);
                            }
                        }
                    }
                    if (callback != null) callback.onReissue(true, "");
                } else {
                    if (callback != null) callback.onReissue(false, msg);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onReissue(false, "");
            }
        });
        task.execute(new Object[] { account });
    }

    public void getIndustryList(final IndustryListCallback callback) {
        ResultRecord current = getCurrentUser();
        ApiTask task = new ApiTask(context, "IndustryList", current);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    // The first response argument is cast to a list of Tag without a type check; a
                    // different payload fails only when elements are read as Tag.
                    ArrayList<Tag> industries = (ArrayList<Tag>) args[0];
                    if (callback != null) callback.onIndustryList(true, "", industries);
                } else {
                    if (callback != null) callback.onIndustryList(false, msg, null);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onIndustryList(false, "", null);
            }
        });
        task.execute(new Object[] { current });
    }

    public void fetchUserInfo(final ResultRecord user, final int userSeq, final UserInfoCallback callback) {
        ApiTask task = new ApiTask(context, "GetUserInfo", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    // Sequence, password and memo are copied from the caller's record because the
                    // server response does not hold the local values. The account name (note) is
                    // then saved to preferences under that sequence.
                    ResultRecord loaded = (ResultRecord) args[0];
                    loaded.setSequence(user.getSequence());
                    loaded.setSource(user.getSource());
                    loaded.setMemo(user.getMemo());
                    AppPrefs.getInstance().saveUserAccount(loaded.getSequence(), loaded.getNote(), context);
                    String timestamp = DateUtils.formatDate(loaded.getRecordedAt());
                    // The controller is built from the caller's record, not the fetched one, while
                    // the unit saved comes from the fetched record.
                    MeasurerController controller = new MeasurerController(context, user);
                    String storedUnit = AppPrefs.getInstance().getMeasurer(loaded.getSequence(), context);
                    if ((storedUnit == null || storedUnit.equals("")) || controller.checkSessionValid()) {
                        AppPrefs.getInstance().saveMeasurer(loaded.getSequence(), loaded.getUnit(), context);
                    }
                    // updateLocalUser always returns true, so the callback reports success
                    // whatever saveIfChanged decided.
                    if (updateLocalUser(loaded)) {
                        if (callback != null) callback.onUserInfo(true, "", timestamp);
                    } else {
                        if (callback != null) callback.onUserInfo(false, "", "");
                    }
                } else {
                    if (callback != null) callback.onUserInfo(false, msg, "");
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onUserInfo(false, "", "");
            }
        });
        task.execute(new Object());
    }

    public void changePassword(final ResultRecord user, final String newPassword, final PasswordCallback callback) {
        ApiTask task = new ApiTask(context, "ChangePassword", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    // The new password is set on the caller's record only after the server
                    // confirms. A failing local update still leaves the caller's object changed.
                    user.setSource(newPassword);
                    if (userStore.updateUser(user, true)) {
                        if (callback != null) callback.onPasswordChanged(true, "");
                    } else {
                        if (callback != null) callback.onPasswordChanged(false, "");
                    }
                } else {
                    if (callback != null) callback.onPasswordChanged(false, msg);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onPasswordChanged(false, "");
            }
        });
        task.execute(new Object[] { newPassword });
    }

    public void registerUser(final ResultRecord user, final UpdateCallback callback) {
        // Count is set to 1 and the record time to now before sending. Every failure path resets
        // count to 0 so the caller's record does not keep the registered mark.
        user.setCount(1);
        user.setRecordedAt(DateUtils.now());
        ApiTask task = new ApiTask(context, "UpdateUser", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onFailure() {
                user.setCount(0);
                if (callback != null) callback.onUpdate(false, "");
            }

            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    // On server success the user's local folders, database and stored preferences
                    // are removed through prepareSession. Any step failing there turns the result
                    // into a failure.
                    if (prepareSession(user.getSequence(), user.getNote())) {
                        if (callback != null) callback.onUpdate(true, "");
                    } else {
                        user.setCount(0);
                        if (callback != null) callback.onUpdate(false, "");
                    }
                } else {
                    user.setCount(0);
                    if (callback != null) callback.onUpdate(false, msg);
                }
            }
        });
        task.execute(new Object[] { user });
    }

    public void syncUser(final ResultRecord user, final SaveCallback callback) {
        AppUtils.logDebug("[LOG]");
        ResultRecord current = getCurrentUser();
        // The task is created with the current logged-in user, but the record actually sent is the
        // one passed in.
        ApiTask task = new ApiTask(context, "UpdateUser", current);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String code, String seqStr, String msg, Object[] args) {
                if (code.equals("1")) {
                    MeasurerController controller = new MeasurerController(context, getCurrentUser());
                    // The passed user's unit is stored as its measurer only when the controller
                    // for the current user reports a valid session; the success callback fires
                    // either way.
                    if (controller.checkSessionValid()) {
                        AppPrefs.getInstance().saveMeasurer(user.getSequence(), user.getUnit(), context);
                    }
                    if (callback != null) callback.onSaved(true, msg);
                } else {
                    if (callback != null) callback.onSaved(false, msg);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onSaved(false, "");
            }
        });
        task.execute(new Object[] { user });
    }

    public boolean saveUser(ResultRecord user) {
        // The same time value is written to the record and to the log entry, so both show one
        // timestamp.
        Date now = DateUtils.now();
        String filter = SqlFilters.equalInt("user_seq", user.getSequence());
        user.setRecordedAt(now);
        // Logging and the account-name preference run only for an insert or a full update, not for
        // a memo-only change or an unchanged record.
        if (saveIfChanged(user, filter)) {
            logWriter.saveGroupUser(user.getSequence(), user.getSequence(),
                "m_user", DateUtils.formatDate(now), "");
            AppPrefs.getInstance().saveUserAccount(user.getSequence(), user.getNote(), context);
        }
        // Returns true whatever the save outcome, so callers cannot tell a failed insert or update
        // from success.
        return true;
    }

    public boolean updateLocalUser(ResultRecord user) {
        String filter = SqlFilters.equalInt("user_seq", user.getSequence());
        // Unlike saveUser, this keeps the record's existing time and writes no log entry or
        // account preference.
        saveIfChanged(user, filter);
        return true;
    }
}
