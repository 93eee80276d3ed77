/*
 * Reads and writes test courses, each stored as one header row in m_test_course plus ordered step
 * rows in t_test_course, and converts them to and from Procedure objects with ProcedureStep lists.
 * loadCourses selects the headers using caller-supplied SQL fragments, then runs a second select
 * per header to fetch its steps. insert and update write the header first, because the step rows
 * store the header's row id (kept in the procedure's level) as course_rowid; update also deletes
 * the old steps before writing them again. Steps are written only when the procedure's flag is 0,
 * so a flagged procedure has no step rows after update. Every database call goes through the
 * DatabaseHelper singleton between beginTransaction and endTransaction.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class CourseDao {

    private Context context;
    private DbSchema schema;

    public CourseDao(Context cx) {
        this.context = cx;
        this.schema = DbSchema.getInstance();
    }

    /**
     * condition and order go unchanged into buildSelect, so they must be ready SQL fragments, and
     * null or empty skips that clause. A null header result gives an empty list. Both parameters
     * are reassigned below for the step query, after the header query has already been built.
     */
    public ArrayList<Procedure> loadCourses(String condition, String order) {

        ArrayList<Procedure> procedures = new ArrayList<Procedure>();
        String query = schema.buildSelect("m_test_course", condition, order);

        DatabaseHelper.getInstance(context).beginTransaction();
        ArrayList<HashMap<String, String>> procedureHistory = DatabaseHelper.getInstance(context).query(query);
        DatabaseHelper.getInstance(context).endTransaction();

        if (procedureHistory != null) {
            for (int i = 0; i < procedureHistory.size(); i++) {

                Procedure procedure = new Procedure();
                // Every column parsed as a number here is NOT NULL in DbSchema.courseColumns. The
                // column-to-property pairs (send_flg to version, measurer_id to count, user_seq to
                // time limit, _id to level and so on) must match the pairs that insert and update
                // write.
                procedure.setNumber(Integer.parseInt(procedureHistory.get(i).get("course_seq")));
                procedure.setVersion(Byte.parseByte(procedureHistory.get(i).get("send_flg")));
                procedure.setFlag(Byte.parseByte(procedureHistory.get(i).get("delete_flg")));
                procedure.setTitle(procedureHistory.get(i).get("course_name"));
                procedure.setCount(Integer.parseInt(procedureHistory.get(i).get("measurer_id")));
                procedure.setTimeLimit(Integer.parseInt(procedureHistory.get(i).get("user_seq")));
                procedure.setNote(procedureHistory.get(i).get("display_name"));
                procedure.setLevel(Integer.parseInt(procedureHistory.get(i).get("_id")));
                procedure.setMode(Byte.parseByte(procedureHistory.get(i).get("admin_flg")));
                // upd_date is written by putValue with a Date in insert and update, so parseDate
                // has to accept that stored form.
                procedure.setStartedAt(DatabaseHelper.getInstance(context).parseDate(procedureHistory.get(i).get("upd_date")));

                DatabaseHelper.getInstance(context).beginTransaction();
                // A course with a nonzero course_seq finds its steps by course_master_seq, and
                // otherwise by course_rowid, which holds the local _id. Example: number 12 selects
                // steps where course_master_seq is 12; number 0 with level 7 selects steps where
                // course_rowid is 7.
                String fieldName = (procedure.getNumber() != 0) ? "course_master_seq" : "course_rowid";
                int id = (procedure.getNumber() != 0) ? procedure.getNumber() : procedure.getLevel();
                condition = SqlFilters.equalInt(fieldName, id);
                // insert and update set course_index to each step's 0-based list position, so
                // sorting on it puts the steps back in list order.
                order = DateQuery.orderBy("course_index", true);
                query = schema.buildSelect("t_test_course", condition, order);
                ArrayList<HashMap<String, String>> p = DatabaseHelper.getInstance(context).query(query);
                DatabaseHelper.getInstance(context).endTransaction();

                ArrayList<ProcedureStep> steps = new ArrayList<ProcedureStep>();

                for (int j = 0; j < p.size(); j++) {
                    ProcedureStep step = new ProcedureStep();
                    // server_id is read back as volume, but duration comes from course_index,
                    // which the writers fill with the position. A loaded step's duration is
                    // therefore 0, 1, 2 and so on, not a value saved from the step.
                    step.setVolume(Integer.parseInt(p.get(j).get("server_id")));
                    step.setDuration(Integer.parseInt(p.get(j).get("course_index")));
                    steps.add(step);
                }
                // ArrayList.clone is shallow, so the procedure gets its own list holding the same
                // ProcedureStep objects.
                procedure.setSteps((ArrayList<ProcedureStep>) steps.clone());

                procedures.add(procedure);
            }
        }
        return procedures;
    }

    /**
     * Mutates and returns the given procedure, setting its level to the new header row id so that
     * the step rows and later updates can refer to it.
     */
    public Procedure insert(Procedure procedure) {

        // 挿入レコードのセット
        ContentValues values = new ContentValues();
        values.put("course_name", procedure.getTitle());

        // This timestamp goes on every step row even when startedAt supplies the header's
        // upd_date.
        Date updatedAt = DateUtils.now();
        if (procedure.getStartedAt() == null) {
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", updatedAt);
        } else {
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", procedure.getStartedAt());
        }

        // _id is not put, and m_test_course declares _id INTEGER with PRIMARY KEY(_id), which
        // makes it SQLite's rowid alias. The database therefore assigns it, and the id returned by
        // insert equals _id.
        DatabaseHelper.getInstance(context).putValue(values, "course_seq", procedure.getNumber());
        DatabaseHelper.getInstance(context).putValue(values, "measurer_id", procedure.getCount());
        // The byte getters are widened to Integer so putValue stores them as integers, matching
        // the Byte.parseByte reads in loadCourses.
        DatabaseHelper.getInstance(context).putValue(values, "send_flg", Integer.valueOf(procedure.getVersion()));
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", procedure.getTimeLimit());
        DatabaseHelper.getInstance(context).putValue(values, "delete_flg", Integer.valueOf(procedure.getFlag()));
        DatabaseHelper.getInstance(context).putValue(values, "admin_flg", Integer.valueOf(procedure.getMode()));
        values.put("display_name", procedure.getNote());

        //m_test_courseへ挿入
        DatabaseHelper.getInstance(context).beginTransaction();
        // insertしてそのrowidを取得
        long rowid = DatabaseHelper.getInstance(context).insert("m_test_course", values);
        // level takes the new row id only when it is nonzero, and the step rows below use level as
        // course_rowid.
        if (rowid != 0) {
            procedure.setLevel((int) rowid);
        }
        DatabaseHelper.getInstance(context).endTransaction();

        //論理削除の場合はt_test_courseへのinsertは行わない
        if (procedure.getFlag() == 0) {
            //t_test_courseへ挿入
            DatabaseHelper.getInstance(context).beginTransaction();
            // Writes one row per step with course_index set to its position. Example: three steps
            // under level 7 give rows (7, 0), (7, 1) and (7, 2), which stay distinct under the
            // composite primary key.
            for (int i = 0; i < procedure.getSteps().size(); i++) {

                ContentValues values_course = new ContentValues();
                // course_master_seq takes number and may be 0. loadCourses then finds these rows
                // by course_rowid instead.
                values_course.put("course_master_seq", procedure.getNumber());
                DatabaseHelper.getInstance(context).putValue(values_course, "upd_date", updatedAt);
                values_course.put("course_index", i);
                values_course.put("server_id", procedure.getSteps().get(i).getVolume());
                values_course.put("course_rowid", procedure.getLevel());

                DatabaseHelper.getInstance(context).insert("t_test_course", values_course);
            }
            DatabaseHelper.getInstance(context).endTransaction();
        }
        return procedure;
    }

    /**
     * Writes the same header columns as insert. A nonzero level updates the row whose _id equals
     * level, and a zero level inserts a new row and takes its id. After that the step rows are
     * replaced in full. Returns the given, mutated procedure.
     */
    public Procedure update(Procedure procedure) {
        ContentValues values = new ContentValues();
        Date updatedAt = DateUtils.now();

        values.put("course_name", procedure.getTitle());

        if (procedure.getStartedAt() == null) {
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", updatedAt);
        } else {
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", procedure.getStartedAt());
        }

        values.put("display_name", procedure.getNote());
        DatabaseHelper.getInstance(context).putValue(values, "course_seq", procedure.getNumber());
        DatabaseHelper.getInstance(context).putValue(values, "measurer_id", procedure.getCount());
        DatabaseHelper.getInstance(context).putValue(values, "send_flg", Integer.valueOf(procedure.getVersion()));
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", procedure.getTimeLimit());
        DatabaseHelper.getInstance(context).putValue(values, "delete_flg", Integer.valueOf(procedure.getFlag()));
        DatabaseHelper.getInstance(context).putValue(values, "admin_flg", Integer.valueOf(procedure.getMode()));

        // m_test_courseを更新、未登録なら挿入
        procedure.getLevel();
        if (procedure.getLevel() != 0) {
            DatabaseHelper.getInstance(context).beginTransaction();
            // level is passed as a bound argument for the _id=? placeholder.
            DatabaseHelper.getInstance(context).update("m_test_course", values, "_id=?", new String[]{
                String.format("%d", procedure.getLevel())});
        } else {
            DatabaseHelper.getInstance(context).beginTransaction();
            long ret = DatabaseHelper.getInstance(context).insert("m_test_course", values);
            if (ret != 0) {
                procedure.setLevel((int) ret);
            }
        }
        // Ends the transaction begun in whichever branch ran.
        DatabaseHelper.getInstance(context).endTransaction();
        
        // t_test_courseからデータをいったん削除
        ArrayList<String> conditions = new ArrayList<String>();
        // Deletes by course_rowid only, so every step row tied to this header goes, whatever its
        // course_master_seq. Example: level 7 removes rows where course_rowid=7.
        conditions.add("course_rowid=" + procedure.getLevel());
        String cond = SqlFilters.joinAnd(conditions);
        
        DatabaseHelper.getInstance(context).beginTransaction();
        // Without this delete, writing the steps again would collide on the (course_rowid,
        // course_master_seq, course_index) primary key, and rows past the end of a shorter list
        // would remain.
        DatabaseHelper.getInstance(context).deleteRows("t_test_course", cond, null);
        DatabaseHelper.getInstance(context).endTransaction();

        //論理削除の場合はt_test_courseへのinsertは行わない
        if (procedure.getFlag() == 0) {
            // t_test_courseへの挿入を行う
            DatabaseHelper.getInstance(context).beginTransaction();
            // Must build the same step rows as the loop in insert, so a change to one loop needs
            // the same change in the other.
            for (int i = 0; i < procedure.getSteps().size(); i++) {

                ContentValues values_course = new ContentValues();

                values_course.put("course_master_seq", procedure.getNumber());
                DatabaseHelper.getInstance(context).putValue(values_course, "upd_date", updatedAt);
                values_course.put("course_index", i);
                values_course.put("server_id", procedure.getSteps().get(i).getVolume());
                values_course.put("course_rowid", procedure.getLevel());
                DatabaseHelper.getInstance(context).insert("t_test_course", values_course);
            }
            DatabaseHelper.getInstance(context).endTransaction();
        }
        return procedure;
    }
}
