/*
 * Shows the outcome of a self test as a popup over the given parent view, laid out from
 * layout_self_test_finish. For result true it uses a one-button AlertView that leads back to
 * SelfTestFragment. For false it uses a two-button AlertDialogView whose choices lead to
 * SelfTestFragment or to SelfTestCountdownFragment. The constructor fills one of alertPopup and
 * popup and sets the other to null, and the disconnect handler relies on that to choose which one
 * to dismiss before finishing the activity. The activity must be a CommonActivity, since every
 * listener casts it.
 */
package jp.co.velrilor.biochemifa.lumitester.View.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertDialogView;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * セルフテスト完了ポップアップ
 */

public class SelfTestResultPopup {

    /**
     * Stored before connect and before either popup is built, because the result text and the
     * disconnect handler both read it.
     */
    private Context context;

    private Activity activity;

    /**
     * Set only when result is true, and null otherwise.
     */
    private AlertView alertPopup;

    /**
     * Set only when result is false, and null otherwise.
     */
    private AlertDialogView popup;

    /**
     * Found in the shown popup's child view; it gets WD_h6_2_16 for true and WD_h6_2_17 for false.
     */
    private TextView resultText;

    /* 通信メッセージダイアログ */
    private MessageDialog dialog;

    /**
     * result picks the kind of popup. The device callback is registered before either popup is
     * shown.
     */
    public SelfTestResultPopup(View parentView, Context context, Activity activity, boolean result) {

        this.context = context;
        this.activity = activity;

        /* 通信インターフェースのコールバックリスナを登録 */
        LumiTesterLink.getInstance().connect(this.context, communicationListener);

        if(result) {
            // Both this button listener and the close listener go back to SelfTestFragment, even
            // though the close button is hidden below.
            alertPopup = new AlertView(context, activity, alertListener);
            alertPopup.show(parentView, R.layout.layout_self_test_finish, context.getResources().getString(R.string.WD_h6_2_04), 16);
            alertPopup.setAlertViewCloseEvent(alertCloseListener);
            alertPopup.setCloseButtonVisible(false);
            resultText = (TextView) alertPopup.getChildView().findViewById(R.id.textViewSelfTestResult);
            resultText.setText(this.context.getString(R.string.WD_h6_2_16));
            // The fields start out null anyway; the explicit null keeps the invariant that the
            // disconnect handler tests.
            popup = null;
        }
        else{
            // The buttons are styled as in CleaningEndPopup. onYes returns to SelfTestFragment and
            // onNo opens SelfTestCountdownFragment.
            popup = new AlertDialogView(context, activity, popupButtonListener, popupCloseListener);

            popup.show(parentView,
                    R.layout.layout_self_test_finish,
                    context.getResources().getString(R.string.WD_h6_2_06),
                    16,
                    R.drawable.alert_popup_two_button_white_corners_left,
                    R.color.colorSlateGrey,
                    R.color.colorSlateGrey,
                    context.getResources().getString(R.string.WD_h6_2_07),
                    16,
                    R.drawable.alert_popup_two_button_corners_right,
                    R.color.colorAlertButton);

            popup.setCloseButtonVisible(false);
            resultText = (TextView) popup.getChildView().findViewById(R.id.textViewSelfTestResult);
            resultText.setText(this.context.getString(R.string.WD_h6_2_17));
            alertPopup = null;
        }
    }

    /**
     * アラートポップアップ：ボタン押下リスナー
     */
    private AlertView.ButtonClickListener alertListener = new AlertView.ButtonClickListener() {

        @Override
        public void onButtonClick() {

            alertPopup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }
    };

    /**
     * アラートポップアップ：閉じるボタン押下リスナー
     */
    private AlertView.ButtonClickListener alertCloseListener = new AlertView.ButtonClickListener() {

        @Override
        public void onButtonClick() {
            // Same as alertListener, so pressing the button and closing end the same way.
            alertPopup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }
    };

    /**
     * アラートダイアログ：ボタン押下リスナー.
     */
    private AlertDialogView.ChoiceListener popupButtonListener = new AlertDialogView.ChoiceListener() {

        @Override
        public void onYes() {
            popup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }

        @Override
        public void onNo() {
            popup.dismiss();
            ((CommonActivity) activity).replaceFragment(new SelfTestCountdownFragment());
        }
    };

    /**
     * アラートダイアログ：閉じるボタンリスナー.
     */
    private AlertDialogView.DismissListener popupCloseListener = new AlertDialogView.DismissListener() {

        @Override
        public void onDismiss() {
            ((CommonActivity) activity).replaceFragment(new SelfTestFragment());
        }
    };

    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // A new dialog is built per disconnect. Cancel does nothing, and OK dismisses the
            // popup and ends the activity.
            dialog = new MessageDialog("", context.getResources().getString(R.string.WD_COMM_STATE_05), new MessageDialog.MessageDialogListener() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onConfirmed() {
                    // The constructor leaves exactly one popup non-null, so the else branch
                    // handles the false-result dialog.
                    if (alertPopup != null) {
                        alertPopup.dismiss();
                    } else {
                        popup.dismiss();
                    }
                    activity.finish();
                }
            });
            dialog.show(((CommonActivity) activity).getFragmentManager(), "dialog");
        }

        // This and every later callback in this listener is empty; only disconnection is handled.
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
