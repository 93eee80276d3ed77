/*
 * Pushes locally stored measurement results to the server and pulls server results into the local
 * measure-data table. Uploads run as a chain that restarts itself. syncMeasurements loads rows
 * into the shared pending list, and uploadBatch sends up to 1000 of them. onBatchSynced then
 * writes back the server sequence ids, drops the sent rows and calls uploadBatch again until
 * pending is empty, reporting once through the stored SyncCallback. Downloads go through
 * fetchMeasureList, which stores the server list and reports the newest measurement date. New
 * local rows are staged with addPending inside upsertMeasurement, and the callers clear that stage
 * first and flush it after their loop.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.database.MeasureDataDao;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * サーバー上のMeasureDataテーブル操作クラス
 */
public class MeasureDataSync {

    /**
     * Kept for creating ApiTask instances, and passed to every DAO and helper built in the
     * constructor.
     */
    private Context context;
    private MeasureDataDao measureDb;
    private UserDao settings;
    /**
     * Records the table name and last update date after storeMeasurements changes at least one
     * row.
     */
    private GroupRelationStore tableUpdater;
    /**
     * Set by syncMeasurements and read by the whole upload chain; a second sync on the same
     * instance before the first completes replaces the callback that receives the final result.
     */
    private SyncCallback listener;
    /**
     * Upload queue shared by uploadBatch and onBatchSynced; syncMeasurements replaces it, and it
     * shrinks by one batch per successful request.
     */
    private ArrayList<Result> pending;

    /**
     * MeasureDataほか必要なデータベースオブジェクト取得
     * 結果をスタックするリストを生成
     * @param context アプリケーションコンテキスト
     */
    public MeasureDataSync(Context context){
        this.context = context;
        measureDb = new MeasureDataDao(this.context);
        settings = new UserDao(this.context);
        tableUpdater = new GroupRelationStore(this.context);
        pointSync = new MeasurePointSync(this.context);
        // The login callback is empty; this instance is used here only for getCurrentUser in
        // storeMeasurements.
        syncService = new AccountManager(this.context, new AccountManager.LoginCallback() {
            @Override
            public void onLogin(boolean success, String message, String errorMessage) {
            }
        });
        pending = new ArrayList<>();
    }

    /**
     * ユーザーログインライブラリ
     */
    private AccountManager syncService;

    /**
     * 測定地点情報の問い合わせに使用する
     */
    private MeasurePointSync pointSync;

    /**
     * バッチ送信完了ハンドラ
     * @param batch 送信測定データ配列
     * @param mapping データベース表上のシーケンスID配列
     * @param user ユーザー情報
     */
    private void onBatchSynced(ArrayList<Result> batch, ArrayList<Integer> mapping, ResultRecord user) {
        // テンポラリー表のデータにサーバー表のシーケンスID設定
        for (int i = 0; i < batch.size(); i++) {
            // mapping is read by position, so the server reply must hold at least one id per batch
            // element, in the order they were sent; the i-th id becomes the i-th result's sequence
            // and is written to the local row.
            Result result = batch.get(i);
            result.setSequence(mapping.get(i));
            measureDb.updateMeasureData(result);
        }
        // 送信済みデータ削除
        for (int i = 0; i < batch.size(); i++) {
            // List.remove(Object) drops the first matching entry from pending; the batch holds the
            // leading entries of pending, so the next batch starts right after the ones just sent.
            pending.remove(batch.get(i));
        }
        // キューにデータがあれば送信
        if (pending.size() > 0) {
            // Another request continues the chain, and the success callback fires only when a
            // reply empties the queue. Example: 2500 pending rows give batches of 1000, 1000 and
            // 500, three requests and one onResult(true).
            uploadBatch(user);
            return;
        }
        if (listener != null){
            listener.onResult(true, "");
        }
    }

    /**
     * 1000個以内の測定データキューを送信する
     * @param user ユーザー情報
     */
    private void uploadBatch(ResultRecord user){
        // An empty queue reports success at once without any request, so syncing with nothing to
        // send still reaches the listener.
        if (pending.size() > 0) {
            final ArrayList<Result> batch = new ArrayList<Result>();
            for (Result datum : pending) {
                // 送信データキューにデータ挿入
                batch.add(datum);
                // Caps the batch at 1000 entries taken in pending order, which is the
                // orderByMeasureDate sort when syncMeasurements filled the queue.
                if (batch.size() >= 1000){
                    break;
                }
            }
            ApiTask task = new ApiTask(context, "ExecData", user);
            task.setListener(new ApiTask.ApiListener(){
                @Override
                public void onResponse(String result, String message, String errorMessage, Object[] response) {
                    // 送信処理が正常ならば..
                    if (result.equals("1")) {
                        // サーバーからの返信配列とその他応答データをハンドラへ
                        onBatchSynced(batch, (ArrayList<Integer>)response[0], user);
                    }
                    else {
                        // リスナーに通知
                        if (listener != null){
                            // On a reply other than "1" the chain stops; pending keeps this batch
                            // and every later row, and no ids are written.
                            listener.onResult(false, errorMessage);
                        }

                    }
                }

                @Override
                public void onFailure() {
                    // リスナーに通知
                    if (listener != null){
                        // A transport failure reports an empty message, and pending is likewise
                        // left unchanged.
                        listener.onResult(false, "");
                    }
                }
            });
            // The batch list itself is the request argument; the listener passes the same final
            // list to onBatchSynced, so ids line up with what was sent.
            task.execute(batch);
        }
        else {
            if (listener != null){
                listener.onResult(true, "");
            }
        }
    }

    /**
     * データベースに単一測定データを登録・更新する
     * @param datum 測定情報
     * @param key 測定情報を特定するSQLを挟むWHERE句
     * @return 登録・更新の実行成否
     * */
    private boolean upsertMeasurement(Result datum, String key){
        // Looks up the existing row by the caller's WHERE clause; only the first row found is
        // compared and updated.
        ArrayList<Result> rows = queryMeasurements(null, key);
        boolean updated = false;
        // No match: the datum is staged with addPending, so it reaches the table only when the
        // caller later calls flushPending.
        if (rows.size() <= 0){
            // テンポラリー表に追加
            measureDb.addPending(datum);
            updated = true;
        }
        else {
            // Twelve fields are compared; any single difference triggers an update, while an
            // identical row is left untouched and false is returned.
            if (
                    !datum.getName().equals(rows.get(0).getName()) ||
                            !datum.getCode().equals(rows.get(0).getCode()) ||
                            datum.getMinValue() != rows.get(0).getMinValue() ||
                            datum.getMaxValue() != rows.get(0).getMaxValue() ||
                            datum.getSequence() != rows.get(0).getSequence() ||
                            datum.getRank() != rows.get(0).getRank() ||
                            !datum.getLabel().equals(rows.get(0).getLabel()) ||
                            !datum.getDescription().equals(rows.get(0).getDescription()) ||
                            !datum.getDisplayName().equals(rows.get(0).getDisplayName()) ||
                            !datum.getComment().equals(rows.get(0).getComment()) ||
                            datum.getFlags() != rows.get(0).getFlags() ||
                            datum.getWellCount() != rows.get(0).getWellCount()){
                // Copies the stored row's index and, when positive, its mode onto the datum, so
                // those values survive the update; a stored mode of zero or less leaves the
                // datum's own mode.
                datum.setIndex(rows.get(0).getIndex());
                if (rows.get(0).getMode() > 0){
                    datum.setMode(rows.get(0).getMode());
                }
                measureDb.beginTransaction();
                measureDb.updateMeasureData(datum);
                measureDb.endTransaction();
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Returns the formatted greatest getMeasuredAt among the results; the first element seeds the
     * maximum and only a strictly later date (compareTo returning 1) replaces it. Example: 10:00,
     * 12:00, 11:00 yield 12:00. fetchMeasureList calls it only with a non-empty list.
     */
    private String latestMeasureDate(ArrayList<Result> results){
        Date latest = null;
        for (Result result : results){
            // 最新の日付を保持
            if (latest == null){
                latest = result.getMeasuredAt();
            }
            switch (result.getMeasuredAt().compareTo(latest)){
                case 1:
                    latest = result.getMeasuredAt();
                    break;
                default:
                    break;
            }
        }
        return DateUtils.formatDate(latest);
    }
    /**
     * データベースから最新の更新日時を取得
     * @return 更新日時
     */
    public String orderByMeasureDate(){
        // Builds an ordering from the measure_date column; syncMeasurements passes it as the
        // sortKey of queryMeasurements, so the upload queue follows that order.
        return DateQuery.orderBy("measure_date", true);
    }

    /**
     * データベースから測定結果の配列を問い合わせる
     * @param key WHERE句に挟むSQL
     * @return 測定の配列 存在しない場合は要素数のない配列を返す
     */
    public ArrayList<Result> queryMeasurements(String sortKey, String key){
        ArrayList<Result> results = new ArrayList<Result>();
        // データベースにクエリを発行
        measureDb.beginTransaction();
        // 全件取得または対象データのみリストに抽出
        results = measureDb.loadMeasureData(key, sortKey);
        measureDb.endTransaction();
        return results;
    }

    /**
     * データベースに登録中の測定情報に抜けがないか確認補完する
     * @param userSeq 設定されるユーザーシーケンスID
     */
    public void downloadMeasurements(int userSeq){
        ArrayList<String> clause;
        // 各地点のローカルIDを参照し保存先を修正する
        clause = new ArrayList<String>();
        // Only this user's points that already carry a server id, meaning server_id greater than
        // 0, are considered.
        clause.add(SqlFilters.equalInt("user_seq", userSeq));
        clause.add(SqlFilters.greaterThanInt("server_id", 0));
        String key = SqlFilters.joinAnd(clause);
        ArrayList<Item> points = pointSync.queryPoints(null, key);
        for (int i = 0; i < points.size(); i++) {
            // 共有していた測定情報を検索
            clause = new ArrayList<String>();
            clause.add(SqlFilters.equalInt("user_seq", userSeq));
            // Selects this user's results that are linked to the point by its local index and
            // whose point_id is still 0.
            clause.add(SqlFilters.equalInt("point_row_id", points.get(i).getIndex()));
            clause.add(SqlFilters.equalInt("point_id", 0));
            key = SqlFilters.joinAnd(clause);
            ArrayList<Result> results = measureDb.loadMeasureData(key, null);
            // 個数が0ならばスキップ
            if (results.size() <= 0){
                continue;
            }
            // IDをサーバーID互換に変更
            for (int j = 0; j < results.size(); j++) {
                // Each result gets the point's sequence through setWellCount before storing;
                // storeMeasurements then also restamps every measuredAt with a fresh time.
                results.get(j).setWellCount(points.get(i).getSequence());
            }
            // Stored point by point, so each point with matches clears and flushes the pending
            // stage on its own and may save its own group record.
            storeMeasurements(results);
        }
    }

    public interface ResultCallback {
        /**
         * date is the formatted newest measurement date of the download, or an empty string when
         * nothing arrived or the call failed.
         */
        void onResult(boolean success, String message, String date);
    }

    public interface SyncCallback {
        void onResult(boolean success, String message);
    }

    public void fetchMeasureList(Event event, final ResultRecord user, final int userSeq, final ResultCallback callback){
        AppUtils.logDebug("[LOG]");
        // A null event sends a null date to the server along with userSeq.
        String eventDate = event != null ? event.getOwner() : null;
        // モジュールに送信
        ApiTask task = new ApiTask(context, "DataList", user);
        task.setListener(new ApiTask.ApiListener(){
            @Override
            public void onResponse(String result, String message, String errorMessage, Object[] response) {
                if (result.equals("1")) {
                    String date = "";
                    // On result "1" the first response element is read as the downloaded result
                    // list.
                    ArrayList<Result> results = (ArrayList<Result>)response[0];
                    if (results.size() > 0) {
                        // A store failure reports false with an empty date and skips the date
                        // calculation.
                        if (!storeDownloadedMeasurements(results, userSeq)) {
                            // リスナーに通知
                            if (callback != null){
                                callback.onResult(false, "", date);
                            }
                            return;
                        }
                        date = latestMeasureDate(results);
                    }
                    // リスナーに通知
                    if (callback != null){
                        // An empty download still reports success, with an empty date.
                        callback.onResult(true, "", date);
                    }
                }
                else {
                    // リスナーに通知
                    if (callback != null){
                        callback.onResult(false, errorMessage, "");
                    }
                }
            }

            @Override
            public void onFailure() {
                // リスナーに通知
                if (callback != null){
                    callback.onResult(false, "", "");
                }
            }
        });
        // DataList receives the user sequence first, then the event's owner value.
        task.execute(userSeq, eventDate);
    }

    /**
     * ユーザーのサーバーデータベースとのデータ同期処理
     * ローカルの最新データの日付とアップロードファイル一覧をリスナーに通知
     */
    public void syncMeasurements(Event event, ResultRecord user, int userSeq, SyncCallback callback) {
        AppUtils.logDebug("[LOG]");
        // Kept in a field because it is invoked only later, from uploadBatch or onBatchSynced.
        listener = callback;

        String eventDate = null;
        // event must be non-null here. When its owner value is set, it is parsed as a date and
        // only this user's rows with upd_date after that time in milliseconds are queued;
        // otherwise the filter stays null.
        if (event.getOwner() != null){
            ArrayList<String> clause = new ArrayList<String>();
            clause.add(SqlFilters.equalInt("user_seq", userSeq));
            clause.add(SqlFilters.greaterThanLong("upd_date", DateUtils.toMillis(DateUtils.parseDate(event.getOwner()))));
            eventDate = SqlFilters.joinAnd(clause);
        }
        // 未送信データ取得
        pending = queryMeasurements(orderByMeasureDate(), eventDate);
        // 送信
        uploadBatch(user);
    }

    /**
     * データベースから指定されたキーワードに合致する測定結果を削除する
     * @param key WHERE句に挟むSQL
     * @return 成否
     */
    public boolean deleteWhere(String key){
        boolean status = false;
        // Returns the DAO's result as is, with key passed straight through as the WHERE clause.
        if (measureDb.deleteWhere(key)){
            status = true;
        }
        return status;
    }

    /**
     * 与えられた測定情報をローカルデータベースに追加登録する
     * Tテーブルへの登録・更新履歴を残すためにGテーブルを更新する
     * @param updateList 測定情報配列インスタンス
     * @return 成否
     * */
    public boolean storeMeasurements(ArrayList<Result> updateList){
        boolean status = true;
        int updated = 0;

        // 同期日付記録
        Date lastDate = DateUtils.now();

        // Empties the pending stage first, so flushPending writes only the rows added by this
        // call.
        measureDb.clearPending();
        for (Result datum : updateList){
            // 更新日付の最大値に一致させる
            while (true) {
                // 現在時刻が前回の日付より後になるまで待つ
                Date now = DateUtils.now();
                // 今回の同期データはすべて別のDate値となる
                if (now.compareTo(lastDate) == 1) {
                    // The loop spins until the clock passes lastDate, giving every datum a
                    // distinct, strictly increasing time. Example: starting at T, the first datum
                    // gets the first reading after T, and the next datum a reading after that one.
                    datum.setMeasuredAt(now);
                    break;
                }
            }
            // 最終データ日付修正
            lastDate = datum.getMeasuredAt();
            // データベースにクエリを発行
            if (upsertMeasurement(datum, SqlFilters.equalInt("_id", datum.getIndex()))){
                updated++;
            }
        }

        // Staged inserts are written in one transaction after all upserts.
        measureDb.beginTransaction();
        measureDb.flushPending();
        measureDb.endTransaction();

        // A group record is saved only when at least one row was inserted or changed. It carries
        // the current user's sequence in both id arguments, the table name and the last assigned
        // date, and its result becomes the return value.
        if (updated > 0){
            // 更新情報を保存する
            ResultRecord user = syncService.getCurrentUser();
            // 更新日時を通知
            status = tableUpdater.saveGroupUser(user.getSequence(), user.getSequence(), "t_measure_data", DateUtils.formatDate(lastDate), "");
        }
        return status;
    }

    /**
     * 与えられた測定情報をローカルデータベースに追加登録する
     * Tテーブルへの登録・更新履歴を残すためにGテーブルを更新する
     * @param updateList 測定情報配列インスタンス
     * @return 成否
     * */
    public boolean storeDownloadedMeasurements(ArrayList<Result> updateList, int userSeq){
        boolean status = true;
        measureDb.clearPending();
        for (Result datum : updateList){
            // Downloaded rows are matched on server_id against the datum's sequence; their
            // measuredAt values are kept, and no group record is written.
            upsertMeasurement(datum, SqlFilters.equalInt("server_id", datum.getSequence()));
            // ファイル拡張子を確認
            String ext = AppUtils.getFileExtension(datum.getLabel());
            if (!TextUtils.isEmpty(ext) && (ext.equals("jpg") || ext.equals("jpeg"))){
                // 画像ファイルに対する処理は行わない
            }
        }
        // Writes the rows staged by upsertMeasurement in one transaction.
        measureDb.beginTransaction();
        measureDb.flushPending();
        measureDb.endTransaction();

        return status;
    }

}
