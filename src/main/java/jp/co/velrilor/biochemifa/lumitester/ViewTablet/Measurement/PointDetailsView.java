/*
 * Shows one measurement point in a popup panel: its icon and name and, once the point has results,
 * the step returned by getStep(), the two thresholds, remarks and a line chart of recent results.
 * The constructor binds the panel's views and calls showPoint, which fills the fields and redraws
 * the chart through updateChart, using impressionCount to choose how many recent results to plot.
 * The start button opens a step view or goes straight to a measuring view, and each received
 * record is completed in onRecordReceived, added to a copy of the point and passed to a result
 * view. That copy becomes the shown point when the result is saved or a new measurement starts,
 * and syncData redraws it after a download. MeasurementListener callbacks report a missing device
 * and the end of each measurement flow.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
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
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * Acts as its own click listener for the start and reload buttons and as the change listener of
 * the count selector.
 */
public class PointDetailsView implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Callbacks to the owner; onNoDevice comes just before the panel is dismissed for lack of a
     * connection, and onFinished comes at the end of a state change, a saved result or a sync.
     */
    public interface MeasurementListener {
        void onNoDevice();
        void onFinished();
    }

    /**
     * Hosts the shown layout; every view below is looked up through its child view.
     */
    private AlertView panel;

    private Context     context;
    private Activity    activity;
    /**
     * Point currently displayed; onResultSaved and onRestart replace it with the copy that holds
     * the newest record.
     */
    private Item        point;
    /**
     * May be null; each call site checks it before use.
     */
    private MeasurementListener listener;

    /**
     * Tracks whether the impressions input row is shown, so onCheckedChanged changes its
     * visibility only when the state flips; starts false.
     */
    private boolean                 impressionsVisible = false;
    private ConstraintLayout        impressionsLayout;
    private TextView                dateText;
    private TextView                measurerText;
    private RadioGroup              groupSelect;
    private TextView                rluNumberText;
    private TextView                passLineText;
    private TextView                cautionText;
    private TextView                iconNameText;
    private TextView                remarksText;
    private LineChart               chart;
    private ImageView               iconImage;
    private EditText                impressionsInput;
    private ImageButton             reloadButton;
    private TextView                resultText;
    private ImageView               resultIcon;
    private Button                  startButton;
    /**
     * Step and measuring views of the flow in progress; cancel dismisses and clears both.
     */
    private MeasurementStepView     stepView;
    private MeasurementNowView      nowView;
    private MeasurementResultView   resultView;

    /**
     * Results plotted as data set 0, in the same order, so the chart point at x maps to
     * records.get(x - 1); updateChart clears and refills it.
     */
    private ArrayList<Result>   records;

    public PointDetailsView(View parent, Context context, Activity activity, Item point, MeasurementListener listener) {
        super();

        panel = new AlertView(context, activity);
        // Shows the detail layout in the panel with the title string; the lookups below all go
        // through panel.getChildView().
        panel.show(parent, R.layout.layout_measurement_point_details_view,context.getResources().getString(R.string.WD_m1_01),16);
        this.context  = context;
        this.activity = activity;
        this.point    = point;
        this.listener = listener;

        impressionsLayout = panel.getChildView().findViewById(R.id.constraintLayoutImpressions);
        dateText          = panel.getChildView().findViewById(R.id.textViewMeasurementDate);
        measurerText      = panel.getChildView().findViewById(R.id.textViewMeasurerName);
        groupSelect       = panel.getChildView().findViewById(R.id.radioGroupGroupSelect);
        rluNumberText     = panel.getChildView().findViewById(R.id.textViewRluNumber);
        passLineText      = panel.getChildView().findViewById(R.id.textViewPassLineValue);
        cautionText       = panel.getChildView().findViewById(R.id.textViewCautionValue);
        iconNameText      = panel.getChildView().findViewById(R.id.textViewPointDetailsIconName);
        remarksText       = panel.getChildView().findViewById(R.id.textViewRemarksColumn);
        chart             = panel.getChildView().findViewById(R.id.lineChartMeasurementPointDetail);
        iconImage         = panel.getChildView().findViewById(R.id.imageViewPointDetailsIocn);
        impressionsInput  = panel.getChildView().findViewById(R.id.editTextImpressionsNumber);
        reloadButton      = panel.getChildView().findViewById(R.id.imageButtonImpressionReload);
        resultText        = panel.getChildView().findViewById(R.id.textViewResult);
        resultIcon        = panel.getChildView().findViewById(R.id.imageViewResultIcon);
        startButton       = panel.getChildView().findViewById(R.id.buttonMeasureStart);

        RadioButton leftButton   = panel.getChildView().findViewById(R.id.radioButtonSegmentedControlLeft);
        RadioButton centerButton = panel.getChildView().findViewById(R.id.radioButtonSegmentedControlCenter);
        // Labels of the two fixed counts, matching 5 and 10 in impressionCount; a unit string is
        // appended to each number.
        leftButton.setText("5" + context.getResources().getString(R.string.WD_NM_22));
        centerButton.setText("10" + context.getResources().getString(R.string.WD_NM_22));

        records              = new ArrayList<>();

        // Listeners are wired before showPoint so the first display already uses the current
        // selector state.
        groupSelect.setOnCheckedChangeListener(this);
        reloadButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        chart.setOnChartValueSelectedListener(chartListener);

        // Show the information about this point.
        showPoint(point);
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////////// Initializer ///////////////////////////
    //////////////////////////////////////////////////////////////////////

    private void showPoint(Item point) {

        // A step index of 0 means nothing measured to show, so only icon and name are filled; any
        // other index gets the full display and chart.
        if (point.getStep().getIndex() != 0) {
            RadioGroup radioGroup = panel.getChildView().findViewById(R.id.radioGroupGroupSelect);
            radioGroup.setVisibility(View.VISIBLE);
            ConstraintLayout dataLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsMeasurementData);
            dataLayout.setVisibility(View.VISIBLE);
            ConstraintLayout bikoLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsBiko);
            bikoLayout.setVisibility(View.VISIBLE);

            Date date = point.getStep().getStartedAt();
            dateText.setText(DateUtils.formatDate(date));
            measurerText.setText(point.getStep().getDisplayName());
            rluNumberText.setText(AppUtils.formatFloat(point.getStep().getRatio()));
            // Thresholds are truncated to int for display, so a scale of 200.7 reads 200.
            passLineText.setText(String.valueOf((int)point.getScale()));
            cautionText.setText(String.valueOf((int)point.getOffset()));
            iconNameText.setText(point.getSubtitle());
            remarksText.setText(point.getStep().getComment());

            IconResources iconRes = new IconResources(context);
            PhotoManager photo = new PhotoManager(context,activity);
            iconImage.setImageBitmap(iconRes.loadBitmap(point.getIconFile()));

            resultIcon.setImageResource(ResultDisplay.getResultIcon(point.getStep().getDescription()));
            resultText.setText(ResultDisplay.getResultText(point.getStep().getDescription(),context));
            resultText.setTextColor(ResultDisplay.getResultColor(point.getStep().getDescription(),context));

            // Chart shows the most recent results as chosen by the count selector.
            updateChart(point);
        } else {
            IconResources iconRes = new IconResources(context);
            PhotoManager photo = new PhotoManager(context,activity);
            iconImage.setImageBitmap(iconRes.loadBitmap(point.getIconFile()));
            iconNameText.setText(point.getSubtitle());

            RadioGroup radioGroup = panel.getChildView().findViewById(R.id.radioGroupGroupSelect);
            // INVISIBLE rather than GONE keeps the hidden sections' space in the layout.
            radioGroup.setVisibility(View.INVISIBLE);
            ConstraintLayout dataLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsMeasurementData);
            dataLayout.setVisibility(View.INVISIBLE);
            ConstraintLayout bikoLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsBiko);
            bikoLayout.setVisibility(View.INVISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////////////// Private Methods //////////////////////////
    //////////////////////////////////////////////////////////////////////

    private int impressionCount() {
        int max;

        // Maps the selected segment to the number of recent results to plot: left 5, center 10,
        // right the typed number.
        switch (groupSelect.getCheckedRadioButtonId()) {
            case R.id.radioButtonSegmentedControlLeft:
                max = 5;
                break;
            case R.id.radioButtonSegmentedControlCenter:
                max = 10;
                break;
            case R.id.radioButtonSegmentedControlRight:
                max = 0;
                // An empty field gives 0, so the chart has no result points; text that is not an
                // int, such as "abc" or "99999999999", gives Integer.MAX_VALUE, which updateChart
                // then clamps to all results.
                if (impressionsInput.getText().length() > 0) {
                    try {
                        max = Integer.parseInt(impressionsInput.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        max = Integer.MAX_VALUE;
                    }
                }
                break;
            default:
                // Also covers no segment checked, where getCheckedRadioButtonId returns -1.
                max = 5;
                break;
        }

        return max;
    }

    private void updateChart(Item point) {
        // Clears the chart and resets touch, zoom, axis and legend settings before the data is
        // rebuilt.
        chart.clear();

        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(true);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(true);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setDrawGridLines(false);
        // Values start at 0 on the left axis whatever the data range.
        chart.getAxisLeft().setAxisMinimum(0f);

        int max = impressionCount();
        // Never plots more results than the point has; with 3 results and a count of 5, max
        // becomes 3.
        if (max > point.getSteps().size()) {
            max = point.getSteps().size();
        }
        // The threshold lines span at least one unit of the horizontal axis, also when only one result exists.
        int lineEnd = max == 1 ? max + 1 : max;
        // Skips older results so the last max steps are plotted oldest first; with 12 steps and
        // max 5, offset is 7 and x = 1..5 come from steps 7..11.
        int offset = point.getSteps().size() - max;

        ArrayList<Entry> values = new ArrayList<Entry>();
        // records is refilled in the same loop as the entries, keeping index i aligned with x = i
        // + 1.
        records.clear();
        for (int i = 0; i < max; ++i) {
            values.add(new Entry(i + 1, point.getSteps().get(i + offset).getRatio()));
            records.add(point.getSteps().get(i + offset));
        }
        // When the chart already holds more data sets than max, only set 0's values are replaced
        // and the threshold lines are kept.
        if (chart.getData() != null && ((LineData)chart.getData()).getDataSetCount() > max) {
            LineDataSet set = (LineDataSet)((LineData)chart.getData()).getDataSetByIndex(0);
            set.setValues(values);
            set.notifyDataSetChanged();
            ((LineData)chart.getData()).notifyDataChanged();
        } else {
            // Otherwise three sets are built: set 0 holds the results, set 1 a solid line at scale
            // and set 2 a dashed line at offset, each threshold drawn from x = 1 to lineEnd.
            LineDataSet set0 = new LineDataSet(values, null);

            set0.setDrawIcons(false);
            set0.setDrawValues(false);
            set0.setLineWidth(2.5f);
            set0.setCircleRadius(4f);
            set0.setCircleHoleRadius(3f);

            values = new ArrayList<Entry>();
            // Horizontal line at the pass value; both ends share the same y so it stays flat under
            // zoom.
            values.add(new Entry(1f, point.getScale()));
            values.add(new Entry((float)lineEnd, point.getScale()));
            LineDataSet set1 = new LineDataSet(values, null);

            set1.setDrawIcons(false);
            set1.setDrawCircles(false);
            set1.setColor(context.getResources().getColor(R.color.color162_178_189));
            set1.setDrawValues(false);

            values = new ArrayList<Entry>();
            // Horizontal line at the caution value, same span as the pass line.
            values.add(new Entry(1f, point.getOffset()));
            values.add(new Entry((float)lineEnd, point.getOffset()));
            LineDataSet set2 = new LineDataSet(values, null);

            set2.setDrawIcons(false);
            set2.setDrawCircles(false);
            set2.setColor(context.getResources().getColor(R.color.color162_178_189));
            set2.setDrawValues(false);
            // Dash pattern of 10 on and 5 off with no phase shift sets this line apart from the
            // solid pass line of the same colour.
            set2.enableDashedLine(10f, 5f, 0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            // Order matters: the reuse branch above replaces values in the set at index 0, which
            // must be the results.
            dataSets.add(set0);
            dataSets.add(set1);
            dataSets.add(set2);

            LineData data = new LineData(dataSets);
            chart.setData(data);
        }

        // Data changes are announced before invalidate so the redraw uses the new sets.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Called only from onClose of the step view opened in onRestart, which runs after
     * onRecordReceived set pendingPoint; activity must be a TabCommonActivity, since both progress
     * calls cast it.
     */
    private void syncData() {

        ((TabCommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10),true);

        MeasurePointController controller = new MeasurePointController(context);
        controller.startDownload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean result, String message) {
                ((TabCommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10),false);
                if (!result) {
                    // On failure the message is shown first; pressing the negative button leaves
                    // the step view open and the listener unnotified.
                    MessageDialog dialog = new MessageDialog("", message, new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative() {}
                        @Override
                        public void onPositive() {
                            // Redraws from pendingPoint, the copy holding the newest record.
                            showPoint(pendingPoint);

                            // stepView must still be set here; this path is reached from the step
                            // view opened in onRestart.
                            stepView.dismiss();
                            stepView = null;

                            if (listener != null) {
                                listener.onFinished();
                            }
                        }
                    });
                    dialog.show(activity.getFragmentManager(),"dialog");
                } else {
                    // On success the same steps run as the failure dialog's positive button,
                    // without the dialog.
                    showPoint(pendingPoint);

                    stepView.dismiss();
                    stepView = null;

                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        });
    }

    /**
     * Copy of the point holding the newest measurement, set in onRecordReceived and read by syncData.
     */
    private Item        pendingPoint;
    /**
     * Shared by the state dialogs; positive closes the step and measuring views, then sends the
     * empty message 5722947 to the activity, and requireNonNull throws if activity is null.
     */
    private final MessageDialog.DialogCallback dialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onNegative() {}
        @Override
        public void onPositive() {
            cancel();
            ((TabCommonActivity) Objects.requireNonNull(activity)).sendEmptyMessage(5722947);
        }
    };

    /**
     * Listener given to every measuring view created here, on the start button path and the
     * restart path alike.
     */
    private MeasurementNowView.NowListener startListener = new MeasurementNowView.NowListener() {
        @Override
        public void onStateChanged(int result) {
            MessageDialog               dialog;
            // Result codes: 0 and 3 each show their own message, 2 closes the views silently and
            // any other value shows a general message; all dialogs use dialogListener.
            if (result == 0) {
                dialog = new MessageDialog("",context.getResources().getString(R.string.WD_COMM_STATE_03),dialogListener);
                dialog.show(activity.getFragmentManager(),"dialog");
            } else if (result == 2) {
                cancel();
            } else if (result == 3) {
                dialog = new MessageDialog("",context.getResources().getString(R.string.WD_NOTIFY_04),dialogListener);
                dialog.show(activity.getFragmentManager(),"dialog");
            } else {
                dialog = new MessageDialog("",context.getResources().getString(R.string.WD_COMM_STATE_05),dialogListener);
                dialog.show(activity.getFragmentManager(),"dialog");
            }

            // onFinished follows every code, right after the dialog is shown rather than after it
            // is closed.
            if (listener != null) {
                listener.onFinished();
            }
        }

        @Override
        public void onRecordReceived(Result data) {

            // Works on a copy so this.point and the chart keep the old steps until the result is
            // saved or a new measurement starts.
            final Item point;
            try {
                point = PointDetailsView.this.point.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return;
            }

            // Completes the record with the login user's number, the point's identity fields and
            // its icon file.
            data.setRank(AppPrefs.getInstance().getLoginUserSeq(context));
            data.setMode(PointDetailsView.this.point.getIndex());
            data.setCode(PointDetailsView.this.point.getSubtitle());
            data.setName(PointDetailsView.this.point.getTitle());
            data.setWellCount(PointDetailsView.this.point.getSequence());
            data.setLabel(PointDetailsView.this.point.getIconFile());
            // Verdict from the ratio against scale and offset; the same description later drives
            // the result icon, text and colour.
            data.setDescription(ResultDisplay.judgeResult(data.getRatio(), PointDetailsView.this.point.getScale(), PointDetailsView.this.point.getOffset()));
            // Scale and offset are stored with the record, keeping the thresholds that applied
            // when it was measured.
            data.setMinValue(PointDetailsView.this.point.getScale());
            data.setMaxValue(PointDetailsView.this.point.getOffset());
            data.setDisplayName(AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(context),context));
            // Connected device serial, model, software and hardware versions, then the time of
            // recording and time zone.
            data.setReference(LumiTesterLink.getInstance().getSerialNumber());
            data.setReferenceRange(DateUtils.formatNow());
            data.setTag(AppUtils.formatVersion(LumiTesterLink.getInstance().getModelCode()));
            data.setSubtitle(AppUtils.formatVersion(LumiTesterLink.getInstance().getSoftwareVersion()));
            data.setRevision(LumiTesterLink.getInstance().getHardwareVersion());
            data.setCategory(DateUtils.getTimeZoneName());
            // OS release, device name, device id and app version of this tablet.
            data.setGroup(android.os.Build.VERSION.RELEASE);
            data.setRemarks(android.os.Build.DEVICE);
            data.setUnitName(AppUtils.getDeviceId());
            data.setUnitSymbol(AppUtils.getAppVersionName(context));
            // New records start with status 1 and an empty comment.
            data.setStatus(1);
            data.setComment("");

            // The copy gains the record; pendingPoint keeps it for syncData.
            point.addStep(data);
            pendingPoint = point;
            // Result view opens over the panel's child view with the copy, so saving or restarting
            // works on the point that includes this record.
            resultView = new MeasurementResultView(panel.getChildView(), context, activity, point, new MeasurementResultView.ResultListener() {
                @Override
                public void onResultSaved() {

                    // Restore this view and update chart data.
                    Handler handler = new Handler();
                    // A Handler made here posts to the current thread's looper, so the view
                    // updates run after the save callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RadioGroup radioGroup = panel.getChildView().findViewById(R.id.radioGroupGroupSelect);
                            radioGroup.setVisibility(View.VISIBLE);
                            ConstraintLayout dataLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsMeasurementData);
                            dataLayout.setVisibility(View.VISIBLE);
                            ConstraintLayout bikoLayout = panel.getChildView().findViewById(R.id.constraintLayoutPointDetailsBiko);
                            bikoLayout.setVisibility(View.VISIBLE);

                            // Same display as showPoint for a measured point, but from the copy
                            // that includes the new result, which is the point shown from now on.
                            PointDetailsView.this.point = point;
                            Date date = point.getStep().getStartedAt();
                            dateText.setText(DateUtils.formatDate(date));
                            measurerText.setText(point.getStep().getDisplayName());
                            rluNumberText.setText(AppUtils.formatFloat(point.getStep().getRatio()));
                            passLineText.setText(String.valueOf((int) point.getScale()));
                            cautionText.setText(String.valueOf((int) point.getOffset()));
                            iconNameText.setText(point.getSubtitle());
                            remarksText.setText(point.getStep().getComment());

                            IconResources iconRes = new IconResources(context);
                            PhotoManager photo = new PhotoManager(context, activity);
                            iconImage.setImageBitmap(iconRes.loadBitmap(point.getIconFile()));

                            resultIcon.setImageResource(ResultDisplay.getResultIcon(point.getStep().getDescription()));
                            resultText.setText(ResultDisplay.getResultText(point.getStep().getDescription(), context));
                            resultText.setTextColor(ResultDisplay.getResultColor(point.getStep().getDescription(), context));

                            updateChart(point);
                            if (listener != null) {
                                listener.onFinished();
                            }
                        }
                    });
                }

                @Override
                public void onRestart() {
                    // Start next measurement.
                    PointDetailsView.this.point = point;
                    int no = AppPrefs.getInstance().getLoginUserSeq(context);
                    // Same choice as the start button: with measurement on for the user, the step
                    // view is skipped.
                    if (AppPrefs.getInstance().isMeasurementOn(no, context)) {
                        nowView = new MeasurementNowView(panel.getChildView(), context, activity, startListener);
                    } else {
                        stepView = new MeasurementStepView(panel.getChildView(), context, activity, new MeasurementStepView.StepListener() {
                            @Override
                            public void onStart() {
                                stepView.dismiss();
                                stepView = null;
                                nowView = new MeasurementNowView(panel.getChildView(), context, activity, startListener);
                            }

                            @Override
                            public void onClose() {
                                // Closing this step view downloads data and then redraws
                                // pendingPoint in syncData.
                                syncData();
                            }
                        });
                    }
                }
            });
            // The measuring view is disposed once the result view is up; the nowView field still
            // refers to it.
            nowView.dispose();
        }
    };

    private OnChartValueSelectedListener chartListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // Guards the index used below; x >= 1 and records.size() >= x keep x - 1 inside the
            // list (a threshold line with no points ends at x = 0). Only points of set 0 are backed by records; touching a threshold
            // line end at x = 1 or lineEnd shows the record at that position.
            if (e.getX() >= 1 && records.size() >= e.getX()) {
                // The float x is truncated to an index; a tap at x = 3 shows records.get(2).
                Result data = records.get((int)e.getX() - 1);

                // Only record-specific fields change; thresholds, icon and name stay those of the
                // point.
                Date date = data.getStartedAt();
                dateText.setText(DateUtils.formatDate(date));
                measurerText.setText(data.getDisplayName());
                rluNumberText.setText(AppUtils.formatFloat(data.getRatio()));

                resultIcon.setImageResource(ResultDisplay.getResultIcon(data.getDescription()));
                resultText.setText(ResultDisplay.getResultText(data.getDescription(),context));
                resultText.setTextColor(ResultDisplay.getResultColor(data.getDescription(),context));

                remarksText.setText(data.getComment());
            }
        }

        @Override
        public void onNothingSelected() {}
    };

    /**
     * Dismisses the step view and disposes the measuring view, then clears both fields, so a
     * second call does nothing.
     */
    public void cancel() {
        if (stepView != null) {
            stepView.dismiss();
            stepView = null;
        }
        if (nowView != null) {
            nowView.dispose();
            nowView = null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////// OnClickListener ///////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        final View v = view;
        switch (view.getId()) {
            case R.id.buttonMeasureStart: {
                // A measurement needs a connected device.
                String deviceId = LumiTesterLink.getInstance().getConnectionInfo();
                if (TextUtils.isEmpty(deviceId)) {
                    if (listener != null) {
                        listener.onNoDevice();
                    }
                    // The panel closes after the owner is told, ending this view.
                    panel.dismiss();
                    break;
                }

                // Posted so the step or measuring view is created after the click handling
                // returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int no = AppPrefs.getInstance().getLoginUserSeq(context);
                        if (AppPrefs.getInstance().isMeasurementOn(no,context)) {
                            // Views on this path are anchored at the clicked button v, while the
                            // restart path uses the panel's child view.
                            nowView = new MeasurementNowView(v, context, activity, startListener);
                        } else {
                            stepView = new MeasurementStepView(v, context, activity, new MeasurementStepView.StepListener() {
                                @Override
                                public void onStart() {
                                    stepView.dismiss();
                                    stepView = null;

                                    nowView = new MeasurementNowView(v, context, activity, startListener);
                                }
                                // Closing this step view does nothing, unlike the one opened in
                                // onRestart, which starts a sync.
                                @Override
                                public void onClose() {}
                            });
                        }
                    }
                });
                break;
            }

            case R.id.imageButtonImpressionReload: {
                // Redraws the point shown (with the results measured here) for the typed count.
                showPoint(point);
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Set only for the fixed counts; the typed count is applied later through the reload
        // button.
        boolean updateData = false;

        switch (checkedId) {
            case R.id.radioButtonSegmentedControlLeft: {

                // Left and center hide the input row when it is shown and redraw with 5 or 10
                // results.
                if (impressionsVisible) {
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                updateData = true;
                break;
            }
            case R.id.radioButtonSegmentedControlCenter: {

                if (impressionsVisible) {
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                updateData = true;
                break;
            }

            case R.id.radioButtonSegmentedControlRight: {

                // Right only reveals the input field; the chart keeps its data until the reload
                // button is pressed.
                if (!impressionsVisible) {
                    impressionsLayout.setVisibility(View.VISIBLE);
                    impressionsVisible = true;
                }
                break;
            }
        }

        // Redraws the current point so the chart uses the new count.
        if (updateData) {
            showPoint(point);
        }
    }
}
