package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.businesstype.BusinessTypeFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.connect.device.ConnectDeviceFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement.MeasurePointSetFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.register.NewRegisterFragment;

/**
 * Host of the sign-up wizard. Its pages are CommonFragments shown one at a time in the content
 * area; the last page opens TabCommonActivity. The progress dialog and the other host services
 * come from TabCommonActivity.
 */
public class NewRegisterCommonActivity extends TabCommonActivity {

    /**
     * Shows a page of the wizard: 0 account registration, 1 business type, 2 measurement points,
     * 3 connecting the Lumitester. Pages are not kept on the back stack.
     */
    public void changePage(int page) {
        // Any page other than 1 to 3, including negatives, shows the account registration page.
        androidx.fragment.app.Fragment fragment;
        switch (page) {
            case 1:
                fragment = new BusinessTypeFragment();
                break;
            case 2:
                fragment = new MeasurePointSetFragment();
                break;
            case 3:
                fragment = new ConnectDeviceFragment();
                break;
            default:
                fragment = new NewRegisterFragment();
                break;
        }

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, so the back key or goBack leaves the wizard instead of
        // returning to the previous page.
        fragmentTransaction.replace(R.id.frameLayoutTabContent, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Replaces the base layout, so updateLockState never runs here and lockFlags stays 0. isLocked
     * is then false for every bit.
     */
    @Override
    protected void createContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tablet_common);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarTabletCommon);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores the page that was shown, so page 0 is
        // added only on first creation.
        if (savedInstanceState == null) {
            changePage(0);
        }
    }
}
