/*
 * Shows and edits three device settings over the shared LumiTesterLink connection: an
 * operation-mode switch, a contrast level and a static-tolerance level, the last two on seek bars.
 * onCreateView connects with communicationListener and gives each widget its own listener.
 * onResume, when a connection exists, calls startRangeSequence and shows the busy indicator. A
 * reply in onFlagsReceived becomes a message for onMessage, which stores the values and posts
 * updateRunnable to set the widgets. Each user change sends its own command: setRangeEnabled for
 * the switch, startRangeSet for contrast and startDataSend for static tolerance.
 */
package jp.co.velrilor.biochemifa.lumitester.View.settings.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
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
 * 表示設定画面
 */
public class DisplaySettingsFragment extends NoButtonCommonFragment {

    /**
     * 機器動作モードスイッチ
     */
    public Switch ecoModeSwitch;
    private TextView ecoModeStatusText;
    /**
     * Seek bar progress is the device level minus one, so progress 0 stands for level 1 in both
     * directions.
     */
    private SeekBar contrastSeekBar;
    private SeekBar electrostaticSeekBar;
    /**
     * 機器動作モード
     */
    private boolean ecoModeEnabled;
    /**
     * コントラスト
     */
    private int contrast;
    /**
     * 静電気耐性
     */
    private int electrostatic;
    /**
     * LumiTesterLink管理Object
     */
    private LumiTesterLink communication = LumiTesterLink.getInstance();
    /**
     * True only while updateRunnable writes the widgets. Only the mode switch listener checks it,
     * because the seek bars send only when a touch gesture ends, which setProgress does not
     * trigger.
     */
    private boolean suppressListener;
    /**
     * Created with the looper of the constructing thread; updateRunnable is posted here so the
     * widget updates run on that thread's message loop.
     */
    private final Handler updateHandler = new Handler();

    private final Runnable updateRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            // setChecked fires ecoModeListener synchronously, so the flag must be set first or the
            // received mode would go back out through setRangeEnabled. setProgress also calls
            // onProgressChanged, which only records the value.
            suppressListener = true;
            ecoModeSwitch.setChecked(ecoModeEnabled);
            contrastSeekBar.setProgress(contrast);
            electrostaticSeekBar.setProgress(electrostatic);
            suppressListener = false;
        }
    };

    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
        // Disconnection becomes message 0: an alert only, with no widget update.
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
        }

        @Override
        public void onFlagsReceived(int op, boolean status1, int status2, int status3) {
            // Device levels are shifted down by one for the seek bars; for example, a contrast of
            // 3 becomes progress 2. An op of 0 counts as success; any other op drops the values
            // and reports message 1.
            Bundle bundle = new Bundle();
            bundle.putBoolean("eco_mode", status1);
            bundle.putInt("contrast", status2 - 1);
            bundle.putInt("electrostatic", status3 - 1);
            if (op == 0){
                sendMessage(2,bundle);
            }else {
                sendEmptyMessage(1);
            }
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
     * After a failure (case 1), the widgets are reset to the last stored values, or to unchecked
     * and progress 0 if none were received.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what){
            case 0:
            // Error
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),false);
            // Confirming either alert calls goBack through dialogCallback.
            showAlertDialog("",getContext().getResources().getString(R.string.WD_COMM_STATE_05),dialogCallback);
            return;
            case 1:
            // 通信失敗
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),false);
            showAlertDialog("",getContext().getResources().getString(R.string.WD_COMM_STATE_03),dialogCallback);
            break;
            case 2:
                showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),false);
                ecoModeEnabled = msg.getData().getBoolean("eco_mode");
                contrast = msg.getData().getInt("contrast");
                electrostatic = msg.getData().getInt("electrostatic");
                break;
            default:
            return;
        }
        updateHandler.post(updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The exchange starts and the indicator shows only when connection info exists; otherwise
        // the widgets keep their defaults.
        if (communication.getConnectionInfo() != null) {
            communication.startRangeSequence();
            showStatus(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_display_button, constraintLayout);
        // Passes communicationListener so that device callbacks reach this fragment.
        communication.connect(getContext(), communicationListener);
        // タイトル
        getActivity().setTitle(R.string.WD_SM_05);
        // 全体レイアウト
        this.openScreen(R.color.colorWhiteTwo);

        /*
          機器動作モードスイッチ
         */
        ecoModeStatusText = v.findViewById(R.id.textViewEcoModeSwitchOnOff);
        ecoModeSwitch = v.findViewById(R.id.switchEcoMode);
        ecoModeSwitch.setOnCheckedChangeListener(ecoModeListener);

        contrastSeekBar = v.findViewById(R.id.seekBarContrast);
        contrastSeekBar.setOnSeekBarChangeListener(contrastListener);

        electrostaticSeekBar = v.findViewById(R.id.seekBarElectrostatic);
        electrostaticSeekBar.setOnSeekBarChangeListener(electrostaticListener);


        return v;
    }
    private void showStatus(Activity activity, String text, boolean visible){
        ((CommonActivity)activity).showProgress(text, visible);

    }


    private CompoundButton.OnCheckedChangeListener ecoModeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            // The on/off label follows every change, including those made by updateRunnable; only
            // the setRangeEnabled command is skipped while suppressed.
            if (isChecked){
                ecoModeStatusText.setText(getResources().getString(R.string.WD_SEL_05));
            }else {
                ecoModeStatusText.setText(getResources().getString(R.string.WD_SEL_06));
            }
            if (suppressListener) {
                return;
            }
            communication.setRangeEnabled(isChecked);
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),true);
        }
    };

    /**
     * progress holds the latest value from onProgressChanged, whether it came from a drag or from
     * updateRunnable's setProgress. The command is sent once, when the touch ends, not on every
     * step.
     */
    private SeekBar.OnSeekBarChangeListener contrastListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 0;
        @Override
        public void onProgressChanged(SeekBar sb, int p, boolean b) {
            progress = p;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte[] op = {0x00};
            // Converts back to the device level: progress 2 is sent as byte 3.
            op[0] = (byte) (progress + 1);
            communication.startRangeSet(op);
            // The indicator stays up until the next reply or disconnection message hides it.
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),true);
        }
    };

    /**
     * Same scheme as contrastListener, but the level goes out through startDataSend.
     */
    private SeekBar.OnSeekBarChangeListener electrostaticListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 0;
        @Override
        public void onProgressChanged(SeekBar sb, int p, boolean b) {
            progress = p;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte[] op = {0x00};
            op[0] = (byte) (progress + 1);
            communication.startDataSend(op);
            showStatus(getActivity(),getResources().getString(R.string.WD_COMM_STATE_02),true);

        }
    };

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
