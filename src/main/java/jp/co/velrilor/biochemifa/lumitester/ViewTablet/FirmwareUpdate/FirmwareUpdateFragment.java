/*
 * Shows the device's current firmware versions next to the bundled ones and runs the firmware
 * update. Tapping the update button connects through LumiTesterLink and starts a transfer
 * sequence. The device's answer arrives in bluetoothListener.onRangeError, which posts message
 * 5722959 with a past-data count or 5722948 with an error text. handleMessage either asks for
 * confirmation and starts the update, or first offers to sync the past data. updateListener and
 * progressListener tie FwUpdateChecker's progress to the FirmwareUpdateProgress popup. The shared
 * fields progressDialog and updateFinished decide which text an error dialog shows and what
 * closing the popup does.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.FirmwareUpdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate.FwUpdateChecker;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementSyncScreen;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurerSettingDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.SyncProgressDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * ファームウェアアップデートFragment
 *
 */
public class FirmwareUpdateFragment extends CommonFragment implements View.OnClickListener {
    /**
     * Replaced when the update starts, so later version checks in progressListener ask the checker
     * that ran the update.
     */
    private FwUpdateChecker fwUpdater;
    private TextView descriptionText;
    private TextView mcuVersionText;
    private TextView mcuVersionNewText;
    private TextView bleVersionText;
    private TextView bleVersionNewText;
    protected Button updateButton;
    /**
     * Created on the thread that builds the fragment; update callbacks post window-flag and view
     * changes through it.
     */
    private Handler handler = new Handler();
    /**
     * Set to true only when progress reaches 100 and never reset here. It picks the text of an
     * empty 5722948 message and whether closing the popup refreshes the version labels.
     */
    private boolean updateFinished;
    protected View rootView;
    /**
     * Non-null from the moment the update starts until the popup is closed or the error dialog's
     * negative button runs. While it is set, repeated past-data prompts are ignored.
     */
    private FirmwareUpdateProgress progressDialog;
    private SyncProgressDialog deviceSelectDialog;

    /**
     * Shows a blocking progress message, refreshes through MeasurePointController, then hides the
     * same message. A dialog appears only when the refresh reports no update, and it uses the
     * controller's message as its text.
     */
    private void checkConnection() {
        String message = getResources().getString(R.string.WD_COMM_STATE_10);
        ((TabCommonActivity) getActivity()).showProgress(message, true);
        MeasurePointController controller = new MeasurePointController(getContext());
        controller.startRefresh(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean update, String message) {
                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_10), false);
                if (!update) {
                    MessageDialog dialog = new MessageDialog("", message, null);
                    dialog.show(getActivity().getFragmentManager(), "dialog");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the keep-screen-on flag that onNegative adds when the update starts, so the flag
        // does not outlive the fragment.
        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluetooth_fw_update, container, false);
        this.rootView = rootView;
        // The checker's availability and version answers decide every label and the button state
        // below.
        this.fwUpdater = new FwUpdateChecker(getActivity().getApplicationContext(), this.updateListener);
        this.descriptionText = (TextView) rootView.findViewById(R.id.textViewUpdateDescription);
        this.mcuVersionText = (TextView) rootView.findViewById(R.id.textViewMcuVersion);
        this.bleVersionText = (TextView) rootView.findViewById(R.id.textViewBleVersion);
        this.mcuVersionNewText = (TextView) rootView.findViewById(R.id.textViewMcuVersionNew);
        this.bleVersionNewText = (TextView) rootView.findViewById(R.id.textViewBleVersionNew);
        this.updateButton = (Button) rootView.findViewById(R.id.buttonFirmwareUpdate);
        // The button stays usable only when an update is available. Otherwise it is greyed, the
        // description is cleared, and no click listener is attached, so taps do nothing.
        this.updateButton.setEnabled(true);
        if (!this.fwUpdater.isUpdateAvailable()) {
            this.updateButton.setEnabled(false);
            this.updateButton.setBackgroundResource(R.drawable.button_corners_radius25_glay);
            this.descriptionText.setText("");
        } else {
            this.updateButton.setOnClickListener(this);
        }
        // Index 0 is the MCU version and index 1 the BLE version, both here and in list_versions.
        // An "=> new" label is made visible only for a part whose bundled firmware is newer.
        String[] versions = this.fwUpdater.getDeviceVersions();
        this.mcuVersionText.setText(versions[0]);
        this.bleVersionText.setText(versions[1]);
        String[] list_versions = this.fwUpdater.getFirmwareVersions();
        if (this.fwUpdater.isLumitesterFirmwareNewer()) {
            this.mcuVersionNewText.setText("=> " + list_versions[0]);
            this.mcuVersionNewText.setVisibility(View.VISIBLE);
        }
        if (this.fwUpdater.isBleFirmwareNewer()) {
            this.bleVersionNewText.setText("=> " + list_versions[1]);
            this.bleVersionNewText.setVisibility(View.VISIBLE);
        }
        rootView.setFocusableInTouchMode(true);
        return rootView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Both message codes are posted by the listeners below, so dialogs are always shown from
        // this handler rather than from Bluetooth or update callbacks.
        switch (msg.what) {
            // When the bundle has no text, as with onFailure's empty message, WD_COMM_STATE_05 is
            // shown if no update popup exists or the update finished; otherwise WD_ERR_12 is
            // shown. Only in that case is dialogListener attached, whose negative button closes
            // the fragment. A supplied text gets a dialog with no callback.
            case 5722948:
                String text = msg.getData().getString("dialog_msg");
                if (TextUtils.isEmpty(text)) {
                    if (progressDialog == null || updateFinished) {
                        text = getContext().getString(R.string.WD_COMM_STATE_05);
                    } else {
                        text = getContext().getString(R.string.WD_ERR_12);
                    }
                    showSimpleDialog("", text, dialogListener);
                } else {
                    showSimpleDialog("", text, (MessageDialog.DialogCallback) null);
                }
                break;
            // A pastData of 0 goes straight to the confirmation. Any other count first offers to
            // sync the stored results.
            case 5722959:
                int pastData = msg.getData().getInt("pastData");
                if (pastData == 0) {
                    showConfirmDialog("", getContext().getString(R.string.WD_CHK_07),
                            new ConfirmDialog.ConfirmDialogCallback() {
                                @Override
                                public void onPositive() {
                                }

                                // Choosing the negative button starts the update. It keeps the
                                // screen on, builds a fresh checker and the progress popup, then
                                // calls startUpdate. The button is greyed whether or not
                                // startUpdate succeeds; a false return shows WD_ERR_12 with
                                // dialogListener.
                                @Override
                                public void onNegative() {
                                    getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    fwUpdater = new FwUpdateChecker(getActivity().getApplicationContext(), updateListener);
                                    progressDialog = new FirmwareUpdateProgress(
                                            rootView, getContext(), getActivity(), progressListener);
                                    if (!fwUpdater.startUpdate()) {
                                        showSimpleDialog("",
                                                getContext().getString(R.string.WD_ERR_12),
                                                dialogListener);
                                    }
                                    updateButton.setEnabled(false);
                                    updateButton.setBackgroundResource(R.drawable.button_corners_radius25_glay);
                                }

                                @Override
                                public void onDismiss() {
                                }
                            });
                } else {
                    // An update popup is already open, so another past-data prompt would be stray
                    // and is dropped.
                    if (progressDialog != null) return;
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.layout_message_dialog, null);
                    ((TextView) view.findViewById(R.id.textViewMessage)).setText(R.string.WD_CHK_21);
                    ((TextView) view.findViewById(R.id.textViewMessage)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setView(view)
                            .setTitle(" ")
                            .setNegativeButton(R.string.WD_SEL_08, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The sync chain runs in order: device selection, then
                                    // measurer setting, then the measurement sync screen. When the
                                    // sync screen finishes, checkConnection refreshes the
                                    // measure-point data.
                                    deviceSelectDialog = new SyncProgressDialog(getView(), getContext(), getActivity(), getContext().getResources().getString(R.string.WD_h7_01), new SyncProgressDialog.OnSyncDoneListener() {
                                        @Override
                                        public void onSyncDone(final ArrayList<Result> resultList) {
                                            MeasurerSettingDialog dialog = new MeasurerSettingDialog(getView(), getContext(), getActivity(),
                                                    getResources().getString(R.string.WD_h7_2_01), resultList,
                                                    new MeasurerSettingDialog.OnSetDoneListener() {
                                                        @Override
                                                        public void onSetDone(ArrayList<Result> unknownResultList) {
                                                            MeasurePointController controller = new MeasurePointController(getContext());
                                                            ArrayList<String> nameList = new ArrayList<String>();
                                                            nameList.add(getResources().getString(R.string.WD_NM_14)); // リストの先頭の項目
                                                            // ログインユーザーの名称一覧を続けて追加
                                                            ArrayList<String> tmpNameList = controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(getContext()));
                                                            for (int i = 0; i < tmpNameList.size(); i++) {
                                                                nameList.add(tmpNameList.get(i));
                                                            }
                                                            // Activityで選択中の名称を初期選択にする（無ければ先頭）
                                                            int selected = nameList.indexOf(((TabCommonActivity) getActivity()).getMeasurementTopTab());
                                                            if (selected == -1) {
                                                                selected = 0;
                                                            }
                                                            MeasurementSyncScreen dialog = new MeasurementSyncScreen(
                                                                    getView(), getContext(), getActivity(),
                                                                    nameList, selected,
                                                                    unknownResultList,
                                                                    getContext().getResources().getString(R.string.WD_h7_02),
                                                                    new MeasurementSyncScreen.OnFinishListener() {
                                                                        public void onFinish() {
                                                                            checkConnection();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    });

                                }
                            });
                    // Resends 5722959 with pastData 0, so the flow re-enters the confirmation
                    // branch and updates without syncing.
                    builder.setPositiveButton(R.string.WD_SEL_09, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("pastData", 0);
                            sendMessage(5722959, bundle);
                        }
                    });
                    // Does nothing, so the dialog simply closes and no update starts.
                    builder.setNeutralButton(R.string.WD_SEL_04, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // AlertDialog creates its buttons only once shown, so setAllCaps must follow
                    // show() or getButton would return null.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The result of this sequence arrives asynchronously through bluetoothListener, mainly in
        // onRangeError.
        LumiTesterLink.getInstance().connect(getContext(), bluetoothListener);
        LumiTesterLink.getInstance().startTransferSequence();
    }

    private FwUpdateChecker.UpdateListener updateListener = new FwUpdateChecker.UpdateListener() {
        @Override
        public void onProgress(final int percent) {
            if (progressDialog != null) {
                progressDialog.setProgress(percent);
                // At exactly 50 percent, if the BLE firmware is newer, the status shows the
                // first-stage-ended text. FirmwareUpdateProgress.setProgress leaves the status
                // alone at 50, so this text stays until the next percent arrives.
                if (percent == 50 && fwUpdater.isBleFirmwareNewer()) {
                    progressDialog.showStateEnded();
                }
            }
            // Runs even when no popup exists. The flag is cleared on the handler's thread because
            // this callback may come from another thread.
            if (percent == 100) {
                updateFinished = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            // Shows the popup's failure state and close button, then posts an empty 5722948. With
            // a popup present and the update unfinished, that message becomes WD_ERR_12 with the
            // closing callback.
            if (progressDialog != null) {
                progressDialog.onComplete();
            }
            sendEmptyMessage(5722948);
        }
    };

    /**
     * Called when the popup's close button is tapped. After a finished update, the labels are
     * re-read and each "=>" label is hidden if its part is no longer newer. If the update is
     * unfinished and there is no connection, the fragment removes itself and notifies the activity
     * with 5722947.
     */
    private FirmwareUpdateProgress.ProgressCallback progressListener = new FirmwareUpdateProgress.ProgressCallback() {
        @Override
        public void onCancel() {
            handler.post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (updateFinished) {
                        String[] versions = fwUpdater.getDeviceVersions();
                        mcuVersionText.setText(versions[0]);
                        bleVersionText.setText(versions[1]);
                        String[] list_versions = fwUpdater.getFirmwareVersions();
                        if (fwUpdater.isLumitesterFirmwareNewer()) {
                            mcuVersionNewText.setText("=> " + list_versions[0]);
                            mcuVersionNewText.setVisibility(View.VISIBLE);
                        } else {
                            mcuVersionNewText.setVisibility(View.INVISIBLE);
                        }
                        if (fwUpdater.isBleFirmwareNewer()) {
                            bleVersionNewText.setText("=> " + list_versions[1]);
                            bleVersionNewText.setVisibility(View.VISIBLE);
                        } else {
                            bleVersionNewText.setVisibility(View.INVISIBLE);
                        }
                    } else if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                        // このFragmentを外してActivityへ通知する
                        Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(FirmwareUpdateFragment.this).commit();
                        ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
                    }
                }
            });
            // Cleared right away, before the posted runnable runs, so a new past-data prompt is
            // accepted once the popup is closed.
            progressDialog = null;
        }
    };

    /**
     * Attached only to the dialogs that end the update flow. Its negative button dismisses any
     * popup, removes this fragment and notifies the activity with 5722947.
     */
    private MessageDialog.DialogCallback dialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
        }

        @Override
        public void onNegative() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            // このFragmentを外してActivityへ通知する
            Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(FirmwareUpdateFragment.this).commit();
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }
    };

    // 機器との通信のListener
    private LumiTesterLink.DeviceCallback bluetoothListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onStatusChanged(int step) {
        }

        @Override
        public void onProgress(int current, int max) {
        }

        @Override
        public void onEnabledChanged(boolean readonly) {
        }

        @Override
        public void onSetupComplete(int timer, int start, int stop, int range) {
        }

        @Override
        public void onFlagReceived(int current, boolean max) {
        }

        @Override
        public void onFlagValueReceived(int index, boolean flag, int value) {
        }

        @Override
        public void onFlagsReceived(int time, boolean skip, int interlock, int pastData) {
        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onLiveModeChanged(boolean start) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onBatchCount(int max) {
        }

        @Override
        public void onCheckResult(int index, boolean value) {
        }

        @Override
        public void onBatchProgress(int max, int current) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onLampStateChanged(boolean complete) {
        }

        @Override
        public void onTimeout(int step) {
            // 何もしない
        }

        @Override
        public void onStepFailed(int error, int rawValue) {
            // 何もしない
        }

        @Override
        public void onAbort() {
            // 何もしない
        }

        @Override
        public void onRangeReceived(int result) {
        }

        // Reason 0 means detail is a past-data count. For example, onRangeError(0, 3) leads to the
        // sync-or-update choice, while onRangeError(0, 0) leads straight to the confirmation. Any
        // other reason shows WD_ERR_12 with no callback.
        @Override
        public void onRangeError(int reason, int detail) {
            Bundle bundle;
            int what;
            if (reason == 0) { // 過去データの件数を渡して確認へ
                bundle = new Bundle();
                bundle.putInt("pastData", detail);
                what = 5722959;
            } else { // エラーメッセージを表示
                bundle = new Bundle();
                bundle.putString("dialog_msg", getContext().getString(R.string.WD_ERR_12));
                what = 5722948;
            }
            sendMessage(what, bundle);
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onStepProgress(int status) {
        }

        // A disconnect shows WD_COMM_STATE_05 in a dialog with no callback, so the fragment stays
        // open.
        @Override
        public void onDisconnected() {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_msg", getContext().getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948, bundle);
        }
    };
}
