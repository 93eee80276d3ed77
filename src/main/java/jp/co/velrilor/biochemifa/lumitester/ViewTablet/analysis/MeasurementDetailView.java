/*
 * Shows one Result in an AlertView popup, filled from the record's fields, with the chart and the
 * restart button hidden. The remark field and the trash checkbox start from the record's comment
 * and flags. The save button writes both back into the same Result, stores it through
 * MeasurementController, then starts an upload under the host's progress dialog. When the upload
 * reports back, the popup closes and the close listener is called. The host activity must be a
 * TabCommonActivity, because the save path casts it.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.analysis;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * Popup with one measurement of the analysis list. The remark and the trash flag can be changed;
 * saving stores the row, uploads it and closes the popup.
 */
public class MeasurementDetailView implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private AlertView alertView;
    private EditText remarkEdit;
    private CheckBox trashCheckBox;
    private Result measurement;
    private CloseListener closeListener;

    /**
     * The popup is shown at once. The item is kept and later changed by onClick, so the caller's
     * Result sees the new remark and flag.
     */
    public MeasurementDetailView(View view, Context context, Activity activity, Result item) {
        this.context = context;
        this.activity = activity;
        this.measurement = item;

        alertView = new AlertView(context, activity);
        alertView.show(view, R.layout.layout_measurement_result, context.getResources().getString(R.string.WD_NM_15), 16);
        // The listener field is read at click time, so a listener set after construction through
        // setCloseListener is still called.
        alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        View child = alertView.getChildView();

        ((TextView) child.findViewById(R.id.textViewPointDetailsIconName)).setText(item.getCode());
        ((ImageView) child.findViewById(R.id.imageViewResultIcon)).setImageResource(ResultDisplay.getResultIcon(item.getDescription()));
        // Text, colour and icon all come from the record's description through ResultDisplay.
        TextView resultText = child.findViewById(R.id.textViewResult);
        resultText.setText(ResultDisplay.getResultText(item.getDescription(), context));
        resultText.setTextColor(ResultDisplay.getResultColor(item.getDescription(), context));
        ((TextView) child.findViewById(R.id.textViewRluNumber)).setText(AppUtils.formatFloat(item.getRatio()));
        ((TextView) child.findViewById(R.id.textViewMeasurementDate)).setText(DateUtils.formatDate(item.getStartedAt()));
        ((TextView) child.findViewById(R.id.textViewMeasurerName)).setText(item.getDisplayName());
        ((TextView) child.findViewById(R.id.textViewPassLine)).setText(AppUtils.formatFloat(item.getMinValue()));
        ((TextView) child.findViewById(R.id.textViewCaution)).setText(AppUtils.formatFloat(item.getMaxValue()));
        child.findViewById(R.id.lineChartMeasurementPointDetail).setVisibility(View.GONE);
        child.findViewById(R.id.buttonRestartMeasurement).setVisibility(View.GONE);

        remarkEdit = child.findViewById(R.id.editTextRemarkColumn);
        remarkEdit.setText(item.getComment());
        trashCheckBox = child.findViewById(R.id.checkBoxTrash);
        // The box is ticked only when flags equal exactly 1. Any other value shows unticked, and
        // saving then writes 0.
        trashCheckBox.setChecked(item.getFlags() == 1);
        Button saveButton = child.findViewById(R.id.buttonMeasurementDataSave);
        saveButton.setOnClickListener(this);
    }

    /**
     * May stay null; both close paths check it before calling.
     */
    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Stores the remark and trash flag (1 when checked) and uploads the changed data.
     */
    @Override
    public void onClick(View view) {
        // Changes the Result given to the constructor. It is stored before the upload starts, so
        // the local change stays even if the upload fails.
        measurement.setComment(remarkEdit.getText().toString());
        measurement.setFlags((byte) (trashCheckBox.isChecked() ? 1 : 0));
        ArrayList<Result> items = new ArrayList<>();
        items.add(measurement);
        // storeMeasurements takes a list, so the one record is wrapped in a single-element list.
        new MeasurementController(context, activity).storeMeasurements(items);

        ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        new MeasurePointController(context).startUpload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), false);
                // A failed upload only adds a message dialog; the popup still closes and the
                // listener is still called.
                if (!success) {
                    new MessageDialog("", message, null).show(activity.getFragmentManager(), "dialog");
                }
                alertView.dismiss();
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    /**
     * Called both when the popup's close button is pressed and after a save finishes.
     */
    public interface CloseListener {
        void onClose();
    }
}
