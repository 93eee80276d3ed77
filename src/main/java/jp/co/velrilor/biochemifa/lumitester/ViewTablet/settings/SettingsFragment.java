/*
 * Runs the tablet settings screen: a menu of eleven buttons, each paired with a label, beside a
 * detail frame (frameLayoutSettingDetails) where the chosen item's fragment is placed by its
 * FragmentRegistry index. A tap first highlights the item's label and clears the frame. The tap is
 * then gated. Device items need LumiTesterLink connection info, and account items need a network.
 * User info and password lock may first ask for a password through PasswordLockController. A
 * failed gate shows a dialog instead of a fragment. The device link is registered in onCreateView
 * and reconnect, and a disconnect travels through a handler message to a dialog and a message to
 * the hosting activity.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.account.PasswordReissueController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog.ConfirmDialogCallback;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.FragmentRegistry;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog.DialogCallback;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop.PasswordLockController;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * Implements View.OnClickListener itself, so a single onClick serves every menu button and
 * dispatches on the view id.
 */
public class SettingsFragment extends CommonFragment implements View.OnClickListener {

    /**
     * Menu buttons found in onCreateView; their ids are the keys used by both updateMenuSelection
     * and onClick.
     */
    private Button dateFormatButton;
    private Button temperatureButton;
    private Button diagnosisButton;
    private Button displayButton;
    private Button deletedDataButton;
    private Button userInfoButton;
    private Button passwordChangeButton;
    private Button passwordLockButton;
    private Button firmwareButton;
    private Button testCourseButton;
    private Button logoutButton;

    /**
     * Labels paired with the buttons above; only their text colour changes, and that colour is
     * what marks the selected item.
     */
    private TextView dateFormatText;
    private TextView temperatureText;
    private TextView diagnosisText;
    private TextView displayText;
    private TextView deletedDataText;
    private TextView firmwareText;
    private TextView userInfoText;
    private TextView passwordChangeText;
    private TextView passwordLockText;
    private TextView logoutText;
    private TextView testCourseText;

    /**
     * Attached to every "device not connected" (WD_ERR_04) dialog, so its positive choice leads
     * away from settings toward screen 13.
     */
    private DialogCallback dialogCallback = new DialogCallback() {
        @Override
        public void onPositive() {
            // The extra is put on the activity's own launch intent instead of a new Intent, and
            // that same object is handed to changeScreen.
            Intent intent = getActivity().getIntent();
            intent.putExtra("irregular_ble_open",true);
            ((TabCommonActivity) getActivity()).changeScreen(13, intent);
        }

        // Declining leaves the user on settings with the item highlighted and the detail frame
        // empty, because onClick cleared it before the check.
        @Override
        public void onNegative() {

        }
    };

    /**
     * Passed to LumiTesterLink.connect; every callback here is empty except onDisconnected.
     */
    private LumiTesterLink.DeviceCallback deviceCallback = new LumiTesterLink.DeviceCallback() {
        @Override public void onStatusChanged(int newStatus) {}
        @Override public void onProgress(int current, int total) {}
        @Override public void onSetupComplete(int tempCorr, int recalReagent, int diagnosis, int nameEdit) {}
        @Override public void onFlagReceived(int key, boolean value) {}
        @Override public void onFlagValueReceived(int key, boolean value, int setNum) {}
        @Override public void onFlagsReceived(int key, boolean value, int total, int current) {}
        @Override public void onMeasurementReceived(Result result) {}
        @Override public void onLiveModeChanged(boolean live) {}
        @Override public void onStop() {}
        @Override public void onEnabledChanged(boolean enabled) {}
        @Override public void onMeasurement(Result result) {}
        @Override public void onBatchCount(int num) {}
        @Override public void onCheckResult(int terminal, boolean good) {}
        @Override public void onBatchProgress(int current, int total) {}
        @Override public void onCompleted() {}
        @Override public void onLampStateChanged(boolean on) {}
        @Override public void onTimeout(int reason) {}
        @Override public void onStepFailed(int phase, int reason) {}
        @Override public void onAbort() {}
        @Override public void onRangeReceived(int limits) {}
        @Override public void onRangeError(int code, int attempts) {}
        @Override public void onDone() {}
        @Override public void onStepProgress(int step) {}

        // Only used: disconnect notification
        @Override
        public void onDisconnected() {
            // The code must equal the one tested in handleMessage, so the dialog is shown from
            // handleMessage rather than inside the device callback.
            sendEmptyMessage(5722948);
        }
    };

    /**
     * 設定メニューの選択状態を変更する
     */
    private void updateMenuSelection(int id) {
        // Resets all eleven labels to slate grey before highlighting one, so at most one label is
        // coloured at a time. Example: after Diagnosis then Logout, the diagnosis label turns grey
        // again and only logoutText is highlighted.
        dateFormatText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        temperatureText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        diagnosisText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        displayText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        deletedDataText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        userInfoText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        passwordChangeText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        passwordLockText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        firmwareText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        logoutText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        testCourseText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSlateGrey));
        // Matches the ids wired in onCreateView; buttonPasswordRock is the password lock entry.
        switch (id) {
            case R.id.buttonDateFormatSetting:
                dateFormatText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonTemperatureInterpolation:
                temperatureText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonDiagnosis:
                diagnosisText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonDisplayButtonSetting:
                displayText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonDeletedData:
                deletedDataText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonUserInformation:
                userInfoText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonPasswordChange:
                passwordChangeText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonPasswordRock:
                passwordLockText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonFirmwareUpdate:
                firmwareText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonLogout:
                logoutText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            case R.id.buttonTestCourse:
                testCourseText.setTextColor(ContextCompat.getColor(getContext(), R.color.color75_191_255));
                break;
            // An id not listed here leaves every label grey.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_setting, container, false);

        dateFormatButton = view.findViewById(R.id.buttonDateFormatSetting);
        temperatureButton = view.findViewById(R.id.buttonTemperatureInterpolation);
        diagnosisButton = view.findViewById(R.id.buttonDiagnosis);
        displayButton = view.findViewById(R.id.buttonDisplayButtonSetting);
        deletedDataButton = view.findViewById(R.id.buttonDeletedData);
        userInfoButton = view.findViewById(R.id.buttonUserInformation);
        passwordChangeButton = view.findViewById(R.id.buttonPasswordChange);
        passwordLockButton = view.findViewById(R.id.buttonPasswordRock);
        firmwareButton = view.findViewById(R.id.buttonFirmwareUpdate);
        testCourseButton = view.findViewById(R.id.buttonTestCourse);
        logoutButton = view.findViewById(R.id.buttonLogout);

        dateFormatText = view.findViewById(R.id.textViewDateTimeFormat);
        temperatureText = view.findViewById(R.id.textViewTemperatureCompensation);
        diagnosisText = view.findViewById(R.id.textViewSelfCheck);
        displayText = view.findViewById(R.id.textViewAdjustDisplay);
        deletedDataText = view.findViewById(R.id.textViewClearMeasurementData);
        firmwareText = view.findViewById(R.id.textViewUpdateFirmware);
        userInfoText = view.findViewById(R.id.textViewUserInformation);
        passwordChangeText = view.findViewById(R.id.textViewChangePassword);
        passwordLockText = view.findViewById(R.id.textViewPasswordLock);
        logoutText = view.findViewById(R.id.textViewLogout);
        testCourseText = view.findViewById(R.id.textViewTestCourse);

        // All buttons share this listener, so adding a menu item needs a listener here, a case in
        // onClick and a case in updateMenuSelection.
        dateFormatButton.setOnClickListener(this);
        temperatureButton.setOnClickListener(this);
        diagnosisButton.setOnClickListener(this);
        displayButton.setOnClickListener(this);
        deletedDataButton.setOnClickListener(this);
        userInfoButton.setOnClickListener(this);
        passwordChangeButton.setOnClickListener(this);
        passwordLockButton.setOnClickListener(this);
        firmwareButton.setOnClickListener(this);
        testCourseButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Connects on every view creation with the same deviceCallback, so disconnects are
        // reported while this screen exists.
        LumiTesterLink.getInstance().connect(getContext(), deviceCallback);

        // With "fw_update_open" true, the screen opens straight onto the firmware item (registry
        // index 8), following the same connection check as a tap.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("fw_update_open")) {
                FragmentRegistry fgRegister = new FragmentRegistry();
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Highlighting happens before the connection check, so the firmware label is
                // coloured even when only the error dialog appears.
                int id = R.id.buttonFirmwareUpdate;
                updateMenuSelection(id);

                // Null connection info means no device is linked; the transaction is then left
                // uncommitted and has no effect.
                if(LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    fragmentTransaction.replace(R.id.frameLayoutSettingDetails, fgRegister.getFragment(8));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    // Every dialog in this screen passes an empty title and puts all text in the
                    // message.
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);
                }
            }
        }

        return view;
    }

    /**
     * Re-registers the same deviceCallback, for callers that need the link re-established after
     * this view already exists.
     */
    public void reconnect() {
        LumiTesterLink.getInstance().connect(getContext(), deviceCallback);
    }

    /**
     * Receives the code posted by deviceCallback.onDisconnected; any other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        // Connection lost: tell the user and notify the activity
        if (msg.what == 5722948) {
            String title = "";
            String message = getContext().getString(R.string.WD_COMM_STATE_05);

            // No callback, so the dialog only informs; the activity is told separately through its
            // own message code.
            showSimpleDialog(title, message, null);
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }
    }

    /**
     * Only delegates to CommonFragment; the override adds no behaviour.
     */
    @Override
    protected void goToTab(int id) {
        super.goToTab(id);
    }


    /**
     * Each tap builds a fresh transaction, highlights the item, clears the detail frame, and then
     * either commits a registry fragment, defers to a password prompt or logout layout, or shows
     * an error dialog. Example: Diagnosis while disconnected highlights diagnosisText, empties the
     * frame, shows WD_ERR_04, and commits nothing.
     */
    @Override
    public void onClick(View view) {
        // The transaction is begun before the checks; on every early return it is never committed,
        // so nothing changes in the fragment manager.
        FragmentRegistry fgRegister = new FragmentRegistry();
        androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Selection is shown before any gate, so a refused item still appears selected.
        updateMenuSelection(view.getId());
        // Clears whatever the frame shows, including the logout layout that showLogoutConfirm
        // inflates directly into it without a fragment.
        FrameLayout layout = view.getRootView().findViewById(R.id.frameLayoutSettingDetails);
        layout.removeAllViews();
        // Assigned only in branches that reach break; every other path returns, so the commit
        // below always has a registry index.
        int id;
        switch (view.getId()) {
            // Registry indices 0 to 4 and 8 are device items, each refused with WD_ERR_04 when
            // LumiTesterLink has no connection info.
            case R.id.buttonDateFormatSetting:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 0;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            case R.id.buttonTemperatureInterpolation:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 1;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            case R.id.buttonDiagnosis:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 2;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            case R.id.buttonDisplayButtonSetting:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 3;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            case R.id.buttonDeletedData:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 4;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            case R.id.buttonUserInformation:
                // User info checks the network first and the password lock second; with no network
                // it never reaches the lock check.
                Context context = getContext();

                if (AppUtils.isNetworkConnected(Objects.requireNonNull(context))) {
                    // When authentication is required, the fragment is committed only from the
                    // listener's onSuccess, inside a new transaction, because this method returns
                    // without committing its own.
                    if (((TabCommonActivity) getActivity()).requiresAuthentication(9)) {
                        new PasswordLockController(view, getContext(), getActivity(), new PasswordLockController.PasswordLockListener() {
                            @Override
                            public void onSuccess() {
                                FragmentRegistry fgRegister = new FragmentRegistry();
                                androidx.fragment.app.Fragment fg = fgRegister.getFragment(5);
                                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.frameLayoutSettingDetails, fg);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();

                            }

                            // Cancelling the password prompt leaves the frame empty and the label
                            // highlighted.
                            @Override
                            public void onCancel() {

                            }
                        });

                        // Returning here discards the outer transaction, so the fragment is not
                        // added twice.
                        return;
                    } else {
                        id = 5;
                    }
                } else {
                    // Network errors (WD_ERR_05) pass a null callback, unlike device errors, so
                    // nothing follows the dialog.
                    String title = "";
                    String messageText = getString(R.string.WD_ERR_05);
                    showSimpleDialog(title, messageText, null);

                    return;
                }
                break;
            // Password change requires only a network and never the password lock.
            case R.id.buttonPasswordChange:
                if (AppUtils.isNetworkConnected(Objects.requireNonNull(getContext()))) {
                    id = 6;
                } else {
                    String title = "";
                    String messageText = getString(R.string.WD_ERR_05);
                    showSimpleDialog(title, messageText, null);
                    return;
                }
                break;
            // Password lock checks neither the network nor the device; it uses authentication key
            // 10, where user info uses 9.
            case R.id.buttonPasswordRock:
                if (((TabCommonActivity) getActivity()).requiresAuthentication(10)) {
                    new PasswordLockController(view, getContext(), getActivity(), new PasswordLockController.PasswordLockListener() {
                        @Override
                        public void onSuccess() {
                            FragmentRegistry fgRegister = new FragmentRegistry();
                            androidx.fragment.app.Fragment fg = fgRegister.getFragment(7);
                            androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frameLayoutSettingDetails, fg);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    // Same pattern as user info: registry index 7 is committed from onSuccess, or
                    // directly below when no authentication is needed.
                    return;
                } else {
                    id = 7;
                }
                break;
            case R.id.buttonFirmwareUpdate:
                if (LumiTesterLink.getInstance().getConnectionInfo() != null) {
                    id = 8;
                } else {
                    String title = "";
                    String messageText = getResources().getString(R.string.WD_ERR_04);
                    showSimpleDialog(title, messageText, dialogCallback);

                    return;
                }
                break;
            // Test course maps to registry index 21, outside the 0 to 8 range used by the other
            // items.
            case R.id.buttonTestCourse:
                if (AppUtils.isNetworkConnected(Objects.requireNonNull(getContext()))) {
                    id = 21;
                } else {
                    String title = "";
                    String messageText = getString(R.string.WD_ERR_05);
                    showSimpleDialog(title, messageText, null);

                    return;
                }
                break;
            // Logout adds no fragment; it inflates a layout straight into the frame that was just
            // cleared.
            case R.id.buttonLogout:
                showLogoutConfirm(view);
                return;
            // Unknown ids return without committing, though the labels were already reset to grey
            // above.
            default:
                return;
        }

        // Reached only after a gate passed. Example: Date format while connected sets id 0,
        // replaces the detail frame with registry fragment 0, and pushes it on the back stack so
        // Back restores the previous content.
        fragmentTransaction.replace(R.id.frameLayoutSettingDetails, fgRegister.getFragment(id));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Puts a logout button into the detail frame; actual logout happens only after the
     * confirmation dialog.
     */
    private void showLogoutConfirm(View view) {
        FrameLayout layout = view.getRootView().findViewById(R.id.frameLayoutSettingDetails);
        // With a non-null root, inflate attaches the layout to the frame and returns the frame
        // itself, so the search below runs inside the detail frame.
        View logoutView = getLayoutInflater().inflate(R.layout.layout_logout, layout);
        // The inflated layout reuses the id buttonLogout, and the search starts at the frame, so
        // it finds the inner button rather than the menu entry.
        Button button = logoutView.findViewById(R.id.buttonLogout);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message WD_CHK_08 asks for confirmation; only onNegative carries any action.
                showConfirmDialog(
                        "",
                        getContext().getResources().getString(R.string.WD_CHK_08),
                        new ConfirmDialogCallback() {
                            @Override public void onPositive() {}
                            // Clears the stored login user, then restarts at CommonActivity with
                            // fragment 9 and closes this activity.
                            @Override public void onNegative() {
                                PasswordReissueController controller = new PasswordReissueController(getContext());

                                // When clearLoginUser returns false nothing happens, and the user
                                // stays logged in on this screen with no message.
                                if (controller.clearLoginUser()) {
                                    Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                                    intent.putExtra("fragment", 9);
                                    getActivity().startActivity(intent);
                                    // Finishing after startActivity removes this activity from the
                                    // task, so Back does not return to settings.
                                    getActivity().finish();
                                }
                            }
                            @Override public void onDismiss() {}
                        }
                );
            }
        });
    }

    /**
     * Only delegates; the device link is not re-established here, but through onCreateView or
     * reconnect.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
