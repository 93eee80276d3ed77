/*
 * Reads notice records through InfoSync and reduces them to one entry per notice sequence,
 * preferring the app's language and falling back to lang_kbn 2 (English). getInfos first queries
 * for notices that are inside their start/end window and not deleted, and collects their distinct
 * sequence values. It then runs one query per sequence, limited by language, and keeps the
 * preferred row. getCount is the size of that list in unread-only mode. deleteInfo writes back
 * every stored row of one sequence through updateInfo.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.account.GroupRelationStore;
import jp.co.velrilor.biochemifa.lumitester.account.InfoSync;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class InfoListController {
    private ResultRecord settings;
    private Context context;
    private InfoSync infoStore;
    private GroupRelationStore dbHelper;
    private AccountManager syncClient;
    private MeasureTask requestTask;

    // Constructor
    public InfoListController(Context context, ResultRecord objSetting) {
        settings = objSetting;
        this.context = context;

        infoStore = new InfoSync(this.context, settings);
        dbHelper = new GroupRelationStore(this.context);
        syncClient = new AccountManager(this.context, new AccountManager.LoginCallback() {

            @Override
            public void onLogin(boolean status, String userId, String userName) {
            }
        });

        // 認証情報の取得
        AccountController accountinfo = new AccountController(this.context);
        requestTask = new MeasureTask(this.context, accountinfo.loadUser());
    }

    /**
     * Counts only unread notices, because it always passes true. Each sequence counts once, since
     * getInfos already collapses language variants.
     */
    public int getCount() {
        ArrayList<SampleRecord> infolist = getInfos(true);
        return infolist.size();
    }

    /**
     * isUnReadOnly adds read_flg = 0 to both query stages. The result holds at most one record per
     * distinct sequence from the first stage, in the order those sequences first appear there.
     */
    public ArrayList<SampleRecord> getInfos(boolean isUnReadOnly) {
        String sortOrder = infoStore.orderByInfoStartDate();
        ArrayList<String> whereList = new ArrayList<String>();

        // Both date bounds use the same instant, so a notice qualifies when its start is at or
        // before now and its end is at or after now.
        Date nowDate = DateUtils.now();

        whereList.add(SqlFilters.lessOrEqualLong("info_start_date", DateUtils.toMillis(nowDate)));
        whereList.add(SqlFilters.greaterOrEqualLong("info_end_date", DateUtils.toMillis(nowDate)));
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        if (isUnReadOnly) {
            whereList.add(SqlFilters.equalInt("read_flg", 0));
        }
        String strWhere = SqlFilters.joinAnd(whereList);

        ArrayList<SampleRecord> data = infoStore.findInfos(sortOrder, strWhere);

        // お知らせ通番が重複しないように個別に取得する。
        ArrayList<String> infoSeqList = new ArrayList<String>();
        // getStatus() supplies the value later matched against info_seq. The list keeps first-seen
        // order and drops repeats, so statuses 5, 5, 7 give "5", "7".
        for(SampleRecord info : data) {
            String stInfoSeq = String.valueOf(info.getStatus());
            if (!infoSeqList.contains(stInfoSeq)) {
                infoSeqList.add(stInfoSeq);
            }
        }

        // 言語のバージョン優先ロジック
        ArrayList<SampleRecord> secondData = new ArrayList<SampleRecord>();
        for(String strInfoSeq : infoSeqList) {
            whereList = new ArrayList<String>();
            ArrayList<String> whereLangList = new ArrayList<String>();

            // The language resource must parse as an integer, or parseInt throws
            // NumberFormatException. A value of 0 or less leaves only the lang_kbn = 2 condition.
            int intLang = Integer.parseInt(context.getResources().getString(R.string.app_language));
            // 特定の言語を優先し、なければ英語を優先する。
            if ( 0 < intLang) {
                whereLangList.add(SqlFilters.equalInt("lang_kbn", intLang));
            }
            whereLangList.add(SqlFilters.equalInt("lang_kbn", 2));
            String strLangWhere = SqlFilters.joinOr(whereLangList);

            // This per-sequence query has no date-window condition; only the first query applies
            // the window.
            whereList.add(SqlFilters.equalInt("del_flg", 0));
            whereList.add(strLangWhere);
            whereList.add(SqlFilters.equalsText("info_seq", strInfoSeq));
            if (isUnReadOnly) {
                whereList.add(SqlFilters.equalInt("read_flg", 0));
            }

            strWhere = SqlFilters.joinAnd(whereList);

            // SQLチェック
            AppUtils.logDebug(strWhere);

            ArrayList<SampleRecord> iStore = infoStore.findInfos(sortOrder, strWhere);

            SampleRecord jaData = null;
            SampleRecord enData = null;
            if (iStore != null) {
                // If several rows share a language, the last one in the sorted result fills that
                // language's slot.
                for(SampleRecord data_item : iStore) {
                    String modeString = String.valueOf(data_item.getMode());
                    // アプリの言語
                    if (modeString.equals(context.getResources().getString(R.string.app_language))) {
                        jaData = data_item;
                    }
                    // 英語
                    else if (modeString.equals(String.valueOf(2))) {
                        enData = data_item;
                    }
                }
                // アプリの言語のデータを優先して表示
                if (jaData != null) {
                    secondData.add(jaData);
                }
                // アプリの言語のデータが無いので英語データを表示
                else if (enData != null) {
                    secondData.add(enData);
                }
            }
        }
        return secondData;
    }

    /**
     * Finds every stored row with the same sequence as data (all language versions), sets
     * setPointCount(1) on each and writes it back. Returns true when no rows match, and false as
     * soon as one update fails, leaving the later rows unwritten.
     */
    public boolean deleteInfo(SampleRecord data) {

        boolean blnRes = true;

        String strInfoSeq = String.valueOf(data.getStatus());
        String strCondition = SqlFilters.equalsText("info_seq", strInfoSeq);
        ArrayList<SampleRecord> infolist = infoStore.findInfos("", strCondition);

        if (infolist.size() > 0) {
            for(int i = 0; i < infolist.size(); i++) {
                infolist.get(i).setPointCount(1);
                if (!infoStore.updateInfo(infolist.get(i))) {
                    blnRes = false;
                    break;
                }
            }
        }
        return blnRes;
    }
}
