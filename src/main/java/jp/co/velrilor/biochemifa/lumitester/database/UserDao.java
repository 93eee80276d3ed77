/*
 * Reads, inserts and updates rows of the m_user table, mapping its columns to ResultRecord fields
 * with generic names. findUser builds the SELECT through DbSchema and turns the first row returned
 * into a record. saveUser and updateUser write the same set of columns; the update is keyed by
 * user_seq and can leave upd_date unchanged. Each database call goes through the DatabaseHelper
 * singleton for the stored context, wrapped in beginTransaction and endTransaction.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class UserDao {
    private Context context;
    /**
     * A shared schema singleton, used here only to build the SELECT text.
     */
    private DbSchema prefs = DbSchema.getInstance();

    /**
     * filter is the condition handed to buildSelect. Returns null when the helper is unavailable
     * or no row matches; when several rows match, only the first is used.
     */
    public ResultRecord findUser(String filter) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        ResultRecord rec = null;

        DatabaseHelper helper = DatabaseHelper.getInstance(this.context);
        if (helper == null) {
            return null;
        }

        String sql = prefs.buildSelect("m_user", filter, null);
        DatabaseHelper.getInstance(this.context).beginTransaction();
        rows = helper.query(sql);
        DatabaseHelper.getInstance(this.context).endTransaction();

        if (rows != null && rows.size() > 0) {
            rec = new ResultRecord();
            rec.setLabel(rows.get(0).get("company"));
            rec.setTagCode(rows.get(0).get("department"));
            rec.setMemo(rows.get(0).get("group_name"));
            rec.setRemark(rows.get(0).get("admin_icon"));
            rec.setUnit(rows.get(0).get("user_name"));
            rec.setNote(rows.get(0).get("mail_addr"));
            rec.setSource(rows.get(0).get("password"));
            // upd_date is stored as a long and converted back to a Date. A missing or non-numeric
            // value here, as in each parse below, throws NumberFormatException.
            rec.setRecordedAt(
                    DateUtils.toDate(
                            Long.parseLong(rows.get(0).get("upd_date"))
                    )
            );

            rec.setSequence(Integer.parseInt(rows.get(0).get("user_seq")));
            rec.setLevel(Integer.parseInt(rows.get(0).get("area_kbn")));
            rec.setRank(Integer.parseInt(rows.get(0).get("country_kbn")));
            // del_flg is read into count, the field saveUser and updateUser write it from.
            rec.setCount(Byte.parseByte(rows.get(0).get("del_flg")));
            rec.setIndex(Integer.parseInt(rows.get(0).get("measurer_kbn")));
            rec.setTotal(Integer.parseInt(rows.get(0).get("industry_kbn")));
        }

        return rec;
    }

    /**
     * Inserts a full row, upd_date included. status becomes true only when insert returns a
     * nonzero value.
     */
    public boolean saveUser(ResultRecord rec) {
        ContentValues values = new ContentValues();
        boolean status = false;

        values.put("password", rec.getSource());
        values.put("mail_addr", rec.getNote());
        values.put("group_name", rec.getMemo());
        values.put("department", rec.getTagCode());
        values.put("company", rec.getLabel());
        values.put("user_name", rec.getUnit());
        values.put("admin_icon", rec.getRemark());

        // Numeric and date fields go through putValue, while text fields use ContentValues.put
        // directly.
        DatabaseHelper.getInstance(this.context).putValue(values, "user_seq", rec.getSequence());
        DatabaseHelper.getInstance(this.context).putValue(values, "measurer_kbn", rec.getIndex());
        DatabaseHelper.getInstance(this.context).putValue(values, "del_flg", rec.getCount());
        DatabaseHelper.getInstance(this.context).putValue(values, "country_kbn", rec.getRank());
        DatabaseHelper.getInstance(this.context).putValue(values, "area_kbn", rec.getLevel());
        DatabaseHelper.getInstance(this.context).putValue(values, "industry_kbn", rec.getTotal());
        DatabaseHelper.getInstance(this.context).putValue(values, "upd_date", rec.getRecordedAt());

        DatabaseHelper.getInstance(this.context).beginTransaction();
        long v = DatabaseHelper.getInstance(this.context).insert("m_user", values);
        DatabaseHelper.getInstance(this.context).endTransaction();

        if (v != 0) {
            status = true;
        }
        return status;
    }

    /**
     * Rewrites every mapped column of the row whose user_seq equals rec's sequence, including
     * user_seq itself with the same value. When onOffUpdDate is false, upd_date keeps its stored
     * value; GroupRemote calls it this way after creating a group.
     */
    public boolean updateUser(ResultRecord rec, boolean onOffUpdDate) {
        ContentValues values = new ContentValues();
        boolean status = false;

        values.put("password", rec.getSource());
        values.put("mail_addr", rec.getNote());
        values.put("group_name", rec.getMemo());
        values.put("department", rec.getTagCode());
        values.put("company", rec.getLabel());
        values.put("user_name", rec.getUnit());
        values.put("admin_icon", rec.getRemark());

        DatabaseHelper.getInstance(this.context).putValue(values, "user_seq", rec.getSequence());
        DatabaseHelper.getInstance(this.context).putValue(values, "measurer_kbn", rec.getIndex());
        DatabaseHelper.getInstance(this.context).putValue(values, "del_flg", rec.getCount());
        DatabaseHelper.getInstance(this.context).putValue(values, "country_kbn", rec.getRank());
        DatabaseHelper.getInstance(this.context).putValue(values, "area_kbn", rec.getLevel());
        DatabaseHelper.getInstance(this.context).putValue(values, "industry_kbn", rec.getTotal());
        if( onOffUpdDate ){
            DatabaseHelper.getInstance(this.context).putValue(values, "upd_date", rec.getRecordedAt());
        }

        DatabaseHelper.getInstance(this.context).beginTransaction();
        DatabaseHelper.getInstance(this.context).update("m_user", values, "user_seq=?",
                new String[] {String.format("%d", rec.getSequence())});
        DatabaseHelper.getInstance(this.context).endTransaction();

        // The returned value does not depend on how many rows the update touched.
        status = true;

        return status;
    }

    /**
     * The context is the only state this class holds, and every DatabaseHelper lookup goes through
     * it.
     */
    public UserDao(Context context) {
        this.context = context;
    }
}
