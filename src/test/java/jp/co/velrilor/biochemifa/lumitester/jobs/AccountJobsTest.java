package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The account jobs, played like the user from the app's start with the server stand-in running.
 * Each test registers an account of its own on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * One server for the whole class; each test uses a mail of its own so accounts do not collide.
     */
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

    private static ResultRecord localUser() {
        return new AccountController(context()).loadUser();
    }

    /** Opens the settings (phone: the fourth tab; tablet: the settings menu). */
    private static void settings(AppStart app) throws Exception {
        // The phone's tabs are numbered from 0, so 3 is the fourth tab.
        app.step(Steps.tablet() ? "tap textViewTabMenuSetting" : "pick tabLayoutTabCommon 3");
    }

    private static void logout(AppStart app) throws Exception {
        settings(app);
        app.step("tap buttonLogout");
        // The tablet asks for one more confirmation than the phone before logging out.
        if (Steps.tablet()) {
            app.step("tap buttonLogout@-1");
            app.step("tap button2");
        } else {
            app.step("tap buttonAlertTwoCommonYes");
        }
        // Gives the login screen time to show before it is checked.
        app.step("wait 1");
        assertTrue(app.screen(), app.screen().contains("[LoginFragment]"));
    }

    /** On the phone: an empty form is refused; then the account is made and the business type seeds the points. */
    @Test
    public void registerAccountSeedsBusinessTypePoints() throws Exception {
        AppStart app = Steps.started(false);
        app.step("tap buttonNewAccount");
        app.step("wait 2");
        app.step("tap buttonContract");
        app.step("tap buttonAlertTwoCommonNo");
        // Sending the empty form must bring up the WD_PHT_10 message; it is dismissed and the
        // screen left before registering.
        app.step("tap buttonCommonButton1");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_PHT_10)));
        app.step("tap button1");
        app.step("up");

        Steps.registerAndLogin(app, "reg@example.com");

        ResultRecord user = localUser();
        assertEquals("reg@example.com", user.getNote());
        // The server prints new passwords to its console, so the stored password must equal the
        // printed one.
        assertEquals(Steps.mailedPassword("reg@example.com"), user.getSource());
        ArrayList<Item> points = new MeasurePointController(context()).loadMeasurePoints(user.getSequence());
        assertEquals(5, points.size());
        for (Item point : points) assertEquals(text(R.string.WD_r3_02), point.getTitle());
        // The server's log line shows the point seeding reached it, not only the local database.
        assertTrue(TestServer.console().contains("ExecPoint -> 1"));
    }

    /** On the tablet: automatic login on the next start, a wrong password, online login, offline login. */
    @Test
    public void loginAutomaticOnlineAndOffline() throws Exception {
        AppStart app = Steps.started(true);
        String password = Steps.registerAndLogin(app, "login@example.com");

        // Restarting while logged in must skip the login screen and reach the tab screen within 15
        // seconds.
        app.start(true);
        Steps.waitUntil(app, "ViewTablet.Common.TabCommonActivity", 15);

        logout(app);
        app.step("type editTextAccount login@example.com");
        app.step("type editTextPassword wrongpass");
        app.step("tap buttonLogin");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_01)));
        app.step("tap button1");
        Steps.login(app, "login@example.com", password);

        logout(app);
        // With the server down, the login must warn with WD_ERR_36 and then go on offline.
        TestServer.stop();
        try {
            app.step("type editTextAccount login@example.com");
            app.step("type editTextPassword " + password);
            app.step("tap buttonLogin");
            app.step("wait 2");
            assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_36)));
            app.step("tap button1");
            Steps.waitUntil(app, "ViewTablet.Common.TabCommonActivity", 5);
        } finally {
            TestServer.start();
        }
    }

    /** On the phone: the forgotten password is reissued and the new one logs in. */
    @Test
    public void reissueForgottenPassword() throws Exception {
        AppStart app = Steps.started(false);
        String old = Steps.registerAndLogin(app, "forgot@example.com");
        logout(app);
        app.step("tap buttonForgetPassword");
        app.step("type editTextMail forgot@example.com");
        app.step("tap buttonAlertCommon");
        app.step("tap button1");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_INFO_01)));
        app.step("tap button1");
        String reissued = Steps.mailedPassword("forgot@example.com");
        // A reissue must give a new password, so logging in with it proves the reissue.
        assertNotEquals(old, reissued);
        Steps.login(app, "forgot@example.com", reissued);
    }

    /** On the phone: after logging out the login screen shows and the next start logs in no one. */
    @Test
    public void logout() throws Exception {
        AppStart app = Steps.started(false);
        Steps.registerAndLogin(app, "out@example.com");
        logout(app);
        // Logging out clears the stored user to 0, so the next start has no one to log in.
        assertEquals(0, AppPrefs.getInstance().getLoginUserSeq(context()));
        app.start(false);
        app.step("wait 8");
        assertTrue(app.screen(), app.screen().contains("[LoginFragment]"));
    }

    /** On the tablet: the company and mail are changed; the new mail logs in. */
    @Test
    public void editAccountDetails() throws Exception {
        AppStart app = Steps.started(true);
        String password = Steps.registerAndLogin(app, "edit@example.com");
        settings(app);
        app.step("tap buttonUserInformation");
        app.step("wait 2");
        app.step("type editTextCompanyChange Kita Hospital");
        app.step("type editTextMailAddressChange edit2@example.com");
        // Read after typing but before the update is sent, so it is still the old value; the user
        // id must not change.
        String userId = localUser().getUnit();
        app.step("type editTextPlaceChange Lab2");
        app.step("tap buttonUpdate");
        app.step("wait 2");
        app.step("tap button1");
        assertEquals("Kita Hospital", localUser().getLabel());
        assertEquals("edit2@example.com", localUser().getNote());
        assertEquals("Lab2", localUser().getTagCode());
        assertEquals(userId, localUser().getUnit());
        logout(app);
        Steps.login(app, "edit2@example.com", password);
    }

    /** On the phone: the account is deleted on the server and here; it can no longer log in. */
    @Test
    public void deleteAccount() throws Exception {
        AppStart app = Steps.started(false);
        String password = Steps.registerAndLogin(app, "gone@example.com");
        // Taken before the deletion, because afterwards there is no local user to read it from.
        int seq = localUser().getSequence();
        settings(app);
        app.step("tap buttonUserInformation");
        app.step("wait 2");
        app.step("tap buttonGoDelete");
        app.step("tap buttonAlertTwoCommonYes");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_INFO_02)));
        app.step("tap button1");
        assertTrue(app.screen(), app.screen().contains("[LoginFragment]"));
        assertTrue(TestServer.console().contains("account " + seq + " (gone@example.com) deleted"));
        // The account must be gone locally too, not only on the server.
        assertNull(localUser());
        app.step("type editTextAccount gone@example.com");
        app.step("type editTextPassword " + password);
        app.step("tap buttonLogin");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_01)));
    }

    /** On the tablet: mismatched new passwords are refused; the changed password logs in. */
    @Test
    public void changePassword() throws Exception {
        AppStart app = Steps.started(true);
        String password = Steps.registerAndLogin(app, "pw@example.com");
        settings(app);
        app.step("tap buttonPasswordChange");
        app.step("type editTextNowPassword " + password);
        app.step("type editTextNewPassword newpass1");
        app.step("type editTextRePassword newpass2");
        app.step("tap buttonPassWordChangeDecide");
        // Checked without waiting: the mismatch is refused on the screen before anything is sent.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_07)));
        app.step("tap button1");
        app.step("type editTextRePassword newpass1");
        app.step("tap buttonPassWordChangeDecide");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_INFO_04)));
        app.step("tap button1");
        logout(app);
        Steps.login(app, "pw@example.com", "newpass1");
    }

    /**
     * On the phone: with a second measurer added, the settings and analysis are locked; as that
     * measurer the user information asks for the password, refuses a wrong one and opens with the right one.
     * On the tablet: that measurer, chosen in the header, is asked too and measures under his name.
     */
    @Test
    public void passwordLockAsksForPassword() throws Exception {
        AppStart app = Steps.started(false);
        String password = Steps.register(app, "lock@example.com", "Taro");
        // Steps through the registration screens, then adds a second measurer.
        app.step("tap buttonCommonButton1");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap imageButtonAddMember");
        app.step("type editTextMeasurerName@-1 Jiro");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");

        settings(app);
        app.step("tap buttonPasswordRock");
        // The screen reloads the switches when its opening sync ends (the progress shows until then).
        for (int i = 0; i < 15 && app.screen().contains(text(R.string.WD_COMM_STATE_10)); i++) app.step("wait 1");
        app.step("tap switchSetting");
        app.step("tap switchAnalysis");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        app.step("tap button1");
        app.step("up");
        assertEquals(0x0A, localUser().getIndex());

        app.step("pick tabLayoutTabCommon 0");
        app.step("tap textViewTitleLabel");
        // Index 1 picks the second measurer, the one added above.
        app.step("pick listViewAlertSelect 1");
        app.step("tap buttonAlertCommon");
        settings(app);
        app.step("tap buttonUserInformation");
        app.step("type editTextPassword wrong");
        app.step("tap buttonAlertCommon");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_01)));
        app.step("tap button1");
        // A wrong password must keep the user information closed.
        assertFalse(app.screen(), app.screen().contains("ChangeUserFragment"));
        app.step("type editTextPassword " + password);
        app.step("tap buttonAlertCommon");
        app.step("wait 1");
        assertTrue(app.screen(), app.screen().contains("ChangeUserFragment"));

        // The tablet (another install of the account): Jiro, chosen in the header, is asked for the password and
        // measures under his name.
        Steps.wipeAppData();
        app = Steps.started(true);
        Steps.login(app, "lock@example.com", password);
        app.step("tap textViewTitleLabel");
        app.step("pick listViewAlertSelect 1");
        app.step("tap buttonSelectDecide");
        settings(app);
        app.step("tap buttonUserInformation");
        app.step("type editTextPassword wrong");
        app.step("tap buttonPasswordDecide");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_01)));
        app.step("tap button1");
        assertFalse(app.screen(), app.screen().contains("ChangeUserFragment"));
        app.step("tap imageButtonAlertClose");
        Steps.connectFromPrompt(app, "buttonTemperatureInterpolation");
        // A one-second countdown lets the result appear within the five-second wait below.
        app.step("device setCountdownSeconds 1");
        app.step("tap textViewTabMenuMeasurement");
        app.step("tap buttonAllFrameButton@0");
        app.step("tap buttonMeasurementStepStart");
        Steps.waitUntil(app, "Door knob, Pass", 5);
        app.step("tap buttonMeasurementDataSave");
        app.step("wait 2");
        // The only stored measurement must carry the measurer chosen in the header.
        assertEquals("Jiro", new MeasurementController(context(), null).queryMeasurements(null, null).get(0).getDisplayName());
    }
}
