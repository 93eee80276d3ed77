/*
 * Lists, looks up, saves and fetches the measurers of one user, with that user's own entry always
 * placed ahead of the stored ones. loadUserList builds this list from profile and the MeasurerSync
 * rows, and findUserByCode, isCurrentUser and checkSessionValid all read it. saveUsers expects the
 * same layout back. startFetch runs a MeasureTask, and on success taskListener replaces profile
 * with AccountManager's current user.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.account.MeasurerSync;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;

public class MeasurerController {

    private Context context;
    private MeasureTask task;
    private LoadResultListener callback;

    private MeasurerSync sequenceStore;
    /**
     * User every entry belongs to; saveUsers writes into it and a successful fetch replaces it.
     */
    private ResultRecord profile;
    private AccountManager settingStore;

    public MeasurerController(Context context, ResultRecord user) {

        this.context = context;

        sequenceStore = new MeasurerSync(this.context);
        // The login callback does nothing; settingStore is used here only for saveUser and
        // getCurrentUser.
        settingStore = new AccountManager(this.context, new AccountManager.LoginCallback() {

            @Override
            public void onLogin(boolean result, String accessToken, String message) {

            }
        });

        profile = user;

    }

    /**
     * Builds the self entry from profile, using its sequence as level, unit as title and remark as
     * icon file, then appends the user's live measurers in findMeasurers order.
     */
    public ArrayList<Reminder> loadUserList() {

        ArrayList<Reminder> users = new ArrayList<>();
        ArrayList<Reminder> samples;

        ResultRecord current = profile;

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        whereList.add(SqlFilters.equalInt("user_seq", current.getSequence()));
        String where = SqlFilters.joinAnd(whereList);

        samples = sequenceStore.findMeasurers(where);

        Reminder setting;

        // 自分自身は先頭
        setting = new Reminder();
        setting.setLevel(current.getSequence());
        setting.setTitle(current.getUnit());
        setting.setIconFile(String.valueOf(current.getRemark()));
        users.add(setting);

        if (samples.size() > 0) {
            for(Reminder sample : samples) {
                users.add(sample);
            }
        }

        return users;
    }

    /**
     * Returns the first entry whose title equals userid, or null when none matches or userid is
     * null or empty.
     */
    public Reminder findUserByCode(String userid) {
        ArrayList<Reminder> list = loadUserList();
        Reminder setting = null;
        for(Reminder reminder : list) {
            if (! TextUtils.isEmpty(userid)) {
                if (userid.equals(reminder.getTitle())) {
                    setting = reminder;
                    break;
                }
            }
        }
        return setting;
    }

    public void startFetch(LoadResultListener listener) {

        this.callback = listener;

        // Without a network connection, it reports success without fetching.
        if (! AppUtils.isNetworkConnected(context)) {
            if (this.callback != null) {
                this.callback.onResult(true, "");
            }
        }
        else {
            task = new MeasureTask(this.context, profile);
            task.setListener(taskListener);
            // Command byte 3; the outcome arrives through taskListener.
            task.execute(Byte.valueOf((byte) 3));
        }
    }

    /**
     * Splits the list the way loadUserList builds it: entry 0 updates the user's icon file through
     * profile and saveUser, and the later entries go to saveMeasurers. A null or one-entry list
     * returns true without saving measurers.
     */
    public boolean saveUsers(ArrayList<Reminder> list) {

        if (list == null) {
            return true;
        }

        // 自分自身は最初
        if (list.size() > 0) {
            ResultRecord current = profile;
            // current is the same object as profile, so profile itself gets the new remark.
            current.setRemark(list.get(0).getIconFile());
            settingStore.saveUser(current);
        }

        if (list.size() > 1) {

            ArrayList<Reminder> samples = new ArrayList<>();
            for(int i=1; i<list.size(); i++) {
                samples.add(list.get(i));
            }
            return sequenceStore.saveMeasurers(samples);
        }
        else {
            return true;
        }
    }

    /**
     * True only when the item's title equals the self entry's title, so the item's title must be
     * non-null.
     */
    public boolean isCurrentUser(Reminder item) {

        ArrayList<Reminder> users = loadUserList();

        if (users == null) {
            return false;
        }
        if (users.size() == 0) {
            return false;
        }
        else if (item.getTitle().equals(users.get(0).getTitle())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks that the measurer stored in AppPrefs for the logged-in user is this user's own entry,
     * compared by title.
     */
    public boolean checkSessionValid() {

        AppPrefs session = AppPrefs.getInstance();
        String _measurerCode = session.getMeasurer(session.getLoginUserSeq(context),context);
        ArrayList<Reminder> users = loadUserList();

        if (users == null) {
            return false;
        }
        if (users.size() == 0) {
            return false;
        }
        else if (_measurerCode.equals(users.get(0).getTitle())) {
            return true;
        }
        else {
            return false;
        }
    }

    private MeasureTask.Listener taskListener = new MeasureTask.Listener() {
        @Override
        public void onEvent(boolean result, String message) {
            String errorMsg;
            if (result) {
                // profile is refreshed before the callback check, so later list calls use the
                // latest stored user even when no listener is set.
                profile = settingStore.getCurrentUser();
                if (MeasurerController.this.callback == null) {
                    return;
                }
                message = "";
            }
            else {
                // Failure reporting follows MeasurePointController.notifyResult: the translated
                // message if getMessage returns one, else the WD_ERR_18 text.
                errorMsg = new ApiTask(context, "ChangePassword", new ResultRecord()).getMessage(message);
                if (errorMsg.length() > 0) {
                    if (callback != null) {
                        callback.onResult(result, errorMsg);
                    }
                    return;
                }

                if (MeasurerController.this.callback == null) {
                    return;
                }
                message = context.getResources().getString(R.string.WD_ERR_18);
            }
            callback.onResult(result, message);
        }
    };

    public interface LoadResultListener {
        void onResult(boolean result, String message);
    }

}
