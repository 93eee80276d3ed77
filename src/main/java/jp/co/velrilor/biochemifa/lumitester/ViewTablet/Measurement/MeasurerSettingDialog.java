/*
 * Shows an alert with one row per measurement day, backed by MeasurerSettingAdapter, and a confirm
 * button that applies the chosen measurer names and hands the results back through
 * OnSetDoneListener. The constructor builds the alert, wires the list, and registers a device
 * callback with the shared LumiTesterLink. That callback reacts only to a disconnect, by sending
 * messages to the hosting TabCommonActivity. The results list is shared with the adapter and
 * edited in place, so the caller's list object carries the new display names.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class MeasurerSettingDialog implements View.OnClickListener {
    public interface OnSetDoneListener {
        /**
         * Receives the same list object passed to the constructor, after the selected names have
         * been written into its results.
         */
        void onSetDone(ArrayList<Result> measurements);
    }

    private RecyclerView recyclerView;
    private Button confirmButton;
    private MeasurerSettingAdapter adapter;

    /**
     * Same list object as the constructor argument; the adapter sets display names on its entries
     * directly.
     */
    private ArrayList<Result> measurements;

    private AlertView dialog;
    private Activity activity;
    private Context context;
    private MeasurerController measurerRepository;
    private ArrayList<Reminder> measurers;

    private OnSetDoneListener listener;

    public MeasurerSettingDialog(final View parentView, final Context context, final Activity activity, String title, final ArrayList<Result> list, OnSetDoneListener l) {
        dialog = new AlertView(context, activity);
        dialog.show(parentView, R.layout.layout_sync_measurer_setting, title, 16);
        // With the close button hidden, the confirm button is the visible way to leave the dialog.
        dialog.setCloseButtonVisible(false);

        dialog.setAlertViewCloseEvent(closeListener);
        // コンテキスト処理
        this.context = context;
        this.activity = activity;
        // リスナ
        listener = l;

        measurements = list;

        // Both views come from the inflated alert layout, so show must run before these lookups.
        recyclerView = dialog.getChildView().findViewById(R.id.recyclerViewMeasurerSet);
        confirmButton = dialog.getChildView().findViewById(R.id.buttonSyncMeasurerSet);
        confirmButton.setOnClickListener(this);

        // 測定者一覧を取得
        AccountController ac = new AccountController(this.context);
        measurerRepository = new MeasurerController(this.context, ac.loadUser());
        measurers = measurerRepository.loadUserList();

        // リスト作成
        adapter = new MeasurerSettingAdapter(this.activity, this.context, measurements);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // The activity must be a TabCommonActivity, because the disconnect handler casts it to
        // send its messages.
        LumiTesterLink.getInstance().connect(this.context, commListener);
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is handled; clicks from any other view fall through with no
        // effect.
        switch (view.getId()) {
            case R.id.buttonSyncMeasurerSet:
                // Names are applied and returned only when a listener was supplied; the dialog is
                // dismissed either way.
                if (listener != null) {
                    adapter.applySelectedMeasurerNames();
                    listener.onSetDone(measurements);
                }
                dialog.dismiss();
                break;
        }
    }

    /**
     * Empty handler, since the close button is hidden in the constructor.
     */
    private AlertView.AlertViewCloseListener closeListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {
        }
    };

    /**
     * Of the device events, only onDisconnected does anything; every other method here has an
     * empty body.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // The bundle carries an empty title and the disconnected-state message text for the
            // activity to show.
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", context.getResources().getString(R.string.WD_COMM_STATE_05));
            ((TabCommonActivity) activity).sendMessage(5722948, bundle, null);
            ((TabCommonActivity)activity).sendEmptyMessage(5722947);
        }
        @Override
        public void onStepProgress(int percent) {}
        @Override
        public void onStepFailed(int code, int step) {}
        @Override
        public void onMeasurement(Result result) {}
        @Override
        public void onAbort() {}
        @Override
        public void onStop() {}
        @Override
        public void onCompleted() {}
        @Override
        public void onStatusChanged(int status) {}
        @Override
        public void onLampStateChanged(boolean enabled) {}
        @Override
        public void onRangeError(int step, int types) {}
        @Override
        public void onProgress(int rest, int count) {}
        @Override
        public void onTimeout(int step) {}
        @Override
        public void onSetupComplete(int deviceId, int hardwareVersion, int softwareVersion, int timeSetting) {}
        @Override
        public void onFlagReceived(int setting, boolean flag) {}

        @Override
        public void onFlagValueReceived(int setting, boolean enable, int value) {}

        @Override
        public void onFlagsReceived(int setting, boolean enableA, int numberA, int numberB) {}

        @Override
        public void onRangeReceived(int line) {}

        @Override
        public void onDone() {

        }

        @Override
        public void onMeasurementReceived(final Result result) {}

        @Override
        public void onLiveModeChanged(boolean started) {}

        @Override
        public void onBatchCount(final int count) {}

        @Override
        public void onBatchProgress(final int round, final int time) {}

        @Override
        public void onCheckResult(int types, boolean isError) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }
    };
}
