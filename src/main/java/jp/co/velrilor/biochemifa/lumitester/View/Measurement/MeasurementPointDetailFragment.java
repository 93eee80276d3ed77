/*
 * Shows one measurement point passed in the arguments under "measurement_point". It fills the text
 * and icon views from the item's step and draws a line chart of the item's most recent step
 * ratios, with two flat reference lines at the item's scale and offset. A segmented radio group
 * sets how many steps are plotted: 5, 10, or a typed number. Tapping a plotted point copies that
 * step's fields into the same views, using the `results` list that `updateChart` rebuilds on every
 * redraw. The restart button opens the next measurement screen only while the device link reports
 * connection info, and a disconnect reported by that link becomes an alert through `onMessage`.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * Listens for its own button clicks and radio changes; chart taps, dialog answers and device
 * callbacks go through the anonymous listener fields at the end of the class.
 */
public class MeasurementPointDetailFragment extends NoButtonCommonFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ImageView iconImageView;
    private TextView iconNameView;
    private TextView dateView;
    private TextView measurerNameView;
    private TextView rluNumberView;
    private TextView passLineValueView;
    private TextView cautionValueView;
    private TextView remarksView;
    private ImageView resultIconView;
    private TextView resultText;
    private Button restartButton;
    private ImageButton reloadButton;
    private LineChart lineChart;
    private EditText impressionsInput;
    private ConstraintLayout impressionsLayout;
    /**
     * Tracks whether the typed-count panel is shown, so its visibility is changed only when the
     * selected segment moves between the right option and the others.
     */
    private boolean impressionsVisible = false;
    private RadioGroup groupSelect;
    private Item measurementPoint;
    /**
     * Steps currently plotted, in chart order: the element at index i is the point drawn at x = i
     * + 1. Cleared and refilled on every `updateChart` call.
     */
    private ArrayList<Result> results;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's layout comes back from super, and this screen's own layout is
        // inflated into the `constraintLayout` container it provides.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_measurement_point_details, constraintLayout);

        getActivity().setTitle(R.string.WD_m1_01);

        openScreen(R.color.colorWhiteTwo);

        restartButton = layout.findViewById(R.id.buttonRestartMeasurement);
        impressionsLayout = layout.findViewById(R.id.constraintLayoutImpressions);
        dateView = layout.findViewById(R.id.textViewMeasurementDate);
        measurerNameView = layout.findViewById(R.id.textViewMeasurerName);
        groupSelect = layout.findViewById(R.id.radioGroupGroupSelect);
        rluNumberView = layout.findViewById(R.id.textViewRluNumber);
        passLineValueView = layout.findViewById(R.id.textViewPassLineValue);
        cautionValueView = layout.findViewById(R.id.textViewCautionValue);
        iconNameView = layout.findViewById(R.id.textViewPointDetailsIconName);
        remarksView = layout.findViewById(R.id.textViewRemarksColumn);
        lineChart = layout.findViewById(R.id.lineChartMeasurementPointDetail);
        iconImageView = layout.findViewById(R.id.imageViewPointDetailsIocn);
        impressionsInput = layout.findViewById(R.id.editTextImpressionsNumber);
        reloadButton = layout.findViewById(R.id.imageButtonImpressionReload);
        resultText = layout.findViewById(R.id.textViewResult);
        resultIconView = layout.findViewById(R.id.imageViewResultIcon);
        RadioButton leftButton = layout.findViewById(R.id.radioButtonSegmentedControlLeft);
        RadioButton centerButton = layout.findViewById(R.id.radioButtonSegmentedControlCenter);

        // The segment labels use the same counts, 5 and 10, that `selectedImpressionCount` returns
        // for the left and center options.
        leftButton.setText("5" + getResources().getString(R.string.WD_NM_22));
        centerButton.setText("10" + getResources().getString(R.string.WD_NM_22));

        // Must exist before `showMeasurementPoint` runs below, because `updateChart` clears and
        // fills it.
        results = new ArrayList<Result>();

        restartButton.setOnClickListener(this);
        groupSelect.setOnCheckedChangeListener(this);
        reloadButton.setOnClickListener(this);

        lineChart.setOnChartValueSelectedListener(valueSelectedListener);

        // The caller must supply this argument; every later redraw and the restart intent reuse it
        // through `measurementPoint`.
        Item item = (Item) getArguments().getSerializable("measurement_point");

        showMeasurementPoint(item);

        measurementPoint = item;

        // Registers `communicationListener` so a disconnect while this screen is open can raise
        // the alert in `onMessage`.
        LumiTesterLink link = LumiTesterLink.getInstance();
        link.connect(getContext(), communicationListener);

        return layout;
    }

    /**
     * Returns how many steps to plot for the checked segment: 10 for center, the typed number for
     * right, and 5 otherwise, which includes no selection. With the right option, an empty input
     * gives 0, and text that will not parse, such as a number too large for an int, gives
     * Integer.MAX_VALUE. `updateChart` caps any result at the number of steps.
     */
    private int selectedImpressionCount() {
        int selectedId = groupSelect.getCheckedRadioButtonId();
        int count = 5;

        switch (selectedId) {
            case R.id.radioButtonSegmentedControlLeft:
                break;
            case R.id.radioButtonSegmentedControlCenter:
                count = 10;
                break;
            case R.id.radioButtonSegmentedControlRight:
                count = 0;
                if (impressionsInput.getText().length() > 0) {
                    try {
                        count = Integer.parseInt(impressionsInput.getText().toString());
                    } catch (NumberFormatException e) {
                         e.printStackTrace();
                         count = Integer.MAX_VALUE;
                    }
                }
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Writes the item's step details into the header views, then rebuilds the chart. Runs on
     * create, on reload and on the left or center segment, so any point picked on the chart is
     * replaced by the item's own values again.
     */
    private void showMeasurementPoint(Item item) {
        Date date = item.getStep().getStartedAt();
        dateView.setText(DateUtils.formatDate(date));
        measurerNameView.setText(item.getStep().getDisplayName());

        rluNumberView.setText(AppUtils.formatFloat(item.getStep().getRatio()));

        // Scale and offset are truncated to int for these labels, but they are plotted as floats.
        passLineValueView.setText(String.valueOf((int) item.getScale()));
        cautionValueView.setText(String.valueOf((int) item.getOffset()));

        iconNameView.setText(item.getSubtitle());

        remarksView.setText(item.getStep().getComment());

        IconResources icon = new IconResources(getContext());
        PhotoManager photo = new PhotoManager(getContext(), getActivity());
        Bitmap iconBitmap = icon.loadBitmap(item.getIconFile());
        // The icon bitmap is cropped to a circle before display.
        iconImageView.setImageBitmap(photo.circularCrop(iconBitmap));

        // The icon, text and color of the result all come from the step description through
        // `ResultDisplay`.
        resultIconView.setImageResource(ResultDisplay.getResultIcon(item.getStep().getDescription()));
        resultText.setText(ResultDisplay.getResultText(item.getStep().getDescription(), getContext()));
        resultText.setTextColor(ResultDisplay.getResultColor(item.getStep().getDescription(), getContext()));

        updateChart(item);
    }

    /**
     * Rebuilds the chart from scratch: the chart is cleared and styled, then the last `count`
     * steps are plotted with the scale and offset lines, and `results` is filled to match.
     */
    private void updateChart(Item item) {
        lineChart.clear();
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setPinchZoom(true);

        Description description = lineChart.getDescription();
        description.setEnabled(false);
        Legend l = lineChart.getLegend();
        l.setEnabled(false);

        lineChart.getXAxis().setEnabled(false);
        lineChart.getAxisLeft().setEnabled(true);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisLeft().setAxisMinimum(0f);

        // Example: 5 selected but only 3 steps, so count becomes 3 and the points sit at x = 1..3.
        int count = selectedImpressionCount();

        if (count > item.getSteps().size()) {
            count = item.getSteps().size();
        }

        // reference lines need two distinct x positions even for a single point
        int lineEnd = count;
        // Example: count 1 gives lineEnd 2, so both reference lines run from x = 1 to x = 2 while
        // the single point sits at x = 1.
        if (count == 1) {
            lineEnd += 1;
        }

        float scaleMax = lineEnd;

        // 逆に始めるポイントを探す
        int start = item.getSteps().size() - count;

        ArrayList<Entry> values = new ArrayList<>();

        results.clear();
        // Takes the last `count` steps in order. With 12 steps and count 5, start is 7, so steps
        // 7..11 go to x = 1..5 and to `results` indices 0..4.
        for (int i = 0; i < count; i++) {
            values.add(new Entry(i + 1, item.getSteps().get(i + start).getRatio()));
            results.add(item.getSteps().get(i + start));
        }

        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > count) {
            LineDataSet lineDataSet = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            lineDataSet.setValues(values);
            lineDataSet.notifyDataSetChanged();
            lineChart.getData().notifyDataChanged();
        } else {
            // Builds three data sets in a fixed order: RLU points first (index 0, the one the
            // other branch updates), then the solid scale line, then the dashed offset line.
            LineDataSet rluSet;
            // The label is null; the legend that would show it is disabled above.
            rluSet = new LineDataSet(values, null);

            rluSet.setDrawIcons(false);
            rluSet.setDrawValues(false);

            rluSet.setLineWidth(2.5f);
            rluSet.setCircleRadius(4f);
            rluSet.setCircleHoleRadius(3f);

            ArrayList<Entry> scaleValues = new ArrayList<>();
            // Flat line at the item's scale, from the first point's x to scaleMax.
            scaleValues.add(new Entry(1, item.getScale()));
            scaleValues.add(new Entry(scaleMax, item.getScale()));

            LineDataSet scaleLineSet = new LineDataSet(scaleValues, null);
            scaleLineSet.setDrawIcons(false);
            scaleLineSet.setDrawCircles(false);
            scaleLineSet.setColor(ContextCompat.getColor(getContext(), R.color.color162_178_189));
            scaleLineSet.setDrawValues(false);

            ArrayList<Entry> offsetValues = new ArrayList<>();
            offsetValues.add(new Entry(1, item.getOffset()));
            offsetValues.add(new Entry(scaleMax, item.getOffset()));

            LineDataSet offsetLineSet = new LineDataSet(offsetValues, null);

            offsetLineSet.setDrawIcons(false);
            offsetLineSet.setDrawCircles(false);
            offsetLineSet.setColor(ContextCompat.getColor(getContext(), R.color.color162_178_189));
            offsetLineSet.setDrawValues(false);
            // 10-pixel dashes with 5-pixel gaps set this line apart from the scale line, which has
            // the same color.
            offsetLineSet.enableDashedLine(10f, 5f, 0f);

            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(rluSet);
            dataSets.add(scaleLineSet);
            dataSets.add(offsetLineSet);

            LineData data = new LineData(dataSets);

            // set data
            lineChart.setData(data);
        }

        // redraw
        lineChart.notifyDataSetChanged();
        // Requests a redraw of the chart view so the new data is painted.
        lineChart.invalidate();
    }

    @Override
    public void onClick(View view) {
        // The user sequence is read only to check that user's measurement setting in the restart
        // branch.
        int loginUserSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());

        switch (view.getId()) {
            case R.id.buttonRestartMeasurement:
                // A non-empty connection info string counts as connected. Then CommonActivity with
                // fragment 16 opens if measurement is switched on for this user, and
                // MeasurementGuidActivity opens otherwise; both get the same point.
                if (!TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())) {
                    Intent intent;
                    if (AppPrefs.getInstance().isMeasurementOn(loginUserSeq, getContext())) {
                        intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                        intent.putExtra("fragment", 16);
                    } else {
                        intent = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                    }
                    intent.putExtra("measurement_point", measurementPoint);
                    startActivity(intent);
                } else {
                    // Without a connection, confirming this alert runs `dialogListener`, which
                    // opens the connection screen.
                    showAlertDialog("", getResources().getString(R.string.WD_ERR_04),
                            dialogListener);
                }
                break;
            case R.id.imageButtonImpressionReload:
                // Redraws with the current segment. It is the only way a typed count on the right
                // option reaches the chart.
                showMeasurementPoint(measurementPoint);
                break;
        }
    }

    /**
     * `i` is the id of the newly checked button. Left and center hide the typed-count panel and
     * redraw at once. Right only shows the panel and leaves the chart as it is until reload is
     * tapped.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.radioButtonSegmentedControlLeft:
                if (impressionsVisible) {
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                showMeasurementPoint(measurementPoint);
                break;
            case R.id.radioButtonSegmentedControlCenter:
                if (impressionsVisible) {
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                showMeasurementPoint(measurementPoint);
                break;
            case R.id.radioButtonSegmentedControlRight:
                if (!impressionsVisible) {
                    impressionsLayout.setVisibility(View.VISIBLE);
                    impressionsVisible = true;
                }
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // The same code that `onDisconnected` sends through `sendEmptyMessage`.
            case 5722948:
                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), null);
                break;
        }
    }

    private OnChartValueSelectedListener valueSelectedListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // Maps the tapped x back to a step: x = 3 reads `results.get(2)`. The guard keeps x
            // within 1..results.size(). Reference-line ends also have x = 1 or scaleMax, so
            // tapping them selects a step only when that x is in range. With one point, the line
            // end at x = 2 is ignored.
            if (e.getX() >= 1 && results.size() >= e.getX()) {
                Result result = results.get((int) e.getX() - 1);
                Date date = result.getStartedAt();
                dateView.setText(DateUtils.formatDate(date));
                measurerNameView.setText(result.getDisplayName());
                rluNumberView.setText(AppUtils.formatFloat(result.getRatio()));

                resultIconView.setImageResource(ResultDisplay.getResultIcon(result.getDescription()));
                resultText.setText(ResultDisplay.getResultText(result.getDescription(), getContext()));
                resultText.setTextColor(ResultDisplay.getResultColor(result.getDescription(), getContext()));

                // Pass-line and caution labels stay unchanged because they belong to the item, not
                // to a single step.
                remarksView.setText(result.getComment());
            }
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Used only by the no-connection alert from the restart button.
     */
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onConfirmed() {
            // Opens CommonActivity on fragment 13 with `irregular_ble_open` set.
            // FLAG_ACTIVITY_NO_HISTORY keeps that activity off the back stack once the user leaves
            // it.
            Intent i = new Intent(getActivity().getApplication(), CommonActivity.class);
            i.putExtra("fragment", 13);
            i.putExtra("irregular_ble_open", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
        }

        @Override
        public void onCancelled() { }
    };

    /**
     * Of all the device callbacks, only `onDisconnected` does anything here; the rest are empty.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // Hands the disconnect to `onMessage` as a message code instead of showing the dialog
            // in this callback.
            sendEmptyMessage(5722948);
        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onProgress(int progress, int total) {

        }

        @Override
        public void onSetupComplete(int resultCode, int result, int count, int ver) {

        }

        @Override
        public void onFlagReceived(int status, boolean diskReady) {

        }

        @Override
        public void onFlagValueReceived(int status, boolean diskReady, int value) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onFlagsReceived(int status, boolean diskReady, int flashRom, int systemCheck) {

        }

        @Override
        public void onLiveModeChanged(boolean success) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int totalCount) {

        }

        @Override
        public void onBatchProgress(int progress, int totalCount) {

        }

        @Override
        public void onCheckResult(int sameCount, boolean noSpace) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean isEnabled) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int step) {

        }

        @Override
        public void onStepFailed(int status, int step) {

        }

        @Override
        public void onLampStateChanged(boolean isOn) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int channel) {

        }

        @Override
        public void onRangeError(int status, int channel) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int step) {

        }
    };
}
