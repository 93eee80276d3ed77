/*
 * Holds each local SQLite table's columns as arrays of name, type and an optional constraint, and
 * turns them into CREATE TABLE IF NOT EXISTS statements. A generic SELECT builder for the DAOs
 * sits alongside them. Each public query method pairs a table name with its column array and, for
 * some tables, a primary-key column list that createTableSql adds as a table constraint.
 * getInstance returns one shared instance, which CourseDao and InfoDao take in their constructors.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.text.TextUtils;

public class DbSchema {
    /**
     * Created on first getInstance call and reused after that.
     */
    private static DbSchema instance;

    /**
     * createTableSql joins each inner array with spaces, so {"user_seq", "INTEGER", "NOT NULL"}
     * becomes "user_seq INTEGER NOT NULL". Array order sets column order. Under SQLite's affinity
     * rules the LONG type name gets NUMERIC affinity.
     */
    private final String[][] userColumns = {
        {"user_seq", "INTEGER", "NOT NULL"},
        {"mail_addr", "TEXT", "NOT NULL"},
        {"password", "TEXT"},
        {"company", "TEXT"},
        {"department", "TEXT"},
        {"country_kbn", "INTEGER"},
        {"area_kbn", "INTEGER"},
        {"industry_kbn", "INTEGER"},
        {"user_name", "TEXT"},
        {"measurer_kbn", "INTEGER"},
        {"group_name", "TEXT"},
        {"admin_icon", "TEXT"},
        {"del_flg", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
    };

    /**
     * _id is declared PRIMARY KEY AUTOINCREMENT inline, so measurerQuery passes no key list. A
     * second PRIMARY KEY clause would make SQLite reject the table.
     */
    private final String[][] measurerColumns = {
        {"_id", "INTEGER", "PRIMARY KEY AUTOINCREMENT"},
        {"server_id", "INTEGER"},
        {"user_seq", "INTEGER"},
        {"measurer_name", "TEXT"},
        {"measurer_icon", "TEXT"},
        {"del_flg", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
    };

    /**
     * server_id falls back to 0 when an insert leaves it out. The trailing space inside the
     * constraint is harmless once joined.
     */
    private final String[][] pointColumns = {
        {"_id", "INTEGER", "PRIMARY KEY AUTOINCREMENT"},
        {"server_id", "INTEGER", "DEFAULT 0 "},
        {"user_seq", "INTEGER", "NOT NULL"},
        {"measure_set", "TEXT"},
        {"measure_point", "TEXT"},
        {"photo", "TEXT"},
        {"photo_value", "TEXT"},
        {"ref_value1", "REAL"},
        {"ref_value2", "REAL"},
        {"del_flg", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
        {"display_name", "TEXT"},
    };

    /**
     * Like m_point, the key is the inline _id AUTOINCREMENT, so measureDataQuery passes no key
     * list.
     */
    private final String[][] measureDataColumns = {
        {"_id", "INTEGER", "PRIMARY KEY AUTOINCREMENT"},
        {"server_id", "INTEGER", "DEFAULT 0 "},
        {"user_seq", "INTEGER", "NOT NULL"},

        {"measure_date", "LONG"},
        {"measure_set", "TEXT"},
        {"measure_point", "TEXT"},
        {"value", "REAL"},
        {"photo", "TEXT"},
        {"result", "TEXT"},
        {"ref_value1", "REAL"},
        {"ref_value2", "REAL"},
        {"measurer", "TEXT"},
        {"biko", "TEXT"},

        {"serial_no", "TEXT"},
        {"measure_time_zone_filed", "TEXT"},
        {"state_flg", "INTEGER"},
        {"temperature", "REAL"},
        {"zero_calibration_value", "INTEGER"},
        {"span_calibration_value", "REAL"},
        {"data_save_num", "INTEGER"},

        {"main_fw_ver", "TEXT"},
        {"ble_fw_ver", "TEXT"},
        {"parameter_ver", "INTEGER"},

        {"insert_date", "TEXT"},
        {"os_ver", "TEXT"},
        {"device_name", "TEXT"},
        {"imei", "TEXT"},
        {"app_ver", "TEXT"},
        {"measure_mode", "INTEGER"},

        {"del_flg", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
        
        {"measure_no", "INTEGER", "NOT NULL"},
        {"point_id", "INTEGER"},

        {"course_seq", "INTEGER", "NOT NULL"},
        {"step_no", "INTEGER"},
        {"point_row_id", "INTEGER", "NOT NULL"},
        {"course_name", "TEXT"},
        {"state_flg2", "INTEGER"},
    };

    /**
     * info_seq and lang_kbn form the composite key, which InfoDao.update uses to find its row. The
     * two period dates may be null, and InfoDao.loadInfos handles that.
     */
    private final String[][] infoColumns = {
        {"info_seq", "INTEGER", "NOT NULL"},
        {"lang_kbn", "INTEGER", "NOT NULL"},
        {"info_start_date", "LONG"},
        {"info_end_date", "LONG"},

        {"title", "TEXT"},
        {"text1", "TEXT"},
        {"photo1", "TEXT"},
        {"text2", "TEXT"},
        {"photo2", "TEXT"},
        {"text3", "TEXT"},
        {"photo3", "TEXT"},
        {"text4", "TEXT"},
        {"photo4", "TEXT"},
        {"text5", "TEXT"},
        {"photo5", "TEXT"},

        {"read_flg", "INTEGER", "NOT NULL"},
        {"del_flg", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},

        {"url1", "TEXT"},
        {"link_character1", "TEXT"},
        {"url2", "TEXT"},
        {"link_character2", "TEXT"},
        {"url3", "TEXT"},
        {"link_character3", "TEXT"},
        {"url4", "TEXT"},
        {"link_character4", "TEXT"},
        {"url5", "TEXT"},
        {"link_character5", "TEXT"},
    };

    /**
     * Keyed by the pair login_user_seq and user_seq, so one user can appear once for each login
     * user.
     */
    private final String[][] groupUserColumns = {
        {"login_user_seq", "INTEGER", "NOT NULL"},
        {"user_seq", "INTEGER", "NOT NULL"},
        {"authority", "INTEGER"},
        {"user_name", "TEXT"},
        {"upd_date", "LONG", "NOT NULL"},
    };

    private final String[][] measurerUserColumns = {
        {"user_seq", "INTEGER", "NOT NULL"},
        {"measurer_name", "TEXT", "NOT NULL"},
    };

    private final String[][] accountColumns = {
        {"mail_address", "TEXT", "NOT NULL"},
        {"user_seq", "INTEGER", "NOT NULL"},
    };

    /**
     * Keyed by user_seq, group_user_seq and target_table together, giving one row per combination.
     */
    private final String[][] lastUpdateColumns = {
        {"user_seq", "INTEGER", "NOT NULL"},
        {"group_user_seq", "INTEGER", "NOT NULL"},
        {"target_table", "TEXT", "NOT NULL"},
        {"last_upd_date", "TEXT", "NOT NULL"},
        {"server_synchronize_date", "TEXT"},
        {"upd_date", "LONG"},
    };

    /**
     * Declaring _id as INTEGER with PRIMARY KEY(_id) makes it the rowid alias. An insert without
     * _id gets a new value, which CourseDao stores as the procedure's level.
     */
    private final String[][] courseColumns = {
        {"_id", "INTEGER", "NOT NULL"},
        {"course_seq", "INTEGER", "NOT NULL"},
        {"course_name", "TEXT"},
        {"measurer_id", "INTEGER", "NOT NULL"},
        {"send_flg", "INTEGER", "NOT NULL"},
        {"user_seq", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
        {"delete_flg", "INTEGER", "NOT NULL"},
        {"display_name", "TEXT"},
        {"admin_flg", "INTEGER", "NOT NULL"},
    };

    /**
     * The three-column key lets several step rows share one course_rowid while differing in
     * course_index.
     */
    private final String[][] testCourseColumns = {
        {"course_master_seq", "INTEGER", "NOT NULL"},
        {"course_rowid", "INTEGER", "NOT NULL"},
        {"server_id", "INTEGER", "NOT NULL"},
        {"course_index", "INTEGER", "NOT NULL"},
        {"upd_date", "LONG", "NOT NULL"},
    };

    /**
     * Example: table "t", columns {{"a", "INTEGER"}, {"b", "TEXT", "NOT NULL"}} and key {"a"} give
     * "CREATE TABLE IF NOT EXISTS t(a INTEGER,b TEXT NOT NULL,PRIMARY KEY(a));". A null key list
     * leaves out the PRIMARY KEY clause. Because of IF NOT EXISTS, changing a column array does
     * not alter a table that already exists.
     */
    private String createTableSql(String tableName, String[][] columns, String[] constraints) {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName;
        sql += "(";
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql += ",";
            }
            sql += TextUtils.join(" ", columns[i]);
        }
        if (constraints != null) {
            sql += ",";
            sql += "PRIMARY KEY(" + TextUtils.join(",", constraints) + ")";
        }
        sql += ");";
        return sql;
    }

    public static DbSchema getInstance() {
        if (null == instance) {
            instance = new DbSchema();
        }
        return instance;
    }

    /**
     * where and orderBy are pasted in verbatim. Example: ("t_info", "lang_kbn=1", "info_seq")
     * gives "SELECT * FROM t_info  WHERE lang_kbn=1 ORDER BY info_seq". Null or empty skips its
     * clause.
     */
    public String buildSelect(String tableName, String where, String orderBy) {
        String query = "SELECT * FROM " + tableName + " ";
        if (!TextUtils.isEmpty(where)) {
            query += " WHERE " + where + " ";
        }
        if (!TextUtils.isEmpty(orderBy)) {
            query += "ORDER BY " + orderBy;
        }
        return query;
    }
    
    /**
     * These methods only return DDL text and do not run it.
     */
    public String userQuery() {
        String[] constraints = {"user_seq"};
        return createTableSql("m_user", userColumns, constraints);
    }

    public String measurerQuery() {
        return createTableSql("m_measurer", measurerColumns, null);
    }

    public String pointQuery() {
        return createTableSql("m_point", pointColumns, null);
    }

    public String measureDataQuery() {
        return createTableSql("t_measure_data", measureDataColumns, null);
    }

    public String infoQuery() {
        String[] constraints = {"info_seq", "lang_kbn"};
        return createTableSql("t_info", infoColumns, constraints);
    }

    public String groupUserQuery() {
        String[] constraints = {"login_user_seq", "user_seq"};
        return createTableSql("m_group_user", groupUserColumns, constraints);
    }
    
    public String measurerUserQuery() {
        String[] constraints = {"user_seq"};
        return createTableSql("m_measurer_user", measurerUserColumns, constraints);
    }

    public String accountQuery() {
        String[] constraints = {"mail_address"};
        return createTableSql("t_account", accountColumns, constraints);
    }
    
    public String lastUpdateQuery() {
        String[] constraints = {"user_seq", "group_user_seq", "target_table"};
        return createTableSql("t_last_update", lastUpdateColumns, constraints);
    }

    public String courseQuery() {
        String[] constraints = {"_id"};
        return createTableSql("m_test_course", courseColumns, constraints);
    }
    
    public String testCourseQuery() {
        // The key list order fixes the column order of the primary key's index.
        String[] constraints = {"course_rowid", "course_master_seq", "course_index"};
        return createTableSql("t_test_course", testCourseColumns, constraints);
    }
}
