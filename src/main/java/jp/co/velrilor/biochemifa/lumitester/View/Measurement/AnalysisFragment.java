/*
 * Shows an analysis screen for stored measurement records that match a filter condition (a
 * Project). onCreateView takes that condition from the parent activity, or builds a default one
 * from the signed-in user and their group. onStart, onSetup and a condition change each run the
 * same steps: query the repository, sort the rows through the exporter, then call
 * showMeasurements. showMeasurements splits the rows into list pages of ten and redraws the
 * pass-rate pie chart, the per-record ratio bar chart and a bucketed histogram. The back and
 * forward buttons step through the pages, the radio group redraws only the histogram, and the
 * export buttons need storage permission. onStop hands the condition back to the parent activity,
 * and a device disconnection is relayed as a message that shows an alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurement;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * 測定タブ（分析）フラグメント
 *
 */
public class AnalysisFragment extends TabCommonFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    // 測定データ表示リスト
    private ArrayList<MeasurementListAdapter> pages;

    // ページ数
    private TextView pageLabel;

    // 前へボタン
    private ImageButton backButton;

    // 次へボタン
    private ImageButton forwardButton;

    // JPEGエクスポートボタン
    private ImageButton exportJpegButton;

    // CSVエクスポートボタン
    private ImageButton exportCsvButton;

    // パス率表記
    private TextView passRateLabel;

    // DB
    private MeasureQueryBuilder measurementRepository;

    // セッション
    private AccountController sessionManager;

    // ユーザー
    private GroupMemberService userRepository;

    // 条件情報
    private Project condition;

    // 測定データ
    private ArrayList<Result> measurements;

    // 現在ページ
    private int pageIndex = 0;

    // エクスポート
    private MeasurementController dataExporter;

    // 条件変更ボタン
    private Button conditionButton;

    // 合否判定円グラフ
    private PieChart passRateChart;

    // RLU値棒グラフ
    private HorizontalBarChart rluChart;

    // ヒストグラム棒グラフ
    private HorizontalBarChart histogramChart;

    // ヒストグラムエラーラベル
    private TextView histogramErrorLabel;

    // ヒストグラム 分析単位 ラジオボタングループ
    private RadioGroup histogramResolutionGroup;

    // ヒストグラム 分析単位(0:100,1:500,2:2000)
    private int histogramResolution = 0;

    // 測定データリスト
    private ListView measurementList;

    /* --------------------------------------------------
     * リスナ
     * -------------------------------------------------- */
    // 条件リスナー
    private ConditionsView.ConditionsListener conditionListener = new ConditionsView.ConditionsListener() {
        // Called by ConditionsView after the user edits the filter, since onClick passes this
        // listener in. It swaps in the new condition, reloads and re-sorts the rows, and rebuilds
        // the pages and charts. This query asks for "measure_date desc, measure_point" with a true
        // flag, while onStart and onSetup ask for "measure_date" with false. In every case the
        // rows go through sortMeasurements afterwards.
        @Override
        public void onConditionsChanged(Project value) {
            // 条件を取得
            condition = value;

            // ページをリセット
            pageIndex = 0;

            // 測定データ取得
            String conditionStr = measurementRepository.buildFullCondition(condition);
            String sort = DateQuery.orderBy("measure_date desc, measure_point", true);
            // clone() on the ArrayList returned by sortMeasurements makes a shallow copy, so the
            // fragment's list is a separate list object holding the same Result instances; the
            // cast assumes an ArrayList comes back.
            measurements = measurementRepository.getRecords(conditionStr, sort);

            // ソート
            measurements = (ArrayList<Result>) dataExporter.sortMeasurements(measurements).clone();

            //リストを更新
            showMeasurements(measurements);
        }
    };

    // 通信リスナー
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        // Does not show the dialog itself; it sends the code that onMessage matches (case
        // 5722948), and onMessage shows the alert. The two numbers must be changed together.
        @Override
        public void onDisconnected(){
            // 切断通知をメッセージで送る
            sendEmptyMessage(5722948);
        }

        // This callback and every one below are empty; a disconnection is the only device event
        // this screen reacts to.
        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onProgress(int current, int total){

        }

        @Override
        public void onSetupComplete(int range, int ope, int maker, int uv){

        }

        @Override
        public void onFlagReceived(int flag, boolean on) {

        }

        @Override
        public void onFlagValueReceived(int flag, boolean on, int channels){

        }

        @Override
        public void onFlagsReceived(int flag, boolean on, int extra1, int extra2){

        }

        @Override
        public void onMeasurementReceived(Result measurement) {

        }

        @Override
        public void onLiveModeChanged(boolean isLive) {
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onTimeout(int step) {

        }

        @Override
        public void onRangeError(int range,int error){

        }

        @Override
        public void onCheckResult(int code, boolean result){

        }

        @Override
        public void onMeasurement(Result measurement){

        }

        @Override
        public void onLampStateChanged(boolean on){

        }

        @Override
        public void onDone(){

        }

        @Override
        public void onRangeReceived(int range){

        }

        @Override
        public void onStepFailed(int val1, int val2){

        }

        @Override
        public void onEnabledChanged(boolean isEnabled){

        }

        @Override
        public void onAbort(){

        }

        @Override
        public void onBatchCount(int batchCount){

        }

        @Override
        public void onBatchProgress(int exposureTime, int shotTime){

        }

        @Override
        public void onCompleted(){

        }

        @Override
        public void onStepProgress(int progress){

        }
    };

    /**
     * 測定日時を開始日・終了日の文字列リストに変換
     * @param date
     * @return
     */
    private ArrayList<String> getMeaMonthForTwo(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        cal1.get(Calendar.YEAR);
        // Setting year, month and day to the values the calendar already holds leaves its time
        // unchanged, and the same call is repeated before the end value is read, so MeaTimeBegin
        // and MeaTimeEnd are the same instant.
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE));
        Date MeaTimeBegin = (Date) cal1.getTime().clone();
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE));
        Date MeaTimeEnd = (Date) cal1.getTime().clone();
        ArrayList<String> arrayList = new ArrayList<String>();
        // The "yyyy-MM-dd" format drops the time of day, so the list always has two entries, begin
        // then end, and both name the same calendar day; loadDefaultCondition stores them with
        // setName and setOwner.
        arrayList.add(new SimpleDateFormat("yyyy-MM-dd").format(MeaTimeBegin));
        arrayList.add(new SimpleDateFormat("yyyy-MM-dd").format(MeaTimeEnd));
        return arrayList;
    }

    /**
     * 測定データ表示リストを更新
     * @param listItem
     */
    private void showMeasurements(ArrayList<Result> listItem) {
        //リストページ作成
        MeasurementListAdapter page = new MeasurementListAdapter(getContext());
        // Old adapters are dropped before rebuilding; the first page adapter was created above and
        // gets filled by the loop below.
        pages.clear();

        //表示は先頭ページに戻る
        pageIndex = 0;

        //リストデータを、1ページにつき10件を上限に分割
        for (int i = 0; i < listItem.size(); i++) {
            // Pages fill to ten items. For 23 rows the pages hold 10, 10 and 3. For exactly 20
            // rows the tenth item pushes the second page through the first branch, and the fresh
            // empty adapter is never added, so there is no empty trailing page. An empty list
            // leaves pages empty.
            page.addItem(listItem.get(i));
            if( 10 <= page.getCount() ) {
                pages.add(page);
                page = new MeasurementListAdapter(getContext());
            }
            //最後のデータの場合
            else if( i == listItem.size() -1 ) {
                pages.add(page);
            }
        }

        // All three charts are drawn from the whole result list, not from the current page.
        drawPassRateChart(listItem);
        drawRluChart(listItem);
        drawHistogram(listItem, histogramResolution);

        //前へボタンを非表示
        backButton.setVisibility(View.INVISIBLE);
        //ページが1つのみの場合
        if( pages.size() <= 1 ){
            // With zero or one page there is nowhere to go forward; the back button was hidden
            // just above because the view resets to page 0.
            forwardButton.setVisibility(View.INVISIBLE);
        }
        else{
            forwardButton.setVisibility(View.VISIBLE);
        }

        //ページラベルを変更
        if( pages.size() != 0 ) {
            // Counts the rows from the page sizes: full pages times ten plus the last page's
            // count. For pages of 10, 10 and 3 this is 2*10+3 = 23. With two or more pages the
            // first page is always full, so the label reads "10/23". A single page of 7 reads
            // "7/7".
            int totalItemCount = ((pages.size() - 1) * 10) + pages.get(pages.size() - 1).getCount();
            if (2 <= pages.size()) {
                pageLabel.setText("10/" + totalItemCount);
            } else {
                pageLabel.setText(totalItemCount + "/" + totalItemCount);
            }
        }

        //リストをリフレッシュ
        if( pages.size() > 0 ) {
            // The list always shows page 0 after a rebuild, which matches pageIndex being reset
            // above.
            measurementList.setAdapter(pages.get(0));
            pages.get(0).notifyDataSetChanged();
            pageLabel.setVisibility(View.VISIBLE);
        }
        else{
            // With no rows the old adapter is removed so stale items do not stay on screen, and
            // the page label is hidden.
            measurementList.setAdapter(null);
            pageLabel.setVisibility(View.INVISIBLE);
        }
    }

    //ヒストグラム表示
    private void drawHistogram(ArrayList<Result> listItem, int resolution) {
        // bucketMeasurements cannot handle an empty list, because its minimum stays at
        // Integer.MAX_VALUE and no buckets are made, so the empty case is kept out here and the
        // chart is hidden.
        if (listItem.size() > 0) {
            // Clears the previous data before the chart is set up again, because this method runs
            // on every list rebuild and on every resolution change.
            histogramChart.clear();
            // タッチイベント有効
            histogramChart.setTouchEnabled(true);
            // ドラックイベント有効
            histogramChart.setDragEnabled(true);
            // スケーリング無効
            histogramChart.setScaleEnabled(false);
            // 影取消
            histogramChart.setDrawBarShadow(false);
            // 背景取消
            histogramChart.setDrawGridBackground(false);
            // 値の描画をより前面に表示する
            histogramChart.setDrawValueAboveBar(true);
            // 説明文取消
            histogramChart.getDescription().setEnabled(false);
            // 凡例取消
            histogramChart.getLegend().setEnabled(false);
            // 軸の自動スケール無効
            histogramChart.setAutoScaleMinMaxEnabled(false);
            // 自動ハイライトできるのが無効
            histogramChart.setHighlightPerTapEnabled(false);
            // x軸とy軸あたり独立に拡大モード
            histogramChart.setPinchZoom(false);
            // ドラッグ時のハイライト無効
            histogramChart.setHighlightPerDragEnabled(false);
            // バー全体のハイライト無効
            histogramChart.setHighlightFullBarEnabled(false);

            // ヒストグラム用データ設定
            HashMap<Integer,ArrayList<Result>> split = bucketMeasurements(listItem, resolution);

            // The bars are capped at 100 buckets, and the error label tells the user when buckets
            // were cut. For example, at resolution 100 with ratios from 0 to 15000 there are 151
            // buckets (0, 100, …, 15000). Only the 100 lowest, 0 to 9900, are shown.
            int itemCount = split.size();
            if( 100 < split.size() )
            {
                itemCount = 100;
                histogramErrorLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                histogramErrorLabel.setVisibility(View.INVISIBLE);
            }

            String[] keys = new String[itemCount];
            // HashMap keys come back in no set order, so they are sorted; Arrays.sort on an
            // Object[] of Integers uses their natural ascending order, which puts the lowest
            // bucket at bar index 0.
            Object[] objKeys = split.keySet().toArray();
            Arrays.sort(objKeys);

            int keyIdx = 0;
            for( Object obj:objKeys ) {
                keys[keyIdx] = String.valueOf(((Integer) obj).intValue());
                keyIdx++;
                // Stops at the same limit of 100 used for itemCount, so the keys array is never
                // written past its end.
                if( 100 <= keyIdx ) {
                    break;
                }
            }

            // Bar index i is labelled with keys[i], the lower bound of its bucket.
            histogramChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(keys));
            // x軸のラベルを表示
            histogramChart.getXAxis().setDrawLabels(true);
            // x軸線を描画しない
            histogramChart.getXAxis().setDrawAxisLine(false);
            // 補助線必要なし
            histogramChart.getXAxis().setDrawGridLines(false);
            // X軸の位置
            histogramChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            // X軸描画リストのテキストサイズ設定
            histogramChart.getXAxis().setTextSize(12f);
            // 描画色
            histogramChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
            // 分割描画に設定XAxis
            histogramChart.getXAxis().setGranularityEnabled(true);
            // 分割間隔を指定XAxis
            histogramChart.getXAxis().setGranularity(1f);
            // 最大ラベル5個
            histogramChart.getXAxis().setLabelCount(5);

            // 左軸を非表示
            histogramChart.getAxisLeft().setEnabled(false);
            // 左の最小値
            histogramChart.getAxisLeft().setAxisMinimum(0f);
            // 上部の余白
            histogramChart.getAxisLeft().setSpaceTop(190f);

            // 右軸を非表示
            histogramChart.getAxisRight().setEnabled(false);

            // 系列表示内容
            List<BarEntry> yVals = new ArrayList<BarEntry>();

            // Each key string is parsed back to the Integer map key to read that bucket's size.
            // Buckets with no rows still produce bars of 0, because bucketMeasurements creates
            // every bucket between the minimum and the maximum.
            int idx = 0;
            for (String key : keys) {
                float val = (float) (split.get(Integer.parseInt(key))).size();
                yVals.add(new BarEntry(idx, val));
                idx++;
            }

            BarDataSet set1 = new BarDataSet(yVals, null);
            set1.setDrawValues(true);
            // Bar values are counts, so they are shown as whole numbers without a decimal part.
            set1.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int)value);
                }
            });
            set1.setValueTextSize(12f);
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData barData = new BarData(dataSets);
            histogramChart.setData(barData);
            // These view-range calls come after setData so they act on the new entries: at most
            // five bars show at once, starting from the first. Dragging, enabled above, scrolls to
            // the rest.
            histogramChart.setVisibleXRangeMaximum(5);
            histogramChart.moveViewToX(0f);
            histogramChart.setVisibleXRange(0, 5);

            histogramChart.setVisibility(View.VISIBLE);
        } else {
            histogramChart.setVisibility(View.INVISIBLE);
            histogramErrorLabel.setVisibility(View.INVISIBLE);
        }

        // Runs in both branches so the chart is redrawn whether it was filled or hidden.
        histogramChart.invalidate();

    }

    //デフォルトの測定条件を設定
    private void loadDefaultCondition() {

        // ユーザーを取得
        ResultRecord user = sessionManager.loadUser();

        // ユーザー連想配列の作成
        ArrayList<Integer> indices = new ArrayList<>();
        // The group members are fetched by the current user's sequence. If there are none, only
        // the user's own records are queried; otherwise only members whose getLabel equals the
        // user's getUnit are kept.
        ArrayList<Reading> users = userRepository.getGroupUsers(user.getSequence());

        String where = "";
        // With no group, the filter is user_seq equal to the user's own sequence and del_flg = 0,
        // and indices holds only that sequence.
        if( users.size() == 0 ) {
            ArrayList<String> userConditions = new ArrayList<>();
            userConditions.add(SqlFilters.equalInt("user_seq", user.getSequence()));
            userConditions.add(SqlFilters.equalInt("del_flg", 0));
            where = SqlFilters.joinAnd(userConditions);
            indices.add(user.getSequence());
        }
        else {
            ArrayList<String> userConditions = new ArrayList<>();
            for (int idx = 0; idx < users.size(); idx++) {
                // Each matching member adds one user_seq term using its getGain value, and that
                // value is also recorded in indices for the condition.
                if (users.get(idx).getLabel().equals(user.getUnit())) {
                    userConditions.add(SqlFilters.equalInt("user_seq", users.get(idx).getGain()));
                    indices.add(users.get(idx).getGain());
                }
            }

            //測定条件を作成
            ArrayList<String> conditions = new ArrayList<String>();

            //ユーザー条件指定
            if( 0 != userConditions.size() ) {
                // A single user term is used as it is, and two or more are ORed, so the AND below
                // always combines one user clause with the del_flg clause. If no member matched,
                // the query has only the del_flg term and no user_seq restriction.
                if( 1 == userConditions.size() ) {
                    conditions.add(userConditions.get(0));
                }
                else {
                    conditions.add(SqlFilters.joinOr(userConditions));
                }
            }

            //削除フラグ条件指定
            conditions.add(SqlFilters.equalInt("del_flg", 0));

            //複数条件指定
            if( 1 == conditions.size() ) {
                where = conditions.get(0);
            }
            else {
                where = SqlFilters.joinAnd(conditions);
            }
        }

        // This query is used only to find a date for the period: the first row under this sort
        // sets the day, and the rows are not kept.
        String sort = DateQuery.orderBy("measure_date", false);
        ArrayList<Result> results = measurementRepository.getRecords(where, sort);

        // 先頭の測定データの日付で期間を設定
        ArrayList<String> date = null;
        if (results.size() > 0) {
            // The start time is cut to the day before being formatted. With no rows, date stays
            // null, and the name and owner keep whatever the Project already held.
            date = getMeaMonthForTwo(DateUtils.truncateToDay(results.get(0).getStartedAt()));
        }

        if( null != date ) {
            condition.setName(date.get(0));
            condition.setOwner(date.get(1));
        }

        // The code, the single tag and the location all get the same WD_NM_14 string. The tags are
        // cleared first so that repeated calls do not pile up entries.
        condition.setCode(getContext().getResources().getString(R.string.WD_NM_14));
        condition.getTags().clear();
        condition.getTags().add(getContext().getString(R.string.WD_NM_14));

        condition.setLocation(getContext().getResources().getString(R.string.WD_NM_14));

        // The unit stored as source is what drawPassRateChart shows in brackets beside the pie
        // chart.
        condition.setSource(user.getUnit());

        // ユーザー情報を設定
        condition.setIndices(indices);

        // その他の条件を初期化
        condition.setUpdated("");
        // These fields are reset to empty or false so that the default condition does not carry
        // values from an earlier Project.
        condition.setCreated("");
        condition.setLocked(false);
        condition.setArchived(false);
        condition.setHidden(false);
        condition.setSynced(false);
    }

    /*--------------------------------------------------
     * メソッド
     * -------------------------------------------------- */
    // アプリ設定を開く
    private void openAppSettings() {
        // Opens the system details page for this app, where the user can grant the permission by
        // hand. It is used only when the permission can no longer be requested from the app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * List↓Map変換
     * @param listItem
     * @param resolution
     * @return
     */
    private HashMap<Integer,ArrayList<Result>> bucketMeasurements(ArrayList<Result> listItem, int resolution){
        // The min and max start at opposite extremes so the first record sets both. Ratios are
        // truncated to int here.
        int maxRatio = 0;
        int minRatio = Integer.MAX_VALUE;

        //最大・最小値取得
        for(Result rst:listItem) {
            if( maxRatio < rst.getRatio()) {
                maxRatio = (int)rst.getRatio();
            }
            if( rst.getRatio() < minRatio) {
                minRatio = (int)rst.getRatio();
            }
        }

        // 分割値
        int split = 100;
        // The resolution index maps 0→100, 1→500 and 2→2000, matching the radio button labels set
        // in onCreateView. Any other value keeps the default width of 100.
        switch(resolution) {
            case 0:
                split = 100;
                break;
            case 1:
                split = 500;
                break;
            case 2:
                split = 2000;
                break;
        }

        // マップ生成
        HashMap<Integer,ArrayList<Result>> map = new HashMap<Integer,ArrayList<Result>>();
        // Every bucket from the lowest to the highest is created in advance. This means empty
        // ranges still appear, and map.get below never returns null for non-negative ratios.
        // Example at width 500 with ratios 120, 1480 and 2600: the keys are 0, 500, 1000, 1500,
        // 2000 and 2500. 1480/500 truncates to 2, so 1480 lands in 1000, and the counts come out
        // as 1, 0, 1, 0, 0, 1.
        for(int idx = (minRatio/split); idx < (maxRatio/split)+1; idx++) {
            map.put((idx*split), new ArrayList<Result>());
        }

        // マップを設定
        for(Result rst:listItem) {
            int key = ((int)(rst.getRatio()/split))*split;
            ArrayList<Result> list = map.get(key);
            list.add(rst);
            map.put(key, list);
        }

        return map;
    }

    /**
     * 合否判定円グラフの描画設定
     */
    private void drawPassRateChart(ArrayList<Result> listItem){

        // タッチ不可
        passRateChart.setTouchEnabled(false);
        // パーセント値を使用
        passRateChart.setUsePercentValues(true);
        // 説明文を設置しない
        passRateChart.getDescription().setEnabled(false);
        // 凡例を設置
        passRateChart.getLegend().setEnabled(true);

        // データ準備
        ArrayList<Float> items = measurementRepository.computePercentages(listItem);
        // Only the first three percentages are used, and the chart is hidden if fewer come back.
        // Their order must match the label list (WD_NM_18, WD_NM_20, WD_NM_19) and the colour list
        // below, whose first entry is the pass colour.
        if( 3 <= items.size() )
        {
            List<Float> val = Arrays.asList(items.get(0), items.get(1), items.get(2));
            List<String> field = Arrays.asList(
                    getString(R.string.WD_NM_18),
                    getString(R.string.WD_NM_20),
                    getString(R.string.WD_NM_19)
            );


            List<PieEntry> yVals = new ArrayList<PieEntry>();

            for (int loop = 0; loop < val.size(); loop++) {
                yVals.add(new PieEntry(val.get(loop), field.get(loop)));
            }

            // データセット作成
            PieDataSet dataSet = new PieDataSet(yVals, null);

            // 色決め
            dataSet.setColors(ContextCompat.getColor(getContext(), R.color.colorResultPass),
                    ContextCompat.getColor(getContext(), R.color.colorSandyYellow),
                    ContextCompat.getColor(getContext(), R.color.colorRedPink));

            dataSet.setDrawValues(true);
            PieData data = new PieData(dataSet);
            // A percent formatter and a text size are set, but the later data.setDrawValues(false)
            // applies to every data set in the PieData. It overrides the
            // dataSet.setDrawValues(true) above, so no slice values are drawn.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(12f);
            // 値を表示しない
            data.setDrawValues(false);
            passRateChart.setData(data);

            // 円の中央テキストを許可
            passRateChart.setDrawCenterText(true);
            // The centre text is the first percentage rounded to a whole number, for example 66.6
            // becomes "67%".
            int paw = (int) Math.round(val.get(0));
            passRateChart.setCenterText(String.valueOf(paw)+"%");

            // エントリラベルを表示しない
            passRateChart.setDrawEntryLabels(false);
            passRateChart.setVisibility(View.VISIBLE);
        }
        else
        {
            passRateChart.setVisibility(View.INVISIBLE);
        }
        // Set in both branches, so the unit name shows even when the pie chart is hidden.
        passRateLabel.setText("(" + condition.getSource() + ")");
        passRateChart.invalidate();
    }


    //RLUグラフ表示
    private void drawRluChart(ArrayList<Result> listItem) {

        if (listItem.size() > 0) {
            rluChart.clear();
            // タッチイベント有効
            rluChart.setTouchEnabled(true);
            // ドラックイベント有効
            rluChart.setDragEnabled(true);
            // スケーリング無効
            rluChart.setScaleEnabled(false);
            // 影取消
            rluChart.setDrawBarShadow(false);
            // 背景取消
            rluChart.setDrawGridBackground(false);
            // 値の描画をより前面に表示する
            rluChart.setDrawValueAboveBar(true);
            // 説明文取消
            rluChart.getDescription().setEnabled(false);
            // 凡例取消
            rluChart.getLegend().setEnabled(false);
            // 軸の自動スケール無効
            rluChart.setAutoScaleMinMaxEnabled(false);
            // 自動ハイライトできるのが無効
            rluChart.setHighlightPerTapEnabled(false);
            // x軸とy軸あたり独立に拡大モード
            rluChart.setPinchZoom(false);
            // ドラッグ時のハイライト無効
            rluChart.setHighlightPerDragEnabled(false);
            // バー全体のハイライト無効
            rluChart.setHighlightFullBarEnabled(false);

            // グラフ表示用のデータを抽出
            ArrayList<Result> resultList = measurementRepository.getLatestUniqueRecords(listItem);

            // Bar i is labelled with the code of record i from getLatestUniqueRecords. The loop
            // runs backwards but fills each index exactly once, the same as a forward loop.
            String[] keys = new String[resultList.size()];
            for(int idx = resultList.size() - 1; idx >= 0; --idx) {
                keys[idx] = resultList.get(idx).getCode();
            }

            rluChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(keys));
            // x軸のラベルを表示
            rluChart.getXAxis().setDrawLabels(true);
            // x軸線を描画しない
            rluChart.getXAxis().setDrawAxisLine(false);
            // 補助線必要なし
            rluChart.getXAxis().setDrawGridLines(false);
            // X軸の位置
            rluChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            // X軸描画リストのテキストサイズ設定
            rluChart.getXAxis().setTextSize(12f);
            // 描画色
            rluChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
            // 分割描画に設定XAxis
            rluChart.getXAxis().setGranularityEnabled(true);
            // 分割間隔を指定XAxis
            rluChart.getXAxis().setGranularity(1f);
            // 最大ラベル5個
            rluChart.getXAxis().setLabelCount(5);

            // 左軸を非表示
            rluChart.getAxisLeft().setEnabled(false);
            // 左の最小値
            rluChart.getAxisLeft().setAxisMinimum(0f);
            // 上部の余白
            rluChart.getAxisLeft().setSpaceTop(190f);

            // 右軸を非表示
            rluChart.getAxisRight().setEnabled(false);

            // 系列表示内容
            List<BarEntry> yVals = new ArrayList<BarEntry>();
            for( int idx = 0; idx < resultList.size(); ++idx) {
                // The bar length is the record's ratio cast to float. The formatter below
                // truncates it to an int for display.
                yVals.add(new BarEntry((float)idx, (float)resultList.get(idx).getRatio()));
            }

            BarDataSet set1 = new BarDataSet(yVals, null);
            set1.setDrawValues(true);
            set1.setValueFormatter(new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int)value);
                }
            });
            set1.setValueTextSize(12f);
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData barData = new BarData(dataSets);
            rluChart.setData(barData);
            rluChart.setVisibleXRangeMaximum(5);
            rluChart.moveViewToX(0f);
            rluChart.setVisibleXRange(0, 5);
            rluChart.setVisibility(View.VISIBLE);
        } else {
            rluChart.setVisibility(View.INVISIBLE);
        }

        rluChart.invalidate();

    }

    /**
     * ページ切り替え
     * @param page
     */
    private void showPage(int page) {
        //リストページ内の場合に更新
        if( page < pages.size() ) {
            //ボタン設定
            //ページのアイテムが最終の場合
            if( pages.size()-1 <= page ){
                // The last-page test comes before the first-page test, so on the last page forward
                // is hidden and back is shown. Middle pages show both buttons. An index that is
                // not below pages.size() is ignored.
                forwardButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            //ページのアイテムが最初の場合
            else if( 0 == page ){
                if( 1  < pages.size() ){
                    forwardButton.setVisibility(View.VISIBLE);
                }
                else{
                    forwardButton.setVisibility(View.INVISIBLE);
                }
                backButton.setVisibility(View.INVISIBLE);
            }
            else{
                forwardButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }


            //ページラベルを変更
            int totalItemCount = ((pages.size()-1)*10)+pages.get(pages.size()-1).getCount();
            if( 2 <= pages.size() ){
                if( page <= pages.size() -1) {
                    // The label counts the rows up to the end of this page. With pages of 10, 10
                    // and 3, page 1 reads "20/23" and page 2 reads "23/23".
                    pageLabel.setText((page * 10 + pages.get(page).getCount()) + "/" + totalItemCount);
                }
                else{
                    pageLabel.setText(((page+1) * 10) + "/" + totalItemCount);
                }
            }
            else{
                // A single page always reads "n/n".
                pageLabel.setText(totalItemCount + "/" +totalItemCount);
            }

            //リストをリフレッシュ
            measurementList.setAdapter(pages.get(page));
        }
    }

    /*--------------------------------------------------
     * ライフサイクル
     * -------------------------------------------------- */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The setup order matters. The repositories, sessionManager, userRepository and condition
        // created further down must exist before loadDefaultCondition runs, and the charts, labels
        // and buttons must be found before onStart calls showMeasurements.
        View view = inflater.inflate(R.layout.fragment_analysis, container, false);

        // ボタンリスナー設定
        //条件変更ボタン
        conditionButton = (Button)view.findViewById(R.id.buttonConditionChange);
        conditionButton.setOnClickListener(this);

        // File Export
        dataExporter = new MeasurementController(getContext(), getActivity());

        // Jpegエクスポート
        exportJpegButton = (ImageButton)view.findViewById(R.id.imageButtonAnalysisJpeg);
        exportJpegButton.setOnClickListener(this);
        // Csvエクスポート
        exportCsvButton = (ImageButton)view.findViewById(R.id.imageButtonAnalysisCsv);
        exportCsvButton.setOnClickListener(this);

        //合否判定円グラフ
        passRateChart = (PieChart)view.findViewById(R.id.pieChartPassRate);

        //RLU値棒グラフ
        rluChart = (HorizontalBarChart) view.findViewById(R.id.barChartRluValue);

        //ヒストグラム棒グラフ
        histogramChart = (HorizontalBarChart) view.findViewById(R.id.barChartHistGram);

        //ヒストグラムラベル
        histogramErrorLabel = (TextView)view.findViewById(R.id.textViewHistGramError);
        //ヒストグラム選択 ラジオボタングループ
        histogramResolutionGroup = (RadioGroup)view.findViewById(R.id.radioGroupHistGramResolution);
        histogramResolutionGroup.setOnCheckedChangeListener(this);
        //ページラベル
        pageLabel = (TextView)view.findViewById(R.id.textViewMeasureDataPage);
        //前へ戻るボタン
        backButton = (ImageButton)view.findViewById(R.id.imageButtonMeasureDataBack);
        //次へ進むボタン
        forwardButton = (ImageButton)view.findViewById(R.id.imageButtonMeasureDataForward);
        //合格率ラベル
        passRateLabel = (TextView)view.findViewById(R.id.textViewPassRateMeasurer);
        //リスナーを設定
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        //測定データリスト
        measurementList = (ListView)view.findViewById(R.id.listViewMeasurementData);
        measurementList.setOnItemClickListener(this);
        //分析単位ボタン
        RadioButton radioButtonSegmentedControlLeft = (RadioButton)
                view.findViewById(R.id.radioButtonSegmentedControlLeft);
        // The labels read 100, 500 and 2000 plus a unit string. These numbers must stay in step
        // with the widths in bucketMeasurements and the indices set in onCheckedChanged.
        radioButtonSegmentedControlLeft
                .setText("100" + getContext().getResources().getString(R.string.WD_NM_54));
        RadioButton radioButtonSegmentedControlCenter = (RadioButton)
                view.findViewById(R.id.radioButtonSegmentedControlCenter);
        radioButtonSegmentedControlCenter
                .setText("500" + getContext().getResources().getString(R.string.WD_NM_54));
        RadioButton radioButtonSegmentedControlRight = (RadioButton)
                view.findViewById(R.id.radioButtonSegmentedControlRight);
        radioButtonSegmentedControlRight
                .setText("2000" + getContext().getResources().getString(R.string.WD_NM_54));

        pages = new ArrayList<MeasurementListAdapter>();
        measurementRepository = new MeasureQueryBuilder(getContext());
        sessionManager = new AccountController(getContext());
        condition = new Project();
        measurements = new ArrayList<Result>();
        userRepository = new GroupMemberService(getContext());

        //親アクティビティから測定条件情報を取得
        TabCommonActivity parent = (TabCommonActivity)getActivity();
        // The parent's Project is reused when present, and loadDefaultCondition runs only when it
        // returns null. onStop hands the condition back through setProject, so it survives the
        // fragment being recreated.
        Project parentProject = parent.getProject();
        if (null != parentProject) {
            condition = parentProject;
        } else {
            loadDefaultCondition();
        }

        //リスト部分のスクロールと画面のスクロールのイベントを分離
        measurementList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the surrounding scroll container from taking the gesture, so the list can
                // scroll itself. Returning false leaves the event to the ListView's own handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //ペアリングによる通信状況通知サービスを開始
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
        return view;
    }

    /*------------------------------------------------------
     * 権限
     * ------------------------------------------------------*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the KIND_NOTICE request code is handled, and both export buttons use it. When both
        // permissions are granted nothing further happens, so the user taps export again. The
        // check needs two results, both granted, so the order of the permissions in the request
        // does not matter.
        switch (requestCode) {
            case AppUtils.KIND_NOTICE: {
                // 全ての権限を許可
                if (grantResults.length == 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1]  == PackageManager.PERMISSION_GRANTED) {
                }
                // 権限を拒否
                else {
                    String title;
                    String message;
                    ConfirmDialog.ConfirmDialogListener listener;
                    // Settings is offered only when neither storage permission may be asked again.
                    // Otherwise the request is shown again with the same request code.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        title = getResources().getString(R.string.WD_PERMISSION_04);
                        message = getResources().getString(R.string.WD_PERMISSION_06);
                        listener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onNegative() {
                            }
                            @Override
                            public void onPositive() {
                                // Reached when the system will no longer show the request dialog,
                                // so the app settings page is the only route left.
                                openAppSettings();
                            }
                            @Override
                            public void onDismissed() {
                            }
                        };
                    } else {
                        title = getResources().getString(R.string.WD_PERMISSION_04);
                        message = getResources().getString(R.string.WD_PERMISSION_05);
                        listener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onNegative() {
                            }
                            @Override
                            public void onPositive() {
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                };
                                // Asks again with the same code, so the result comes back into
                                // this method and the same checks run again.
                                requestPermissions(permissions, AppUtils.KIND_NOTICE);
                            }
                            @Override
                            public void onDismissed() {
                            }
                        };
                    }

                    // One dialog serves both cases; only the message text and the positive action
                    // differ.
                    showConfirmDialog(title, message, listener);
                }
                return;
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        // 通信リスナーからのメッセージ
        switch( message.what ) {
            // 周辺機器との接続切断
            case 5722948:
                // A null listener means the alert only informs; closing it triggers nothing.
                showAlertDialog("",
                        getContext().getString(R.string.WD_COMM_STATE_05),
                        (MessageDialog.MessageDialogListener)null
                );
                break;

            default:
                break;
        }
    }

    @Override
    public void onSetup() {
        // 基本設定
        super.onSetup();
        // Runs the same reload as onStart: it sets the title, reconnects the device link through
        // the same listener, then queries, sorts and rebuilds the pages and charts from the
        // current condition.
        getActivity().setTitle(R.string.WD_h3_01);

        //周辺機器との通信を切断されていた場合に通信を再開
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);

        // 測定データを更新
        String conditionStr = measurementRepository.buildFullCondition(condition);
        String sort = DateQuery.orderBy("measure_date", false);
        measurements = measurementRepository.getRecords(conditionStr, sort);

        // ソート
        measurements = (ArrayList<Result>) dataExporter.sortMeasurements(measurements).clone();
        //リストを更新
        showMeasurements(measurements);

        //リストをリフレッシュ
        if( pages.size() != 0 ) {
            measurementList.setAdapter(pages.get(0));
        }
    }

    @Override
    protected void openScreen(int id) {
        // Adds nothing to the parent's behaviour; it only delegates.
        super.openScreen(id);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the histogram resolution group is handled. The new index is stored and only the
        // histogram is redrawn from the current rows; the list pages and the other two charts are
        // unchanged. An unknown checkedId keeps the old resolution but still redraws.
        switch(group.getId()) {
            case R.id.radioGroupHistGramResolution:
                switch (checkedId) {
                    //100
                    case R.id.radioButtonSegmentedControlLeft:
                        histogramResolution = 0;
                        break;
                    //500
                    case R.id.radioButtonSegmentedControlCenter:
                        histogramResolution = 1;
                        break;
                    //2000
                    case R.id.radioButtonSegmentedControlRight:
                        histogramResolution = 2;
                        break;
                    default:
                        break;
                }
                drawHistogram(measurements, histogramResolution);
        }
    }

    @Override
    public void onClick(View view) {
        // rsc and id stay null and 0 unless an export branch sets a message. The check at the end
        // shows an alert only when both are set, and a permission request returns early so no
        // alert appears.
        Resources rsc = null;
        int id = 0;
        switch(view.getId()) {
            //条件変更ボタン
            case R.id.buttonConditionChange: //[条件変更]をタップ
                // ConditionsView is given conditionListener, so the edited condition comes back
                // through onConditionsChanged, which reloads everything.
                ConditionsView conditionView = new ConditionsView(view, getContext(), getActivity(), conditionListener);
                conditionView.setConditions(condition);
                condition.getOwner();
                break;
            // CSV export needs at least one row; otherwise WD_ERR_30 is shown. A permission
            // request is made only when neither storage permission is granted, and if either one
            // is held the export goes ahead.
            case R.id.imageButtonAnalysisCsv:    // CSVでエクスポートをタップ
                //測定データが存在する場合
                if( measurements.size() > 0 )
                {
                    // Write Permission
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Android標準関数：権限づけのリクエスト
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                AppUtils.KIND_NOTICE );
                        // Nothing is exported on this tap. The result goes to
                        // onRequestPermissionsResult, which does nothing on success, so the user
                        // taps again.
                        return;
                    }
                    //共有ディレクトリに保存
                    dataExporter.exportCsv(measurements);
                    id = R.string.WD_INFO_08;
                    rsc = getResources();
                }
                //測定データが存在しない場合
                else
                {
                    id = R.string.WD_ERR_30;
                    rsc = getResources();
                }
                break;
            // Unlike CSV, the JPEG export does not check for rows first. Its permission check and
            // early return are the same as the CSV branch.
            case R.id.imageButtonAnalysisJpeg:   // JPEGでエクスポートをタップ
                // Write Permission
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Android標準関数：権限づけのリクエスト
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            AppUtils.KIND_NOTICE );
                    return;
                }
                //共有ディレクトリに保存
                dataExporter.exportJpeg();
                id = R.string.WD_INFO_07;
                rsc = getResources();
                break;
            //前へボタン
            case R.id.imageButtonMeasureDataBack:
                // Steps back one page, clamped at 0, so repeated taps on the first page keep
                // showing page 0.
                --pageIndex;

                if( pageIndex < 0 ) {
                    pageIndex = 0;
                    showPage(pageIndex);
                } else {
                    showPage(pageIndex);
                }
                break;
            //次へボタン
            case R.id.imageButtonMeasureDataForward:
                // Steps forward one page, clamped to the last index, so an extra tap shows the
                // last page again rather than going past it.
                ++pageIndex;

                if( pages.size() <= pageIndex ) {
                    pageIndex = pages.size() - 1;

                    //表示するデータが無いページの場合
                    showPage(pageIndex);
                }
                else {
                    showPage(pageIndex);
                }
                break;
        }

        // なにかメッセージを表示するかチェック
        if ((rsc != null) && (id != 0)) {
            showAlertDialog( "",
                    rsc.getString(id),
                    (MessageDialog.MessageDialogListener)null );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The detail screen receives the Result as an extra, so Result must be Serializable or
        // Parcelable for putExtra to accept it. The row is looked up in the page at pageIndex, so
        // pageIndex must match the adapter on screen.
        Intent data = new Intent(getActivity().getApplication(), CommonActivity.class);
        //飛び先の画面指定
        data.putExtra("fragment", 17);
        //測定データ
        data.putExtra("measurement_data", ( Result )pages.get(pageIndex).getItem(position) );
        startActivity(data);
    }

    @Override
    public void onStart() {
        // Reloads every time the fragment becomes visible, so records added or changed elsewhere
        // appear without a condition change. The query, sort and rebuild are the same as in
        // onSetup.
        super.onStart();

        // 測定データを更新
        String conditionStr = measurementRepository.buildFullCondition(condition);
        String sort = DateQuery.orderBy("measure_date", false);
        measurements = measurementRepository.getRecords(conditionStr, sort);

        // ソート
        measurements = (ArrayList<Result>) dataExporter.sortMeasurements(measurements).clone();
        //リストを更新
        showMeasurements(measurements);

        //リストをリフレッシュ
        if( pages.size() != 0 ) {
            measurementList.setAdapter(pages.get(0));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //実験条件をCommonActivityに保存:条件の情報を取得
        TabCommonActivity parent = (TabCommonActivity)getActivity();
        // Stores the current condition in the parent activity, which onCreateView reads back
        // through getProject the next time this fragment is built.
        parent.setProject(condition);
    }
}
