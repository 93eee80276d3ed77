/*
 * Shows a startup screen and, after a delay, runs a one-time pass over locally stored user ids
 * before opening the common screen. StartupTask reads the numeric subdirectory names under
 * LumitesterData, next to the app database. For each id in turn, it stores the id as the login
 * user sequence, deletes that user's measurement and group relation rows, loads the user and runs
 * a MeasureTask whose listener moves on to the next id. The fields deviceIds and deviceIndex hold
 * the position in that pass, and connectAndLoad and advanceDevice both read and change them. When
 * the list is empty or finished, the migrated flag is set and the activity hands over to
 * CommonActivity.
 */
package jp.co.velrilor.biochemifa.lumitester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.BluetoothLeCommunicationService;
import jp.co.velrilor.biochemifa.lumitester.Communication.BluetoothLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.MeasureTask;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.GroupRelationStore;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so the permission checks in later callbacks can use it.
     */
    private Activity activity;
    private MeasureTask measurementTask;
    private Dialog progressDialog;
    private ArrayList<Integer> deviceIds;
    /**
     * Position in deviceIds of the id being processed; moved only by advanceDevice and reset to 0
     * by the listener.
     */
    private int deviceIndex = 0;

    /**
     * Keeps at most one dialog: a second show request while one exists is ignored, and hiding
     * clears the reference so the next show builds a new one.
     */
    private void showProgressDialog(boolean visible) {
        if (visible) {
            if (progressDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setView(R.layout.layout_progress_dialog);
                progressDialog = builder.create();
                progressDialog.setCancelable(false);
                // The message is set only after show(), because the dialog's layout is in place
                // once it is shown and findViewById can then find the text view.
                progressDialog.show();
                ((TextView) progressDialog.findViewById(R.id.textViewProgressDialogMessage)).setText(getResources().getString(R.string.WD_COMM_STATE_10));
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    class StartupTask implements Runnable {

        /**
         * Handles a MeasureTask result. Success moves to the next id. On failure the stored login
         * sequence is cleared; an empty deviceId restarts the whole list from index 0, and
         * otherwise the failed id is skipped.
         */
        private MeasureTask.Listener resultListener = new MeasureTask.Listener() {
            @Override
            public void onEvent(boolean taskComplete, String deviceId) {
                AppUtils.logDebug("[LOG]");
                if (taskComplete) {
                    advanceDevice();
                } else {
                    AppPrefs.getInstance().clearLoginUserSeq(BaseActivity.this);
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceIndex = 0;
                        connectAndLoad();
                    } else {
                        advanceDevice();
                    }
                }
            }
        };

        /**
         * Handles the id at deviceIndex. Without a network connection it shows an error whose
         * cancel button retries after 2000 ms, while confirm does nothing.
         */
        private void connectAndLoad() {
            // コネクション
            if (AppUtils.isNetworkConnected(BaseActivity.this)) {
                AppUtils.logDebug("[LOG]" + deviceIds.get(deviceIndex));
                // Must come before the group relation delete, which filters on the login user
                // sequence read back from AppPrefs.
                AppPrefs.getInstance().saveLoginUserSeq(deviceIds.get(deviceIndex), BaseActivity.this);

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(BaseActivity.this);
                databaseHelper.deleteMeasurement(deviceIds.get(deviceIndex));

                GroupRelationStore groupRelationStore = new GroupRelationStore(BaseActivity.this);
                if (groupRelationStore.deleteWhere(SqlFilters.equalInt("user_seq", AppPrefs.getInstance().getLoginUserSeq(BaseActivity.this)))) {
                    showProgressDialog(true);
                    AccountController accountController = new AccountController(BaseActivity.this);
                    ResultRecord params = accountController.loadUser();
                    // A missing user counts as a completed task, so the loop goes on to the next
                    // id rather than stopping.
                    if (params != null) {
                        measurementTask = new MeasureTask(BaseActivity.this, params);
                        measurementTask.setListener(resultListener);
                        // Progress continues only through resultListener once the task reports
                        // back.
                        measurementTask.execute(Byte.valueOf((byte) 127));
                    } else {
                        resultListener.onEvent(true, "");
                    }
                } else {
                    // A failed delete stops the loop here, because both dialog callbacks are empty
                    // and nothing advances deviceIndex.
                    showProgressDialog(false);
                    MessageDialog messageDialog = new MessageDialog(
                            "",
                            getResources().getString(R.string.WD_ERR_18), new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {

                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "dialog");
                }
            } else {
                showProgressDialog(false);
                MessageDialog messageDialog = new MessageDialog(
                        "",
                        getResources().getString(R.string.WD_ERR_05), new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmed() {

                    }

                    @Override
                    public void onCancelled() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectAndLoad();
                            }
                        }, 2000);
                    }
                });
                messageDialog.show(getFragmentManager(), "dialog");
            }
        }

        /**
         * Picks the tablet or phone CommonActivity from the is_Tablet resource and asks it for
         * fragment 9.
         */
        private void openCommonScreen() {
            Intent intent;
            if (BaseActivity.this.getResources().getBoolean(R.bool.is_Tablet)) {
                intent = new Intent(getApplication(), jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity.class);
            } else {
                intent = new Intent(getApplication(), jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity.class);
            }
            intent.putExtra("fragment", 9);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing removes this startup screen, so Back does not return to it.
            BaseActivity.this.finish();
        }

        /**
         * With deviceIds [3, 7]: index 0 handles 3, and the first call makes it 1, which is below
         * 2, so 7 is loaded. The next call makes it 2, which equals the size, so the pass ends.
         */
        private void advanceDevice() {
            deviceIndex++;
            if (deviceIndex < deviceIds.size()) {
                // The previous id is cleared before connectAndLoad saves the next one.
                AppPrefs.getInstance().clearLoginUserSeq(BaseActivity.this);
                connectAndLoad();
            } else {
                AppUtils.logDebug("[LOG]End");
                AppPrefs.getInstance().setMigrated(BaseActivity.this);
                AppPrefs.getInstance().clearLoginUserSeq(BaseActivity.this);
                showProgressDialog(false);
                openCommonScreen();
            }
        }

        @Override
        public void run() {
            // Once the flag is set, later launches skip the pass and go straight to the common
            // screen.
            if (!AppPrefs.getInstance().isMigrated(BaseActivity.this)) {
                deviceIds = listDeviceIds();
                // With no user directories there is nothing to process, so the flag is set at
                // once.
                if (deviceIds.size() != 0) {
                    connectAndLoad();
                } else {
                    AppPrefs.getInstance().setMigrated(BaseActivity.this);
                    openCommonScreen();
                }
            } else {
                openCommonScreen();
            }
        }
    }

    /**
     * Returns an empty list when the directory is missing, since listFiles then gives null. Plain
     * files are skipped and only directory names are parsed as ids.
     */
    private ArrayList<Integer> listDeviceIds() {
        ArrayList<Integer> idList = new ArrayList<>();
        String executeDir = getBaseContext().getDatabasePath("LumitesterSC.db").getParent() + "/LumitesterData";
        File[] files = new File(executeDir).listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    int userSequence = Integer.parseInt(files[i].getName());
                    idList.add(userSequence);
                }
            }
        }
        return idList;
    }

    /**
     * Runs after onCreate, so activity is already set. Either loads the device id or generates a
     * UUID, then starts StartupTask after 3000 ms.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // READ_PHONE_STATE パーミッションが許可されているか
        if (androidx.core.content.PermissionChecker.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED) {
            // 許可されているので読み込み
            AppUtils.loadDeviceId(activity);
        } else {
            AppUtils.generateUuid();
        }

        new Handler().postDelayed(new StartupTask(), 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Starting the service and binding it from the application context lets it outlive this
        // short-lived screen.
        startService(new Intent(this, BluetoothLeCommunicationService.class));
        BluetoothLink.getInstance().bindService(getApplicationContext());

        // Tablets follow the sensor in landscape; phones are fixed in portrait.
        this.setRequestedOrientation(getResources().getBoolean(R.bool.is_Tablet) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_base);
    }

    @Override
    @SuppressLint("MissingParmission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppUtils.KIND_OTHER) {
            // Only a single granted result counts; any other result for this request code closes
            // the activity.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // パーミッションで許可されたときの処理を呼び出す
                if (androidx.core.content.PermissionChecker.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE")
                        == PackageManager.PERMISSION_GRANTED) {
                    // 許可されているので読み込み
                    AppUtils.loadDeviceId(activity);
                    // Starts the same delayed startup as onAttachedToWindow once the permission
                    // arrives.
                    new Handler().postDelayed(new StartupTask(), 3000);
                }
            } else {
                // 許可されなかったら終了
                activity.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
