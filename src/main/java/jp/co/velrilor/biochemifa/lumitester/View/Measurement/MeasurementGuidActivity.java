/*
 * Runs the six-page measurement guide: a ViewPager with GuidPagerAdapter shows the steps, a
 * TabLayout shows dots, and the toolbar label shows the step number. The step button saves the
 * user's "always show process" checkbox and, when LumiTesterLink reports a connection, moves on to
 * CommonActivity with fragment code 16 and the measurement point. On each resume the activity
 * connects LumiTesterLink with bleCallback. A disconnect is posted through the QueuedHandler and
 * shown as a dialog whose listener either finishes or, for a restart, returns to
 * TabCommonActivity. The hardware back key is swallowed.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * 測定ガイド画面
 *
 */
public class MeasurementGuidActivity extends androidx.appcompat.app.AppCompatActivity {

    // 0～5 ページ（フラグメント）管理
    private ViewPager viewPager;
    private GuidPagerAdapter pagerAdapter;

    // ツールバー
    private Toolbar toolbar;
    // 表示している Step ページ番号
    private TextView stepNumberView;

    // ドット
    private TabLayout dots;

    // ChecBox：プロセスを常に表示する
    private CheckBox processCheckBox;

    // 測定ポイント
    private Item measurementPoint;

    // メッセージ処理ハンドラ
    public MeasurementGuidActivity.GuidMessageHandler handler = new MeasurementGuidActivity.GuidMessageHandler();

    /**
     * ConstraintLayoutを定義する
     */
    private ConstraintLayout guidLayout;

    // 確認ダイアログ
    private MessageDialog confirmDialog;

    // 再スタートフラグ
    private boolean requestRestart;

    // 通信切断時のダイアログ
    private MessageDialog.MessageDialogListener finishListener = new MessageDialog.MessageDialogListener() {
        // onConfirmed does nothing; all handling is in onCancelled.
        @Override
        public void onConfirmed() {
        }
        @Override
        public void onCancelled() {
            // 再スタートを要求されている場合はタブ画面となる
            if(requestRestart) {
                // With NEW_TASK, CLEAR_TOP and CLEAR_TASK, the existing task, this activity
                // included, is cleared and TabCommonActivity starts as the root of a new one, so
                // finish() is not needed here.
                Intent intent = new Intent(getApplicationContext(), TabCommonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // Without a restart request the guide simply finishes.
                finish();
            }
        }
    };

    private MessageDialog.MessageDialogListener errorDialogListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onConfirmed() {
            // 接続画面を表示する
            Intent intent = new Intent(getApplicationContext(), CommonActivity.class);
            // Extra "fragment" 13 matches ConnectDeviceFragment in FragmentFactory. NO_HISTORY
            // keeps that activity out of the back stack once the user leaves it, and this guide is
            // not finished.
            intent.putExtra("fragment", 13);
            intent.putExtra("irregular_ble_open", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

        @Override
        public void onCancelled() {
        }
    };

    // 確認ダイアログを表示
    private void showConfirmDialog(String title, String msg, MessageDialog.MessageDialogListener confirmListener) {
        // Each call replaces confirmDialog with a new MessageDialog shown under the tag "dialog"
        // on the framework FragmentManager.
        confirmDialog = new MessageDialog(title, msg, confirmListener);
        confirmDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Posts msgId as msg.what through the QueuedHandler, and the Bundle is attached only when it
     * is non-null.
     */
    public void sendMessage(int msgId, Bundle data) {
        Message m = handler.obtainMessage(msgId);
        if (data != null) {
            m.setData(data);
        }
        handler.sendMessage(m);
    }

    public void onMessage(Message msg) {
        // Only the disconnect code is handled; any other msg.what falls through the switch and is
        // ignored.
        switch (msg.what) {
            case 5722948:
            {
                // 通信状態を取得：切断状態
                showConfirmDialog("", getResources().getString(R.string.WD_COMM_STATE_05), finishListener);
            } break;
        }
    }

    public void openScreen(int code) {
        // The code is not a screen to open here: it becomes a message id, so onDisconnected()
        // reaches the dialog through the handler instead of calling showConfirmDialog() from
        // inside the LumiTesterLink callback.
        sendMessage(code, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 戻るボタン無効
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes back-key ACTION_DOWN events; the back key's ACTION_UP and
            // all other keys fall through to super.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * イベントハンドラー
     */
    public void setupPageListener() {

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Maps the zero-based page position to a two-digit, one-based label: position 3
                // shows "04". Positions outside 0 to 5 leave the label unchanged; the six cases
                // track GuidPagerAdapter.getCount().
                switch (position) {
                    case 0 :
                        stepNumberView.setText("01");
                        break;
                    case 1 :
                        stepNumberView.setText("02");
                        break;
                    case 2 :
                        stepNumberView.setText("03");
                        break;
                    case 3 :
                        stepNumberView.setText("04");
                        break;
                    case 4 :
                        stepNumberView.setText("05");
                        break;
                    case 5 :
                        stepNumberView.setText("06");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void onButtonClick(View v) {

        if( v.getId() == R.id.buttonMeasurementStep ) {

            // The checkbox state is saved under the logged-in user's sequence before the
            // connection check, so it is stored even when the error dialog follows.
            int loginUserCode = AppPrefs.getInstance().getLoginUserSeq(MeasurementGuidActivity.this);
            AppPrefs.getInstance().saveMeasurementGuid(loginUserCode,
                    processCheckBox.isChecked(), MeasurementGuidActivity.this);

            // TextUtils.isEmpty treats both null and "" as not connected.
            if(!TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())) {
                Intent intent = new Intent(MeasurementGuidActivity.this, CommonActivity.class);
                // Code 16 matches MeasurementNowFragment in FragmentFactory. finish() removes the
                // guide from the back stack once the measurement screen is started.
                intent.putExtra("fragment", 16);
                intent.putExtra("measurement_point", measurementPoint);
                startActivity(intent);
                finish();
            } else {
                showConfirmDialog("", getResources().getString(R.string.WD_ERR_04), errorDialogListener);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_guid);

        // The adapter is attached before setupWithViewPager so the dots are built from its six
        // pages; the true argument lets the dots refresh if the adapter's data changes.
        viewPager = (ViewPager) findViewById(R.id.viewPagerMeasurementGuid);
        pagerAdapter = new GuidPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // ドット
        dots = findViewById(R.id.dots);
        dots.setupWithViewPager(viewPager, true);
        // ChecBox：プロセスを常に表示する
        processCheckBox = findViewById(R.id.checkBoxProcessDisplay);

        toolbar = (Toolbar) findViewById(R.id.toolBarStepNumber);
        // setSupportActionBar installs the toolbar so the getSupportActionBar() calls below act on
        // it; setTitle("") blanks the default title so the step label stands alone.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().show();
        setTitle("");
        stepNumberView = (TextView) findViewById(R.id.textViewStepNumber);

        // ConstraintLayoutを取得する
        guidLayout = findViewById(R.id.constraintLayoutGuid);

        // イベントハンドラー
        setupPageListener();

        // 前画面から渡されたデータを取得する
        Intent intent = getIntent();
        // If the caller sent no measurement_point, this is null and is passed on as null to the
        // measurement screen.
        measurementPoint = (Item) intent.getSerializableExtra("measurement_point");

        // ナビゲーションからの再スタートの場合
        requestRestart = intent.getBooleanExtra("request_restart", false);

        // ChecBox：プロセスを常に表示する
        processCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                processCheckBox.setChecked(isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home arrow is handled here; every other item goes to super, and its result is
        // returned.
        boolean b;
        // ナビゲーションアイコンがタップされたかを判断する
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // 再スタートを要求されている場合はタブ画面となる
            if (!requestRestart) {
                // Without a restart the home arrow pops the support fragment back stack when it
                // has entries, and finishes the activity only when it is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            } else {
                // Same cleared-task jump to TabCommonActivity that the disconnect dialog uses for
                // a restart.
                Intent intent = new Intent(this, TabCommonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the QueuedHandler, whose shouldQueue() returns true for every message; onResume()
        // flushes it.
        this.handler.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // connect() runs on every resume with bleCallback, which is already set because field
        // initializers run during construction, before onCreate.
        LumiTesterLink.getInstance().connect(getApplicationContext(), bleCallback);
        // The owner is set before flushQueue(), so messages delivered by the flush reach
        // onMessage() of this activity.
        this.handler.setOwner(this);
        this.handler.flushQueue();
    }

    // メッセージ処理ハンドラ
    static class GuidMessageHandler extends QueuedHandler {

        MeasurementGuidActivity owner;

        final void setOwner(MeasurementGuidActivity owner) {
            this.owner = owner;
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // While owner is null, before the first onResume(), a processed message is dropped.
            if (owner != null) {
                owner.onMessage(msg);
            }
        }
    }

    // 端末との通信状態の取得
    private LumiTesterLink.DeviceCallback bleCallback = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onEnabledChanged(boolean isEnable) {
        }

        @Override
        public void onCompleted() {
        }

        // Of all the DeviceCallback methods only this one acts; the rest are empty.
        @Override
        public void onDisconnected() {
            // 切断
            openScreen(5722948);
        }

        @Override
        public void onFlagReceived(int i, boolean isOn) {
        }

        @Override
        public void onFlagValueReceived(int i, boolean isOn, int val) {
        }

        @Override
        public void onFlagsReceived(int i, boolean isOn, int i1, int i2) {
        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onLiveModeChanged(boolean isLive) {
        }

        @Override
        public void onTimeout(int i) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onStepFailed(int i, int i1) {
        }

        @Override
        public void onStepProgress(int i) {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onBatchCount(int i) {
        }

        @Override
        public void onBatchProgress(int i, int i1) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onRangeReceived(int i) {
        }

        @Override
        public void onRangeError(int i, int i1) {
        }

        @Override
        public void onMeasurement(Result mResult) {
        }

        @Override
        public void onCheckResult(int i, boolean isOk) {
        }

        @Override
        public void onLampStateChanged(boolean isOn) {
        }

        @Override
        public void onSetupComplete(int i, int i1, int i2, int i3) {
        }

        @Override
        public void onStatusChanged(int i) {
        }

        @Override
        public void onProgress(int which, int screenNum) {
        }
    };
}
