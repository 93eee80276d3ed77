/*
 * Maps between positions and display strings for two fixed option lists, 103 RJN labels and 48
 * area labels, held as string resource ids and resolved through the Context each time they are
 * needed. Lookups by text scan a list in order and compare the resolved strings. Lookups by
 * position fall back to entry 0 when the position is too large. The list getters skip labels that
 * resolve to an empty string, and because labels are resolved on every call, the results follow
 * the resources of the current configuration.
 */
package jp.co.velrilor.biochemifa.lumitester.model;

import android.content.Context;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * RJN・部位の選択肢のラベルをまとめたクラス
 */
public class LabelCatalog {
    //RJNの選択肢
    private int[] rjnLabelIds = {R.string.WD_RJN_00,R.string.WD_RJN_01,R.string.WD_RJN_02,R.string.WD_RJN_03,
            R.string.WD_RJN_04,R.string.WD_RJN_05,R.string.WD_RJN_06,R.string.WD_RJN_07,
            R.string.WD_RJN_08,R.string.WD_RJN_09,R.string.WD_RJN_10,R.string.WD_RJN_11,
            R.string.WD_RJN_12,R.string.WD_RJN_13,R.string.WD_RJN_14,R.string.WD_RJN_15,
            R.string.WD_RJN_16,R.string.WD_RJN_17,R.string.WD_RJN_18,R.string.WD_RJN_19,
            R.string.WD_RJN_20,R.string.WD_RJN_21,R.string.WD_RJN_22,R.string.WD_RJN_23,
            R.string.WD_RJN_24,R.string.WD_RJN_25,R.string.WD_RJN_26,R.string.WD_RJN_27,
            R.string.WD_RJN_28,R.string.WD_RJN_29,R.string.WD_RJN_30,R.string.WD_RJN_31,
            R.string.WD_RJN_32,R.string.WD_RJN_33,R.string.WD_RJN_34,R.string.WD_RJN_35,
            R.string.WD_RJN_36,R.string.WD_RJN_37,R.string.WD_RJN_38,R.string.WD_RJN_39,
            R.string.WD_RJN_40,R.string.WD_RJN_41,R.string.WD_RJN_42,R.string.WD_RJN_43,
            R.string.WD_RJN_44,R.string.WD_RJN_45,R.string.WD_RJN_46,R.string.WD_RJN_47,
            R.string.WD_RJN_48,R.string.WD_RJN_49,R.string.WD_RJN_50,R.string.WD_RJN_51,
            R.string.WD_RJN_52,R.string.WD_RJN_53,R.string.WD_RJN_54,R.string.WD_RJN_55,
            R.string.WD_RJN_56,R.string.WD_RJN_57,R.string.WD_RJN_58,R.string.WD_RJN_59,
            R.string.WD_RJN_60,R.string.WD_RJN_61,R.string.WD_RJN_62,R.string.WD_RJN_63,
            R.string.WD_RJN_64,R.string.WD_RJN_65,R.string.WD_RJN_66,R.string.WD_RJN_67,
            R.string.WD_RJN_68,R.string.WD_RJN_69,R.string.WD_RJN_70,R.string.WD_RJN_71,
            R.string.WD_RJN_72,R.string.WD_RJN_73,R.string.WD_RJN_74,R.string.WD_RJN_75,
            R.string.WD_RJN_76,R.string.WD_RJN_77,R.string.WD_RJN_78,R.string.WD_RJN_79,
            R.string.WD_RJN_80,R.string.WD_RJN_81,R.string.WD_RJN_82,R.string.WD_RJN_83,
            R.string.WD_RJN_84,R.string.WD_RJN_85,R.string.WD_RJN_86,R.string.WD_RJN_87,
            R.string.WD_RJN_88,R.string.WD_RJN_89,R.string.WD_RJN_90,R.string.WD_RJN_91,
            R.string.WD_RJN_92,R.string.WD_RJN_93,R.string.WD_RJN_94,R.string.WD_RJN_95,
            R.string.WD_RJN_96,R.string.WD_RJN_97,R.string.WD_RJN_98,R.string.WD_RJN_99,
            R.string.WD_RJN_100,R.string.WD_RJN_101,R.string.WD_RJN_102};
    //部位の選択肢
    private int[] areaLabelIds = {R.string.WD_AREA_00,R.string.WD_AREA_01,R.string.WD_AREA_02,R.string.WD_AREA_03,
            R.string.WD_AREA_04,R.string.WD_AREA_05,R.string.WD_AREA_06,R.string.WD_AREA_07,
            R.string.WD_AREA_08,R.string.WD_AREA_09,R.string.WD_AREA_10,R.string.WD_AREA_11,
            R.string.WD_AREA_12,R.string.WD_AREA_13,R.string.WD_AREA_14,R.string.WD_AREA_15,
            R.string.WD_AREA_16,R.string.WD_AREA_17,R.string.WD_AREA_18,R.string.WD_AREA_19,
            R.string.WD_AREA_20,R.string.WD_AREA_21,R.string.WD_AREA_22,R.string.WD_AREA_23,
            R.string.WD_AREA_24,R.string.WD_AREA_25,R.string.WD_AREA_26,R.string.WD_AREA_27,
            R.string.WD_AREA_28,R.string.WD_AREA_29,R.string.WD_AREA_30,R.string.WD_AREA_31,
            R.string.WD_AREA_32,R.string.WD_AREA_33,R.string.WD_AREA_34,R.string.WD_AREA_35,
            R.string.WD_AREA_36,R.string.WD_AREA_37,R.string.WD_AREA_38,R.string.WD_AREA_39,
            R.string.WD_AREA_40,R.string.WD_AREA_41,R.string.WD_AREA_42,R.string.WD_AREA_43,
            R.string.WD_AREA_44,R.string.WD_AREA_45,R.string.WD_AREA_46,R.string.WD_AREA_47};

    /**
     * Used to resolve every label id; nothing is cached, so each lookup calls getString again.
     */
    private Context context;

    public LabelCatalog(Context context){
        this.context = context;
    }

    /**
     * RJNの選択肢においてのラベルのインデックスを取得
     * @param rjnLabel
     * @return インデックス、見つからなければ-1
     */
    public int indexOfRjnLabel(String rjnLabel){
        // Linear scan in id order; if two entries resolve to the same text, the lower index is
        // returned.
        for (int i=0;i<rjnLabelIds.length;i++){
            if(context.getResources().getString(rjnLabelIds[i]).equals(rjnLabel)){
                return i;
            }
        }
        // -1 means that no entry matched, which includes a null rjnLabel, because equals(null) is
        // false.
        return -1;
    }
    /**
     * RJNの選択肢においてのラベルを取得
     * @param id 範囲外なら0番目
     * @return ラベル
     */
    public String getRjnLabel(int id){
        // Ids at or past the end, such as 103 for the RJN list, are replaced by 0, so the first
        // label is returned instead.
        if(id >= rjnLabelIds.length){
            id = 0;
        }
        return context.getResources().getString(rjnLabelIds[id]);
    }
    /**
     * RJNの選択肢すべての空でないラベルを取得
     * @return ラベル一覧
     */
    public ArrayList<String> getRjnLabels(){
        ArrayList<String> rjns = new ArrayList<>();
        // Empty labels are left out, so positions in the returned list can differ from the indexes
        // used by getRjnLabel and indexOfRjnLabel: if entry 3 were empty, entry 4 would sit at
        // list position 3.
        for (int i = 0;i<rjnLabelIds.length;i++){
            if(!context.getResources().getString(rjnLabelIds[i]).equals("")){
                rjns.add(context.getResources().getString(rjnLabelIds[i]));
            }
        }
        // The caller receives a shallow copy of a list built fresh on this call, so changing it
        // cannot affect later calls.
        return (ArrayList<String>)rjns.clone();
    }

    /**
     * 部位の選択肢においてのラベルのインデックスを取得
     * @param areaLabel
     * @return インデックス、見つからなければ-1
     */
    public int indexOfAreaLabel(String areaLabel){
        // Same first-match scan as indexOfRjnLabel, over the 48 area ids.
        for (int i=0;i<areaLabelIds.length;i++){
            if(context.getResources().getString(areaLabelIds[i]).equals(areaLabel)){
                return i;
            }
        }
        // -1 when no area label matches, including when areaLabel is null.
        return -1;
    }
    /**
     * 部位の選択肢においてのラベルを取得
     * @param id 範囲外なら0番目
     * @return ラベル
     */
    public String getAreaLabel(int id){
        // Ids of 48 or more fall back to entry 0.
        if(id >= areaLabelIds.length){
            id = 0;
        }
        return context.getResources().getString(areaLabelIds[id]);
    }
    /**
     * 部位の選択肢すべての空でないラベルを取得
     * @return ラベル一覧
     */
    public ArrayList<String> getAreaLabels(){
        ArrayList<String> areas = new ArrayList<>();
        // As with getRjnLabels, skipping empty labels means that list positions need not match
        // area indexes.
        for (int i = 0;i<areaLabelIds.length;i++){
            if(!context.getResources().getString(areaLabelIds[i]).equals("")){
                areas.add(context.getResources().getString(areaLabelIds[i]));
            }
        }
        return (ArrayList<String>)areas.clone();
    }

    /**
     * RJNの選択肢の2番目の項目かどうかの確認
     * @param label
     * @return 2番目の項目ならtrue
     */
    public boolean isRjnLabelSecond(String label){
        // Compares only against the resolved string at index 1; a null label gives false.
        if(context.getResources().getString(rjnLabelIds[1]).equals(label)){
            return true;
        }
        return false;
    }
}
