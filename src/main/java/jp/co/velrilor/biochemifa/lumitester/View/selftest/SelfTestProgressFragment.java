/*
 * Runs a self-test screen with a one-second countdown. deviceListener turns device events from
 * LumiTesterLink into numbered messages, and onMessage acts on them: it shows or hides panels,
 * dialogs and the progress indicator, and it starts or stops the countdown. CountDownTask runs on
 * a java.util.Timer thread, where it reads and decrements remainingSeconds and posts each value
 * back as message 1. So timer, remainingSeconds and initialSeconds are shared between that thread
 * and onMessage. onCreateView must run first, because it connects the listener and sets
 * countDownView and selfTestView, which the message cases use.
 */
package jp.co.velrilor.biochemifa.lumitester.View.selftest;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.CoverErrorPanel;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.PutTesterPanel;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class SelfTestProgressFragment extends NoButtonCommonFragment {

    //=========================================================================//
    // 画面構成要素
    //=========================================================================//
    private View selfTestView;
    private TextView countDownView;
    /**
     * Non-null only while the panel from message 2 is shown; message 4 dismisses it and clears the
     * field, so a repeated message 2 opens no second panel.
     */
    private CoverErrorPanel measurementNotice;
    /**
     * Non-null only while the panel from message 3 is shown; message 5 dismisses and clears it.
     */
    private PutTesterPanel measurementWaiter;

    //=========================================================================//
    // タイマ処理
    //=========================================================================//
    private int remainingSeconds;
    /**
     * The count that message 0 received when it started the countdown; messages 4 and 5 restart
     * from this value, not from remainingSeconds.
     */
    private int initialSeconds;
    /**
     * Null whenever no countdown runs: every stopping case, and CountDownTask on reaching zero,
     * cancel and null it, and messages 0, 4 and 5 start a Timer only while it is null.
     */
    private Timer timer;

    //=========================================================================//
    // UI制御変数
    //=========================================================================//
    private CountDownTask countDownTask;

    //=========================================================================//
    // デバイス通信コールバック
    //=========================================================================//
    private LumiTesterLink.DeviceCallback deviceListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // Message 7 stops the countdown and shows the alert whose confirmation finishes the
            // activity.
            sendEmptyMessage(7);
        }

        @Override
        public void onStatusChanged(int result) {
        }

        @Override
        public void onProgress(int status, int countDown) {
            Bundle data = new Bundle();
            data.putInt("count_down", countDown);
            // Status 0 becomes message 0, which starts the countdown from countDown; any other
            // status becomes message 8, which stops it and shows the alert leading back to
            // SelfTestFragment.
            if (status == 0) {
                sendMessage(0, data);
            } else {
                sendMessage(8, data);
            }
        }

        @Override
        public void onSetupComplete(int value1, int value2, int value3, int value4) {
        }

        @Override
        public void onFlagReceived(int status, boolean enabled) {
        }

        @Override
        public void onFlagValueReceived(int target, boolean operation, int mode) {
        }

        @Override
        public void onFlagsReceived(int target, boolean tag, int alphabet, int number) {
        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onLiveModeChanged(boolean success) {
            Bundle data = new Bundle();
            data.putBoolean("test_result", success);
            sendMessage(6, data);
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onTimeout(int percent) {
        }

        @Override
        public void onRangeError(int expected, int measured) {
        }

        @Override
        public void onCheckResult(int target, boolean enabled) {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onEnabledChanged(boolean required) {
            if (required) {
                sendEmptyMessage(3);
            }
        }

        @Override
        public void onCompleted() {
            // Message 4 restarts the countdown and removes the panel opened by message 2.
            sendEmptyMessage(4);
        }

        @Override
        public void onBatchCount(int level) {
        }

        @Override
        public void onBatchProgress(int status, int count) {
        }

        // Only a true flag posts message 2. Clearing is reported separately through
        // onCompleted.
        @Override
        public void onLampStateChanged(boolean error) {
            if (error) {
                sendEmptyMessage(2);
            }
        }

        @Override
        public void onAbort() {
            // Message 5 restarts the countdown and removes the panel opened by message 3.
            sendEmptyMessage(5);
        }

        @Override
        public void onStepProgress(int progress) {
        }

        @Override
        public void onStepFailed(int date, int time) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onRangeReceived(int centiCel) {
        }
    };

    //=========================================================================//
    // ダイアログコールバック
    //=========================================================================//
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onConfirmed() {
            // Tells the two alerts apart by comparing the confirmed dialog's text with the strings
            // used in cases 7 and 8; any other text does nothing.
            if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_05))) {
                Objects.requireNonNull(getActivity()).finish();
            } else if (confirmDialog.getMessage().equals(getResources().getString(R.string.WD_COMM_STATE_03))) {
                ((CommonActivity)getActivity()).replaceFragment(new SelfTestFragment());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The self-test layout goes into the base class's constraintLayout, inside the view that
        // super.onCreateView built.
        getLayoutInflater().inflate(R.layout.layout_self_test_now, constraintLayout);
        // タイトル設定
        getActivity().setTitle(R.string.WD_SM_04);
        // 画面の色変
        openScreen(R.color.colorWhiteTwo);
        // デバイス通信のセットアップ
        LumiTesterLink.getInstance().connect(getContext(), deviceListener);
        // ステータスバー表示
        LumiTesterLink.getInstance().startBatchSequence();
        ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
        // カウントダウンビュー初期化
        countDownView = (TextView) view.findViewById(R.id.textViewSelfTestCountDown);
        // プログレスバー設定
        ((CommonActivity)getActivity()).setHomeAsUpDisabled(true);
        // ビュー保持
        selfTestView = view;
        return view;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ((CommonActivity)Objects.requireNonNull(getActivity())).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                // カウントダウン開始
                if (timer == null) {
                    // Once a countdown is running, later progress messages leave it alone.
                    // Example: count_down 30 shows 30 here; the task's immediate first run posts
                    // 30 again, then 29, 28 and so on down to 0, one second apart.
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    remainingSeconds = msg.getData().getInt("count_down");
                    initialSeconds = remainingSeconds;
                    // Delay 0 runs the first tick at once, and period 1000 ms repeats it every
                    // second.
                    timer.schedule(countDownTask, 0, 1000);
                    countDownView.setText(String.valueOf(remainingSeconds));
                }
                break;
            case 1:
                // Only CountDownTask posts this message, and it carries the value from before the
                // decrement.
                countDownView.setText(String.valueOf(msg.getData().getInt("count_down")));
                break;
            case 2:
                // テスター非装着パネル依頼
                if (measurementNotice == null) {
                    measurementNotice = new CoverErrorPanel(selfTestView, getContext(), getActivity(), getString(R.string.WD_NOTIFY_01));
                }
                if (timer != null) {
                    // The lamp-error panel pauses the countdown until message 4 restarts it.
                    timer.cancel();
                    timer = null;
                }
                break;
            case 3:
                // テスター装着依頼
                if (measurementWaiter == null) {
                    measurementWaiter = new PutTesterPanel(selfTestView, getContext(), getActivity(), true);
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            case 4:
                // カウントダウン再開
                if (timer == null) {
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    // This restarts from the start, so a countdown interrupted at 12 of 30 begins
                    // again at 30. If message 0 never arrived, initialSeconds is still 0, and the
                    // task posts 0 and stops on its first run.
                    remainingSeconds = initialSeconds;
                    timer.schedule(countDownTask, 0, 1000);
                    countDownView.setText(String.valueOf(remainingSeconds));
                }
                // テスター非装着パネル消去
                if (measurementNotice != null) {
                    measurementNotice.dismiss();
                    measurementNotice = null;
                }
                break;
            case 5:
                // カウントダウン再開
                if (timer == null) {
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    remainingSeconds = initialSeconds;
                    timer.schedule(countDownTask, 0, 1000);
                    countDownView.setText(String.valueOf(remainingSeconds));
                }
                // テスター装着パネル消去
                if (measurementWaiter != null) {
                    measurementWaiter.dismiss();
                    measurementWaiter = null;
                }
                break;
            case 6:
                // 自己診断結果パネル表示
                new SelfTestResultPopup(getView(), getContext(), getActivity(), msg.getData().getBoolean("test_result"));
                break;
            case 7:
                // Cancelling first stops further tick messages from changing the count behind the
                // alert.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                //プログレスバーを解除します。
                ((CommonActivity)Objects.requireNonNull(getActivity())).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);

                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), dialogListener);
                break;
            case 8:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                //プログレスバーを解除します。
                ((CommonActivity)Objects.requireNonNull(getActivity())).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);

                showAlertDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), dialogListener);
                break;
        }
    }

    //=========================================================================//
    // タイマタスク処理クラス
    //=========================================================================//
    private class CountDownTask extends TimerTask {
        /**
         * Posts the current value and then decrements it, so a start of N shows N, N-1 down to 0
         * over N+1 ticks. At exactly 0 this tick still posts 0 but cancels and clears timer;
         * remainingSeconds then ends at -1, and the cancelled Timer runs the task no more.
         */
        public void run() {
            if (remainingSeconds <= 0 && remainingSeconds == 0) {
                // Reading timer once means the null check and the cancel use the same reference,
                // even if onMessage nulls the field in between.
                Timer current = timer;
                if (current != null) {
                    current.cancel();
                }
                timer = null;
            }
            Bundle bundleCountDown = new Bundle();
            bundleCountDown.putInt("count_down", remainingSeconds);
            sendMessage(1, bundleCountDown);
            remainingSeconds--;
        }
    }
}
