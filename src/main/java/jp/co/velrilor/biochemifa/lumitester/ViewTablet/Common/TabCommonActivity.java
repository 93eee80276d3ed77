package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.analysis.AnalysisFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop.MeasurementTopFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop.PasswordLockController;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * Main tablet screen after login: a header, a side menu and a content area (frameLayoutTabContent)
 * that shows the screen chosen in the menu and the FragmentRegistry screens opened from it. It
 * gives its fragments the progress dialog, the password-lock check and a message queue for device
 * events. CommonActivity and NewRegisterCommonActivity are hosts with the same content area; they
 * replace the header and menu in createContent.
 */
public class TabCommonActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Menu entries, top to bottom
     */
    private static final int[] MENU_IDS = {
            R.id.textViewTabMenuMeasurement,
            R.id.textViewTabMenuAnalysis,
            R.id.textViewTabMenuNotice,
            R.id.textViewTabMenuGroup,
            R.id.textViewTabMenuPointSet,
            R.id.textViewTabMenuHelp,
            R.id.textViewTabMenuSetting
    };

    private Dialog progressDialog;
    private TabCommonHandler handler = new TabCommonHandler();

    /**
     * Before any menu tap, refreshScreen rebuilds the measurement top.
     */
    private int selectedMenuId = R.id.textViewTabMenuMeasurement;
    /**
     * Password lock switches of the login user (bit 0 measure point, then analysis, notice,
     * setting, measurer and group share), read again by updateLockState.
     */
    private int lockFlags;

    /**
     * These screen states live only in this activity instance and are not saved across recreation.
     */
    private String measurementTopTab;
    private int measurementTopTabIndex;
    private Project analysisCondition;

    //region Progress dialog and action bar
    /**
     * At most one progress dialog exists. Showing again replaces the current one with the new
     * message.
     */
    public void showProgress(String message, boolean isShow) {
        // The old dialog is dismissed before a new one is built, which keeps at most one on
        // screen.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (isShow) {
            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(this);
            progressDialogBuilder.setView(R.layout.layout_progress_dialog);
            progressDialog = progressDialogBuilder.create();
            // Not cancelable, so only a later call with isShow false removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The dialog's view exists only after show(), so the message is set after it.
            TextView textView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialogMessage);
            textView.setText(message);
        }
    }

    /**
     * Shows or hides the up arrow of the action bar
     */
    public void updateActionBar(boolean isEnabled) {
        // Null when the host set no support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isEnabled);
        }
    }

    /**
     * Sets the background colour of the content area
     * @param colorResId colour resource id
     */
    public void openTab(int colorResId) {
        findViewById(R.id.frameLayoutTabContent).setBackgroundColor(ContextCompat.getColor(this, colorResId));
    }
    //endregion

    //region Navigation
    /**
     * Opens a FragmentRegistry screen in the content area on top of the current one; goBack
     * returns to it.
     * @param fragmentId FragmentRegistry id
     * @param intent carries the flags the screen reads from its arguments
     */
    public void changeScreen(int fragmentId, Intent intent) {
        androidx.fragment.app.Fragment fragment = new FragmentRegistry().getFragment(fragmentId);

        Bundle arguments = new Bundle();
        // Only these three extras are copied. Anything else in the intent does not reach the
        // screen.
        arguments.putBoolean("irregular_ble_open", intent.getBooleanExtra("irregular_ble_open", false));
        arguments.putBoolean("from_measurement_top", intent.getBooleanExtra("from_measurement_top", false));
        arguments.putBoolean("fw_update_open", intent.getBooleanExtra("fw_update_open", false));
        fragment.setArguments(arguments);

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayoutTabContent, fragment);
        // On the back stack, so goBack pops back to the screen this one replaced.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void goBack() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack, goBack closes the activity.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Shows the screen of the selected menu entry again, from a new instance
     */
    public void refreshScreen() {
        showMenuScreen(selectedMenuId, null);
    }

    /**
     * Replaces the content area with the screen of a menu entry and drops the screens opened on
     * top of the previous one.
     */
    private void showMenuScreen(int menuId, Bundle arguments) {
        FragmentRegistry fragmentRegistry = new FragmentRegistry();
        androidx.fragment.app.Fragment fragment;
        switch (menuId) {
            case R.id.textViewTabMenuAnalysis:
                fragment = new AnalysisFragment();
                break;
            case R.id.textViewTabMenuNotice:
                // These menu screens come from FragmentRegistry by id.
                fragment = fragmentRegistry.getFragment(16);
                break;
            case R.id.textViewTabMenuGroup:
                fragment = fragmentRegistry.getFragment(12);
                break;
            case R.id.textViewTabMenuPointSet:
                fragment = fragmentRegistry.getFragment(14);
                break;
            case R.id.textViewTabMenuHelp:
                fragment = fragmentRegistry.getFragment(17);
                break;
            case R.id.textViewTabMenuSetting:
                fragment = fragmentRegistry.getFragment(22);
                break;
            default:
                fragment = new MeasurementTopFragment();
                break;
        }
        // arguments may be null, and the fragment then has no arguments at all.
        fragment.setArguments(arguments);
        // Set before updateMenu so that the highlight follows the new screen.
        selectedMenuId = menuId;

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every entry, so after a menu change goBack finishes the activity. The pop is queued
        // ahead of the replace below.
        fragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.frameLayoutTabContent, fragment).commit();
        updateMenu();
    }

    /**
     * Menu entry tapped. Entries whose screen is password locked open after the password. The measurer's
     * name in the header lists the measurers.
     */
    @Override
    public void onClick(final View view) {
        int lockBit;
        // Measurement, help and setting get no bit here and open without the password.
        switch (view.getId()) {
            case R.id.textViewTitleLabel:
                chooseMeasurer(view);
                return;
            case R.id.textViewTabMenuAnalysis:
                // These bits follow the lockFlags layout: 0x01 point set, 0x02 analysis, 0x04
                // notice, 0x20 group share.
                lockBit = 0x02;
                break;
            case R.id.textViewTabMenuNotice:
                lockBit = 0x04;
                break;
            case R.id.textViewTabMenuGroup:
                lockBit = 0x20;
                break;
            case R.id.textViewTabMenuPointSet:
                lockBit = 0x01;
                break;
            default:
                lockBit = 0;
                break;
        }

        if (lockBit != 0 && isLocked(lockBit)) {
            // On cancel the current screen stays as it is.
            new PasswordLockController(view, this, this, new PasswordLockController.PasswordLockListener() {
                @Override
                public void onSuccess() {
                    showMenuScreen(view.getId(), null);
                }

                @Override
                public void onCancel() {
                }
            });
            return;
        }
        showMenuScreen(view.getId(), null);
    }
    //endregion

    //region Header and menu
    public View getMenuView() {
        return findViewById(R.id.linearLayoutTabMenu);
    }

    /**
     * Highlights the menu entry of the screen shown
     */
    public void updateMenu() {
        for (int id : MENU_IDS) {
            TextView item = findViewById(id);
            // Null in hosts without the menu, which then show no highlight.
            if (item != null) {
                item.setTextColor(ContextCompat.getColor(this, id == selectedMenuId ? R.color.color75_191_255 : R.color.colorSlateGrey));
            }
        }
    }

    /**
     * Shows the measurer and the connected Lumitester in the header
     */
    public void updateHeader() {
        TextView titleText = findViewById(R.id.textViewTitleLabel);
        TextView deviceText = findViewById(R.id.textViewTabHeaderDevice);
        // Hosts without a header have neither view.
        if (titleText == null || deviceText == null) {
            return;
        }
        AppPrefs prefs = AppPrefs.getInstance();
        // The measurer is stored per login user, keyed by that user's seq.
        titleText.setText(prefs.getMeasurer(prefs.getLoginUserSeq(this), this));

        String device = LumiTesterLink.getInstance().getConnectionInfo();
        // Null connection info shows the "no device" text.
        deviceText.setText(device != null ? device : getString(R.string.tab_header_no_device));
    }

    /**
     * Lists the measurers; the one chosen becomes the measurer on duty, under the measurer lock after the
     * password. Choosing the measurer shown changes nothing.
     */
    private void chooseMeasurer(final View view) {
        // names has the same order as users, so a dialog position indexes both lists.
        ArrayList<Reminder> users = new MeasurerController(this, new AccountController(this).loadUser()).loadUserList();
        final ArrayList<String> names = new ArrayList<>();
        for (Reminder user : users) {
            names.add(user.getTitle());
        }
        new ChoiceDialog(view, this, this, names, -1, new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(int position) {
                // A negative position is ignored. The header text decides which measurer is the
                // current one.
                if (position < 0 || names.get(position).equals(((TextView) view).getText().toString())) {
                    return;
                }
                final String name = names.get(position);
                // 0x10 is the measurer switch.
                if (isLocked(0x10)) {
                    new PasswordLockController(view, TabCommonActivity.this, TabCommonActivity.this, new PasswordLockController.PasswordLockListener() {
                        @Override
                        public void onSuccess() {
                            saveMeasurer(name);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    return;
                }
                saveMeasurer(name);
            }
        });
    }

    private void saveMeasurer(String name) {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.saveMeasurer(prefs.getLoginUserSeq(this), name, this);
        updateHeader();
    }

    /**
     * Shows the number of unread notices on the notice menu entry; 0 hides the badge.
     */
    public void setInfoBadge(int count) {
        TextView badgeText = findViewById(R.id.textViewTabItemBadge);
        if (badgeText == null) {
            return;
        }
        badgeText.setText(String.valueOf(count));
        badgeText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region Password lock
    /**
     * Whether an operation needs the password first
     * @param code 7 adding a measurement point; 9 user information and 10 the password lock
     *             screen, both under the setting switch
     */
    public boolean requiresAuthentication(int code) {
        // Every code other than 7 checks the setting bit 0x08, including codes not listed above.
        return isLocked(code == 7 ? 0x01 : 0x08);
    }

    /**
     * Reads the password lock switches again after they were changed
     */
    public void updateLockState() {
        ResultRecord user = new AccountController(this).loadUser();
        // A missing user clears every switch, so nothing is locked.
        lockFlags = user != null ? user.getIndex() : 0;
    }

    /**
     * The lock applies to every measurer except the account holder.
     */
    private boolean isLocked(int lockBit) {
        // All bits of lockBit must be set. For the single-bit masks used here this is a plain bit
        // test.
        if ((lockFlags & lockBit) != lockBit) {
            return false;
        }
        // The user is loaded again on every check, so a login change is seen at once.
        MeasurerController userController = new MeasurerController(this, new AccountController(this).loadUser());
        return !userController.checkSessionValid();
    }
    //endregion

    //region State kept across screens
    public String getMeasurementTopTab() {
        return measurementTopTab;
    }

    public void setMeasurementTopTab(String name) {
        measurementTopTab = name;
    }

    public void setMeasurementTopTabIndex(int index) {
        measurementTopTabIndex = index;
    }

    public Project getAnalysisCondition() {
        return analysisCondition;
    }

    public void setAnalysisCondition(Project condition) {
        analysisCondition = condition;
    }
    //endregion

    //region Message queue and handler
    /**
     * Posts a message to this activity
     * @param what 5722948 shows a message from data ("dialog_title", "dialog_msg")
     */
    public void sendMessage(int what, Bundle data, Object obj) {
        // obj and data are optional. Without data the message carries an empty bundle.
        Message msg = handler.obtainMessage(what, obj);
        if (data != null) {
            msg.setData(data);
        }
        // Queued while the activity is paused and delivered on resume.
        handler.sendMessage(msg);
    }

    /**
     * Posts a message without data to this activity
     * @param what 5722947 tells that the device connection has changed
     */
    public void sendEmptyMessage(int what) {
        sendMessage(what, null, null);
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 5722948:
                // getData() returns an empty bundle if none was set, so missing keys give a null
                // title or message. This uses the platform fragment manager because MessageDialog
                // is a platform DialogFragment.
                new MessageDialog(msg.getData().getString("dialog_title"), msg.getData().getString("dialog_msg"), null)
                        .show(getFragmentManager(), "dialog");
                break;
            case 5722947:
                updateHeader();
                // Other what values are ignored.
                break;
        }
    }

    /**
     * Messages wait while the activity is paused and are delivered in order on resume.
     */
    static class TabCommonHandler extends QueuedHandler {
        TabCommonActivity owner;

        final void setOwner(TabCommonActivity _owner) {
            owner = _owner;
        }

        @Override
        protected boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            if (owner != null)
                owner.handleMessage(msg);
        }
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before createContent, so messages posted while the content is built reach this
        // instance once flushed.
        handler.setOwner(this);
        createContent(savedInstanceState);
        // A point's detail closed over the measurement top (it may have measured there): the
        // top's list is read again.
        getSupportFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frameLayoutTabContent);
                // Only when the top is the shown screen, has its view, and no detail fragment is
                // still open.
                if (shown instanceof MeasurementTopFragment && shown.getView() != null
                        && getSupportFragmentManager().findFragmentById(R.id.constraintLayoutDetail) == null) {
                    // After the pending transactions: a menu entry drops the back stack first and
                    // then replaces the top, which is then no longer added.
                    findViewById(R.id.frameLayoutTabContent).post(new Runnable() {
                        @Override
                        public void run() {
                            // By now a menu change may have replaced the top, so the refresh runs
                            // only while it is still added.
                            if (shown.isAdded()) ((MeasurementTopFragment) shown).refreshMeasurementTop();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the header, the menu and the first screen. Opened with "fw_update_open" (from the
     * device screen), the first screen is the settings with the firmware update open.
     */
    protected void createContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tablet_tab_common);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarTabCommon);
        setSupportActionBar(toolbar);

        for (int id : MENU_IDS) {
            // Each menu id must exist in this layout, or findViewById returns null and this
            // throws. Hosts that override createContent skip this.
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.textViewTitleLabel).setOnClickListener(this);
        // lockFlags is read before the first screen opens, so menu taps use the current switches.
        updateLockState();
        updateHeader();

        // After recreation the fragment manager restores the content, so a screen is chosen only
        // on first creation.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("fw_update_open", false)) {
                Bundle arguments = new Bundle();
                arguments.putBoolean("fw_update_open", true);
                showMenuScreen(R.id.textViewTabMenuSetting, arguments);
            } else {
                showMenuScreen(R.id.textViewTabMenuMeasurement, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The owner was set in onCreate, so messages held while paused go to this activity.
        handler.flushQueue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.pause();
    }

    /**
     * The result is forwarded to whichever fragment currently fills the content area; nothing
     * happens if it is empty.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayoutTabContent);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back button(up icon) handling
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
