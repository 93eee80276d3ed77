/*
 * Edits a six-bit flag value through six switches, with a label beside each switch that mirrors
 * its bit; the value is kept as the index of the current user record. On creation it starts a sync
 * through AccountController, shows the locally stored flags at once, and reloads them when that
 * first sync reports back. The button saves the flags and syncs again. Sync results and device
 * disconnection come back as messages 1 and 0 to handleMessage, which shows progress and result
 * dialogs. The six setters and onCheckedChanged share settingsFlags, so user taps and programmatic
 * changes both keep bits and switches in step.
 */
package jp.co.velrilor.biochemifa.lumitester.View.passwordlock;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;

public class PasswordLockFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Bits of settingsFlags: measure point 1, analysis 2, notice 4, setting 8, measurer 0x10,
     * group share 0x20. Each label shows WD_SEL_05 when its switch is on and WD_SEL_06 when it is
     * off.
     */
    public Switch switchMeasurePoint;
    public Switch switchAnalysis;
    public Switch switchNotice;
    public Switch switchSetting;
    public Switch switchMeasurer;
    public Switch switchGroupShare;
    private TextView measurePointLabel;
    private TextView analysisLabel;
    private TextView noticeLabel;
    private TextView settingLabel;
    private TextView measurerLabel;
    private TextView groupShareLabel;

    private Context context = getContext();
    private ResultRecord settings;
    private AccountController settingsController;
    /**
     * Starts at 15, so the first four bits are on until loadSettings replaces the value with the
     * stored index.
     */
    private int settingsFlags;
    /**
     * True only until the first sync result after onCreateView; while it is true, a successful
     * sync shows no dialog and instead reloads the settings.
     */
    private boolean syncPending;

    public PasswordLockFragment() {
        super();
        settings = new ResultRecord();
        settingsFlags = 15;
    }

    /**
     * Carries the success flag and the error text under "sync_event" and "sync_error_msg" as
     * message 1.
     */
    private AccountController.PointCallback syncListener = new AccountController.PointCallback() {
        @Override
        public void onResult(boolean success, String message) {
            Bundle args = new Bundle();
            args.putBoolean("sync_event", success);
            args.putString("sync_error_msg", message);
            sendMessage(1, args);
        }
    };

    /**
     * Only disconnection is handled; it becomes message 0, which shows an error dialog without
     * leaving the screen.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override public void onDisconnected() {
            sendEmptyMessage(0);
        }
        @Override public void onStatusChanged(int status) {}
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
        @Override public void onBatchCount(int totalCount) {}
        @Override public void onRangeReceived(int limitValue) {}
        @Override public void onRangeError(int moduleId, int limitValue) {}
    };

    private void loadSettings() {
        // 設定データの取得 フラグ確認
        settingsController = new AccountController(getContext());
        settings = settingsController.loadUser();
        // settingsFlags is assigned before the setters run, and each setter sets or clears only
        // its own bit, so these six bits end equal to the stored index. For example, index 0x05
        // checks measure point and notice and unchecks the other four.
        settingsFlags = settings.getIndex();

        if ((settingsFlags & 1) == 1) {
            setMeasurePointChecked(true);
        } else {
            setMeasurePointChecked(false);
        }
        if ((settingsFlags & 2) == 2) {
            setAnalysisChecked(true);
        } else {
            setAnalysisChecked(false);
        }
        if ((settingsFlags & 4) == 4) {
            setNoticeChecked(true);
        } else {
            setNoticeChecked(false);
        }
        if ((settingsFlags & 8) == 8) {
            setSettingChecked(true);
        } else {
            setSettingChecked(false);
        }
        if ((settingsFlags & 0x10) == 0x10) {
            setMeasurerChecked(true);
        } else {
            setMeasurerChecked(false);
        }
        if ((settingsFlags & 0x20) == 0x20) {
            setGroupShareChecked(true);
        } else {
            setGroupShareChecked(false);
        }
    }

    private void saveSettings() {
        // 表示設定を永続化する
        settingsController = new AccountController(getContext());
        // Reloads the user record so that only its index is replaced; the other fields are saved
        // as loaded.
        ResultRecord account = settingsController.loadUser();
        account.setIndex(settingsFlags);

        boolean result = settingsController.saveUser(account);

        // 保存失敗
        if (!result) {
            String title = null;
            String message = getString(R.string.WD_ERR_18);
            // With a null title and listener, the dialog only reports the failure.
            showMessageDialog(title, message, null);
        }
    }

    private void startSync() {
        ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
        settingsController = new AccountController(getContext());
        settingsController.setPointCallback(syncListener);
        // The result comes back through syncListener; the progress shown above stays up until case
        // 1 of handleMessage.
        settingsController.loadRecentPoints();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_password_lock, contentLayout);

        setButtonText(getResources().getString(R.string.WD_BTN_26));
        getActivity().setTitle(R.string.WD_SM_12);
        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);

        measurePointLabel = (TextView) v.findViewById(R.id.textViewSwitchState1);
        switchMeasurePoint = (Switch) v.findViewById(R.id.switchMeasurePoint);
        analysisLabel = (TextView) v.findViewById(R.id.textViewSwitchState2);
        switchAnalysis = (Switch) v.findViewById(R.id.switchAnalysis);
        noticeLabel = (TextView) v.findViewById(R.id.textViewSwitchState3);
        switchNotice = (Switch) v.findViewById(R.id.switchNotice);
        settingLabel = (TextView) v.findViewById(R.id.textViewSwitchState4);
        switchSetting = (Switch) v.findViewById(R.id.switchSetting);
        measurerLabel = (TextView) v.findViewById(R.id.textViewSwitchState5);
        switchMeasurer = (Switch) v.findViewById(R.id.switchMeasurer);
        groupShareLabel = (TextView) v.findViewById(R.id.textViewSwitchState6);
        switchGroupShare = (Switch) v.findViewById(R.id.switchGroupShare);

        // The listeners are set before loadSettings, so its setChecked calls also reach
        // onCheckedChanged.
        switchMeasurePoint.setOnCheckedChangeListener(this);
        switchAnalysis.setOnCheckedChangeListener(this);
        switchNotice.setOnCheckedChangeListener(this);
        switchSetting.setOnCheckedChangeListener(this);
        switchMeasurer.setOnCheckedChangeListener(this);
        switchGroupShare.setOnCheckedChangeListener(this);

        // Set before startSync so that the first sync result is treated as the initial load.
        // loadSettings then shows the stored flags while that sync is still outstanding.
        syncPending = true;
        startSync();
        loadSettings();
        LumiTesterLink.getInstance().connect(getContext(), commListener);
        return v;
    }

    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();
        // Saves first, then syncs. Once the first sync has completed, syncPending is false, so a
        // success here shows WD_INFO_03 instead of reloading.
        saveSettings();
        startSync();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // 通信エラー時にダイアログを表示
                showMessageDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
                break;
            case 1:
                // 通信終了
                ((CommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);
                boolean syncEvent = msg.getData().getBoolean("sync_event");
                // A failure always shows the callback's message; a success shows the confirmation
                // only after the initial sync. Example: a first sync succeeding with syncPending
                // true shows nothing and only reloads below.
                if (syncEvent == false) {
                    // 失敗
                    showMessageDialog("", msg.getData().getString("sync_error_msg"), null);
                } else if (syncPending == false) {
                    // 成功
                    showMessageDialog("", getResources().getString(R.string.WD_INFO_03), null);
                }
                // This also runs after a failure, so the initial reload happens whether or not the
                // first sync succeeded.
                if (syncPending) {
                    // 同期待機中
                    syncPending = false;
                    loadSettings();
                }
        }
    }

    /**
     * ON_MEASUREMENT_POINT_INFO 設定
     */
    public void setMeasurePointChecked(boolean checked) {
        // Setting uses OR, and clearing subtracts the bit only when it is present, so repeated
        // calls leave the value unchanged. Example: 0x0F cleared gives 0x0E, and clearing again
        // still gives 0x0E.
        if (checked) {
            // なければ足す
            settingsFlags |= 1;
            measurePointLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 1) == 1) {
                settingsFlags -= 1;
            }
            measurePointLabel.setText(R.string.WD_SEL_06);
        }
        // setChecked fires onCheckedChanged only when the switch state actually changes. That
        // calls this method again with the same value; the second call changes nothing, so the
        // loop ends there.
        switchMeasurePoint.setChecked(checked);
    }

    /**
     * ON_ANALYSIS_GROUP_INFO 設定
     */
    public void setAnalysisChecked(boolean checked) {
        if (checked) {
            // なければ足す
            settingsFlags |= 2;
            analysisLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 2) == 2) {
                // Example for this bit: flags 0x0F become 0x0D when analysis is turned off.
                settingsFlags -= 2;
            }
            analysisLabel.setText(R.string.WD_SEL_06);
        }
        switchAnalysis.setChecked(checked);
    }

    /**
     * ON_NOTICE 設定
     */
    public void setNoticeChecked(boolean checked) {
        if (checked) {
            // なければ足す
            settingsFlags |= 4;
            noticeLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 4) == 4) {
                // With flags 0x05, turning notice off gives 0x01; from 0x01 the check fails and
                // nothing is subtracted.
                settingsFlags -= 4;
            }
            noticeLabel.setText(R.string.WD_SEL_06);
        }
        switchNotice.setChecked(checked);
    }

    /**
     * ON_SETTING_INFO 設定
     */
    public void setSettingChecked(boolean checked) {
        if (checked) {
            // なければ足す
            settingsFlags |= 8;
            settingLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 8) == 8) {
                // Clearing from 15 leaves 7. Without the guard, subtracting 8 from 7 would give -1
                // and change every other bit.
                settingsFlags -= 8;
            }
            settingLabel.setText(R.string.WD_SEL_06);
        }
        switchSetting.setChecked(checked);
    }

    /**
     * ON_MEASURER 設定
     */
    public void setMeasurerChecked(boolean checked) {
        if (checked) {
            // なければ足す
            settingsFlags |= 0x10;
            measurerLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 0x10) == 0x10) {
                settingsFlags -= 0x10;
            }
            measurerLabel.setText(R.string.WD_SEL_06);
        }
        switchMeasurer.setChecked(checked);
    }

    /**
     * ON_GROUP_SHARE 設定
     */
    public void setGroupShareChecked(boolean checked) {
        if (checked) {
            // なければ足す
            settingsFlags |= 0x20;
            groupShareLabel.setText(R.string.WD_SEL_05);
        } else {
            // あれば引く
            if ((settingsFlags & 0x20) == 0x20) {
                settingsFlags -= 0x20;
            }
            groupShareLabel.setText(R.string.WD_SEL_06);
        }
        switchGroupShare.setChecked(checked);
    }

    /**
     * チェック状態変更
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by view id to the matching setter; it fires for user taps and for setChecked
        // from the setters alike.
        switch (buttonView.getId()) {
            case R.id.switchMeasurePoint:
                setMeasurePointChecked(isChecked);
                break;
            case R.id.switchAnalysis:
                setAnalysisChecked(isChecked);
                break;
            case R.id.switchNotice:
                setNoticeChecked(isChecked);
                break;
            case R.id.switchSetting:
                setSettingChecked(isChecked);
                break;
            case R.id.switchMeasurer:
                setMeasurerChecked(isChecked);
                break;
            case R.id.switchGroupShare:
                setGroupShareChecked(isChecked);
        }
    }
}
