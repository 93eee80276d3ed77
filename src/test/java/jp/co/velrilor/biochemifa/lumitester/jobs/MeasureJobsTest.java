/*
 * Plays measuring jobs through the app under Robolectric, with a local test server and a scripted
 * tester that the "device" steps drive, then checks both the screen and the rows stored in the
 * app's database. results() reads back the logged-in user's rows oldest first, so list indexes
 * follow the order in which the steps created the measurements. RLU values sit just at or just
 * past a pass or fail line, so the tests together reach every judgement: at Conveyor belt, 200 is
 * Pass, 201 and 400 are Caution, and 401 is Fail. Going by how the asserts pair them with the
 * screen, the stored judgement is "0" for Pass, "2" for Caution and "1" for Fail.
 */
package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Measuring (phone), a point's history (tablet), results without a point (phone), importing the
 * tester's stored measurements (tablet) and switching the measurer (phone), played like the user with
 * the tester stand-in. The food-factory points: Conveyor belt and Cutting board pass at 200 or less and fail above
 * 400; Hands pass at 1500 or less and fail above 3000.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureJobsTest {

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

    /** The logged-in user's results in the app's database (the trashed ones too), oldest first. */
    private static ArrayList<Result> results() {
        // The filter uses the login user's seq from AppPrefs, so this only means something after a
        // login; true gives the ascending measure_date order.
        int seq = AppPrefs.getInstance().getLoginUserSeq(context());
        return new MeasurementController(context(), null).queryMeasurements(DateQuery.orderBy("measure_date", true),
                SqlFilters.equalInt("user_seq", seq));
    }

    /** Phone: the not-connected prompt is on screen; its OK opens the connect screen, where the tester is picked. */
    private static void connectFromPrompt(AppStart app) throws Exception {
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_ERR_04)));
        app.step("tap button1");
        app.step("allow");
        app.step("device");
        app.step("tap imageButtonConnectDeviceTrash@0");
        app.step("pick listViewConnectDevice 2");
        app.step("wait 2");
        // The connection is proven through the link singleton reporting the tester's name, not
        // through the screen.
        assertEquals(app.tester.getName(), LumiTesterLink.getInstance().getConnectionInfo());
    }

    /** Tablet: registers with the food-factory points and connects the tester on the wizard's last page. */
    private static void registerConnected(AppStart app, String mail) throws Exception {
        Steps.register(app, mail, "Hana");
        // The food-factory type brings the Conveyor belt, Cutting board and Hands points that the
        // tests measure at.
        app.step("tap imageButtonFoodFactory");
        app.step("tap buttonBusinessTypeNext");
        app.step("tap buttonDecidePoint");
        app.step("wait 3");
        app.step("allow");
        app.step("device");
        app.step("tap imageButtonConnectDeviceTrash@0");
        app.step("pick listViewConnectDevice 2");
        app.step("wait 3");
    }

    @Test
    public void measureAtPoint() throws Exception {
        AppStart app = Steps.started(false);
        Steps.registerAndLogin(app, "taro@example.com");
        // A measurement without a tester connected: the app offers the connect screen instead.
        app.step("tap buttonGoMeasure@0");
        connectFromPrompt(app);

        // With the guide; the tester reports the cover open and the tester missing during the countdown.
        app.step("device setCountdownSeconds 20");
        app.step("device setRlu 200");
        app.step("tap buttonGoMeasure@0");
        assertTrue(app.screen(), app.screen().contains("MeasurementGuidActivity"));
        app.step("tap buttonMeasurementStep");
        assertTrue(app.screen(), app.screen().contains("MeasurementNowFragment") && app.screen().contains(", 20]"));
        // Each notification must bring up its message and the step after it must clear it, so the
        // status steps come in set-and-clear pairs.
        app.step("device notifyStatus 1536 1");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_NOTIFY_01)));
        app.step("device notifyStatus 1540");
        assertFalse(app.screen(), app.screen().contains(text(R.string.WD_NOTIFY_01)));
        app.step("device notifyStatus 1537 0");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_NOTIFY_02)));
        app.step("device notifyStatus 1541");
        assertFalse(app.screen(), app.screen().contains(text(R.string.WD_NOTIFY_02)));
        // The bound given to waitUntil matches the countdown set above.
        Steps.waitUntil(app, "Conveyor belt, Pass, 200", 20);
        // The remark is typed on the first result's screen, so it is stored with that result only,
        // as the check on saved.get(0) shows.
        app.step("type editTextRemarkColumn on the line");

        // Measured again: the guide again, this time asked to be skipped from now on.
        app.step("device setCountdownSeconds 1");
        app.step("device setRlu 201");
        app.step("tap buttonRestartMeasurement");
        app.step("wait 2");
        // Ticking checkBoxProcessDisplay asks for the guide to be skipped from now on; the later
        // measurements start straight from buttonGoMeasure or buttonRestartMeasurement.
        app.step("tap checkBoxProcessDisplay");
        app.step("tap buttonMeasurementStep");
        // 201 is one over the pass line of 200, so it is judged Caution.
        Steps.waitUntil(app, "Conveyor belt, Caution, 201", 5);
        app.step("tap buttonAlertCommon");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains("TabCommonActivity"));

        // Without the guide, on both sides of the fail line.
        app.step("device setRlu 400");
        app.step("tap buttonGoMeasure@0");
        // 400 is still Caution because only values above 400 fail; 401 below is the first Fail.
        Steps.waitUntil(app, "Conveyor belt, Caution, 400", 5);
        app.step("device setRlu 401");
        app.step("tap buttonRestartMeasurement");
        app.step("wait 2");
        Steps.waitUntil(app, "Conveyor belt, Fail, 401", 5);
        app.step("tap buttonAlertCommon");
        app.step("wait 2");

        ArrayList<Result> saved = results();
        // Four rows in measuring order: 200 gives "0", 201 and 400 give "2", and 401 gives "1";
        // getRatio holds the RLU, getCode the point and getReference the tester's serial number.
        assertEquals(4, saved.size());
        String[] judgements = {"0", "2", "2", "1"};
        float[] rlu = {200, 201, 400, 401};
        for (int i = 0; i < 4; i++) {
            assertEquals(rlu[i], saved.get(i).getRatio(), 0);
            assertEquals(judgements[i], saved.get(i).getDescription());
            assertEquals("Conveyor belt", saved.get(i).getCode());
            assertEquals("taro", saved.get(i).getDisplayName());
            assertEquals(app.tester.getSerialNumber(), saved.get(i).getReference());
        }
        assertEquals("on the line", saved.get(0).getComment());

        // Uploaded with the next sync (pulling the list down): the server gives each result its id.
        app.step("pull swipeLayoutListView");
        app.step("wait 3");
        // Every stored row, not just the first, must have come back from the server with a
        // sequence.
        for (Result r : results()) assertTrue(r.getSequence() > 0);
    }

    @Test
    public void pointHistory() throws Exception {
        AppStart app = Steps.started(true);
        registerConnected(app, "hana@example.com");
        // A one-second countdown keeps the three measurements quick.
        app.step("device setCountdownSeconds 1");
        app.step("device setRlu 200");
        app.step("tap buttonAllFrameButton@0");
        app.step("tap buttonMeasurementStepStart");
        Steps.waitUntil(app, "Conveyor belt, Pass, 200", 5);
        app.step("type editTextRemarkColumn on the line");
        app.step("device setRlu 201");
        app.step("tap buttonRestartMeasurement");
        // Ticking checkBoxProcessDisplay here skips the guide for the third measurement, which
        // then runs straight from buttonRestartMeasurement.
        app.step("tap checkBoxProcessDisplay");
        app.step("tap buttonMeasurementStepStart");
        Steps.waitUntil(app, "Conveyor belt, Caution, 201", 5);
        app.step("device setRlu 401");
        app.step("tap buttonRestartMeasurement");
        Steps.waitUntil(app, "Conveyor belt, Fail, 401", 5);
        app.step("tap buttonMeasurementDataSave");
        app.step("wait 2");

        // The last 5: all three results, with the pass line at 200 and the fail line at 400.
        LineChart chart = (LineChart) app.find("lineChartMeasurementPointDetail");
        // Data set 0 holds the results in measuring order, set 1 the pass line and set 2 the fail
        // line; each line is drawn from two points of equal value.
        assertEquals("[200.0, 201.0, 401.0]", values(chart.getData().getDataSetByIndex(0)));
        assertEquals("[200.0, 200.0]", values(chart.getData().getDataSetByIndex(1)));
        assertEquals("[400.0, 400.0]", values(chart.getData().getDataSetByIndex(2)));
        app.step("chart lineChartMeasurementPointDetail 0");
        // The detail row gives the judgement, the RLU, the start time formatted by DateUtils, the
        // measurer, both lines and the remark; results().get(0) is the 200 measurement because
        // results come oldest first.
        String first = "Pass, 200, " + DateUtils.formatDate(results().get(0).getStartedAt()) + ", Hana, 200, 400, on the line";
        assertTrue(app.screen(), app.screen().contains(first));

        // The last 10, and a count of the user's own: more than there are shows them all, 1 the newest.
        app.step("tap radioButtonSegmentedControlCenter");
        // All three results fit within the last 10, so the count stays at 3.
        assertEquals(3, ((LineChart) app.find("lineChartMeasurementPointDetail")).getData().getDataSetByIndex(0).getEntryCount());
        app.step("tap radioButtonSegmentedControlRight");
        app.step("type editTextImpressionsNumber 50");
        app.step("tap imageButtonImpressionReload");
        // Asking for 50 of the user's own results, more than exist, still gives 3; asking for 1
        // leaves only the newest, 401.
        assertEquals(3, ((LineChart) app.find("lineChartMeasurementPointDetail")).getData().getDataSetByIndex(0).getEntryCount());
        app.step("type editTextImpressionsNumber 1");
        app.step("tap imageButtonImpressionReload");
        chart = (LineChart) app.find("lineChartMeasurementPointDetail");
        assertEquals("[401.0]", values(chart.getData().getDataSetByIndex(0)));
        app.step("chart lineChartMeasurementPointDetail 0");
        assertTrue(app.screen(), app.screen().contains("Fail, 401"));

        // Closed, the list shows the point's latest result.
        app.step("back");
        // results().get(2) is the newest of the three, so the list row shows its start time and
        // 401.
        assertTrue(app.screen(), app.screen().contains("Conveyor belt, " + DateUtils.formatDate(results().get(2).getStartedAt()) + ", 401"));
    }

    /** Keeps a result with no set or point, as the import screens keep one the user left unassigned. */
    private static void storeUnassigned(float rlu, int minutesAgo) {
        // Going by the asserts elsewhere, setName holds the set, setCode the point and
        // setDisplayName the measurer; all of them stay empty here, and setRank carries the login
        // user's seq.
        Result r = new Result();
        r.setRank(AppPrefs.getInstance().getLoginUserSeq(context()));
        r.setName("");
        r.setCode("");
        r.setLabel("");
        r.setDisplayName("");
        r.setComment("");
        r.setRatio(rlu);
        // minutesAgo is turned into milliseconds before now: 30 gives 1,800,000 ms, so
        // storeUnassigned(1500, 30) is the oldest row and comes first in results().
        r.setStartedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        ArrayList<Result> list = new ArrayList<>();
        list.add(r);
        new MeasurementController(context(), null).storeMeasurements(list);
    }

    @Test
    public void assignResultsWithoutPoint() throws Exception {
        AppStart app = Steps.started(false);
        Steps.registerAndLogin(app, "jiro@example.com");
        storeUnassigned(1500, 30);
        storeUnassigned(1501, 20);
        // Rows stored 30, 20 and 10 minutes ago land at results() indexes 0, 1 and 2 with 1500,
        // 1501 and 60.
        storeUnassigned(60, 10);
        app.step("pull swipeLayoutListView");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains(text(R.string.lbl_unassigned_measurement_data) + ", 3"));
        app.step("tap imageButtonEmptyPoint");
        // The first result offered is 1500, the oldest.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h1_02) + ", 1500, "));

        // A point before a set: nothing to choose from yet.
        app.step("tap buttonChoicePoint");
        assertFalse(app.screen(), app.screen().contains("Conveyor belt, Cutting board"));

        // 1500 on the pass line and 1501 just over it, both at Hands; 60 to the trash.
        app.step("tap buttonChoicePointSet");
        // Row 0 of the set list is Food factory and row 2 of the point list is Hands, as the saved
        // rows confirm.
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonAlertCommon");
        app.step("tap buttonChoicePoint");
        app.step("pick listViewAlertSelect 2");
        app.step("tap buttonAlertCommon");
        // 1500 is exactly on the Hands pass line and so still Pass; 1501 below is Caution, well
        // under the fail line of 3000.
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h1_02) + ", Pass, 1500, "));
        app.step("type editTextBiko wiped twice");
        app.step("tap imageButtonNext");
        app.step("tap buttonChoicePointSet");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonAlertCommon");
        app.step("tap buttonChoicePoint");
        app.step("pick listViewAlertSelect 2");
        app.step("tap buttonAlertCommon");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h1_02) + ", Caution, 1501, "));
        app.step("tap imageButtonNext");
        // The third result, 60, is trashed instead of assigned; it still appears in results(),
        // which includes trashed rows, with flags 1.
        app.step("tap checkBoxTrash");
        app.step("tap buttonAlertCommon");
        app.step("wait 3");

        ArrayList<Result> saved = results();
        assertEquals("Hands", saved.get(0).getCode());
        assertEquals("Food factory", saved.get(0).getName());
        assertEquals("0", saved.get(0).getDescription());
        assertEquals("wiped twice", saved.get(0).getComment());
        assertEquals("Hands", saved.get(1).getCode());
        assertEquals("2", saved.get(1).getDescription());
        assertEquals(1, saved.get(2).getFlags());
        // Each row, the trashed one too, has a server sequence after the final step.
        for (Result r : saved) assertTrue(r.getSequence() > 0);
        // loadAllMeasurements returns nothing once all three results are dealt with, and the
        // unassigned label is gone from the top.
        assertEquals(0, new MeasurementController(context(), null).loadAllMeasurements().size());
        assertFalse(app.screen(), app.screen().contains(text(R.string.lbl_unassigned_measurement_data)));
    }

    @Test
    public void importStoredMeasurements() throws Exception {
        AppStart app = Steps.started(true);
        // The tester holds three measurements and runs an older firmware, so the app offers its update.
        app.tester.storeMeasurement(new Date(System.currentTimeMillis() - 3600000L), 150);
        app.tester.storeMeasurement(new Date(System.currentTimeMillis() - 2400000L), 350);
        app.tester.storeMeasurement(new Date(System.currentTimeMillis() - 1200000L), 900);
        // The model code is set before registration so that the connection made during the wizard
        // already reports it; WD_CHK_19 then offers the update.
        app.step("device setModelCode 0x0202");
        registerConnected(app, "import@example.com");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_CHK_19)));
        app.step("tap button2");
        app.step("tap buttonFirmwareUpdate@-1");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_CHK_21)));
        app.step("tap button2");
        app.step("wait 2");
        // The measurer comes from row 0, the registered user Hana, as every saved row then shows.
        app.step("tap textViewMeasurerSelect@0");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonSelectDecide");
        app.step("tap buttonSyncMeasurerSet");
        assertTrue(app.screen(), app.screen().contains(text(R.string.WD_h7_02)));
        // The tester's stored times must reach the list: none of them may read 00:00:00.
        assertFalse(app.screen(), app.screen().contains("00:00:00"));

        // A point before a set: nothing to choose from yet.
        app.step("tap buttonChoicePoint");
        assertFalse(app.screen(), app.screen().contains("Conveyor belt, Cutting board"));
        app.step("tap buttonChoicePointSet");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonSelectDecide");
        app.step("tap buttonChoicePoint");
        // 150 goes to Conveyor belt (point row 0) and is Pass; 350 below goes to Cutting board
        // (row 1) and is Caution, since it lies between 200 and 400.
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonSelectDecide");
        app.step("type editTextRemarks from the tester");
        app.step("tap buttonNext");
        app.step("tap buttonChoicePointSet");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonSelectDecide");
        app.step("tap buttonChoicePoint");
        app.step("pick listViewAlertSelect 1");
        app.step("tap buttonSelectDecide");
        // 900 stays without a point.
        app.step("tap imageButtonAlertClose");
        app.step("wait 3");

        ArrayList<Result> saved = results();
        assertEquals(3, saved.size());
        assertEquals("Conveyor belt", saved.get(0).getCode());
        assertEquals("0", saved.get(0).getDescription());
        assertEquals("from the tester", saved.get(0).getComment());
        assertEquals("Cutting board", saved.get(1).getCode());
        assertEquals("2", saved.get(1).getDescription());
        assertEquals("", saved.get(2).getCode());
        assertEquals(900f, saved.get(2).getRatio(), 0);
        for (Result r : saved) {
            assertEquals("Hana", r.getDisplayName());
            assertEquals(app.tester.getSerialNumber(), r.getReference());
            assertTrue(r.getSequence() > 0);
        }
        // The one left without a point waits on the measurement top.
        app.step("tap textViewTabMenuMeasurement");
        assertTrue(app.screen(), app.screen().contains(text(R.string.lbl_unassigned_measurement_data) + ", 1"));
    }

    @Test
    public void switchMeasurer() throws Exception {
        AppStart app = Steps.started(false);
        // Uses Steps.register rather than registerAndLogin because this wizard also adds a second
        // measurer.
        Steps.register(app, "owner@example.com", "Owner");
        app.step("tap imageButtonFoodFactory");
        app.step("tap buttonCommonButton1");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap imageButtonAddMember");
        app.step("type editTextMeasurerName@-1 Kenji");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        // The measurer is kept per user seq in AppPrefs, so the seq is read once, after
        // registration, and used for every check below.
        int seq = AppPrefs.getInstance().getLoginUserSeq(context());

        app.step("tap textViewTitleLabel");
        // The list offers Owner at row 0 and Kenji at row 1.
        assertTrue(app.screen(), app.screen().contains("[Owner, Kenji, OK"));
        app.step("pick listViewAlertSelect 1");
        app.step("tap buttonAlertCommon");
        assertEquals("Kenji", AppPrefs.getInstance().getMeasurer(seq, context()));
        assertTrue(app.screen(), app.screen().contains("[Kenji, "));
        // Choosing the measurer already active changes nothing.
        app.step("tap textViewTitleLabel");
        app.step("pick listViewAlertSelect 1");
        app.step("tap buttonAlertCommon");
        assertEquals("Kenji", AppPrefs.getInstance().getMeasurer(seq, context()));

        // Kenji's name goes into the new result.
        app.step("tap buttonGoMeasure@0");
        connectFromPrompt(app);
        app.step("device setCountdownSeconds 1");
        app.step("device setRlu 90");
        app.step("tap buttonGoMeasure@0");
        app.step("tap buttonMeasurementStep");
        Steps.waitUntil(app, "Conveyor belt, Pass, 90, ", 5);
        // The result screen shows the current measurer together with the conveyor belt's pass and
        // fail lines, 200 and 400.
        assertTrue(app.screen(), app.screen().contains(", Kenji, 200, 400"));
        app.step("tap buttonAlertCommon");
        app.step("wait 2");
        // This test makes only one result, so index 0 is Kenji's.
        assertEquals("Kenji", results().get(0).getDisplayName());

        app.step("tap textViewTitleLabel");
        // Picking row 0 switches the measurer back to Owner.
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonAlertCommon");
        assertEquals("Owner", AppPrefs.getInstance().getMeasurer(seq, context()));
    }

    /**
     * Collects each entry's y value in index order and returns the list's toString, such as
     * "[200.0, 201.0, 401.0]", so a whole data set can be compared as one string.
     */
    private static String values(ILineDataSet set) {
        ArrayList<Float> list = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) list.add(set.getEntryForIndex(i).getY());
        return list.toString();
    }
}
