/*
 * Shows and edits the device's date display setting: one switch turns the date on or off, and
 * three radio buttons pick its format. onCreateView makes this fragment the listener for all four
 * widgets and connects commListener to the shared LumiTesterLink. onResume then calls
 * startLampSequence when a connection exists and shows the progress indicator. Replies come in
 * through commListener as message codes 0 to 2, and handleMessage stores the values and posts
 * updateViewsRunnable to apply them. User changes go back out through onCheckedChanged, and
 * updatingFromCode stops the runnable's own widget changes from being sent back.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.datetime;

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

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class DateTimeFormatFragment extends CommonFragment
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Shared link obtained once per fragment; every device request and the callback registration
     * in onCreateView go through it.
     */
    private LumiTesterLink communicator = LumiTesterLink.getInstance();
    private final Handler uiHandler = new Handler();
    /**
     * Set only while updateViewsRunnable is running, so onCheckedChanged can tell programmatic
     * widget changes from user taps.
     */
    private boolean updatingFromCode;

    /**
     * Last values received in handleMessage code 2, kept here until updateViewsRunnable copies
     * them onto the widgets.
     */
    private boolean dateDisplay;
    private int dateFormat;

    public Switch dateSwitch;
    public RadioButton dateFormat1Button;
    public RadioButton dateFormat2Button;
    public RadioButton dateFormat3Button;
    private TextView statusText;

    /**
     * Applies the stored values to the widgets, then hides the progress indicator; handleMessage
     * posts it after a read error as well as after a successful read.
     */
    private final Runnable updateViewsRunnable = new Runnable() {
        @Override
        public void run() {
            // Raised before setChecked because each setChecked can fire onCheckedChanged
            // synchronously, which would otherwise send the same value straight back to the
            // device.
            updatingFromCode = true;
            dateSwitch.setChecked(dateDisplay);
            setDateFormatChecked(dateFormat);
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
            updatingFromCode = false;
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
            // Code 0 makes handleMessage hide the progress indicator and open the disconnection
            // dialog.
            sendEmptyMessage(0);
        }

        @Override
        public void onFlagReceived(int flagType, boolean enabled) {
        }

        /**
         * 受信した日付表示設定をUIスレッドへ渡す
         *
         * @param flagType 取得結果。0 以外はエラー。
         * @param dateDisplay 日付表示、
         * @param dateFormat 日付表示フォーマット。
         */
        @Override
        public void onFlagValueReceived(int flagType,boolean dateDisplay,int dateFormat) {
            // The bundle is filled even on failure, but only the success path (code 2) sends it;
            // code 1 carries no data.
            Bundle b = new Bundle();
            b.putBoolean("date_display", dateDisplay);
            b.putInt("date_format",dateFormat);
            if (flagType == 0) {
                sendMessage(2, b);
            } else {
                sendEmptyMessage(1);
            }
        }

        @Override
        public void onRangeReceived(int i) {}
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
        public void onFlagsReceived(int flagType, boolean turboModeEnabled, int autoPrintMode, int brightness) {}

        @Override
        public void onEnabledChanged(boolean b) { }

        @Override
        public void onCompleted() {}
    };

    /**
     * Both error dialogs use this callback; confirming closes this screen.
     */
    private MessageDialog.DialogCallback dialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onNegative() {

        }

        @Override
        public void onPositive() {
            // Removes this fragment first, then notifies the hosting TabCommonActivity and has it
            // refresh its screen.
            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(DateTimeFormatFragment.this).commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).refreshScreen();
        }
    };

    public DateTimeFormatFragment() {
        super();
    }

    private void showMessage(Activity a, String msg, boolean visible) {
        TabCommonActivity act = (TabCommonActivity) a;
        act.showProgress(msg, visible);
    }

    /**
     * Selects the radio button matching a device format value, and values outside 1 to 3 leave the
     * buttons unchanged. Values 2 and 3 are crossed: value 2 checks dateFormat3Button and value 3
     * checks dateFormat2Button. This matches the bytes onCheckedChanged sends, so a format read
     * and written back selects the same button.
     */
    private void setDateFormatChecked(int option) {
        switch (option) {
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
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be looked up before the listeners are attached below, and the listeners
        // before connecting, so replies find the widgets ready.
        View v = inflater.inflate(R.layout.layout_date_time_format, container, false);
        statusText = v.findViewById(R.id.textViewMeasurementSwitchOnOff);
        dateSwitch = v.findViewById(R.id.switchMeasurementDateOnOff);
        dateFormat1Button = v.findViewById(R.id.radioButtonDateFormat1);
        dateFormat2Button = v.findViewById(R.id.radioButtonDateFormat2);
        dateFormat3Button = v.findViewById(R.id.radioButtonDateFormat3);
        dateSwitch.setOnCheckedChangeListener(this);
        dateFormat1Button.setOnCheckedChangeListener(this);
        dateFormat2Button.setOnCheckedChangeListener(this);
        dateFormat3Button.setOnCheckedChangeListener(this);

        communicator.connect(getContext(), commListener);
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
        // Codes match what commListener queues; any other code is ignored without touching the
        // views.
        switch (msg.what) {
            // Disconnection returns early: no values are applied, and the dialog's positive button
            // closes the fragment.
            case 0:
                showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), false);
                showSimpleDialog("",
                        getContext().getResources().getString(R.string.WD_COMM_STATE_05),
                        dialogListener);
                return;
            // Shows the read-error dialog but still falls through to post the runnable, which
            // reapplies the previously stored values and hides the progress indicator.
            case 1:
                showSimpleDialog("",
                        getContext().getResources().getString(R.string.WD_COMM_STATE_03),
                        dialogListener);
                break;
            case 2:
                dateDisplay = msg.getData().getBoolean("date_display");
                dateFormat = msg.getData().getInt("date_format");
                break;
            default:
                return;
        }
        uiHandler.post(updateViewsRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sequence is started only when connection info exists; otherwise nothing is requested
        // and no progress indicator is shown.
        if (communicator.getConnectionInfo() != null) {
            communicator.startLampSequence();
            showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }

    /**
     * Turns a user change into a device command. The switch and the radio buttons use different
     * link calls, and each handled case ends by showing the progress indicator.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        byte dateValue;
        switch (buttonView.getId()) {
            case R.id.switchMeasurementDateOnOff:

                // The status text follows the switch even during programmatic updates, so it is
                // set before the updatingFromCode check.
                if (isChecked) {
                    statusText.setText(getResources().getString(R.string.WD_SEL_05));
                } else {
                    statusText.setText(getResources().getString(R.string.WD_SEL_06));
                }

                if (updatingFromCode) {
                    return;
                }
                communicator.startLampTest(isChecked);
                break;
            // Radio buttons also fire when they are unchecked; only the newly checked one sends,
            // so one tap produces one command.
            case R.id.radioButtonDateFormat1:
                dateValue = 0x01;
                if (!isChecked || updatingFromCode) {
                    return;
                }
                communicator.startCalibration(new byte[] {dateValue});
                break;
            // Button 2 sends 0x03, which setDateFormatChecked maps back to this button.
            case R.id.radioButtonDateFormat2:
                dateValue = 0x03;
                if (!isChecked || updatingFromCode) {
                    return;
                }
                communicator.startCalibration(new byte[] {dateValue});
                break;
            // Button 3 sends 0x02, which setDateFormatChecked maps back to this button.
            case R.id.radioButtonDateFormat3:
                dateValue = 0x02;
                if (!isChecked || updatingFromCode) {
                    return;
                }
                communicator.startCalibration(new byte[] {dateValue});
                break;
            default:
                return;
        }
        // Reached only after a command was sent; early returns skip the progress indicator.
        showMessage(getActivity(), getResources().getString(R.string.WD_COMM_STATE_02), true);
    }
}
