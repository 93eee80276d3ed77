/*
 * Shows a data-erase screen whose button asks for confirmation. On devices whose model code is at
 * least 289, confirming starts the device sequence on the shared LumiTesterLink and shows a
 * progress indicator. The device callback turns status changes and disconnection into messages 1
 * and 0 for handleMessage. handleMessage hides the progress indicator and shows the matching
 * result dialog. Confirming that dialog returns to the previous screen through
 * CommonActivity.goBack.
 */
package jp.co.velrilor.biochemifa.lumitester.View.dataerase;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class DataEraseFragment extends BaseFragment {

    /**
     * Shared link taken from LumiTesterLink.getInstance in the constructor; onCreateView registers
     * commListener with it.
     */
    private LumiTesterLink deviceComm;

    public DataEraseFragment() {
        this.deviceComm = LumiTesterLink.getInstance();
    }

    /**
     * Of all these callbacks, only onStatusChanged and onDisconnected act, and each just hands its
     * event to handleMessage by message code, so the screen work is done there rather than inside
     * the callback.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int status) {
            Bundle args = new Bundle();
            // The status travels under the key "data_erase", which case 1 of handleMessage reads
            // back.
            args.putInt("data_erase", status);
            sendMessage(1, args);
        }
        @Override public void onMeasurement(Result measurementResult) {}
        @Override public void onProgress(int done, int total) {}
        @Override public void onEnabledChanged(boolean enabled) {}
        @Override public void onDone() {}
        @Override public void onStop() {}
        @Override public void onAbort() {}
        @Override public void onTimeout(int moduleId) {}
        @Override public void onStepProgress(int step) {}
        @Override public void onSetupComplete(int classStatus, int realTimeMode, int phase, int advancedMode) {}
        @Override public void onFlagReceived(int flagIndex, boolean value) {}
        @Override public void onFlagValueReceived(int flagIndex, boolean state, int value) {}
        @Override public void onFlagsReceived(int realTime, boolean guide1, int timeoutSec, int memoryRemaining) {}
        @Override public void onLiveModeChanged(boolean active) {}
        @Override public void onMeasurementReceived(Result data) {}
        @Override public void onLampStateChanged(boolean on) {}
        @Override public void onBatchProgress(int done, int total) {}
        @Override public void onCheckResult(int moduleId, boolean passed) {}
        @Override public void onStepFailed(int moduleId, int errorCode) {}
        @Override public void onCompleted() {}
        @Override public void onDisconnected() {
            sendEmptyMessage(0);
        }
        @Override public void onBatchCount(int totalCount) {}
        @Override public void onRangeReceived(int limitValue) {}
        @Override public void onRangeError(int moduleId, int limitValue) {}
    };

    /**
     * Shared by the result dialog and the disconnection dialog; cancelling stays on this screen
     * while confirming leaves it.
     */
    private MessageDialog.MessageDialogListener popupListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onConfirmed() {
            Objects.requireNonNull((CommonActivity) getActivity()).goBack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_measurement_data_erase, contentLayout);
        // The listener is registered each time the view is created, after the layout is inflated.
        deviceComm.connect(getContext(), commListener);
        setButtonText(getString(R.string.WD_BTN_19));
        getActivity().setTitle(R.string.WD_SM_06);
        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);
        return v;
    }

    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();
        showConfirmDialog("", getResources().getString(R.string.WD_CHK_06), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                // For model codes below 289 this branch is skipped, so no sequence starts and no
                // progress is shown. Otherwise the progress shown here stays up until message 1 or
                // 0 reaches handleMessage.
                if (deviceComm.getModelCode() >= 289) {
                    deviceComm.startCalibrationSequence();
                    ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
                }
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes match commListener: 1 carries a device status, 0 means the device disconnected.
        switch (msg.what) {
            case 1:
                ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                int mode = msg.getData().getInt("data_erase");
                // A zero status only hides the progress and shows nothing further; any other
                // value, for example 1, shows the WD_COMM_STATE_03 dialog.
                if (mode != 0) {
                    showMessageDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), popupListener);
                } else {
                    return;
                }
                break;
            case 0:
                ((CommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                // Disconnection also leaves the screen once the user confirms, because
                // popupListener is reused here.
                showMessageDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), popupListener);
                break;
            default:
                break;
        }
    }
}
