/*
 * Shows one on/off setting of the connected device as a switch and sends the user's changes back,
 * using the shared LumiTesterLink instance. The view connects with communicationCallback when it
 * is created, and onStart calls startLedSequence when connection info exists. Device callbacks
 * become message codes 0, 1 and 2, which handleMessage turns into dialogs or a stored
 * compensationOn value. After that, updateSwitchRunnable redraws the switch through handler.
 * updatingSwitch separates these redraws from user toggles, so only user toggles send a new value
 * to the device.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.temperature;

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
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class TemperatureCompensationFragment extends CommonFragment
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * One shared link object; connect, startLedSequence and startLedTest all go through it.
     */
    private LumiTesterLink communication = LumiTesterLink.getInstance();

    private TextView statusText;
    /**
     * Public, and assigned in onCreateView, so it is null until the view has been created.
     */
    public Switch temperatureSwitch;
    /**
     * True only while updateSwitchRunnable calls setChecked; onCheckedChanged reads it to skip
     * sending.
     */
    private boolean updatingSwitch;
    /**
     * Last value reported by the device for command 0; it starts false and user toggles do not
     * change it.
     */
    private boolean compensationOn;

    /**
     * Casts to TabCommonActivity, so the host must be that activity or a ClassCastException is
     * thrown. In this file, true is passed after a request is sent to the device, and false once a
     * reply or a disconnection is handled.
     */
    private void showMessage(Activity activity, String message, boolean isRightAlign) {
        TabCommonActivity commonActivity = (TabCommonActivity) activity;
        commonActivity.showProgress(message, isRightAlign);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.layout_temperature_compensation, container, false);
        statusText = (TextView) view.findViewById(R.id.textViewTemperatureSwithOnOff);
        temperatureSwitch = (Switch) view.findViewById(R.id.switchTemperatureOnOff);
        temperatureSwitch.setOnCheckedChangeListener(this);
        // Registers communicationCallback; device replies arrive there and are passed on as
        // message codes.
        communication.connect(getContext(), communicationCallback);
        return view;
    }

    /**
     * Codes come from communicationCallback: 0 on disconnection, 1 for a flag reply with a nonzero
     * command, and 2 for command 0, with the status in the bundle.
     */
    @Override
    public void handleMessage(Message msg) {
        String message;
        switch (msg.what) {
            // Returns instead of breaking, so the switch is not redrawn after a disconnection;
            // what happens next is left to alertCallback.
            case 0: // disconnected
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                message = getContext().getResources().getString(R.string.WD_COMM_STATE_05);
                showSimpleDialog("", message, alertCallback);
                return;
            // Breaks, so the switch is redrawn from the unchanged compensationOn, which puts back
            // its earlier state after a user toggle.
            case 1:
                message = getContext().getResources().getString(R.string.WD_COMM_STATE_03);
                showSimpleDialog("", message, alertCallback);
                break;
            case 2: // setting result
                Bundle data = msg.getData();
                // Stored before the post, so the runnable reads the new value.
                compensationOn = data.getBoolean("setting_result");
                break;
            default:
                // Unknown codes change nothing.
                return;
        }

        // Posted rather than run directly, so the switch and progress updates run on the looper
        // thread of handler.
        handler.post(updateSwitchRunnable);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Without connection info, no request is sent and no progress is shown.
        if (communication.getConnectionInfo() != null) {
            communication.startLedSequence();
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }
    // region callback

    private MessageDialog.DialogCallback alertCallback = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {}

        @Override
        public void onNegative() {
            // Removes this fragment, then sends the host activity a fixed message code and
            // refreshes its screen; requireNonNull throws if the fragment manager or the activity
            // is gone.
            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(TemperatureCompensationFragment.this).commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).refreshScreen();
        }
    };

    /**
     * Only onDisconnected and onFlagReceived act; every other callback is empty.
     */
    private LumiTesterLink.DeviceCallback communicationCallback = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            sendEmptyMessage(0);
        }

        @Override
        public void onStatusChanged(int code) {}

        @Override
        public void onProgress(int current, int total) {}

        @Override
        public void onSetupComplete(int lat, int lon, int clock, int temperature) {}

        @Override
        public void onFlagReceived(int command, boolean status) {
            Bundle data = new Bundle();
            data.putBoolean("setting_result", status);

            // Command 0 carries the setting in the bundle; any other command becomes code 1 and
            // its status is dropped.
            if (command == 0) {
                sendMessage(2, data);
            } else {
                sendEmptyMessage(1);
            }
        }

        @Override
        public void onFlagValueReceived(int command, boolean success, int value) {}

        @Override
        public void onFlagsReceived(int command, boolean success, int index, int total) {}

        @Override
        public void onBatchCount(int count) {}

        @Override
        public void onBatchProgress(int stage, int code) {}

        @Override
        public void onCheckResult(int code, boolean success) {}

        @Override
        public void onRangeReceived(int value) {}

        @Override
        public void onRangeError(int errorCode, int value) {}

        @Override
        public void onStepProgress(int percent) {}

        @Override
        public void onStepFailed(int errorCode, int step) {}

        @Override
        public void onDone() {}

        @Override
        public void onLampStateChanged(boolean enabled) {}

        @Override
        public void onAbort() {}

        @Override
        public void onMeasurementReceived(Result result) {}

        @Override
        public void onLiveModeChanged(boolean on) {}

        @Override
        public void onTimeout(int value) {}

        @Override
        public void onCompleted() {}

        @Override
        public void onStop() {}

        @Override
        public void onMeasurement(Result result) {}

        @Override
        public void onEnabledChanged(boolean state) {}
    };

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private final Handler handler = new Handler();

    // updatingSwitch keeps onCheckedChanged from sending the value back to the device
    private final Runnable updateSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // setChecked calls onCheckedChanged at once when the state changes, so the flag must
            // be set before it and cleared after it; if the state is unchanged, no callback runs.
            updatingSwitch = true;
            if (TemperatureCompensationFragment.this.compensationOn) {
                temperatureSwitch.setChecked(true);
            } else {
                temperatureSwitch.setChecked(false);
            }
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
            updatingSwitch = false;
        }
    };
    // endregion

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The label follows every change, redraws included; only user toggles pass the check below
        // and reach the device.
        if (buttonView.getId() == R.id.switchTemperatureOnOff) {
            if (isChecked) {
                statusText.setText(getResources().getString(R.string.WD_SEL_05));
            } else {
                statusText.setText(getResources().getString(R.string.WD_SEL_06));
            }
            if (!updatingSwitch) {
                // Sends the new state and shows progress; the redraw that follows the reply passes
                // false to showMessage.
                communication.startLedTest(isChecked);
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
            }
        }
    }
}
