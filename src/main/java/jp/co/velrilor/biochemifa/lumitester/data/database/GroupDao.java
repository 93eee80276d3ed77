/*
 * Stores group members in m_group_user through the shared DatabaseHelper, with Reading as the row
 * object: channel is login_user_seq, gain is user_seq, offset is authority and label is user_name.
 * save writes one member, delete removes all members of one login user, and query maps selected
 * rows back to Readings. Each call fetches the helper singleton again; save and query wrap their
 * work in the helper's beginTransaction and endTransaction, which commits on end.
 */
package jp.co.velrilor.biochemifa.lumitester.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.database.DbSchema;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;

/**
 * Reads and writes the group members in m_group_user. A row is keyed by login_user_seq (the
 * Reading's channel) and user_seq (its gain).
 */
public class GroupDao {

    private Context context;
    /**
     * Shared DbSchema singleton, used only to build the SELECT text in query.
     */
    private DbSchema sqlBuilder;

    public GroupDao(Context context) {
        this.context = context;
        this.sqlBuilder = DbSchema.getInstance();
    }

    /**
     * Opens the database; false when it cannot be opened.
     */
    public boolean open() {
        try {
            // Opening is all this checks; the database object is not kept, since every other call
            // gets it from the helper again.
            DatabaseHelper.getInstance(context).getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Updates the member's row, or inserts it when there is none. upd_date is the current time.
     */
    public void save(Reading reading) {
        ContentValues values = new ContentValues();
        DatabaseHelper.getInstance(context).putValue(values, "login_user_seq", reading.getChannel());
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", reading.getGain());
        DatabaseHelper.getInstance(context).putValue(values, "authority", reading.getOffset());
        values.put("user_name", reading.getLabel());
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", new Date());

        // Update first and insert only when no row matched the (channel, gain) pair, so saving the
        // same member twice rewrites one row instead of adding a second; both statements sit
        // between beginTransaction and endTransaction and are committed together.
        DatabaseHelper.getInstance(context).beginTransaction();
        int count = DatabaseHelper.getInstance(context).update("m_group_user", values,
                "login_user_seq=? AND user_seq=?",
                new String[] {String.valueOf(reading.getChannel()), String.valueOf(reading.getGain())});
        if (count == 0) {
            DatabaseHelper.getInstance(context).insert("m_group_user", values);
        }
        DatabaseHelper.getInstance(context).endTransaction();
    }

    /**
     * Deletes the member rows of the login user, before the server's current list is saved.
     */
    public boolean delete(int loginUserSeq) {
        // Returns false only when the delete throws an SQLException; a delete that matches no rows
        // still returns true.
        return DatabaseHelper.getInstance(context).deleteRows("m_group_user", "login_user_seq=?",
                new String[] {String.valueOf(loginUserSeq)});
    }

    public ArrayList<Reading> query(String selection) {
        ArrayList<Reading> data = new ArrayList<Reading>();

        String sql = sqlBuilder.buildSelect("m_group_user", selection, null);
        DatabaseHelper.getInstance(context).beginTransaction();
        // Each row comes back as column name to text, with SQL NULL as null.
        ArrayList<HashMap<String, String>> rows = DatabaseHelper.getInstance(context).query(sql);
        DatabaseHelper.getInstance(context).endTransaction();

        for (HashMap<String, String> row : rows) {
            Reading reading = new Reading();
            // login_user_seq and user_seq are read with Integer.parseInt, which throws on text
            // that is not a whole number.
            reading.setChannel(Integer.parseInt(row.get("login_user_seq")));
            reading.setGain(Integer.parseInt(row.get("user_seq")));
            // authority may be NULL; then setOffset is skipped and the Reading keeps the offset it
            // was constructed with.
            if (row.get("authority") != null) {
                reading.setOffset(Integer.parseInt(row.get("authority")));
            }
            reading.setLabel(row.get("user_name"));
            data.add(reading);
        }
        return data;
    }
}
