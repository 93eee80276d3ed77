/*
 * Shows the detail screen for one measurement point (an Item): its icon, the figures of its
 * current step, and a line chart of its most recent steps with a pass line and a dashed caution
 * line. onCreateView binds the views, renders the Item passed under "measurement_point" and
 * connects the link singleton. When the screen is shown and a connection exists, onScreenShown
 * opens either a step view or a measurement session directly. The session callback turns each
 * received record into a Result, appends it to a copy of the point and opens a result view; the
 * copy replaces measurementPoint only once the result is kept. The fields measurementPoint,
 * pendingPoint and resultList are shared between these callbacks, and resultList maps chart x
 * positions back to Results.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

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

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.BaseTabFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * The radio group picks how many recent steps the chart plots: 5 for left, 10 for center, or the
 * typed count for right. The click listener handles the reload button, which redraws the chart
 * using that count.
 */
public class MeasurementPointDetailsFragment extends BaseTabFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private LineChart chart;
    private ImageView iconImage, resultIcon;
    private TextView cautionText, iconNameText;
    private TextView rluNumberText;
    private TextView passLineText;
    private TextView measurementDateText;
    private TextView measurerNameText;
    private TextView resultText;
    private TextView remarksText;
    private EditText impressionsEdit;

    private ConstraintLayout impressionsLayout;

    private RadioGroup groupSelect;

    private View rootView;

    /**
     * Mirrors whether impressionsLayout is visible, so onCheckedChanged calls setVisibility only
     * when the state actually changes.
     */
    private boolean impressionsVisible = false;
    private ImageButton impressionReloadButton;
    /**
     * The Item on screen. onRecordReceived reads its fields to fill each new Result, and it is
     * swapped for the copy that holds that Result once the Result is kept.
     */
    private Item measurementPoint;

    /**
     * pairingTask is set while a step view is open and is set back to null each time that view is
     * dismissed here. measurementSession is set back to null after dispose wherever the teardown
     * callbacks run.
     */
    private MeasurementStepView pairingTask;
    private MeasurementNowView measurementSession;
    private MeasurementResultView measurementTask;

    /**
     * The copy built by the latest onRecordReceived. requestConnection redraws from it once its
     * download finishes.
     */
    private Item pendingPoint;

    /**
     * Shared by every session and disconnect dialog. Positive closes any open step view and
     * session, removes this fragment, and then sends message 5722947 to the hosting activity.
     * Negative only closes the dialog.
     */
    private final MessageDialog.DialogCallback sessionDialogCallback = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
            if(pairingTask != null){
                pairingTask.dismiss();
                pairingTask = null;
            }
            if(measurementSession != null){
                measurementSession.dispose();
                measurementSession = null;
            }
            // requireNonNull turns a fragment that is already detached into a NullPointerException
            // here rather than a silent no-op.
            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(MeasurementPointDetailsFragment.this).commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }

        @Override
        public void onNegative() {
        }
    };

    /**
     * Results in the same order as the chart's x positions, so x = n corresponds to index n - 1.
     * drawChart clears and refills the list on every draw.
     */
    private ArrayList<Result> resultList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the root view. This screen's layout is then inflated into the base
        // class's container field, not into the container argument.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_measurement_point_details, this.container);
        // The local rootView hides the field, so it is copied there explicitly for the later
        // findViewById calls in showMeasurementPoint and onResultSaved.
        this.rootView = rootView;

        setButtonText(getContext().getResources().getString(R.string.WD_BTN_24));
        setButtonColor(ContextCompat.getColor(getContext(), R.color.colorWhiteTwo));

        impressionsLayout = rootView.findViewById(R.id.constraintLayoutImpressions);
        measurementDateText = rootView.findViewById(R.id.textViewMeasurementDate);
        measurerNameText = rootView.findViewById(R.id.textViewMeasurerName);
        groupSelect = rootView.findViewById(R.id.radioGroupGroupSelect);
        rluNumberText = rootView.findViewById(R.id.textViewRluNumber);
        passLineText = rootView.findViewById(R.id.textViewPassLineValue);
        cautionText = rootView.findViewById(R.id.textViewCautionValue);
        iconNameText = rootView.findViewById(R.id.textViewPointDetailsIconName);
        remarksText = rootView.findViewById(R.id.textViewRemarksColumn);
        chart = rootView.findViewById(R.id.lineChartMeasurementPointDetail);
        iconImage = rootView.findViewById(R.id.imageViewPointDetailsIocn);
        impressionsEdit = rootView.findViewById(R.id.editTextImpressionsNumber);
        impressionReloadButton = rootView.findViewById(R.id.imageButtonImpressionReload);
        resultText = rootView.findViewById(R.id.textViewResult);
        resultIcon = rootView.findViewById(R.id.imageViewResultIcon);

        // The left and center labels start with 5 and 10, the same counts that getImpressionCount
        // returns for those buttons.
        RadioButton radioButton = rootView.findViewById(R.id.radioButtonSegmentedControlLeft);
        radioButton.setText("5" + getResources().getString(R.string.WD_NM_22));

        radioButton = rootView.findViewById(R.id.radioButtonSegmentedControlCenter);
        radioButton.setText("10" + getResources().getString(R.string.WD_NM_22));

        // resultList must exist before showMeasurementPoint runs below, because drawChart clears
        // it.
        resultList = new ArrayList<>();

        //イベント
        groupSelect.setOnCheckedChangeListener(this);
        impressionReloadButton.setOnClickListener(this);

        chart.setOnChartValueSelectedListener(chartSelectListener);

        // The arguments must contain a serialized Item under "measurement_point". The point is
        // rendered from the parameter first and only then stored in the field.
        Item measurementPoint = (Item) getArguments().getSerializable("measurement_point");
        showMeasurementPoint(measurementPoint);
        this.measurementPoint = measurementPoint;

        // Only onDisconnected in communicationListener does anything. It posts the message that
        // handleMessage turns into a dialog.
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);

        return rootView;
    }

    /**
     * A non-empty connection string from the link starts measuring. Otherwise an error dialog
     * appears, and its negative button switches the activity to screen 13 with the
     * "irregular_ble_open" extra set on the current intent.
     */
    @Override
    protected void onScreenShown() {
        super.onScreenShown();
        if (!TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())){
            // The Handler binds to the current thread's looper, so the session or step view is
            // created on a later pass of that loop, not inside this call.
            new Handler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            int userId = AppPrefs.getInstance().getLoginUserSeq(getContext());
                            // A per-user preference decides whether measuring starts straight away
                            // or goes through the step view first.
                            if(AppPrefs.getInstance().isMeasurementOn(userId, getContext())) {
                                measurementSession = new MeasurementNowView(getLifecycleOwner(), getContext(), getActivity(), measurementSessionCallback);
                            }else {
                                pairingTask = new MeasurementStepView(getLifecycleOwner(), getContext(), getActivity(), new MeasurementStepView.StepListener() {

                                    // Closing this step view does nothing further here, unlike the
                                    // one built in onRestart, whose onClose calls
                                    // requestConnection.
                                    @Override
                                    public void onClose() {
                                    }

                                    @Override
                                    public void onStart() {
                                        // The step view is dismissed before the session is
                                        // created. Both use the same measurementSessionCallback.
                                        pairingTask.dismiss();
                                        pairingTask = null;
                                        measurementSession = new MeasurementNowView(getLifecycleOwner(), getContext(), getActivity(), measurementSessionCallback);
                                    }
                                });
                            }
                        }
                    });
        }else{
            showDialog("",getResources().getString(R.string.WD_ERR_04), new MessageDialog.DialogCallback() {

                @Override
                public void onPositive() {
                }

                @Override
                public void onNegative() {
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("irregular_ble_open", true);
                    ((TabCommonActivity)getActivity()).changeScreen(13, intent);

                }

            });
        }
    }


    /**
     * Only code 5722948 is handled; it is sent by communicationListener.onDisconnected. Any other
     * code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 5722948:
                showDialog("", getContext().getString(R.string.WD_COMM_STATE_05), sessionDialogCallback);
                break;
        }
    }

    /**
     * Left and center hide the impressions input and redraw at once, with 5 or 10 points. Right
     * only shows the input. The chart then keeps its previous points until the reload button
     * redraws it using the typed count.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.radioButtonSegmentedControlLeft:
                if(impressionsVisible){
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                showMeasurementPoint(measurementPoint);
                break;
            case R.id.radioButtonSegmentedControlCenter:
                if(impressionsVisible){
                    impressionsLayout.setVisibility(View.GONE);
                    impressionsVisible = false;
                }
                showMeasurementPoint(measurementPoint);
                break;
            case R.id.radioButtonSegmentedControlRight:
                if(!impressionsVisible){
                    impressionsLayout.setVisibility(View.VISIBLE);
                    impressionsVisible = true;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Reload goes through showMeasurementPoint, and so through drawChart, which reads the
        // typed count via getImpressionCount.
        if(v.getId() == R.id.imageButtonImpressionReload){
            showMeasurementPoint(measurementPoint);
        }
    }

    /**
     * Tapping a point shows that Result's date, measurer, RLU ratio, judgement and comment in the
     * same views that showMeasurementPoint fills from the current step.
     */
    private OnChartValueSelectedListener chartSelectListener = new OnChartValueSelectedListener() {

        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // Chart x values are 1-based positions into resultList, so x = n maps to index n - 1.
            // An x of at least 1 and a size of at least x keep the lookup in range.
            if(e.getX() >= 1 && resultList.size() >= e.getX()) {
                Result result = resultList.get(((int) e.getX() - 1));
                Date dateValue = result.getStartedAt();
                measurementDateText.setText(DateUtils.formatDate(dateValue));
                measurerNameText.setText(result.getDisplayName());
                rluNumberText.setText(AppUtils.formatFloat(result.getRatio()));
                resultIcon.setImageResource(ResultDisplay.getResultIcon(result.getDescription()));
                resultText.setText(ResultDisplay.getResultText(result.getDescription(), getContext()));
                resultText.setTextColor(ResultDisplay.getResultColor(result.getDescription(), getContext()));
                remarksText.setText(result.getComment());
            }
        }

        @Override
        public void onNothingSelected() {
        }
    };

    /**
     * A step index other than 0 shows every panel, fills them from getStep(), and draws the chart.
     * Index 0 shows only the icon and subtitle and hides the group selector, the data panel and
     * the remarks panel, leaving the chart untouched.
     */
    private void showMeasurementPoint(Item measurementPoint){
        if(measurementPoint.getStep().getIndex() != 0) {
            ((RadioGroup) rootView.findViewById(R.id.radioGroupGroupSelect)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsMeasurementData)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsBiko)).setVisibility(View.VISIBLE);
            Date dateValue = measurementPoint.getStep().getStartedAt();
            measurementDateText.setText(DateUtils.formatDate(dateValue));
            measurerNameText.setText(measurementPoint.getStep().getDisplayName());
            rluNumberText.setText(AppUtils.formatFloat(measurementPoint.getStep().getRatio()));
            // The pass line comes from getScale and the caution value from getOffset. Both are
            // cast to int, so a scale of 1500.7 is shown as "1500".
            passLineText.setText(String.valueOf((int)measurementPoint.getScale()));
            cautionText.setText(String.valueOf((int)measurementPoint.getOffset()));
            iconNameText.setText(measurementPoint.getSubtitle());
            remarksText.setText(measurementPoint.getStep().getComment());

                /* アイコンを読み込みし画面に表示させる */
            IconResources iconUtil = new IconResources(getContext());
            PhotoManager imageProcesser = new PhotoManager(getContext(), getActivity());
            // The icon bitmap is loaded from the point's icon file and cropped to a circle before
            // it is shown.
            iconImage.setImageBitmap(imageProcesser.circularCrop(iconUtil.loadBitmap(measurementPoint.getIconFile())));

            resultIcon.setImageResource(ResultDisplay.getResultIcon(measurementPoint.getStep().getDescription()));
            resultText.setText(ResultDisplay.getResultText(measurementPoint.getStep().getDescription(), getContext()));
            resultText.setTextColor(ResultDisplay.getResultColor(measurementPoint.getStep().getDescription(), getContext()));
            drawChart(measurementPoint);
        }else{
            /* アイコンを読み込みし画面に表示させる */
            IconResources iconUtil = new IconResources(getContext());
            PhotoManager imageProcesser = new PhotoManager(getContext(), getActivity());
            iconImage.setImageBitmap(imageProcesser.circularCrop(iconUtil.loadBitmap(measurementPoint.getIconFile())));

            iconNameText.setText(measurementPoint.getSubtitle());

            ((RadioGroup) rootView.findViewById(R.id.radioGroupGroupSelect)).setVisibility(View.INVISIBLE);
            ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsMeasurementData)).setVisibility(View.INVISIBLE);
            ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsBiko)).setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Returns 5 when nothing is checked, 10 for center and 5 for left. For right, an empty field
     * gives 0, so no result points are plotted. Text that parseInt rejects, such as a number too
     * large for an int, gives Integer.MAX_VALUE, which drawChart then clamps to the number of
     * steps.
     */
    private int getImpressionCount(){
        int impressionCount = 5;
        switch (groupSelect.getCheckedRadioButtonId()){
            case R.id.radioButtonSegmentedControlCenter:
                impressionCount = 10;
                break;
            case R.id.radioButtonSegmentedControlLeft:
                impressionCount = 5;
                break;
            case R.id.radioButtonSegmentedControlRight:
                impressionCount = 0;
                if(impressionsEdit.getText().length() > 0) {
                    try {
                        impressionCount = Integer.parseInt(impressionsEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        impressionCount = Integer.MAX_VALUE;
                    }
                }
                break;
        }
        return impressionCount;
    }

    /**
     * Shows a progress indicator while MeasurePointController downloads, then hides it and
     * dismisses pairingTask. It expects pairingTask to be set, as it is when the step view from
     * onRestart calls this from onClose.
     */
    private void requestConnection(){
        ((TabCommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10),true);
        MeasurePointController controller = new MeasurePointController(getContext());
        controller.startDownload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean result, String message) {
                ((TabCommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10),false);
                pairingTask.dismiss();
                pairingTask = null;
                // On failure the header update and the redraw of pendingPoint wait until the
                // message dialog's positive button is pressed. On success they run at once.
                if(!result){
                    new MessageDialog("", message, new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {
                            ((TabCommonActivity)getActivity()).updateHeader();
                            showMeasurementPoint(pendingPoint);
                        }

                        @Override
                        public void onNegative() {
                        }
                    }).show(getActivity().getFragmentManager(), "dialog");
                }else{
                    ((TabCommonActivity)getActivity()).updateHeader();
                    showMeasurementPoint(pendingPoint);
                }
            }
        });
    }

    /**
     * Configures the chart with touch, drag and pinch zoom on, only the left axis shown, and that
     * axis starting at 0. It then plots the last numPoint steps of the point, with reference lines
     * across the same x span.
     */
    private void drawChart(Item measurementPoint){

        chart.clear();

        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(true);
        // ラベル描画off
        chart.getDescription().setEnabled(false);
        //　凡例描画off
        chart.getLegend().setEnabled(false);

        //　X軸を描画off
        chart.getXAxis().setEnabled(false);

        //　左y軸を描画
        chart.getAxisLeft().setEnabled(true);
        //　左軸グリッド線描画off
        chart.getAxisLeft().setDrawGridLines(false);
        // 左縦軸最小値設定
        chart.getAxisLeft().setAxisMinimum(0f);

        //　右軸描画off
        chart.getAxisRight().setEnabled(false);

        // The count is capped at the number of steps. Example: 12 steps with 5 selected gives
        // numPoint 5 and offset 7, so x = 1..5 plot steps 7..11. With 3 steps and 10 selected,
        // numPoint is 3 and offset is 0.
        int numPoint = getImpressionCount();
        if(numPoint > measurementPoint.getSteps().size())
            numPoint = measurementPoint.getSteps().size();
        // a single point still gets reference lines spanning two x positions
        int lineEnd = numPoint == 1 ? numPoint + 1 : numPoint;
        int offset = measurementPoint.getSteps().size() - numPoint;

        ArrayList<Entry> yValues = new ArrayList<Entry>();
        // resultList is refilled in the same loop and order as yValues, which keeps the chart
        // listener's x - 1 lookup aligned with the points.
        resultList.clear();
        for (int i = 0; i < numPoint; i++) {
            yValues.add(new Entry((float) (i + 1), measurementPoint.getSteps().get(i + offset).getRatio()));
            resultList.add(measurementPoint.getSteps().get(i + offset));
        }

        if (chart.getData() != null && chart.getData().getDataSetCount() > numPoint) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);

            set1.setValues(yValues);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
        } else {
            // The data set at index 0 holds the results, index 1 the solid pass line at getScale,
            // and index 2 the dashed caution line at getOffset. Both lines are two-point sets from
            // x = 1 to lineEnd.
            LineDataSet set1 = new LineDataSet(yValues, null);
            set1.setDrawIcons(false);
            set1.setDrawValues(false);

            set1.setLineWidth(2.5f);
            set1.setCircleRadius(4f);
            set1.setCircleHoleRadius(3f);

            ArrayList<Entry> yValuesPassLine = new ArrayList<Entry>();
            yValuesPassLine.add(new Entry(1, measurementPoint.getScale()));
            yValuesPassLine.add(new Entry(lineEnd, measurementPoint.getScale()));

            LineDataSet setPassLine = new LineDataSet(yValuesPassLine, null);
            setPassLine.setDrawIcons(false);
            setPassLine.setDrawCircles(false);
            setPassLine.setColor(ContextCompat.getColor(getContext(), R.color.color162_178_189));
            setPassLine.setDrawValues(false);

            ArrayList<Entry> yValuesCaution = new ArrayList<Entry>();
            yValuesCaution.add(new Entry(1, measurementPoint.getOffset()));
            yValuesCaution.add(new Entry(lineEnd, measurementPoint.getOffset()));
            LineDataSet setCaution = new LineDataSet(yValuesCaution, null);
            setCaution.setDrawIcons(false);
            setCaution.setDrawCircles(false);
            setCaution.setColor(ContextCompat.getColor(getContext(), R.color.color162_178_189));
            setCaution.setDrawValues(false);
            // The arguments give 10-pixel dashes, 5-pixel gaps and a phase of 0.
            setCaution.enableDashedLine(10f,5f,0);


            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);
            dataSets.add(setPassLine);
            dataSets.add(setCaution);

            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
        // notifyDataSetChanged makes the chart recompute its ranges from the new data, and
        // invalidate then redraws it.
        chart.notifyDataSetChanged();
        chart.invalidate();

    }

    /* 通信状態応答 */
    private LumiTesterLink.DeviceCallback communicationListener
            = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int reply) {
        }

        @Override
        public void onProgress(int current, int max) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        // A disconnect is forwarded as message 5722948, which handleMessage shows as a dialog
        // using sessionDialogCallback. Every other callback in this listener does nothing.
        @Override
        public void onDisconnected() {
            sendMessage(5722948);
        }

        @Override
        public void onSetupComplete(int i, int i2, int i3, int i4) {

        }

        @Override
        public void onFlagReceived(int i, boolean b) {

        }

        @Override
        public void onFlagValueReceived(int i, boolean b, int i2) {

        }

        @Override
        public void onFlagsReceived(int i, boolean b, int i2, int i3) {

        }

        @Override
        public void onLiveModeChanged(boolean b) {

        }

        @Override
        public void onRangeReceived(int i) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onEnabledChanged(boolean b) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int i) {

        }

        @Override
        public void onStepFailed(int i, int i2) {

        }

        @Override
        public void onStepProgress(int i) {

        }

        @Override
        public void onBatchProgress(int current, int max) {

        }

        @Override
        public void onLampStateChanged(boolean state) {

        }


        @Override
        public void onBatchCount(int i) {

        }

        @Override
        public void onCheckResult(int i, boolean b) {

        }

        @Override
        public void onRangeError(int i, int i2) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onAbort() {

        }
    };

    /**
     * State 2 closes the step view and session without a dialog. States 0 and 3 and every other
     * state show a dialog (each with its own text) that uses sessionDialogCallback, so pressing
     * positive removes this fragment. The header is updated in every case.
     */
    private MeasurementNowView.NowListener measurementSessionCallback = new MeasurementNowView.NowListener() {
        @Override
        public void onStateChanged(int state) {
            switch (state) {
                case 0:
                    showDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), sessionDialogCallback);
                    break;
                case 2:
                    if(pairingTask != null){
                        pairingTask.dismiss();
                        pairingTask = null;
                    }
                    if(measurementSession != null){
                        measurementSession.dispose();
                        measurementSession = null;
                    }
                    break;
                case 3:
                    showDialog("", getContext().getResources().getString(R.string.WD_NOTIFY_04), sessionDialogCallback);
                    break;
                default:
                    showDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), sessionDialogCallback);
                    break;
            }
            ((TabCommonActivity)getActivity()).updateHeader();
        }

        @Override
        public void onRecordReceived(Result result) {
            // The new result is added to a copy; measurementPoint becomes the copy once the result
            // is kept (saved, or measured again, and not moved to the trash).
            Item copyMeasurementPoint;
            // If the point cannot be copied, the record is dropped and no result view opens.
            try {
                copyMeasurementPoint = measurementPoint.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return;
            }
            // The Result is stamped with the logged-in user, the point's title, subtitle, icon,
            // sequence and index, and the measurer's name. It also gets the device serial number,
            // model and versions, the current time twice, the OS release and device name, the
            // device id and the app version. The decimals are set to 1 and the comment starts
            // empty.
            result.setRank(AppPrefs.getInstance().getLoginUserSeq(getContext()));
            result.setName(measurementPoint.getTitle());
            result.setCode(measurementPoint.getSubtitle());
            result.setLabel(measurementPoint.getIconFile());
            result.setWellCount(measurementPoint.getSequence());
            result.setMode(measurementPoint.getIndex());
            // The judgement compares the measured ratio with the point's scale (pass line) and
            // offset (caution). The same two values are copied into the min and max fields.
            result.setDescription(ResultDisplay.judgeResult(result.getRatio(), measurementPoint.getScale(), measurementPoint.getOffset()));
            result.setMinValue(measurementPoint.getScale());
            result.setMaxValue(measurementPoint.getOffset());
            result.setDisplayName(AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), getContext()));
            result.setReference(LumiTesterLink.getInstance().getSerialNumber());
            result.setReferenceRange(DateUtils.formatNow());
            result.setTag(AppUtils.formatVersion(LumiTesterLink.getInstance().getModelCode()));
            result.setSubtitle(AppUtils.formatVersion(LumiTesterLink.getInstance().getSoftwareVersion()));
            result.setRevision(LumiTesterLink.getInstance().getHardwareVersion());
            result.setCategory(DateUtils.formatNow());
            result.setGroup(Build.VERSION.RELEASE);
            result.setRemarks(Build.DEVICE);
            result.setUnitName(AppUtils.getDeviceId());
            result.setUnitSymbol(AppUtils.getAppVersionName(getContext()));
            result.setDecimals(1);
            result.setComment("");
            // Only the copy gains the step. measurementPoint stays as it was until the result
            // view's callbacks adopt the copy.
            copyMeasurementPoint.addStep(result);

            // Saved so that requestConnection can redraw this copy after a download started from
            // the step view opened in onRestart.
            pendingPoint = copyMeasurementPoint;

            measurementTask = new MeasurementResultView(getLifecycleOwner(), getContext(), getActivity(),
                    copyMeasurementPoint, new MeasurementResultView.ResultListener() {

                @Override
                public void onResultSaved() {
                    // The UI update is posted to the current thread's looper rather than run
                    // inside the result view's callback. When flags is nonzero the displayed point
                    // stays as it was, but the header is still refreshed.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if(copyMeasurementPoint.getStep().getFlags() == 0){
                                // The steps below repeat the first branch of showMeasurementPoint,
                                // applied to the copy that now holds the new Result.
                                measurementPoint = copyMeasurementPoint;
                                ((RadioGroup) rootView.findViewById(R.id.radioGroupGroupSelect)).setVisibility(View.VISIBLE);
                                ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsMeasurementData)).setVisibility(View.VISIBLE);
                                ((ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPointDetailsBiko)).setVisibility(View.VISIBLE);
                                Date dateValue = copyMeasurementPoint.getStep().getStartedAt();
                                measurementDateText.setText(DateUtils.formatDate(dateValue));
                                measurerNameText.setText(copyMeasurementPoint.getStep().getDisplayName());
                                rluNumberText.setText(AppUtils.formatFloat(copyMeasurementPoint.getStep().getRatio()));
                                passLineText.setText(String.valueOf((int)copyMeasurementPoint.getScale()));
                                cautionText.setText(String.valueOf((int)copyMeasurementPoint.getOffset()));
                                iconNameText.setText(copyMeasurementPoint.getSubtitle());
                                remarksText.setText(copyMeasurementPoint.getStep().getComment());

                                /* アイコンを読み込みし画面に表示させる */
                                IconResources iconUtil = new IconResources(getContext());
                                PhotoManager imageProcesser = new PhotoManager(getContext(), getActivity());
                                iconImage.setImageBitmap(imageProcesser.circularCrop(iconUtil.loadBitmap(copyMeasurementPoint.getIconFile())));

                                resultIcon.setImageResource(ResultDisplay.getResultIcon(copyMeasurementPoint.getStep().getDescription()));
                                resultText.setText(ResultDisplay.getResultText(copyMeasurementPoint.getStep().getDescription(), getContext()));
                                resultText.setTextColor(ResultDisplay.getResultColor(copyMeasurementPoint.getStep().getDescription(), getContext()));
                                // drawChart reads the current radio selection again, so the chart
                                // keeps the window the user chose.
                                drawChart(copyMeasurementPoint);
                            }
                            ((TabCommonActivity)getActivity()).updateHeader();
                        }
                    });
                }

                @Override
                public void onRestart() {
                    if (copyMeasurementPoint.getStep().getFlags() == 0) {
                        measurementPoint = copyMeasurementPoint;
                    }
                    int userId = AppPrefs.getInstance().getLoginUserSeq(getContext());
                    if(AppPrefs.getInstance().isMeasurementOn(userId, getContext())) {
                        measurementSession = new MeasurementNowView(getLifecycleOwner(), getContext(), getActivity(), measurementSessionCallback);
                    }else {
                        pairingTask = new MeasurementStepView(getLifecycleOwner(), getContext(), getActivity(), new MeasurementStepView.StepListener() {

                            @Override
                            public void onClose() {
                                requestConnection();
                            }

                            @Override
                            public void onStart() {
                                pairingTask.dismiss();
                                pairingTask = null;
                                measurementSession = new MeasurementNowView(getLifecycleOwner(), getContext(), getActivity(), measurementSessionCallback);
                            }
                        });
                    }
                }
            });
            // The session that delivered this record is disposed as soon as the result view is
            // created. A new session comes only from onRestart or from a step view's onStart.
            measurementSession.dispose();

        }
    };

}
