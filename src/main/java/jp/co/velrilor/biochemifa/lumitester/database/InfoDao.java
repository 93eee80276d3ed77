/*
 * Maps rows of t_info to SampleRecord objects and back. loadInfos runs a select built from caller
 * SQL fragments and converts each row: numbers are parsed, the nullable period dates become a Date
 * or null, and upd_date is always converted. insert and update build the same ContentValues from a
 * record. update finds its row by the table's composite key, info_seq and lang_kbn, taken from the
 * record's status and mode. All access goes through the DatabaseHelper singleton between
 * beginTransaction and endTransaction.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class InfoDao {

    private Context context;
    private DbSchema schema;

    public InfoDao(Context cx) {
        this.context = cx;
        this.schema = DbSchema.getInstance();
    }

    /**
     * condition and order go into buildSelect verbatim. A null result gives an empty list.
     */
    public ArrayList<SampleRecord> loadInfos(String condition, String order) {
        ArrayList<SampleRecord> infos = new ArrayList<SampleRecord>();
       
        String query = schema.buildSelect("t_info", condition, order);

        DatabaseHelper.getInstance(context).beginTransaction();
        ArrayList<HashMap<String, String>> records = DatabaseHelper.getInstance(context).query(query);
        DatabaseHelper.getInstance(context).endTransaction();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                SampleRecord info = new SampleRecord();
                // These four columns are NOT NULL in DbSchema.infoColumns, so parseInt gets a
                // value. Status and mode hold the table key that update searches by.
                info.setStatus(Integer.parseInt(records.get(i).get("info_seq")));
                info.setMode(Integer.parseInt(records.get(i).get("lang_kbn")));
                info.setPointCount(Integer.parseInt(records.get(i).get("read_flg")));
                info.setRetryCount(Integer.parseInt(records.get(i).get("del_flg")));
                // info_start_date and info_end_date are nullable LONG columns. A null value is
                // kept as a null date.
                info.setCreatedAt(records.get(i).get("info_start_date") == null ? null : DateUtils.toDate(Long.parseLong(records.get(i).get("info_start_date"))));
                info.setUpdatedAt(records.get(i).get("info_end_date") == null ? null : DateUtils.toDate(Long.parseLong(records.get(i).get("info_end_date"))));

                // Each text and photo column maps to one string property. insert and update write
                // the same pairs, so all three mappings must change together.
                info.setReagentName(records.get(i).get("title"));
                info.setReagentLot(records.get(i).get("text1"));
                info.setSampleId(records.get(i).get("photo1"));
                info.setComment(records.get(i).get("text2"));
                info.setUnit(records.get(i).get("photo2"));
                info.setResultFlag(records.get(i).get("text3"));
                info.setLimitLow(records.get(i).get("photo3"));
                info.setLightValue(records.get(i).get("text4"));
                info.setBlankValue(records.get(i).get("photo4"));
                info.setDilution(records.get(i).get("text5"));
                info.setCheckNote(records.get(i).get("photo5"));
                // upd_date and the period dates are written by putValue as epoch milliseconds, so
                // toDate reads them back. Each read conversion must match its write
                // helper.
                info.setFinishedAt(DateUtils.toDate(Long.parseLong(records.get(i).get("upd_date"))));
                // The url and link_character columns map to string properties in pairs, mirrored
                // in insert and update.
                info.setOperatorNote(records.get(i).get("url1"));
                info.setDeviceSerial(records.get(i).get("link_character1"));
                info.setFirmware(records.get(i).get("url2"));
                info.setSiteName(records.get(i).get("link_character2"));
                info.setRegionName(records.get(i).get("url3"));
                info.setAreaName(records.get(i).get("link_character3"));
                info.setPartNo(records.get(i).get("url4"));
                info.setInspector(records.get(i).get("link_character4"));
                info.setRemark(records.get(i).get("url5"));
                info.setApprover(records.get(i).get("link_character5"));

                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Returns the given record unchanged. The new row's id is not read back, because rows are
     * found by info_seq and lang_kbn instead.
     */
    public SampleRecord insert(SampleRecord info) {

        ContentValues values = new ContentValues();
        values.put("title", info.getReagentName());
        values.put("text1", info.getReagentLot());
        values.put("photo1", info.getSampleId());
        values.put("text2", info.getComment());
        values.put("photo2", info.getUnit());
        values.put("text3", info.getResultFlag());
        values.put("photo3", info.getLimitLow());
        values.put("text4", info.getLightValue());
        values.put("photo4", info.getBlankValue());
        values.put("text5", info.getDilution());
        values.put("photo5", info.getCheckNote());
        values.put("text5", info.getDilution());
        values.put("photo5", info.getCheckNote());
        // Numbers and Dates go through putValue, and strings through ContentValues.put.
        DatabaseHelper.getInstance(context).putValue(values, "info_seq", info.getStatus());
        DatabaseHelper.getInstance(context).putValue(values, "lang_kbn", info.getMode());
        DatabaseHelper.getInstance(context).putValue(values, "read_flg", info.getPointCount());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", info.getRetryCount());
        DatabaseHelper.getInstance(context).putValue(values, "info_start_date", info.getCreatedAt());
        DatabaseHelper.getInstance(context).putValue(values, "info_end_date", info.getUpdatedAt());
        // upd_date is declared NOT NULL with no default, so finishedAt needs a value for the
        // insert to succeed.
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", info.getFinishedAt());
        values.put("url1", info.getOperatorNote());
        values.put("link_character1", info.getDeviceSerial());
        values.put("url2", info.getFirmware());
        values.put("link_character2", info.getSiteName());
        values.put("url3", info.getRegionName());
        values.put("link_character3", info.getAreaName());
        values.put("url4", info.getPartNo());
        values.put("link_character4", info.getInspector());
        values.put("url5", info.getRemark());
        values.put("link_character5", info.getApprover());

        DatabaseHelper.getInstance(context).beginTransaction();
        DatabaseHelper.getInstance(context).insert("t_info", values);
        DatabaseHelper.getInstance(context).endTransaction();

        return info;
    }

    /**
     * Writes every column, including the two key columns, which are set to the values already in
     * the WHERE condition.
     */
    public SampleRecord update(SampleRecord info) {

        ContentValues values = new ContentValues();
        values.put("title", info.getReagentName());
        values.put("text1", info.getReagentLot());
        values.put("photo1", info.getSampleId());
        values.put("text2", info.getComment());
        values.put("photo2", info.getUnit());
        values.put("text3", info.getResultFlag());
        values.put("photo3", info.getLimitLow());
        values.put("text4", info.getLightValue());
        values.put("photo4", info.getBlankValue());
        values.put("text5", info.getDilution());
        values.put("photo5", info.getCheckNote());
        values.put("text5", info.getDilution());
        values.put("photo5", info.getCheckNote());
        DatabaseHelper.getInstance(context).putValue(values, "info_seq", info.getStatus());
        DatabaseHelper.getInstance(context).putValue(values, "lang_kbn", info.getMode());
        DatabaseHelper.getInstance(context).putValue(values, "read_flg", info.getPointCount());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", info.getRetryCount());
        DatabaseHelper.getInstance(context).putValue(values, "info_start_date", info.getCreatedAt());
        DatabaseHelper.getInstance(context).putValue(values, "info_end_date", info.getUpdatedAt());
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", info.getFinishedAt());
        values.put("url1", info.getOperatorNote());
        values.put("link_character1", info.getDeviceSerial());
        values.put("url2", info.getFirmware());
        values.put("link_character2", info.getSiteName());
        values.put("url3", info.getRegionName());
        values.put("link_character3", info.getAreaName());
        values.put("url4", info.getPartNo());
        values.put("link_character4", info.getInspector());
        values.put("url5", info.getRemark());
        values.put("link_character5", info.getApprover());

        ArrayList<String> conditions = new ArrayList<String>();
        // Example: status 5 and mode 1 target the row with info_seq 5 and lang_kbn 1. Unlike
        // CourseDao.update, this method never falls back to an insert when no row matches.
        conditions.add(SqlFilters.equalInt("info_seq", info.getStatus()));
        conditions.add(SqlFilters.equalInt("lang_kbn", info.getMode()));
        String condition = SqlFilters.joinAnd(conditions);

        DatabaseHelper.getInstance(context).beginTransaction();
        // No selection arguments are passed, so the condition must carry its own values.
        DatabaseHelper.getInstance(context).update("t_info", values, condition, new String[0]);
        DatabaseHelper.getInstance(context).endTransaction();

        return info;
    }
}
