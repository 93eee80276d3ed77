package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.View.measurement.AnalysisFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurementtop.MeasurementTopFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurementtop.PasswordLockView;
import jp.co.velrilor.biochemifa.lumitester.View.notice.NoticeFragment;
import jp.co.velrilor.biochemifa.lumitester.View.setting.SettingFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;

/**
 * Phone main screen after login: a header (toolbar; the measurement top shows the measurer in
 * textViewTitleLabel), the tab screens in a pager whose swiping is off, and the tab bar with a
 * count badge per tab. A tab screen's onSetup runs each time its tab is shown. It also keeps the
 * state the tab screens share and gives them the progress dialog and the password-lock check.
 * The header's group entry opens the group sharing screen.
 */
public class TabCommonActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Result of switchUser
     */
    public interface TabChangeListener {
        /**
         * Reported when the chosen measurer is already shown, or when the password prompt is
         * dismissed.
         */
        void onCanceled();

        /**
         * Reported at once when the measurer lock is off, otherwise only after the password is
         * accepted.
         */
        void onUserChanged(Reminder selectedUser);
    }

    /**
     * Tab titles, left to right: measurement top, notices, analysis, settings
     */
    private static final int[] TAB_TITLES = {
            R.string.tab_menu_measurement,
            R.string.WD_AM_02,
            R.string.WD_h3_01,
            R.string.WD_AM_06
    };
    /**
     * Password lock switch of each tab (0: none). Adding points and the settings entries are
     * checked on their own screens through isPasswordLocked.
     */
    private static final int[] TAB_LOCK_BITS = {0, 0x04, 0x02, 0};

    private Toolbar toolbar;
    private TextView titleLabel;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private Dialog progressDialog;

    /**
     * Starts false, so back does nothing on this screen until a tab screen allows it.
     */
    private boolean backKeyAllowed = false;

    /**
     * One count per tab, in TAB_TITLES order. An index outside 0 to 3 throws in setBadgeCount.
     */
    private int[] badgeCounts = new int[TAB_TITLES.length];
    /**
     * Starts empty, so getSelectedSetName returns null until setMeasurementSets is called.
     */
    private ArrayList<String> measurementSetNames = new ArrayList<>();
    private int selectedSetIndex = 0;
    private String recentSetName;
    private Project project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_common);

        toolbar = (Toolbar) findViewById(R.id.toolbarTabCommon);
        setSupportActionBar(toolbar);
        titleLabel = (TextView) findViewById(R.id.textViewTitleLabel);
        findViewById(R.id.textViewTabHeaderGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroupSetting();
            }
        });

        // The tabs get their custom views before the pager makes the tab screens, which look up
        // the badge views in onCreateView.
        tabLayout = (TabLayout) findViewById(R.id.tabLayoutTabCommon);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            View tabView = getLayoutInflater().inflate(R.layout.layout_tab_item_common, tabLayout, false);
            ((TextView) tabView.findViewById(R.id.textViewTabItemTitle)).setText(TAB_TITLES[i]);
            // Only the first tab is selected here. The selection listener is added later, so this
            // selection never reaches selectTab.
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabView), i == 0);
        }

        viewPager = (CustomViewPager) findViewById(R.id.viewPagerTabCommon);
        // Pages change only through showTab, so swiping cannot get past the lock check in
        // selectTab.
        viewPager.setPagingEnabled(false);
        // Every tab screen is kept, so switching tabs does not build a screen again.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Added after the pager is set, because selectTab reads the pager's current item.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The pager makes the tab screens in its first layout; the shown one is set up after it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Brings the tab bar in line with the pager's page, which may be a restored one.
                // Any selectTab call this causes returns early for that position, so showTab is
                // called here to run onSetup.
                tabLayout.getTabAt(viewPager.getCurrentItem()).select();
                showTab(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * A tab whose screen is password locked opens after the password; on cancel the tab bar
     * goes back to the tab shown.
     */
    private void selectTab(final int position) {
        // The select calls that realign the tab bar arrive here with the shown position. They must
        // not set the screen up again.
        if (position == viewPager.getCurrentItem()) {
            return;
        }
        // A tab with bit 0 opens without loading the user.
        if (isLocked(TAB_LOCK_BITS[position])) {
            new PasswordLockView(tabLayout, this, this, new PasswordLockView.PasswordLockListener() {
                @Override
                public void onPasswordAccepted() {
                    showTab(position);
                }

                @Override
                public void onDismissed() {
                    // The tab bar has already moved to the tapped tab. Selecting the pager's page
                    // moves it back, and selectTab returns early for that position.
                    tabLayout.getTabAt(viewPager.getCurrentItem()).select();
                }
            });
            return;
        }
        showTab(position);
    }

    /**
     * Opens the group sharing screen (CommonActivity screen 12); under the group share lock the
     * password is asked first.
     */
    private void openGroupSetting() {
        final Intent intent = new Intent(getApplication(), CommonActivity.class);
        intent.putExtra("fragment", 12);
        // 0x20 is the group share switch.
        if (isLocked(0x20)) {
            new PasswordLockView(toolbar, this, this, new PasswordLockView.PasswordLockListener() {
                @Override
                public void onPasswordAccepted() {
                    startActivity(intent);
                }

                @Override
                public void onDismissed() {
                }
            });
            return;
        }
        startActivity(intent);
    }

    private void showTab(int position) {
        // false switches pages without the scroll animation.
        viewPager.setCurrentItem(position, false);
        // The measurement top shows the measurer in the header; the other tabs set a title in
        // onSetup.
        setTitle("");
        titleLabel.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        TabCommonFragment fragment = pagerAdapter.getTab(position);
        // The page is null until the pager makes it, and its view is null before onCreateView. In
        // both cases onSetup is skipped.
        if (fragment != null && fragment.getView() != null) {
            fragment.onSetup();
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public View getHeaderView() {
        return toolbar;
    }

    /**
     * Sets the background colour of the tab screens
     * @param colorResId colour resource id
     */
    public void openScreen(int colorResId) {
        viewPager.setBackgroundColor(ContextCompat.getColor(this, colorResId));
    }

    /**
     * Allows or swallows the back key; the tab screens turn it off.
     */
    public void setLeftButtonEnabled(boolean isEnabled) {
        backKeyAllowed = isEnabled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the down event of the back key is checked. Every other key always goes on.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!backKeyAllowed) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * At most one progress dialog exists. Showing again replaces the current one with the new
     * message.
     */
    public void showProgress(String message, boolean isShow) {
        // The old dialog is dismissed first, so at most one is ever shown.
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
            // The message view is looked up after show, when the dialog layout is in place.
            TextView textView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialogMessage);
            textView.setText(message);
        }
    }

    /**
     * Stores the unread count of a tab; refreshBadges shows it.
     */
    public void setBadgeCount(int count, int tabIndex) {
        // Nothing changes on screen until refreshBadges is called.
        badgeCounts[tabIndex] = count;
    }

    /**
     * Shows each tab's stored count on its badge; 0 hides the badge.
     */
    public void refreshBadges() {
        for (int i = 0; i < badgeCounts.length; i++) {
            // Uses the custom tab views made in onCreate.
            TextView badgeView = (TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.textViewTabItemBadge);
            if (badgeCounts[i] > 0) {
                badgeView.setText(String.valueOf(badgeCounts[i]));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space, so the tab layout does not shift. Negative
                // counts are hidden too.
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * After the Lumitester was lost: back to the measurement top, which is set up again.
     */
    public void handleDisconnect() {
        if (viewPager.getCurrentItem() != 0) {
            // select goes through selectTab. Tab 0 has no lock, so it is shown and set up at once.
            // When tab 0 is already shown, select would return early, so showTab is called
            // directly.
            tabLayout.getTabAt(0).select();
        } else {
            showTab(0);
        }
    }

    /**
     * Whether an operation needs the password first
     * @param code 7 adding a measurement point; 9 user information and 10 the password lock
     *             screen, both under the setting switch
     */
    public boolean isPasswordLocked(int code) {
        // Any code other than 7 maps to the setting switch 0x08.
        return isLocked(code == 7 ? 0x01 : 0x08);
    }

    /**
     * The lock switches are bits of the login user's index (1 measurement point, 2 analysis,
     * 4 notice, 8 setting, 0x10 measurer, 0x20 group share); they apply to every measurer except
     * the account holder.
     */
    private boolean isLocked(int lockBit) {
        if (lockBit == 0) {
            return false;
        }
        ResultRecord user = new AccountController(this).loadUser();
        MeasurerController userController = new MeasurerController(this, user);
        // Locked only when there is no valid session and every bit of lockBit is set. For example,
        // index 0x0A locks 0x08 (0x0A & 0x08 = 0x08) but not 0x04 (0x0A & 0x04 = 0).
        return !userController.checkSessionValid() && (user.getIndex() & lockBit) == lockBit;
    }

    /**
     * Changes the measurer to the index-th entry of the user list. Under the measurer lock the
     * password is asked first; choosing the measurer shown or cancelling reports onCanceled.
     * @param currentName measurer shown now
     */
    public void switchUser(String currentName, int index, final TabChangeListener listener) {
        // index must be within the user list, or get throws.
        ArrayList<Reminder> users = new MeasurerController(this, new AccountController(this).loadUser()).loadUserList();
        final Reminder selectedUser = users.get(index);
        // Compared by title, so two equal titles count as the same measurer.
        if (selectedUser.getTitle().equals(currentName)) {
            listener.onCanceled();
            return;
        }
        if (isLocked(0x10)) {
            new PasswordLockView(toolbar, this, this, new PasswordLockView.PasswordLockListener() {
                @Override
                public void onPasswordAccepted() {
                    listener.onUserChanged(selectedUser);
                }

                @Override
                public void onDismissed() {
                    listener.onCanceled();
                }
            });
            return;
        }
        listener.onUserChanged(selectedUser);
    }

    /**
     * Measurement set names of the measurement top (index 0 is "all") and the chosen one
     */
    public void setMeasurementSets(ArrayList<String> names, int selectedIndex) {
        // The caller's list itself is kept, so later changes to it show in getSelectedSetName.
        measurementSetNames = names;
        selectedSetIndex = selectedIndex;
    }

    public String getSelectedSetName() {
        // For example, -1, or any index on an empty list, gives null.
        if (selectedSetIndex < 0 || selectedSetIndex >= measurementSetNames.size()) {
            return null;
        }
        return measurementSetNames.get(selectedSetIndex);
    }

    public String getRecentSetName() {
        return recentSetName;
    }

    public void setRecentSetName(String name) {
        recentSetName = name;
    }

    /**
     * Analysis conditions, kept while the analysis tab is not shown
     */
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Pages of the tab screens. The screens made or restored by the pager are kept, so that
     * showTab can set them up.
     */
    private static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Each entry stays null until the pager makes that page.
         */
        private final TabCommonFragment[] tabs = new TabCommonFragment[TAB_TITLES.length];

        TabPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager) {
            // With this behaviour every kept page is resumed, and which page is visible is
            // reported through setUserVisibleHint.
            super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // This order must match TAB_TITLES and TAB_LOCK_BITS. Any other position gives the
            // measurement top.
            switch (position) {
                case 1:
                    return new NoticeFragment();
                case 2:
                    return new AnalysisFragment();
                case 3:
                    return new SettingFragment();
                default:
                    return new MeasurementTopFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the superclass returns the existing fragment without calling
            // getItem, so pages are recorded here. Every page must be a TabCommonFragment, or the
            // cast throws.
            tabs[position] = (TabCommonFragment) super.instantiateItem(container, position);
            return tabs[position];
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        TabCommonFragment getTab(int position) {
            return tabs[position];
        }
    }
}
