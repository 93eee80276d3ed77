/*
 * Reads, sorts, groups, exports and syncs a user's measurement points. Most query methods build
 * SQL filter strings with SqlFilters that include user_seq and del_flg = 0, then pass them to
 * MeasurePointSync. attachHistories adds each point's dated results from MeasureDataSync to its
 * Item, and sortMeasurePoints and searchByResult depend on those attached steps. The sorting
 * helpers return sorted copies and leave their input alone. The start* methods share the callback
 * and task fields: each stores its listener, runs a MeasureTask and sends the outcome through
 * notifyResult to that listener.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.account.MeasurePointSync;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.CsvFormatter;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;

public class MeasurePointController {

    private Context context;
    /**
     * Task of the latest start* call; notifyResult sets it back to null when an outcome arrives.
     */
    private MeasureTask task;

    /**
     * Listener of the most recent start* call. notifyResult reports to whatever is stored here, so
     * a later start replaces the receiver of an earlier task's outcome.
     */
    private SyncResultListener callback;

    private MeasurePointSync measurementStore;
    private MeasureDataSync historyStore;
    private AppPrefs session;
    private CsvFormatter screenshotSaver;
    private FileStorage fileStorage;

    public MeasurePointController(Context ctx) {

        this.context = ctx;

        measurementStore = new MeasurePointSync(this.context);
        historyStore = new MeasureDataSync(this.context);
        session = AppPrefs.getInstance();
        screenshotSaver = new CsvFormatter();
        fileStorage = new FileStorage();

    }

    /**
     * Returns the user's points not flagged deleted, ordered on the measure_point column as
     * DateQuery.orderBy builds it.
     */
    public ArrayList<Item> loadMeasurePoints(int userSeq) {

        ArrayList<Item> measureList;

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));

        String where = SqlFilters.joinAnd(whereList);
        String order = DateQuery.orderBy("measure_point", true);

        measureList =  measurementStore.queryPoints(order, where);

        return measureList;
    }

    /**
     * Collects the distinct subtitles of one set's live points and keeps each first occurrence in
     * orderByMeasurePoint order.
     */
    public ArrayList<String> loadPointIds(int userSeq, String measureName) {

        ArrayList<String> pointList = new ArrayList<>();

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        whereList.add(SqlFilters.equalsText("measure_set", measureName));
        whereList.add(SqlFilters.equalInt("del_flg", 0));

        String where = SqlFilters.joinAnd(whereList);
        String order = measurementStore.orderByMeasurePoint();

        for(Item item : measurementStore.queryPoints(order, where)) {
            if (! pointList.contains(item.getSubtitle())) {
                pointList.add(item.getSubtitle());
            }
        }

        return pointList;
    }

    /**
     * Returns one set's live points in orderByMeasurePoint order, optionally narrowed to a single
     * measure_point.
     */
    public ArrayList<Item> searchMeasurePoints(int userSeq, String measureName, String pointid) {

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        whereList.add(SqlFilters.equalsText("measure_set", measureName));

        // A null pointid leaves out the measure_point condition, so every point in the set
        // matches.
        if (pointid != null) {
            whereList.add(SqlFilters.equalsText("measure_point", pointid));
        }
        whereList.add(SqlFilters.equalInt("del_flg", 0));

        String where = SqlFilters.joinAnd(whereList);
        String order = measurementStore.orderByMeasurePoint();

        return measurementStore.queryPoints(order, where);
    }

    /**
     * For each item, loads its live results in date order and stores them as its steps, with the
     * last one as the current step. Items are changed in place, so the caller's list carries the
     * history too. The returned list is a shallow clone holding the same Item objects.
     */
    public ArrayList<Item> attachHistories(int userSeq, ArrayList<Item> items, String measureName) {
        for(int i=0;i<items.size();i++) {

            String order = DateQuery.orderBy("measure_date", true);

            ArrayList<String> whereList = new ArrayList<>();
            whereList.add(SqlFilters.equalInt("user_seq", userSeq));

            ArrayList<String> rowList = new ArrayList<>();
            // A result belongs to the item when its point_row_id equals the item's index or its
            // point_id equals the item's sequence. The > 0 guards stop an index or sequence of 0
            // from matching results whose column is 0.
            rowList.add(SqlFilters.greaterThanInt("point_row_id", 0));
            rowList.add(SqlFilters.equalInt("point_row_id", items.get(i).getIndex()));
            String row = SqlFilters.joinAnd(rowList);

            ArrayList<String> codeList = new ArrayList<>();
            codeList.add(SqlFilters.greaterThanInt("point_id", 0));
            codeList.add(SqlFilters.equalInt("point_id", items.get(i).getSequence()));
            String code = SqlFilters.joinAnd(codeList);

            ArrayList<String> pointIds = new ArrayList<>();
            pointIds.add(row);
            pointIds.add(code);
            // The full filter reads user_seq AND (row match OR id match), then the optional result
            // condition, then del_flg = 0.
            whereList.add(SqlFilters.joinOr(pointIds));

            // measureName is compared with the result column, and null keeps results of every
            // kind.
            if (measureName != null) {
                whereList.add(SqlFilters.equalsText("result", measureName));
            }
            whereList.add(SqlFilters.equalInt("del_flg", 0));

            String where = SqlFilters.joinAnd(whereList);
            ArrayList<Result> history = historyStore.queryMeasurements(order, where);

            // The last row in date order becomes the current step, which assumes
            // DateQuery.orderBy(..., true) sorts ascending. With no history the item gets an empty
            // Result, so callers never see a null step.
            if (history.size() > 0) {
                items.get(i).setStep(history.get(history.size()-1));
                items.get(i).setSteps(history);
            }
            else {
                items.get(i).setStep(new Result());
                items.get(i).setSteps(new ArrayList<Result>());
            }
        }

        return (ArrayList<Item>) items.clone();

    }

    /**
     * Passes order and where straight to queryPoints with no added conditions; searchByResult
     * calls it with a null order.
     */
    public ArrayList<Item> queryMeasurePoints(String order, String where) {

        return measurementStore.queryPoints(order, where);

    }

    /**
     * Returns a copy ordered by subtitle with the default-locale Collator, and desc flips the
     * sign. Null subtitles go first when ascending and last when descending: subtitles [null, "B",
     * "A"] sort to [null, "A", "B"] ascending and ["B", "A", null] descending.
     */
    public ArrayList<Item> sortByName(ArrayList<Item> list, final boolean desc) {

        ArrayList<Item> measureList = (ArrayList<Item>) list.clone();

        Collections.sort(measureList, new Comparator<Item>() {
            public int compare(Item obj1, Item obj2) {

                int result;

                if (obj1.getSubtitle() != null && obj2.getSubtitle() != null) {
                    Collator collator = Collator.getInstance(Locale.getDefault());
                    result = collator.compare(obj1.getSubtitle(), obj2.getSubtitle());
                    if (desc) {
                        result *= -1;
                    }
                }
                else if (obj1.getSubtitle() == obj2.getSubtitle()) {
                    result = 0;
                }
                else if (obj1.getSubtitle() == null) {
                    if (! desc) {
                        result = -1;
                    }
                    else {
                        result = 1;
                    }
                }
                else {
                    if (! desc) {
                        result = 1;
                    }
                    else {
                        result = -1;
                    }
                }

                return result;
            }
        });

        return measureList;
    }

    /**
     * Returns a copy with the most recently started points first, so every item's getStep() must
     * be non-null, as attachHistories ensures. Points with equal start times, or with both start
     * times null, fall back to subtitle collation with a null subtitle last. A point with no start
     * time goes after every dated one.
     */
    public ArrayList<Item> sortMeasurePoints(ArrayList<Item> list) {

        ArrayList<Item> measureList = (ArrayList<Item>) list.clone();

        Collections.sort(measureList, new Comparator<Item>() {
            public int compare(Item obj1, Item obj2) {

                int result;

                if (obj1.getStep().getStartedAt() != null && obj2.getStep().getStartedAt() != null) {
                    result = obj1.getStep().getStartedAt().compareTo(obj2.getStep().getStartedAt());
                    // Inverts the natural order: a point started at 10:00 compared with one at
                    // 11:00 gives a negative value, which becomes 1, so the 11:00 point sorts
                    // ahead.
                    if (result != 0) {
                        if (result == 1) {
                            result = -1;
                        }
                        else {
                            result = 1;
                        }
                    }
                    else {
                        if (obj1.getSubtitle() == null || obj2.getSubtitle() == null) {
                            if (obj1.getSubtitle() == obj2.getSubtitle()) {
                                result = 0;
                            }
                            else if (obj1.getSubtitle() == null) {
                                result = 1;
                            }
                            else {
                                result = -1;
                            }
                        }
                        else {
                            Collator collator = Collator.getInstance(Locale.getDefault());
                            result = collator.compare(obj1.getSubtitle(), obj2.getSubtitle());
                        }
                    }
                }
                else if (obj1.getStep().getStartedAt() == obj2.getStep().getStartedAt()) {
                    if (obj1.getSubtitle() == null || obj2.getSubtitle() == null) {
                        if (obj1.getSubtitle() == obj2.getSubtitle()) {
                            result = 0;
                        }
                        else if (obj1.getSubtitle() == null) {
                            result = 1;
                        }
                        else {
                            result = -1;
                        }
                    }
                    else {
                        Collator collator = Collator.getInstance(Locale.getDefault());
                        result = collator.compare(obj1.getSubtitle(), obj2.getSubtitle());
                    }

                }
                else if (obj1.getStep().getStartedAt() == null) {
                    result = 1;
                }
                else {
                    result = -1;
                }

                return result;
            }
        });

        return measureList;
    }

    /**
     * Finds the user's points, optionally limited to one measure set, whose latest result carries
     * the code chosen by resultName, and sorts them with sortMeasurePoints.
     */
    public ArrayList<Item> searchByResult(int userSeq, String measureName, String resultName) {

        ArrayList<Item> measurePointList;
        ArrayList<Item> measureHistoryList;
        ArrayList<Item> measureHistoryList2 = new ArrayList<>();
        int i;

        ArrayList<String> pointWhereList = new ArrayList<>();
        pointWhereList.add(SqlFilters.equalInt("user_seq", userSeq));
        pointWhereList.add(SqlFilters.equalInt("del_flg", 0));
        // A measureName equal to the WD_NM_14 string adds no measure_set condition, so points of
        // every set are read.
        if (! measureName.equals(context.getResources().getString(R.string.WD_NM_14))) {
            pointWhereList.add(SqlFilters.equalsText("measure_set", measureName));
        }
        String pointWhere = SqlFilters.joinAnd(pointWhereList);

        measurePointList = queryMeasurePoints(null, pointWhere);
        // A null measure name lets every result count. Because attachHistories fills the Items in
        // place, measurePointList carries steps afterwards as well.
        measureHistoryList =  attachHistories(userSeq, measurePointList, null);

        // Keeps the points whose current step index is not 0, and only this filtered list is used
        // when a specific code is asked for.
        for (i = 0; i < measureHistoryList.size(); i++) {
            if (measureHistoryList.get(i).getStep().getIndex() != 0) {
                measureHistoryList2.add(measureHistoryList.get(i));
            }
        }

        // result code as stored with the latest measurement
        String measureResult = "";

        // Maps the localized result name to its stored code: WD_NM_18, WD_NM_19 and WD_NM_20 give
        // "0", "1" and "2". WD_NM_14 or any other name leaves the code empty.
        if (resultName.equals(context.getResources().getString(R.string.WD_NM_18))) {
            measureResult = "0";
        }
        else if (resultName.equals(context.getResources().getString(R.string.WD_NM_19))) {
            measureResult = "1";
        }
        else if (resultName.equals(context.getResources().getString(R.string.WD_NM_20))) {
            measureResult = "2";
        }
        else if (resultName.equals(context.getResources().getString(R.string.WD_NM_14))) {
            measureResult = "";
        }

        // An empty code returns every point read, with or without history, instead of filtering.
        if (measureResult.equals("")) {
            return sortMeasurePoints(measurePointList);
        }
        else {
            // A point matches when its latest step's description equals the code; resultName
            // WD_NM_19 keeps points whose latest description is "1".
            ArrayList<Item> measurePointList2 = new ArrayList<>();
            for (i = 0; i < measureHistoryList2.size(); i++) {
                if (measureResult.equals(measureHistoryList2.get(i).getStep().getDescription())) {
                    measurePointList2.add(measureHistoryList2.get(i));
                }
            }
            return sortMeasurePoints(measurePointList2);
        }
    }

    /**
     * Groups one set's live points by subtitle, and each list keeps orderByMeasureSet order while
     * the HashMap keys have none. A null subtitle is a valid key and gathers the points without a
     * subtitle.
     */
    public HashMap<String, ArrayList<Item>> groupBySet(int userSeq, String measureName) {

        ArrayList<Item> pointList;

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        whereList.add(SqlFilters.equalsText("measure_set", measureName));
        String where = SqlFilters.joinAnd(whereList);
        String orderBy = measurementStore.orderByMeasureSet();

        pointList = measurementStore.queryPoints(orderBy, where);

        HashMap<String, ArrayList<Item>> pointMap;
        pointMap = new HashMap<>();

        int i;
        for(i=0; i<pointList.size(); i++) {

            ArrayList<Item> nameList;

            if (! pointMap.containsKey(pointList.get(i).getSubtitle())) {
                nameList = new ArrayList<>();
            }
            else {
                nameList = pointMap.get(pointList.get(i).getSubtitle());
            }

            nameList.add(pointList.get(i));
            // For a new key this put stores the fresh list; for an existing key it stores the same
            // list again.
            pointMap.put(pointList.get(i).getSubtitle(), nameList);
         }

        return pointMap;
    }

    /**
     * Works like groupBySet, but over all the user's live points and keyed by title.
     */
    public HashMap<String, ArrayList<Item>> groupByCategory(int userSeq) {

        ArrayList<Item> pointList;

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        String where = SqlFilters.joinAnd(whereList);
        String orderBy = measurementStore.orderByMeasureSet();

        pointList = measurementStore.queryPoints(orderBy, where);

        HashMap<String, ArrayList<Item>> pointMap;
        pointMap = new HashMap<>();

        int i;
        for(i=0; i<pointList.size(); i++) {

            ArrayList<Item> nameList;

            if (! pointMap.containsKey(pointList.get(i).getTitle())) {
                nameList = new ArrayList<>();
            }
            else {
                nameList = pointMap.get(pointList.get(i).getTitle());
            }

            nameList.add(pointList.get(i));
            pointMap.put(pointList.get(i).getTitle(), nameList);
        }

        return pointMap;
    }

    /**
     * Writes the given items as a CSV file under the logged-in user's MeasurementPoint/CSV folder
     * and returns saveTextFile's result. The header holds four localized column names, and each
     * row holds title, subtitle, scale and offset.
     */
    public boolean exportCsv(ArrayList<Item> list) {

        String saveDir;
        String fileName;

        int userSeq = session.getLoginUserSeq(context);

        // The value from getExternalPath is used as a format string, and its %d receives the
        // logged-in user's sequence.
        saveDir = String.format(fileStorage.getExternalPath(context, "/LumitesterData/%d/MeasurementPoint/CSV"), userSeq);
        // The name carries a yyyyMMddHHmmss timestamp, so two exports in the same second get the
        // same file name.
        fileName = String.format("mes_point_csv_%s", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))).concat(".csv");

        ArrayList<String> lines = new ArrayList<>();
        ArrayList<Object> cols;

        cols = new ArrayList<>();
        cols.add(context.getResources().getString(R.string.WD_NM_10));
        cols.add(context.getResources().getString(R.string.WD_NM_11));
        cols.add(context.getResources().getString(R.string.WD_NM_12));
        cols.add(context.getResources().getString(R.string.WD_NM_13));
        lines.add(TextUtils.join(",", cols));

        for(Item item : list) {
            cols = new ArrayList<>();
            // Only the two text columns go through escapeCsv; scale and offset are written through
            // TextUtils.join's string conversion.
            cols.add(AppUtils.escapeCsv(item.getTitle()));
            cols.add(AppUtils.escapeCsv(item.getSubtitle()));
            cols.add(item.getScale());
            cols.add(item.getOffset());
            lines.add(TextUtils.join(",", cols));
        }

        // Rows are separated by CRLF, with no line break after the last row.
        String export = TextUtils.join("\r\n", lines);
        return fileStorage.saveTextFile(saveDir, fileName, export, context);
    }

    /**
     * Saves a JPEG of the activity's content view under the user's MeasurementPoint/JPEG folder,
     * with a timestamped name built like the CSV one.
     */
    public void exportScreenshot(Activity activity) {

        String saveDir;
        String fileName;
        int userSeq = session.getLoginUserSeq(context);

        saveDir = String.format(fileStorage.getExternalPath(context, "/LumitesterData/%d/MeasurementPoint/JPEG"), userSeq);
        fileName = String.format("mes_point_jpeg_%s", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))).concat(".jpg");

        // The view is captured first, because saveJpeg saves the captured image.
        screenshotSaver.captureView(activity.findViewById(android.R.id.content));
        screenshotSaver.saveJpeg(activity, saveDir, fileName, context);
    }

    /**
     * Runs a MeasureTask with command byte 36 for the loaded user. With no network it reports
     * success with an empty message at once and starts no task.
     */
    public void startDownload(final SyncResultListener listener) {

        this.callback = listener;

        if (! AppUtils.isNetworkConnected(context)) {
            notifyResult(true, "");
        }
        else {
            AccountController accountController = new AccountController(this.context);
            task = new MeasureTask(this.context, accountController.loadUser());
            task.setListener(taskListener);
            task.execute(Byte.valueOf((byte) 36));
        }
    }

    /**
     * Same flow as startDownload, with command byte 12.
     */
    public void startUpload(final SyncResultListener listener) {

        this.callback = listener;

        if (! AppUtils.isNetworkConnected(context)) {
            notifyResult(true, "");
        }
        else {
            AccountController accountController = new AccountController(this.context);
            task = new MeasureTask(this.context, accountController.loadUser());
            task.setListener(taskListener);
            task.execute(Byte.valueOf((byte) 12));
        }
    }

    /**
     * Runs the same command byte 12 as startUpload.
     */
    public void startRefresh(final SyncResultListener listener) {

        this.callback = listener;

        if (! AppUtils.isNetworkConnected(context)) {
            notifyResult(true, "");
        }
        else {
            AccountController accountController = new AccountController(this.context);
            task = new MeasureTask(this.context, accountController.loadUser());
            task.setListener(taskListener);
            task.execute(Byte.valueOf((byte) 12));
        }
    }

    /**
     * Same flow as startDownload, with command byte 127.
     */
    public void startSync(final SyncResultListener listener) {

        this.callback = listener;

        if (! AppUtils.isNetworkConnected(context)) {
            notifyResult(true, "");
        }
        else {
            AccountController accountController = new AccountController(this.context);
            task = new MeasureTask(this.context, accountController.loadUser());
            task.setListener(taskListener);
            task.execute(Byte.valueOf((byte) 127));
        }
    }

    /**
     * Passes the items to storePoints; a point is deleted only through what it carries, del_flg
     * set by the caller.
     */
    public boolean storeMeasurePoints(ArrayList<Item> list) {

        return measurementStore.storePoints(list);

    }

    /**
     * Returns the distinct titles of the user's live points in orderByMeasureSet order, keeping
     * each first occurrence.
     */
    public ArrayList<String> loadMeasureNames(int userSeq) {

        ArrayList<String> measureNames = new ArrayList<>();

        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        String where = SqlFilters.joinAnd(whereList);

        String order = measurementStore.orderByMeasureSet();

        for(Item item : measurementStore.queryPoints(order, where)) {
            if (!measureNames.contains(item.getTitle())) {
                measureNames.add(item.getTitle());
            }
        }
        return measureNames;
    }

    /**
     * Returns a copy sorted with the default-locale Collator and leaves the input list as it was.
     */
    public ArrayList<String> sortStrings(ArrayList<String> list) {

        ArrayList<String> measureSets = (ArrayList<String>) list.clone();

        Collections.sort(measureSets, new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                return collator.compare(obj1, obj2);
            }
        });

        return measureSets;
    }

    /**
     * Turns a task outcome into a single callback. Success reports an empty message. On failure
     * ApiTask.getMessage translates the message: a non-empty translation is reported, otherwise
     * the WD_ERR_18 text. With no callback stored, nothing is reported.
     */
    private void notifyResult(boolean result, String message) {

        // Clearing task first drops the finished task even when no listener is set.
        task = null;
        String errorMsg;

        if (result) {
            if (this.callback == null) {
                return;
            }
            message = "";
        }
        else {
            errorMsg = new ApiTask(context, "ChangePassword", new ResultRecord()).getMessage(message);
            if (errorMsg.length() > 0) {
                if (this.callback != null) {
                    this.callback.onResult(result, errorMsg);
                }
                return;
            }

            if (this.callback == null) {
                return;
            }
            message = context.getResources().getString(R.string.WD_ERR_18);
        }
        this.callback.onResult(result, message);

    }

    /**
     * Sends every MeasureTask event to notifyResult, so all four start* methods report the same
     * way.
     */
    private MeasureTask.Listener taskListener = new MeasureTask.Listener() {
        @Override
        public void onEvent(boolean result, String message) {
            notifyResult(result, message);
        }
    };

    /**
     * Receives sync outcomes: result is true on success, and message is empty on success or a
     * localized error text on failure.
     */
    public interface SyncResultListener {
        void onResult(boolean result, String message);
    }
}
