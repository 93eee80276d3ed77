package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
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
 * Group sharing between two accounts on two installs (owner on the phone, member on the tablet) and
 * the notices the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupNoticeJobsTest {

    /** Notices in the server's file shape: shown (1 in English and Japanese, 2), expired (3), Japanese only (4), future (5), deleted (6). */
    private static final String NOTICES = "["
            + notice(1, 2, "2024-01-01", "2099-12-31", 0, "Server maintenance", "https://example.com/maintenance", "Maintenance details") + ","
            + notice(1, 1, "2024-01-01", "2099-12-31", 0, "Maintenance (ja)", "", "") + ","
            + notice(2, 2, "2024-02-01", "2099-12-31", 0, "New firmware", "", "") + ","
            + notice(3, 2, "2019-01-01", "2020-01-01", 0, "Expired notice", "", "") + ","
            + notice(4, 1, "2024-01-01", "2099-12-31", 0, "Japanese only", "", "") + ","
            + notice(5, 2, "2098-01-01", "2099-12-31", 0, "Future notice", "", "") + ","
            + notice(6, 2, "2024-01-01", "2099-12-31", 1, "Withdrawn notice", "", "") + "]";

    /**
     * Values are inserted into JSON unescaped, so titles, URLs and link texts must hold no quotes
     * or backslashes.
     */
    private static String notice(int seq, int lang, String start, String end, int deleted, String title, String url, String link) {
        // upd_date is the start date at 09:00 with lang as the last millisecond digit (.001 for
        // lang 1, .002 for lang 2). The two rows of notice 1 therefore differ. The title also
        // makes text1, "About <title>.", which the read test checks.
        return String.format("{\"info_seq\":%d,\"lang_kbn\":%d,\"info_start_date\":\"%s 00:00:00.000\",\"info_end_date\":\"%s 00:00:00.000\","
                + "\"del_flg\":%d,\"upd_date\":\"%s 09:00:00.00%d\",\"title\":\"%s\",\"text1\":\"About %s.\",\"url1\":\"%s\","
                + "\"link_character1\":\"%s\"}", seq, lang, start, end, deleted, start, lang, title, title, url, link);
    }

    @BeforeClass
    public static void server() throws Exception {
        // The server reads notices from this file; the path is relative to the working directory
        // of the test run.
        File file = new File("target/notices-test.json");
        Files.write(file.toPath(), NOTICES.getBytes(StandardCharsets.UTF_8));
        TestServer.start("--notices", file.getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The RLU values of the results in the app's database that are not deleted, newest first. */
    private static List<Float> results() {
        List<Float> values = new ArrayList<>();
        // Only rows with del_flg 0 count, newest measure_date first. This is the order the
        // expected lists are written in.
        for (Result r : new MeasureQueryBuilder(context()).getRecords(SqlFilters.equalInt("del_flg", 0), DateQuery.orderBy("measure_date", false))) {
            values.add(r.getRatio());
        }
        return values;
    }

    /** The bar labels of the group's pass-rate chart (member and pass rate), top bar first. */
    private static List<String> bars(AppStart app) {
        BarChart chart = (BarChart) app.find("barChartGroupAnalysis");
        List<String> labels = new ArrayList<>();
        // Entries are read from the last index down, so the list starts with the top bar. The
        // index is passed to the x-axis formatter to get its label.
        for (int i = chart.getData().getDataSetByIndex(0).getEntryCount() - 1; i >= 0; i--) {
            labels.add(chart.getXAxis().getValueFormatter().getFormattedValue(i, chart.getXAxis()));
        }
        return labels;
    }

    private static void openGroupSettings(AppStart app, boolean tablet) throws Exception {
        // The group tab has a different id on tablet and phone.
        app.step(tablet ? "tap textViewTabMenuGroup" : "tap textViewTabHeaderGroup");
        app.step("tap radioButtonSegmentedControlSetting");
        app.step("wait 2");
    }

    @Test
    public void groupSharing() throws Exception {
        // Bob (tablet): a synced result.
        Steps.wipeAppData();
        AppStart bob = Steps.started(true);
        String bobPassword = Steps.registerAndLogin(bob, "bob@example.com");
        Steps.storeResult(0, 450, "bob");
        bob.step("tap buttonServerSynchronize");
        bob.step("wait 3");

        // Alice (phone, another install): a synced result, then a new group and an invitation to Bob.
        Steps.wipeAppData();
        AppStart alice = Steps.started(false);
        String alicePassword = Steps.registerAndLogin(alice, "alice@example.com");
        Steps.storeResult(0, 150, "alice");
        alice.step("pull swipeLayoutListView");
        alice.step("wait 3");
        openGroupSettings(alice, false);
        alice.step("tap buttonGroupNameEdit");
        alice.step("type editTextGroupName Team A");
        alice.step("tap buttonGroupNameEdit");
        alice.step("tap button1");
        alice.step("wait 2");
        alice.step("tap buttonGroupInvite");
        alice.step("type editTextGroupInvite bob@example.com");
        alice.step("tap buttonAlertCommon");
        alice.step("wait 2");
        alice.step("tap button1");
        // Both rows must be there: Alice as Owner, Bob still Invited.
        assertTrue(alice.screen(), alice.screen().contains("Team A, Edit, Member, Status, Invited, alice, alice@example.com, Owner, bob, bob@example.com, Invited"));

        // Bob (tablet, a new install) accepts. Without browse authority the next sync (reopening the app logs
        // in again) gives him only his own results.
        Steps.wipeAppData();
        bob = Steps.started(true);
        Steps.login(bob, "bob@example.com", bobPassword);
        openGroupSettings(bob, true);
        bob.step("tap imageButtonAccept");
        bob.step("tap button2");
        bob.step("wait 2");
        assertTrue(bob.screen(), bob.screen().contains("Team A, Member, alice, alice@example.com, Owner, bob, bob@example.com, "
                + context().getString(R.string.lbl_leave_the_group)));
        // Starting again without a wipe logs in again and syncs. Without browse authority, Bob
        // must get only his own 450.
        bob = Steps.started(true);
        bob.step("wait 2");
        assertEquals(List.of(450f), results());

        // Alice (phone, a new install): as the owner she gets Bob's result; the chart has a bar per member.
        // She turns browse authority on.
        Steps.wipeAppData();
        alice = Steps.started(false);
        Steps.login(alice, "alice@example.com", alicePassword);
        // As owner, Alice's login sync brings Bob's result along with hers.
        assertEquals(List.of(150f, 450f), results());
        alice.step("tap textViewTabHeaderGroup");
        alice.step("wait 1");
        // One bar per member, each labelled with name and pass rate.
        assertEquals(List.of("alice 100%", "bob 0%"), bars(alice));
        alice.step("tap radioButtonSegmentedControlSetting");
        alice.step("wait 2");
        // Turns browse authority on for members; Bob's next fresh login depends on it.
        alice.step("tap switchBrowseAuthority");
        alice.step("wait 2");

        // Bob (tablet, a new install): now he gets Alice's result too.
        Steps.wipeAppData();
        bob = Steps.started(true);
        Steps.login(bob, "bob@example.com", bobPassword);
        assertEquals(List.of(150f, 450f), results());

        // Alice (phone, a new install) removes Bob from the group: his result is dropped, hers stays.
        Steps.wipeAppData();
        alice = Steps.started(false);
        Steps.login(alice, "alice@example.com", alicePassword);
        assertEquals(List.of(150f, 450f), results());
        openGroupSettings(alice, false);
        // On the owner's screen this row button removes the member. button1 confirms, and Bob's
        // synced result leaves the local database.
        alice.step("tap imageButtonAccept");
        alice.step("tap button1");
        alice.step("wait 3");
        assertEquals(List.of(150f), results());
        assertFalse(alice.screen(), alice.screen().contains("bob@example.com"));
    }

    @Test
    public void noticesListedReadAndLinked() throws Exception {
        Steps.wipeAppData();
        AppStart app = Steps.started(false);
        Steps.registerAndLogin(app, "notice@example.com");
        app.step("pick tabLayoutTabCommon 1");
        String screen = app.screen();
        // Listed by start date, newest first: notice 2 above notice 1.
        assertTrue(screen, screen.contains("New firmware") && screen.indexOf("New firmware") < screen.indexOf("Server maintenance"));
        // Each excluded notice is checked: the Japanese row, expired, Japanese-only, not yet
        // started, and deleted.
        for (String hidden : new String[] {"(ja)", "Expired", "Japanese only", "Future", "Withdrawn"}) {
            assertFalse(hidden, screen.contains(hidden));
        }
        // The badge counts unread shown notices: two.
        assertEquals("2", badge(app));

        // Opening a notice reads it; its link opens the browser.
        app.step("pick listViewNotice 1");
        assertTrue(app.screen(), app.screen().contains("About Server maintenance."));
        app.step("link textViewLinkText1");
        // The last intent sent out of the app is the browser one.
        Intent browser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/maintenance", browser.getDataString());
        app.step("up");
        // Reading one notice drops the badge to 1.
        assertEquals("1", badge(app));
    }

    private static String badge(AppStart app) {
        TabLayout tabs = (TabLayout) app.find("tabLayoutTabCommon");
        // The badge is in the custom view of tab 1, the notices tab.
        return ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.textViewTabItemBadge)).getText().toString();
    }
}
