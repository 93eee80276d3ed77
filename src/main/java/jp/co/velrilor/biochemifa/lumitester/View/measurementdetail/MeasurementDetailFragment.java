/*
 * Detail screen for a single measurement. onCreateView reads the Result from the arguments, fills
 * the icon and text views from it, and loads the remark and trash checkbox. onClick writes those
 * two edits back into the same Result, stores it, uploads under a progress indicator and returns
 * to the previous screen, on failure only after the error dialog is confirmed.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * 測定データ詳細画面クラス
 * Shows the measurement chosen in the analysis list (argument "measurement_data"). The remark and
 * the trash flag can be changed; saving stores the row, uploads it and goes back.
 */
public class MeasurementDetailFragment extends NoButtonCommonFragment implements View.OnClickListener {

    /**
     * Read in onCreateView; onClick edits this object in place and hands it on.
     */
    private Result measurement;
    private EditText remarkEdit;
    private CheckBox trashCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a root attaches the result layout to the inherited constraintLayout,
        // which is how the lookups on view below reach its children.
        getLayoutInflater().inflate(R.layout.layout_measurement_result, constraintLayout);

        // タイトルの設定
        getActivity().setTitle(R.string.WD_h3_01);
        // 背景色を変更
        openScreen(R.color.colorWhiteTwo);

        // The arguments must hold this key. A missing bundle or a missing value fails at the first
        // getter below.
        measurement = (Result) getArguments().getSerializable("measurement_data");

        ((TextView) view.findViewById(R.id.textViewPointDetailsIconName)).setText(measurement.getCode());
        ((ImageView) view.findViewById(R.id.imageViewResultIcon)).setImageResource(ResultDisplay.getResultIcon(measurement.getDescription()));
        TextView resultText = view.findViewById(R.id.textViewResult);
        // Text, colour and the icon above all come from the same description, so they agree.
        resultText.setText(ResultDisplay.getResultText(measurement.getDescription(), getContext()));
        resultText.setTextColor(ResultDisplay.getResultColor(measurement.getDescription(), getContext()));
        ((TextView) view.findViewById(R.id.textViewRluNumber)).setText(AppUtils.formatFloat(measurement.getRatio()));
        ((TextView) view.findViewById(R.id.textViewMeasurementDate)).setText(DateUtils.formatDate(measurement.getStartedAt()));
        ((TextView) view.findViewById(R.id.textViewMeasurerName)).setText(measurement.getDisplayName());
        ((TextView) view.findViewById(R.id.textViewPassLine)).setText(AppUtils.formatFloat(measurement.getMinValue()));
        ((TextView) view.findViewById(R.id.textViewCaution)).setText(AppUtils.formatFloat(measurement.getMaxValue()));
        // The shared result layout also has a chart and a restart button; neither is used here.
        view.findViewById(R.id.lineChartMeasurementPointDetail).setVisibility(View.GONE);
        view.findViewById(R.id.buttonRestartMeasurement).setVisibility(View.GONE);

        remarkEdit = view.findViewById(R.id.editTextRemarkColumn);
        remarkEdit.setText(measurement.getComment());
        trashCheckBox = view.findViewById(R.id.checkBoxTrash);
        // Checked only when flags is exactly 1. A value of 2 shows unchecked, and saving then
        // writes 0.
        trashCheckBox.setChecked(measurement.getFlags() == 1);
        // Only the save button uses this listener, so onClick does not check the view id.
        view.findViewById(R.id.buttonMeasurementDataSave).setOnClickListener(this);

        return view;
    }

    /**
     * Stores the remark and the trash flag (1 when checked), uploads the changed data and goes
     * back to the analysis list.
     */
    @Override
    public void onClick(View v) {
        measurement.setComment(remarkEdit.getText().toString());
        // Stores 1 when checked and 0 otherwise.
        measurement.setFlags((byte) (trashCheckBox.isChecked() ? 1 : 0));
        // storeMeasurements takes a list, so the single result is wrapped in one.
        ArrayList<Result> items = new ArrayList<>();
        items.add(measurement);
        // Its outcome is not checked, so the upload starts whatever it did.
        new MeasurementController(getContext(), getActivity()).storeMeasurements(items);

        // The host must be a CommonActivity or the cast fails. It is kept final so the upload
        // callback can reach it later.
        final CommonActivity activity = (CommonActivity) getActivity();
        activity.showProgress(getResources().getString(R.string.WD_COMM_STATE_10), true);
        new MeasurePointController(getContext()).startUpload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                // The progress indicator is hidden before either outcome is handled.
                activity.showProgress(activity.getResources().getString(R.string.WD_COMM_STATE_10), false);
                if (!success) {
                    // On failure the message is shown, and going back waits for confirmation.
                    // Cancelling leaves the user on this screen with the edits already stored.
                    showAlertDialog("", message, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {
                            activity.goBack();
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
                    // Without this return, the screen would go back at once beneath the open
                    // dialog.
                    return;
                }
                activity.goBack();
            }
        });
    }
}
