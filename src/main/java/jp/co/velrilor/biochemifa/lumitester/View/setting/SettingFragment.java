/*
 * Settings tab fragment that routes eleven setting buttons and a help button through one onClick.
 * Every button except logout starts CommonActivity with an integer "fragment" extra, directly or
 * after a check. Six buttons require a device connection, meaning LumiTesterLink.getConnectionInfo
 * is non-null. Without one they show WD_ERR_04 with bleOpenListener, which offers to open the BLE
 * screen. Three buttons require network connectivity and show WD_ERR_05 otherwise. Two go through
 * PasswordLockView when TabCommonActivity.isPasswordLocked says the screen is locked. onSetup
 * connects LumiTesterLink with communicationListener. Its only non-empty callback, onDisconnected,
 * posts a message that onMessage turns into a communication-state alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.logout.LogoutDialog;
import jp.co.velrilor.biochemifa.lumitester.View.measurementtop.PasswordLockView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * 設定画面のフラグメント
 */

public class SettingFragment extends TabCommonFragment implements View.OnClickListener {

    private Button dateFormatButton; //日付形式設定
    private Button temperatureButton; //測定温度補正
    private Button diagnosisButton; //診断用
    private Button displayButtonSettingButton; //表示ボタン設定
    private Button deletedDataButton; //削除済データ
    private Button userInformationButton; //ユーザー情報
    private Button passwordChangeButton; //パスワード変更
    private Button passwordRockButton; //パスワードロック
    private Button firmwareUpdateButton; //ファームウエアアップデート
    private Button logoutButton; //ログアウト
    private Button testCourseButton; //試験コース情報

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and its container attaches
        // it.
        View v = inflater.inflate(R.layout.layout_setting, container, false);

        // Calls the override below, which only delegates to the base class.
        openScreen(R.color.colorWhiteTwo);

        //各ボタン部品を取得
        dateFormatButton = v.findViewById(R.id.buttonDateFormatSetting);
        temperatureButton = v.findViewById(R.id.buttonTemperatureInterpolation);
        diagnosisButton = v.findViewById(R.id.buttonDiagnosis);
        displayButtonSettingButton = v.findViewById(R.id.buttonDisplayButtonSetting);
        deletedDataButton = v.findViewById(R.id.buttonDeletedData);
        userInformationButton = v.findViewById(R.id.buttonUserInformation);
        passwordChangeButton = v.findViewById(R.id.buttonPasswordChange);
        passwordRockButton = v.findViewById(R.id.buttonPasswordRock);
        firmwareUpdateButton = v.findViewById(R.id.buttonFirmwareUpdate);
        logoutButton = v.findViewById(R.id.buttonLogout);
        testCourseButton = v.findViewById(R.id.buttonTestCourse);

        //リスナーを設定
        dateFormatButton.setOnClickListener(this);
        temperatureButton.setOnClickListener(this);
        diagnosisButton.setOnClickListener(this);
        displayButtonSettingButton.setOnClickListener(this);
        deletedDataButton.setOnClickListener(this);
        userInformationButton.setOnClickListener(this);
        passwordChangeButton.setOnClickListener(this);
        passwordRockButton.setOnClickListener(this);
        firmwareUpdateButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        testCourseButton.setOnClickListener(this);
        // The help button is not kept in a field; it only needs this listener, and onClick matches
        // it by id.
        v.findViewById(R.id.buttonHelp).setOnClickListener(this); //ヘルプ

        return v;
    }

    @Override
    public void onSetup() {

        super.onSetup();

        // The title is set on every setup, not only when the view is created.
        getActivity().setTitle(R.string.WD_AM_06);//タイトルを表示

        // Registering communicationListener here is what lets a device disconnect reach this
        // fragment's onMessage.
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
    }

    @Override
    protected void openScreen(int id) {
        super.openScreen(id);
    }

    // ダイアログからBLEのオンをさせる
    private MessageDialog.MessageDialogListener bleOpenListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onConfirmed() {
            //BLE画面に遷移
            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
            intent.putExtra("fragment", 13);
            intent.putExtra("irregular_ble_open", true);
            startActivity(intent);
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Every callback except onDisconnected is empty, so the settings screen reacts only to a
     * disconnect.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {

            // The disconnect is not handled here but posted as a message code; onMessage matches
            // the same literal, so both places must change together.
            sendEmptyMessage(5722948);
        }

        @Override
        public void onTimeout(int value) {

        }

        @Override
        public void onStepFailed(int first, int second) {

        }

        @Override
        public void onSetupComplete(int first, int second, int third, int fourth) {

        }

        @Override
        public void onCheckResult(int value, boolean flag) {

        }

        @Override
        public void onFlagValueReceived(int value, boolean flag, int result) {

        }

        @Override
        public void onFlagsReceived(int value, boolean flag, int first, int second) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onLiveModeChanged(boolean isConnected) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onStatusChanged(int value) {

        }

        @Override
        public void onProgress(int first, int second) {

        }

        @Override
        public void onFlagReceived(int value, boolean flag) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean isBleOn) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int value) {

        }

        @Override
        public void onRangeError(int first, int second) {

        }

        @Override
        public void onLampStateChanged(boolean isPresent) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onRangeReceived(int value) {

        }

        @Override
        public void onBatchProgress(int first, int second) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int value) {

        }
    };

    @Override
    public void onMessage(Message msg) {
        // Only the disconnect code is handled; any other what value does nothing.
        switch (msg.what) {
            case 5722948: {
                showAlertDialog("",
                        getContext().getString(R.string.WD_COMM_STATE_05), (MessageDialog.MessageDialogListener) null);
                break;
            }
        }
    }

    //ボタンリスナ設定
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.buttonDateFormatSetting: { //日付形式設定へ遷移
                // A null connection info means no device link, so the error dialog is shown and
                // break skips the navigation; the same check is repeated in the next four cases
                // and for firmware update.
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                // The connection-gated cases differ only in this number: 0, 1, 2, 3 and 4 for
                // these five, and 8 for firmware update.
                intent.putExtra("fragment", 0);
                startActivity(intent);
                break;
            }
            case R.id.buttonTemperatureInterpolation:  //測定温度補正設定
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 1);
                startActivity(intent);
                break;

            case R.id.buttonDiagnosis: //診断
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 2);
                startActivity(intent);
                break;

            case R.id.buttonDisplayButtonSetting: //表示ボタン設定
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 3);
                startActivity(intent);
                break;

            case R.id.buttonDeletedData: //削除済データ
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 4);
                startActivity(intent);
                break;

            case R.id.buttonUserInformation: //ユーザー情報画面

                // requireNonNull throws if the fragment has no context, for example while it is
                // detached, instead of passing null to the network check.
                if (AppUtils.isNetworkConnected(Objects.requireNonNull(getContext()))) {


                    // Lock key 9 is asked for the user-information screen. When it is locked,
                    // navigation happens only from onPasswordAccepted, and dismissing the lock
                    // view leaves the user here.
                    if (((TabCommonActivity) getActivity()).isPasswordLocked(9)) {
                        //パスワードを要求する
                        PasswordLockView lockView = new PasswordLockView(v, getContext(), getActivity(),
                                new PasswordLockView.PasswordLockListener() {
                                    @Override
                                    public void onPasswordAccepted() {
                                        //ユーザー情報画面へ遷移
                                        Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                                        intent.putExtra("fragment", 5);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onDismissed() {
                                    }
                                });

                    } else {

                        //ユーザー情報画面へ遷移
                        intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                        intent.putExtra("fragment", 5);
                        startActivity(intent);
                    }
                } else {
                    //通信をしない中ですすばやくエラーを出すようにする
                    String sErrorMessage = getString(R.string.WD_ERR_05);
                    showAlertDialog("", sErrorMessage, (MessageDialog.MessageDialogListener) null);
                }
                break;
            case R.id.buttonTestCourse: //試験コース管理画面へ遷移
                // The test-course and password-change buttons check only the network, with no
                // password lock and no device connection.
                if (AppUtils.isNetworkConnected(Objects.requireNonNull(getContext()))) {
                    //試験コース管理画面へ遷移
                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                    intent.putExtra("fragment", 26);
                    startActivity(intent);
                } else {
                    //通信をしない中ですすばやくエラーを出すようにする
                    String sErrorMessage = getString(R.string.WD_ERR_05);
                    showAlertDialog("", sErrorMessage, (MessageDialog.MessageDialogListener) null);
                }
                break;
            case R.id.buttonPasswordChange: //パスワード変更画面へ遷移
                if (AppUtils.isNetworkConnected(Objects.requireNonNull(getContext()))) {
                    //パスワード変更画面へ
                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                    intent.putExtra("fragment", 6);
                    startActivity(intent);
                } else {
                    //通信をしない中ですすばやくエラーを出すようにする
                    String sErrorMessage = getString(R.string.WD_ERR_05);
                    showAlertDialog("", sErrorMessage, (MessageDialog.MessageDialogListener) null);
                }
                break;
            case R.id.buttonPasswordRock: //パスワードロック設定画面へ遷移　パスワードを前で入力させる
                // Uses lock key 10 and, unlike the user-information button, does no network or
                // device check.
                if (((TabCommonActivity) getActivity()).isPasswordLocked(10)) {

                    //パスワードを要求する
                    PasswordLockView lockView = new PasswordLockView(v, getContext(), getActivity(),
                            new PasswordLockView.PasswordLockListener() {
                                @Override
                                public void onPasswordAccepted() {
                                    Intent intent;
                                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                                    intent.putExtra("fragment", 7);
                                    startActivity(intent);
                                }

                                @Override
                                public void onDismissed() {

                                }
                            });

                } else {
                    //パスワードロック設定画面に遷移
                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                    intent.putExtra("fragment", 7);
                    startActivity(intent);
                }
                break;

            case R.id.buttonFirmwareUpdate://ファームウェアアップデート
                //本体とble接続できていない場合にはエラー表示
                if (LumiTesterLink.getInstance().getConnectionInfo() == null) {
                    showAlertDialog("",
                            getResources().getString(R.string.WD_ERR_04), bleOpenListener);
                    break;
                }

                //ファームウエアアップデートへ遷移
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 8);
                //選択中のセット名を引き継ぐ
                String id = ((TabCommonActivity) getActivity()).getSelectedSetName();
                intent.putExtra("selected_set_name", id);
                startActivity(intent);
                break;
            case R.id.buttonHelp: //ヘルプメニューへ遷移
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 20);
                startActivity(intent);
                break;
            case R.id.buttonLogout: //ログアウト
                //ログアウトダイアログを表示
                LogoutDialog dialog = new LogoutDialog(v, getContext(), getActivity());
                break;
            // Other ids, including views without this listener, fall through with no action.
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Only delegates; the connection is made in onSetup, not on resume.
        super.onResume();
    }
}
