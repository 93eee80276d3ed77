/*
 * Shows and edits two device settings over the shared LumiTesterLink connection: whether the
 * measurement date is displayed, and which of three date formats is used. onCreateView binds the
 * switch and the three radio buttons to this fragment's onCheckedChanged and connects with
 * communicationListener. onResume, when a connection exists, calls startLampSequence and shows the
 * busy indicator. Device replies reach communicationListener, become messages for onMessage, and
 * are applied to the widgets by updateRunnable through updateHandler. User changes go the other
 * way through onCheckedChanged, and the shared suppressListener flag keeps updateRunnable's own
 * widget changes from being sent back to the device.
 */
package jp.co.velrilor.biochemifa.lumitester.View.settings.datetime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * 日時・表示形式設定画面
 */
public class DateTimeFormatFragment extends NoButtonCommonFragment  implements CompoundButton.OnCheckedChangeListener{

    /**
     * 計測日時表示ON/OFFテキスト
     */
    private TextView measurementStatusText;
    /**
     * 計測日時スイッチ
     */
     public Switch measurementDateSwitch;
    /**
     * 計測日時表示形式1ボタン
     */
     public RadioButton dateFormat1Button;
    /**
     * 計測日時表示形式2ボタン
     */
     public RadioButton dateFormat2Button;
    /**
     * 計測日時表示形式3ボタン
     */
     public RadioButton dateFormat3Button;
    /**
     * LumiTesterLink管理Object
     */
    private LumiTesterLink communication = LumiTesterLink.getInstance();
    /**
     * The Handler takes the looper of the thread that constructs the fragment, so posting
     * updateRunnable here queues the widget changes onto that thread's message loop.
     */
    private final Handler updateHandler = new Handler();
    /**
     * Last values from a successful read (onMessage case 2). updateRunnable re-applies them every
     * time it runs, so after a failure (case 1) the widgets fall back to these values, or to false
     * and 0 if nothing was ever received.
     */
    private boolean dateDisplay;
    private int dateFormat;
    /**
     * True only while updateRunnable sets the widgets, so onCheckedChanged still updates the
     * on/off label but sends no command for those changes.
     */
    private boolean suppressListener;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Set before the setChecked calls because CompoundButton fires onCheckedChanged
            // synchronously. Without it, each value read from the device would be written straight
            // back to it.
            suppressListener = true;
            measurementDateSwitch.setChecked(dateDisplay);
            applyDateFormat(dateFormat);
            // Hides the busy indicator shown by onResume or onCheckedChanged once the widgets
            // reflect the device.
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),false);
            suppressListener = false;
        }
    };

    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // Disconnection becomes message 0, which onMessage handles with an alert and no widget
            // update.
            sendEmptyMessage(0);
        }

        @Override
        public void onRangeReceived(int op) {
        }

        @Override
        public void onProgress(int op, int value) {
        }

        @Override
        public void onSetupComplete(int op, int value1, int value2, int value3) {
        }

        @Override
        public void onFlagReceived(int op, boolean enabled) {
        }

        @Override
        public void onFlagValueReceived(int op, boolean dateDisplay, int dateFormat) {
            // The keys match those read in onMessage case 2. An op of 0 is treated as a successful
            // read; any other op discards the values and reports message 1, the
            // communication-failure alert.
            Bundle bundle = new Bundle();
            bundle.putBoolean("date_display", dateDisplay);
            bundle.putInt("date_format", dateFormat);
            if (op == 0){
                sendMessage(2,bundle);
            }else {
                sendEmptyMessage(1);
            }
        }

        @Override
        public void onFlagsReceived(int op, boolean status1, int status2, int status3) {

        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onLampStateChanged(boolean state) {
        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStatusChanged(int op) {
        }

        @Override
        public void onRangeError(int op, int value) {
        }

        @Override
        public void onCheckResult(int op, boolean enabled) {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onLiveModeChanged(boolean mode) {
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onStepProgress(int op) {
        }

        @Override
        public void onStepFailed(int op, int value) {
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int op) {
        }

        @Override
        public void onBatchProgress(int op, int value) {
        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onBatchCount(int op) {
        }
    };

    /**
     * Cases 1 and 2 go on to post updateRunnable, while case 0 and unknown codes return first.
     * Case 1 does not hide the indicator itself; the posted runnable does that while restoring the
     * last known values.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what){
            case 0:
                // Error
                showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),false);
                // Confirming this alert leaves the screen through dialogCallback.
                showAlertDialog("",getContext().getResources().getString(R.string.WD_COMM_STATE_05),dialogCallback);
                return;
            case 1:
                // 通信失敗
                showAlertDialog("",getContext().getResources().getString(R.string.WD_COMM_STATE_03),dialogCallback);
                break;
            case 2:
                dateDisplay = msg.getData().getBoolean("date_display");
                dateFormat = msg.getData().getInt("date_format");
                break;
            default:
                return;
        }
        updateHandler.post(updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The device exchange is started and the indicator shown only when connection info exists;
        // otherwise the widgets keep their layout defaults.
        if (communication.getConnectionInfo() != null) {
            communication.startLampSequence();
            showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The settings layout is attached to the base class's constraintLayout before the widgets
        // are looked up.
        getLayoutInflater().inflate(R.layout.layout_date_time_format, constraintLayout);

        getActivity().setTitle(R.string.WD_SM_02);
        this.openScreen(R.color.colorWhiteTwo);

        measurementStatusText = v.findViewById(R.id.textViewMeasurementSwitchOnOff);

        measurementDateSwitch = v.findViewById(R.id.switchMeasurementDateOnOff);

        dateFormat1Button = v.findViewById(R.id.radioButtonDateFormat1);
        dateFormat2Button = v.findViewById(R.id.radioButtonDateFormat2);
        dateFormat3Button = v.findViewById(R.id.radioButtonDateFormat3);

        // 計測日時スイッチ押下時
        measurementDateSwitch.setOnCheckedChangeListener(this);
        // 計測日時表示形式RadioButtonが押下時
        dateFormat1Button.setOnCheckedChangeListener(this);
        dateFormat2Button.setOnCheckedChangeListener(this);
        dateFormat3Button.setOnCheckedChangeListener(this);


        // Passes communicationListener so that device callbacks reach this fragment.
        communication.connect(getContext(), communicationListener);
        return v;
    }
    private void showStatus(Activity activity, String text, boolean visible){
        ((CommonActivity)activity).showProgress(text, visible);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

        // One listener serves all four widgets, which are told apart by view id.
        switch(buttonView.getId()){
        // The on/off label is updated even while suppressed, so it follows both user taps and
        // values applied by updateRunnable; only the startLampTest command is skipped.
        case R.id.switchMeasurementDateOnOff:
            if (isChecked){
                measurementStatusText.setText(getResources().getString(R.string.WD_SEL_05));
            }else {
            measurementStatusText.setText(getResources().getString(R.string.WD_SEL_06));
            }
            if (suppressListener) {
                    return;
                }
        communication.startLampTest(isChecked);
        break;
        // Each radio button acts only when it becomes checked; the unchecking of the previous
        // choice returns without sending anything. The byte sent reverses applyDateFormat's
        // mapping: button 1 sends 0x01, button 2 sends 0x03 and button 3 sends 0x02.
        case R.id.radioButtonDateFormat1:
            if (isChecked) {
                    if (suppressListener) {
                        return;
                    }
                communication.startCalibration(new byte[]{0x01});
            }else {
                return;
            }
            break;
        case R.id.radioButtonDateFormat2:
                if (isChecked) {
                    if (suppressListener) {
                        return;
                    }
                communication.startCalibration(new byte[]{0x03});
            }else {
                    return;
                }
            break;
        case R.id.radioButtonDateFormat3:
                if (isChecked) {
                if (suppressListener) {
                        return;
                    }
                communication.startCalibration(new byte[]{0x02});
            }else {
                    return;
                }
            break;
        default:
            return;
    }
        // Reached only after a command was sent. The indicator stays up until updateRunnable or a
        // disconnection message hides it.
        showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),true);
    }
    /**
     * Example: a device value of 3 checks the second button, the same button that sends 0x03 in
     * onCheckedChanged. Each button is set explicitly, and any value other than 1, 2 or 3 leaves
     * all three unchanged.
     */
    private void applyDateFormat(int f) {
        // 形式値2は3番目のボタン、形式値3は2番目のボタンに対応
        switch (f) {
            case 1:
            dateFormat1Button.setChecked(true);
            dateFormat2Button.setChecked(false);
            dateFormat3Button.setChecked(false);
            break;
            case 2:
            dateFormat1Button.setChecked(false);
            dateFormat2Button.setChecked(false);
            dateFormat3Button.setChecked(true);
            break;
            case 3:
            dateFormat1Button.setChecked(false);
            dateFormat2Button.setChecked(true);
            dateFormat3Button.setChecked(false);
            break;
        }
    }
    private MessageDialog.MessageDialogListener dialogCallback = new MessageDialog.MessageDialogListener() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onConfirmed() {
            // requireNonNull throws if the fragment is no longer attached to an activity when the
            // alert is confirmed.
            Objects.requireNonNull((CommonActivity)getActivity()).goBack();
        }
    };

}
