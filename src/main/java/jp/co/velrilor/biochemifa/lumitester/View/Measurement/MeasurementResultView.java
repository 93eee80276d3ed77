/*
 * Shows a measurement result in a popup that AlertView hosts. The header fields come from the
 * Item's current step, and up to the last five steps are plotted on a line chart with two
 * horizontal reference lines at getScale and getOffset. Tapping a plotted point shows that step
 * read-only, and the remark box stays editable only while the newest point is shown; a typed draft
 * is kept in remarkText while older points are viewed. OK and restart write the remark and trash
 * flag to the current step through MeasurementController. OK and close then start a download
 * through MeasurePointController and go back to TabCommonActivity, while restart calls
 * ResultListener and dismisses.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

public class MeasurementResultView {

    private Context context;
    private Activity activity;
    private Item measurement;
    /**
     * Steps currently plotted, in chart order: the entry with x value n maps to records.get(n -
     * 1), and the last element is the newest plotted step.
     */
    private ArrayList<Result> records;
    /**
     * 1-based x value of the point whose data is shown; it equals records.size() while the newest
     * point is shown.
     */
    private int selectedIndex = 0;
    /**
     * x value shown before the latest tap; when it equals records.size(), the remark box still
     * holds the editable draft and must be stashed before being overwritten.
     */
    private int previousIndex = 0;
    /**
     * Draft remark for the current step, kept here while older points replace the box's text.
     */
    private String remarkText = "";
    private MeasurementController recordController;
    private MeasurePointController uploadController;
    /**
     * May be null; the restart handler checks it before calling onAction.
     */
    private ResultListener listener;

    private CheckBox trashCheckBox;
    private TextView iconNameView;
    private TextView dateView;
    private TextView measurerNameView;
    private TextView passLineView;
    private TextView cautionView;
    private TextView rluNumberView;
    private ImageView iconView;
    private EditText remarkEditText;
    private ImageView resultIconView;
    private TextView resultView;
    private LineChart chart;
    private Button restartButton;

    private AlertView alertView;

    public MeasurementResultView(View parentView, Context context, Activity activity, Item measurement, ResultListener listener) {
        // Instance field initializers run before the constructor body, so okListener,
        // closeListener and chartListener are already assigned when they are passed here.
        alertView = new AlertView(context, activity, okListener);
        // アラートビューと子ビューを生成
        alertView.show(parentView,
                R.layout.layout_measurement_result,
                context.getResources().getString(R.string.WD_BTN_21),
                16
        );
        alertView.setAlertViewCloseEvent(closeListener);

        // The popup is shown first because every child view below is looked up through
        // alertView.getChildView().
        this.context = context;
        this.activity = activity;

        this.listener = listener;

        // 子ビューを初期化
        this.trashCheckBox = (CheckBox)alertView.getChildView().findViewById(R.id.checkBoxTrash);
        this.iconNameView = (TextView)alertView.getChildView().findViewById(R.id.textViewPointDetailsIconName);
        this.dateView = (TextView)alertView.getChildView().findViewById(R.id.textViewMeasurementDate);
        this.measurerNameView = (TextView)alertView.getChildView().findViewById(R.id.textViewMeasurerName);
        this.passLineView = (TextView)alertView.getChildView().findViewById(R.id.textViewPassLine);
        this.cautionView = (TextView)alertView.getChildView().findViewById(R.id.textViewCaution);
        this.rluNumberView = (TextView)alertView.getChildView().findViewById(R.id.textViewRluNumber);
        this.iconView = (ImageView)alertView.getChildView().findViewById(R.id.imageViewPointDetailsIocn);
        this.remarkEditText = (EditText)alertView.getChildView().findViewById(R.id.editTextRemarkColumn);
        // Tapping the remark box makes it focusable, gives it focus and asks for the soft
        // keyboard; if no InputMethodManager is returned, the keyboard request is skipped.
        remarkEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // EditTextのアクティベーション
                if (v.getId() == R.id.editTextRemarkColumn) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();

                    // ソフトキーボードの表示
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });
        this.trashCheckBox = (CheckBox)alertView.getChildView().findViewById(R.id.checkBoxTrash);
        this.resultIconView = (ImageView)alertView.getChildView().findViewById(R.id.imageViewResultIcon);
        this.resultView = (TextView)alertView.getChildView().findViewById(R.id.textViewResult);
        this.chart = (LineChart)alertView.getChildView().findViewById(R.id.lineChartMeasurementPointDetail);
        this.chart.setOnChartValueSelectedListener(chartListener);
        this.restartButton = (Button)alertView.getChildView().findViewById(R.id.buttonRestartMeasurement);
        // The popup saves with its OK; the layout's Save is the detail screens'.
        alertView.getChildView().findViewById(R.id.buttonMeasurementDataSave).setVisibility(View.GONE);

        // The header shows the Item's current step; scale and offset are cast to int, so 150.7
        // displays as 150.
        this.iconNameView.setText(measurement.getStep().getCode());
        this.dateView.setText(DateUtils.formatDate(measurement.getStep().getStartedAt()));
        this.measurerNameView.setText(measurement.getStep().getDisplayName());
        this.passLineView.setText(String.valueOf((int)measurement.getScale()));
        this.cautionView.setText(String.valueOf((int)measurement.getOffset()));
        this.rluNumberView.setText(AppUtils.formatFloat(measurement.getStep().getRatio()));
        IconResources iconResources = new IconResources(context);
        // The icon bitmap is loaded by file name and cropped to a circle before display.
        this.iconView.setImageBitmap(
                new PhotoManager(context, activity).circularCrop(
                        iconResources.loadBitmap(measurement.getIconFile())
                )
        );
        // Result icon, text and color are all chosen by ResultDisplay from the step's description.
        this.resultIconView.setImageResource(ResultDisplay.getResultIcon(measurement.getStep().getDescription()));
        this.resultView.setText(ResultDisplay.getResultText(measurement.getStep().getDescription(), context));
        this.resultView.setTextColor(ResultDisplay.getResultColor(measurement.getStep().getDescription(), context));

        // 計測ログ
        this.measurement = measurement;

        // サービスコントローラの生成
        this.recordController = new MeasurementController(this.context, this.activity);
        this.uploadController = new MeasurePointController(this.context);

        // 計測レコードの初期化
        this.records = new ArrayList<>();

        // グラフを設定する
        setupChart(measurement);

        // 計測を再開するボタン
        this.restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart saves the remark and trash flag first, then notifies the listener, then
                // closes the popup without the download done by OK and close.
                saveRemark();
                if (listener != null) {
                    listener.onAction();
                }
                alertView.dismiss();
            }
        });

        // All steps are stored once as soon as the popup opens, before any user edit.
        this.recordController.storeMeasurements(this.measurement.getSteps());

        // 今回の計測の結果を表示
        this.selectedIndex = records.size();
        this.previousIndex = selectedIndex;
    }


    //****************************************************************
    // interface / listener
    //****************************************************************
    /** OKボタンを押したとき */
    private AlertView.ButtonClickListener okListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            // OK persists the remark and trash flag before starting the download.
            saveRemark();
            submitAndExit();
        }
    };

    /** 閉じるボタンを押したとき */
    private AlertView.ButtonClickListener closeListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() { submitAndExit(); }
    };

    /**
     * Shows a progress indicator, starts a download and hides the indicator in the callback,
     * whatever the result.
     */
    private void submitAndExit() {
        // プログレスバーを表示
        ((CommonActivity)activity).showProgress(
                context.getResources().getString(R.string.WD_COMM_STATE_10),
                true
        );
        // サーバーからのデータ取得処理を実行
        uploadController.startDownload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean result, String errorMessage) {

                ((CommonActivity)activity).showProgress(
                        context.getResources().getString(R.string.WD_COMM_STATE_10),
                        false
                );
                // 取得に失敗した場合
                if (!result) {
                    // ダイアログを表示
                    new MessageDialog(
                            "",
                            errorMessage ,
                            new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onConfirmed() {

                                }

                                @Override
                                public void onCancelled() {
                                    // 自分自身を閉じる
                                    alertView.dismiss();
                                    // メニュー画面に遷移
                                    Intent intent = new Intent(activity.getApplication(), TabCommonActivity.class);
                                    // NEW_TASK with CLEAR_TASK discards the current back stack, so
                                    // the menu activity starts as the only one in a fresh task.
                                    intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    );
                                    activity.startActivity(intent);
                                }
                            }
                    )
                            .show(activity.getFragmentManager(), "dialog");

                } else {
                    // 自分自身を閉じる
                    alertView.dismiss();
                    // メニュー画面に遷移
                    Intent intent = new Intent(activity.getApplication(), TabCommonActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
                    activity.startActivity(intent);
                }
            }
        });
    }

    /** グラフのポイントを選択した時 */
    private OnChartValueSelectedListener chartListener = new OnChartValueSelectedListener() {
        /** グラフのポイントを選択した時 */
        @Override
        public void onValueSelected(Entry e, Highlight h) {

            // 初期化されてない場合
            if (records.size() < e.getX()){
                return;
            }

            // Chart x values are floats; the cast turns them into the 1-based record position.
            selectedIndex = (int)e.getX();
            // Leaving the newest point: the typed draft is saved before the box is filled with an
            // older comment.
            if (previousIndex == records.size()) {
                remarkText = remarkEditText.getText().toString();
            }

            // Subtract one because chart x values start at 1 while the list starts at 0.
            Result record = records.get(selectedIndex - 1);
            // 日時データを変換
            Date d = record.getStartedAt();

            // 画面に計測データを表示
            dateView.setText(DateUtils.formatDate(d));
            measurerNameView.setText(record.getDisplayName());
            rluNumberView.setText(AppUtils.formatFloat(record.getRatio()));
            resultIconView.setImageResource(ResultDisplay.getResultIcon(record.getDescription()));
            resultView.setText(ResultDisplay.getResultText(record.getDescription(), context));
            resultView.setTextColor(ResultDisplay.getResultColor(record.getDescription(), context));

            // Newest point: the box is re-enabled and the draft restored; older points show their
            // stored comment and cannot be edited.
            if (selectedIndex == records.size()) {
                remarkEditText.setEnabled(true);
                remarkEditText.setText(remarkText);
            }
            else {
                remarkEditText.setText(record.getComment());
                remarkEditText.setEnabled(false);
            }

            // Remembered so the next tap knows whether the box held the draft.
            previousIndex = selectedIndex;
        }

        @Override
        public void onNothingSelected() {

        }
    };

    //****************************************************************
    // private
    //****************************************************************
    /** グラフの設定 */
    private void setupChart(Item measurement) {

        // enable touch gestures
        this.chart.setTouchEnabled(true);

        // enable scaling and dragging
        this.chart.setDragEnabled(true);
        this.chart.setScaleEnabled(true);
        this.chart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        this.chart.setPinchZoom(true);

        // no description text
        this.chart.getDescription().setEnabled(false);

        // disable legend
        this.chart.getLegend().setEnabled(false);

        // no x axis
        this.chart.getXAxis().setEnabled(false);

        this.chart.getAxisLeft().setEnabled(true);
        this.chart.getAxisRight().setEnabled(false);

        this.chart.getAxisLeft().setDrawGridLines(false);
        this.chart.getAxisLeft().setAxisMinimum(0f);

        // 開始位置計算
        int viewRange = 5;
        int MAX = 5;
        int MIN = 0;

        // 最大表示数を超えている場合は最大表示数に合わせる
        if (5 > measurement.getSteps().size()) viewRange = measurement.getSteps().size();
        // 表示点が1つの場合は基準線の終点を6にする
        if (viewRange == 1) {
            MAX = 6;
        }
        // 開始位置を計算
        int offset = measurement.getSteps().size() - viewRange;

        ArrayList<Entry> values = new ArrayList<Entry>();

        // records is rebuilt to match exactly the points plotted below.
        this.records.clear();

        for (int i = MIN; i < viewRange; i ++){
            values.add(new Entry(i + 1, measurement.getSteps().get(i + offset).getRatio()));
            this.records.add(measurement.getSteps().get(i + offset));
        }

        // set data
        if (this.chart.getData() != null && this.chart.getData().getDataSetCount() > viewRange){

            LineDataSet defaultSet = (LineDataSet)this.chart.getData().getDataSetByIndex(0);
            defaultSet.setValues(values);
            defaultSet.notifyDataSetChanged();
            this.chart.getData().notifyDataChanged();

        } else {

            // Measured values, drawn with circles and no value labels; the null label fits the
            // disabled legend.
            LineDataSet defaultSet = new LineDataSet(values, null);
            defaultSet.setDrawIcons(false);
            defaultSet.setDrawValues(false);
            defaultSet.setLineWidth(2.5f);
            defaultSet.setCircleRadius(4.f);
            defaultSet.setCircleHoleRadius(3.f);

            ArrayList<Entry> passValues = new ArrayList<Entry>();
            // Solid horizontal line at getScale spanning x 1 to MAX.
            passValues.add(new Entry(1f, measurement.getScale()));
            passValues.add(new Entry(MAX, measurement.getScale()));
            LineDataSet passSet = new LineDataSet(passValues, null);
            passSet.setDrawIcons(false);
            passSet.setDrawCircles(false);
            passSet.setColor(this.context.getResources().getColor(R.color.color162_178_189));
            passSet.setDrawValues(false);

            ArrayList<Entry> cautionValues = new ArrayList<Entry>();
            // Dashed horizontal line at getOffset in the same color, told apart from the scale
            // line only by its dash pattern.
            cautionValues.add(new Entry(1f, measurement.getOffset()));
            cautionValues.add(new Entry(MAX, measurement.getOffset()));
            LineDataSet cautionSet = new LineDataSet(cautionValues, null);
            cautionSet.setDrawIcons(false);
            cautionSet.setDrawCircles(false);
            cautionSet.setColor(this.context.getResources().getColor(R.color.color162_178_189));
            cautionSet.setDrawValues(false);
            cautionSet.enableDashedLine(10f, 5f, 0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(defaultSet);
            dataSets.add(passSet);
            dataSets.add(cautionSet);

            LineData data = new LineData(dataSets);
            this.chart.setData(data);

        }
        // Tells the chart its data changed and forces a redraw.
        this.chart.notifyDataSetChanged();
        this.chart.invalidate();

        // Marks the newest point as the one shown, matching the constructor's selection.
        this.previousIndex = records.size();
    }

    /** 備考を保存 */
    private void saveRemark() {

        // While the newest point is shown, the box holds the live draft; otherwise the stashed
        // remarkText is used, since the box shows an older comment.
        if (this.selectedIndex == this.records.size()) {
            this.remarkText = this.remarkEditText.getText().toString();
        }

        //設定
        this.measurement.getStep().setComment(this.remarkText);
        // Flag is 1 when the trash box is checked, else 0.
        this.measurement.getStep().setFlags((byte) (this.trashCheckBox.isChecked() ? 1 : 0));

        //保存
        this.recordController.storeMeasurements(this.measurement.getSteps());
    }


    //****************************************************************
    // interface メソッド
    //****************************************************************
    public interface ResultListener {
        /**
         * Called by the restart button after the remark is saved and before the popup is
         * dismissed.
         */
        void onAction();
    }


}
