/*
 * Runs the firmware update screen: it shows the device's current MCU and BLE versions next to any
 * newer bundled version, and on a button press connects over Bluetooth and starts a transfer
 * sequence. Device and updater callbacks do not open dialogs themselves. They send coded messages
 * that handleMessage turns into error, confirm or past-data dialogs. The update starts only from
 * the confirm dialog shown for a past-data count of zero, and starting it creates the progress
 * popup held in progressHelper. That field and updateDone are the shared state that decides the
 * back key, the error wording and what happens when the popup closes.
 */
package jp.co.velrilor.biochemifa.lumitester.View.FwUpdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate.FwUpdateChecker;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.MeasurementScreen;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.SyncController;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.SyncMeasurerSettingView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

public class BluetoothFwUpdateFragment extends BaseFragment implements View.OnKeyListener {
    private TextView descriptionView;
    private TextView mcuVersionView;
    private TextView bleVersionView;
    private TextView mcuVersionNewView;
    private TextView bleVersionNewView;
    /**
     * Replaced with a fresh instance just before each update starts, so versions read after the
     * update come from the checker that ran it.
     */
    private FwUpdateChecker fwUpdater;
    /**
     * Non-null from the moment an update is confirmed until its popup is closed; other code reads
     * it as the update-in-progress flag.
     */
    private FwUpdateProgressDialog progressHelper;
    /**
     * Set only when progress reaches 100 and never reset here, so later error wording and the
     * close handler treat the update as finished.
     */
    private boolean updateDone;
    private SyncController deviceSelectDialog;

    /**
     * Each use of the progress dialog is null-guarded because the user may already have closed it.
     */
    private FwUpdateChecker.UpdateListener fwUpdateListener = new FwUpdateChecker.UpdateListener() {
        @Override
        public void onFailure() {
            if (progressHelper != null) {
                progressHelper.showFailure();
            }

            // An empty message makes handleMessage pick the wording: mid-update (progressHelper
            // set, updateDone false) it shows WD_ERR_12 with errorDialogListener, which closes the
            // activity on confirm.
            sendEmptyMessage(5722948);
        }

        @Override
        public void onProgress(int i) {
            if (progressHelper != null) {
                progressHelper.setProgress(i);

                // At the halfway mark the status switches to the BLE-stage text, but only when a
                // BLE image is part of this update. setProgress leaves the status alone at 50, so
                // this text, posted after it, stays.
                if (i == 50) {
                    if (fwUpdater.isBleFirmwareNewer()) {
                        progressHelper.showBleUpdating();
                    }
                }
            }

            if (i == 100) {
                updateDone = true;

                // The keep-screen-on flag set when the update started is cleared on the main
                // looper once progress is complete.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }
    };

    /**
     * Runs when the user closes the progress popup, whose close button appears only after a
     * failure or at 100.
     */
    private FwUpdateProgressDialog.FinishListener progressListener = new FwUpdateProgressDialog.FinishListener() {
        @Override
        public void onFinish() {
            // The refresh is posted to a later turn of the calling thread's looper, while
            // progressHelper is cleared at once below, so the posted code already sees no progress
            // dialog.
            new Handler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // After a finished update the versions are reread; a component that is now
                    // current hides its '=>' target instead of keeping the old arrow.
                    if (updateDone) {
                        String[] currentVersions = fwUpdater.getDeviceVersions();

                        mcuVersionView.setText(currentVersions[0]);
                        bleVersionView.setText(currentVersions[1]);

                        String[] updateVersions = fwUpdater.getFirmwareVersions();

                        if (fwUpdater.isLumitesterFirmwareNewer()) {
                            mcuVersionNewView.setText("=> " + updateVersions[0]);
                            mcuVersionNewView.setVisibility(View.VISIBLE);
                        } else {
                            mcuVersionNewView.setVisibility(View.INVISIBLE);
                        }

                        if (fwUpdater.isBleFirmwareNewer()) {
                            bleVersionNewView.setText("=> " + updateVersions[1]);
                            bleVersionNewView.setVisibility(View.VISIBLE);
                        } else {
                            bleVersionNewView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // After a failed update the activity closes only if the link has no
                        // connection info; otherwise the screen stays open.
                        if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                            Objects.requireNonNull(getActivity()).finish();
                        }
                    }
                }
            });

            progressHelper = null;
        }
    };

    /**
     * Confirming removes any progress popup and ends the activity; it is used for errors raised
     * when an update fails or cannot start.
     */
    private MessageDialog.MessageDialogListener errorDialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onConfirmed() {
            if (progressHelper != null) {
                progressHelper.dismiss();
            }

            progressHelper = null;

            Objects.requireNonNull(getActivity()).finish();
        }
    };

    /**
     * Registered by onButtonClicked; only disconnect and range errors are acted on, and every
     * other event is ignored.
     */
    private LumiTesterLink.DeviceCallback bleListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // A disconnect always carries an explicit message, so handleMessage shows it with no
            // listener and the screen stays open.
            Bundle bundle = new Bundle();
            bundle.putString("dialog_msg", getContext().getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948, bundle);
        }

        @Override
        public void onStatusChanged(int i) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onLiveModeChanged(boolean success) {

        }

        @Override
        public void onEnabledChanged(boolean success) {

        }

        @Override
        public void onLampStateChanged(boolean success) {

        }

        @Override
        public void onProgress(int i, int i1) {

        }

        @Override
        public void onBatchProgress(int i, int i1) {

        }

        @Override
        public void onStepFailed(int i, int i1) {

        }

        @Override
        public void onCheckResult(int i, boolean success) {

        }

        @Override
        public void onFlagValueReceived(int i, boolean success, int i1) {

        }

        @Override
        public void onFlagsReceived(int i, boolean success, int i1, int i2) {

        }

        @Override
        public void onSetupComplete(int i, int i1, int i2, int i3) {

        }

        @Override
        public void onFlagReceived(int i, boolean success) {

        }

        @Override
        public void onStepProgress(int i) {

        }

        @Override
        public void onTimeout(int i) {

        }

        @Override
        public void onBatchCount(int i) {

        }

        @Override
        public void onRangeReceived(int i) {

        }

        // When the first argument is 0, the second is forwarded as the 'pastData' count; any other
        // value shows WD_ERR_12.
        @Override
        public void onRangeError(int i, int i1) {
            if (i == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("pastData", i1);
                sendMessage(5722959, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("dialog_msg", getContext().getString(R.string.WD_ERR_12));
                sendMessage(5722948, bundle);
            }
        }

        @Override
        public void onCompleted() {

        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment builds the frame holding contentLayout and the shared button; this
        // screen's layout is inflated into that frame.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.fragment_bluetooth_fw_update, this.contentLayout);

        setButtonText(getResources().getString(R.string.WD_BTN_20));
        setButtonEnabled(true);

        getActivity().setTitle(getResources().getString(R.string.WD_SM_10));

        // This first checker only supplies version data for display; onPositive makes a new one
        // for the actual update.
        fwUpdater = new FwUpdateChecker(getActivity().getApplicationContext(), fwUpdateListener);

        descriptionView = v.findViewById(R.id.textViewUpdateDescription);
        mcuVersionView = v.findViewById(R.id.textViewMcuVersion);
        bleVersionView = v.findViewById(R.id.textViewBleVersion);
        mcuVersionNewView = v.findViewById(R.id.textViewMcuVersionNew);
        bleVersionNewView = v.findViewById(R.id.textViewBleVersionNew);

        // With nothing to update the button is greyed and disabled, so the connect step in
        // onButtonClicked cannot be reached.
        if (! fwUpdater.isUpdateAvailable()) {
            setButtonEnabled(false);
            descriptionView.setText("");
            button.setBackgroundResource(R.drawable.button_corners_radius25_glay);
        } else {
            descriptionView.setText(getString(R.string.WD_h6_9_01));
        }

        // In both arrays, index 0 is shown as the MCU version and index 1 as the BLE version.
        String[] currentVersions = fwUpdater.getDeviceVersions();

        mcuVersionView.setText(currentVersions[0]);
        bleVersionView.setText(currentVersions[1]);

        String[] updateVersions = fwUpdater.getFirmwareVersions();

        // The '=>' target views are made visible only when the bundled image is newer; otherwise
        // they keep their layout visibility.
        if (fwUpdater.isLumitesterFirmwareNewer()) {
            mcuVersionNewView.setText("=> " + updateVersions[0]);
            mcuVersionNewView.setVisibility(View.VISIBLE);
        }

        if (fwUpdater.isBleFirmwareNewer()) {
            bleVersionNewView.setText("=> " + updateVersions[1]);
            bleVersionNewView.setVisibility(View.VISIBLE);
        }

        // The root must be focusable in touch mode to receive key events, which onKey needs to
        // catch Back.
        v.setFocusableInTouchMode(true);
        v.setOnKeyListener(this);

        return v;
    }

    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();

        // The device's answers to the transfer sequence arrive at bleListener, where a range
        // report leads on to the past-data check in handleMessage.
        LumiTesterLink.getInstance().connect(getContext(), bleListener);
        LumiTesterLink.getInstance().startTransferSequence();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the keep-screen-on flag that onPositive sets, so it does not outlive the screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void handleMessage(Message msg) {
        int type = msg.what;

        switch (type)
        {
            // error or communication state message
            case 5722948:
                String message = msg.getData().getString("dialog_msg");

                if (TextUtils.isEmpty(message)) {
                    // Example: onFailure during an update sends an empty message while
                    // progressHelper is set and updateDone is false, which gives WD_ERR_12. After
                    // completion, or with no progress popup, the text is WD_COMM_STATE_05. Both
                    // close the activity on confirm.
                    showMessageDialog("", updateDone || progressHelper == null? getContext().getString(R.string.WD_COMM_STATE_05) : getContext().getString(R.string.WD_ERR_12), errorDialogListener);
                } else {
                    // An explicit message is shown with no listener, so dismissing it leaves the
                    // screen and any progress popup as they are.
                    showMessageDialog("", message, (MessageDialog.MessageDialogListener) null);
                }
                break;
            // number of past measurement data still on the device
            case 5722959:
                int pastDataCount = msg.getData().getInt("pastData");

                // With no stored results left, ask for confirmation before starting the update.
                if (pastDataCount == 0) {
                    showConfirmDialog("", getContext().getString(R.string.WD_CHK_07), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {
                            // The screen stays on during the write; onProgress at 100, showFailure
                            // and onPause clear the flag again.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            fwUpdater = new FwUpdateChecker(getActivity().getApplicationContext(), fwUpdateListener);

                            // Creating the progress dialog shows its popup at once and makes
                            // progressHelper non-null, which blocks Back and further past-data
                            // prompts.
                            progressHelper = new FwUpdateProgressDialog(contentLayout, getContext(), getActivity(), progressListener);

                            // If the update cannot start, confirming the error dialog removes the
                            // popup and closes the activity.
                            if (!fwUpdater.startUpdate()) {
                                showMessageDialog("", getContext().getString(R.string.WD_ERR_12), errorDialogListener);
                            }

                            // The button stays disabled whether or not startUpdate succeeded.
                            setButtonEnabled(false);
                            button.setBackgroundResource(R.drawable.button_corners_radius25_glay);
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                } else {
                    // A past-data report that arrives while an update popup is open is ignored.
                    if (progressHelper != null) {
                        return;
                    }

                    // Results remain on the device, so a three-button dialog is built: negative
                    // opens the measurer flow, positive proceeds as if the count were zero, and
                    // neutral just closes it.
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.layout_message_dialog, null);

                    TextView resultText = layout.findViewById(R.id.textViewMessage);
                    resultText.setText(R.string.WD_CHK_21);
                    resultText.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(layout);
                    builder.setTitle(" ");
                    builder.setNegativeButton(R.string.WD_SEL_08, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The chain runs from picking measurers in SyncController, to setting
                            // them up in SyncMeasurerSettingView, to MeasurementScreen. Confirm
                            // and cancel there both end in retryConnect.
                            deviceSelectDialog = new SyncController(getView(), getContext(), getActivity(), getContext().getResources().getString(R.string.WD_h7_01), new SyncController.SyncCallback() {
                                @Override
                                public void onSyncComplete(ArrayList<Result> selectedMeasurers) {
                                    new SyncMeasurerSettingView(getView(), getContext(), getActivity(), getResources().getString(R.string.WD_h7_2_01), selectedMeasurers, new SyncMeasurerSettingView.OnMeasurersSelectedListener() {
                                        @Override
                                        public void onMeasurersSelected(ArrayList<Result> selectedMeasurers) {
                                            MeasurePointController measurePointController = new MeasurePointController(getContext());

                                            // The first entry is the WD_NM_14 string, followed by
                                            // the user's saved measure names, so saved names start
                                            // at index 1.
                                            ArrayList<String> subPoints = new ArrayList<>();
                                            subPoints.add(getResources().getString(R.string.WD_NM_14));

                                            ArrayList<String> localMeasurePoints = measurePointController.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(getContext()));
                                            for (int i = 0; i < localMeasurePoints.size(); i++) {
                                                subPoints.add(localMeasurePoints.get(i));
                                            }

                                            // Focus goes to the activity's current set name; if it
                                            // is not in the list, it falls back to the WD_NM_14
                                            // entry at index 0.
                                            int focusedIndex = subPoints.indexOf(((CommonActivity) getActivity()).getSelectedSetName());
                                            if (focusedIndex == -1)
                                                focusedIndex = 0;
                                            new MeasurementScreen(getView(), getContext(), getActivity(), subPoints, focusedIndex, selectedMeasurers, getContext().getResources().getString(R.string.WD_h7_02), new MeasurementScreen.Listener() {
                                                @Override
                                                public void onConfirm() {
                                                    retryConnect();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    retryConnect();
                                                }
                                            });
                                        }
                                    });

                                }
                            });
                        }
                    });
                    builder.setPositiveButton(R.string.WD_SEL_09, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("pastData", 0);
                            // Re-enters handleMessage with a count of 0, which leads to the update
                            // confirmation without syncing.
                            sendMessage(5722959, bundle);
                        }
                    });
                    builder.setNeutralButton(R.string.WD_SEL_04, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The dialog's buttons exist only after show(), so their caps setting must
                    // come after it.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the activity's progress indicator, asks MeasurePointController to refresh, and hides
     * the indicator when the result arrives. Only a failure produces a dialog, showing the text
     * passed with the result.
     */
    private void retryConnect() {
        CommonActivity activity = (CommonActivity) getActivity();
        activity.showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
        MeasurePointController measurePointController = new MeasurePointController(getContext());
        measurePointController.startRefresh(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String errNguide) {
                CommonActivity activity = (CommonActivity) getActivity();
                activity.showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);
                if (!success) {
                    new MessageDialog("", errNguide, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onConfirmed() {

                        }
                    }).show(((CommonActivity) getActivity()).getFragmentManager(), "dialog");
                }
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event ) {
        // Only the release of Back is considered; returning false in every other case leaves the
        // key to default handling.
        if( (keyCode == KeyEvent.KEYCODE_BACK) &&  event.getAction() == KeyEvent.ACTION_UP){
            // back is blocked while the update progress is shown
            if(progressHelper != null) {
                return true;
            }
        }

        return false;
    }
}
