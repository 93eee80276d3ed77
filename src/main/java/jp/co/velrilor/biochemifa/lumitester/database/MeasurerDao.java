/*
 * Keeps measurer records in m_measurer as Reminder objects: loading maps each row to a Reminder,
 * inserting copies the generated _id into the Reminder's order, and updating rewrites the row
 * whose _id equals that order. Both writers put the same six columns and take upd_date straight
 * from the Reminder, with no current-time fallback; the loader reads upd_date back as a long
 * through DateUtils.toDate.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * Database access for the measurer table, holding the context used to fetch DatabaseHelper and the
 * DbSchema used to build SELECTs.
 */
public class MeasurerDao {

    private DbSchema sqlBuilder;

    private Context context;

    public MeasurerDao(Context context) {
        this.context = context;
        this.sqlBuilder = DbSchema.getInstance();
    }

    /**
     * テーブルから条件に合うレコードを取得する
     * @param selection
     * @return ArrayList<Reminder>
     */
    public ArrayList<Reminder> loadMeasurers(String selection, String orderBy) {

        ArrayList<Reminder> data = new ArrayList<Reminder>();

        String sql = sqlBuilder.buildSelect("m_measurer", selection, orderBy);
        DatabaseHelper.getInstance(context).beginTransaction();
        ArrayList<HashMap<String, String>> rows = DatabaseHelper.getInstance(context).query(sql);
        DatabaseHelper.getInstance(context).endTransaction();

        Reminder reminder;

        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                reminder = new Reminder();

                // _id lands in order, the field updateMeasurer uses as its key; numeric columns
                // are parsed directly, so a null or non-numeric value throws.
                reminder.setOrder(Integer.parseInt(rows.get(i).get("_id")));
                reminder.setCount(Integer.parseInt(rows.get(i).get("server_id")));
                reminder.setLevel(Integer.parseInt(rows.get(i).get("user_seq")));
                reminder.setTitle(rows.get(i).get("measurer_name"));
                reminder.setIconFile(rows.get(i).get("measurer_icon"));
                reminder.setKind(Byte.parseByte(rows.get(i).get("del_flg")));
                reminder.setDate(DateUtils.toDate(Long.parseLong(rows.get(i).get("upd_date"))));

                data.add(reminder);
            }
        }

        return data;
    }

    /**
     * テーブルにレコード追加
     * @param reminder
     */
    public Reminder insertMeasurer(Reminder reminder) {

        ContentValues values = new ContentValues();

        values.put("measurer_name", reminder.getTitle());
        values.put("measurer_icon", reminder.getIconFile());
        // server_id is written even when count is 0.
        DatabaseHelper.getInstance(context).putValue(values, "server_id", reminder.getCount());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", reminder.getKind());
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", reminder.getLevel());
        // A null date is passed to putValue unchanged; no current time is substituted.
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", reminder.getDate());

        DatabaseHelper.getInstance(context).beginTransaction();

        long id = DatabaseHelper.getInstance(context).insert("m_measurer", values);
        // A nonzero id is narrowed to int and stored as the Reminder's order; 0 leaves it
        // unchanged.
        if (id != 0) {
            reminder.setOrder((int) id);
        }

        DatabaseHelper.getInstance(context).endTransaction();

        return reminder;
    }

    /**
     * Writes the same columns as insertMeasurer to the row whose _id equals getOrder, and returns
     * the Reminder unaltered; the update's outcome is not checked.
     */
    public Reminder updateMeasurer(Reminder reminder) {

        ContentValues values = new ContentValues();
        values.put("measurer_name", reminder.getTitle());
        values.put("measurer_icon", reminder.getIconFile());
        DatabaseHelper.getInstance(context).putValue(values, "server_id", reminder.getCount());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", reminder.getKind());
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", reminder.getLevel());
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", reminder.getDate());

        DatabaseHelper.getInstance(context).beginTransaction();
        DatabaseHelper.getInstance(context).update("m_measurer", values, "_id=?", new String[]{String.format("%d", reminder.getOrder())});
        DatabaseHelper.getInstance(context).endTransaction();

        return reminder;
    }

}
