/*
 * Pulls stored measurements from the connected tester, shows progress, and returns the received
 * results through OnSyncDoneListener. The constructor opens the progress alert, registers
 * commListener with the shared LumiTesterLink, and then starts the data sequence. onRangeError at
 * step 0 supplies the expected total or reports that there is nothing to sync. Each onMeasurement
 * fills in the result, stores it, appends it, and posts a progress update, and the update finishes
 * the sync once the count reaches the total. A disconnect, a stop or a range error ends the sync
 * early and hands over whatever was received.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.SyncController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class SyncProgressDialog {
    public interface OnSyncDoneListener {
        void onSyncDone(ArrayList<Result> measurements);
    }

    private ProgressBar progressBar;

    private Context context;
    private Activity activity;

    private OnSyncDoneListener listener;

    private LumiTesterLink commManager;
    private MeasurementController measurerRepository;

    private AlertView dialog;

    public SyncProgressDialog(View parentView, Context context, Activity activity, String title, OnSyncDoneListener listener) {
        dialog = new AlertView(context, activity);
        dialog.show(parentView, R.layout.layout_sync_progress, title, 16);
        // コンテキスト処理
        this.context = context;
        this.activity = activity;
        // リスナ
        this.listener = listener;
        dialog.setCloseButtonVisible(false);

        progressBar = dialog.getChildView().findViewById(R.id.progressBarSyncProgress);
        // A single shared link instance; connect below replaces its callback with this dialog's
        // listener.
        commManager = LumiTesterLink.getInstance();

        // The callback is registered before startDataSequence, so events produced by the sequence
        // reach commListener.
        commManager.connect(this.context, commListener);
        // Used only to store each received result as it arrives.
        measurerRepository = new MeasurementController(this.context, this.activity);

        commManager.startDataSequence();
    }

    /**
     * UI work from the callbacks is posted here, to run on the looper of the thread that
     * constructed the dialog.
     */
    private final Handler handlerTemp = new Handler();
    /**
     * Filled results in arrival order. Every onSyncDone call receives this same list object.
     */
    private ArrayList<Result> receivedMeasurements = new ArrayList<Result>();
    /**
     * Results received in the current sync; onRangeError resets it to 0.
     */
    private int receivedCount;
    /**
     * Expected number of results, set by onRangeError with step 0 and a non-zero types value; it
     * stays 0 until then.
     */
    private int totalCount;

    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", context.getResources().getString(R.string.WD_COMM_STATE_05));
            ((TabCommonActivity) activity).sendMessage(5722948, bundle, null);
            ((TabCommonActivity)activity).sendEmptyMessage(5722947);

            // 問答無用でやめる
            if (receivedMeasurements.size() == 0) {
                // 一件も取得できなかった場合
                dialog.dismiss();
            } else {
                // With at least one result received, dismissal and the listener call are posted to
                // the handler. With none, the dialog is only dismissed, and the listener is never
                // told.
                handlerTemp.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onSyncDone(receivedMeasurements);
                        }
                    }
                });
            }
        }
        @Override
        public void onStepProgress(int percent) {}
        @Override
        public void onStepFailed(int code, int step) {}
        @Override
        public void onMeasurementReceived(Result result) {}
        @Override
        public void onAbort() {}
        @Override
        public void onStop() {
            // On stop, the received list is handed over and the dialog dismissed through the
            // handler, while an error message whose buttons do nothing is shown straight away.
            handlerTemp.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSyncDone(receivedMeasurements);
                    }

                    dialog.dismiss();
                }
            });

            new MessageDialog(
                    "",
                    activity.getResources().getString(R.string.WD_ERR_27),
                    new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {
                            // DO NOTHING
                        }

                        @Override
                        public void onNegative() {
                            // DO NOTHING
                        }
                    }
            ).show(activity.getFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
        }
        @Override
        public void onStatusChanged(int status) {}
        @Override
        public void onLampStateChanged(boolean enabled) {}
        @Override
        public void onRangeError(int step, int types) {
            // Any range report restarts the received count, whatever the step.
            receivedCount = 0;
            // At step 0, a types value of 0 means nothing to sync. The user's positive answer
            // dismisses the dialog and returns the list, which may be empty.
            if (step == 0) {
                if (types == 0) {
                    new MessageDialog(
                            "",
                            activity.getResources().getString(R.string.WD_ERR_20),
                            new MessageDialog.DialogCallback() {
                                @Override
                                public void onPositive() {
                                    dialog.dismiss();
                                    if (listener != null) {
                                        listener.onSyncDone(receivedMeasurements);
                                    }
                                }

                                @Override
                                public void onNegative() {}
                            }
                    ).show(activity.getFragmentManager(), "dialog");
                } else {
                    // A non-zero types value at step 0 is the total to expect. Example: types 25
                    // sets totalCount to 25, so the 25th result completes the sync.
                    totalCount = types;
                }
            } else {
                // Any non-zero step is reported with the same message and ends the sync in the
                // same way.
                new MessageDialog(
                        "",
                        activity.getResources().getString(R.string.WD_ERR_20),
                        new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositive() {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onSyncDone(receivedMeasurements);
                                }
                            }

                            @Override
                            public void onNegative() {}
                        }
                ).show(activity.getFragmentManager(), "dialog");
            }
        }

        @Override
        public void onProgress(int rest, int count) {
        }

        @Override
        public void onTimeout(int step) {
        }

        @Override
        public void onSetupComplete(int deviceId, int hardwareVersion, int softwareVersion, int timeSetting) {
        }

        @Override
        public void onFlagReceived(int setting, boolean flag) {
        }

        @Override
        public void onFlagValueReceived(int setting, boolean enable, int value) {}

        @Override
        public void onFlagsReceived(int setting, boolean enableA, int numberA, int numberB) {}

        @Override
        public void onRangeReceived(int line) {
            // do nothing
        }

        @Override
        public void onDone() {
            // do nothing
        }

        @Override
        public void onMeasurement(final Result result) {
            receivedCount ++;

            // fillMeasurement changes and returns the same result object it receives.
            Result temp = fillMeasurement(result);
            ArrayList<Result> records = new ArrayList<Result>();
            records.add(temp);

            // This record is stored before it is added to the received list.
            measurerRepository.storeMeasurements(records);

            receivedMeasurements.add(temp);
            // The count is copied into a final local, so the posted runnable sees this result's
            // count even if more results arrive before it runs.
            final int count = receivedCount;

            handlerTemp.post(new Runnable() {
                @Override
                public void run() {
                    // If totalCount is still 0, the first result already counts as complete.
                    // Example: 10 of 40 sets the bar to 25, and 40 of 40 sets it to 100, calls the
                    // listener and dismisses the dialog.
                    if (totalCount <= count) {
                        progressBar.setProgress(100);
                        if (listener != null) {
                            listener.onSyncDone(receivedMeasurements);
                        }

                        dialog.dismiss();
                    } else {
                        // Float division runs before the multiply so that partial progress is not
                        // cut to 0, and the cast then truncates: 1 of 3 shows 33.
                        int progress = (int)(((float)(count) / totalCount) * 100);
                        progressBar.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onLiveModeChanged(boolean started) {
        }

        @Override
        public void onBatchCount(final int count) {
        }

        @Override
        public void onBatchProgress(final int round, final int time) {
        }

        @Override
        public void onCheckResult(int types, boolean isError) {}

        @Override
        public void onEnabledChanged(boolean enabled) {
        }
    };

    /**
     * Writes login user, tester, app and time details into the result, then adds procedure and
     * measurement point data looked up by the result's cycle and well count. Fields with no
     * matching record keep the blanks set at the start.
     */
    private Result fillMeasurement(Result result) {
        result.setRank(AppPrefs.getInstance().getLoginUserSeq(this.context));

        // These fields are cleared first, so they stay empty when no single measurement point
        // matches below.
        result.setName("");
        result.setCode("");
        result.setLabel("");
        result.setDisplayName("");

        // 測定器固有のID
        result.setReference(commManager.getSerialNumber());
        // Stamps the current time and date using DateUtils formatting, together with the tester's
        // model code and software version.
        result.setReferenceRange(DateUtils.formatNow());
        result.setTag(AppUtils.formatVersion(commManager.getModelCode()));
        result.setSubtitle(AppUtils.formatVersion(commManager.getSoftwareVersion()));
        // 測定器本体のハードウェアバージョン
        result.setRevision(commManager.getHardwareVersion());
        result.setCategory(DateUtils.today());
        // Android 端末のOSバージョン
        result.setGroup(Build.VERSION.RELEASE);
        // Android 端末の名前
        result.setRemarks(Build.DEVICE);
        // デバイスID
        result.setUnitName(AppUtils.getDeviceId());
        // アプリバージョン名
        result.setUnitSymbol(AppUtils.getAppVersionName(this.context));
        // Decimals, comment and operator are reset, and operator stays empty unless a procedure
        // matches.
        result.setDecimals(0);
        result.setComment("");
        result.setOperator("");
        // A cycle of 0 skips the procedure lookup. Otherwise the first procedure whose number
        // equals the cycle sets the operator, and its condition title becomes the display name
        // when the procedure's count is non-zero.
        if (result.getCycle() != 0) {
            SyncController controller = new SyncController(this.context);
            ArrayList<Procedure> records = controller.loadRecords();
            for (Procedure procedure : records) {
                if (procedure.getNumber() == result.getCycle()) {
                    result.setOperator(procedure.getTitle());

                    if (procedure.getCount() != 0) {
                        result.setDisplayName(procedure.getCondition().getTitle());
                    }
                    break;
                }
            }
        }

        MeasurePointController pointController = new MeasurePointController(this.context);
        ArrayList<String> conditions = new ArrayList<String>();
        // The query matches points whose server_id equals the well count and also excludes
        // server_id 0, so a well count of 0 never matches.
        conditions.add(SqlFilters.equalInt("server_id", result.getWellCount()));
        conditions.add(SqlFilters.notEqualInt("server_id", 0));
        ArrayList<Item> measPoints = pointController.queryMeasurePoints(null, SqlFilters.joinAnd(conditions));
        // Point data is applied only on exactly one match; zero or several matches leave mode,
        // name, code and label as they were.
        if (measPoints.size() == 1) {
            result.setMode(measPoints.get(0).getIndex());

            result.setName(measPoints.get(0).getTitle());
            result.setCode(measPoints.get(0).getSubtitle());
            result.setLabel(measPoints.get(0).getIconFile());

            // Maps the low two status bits to a description: 1 gives "0", 3 gives "1", 2 gives
            // "2". When both bits are clear, the description is left unchanged.
            switch (result.getStatus() & 3) {
                case 1:
                    result.setDescription("0");
                    break;
                case 3:
                    result.setDescription("1");
                    break;
                case 2:
                    result.setDescription("2");
                    break;
                default:
                    break;
            }
        }

        return result;
    }

}
