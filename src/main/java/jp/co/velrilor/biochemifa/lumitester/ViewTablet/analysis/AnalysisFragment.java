/*
 * Drives the tablet analysis screen for measurement results: it builds or restores a filter
 * condition, loads matching results from the database, and shows them either as charts or as a
 * full list. The condition comes from the parent TabCommonActivity when one was saved by onPause;
 * otherwise loadCondition builds a default from the logged-in user and their group. Every tab
 * switch and condition change re-queries into the shared results field. The graph tab draws three
 * views from that field: a pass-rate pie, a per-point RLU bar chart and a histogram bucketed by
 * the chosen resolution. The list tab, the detail view and the CSV export also read it. A device
 * link disconnect is turned into a message that shows a dialog and notifies the parent activity.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.analysis;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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

import androidx.constraintlayout.widget.ConstraintLayout;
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
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * The fragment itself handles button clicks, list item taps and both radio groups (the tab
 * selector and the histogram resolution), telling them apart by view or group id.
 */
public class AnalysisFragment extends CommonFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private Button conditionChangeButton;
    private Activity activity;
    private Context context;
    private RadioGroup tabGroup;
    private ConstraintLayout graphTab;
    private ConstraintLayout allDataTab;

    private RadioButton graphRadio;
    private RadioButton allDataRadio;

    private ImageButton jpegButton;
    private ImageButton csvButton;
    /**
     * Adapters for the data list, one per page; showAllData always rebuilds this as a single page
     * holding every result, so index 0 is the one the list and onItemClick use.
     */
    private ArrayList<MeasurementListAdapter> pages;
    // ページ番号
    private TextView pageIndicator;
    // 戻るボタン
    private ImageButton backButton;
    // 進むボタン
    private ImageButton forwardButton;
    // ページインデックス
    private int pageIndex = 0;
    // リストビュー
    private ListView dataListView;
    // データベースアクセスクラス
    private MeasureQueryBuilder measureRepository;
    // アカウントコントローラ
    private AccountController userController;
    // 測定条件
    private Project condition;
    //測定データ
    private ArrayList<Result> results;
    // 測定データ出力クラス
    private MeasurementController resultExporter;
    // ユーザ情報DAO
    private GroupMemberService userDao;
    /**
     * 合格率の条件表示ラベル
     */
    private TextView passRateLabel;
    /**
     * 合格率円グラフ
     */
    private PieChart passRateChart;
    /**
     * Bars show the RLU ratio of the latest record for each point, scrollable five at a time.
     */
    private HorizontalBarChart rluChart;
    /**
     * Bars count the results per ratio bucket of width 100, 500 or 2000, chosen by the resolution
     * field.
     */
    private HorizontalBarChart histogramChart;
    private RadioGroup histogramResolutionGroup;
    /**
     * Index 0, 1 or 2 into the bucket widths 100, 500 and 2000 used by groupByRange; it persists
     * across reloads so refreshCharts keeps the user's choice.
     */
    private int resolution = 0;
    private TextView histogramErrorText;
    /**
     * Holds the detail view opened from the list so it stays referenced while shown.
     */
    private MeasurementDetailView itemDetail;

    /**
     * 日付範囲を取得する
     */
    private ArrayList<String> getDateRange(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar =  Calendar.getInstance();
        calendar.setTime(date);
        calendar.get(Calendar.YEAR);

        // Setting year, month and day to their own current values leaves the time of day as it
        // was, so start and end come from the same instant; formatting both with yyyy-MM-dd yields
        // the same day string twice.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        Date dStartTime = (Date) calendar.getTime().clone();

        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        Date dEndTime = (Date) calendar.getTime().clone();

        // Always two entries, start then end; loadCondition stores index 0 as the condition name
        // and index 1 as its owner.
        ArrayList<String> result = new ArrayList<>();
        result.add(new SimpleDateFormat("yyyy-MM-dd").format(dStartTime));
        result.add(new SimpleDateFormat("yyyy-MM-dd").format(dEndTime));

        return result;
    }

    /**
     * 測定条件を読み込む
     */
    private void loadCondition() {
        // ログインユーザ取得
        ResultRecord user = userController.loadUser();
        // 所属先・拠点セット
        ArrayList<Integer> userIds = new ArrayList<>();
        // グループ情報を取得する
        ArrayList<Reading> groupUserList = userDao.getGroupUsers(user.getSequence());
        // Filter on the measurement table that limits rows to the user's own site or to the sites
        // of their group; userIds collects the same sequence numbers for the condition's index
        // list.
        String userWhere;
        // With no group rows, the filter is user_seq equal to the user's own sequence AND del_flg
        // equal to 0.
        if (groupUserList.size() == 0) {
            // グループ設定無しの場合は自拠点を対象とする
            ArrayList<String> list = new ArrayList<>();
            list.add(SqlFilters.equalInt("user_seq", user.getSequence()));
            list.add(SqlFilters.equalInt("del_flg", 0));
            userWhere = SqlFilters.joinAnd(list);
            userIds.add(user.getSequence());
        } else {
            // グループに所属している拠点を対象とする
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < groupUserList.size(); i++) {
                // Only group entries whose label equals the user's unit contribute; each adds its
                // gain value as a user_seq alternative. For example, two matches give (user_seq=a
                // OR user_seq=b) AND del_flg=0.
                if (groupUserList.get(i).getLabel().equals(user.getUnit())) {
                    list.add(SqlFilters.equalInt("user_seq", groupUserList.get(i).getGain()));
                    userIds.add(groupUserList.get(i).getGain());
                }
            }
            // 合致するデータが無い場合は無視する
            ArrayList<String> where2 = new ArrayList<>();
            // With no match, where2 ends up holding only the del_flg clause, so the filter keeps
            // every non-deleted row without any user restriction, and userIds stays empty.
            if (list.size() != 0) {
                if (list.size() == 1) {
                    where2.add(list.get(0));
                } else {
                    where2.add(SqlFilters.joinOr(list));
                }
            }
            where2.add(SqlFilters.equalInt("del_flg", 0));
            if (where2.size() == 1) {
                userWhere = where2.get(0);
            } else {
                userWhere = SqlFilters.joinAnd(where2);
            }
        }

        // Only the first row of this ordered list is used, to seed the date range; the rest of the
        // list is discarded.
        String ordering = DateQuery.orderBy("measure_date", false);
        ArrayList<Result> list = measureRepository.getRecords(userWhere, ordering);
        ArrayList<String> dateRange = null;
        // With no records the date range stays null, so the condition's name and owner keep
        // whatever values they already had.
        if (list.size() > 0) {
            Result data = list.get(0);
            Date date = data.getStartedAt();
            dateRange = getDateRange(date);
        }
        if(dateRange != null) {
            condition.setName(dateRange.get(0));
            condition.setOwner(dateRange.get(1));
        }
        condition.setLocation(getContext().getResources().getString(R.string.WD_NM_14));
        // The tag list is reused when present and cleared, so calling this again leaves exactly
        // one tag instead of appending duplicates.
        if (condition.getTags() == null) {
            condition.setTags(new ArrayList<String>());
        } else {
            condition.getTags().clear();
        }
        condition.getTags().add(context.getString(R.string.WD_NM_14));
        condition.setSource(user.getUnit());
        // The same user sequence numbers gathered for the SQL filter above, so the condition
        // records which sites it covers.
        condition.setIndices(userIds);
        condition.setCode(getContext().getResources().getString(R.string.WD_NM_14));
        condition.setUpdated("");
        condition.setCreated("");
        // 際測定結果はなし
        condition.setHidden(false);
        // Passはなし
        condition.setLocked(false);
        // Failはなし
        condition.setArchived(false);
        // Cancelはなし
        condition.setSynced(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context field must be set before loadCondition runs, because loadCondition reads it
        // when adding the tag.
        activity = getActivity();
        context = getContext();

        // レイアウト取得
        View view = inflater.inflate(R.layout.fragment_analysis, container, false);
        getActivity().setTitle(R.string.WD_h3_01);
        goToTab(R.color.colorWhiteTwo);
        // コントロール取得
        conditionChangeButton = (Button)view.findViewById(R.id.buttonConditionChange);
        conditionChangeButton.setOnClickListener(this);
        jpegButton = (ImageButton)view.findViewById(R.id.imageButtonAnalysisJpeg);
        jpegButton.setOnClickListener(this);
        csvButton = (ImageButton)view.findViewById(R.id.imageButtonAnalysisCsv);
        csvButton.setOnClickListener(this);
        tabGroup = (RadioGroup)view.findViewById(R.id.radioGroupAnalysisSelect);
        tabGroup.setOnCheckedChangeListener(this);
        graphTab = (ConstraintLayout)view.findViewById(R.id.constraintLayoutGraphTab);
        allDataTab = (ConstraintLayout)view.findViewById(R.id.constraintLayoutAllDataTab);

        graphRadio = (RadioButton)view.findViewById(R.id.radioButtonSegmentedControlAnalysisGraph);
        allDataRadio = (RadioButton)view.findViewById(R.id.radioButtonSegmentedControlAnalysisAllData);

        RadioButton leftRadio = (RadioButton)view.findViewById(R.id.radioButtonSegmentedControlLeft);
        leftRadio.setText("100"+ getContext().getResources().getString(R.string.WD_NM_54));
        RadioButton centerRadio = (RadioButton)view.findViewById(R.id.radioButtonSegmentedControlCenter);
        centerRadio.setText("500"+ getContext().getResources().getString(R.string.WD_NM_54));
        RadioButton rightRadio = (RadioButton)view.findViewById(R.id.radioButtonSegmentedControlRight);
        rightRadio.setText("2000"+ getContext().getResources().getString(R.string.WD_NM_54));

        passRateLabel = (TextView) view.findViewById(R.id.textViewPassRateMeasurer);
        passRateChart = (PieChart) view.findViewById(R.id.pieChartPassRate);
        rluChart = (HorizontalBarChart) view.findViewById(R.id.barChartRluValue);
        histogramChart = (HorizontalBarChart) view.findViewById(R.id.barChartHistGram);
        histogramErrorText = (TextView) view.findViewById(R.id.textViewHistGramError);
        histogramResolutionGroup = view.findViewById(R.id.radioGroupHistGramResolution);
        histogramResolutionGroup.setOnCheckedChangeListener(this);

        dataListView = (ListView)view.findViewById(R.id.listViewMeasurementData);
        dataListView.setOnItemClickListener(this);
        // ページ
        pages = new ArrayList<MeasurementListAdapter>();
        // The repository, account controller, condition, exporter and group DAO must all exist
        // before loadCondition or the tab check below, since both use them.
        measureRepository = new MeasureQueryBuilder(getContext());
        // ログインユーザdao
        userController = new AccountController(getContext());
        // 測定条件
        condition = new Project();
        // 測定結果
        results = new ArrayList<>();
        // データ出力コントローラ
        resultExporter = new MeasurementController(getContext(),getActivity());
        // ユーザーDAO
        userDao=new GroupMemberService(getContext());
        //画面遷移で持ってきたparamを受け取る

        Project param = ((TabCommonActivity) getActivity()).getAnalysisCondition();
        // A condition saved by onPause is reused as is; only a fresh screen builds the default
        // condition from the database.
        if (param != null) {
            condition = param;
        } else {
            // 空の場合初期化する
            loadCondition();
        }

        // Checking the graph button fires onCheckedChanged, which reloads results and draws the
        // charts, so this has to come after the condition and controllers are ready.
        graphRadio.setChecked(true);
        tabGroup.check(R.id.radioButtonSegmentedControlAnalysisGraph);

        // Stops the scrolling parent from taking the gesture so the list can scroll inside it;
        // returning false still lets the ListView handle the touch itself.
        dataListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        if(pages.size() != 0) {
            MeasurementListAdapter adapter = pages.get(0);
            dataListView.setAdapter(adapter);
        }
        // 通信コールバック登録
        LumiTesterLink.getInstance().connect(getContext(), commListener);

        return view;
    }

    /**
     * 機器通信コールバック
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onEnabledChanged(boolean bEnabled) { }
        @Override
        public void onCheckResult(int i, boolean b) { }
        @Override
        public void onBatchCount(int i) { }
        @Override
        public void onBatchProgress(int i, int i1) { }
        @Override
        public void onProgress(int i, int i1) { }
        @Override
        public void onSetupComplete(int i, int i1, int i2, int i3) { }
        @Override
        public void onFlagReceived(int i, boolean b) { }
        @Override
        public void onFlagValueReceived(int i, boolean b, int i1) { }
        @Override
        public void onFlagsReceived(int i, boolean b, int i1, int i2) { }
        @Override
        public void onMeasurement(Result result) { }
        @Override
        public void onMeasurementReceived(Result result) { }
        @Override
        public void onLiveModeChanged(boolean b) { }
        @Override
        public void onTimeout(int i) { }
        @Override
        public void onStepFailed(int i, int i1) { }
        @Override
        public void onRangeError(int i, int i1) { }
        @Override
        public void onStatusChanged(int i) { }
        @Override
        public void onStepProgress(int i) { }
        @Override
        public void onRangeReceived(int i) { }
        @Override
        public void onLampStateChanged(boolean b) { }
        @Override
        public void onCompleted() { }
        @Override
        public void onAbort() { }
        @Override
        public void onDone() { }
        @Override
        public void onStop() { }
        // Of all the device callbacks, only a disconnect does anything on this screen; the rest
        // are empty.
        @Override
        public void onDisconnected() {
            // Posts the same code that handleMessage checks for, so the dialog and the parent
            // notification run there.
            sendEmptyMessage(5722948);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on this fragment's storage request code, and only when the result is not
        // exactly two grants. An empty or cancelled result counts as a refusal.
        if (requestCode == AppUtils.KIND_NOTICE && (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            String title, message;
            ConfirmDialog.ConfirmDialogCallback callback;
            // When the system will show no rationale for either permission, asking again would not
            // bring up a prompt, so the dialog's negative button opens the app settings instead of
            // re-requesting.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_06);
                callback = new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        // The negative button carries the follow-up action in both dialogs; the
                        // positive and dismiss handlers do nothing.
                        openAppSettings();
                    }

                    @Override
                    public void onDismiss() {

                    }
                };
            } else {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);
                callback = new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        // The order here differs from the request in onClick, but the result check
                        // above needs both entries granted regardless of order.
                        String[] permission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissions(permission, AppUtils.KIND_NOTICE);
                    }

                    @Override
                    public void onDismiss() {

                    }
                };
            }
            showConfirmDialog(title, message, callback);
        }
    }

    private void openAppSettings() {
        // Opens the system details page for this app's own package, where the user can grant
        // storage access by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // Shows the link-state message, then passes its own code on to the parent activity; any
        // other message code is ignored.
        if (msg.what == 5722948) {
            showSimpleDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
            TabCommonActivity parent = (TabCommonActivity) getActivity();
            parent.sendEmptyMessage(5722947);
            return;
        }
    }

    @Override
    protected void goToTab(int index) {
        super.goToTab(index);
    }

    /**
     * 合格判定円グラフを描画する
     */
    private void drawPassRatePie(ArrayList<Result> results) {

        // The pie is display only; setUsePercentValues makes the library scale the slices to
        // percentages of their total.
        passRateChart.setTouchEnabled(false);
        passRateChart.setUsePercentValues(true);
        passRateChart.getDescription().setEnabled(false);
        passRateChart.getLegend().setEnabled(true);

        ArrayList<Float> percentages = measureRepository.computePercentages(results);
        // At least three percentages are needed, and only the first three are drawn. Their labels
        // and the colours below pair up by position: pass colour first, yellow second, red third.
        if (percentages.size() >= 3) {
            List<Float> list = Arrays.asList(percentages.get(0), percentages.get(1), percentages.get(2));
            List<String> xdata = Arrays.asList(getString(R.string.WD_NM_18), getString(R.string.WD_NM_20), getString(R.string.WD_NM_19));

            List<PieEntry> entries = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                PieEntry entry = new PieEntry(list.get(i), xdata.get(i));
                entries.add(entry);
            }

            PieDataSet dataSet = new PieDataSet(entries, null);
            // 色をセットする
            dataSet.setColors(
                    ContextCompat.getColor(getContext(), R.color.colorResultPass),
                    ContextCompat.getColor(getContext(), R.color.colorSandyYellow),
                    ContextCompat.getColor(getContext(), R.color.colorRedPink)
            );
            dataSet.setDrawValues(true); // パーセンテージ表示

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(12f);
            // PieData.setDrawValues applies to every data set, so it overrides the set's own true
            // above and the slices carry no value text; the pass rate appears only as the centre
            // text.
            data.setDrawValues(false);
            passRateChart.setData(data);
            passRateChart.setDrawCenterText(true);

            // The centre text shows the first percentage rounded to a whole number; for example
            // 87.5 becomes 88 and prints as "88%".
            float percent = list.get(0);
            // 小数点第1位で四捨五入する
            int rounded = Math.round(percent);
            String str = String.valueOf(rounded) + "%";

            passRateChart.setCenterText(str);
            passRateChart.setDrawEntryLabels(false);

            passRateChart.setVisibility(View.VISIBLE);
        } else {
            // With fewer than three percentages the chart is hidden; its previous data is not
            // cleared.
            passRateChart.setVisibility(View.INVISIBLE);
        }
        // 条件表示セット
        String str = "(" + condition.getSource() + ")";
        // The label is updated even when the chart is hidden, so it always reflects the current
        // condition.
        passRateLabel.setText(str);
        // チャートを再描画
        passRateChart.invalidate();
    }

    /**
     * RLUチャートを描画する
     */
    private void drawRluChart(ArrayList<Result> results) {
        // An empty result list hides the chart instead of drawing empty axes; otherwise clear()
        // drops the previous data before it is rebuilt.
        if (results.size() > 0) {
            rluChart.clear();
            // スクロール可能にする
            rluChart.setTouchEnabled(true);
            rluChart.setDragEnabled(true);
            rluChart.setScaleEnabled(false);
            rluChart.setDrawBarShadow(false);
            rluChart.setDrawGridBackground(false);
            rluChart.setDrawValueAboveBar(true);
            rluChart.getDescription().setEnabled(false);
            rluChart.getLegend().setEnabled(false);
            rluChart.setAutoScaleMinMaxEnabled(false);
            rluChart.setHighlightPerTapEnabled(false);
            rluChart.setPinchZoom(false);
            rluChart.setHighlightPerDragEnabled(false);
            rluChart.setHighlightFullBarEnabled(false);

            // 同一ポイントの最新データを取得
            ArrayList<Result> uniqueList = measureRepository.getLatestUniqueRecords(results);

            // One label per unique record. Index i holds that record's code and lines up with bar
            // x = i below, so the loop direction does not change the result.
            String[] labels = new String[uniqueList.size()];

            for (int i = uniqueList.size() - 1; i >= 0; i--) {
                labels[i] = uniqueList.get(i).getCode();
            }
            rluChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
            rluChart.getXAxis().setDrawLabels(true);
            rluChart.getXAxis().setDrawAxisLine(false);
            rluChart.getXAxis().setDrawGridLines(false);
            rluChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            rluChart.getXAxis().setTextSize(12f);
            rluChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
            rluChart.getXAxis().setGranularityEnabled(true);
            rluChart.getXAxis().setGranularity(1.0f);
            rluChart.getXAxis().setLabelCount(5);
            // Y軸表示
            rluChart.getAxisLeft().setEnabled(false);
            rluChart.getAxisLeft().setAxisMinimum(0);
            // Leaves 190 percent headroom above the tallest bar so the value text drawn above each
            // bar stays inside the chart.
            rluChart.getAxisLeft().setSpaceTop(190f);
            rluChart.getAxisRight().setEnabled(false);

            // データのセット
            List<BarEntry> barList = new ArrayList<>();
            for (int i = 0; i < uniqueList.size(); i++) {
                // The bar position is the list index and the bar length is the record's ratio.
                BarEntry entry = new BarEntry(i, uniqueList.get(i).getRatio());
                barList.add(entry);
            }

            BarDataSet barDataSet = new BarDataSet(barList, null);
            barDataSet.setDrawValues(true);
            // Prints values cut to an int, so 123.9 shows as "123".
            barDataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int)value);
                }
            });
            barDataSet.setValueTextSize(12f);
            // textSizeは必要に応じて調整

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            BarData barData = new BarData(dataSets);

            rluChart.setData(barData);
            // Shows at most five bars at once and starts scrolled to the first one; the rest are
            // reached by dragging, since scaling is off.
            rluChart.setVisibleXRangeMaximum(5); // 最大表示数を5に設定
            rluChart.moveViewToX(0);
            rluChart.setVisibleXRange(0f, 5f);

            rluChart.setVisibility(View.VISIBLE);
        } else {
            rluChart.setVisibility(View.INVISIBLE);
        }
        // チャートを再描画
        rluChart.invalidate();
    }

    /**
     * ヒストグラムを描画する
     */
    private void drawHistogram(ArrayList<Result> results, int resolutionId) {
        // An empty list hides both the chart and the overflow notice; groupByRange is never called
        // with no data.
        if (results.size() > 0) {
            histogramChart.clear();
            // スクロール可能にする
            histogramChart.setTouchEnabled(true);
            histogramChart.setDragEnabled(true);
            histogramChart.setScaleEnabled(false);
            histogramChart.setDrawBarShadow(false);
            histogramChart.setDrawGridBackground(false);
            histogramChart.setDrawValueAboveBar(true);
            histogramChart.getDescription().setEnabled(false);
            histogramChart.getLegend().setEnabled(false);

            histogramChart.setAutoScaleMinMaxEnabled(false);

            histogramChart.setHighlightPerTapEnabled(false);
            histogramChart.setPinchZoom(false);
            histogramChart.setHighlightPerDragEnabled(false);
            histogramChart.setHighlightFullBarEnabled(false);

            // レゾリューションでグループ化する
            HashMap<Integer, ArrayList<Result>> groupedData = groupByRange(results, resolutionId);

            int dataCount;
            // More than 100 buckets shows the notice and keeps only the 100 lowest; labels is
            // sized to match so no slot stays null.
            if (100 < groupedData.size()) {
                histogramErrorText.setVisibility(View.VISIBLE);
                dataCount = 100;
            } else {
                histogramErrorText.setVisibility(View.INVISIBLE);
                dataCount = groupedData.size();
            }
            String[] labels = new String[dataCount];
            Object[] keys = groupedData.keySet().toArray();
            // The keys are Integer bucket lower bounds, so natural ordering puts the buckets in
            // ascending ratio order.
            Arrays.sort(keys);
            int count = 0;
            for (Object key : keys) {
                // Each label is the bucket's lower bound in text, for example "200" for ratios
                // from 200 up to just under 300 at width 100.
                labels[count] = String.valueOf((int)key);
                count++;
                if (100 <= count) {
                    break;
                }
            }

            histogramChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
            histogramChart.getXAxis().setDrawLabels(true);
            histogramChart.getXAxis().setDrawAxisLine(false);
            histogramChart.getXAxis().setDrawGridLines(false);
            histogramChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            histogramChart.getXAxis().setTextSize(12f);
            histogramChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
            histogramChart.getXAxis().setGranularityEnabled(true);
            histogramChart.getXAxis().setGranularity(1.0f);
            histogramChart.getXAxis().setLabelCount(5);
            // Y軸表示
            histogramChart.getAxisLeft().setEnabled(false);
            histogramChart.getAxisLeft().setAxisMinimum(0);
            histogramChart.getAxisLeft().setSpaceTop(190f);
            histogramChart.getAxisRight().setEnabled(false);

            // データのセット
            List<BarEntry> barList = new ArrayList<>();
            int index = 0;
            for (String key : labels) {
                // Parses the label back to the Integer key so each bar lines up with the label at
                // the same index.
                int keyInt = Integer.parseInt(key);
                ArrayList<Result> results1 = groupedData.get(keyInt);
                // The bar length is the bucket's record count. Empty buckets made by groupByRange
                // give zero-length bars, which keeps the ratio axis continuous.
                BarEntry entry = new BarEntry(index, results1.size());
                barList.add(entry);
                index++;
            }

            BarDataSet barDataSet = new BarDataSet(barList, null);
            barDataSet.setDrawValues(true);
            barDataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int)value);
                }
            });
            barDataSet.setValueTextSize(12f);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            BarData barData = new BarData(dataSets);

            histogramChart.setData(barData);
            // Same five-bars-at-a-time scrolling window as the RLU chart.
            histogramChart.setVisibleXRangeMaximum(5); // 最大表示数を5に設定
            histogramChart.moveViewToX(0);
            histogramChart.setVisibleXRange(0f, 5f);

            histogramChart.setVisibility(View.VISIBLE);
        } else {
            histogramChart.setVisibility(View.INVISIBLE);
            histogramErrorText.setVisibility(View.INVISIBLE);
        }
        // チャートを再描画
        histogramChart.invalidate();
    }

    /**
     * 測定条件で測定結果を読み込み、並び替える
     */
    private void reloadResults() {
        // The filter comes entirely from the current condition, so every reload reflects the
        // latest condition changes.
        String whereClause = measureRepository.buildFullCondition(condition);
        String ordering = DateQuery.orderBy("measure_date desc, measure_point", true);
        // データを取得
        results = measureRepository.getRecords(whereClause, ordering);
        // After the database ordering, the exporter's sort sets the final order, and clone keeps a
        // shallow copy of the list it returns; charts, list, detail and CSV export all read this
        // field.
        results = (ArrayList<Result>) resultExporter.sortMeasurements(results).clone();
    }

    /**
     * グラフ描画をする
     */
    private void showGraphTab() {
        // データ呼び出し
        reloadResults();
        // データ描画
        refreshCharts(results);
        // タブの表示・非表示切り替え
        graphTab.setVisibility(View.VISIBLE);
        // Every switch to this tab re-queries the database, so it also picks up changes made while
        // the other tab was shown.
        allDataTab.setVisibility(View.GONE);
        // CSVボタン非表示
        csvButton.setVisibility(View.INVISIBLE);
    }

    /**
     * 全データタブを表示する
     */
    private void showAllDataTab() {
        // データ呼び出し
        reloadResults();
        // データ描画
        showAllData(results);
        // タブの表示・非表示切り替え
        graphTab.setVisibility(View.GONE);
        // The CSV button is shown only on this tab, so exports are always taken from the same
        // results the list shows.
        allDataTab.setVisibility(View.VISIBLE);
        // CSVボタン表示
        csvButton.setVisibility(View.VISIBLE);
    }

    /**
     * 全データを表示する
     */
    private void showAllData(ArrayList<Result> results) {
        // アダプター（リストビューセット）を作成
        MeasurementListAdapter adapter = new MeasurementListAdapter(getContext());

        // ページを消去
        pages.clear();

        // 描画用データの作成
        Result data;
        // Every result goes into one adapter in query order; no 10-per-page split is made here.
        for(int i = 0; i < results.size(); i++)
        {
            data = results.get(i);
            adapter.addItem(data);
        }
        // The single adapter becomes page 0, which onItemClick and the list view both read.
        pages.add(adapter);

        if (pages.size() > 0){
            // リストビューを描画する
            dataListView.setAdapter(pages.get(0));
            // リストビューを更新させる
            pages.get(0).notifyDataSetChanged();
        } else {
            // データ無し
            dataListView.setAdapter(null);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The tab selector re-queries and redraws the whole tab, while the resolution group below
        // only rebuilds the histogram from results already loaded.
        if (radioGroup.getId() == R.id.radioGroupAnalysisSelect) {
            switch (id) {
                case R.id.radioButtonSegmentedControlAnalysisGraph:
                    // グラフ表示
                    showGraphTab();
                    break;

                case R.id.radioButtonSegmentedControlAnalysisAllData:
                    // 全データ表示
                    showAllDataTab();
                    break;

                default:
                    break;
            }
        } else if (radioGroup.getId() == R.id.radioGroupHistGramResolution) {
            // The three buttons map to indices 0, 1 and 2, which groupByRange turns into bucket
            // widths 100, 500 and 2000, matching the button labels. An unknown id keeps the
            // previous resolution.
            switch (id) {
                case R.id.radioButtonSegmentedControlLeft:
                    resolution = 0;
                    break;
                case R.id.radioButtonSegmentedControlCenter:
                    resolution = 1;
                    break;
                case R.id.radioButtonSegmentedControlRight:
                    resolution = 2;
                    break;
            }
            // Redraws only the histogram, from the current results and without a new query.
            drawHistogram(results, resolution);
        }
    }

    /**
     * チャートを再計算し、再描画する
     */
    private void refreshCharts(ArrayList<Result> results) {
        // 合格判定円グラフを描画
        drawPassRatePie(results);
        // RLUチャートを描画
        drawRluChart(results);
        // ヒストグラムを描画
        drawHistogram(results, resolution);
    }


    @Override
    public void onClick(View view) {
        Resources res;
        switch (view.getId())
        {
            // The dialog opens on the current condition; the edited result comes back through
            // conditionChangeListener, not through this call.
            case R.id.buttonConditionChange:
                ConditionEditView conditionsDialog = new ConditionEditView(view, getContext(), getActivity(), conditionChangeListener);
                conditionsDialog.showConditions(condition);
                condition.getOwner();

                break;
            case R.id.imageButtonAnalysisJpeg:
                // The request is made only when neither storage permission is granted. After
                // asking, the method returns without exporting, so the user must tap again once
                // access is given.
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                    return;
                }

                resultExporter.exportJpeg();
                res = getResources();
                showSimpleDialog("", res.getString(R.string.WD_INFO_07), null);
                break;
            case R.id.imageButtonAnalysisCsv:
                // CSVボタン
                if (results.size() > 0) {
                    // Reached only when there are results; the same permission check and early
                    // return as the JPEG case apply here.
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                        return;
                    }

                    resultExporter.exportCsv(results);
                    res = getResources();
                    showSimpleDialog("", res.getString(R.string.WD_INFO_08), null);
                } else {
                    //「出力可能なデータがありません。」アラート表示
                    res = getResources();
                    showSimpleDialog("", res.getString(R.string.WD_ERR_30), null);
                }
                break;
            case R.id.imageButtonMeasureDataBack:
                // 前に戻る

                pageIndex--;
                // Going back from the first page stays on page 0.
                if (pageIndex < 0){
                    pageIndex = 0;
                    showPage(pageIndex);
                } else {
                    showPage(pageIndex);
                }
                break;
            case R.id.imageButtonMeasureDataForward:
                // 次に送る
                pageIndex++;
                // Going forward from the last page stays on the last page index.
                if (pages.size() <= pageIndex){
                    pageIndex = pages.size() - 1;
                    showPage(pageIndex);
                } else {
                    showPage(pageIndex);
                }
                break;
        }
    }

    /**
     * 測定項目コンテントタイルのクリック
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // All results sit in the single page 0 adapter, so the tapped position indexes straight
        // into it.
        MeasurementListAdapter adapter = (MeasurementListAdapter)pages.get(0);
        // 画面ごとに選択されたアイテムを取得
        Result item = (Result)adapter.getItem(i);
        // データ選択時
        if (item != null){
            // The detail view is built on this fragment's root view for the tapped result.
            itemDetail = new MeasurementDetailView(this.getView(), this.getContext(), this.getActivity(), item);
            itemDetail.setCloseListener(new MeasurementDetailView.CloseListener() {
                @Override
                public void onClose() {
                    // Closing the detail re-runs the all-data tab, which re-queries and rebuilds
                    // the list from the database.
                    showAllDataTab();
                }
            });
        }
    }

    /**
     * 条件が変更された時に呼ばれる
     */
    private ConditionEditView.ConditionsListener conditionChangeListener = new ConditionEditView.ConditionsListener() {
        @Override
        public void onConditionsChanged(Project proj) {
            // Replaces the condition object itself, so onPause later saves this new one to the
            // parent activity.
            condition = proj;

            // Page position resets because the new result set may be smaller than the old one.
            pageIndex = 0;
            reloadResults();
            // リスト切り替え
            if (graphTab.getVisibility() == View.VISIBLE) {
                // Only the visible tab is redrawn; the hidden one is rebuilt the next time its tab
                // is selected, since every tab switch re-queries.
                refreshCharts(results);
            } else if (allDataTab.getVisibility() == View.VISIBLE) {
                showAllData(results);
            }
        }
    };

    /**
     * 現在のページを表示する
     */
    private void showPage(int pageIndex) {
        // Does nothing when the index is past the last page.
        if (pages.size() > pageIndex){
            // Last page: forward hidden and back shown. First page that is not the last: back
            // hidden, and forward shown only when a second page exists. Any middle page shows
            // both.
            if(pageIndex >= pages.size() - 1) {
                forwardButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else {
                if (pageIndex == 0 ){
                    if(pages.size() > 1) {
                        forwardButton.setVisibility(View.VISIBLE);
                    } else {
                        forwardButton.setVisibility(View.INVISIBLE);
                    }
                    backButton.setVisibility(View.INVISIBLE);
                } else {
                    forwardButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }

            // 1ページあたり10件
            final int maxNumber = (((pages.size() - 1) * 10) + pages.get(pages.size() - 1).getCount());
            // The total assumes 10 items per full page plus the last page's count; for example 3
            // pages with 4 on the last gives 24. With two or more pages, the indicator shows the
            // count up to the end of the current page, so the second page shows 20/24. A single
            // page shows n/n.
            if (2 <= pages.size()){
                if (pageIndex <= pages.size() - 1)
                {
                    pageIndicator.setText((pageIndex * 10 + pages.get(pageIndex).getCount()) + "/" + maxNumber);
                } else {
                    pageIndicator.setText(((pageIndex + 1)* 10) + "/" + maxNumber);
                }
            }else {
                pageIndicator.setText(""+maxNumber + "/" + maxNumber);
            }

            // Swaps the list to the chosen page's adapter.
            MeasurementListAdapter adapter = (MeasurementListAdapter)pages.get(pageIndex);
            dataListView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hands the condition to the parent activity so a recreated fragment restores it in
        // onCreateView instead of rebuilding the default.
        super.onPause();
        ((TabCommonActivity)getActivity()).setAnalysisCondition(condition);
    }

    /**
     * 指定されたレンジでグループ化する
     */
    private HashMap<Integer, ArrayList<Result>> groupByRange(ArrayList<Result> list, int resolution) {
        // 最大値と最小値の取得
        int maxValue = 0;
        // The minimum and maximum ratios, cut to int, set the range of buckets created below.
        int minValue = Integer.MAX_VALUE;
        for (Result result : list) {
            if (maxValue < result.getRatio()) {
                maxValue = (int)result.getRatio();
            }
            if (result.getRatio() < minValue) {
                minValue = (int)result.getRatio();
            }
        }

        // レゾリューションの取得
        int div = 100;
        // An unknown resolution keeps the default width of 100.
        switch (resolution) {
            case 0:
                div = 100;
                break;
            case 1:
                div = 500;
                break;
            case 2:
                div = 2000;
                break;
        }

        // グループの作成
        HashMap<Integer, ArrayList<Result>> intervals = new HashMap<>();
        // Creates an empty bucket for every width step from the minimum's bucket to the maximum's,
        // so gaps get zero counts. For example, ratios 120, 180 and 450 at width 100 give minDiv 1
        // and maxDiv 5, so keys 100, 200, 300 and 400 hold counts 2, 0, 0 and 1.
        int maxDiv = maxValue / div + 1;
        int minDiv = minValue / div;
        for (int i = minDiv; i < maxDiv; i++) {
            ArrayList<Result> resultList = new ArrayList<>();
            intervals.put(i * div, resultList);
        }
        // グループに合わせたデータ格納
        for (int i = 0; i < list.size(); i++) {
            Result rec = list.get(i);
            // The key is the ratio rounded down to a multiple of the width; 1234 at width 500
            // gives 2 times 500, which is 1000. That key always falls inside the range created
            // above, so the lookup finds an existing list.
            int key = (int)(rec.getRatio() / div) * div;
            ArrayList<Result> results = intervals.get(key);
            results.add(rec);
            intervals.put(key, results);
        }
        return intervals;
    }

}
