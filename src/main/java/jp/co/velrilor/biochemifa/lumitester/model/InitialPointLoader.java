/*
 * Reads comma-separated text from raw resources: the initial point table, returned whole as rows
 * of fields or as one row plus its icon, and the business type codes, returned as the integer in
 * the first field of each line. Each call opens and reads its resource again through FileStorage
 * and splits the text on the system line separator, so nothing is cached between calls.
 */
package jp.co.velrilor.biochemifa.lumitester.model;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;

/**
 * 初期ポイント一覧と業種コードをrawリソースから読み込むクラス
 */
public class InitialPointLoader {

    /**
     * Used on every call to open raw resources and to build IconResources; no other state is kept.
     */
    private Context context;

    public InitialPointLoader(Context c) {
        context = c;
    }

    /**
     * 初期ポイント一覧を取得する
     *
     * @return initialPointList 行ごとにカンマで分割した一覧
     */
    public ArrayList<String[]> loadPointList() {
        final InputStream is = context.getResources().openRawResource(R.raw.initial_point_list);
        final FileStorage fileStorage = new FileStorage();

        ArrayList<String[]> initialPointList = new ArrayList<String[]>();
        if (null != is) {
            // Each line such as "1,2,3" becomes the array {"1","2","3"}, and rows keep the order
            // of the lines in the resource.
            final String[] str = fileStorage.readStreamToString(is).split(System.getProperty("line.separator"));
            //行ごとの数値の配列を生成
            for (int i = 0; i < str.length; i++) {
                initialPointList.add(str[i].split(","));
            }
        }

        return initialPointList;
    }

    /**
     * 指定行の初期ポイントの定義を取得する
     *
     * @param position 行番号
     * @return pointDef 先頭3項目とアイコン、該当がなければnull
     */
    public String[] getPointInfo(int position) {
        final InputStream is = context.getResources().openRawResource(R.raw.initial_point_list);
        final FileStorage fileStorage = new FileStorage();

        String[] pointDef = null;
        if (null != is) {
            final String[] str = fileStorage.readStreamToString(is).split(System.getProperty("line.separator"));
            // A row is read only if it exists; a row with fewer than three fields also leaves the
            // result null.
            if (str.length > position) {
                String[] defArray = str[position].split(",");
                if (defArray.length >= 3) {
                    pointDef = new String[4];
                    pointDef[0] = defArray[0];
                    pointDef[1] = defArray[1];
                    pointDef[2] = defArray[2];
                    //アイコン
                    IconResources iconResources = new IconResources(context);
                    // The icon comes from IconResources at the same index as the row, so row 2
                    // pairs with getIcons()[2], stored as its decimal text.
                    pointDef[3] = String.valueOf(iconResources.getIcons()[position]);
                }
            }
        }

        return pointDef;
    }

    /**
     * 業種コードを取得する
     *
     * @param filenum 業種ファイルの番号
     * @return 各行の先頭の値
     */
    public ArrayList<Integer> loadBusinessTypeCodes(int filenum) {
        // Preset so that any filenum outside 0 to 3 falls back to the fourth business type file.
        int raw = R.raw.business_type4;
        switch(filenum){
            case 0:
                raw = R.raw.business_type1;
                break;
            case 1:
                raw = R.raw.business_type2;
                break;
            case 2:
                raw = R.raw.business_type3;
                break;
            case 3:
                raw = R.raw.business_type4;
        }
        final InputStream is = context.getResources().openRawResource(raw);
        final FileStorage fileStorage = new FileStorage();

        ArrayList<Integer> initialPointList = new ArrayList<Integer>();
        if (null != is) {
            final String[] str = fileStorage.readStreamToString(is).split(System.getProperty("line.separator"));
            //行ごとの数値の配列を生成
            for (int i = 0; i < str.length; i++) {
                String[] split = str[i].split(",");
                // Only the first field of each line is kept; a line whose first field is not an
                // integer makes parseInt throw NumberFormatException.
                initialPointList.add(Integer.parseInt(split[0]));
            }
        }

        return initialPointList;
    }
}
