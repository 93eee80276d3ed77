/*
 * Shows a switch that mirrors a boolean value the device reports and lets the user change it. When
 * the link has connection info, onStart calls startLedSequence and shows a spinner. Device replies
 * reach deviceListener, which posts numbered messages; onMessage stores the reported value in
 * compensationOn and posts syncSwitchTask, which sets the switch and hides the spinner. A user
 * toggle goes to the device through startLedTest, while updatingSwitch keeps the task's own
 * setChecked calls from being sent back. Disconnection and error replies show alerts, and
 * confirming one goes back.
 */
package jp.co.velrilor.biochemifa.lumitester.View.tempcompensation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class TemperatureFragment extends NoButtonCommonFragment implements CompoundButton.OnCheckedChangeListener {

    //=========================================================================//
    // 画面構成要素
    //=========================================================================//
    private TextView statusText;
    /**
     * Set in onCreateView; syncSwitchTask dereferences it, so the task must not run before then.
     */
    public Switch temperatureSwitch;

    //=========================================================================//
    // デバイス通信変数
    //=========================================================================//
    private LumiTesterLink deviceLink = LumiTesterLink.getInstance();

    //=========================================================================//
    // UI制御変数
    //=========================================================================//
    private boolean compensationOn;
    /**
     * setChecked calls the listener at once when the state changes. While this flag is true,
     * onCheckedChanged only updates the label and sends nothing to the device.
     */
    private boolean updatingSwitch;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the task runs after onMessage returns.
     */
    private final Handler syncHandler = new Handler();
    private final Runnable syncSwitchTask = new Runnable() {
        @Override
        public void run() {
            updatingSwitch = true;
            // compensationOn holds the last value reported with status 0, so an error reply
            // re-applies it. Example: the switch was off, the user turns it on, and
            // startLedTest(true) is sent. If the device replies with a nonzero status, message 1
            // posts this task, which sets the switch back off without sending again.
            if (compensationOn){
                temperatureSwitch.setChecked(true);
            } else {
                temperatureSwitch.setChecked(false);
            }
            // Hides the spinner shown by onStart or onCheckedChanged.
            showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
            updatingSwitch = false;
        }
    };

    //=========================================================================//
    // デバイス通信コールバック
    //=========================================================================//
    private LumiTesterLink.DeviceCallback deviceListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            sendEmptyMessage(0);
        }

        @Override
        public void onStatusChanged(int result) {
        }

        @Override
        public void onProgress(int status, int countDown) {
        }

        @Override
        public void onSetupComplete(int value1, int value2, int value3, int value4) {
        }

        @Override
        public void onFlagReceived(int status, boolean enabled) {
            Bundle data = new Bundle();
            data.putBoolean("setting_result", enabled);
            // Status 0 passes the value on as message 2; any other status drops the value and
            // posts message 1.
            if (status == 0) {
                sendMessage(2, data);
            } else {
                sendEmptyMessage(1);
            }
        }

        @Override
        public void onFlagValueReceived(int target, boolean operation, int mode) {
        }

        @Override
        public void onFlagsReceived(int target, boolean tag, int alphabet, int number) {
        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onLiveModeChanged(boolean success) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onTimeout(int percent) {
        }

        @Override
        public void onRangeError(int expected, int measured) {
        }

        @Override
        public void onCheckResult(int target, boolean enabled) {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onEnabledChanged(boolean required) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onBatchCount(int level) {
        }

        @Override
        public void onBatchProgress(int status, int count) {
        }

        @Override
        public void onLampStateChanged(boolean error) {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onStepProgress(int progress) {
        }

        @Override
        public void onStepFailed(int date, int time) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onRangeReceived(int centiCel) {
        }
    };

    //=========================================================================//
    // ダイアログコールバック
    //=========================================================================//
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onConfirmed() {
            // Both alerts share this listener, so confirming either one goes back.
            Objects.requireNonNull((CommonActivity)getActivity()).goBack();
        }
    };

    /**
     * The local copies only pass the arguments on; the cast to CommonActivity is what reaches
     * showProgress for every spinner change here.
     */
    private void showStatus(Activity p, String message, boolean progress) {
        final Activity activity = p;
        final String status = message;
        final boolean spinner = progress;
        ((CommonActivity)activity).showProgress(status, spinner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_temperature_compensation, constraintLayout);
        // タイトル設定
        getActivity().setTitle(R.string.WD_SM_03);
        // 画面の色変更
        openScreen(R.color.colorWhiteTwo);
        // ビュー取得
        statusText = (TextView) view.findViewById(R.id.textViewTemperatureSwith);
        temperatureSwitch = (Switch) view.findViewById(R.id.switchTemperature);
        temperatureSwitch.setOnCheckedChangeListener(this);
        // デバイス通信 - 設定取得
        deviceLink.connect(getContext(), deviceListener);
        return view;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), dialogListener);
                // Returns before the shared post below, so after a disconnection the switch stays
                // as it is.
                return;
            case 1:
                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), dialogListener);
                // Falls through to the post below, which restores the switch to compensationOn and
                // hides the spinner.
                break;
            case 2:
                compensationOn = msg.getData().getBoolean("setting_result");
                break;
            default:
                return;
        }
        syncHandler.post(syncSwitchTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // デバイス通信 - バックグランドステータス表示
        if (deviceLink.getConnectionInfo() != null) {
            deviceLink.startLedSequence();
            showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switchTemperature) {
            if (isChecked) {
                // The label follows every change, including those made by syncSwitchTask.
                statusText.setText(getResources().getString(R.string.WD_SEL_05));
            } else {
                statusText.setText(getResources().getString(R.string.WD_SEL_06));
            }
            // Only user changes reach the device; the spinner then stays until message 0, 1 or 2
            // hides it.
            if (!updatingSwitch) {
                deviceLink.startLedTest(isChecked);
                showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
            }
        }
    }
}
