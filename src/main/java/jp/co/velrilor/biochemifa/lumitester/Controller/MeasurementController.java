/*
 * Reads, stores, orders and exports the login user's measurement results. Queries and saves go
 * through a MeasureDataSync built from the context. The login user's sequence number from AppPrefs
 * picks both the rows that loadAllMeasurements reads and the per-user folder that the JPEG and CSV
 * exports write into. sortMeasurements returns a reordered copy that callers can pass to
 * exportCsv. exportCsv turns each Result into a 17-column line under a header of resource strings
 * and hands the whole text to FileStorage.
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
import java.util.Iterator;
import java.util.Locale;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.CsvFormatter;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

public class MeasurementController {
    /**
     * Used for string resources, for the root content view that exportJpeg captures, and as the
     * Activity argument of saveJpeg; context serves the preference, database and file-path calls.
     */
    private Activity activity;
    private Context context;
    private CsvFormatter exportHelper;
    private FileStorage fileWriter;
    private MeasureDataSync measurementStore;
    private AppPrefs userSession;
    private MeasureTask userDataStore;

    public MeasurementController(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.measurementStore = new MeasureDataSync(this.context);
        this.userDataStore = new MeasureTask(this.context, new AccountController(this.context).loadUser());
        this.userSession = AppPrefs.getInstance();
        this.exportHelper = new CsvFormatter();
        this.fileWriter = new FileStorage();
    }

    public ArrayList<Result> loadAllMeasurements() {
        // The login sequence is read again on every call, so the filter always follows whoever is
        // logged in at that moment.
        int seqNo = this.userSession.getLoginUserSeq(this.context);
        ArrayList<String> conditionList = new ArrayList<>();
        // Three filters are joined with AND: the measure_point clause built by nullClause, rows of
        // the login user only, and del_flg 0. The result is ordered by measure_date with the order
        // flag set to true.
        conditionList.add(SqlFilters.nullClause("measure_point"));
        conditionList.add(SqlFilters.equalInt("user_seq", seqNo));
        conditionList.add(SqlFilters.equalInt("del_flg", 0));
        String wheres = SqlFilters.joinAnd(conditionList);
        String orderby = DateQuery.orderBy("measure_date", true);
        return queryMeasurements(orderby, wheres);
    }

    /**
     * Both strings go to the store unchanged, so callers must supply ready-built WHERE and ORDER
     * BY fragments like those made by SqlFilters and DateQuery.
     */
    public ArrayList<Result> queryMeasurements(String orderby, String wheres) {
        return this.measurementStore.queryMeasurements(orderby, wheres);
    }

    /**
     * Passes the items to the store's storeMeasurements and returns that call's result.
     */
    public boolean storeMeasurements(ArrayList<Result> items) {
        return this.measurementStore.storeMeasurements(items);
    }

    public ArrayList<Result> sortMeasurements(ArrayList<Result> items) {
        // ArrayList.clone makes a shallow copy: the caller's list keeps its order, but both lists
        // share the same Result objects.
        ArrayList sortedData = (ArrayList) items.clone();
        Collections.sort(sortedData, new Comparator<Result>() {
            // Start times come first, newest first: a compareTo result of 1 (left is later)
            // returns -1 and any other non-zero result returns 1. Null start times sort last. Ties
            // are broken by code, ascending under the default-locale Collator, with null codes
            // last. Example: items starting at 10:00 and 09:00 put the 10:00 item first; two items
            // at 10:00 with codes B and A come out as A, then B.
            public int compareItems(Result lhs, Result rhs) {
                if (!(lhs.getStartedAt() == null || rhs.getStartedAt() == null)) {
                    int cp_date = lhs.getStartedAt().compareTo(rhs.getStartedAt());
                    if (cp_date == 0) {
                        if (!(lhs.getCode() == null || rhs.getCode() == null)) {
                            return Collator.getInstance(Locale.getDefault()).compare(lhs.getCode(), rhs.getCode());
                        }
                        // Reached only when at least one code is null: two null codes count as
                        // equal, otherwise the item with the null code goes after.
                        if (lhs.getCode() == rhs.getCode()) {
                            return 0;
                        }
                        return lhs.getCode() == null ? 1 : -1;
                    } else if (cp_date == 1) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (lhs.getStartedAt() != rhs.getStartedAt()) {
                    return lhs.getStartedAt() == null ? 1 : -1;
                } else {
                    // Both start times are null, so the order falls back to the same code ordering
                    // used for equal start times.
                    if (!(lhs.getCode() == null || rhs.getCode() == null)) {
                        return Collator.getInstance(Locale.getDefault()).compare(lhs.getCode(), rhs.getCode());
                    }
                    if (lhs.getCode() == rhs.getCode()) {
                        return 0;
                    }
                    return lhs.getCode() == null ? 1 : -1;
                }
            }

            @Override
            public int compare(Result lhs, Result rhs) {
                return compareItems(lhs, rhs);
            }
        });
        return sortedData;
    }

    public void exportJpeg() {
        int userSeq = this.userSession.getLoginUserSeq(this.context);
        // The path template keeps its %d through getExternalPath and is then filled with the login
        // sequence, giving one JPEG folder per user, e.g. LumitesterData/7/MeasurementData/JPEG
        // for sequence 7.
        String savePath = String.format(this.fileWriter.getExternalPath(this.context, "/LumitesterData/%d/MeasurementData/JPEG"), new Object[]{Integer.valueOf(userSeq)});
        // The name carries a 14-digit timestamp down to the second, so two exports within the same
        // second get the same file name.
        String fileName = String.format("mes_data_jpeg_%s", new Object[]{new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))}).concat(".jpg");
        // The activity's whole content view is handed to captureView before saveJpeg is called
        // with the target folder and name.
        this.exportHelper.captureView(this.activity.findViewById(android.R.id.content));
        this.exportHelper.saveJpeg(this.activity, savePath, fileName, this.context);
    }

    /**
     * Writes the list in its current order as a single CSV file and returns what saveTextFile
     * reports. An empty list yields a file holding only the header line.
     */
    public boolean exportCsv(ArrayList<Result> measurements) {
        int userSeq = this.userSession.getLoginUserSeq(this.context);
        String savePath = String.format(this.fileWriter.getExternalPath(this.context, "/LumitesterData/%d/MeasurementData/CSV"), new Object[]{Integer.valueOf(userSeq)});
        String fileName = String.format("mes_data_csv_%s", new Object[]{new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))}).concat(".csv");
        ArrayList<String> sheet = new ArrayList<>();
        ArrayList<String> columns = new ArrayList<>();
        // There are 17 header labels from string resources, and their order must match the 17
        // cells appended per row below, so adding or moving a column means changing both.
        columns.add(this.activity.getResources().getString(R.string.WD_NM_11));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_10));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_12));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_13));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_16));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_15));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_36));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_34));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_35));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_17));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_55));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_56));
        columns.add(this.activity.getResources().getString(R.string.WD_h7_07));
        columns.add(this.activity.getResources().getString(R.string.WD_h7_08));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_43));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_07));
        columns.add(this.activity.getResources().getString(R.string.WD_NM_29));
        sheet.add(TextUtils.join(",", columns));
        Iterator it = measurements.iterator();
        while (it.hasNext()) {
            Result data = (Result) it.next();
            ArrayList<Object> cells = new ArrayList<>();
            // Text cells pass through AppUtils.escapeCsv, while the numeric min, max and ratio
            // cells are added as Float objects and written without escaping.
            cells.add(AppUtils.escapeCsv(data.getCode()));
            cells.add(AppUtils.escapeCsv(data.getName()));
            cells.add(Float.valueOf(data.getMinValue()));
            cells.add(Float.valueOf(data.getMaxValue()));
            cells.add(Float.valueOf(data.getRatio()));
            // ResultDisplay turns the description and three priority-derived values into localized
            // text for the next four cells.
            cells.add(AppUtils.escapeCsv(ResultDisplay.getResultText(data.getDescription(), this.context)));
            cells.add(AppUtils.escapeCsv(ResultDisplay.getBit80Message(data.getPriority(), this.context)));
            cells.add(AppUtils.escapeCsv(ResultDisplay.getBit6Message(data.getPriority(), this.context)));
            cells.add(AppUtils.escapeCsv(ResultDisplay.getBit40Message(data.getPriority(), this.context)));
            // Every "-" in the formatted start time becomes "/", and the rest of what formatDate
            // returns is kept as it is.
            cells.add(DateUtils.formatDate(data.getStartedAt()).replaceAll("-", "/"));
            // Status bits fill four cells. With bit 4 set: the WD_h7_05 label, WD_NM_56 if bit 8
            // is set, then channel and operator. Otherwise: WD_h7_04 if bit 1 or 2 is set, the
            // same bit 8 check, and two empty cells. Example: status 9 (8|1) gives WD_h7_04,
            // WD_NM_56, empty, empty; status 12 gives WD_h7_05, WD_NM_56, channel, operator.
            if ((data.getStatus() & 4) != 0) {
                cells.add(this.activity.getString(R.string.WD_h7_05));
                cells.add((data.getStatus() & 8) != 0 ? this.activity.getString(R.string.WD_NM_56) : "");
                cells.add(String.valueOf(data.getChannel()));
                cells.add(String.valueOf(data.getOperator()));
            } else {
                cells.add((data.getStatus() & 3) != 0 ? this.activity.getString(R.string.WD_h7_04) : "");
                cells.add((data.getStatus() & 8) != 0 ? this.activity.getString(R.string.WD_NM_56) : "");
                cells.add("");
                cells.add("");
            }
            cells.add(AppUtils.escapeCsv(data.getDisplayName()));
            // The point name is looked up from the row's rank through a MeasureQueryBuilder that
            // is created anew for each row.
            cells.add(AppUtils.escapeCsv(new MeasureQueryBuilder(this.context).getPointName(data.getRank())));
            cells.add(AppUtils.escapeCsv(data.getComment()));
            sheet.add(TextUtils.join(",", cells));
        }
        // Rows are joined with CRLF, with no line break after the last row.
        return this.fileWriter.saveTextFile(savePath, fileName, TextUtils.join("\r\n", sheet), this.context);
    }
}
