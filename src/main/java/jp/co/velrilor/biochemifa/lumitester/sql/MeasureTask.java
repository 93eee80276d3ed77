/*
 * Runs a chain of synchronization steps for the signed-in account, one after another through a
 * Handler message loop, with the steps chosen by a bit mask. doInBackground turns the mask into an
 * ordered list of step codes ending in 8, and runNextStep walks that list. Each step resets shared
 * state and posts a message; the handler methods then look up the stored record for the current
 * target, may push local changes, fetch remote JSON and save it, and then repeat, move to the next
 * entry in items, or advance to the next step. The fields step, index, event, resultText and
 * status carry state between these asynchronous callbacks, so the methods rely on being reached in
 * this message order. Any failure jumps to the final entry, which reports success and message to
 * the Listener.
 */
package jp.co.velrilor.biochemifa.lumitester.sql;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;

import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.account.GroupRelationStore;
import jp.co.velrilor.biochemifa.lumitester.account.InfoSync;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.account.MeasurePointSync;
import jp.co.velrilor.biochemifa.lumitester.account.MeasurerSync;
import jp.co.velrilor.biochemifa.lumitester.account.TestCourseSync;
import jp.co.velrilor.biochemifa.lumitester.database.MeasurerDao;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * 計測関連の連携タスクを順次実行するクラス
 */
public class MeasureTask extends AsyncTask {
    private Context context;
    private UserDao localStore;
    private MeasurerDao fileStore;
    private AccountManager userManager;
    /**
     * Source of the per-table record lookups and saves done by checkRecord, fetchPoint,
     * fetchMeasureData and finishStep.
     */
    private GroupRelationStore recordRepository;
    private MeasurerSync measurerRepository;
    private MeasurePointSync pointRepository;
    private MeasureDataSync measureDataRepository;
    private ResultRecord user;
    private InfoSync testInfoRepository;
    /**
     * Supplies the list that step 3 stores in items.
     */
    private GroupMemberService itemListLoader;
    private TestCourseSync courseRepository;
    /**
     * Filled by step 3; steps 4 and 5 walk it one entry per target, using index.
     */
    private ArrayList<Reading> items; // 処理対象の一覧
    /**
     * Position of the current target in items; every reset helper sets it back to 0, and
     * finishStep advances it only in steps 4 and 5.
     */
    private int index;
    /**
     * Record last looked up for the current target and table; the sync and fetch calls receive it,
     * and each reset helper clears it.
     */
    private Event event;
    /**
     * Read from the first execute argument; doInBackground maps each bit to one step code.
     */
    private int flags;  // 更新方法のフラグ
    private Listener listener; // リスナー
    /**
     * After runNextStep increments it, step - 1 indexes the running code in steps; 0 means not
     * started or finished.
     */
    private int step = 0; // 実行中の処理ステップ
    /**
     * Cleared on the first failure and never set back; the final step reports it through the
     * Listener.
     */
    private boolean success = true;
    /**
     * Error text from a failing callback, passed to the Listener; a failed save in finishStep
     * leaves it unchanged.
     */
    private String message;
    /**
     * Ordered step codes built by doInBackground; the last entry is always 8, the reporting step.
     */
    private ArrayList<Integer> steps = new ArrayList<Integer>();
    /**
     * Set when step 4 gets a non-empty result; once that target's fetches come back empty,
     * finishStep calls downloadMeasurements for it and clears the flag.
     */
    private boolean retryPending = false; // ダウンロード処理が必要かどうか
    /**
     * Last JSON text a fetch callback delivered; finishStep saves it, and an empty value ends the
     * repeat loop for a target.
     */
    private String resultText;
    /**
     * Bit 0x01 records that an update succeeded for the current target; only checkRecord resets
     * it.
     */
    private byte status;

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param user    アカウント情報格納クラス
     */
    public MeasureTask(Context context, ResultRecord user) {
        this.context = context;
        this.localStore = new UserDao(this.context);
        this.fileStore = new MeasurerDao(this.context);
        // The login callback does nothing; in this class the manager serves only getCurrentUser,
        // fetchUserInfo and syncUser.
        this.userManager = new AccountManager(this.context,
                new AccountManager.LoginCallback() {
                    @Override
                    public void onLogin(boolean success, String message, String password) {
                    }
                });
        this.recordRepository = new GroupRelationStore(this.context);
        this.measurerRepository = new MeasurerSync(this.context);
        this.pointRepository = new MeasurePointSync(this.context);
        this.measureDataRepository = new MeasureDataSync(this.context);
        // Must run before InfoSync is constructed, because InfoSync is handed this user.
        this.user = userManager.getCurrentUser();
        this.testInfoRepository = new InfoSync(this.context, this.user);
        this.itemListLoader = new GroupMemberService(this.context);
        this.courseRepository = new TestCourseSync(this.context);
        this.items = new ArrayList<Reading>();
        this.index = 0;
    }

    /**
     * 現在のステップに応じた取得処理を行う(ResultCallbackを使う)
     *
     * @param event    項目情報
     * @param db       アカウント情報
     * @param no       対象ID
     * @param callback コールバック (nullに成り得る)
     */
    private void runWithResult(
            Event event,
            ResultRecord db,
            int no,
            final ResultCallback callback
    ) {
        // runNextStep has already incremented step, so step - 1 selects the running code. Codes 3
        // and 8 have no branch, and runNextStep never routes them here.
        switch (steps.get(step - 1).intValue()) {
            case 1:
                this.userManager.fetchUserInfo(
                        this.user,
                        this.user.getSequence(),
                        new AccountManager.UserInfoCallback() {
                            @Override
                            public void onUserInfo(boolean success, String message, String jsonString) {
                                // Stored before the callback runs, so finishStep, reached through
                                // message 5, sees this result.
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
            case 4:
                // no comes from currentId, so in steps 4 and 5 it is the id of the current entry
                // in items.
                this.pointRepository.fetchPointList(this.event, this.user, no,
                        new MeasurePointSync.ResultCallback() {
                            @Override
                            public void onResult(boolean success, String message, String jsonString) {
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
            case 2:
                this.measurerRepository.fetchMeasurers(this.event, this.user,
                        new MeasurerSync.MeasurerFetchListener() {
                            @Override
                            public void onFetched(boolean success, String message, String jsonString) {
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
            case 6:
                // The info fetch takes no target id, unlike the point, measure-data and course
                // fetches.
                this.testInfoRepository.fetchInfos(this.event, this.user,
                        new InfoSync.InfoFetchListener() {
                            @Override
                            public void onFetched(boolean success, String message, String jsonString) {
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
            case 5:
                this.measureDataRepository.fetchMeasureList(this.event, this.user, no,
                        new MeasureDataSync.ResultCallback() {
                            @Override
                            public void onResult(boolean success, String message, String jsonString) {
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
            case 7:
                this.courseRepository.fetchCourses(this.event, this.user, no,
                        new TestCourseSync.TestCourseFetchListener() {
                            @Override
                            public void onFetched(boolean success, String message, String jsonString) {
                                resultText = jsonString;
                                if (callback != null) {
                                    callback.onResult(success, message);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * 現在のステップに応じた更新処理を行う(StatusCallbackを使う)
     *
     * @param event    項目情報
     * @param db       アカウント情報
     * @param no       対象ID
     * @param callback コールバック (nullに成り得る)
     */
    private void runWithStatus(
            Event event,
            ResultRecord db,
            int no,
            final StatusCallback callback
    ) {
        AppUtils.logDebug("[LOG]");
        // Codes 3 and 6 fall into default, but neither reaches performStep: runNextStep routes 3
        // to loadItems and 6 straight to fetchMeasureData.
        switch (steps.get(step - 1).intValue()) {
            case 1:
                // Sends db, the account record passed in by performStep, without the looked-up
                // event.
                this.userManager.syncUser(
                        db,
                        new AccountManager.SaveCallback() {
                            @Override
                            public void onSaved(boolean success, String message) {
                                if (callback != null) {
                                    callback.onStatus(success, message);
                                }
                            }
                        });
                break;
            case 4:
                this.pointRepository.syncPoints(event, db, no,
                        new MeasurePointSync.SyncCallback() {
                            @Override
                            public void onResult(boolean success, String message) {
                                if (callback != null) {
                                    callback.onStatus(success, message);
                                }
                            }
                        });
                break;
            case 2:
                // The measurer upload receives only event and db, not the target id.
                this.measurerRepository.uploadPending(event, db,
                        new MeasurerSync.MeasurerUploadListener() {
                            @Override
                            public void onUploaded(boolean success, String message) {
                                if (callback != null) {
                                    callback.onStatus(success, message);
                                }
                            }
                        });
                break;
            case 5:
                this.measureDataRepository.syncMeasurements(event, db, no,
                        new MeasureDataSync.SyncCallback() {
                            @Override
                            public void onResult(boolean success, String message) {
                                if (callback != null) {
                                    callback.onStatus(success, message);
                                }
                            }
                        });
                break;
            case 7:
                this.courseRepository.uploadCourses(event, db, no,
                        new TestCourseSync.TestCourseUploadListener() {
                            @Override
                            public void onUploaded(boolean success, String message) {
                                if (callback != null) {
                                    callback.onStatus(success, message);
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * 項目情報の日時を比較して更新が必要かどうかを調べる
     *
     * @param event 調べる項目情報
     * @return true:更新要/false:更新不要
     */
    private boolean isExpired(Event event) {
        // Decides from two dates on the record, the owner value and the memo value. For example, a
        // null owner with a memo set gives true, and a null or empty memo gives false. Otherwise
        // both are parsed, and the result is true only when the owner date is strictly earlier,
        // such as owner one day before memo.
        boolean result = false;

        // No record means nothing to update.
        if (event != null) {
            // A record with no owner date but a non-null memo counts as stale, even when the memo
            // is empty text.
            if (event.getOwner() == null && event.getMemo() != null) {
                result = true;

            } else if (TextUtils.isEmpty(event.getMemo())) {
                result = false;

            } else {
                Date one = DateUtils.parseDate(event.getOwner());
                Date two = DateUtils.parseDate(event.getMemo());

                // An unparsable memo value gives false instead of a comparison.
                if (two == null) {
                    result = false;
                    return result;
                }

                // Date.compareTo returns exactly -1, 0 or 1, so these cases cover every outcome.
                switch (one.compareTo(two)) {
                    case -1:
                        // 前者の方が古い場合は更新が必要
                        result = true;
                        break;
                    case 0:
                    case 1:
                        // 同じか新しい場合は何もしない
                        break;
                }
            }
        }

        return result;
    }

    //----- Handler -----------------------------------------------------------------------------//

    /**
     * 処理ステータスに応じて各処理を呼び出す
     */
    private Handler handler = new Handler() {
        // Created with the no-argument constructor, so it is bound to the Looper of the thread
        // that constructs this task, and every step method below runs on that thread.
        @Override
        public void handleMessage(Message message) {
            // Message codes: 0 loads items, 1 checks the record, 2 pushes an update, 3 re-reads
            // the record, 4 fetches, 5 saves and moves on.
            switch (message.what) {
                case 1:
                    checkRecord();
                    break;
                case 3:
                    fetchPoint();
                    break;
                case 2:
                    performStep();
                    break;
                case 4:
                    fetchMeasureData();
                    break;
                case 5:
                    finishStep();
                    break;
                case 0:
                    loadItems();
                    break;
                default:
                    break;
            }
        }
    };

    // ----- 補助 --------------------------------------------------------------------------//

    /**
     * アカウントの処理を開始するためにステータスをリセットする
     */
    private void resetStep() {
        // Each reset helper clears event, resultText and index so the next step starts clean;
        // steps 1, 2, 5 and 7 then begin at checkRecord through message 1.
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        Message msg = Message.obtain(this.handler, 1);
        this.handler.sendMessage(msg);
    }

    /**
     * 計測者の処理を開始するためにステータスをリセットする
     */
    private void resetCurrent() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        Message msg = Message.obtain(this.handler, 1);
        this.handler.sendMessage(msg);
    }

    /**
     * 処理対象の一覧をクリアして再ロードする
     */
    private void restartItems() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        // The old list is replaced with an empty one before loadItems runs, so a failed load
        // leaves items empty.
        this.items = null;
        this.items = new ArrayList<Reading>();
        this.index = 0;
        // Message 0 goes to loadItems, which calls runNextStep on either outcome; step 3 does no
        // record check or fetch of its own.
        Message msg = Message.obtain(this.handler, 0);
        this.handler.sendMessage(msg);
    }

    /**
     * 計測点の処理を開始するためにステータスをリセットする
     */
    private void resetForRetry() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        // Step 4 starts with no pending measurement download left from an earlier step.
        this.retryPending = false;
        Message msg = Message.obtain(this.handler, 1);
        this.handler.sendMessage(msg);
    }

    /**
     * 計測データの処理を開始するためにステータスをリセットする
     */
    private void resetMeasure() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        Message msg = Message.obtain(this.handler, 1);
        this.handler.sendMessage(msg);
    }

    /**
     * 情報の処理を開始するためにステータスをリセットする
     */
    private void resetToPoint() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        // Step 6 skips checkRecord and the update path: message 4 goes straight to
        // fetchMeasureData, which looks the record up itself.
        Message msg = Message.obtain(this.handler, 4);
        this.handler.sendMessage(msg);
    }

    /**
     * テストコースの処理を開始するためにステータスをリセットする
     */
    private void resetSession() {
        AppUtils.logDebug("[LOG]");
        this.event = null;
        this.resultText = "";
        this.index = 0;
        Message msg = Message.obtain(this.handler, 1);
        this.handler.sendMessage(msg);
    }

    /**
     * 次の処理を実施する（「更新方法」の一覧から値を読み取る）
     */
    private void runNextStep() {
        // Codes 1 to 7 each start a step, and 8 reports and resets. Failure paths set step to
        // steps.size() - 1 before calling here, which lands on the final 8.
        AppUtils.logDebug("[LOG]");
        // Reads steps at the current index and increments it before the reset helper posts its
        // message, so the handler always sees the advanced step.
        switch (steps.get(this.step).intValue()) {
            case 1:
                this.step++;
                resetStep();
                break;
            case 2:
                this.step++;
                resetCurrent();
                break;
            case 3:
                this.step++;
                restartItems();
                break;
            case 4:
                this.step++;
                resetForRetry();
                break;
            case 5:
                this.step++;
                resetMeasure();
                break;
            case 6:
                this.step++;
                resetToPoint();
                break;
            case 7:
                this.step++;
                resetSession();
                break;
            case 8:
                // リスナーを呼び出して処理結果を通知
                if (this.listener != null) {
                    // When no mask bits are set, steps is just [8] and this call runs directly
                    // from doInBackground on the background thread.
                    this.listener.onEvent(this.success, this.message);
                }
                // Back to 0; the steps list itself is kept.
                this.step = 0;
                break;
        }
    }

    // ----- ステータス処理メソッド ---------------------------------------------------------//

    /**
     * 処理対象の一覧をロードする
     */
    private void loadItems() {
        // The callback calls runNextStep in both cases: on success it moves to the next step in
        // order, and on failure it jumps to step 8 after recording the error.
        this.itemListLoader
                .loadGroupUsers(new GroupMemberService.GroupUsersCallback() {
                    @Override
                    public void onResult(boolean success, String message, ArrayList<Reading> readings) {
                        if (success) {
                            // ArrayList.clone makes a shallow copy, so items is a separate list
                            // that holds the same Reading objects; readings must be non-null on
                            // success.
                            items = (ArrayList<Reading>) readings.clone();
                        } else {
                            MeasureTask.this.success = false;
                            MeasureTask.this.message = message;
                            step = steps.size() - 1; // 強制的に末尾への移行を行う
                        }
                        runNextStep();
                    }
                });
    }

    /**
     * レコードの更新状態をチェックする
     */
    private void checkRecord() {
        // Cleared for each target so that the 0x01 bit seen by finishStep reflects only this
        // target's update.
        this.status = 0x00; // ステータスをリセットする

        Message msg;
        // Outside steps 4 and 5, currentId returns the account id, so this branch is always taken.
        // In those steps it is taken only for an entry whose id equals the account's, or when
        // items is empty.
        if (user.getSequence() == currentId()) {
            // 対象がアカウント自身の場合
            this.event = this.recordRepository.findGroupUser(this.user.getSequence(),
                    this.user.getSequence(), currentTable());
            // A stale record goes to performStep (2). A current record goes straight to
            // fetchMeasureData (4) in step 1, and to fetchPoint (3) in other steps, which re-reads
            // the record with currentId before fetching.
            if (isExpired(this.event)) {
                msg = Message.obtain(this.handler, 2);
            } else if (steps.get(step - 1) != 1) {
                msg = Message.obtain(this.handler, 3);
            } else {
                msg = Message.obtain(this.handler, 4);
            }
        } else {
            // それ以外の対象の場合
            msg = Message.obtain(this.handler, 3);
        }
        this.handler.sendMessage(msg);
    }

    /**
     * 更新が必要な場合の更新処理を行う
     */
    private void performStep() {
        // Pushes local changes for the current step, using the record found by checkRecord and the
        // account id; the callback decides what happens next.
        runWithStatus(this.event, this.user,
                this.user.getSequence(), new StatusCallback() {
                    @Override
                    public void onStatus(boolean success, String message) {
                        if (!success) {
                            MeasureTask.this.success = false;
                            MeasureTask.this.message = message;
                            // Pointing step at the last index makes runNextStep read the final 8,
                            // which reports to the Listener.
                            step = steps.size() - 1; // 強制的に末尾への移行を行う
                            runNextStep();
                        } else {
                            // 更新ステータスを上げる
                            MeasureTask.this.status = (byte) (status | 0x01);

                            Message msg;
                            // Step 1 fetches right away; other steps go through fetchPoint, which
                            // looks the record up again before the fetch.
                            if (steps.get(step - 1) == 1) {
                                // アカウントの場合はそのまま取得処理に進む
                                msg = Message.obtain(
                                        handler,
                                        4);
                            } else {
                                // それ以外はレコード情報を再取得する
                                msg = Message.obtain(handler,
                                        3);
                            }
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * 対象のレコード情報をロードする
     */
    private void fetchPoint() {
        // Looks the record up by account id, current target id and step table, then continues with
        // the fetch through message 4.
        this.event = this.recordRepository.findGroupUser(this.user.getSequence(),
                currentId(), currentTable());

        Message msg = Message.obtain(this.handler,
                4);
        this.handler.sendMessage(msg);
    }

    /**
     * 取得処理を行う
     */
    private void fetchMeasureData() {
        // Step 6 arrives here without passing checkRecord or fetchPoint, so its record is looked
        // up now; every other step has already set event.
        if (steps.get(step - 1) == 6) {
            this.event = this.recordRepository.findGroupUser(this.user.getSequence(),
                    currentId(), currentTable());
        }
        // On success it continues to finishStep through message 5; on failure it jumps to the
        // final step.
        runWithResult(this.event, this.user,
                currentId(), new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        if (success) {
                            Message msg = Message.obtain(handler, 5);
                            handler.sendMessage(msg);
                        } else {
                            MeasureTask.this.success = false;
                            MeasureTask.this.message = message;
                            step = steps.size() - 1; // 強制的に末尾への移行を行う
                            runNextStep();
                        }
                    }
                });
    }

    /**
     * 取得結果をレコード情報に記録して次の処理に進む
     */
    private void finishStep() {
        // The save is skipped only when nothing was updated for this target and the fetch returned
        // empty text; otherwise resultText is saved, and a false return goes to the failure
        // branch. For example, status 0 with resultText "" skips the save and continues, while
        // status 0x01 with resultText "" still saves.
        if (((this.status & 0x01) == 0 && TextUtils.isEmpty(this.resultText))
                || this.recordRepository.saveGroupUser(this.user.getSequence(),
                currentId(), currentTable(), this.resultText, this.resultText)) {
            // A non-empty result in any step but 1 repeats the cycle for the same target:
            // fetchPoint re-reads the record and another fetch follows, until a fetch returns
            // empty text. Step 1 never repeats.
            if (steps.get(step - 1) != 1 && !TextUtils.isEmpty(this.resultText)) {
                // 取得結果がある場合はレコード情報を再取得して続行する
                if (steps.get(step - 1) == 4) {
                    // Records that point data arrived, so measurements for this target are
                    // downloaded once its loop ends.
                    this.retryPending = true;
                }
                Message msg = Message.obtain(handler, 3);
                handler.sendMessage(msg);
            } else {
                if (this.retryPending) {
                    this.retryPending = false;
                    // currentId still refers to the target whose loop just ended, because index
                    // has not advanced yet.
                    this.measureDataRepository.downloadMeasurements(currentId());
                }

                // Steps 4 and 5 process every entry in items before advancing. For example, with
                // three entries index goes 0, 1, 2, and on reaching 3 runNextStep starts the next
                // step.
                if (isPointMode()) {
                    this.index++;
                    // With items empty, index becomes 1 and this test fails at once, so the step
                    // ran a single time for the account id.
                    if (this.index < this.items.size()) {
                        // 未処理の対象が残っている場合は次の対象に進む
                        Message msg = Message.obtain(handler, 1);
                        handler.sendMessage(msg);
                    } else {
                        runNextStep();
                    }
                } else {
                    runNextStep();
                }
            }
        } else {
            this.success = false;
            // A failed save makes the same jump to the final step as the other failure paths.
            this.step = this.steps.size() - 1; // 強制的に末尾への移行を行う
            runNextStep();
        }
    }

    /**
     * 対象ごとに処理するステップかどうか調べる。
     *
     * @return 計測点または計測データのステップの場合にはtrue、そうでない場合にはfalse
     */
    private boolean isPointMode() {
        boolean result = false;
        // Uses step - 1, so it must be called only after runNextStep has advanced step; with step
        // 0 the get call would throw.
        if (steps.get(this.step - 1).intValue() ==
                4 ||
                steps.get(this.step - 1).intValue() ==
                        5) {
            result = true;
        }
        return result;
    }

    /**
     * 現在処理中の対象のIDをint値で取得する
     *
     * @return 現在処理中のID
     */
    private int currentId() {
        // For example, in step 4 with items holding readings whose getGain values are 12 and 15,
        // and index 1, the id is 15. With items empty, or in any other step, it is the account's
        // sequence.
        return isPointMode() ?
                (
                        this.items.size() == 0 ?
                                this.user.getSequence() :
                                this.items.get(this.index).getGain()
                )
                :
                this.user.getSequence();
    }

    /**
     * 現在処理中の対象のテーブル名をString値で取得する
     *
     * @return 現在処理中のテーブル名
     */
    private String currentTable() {
        // Names the table under which records are found and saved for each step code. Codes 3 and
        // 8 get the empty string, but neither reaches a record lookup.
        String result = "";
        switch (steps.get(this.step - 1).intValue()) {
            case 1:
                result = "m_user";
                break;
            case 2:
                result = "m_measurer";
                break;
            case 4:
                result = "m_point";
                break;
            case 5:
                result = "t_measure_data";
                break;
            case 7:
                result = "m_test_course";
                break;
            case 6:
                result = "t_info";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * リスナーを設定する.
     *
     * @param listener リスナー
     */
    public void setListener(Listener listener) {
        // May be left null; runNextStep then finishes without reporting.
        this.listener = listener;
    }

    /**
     * コールバック（更新処理）
     */
    private interface StatusCallback {
        /**
         * 処理結果を通知する
         */
        void onStatus(boolean status, String message);
    }

    /**
     * コールバック（取得処理）
     */
    private interface ResultCallback {
        /**
         * 処理結果を通知する
         */
        void onResult(boolean status, String message);
    }

    /**
     * リスナー
     */
    public interface Listener extends EventListener {
        /**
         * 処理結果を通知.
         */
        void onEvent(boolean status, String message);
    }

    //----- AsyncTask ---------------------------------------------------------------------------//

    @Override
    protected Object doInBackground(Object[] params) {
        // The first argument must be a Byte; any other type throws ClassCastException here.
        this.flags = ((Byte) params[0]).byteValue();

        // Bits are tested in a fixed order, not bit order: 0x20 (code 3, load items) comes before
        // 0x04 and 0x08, so items is filled before steps 4 and 5 walk it. For example, 0x2D gives
        // [1, 3, 4, 5, 8].
        this.step = 0;
        if ((this.flags & 0x01) != 0) {
            this.steps.add(Integer.valueOf(1));
        }
        if ((this.flags & 0x02) != 0) {
            this.steps.add(Integer.valueOf(2));
        }
        if ((this.flags & 0x20) != 0) {
            this.steps.add(Integer.valueOf(3));
        }
        if ((this.flags & 0x04) != 0) {
            this.steps.add(Integer.valueOf(4));
        }
        if ((this.flags & 0x08) != 0) {
            this.steps.add(Integer.valueOf(5));
        }
        if ((this.flags & 0x10) != 0) {
            this.steps.add(Integer.valueOf(6));
        }
        if ((this.flags & 0x40) != 0) {
            this.steps.add(Integer.valueOf(7));
        }
        // The reporting code is added last unconditionally, which the failure jumps to
        // steps.size() - 1 rely on.
        this.steps.add(Integer.valueOf(8));
        // Starts the chain. Later work happens through handler messages and callbacks, so this
        // method returns null before the steps finish.
        runNextStep();

        return null;
    }
}
