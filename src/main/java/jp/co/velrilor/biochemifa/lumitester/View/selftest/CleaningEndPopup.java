/*
 * Shows the two-button popup that ends the cleaning countdown, laid out from
 * layout_self_test_cleaning_end, and sends the user on: one choice opens SelfTestProgressFragment
 * and the other returns to SelfTestFragment. The constructor builds and shows the AlertDialogView,
 * hides its close button, stores the context and activity, and then registers a device callback
 * with LumiTesterLink. Of that callback, only onDisconnected acts. It raises a message dialog, and
 * confirming that dialog dismisses the popup and finishes the host activity. The activity passed
 * in must be a CommonActivity, because every listener casts it.
 */
package jp.co.velrilor.biochemifa.lumitester.View.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertDialogView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * クリーニング終了ポップアップ
 */

public class CleaningEndPopup {

    /**
     * Kept for the disconnect handler, which reads its resources to build the message text.
     */
    private Context context;

    /**
     * Host used by every listener: cast to CommonActivity for fragment swaps and the dialog's
     * fragment manager, and finished on a confirmed disconnect.
     */
    private Activity activity;

    /* 通信メッセージダイアログ */
    private MessageDialog dialog;

    /**
     * The shown popup, dismissed by each choice handler and by the disconnect confirmation.
     */
    private AlertDialogView popup;

    /**
     * Instantiates a new cleaning end popup.
     *
     * @param parentView the parent view
     * @param context    the context
     * @param activity     the activity
     */
    public CleaningEndPopup(View parentView, Context context, Activity activity ) {
        // buttonListener and closeListener are declared below, but Java runs field initializers
        // before the constructor body, so both are already set here.
        popup = new AlertDialogView(context, activity, buttonListener, closeListener);

        // The two trailing groups style the left and right buttons: text, text size 16, background
        // drawable and colour resources. Which button calls onYes and which calls onNo is decided
        // inside AlertDialogView.
        popup.show(parentView,
                R.layout.layout_self_test_cleaning_end,
                context.getResources().getString(R.string.WD_h6_2_14),
                16,
                R.drawable.alert_popup_two_button_white_corners_left,
                R.color.colorSlateGrey,
                R.color.colorSlateGrey,
                context.getResources().getString(R.string.WD_h6_2_15),
                16,
                R.drawable.alert_popup_two_button_corners_right,
                R.color.colorAlertButton);

        // With the close button hidden, the user leaves the popup through the two choice buttons.
        popup.setCloseButtonVisible(false);

        // The fields are set after show(), and the listeners read them only later, when the user
        // acts.
        this.context = context;
        this.activity = activity;

        /* 通信インターフェースのコールバックリスナを登録 */
        LumiTesterLink.getInstance().connect(this.context, communicationListener);
    }

    /**
     * アラートダイアログ：ボタン押下リスナー.
     */
    private AlertDialogView.ChoiceListener buttonListener = new AlertDialogView.ChoiceListener() {

        @Override
        public void onYes() {
            // Dismisses the popup before swapping in a new SelfTestProgressFragment.
            popup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestProgressFragment());
        }

        @Override
        public void onNo() {
            // The other choice returns to the starting self-test screen.
            popup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }
    };

    /**
     * アラートダイアログ：閉じるボタンリスナー.
     */
    private AlertDialogView.DismissListener closeListener = new AlertDialogView.DismissListener() {

        @Override
        public void onDismiss() {
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }
    };

    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // A new MessageDialog is built on each disconnect and replaces the dialog field. Its
            // cancel path is empty, so only OK leaves the screen.
            dialog = new MessageDialog("", context.getResources().getString(R.string.WD_COMM_STATE_05), new MessageDialog.MessageDialogListener() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onConfirmed() {
                    // The popup is dismissed before the activity that hosts it is finished.
                    popup.dismiss();
                    activity.finish();
                }
            });
            dialog.show(((CommonActivity) activity).getFragmentManager(), "dialog");
        }

        // This and every later callback in this listener is empty, so the popup reacts only to
        // disconnection.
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

        }

        @Override
        public void onCheckResult(int totalSpaces, boolean totalBubbles) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean rate) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onLampStateChanged(boolean isOn) {

        }

        @Override
        public void onTimeout(int errorType) {

        }

        @Override
        public void onStepFailed(int step, int errorCode) {

        }

        @Override
        public void onAbort() {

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

}
