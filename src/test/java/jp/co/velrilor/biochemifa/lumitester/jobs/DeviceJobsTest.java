/*
 * Drives the tester settings jobs on phone and tablet through Robolectric against one test server
 * for the class. app.tester is the connected tester: tests set its state before connecting and
 * read it back afterwards. Every test reaches a settings screen through Steps.connectFromPrompt,
 * which connects the tester, then taps the job's controls and checks both the screen and the
 * tester's state. Most tests leave and reopen the screen to see that the new value is kept. All
 * tests share one account: the first to run registers it and keeps its password in a static field
 * for the rest.
 */
package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.util.Collections;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tester jobs, played like the user with the tester stand-in: each starts logged in with no
 * tester connected, opens a tester screen from the settings, gets the not-connected prompt, connects the tester
 * from the connect screen and then does the job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {
    private static final String MAIL = "tester@example.com";
    /** The account the first test registers; the later ones log in to it. */
    private static String password;

    @BeforeClass
    public static void server() throws Exception {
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

    /** Starts the app on the phone or tablet and logs in (registering the account the first time). */
    private static AppStart loggedIn(boolean tablet) throws Exception {
        AppStart app = new AppStart();
        app.start(tablet);
        app.step("wait 4");
        // Whichever test runs first finds password null and registers. The order JUnit picks does
        // not matter, since every later test logs in with the saved password.
        if (password == null) {
            password = Steps.registerAndLogin(app, MAIL);
        } else {
            Steps.login(app, MAIL, password);
        }
        // On the tablet the settings buttons sit behind the settings tab, so it is opened here;
        // the phone gets no extra tap.
        if (tablet) app.step("tap textViewTabMenuSetting");
        return app;
    }

    private static boolean checked(AppStart app, String id) {
        // Works for switches, check boxes and radio buttons alike, since all of them are
        // CompoundButton.
        return ((CompoundButton) app.find(id)).isChecked();
    }

    @Test
    public void connectTesterAndKeepSavedList() throws Exception {
        AppStart app = loggedIn(true);
        // The clock is set to a fixed past moment, so the check below (within 5000 ms of now) can
        // only pass if connecting sets the tester's clock.
        app.tester.setClock(new Date(978307200000L));
        app.tester.setSoftwareVersion(0x0180);
        Steps.connectFromPrompt(app, "buttonTemperatureInterpolation");

        LumiTesterLink link = LumiTesterLink.getInstance();
        // The link holds the serial number, model code and software version that were read from
        // the tester.
        assertEquals(app.tester.getSerialNumber(), link.getSerialNumber());
        assertEquals(app.tester.getModelCode(), link.getModelCode());
        assertEquals(app.tester.getSoftwareVersion(), link.getSoftwareVersion());
        assertTrue(Math.abs(app.tester.getClock().getTime() - System.currentTimeMillis()) < 5000);
        assertTrue(app.screen().contains(app.tester.getName()));
        // The connected tester's name is saved as the only entry of the connected-device list in
        // the preferences.
        assertEquals(Collections.singletonList(app.tester.getName()), AppPrefs.getInstance().getConnectedDevices(context()));
        // The test server's console records the ExecDevice call made during the connect.
        assertTrue(TestServer.console().contains("ExecDevice -> 1"));

        // logging out drops the link; the connect screen then lists the saved tester, which the user deletes
        app.step("tap buttonLogout");
        app.step("tap buttonLogout@-1");
        app.step("tap button2");
        app.step("wait 2");
        Steps.login(app, MAIL, password);
        app.step("tap textViewTabMenuSetting");
        // With the link dropped, a tester screen brings the not-connected prompt again. button1
        // leads to the connect screen, which lists the saved tester.
        app.step("tap buttonDateFormatSetting");
        app.step("tap button1");
        assertTrue(app.screen().contains(app.tester.getName()));
        // Deleting the only saved tester, confirmed with button2, empties both the list on screen
        // and the saved list in the preferences.
        app.step("tap imageButtonConnectDeviceTrash@0");
        app.step("tap button2");
        assertFalse(app.screen().contains(app.tester.getName()));
        assertTrue(AppPrefs.getInstance().getConnectedDevices(context()).isEmpty());
    }

    @Test
    public void selfTestAndCleaning() throws Exception {
        AppStart app = loggedIn(false);
        Steps.connectFromPrompt(app, "buttonDiagnosis");
        // A one-second countdown lets the two-second wait cover the whole self-test run.
        app.step("device setCountdownSeconds 1");
        app.step("tap buttonDiagnosis");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h6_2_16)));

        app.step("tap buttonAlertCommon");
        // The second run fails, so the screen must now show WD_h6_2_17 rather than WD_h6_2_16.
        app.step("device setSelfTestPassed false");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h6_2_17)));
        app.step("tap buttonAlertTwoCommonNo");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h6_2_14)));
    }

    /** The tablet's self-test still shows its result when the device's error popup was closed during the run. */
    @Test
    public void selfTestAfterClosedDeviceErrorOnTablet() throws Exception {
        AppStart app = loggedIn(true);
        Steps.connectFromPrompt(app, "buttonDiagnosis");
        // The ten-second countdown leaves time for the status notification to raise the device
        // error popup mid-run. Closing that popup must not stop the self-test result from
        // appearing.
        app.step("device setCountdownSeconds 10");
        app.step("tap buttonDiagnosis");
        app.step("tap buttonSelfTest");
        app.step("device notifyStatus 1539 11");
        app.step("tap imageButtonAlertClose");
        app.step("wait 4");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h6_2_16)));
    }

    @Test
    public void dateDisplayAndFormat() throws Exception {
        AppStart app = loggedIn(true);
        Steps.connectFromPrompt(app, "buttonDateFormatSetting");
        app.step("tap buttonDateFormatSetting");
        app.step("wait 1");
        // The first screen shows the tester's starting state, with the date shown and the first
        // format selected.
        assertTrue(checked(app, "switchMeasurementDateOnOff"));
        assertTrue(checked(app, "radioButtonDateFormat1"));

        app.step("tap switchMeasurementDateOnOff");
        app.step("wait 1");
        app.step("tap radioButtonDateFormat2");
        app.step("wait 1");
        assertFalse(app.tester.isDateDisplayed());
        // Choosing radioButtonDateFormat2 reaches the tester as format code 3.
        assertEquals(3, app.tester.getDateFormat());

        // Going to another screen and back makes the checks below show the state kept after
        // leaving.
        app.step("tap buttonTemperatureInterpolation");
        app.step("tap buttonDateFormatSetting");
        app.step("wait 1");
        assertFalse(checked(app, "switchMeasurementDateOnOff"));
        assertTrue(checked(app, "radioButtonDateFormat2"));
    }

    @Test
    public void temperatureCompensation() throws Exception {
        AppStart app = loggedIn(false);
        Steps.connectFromPrompt(app, "buttonTemperatureInterpolation");
        app.step("tap buttonTemperatureInterpolation");
        app.step("wait 1");
        // Temperature compensation starts off before the switch is tapped.
        assertFalse(checked(app, "switchTemperature"));

        app.step("tap switchTemperature");
        app.step("wait 1");
        assertTrue(app.tester.isTemperatureCompensation());

        app.step("up");
        app.step("tap buttonTemperatureInterpolation");
        app.step("wait 1");
        assertTrue(checked(app, "switchTemperature"));
    }

    @Test
    public void displaySettings() throws Exception {
        AppStart app = loggedIn(true);
        Steps.connectFromPrompt(app, "buttonDisplayButtonSetting");
        app.step("tap buttonDisplayButtonSetting");
        app.step("wait 1");
        assertFalse(checked(app, "switchEcoModeOnOff"));
        // Seek bar progress is the contrast minus one; for example, contrast 5 shows as progress
        // 4.
        assertEquals(app.tester.getContrast() - 1, ((SeekBar) app.find("seekBarContrast")).getProgress());

        app.step("tap switchEcoModeOnOff");
        app.step("wait 1");
        // Sliding contrast to 4 sets contrast 5, and sliding electrostatic to 2 sets level 3: both
        // bars use the same offset of one.
        app.step("slide seekBarContrast 4");
        app.step("wait 1");
        app.step("slide seekBarElectrostatic 2");
        app.step("wait 1");
        assertTrue(app.tester.isEcoMode());
        assertEquals(5, app.tester.getContrast());
        assertEquals(3, app.tester.getElectrostaticLevel());

        app.step("tap buttonTemperatureInterpolation");
        app.step("tap buttonDisplayButtonSetting");
        app.step("wait 1");
        assertTrue(checked(app, "switchEcoModeOnOff"));
        assertEquals(4, ((SeekBar) app.find("seekBarContrast")).getProgress());
        assertEquals(2, ((SeekBar) app.find("seekBarElectrostatic")).getProgress());
    }

    @Test
    public void eraseStoredMeasurements() throws Exception {
        AppStart app = loggedIn(false);
        // Two measurements held on the tester, 120 and 800, give the erase job something to
        // remove.
        app.tester.storeMeasurement(new Date(), 120);
        app.tester.storeMeasurement(new Date(), 800);
        Steps.connectFromPrompt(app, "buttonDeletedData");
        app.step("tap buttonDeletedData");
        app.step("tap buttonCommonButton1");
        // Erasing first asks for confirmation with WD_CHK_06, and nothing is removed until button1
        // answers it.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_CHK_06)));
        app.step("tap button1");
        app.step("wait 1");
        assertTrue(app.tester.getStoredMeasurements().isEmpty());
        assertFalse(app.screen().contains(text(R.string.WD_COMM_STATE_03)));
    }
}
