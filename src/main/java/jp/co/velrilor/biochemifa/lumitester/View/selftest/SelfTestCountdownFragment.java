/*
 * Runs the timed countdown of the self-test cleaning step and reacts to device events while it
 * runs. Device callbacks from LumiTesterLink post numbered messages instead of touching views, and
 * onMessage turns each code into a screen change. Code 0 starts the count, 1 redraws the number, 2
 * and 3 pause behind a panel, 4 and 5 restart and close that panel, 6 opens CleaningEndPopup, and
 * 7 and 8 stop the count and show an alert. A java.util.Timer runs CountdownTask once a second,
 * and the timer field, shared with that thread, marks whether a countdown runs. dialogListener
 * picks what OK does from the alert's text.
 */
package jp.co.velrilor.biochemifa.lumitester.View.selftest;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.CoverErrorPanel;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.PutTesterPanel;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * セルフテストのカウントダウン画面
 */

public class SelfTestCountdownFragment  extends NoButtonCommonFragment{
    /* タイトルのView */
    private TextView titleText;
    /* メッセージのView */
    private TextView messageText;
    /* ルートView */
    private View rootView;

    /**
     * Written only in onMessage; CountdownTask posts values and does not set the text itself.
     */
    private TextView countDownText;

    /**
     * Non-null while a countdown is scheduled. Every stop path cancels it and sets it to null so
     * that a later start or restart case can build a new one.
     */
    private Timer timer;
    private CountdownTask countDownTask;
    /**
     * Seconds still to show. CountdownTask posts this value and then decrements it.
     */
    private int remainingSeconds;
    /**
     * Start value taken from the index-0 batch progress. Cases 4 and 5 restart from this value
     * rather than from remainingSeconds.
     */
    private int initialSeconds;

    /* カバーエラー表示View */
    private CoverErrorPanel countdownView;
    /* 計測テスターを挿入してくださいView */
    private PutTesterPanel waitView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
        // Adds layout_self_test_now into the superclass's constraintLayout, and the TextViews
        // looked up below come from it.
        getLayoutInflater().inflate(R.layout.layout_self_test_now, constraintLayout);

        /* タイトルテキストを設定 */
        getActivity().setTitle(R.string.WD_SM_04);

        openScreen(R.color.colorWhiteTwo);

        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
        LumiTesterLink.getInstance().requestBatchStop();

        countDownText = (TextView) view.findViewById(R.id.textViewSelfTestCountDown);

        /* モーダル状態にする */
        ((CommonActivity) getActivity()).setHomeAsUpDisabled(true);

        messageText = (TextView) view.findViewById(R.id.textViewSelfTestText);
        messageText.setText(R.string.WD_h6_2_10);

        titleText = (TextView)view.findViewById(R.id.textViewSelfTextTextTitle);
        titleText.setText(R.string.WD_h6_2_08);

        rootView = view;

        return view;
    }

    @Override
    public void onMessage(Message message) {
        Bundle data;
        Resources res;

        // Codes come from communicationListener and CountdownTask. A code with no case is ignored.
        switch (message.what) {
            /* カウントダウン開始 */
            case 0:
                // A second index-0 progress while a countdown runs is ignored because timer is
                // already set. Example: count_down 10 shows 10 at once. The task, with no delay
                // and a 1000 ms period, posts 10, 9, ..., 1 on its first ten runs and posts code 6
                // on the eleventh, about ten seconds after the start.
                if (timer == null) {
                    timer = new Timer();
                    countDownTask = new CountdownTask();

                    data = message.getData();
                    remainingSeconds = data.getInt("count_down");
                    this.initialSeconds = remainingSeconds;

                    timer.schedule(countDownTask, 0, 1000);
                    countDownText.setText(String.valueOf(remainingSeconds));
                }
                break;
            /* カウントダウン表示更新 */
            case 1:
                data = message.getData();
                // Shows the value the task posted, which is the count before its decrement.
                countDownText.setText(String.valueOf(data.getInt("count_down")));
                break;
            /* カバーエラー表示、カウントダウン停止 */
            case 2:
                // The panel is created once and kept, so repeated cover events do not stack
                // panels. Stopping the timer freezes the shown number until a restart.
                if (countdownView == null) {
                    countdownView = new CoverErrorPanel(rootView, getContext(), getActivity(), getString(R.string.WD_h6_2_09));
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            /* 計測テスター挿入待ち表示、カウントダウン停止 */
            case 3:
                // Same pattern as case 2, but for the panel that asks for the tester to be
                // inserted.
                if (waitView == null) {
                    waitView = new PutTesterPanel(rootView, getContext(), getActivity(), true);
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            /* カウントダウン再開、カバーエラー表示を閉じる */
            case 4:
                // Restarts only if no timer runs, and always from initialSeconds. For example, a
                // count paused at 4 of 10 begins again at 10. The cover-error panel, if any, is
                // then closed and forgotten so that a later case 2 can show it again.
                if (timer == null) {
                    timer = new Timer();
                    countDownTask = new CountdownTask();

                    remainingSeconds = this.initialSeconds;
                    timer.schedule(countDownTask, 0, 1000);
                    countDownText.setText(String.valueOf(remainingSeconds));
                }
                if (countdownView != null) {
                    countdownView.dismiss();
                    countdownView = null;
                }
                break;
            /* カウントダウン再開、計測テスター挿入待ち表示を閉じる */
            case 5:
                // Same as case 4, but for the insert-tester panel. A cover-error panel still on
                // screen stays open.
                if (timer == null) {
                    timer = new Timer();
                    countDownTask = new CountdownTask();

                    remainingSeconds = this.initialSeconds;
                    timer.schedule(countDownTask, 0, 1000);
                    countDownText.setText(String.valueOf(remainingSeconds));
                }
                if (waitView != null) {
                    waitView.dismiss();
                    waitView = null;
                }
                break;
            /* カウントダウン終了：クリーニング終了ポップアップ表示 */
            case 6:
                // No reference is kept here; the popup registers its own callback and handles its
                // own navigation.
                new CleaningEndPopup(getView(), getContext(), getActivity());
                break;
            /* 切断通知 */
            case 7:
                // Stopping the timer keeps the count from finishing while the alert is up.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                res = getContext().getResources();
                // dialogListener tells this alert from the code-8 alert by its message text.
                showAlertDialog("", res.getString(R.string.WD_COMM_STATE_05), dialogListener);
                break;
            /* カウントダウン中止、WD_COMM_STATE_03を表示 */
            case 8:
                // Reached for any batch progress whose index is not 0. The count in its bundle is
                // not read here.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                res = getContext().getResources();
                showAlertDialog("", res.getString(R.string.WD_COMM_STATE_03), dialogListener);
                break;

        }
    }

    /**
     * カウントダウン用クラス
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // Taken whenever remainingSeconds is non-zero, so a start value of 0 ends the
            // countdown on the first run.
            if (remainingSeconds > 0 || remainingSeconds != 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("count_down", remainingSeconds);
                // The value is posted before the decrement, so the first run repeats the start
                // value and the last number shown is 1.
                sendMessage(1, bundle);
                remainingSeconds--;
            } else {
                // Runs on the Timer thread; clearing timer here lets a later case 4 or 5 start a
                // new countdown. timer is read once because other threads clear it too.
                Timer current = timer;
                if (current != null) {
                    current.cancel();
                }
                timer = null;
                // The timer was cancelled in this same run, so it runs the task no more and code 6
                // is posted once per finished countdown.
                sendEmptyMessage(6);
            }
        }
    }

    /* 通信コールバックリスナ */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        // Six callbacks act in this listener, each by posting a code for onMessage; the others are
        // empty.
        @Override
        public void onDisconnected() {
            sendEmptyMessage(7);
        }

        @Override
        public void onLiveModeChanged(boolean isLive) {

        }

        @Override
        public void onProgress(int completed, int total) {

        }

        @Override
        public void onSetupComplete(int currentReading, int totalReadings, int totalTilt, int totalRotation) {

        }

        @Override
        public void onFlagReceived(int index, boolean value) {

        }

        @Override
        public void onFlagValueReceived(int index, boolean value, int tilt) {

        }

        @Override
        public void onFlagsReceived(int index, boolean dark, int tilt, int rotation) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onStatusChanged(int currentReading) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int count) {

        }

        @Override
        public void onBatchProgress(int index, int count) {
            Bundle bundle;
            bundle = new Bundle();
            bundle.putInt("count_down", count);
            // Index 0 starts the countdown, with count as its length in seconds. Any other index
            // leads to the WD_COMM_STATE_03 alert.
            if (index == 0) {
                sendMessage(0, bundle);
            } else {
                sendMessage(8, bundle);
            }
        }

        @Override
        public void onCheckResult(int totalSpaces, boolean totalBubbles) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean rate) {
            // Only false raises the cover-error pause. True posts nothing, and the count waits for
            // onCompleted to restart.
            if (rate== false) {
                sendEmptyMessage(2);
            }
        }

        @Override
        public void onCompleted() {
            // Resumes the count after the cover-error pause.
            sendEmptyMessage(4);
        }

        @Override
        public void onLampStateChanged(boolean isOn) {
            // Only isOn true pauses for the insert-tester panel, and onAbort brings the count
            // back.
            if (isOn) {
                sendEmptyMessage(3);
            }
        }

        @Override
        public void onTimeout(int errorType) {

        }

        @Override
        public void onStepFailed(int step, int errorCode) {

        }

        @Override
        public void onAbort() {
            sendEmptyMessage(5);
        }

        @Override
        public void onRangeReceived(int measuringRange) {

        }

        @Override
        public void onRangeError(int errorType, int isError) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int progress) {

        }
    };

    /**
     * アラートダイアログ：ボタン押下リスナー.
     */
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {

        @Override
        public void onCancelled() {
            // Both branches are empty, so cancelling either alert leaves the screen as it is.
            if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_05))) {

            } else if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_03))) {

            }
        }

        // confirmDialog is read from the superclass. Its message is matched against the two
        // resource strings to pick the action, and any other text does nothing.
        @Override
        public void onConfirmed() {
            /* OKボタンが押下された時処理 */
            /* MessageDialogの表示文言が切断の場合は画面を終了する */
            if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_05))) {
                Objects.requireNonNull(getActivity()).finish();
            }
            /* MessageDialogの表示文言がWD_COMM_STATE_03の場合はセルフテスト画面に遷移する */
            else if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_03))) {
                ((CommonActivity) getActivity()).replaceFragment(new SelfTestFragment());
            }
        }
    };
}
