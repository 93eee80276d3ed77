/*
 * Runs the device connection screen: it lists saved device names plus names the link reports, lets
 * the user connect to one, and keeps the saved list. When the view is created it registers a
 * callback with the shared LumiTesterLink and starts a chain of checks: Bluetooth on, then fine
 * location permission, then location services. Each step resumes from its own result callback, and
 * only when all pass does it enable live mode and start a 5-second poll that refreshes which rows
 * are highlighted. Link callbacks are forwarded as messages whose codes match the cases in
 * handleMessage, where disconnects, finished setups and Bluetooth state changes are handled. The
 * saved list lives in pairedDevices and is written back to AppPrefs when the view is destroyed or
 * the screen is left.
 */
package jp.co.velrilor.biochemifa.lumitester.View.connect;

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
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate.FwUpdateChecker;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.FwUpdate.BluetoothFwUpdateFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurer.IconEntry;
import jp.co.velrilor.biochemifa.lumitester.View.measurementtop.PasswordLockView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * Class of connect device fragment to handle check/connect to BLE devices
 *
 */
public class ConnectDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Rows in order are a header label (type 0), saved devices with a trash button (type 3), a
     * reload row (type 1), then unsaved reported devices (type 3); trashListener relies on the
     * header being at position 0.
     */
    private DeviceListAdapter adapter;
    /**
     * Request codes that tell onActivityResult whether a result comes from the Bluetooth enable
     * prompt or from the location settings resolution dialog.
     */
    private static int REQUEST_ENABLE_BLUETOOTH = 111;
    private static int REQUEST_CHECK_SETTINGS = 2;
    private ListView listView;
    /**
     * Shared link singleton; the listener is registered on it in onCreateView and again in
     * onResume.
     */
    private LumiTesterLink bleService = LumiTesterLink.getInstance();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Drives the scan poll; every path that starts scanning posts scanRunnable here, and the exit
     * paths remove it.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the irregular_ble_open argument; when true the bottom button is hidden, and leaving
     * goes back or finishes the activity instead of opening the tab screen.
     */
    private boolean irregularBleOpen = false;
    /**
     * Set only by the negative choice of the firmware update dialog; it is read when that dialog
     * is dismissed to choose between leaving and opening the update screen.
     */
    private boolean finishRequested = false;
    /**
     * Becomes true once the reload row is tapped with Bluetooth on; from then on refreshScan keeps
     * the devices listed by refreshDevices in the highlight set.
     */
    private boolean connectRequested;
    private AppPrefs deviceRepository;

    /**
     * Polls every 5000 ms: each run refreshes the highlight set and reposts itself, so the poll
     * stops only through handler.removeCallbacks.
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            refreshScan();
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Holds the pending resolution while the location settings dialog is open, so
     * requestLocationSettings does not launch a second one; cleared when its result arrives.
     */
    private ResolvableApiException resolvableException;
    /**
     * Saved names that are shown with a trash button; row positions are one ahead of their indexes
     * here because of the header row.
     */
    private ArrayList<String> pairedDevices = new ArrayList<>();
    /**
     * The other reported names that the last refreshDevices call listed as rows.
     */
    private ArrayList<String> previousDevices = new ArrayList<>();

    /**
     * Only three callbacks act; they turn link events into messages for handleMessage: disconnect
     * as 0, setup finished as 1 with the sequence result, and Bluetooth state as 3 with the state.
     */
    private LumiTesterLink.DeviceCallback bleListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onLiveModeChanged(boolean enabled) {

        }

        @Override
        public void onFlagValueReceived(int typeResID, boolean major, int value) {

        }

        @Override
        public void onFlagsReceived(int index, boolean major, int data08, int data09) {

        }

        @Override
        public void onBatchCount(int total) {

        }

        @Override
        public void onBatchProgress(int measured, int total) {

        }

        @Override
        public void onMeasurementReceived(Result data) {

        }

        @Override
        public void onDisconnected() {
            sendEmptyMessage(0);

        }

        @Override
        public void onStatusChanged(int nCustomerCode) {

        }

        @Override
        public void onFlagReceived(int index, boolean isOk) {

        }

        @Override
        public void onSetupComplete(int seqFinish, int battery, int com, int inst) {
            // The result code travels in the bundle; handleMessage treats 0 as success and any
            // other value as failure.
            Bundle bundle = new Bundle();
            bundle.putInt("connect_seq_finish", seqFinish);
            sendMessage(1, bundle);
        }

        @Override
        public void onProgress(int measureIndex, int measureMax) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onStepProgress(int percent) {

        }

        @Override
        public void onStepFailed(int step, int errorCode) {

        }

        @Override
        public void onCheckResult(int step, boolean ok) {

        }

        @Override
        public void onLampStateChanged(boolean on) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onMeasurement(Result data) {

        }

        @Override
        public void onTimeout(int range) {

        }

        @Override
        public void onRangeError(int errorCode, int idx) {

        }

        @Override
        public void onRangeReceived(int state) {
            // handleMessage compares this state with BluetoothAdapter.STATE_OFF and STATE_ON and
            // ignores other states.
            Bundle bnd = new Bundle();
            bnd.putInt("bt_status_change", state);
            sendMessage(3, bnd);
        }
    };

    /**
     * Handles the button on a row, which only rows with a selected icon have: the reload row (type
     * 1) and saved devices (type 3).
     */
    private DeviceListAdapter.OnTrashClickListener trashListener = new DeviceListAdapter.OnTrashClickListener() {
        @Override
        public void onTrashClick(final int position) {
            int type = ((IconEntry) adapter.getItem(position)).getType();
            switch (type) {
                case 1:
                    //Reload the device list
                    if(!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    }else{
                        // Marks that the user asked for a rescan, so the poll keeps the newly
                        // listed devices highlighted.
                        connectRequested = true;
                        refreshDevices();
                    }
                    break;
                case 3:
                    //Handle delete one item in the device list
                    showConfirmDialog("", getResources().getString(R.string.WD_CHK_06), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            adapter.removeItem(position);
                            adapter.notifyDataSetChanged();
                            // Maps the row back to pairedDevices: tapping the trash on row 2
                            // removes pairedDevices index 1, because the header row sits at
                            // position 0. The shortened list is saved right away.
                            pairedDevices.remove(position - 1);
                            deviceRepository.saveConnectedDevices(pairedDevices, getContext());
                        }

                        @Override
                        public void onNegative() {
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                    break;
            }
        }
    };

    /**
     * Function to fill the list with paired devices
     */
    private void populateDeviceList() {
        // Reloads pairedDevices from storage, replacing whatever the field held, including names
        // added in memory since the last save.
        deviceRepository = AppPrefs.getInstance();
        pairedDevices = deviceRepository.getConnectedDevices(getContext());
        adapter.addItem(getString(R.string.WD_r7_02), null, null, 0);
        // Adds no saved rows when the stored list is empty or its first entry is empty.
        if (pairedDevices.size() != 0 && !TextUtils.isEmpty(pairedDevices.get(0))) {
            for (int i = 0; i < pairedDevices.size(); i++) {
                adapter.addItem(pairedDevices.get(i), null, getResources().getDrawable(R.drawable.ic_trash), 3);
            }
        }
        // The reload row always follows the saved devices, so the unsaved devices that
        // refreshDevices appends appear below it.
        adapter.addItem(getString(R.string.WD_r7_03), null, getResources().getDrawable(R.drawable.ic_reload), 1);
    }

    /**
     * Rebuilds every row from the link's current names. The highlight set is taken before saved
     * names are removed, so reported saved devices stay highlighted; the remaining names become
     * previousDevices and are appended as connectable rows without a button.
     */
    private void refreshDevices(){
        ArrayList<String> devices = bleService.getDeviceNames();
        // Null names are dropped before comparing with stored names.
        devices.removeAll(Collections.singleton(null));
        adapter.setConnectedDevices(devices);
        devices.removeAll(pairedDevices);
        // Snapshot used by refreshScan to tell newly reported names from those already listed.
        previousDevices = (ArrayList<String>)devices.clone();
        adapter.clearItems();
        populateDeviceList();
        for (int i = 0; i < devices.size(); i++) {
            adapter.addItem(devices.get(i), null, null, 3);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Only updates which rows are highlighted and enabled and never adds rows. For example, with
     * previousDevices [A, B] and the link reporting [A, C], the set becomes [C], or [C, A, B] once
     * a reload was requested.
     */
    private void refreshScan() {
        ArrayList<String> newDevices = bleService.getDeviceNames();
        newDevices.removeAll(Collections.singleton(null));

        if(previousDevices.size()>0){
            newDevices.removeAll(previousDevices);
        }

        ArrayList<String> union = new ArrayList<>(newDevices);
        if(connectRequested){
            if(previousDevices.size()>0){
                union.addAll(previousDevices);
            }
        }
        // An empty result does not replace the set, so rows highlighted earlier stay enabled.
        if(union.size()>0) {
            adapter.setConnectedDevices(union);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Either the GPS or the network provider being on counts as enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return  gpsEnabled || networkEnabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // AppUtils.KIND_NONE is the request code used for every location permission request on
        // this screen.
        if (requestCode == AppUtils.KIND_NONE) {
            // Granted: scanning starts when location services are on; otherwise the user is asked
            // to turn them on.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(isLocationEnabled()){
                    bleService.setLiveMode(true);
                    handler.post(scanRunnable);
                    return;
                }
                requestLocationSettings();
            } else {
                String explain;
                String button;
                ConfirmDialog.ConfirmDialogListener listener;
                // True after a plain denial, so the dialog offers to ask again; false when the
                // system will not show the prompt, so the dialog sends the user to the app
                // settings instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Cancelled
                    explain = getResources().getString(R.string.WD_PERMISSION_04);
                    button = getResources().getString(R.string.WD_PERMISSION_05);
                    listener = new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {
                            CommonActivity activity = (CommonActivity) getActivity();
                            activity.goBack();
                        }

                        @Override
                        public void onPositive() {
                            // Asking again brings the result back to this same method.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    AppUtils.KIND_NONE);
                        }

                        @Override
                        public void onDismissed() {

                        }
                    };
                } else {
                    // Forbidden
                    explain = getResources().getString(R.string.WD_PERMISSION_04);
                    button = getResources().getString(R.string.WD_PERMISSION_06);
                    listener = new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {
                            CommonActivity activity = (CommonActivity) getActivity();
                            activity.goBack();
                        }

                        @Override
                        public void onPositive() {
                            // Goes back first, then opens the app details settings page.
                            CommonActivity activity = (CommonActivity) getActivity();
                            activity.goBack();
                            openAppSettings();
                        }

                        @Override
                        public void onDismissed() {

                        }
                    };
                }
                showConfirmDialog(explain, button, listener);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestLocationSettings() {
        // Checks whether the device meets a high-accuracy location request; the outcome arrives
        // asynchronously in the listener below.
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().setAlwaysShow(true).addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).build();
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getContext()).checkLocationSettings(request);
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed check as ApiException, so reaching the next line
                    // means the settings are met.
                    task.getResult(ApiException.class);
                    bleService.setLiveMode(true);
                    handler.post(scanRunnable);
                } catch (ApiException ex) {
                    int statusCode = ex.getStatusCode();
                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        // The dialog is launched only when none is pending; either way the method
                        // returns and waits for onActivityResult with REQUEST_CHECK_SETTINGS.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            if (resolvableException == null) {
                                resolvableException = (ResolvableApiException) ex;
                                resolvableException.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                            }
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                    } else if (statusCode == CommonStatusCodes.API_NOT_CONNECTED) {
                        // When the settings service is not connected, scanning starts without the
                        // check.
                        bleService.setLiveMode(true);
                        handler.post(scanRunnable);
                        return;
                    }
                    // Any other status, or a failure to launch the dialog, leaves the screen.
                    CommonActivity activity = (CommonActivity) getActivity();
                    activity.goBack();
                }
            }
        });
    }

    /**
     * Function to come back to the tab screen
     */
    private void leaveToTabScreen() {
        // Saves the device list and shuts down the link before returning to tabs, the same as onDestroyView().
        // The poll is stopped so it does not run after finish().
        deviceRepository.saveConnectedDevices(pairedDevices, getContext());
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bleService.disconnect();
        }

        handler.removeCallbacks(scanRunnable);
        Intent intent = new Intent(getActivity(), TabCommonActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing tab activity in the task to the front and
        // closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Function to open app settings if the permission request screen does not show.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app makes the system open its details page, where the permission
        // can be granted by hand.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Initialization of connection screen view
     *
     * @param inflater  LayoutInflater
     * @param container View group of container
     * @param savedInstanceState Bundle instance
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment supplies the root view plus contentLayout and button, into which this
        // screen's layout and button text are placed.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_connect_device, contentLayout);

        setButtonText(getString(R.string.WD_BTN_01));

        // set title
        getActivity().setTitle(R.string.WD_REG_06);

        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);
        // Reset on each view creation so a new screen starts without the reload flag.
        connectRequested = false;

        // Registers the listener so disconnect, setup and Bluetooth state events reach
        // handleMessage.
        bleService.connect(getContext(), bleListener);

        adapter = new DeviceListAdapter(getContext());

        listView = (ListView) root.findViewById(R.id.listViewConnectDevice);
        // The adapter must be filled before it is attached. populateDeviceList also loads
        // deviceRepository, which onDestroyView and leaveToTabScreen use.
        populateDeviceList();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        adapter.setOnTrashClickListener(trashListener);

        Bundle args = getArguments();
        if (args != null) {
            this.irregularBleOpen = args.getBoolean("irregular_ble_open");
        }

        if (this.irregularBleOpen) {
            button.setVisibility(View.INVISIBLE);
        }
        else {
            button.setVisibility(View.VISIBLE);
        }

        // Null on a device without Bluetooth; case 2 of handleMessage then does nothing and no
        // scan starts.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Starts the Bluetooth, permission and location check chain through case 2 of
        // handleMessage.
        sendEmptyMessage(2);
        return root;
    }

    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();
        // The bottom button saves the list, shuts down the link and returns to the tabs.
        leaveToTabScreen();
    }

    /**
     * After enable bluetooth, callback will be called here
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode != Activity.RESULT_OK) {
                // Declined: the dialog offers to ask again or to leave. Leaving goes back when the
                // screen was opened irregularly and returns to the tabs otherwise.
                showConfirmDialog("", getResources().getString(R.string.WD_h7_03), new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    }

                    @Override
                    public void onNegative() {
                        if(irregularBleOpen) {
                            CommonActivity activity = (CommonActivity) getActivity();
                            activity.goBack();
                        }else {
                            leaveToTabScreen();
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }else{
                // Bluetooth is now on, so the chain continues with the permission and location
                // steps, as in case 2 of handleMessage.
                if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            AppUtils.KIND_NONE);
                }else {
                    if (isLocationEnabled()) {
                        bleService.setLiveMode(true);
                        handler.post(scanRunnable);
                    } else {
                        requestLocationSettings();
                    }
                }
            }
        }else if(requestCode == REQUEST_CHECK_SETTINGS){
            // Cleared first so a later location check can show the dialog again.
            resolvableException = null;
            if(resultCode != Activity.RESULT_OK){
                CommonActivity activity = (CommonActivity) getActivity();
                activity.goBack();
            } else {
                bleService.setLiveMode(true);
                handler.post(scanRunnable);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle device connect or disconnect and bluetooth enable or disable callbacks
     * @param message message to handle
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                // Link dropped: rebuild the rows and highlight set, tell the user, then resume
                // scanning or ask for location again.
                CommonActivity activity = (CommonActivity) getActivity();
                activity.showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                this.refreshDevices();
                this.refreshScan();
                this.showMessageDialog("", getString(R.string.WD_COMM_STATE_05), (MessageDialog.MessageDialogListener) null);
                if(isLocationEnabled()) {
                    bleService.setLiveMode(true);
                    handler.post(scanRunnable);
                }else{
                    requestLocationSettings();
                }
                break;
            case 1:
                activity = (CommonActivity) getActivity();
                activity.showProgress(getResources().getString(R.string.WD_COMM_STATE_01), false);
                // 0 means the setup sequence finished successfully; any other value is treated as
                // a failed connection.
                int seq_finish = message.getData().getInt("connect_seq_finish");
                if (seq_finish == 0) {
                    // Added only when not already saved, so connecting to a saved device does
                    // not list it a second time.
                    if (!pairedDevices.contains(bleService.getConnectionInfo())) {
                        // The name is kept only in memory here; it is written to AppPrefs when the
                        // view is destroyed or the screen is left.
                        pairedDevices.add(bleService.getConnectionInfo());
                    }

                    // When an update is available the user is asked before leaving; otherwise the
                    // screen closes right away in the else branch.
                    FwUpdateChecker fwUpdateChecker = new FwUpdateChecker(getContext(), null);
                    if (fwUpdateChecker.isUpdateAvailable()) {
                        // The choice is acted on in onDismissed. finishRequested, set only by the
                        // negative button, means leave as if no update were available; otherwise
                        // the update screen opens, behind a password lock when
                        // isFirmwareUpdateRequired returns true.
                        this.showConfirmDialog("", getContext().getString(R.string.WD_CHK_19), new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onNegative() {
                                finishRequested = true;
                            }

                            @Override
                            public void onPositive() {

                            }

                            @Override
                            public void onDismissed() {
                                if (finishRequested) {
                                    if (irregularBleOpen) {
                                        // Opened irregularly: pop this fragment and finish the
                                        // host activity; otherwise bring the tab activity forward.
                                        getFragmentManager().popBackStack();
                                        getActivity().finish();
                                    } else {
                                        Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                } else {
                                    if (isFirmwareUpdateRequired()) {
                                        new PasswordLockView(getView(), getContext(), getActivity(), new PasswordLockView.PasswordLockListener() {
                                            @Override
                                            public void onPasswordAccepted() {
                                                CommonActivity commonActivity = (CommonActivity) getActivity();
                                                commonActivity.replaceFragment(new BluetoothFwUpdateFragment());
                                            }

                                            @Override
                                            public void onDismissed() {

                                            }
                                        });
                                    } else {
                                        CommonActivity commonActivity = (CommonActivity) getActivity();
                                        commonActivity.replaceFragment(new BluetoothFwUpdateFragment());
                                    }
                                }
                            }
                        });
                    } else {
                        // No update: leave the same way as the negative choice above.
                        if (irregularBleOpen) {
                            getFragmentManager().popBackStack();
                            getActivity().finish();
                        } else {
                            Intent intent = new Intent(getActivity(), TabCommonActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                } else {
                    // Failure: the positive button opens a CommonActivity with the fragment and
                    // instruction extras shown. The scan restart or link stop below runs without
                    // waiting for the dialog.
                    this.showConfirmDialog("", getString(R.string.WD_COMM_STATE_04), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                            intent.putExtra("fragment", 25);
                            intent.putExtra("instruction", 0);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    });

                    // With no connection info, scanning resumes; otherwise the current connection
                    // is stopped instead.
                    if (bleService.getConnectionInfo() == null) {
                        if(isLocationEnabled()) {
                            bleService.setLiveMode(true);
                            handler.post(scanRunnable);
                        }else{
                            requestLocationSettings();
                        }
                    } else {
                        bleService.stopConnection();
                    }
                }

                break;
            case 2:
                // Nothing happens without Bluetooth. Each branch either waits on a system screen,
                // whose answer returns to onActivityResult or onRequestPermissionsResult, or
                // starts the poll.
                if (bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    } else {
                        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED){
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    AppUtils.KIND_NONE);
                        }else{
                            if(isLocationEnabled()){
                                bleService.setLiveMode(true);
                                handler.post(scanRunnable);
                            }else{
                                requestLocationSettings();
                            }
                        }
                    }
                }
                break;
            case 3:
                int errno = message.getData().getInt("bt_status_change");
                // Bluetooth turned off: stop polling and ask to turn it back on. When it turns on,
                // the permission and location checks run again.
                if(BluetoothAdapter.STATE_OFF == errno) {
                    handler.removeCallbacks(scanRunnable);
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                }else if(BluetoothAdapter.STATE_ON == errno){
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                AppUtils.KIND_NONE);
                    }else{
                        if(isLocationEnabled()){
                            bleService.setLiveMode(true);
                            handler.post(scanRunnable);
                        }else{
                            requestLocationSettings();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Whether the password lock has to be shown before the firmware update screen
     */
    public boolean isFirmwareUpdateRequired() {
        // A valid measurer session skips the lock. Otherwise the lock is needed when bit value 8
        // of the user's index is set: index 12 (8 + 4) gives 8 and true, while index 5 gives 0 and
        // false.
        AccountController controller = new AccountController(getContext());
        MeasurerController measurerController = new MeasurerController(getContext(), controller.loadUser());
        if (measurerController.checkSessionValid()) {
            return false;
        } else {
            int auth = controller.loadUser().getIndex() & 8;
            return 8 == auth;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same shutdown as leaveToTabScreen: save the list, disconnect while Bluetooth is on, and
        // stop the poll so it does not run after the view is gone.
        deviceRepository.saveConnectedDevices(pairedDevices, getContext());
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bleService.disconnect();
        }
        handler.removeCallbacks(scanRunnable);
    }

    /**
     * Function of connect bluetooth device on item click of list
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the row type, so only device rows (type 3) connect, and header and
        // reload rows are ignored. The adapter also disables rows whose names are not in its
        // highlight set, so the list delivers clicks only for highlighted devices.
        if(id == 3) {
            // The poll stays stopped while connecting; it restarts if opening fails, after a
            // disconnect, or after a failed setup with no connection info.
            handler.removeCallbacks(scanRunnable);
            boolean valid = bleService.openDevice(((IconEntry) adapter.getItem(position)).getName(), getContext());
            if(valid) {
                CommonActivity activity = (CommonActivity) getActivity();
                // The progress indicator is shown with true here; case 0 or case 1 of
                // handleMessage calls showProgress again with false.
                activity.showProgress(getResources().getString(R.string.WD_COMM_STATE_01), true);
            }else{
                if(isLocationEnabled()){
                    bleService.setLiveMode(true);
                    handler.post(scanRunnable);
                }else{
                    requestLocationSettings();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener again each time the fragment resumes, so link events reach this
        // screen after returning from another screen or a system dialog.
        bleService.connect(getContext(), bleListener);
    }
}
