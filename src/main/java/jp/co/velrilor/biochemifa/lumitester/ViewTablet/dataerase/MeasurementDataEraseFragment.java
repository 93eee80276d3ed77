/*
 * Puts a confirmation step in front of a device operation and reports how that operation ends. The
 * button opens a confirm dialog, and only that dialog's negative callback starts
 * communicator.startCalibrationSequence(), and only for model codes of 289 or more. While the
 * operation runs, a progress indicator is shown. Device events arrive through the listener
 * registered in onCreateView and are turned into messages 0 (disconnected) and 1 (status), which
 * handleMessage switches on. On a disconnect or a non-zero status, handleMessage hides the
 * progress and shows a dialog whose positive button closes this screen.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.dataerase;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * 測定データ消去用
 */
public class MeasurementDataEraseFragment extends CommonFragment implements View.OnClickListener {

    /**
     * Opens the erase confirmation dialog; its click listener is attached in onCreateView.
     */
    protected Button deleteDataButton;

    /**
     * Shared singleton link. This fragment only registers a listener on it, in onCreateView.
     */
    private LumiTesterLink communicator = LumiTesterLink.getInstance();
    /**
     * Only onDisconnected and onStatusChanged forward anything, as message codes that match the
     * cases in handleMessage; every other device event is ignored on this screen.
     */
    private LumiTesterLink.DeviceCallback communicatorListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStepFailed(int step, int errorCode) {

        }

        @Override
        public void onRangeError(int range, int errorCode) {

        }

        @Override
        public void onDisconnected() {
            // Code 0 carries no data; handleMessage treats it as a lost connection.
            sendEmptyMessage(0);
        }

        @Override
        public void onStatusChanged(int newStatus) {
            // The raw status is stored under "data_erase", the same key case 1 of handleMessage
            // reads back.
            Bundle bundle = new Bundle();
            bundle.putInt("data_erase", newStatus);
            sendMessage(1, bundle);
        }

        @Override
        public void onProgress(int step, int totalSteps) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onLampStateChanged(boolean active) {

        }

        @Override
        public void onSetupComplete(int liveMode, int range, int mode, int hardwareVersion) {

        }

        @Override
        public void onFlagReceived(int status, boolean dataSelective) {

        }

        @Override
        public void onFlagValueReceived(int status, boolean flagValue, int option) {

        }

        @Override
        public void onFlagsReceived(int status, boolean dataSelective, int range, int option) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onLiveModeChanged(boolean active) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int mode) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onStepProgress(int step) {
        }

        @Override
        public void onRangeReceived(int newRange) {
        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onBatchCount(int total) {

        }

        @Override
        public void onBatchProgress(int current, int total) {

        }

        @Override
        public void onCheckResult(int errorCode, boolean dataSelective) {

        }
    };

    /**
     * Shared by the disconnect dialog and the failure dialog, so both outcomes leave the screen
     * the same way. The fragment is removed first, then the activity gets message 5722947 and a
     * refresh. onNegative does nothing.
     */
    private MessageDialog.DialogCallback eraseAlertListener = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
            // この画面を閉じて画面を切り替える
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .remove(MeasurementDataEraseFragment.this)
                    .commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).refreshScreen();
        }

        @Override
        public void onNegative() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_measurement_data_erase, container, false);

        // The listener is registered again each time the view is created. Callbacks only reach
        // handleMessage while it is registered.
        communicator.connect(getContext(), communicatorListener);

        deleteDataButton = view.findViewById(R.id.buttonDeleteData);
        deleteDataButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 0 and 1 come from communicatorListener; any other code is ignored.
        switch (msg.what) {
            case 0:
                // 通信異常時
                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                // The empty title and eraseAlertListener mean acknowledging the lost connection
                // also removes this fragment.
                showSimpleDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), eraseAlertListener);
                break;
            case 1:
                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                Bundle data = msg.getData();
                // Status 0 (erased) only hides the progress and shows no dialog; any other status
                // (failed or timed out) shows the failure message, and acknowledging it leaves this screen.
                if (data.getInt("data_erase") == 0) {
                    return;
                }
                showSimpleDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), eraseAlertListener);
                break;
        }
    }

    /**
     * 測定データ消去
     * @param view ボタン
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.buttonDeleteData:

                ConfirmDialog.ConfirmDialogCallback callback = new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                        // For models below 289, nothing is sent and no progress is shown, so
                        // confirming has no visible effect. The progress shown here stays until
                        // case 1 or case 0 of handleMessage hides it.
                        if (communicator.getModelCode() >= 289) {
                            communicator.startCalibrationSequence();
                            ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
                        }
                    }

                    @Override
                    public void onDismiss() {
                    }
                };
                // The callback is built fresh for each click, so each dialog reads the current
                // model code when it is answered.
                showConfirmDialog("", getResources().getString(R.string.WD_CHK_06), callback);
                break;
        }
    }
}
