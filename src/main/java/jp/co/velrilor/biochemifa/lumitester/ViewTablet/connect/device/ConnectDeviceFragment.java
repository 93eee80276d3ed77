/*
 * Runs the device-connection screen: it lists remembered and newly scanned LumiTester device
 * names, gets Bluetooth, location permission and location services ready, then polls the shared
 * LumiTesterLink for names every five seconds. Link callbacks are forwarded as messages (0
 * disconnect, 1 setup complete, 2 initial start, 3 Bluetooth state) to handleMessage, which drives
 * what the screen does next. Each path that starts scanning runs the same chain: Bluetooth
 * enabled, then ACCESS_FINE_LOCATION granted, then a location provider on (or resolved through
 * checkLocationSettings), then setLiveMode(true) and posting scanRunnable. Tapping a device row
 * opens it; a zero setup sequence adds its name to the remembered list and leads to the
 * firmware-update check or back to the main screen. The remembered list is written to AppPrefs in
 * onPause and in skipToMainScreen.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.connect.device;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate.FwUpdateChecker;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NewRegisterCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.manual.InstructionPdfView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop.PasswordLockController;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class ConnectDeviceFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button skipButton;
    /**
     * Request code for the location-settings resolution started in checkLocationSettings;
     * onActivityResult matches on it to clear resolvable and resume or leave.
     */
    private static int requestLocationSettings = 2;
    private ConnectDeviceAdapter deviceAdapter;
    private ListView deviceListView;
    private LumiTesterLink commManager = LumiTesterLink.getInstance();
    private final Handler scanHandler = new Handler();
    /**
     * Set from the "irregular_ble_open" argument; when true the host is treated as a
     * TabCommonActivity and the skip button is hidden, otherwise the host is cast to
     * NewRegisterCommonActivity.
     */
    private boolean irregularBle = false;
    /**
     * Set only by the positive button of the firmware-update dialog and read in that dialog's
     * onDismiss to choose between going back and opening the firmware screen.
     */
    private boolean fwUpdateRequested = false;
    private Context context;
    private AppPrefs deviceRepository;
    /**
     * Request code for the system enable-Bluetooth prompt, which is launched from several places
     * and always handled in onActivityResult.
     */
    private static int requestEnableBluetooth = 111;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Becomes true when the reload row is tapped while Bluetooth is on; refreshFoundDevices then
     * keeps the names from the last rebuild in the adapter's connected set. It is reset on each
     * onCreateView.
     */
    private boolean connectPending;
    /**
     * Holds the location-settings resolution that is in progress, so a second check does not
     * launch another prompt until onActivityResult clears it.
     */
    private ResolvableApiException resolvable;
    private View rootView;

    /**
     * Polling loop: it refreshes the scan names and then re-posts itself 5000 ms later, so it runs
     * until removeCallbacks is called (onPause, skipToMainScreen, Bluetooth turning off, or a
     * device tap).
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            refreshFoundDevices();
            scanHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Receives link events on the link's side and only forwards three of them to handleMessage;
     * every other callback is deliberately empty because this screen does not measure.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onDisconnected() {
            // Message 0 makes handleMessage rebuild the list, show the disconnection notice and
            // restart scanning.
            sendEmptyMessage(0);
        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onProgress(int percentage, int num) {
        }

        @Override
        public void onSetupComplete(int sequenceNumber, int index, int electricity, int temp) {
            // The sequence number travels under "connect_seq_finish"; handleMessage case 1 treats
            // zero as the path that saves the device and moves on, and any other value as the path
            // that shows the help dialog.
            Bundle messageData = new Bundle();
            messageData.putInt("connect_seq_finish", sequenceNumber);
            sendMessage(1, messageData);
        }

        @Override
        public void onFlagReceived(int group, boolean finish) {
        }

        @Override
        public void onFlagValueReceived(int group, boolean finish, int errorNo) {
        }

        @Override
        public void onFlagsReceived(int group, boolean finish, int outCh, int errorNo) {
        }

        @Override
        public void onMeasurementReceived(Result tMeasResult) {
        }

        @Override
        public void onLiveModeChanged(boolean finish) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onStepProgress(int step) {
        }

        @Override
        public void onRangeError(int num, int completed) {
        }

        @Override
        public void onCheckResult(int group, boolean finish) {
        }

        @Override
        public void onMeasurement(Result tMeasResult) {
        }

        @Override
        public void onEnabledChanged(boolean finish) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onTimeout(int progress) {
        }

        @Override
        public void onStepFailed(int step, int errorNo) {
        }

        @Override
        public void onLampStateChanged(boolean finish) {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onRangeReceived(int newState) {
            // The new Bluetooth adapter state is forwarded as message 3 so handleMessage can react
            // to STATE_OFF and STATE_ON.
            Bundle messageData = new Bundle();
            messageData.putInt("bt_status_change", newState);
            sendMessage(3, messageData);
        }

        @Override
        public void onBatchProgress(int kind, int status) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onBatchCount(int errorNo) {
        }
    };

    /**
     * Remembered device names loaded from AppPrefs; entries shown as rows 1..n right after the
     * header row, grown when a setup completes and saved on pause or skip.
     */
    private ArrayList<String> savedDevices = new ArrayList<>();
    /**
     * Scan names not in savedDevices, as captured by the last showScanResults; refreshFoundDevices
     * excludes them from its new-name set.
     */
    private ArrayList<String> foundDevices = new ArrayList<>();

    /**
     * Handles the action icon on a row, branching on the row id set in populateList: 1 is the
     * reload row, 3 is a device row with the trash icon.
     */
    private ConnectDeviceAdapter.DeleteListener itemClickListener = new ConnectDeviceAdapter.DeleteListener() {
        @Override
        public void onItemDelete(int position) {
            switch (((ConnectDeviceItem) deviceAdapter.getItem(position)).getId()) {
                case 1:
                    // With Bluetooth off, the reload row asks the system to enable it; the reply
                    // comes back to onActivityResult under requestEnableBluetooth.
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableAdapterIntent, requestEnableBluetooth);
                    } else {
                        // Marks that the user asked for a refresh so later polls keep the found
                        // names in the adapter's connected set.
                        connectPending = true;
                        showScanResults();
                    }
                    break;
                case 3:
                    showConfirmDialog("", getResources().getString(R.string.WD_CHK_06), new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            // The row is removed from the adapter and from savedDevices only on
                            // the dialog's negative button, and the shortened list is written
                            // straight to AppPrefs.
                            deviceAdapter.removeItem(position);
                            deviceAdapter.notifyDataSetChanged();
                            // Row 0 is the header, so a remembered device at row position p sits
                            // at savedDevices index p - 1; for example with saved [A, B], tapping
                            // the trash icon on B (row 2) removes index 1.
                            savedDevices.remove(position - 1);
                            deviceRepository.saveConnectedDevices(savedDevices, context);
                        }

                        @Override
                        public void onDismiss() {
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Builds the fixed part of the list in this order: header (id 0), each remembered name with a
     * trash icon (id 3), then the reload row (id 1); callers append scanned names after it.
     */
    private void populateList() {
        deviceRepository = AppPrefs.getInstance();
        savedDevices = deviceRepository.getConnectedDevices(context);
        deviceAdapter.addItem(getString(R.string.WD_r7_02), null, null, 0);
        // Remembered rows are added only when the list is non-empty and its first entry is not
        // empty, so a stored single empty string yields no device rows.
        if (0 != savedDevices.size()) {
            if (!TextUtils.isEmpty(savedDevices.get(0))) {
                for (int i = 0; i < savedDevices.size(); i++) {
                    deviceAdapter.addItem(savedDevices.get(i), null, getResources().getDrawable(R.drawable.ic_trash), 3);
                }
            }
        }
        deviceAdapter.addItem(getString(R.string.WD_r7_03), null, getResources().getDrawable(R.drawable.ic_reload), 1);
    }

    /**
     * Rebuilds the whole list from the link's current names. Example: names [A, null, C] with
     * saved [A] gives connected names from [A, C], foundDevices [C], and rows header, A, reload,
     * C.
     */
    private void showScanResults() {

        ArrayList<String> devices = commManager.getDeviceNames();
        // Removes every null entry, not just the first, since the link may report devices without
        // a name.
        devices.removeAll(Collections.singleton(null));
        deviceAdapter.setConnectedNames(devices);
        // Drops names already remembered so they are not listed twice; populateList adds them
        // again as remembered rows.
        devices.removeAll(savedDevices);
        // A clone is kept so later changes to this local list do not alter foundDevices.
        foundDevices = (ArrayList<String>) devices.clone();
        // The adapter is cleared before populateList, which only appends rows.
        deviceAdapter.clear();
        populateList();
        for (int i = 0; i < devices.size(); i++) {
            deviceAdapter.addItem(devices.get(i), null, null, 3);
        }

        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Runs from scanRunnable every five seconds and updates only the adapter's connected-name set,
     * not the rows. Example: names [C, D] with foundDevices [C] gives [D], or [D, C] once
     * connectPending is true.
     */
    private void refreshFoundDevices() {

        ArrayList<String> devices = commManager.getDeviceNames();
        devices.removeAll(Collections.singleton(null));
        if (foundDevices.size() > 0) devices.removeAll(foundDevices);
        ArrayList<String> allDevices = new ArrayList<>(devices);
        if (connectPending && foundDevices.size() > 0) {
            allDevices.addAll(foundDevices);
        }
        // An empty result leaves the previous connected-name set in place instead of clearing it.
        if (allDevices.size() > 0) deviceAdapter.setConnectedNames(allDevices);

        deviceAdapter.notifyDataSetChanged();
    }

    private boolean isLocationEnabled(){
            //初期チェック
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Location counts as on when either the GPS or the network provider is enabled.
            boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGpsProvider || isNetworkLocation;
    }
    /**
     * Asks Google Play services whether the device settings satisfy a high-accuracy request;
     * setAlwaysShow(true) lets the resolution prompt appear, and the outcome either starts
     * scanning or leaves the screen.
     */
    private void checkLocationSettings(){
        LocationRequest locationRequest=LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder=new LocationSettingsRequest.Builder().setAlwaysShow(true).addLocationRequest(locationRequest);

        //位置情報のON/OFF判定
        LocationServices.getSettingsClient(context).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> checkTask) {
                try {
                    // getResult throws the ApiException when the settings check failed, so
                    // reaching the next line means the settings are satisfied and scanning can
                    // start.
                    checkTask.getResult(ApiException.class);

                    commManager.setLiveMode(true);
                    scanHandler.post(scanRunnable);

                } catch (ApiException e) {
                    int statusCode = e.getStatusCode();
                    // Status 6 is handled as a ResolvableApiException and shows the system prompt
                    // at most once while resolvable is set; if sending that intent fails, control
                    // falls through to goBack like any other unhandled status.
                    if (statusCode == 6){
                        try {
                            if (resolvable==null){
                                resolvable=(ResolvableApiException) e;
                                resolvable.startResolutionForResult(getActivity(),requestLocationSettings);
                            }
                            // Also returns when a resolution is already pending, so the user is
                            // not sent back while that prompt is open.
                            return;
                        } catch (IntentSender.SendIntentException sendEx) {
                            // do nothing
                        }
                    }
                    else if (statusCode == 17){
                        // Status 17 still starts scanning instead of leaving the screen.
                        commManager.setLiveMode(true);
                        scanHandler.post(scanRunnable);
                        return;
                    }

                    ((TabCommonActivity) getActivity()).goBack();
                }
            }
        });
    }
    /**
     * Saves the remembered list, releases the link when Bluetooth is on, stops polling, and
     * restarts TabCommonActivity with CLEAR_TOP before finishing the current host activity.
     */
    private void skipToMainScreen() {
        deviceRepository.saveConnectedDevices(savedDevices, context);
        // disconnect is only called with an enabled adapter; a null adapter or Bluetooth off skips
        // it.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) commManager.disconnect();
        scanHandler.removeCallbacks(scanRunnable);
        Intent skipIntent = new Intent(getActivity(), TabCommonActivity.class);
        skipIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(skipIntent);
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Opens the system details screen for this package, where the user can grant the location
     * permission by hand.
     */
    private void openAppSettings(){
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        appSettingsIntent.setData(uri);
        startActivity(appSettingsIntent);
    }

    /**
     * Builds the list and starts the Bluetooth and location chain. Order matters: context and
     * deviceAdapter must exist before populateList, and bluetoothAdapter must be set before
     * message 2, whose handler reads it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_connect_device, container, false);
        rootView = view;
        context = getContext();
        // Clears any refresh request from an earlier view so polling does not keep found names.
        connectPending = false;
        // Registers commListener with the shared link so disconnect, setup and state events reach
        // this fragment.
        commManager.connect(getContext(), commListener);
        deviceAdapter = new ConnectDeviceAdapter(context);
        deviceListView = view.findViewById(R.id.listViewConnectDevice);
        skipButton = view.findViewById(R.id.buttonConnectDeviceSkip);
        skipButton.setOnClickListener(this);
        populateList();
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);
        deviceAdapter.setDeleteListener(itemClickListener);

        // Without arguments irregularBle stays false, so the skip button is visible and the host
        // is treated as NewRegisterCommonActivity.
        if (getArguments() != null) {
            irregularBle = getArguments().getBoolean("irregular_ble_open");
        }
        skipButton.setVisibility(irregularBle ? View.INVISIBLE : View.VISIBLE);

        // getDefaultAdapter returns null on hardware without Bluetooth; handleMessage case 2 then
        // does nothing.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Defers the start checks to handleMessage case 2 instead of running them in the middle of
        // view creation.
        sendEmptyMessage(2);
        return view;
    }

    /**
     * Handles both the enable-Bluetooth prompt and the location-settings resolution, then always
     * passes the result to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestEnableBluetooth) {
            if (resultCode == Activity.RESULT_OK) {
                // After Bluetooth is enabled the chain continues with the permission check, then
                // location, then scanning; the permission reply arrives in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppUtils.KIND_NONE);
                } else {
                    if(!isLocationEnabled()) {
                        checkLocationSettings();
                    }else{
                        commManager.setLiveMode(true);
                        scanHandler.post(scanRunnable);
                    }
                }
            } else {
                // Refusing Bluetooth shows a confirm dialog: positive leaves the screen (goBack
                // when irregularBle, otherwise skip to the main screen), negative asks the system
                // again.
                showConfirmDialog("", getResources().getString(R.string.WD_h7_03), new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onPositive() {
                        if (irregularBle) {
                            ((TabCommonActivity) getActivity()).goBack();
                        } else {
                            skipToMainScreen();
                        }
                    }

                    @Override
                    public void onNegative() {
                        Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableAdapterIntent, requestEnableBluetooth);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
            }
        }else if(requestCode==requestLocationSettings){
            // The pending resolution is finished whatever the result, so a later check may launch
            // a new one.
            resolvable=null;

            // Scanning starts only when the user accepted the settings change; otherwise the
            // screen is left.
            if(resultCode==Activity.RESULT_OK){
                commManager.setLiveMode(true);
                scanHandler.post(scanRunnable);
            }else{
                ((TabCommonActivity) getActivity()).goBack();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * AppUtils.KIND_NONE is the request code this fragment uses for the ACCESS_FINE_LOCATION
     * request; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == AppUtils.KIND_NONE) {
            // Only a single granted result counts; an empty array, as when the request is
            // interrupted, is treated as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isLocationEnabled()) {
                    commManager.setLiveMode(true);
                    scanHandler.post(scanRunnable);
                } else checkLocationSettings();
            } else {

                String title1, message1;
                ConfirmDialog.ConfirmDialogCallback callback;
                // When the platform still allows a rationale, the negative button asks again;
                // otherwise it leaves and opens the app settings, since asking again may show no
                // prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    title1 = getResources().getString(R.string.WD_PERMISSION_04);
                    message1 = getResources().getString(R.string.WD_PERMISSION_05);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                            ((TabCommonActivity) getActivity()).goBack();
                        }

                        @Override
                        public void onNegative() {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppUtils.KIND_NONE);
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                } else {
                    title1 = getResources().getString(R.string.WD_PERMISSION_04);
                    message1 = getResources().getString(R.string.WD_PERMISSION_06);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                            ((TabCommonActivity) getActivity()).goBack();
                        }

                        // Goes back first and then opens the app details settings, so returning
                        // from settings does not land on this screen.
                        @Override
                        public void onNegative() {
                            ((TabCommonActivity) getActivity()).goBack();
                            openAppSettings();
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                }

                // Both branches share the title; only the message and the button handling differ.
                showConfirmDialog(title1, message1, callback);
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Central dispatcher for the link events and the start request; every branch that needs
     * scanning runs the same Bluetooth, permission and location chain.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Message 0 comes from onDisconnected.
            case 0:
                // The list is rebuilt and the connected set refreshed before the notice, so the
                // dialog appears over current rows.
                showScanResults();
                refreshFoundDevices();
                showSimpleDialog("", getString(R.string.WD_COMM_STATE_05), (MessageDialog.DialogCallback) null);
                if (isLocationEnabled()) {
                    commManager.setLiveMode(true);
                    scanHandler.post(scanRunnable);
                } else checkLocationSettings();

                // showProgress is called with false here, the counterpart of the true call made
                // when a device is tapped; the cast follows irregularBle because the host differs.
                if (irregularBle) {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                } else {
                    ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                }
                break;
            // Message 1 comes from onSetupComplete with the sequence number in its data bundle.
            case 1:
                final Bundle data = msg.getData();
                int sequenceNum = data.getInt("connect_seq_finish");
                // A nonzero sequence shows a confirm dialog whose negative button opens the
                // instruction PDF, then restarts scanning or stops the connection.
                if (0 != sequenceNum) {
                    showConfirmDialog("", getString(R.string.WD_COMM_STATE_04), new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            new InstructionPdfView(rootView, context, getActivity());
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });

                    // With no connection name the link is treated as unconnected and scanning
                    // restarts; otherwise the open connection is stopped.
                    if (commManager.getConnectionInfo() == null) {
                        if (isLocationEnabled()) {
                            commManager.setLiveMode(true);
                            scanHandler.post(scanRunnable);
                        } else checkLocationSettings();
                    } else commManager.stopConnection();

                    if (irregularBle) {
                        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                    } else {
                        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                    }


                } else {

                    // Zero sequence: the opened device is remembered and the firmware-update check
                    // follows.
                    if (irregularBle) {
                        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                    } else {
                        ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                    }
                    // The connected device name is added to the saved list unless already present;
                    // it is persisted later by onPause or skipToMainScreen.
                    if (!savedDevices.contains(commManager.getConnectionInfo())) savedDevices.add(commManager.getConnectionInfo());
                    // Created with a null listener and used only for the isUpdateAvailable query.
                    FwUpdateChecker fwUpdateChecker = new FwUpdateChecker(context, null);

                    if (fwUpdateChecker.isUpdateAvailable()) {
                        showConfirmDialog("", context.getString(R.string.WD_CHK_19), new ConfirmDialog.ConfirmDialogCallback() {
                            @Override
                            public void onPositive() {
                                // Positive only records the choice; navigation happens in
                                // onDismiss.
                                fwUpdateRequested = true;
                            }

                            @Override
                            public void onNegative() {

                            }

                            @Override
                            public void onDismiss() {
                                // Decides where to go when the firmware dialog closes:
                                // fwUpdateRequested returns to the main screen, otherwise the
                                // firmware screen opens, behind the password lock when
                                // shouldShowFwUpdate is true.
                                Intent backIntent;
                                if (fwUpdateRequested) {
                                    if (irregularBle) {
                                        ((TabCommonActivity) getActivity()).sendEmptyMessage(5722947);
                                        ((TabCommonActivity) getActivity()).goBack();
                                    } else {
                                        backIntent = new Intent(getActivity(), TabCommonActivity.class);
                                        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(backIntent);
                                    }
                                } else {
                                    if (ConnectDeviceFragment.this.shouldShowFwUpdate()) {
                                        // The firmware screen opens only after the password lock
                                        // reports success; onCancel does nothing, so the user
                                        // stays here.
                                        new PasswordLockController(getView(), context, getActivity(), new PasswordLockController.PasswordLockListener() {
                                            @Override
                                            public void onSuccess() {
                                                // Both hosts open the firmware screen with the
                                                // "fw_update_open" extra: in irregular mode by
                                                // changing the current screen, otherwise by
                                                // restarting TabCommonActivity with CLEAR_TOP.
                                                if (irregularBle) {
                                                    ((TabCommonActivity) getActivity()).sendEmptyMessage(5722947);
                                                    Intent fwIntent = getActivity().getIntent();
                                                    fwIntent.putExtra("fw_update_open", true);
                                                    ((TabCommonActivity) getActivity()).changeScreen(22, fwIntent);
                                                } else {
                                                    Intent backIntent = new Intent(getActivity(), TabCommonActivity.class);
                                                    backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    backIntent.putExtra("fw_update_open", true);
                                                    startActivity(backIntent);
                                                }
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });

                                    } else {
                                        // No password lock is required here, so the firmware
                                        // screen opens directly in the same two host-specific
                                        // ways.
                                        if (irregularBle) {
                                            ((TabCommonActivity) getActivity()).sendEmptyMessage(5722947);
                                            Intent fwIntent = getActivity().getIntent();
                                            fwIntent.putExtra("fw_update_open", true);
                                            ((TabCommonActivity) getActivity()).changeScreen(22, fwIntent);
                                        } else {
                                            backIntent = new Intent(getActivity(), TabCommonActivity.class);
                                            backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            backIntent.putExtra("fw_update_open", true);
                                            startActivity(backIntent);
                                        }
                                    }
                                }

                            }
                        });
                    } else {
                        // No update available: return to the main screen, through goBack in
                        // irregular mode or a CLEAR_TOP restart of TabCommonActivity otherwise.
                        if (irregularBle) {
                            ((TabCommonActivity) getActivity()).sendEmptyMessage(5722947);
                            ((TabCommonActivity) getActivity()).goBack();
                        } else {
                            Intent backIntent = new Intent(getActivity(), TabCommonActivity.class);
                            backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(backIntent);
                        }

                    }


                }
                break;

            case 2: //after onCreate

                // Runs each step only when the earlier one is already met; the prompts resume the
                // chain in onActivityResult or onRequestPermissionsResult.
                if(bluetoothAdapter !=null){
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableAdapterIntent, requestEnableBluetooth);
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppUtils.KIND_NONE);
                    } else {
                        if (isLocationEnabled()) {
                            commManager.setLiveMode(true);
                            scanHandler.post(scanRunnable);
                        } else checkLocationSettings();
                    }

                }


                break;
            // Message 3 carries the Bluetooth adapter state from onRangeReceived; states other
            // than STATE_OFF and STATE_ON are ignored.
            case 3:
                Bundle deviceMessage = msg.getData();
                int state = deviceMessage.getInt("bt_status_change");
                // Turning Bluetooth off stops polling and asks to enable it again; the reply
                // resumes the chain in onActivityResult.
                if (BluetoothAdapter.STATE_OFF == state) {
                    scanHandler.removeCallbacks(scanRunnable);
                    Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableAdapterIntent, requestEnableBluetooth);
                } else if (BluetoothAdapter.STATE_ON == state) {
                    // With Bluetooth back on, the chain continues from the permission check.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppUtils.KIND_NONE);
                    } else {
                        if(isLocationEnabled()){
                            commManager.setLiveMode(true);
                            scanHandler.post(scanRunnable);
                        }else checkLocationSettings();
                    }
                }

                break;
        }
    }

    /**
     * Builds fresh controllers from the saved user on each call and returns true only when the
     * measurer session is not valid and bit 8 of the user index is set.
     */
    public boolean shouldShowFwUpdate() {
        AccountController accountController = new AccountController(context);
        MeasurerController measurerController = new MeasurerController(context, accountController.loadUser());
        // Example: index 12 gives 12 & 8 = 8, so the result is true if the session is invalid;
        // index 4 gives 0, so it is false.
        return !measurerController.checkSessionValid() && 8 == (accountController.loadUser().getIndex() & 8);
    }

    /**
     * Persists the remembered list, releases the link when Bluetooth is on, and stops polling each
     * time the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        deviceRepository.saveConnectedDevices(savedDevices, context);

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) commManager.disconnect();
        scanHandler.removeCallbacks(scanRunnable);
    }

    /**
     * Registers commListener with the link again after a pause that may have disconnected it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Uses the stored context, which onCreateView set before the first resume.
        commManager.connect(context, commListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonConnectDeviceSkip) {
            skipToMainScreen();
        }
    }

    /**
     * Opens the tapped device; the result arrives later through onSetupComplete as message 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // only device rows (type 3) can be opened
        if (id == 3) {
            // Polling stops before the open attempt so list refreshes do not run while connecting.
            scanHandler.removeCallbacks(scanRunnable);
            // The row label is the device name passed to the link; when openDevice returns false,
            // scanning restarts through the usual location check.
            if (!commManager.openDevice(((ConnectDeviceItem) deviceAdapter.getItem(position)).getLabel(), context)) {
                if (isLocationEnabled()) {
                    commManager.setLiveMode(true);
                    scanHandler.post(scanRunnable);
                } else checkLocationSettings();
            } else {
                // A successful open call shows progress with true; handleMessage later calls
                // showProgress with false when setup completes or the link disconnects.
                if (irregularBle) {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), true);
                } else {

                    ((NewRegisterCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_01), true);
                }
            }

        }
    }
}
