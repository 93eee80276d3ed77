/*
 * Starting screen of the self test, which the other self-test screens return to. It shows
 * layout_self_test with one button that opens SelfTestProgressFragment, turns the Up button back
 * on and clears the back stack. A LumiTesterLink callback is registered on creation. Only its
 * onDisconnected acts, posting a message that handleMessage turns into a WD_COMM_STATE_05 dialog,
 * and confirming that dialog calls finishAffinity on the host activity.
 */
package jp.co.velrilor.biochemifa.lumitester.View.selftest;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * セルフテスト画面
 */
public class SelfTestFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // The superclass view supplies contentLayout and the button that setButtonText labels; the
        // self-test layout is inflated into that container.
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        getLayoutInflater().inflate(R.layout.layout_self_test, contentLayout);
        setButtonText(getResources().getString(R.string.WD_BTN_14));

        /* タイトルテキストを設定 */
        getActivity().setTitle(R.string.WD_SM_04);
        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);

        /* 非モーダル状態にする */
        ((CommonActivity) getActivity()).setHomeAsUpDisabled(false);

        /* バックスタックをクリア */
        getFragmentManager().popBackStack(null, 1);

        return view;
    }

    /**
     * ボタン押下時処理.
     */
    @Override
    protected void onButtonClicked() {
        // The superclass handling runs before the screen is replaced with
        // SelfTestProgressFragment.
        super.onButtonClicked();
        ((CommonActivity) getActivity()).replaceFragment(new SelfTestProgressFragment());
    }

    /* 通信コールバックリスナ */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // 5722948 is only the code that handleMessage matches, so both places must change
            // together. The dialog is shown there, not in this callback.
            sendEmptyMessage(5722948);
        }

        // This and every later callback in this listener is empty.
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

    @Override
    public void handleMessage(Message message) {
        // Only the disconnect code is handled, and any other what value is ignored.
        switch (message.what) {
            /* 切断通知 */
            case 5722948:
                showMessageDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), dialogListener);
                break;
        }
    }

    /**
     * アラートダイアログ：ボタン押下リスナー.
     */
    private MessageDialog.MessageDialogListener dialogListener = new MessageDialog.MessageDialogListener() {

        @Override
        public void onCancelled() {

        }

        // On this screen, confirming the disconnect ends the app through finishAffinity and does not
        // just finish the activity.
        @Override
        public void onConfirmed() {
            /* OKボタンが押下された時処理 */
            ((CommonActivity) Objects.requireNonNull(getActivity())).finishAffinity();
        }
    };
}
