package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.Controller.SyncController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sync with the server between installs of the app on a phone and a tablet (the app data wiped between
 * them), and the startup migration of per-user data folders left by an older install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest {

    /**
     * One server serves every test in the class, so its console keeps all earlier traffic. The
     * tests therefore compare counts and snapshots, not the whole text.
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

    /** The results in the app's database that are not deleted. */
    private static ArrayList<Result> results() {
        // del_flg 0 leaves out results moved to the trash; newest measure_date first.
        return new MeasureQueryBuilder(context()).getRecords(SqlFilters.equalInt("del_flg", 0), DateQuery.orderBy("measure_date", false));
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so an occurrence at the very end counts:
        // "aXbX" split on X gives 3 pieces, which is 2 occurrences.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void syncBetweenInstalls() throws Exception {
        // Phone: registration with the food-factory points and a measurer Ann; each page syncs what it saved.
        AppStart phone = Steps.started(false);
        String password = Steps.register(phone, "sync@example.com", "Sam");
        phone.step("tap imageButtonFoodFactory");
        phone.step("tap buttonCommonButton1");
        phone.step("tap buttonCommonButton1");
        phone.step("wait 3");
        phone.step("tap imageButtonAddMember");
        phone.step("type editTextMeasurerName@-1 Ann");
        phone.step("tap buttonCommonButton1");
        phone.step("wait 3");
        phone.step("tap buttonCommonButton1");
        phone.step("wait 2");
        assertTrue(TestServer.console(), TestServer.console().contains("ExecPoint -> 1"));
        assertTrue(TestServer.console().contains("ExecMeasurer -> 1"));

        // A result, sent by pulling the list down (points and data).
        Steps.storeResult(0, 150, "Sam");
        phone.step("pull swipeLayoutListView");
        phone.step("wait 3");
        assertTrue(TestServer.console().contains("ExecData -> 1"));

        // A test course, sent when the course list takes it.
        phone.step("pick tabLayoutTabCommon 3");
        phone.step("tap buttonTestCourse");
        phone.step("wait 2");
        Steps.addCourse(phone);
        assertTrue(TestServer.console().contains("ExecTestCourse -> 1"));
        phone.step("up");
        phone.step("pick tabLayoutTabCommon 0");

        // Offline, pulling sends nothing and reports nothing.
        String before = TestServer.console();
        phone.step("network off");
        phone.step("pull swipeLayoutListView");
        phone.step("wait 2");
        // An unchanged console proves that no request reached the server while offline.
        assertEquals(before, TestServer.console());
        assertFalse(phone.screen().contains(context().getString(R.string.WD_ERR_18)));
        phone.step("network on");

        // Tablet, a second install: the login sync brings the points, the result, the measurer and the course.
        Steps.wipeAppData();
        AppStart tablet = Steps.started(true);
        Steps.login(tablet, "sync@example.com", password);
        // This seq is used again after the third install below, so the same account must get the
        // same seq there.
        int seq = AppPrefs.getInstance().getLoginUserSeq(context());
        assertEquals(5, new MeasurePointController(context()).groupByCategory(seq).get("Food factory").size());
        assertEquals(1, results().size());
        assertEquals(150f, results().get(0).getRatio(), 0);
        // The result belongs to the point it was measured at, and to no other.
        ArrayList<String> measured = new ArrayList<>();
        MeasurePointController points = new MeasurePointController(context());
        // A point counts as measured when attachHistories gave it at least one step.
        for (Item point : points.attachHistories(seq, points.groupByCategory(seq).get("Food factory"), null)) {
            if (point.getSteps().size() > 0) measured.add(point.getSubtitle());
        }
        // storeResult used point 0, whose subtitle is "Conveyor belt".
        assertEquals(List.of("Conveyor belt"), measured);
        // (?s) lets .* cross the line breaks of the screen text.
        assertTrue(tablet.screen(), tablet.screen().matches("(?s).*Conveyor belt, \\S+ \\S+, 150, .*"));
        ArrayList<String> measurers = new ArrayList<>();
        for (Reminder m : new MeasurerController(context(), new AccountController(context()).loadUser()).loadUserList()) measurers.add(m.getTitle());
        assertTrue(measurers.toString(), measurers.contains("Ann"));
        assertEquals("Morning", new SyncController(context()).loadRecords().get(0).getTitle());

        // The tablet's sync button: points and data again.
        int lists = count(TestServer.console(), "DataList");
        tablet.step("tap buttonServerSynchronize");
        tablet.step("wait 3");
        assertTrue(count(TestServer.console(), "DataList") > lists);

        // The tablet moves the result to the trash; saving it syncs.
        tablet.step("tap textViewTabMenuAnalysis");
        tablet.step("tap radioButtonSegmentedControlAnalysisAllData");
        tablet.step("pick listViewMeasurementData 0");
        tablet.step("tap checkBoxTrash");
        tablet.step("tap buttonMeasurementDataSave");
        tablet.step("wait 3");

        // Phone, a third install: the deletion arrived; the points are there.
        Steps.wipeAppData();
        phone = Steps.started(false);
        Steps.login(phone, "sync@example.com", password);
        // The trashed result is downloaded with its deletion, and results() leaves it out.
        assertEquals(0, results().size());
        assertEquals(5, new MeasurePointController(context()).groupByCategory(seq).get("Food factory").size());
        assertFalse(phone.screen(), phone.screen().matches("(?s).*Conveyor belt, \\S+ \\S+, 150, .*"));
    }

    @Test
    public void startupMigrationDownloadsAgain() throws Exception {
        // Test order is not fixed, and the other test leaves data behind, so this one starts from
        // a fresh install.
        Steps.wipeAppData();
        AppStart app = Steps.started(false);
        Steps.registerAndLogin(app, "migrate@example.com");
        Steps.storeResult(0, 150, "Mia");
        app.step("pull swipeLayoutListView");
        app.step("wait 3");
        // A result only this phone has, and the state an older install leaves: a per-user data folder and no
        // migrated flag.
        Steps.storeResult(1, 999, "Mia");
        int seq = AppPrefs.getInstance().getLoginUserSeq(context());
        File folder = new File(context().getDatabasePath("LumitesterSC.db").getParentFile(), "LumitesterData/" + seq);
        folder.mkdirs();
        // commit writes at once, so the flag is gone from disk before the restart below reads it.
        context().getSharedPreferences("LumitesterPrefs", Context.MODE_PRIVATE).edit().remove("migrated").commit();
        assertEquals(2, results().size());

        // The start finds the folder, deletes that user's results and downloads them again, then opens login.
        int lists = count(TestServer.console(), "DataList");
        app = Steps.started(false);
        app.step("wait 3");
        assertTrue(count(TestServer.console(), "DataList") > lists);
        assertTrue(AppPrefs.getInstance().isMigrated(context()));
        // Only the synced 150 returns; the unsent 999 is deleted and nothing can download it
        // again.
        assertEquals(1, results().size());
        assertEquals(150f, results().get(0).getRatio(), 0);
        assertTrue(app.screen(), app.screen().contains("LoginFragment"));

        // It runs once: the next start syncs nothing.
        String before = TestServer.console();
        app = Steps.started(false);
        app.step("wait 3");
        assertEquals(before, TestServer.console());
        assertTrue(app.screen(), app.screen().contains("LoginFragment"));
    }
}
