/*
 * Keeps measurement points in step between the local point table and the server, following the
 * measurement-data pattern but with batches of at most 100. syncPoints queues matching local
 * points in the shared pending list, and uploadBatch sends them to ExecPoint. onBatchSynced stores
 * the returned server sequence ids, removes the sent points and sends again until the queue is
 * empty, then calls the stored SyncCallback once. fetchPointList downloads points, upserts them by
 * server id, exports JPEG icons through PhotoManager and reports the newest point date.
 * upsertPoint inserts directly with insertMeasurePoint, with no staging step.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.database.MeasurePointDao;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * サーバー上のMPointテーブル操作クラス
 */
public class MeasurePointSync {

    private Context context;
    private MeasurePointDao pointDb;
    private UserDao settings;
    private GroupRelationStore tableUpdater;

    private GroupMemberService imageStore;

    /**
     * Set by syncPoints and read by every later step of the upload chain.
     */
    private SyncCallback listener;
    /**
     * Queue shared by uploadBatch and onBatchSynced; each syncPoints call replaces it.
     */
    private ArrayList<Item> pending;

    /**
     * データベースオブジェクトを取得する
     * @param context アプリケーションコンテキスト
     */
    public MeasurePointSync(Context context){
        this.context = context;
        settings = new UserDao(this.context);
        pointDb = new MeasurePointDao(this.context);
        // The login callback is empty; this instance is used only to read the current user in
        // storePoints.
        syncService = new AccountManager(this.context, new AccountManager.LoginCallback() {
            @Override
            public void onLogin(boolean success, String message, String errorMessage) {
            }
        });
        tableUpdater = new GroupRelationStore(this.context);
        imageStore = new GroupMemberService(this.context);
        pending = new ArrayList<>();
    }

    /**
     * ユーザーログインライブラリ
     */
    private AccountManager syncService;

    /**
     * バッチ送信完了ハンドラ
     * @param batch 送信地点情報配列
     * @param mapping データベース表上のシーケンスID配列
     * @param user ユーザー情報
     */
    private void onBatchSynced(ArrayList<Item> batch, ArrayList<Integer> mapping, ResultRecord user) {
        // テンポラリー表のデータにサーバー表のシーケンスID設定
        for (int i = 0; i < batch.size(); i++) {
            Item item = batch.get(i);
            // The i-th server id goes to the i-th point, so the reply must list ids in the order
            // the batch was sent.
            item.setSequence(mapping.get(i));
            pointDb.updateMeasurePoint(item);
        }
        // 送信済みデータ削除
        for (int i = 0; i < batch.size(); i++) {
            // Removes each sent point from the queue with List.remove(Object).
            pending.remove(batch.get(i));
        }
        // キューにデータがあれば送信
        if (pending.size() > 0) {
            // Continues with the next batch, and success is reported only after a reply empties
            // the queue. Example: 250 points give batches of 100, 100 and 50.
            uploadBatch(user);
            return;
        }
        if (listener != null){
            listener.onResult(true, "");
        }
    }

    /**
     * 100個以内の測定地点情報キューを送信する
     * @param user ユーザー情報
     */
    private void uploadBatch(ResultRecord user){
        // With nothing queued, success is reported immediately and no request is made.
        if (pending.size() > 0) {
            final ArrayList<Item> batch = new ArrayList<>();
            for (Item item : pending) {
                // 送信データキューにデータ挿入
                batch.add(item);
                // Stops at 100 points taken from the head of the queue, which syncPoints sorted
                // with orderById.
                if (batch.size() >= 100){
                    break;
                }
            }
            ApiTask task = new ApiTask(context, "ExecPoint", user);
            task.setListener(new ApiTask.ApiListener() {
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
                            // A reply other than "1" ends the chain; the batch stays in pending
                            // and no ids are stored.
                            listener.onResult(false, errorMessage);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // リスナーに通知
                    if (listener != null){
                        // A transport failure reports an empty message and leaves the queue
                        // unchanged.
                        listener.onResult(false, "");
                    }
                }
            });
            task.execute(batch);
        }
        else {
            if (listener != null){
                listener.onResult(true, "");
            }
        }
    }

    /**
     * ダウンロードした測定地点情報をデータベースに登録し、
     * アイコンがJPEG画像であれば保存する
     * @param downloader 地点情報配列
     * @param userSeq ユーザーシーケンスID
     * @return 成否
     */
    private boolean storeDownloadedPoints(ArrayList<Item> downloader, int userSeq){
        boolean status = true;
        for (Item item : downloader){
            // Each point is upserted by server_id before its icon is handled, so a point whose
            // export then fails is already stored.
            upsertPoint(item, SqlFilters.equalInt("server_id", item.getSequence()));
            String ext = AppUtils.getFileExtension(item.getIconFile());
            // Only icons whose extension is exactly jpg or jpeg are exported, passing the point's
            // rank, the constant 1, the icon file name and the label.
            if (!TextUtils.isEmpty(ext) && (ext.equals("jpg") || ext.equals("jpeg"))){
                PhotoManager photo = new PhotoManager(this.context, null);
                try {
                    photo.exportPhoto(item.getRank(), 1, item.getIconFile(), item.getLabel());
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first IOException ends the loop, so later points are neither stored nor
                    // exported, and false is returned.
                    status = false;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * データベースに単一測定地点情報を登録・更新する
     * @param updateItem 測定情報
     * @param key 測定情報を特定するSQLを挟むWHERE句
     * @return 登録・更新の実行成否
     * */
    private boolean upsertPoint(Item updateItem, String key){
        // Looks up by the caller's WHERE clause; only the first match is compared.
        ArrayList<Item> tempList = queryPoints(null, key);
        boolean updated = false;
        if (tempList.size() <= 0){
            // データベースにデータを追加
            pointDb.insertMeasurePoint(updateItem);
            updated = true;
        }
        else {
            // Nine fields are compared; any difference overwrites the stored row under its local
            // index, otherwise nothing is written and false is returned.
            if (
                    !updateItem.getTitle().equals(tempList.get(0).getTitle()) ||
                            !updateItem.getSubtitle().equals(tempList.get(0).getSubtitle()) ||
                            updateItem.getScale() != tempList.get(0).getScale() ||
                            updateItem.getOffset() != tempList.get(0).getOffset() ||
                            updateItem.getSequence() != tempList.get(0).getSequence() ||
                            updateItem.getRank() != tempList.get(0).getRank() ||
                            !updateItem.getIconFile().equals(tempList.get(0).getIconFile()) ||
                            updateItem.getKind() != tempList.get(0).getKind() ||
                            !updateItem.getTag().equals(tempList.get(0).getTag())){
                // ローカルIDをレコードから同一とする
                updateItem.setIndex(tempList.get(0).getIndex());
                // データベースのデータを上書き
                pointDb.updateMeasurePoint(updateItem);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Returns the formatted latest getDate among the points; the first element seeds the maximum
     * and only a strictly later date (compareTo returning 1) replaces it. fetchPointList calls it
     * only with a non-empty list.
     */
    private String latestPointDate(ArrayList<Item> downloader){
        Date latest = null;
        for (Item item : downloader){
            // 最新の日付を保持
            if (latest == null){
                latest = item.getDate();
            }
            switch (item.getDate().compareTo(latest)){
                case 1:
                    latest = item.getDate();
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
    public String orderByMeasureSet(){
        // Builds an ordering on the measure_set column, with the same true flag as the other
        // ordering helpers.
        return DateQuery.orderBy("measure_set", true);
    }

    /**
     * データベースから測定地点情報の配列を問い合わせる
     * @param key WHERE句に挟むSQL
     * @return 地点情報の配列 存在しない場合は要素数のない配列を返す
     */
    public ArrayList<Item> queryPoints(String sortKey, String key){
        ArrayList<Item> results = new ArrayList<Item>();
        // データベースにクエリを発行
        results = pointDb.loadMeasurePoints(key, sortKey);
        return results;
    }

    public void fetchPointList(Event event, final ResultRecord user, final int userSeq, final ResultCallback callback){
        AppUtils.logDebug("[LOG]");
        // A null event sends a null date to the server.
        String eventDate = event != null ? event.getOwner() : null;
        // モジュールに送信
        ApiTask task = new ApiTask(context, "PointList", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String result, String message, String errorMessage, final Object[] response) {
                if (result.equals("1")) {
                    String date = "";
                    // On result "1" the first response element is read as the downloaded point
                    // list.
                    ArrayList<Item> items = (ArrayList<Item>)response[0];
                    if (items.size() > 0) {
                        if (!storeDownloadedPoints(items, userSeq)) {
                            // リスナーに通知
                            if (callback != null){
                                // A failed store reports false with errorMessage and an empty
                                // date.
                                callback.onResult(false, errorMessage, date);
                            }
                            return;
                        }
                        date = latestPointDate(items);
                    }
                    // リスナーに通知
                    if (callback != null){
                        // An empty download reports success with an empty date.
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
        // PointList receives the user sequence first, then the event's owner value.
        task.execute(userSeq, eventDate);
    }

    public interface ResultCallback {
        void onResult(boolean success, String message, String date);
    }

    public interface SyncCallback {
        void onResult(boolean success, String message);
    }

    /**
     * ユーザーのサーバーデータベースとの地点情報同期処理
     * 未送信の地点情報を送信し、結果をリスナーに通知
     */
    public void syncPoints(Event event, ResultRecord user, int userSeq, SyncCallback callback){
        AppUtils.logDebug("[LOG]");
        // Empty by default, so without an owner value the load gets an empty clause rather than
        // null.
        String key = "";
        listener = callback;

        // event must be non-null. A set owner value is parsed as a date and limits the queue to
        // this user's points with upd_date after it in milliseconds.
        if (event.getOwner() != null){
            ArrayList<String> clause = new ArrayList<String>();
            clause.add(SqlFilters.equalInt("user_seq", userSeq));
            clause.add(SqlFilters.greaterThanLong("upd_date", DateUtils.toMillis(DateUtils.parseDate(event.getOwner()))));
            key = SqlFilters.joinAnd(clause);
        }
        // 未送信データ取得
        pending = queryPoints(orderById(), key);

        // 送信
        uploadBatch(user);
    }

    /**
     * データベースから指定されたキーワードに合致する地点情報を削除する
     * @param key WHERE句に挟むSQL
     * @return 成否
     */
    public boolean deleteWhere(String key){
        boolean status = false;
        // Returns the DAO's result as is, with key passed straight through as the WHERE clause.
        if (pointDb.deleteWhere(key)){
            status = true;
        }
        return status;
    }

    /**
     * 与えられた測定地点情報をローカルデータベースに追加登録する
     * Tテーブルへの登録・更新履歴を残すためにGテーブルを更新する
     * @param updateList 地点情報配列インスタンス
     * @return 成否
     * */
    public boolean storePoints(ArrayList<Item> updateList){
        boolean status = true;
        int updated = 0;

        // 同期日付記録
        Date lastDate = DateUtils.now();

        // Unlike storeMeasurements, no pending stage is cleared or flushed here, because
        // upsertPoint writes each point directly.
        for (Item item : updateList){
            // 更新日付の最大値に一致させる
            while (true) {
                // 現在時刻が前回の日付より後になるまで待つ
                Date now = DateUtils.now();
                // 今回の同期データはすべて別のDate値となる
                if (now.compareTo(lastDate) == 1) {
                    // Spins until the clock passes lastDate, so each point gets a distinct,
                    // strictly increasing date. Example: with lastDate at T, a point gets the
                    // first reading after T, and the next point a reading after that one.
                    item.setDate(now);
                    break;
                }
            }
            // 最終データ日付修正
            lastDate = item.getDate();

            // Matches on the local _id taken from getIndex.
            if (upsertPoint(item, SqlFilters.equalInt("_id", item.getIndex()))){
                updated++;
            }
        }

        // When at least one point changed, a group record for m_point is saved with the current
        // user's sequence twice, the last assigned date and null; its result is returned.
        if (updated > 0){
            // 更新情報を保存する
            ResultRecord settings = syncService.getCurrentUser();
            // 更新日時を通知
            status = tableUpdater.saveGroupUser(settings.getSequence(), settings.getSequence(), "m_point", DateUtils.formatDate(lastDate), null);
        }
        return status;
    }

    /**
     * measure_point列の最大値を取得する
     * @return キーとして使用する文字列
     */
    public String orderByMeasurePoint(){
        // Builds an ordering on the measure_point column.
        return DateQuery.orderBy("measure_point", true);
    }

    /**
     * _id列の最大値を取得する
     * @return キーとして使用する文字列
     */
    public String orderById(){
        // Builds an ordering on the _id column; syncPoints uses it as the sort of the upload
        // queue.
        return DateQuery.orderBy("_id", true);
    }
}
