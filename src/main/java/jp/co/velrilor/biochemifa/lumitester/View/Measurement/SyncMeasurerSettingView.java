/*
 * Shows a modal AlertView where the user picks a measurer for each day in a list of results, using
 * a MeasurerSettingAdapter in a RecyclerView. Confirming copies the choices into those same Result
 * objects and passes the list to the caller's listener. The close button is hidden and the close
 * event does nothing. A LumiTester disconnection while the view is open shows a WD_COMM_STATE_05
 * dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class SyncMeasurerSettingView {
    private Context context;
    private Activity activity;
    private AlertView alertView;
    private RecyclerView recyclerView;
    private MeasurerSettingAdapter adapter;
    private OnMeasurersSelectedListener callback;
    private MeasurerController controller;
    private ArrayList<Reminder> measurers;
    private ArrayList<Result> measurements;

    public interface OnMeasurersSelectedListener {
        void onMeasurersSelected(ArrayList<Result> measurements);
    }

    private AlertView.ButtonClickListener confirmListener = new AlertView.ButtonClickListener() {
        // Selections are applied and reported only when a callback is present; the alert is
        // dismissed either way.
        @Override
        public void onButtonClick() {
            if (callback != null) {
                adapter.applySelectedMeasurers();
                callback.onMeasurersSelected(measurements);
            }

            alertView.dismiss();
        }
    };

    // 処理なし
    private AlertView.ButtonClickListener cancelListener = new AlertView.ButtonClickListener() {
        // Registered as the close event, so closing leaves the results unchanged and no callback
        // fires.
        @Override
        public void onButtonClick() {
            // 処理なし
        }
    };

    /**
     * LumiTesterとの通信コールバック
     */
    private LumiTesterLink.DeviceCallback communicationListener =
            new LumiTesterLink.DeviceCallback() {
                //----------------------------------------------------------------------
                // LumiTesterとの通信が切れた場合のイベント
                @Override
                public void onDisconnected() {
                    // アラート
                    new MessageDialog("", context.getResources().getString(R.string.WD_COMM_STATE_05), null)
                            .show(activity.getFragmentManager(), "dialog");
                }

                // All device events other than the disconnection above are ignored; the
                // disconnection dialog is shown with no listener attached.
                @Override
                public void onStatusChanged(int status) {

                }

                @Override
                public void onProgress(int progress, int total) {

                }

                @Override
                public void onSetupComplete(int battery, int errorCode, int additionalErrorCode, int softwareVersion) {

                }

                @Override
                public void onFlagReceived(int index, boolean value) {

                }

                @Override
                public void onFlagValueReceived(int index, boolean value, int targetValue) {

                }

                @Override
                public void onFlagsReceived(int index, boolean value, int targetValue, int targetValueBitmask) {

                }

                @Override
                public void onMeasurementReceived(Result result) {

                }

                @Override
                public void onLiveModeChanged(boolean isLive) {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onBatchCount(int value) {

                }

                @Override
                public void onBatchProgress(int progress, int total) {

                }

                @Override
                public void onCheckResult(int code, boolean success) {

                }

                @Override
                public void onMeasurement(Result result) {

                }

                @Override
                public void onEnabledChanged(boolean isEnabled) {

                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onLampStateChanged(boolean isOpened) {

                }

                @Override
                public void onTimeout(int code) {

                }

                @Override
                public void onStepFailed(int step, int timeout) {

                }

                @Override
                public void onAbort() {

                }

                @Override
                public void onRangeReceived(int index) {

                }

                @Override
                public void onRangeError(int xOffset, int yOffset) {

                }

                @Override
                public void onDone() {

                }

                @Override
                public void onStepProgress(int step) {

                }

            };

    /**
     * The alert is shown before the fields are set. This order works because confirmListener reads
     * callback, adapter and measurements only when the button is pressed.
     */
    public SyncMeasurerSettingView(View view, Context context, Activity parentActivity, String title, ArrayList<Result> measurements, OnMeasurersSelectedListener callback) {
        this.alertView = new AlertView(context, parentActivity, confirmListener);
        this.alertView.show(view, R.layout.layout_sync_measurer_setting, context.getResources().getString(R.string.WD_SEL_03), 16);
        this.alertView.setCloseButtonVisible(false);

        this.alertView.setAlertViewCloseEvent(cancelListener);

        this.context = context;
        this.activity = parentActivity;
        this.callback = callback;
        this.measurements = measurements;

        this.recyclerView = this.alertView.getChildView().findViewById(R.id.recyclerViewMeasurerSet);

        AccountController accountController = new AccountController(this.context);
        this.controller = new MeasurerController(this.context, accountController.loadUser());
        // 測定者一覧
        this.measurers = this.controller.loadUserList();

        // The adapter gets the same list object, so applySelectedMeasurers edits the very results
        // later passed to the callback.
        this.adapter = new MeasurerSettingAdapter(parentActivity, this.context, this.measurements);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(this.adapter);

        // 一覧を更新
        this.adapter.notifyDataSetChanged();

        // Registers this view's callback with the shared LumiTesterLink so a disconnection while
        // the alert is open raises the message dialog.
        LumiTesterLink.getInstance().connect(context, this.communicationListener);
    }
}
