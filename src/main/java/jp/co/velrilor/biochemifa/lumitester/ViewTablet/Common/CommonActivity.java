package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Item;

/**
 * Single host activity of the tablet. It shows the fragment chosen by the "fragment" intent extra
 * (a FragmentRegistry id) in its content area, with a toolbar but no menu. The progress dialog,
 * navigation and the other host services come from TabCommonActivity.
 */
public class CommonActivity extends TabCommonActivity {
    /**
     * Starts false, so the back key does nothing until setFirstLaunch(false) is called.
     */
    private boolean backKeyAllowed = false;

    /**
     * On the first launch the screen cannot be left with the back key or the up icon.
     */
    public void setFirstLaunch(boolean isFirstLaunch) {
        backKeyAllowed = !isFirstLaunch;
        // Hides the up arrow on the first launch, so that screen has no way back either.
        updateActionBar(!isFirstLaunch);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key presses are swallowed while backKeyAllowed is false. The up icon still
        // navigates through goBack().
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!backKeyAllowed) {
                // Only ACTION_DOWN is consumed here; the matching ACTION_UP still goes to super.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void createContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tablet_common);

        // Toolbar initial setting
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarTabletCommon);
        setSupportActionBar(toolbar);
        // Display up icon in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A new fragment is built only when the content area is empty, so a fragment restored
        // after recreation is kept as it is.
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.frameLayoutTabContent);

        if (fragment == null) {
            Intent intent = getIntent();
            // The "fragment" extra must be present, because unboxing a missing value throws
            // NullPointerException.
            int fragmentId = (Integer) intent.getSerializableExtra("fragment");
            // fragmentId is a FragmentRegistry id.
            androidx.fragment.app.Fragment firstFragment = new FragmentRegistry().getFragment(fragmentId);

            // Configure arguments
            Bundle arguments = new Bundle();
            Item point = (Item) intent.getSerializableExtra("measurement_point");
            if (point != null) {
                arguments.putSerializable("measurement_point", point);
            }
            // Missing boolean extras become false, so these two arguments are always present.
            arguments.putBoolean("irregular_ble_open", intent.getBooleanExtra("irregular_ble_open", false));
            arguments.putBoolean("HELP", intent.getBooleanExtra("HELP", false));
            firstFragment.setArguments(arguments);

            // This fragment is not put on the back stack, so goBack from it finishes the activity.
            fragmentManager.beginTransaction().add(R.id.frameLayoutTabContent, firstFragment).commit();
        }
    }
}
