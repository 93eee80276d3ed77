package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * The one SQLite database of the app, LumitesterSC.db, shared by every DAO. The tables are the
 * ones DbSchema describes. Dates are stored as epoch milliseconds in LONG columns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LumitesterSC.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already have the file;
     * onCreate runs only when the file is new.
     */
    private static final int DATABASE_VERSION = 1;

    /** Every table of DbSchema, in the order they are created. */
    private static final String[] TABLES = {
        "m_user", "m_measurer", "m_point", "t_measure_data", "t_info", "m_group_user",
        "m_measurer_user", "t_account", "t_last_update", "m_test_course", "t_test_course",
    };

    /**
     * Set only inside the synchronized getInstance, so one helper, and one connection, serves the
     * whole process.
     */
    private static DatabaseHelper instance;

    /**
     * Always the application context, because getInstance is the only caller of the constructor,
     * so the singleton keeps no Activity alive.
     */
    private Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A table added here must also be added to TABLES, or clearAll leaves its rows behind.
        DbSchema schema = DbSchema.getInstance();
        db.execSQL(schema.userQuery());
        db.execSQL(schema.measurerQuery());
        db.execSQL(schema.pointQuery());
        db.execSQL(schema.measureDataQuery());
        db.execSQL(schema.infoQuery());
        db.execSQL(schema.groupUserQuery());
        db.execSQL(schema.measurerUserQuery());
        db.execSQL(schema.accountQuery());
        db.execSQL(schema.lastUpdateQuery());
        db.execSQL(schema.courseQuery());
        db.execSQL(schema.testCourseQuery());
    }

    /**
     * Every CREATE uses IF NOT EXISTS, so running onCreate again only adds the tables that are
     * missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Runs a SELECT and returns one map per row, column name to text value (null for NULL).
     */
    public ArrayList<HashMap<String, String>> query(String sql) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // sql runs exactly as given, with no bind arguments.
        Cursor cursor = getWritableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Numeric columns come back as text, e.g. a date stored as 1500 is returned as
                    // "1500" for parseDate. When two columns share a name, the later one
                    // overwrites the earlier in the map.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            // Closed in finally so an error while reading does not leave the cursor open.
            cursor.close();
        }
        return rows;
    }

    /**
     * Returns the new row id, or 0 when the insert failed.
     */
    public long insert(String table, ContentValues values) {
        long rowId = getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert gives -1 on failure; it is mapped to 0, so callers test for 0.
        return rowId < 0 ? 0 : rowId;
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return getWritableDatabase().update(table, values, where, whereArgs);
    }

    /**
     * Deletes the rows of table that match where. Returns false when the delete failed.
     */
    public boolean deleteRows(String table, String where, String[] whereArgs) {
        try {
            // The count of deleted rows is dropped, so matching no row still returns true.
            getWritableDatabase().delete(table, where, whereArgs);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * beginTransaction and endTransaction bracket a group of calls; endTransaction commits what
     * ran between them, and does nothing when no transaction is open on this thread.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        // Without this check endTransaction would throw when no transaction is open.
        if (db.inTransaction()) {
            // Marked successful unconditionally, so nothing between the calls is ever rolled back.
            // A group that must be undone on failure belongs between beginBatch and endBatch.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * A batch is committed only when setTransactionSuccessful is called before endBatch;
     * otherwise endBatch rolls it back.
     */
    public void beginBatch() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endBatch() {
        // Must pair with a beginBatch on the same thread.
        getWritableDatabase().endTransaction();
    }

    public void putValue(ContentValues values, String column, int value) {
        values.put(column, value);
    }

    public void putValue(ContentValues values, String column, byte value) {
        values.put(column, value);
    }

    public void putValue(ContentValues values, String column, float value) {
        values.put(column, value);
    }

    /**
     * Stores the date as epoch milliseconds; a null date is stored as NULL.
     */
    public void putValue(ContentValues values, String column, Date value) {
        if (value == null) {
            values.putNull(column);
        } else {
            // Epoch milliseconds, e.g. a Date 1.5 seconds after the epoch is stored as 1500.
            values.put(column, value.getTime());
        }
    }

    /**
     * Reads back a date written by putValue; null or empty text gives null.
     */
    public Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Text that is not a whole number, such as "1.5", throws NumberFormatException.
        return new Date(Long.parseLong(value));
    }

    /**
     * True when the local store of the user userSeq can be used: the one database opens (it is
     * made on first use), so a user new to this device can be saved; a user whose row is missing
     * is then fetched from the server (AccountManager.login).
     */
    public boolean isUserRegistered(int userSeq) {
        // A userSeq of 0 or below gives false without opening the database. m_user is not looked
        // up, so any positive userSeq passes once the file opens.
        return userSeq > 0 && getWritableDatabase().isOpen();
    }

    /**
     * Clears the stored password of the logged-in user, so the saved credentials are not used
     * again after a failed login.
     */
    public void clearLoginUser() {
        ContentValues values = new ContentValues();
        // An empty string is stored, not NULL.
        values.put("password", "");
        // Uses the user logged in at call time; when no row matches, nothing changes.
        getWritableDatabase().update("m_user", values, "user_seq=?",
                new String[] {String.valueOf(AppPrefs.getInstance().getLoginUserSeq(context))});
    }

    /**
     * Deletes the rows of every table.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so the tables are emptied together or not at all.
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                // A null where removes every row but keeps the table.
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            // Rolls back every delete when setTransactionSuccessful was not reached.
            db.endTransaction();
        }
    }

    /**
     * Deletes the measurements of one user.
     */
    public void deleteMeasurement(Integer userSeq) {
        // A null userSeq becomes the text "null", which matches no numeric user_seq.
        getWritableDatabase().delete("t_measure_data", "user_seq=?",
                new String[] {String.valueOf(userSeq)});
    }
}
