package jp.co.velrilor.biochemifa.lumitester.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velrilor.biochemifa.lumitester.model.Result;

/** The tables DatabaseHelper creates hold every column the DAOs write and read. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /** Table name, then the columns the DAOs (and GroupDao) use in it. */
    private static final String[][] DAO_COLUMNS = {
        {"m_user", "user_seq mail_addr password company department country_kbn area_kbn industry_kbn"
                + " user_name measurer_kbn group_name admin_icon del_flg upd_date"},
        {"m_measurer", "_id server_id user_seq measurer_name measurer_icon del_flg upd_date"},
        {"m_point", "_id server_id user_seq measure_set measure_point photo photo_value ref_value1"
                + " ref_value2 del_flg upd_date display_name"},
        {"t_measure_data", "_id server_id user_seq measure_date measure_set measure_point value photo result"
                + " ref_value1 ref_value2 measurer biko serial_no measure_time_zone_filed state_flg temperature"
                + " zero_calibration_value span_calibration_value data_save_num main_fw_ver ble_fw_ver"
                + " parameter_ver insert_date os_ver device_name imei app_ver measure_mode del_flg upd_date"
                + " measure_no point_id course_seq step_no point_row_id course_name state_flg2"},
        {"t_info", "info_seq lang_kbn info_start_date info_end_date title text1 photo1 text2 photo2 text3"
                + " photo3 text4 photo4 text5 photo5 read_flg del_flg upd_date url1 link_character1 url2"
                + " link_character2 url3 link_character3 url4 link_character4 url5 link_character5"},
        {"m_group_user", "login_user_seq user_seq authority user_name upd_date"},
        {"m_measurer_user", "user_seq"},
        {"t_account", "user_seq"},
        {"t_last_update", "user_seq group_user_seq target_table last_upd_date server_synchronize_date upd_date"},
        {"m_test_course", "_id course_seq course_name measurer_id send_flg user_seq upd_date delete_flg"
                + " display_name admin_flg"},
        {"t_test_course", "course_master_seq course_rowid server_id course_index upd_date"},
    };

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets a fresh application and database.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever its declared access.
        instance.setAccessible(true);
        // The target is null because the field is static; clearing it lets the next getInstance
        // call build a new helper for this test's context.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyTableHasTheColumnsTheDaosUse() {
        // Opening the database gives the loop below the helper's full schema to inspect.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        for (String[] table : DAO_COLUMNS) {
            Set<String> columns = new HashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table[0] + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            cursor.close();
            // table_info returns no rows for a table that does not exist, so this check names the
            // missing table instead of failing on its first column.
            assertTrue("missing table " + table[0], tableCount(db, table[0]) == 1);
            // The concatenated column strings each begin with a space, so splitting on single
            // spaces never merges two names.
            for (String column : table[1].split(" ")) {
                assertTrue(table[0] + "." + column, columns.contains(column));
            }
        }
    }

    @Test
    public void measureDataRoundTripAndClearAll() {
        MeasureDataDao dao = new MeasureDataDao(context);
        Result result = new Result();
        // The filter below, "user_seq=7", finds the row only if this rank is stored in user_seq.
        result.setRank(7);
        // The 123 ms remainder checks that milliseconds survive storage, as asserted further down.
        result.setStartedAt(new Date(1700000000123L));
        result.setName("Kitchen");
        result.setCode("Sink");
        result.setRatio(1234f);
        result.setDescription("2");
        result.setDisplayName("Alice");
        result.setWeight(23.5f);
        result.setComment("after cleaning");
        result.setCycle(3);
        result.setMode(11);
        // addPending only queues the result; flushPending writes the queue and returns the saved
        // results, whose index must be a positive row id.
        dao.addPending(result);
        ArrayList<Result> saved = dao.flushPending();
        assertTrue("insert failed", saved.get(0).getIndex() > 0);

        ArrayList<Result> loaded = dao.loadMeasureData("user_seq=7", null);
        assertEquals(1, loaded.size());
        Result back = loaded.get(0);
        assertEquals(saved.get(0).getIndex(), back.getIndex());
        assertEquals(Arrays.asList("Kitchen", "Sink", "2", "Alice", "after cleaning"),
                Arrays.asList(back.getName(), back.getCode(), back.getDescription(), back.getDisplayName(),
                        back.getComment()));
        assertEquals(1700000000123L, back.getStartedAt().getTime());
        // A delta of 0 requires the stored float to come back exactly, for example 1234 and 23.5.
        assertEquals(1234f, back.getRatio(), 0f);
        assertEquals(23.5f, back.getWeight(), 0f);
        assertEquals(3, back.getCycle());
        assertEquals(11, back.getMode());

        // clearAll is called on the same helper instance the DAO works with.
        DatabaseHelper.getInstance(context).clearAll();
        // A null selection loads every row, so 0 means the table was emptied.
        assertEquals(0, dao.loadMeasureData(null, null).size());
    }

    /**
     * Counts rows in sqlite_master of type 'table' with the given name, bound as a parameter, so
     * the result is 1 if the table exists and 0 if not.
     */
    private static long tableCount(SQLiteDatabase db, String table) {
        return DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] {table});
    }
}
