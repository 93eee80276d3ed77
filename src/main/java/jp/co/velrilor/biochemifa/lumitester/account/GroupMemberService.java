/*
 * Keeps a local copy of the group members for each login in sync with the server, and serves that
 * copy back. When the device is online, loadGroupUsers asks the API for "GroupUserList" and
 * replaces the stored rows for the current user's sequence with the reply. It then re-reads those
 * rows from GroupDao; when offline it only reads what is already stored. getGroupUsers reads the
 * same rows synchronously and moves one marked row to the front. AccountManager supplies the
 * current user and persists it after a successful load.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.data.database.GroupDao;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * グループメンバーサービス
 */
public class GroupMemberService {
    /**
     * Supplies the current user, and saves that user again after a list load succeeds.
     */
    private AccountManager userService;
    private Context context;
    private GroupDao groupDao;

    public GroupMemberService(Context context) {
        this.context = context;
        this.groupDao = new GroupDao(this.context);
        this.userService = new AccountManager(this.context, null);
    }

    /**
     * Stores each reading through the DAO once open() succeeds. False means open() failed and
     * nothing was written. The result of each individual save is not checked.
     */
    private boolean saveGroupUsers(ArrayList<Reading> readingArrayList) {
        if (this.groupDao.open()) {
            for (Reading item : readingArrayList) {
                this.groupDao.save(item);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * グループユーザーを取得する
     */
    public ArrayList<Reading> getGroupUsers(int userId) {
        // Rows are keyed by the login user's sequence, so each login sees only its own members.
        String filter = SqlFilters.equalInt("login_user_seq", userId);
        ArrayList<Reading> items = this.groupDao.query(filter);
        ArrayList<Reading> emptyList = new ArrayList<>();

        // Moves the first row whose offset is 1 to the front and leaves the rest in query order.
        // For example, offsets [0, 1, 1] come back as the second row, then the first, then the
        // third. The break right after the move stops the loop from walking the shifted indices
        // again.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getOffset() == 1) {
                Reading item;
                try {
                    item = items.get(i).copy();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    item = null;
                }

                items.remove(i);
                items.add(0, item);
                break;
            }
        }

        return items;
    }

    public interface GroupUsersCallback {
        void onResult(boolean success, String message, ArrayList<Reading> items);
    }

    /**
     * グループメンバーを読み込む
     */
    public void loadGroupUsers(final GroupUsersCallback callback) {
        final ResultRecord user = this.userService.getCurrentUser();
        // The online and offline paths both end in a local query, so callers get rows from the
        // database rather than the raw reply.
        if (AppUtils.isNetworkConnected(this.context)) {
            final ApiTask task = new ApiTask(this.context, "GroupUserList", user);
            task.setListener(new ApiTask.ApiListener() {
                @Override
                public void onResponse(String code, String message, String errorMsg, Object[] objects) {
                    if (code.equals("1")) {
                        // On success, the second response string becomes the user's memo before
                        // the list is stored.
                        user.setMemo(message);
                        userService.saveUser(user);
                        ArrayList<Reading> readings = (ArrayList<Reading>) objects[0];
                        // The server's list is the whole group: members who left are dropped.
                        groupDao.delete(user.getSequence());
                        saveGroupUsers(readings);
                        String filter = SqlFilters.equalInt("login_user_seq", user.getSequence());
                        ArrayList<Reading> users = groupDao.query(filter);
                        if (callback != null) {
                            callback.onResult(true, "", users);
                        }
                    } else if (callback != null) {
                        // The third response string carries the server's error text.
                        callback.onResult(false, errorMsg, null);
                    }

                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        callback.onResult(false, "", null);
                    }

                }
            });
            task.execute(new Object[0]);
        } else {
            // Offline, the stored list is reported as a success with an empty message.
            String filter = SqlFilters.equalInt("login_user_seq", user.getSequence());
            ArrayList<Reading> users = this.groupDao.query(filter);
            if (callback != null) {
                callback.onResult(true, "", users);
            }
        }

    }
}
