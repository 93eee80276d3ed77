/*
 * Reads, inserts, updates and deletes t_last_update rows, carried in Event objects. The loader
 * maps user_seq to code, group_user_seq to count, target_table to name, last_upd_date to memo and
 * server_synchronize_date to owner, and the writers read those fields back. updateLastUpdate finds
 * its row by the code, count and name triple, not by _id, and both writers stamp upd_date with the
 * current time.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * 更新データ管理テーブルDB操作クラス
 * 更新日時の取得や保存をする
 */
public class LastUpdateDao {

    /**
     * Shared schema instance, used here only to turn a table name, filter and order into SELECT
     * text.
     */
    private DbSchema sqlBuilder;
    private Context context;

    public LastUpdateDao(Context context) {
        this.context = context;
        this.sqlBuilder = DbSchema.getInstance();
    }


    /**
     * 更新データ管理テーブルから条件に合うレコードを取得する
     * @return ArrayList<Event>
     */
    public ArrayList<Event> loadLastUpdates(String selection, String orderBy) {

        ArrayList<Event> data = new ArrayList<Event>();

        // selection and orderBy are handed to buildSelect as SQL text, so callers must pass valid
        // fragments.
        String sql = sqlBuilder.buildSelect("t_last_update", selection, orderBy);
        DatabaseHelper.getInstance(context).beginTransaction();

        ArrayList<HashMap<String, String>> rows = DatabaseHelper.getInstance(context).query(sql);

        DatabaseHelper.getInstance(context).endTransaction();


        Event event;

        // A null query result gives an empty list, never null.
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                event = new Event();
                // Integer.parseInt throws NumberFormatException on a null or non-numeric value,
                // and nothing here catches it, so one bad row fails the whole load.
                event.setCode(Integer.parseInt(rows.get(i).get("user_seq")));
                event.setCount(Integer.parseInt(rows.get(i).get("group_user_seq")));
                event.setName(rows.get(i).get("target_table"));
                // last_upd_date and server_synchronize_date stay raw strings, unlike upd_date.
                event.setMemo(rows.get(i).get("last_upd_date"));
                event.setOwner(rows.get(i).get("server_synchronize_date"));
                // upd_date is read as a long and converted by DateUtils.toDate, so it must be
                // stored as a whole number.
                event.setDate(DateUtils.toDate(Long.parseLong(rows.get(i).get("upd_date"))));

                data.add(event);
            }
        }

        return data;
    }

    /**
     * 更新データ管理テーブルにデータ追加
     * @param event
     * @return null
     */
    public Event saveLastUpdate(Event event) {

        ContentValues values = new ContentValues();
        values.put("target_table", event.getName());
        values.put("last_upd_date", event.getMemo());
        values.put("server_synchronize_date", event.getOwner());
        // upd_date is always set to now; the Event's own date is not written.
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", DateUtils.now());
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", event.getCode());
        DatabaseHelper.getInstance(context).putValue(values, "group_user_seq", event.getCount());

        DatabaseHelper.getInstance(context).beginTransaction();
        // The id returned by insert is discarded and not copied into the Event.
        DatabaseHelper.getInstance(context).insert("t_last_update", values);
        DatabaseHelper.getInstance(context).endTransaction();

        // The method returns null in every case.
        event = null;

        return event;
    }

    /**
     * 条件に合うレコードを削除する
     */
    public boolean deleteWhere(String where) {
        return DatabaseHelper.getInstance(context).deleteRows("t_last_update", where, null);
    }

    /**
     * 更新データ管理テーブルのレコードを更新する
     * 更新するレコードは項目(user_seq, group_user_seq, target_table)に対応
     * @param event
     */
    public boolean updateLastUpdate(Event event) {

        boolean bRet = false;

        try {

            ContentValues values = new ContentValues();
            values.put("last_upd_date", event.getMemo());
            values.put("server_synchronize_date", event.getOwner());
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", DateUtils.now());

            ArrayList<String> filters = new ArrayList<String>();
            filters.add(SqlFilters.equalInt("user_seq", event.getCode()));
            filters.add(SqlFilters.equalInt("group_user_seq", event.getCount()));
            filters.add(SqlFilters.equalsText("target_table", event.getName()));
            String clause = SqlFilters.joinAnd(filters);
            // Empty because SqlFilters puts the values into the clause text itself.
            String[] args = new String[] {
            };

            DatabaseHelper.getInstance(context).beginTransaction();
            DatabaseHelper.getInstance(context).update("t_last_update", values, clause, args);

            // true means update ran without throwing; how many rows matched is not checked.
            bRet = true;
        } catch(Exception e) {
            // Exceptions are logged and swallowed, leaving bRet false.
            AppUtils.logDebug(e.toString());
        } finally {
            // endTransaction runs on both the success and the exception path.
            DatabaseHelper.getInstance(context).endTransaction();
        }

        return bRet;
    }
}
