/*
 * Shows a measuring-in-progress alert, connects to the tester link and starts its setup sequence.
 * Device callbacks become what-coded messages posted to a Handler, which runs all view work: it
 * swaps the cover and wait popups, runs a one-second countdown, opens error alerts and reports
 * state changes to NowListener. The Handler, the Timer task and the callbacks share the timer, the
 * countdown value and the popup fields, and each of them nulls a popup or timer as it closes it.
 * Call dispose() to close whatever popups are still open along with the alert.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.error.ErrorAlert;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class MeasurementNowView {

    private Context context;
    private Activity activity;
    private AlertView alertView;
    private View rootView;

    private ErrorAlert errorDialog;
    private CoverErrorPopup notifyDialog;
    private PutTesterPopup waitDialog;

    private Timer timer;
    private CountDownTask countDownTask;
    private int remainingSeconds = 0;

    private TextView countText;

    private MeasurementNowView.NowListener listener;

    public MeasurementNowView(View view, Context context, Activity activity, MeasurementNowView.NowListener listener) {
        alertView = new AlertView(context, activity);
        alertView.show(view, R.layout.layout_measurement_now, context.getResources().getString(R.string.WD_m3_01), 14);
        alertView.setCloseButtonVisible(false);
        this.listener = listener;
        this.context = context;
        this.activity = activity;

        // communicationListener and handler are field initializers, so Java builds them before
        // this constructor body runs and connect gets a non-null callback.
        LumiTesterLink.getInstance().connect(context, communicationListener);
        LumiTesterLink.getInstance().startSetupSequence();

        countText = (TextView) alertView.getChildView().findViewById(R.id.textViewCountDown);
        rootView = alertView.getChildView();
    }

    /**
     * The popup is built only when none exists, so repeated lamp events leave a single popup.
     */
    private void showNotifyDialog() {
        if (notifyDialog == null) {
            notifyDialog = new CoverErrorPopup(rootView, context, activity, activity.getString(R.string.WD_NOTIFY_01));
        }
    }

    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new PutTesterPopup(rootView, context, activity, false);
        }
    }

    /**
     * Each popup is closed only if open and its field is nulled, so calling this twice only
     * dismisses the alert again.
     */
    public void dispose() {
        if(errorDialog != null) {
            errorDialog.close();
            errorDialog = null;
        }

        if(waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        if(notifyDialog != null) {
            notifyDialog.dismiss();
            notifyDialog = null;
        }

        alertView.dismiss();
    }

    /**
     * Built with no Looper argument, the Handler binds to the thread that creates this view, so
     * timer ticks and device callbacks reach the views through it. The what codes are: 0 starts
     * the countdown with seconds in obj, 1 shows a count, 2 lamp on, 3 disabled, 4 completed, 5
     * aborted, 6 a Result, 7 disconnected, 8 a step failure, 9 an error code and 10 done.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    if(notifyDialog != null) {
                        notifyDialog.dismiss();
                        notifyDialog = null;
                    }

                    if(waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    // A second code 0 while the timer runs is ignored, so the countdown is not
                    // restarted.
                    if (timer == null) {
                        timer = new Timer();
                        countDownTask = new CountDownTask();
                        remainingSeconds = (int)msg.obj;
                        // Delay 0 and a 1000 ms period make the first tick run at once. Starting
                        // from 3, the text reads 3 here, then the ticks post 3, 2, 1 and 0, and
                        // the last tick cancels the timer.
                        timer.schedule(countDownTask, 0, 1000);

                        countText.setText(String.valueOf(remainingSeconds));
                    }
                    break;
                case 1:
                    int i = (int)msg.obj;
                    countText.setText(String.valueOf(i));
                    break;
                case 2:
                    if(waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }

                    // The wait popup goes first, so only one of the two popups is shown, and the
                    // countdown stops.
                    showNotifyDialog();

                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    break;
                case 3:
                    if(notifyDialog != null) {
                        notifyDialog.dismiss();
                        notifyDialog = null;
                    }

                    // This mirrors case 2: the cover popup is removed, the wait popup is shown and
                    // the countdown stops.
                    showWaitDialog();

                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    break;
                case 4:
                    if(notifyDialog != null) {
                        notifyDialog.dismiss();
                        notifyDialog = null;
                    }
                    break;
                case 5:
                    if(waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    break;
                case 6:
                    Result record = (Result)msg.obj;
                    if(listener != null) {
                        listener.onRecordReceived(record);
                    }
                    break;
                case 7:
                    if(listener != null) {
                        listener.onStateChanged(1);
                    }
                    break;
                case 8:
                    if(listener != null) {
                        listener.onStateChanged(0);
                    }
                    break;
                case 9:
                    int count = (int)msg.obj;
                    // Codes rejected by AppUtils.isValidCode show nothing.
                    if(AppUtils.isValidCode(count)) {
                        // Only one error alert is open at a time. A later code updates the open
                        // alert instead of stacking another.
                        if(errorDialog == null) {
                            errorDialog = new ErrorAlert(rootView, context, activity, count, new ErrorAlert.CloseCallback() {
                                @Override
                                public void onClose() {
                                    // The field is cleared first so the next valid code can open a
                                    // new alert. Closing the alert then reports state 2.
                                    errorDialog = null;

                                    if(listener != null) {
                                        listener.onStateChanged(2);
                                    }
                                }
                            });
                        } else {
                            errorDialog.updateError(count);
                        }
                    }
                    break;
                case 10:
                    if(listener != null) {
                        listener.onStateChanged(3);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread and shares remainingSeconds with the Handler. It posts values
     * instead of setting the TextView.
     */
    private class CountDownTask extends TimerTask {
        @Override
        public void run() {
            // A negative count matches neither branch, so such a tick posts nothing.
            if (remainingSeconds > 0) {
                Message msg = Message.obtain(handler, 1, remainingSeconds);
                handler.sendMessage(msg);
                remainingSeconds--;
            } else if (remainingSeconds == 0) {
                Message msg = Message.obtain(handler, 1, remainingSeconds);
                handler.sendMessage(msg);
                // The field is read once into a local, so a concurrent null assignment cannot land
                // between the check and cancel(). Cancelling from inside its own task makes this
                // run the timer's last one.
                Timer current = timer;
                if (current != null) {
                    current.cancel();
                }
                timer = null;
            }
        }
    }

    /**
     * Only some callbacks act, and those only post a what code to the Handler. The empty ones
     * ignore their event.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onProgress(int step, int total) {

        }

        @Override
        public void onSetupComplete(int isInitialized, int voltage, int lowVoltage, int useGuid) {

        }

        @Override
        public void onFlagReceived(int deviceFlag, boolean flag) {

        }

        @Override
        public void onFlagValueReceived(int deviceFlag, boolean flag, int value) {

        }

        @Override
        public void onFlagsReceived(int autoPowerOff, boolean checkHighVoltage, int userFlag, int currentStep) {

        }

        @Override
        public void onMeasurementReceived(Result result) {
            Message msg = Message.obtain(handler, 6, result);
            handler.sendMessage(msg);
        }

        @Override
        public void onLiveModeChanged(boolean enabled) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int count) {
            // The countdown stops before the error code is posted, so no more counts overwrite the
            // screen.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            Message msg = Message.obtain(handler, 9, count);
            handler.sendMessage(msg);
        }

        @Override
        public void onBatchProgress(int step, int total) {

        }

        @Override
        public void onCheckResult(int errorCode, boolean isOk) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean info) {
            // Only the switch to disabled (false) posts code 3. Enabling posts nothing.
            if (!info) {
                Message msg = Message.obtain(handler, 3);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onCompleted() {
            Message msg = Message.obtain(handler, 4);
            handler.sendMessage(msg);
        }

        @Override
        public void onTimeout(int interval) {

        }

        @Override
        public void onStepFailed(int target, int code) {
            // Target 0 maps to code 0, which starts the countdown using the failure code as its
            // seconds. For example, onStepFailed(0, 30) counts down from 30. Any other target maps
            // to code 8, which reports state 0 and ignores the code.
            int calended;
            if (target == 0) {
                calended = 0;
            } else {
                calended = 8;
            }

            Message msg = Message.obtain(handler, calended, code);
            handler.sendMessage(msg);
        }

        @Override
        public void onLampStateChanged(boolean info) {
            // Only the lamp turning on posts code 2.
            if (info) {
                Message msg = Message.obtain(handler, 2);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onAbort() {
            Message msg = Message.obtain(handler, 5);
            handler.sendMessage(msg);
        }

        @Override
        public void onRangeReceived(int range) {

        }

        @Override
        public void onRangeError(int error, int time) {

        }

        @Override
        public void onDone() {
            Message msg = Message.obtain(handler, 10);
            handler.sendMessage(msg);
        }

        @Override
        public void onDisconnected() {
            // The countdown stops before the disconnect is reported as state 1.
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            Message msg = Message.obtain(handler, 7);
            handler.sendMessage(msg);
        }

        @Override
        public void onStepProgress(int step) {

        }
    };

    /**
     * The states passed are 0 for a failed step, 1 for a disconnect, 2 for a closed error alert
     * and 3 for done.
     */
    public interface NowListener {
        void onStateChanged(int state);
        void onRecordReceived(Result result);
    }

}
