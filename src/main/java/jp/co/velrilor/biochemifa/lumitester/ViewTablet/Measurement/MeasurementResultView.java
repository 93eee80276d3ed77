/*
 * Shows the result alert for a measured Item. It fills the labels from the item's getStep(), plots
 * the ratios of the last five or fewer steps against two horizontal reference lines for scale and
 * offset, and lets the user tap plotted points to view earlier steps. Only the newest plotted
 * point has an editable remark. Its typed text is held in remarkText while older points are shown,
 * and selectedIndex and lastSelectedIndex track which point is on screen. Save and restart first
 * write the remark and discard flag and store the steps. Save and the alert's close button then
 * run submitResult, which shows progress, syncs, calls onResultSaved and dismisses.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

public class MeasurementResultView implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private ResultListener resultListener;
    private AlertView alertView;
    private CheckBox trashCheckBox;
    private TextView iconNameText;
    private TextView dateText;
    private TextView measurerNameText;
    private TextView passLineText;
    private TextView cautionText;
    private TextView rluNumberText;
    private ImageView pointIconImage;
    private EditText remarkEdit;
    private ImageView resultIcon;
    private TextView resultText;
    private Button saveButton;
    private LineChart lineChart;
    private Button restartButton;

    private Item measurement;
    private ArrayList<Result> measurementPoints;

    /**
     * selectedIndex is the 1-based chart x of the point on screen. It equals
     * measurementPoints.size() while the newest plotted point is shown.
     */
    private int selectedIndex = 0;
    private int lastSelectedIndex = 0;
    /**
     * Holds the newest point's unsaved remark while the edit box shows an older point's comment.
     */
    private String remarkText = "";

    private MeasurementController dataController;
    private MeasurePointController uploadController;

    public MeasurementResultView(View view, Context context, Activity activity, Item data, ResultListener resultListener) {

        alertView = new AlertView(context, activity);
        alertView.show(view, R.layout.layout_measurement_result, context.getResources().getString(R.string.WD_NM_15), 16);
        alertView.setAlertViewCloseEvent(alertCloseListener);

        this.context = context;
        this.activity = activity;
        this.resultListener = resultListener;

        trashCheckBox = (CheckBox) (alertView.getChildView().findViewById(R.id.checkBoxTrash));
        iconNameText = (TextView) (alertView.getChildView().findViewById(R.id.textViewPointDetailsIconName));
        dateText = (TextView) (alertView.getChildView().findViewById(R.id.textViewMeasurementDate));
        measurerNameText = (TextView) (alertView.getChildView().findViewById(R.id.textViewMeasurerName));
        passLineText = (TextView) (alertView.getChildView().findViewById(R.id.textViewPassLine));
        cautionText = (TextView) (alertView.getChildView().findViewById(R.id.textViewCaution));
        rluNumberText = (TextView) (alertView.getChildView().findViewById(R.id.textViewRluNumber));
        pointIconImage = (ImageView) (alertView.getChildView().findViewById(R.id.imageViewPointDetailsIocn));
        remarkEdit = (EditText) (alertView.getChildView().findViewById(R.id.editTextRemarkColumn));
        // A tap makes the remark box focusable in touch mode, focuses it and asks the input method
        // to show the keyboard. getSystemService can return null, which is why that case is
        // checked.
        remarkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.editTextRemarkColumn) {
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(view, 0);
                    }
                }
            }
        });
        trashCheckBox = (CheckBox) (alertView.getChildView().findViewById(R.id.checkBoxTrash));
        resultIcon = (ImageView) (alertView.getChildView().findViewById(R.id.imageViewResultIcon));
        resultText = (TextView) (alertView.getChildView().findViewById(R.id.textViewResult));
        saveButton = (Button) (alertView.getChildView().findViewById(R.id.buttonMeasurementDataSave));
        lineChart = (LineChart) (alertView.getChildView().findViewById(R.id.lineChartMeasurementPointDetail));
        lineChart.setOnChartValueSelectedListener(chartSelectListener);
        restartButton = (Button) (alertView.getChildView().findViewById(R.id.buttonRestartMeasurement));

        // The first labels come from data.getStep(). Chart taps later replace them with the tapped
        // step.
        iconNameText.setText(data.getStep().getCode());
        dateText.setText(DateUtils.formatDate(data.getStep().getStartedAt()));
        measurerNameText.setText(data.getStep().getDisplayName());
        passLineText.setText(String.valueOf(data.getScale()));
        cautionText.setText(String.valueOf(data.getOffset()));
        rluNumberText.setText(AppUtils.formatFloat(data.getStep().getRatio()));
        pointIconImage.setImageBitmap(new IconResources(context).loadBitmap(data.getIconFile()));
        resultIcon.setImageResource(ResultDisplay.getResultIcon(data.getStep().getDescription()));
        resultText.setText(ResultDisplay.getResultText(data.getStep().getDescription(), context));
        resultText.setTextColor(ResultDisplay.getResultColor(data.getStep().getDescription(), context));

        measurement = data;
        measurementPoints = new ArrayList<>();

        dataController = new MeasurementController(context, activity);
        uploadController = new MeasurePointController(context);

        restartButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // drawChart fills measurementPoints, so it has to run before selectedIndex is taken from
        // its size below. Run later, the size would still be 0.
        drawChart(measurement);
        dataController.storeMeasurements(measurement.getSteps());

        // This selects the newest plotted point. With 8 steps, 5 are plotted and selectedIndex is
        // 5.
        selectedIndex = measurementPoints.size();
        lastSelectedIndex = selectedIndex;
    }

    /**
     * The activity must be a TabCommonActivity, or the cast throws. onResultSaved runs whether or
     * not the sync succeeds. On failure the alert stays open until the message dialog's positive
     * button is pressed.
     */
    private void submitResult() {
        ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        uploadController.startDownload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), false);

                if (resultListener != null) {
                    resultListener.onResultSaved();
                }

                if(!success) {
                    MessageDialog dialog = new MessageDialog("", message, new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {
                            alertView.dismiss();
                        }
                    });
                    dialog.show(activity.getFragmentManager(), "dialog");
                }
                else
                {
                    alertView.dismiss();
                }
            }
        });
    }

    /**
     * dispCnt is min(5, number of steps), and pos skips the older ones, so the last dispCnt steps
     * are plotted at x = 1..dispCnt. For example, with 8 steps dispCnt is 5 and pos is 3, so steps
     * 3 to 7 sit at x 1 to 5. With no steps, nothing is plotted.
     */
    private void drawChart(Item item) {
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setPinchZoom(true);

        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);

        XAxis xl = lineChart.getXAxis();
        xl.setEnabled(false);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setEnabled(true);
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        lineChart.getAxisLeft().setDrawGridLines(false);
        // The y axis is pinned to start at 0, so a small ratio is not drawn against a shifted
        // baseline.
        lineChart.getAxisLeft().setAxisMinimum(0f);

        int maxCnt = 5;
        int dispCnt = 5 > item.getSteps().size() ? item.getSteps().size() : 5;

        // The reference lines run from x = 1 to x = 5, or to x = 6 when only one step is plotted.
        if(dispCnt == 1) maxCnt = 6;

        int pos = item.getSteps().size() - dispCnt;

        ArrayList<Entry> values = new ArrayList<Entry>();

        measurementPoints.clear();

        for (int i = 0; i < dispCnt; i++) {
            values.add(new Entry(i + 1, item.getSteps().get(i + pos).getRatio()));
            measurementPoints.add(item.getSteps().get(i + pos));
        }

        // The existing chart is reused only when it already holds more data sets than dispCnt.
        // Then only data set 0 gets the new ratios, and the reference lines keep their old values.
        // Otherwise all three sets are rebuilt.
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > dispCnt) {
            LineDataSet set = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set.setValues(values);
            set.notifyDataSetChanged();

            lineChart.getData().notifyDataChanged();
        } else {
            // Data set 0 is the ratio series. Data set 1 is the solid scale line, and data set 2
            // is the offset line, dashed 10 on and 5 off. Both lines share one grey colour.
            LineDataSet set1 = new LineDataSet(values, null);
            set1.setDrawIcons(false);
            set1.setDrawValues(false);
            set1.setLineWidth(2.5f);
            set1.setCircleRadius(4f);
            set1.setCircleHoleRadius(3f);

            ArrayList<Entry> values2 = new ArrayList<Entry>();
            values2.add(new Entry(1f, item.getScale()));
            values2.add(new Entry((float) maxCnt, item.getScale()));

            LineDataSet scaleLine = new LineDataSet(values2, null);
            scaleLine.setDrawIcons(false);
            scaleLine.setDrawCircles(false);
            scaleLine.setColor(context.getResources().getColor(R.color.color162_178_189));
            scaleLine.setDrawValues(false);

            ArrayList<Entry> values3 = new ArrayList<Entry>();
            values3.add(new Entry(1f, item.getOffset()));
            values3.add(new Entry((float) maxCnt, item.getOffset()));

            LineDataSet offsetLine = new LineDataSet(values3, null);
            offsetLine.setDrawIcons(false);
            offsetLine.setDrawCircles(false);
            offsetLine.setColor(context.getResources().getColor(R.color.color162_178_189));
            offsetLine.setDrawValues(false);
            offsetLine.enableDashedLine(10f, 5f, 0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);
            dataSets.add(scaleLine);
            dataSets.add(offsetLine);

            LineData data = new LineData(dataSets);
            lineChart.setData(data);
        }

        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
    }

    /**
     * While the newest point is shown, its remark is read from the edit box. Otherwise the box
     * holds an older comment, so the cached remarkText is used. The remark and flag (1 when the
     * trash box is checked, else 0) go onto getStep(), and then all steps are stored again.
     */
    private void saveRemark() {
        if(selectedIndex == measurementPoints.size()) {
            remarkText = remarkEdit.getText().toString();
        }

        measurement.getStep().setComment(remarkText);
        measurement.getStep().setFlags((byte) (trashCheckBox.isChecked() ? 1 : 0));

        dataController.storeMeasurements(measurement.getSteps());
    }

    /**
     * Save writes the remark and then syncs. Restart writes the remark, notifies the listener and
     * dismisses without syncing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonMeasurementDataSave) {
            saveRemark();
            submitResult();
        } else if (id == R.id.buttonRestartMeasurement) {
            saveRemark();
            if (resultListener != null) {
                resultListener.onRestart();
            }
            alertView.dismiss();
        }
    }

    /**
     * The alert's close button runs submitResult directly, so saveRemark is not called on this
     * path.
     */
    private AlertView.AlertViewCloseListener alertCloseListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {
            submitResult();
        }
    };

    /**
     * e.getX() is 1-based, and the size check skips x values past the plotted points, such as the
     * reference line end at x = 5 or 6. For example, with one step plotted, a tap at x = 6 fails 1
     * >= 6 and changes nothing. A reference line point at x = 1 passes the check and shows step 1.
     */
    private OnChartValueSelectedListener chartSelectListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {

            if(measurementPoints.size() >= e.getX()) {
                selectedIndex = (int)e.getX();

                // When leaving the newest point, its typed text is cached before the box is
                // overwritten with an older comment.
                if(lastSelectedIndex == measurementPoints.size()) {
                    remarkText = remarkEdit.getText().toString();
                }

                Result point1 = measurementPoints.get(selectedIndex - 1);

                Date point1Date = point1.getStartedAt();
                dateText.setText(DateUtils.formatDate(point1Date));
                measurerNameText.setText(point1.getDisplayName());
                rluNumberText.setText(AppUtils.formatFloat(point1.getRatio()));
                resultIcon.setImageResource(ResultDisplay.getResultIcon(point1.getDescription()));
                resultText.setText(ResultDisplay.getResultText(point1.getDescription(), context));
                resultText.setTextColor(ResultDisplay.getResultColor(point1.getDescription(), context));

                // The newest point gets an enabled box with the cached text. Older points show
                // their stored comment read-only.
                if(selectedIndex == measurementPoints.size()) {
                    remarkEdit.setEnabled(true);
                    remarkEdit.setText(remarkText);
                } else {
                    remarkEdit.setText(point1.getComment());
                    remarkEdit.setEnabled(false);
                }

                lastSelectedIndex = selectedIndex;
            }
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * onResultSaved is called after the sync returns, on success or failure. onRestart is called
     * after the remark is saved and before the alert is dismissed.
     */
    public interface ResultListener {
        void onResultSaved();

        void onRestart();
    }
}
