/*
 * Loads, inserts, updates and deletes measurement points in m_point, each carried as an Item.
 * Inserts and updates build the same column set, stamp upd_date with now when the Item has no
 * date, and run inside a begin/end pair. An insert copies the generated _id back into the Item's
 * index, which updateMeasurePoint later uses to find the row. photo_value is written as an empty
 * string on both paths, so a value loaded into the Item's label is not written back.
 */
package jp.co.velrilor.biochemifa.lumitester.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * 測定ポイントテーブル操作クラス
 * 測定ポイントの読み込みや追加を行う
 */
public class MeasurePointDao {

    private DbSchema sqlBuilder;

    private Context context;

    public MeasurePointDao(Context context) {
        this.context = context;
        this.sqlBuilder = DbSchema.getInstance();
    }

    /**
     * Builds a SELECT from the raw selection and orderBy fragments, runs it inside a begin/end
     * pair, and maps each row to an Item; a null result gives an empty list.
     */
    public ArrayList<Item> loadMeasurePoints(String selection, String orderBy) {
        ArrayList<Item> data = new ArrayList<Item>();

        String sql = sqlBuilder.buildSelect("m_point", selection, orderBy);
        DatabaseHelper.getInstance(context).beginTransaction();
        ArrayList<HashMap<String, String>> rows = DatabaseHelper.getInstance(context).query(sql);
        DatabaseHelper.getInstance(context).endTransaction();

        Item item;

        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                item = new Item();

                // _id, server_id, user_seq, ref_value1, ref_value2 and del_flg are parsed
                // directly, so a null or blank value throws and aborts the load.
                item.setIndex(Integer.parseInt(rows.get(i).get("_id")));
                item.setSequence(Integer.parseInt(rows.get(i).get("server_id")));
                item.setRank(Integer.parseInt(rows.get(i).get("user_seq")));
                item.setTitle(rows.get(i).get("measure_set"));
                item.setSubtitle(rows.get(i).get("measure_point"));
                // photo is read with setIconFile and written with getIconFile.
                item.setIconFile(rows.get(i).get("photo"));
                item.setLabel(rows.get(i).get("photo_value"));
                item.setScale(Float.parseFloat(rows.get(i).get("ref_value1")));
                item.setOffset(Float.parseFloat(rows.get(i).get("ref_value2")));
                // del_flg is read as a byte into kind and written back from getKind.
                item.setKind(Byte.parseByte(rows.get(i).get("del_flg")));
                item.setDate(DatabaseHelper.getInstance(context).parseDate(rows.get(i).get("upd_date")));
                item.setTag(rows.get(i).get("display_name"));

                data.add(item);
            }
        }

        return data;
    }

    /**
     * 測定ポイントテーブルにデータ追加
     * @param item
     * @return Item
     */
    public Item insertMeasurePoint(Item item) {

        ContentValues values = new ContentValues();

        // A zero sequence leaves server_id out of the insert.
        if (item.getSequence() != 0) {
            DatabaseHelper.getInstance(context).putValue(values, "server_id", item.getSequence());
        }

        DatabaseHelper.getInstance(context).putValue(values, "user_seq", item.getRank());
        values.put("measure_set", item.getTitle());
        values.put("measure_point", item.getSubtitle());
        values.put("photo", item.getIconFile());
        // Written as empty regardless of the Item's label.
        values.put("photo_value", "");
        DatabaseHelper.getInstance(context).putValue(values, "ref_value1", item.getScale());
        DatabaseHelper.getInstance(context).putValue(values, "ref_value2", item.getOffset());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", item.getKind());
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", item.getDate() == null ? DateUtils.now() : item.getDate());
        values.put("display_name", item.getTag());

        DatabaseHelper.getInstance(context).beginTransaction();

        long id = DatabaseHelper.getInstance(context).insert("m_point", values);
        // A nonzero id is narrowed to int and stored as the Item's index; 0 leaves it unchanged.
        if (id != 0) {
            item.setIndex((int)id);
        }

        DatabaseHelper.getInstance(context).endTransaction();

        return item;
    }

    /**
     * 条件に合うレコードを削除する
     */
    public boolean deleteWhere(String where) {
        // where is used as raw SQL text with no bound arguments.
        return DatabaseHelper.getInstance(context).deleteRows("m_point", where, null);
    }

    /**
     * 測定ポイントテーブルのレコードを更新する
     * 更新するレコードは項目(_id)に対応
     * @param item
     */
    public Item updateMeasurePoint(Item item) {

        ContentValues values = new ContentValues();
        // Unlike insertMeasurePoint, server_id is written even when the sequence is 0.
        DatabaseHelper.getInstance(context).putValue(values, "server_id", item.getSequence());
        DatabaseHelper.getInstance(context).putValue(values, "user_seq", item.getRank());
        values.put("measure_set", item.getTitle());
        values.put("measure_point", item.getSubtitle());
        values.put("photo", item.getIconFile());
        values.put("photo_value", "");
        DatabaseHelper.getInstance(context).putValue(values, "ref_value1", item.getScale());
        DatabaseHelper.getInstance(context).putValue(values, "ref_value2", item.getOffset());
        DatabaseHelper.getInstance(context).putValue(values, "del_flg", item.getKind());
        DatabaseHelper.getInstance(context).putValue(values, "upd_date", item.getDate() == null ? DateUtils.now() : item.getDate());
        values.put("display_name", item.getTag());

        DatabaseHelper.getInstance(context).beginTransaction();
        // Only the row whose _id equals the Item's index changes; the Item is returned unaltered.
        DatabaseHelper.getInstance(context).update("m_point", values, "_id=?", new String[]{String.format("%d", item.getIndex())});
        DatabaseHelper.getInstance(context).endTransaction();

        return item;
    }
}
