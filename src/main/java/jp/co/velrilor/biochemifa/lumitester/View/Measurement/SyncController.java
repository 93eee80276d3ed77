/*
 * Pulls stored measurement records from a connected tester, shows a progress dialog while they
 * arrive, and hands the collected list to a SyncCallback when the transfer ends. The constructor
 * builds the dialog, registers the anonymous device listener with the shared LumiTesterLink, and
 * then starts the data sequence. Each received record is filled in by prepareRecord, stored right
 * away, and appended to syncedRecords. The last record, a stop, or a cancelled error dialog passes
 * syncedRecords to the callback and dismisses the dialog. A disconnect does the same only when at
 * least one record has arrived.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;

/**
 * One instance drives one transfer, and the constructor starts it, so creating the object is the
 * only call a caller makes.
 */
public class SyncController {

    // members
    private ProgressBar progressBar;
    /**
     * Shown by the constructor and set not cancelable, so only the listener paths below close it.
     */
    private AlertDialog progressDialog;
    private Activity activity;
    private Context context;
    private SyncCallback callback;

    private LumiTesterLink communicator;

    // record counts of the running transfer
    private int totalCount;
    /**
     * Incremented once per received record and reset to 0 by onRangeError. totalCount stays 0
     * until onRangeError reports a nonzero count for type 0.
     */
    private int completedCount;
    private MeasurementController recordStore;

    /**
     * Created with no Looper argument, so posted work runs on the thread that constructed this
     * object. The listener posts its dialog and progress changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Passed to the callback itself, not as a copy, so the receiver holds the same list instance.
     */
    private ArrayList<Result> syncedRecords = new ArrayList<Result>();

    // constructor
    public SyncController(View view, Context context, Activity activity, String deviceName, final SyncCallback callback) {

        View progressView = View.inflate(context, R.layout.layout_sync_progress, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(progressView);
        alertDialogBuilder.setTitle(deviceName);
        progressDialog = alertDialogBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        this.context = context;
        this.activity = activity;
        this.callback = callback;
        progressBar = (ProgressBar) progressView.findViewById(R.id.progressBarSyncProgress);

        // register the communication listener
        communicator = LumiTesterLink.getInstance();
        // The listener field is already set here, because Java runs field initialisers before the
        // constructor body.
        communicator.connect(this.context, communicationListener);
        // Assigned before startDataSequence is called, like every other field the listener reads.
        recordStore = new MeasurementController(this.context, this.activity);

        // start data transfer
        communicator.startDataSequence();
    }

    // receives the synced records
    public interface SyncCallback {
        /**
         * Receives the live syncedRecords list, which can be empty when the transfer is stopped or
         * an error dialog is cancelled.
         */
        void onSyncComplete(ArrayList<Result> syncedRecords);
    }

    // implementation of LumiTesterLink.DeviceCallback
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onTimeout(int i) {
        }

        @Override
        public void onStepFailed(int step, int data) {
        }

        @Override
        public void onBatchCount(int count) {
        }

        @Override
        public void onBatchProgress(int index, int size) {
        }

        @Override
        public void onEnabledChanged(boolean isEnabled) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onLampStateChanged(boolean b) {

        }

        @Override
        public void onCheckResult(int command, boolean status) {
        }

        @Override
        public void onAbort() {
        }

        /* disconnected */
        @Override
        public void onDisconnected() {
            // Shown on every disconnect, whether or not any records were received.
            MessageDialog disConnectedDialog = new MessageDialog("", context.getResources().getString(R.string.WD_COMM_STATE_05), null);
            disConnectedDialog.show(activity.getFragmentManager(), "dialog");
            // With nothing received, the dialog just closes and the callback is not invoked.
            // Otherwise the collected records are delivered before the dialog closes.
            if (syncedRecords.size() == 0) {
                progressDialog.dismiss();
            }else{
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSyncComplete(syncedRecords);
                        }
                        progressDialog.dismiss();
                    }
                });
            }

        }

        @Override
        public void onSetupComplete(int modelCode, int majorVersion, int minorVersion, int checkDigit) {
        }

        @Override
        public void onProgress(int index, int size) {
        }

        @Override
        public void onStepProgress(int step) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onStop() {
            // Delivers whatever has arrived so far, possibly an empty list, then closes the
            // progress dialog. The stop message below is shown independently, and its buttons do
            // nothing.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSyncComplete(syncedRecords);
                    }
                    progressDialog.dismiss();
                }
            });
            MessageDialog stopMessageDialog = new MessageDialog("",  activity.getResources().getString(R.string.WD_ERR_27), new MessageDialog.MessageDialogListener() {
                @Override
                public void onConfirmed() {

                }

                @Override
                public void onCancelled() {

                }
            });
            stopMessageDialog.show(activity.getFragmentManager(), "dialog");
        }

        @Override
        public void onLiveModeChanged(boolean isLive) {
        }

        @Override
        public void onFlagReceived(int total, boolean batteryLow) {
        }

        @Override
        public void onFlagValueReceived(int status, boolean lampOn, int progress) {
        }

        @Override
        public void onFlagsReceived(int status, boolean lampOn, int progress, int current) {
        }

        @Override
        public void onMeasurementReceived(Result value) {
        }

        @Override
        public void onRangeReceived(int range) {

        }

        @Override
        public void onRangeError(int type, int count) {
            // Any range report restarts the count of received records.
            completedCount = 0;

            MessageDialog errorDialog = null;
            // Type 0 with a nonzero count carries the number of records to expect and shows no
            // dialog. Type 0 with count 0, or any other type, shows the error and ends the sync
            // when that dialog is cancelled.
            if (type == 0) {
                if (count == 0) {
                    errorDialog = new MessageDialog("", activity.getResources().getString(R.string.WD_ERR_20), new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {
                        }

                        @Override
                        public void onCancelled() {
                            // Cancelling the error closes the progress dialog and delivers the
                            // records collected so far. Confirming leaves the progress dialog
                            // open.
                            progressDialog.dismiss();
                            if (callback != null) {
                                callback.onSyncComplete(syncedRecords);
                            }
                        }
                    });
                } else {
                    // remember the number of records to be received
                    totalCount = count;

                }
            } else {
                errorDialog = new MessageDialog("", activity.getResources().getString(R.string.WD_ERR_20), new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmed() {

                    }

                    @Override
                    public void onCancelled() {
                        progressDialog.dismiss();
                        if (callback != null) {
                            callback.onSyncComplete(syncedRecords);
                        }
                    }
                });
            }
            // Null only in the type 0, nonzero-count case.
            if(errorDialog != null){
                errorDialog.show(activity.getFragmentManager(), "dialog");
            }
        }

        @Override
        public void onMeasurement(Result value) {

            completedCount += 1;
            // prepareRecord fills the record in place and returns it, so prepared is the same
            // object as value.
            Result prepared = prepareRecord(value);
            // The record is stored at once, before it is added to the synced list.
            ArrayList<Result> storeTarget = new ArrayList<>();
            storeTarget.add(prepared);
            recordStore.storeMeasurements(storeTarget);
            syncedRecords.add(prepared);
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final variables. This also freezes the count for this record even if
            // more arrive before the post runs.
            final int count = completedCount;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The transfer counts as done once count reaches totalCount. If totalCount was
                    // never set it is still 0, so the first record already completes it.
                    if (totalCount <= count) {
                        progressBar.setProgress(100);
                        if (callback != null) {
                            callback.onSyncComplete(syncedRecords);
                        }
                        progressDialog.dismiss();
                    }else {
                        // The float cast avoids integer division, which would give 0 until the
                        // end. With 3 of 8 received, 3/8 is 0.375, times 100 gives 37.5, which is
                        // truncated to 37.
                        int progress = (int) ((float) count / totalCount * 100);
                        progressBar.setProgress(progress);
                    }
                }
            });
        }
    };

    // fills the received record with device, app and setting information
    private Result prepareRecord(Result record) {

        // set defaults
        record.setRank(AppPrefs.getInstance().getLoginUserSeq(context));
        // The record is changed and returned as the same object. Point name, code, label and
        // display name are blanked here so that only the matches below can refill them; the other
        // fields take the login user, tester serial and versions, current time, and phone and app
        // details.
        record.setName("");
        record.setCode("");
        record.setLabel("");
        record.setDisplayName("");
        record.setReference(communicator.getSerialNumber());
        record.setReferenceRange(DateUtils.formatNow());
        record.setTag(AppUtils.formatVersion(communicator.getModelCode()));
        record.setSubtitle(AppUtils.formatVersion(communicator.getSoftwareVersion()));
        record.setRevision(communicator.getHardwareVersion());
        record.setCategory(DateUtils.today());
        record.setGroup(Build.VERSION.RELEASE);
        record.setRemarks(Build.DEVICE);
        record.setUnitName(AppUtils.getDeviceId());
        record.setUnitSymbol(AppUtils.getAppVersionName(context));
        record.setDecimals(0);

        // initialize
        record.setComment("");
        // The operator stays empty unless a procedure matches the cycle below.
        record.setOperator("");

        // update procedure info
        int cycle = record.getCycle();
        // A cycle of 0 skips the procedure lookup.
        if (cycle != 0) {
            // Fully qualified because this class shares the simple name SyncController with the
            // Controller-package class that loads procedures.
            jp.co.velrilor.biochemifa.lumitester.Controller.SyncController procedureHelper = new jp.co.velrilor.biochemifa.lumitester.Controller.SyncController(context);
            ArrayList<Procedure> data = procedureHelper.loadRecords();
            // The labelled break ends the loop at the first procedure whose number equals the
            // cycle, so later duplicates are ignored.
            outerLoop:
            for (Procedure p : data) {
                if (p.getNumber() == cycle) {
                    record.setOperator(p.getTitle());

                    // The display name comes from the procedure's condition only when its count is
                    // nonzero; otherwise it stays empty.
                    if (p.getCount() != 0) {
                        record.setDisplayName(p.getCondition().getTitle());
                    }
                    break outerLoop;
                }
            }
        }

        // fill in measure point info matched by server id
        MeasurePointController measureController = new MeasurePointController(context);
        ArrayList<String> whereList = new ArrayList<>();
        whereList.add(SqlFilters.equalInt("server_id", record.getSampleCount()));
        // Excluding server_id 0 means a record whose sample count is 0 matches no point.
        whereList.add(SqlFilters.notEqualInt("server_id", 0));
        ArrayList<Item> data = measureController.queryMeasurePoints(null, SqlFilters.joinAnd(whereList));

        // Zero or several matches leave mode, name, code, label and description as set above.
        if (data.size() == 1) {
            record.setMode(data.get(0).getIndex());
            record.setName(data.get(0).getTitle());
            record.setCode(data.get(0).getSubtitle());
            record.setLabel(data.get(0).getIconFile());

            // Only the low two bits of the status pick the description. For example, status 6
            // gives 6 & 3 = 2, so the description becomes "2"; a result of 0 leaves the
            // description unchanged.
            switch(record.getStatus() & 0x03) {
                case 1:
                    record.setDescription("0");
                    break;
                case 2:
                    record.setDescription("2");
                    break;
                case 3:
                    record.setDescription("1");
                    break;
            }
        }
        return record;
    }
}
