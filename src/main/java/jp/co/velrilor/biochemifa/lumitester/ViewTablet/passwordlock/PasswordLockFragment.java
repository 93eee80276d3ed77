/*
 * Edits a set of six lock switches, stored together as one bit field in the index of the user
 * record that AccountController loads and saves. onCreateView wires the switches, starts a sync
 * through loadRecentPoints with syncPending set, and immediately shows the stored flags. The first
 * sync result, successful or not, reloads the switches from the stored record. After that, each
 * press of the change button saves the current flags, starts another sync and asks the activity to
 * update its lock state. Sync results come back as message 1, and a device disconnect comes back
 * as message 0.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.passwordlock;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;

/**
 * パスワードロック設定用
 */
public class PasswordLockFragment extends CommonFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button changePasswordButton;
    private TextView measurePointStateText,
            analysisStateText,
            noticeStateText,
            settingStateText,
            measurerStateText,
            groupShareStateText;

    /**
     * The six switches map, in declaration order, to bits 0b1 through 0b100000 of switchFlags.
     * Each one has a label in the matching *StateText field.
     */
    public Switch measurePointSwitch,
            analysisSwitch,
            noticeSwitch,
            settingSwitch,
            measurerSwitch,
            groupShareSwitch;

    /**
     * Replaced by a new AccountController in loadSwitchStates, saveSettings and startSync, so the
     * last call wins.
     */
    private AccountController lockController;

    /**
     * Bit layout: 0b1 measure point, 0b10 analysis, 0b100 notice, 0b1000 setting, 0b10000
     * measurer, 0b100000 group share. The initial 0b1111 (first four on) is overwritten by
     * loadSwitchStates before the view is returned.
     */
    private int switchFlags = 0b1111;

    private Context context = getContext();

    /**
     * Replaced by the stored record whenever loadSwitchStates runs.
     */
    private ResultRecord lockSettings = new ResultRecord();

    /**
     * True only between onCreateView and the first sync result. While it is true, a successful
     * sync shows no WD_INFO_03 notice, because the user has not saved anything yet.
     */
    private boolean syncPending;

    /**
     * Only onDisconnected forwards anything (message 0); all other device events are ignored here.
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
            sendEmptyMessage(0);
        }

        @Override
        public void onStatusChanged(int newStatus) {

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
     * Both the success flag and the error text travel in the message bundle, so handleMessage can
     * show the error text directly.
     */
    private AccountController.PointCallback syncCallback = new AccountController.PointCallback() {
        @Override
        public void onResult(boolean success, String errorMessage) {
            Bundle data = new Bundle();
            data.putBoolean("sync_event", success);
            data.putString("sync_error_msg", errorMessage);
            sendMessage(1, data);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_password_lock, container, false);

        getActivity().setTitle(R.string.WD_SM_12);

        goToTab(R.color.colorWhiteTwo);

        measurePointStateText = view.findViewById(R.id.textViewSwitchState1);
        measurePointSwitch = view.findViewById(R.id.switchMeasurePoint);

        analysisStateText = view.findViewById(R.id.textViewSwitchState2);
        analysisSwitch = view.findViewById(R.id.switchAnalysis);

        noticeStateText = view.findViewById(R.id.textViewSwitchState3);
        noticeSwitch = view.findViewById(R.id.switchNotice);

        settingStateText = view.findViewById(R.id.textViewSwitchState4);
        settingSwitch = view.findViewById(R.id.switchSetting);

        measurerStateText = view.findViewById(R.id.textViewSwitchState5);
        measurerSwitch = view.findViewById(R.id.switchMeasurer);

        groupShareStateText = view.findViewById(R.id.textViewSwitchState6);
        groupShareSwitch = view.findViewById(R.id.switchGroupShare);

        changePasswordButton = view.findViewById(R.id.buttonPasswordLockChange);

        // Listeners are attached before loadSwitchStates runs. A programmatic setChecked that
        // changes a switch calls back into onCheckedChanged and the same setter with the same
        // value. That repeat does not change the switch again, so the recursion stops after one
        // step.
        measurePointSwitch.setOnCheckedChangeListener(this);
        analysisSwitch.setOnCheckedChangeListener(this);
        noticeSwitch.setOnCheckedChangeListener(this);
        settingSwitch.setOnCheckedChangeListener(this);
        changePasswordButton.setOnClickListener(this);
        measurerSwitch.setOnCheckedChangeListener(this);
        groupShareSwitch.setOnCheckedChangeListener(this);

        // Set before startSync so the callback's result is recognised as the initial sync.
        syncPending = true;
        startSync();

        // Shows the locally stored flags at once; they are loaded again when the first sync result
        // arrives.
        loadSwitchStates();
        LumiTesterLink.getInstance().connect(getContext(), communicatorListener);

        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Unlike case 1, no progress is hidden here. The dialog has no callback, and the
            // activity is sent the same code 5722947 that the erase screen sends when it closes.
            case 0:
                // 通信異常時
                showSimpleDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
                ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
                break;
            case 1:
                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);
                // Worked cases: a failure always shows the returned error text. A success after a
                // save (syncPending false) shows WD_INFO_03. A success during the initial sync
                // shows no dialog.
                if (!msg.getData().getBoolean("sync_event")) {
                    showSimpleDialog("", msg.getData().getString("sync_error_msg"), null);
                } else if (!syncPending){
                    showSimpleDialog("", getResources().getString(R.string.WD_INFO_03), null);
                }

                // Runs once, for the first result whether it succeeded or failed, so the switches
                // reflect the record after the sync attempt.
                if (syncPending) {
                    syncPending = false;
                    loadSwitchStates();
                }
                break;
        }
    }

    /**
     * The setters share one pattern: set or clear one bit, set the label to WD_SEL_05 (on) or
     * WD_SEL_06 (off), then move the switch. For bit 0b1, the masked value is 0 or 1, so comparing
     * it with 1 works.
     */
    public void setMeasurePointEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b1;
            measurePointStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b1)==1){
                // Clearing checks the bit first so the subtraction cannot borrow from other bits.
                // For example, 0b1110 minus 1 unconditionally would give 0b1101 and switch notice,
                // analysis and setting around.
                switchFlags-=0b1;
            }
            measurePointStateText.setText(R.string.WD_SEL_06);
        }
        measurePointSwitch.setChecked(enabledFlag);
    }

    /**
     * Same pattern for bit 0b10 and the analysis switch.
     */
    public void setAnalysisEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b10;
            analysisStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b10)==(0b10)){
                switchFlags-=0b10;
            }
            analysisStateText.setText(R.string.WD_SEL_06);
        }
        analysisSwitch.setChecked(enabledFlag);
    }

    /**
     * Same pattern for bit 0b100 and the notice switch.
     */
    public void setNoticeEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b100;
            noticeStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b100)==(0b100)){
                switchFlags-=0b100;
            }
            noticeStateText.setText(R.string.WD_SEL_06);
        }
        noticeSwitch.setChecked(enabledFlag);
    }

    /**
     * Same pattern for bit 0b1000 and the setting switch.
     */
    public void setSettingEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b1000;
            settingStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b1000)==(0b1000)){
                switchFlags-=0b1000;
            }
            settingStateText.setText(R.string.WD_SEL_06);
        }
        settingSwitch.setChecked(enabledFlag);
    }

    /**
     * Same pattern for bit 0b10000 and the measurer switch.
     */
    public void setMeasurerEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b10000;
            measurerStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b10000)==(0b10000)){
                switchFlags-=0b10000;
            }
            measurerStateText.setText(R.string.WD_SEL_06);
        }
        measurerSwitch.setChecked(enabledFlag);
    }

    /**
     * Same pattern for bit 0b100000 and the group share switch.
     */
    public void setGroupShareEnabled(boolean enabledFlag){
        if (enabledFlag) {
            switchFlags|=0b100000;
            groupShareStateText.setText(R.string.WD_SEL_05);
        }else{
            if ((switchFlags&0b100000)==(0b100000)){
                switchFlags-=0b100000;
            }
            groupShareStateText.setText(R.string.WD_SEL_06);
        }
        groupShareSwitch.setChecked(enabledFlag);
    }

    @Override
    public void onCheckedChanged(CompoundButton switch_id, boolean enabledFlag) {
        // Dispatches by view id to the matching setter. Ids not listed, such as the change button,
        // are ignored.
        switch(switch_id.getId()) {
            case R.id.switchMeasurePoint:
                setMeasurePointEnabled(enabledFlag);
                break;
            case R.id.switchAnalysis:
                setAnalysisEnabled(enabledFlag);
                break;
            case R.id.switchNotice:
                setNoticeEnabled(enabledFlag);
                break;
            case R.id.switchSetting:
                setSettingEnabled(enabledFlag);
                break;
            case R.id.switchMeasurer:
                setMeasurerEnabled(enabledFlag);
                break;
            case R.id.switchGroupShare:
                setGroupShareEnabled(enabledFlag);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Order matters: the flags are saved to the record before the sync starts, and only then
        // is the activity asked to update its lock state.
        switch (view.getId()) {
            case R.id.buttonPasswordLockChange:
                saveSettings();
                startSync();

                ((TabCommonActivity) getActivity()).updateLockState();
                break;
        }
    }

    /**
     * Tests each of the six bits of the stored index and passes the result to its setter. For
     * example, index 0b000101 turns measure point and notice on and the other four off. Bits above
     * 0b100000 are never touched by the setters, so they stay in switchFlags.
     */
    private void loadSwitchStates(){
        lockController = new AccountController(getContext());
        lockSettings = lockController.loadUser();
        switchFlags = lockSettings.getIndex();
        if ((switchFlags&0b1)==1){
            setMeasurePointEnabled(true);
        }else{
            setMeasurePointEnabled(false);
        }

        if ((switchFlags&0b10)==(0b10)){
            setAnalysisEnabled(true);
        }else{
            setAnalysisEnabled(false);
        }

        if ((switchFlags&0b100)==(0b100)){
            setNoticeEnabled(true);
        }else{
            setNoticeEnabled(false);
        }

        if ((switchFlags&0b1000)==(0b1000)){
            setSettingEnabled(true);
        }else{
            setSettingEnabled(false);
        }

        if ((switchFlags&0b10000)==(0b10000)){
            setMeasurerEnabled(true);
        }else{
            setMeasurerEnabled(false);
        }

        if ((switchFlags&0b100000)==(0b100000)){
            setGroupShareEnabled(true);
        }else{
            setGroupShareEnabled(false);
        }

    }

    /**
     * Reloads the record and changes only its index, keeping its other fields as stored. If
     * saveUser returns false, WD_ERR_18 is shown, but startSync still runs afterwards in onClick.
     */
    private void saveSettings(){
        lockController = new AccountController(getContext());
        ResultRecord result = lockController.loadUser();
        result.setIndex(switchFlags);
        if (!lockController.saveUser(result)) {
            showSimpleDialog(null, getString(R.string.WD_ERR_18), null);
        }
    }

    /**
     * The progress shown here with true is hidden in case 1 of handleMessage with false. The
     * callback is registered before loadRecentPoints so the result reaches syncCallback.
     */
    private void startSync() {
        ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
        lockController = new AccountController(getContext());
        lockController.setPointCallback(syncCallback);
        lockController.loadRecentPoints();
    }
}
