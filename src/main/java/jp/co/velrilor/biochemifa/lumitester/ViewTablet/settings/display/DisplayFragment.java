/*
 * Shows and edits three device display settings: an eco-mode switch, plus seek bars for contrast
 * and electrostatic level. onCreateView connects commListener to the shared LumiTesterLink and
 * attaches one listener per widget. onResume calls startRangeSequence when a connection exists and
 * shows the progress indicator. Received values arrive through onFlagsReceived, shifted down by
 * one into seek-bar positions. handleMessage stores them and posts updateViewsRunnable, and
 * updatingFromCode stops the switch from echoing them back. Seek-bar values are sent only when a
 * drag ends, shifted up by one.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.display;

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

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class DisplayFragment extends CommonFragment {

    private LumiTesterLink communicator = LumiTesterLink.getInstance();
    private final Handler uiHandler = new Handler();
    /**
     * True only during updateViewsRunnable; the eco switch listener checks it, while the seek bars
     * do not need it because they send only on touch release.
     */
    private boolean updatingFromCode;
    private boolean ecoMode;

    public Switch ecoSwitch;
    private TextView ecoStatusText;
    private SeekBar contrastSeekBar;
    private SeekBar electrostaticSeekBar;
    /**
     * Seek-bar positions, one below the device values; for example, a device contrast of 5 is
     * stored as 4.
     */
    private int contrast;
    private int electrostatic;

    /**
     * Unlike the date screen's runnable, this one does not hide the progress indicator;
     * handleMessage does that before posting it.
     */
    private final Runnable updateViewsRunnable = new Runnable() {
        @Override
        @SuppressLint("NewApi")
        public void run() {
            updatingFromCode = true;

            // setChecked and setProgress can call their listeners synchronously, so
            // updatingFromCode must stay true until all three widgets are updated.
            ecoSwitch.setChecked(ecoMode);
            contrastSeekBar.setProgress(contrast);
            electrostaticSeekBar.setProgress(electrostatic);
            updatingFromCode = false;
        }
    };

    private CompoundButton.OnCheckedChangeListener ecoModeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The label is updated before the guard, so it also follows values received from the
            // device.
            if (isChecked) {
                ecoStatusText.setText(getResources().getString(R.string.WD_SEL_05));
            } else {
                ecoStatusText.setText(getResources().getString(R.string.WD_SEL_06));
            }

            if (updatingFromCode) {
                return;
            }

            communicator.setRangeEnabled(isChecked);
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    };

    /**
     * Keeps the bar's latest position, including positions set by updateViewsRunnable, and sends
     * it only when the user lifts their finger, so dragging sends one command per gesture.
     */
    private SeekBar.OnSeekBarChangeListener contrastListener = new SeekBar.OnSeekBarChangeListener() {

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            progress = progressValue;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte[] b = new byte[1];
            // Adds one to turn the bar position back into the device value, undoing the minus one
            // in onFlagsReceived; for example, position 4 is sent as 5. The byte cast keeps only
            // the low 8 bits.
            b[0] = (byte)(progress + 1);
            communicator.startRangeSet(b);
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    };

    /**
     * Same pattern as contrastListener, but sends through startDataSend.
     */
    private SeekBar.OnSeekBarChangeListener electrostaticListener = new SeekBar.OnSeekBarChangeListener() {

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            progress = progressValue;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte[] b = new byte[1];
            b[0] = (byte)(progress + 1);
            communicator.startDataSend(b);
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    };

    /**
     * 通信で生成されたイベントをUIスレッドに渡すコールバック
     *
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {

        /**
         * 切断時、UIスレッドでエラー表示を行う
         *
         */
        @Override
        public void onDisconnected() {
            // Code 0 makes handleMessage hide the progress indicator and show the disconnection
            // dialog, which closes this screen when confirmed.
            sendEmptyMessage(0);
        }

        @Override
        public void onFlagReceived(int flagType, boolean enabled) {
        }

        /**
         * 受信した表示設定をUIスレッドへ渡す
         *
         * @param flagType 取得結果。0 以外はエラー。
         * @param ecoMode Eco Mode、
         * @param contrast contrast。
         * @param electrostatic Electrostatic。
         */
        @Override
        public void onFlagsReceived(int flagType, boolean ecoMode, int contrast, int electrostatic) {
            Bundle b = new Bundle();
            b.putBoolean("eco_mode", ecoMode);
            // Subtracting one turns device values into zero-based seek-bar positions; a device
            // value of 1 becomes position 0.
            b.putInt("contrast", contrast - 1);
            b.putInt("electrostatic", electrostatic - 1);
            if (flagType == 0) {
                sendMessage(2, b);
            } else {
                sendEmptyMessage(1);
            }
        }

        @Override
        public void onRangeReceived(int i) {}
        @Override
        public void onFlagValueReceived(int status, boolean flag, int value) { }
        @Override
        public void onCheckResult(int status, boolean success) { }
        @Override
        public void onSetupComplete(int flagType, int turboMode, int branding, int soundLevel) { }
        @Override
        public void onMeasurementReceived(Result r) { }
        @Override
        public void onProgress(int percent, int command) { }
        @Override
        public void onStepProgress(int currentStep) { }
        @Override
        public void onStepFailed(int command, int currentStep) { }
        @Override
        public void onAbort() { }
        @Override
        public void onDone() { }
        @Override
        public void onBatchProgress(int currentIndex, int totalCount) { }
        @Override
        public void onBatchCount(int totalCount) { }
        @Override
        public void onTimeout(int command) { }
        @Override
        public void onStop() { }
        @Override
        public void onStatusChanged(int newStatus) { }
        @Override
        public void onLiveModeChanged(boolean isLiveMode) { }
        @Override
        public void onLampStateChanged(boolean b) { }
        @Override
        public void onMeasurement(Result r) { }
        @Override
        public void onRangeError(int a, int b) {}
        @Override
        public void onEnabledChanged(boolean b) { }

        @Override
        public void onCompleted() {}
    };

    /**
     * Shared by the disconnection and read-error dialogs; confirming removes this fragment, then
     * notifies the activity and refreshes it.
     */
    private MessageDialog.DialogCallback dialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onNegative() {

        }

        @Override
        public void onPositive() {
            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(DisplayFragment.this).commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).refreshScreen();
        }
    };

    public DisplayFragment() {
        super();
    }

    private void showMessage(Activity a, String msg, boolean visible) {
        TabCommonActivity act = (TabCommonActivity)a;
        act.showProgress(msg, visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The callback is connected before the views and listeners are set up below.
        View v = inflater.inflate(R.layout.layout_display_button, container, false);
        communicator.connect(getContext(), commListener);
        ecoStatusText = v.findViewById(R.id.textViewEcoModeSwitchOnOff);
        ecoSwitch = v.findViewById(R.id.switchEcoModeOnOff);
        ecoSwitch.setOnCheckedChangeListener(ecoModeListener);
        contrastSeekBar = v.findViewById(R.id.seekBarContrast);
        contrastSeekBar.setOnSeekBarChangeListener(contrastListener);
        electrostaticSeekBar = v.findViewById(R.id.seekBarElectrostatic);
        electrostaticSeekBar.setOnSeekBarChangeListener(electrostaticListener);
        return v;
    }

    /**
     * 受信結果を画面項目に反映させる
     * 0 切断エラーを表示する
     * 1 取得エラーを表示する
     * 2 取得した設定値を反映させる
     *
     * @param msg データを渡す時にはMessageにバンドルさせる
     */
    @Override
    public void handleMessage(Message msg) {
        // Every handled code hides the progress indicator first; unknown codes return without
        // changes.
        switch (msg.what) {
            case 0:
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                showSimpleDialog("",
                        getContext().getResources().getString(R.string.WD_COMM_STATE_05),
                        dialogListener);
                // Disconnection skips the view update, so the widgets keep whatever they last
                // showed.
                return;
            case 1:
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                showSimpleDialog("",
                        getContext().getResources().getString(R.string.WD_COMM_STATE_03),
                        dialogListener);
                // Falls through to post the runnable, which reapplies the previously stored
                // values, or the field defaults if nothing was received yet.
                break;
            case 2:
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                ecoMode = msg.getData().getBoolean("eco_mode");
                contrast = msg.getData().getInt("contrast");
                electrostatic = msg.getData().getInt("electrostatic");
                break;
            default:
                return;
        }
        uiHandler.post(updateViewsRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the current settings only while connection info exists; the reply reaches the
        // screen through onFlagsReceived and handleMessage.
        if (communicator.getConnectionInfo() != null) {
            communicator.startRangeSequence();
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }
}
