/*
 * Keeps one row per combination of owner sequence, group user sequence and table name, through
 * LastUpdateDao. The row is created on the first save and updated on later saves. saveGroupUser
 * uses the lookup in findGroupUser to choose between insert and update.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.database.LastUpdateDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;

/**
 * グループリレーションデータの保存
 */
public class GroupRelationStore {
    private Context context; // コンテキスト
    private LastUpdateDao relationDao; // グループリレーションDao

    public GroupRelationStore(Context context) {
        this.context = context;
        this.relationDao = new LastUpdateDao(this.context);
    }

    /**
     * All three columns must match. Returns the first row of the result, or null when there is
     * none.
     */
    public Event findGroupUser(int record, int userId, String entry) {
        ArrayList<String> conditions = new ArrayList<String>();
        conditions.add(SqlFilters.equalInt("user_seq", record));
        conditions.add(SqlFilters.equalInt("group_user_seq", userId));
        conditions.add(SqlFilters.equalsText("target_table", entry));
        String filter = SqlFilters.joinAnd(conditions);
        ArrayList<Event> lastUpdates = this.relationDao.loadLastUpdates(filter, null);
        if (lastUpdates.size() > 0) {
            return lastUpdates.get(0);
        }

        return null;
    }

    /**
     * On a new row, record goes to code, userId to count and entry to name. A null or empty memo
     * or owner leaves the current value untouched, so one update can change one of them without
     * clearing the other. Returns true in both branches.
     */
    public boolean saveGroupUser(int record, int userId, String entry, String memo, String owner) {
        Event rec = null; // 最終更新履歴

        rec = this.findGroupUser(record, userId, entry);
        if (rec == null) {
            rec = new Event();
            rec.setCode(record);
            rec.setCount(userId);
            rec.setName(entry);
            if (!TextUtils.isEmpty(memo)) {
                rec.setMemo(memo);
            }
            if (!TextUtils.isEmpty(owner)) {
                rec.setOwner(owner);
            }
            this.relationDao.saveLastUpdate(rec);
        } else {
            if (!TextUtils.isEmpty(memo)) {
                rec.setMemo(memo);
            }
            if (!TextUtils.isEmpty(owner)) {
                rec.setOwner(owner);
            }
            this.relationDao.updateLastUpdate(rec);
        }

        return true;
    }

    /**
     * Deletes the rows that match the given condition and returns the result of deleteWhere.
     */
    public boolean deleteWhere(String entry) {

        // The string is passed to the DAO exactly as given, with nothing added or escaped here.
        if (this.relationDao.deleteWhere(entry)) {
            return true;
        } else {
            return false;
        }
    }

}
