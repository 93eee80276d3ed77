/*
 * Runs the screen for one LumiTester measurement. Device callbacks post numbered messages, and
 * handleMessage acts on them: it shows or removes a wait panel and a standby panel, runs a
 * once-per-second countdown from a background Timer, and raises alerts. When a result arrives it
 * fills in the result and shows it. The timer, both panels, the error view and resultReceived are
 * shared by the callback, the timer task and handleMessage. Each of these is set to null when
 * released so a later event can create it again.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseScreenFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.error.ErrorAlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

//==============================================================================
/**
 * MeasurementNowFragment class
 * <pre>
 * [目的]
 *  測定中ワーニング表示画面を表示
 * </pre>
 */
public class MeasurementNowFragment extends BaseScreenFragment {

    // 待機ダイアログ
    private CoverErrorPanel waitDialog;

    /**
     * スタンバイダイアログ
     */
    private PutTesterPanel standbyView;

    /**
     * カウントダウンテキスト
     */
    private TextView countDownText;

    /**
     * タイマー
     */
    private Timer timer;

    /**
     * タイマータスク
     */
    private CountDownTask countDownTask;

    /**
     * 測定結果受信済みフラグ
     */
    private boolean resultReceived;

    /**
     * カウントダウンの値
     */
    private int countDownValue = 0;

    /**
     * Point being measured, read from the "measurement_point" argument. Its title, subtitle, icon
     * file, sequence, index, scale and offset are copied into each received result, and the result
     * is then appended to it.
     */
    private Item measurementPoint;

    /**
     * ビュー
     */
    private View rootView;

    /**
     * エラーダイアログ
     */
    private ErrorAlertView errorDialog;

    /**
     * LumiTesterとの通信コールバック
     */
    private LumiTesterLink.DeviceCallback communicationListener =
            new LumiTesterLink.DeviceCallback() {
        //----------------------------------------------------------------------
        // LumiTesterとの通信が切れた場合のイベント
        //----------------------------------------------------------------------
        @Override
        public void onDisconnected() {
            // Only the references are dropped here; the panels are not dismissed on this path, and
            // the alert is raised through sendEmptyMessage(7).
            waitDialog = null;
            standbyView = null;

            // カウントダウンのタスクを破棄する。
            if (timer != null) {
                // Cancelling stops CountDownTask. Clearing the reference matters because message 0
                // only schedules a new countdown while timer is null.
                timer.cancel();
                timer = null;
            }

            // アラート
            sendEmptyMessage(7);

        }

        // The status, progress, setup, flag, live-mode, stop, batch-progress, check, measurement,
        // timeout, range and step-progress events are all ignored on this screen.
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
            // 測定結果コールバック
            resultReceived = true;
            // resultReceived is raised before posting, so the disconnect alert's OK handler, which
            // checks it, keeps the user here once a result exists. The Result travels in msg.obj
            // to case 6.
            sendMessageWithObject(6, result);
        }

        @Override
        public void onLiveModeChanged(boolean isLive) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int value) {
            // A batch count is handled as a device error code: the countdown stops and the value
            // goes to message 9, which shows it only if AppUtils.isValidCode accepts it.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            Bundle args = new Bundle();
            args.putInt("error_code", value);
            sendMessage(9, args);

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
            // Only a disable event is forwarded; message 3 swaps the wait panel for the standby
            // panel and stops the countdown.
            if (!isEnabled) {
                sendEmptyMessage(3);
            }
        }

        @Override
        public void onCompleted() {
            // Message 4 only removes the wait panel.
            sendEmptyMessage(4);
        }

        @Override
        public void onLampStateChanged(boolean isOpened) {
            // Only an opened lamp is forwarded; message 2 replaces the standby panel with the wait
            // panel and stops the countdown.
            if (isOpened) {
                sendEmptyMessage(2);
            }
        }

        @Override
        public void onTimeout(int code) {

        }

        @Override
        public void onStepFailed(int step, int timeout) {

            // Step 0 starts a countdown of timeout seconds, so step 0 with timeout 5 shows 5 and
            // counts down to 0. Any other step stops the countdown and shows the WD_COMM_STATE_03
            // alert through message 8.
            if (step == 0) {
                // カウントダウンを開始する。
                Bundle args = new Bundle();
                args.putInt("count_down", timeout);
                sendMessage(0, args);
            } else {
                // カウントダウンのタスクを破棄する。
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // アラート
                sendEmptyMessage(8);
            }

        }

        @Override
        public void onAbort() {
            // Message 5 only removes the standby panel.
            sendEmptyMessage(5);
        }

        @Override
        public void onRangeReceived(int index) {

        }

        @Override
        public void onRangeError(int xOffset, int yOffset) {

        }

        @Override
        public void onDone() {
            // Message 10 shows the WD_NOTIFY_04 alert, whose OK returns to the tab screen.
            sendEmptyMessage(10);
        }

        @Override
        public void onStepProgress(int step) {

        }
    };

    //--------------------------------------------------------------------------
    // 表示するメッセージに応じてダイアログをクリックした時の処理を宣言します。
    //--------------------------------------------------------------------------
    private MessageDialog.MessageDialogListener navigationListener =
            new MessageDialog.MessageDialogListener() {
        //------------------------------------------------------------------
        // ダイアログを表示させてCancelを押した時に動作を宣言します。
        //------------------------------------------------------------------
        @Override
        public void onCancelled() {

        }

        //------------------------------------------------------------------
        // ダイアログを表示させてOKを押した時の動作を宣言します。
        //------------------------------------------------------------------
        @Override
        public void onConfirmed() {

            // The destination is chosen by comparing the shown dialog's message text with the
            // three alert strings this fragment raises. Changing those strings, or which string an
            // alert uses, changes the routing.
            Intent intent;
            // WD_COMM_STATE_05を表示した場合
            if (messageDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_05))) {
                // 結果受信済みの場合
                if (resultReceived) {
                    // Once a result has arrived, OK on the disconnect alert leaves the user on
                    // this screen rather than going to the tab screen.
                    return;
                }
                intent = new Intent(getActivity(), TabCommonActivity.class);
            } else if (messageDialog.getMessage().equals(getResources()
                    .getString(R.string.WD_COMM_STATE_03))) {
                // WD_COMM_STATE_03を表示した場合
                intent = new Intent(getActivity(), TabCommonActivity.class);

            } else if (messageDialog.getMessage().equals(getResources()
                    .getString(R.string.WD_NOTIFY_04))){
                // WD_NOTIFY_04を表示した場合
                intent = new Intent(getActivity(), TabCommonActivity.class);
            }else{

                // Any other message closes the dialog without navigating.
                return;
            }
            //--------------------------------------------------------------
            // 指定クラスを開きます。
            //--------------------------------------------------------------
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // These flags clear the existing task, so the tab screen starts as the new root and
            // Back does not return here.
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base view is what gets returned; the measurement layout is inflated into its
        // contentLayout. This local rootView shadows the field until it is stored below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        //----------------------------------------------------------------------
        // フラグメントのxmlファイルを設定します。
        //----------------------------------------------------------------------
        getLayoutInflater().inflate(R.layout.layout_measurement_now,
                contentLayout);

        //======================================================================
        // 　DeviceCallbackを設定する。
        // 　startSetupSequenceをコールする。
        //======================================================================
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
        // The callback is registered before the setup sequence starts, so that events raised
        // during setup reach communicationListener.
        LumiTesterLink.getInstance().startSetupSequence();

        this.countDownText = (TextView) rootView.findViewById(R.id.textViewCountDown);

        this.rootView = rootView;

        /**
         * 測定結果受信済みフラグ　初期化
         */
        resultReceived = false;

        // Needs arguments holding a serialized Item under "measurement_point". With no arguments
        // this line throws. With the key absent, measurementPoint stays null and case 6 fails when
        // a result arrives.
        measurementPoint = (Item) getArguments().getSerializable("measurement_point");

        return rootView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message numbers match the values passed to sendEmptyMessage and sendMessageWithObject by the device
        // callbacks and the countdown task.
        switch (msg.what) {
            // Both panels are removed first. A timer is created only when none is running, so a
            // repeated step-0 failure during a countdown neither restarts it nor resets its value.
            case 0:
                // 待機ダイアログを破棄する。
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                // スタンバイダイアログを破棄する。
                if (standbyView != null) {
                    standbyView.dismiss();
                    standbyView = null;
                }

                // タイマー未実行の場合
                if (timer == null) {

                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    // カウントダウンの初期値
                    countDownValue = msg.getData().getInt("count_down");
                    // With zero delay the task runs at once and then every 1000 ms. A start value
                    // of 3 posts 3, 2, 1 and 0 over about three seconds, and then the task cancels
                    // its timer.
                    timer.schedule(countDownTask, 0, 1000);
                    // Shows the start value right away, before the first tick arrives from the
                    // timer thread.
                    countDownText.setText(String.valueOf(countDownValue));
                }
                break;
            // Tick posted by CountDownTask from the timer thread; only the text changes here.
            case 1:
                countDownText.setText(String.valueOf(msg.getData().getInt("count_down")));
                break;
            // Lamp opened: the standby panel gives way to the wait panel, and any running
            // countdown stops.
            case 2:

                // スタンバイダイアログを破棄する。
                if (standbyView != null) {
                    standbyView.dismiss();
                    standbyView = null;
                }

                // 待機ダイアログを表示する。
                showWaitDialog();

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            case 3:
                // 待機ダイアログを破棄する。
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }

                // スタンバイダイアログを開く。
                showStandbyDialog();

                // タイマーが動いていればキャンセル
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                break;
            case 4:
                // 待機ダイアログを破棄する。
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                break;
            case 5:
                // スタンバイダイアログを破棄する。
                if (standbyView != null) {
                    standbyView.dismiss();
                    standbyView = null;
                }
                break;
            case 6:
                // Completes the result before storing it. Rank gets the login user sequence and
                // the display name gets that user's measurer name. The LumiTester serial, model
                // code, software and hardware versions fill other fields, along with the phone's
                // OS release, device name, device id, app version, current time and time-zone
                // name.
                Result result = (Result) msg.obj;
                result.setRank(AppPrefs.getInstance().getLoginUserSeq(getContext()));
                result.setName(measurementPoint.getTitle());
                result.setCode(measurementPoint.getSubtitle());
                result.setLabel(measurementPoint.getIconFile());
                result.setWellCount(measurementPoint.getSequence());
                result.setMode(measurementPoint.getIndex());
                // The same scale and offset passed to judgeResult with the ratio are also stored
                // below as the minimum and maximum values.
                result.setDescription(ResultDisplay.judgeResult(result.getRatio(), measurementPoint.getScale(), measurementPoint.getOffset()));
                result.setMinValue(measurementPoint.getScale());
                result.setMaxValue(measurementPoint.getOffset());
                result.setDisplayName(AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), getContext()));
                result.setReference(LumiTesterLink.getInstance().getSerialNumber());
                result.setReferenceRange(DateUtils.formatNow());
                result.setTag(AppUtils.formatVersion(LumiTesterLink.getInstance().getModelCode()));
                result.setSubtitle(AppUtils.formatVersion(LumiTesterLink.getInstance().getSoftwareVersion()));
                result.setRevision(LumiTesterLink.getInstance().getHardwareVersion());
                result.setCategory(DateUtils.getTimeZoneName());
                result.setGroup(Build.VERSION.RELEASE);
                result.setRemarks(Build.DEVICE);
                result.setUnitName(AppUtils.getDeviceId());
                result.setUnitSymbol(AppUtils.getAppVersionName(getContext()));
                // One decimal place and an empty comment are fixed for every result from this
                // screen.
                result.setDecimals(1);
                result.setComment("");
                // The result is appended before the result view is built, so that view receives
                // the point including this result.
                measurementPoint.addStep(result);

                // The view's action starts a download through MeasurePointController behind a
                // progress indicator. Success and failure lead to the same next step, but on
                // failure it waits until the error dialog is confirmed.
                new MeasurementResultView(rootView, getContext(), getActivity(), measurementPoint, new MeasurementResultView.ResultListener() {
                    @Override
                    public void onAction() {
                        // Clears the last countdown value before the next cycle.
                        countDownText.setText("");
                        ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
                        new MeasurePointController(getContext()).startDownload(new MeasurePointController.SyncResultListener() {
                            @Override
                            public void onResult(boolean success, String errorMessage) {
                                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);
                                if (!success) {
                                    new MessageDialog("", errorMessage, new MessageDialog.MessageDialogListener() {
                                        @Override
                                        public void onCancelled() {

                                        }

                                        @Override
                                        public void onConfirmed() {
                                            int loginUser = AppPrefs.getInstance().getLoginUserSeq(getContext());
                                            // Same continuation as the success branch below, run
                                            // only after the error dialog is confirmed.
                                            if (AppPrefs.getInstance().isMeasurementOn(loginUser, getContext())) {
                                                LumiTesterLink.getInstance().startSetupSequence();
                                                resultReceived = false;
                                            } else {
                                                // 測定ガイド画面を開き直す
                                                Intent intentGuid = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                                                intentGuid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                // The point, now holding the new result, is passed
                                                // along with request_restart set to true.
                                                intentGuid.putExtra("measurement_point", measurementPoint);
                                                intentGuid.putExtra("request_restart", true);
                                                intentGuid.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                                startActivity(intentGuid);
                                            }
                                        }
                                    }).show(getActivity().getFragmentManager(), "dialog");
                                } else {
                                    int loginUser = AppPrefs.getInstance().getLoginUserSeq(getContext());
                                    // If measurement is still on for the logged-in user, setup
                                    // reruns on this same screen. resultReceived is cleared so a
                                    // later disconnect alert navigates again. Otherwise the guide
                                    // activity is reopened.
                                    if (AppPrefs.getInstance().isMeasurementOn(loginUser, getContext())) {
                                        LumiTesterLink.getInstance().startSetupSequence();
                                        resultReceived = false;
                                    } else {
                                        // 測定ガイド画面を開き直す
                                        Intent intentGuid = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                                        intentGuid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        intentGuid.putExtra("measurement_point", measurementPoint);
                                        intentGuid.putExtra("request_restart", true);
                                        intentGuid.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                        startActivity(intentGuid);
                                    }
                                }
                            }
                        });

                    }
                });

                break;
            // Disconnect alert; its OK is handled by navigationListener using resultReceived.
            case 7:
                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05),
                        navigationListener);
                break;
            // Alert for a failure at any step other than 0.
            case 8:
                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03),
                        navigationListener);
                break;
            // Error code from onBatchCount; codes rejected by AppUtils.isValidCode are ignored.
            // One ErrorAlertView is created and later codes only update it, until onPause clears
            // it so the next code builds a new view.
            case 9:
                // エラーコード
                int errorCode = msg.getData().getInt("error_code");

                // エラーコード範囲内の場合
                if (AppUtils.isValidCode(errorCode)) {

                    // エラーダイアログ未実行の場合
                    if (errorDialog == null) {

                        // Confirming returns to the tab screen with the same task-clearing flags
                        // used by the alerts.
                        errorDialog = new ErrorAlertView(rootView, getContext(), getActivity(), errorCode, new ErrorAlertView.ErrorAlertListener() {
                            @Override
                            public void onConfirm() {
                                // タブ画面に戻る
                                Intent i = new Intent(getActivity(), TabCommonActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        });
                    } else {
                        errorDialog.updateErrorCode(errorCode);
                    }
                }
                break;
            case 10:
                showAlertDialog("", getContext().getResources().getString(R.string.WD_NOTIFY_04),
                        navigationListener);
                break;
        }
    }

    @Override
    public void onPause() {
        // Removes and forgets both panels and the error view so none remain attached while paused;
        // the next matching message creates them again.
        super.onPause();
        //======================================================================
        // 待機ダイアログが表示中の場合
        //======================================================================
        if (waitDialog != null) {
            //----------------------------------------------------------------------
            // 待機ダイアログを非表示にします。
            //----------------------------------------------------------------------
            waitDialog.dismiss();
            waitDialog = null;
        }

        if (standbyView != null) {

            // スタンバイダイアログを破棄する。
            standbyView.dismiss();
            standbyView = null;

        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    //==========================================================================
    // 待機ダイアログを表示
    //==========================================================================
    private void showWaitDialog(){
        //----------------------------------------------------------------------
        // 待機ダイアログ未表示の場合
        //----------------------------------------------------------------------
        if (waitDialog == null) {
            //------------------------------------------------------------------
            // 待機ダイアログを表示します。
            //------------------------------------------------------------------
            waitDialog = new CoverErrorPanel(rootView, getContext(), getActivity(),
                    getString(R.string.WD_NOTIFY_01));
        }
    }

    //==========================================================================
    // スタンバイダイアログを表示
    //==========================================================================
    private void showStandbyDialog(){
        //----------------------------------------------------------------------
        // スタンバイダイアログ未表示の場合
        //----------------------------------------------------------------------
        if (standbyView == null) {
            //------------------------------------------------------------------
            // スタンバイダイアログを表示します。
            //------------------------------------------------------------------
            standbyView = new PutTesterPanel(rootView, getContext(), getActivity(), false);
        }
    }

    //==========================================================================
    // カウントダウン(1s)
    //==========================================================================
    private class CountDownTask extends TimerTask {
        /**
         * Runs on the Timer's thread, so it only posts message 1 and leaves the text to
         * handleMessage. It posts the current value and then decrements it. At 0 it posts 0 once
         * more and cancels the timer.
         */
        @Override
        public void run() {

            if (countDownValue > 0) {
                Bundle args = new Bundle();
                args.putInt("count_down", countDownValue);
                sendMessage(1, args);
                countDownValue--;

            } else if (countDownValue == 0) {
                Bundle args = new Bundle();
                args.putInt("count_down", countDownValue);
                sendMessage(1, args);
                // stop
                Timer current = timer;
                if (current != null) {
                    current.cancel();
                }
                timer = null;
            }

        }
    }

}
