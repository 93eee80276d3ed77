/*
 * Validates, stores and uploads test courses (Procedure lists with their measurement Items) and
 * starts a server sync request. validate checks a course list, merges the items of all non-deleted
 * courses keeping the newest of each, and writes items and then courses through
 * MeasurePointController and TestCourseSync. saveRecord builds on validate to replace or add a
 * single course. uploadRecords sends version-1 courses and their distinct items to the device
 * through the shared LumiTesterLink. startSync runs a MeasureTask. Both uploadRecords and
 * startSync report through SyncListener, and results are dropped when no listener is set.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.account.TestCourseSync;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class SyncController {

    private AppPrefs appState;
    private TestCourseSync store;
    private MeasurePointController validator;
    private LumiTesterLink commManager;
    private Context context;
    private MeasureTask requestTask;
    private SyncListener listener;

    public SyncController(Context context) {
        appState = AppPrefs.getInstance();
        commManager = LumiTesterLink.getInstance();

        this.context = context;
        store = new TestCourseSync(this.context);
        validator = new MeasurePointController(this.context);
    }

    /**
     * Linear search that matches on getSequence only and returns the first match's index or -1. As
     * a result, validate treats items with equal sequence as the same item whatever their other
     * fields.
     */
    private int indexOfItem(ArrayList<Item> items, Item item) {
        for ( int i = 0; i < items.size(); i++ ) {
            if ( items.get(i).getSequence() == item.getSequence() ) {
                return i;
            }
        }
        return -1;
    }
    
    private MeasureTask.Listener requestCallback = new MeasureTask.Listener() {
        @Override
        public void onEvent(boolean success, String errMessage) {
            onRequestResult(success, errMessage);
        }
    };
    
    /**
     * Clears requestTask, then reports success with an empty message. On failure it reports the
     * text ApiTask.getMessage maps from errMessage, falling back to WD_ERR_18 when that text is
     * empty.
     */
    private void onRequestResult(boolean success, String errMessage)
    {
        requestTask = null;
        if ( success ){
            if ( listener == null )
                return;
            listener.onResult(success, "");
        } else {
            String msg = new ApiTask(context, "ChangePassword", new ResultRecord()).getMessage(errMessage);
            if ( msg.length() > 0 ) {
                if ( listener != null )
                    listener.onResult(success, msg);
            } else {
                if ( listener == null )
                    return;
                listener.onResult(success, context.getResources().getString(R.string.WD_ERR_18));
            }
        }
    }
    
    /**
     * True only when compareTo yields exactly -1 or 0; any other result, including another
     * negative value, gives false. Callers pass the stored item first, so a candidate with an
     * equal or later date replaces the stored one.
     */
    private boolean isNewerItem(Item item1, Item item2) {
    	switch (item1.getDate().compareTo(item2.getDate())) {
		case -1:
		case 0:
			return true;
		default:
			return false;
		}
    }
    
    ////////////////////////////////////////////////////////////
    // 概要:CSVファイルをチェックし、問題なければDBに保存する。
    // 引数:
    //    procedures    : 測定条件(CSVファイル)
    // 戻り値:エラーメッセージ。問題なければ空文字。
    ////////////////////////////////////////////////////////////
    public String validate(ArrayList<Procedure> procedures) {
        // Every check returns before anything is written, so a failing list leaves both tables
        // untouched.
        String result;
        
        // 変数の初期化
        ArrayList<Item>items = new ArrayList<Item>();
        ArrayList<Item>saveItems = new ArrayList<Item>();
        ArrayList<String>testCodes = new ArrayList<String>();
        
        // 改行コードを取得
        String newLine = System.getProperty("line.separator");
        int index;
        // 測定項目リストの作成
        for (Procedure procedure : procedures) {
        	// 削除フラグ判定
            if (procedure.getFlag() != 0) {
            	// 削除フラグが立っている場合は飛ばす。
            	continue;
            }

            // Items are merged across all non-deleted courses. A course with no steps adds nothing
            // here and is rejected in the second pass.
            for ( int j = 0; j < procedure.getSteps().size(); j++ ) {
            	// 測定項目が存在するか確認
            	index = indexOfItem(items, procedure.getSteps().get(j).getItem());
                if ( index == -1 ) {
                	// The tag check runs only when an item's sequence is first seen; later
                	// occurrences that replace it are not checked.
                	if (TextUtils.isEmpty(procedure.getSteps().get(j).getItem().getTag())) {
                		return procedure.getTitle() + newLine + procedure.getSteps().get(j).getItem().getSubtitle() + newLine + newLine + context.getResources().getString(R.string.WD_ERR_31);
                	}
                    items.add(procedure.getSteps().get(j).getItem());
                    // Only items from courses with version 1 go into saveItems, and only saveItems
                    // counts toward the 200-item limit. The full items list is still passed to
                    // storeMeasurePoints.
                    if ( procedure.getVersion() == 1 ) {
                        saveItems.add(procedure.getSteps().get(j).getItem());
                    }
                } else {
                	// 最終更新日時の比較
                	if (isNewerItem(items.get(index), procedure.getSteps().get(j).getItem())) {
                		items.set(index, procedure.getSteps().get(j).getItem());
                	}
                	index = indexOfItem(saveItems, procedure.getSteps().get(j).getItem());
                	if (index != -1) {
                		if (isNewerItem(saveItems.get(index), procedure.getSteps().get(j).getItem())) {
                			saveItems.set(index, procedure.getSteps().get(j).getItem());
                		}
                	} else {
                        if ( procedure.getVersion() == 1 ) {
                            // CSV内の同じ項目の更新日時が異なる場合は、最新のものを保存対象とする。
                            saveItems.add(procedure.getSteps().get(j).getItem());
                        }
                    }
                }
            }
        }

        // 保存対象の測定項目数の上限チェック
        if(saveItems.size() != 0 && 200 < saveItems.size()) {
            return context.getResources().getString(R.string.WD_ERR_35);
        }

        for (Procedure procedure : procedures) {
            // 削除フラグ判定
            if (procedure.getFlag() != 0) {
            	// 削除フラグが立っている場合は飛ばす。
            	continue;
            }
            // テストコード,テスト名,テスト内容のチェックを行う。
            if (TextUtils.isEmpty(procedure.getTitle())) {
                return context.getResources().getString(R.string.WD_ERR_31);
            }
            if (TextUtils.isEmpty(procedure.getNote())) {
                return procedure.getTitle() + newLine + newLine + context.getResources().getString(R.string.WD_ERR_31);
            }

            // 測定回数のチェック
            if (procedure.getCount() == 0) {
                return procedure.getTitle() + newLine + newLine + context.getResources().getString(R.string.WD_ERR_31);
            }
            
            // ステップ数のチェック
            if (procedure.getSteps().size() == 0) {
                return procedure.getTitle() + newLine + newLine + context.getResources().getString(R.string.WD_ERR_31);
            }
            
            // CSVファイルにテスト名(テストコード)の重複があるかチェック
            if (testCodes.indexOf(procedure.getTitle()) == -1) {
            	testCodes.add(procedure.getTitle());
            } else {
            	return procedure.getTitle() + newLine + newLine + context.getResources().getString(R.string.WD_ERR_34);
            }
        }

        // 各テーブルにデータを書き込み
        if (!validator.storeMeasurePoints(items) || !store.saveCourses(procedures)) {
            result = context.getResources().getString(R.string.WD_ERR_18);
        } else {
            result = "";
        }
        
        return result;
    }
    
    
    ////////////////////////////////////////////////////////////
    // 概要:テストコースを保存する。
    // 戻り値:成功時は空文字、失敗時はエラーメッセージ
    ////////////////////////////////////////////////////////////
    public String saveRecord(Procedure proc)
    {
        ArrayList<Procedure> procedures = loadRecords();
        int i = 0;
        // Replaces the first course with the same getLevel. When none matches, the loop ends with
        // i equal to the size (3 courses and no match leave i = 3), and the course is appended.
        for ( i = 0; i < procedures.size(); i++ ) {
            if ( procedures.get(i).getLevel() == proc.getLevel() ) {
                procedures.set(i, proc);
                break;
            }
        }
        if ( procedures.size() <= i ) {
            procedures.add(proc);
        }
        // The whole list is revalidated and rewritten, so an error in any stored course also
        // blocks saving this one.
        return validate(procedures);
    }

    ////////////////////////////////////////////////////////////
    // 概要:テストコース一覧情報を取得する。
    // 引数:
    // 戻り値:テストコース一覧
    ////////////////////////////////////////////////////////////
    public ArrayList<Procedure> loadRecords()
    {
        // Keeps only courses whose flag is 0, the same rule validate uses to skip deleted ones.
        ArrayList<Procedure> procedures = new ArrayList<Procedure>();
        // テストコースリストを取得
        ArrayList<Procedure> courses = store.loadCourses();
        for(Procedure course : courses) {
            if(course.getFlag() == 0) {
                procedures.add(course);
            }
        }
        return procedures;
    }
    
    public void setListener(SyncListener listener) {
        this.listener = listener;
    }
    
    /**
     * Without a network connection, the listener is told success with an empty message and no
     * request is made. Otherwise a MeasureTask built from the stored user runs, and its outcome
     * arrives through requestCallback.
     */
    public void startSync() {
        if ( !AppUtils.isNetworkConnected(this.context) ) {
            onRequestResult(true, "");
            return;
        }
        
        // 認証情報の取得
        AccountController accountinfo = new AccountController(this.context);
        
        requestTask = new MeasureTask(this.context, accountinfo.loadUser());
        requestTask.setListener(requestCallback);
        requestTask.execute((byte) 70);
    }
    
    ////////////////////////////////////////////////////////////
    // 概要:LumiTesterにレベル情報をアップロードする。
    // 引数:
    //    procedures        :レベル情報
    // 戻り値:true:アップロード開始 false:失敗
    ////////////////////////////////////////////////////////////
    public boolean uploadRecords(ArrayList<Procedure> procedures) {

        // Returns true only when sending has started; the device's answer arrives later through
        // commCallback. Returns false without connecting when more than 20 uploadable courses
        // remain or they contain no items.
        ArrayList<Item>items = new ArrayList<Item>();
        boolean isMatch = true;
        int i = 0;
        int j = 0;
        
        // アップロード可能なテストコースを取得
        ArrayList<Procedure> uploadProcedures = filterUploadable(procedures);
        
        // 送信する測定項目の一覧を重複なしで作成
        for (Procedure procedure : uploadProcedures) {
            // Items are de-duplicated by getIndex, unlike validate's getSequence. After the inner
            // loop, j equals items.size() only when no match was found, which triggers the add.
            for (i = 0; i < procedure.getSteps().size(); i++) {
            	for (j = 0; j < items.size(); j++) {
                    if (items.get(j).getIndex() == procedure.getSteps().get(i).getItem().getIndex()) {
                        break;
                    }
                }
                if (items.size() <= j) {
                    items.add(procedure.getSteps().get(i).getItem());
                }
            }
        }
        
        // Procedure数のチェック
        if (20 < uploadProcedures.size()) {
            isMatch = false;
        }
        
        // 測定項目とプロシージャを送信する。
        if (items.size() != 0 && isMatch) {
            commManager.connect(this.context, commCallback);
            commManager.startMeasurement(items, uploadProcedures);
        } else {
            isMatch = false;
        }
        
        return isMatch;
    }
    
    ////////////////////////////////////////////////////////////
    // 概要:アップロード対象のテストコースを抽出する。
    // 引数:
    //    procedures    : テストコース
    // 戻り値:アップロード対象のテストコース
    ////////////////////////////////////////////////////////////
    public ArrayList<Procedure> filterUploadable(ArrayList<Procedure> procedures) {
        // Keeps courses whose flag is not 1 and whose version is 1. Unlike loadRecords, flag
        // values other than 0 and 1 pass here.
        ArrayList<Procedure> filteredProcedures = new ArrayList<Procedure>();
        for (Procedure procedure : procedures) {
        	if (procedure.getFlag() != 1 && procedure.getVersion() == 1) {
                filteredProcedures.add(procedure);
        	}
        }
        return filteredProcedures;
    }
    
    // 呼び出し元へ返す結果
    public interface SyncListener {
        /**
         * onResult comes from the startSync path, onDataChanged from a device disconnect, and
         * onUploadSuccess or onUploadFailure from step progress after uploadRecords.
         */
        public void onResult(boolean status, String errMessage);
        public void onDataChanged();
        public void onUploadSuccess();
        public void onUploadFailure();
    }
    
    /**
     * Only onStepProgress and onDisconnected act; every other device event is ignored.
     */
    private LumiTesterLink.DeviceCallback commCallback = new LumiTesterLink.DeviceCallback() {
        
        @Override
        public void onTimeout(int step) {
        }
        
        @Override
        public void onStop() {
        }
        
        @Override
        public void onStatusChanged(int status_code) {
        }
        
        @Override
        public void onStepProgress(int step) {
            // Step 0 counts as upload success; any other step value is reported as failure.
            if (step == 0) {
                if (listener != null) {
                    listener.onUploadSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onUploadFailure();
                }
            }
        }
        
        @Override
        public void onStepFailed(int step, int error) {
        }
        
        @Override
        public void onSetupComplete(int maxCount, int maxItemCount, int maxFlag, int maxItemFlag) {
        }
        
        @Override
        public void onRangeReceived(int index) {
        }
        
        @Override
        public void onRangeError(int index, int error) {
        }
        
        @Override
        public void onProgress(int measurementMinutes, int measureTimeMinutes) {
        }
        
        @Override
        public void onMeasurementReceived(Result point) {
        }
        
        @Override
        public void onMeasurement(Result point) {
        }
        
        @Override
        public void onLiveModeChanged(boolean flag) {
        }
        
        @Override
        public void onLampStateChanged(boolean flag) {
        }
        
        @Override
        public void onFlagsReceived(int lastFlags, boolean lampFlag, int memberFlags, int flags) {
        }
        
        @Override
        public void onFlagValueReceived(int counter, boolean flag, int value) {
        }
        
        @Override
        public void onFlagReceived(int index, boolean flag) {
        }
        
        @Override
        public void onEnabledChanged(boolean flag) {
        }
        
        @Override
        public void onDone() {
        }
        
        @Override
        public void onDisconnected() {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
        
        @Override
        public void onCompleted() {
        }
        
        @Override
        public void onCheckResult(int code, boolean result) {
        }
        
        @Override
        public void onBatchProgress(int measurementMinutes, int checkTimeMinutes) {
        }
        
        @Override
        public void onBatchCount(int count) {
        }
        
        @Override
        public void onAbort() {
        }
    };
}
