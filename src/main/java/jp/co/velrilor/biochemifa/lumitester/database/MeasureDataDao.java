/*
 * Moves measurement records between t_measure_data and Result objects. Loading builds a SELECT
 * through DbSchema and copies each row's columns into a new Result; updating writes every field
 * back to the row whose _id equals the Result's index. Inserts are batched: addPending queues
 * Results in pendingMeasures, flushPending inserts the whole queue inside one beginBatch/endBatch
 * pair and writes each generated id back into the queued object, and clearPending empties the
 * queue, which flushPending itself leaves intact. beginTransaction and endTransaction let a caller
 * bracket several calls.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * 測定データテーブルのDB操作クラス
 * 保存、取得、更新を行う
 */
public class MeasureDataDao {

    /**
     * Schema singleton, used only to build the SELECT in loadMeasureData.
     */
    private DbSchema sqlBuilder;

    private Context context;
    /**
     * Results queued by addPending; entries stay across flushPending until clearPending is called,
     * so a second flush without clearing inserts them again.
     */
    private ArrayList<Result> pendingMeasures;

    public MeasureDataDao(Context context) {
        pendingMeasures = new ArrayList<Result>();
        this.context    = context;
        this.sqlBuilder = DbSchema.getInstance();
    }

    /**
     * 測定データテーブルから条件に合うレコードを読み込む
     * @return ArrayList<Result>
     */
    public ArrayList<Result> loadMeasureData(String selection, String orderBy) {

        ArrayList<Result> results = new ArrayList<Result>();

        String sql = sqlBuilder.buildSelect("t_measure_data", selection, orderBy);
        // The query runs with no begin/end pair around it; a caller may bracket it with
        // beginTransaction and endTransaction.
        ArrayList<HashMap<String, String>> rows = DatabaseHelper.getInstance(context).query(sql);

        if (rows != null) {
            for (HashMap<String, String> values : rows) {
                Result result = new Result();
                // These required columns are parsed directly: Integer.parseInt throws
                // NumberFormatException on a null or non-numeric value and Float.parseFloat throws
                // NullPointerException on null, either one aborting the whole load.
                result.setIndex(Integer.parseInt(values.get("_id")));
                result.setSequence(Integer.parseInt(values.get("server_id")));
                result.setRank(Integer.parseInt(values.get("user_seq")));
                // measure_date and upd_date go through DatabaseHelper.parseDate, so their stored
                // format must match what putValue writes.
                result.setStartedAt(DatabaseHelper.getInstance(context).parseDate(values.get("measure_date")));
                result.setName(values.get("measure_set"));
                result.setCode(values.get("measure_point"));
                // value, ref_value1, ref_value2, temperature and span_calibration_value are
                // floats; a blank string throws NumberFormatException.
                result.setRatio(Float.parseFloat(values.get("value")));
                result.setLabel(values.get("photo"));
                result.setDescription(values.get("result"));
                result.setMinValue(Float.parseFloat(values.get("ref_value1")));
                result.setMaxValue(Float.parseFloat(values.get("ref_value2")));
                result.setDisplayName(values.get("measurer"));
                result.setReference(values.get("serial_no"));
                result.setReferenceRange(values.get("measure_time_zone_filed"));
                result.setPriority(Integer.parseInt(values.get("state_flg")));
                result.setWeight(Float.parseFloat(values.get("temperature")));
                result.setLevel(Integer.parseInt(values.get("zero_calibration_value")));
                result.setThreshold(Float.parseFloat(values.get("span_calibration_value")));
                result.setLimit(Integer.parseInt(values.get("data_save_num")));
                result.setTag(values.get("main_fw_ver"));
                result.setSubtitle(values.get("ble_fw_ver"));
                result.setRevision(Integer.parseInt(values.get("parameter_ver")));
                // insert_date is kept as the stored string, not parsed into a date.
                result.setCategory(values.get("insert_date"));
                result.setGroup(values.get("os_ver"));
                result.setRemarks(values.get("device_name"));
                result.setUnitName(values.get("imei"));
                result.setUnitSymbol(values.get("app_ver"));
                result.setDecimals(Integer.parseInt(values.get("measure_mode")));
                result.setComment(values.get("biko"));
                // del_flg must fit a byte, -128 to 127; a wider value throws
                // NumberFormatException.
                result.setFlags(Byte.parseByte(values.get("del_flg")));
                result.setMeasuredAt(DatabaseHelper.getInstance(context).parseDate(values.get("upd_date")));

                // The columns from here on may be empty: TextUtils.isEmpty is true for both null
                // and "", and then the setter is skipped, so the Result keeps that field's initial
                // value. For example, a row with measure_no null never calls setSampleCount.
                String measureNo = values.get("measure_no");
                if (!TextUtils.isEmpty(measureNo)) {
                    result.setSampleCount(Integer.parseInt(measureNo));
                }

                String pointId = values.get("point_id");
                if (!TextUtils.isEmpty(pointId)) {
                    result.setWellCount(Integer.parseInt(pointId));
                }

                String courseSeq = values.get("course_seq");
                if (!TextUtils.isEmpty(courseSeq)) {
                    result.setCycle(Integer.parseInt(courseSeq));
                }

                String stepNo = values.get("step_no");
                if (!TextUtils.isEmpty(stepNo)) {
                    result.setChannel(Integer.parseInt(stepNo));
                }

                String pointRowId = values.get("point_row_id");
                if (!TextUtils.isEmpty(pointRowId)) {
                    result.setMode(Integer.parseInt(pointRowId));
                }

                // course_name is copied as-is, so it can be null.
                result.setOperator(values.get("course_name"));

                String stateFlg2 = values.get("state_flg2");
                if (!TextUtils.isEmpty(stateFlg2)) {
                    result.setStatus(Integer.parseInt(stateFlg2));
                }

                results.add(result);
            }
        }

        return results;
    }

    /**
     * 測定データテーブルに対してトランザクション開始
     */
    public void beginTransaction() {
        // Caller-managed bracket; pair each call with endTransaction.
        DatabaseHelper.getInstance(context).beginTransaction();
    }

    /**
     * まとめて測定データテーブルに追加するレコードを保持する
     * @param result
     */
    public void addPending(Result result) {
        // Only queues the reference; nothing is written until flushPending, which sets the
        // generated id on this same object, so the caller's reference sees it.
        pendingMeasures.add(result);
    }

    /**
     * 条件に合うレコードを削除する
     */
    public boolean deleteWhere(String where) {
        // where goes straight into the delete as SQL text with no bound arguments.
        return DatabaseHelper.getInstance(context).deleteRows("t_measure_data", where, null);
    }

    /**
     * 測定データテーブルのレコードを更新する
     * 更新するレコードは項目(_id)に対応
     * @param result
     */
    public Result updateMeasureData(Result result) {

        ContentValues values = new ContentValues();

        // A zero sequence leaves server_id out of the values, so the update does not set that
        // column.
        if (result.getSequence() != 0) {
            DatabaseHelper.getInstance(context).putValue(values, "server_id", result.getSequence());
        }

        DatabaseHelper.getInstance(context).putValue(values, "user_seq", result.getRank());
        DatabaseHelper.getInstance(context).putValue(values, "measure_date", result.getStartedAt());
        values.put("measure_set", result.getName());
        values.put("measure_point", result.getCode());
        DatabaseHelper.getInstance(context).putValue(values, "value", result.getRatio());
        values.put("photo", result.getLabel());
        values.put("result", result.getDescription());
        DatabaseHelper.getInstance(context).putValue(values, "ref_value1", result.getMinValue());
        DatabaseHelper.getInstance(context).putValue(values, "ref_value2", result.getMaxValue());
        values.put("measurer", result.getDisplayName());
        values.put("serial_no", result.getReference());
        values.put("measure_time_zone_filed", result.getReferenceRange());
        DatabaseHelper.getInstance(context).putValue(values, "state_flg", result.getPriority());
        DatabaseHelper.getInstance(context).putValue(values, "temperature", result.getWeight());
        DatabaseHelper.getInstance(context).putValue(values, "zero_calibration_value", result.getLevel());
        DatabaseHelper.getInstance(context).putValue(values, "span_calibration_value", result.getThreshold());
        DatabaseHelper.getInstance(context).putValue(values, "data_save_num", result.getLimit());
        values.put("main_fw_ver", result.getTag());
        values.put("ble_fw_ver", result.getSubtitle());
        DatabaseHelper.getInstance(context).putValue(values, "parameter_ver", result.getRevision());
        values.put("insert_date", result.getCategory());
        values.put("os_ver", result.getGroup());
        values.put("device_name", result.getRemarks());
        values.put("imei", result.getUnitName());
        values.put("app_ver", result.getUnitSymbol());
        DatabaseHelper.getInstance(context).putValue(values, "measure_mode", result.getDecimals());
        values.put("biko", result.getComment());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", result.getFlags());
        // A null measured-at time is replaced by the current time, so upd_date is always supplied.
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", result.getMeasuredAt() == null ? DateUtils.now() : result.getMeasuredAt());
        // The optional columns are written unconditionally, so a Result whose measure_no was empty
        // on load writes back whatever getSampleCount now holds.
        DatabaseHelper.getInstance(context).putValue(values, "measure_no", result.getSampleCount());
        DatabaseHelper.getInstance(context).putValue(values, "point_id", result.getWellCount());
        DatabaseHelper.getInstance(context).putValue(values, "course_seq", result.getCycle());
        DatabaseHelper.getInstance(context).putValue(values, "step_no", result.getChannel());
        DatabaseHelper.getInstance(context).putValue(values, "point_row_id", result.getMode());
        values.put("course_name", result.getOperator());
        DatabaseHelper.getInstance(context).putValue(values, "state_flg2", result.getStatus());

        DatabaseHelper.getInstance(context).beginTransaction();
        // Only the row whose _id equals getIndex is changed; the index travels as a bound
        // argument, e.g. index 12 gives {"12"}.
        DatabaseHelper.getInstance(context).update("t_measure_data", values, "_id=?", new String[]{String.format("%d", result.getIndex())});
        DatabaseHelper.getInstance(context).endTransaction();

        // Returns the same object; the update's outcome is not checked or reflected in it.
        return result;
    }

    /**
     * 測定データテーブルに対してトランザクション終了
     */
    public void endTransaction() {
        DatabaseHelper.getInstance(context).endTransaction();
    }

    /**
     * Empties the queue; call after flushPending so its entries are not inserted twice.
     */
    public void clearPending() {
        pendingMeasures.clear();
    }

    /**
     * 保持しているレコードを一括で追加し、採番されたIDを設定する
     */
    public ArrayList<Result> flushPending() {
        // All queued inserts run inside one batch opened here and closed by endBatch below.
        DatabaseHelper.getInstance(context).beginBatch();

        // The loop walks pendingMeasures in queue order; an empty queue still opens, marks and
        // closes the batch.
        for (int j = 0; j < pendingMeasures.size(); j++) {
            Result result = pendingMeasures.get(j);
            ContentValues values = new ContentValues();

            // Same rule as in updateMeasureData: a zero sequence omits server_id from the insert.
            if (result.getSequence() != 0) {
                DatabaseHelper.getInstance(context).putValue(values, "server_id", result.getSequence());
            }

            DatabaseHelper.getInstance(context).putValue(values, "user_seq", result.getRank());
            DatabaseHelper.getInstance(context).putValue(values, "measure_date", result.getStartedAt());
            values.put("measure_set", result.getName());
            values.put("measure_point", result.getCode());
            DatabaseHelper.getInstance(context).putValue(values, "value", result.getRatio());
            values.put("photo", result.getLabel());
            values.put("result", result.getDescription());
            DatabaseHelper.getInstance(context).putValue(values, "ref_value1", result.getMinValue());
            DatabaseHelper.getInstance(context).putValue(values, "ref_value2", result.getMaxValue());
            values.put("measurer", result.getDisplayName());
            values.put("serial_no", result.getReference());
            values.put("measure_time_zone_filed", result.getReferenceRange());
            DatabaseHelper.getInstance(context).putValue(values, "state_flg", result.getPriority());
            DatabaseHelper.getInstance(context).putValue(values, "temperature", result.getWeight());
            DatabaseHelper.getInstance(context).putValue(values, "zero_calibration_value", result.getLevel());
            DatabaseHelper.getInstance(context).putValue(values, "span_calibration_value", result.getThreshold());
            DatabaseHelper.getInstance(context).putValue(values, "data_save_num", result.getLimit());
            values.put("main_fw_ver", result.getTag());
            values.put("ble_fw_ver", result.getSubtitle());
            DatabaseHelper.getInstance(context).putValue(values, "parameter_ver", result.getRevision());
            values.put("insert_date", result.getCategory());
            values.put("os_ver", result.getGroup());
            values.put("device_name", result.getRemarks());
            values.put("imei", result.getUnitName());
            values.put("app_ver", result.getUnitSymbol());
            DatabaseHelper.getInstance(context).putValue(values, "measure_mode", result.getDecimals());
            values.put("biko", result.getComment());
            DatabaseHelper.getInstance(context).putValue(values, "del_flg", result.getFlags());
            // Each column mapping here must match updateMeasureData and loadMeasureData so an
            // inserted row reads back into the same Result fields.
            DatabaseHelper.getInstance(context).putValue(values, "upd_date", result.getMeasuredAt() == null ? DateUtils.now() : result.getMeasuredAt());

            DatabaseHelper.getInstance(context).putValue(values, "measure_no", result.getSampleCount());
            DatabaseHelper.getInstance(context).putValue(values, "point_id", result.getWellCount());
            DatabaseHelper.getInstance(context).putValue(values, "course_seq", result.getCycle());
            DatabaseHelper.getInstance(context).putValue(values, "step_no", result.getChannel());
            DatabaseHelper.getInstance(context).putValue(values, "point_row_id", result.getMode());
            values.put("course_name", result.getOperator());
            DatabaseHelper.getInstance(context).putValue(values, "state_flg2", result.getStatus());

            // Any nonzero id, negative ones included, is narrowed to int and stored as the
            // Result's index; e.g. insert returning 57 sets index 57, while 0 leaves the index
            // unchanged.
            long insertId = DatabaseHelper.getInstance(context).insert("t_measure_data", values);
            if (insertId != 0) {
                result.setIndex((int)insertId);
            }
        }

        // Reached only if every insert in the loop returned without throwing.
        DatabaseHelper.getInstance(context).setTransactionSuccessful();
        DatabaseHelper.getInstance(context).endBatch();
        // Returns the live queue, not a copy, now carrying the assigned indexes.
        return pendingMeasures;
    }
}
