/*
 * Hosts one fragment at a time in the constraintLayoutCommon container under a toolbar action bar.
 * It also provides helpers that fragments reach by casting getActivity(). onCreate builds the
 * first screen from the numeric "fragment" extra through FragmentFactory and copies the intent's
 * measurement, help, notice and course extras into that screen's arguments. Later screens come in
 * through replaceFragment, which stacks them so goBack and the up icon can unwind them one by one
 * before finishing the activity. The hardware back key is swallowed until a screen calls
 * setLeftButtonEnabled(true).
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;

public class CommonActivity extends androidx.appcompat.app.AppCompatActivity {
    private androidx.fragment.app.FragmentManager fragmentManager;
    private Dialog progressDialog;
    private String selectedSetName;
    private Toolbar toolbar;

    /**
     * False by default, so the back key does nothing until a screen enables it.
     */
    private boolean backKeyAllowed = false;


    /**
     * Keeps at most one progress dialog open. A second show request dismisses the current dialog
     * and opens a fresh one with the new message. A hide request with no dialog open does nothing.
     */
    public void showProgress(String message, boolean isShow) {
        // Show progress dialog
        if (isShow) {
            // Remove progress dialog
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(this);
            progressDialogBuilder.setView(R.layout.layout_progress_dialog);
            // Create progress dialog & show
            progressDialog = progressDialogBuilder.create();
            progressDialog.setCancelable(false); // set not cancelable
            progressDialog.show();
            // Message
            TextView textView = (TextView)progressDialog.findViewById(R.id.textViewProgressDialogMessage);
            // The message view is looked up only after show(), once the dialog's layout has been
            // installed.
            textView.setText(message);
        }
        // Dismiss progress dialog
        else {
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * true removes the up arrow and false shows it again.
     */
    public void setHomeAsUpDisabled(boolean isDisable) {
        if (isDisable) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each replacement goes on the back stack, so goBack() returns to the previous screen instead
     * of closing the activity.
     */
    public void replaceFragment(androidx.fragment.app.Fragment fragment) {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.constraintLayoutCommon, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Here true hides the action bar and false shows it, which is why BaseScreenFragment passes
     * true and BaseFragment passes false. Without an action bar the call does nothing.
     */
    public void setActionBarVisible(boolean isVisible) {
        if (getSupportActionBar() == null) {
            return;
        }

        if (isVisible) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    public void setToolbarIcon(int headerIconResId) {
        if (getSupportActionBar() == null) {
            return;
        }

        Drawable icon = getApplicationContext().getResources().getDrawable(headerIconResId);
        getSupportActionBar().setIcon(icon);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of the back key is consumed. Returning true skips the default back
        // handling, so the screen stays put. All other keys, and the back key-up, pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!backKeyAllowed) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Example: with two replaced screens stacked, two calls pop back to the first fragment and a
     * third call finishes the activity. This is because the fragment added in onCreate is not on
     * the back stack.
     */
    public void goBack() {
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        }
        else {
            finish();
        }
    }

    public String getSelectedSetName() {
        return selectedSetName;
    }

    /**
     * Allows or swallows the back key; the up icon works either way.
     */
    public void setLeftButtonEnabled(boolean isEnabled) {
        backKeyAllowed = isEnabled;
    }

    /**
     * Sets the background colour of the fragment area
     * @param colorResId colour resource id
     */
    public void openScreen(int colorResId) {
        // Colours the container behind the hosted fragment, resolving the colour resource through
        // ContextCompat.
        findViewById(R.id.constraintLayoutCommon).setBackgroundColor(ContextCompat.getColor(this, colorResId));
    }

    /**
     * Closes this screen and shows the tab screen (measurement top) again.
     */
    public void showMeasurementTop() {
        Intent intent = new Intent(this, TabCommonActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing TabCommonActivity in
        // the task. finish() then closes this activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Listen to fragment activity result
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.constraintLayoutCommon);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // Toolbar initial setting
        toolbar = (Toolbar)findViewById(R.id.toolbarMenuCommon);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Display up icon in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // After the activity is recreated, the fragment manager restores the previous fragment
        // into the container. A new one is added only when none is found, which avoids stacking
        // two copies.
        fragmentManager = getSupportFragmentManager();
        // Check if fragment exists before recreation of app
        androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.constraintLayoutCommon);

        // Get intent data
        Intent intent = getIntent();
        // Kept for getSelectedSetName(). It stays null when the extra is absent.
        selectedSetName = intent.getStringExtra("selected_set_name");

        // New fragment instantiate
        if (fragment == null) {
            // Get fragment id
            int fragmentId = (Integer)intent.getSerializableExtra("fragment");
            // Instantiate fragment from fragment factory
            FragmentFactory fragmentFactory = new FragmentFactory();
            Bundle arguments = new Bundle();
            androidx.fragment.app.Fragment replaceFragment = fragmentFactory.getFragment(fragmentId);
            // Configure arguments
            Result result = (Result) intent.getSerializableExtra("measurement_data");
            if ( result != null ) {
                arguments.putSerializable("measurement_data", result);
            }
            Item point = (Item) intent.getSerializableExtra("measurement_point");
            if ( point != null ) {
                arguments.putSerializable("measurement_point", point);
            }

            arguments.putBoolean("irregular_ble_open",intent.getBooleanExtra("irregular_ble_open",false));

            int copyright = intent.getIntExtra("Copyright",0);
            arguments.putSerializable("Copyright",copyright);

            Boolean help = intent.getBooleanExtra("HELP",false);
            arguments.putSerializable("HELP",help);

            SampleRecord notice = (SampleRecord) intent.getSerializableExtra("notice");
            arguments.putSerializable("notice",notice);

            boolean from_measurement_top = intent.getBooleanExtra("from_measurement_top",false);
            arguments.putBoolean("from_measurement_top", from_measurement_top);

            Procedure procedure = (Procedure) intent.getSerializableExtra("test_course");
            arguments.putSerializable("test_course",procedure);

            // Set arguments to fragment and replace
            replaceFragment.setArguments(arguments);

            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Uses add without addToBackStack, so this first screen is the root from which goBack
            // finishes the activity.
            fragmentTransaction.add(R.id.constraintLayoutCommon, replaceFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back button(up icon) handling
        if(item.getItemId() == android.R.id.home) {
            // Returns false even though goBack has already handled the up press.
            goBack();
            return false;
        };
        return super.onOptionsItemSelected(item);
    }
}
