/*
 * Drives the self-test screen. A button starts a batch sequence on the LumiTesterLink singleton,
 * and device callbacks are turned into numbered messages whose cases in handleMessage open, update
 * and close the progress, countdown, finish, cleaning-end and error popups. A java.util.Timer
 * running CountDownTask decrements the shared countDown once per second and posts each value as
 * message 1. Cover-open, tester-insert and batch-count events cancel the timer, and resume events
 * restart it from countDownArgs, the value stored when the countdown began. The disconnect message
 * and the state messages show a dialog whose confirm, in stateListener, closes every self-test
 * dialog and for one text also removes the fragment.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.CoverErrorPopup;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.PutTesterPopup;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.error.ErrorAlert;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * 自己診断.
 */
public class SelfTestFragment extends CommonFragment implements View.OnClickListener {

    /**
     * 自己診断ボタン.
     */
    private Button selfTestButton;

    /**
     * エラー表示.
     */
    private FrameLayout errorFrame;

    /**
     * 進捗ダイアログ.
     */
    private SelfTestProgressDialog progressDialog;

    /**
     * カウントダウンダイアログ.
     */
    private SelfTestCountDownDialog countDownDialog;

    /**
     * 終了ダイアログ.
     */
    private SelfTestFinishDialog finishDialog;

    /**
     * クリーニング終了ダイアログ.
     */
    private SelfTestCleaningEndDialog cleaningEndDialog;

    /**
     * 蓋開放エラーポップアップ.
     */
    private CoverErrorPopup coverErrorDialog;

    /**
     * 挿入エラーポップアップ.
     */
    private PutTesterPopup measurementDialog;

    /**
     * デバイス異常.
     */
    private ErrorAlert deviceErrorDialog;

    /**
     * タイマー.
     */
    private Timer timer;

    /**
     * カウントダウン.
     */
    private int countDown;

    /**
     * カウントダウンリトライ引数.
     */
    private int countDownArgs;

    /**
     * カウントダウンタスク.
     */
    private CountDownTask countDownTask;

    /**
     * リスナー.
     */
    private MessageDialog.DialogCallback stateListener = new MessageDialog.DialogCallback() {
        /**
         * キャンセル.
         */
        @Override
        public void onNegative() {

        }

        /**
         * 確認.
         */
        @Override
        public void onPositive() {

            // The branch is chosen by comparing the dialog's displayed text with resource strings,
            // so both branches depend on showSimpleDialog being given exactly WD_COMM_STATE_05 or
            // WD_COMM_STATE_03.
            if (simpleDialog.getText().equals(getResources().getString(R.string.WD_COMM_STATE_05))) {
                // すべてのダイアログを閉じる
                if (cleaningEndDialog != null) {
                    // Each dialog is closed and its field cleared, so later null checks in
                    // handleMessage and the listeners treat it as gone.
                    cleaningEndDialog.close();
                    cleaningEndDialog = null;
                }

                if (countDownDialog != null) {
                    countDownDialog.close();
                    countDownDialog = null;
                }

                if (finishDialog != null) {
                    finishDialog.close();
                    finishDialog = null;
                }

                if (progressDialog != null) {
                    progressDialog.close();
                    progressDialog = null;
                }

                // The fragment removes itself only after its dialogs are closed; requireNonNull
                // throws NullPointerException if the fragment is no longer attached and
                // getFragmentManager returns null.
                Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(SelfTestFragment.this).commit();

                ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
                ((TabCommonActivity) Objects.requireNonNull(getActivity())).refreshScreen();
            } else if (simpleDialog.getText().equals(getResources().getString(R.string.WD_COMM_STATE_03))) {
                // ローディングダイアログの表示
                ((TabCommonActivity) getActivity()).showProgress(
                        getResources().getString(R.string.WD_COMM_STATE_02), false);

                // すべてのダイアログを閉じる
                if (cleaningEndDialog != null) {
                    // Unlike the branch above, the fragment stays in place and only the dialogs
                    // are closed, after the loading indicator is shown.
                    cleaningEndDialog.close();
                    cleaningEndDialog = null;
                }

                if (countDownDialog != null) {
                    countDownDialog.close();
                    countDownDialog = null;
                }

                if (finishDialog != null) {
                    finishDialog.close();
                    finishDialog = null;
                }

                if (progressDialog != null) {
                    progressDialog.close();
                    progressDialog = null;
                }
            }
        }
    };

    /**
     * 自己診断開始時進捗リスナー.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        // A dropped link becomes message 5722948, which handleMessage answers with the
        // WD_COMM_STATE_05 dialog that stateListener tests for.
        @Override
        public void onDisconnected() {
            sendEmptyMessage(5722948);
        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onSetupComplete(int firstStep, int testMode, int dustLimit, int maxWallDust) {

        }

        // Type 0 becomes message 0, which starts the countdown from count_down; every other type
        // becomes message 8, which stops the timer and shows the WD_COMM_STATE_03 dialog. For
        // example onProgress(0, 30) starts a 30-second count, while onProgress(2, 30) never reads
        // the 30.
        @Override
        public void onProgress(int type, int countDown) {

            Bundle bundle = new Bundle();
            bundle.putInt("count_down", countDown);

            if (type == 0) {
                sendMessage(0, bundle);
            } else {
                sendMessage(8, bundle);
            }
        }

        // Uses the same mapping as onProgress, so both callbacks feed the same countdown.
        @Override
        public void onBatchProgress(int type, int countDown) {

            Bundle bundle = new Bundle();
            bundle.putInt("count_down", countDown);

            if (type == 0) {
                sendMessage(0, bundle);
            } else {
                sendMessage(8, bundle);
            }
        }

        // Message 4 restarts the countdown from countDownArgs and dismisses the cover-error popup.
        @Override
        public void onCompleted() {
            sendEmptyMessage(4);
        }

        @Override
        public void onFlagReceived(int code, boolean active) {

        }

        @Override
        public void onFlagValueReceived(int code, boolean active, int value) {

        }

        @Override
        public void onFlagsReceived(int active, boolean forIfMeasured, int ackValue, int upper) {

        }

        // Only true produces message 3, which opens the PutTesterPopup and stops the timer; false
        // is ignored.
        @Override
        public void onEnabledChanged(boolean enabled) {
            if (enabled) {
                sendEmptyMessage(3);
            } // end if
        }

        // The flag is passed on as test_result; case 6 uses it to choose the finish dialog's
        // success or failure layout.
        @Override
        public void onLiveModeChanged(boolean finished) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("test_result", finished);
            sendMessage(6, bundle);
        }

        // Case 2 reads cover_error. True opens a CoverErrorPopup if none is shown, and false opens
        // one only while the countdown dialog exists. The timer stops in either case.
        @Override
        public void onLampStateChanged(boolean coverErrorEnabled) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("cover_error", coverErrorEnabled);
            sendMessage(2, bundle);
        }

        @Override
        public void onRangeReceived(int userId) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onStepProgress(int userId) {

        }

        @Override
        public void onCheckResult(int usrId, boolean result) {

        }

        @Override
        public void onStepFailed(int userId, int code) {

        }

        // Message 5 restarts the countdown like message 4 but dismisses the PutTesterPopup instead
        // of the cover popup.
        @Override
        public void onAbort() {
            sendEmptyMessage(5);
        }

        @Override
        public void onTimeout(int userId) {

        }

        @Override
        public void onRangeError(int userId, int errorStatus) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        // The timer is cancelled here on the callback thread before the message is queued, so no
        // further ticks are scheduled while the error is shown.
        @Override
        public void onBatchCount(int errorStatus) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            } // end if

            // Case 9 shows or updates an ErrorAlert only when AppUtils.isValidCode accepts this
            // status.
            Bundle bundle = new Bundle();
            bundle.putInt("device_error", errorStatus);
            sendMessage(9, bundle);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_self_test, container, false);
        selfTestButton = (Button) view.findViewById(R.id.buttonSelfTest);
        selfTestButton.setOnClickListener(this);
        errorFrame = (FrameLayout) view.findViewById(R.id.frameLayoutSelfTestError);
        // The listener is handed to the shared LumiTesterLink each time the view is created, which
        // is how device events reach this fragment.
        LumiTesterLink communicate = LumiTesterLink.getInstance();
        communicate.connect(getContext(), communicationListener);

        return view;
    }

    /**
     * message.what picks the step. The data keys count_down, cover_error, test_result and
     * device_error are those set by communicationListener and CountDownTask, and each case
     * replaces or clears the dialog fields the others test.
     */
    @Override
    public void handleMessage(Message message) {

        String msg;
        switch (message.what) {

            // A countdown starts only when no timer is running, so repeated progress reports
            // during a run neither reset countDown nor add a second timer. The loading indicator
            // is still requested on every report. The start value is kept in countDownArgs so
            // messages 4 and 5 can restart from it.
            case 0:
                // ローディングダイアログの表示
                ((TabCommonActivity) Objects.requireNonNull(getActivity())).showProgress(getResources().getString(
                        R.string.WD_COMM_STATE_02), false);
                if (timer == null) {
                    // カウント開始
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    countDown = message.getData().getInt("count_down");
                    countDownArgs = countDown;
                    // Delay 0 and period 1000 ms mean the first tick posts the start value at once
                    // and then one value per second follows. With count_down 3 the ticks post 3,
                    // 2, 1 and 0, and the dialogs already show 3 from the calls below.
                    timer.schedule(countDownTask, 0, 1000);

                    if (progressDialog != null) {
                        progressDialog.showCount(countDown);
                    } // end if

                    if (countDownDialog != null) {
                        countDownDialog.showCount(countDown);
                    } // end if

                } // end if
                break;
            // Message 1 comes from CountDownTask and mirrors the posted value into whichever
            // dialogs exist.
            case 1:
                if (progressDialog != null) {
                    progressDialog.showCount(message.getData().getInt("count_down"));
                } // end if

                if (countDownDialog != null) {
                    // カウントダウン終了でクリーニング終了ダイアログに移動
                    int countDownTime = message.getData().getInt("count_down");
                    countDownDialog.showCount(countDownTime);
                    // Reaching 0 while the countdown dialog is up replaces it with the
                    // cleaning-end dialog; a progress dialog alone just shows 0 and stays open.
                    if (countDownTime == 0) {
                        countDownDialog.close();
                        countDownDialog = null;
                        cleaningEndDialog =
                                new SelfTestCleaningEndDialog(getView(), getContext(), getActivity(),
                                        new SelfTestCleaningEndDialog.RestartListener() {
                                            @Override
                                            public void onRestart() {
                                                // The restart mirrors onClick. The cleaning-end
                                                // dialog is closed and the other dialog fields are
                                                // cleared. A fresh progress dialog is created before
                                                // startBatchSequence, so the coming progress
                                                // messages have a dialog to update.
                                                cleaningEndDialog.close();
                                                cleaningEndDialog = null;
                                                countDownDialog = null;
                                                finishDialog = null;
                                                progressDialog = new SelfTestProgressDialog(getView(), getContext(), getActivity());
                                                // 自己診断開始
                                                LumiTesterLink communicate = LumiTesterLink.getInstance();
                                                communicate.startBatchSequence();

                                                ((TabCommonActivity) getActivity()).showProgress(
                                                        getResources().getString(R.string.WD_COMM_STATE_02), true);
                                            }
                                        });
                    } // end if
                } // end if

                break;
            case 2:
                if (message.getData().getBoolean("cover_error")) {
                    // 蓋開放エラーポップアップが表示されていない場合
                    if (coverErrorDialog == null) {
                        coverErrorDialog =
                                new CoverErrorPopup(getView(), getContext(), getActivity(),
                                        getString(R.string.WD_NOTIFY_01));
                    }
                } else if (countDownDialog != null) {
                    // With the flag false, a popup with the WD_h6_2_09 text is created only while
                    // the countdown dialog exists.
                    coverErrorDialog =
                            new CoverErrorPopup(getView(), getContext(), getActivity(),
                                    getString(R.string.WD_h6_2_09));
                }

                // The timer stops whatever the flag. countDown keeps its value, but message 4
                // restarts from countDownArgs, not from where the count stopped. For example, a
                // 30-second count paused at 12 resumes at 30.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            // The timer == null guard keeps a second timer from starting if a resume arrives while
            // the count is still running.
            case 4:
                if (timer == null) {
                    // カウント再開
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    countDown = countDownArgs;
                    timer.schedule(countDownTask, 0, 1000);

                    if (progressDialog != null) {
                        progressDialog.showCount(countDown);
                    } // end if

                    if (countDownDialog != null) {
                        countDownDialog.showCount(countDown);
                    } // end if
                } // end if

                // 蓋開放エラーポップアップが表示されている場合
                if (coverErrorDialog != null) {
                    coverErrorDialog.dismiss();
                    coverErrorDialog = null;
                }
                break;
            case 5:
                if (timer == null) {
                    // カウント再開
                    timer = new Timer();
                    countDownTask = new CountDownTask();
                    countDown = countDownArgs;
                    timer.schedule(countDownTask, 0, 1000);

                    if (progressDialog != null) {
                        progressDialog.showCount(countDown);
                    } // end if

                    if (countDownDialog != null) {
                        countDownDialog.showCount(countDown);
                    } // end if
                } // end if

                // テスタ挿入エラーポップアップが表示されている場合
                if (measurementDialog != null) {
                    measurementDialog.dismiss();
                    measurementDialog = null;
                }
                break;
            // The tester popup is opened only once and the timer is stopped; message 5 later
            // restarts the count and dismisses this popup.
            case 3:
                if (measurementDialog == null) {
                    // テスタ挿入ポップアップが表示されていない場合
                    measurementDialog = new PutTesterPopup(getView(), getContext(), getActivity(), true);
                } // end if
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                } // end if
                break;
            // Message 6 clears both error popups and the progress dialog, then opens the finish
            // dialog built from test_result.
            case 6:
                // テスタ挿入エラーポップアップが表示されている場合
                if (measurementDialog != null) {
                    measurementDialog.dismiss();
                    measurementDialog = null;
                }

                // 蓋開放エラーポップアップが表示されている場合
                if (coverErrorDialog != null) {
                    coverErrorDialog.dismiss();
                    coverErrorDialog = null;
                }
                // progressDialog is closed only if it is set, because retry and closing the device
                // error popup clear it.
                if (progressDialog != null) {
                    progressDialog.close();
                }

                finishDialog = new SelfTestFinishDialog(getView(), getContext(), getActivity(), message.getData()
                        .getBoolean("test_result"), new SelfTestFinishDialog.RetryListener() {
                    /**
                     * リトライ処理.
                     */
                    @Override
                    public void onRetry() {
                        // Retry swaps the finish dialog for a new countdown dialog and calls
                        // requestBatchStop. Later progress messages count into that dialog, and
                        // case 1 turns it into the cleaning-end dialog at zero.
                        finishDialog.close();
                        finishDialog = null;
                        progressDialog = null;
                        countDownDialog = new SelfTestCountDownDialog(getView(), getContext(), getActivity());

                        LumiTesterLink communicate = LumiTesterLink.getInstance();
                        communicate.requestBatchStop();

                        ((TabCommonActivity) getActivity()).showProgress(
                                getResources().getString(R.string.WD_COMM_STATE_02), true);
                    }
                });
                break;
            // Shows the same text that stateListener compares against, so confirming it closes all
            // dialogs and removes the fragment.
            case 5722948:
                msg = getContext().getResources().getString(R.string.WD_COMM_STATE_05);
                showSimpleDialog("", msg, stateListener);
                break;
            case 9:
                // An existing ErrorAlert is updated in place rather than stacked, so repeated
                // batch-count events keep a single popup.
                int errorStateCode = message.getData().getInt("device_error");

                // 異常のエラーコードを受信した時
                if (AppUtils.isValidCode(errorStateCode)) {
                    if (deviceErrorDialog == null) {
                        // エラーポップアップ表示
                        deviceErrorDialog =
                                new ErrorAlert(getView(), getContext(), getActivity(),
                                        errorStateCode, new ErrorAlert.CloseCallback() {
                                    @Override
                                    public void onClose() {
                                        // The field is cleared first so the next valid code opens
                                        // a new popup; then every self-test dialog is shut.
                                        deviceErrorDialog = null;

                                        // すべてのダイアログを閉じる
                                        if (cleaningEndDialog != null) {
                                            cleaningEndDialog.close();
                                            cleaningEndDialog = null;
                                        }

                                        if (countDownDialog != null) {
                                            countDownDialog.close();
                                            countDownDialog = null;
                                        }

                                        if (finishDialog != null) {
                                            finishDialog.close();
                                            finishDialog = null;
                                        }

                                        if (progressDialog != null) {
                                            progressDialog.close();
                                            progressDialog = null;
                                        }
                                    }
                                });
                    } else {
                        // 更新
                        deviceErrorDialog.updateError(errorStateCode);
                    } // end if
                } // end if
                break;
            // Stops the timer before showing the WD_COMM_STATE_05 dialog, whereas message 5722948
            // shows the same dialog without touching the timer.
            case 7:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                msg = getContext().getResources().getString(R.string.WD_COMM_STATE_05);
                showSimpleDialog("", msg, stateListener);
                break;
            // Confirming the WD_COMM_STATE_03 dialog shows the loading indicator and closes the
            // dialogs but keeps the fragment.
            case 8:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                msg = getContext().getResources().getString(R.string.WD_COMM_STATE_03);
                showSimpleDialog("", msg, stateListener);
                break;
            default:
                break;
        }
    }

    /**
     * タイマー実行タスクの実装.
     */
    private class CountDownTask extends TimerTask {

        /**
         * 実行メソッド.
         */
        @Override
        public void run() {

            // At 0 the timer is cancelled from inside this run, so 0 is the last value posted and
            // countDown ends at -1 after the decrement below.
            if (countDown <= 0) {
                if (countDown == 0) {
                    // This runs on the Timer thread; timer is read once because handleMessage and
                    // onBatchCount clear the same field on other threads.
                    Timer current = timer;
                    if (current != null) {
                        current.cancel();
                    }
                    timer = null;
                }
            }

            // 進捗ダイアログ・カウントダウンダイアログの表示を更新する
            Bundle bundle = new Bundle();
            bundle.putInt("count_down", countDown);
            // The value is posted before the decrement, so the dialogs show the current second;
            // handleMessage case 1 receives it.
            sendMessage(1, bundle);
            countDown--;
        }
    }

    /**
     * ボタン押下.
     *
     * @param v ボタン押下部品
     */
    @Override
    public void onClick(View v) {

        // Starting a run drops any countdown dialog reference. A progress dialog, rooted at the
        // clicked view, is created before startBatchSequence so that the first progress message
        // finds it.
        if (v.getId() == R.id.buttonSelfTest) {
            countDownDialog = null;
            progressDialog = new SelfTestProgressDialog(v, getContext(), getActivity());

            // 自己診断開始
            LumiTesterLink communicate = LumiTesterLink.getInstance();
            communicate.startBatchSequence();
            ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
        }
    }
}
