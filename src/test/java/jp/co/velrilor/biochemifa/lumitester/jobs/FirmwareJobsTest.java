package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The firmware update on the phone, played like the user with the tester stand-in: after connecting, the app
 * offers the update of the part that is older than the firmware bundled with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareJobsTest {
    /**
     * A separate account from the other test classes, so each class's server starts from its own
     * state.
     */
    private static final String MAIL = "firmware@example.com";
    /** The account the first test registers; the later ones log in to it. */
    private static String password;

    @BeforeClass
    public static void server() throws Exception {
        // One server for the class; the account registered first is reused by the second test.
        TestServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return context().getString(id);
    }

    /**
     * Logs in on the phone (started), opens Settings › Firmware update with no tester connected, connects the tester
     * from the connect screen and accepts the update the app offers: ends on the firmware screen.
     */
    private static void openFirmwareScreen(AppStart app) throws Exception {
        app.step("wait 4");
        if (password == null) {
            password = Steps.registerAndLogin(app, MAIL);
        } else {
            Steps.login(app, MAIL, password);
        }
        app.step("tap buttonFirmwareUpdate");
        app.step("tap button1");
        // Grants the permission the app asks for before it scans for the tester.
        app.step("allow");
        app.step("device");
        // Removes the first saved row, so the pick below works on the list as freshly scanned.
        app.step("tap imageButtonConnectDeviceTrash@0");
        app.step("pick listViewConnectDevice 2");
        app.step("wait 2");
        // Connecting must bring the offer to update.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_CHK_19)));
        app.step("tap button1");
        // The class name appears in the screen dump, confirming the firmware screen is open.
        assertTrue(app.screen(), app.screen().contains("BluetoothFwUpdateFragment"));
    }

    /** Starts the update from the firmware screen: the tester holds no measurements, so the app asks to go on. */
    private static void startUpdate(AppStart app) throws Exception {
        app.step("tap buttonCommonButton1");
        app.step("wait 1");
        // This confirmation appears only because the tester holds no measurements.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_CHK_07)));
        app.step("tap button1");
    }

    private static boolean screenKeptOn(AppStart app) {
        // The keep-on flag is on the window, so the root view's layout params are read. Any view
        // on the firmware screen would do.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) app.find("buttonCommonButton1").getRootView().getLayoutParams();
        return (window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void mainFirmwareUpdate() throws Exception {
        AppStart app = new AppStart();
        app.start(false);
        // Model code 0x0202 is shown as MCU version 2.0.2; the bundled image is 2.0.3, so the
        // update is offered.
        app.tester.setModelCode(0x0202);
        openFirmwareScreen(app);
        assertTrue(app.screen(), app.screen().contains("2.0.2, => 2.0.3"));

        // the bundled image goes to the tester frame by frame; it checks each and takes the new version
        startUpdate(app);
        // The screen must stay on while the image is sent, and the flag must be cleared once the
        // update ends.
        assertTrue(screenKeptOn(app));
        // the back key does not leave the screen during the update
        View window = app.find("buttonCommonButton1").getRootView();
        // A full back press, down then up, as a real key would send.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.step("wait 1");
        assertTrue(app.screen(), app.screen().contains("BluetoothFwUpdateFragment"));
        Steps.waitUntil(app, text(R.string.WD_h6_9_05), 15);
        // The tester now reports 0x0203, the bundled version.
        assertEquals(0x0203, app.tester.getModelCode());
        assertFalse(screenKeptOn(app));

        // the tester restarted; connected again, it reports the new version and no update is offered
        app.step("tap imageButtonAlertClose");
        app.step("up");
        // Gives the restarted tester time to appear again before it is picked from the list.
        app.step("wait 6");
        app.step("pick listViewConnectDevice 1");
        app.step("wait 2");
        assertFalse(app.screen(), app.screen().contains(text(R.string.WD_CHK_19)));
        app.step("tap buttonFirmwareUpdate");
        // The MCU row shows 2.0.3 and no "=>" marker, so nothing more is offered.
        assertTrue(app.screen(), app.screen().contains("MCU, 2.0.3, BLE"));
        assertFalse(app.screen(), app.screen().contains("=>"));
    }

    @Test
    public void bluetoothModuleUpdateReachesDfuStart() throws Exception {
        AppStart app = new AppStart();
        app.start(false);
        // Software version 0x0102 is shown as 1.0.2; the bundled zip is for 1.0.3.
        app.tester.setSoftwareVersion(0x0102);
        openFirmwareScreen(app);
        assertTrue(app.screen(), app.screen().contains("1.0.2, => 1.0.3"));

        // the module restarts in its update mode and the app starts the DFU service with the bundled zip
        startUpdate(app);
        app.step("wait 3");
        assertTrue(app.tester.isBleUpdateMode());
        // The last service started is the DFU one; earlier ones in the list belong to other steps.
        Intent dfu = app.services.get(app.services.size() - 1);
        assertEquals("jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate.DfuService", dfu.getComponent().getClassName());
        assertEquals(R.raw.ble_lumitester_0103, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertEquals("DfuLumitester", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));

        // what the DFU service reports reaches the update screen: its progress (first half), then an error
        String address = dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        // Each broadcast carries the address the app gave the DFU service, as the service itself
        // would.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context());
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, 60));
        app.step("wait 1");
        // 60 from the DFU service shows as 30: the module's transfer fills only the first half of
        // the progress.
        assertEquals("30", ((TextView) app.find("textViewProgress")).getText().toString());
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        app.step("wait 1");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h6_9_06)));
    }
}
