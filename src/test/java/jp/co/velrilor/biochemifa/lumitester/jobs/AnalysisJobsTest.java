/*
 * Drives the app through Robolectric as a user would, against one test server for the whole class,
 * checking the analysis screen on the phone and the CSV and JPEG exports on the tablet. Each test
 * first registers and logs in a fresh account with loggedIn. storeResults then writes twelve
 * results straight through the controllers for that user, so it must run after login, since it
 * reads the logged-in user seq and that user's Food factory points. The helpers read back what the
 * screen shows (chart entries, pie slices, text views) and the files written under shared storage.
 */
package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Analysis (phone) and export (tablet), played like the user on twelve stored results of the food
 * factory points "Conveyor belt" and "Cutting board" (pass limit 200, fail limit 400): six passes, three
 * cautions and three fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisJobsTest {
    /**
     * Six values are at most 200 (pass), three are above 200 and at most 400 (caution) and three
     * are above 400 (fail), which gives the pie's 50/25/25 percent. Index order is also time
     * order, so 2500 is the newest result.
     */
    private static final float[] RLU = {50, 100, 120, 150, 180, 200, 250, 300, 350, 450, 900, 2500};

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stop();
    }

    /** Registers and logs in on the phone or the tablet. */
    private static AppStart loggedIn(boolean tablet, String mail) throws Exception {
        AppStart app = new AppStart();
        app.start(tablet);
        app.step("wait 4");
        Steps.registerAndLogin(app, mail);
        return app;
    }

    /** Stores the twelve results, a minute apart, the way the measuring screen stores a result. */
    private static void storeResults() {
        // Reads the seq of the logged-in user, so a login must come first. The points are keyed by
        // subtitle so the loop below can pick them by name.
        int seq = AppPrefs.getInstance().getLoginUserSeq(RuntimeEnvironment.getApplication());
        HashMap<String, Item> points = new HashMap<>();
        for (Item point : new MeasurePointController(RuntimeEnvironment.getApplication()).groupByCategory(seq).get("Food factory")) {
            points.put(point.getSubtitle(), point);
        }
        ArrayList<Result> results = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Even indexes go to Conveyor belt and odd ones to Cutting board. Result i is dated (12 -
        // i) minutes before now, so i = 0 (50 RLU, Conveyor belt) is twelve minutes old and i = 11
        // (2500 RLU, Cutting board) is one minute old.
        for (int i = 0; i < RLU.length; i++) {
            Item point = points.get(i % 2 == 0 ? "Conveyor belt" : "Cutting board");
            results.add(Steps.result(point, RLU[i], new Date(now - (RLU.length - i) * 60000L), "Tester"));
        }
        // All twelve are stored in one call on the controller path, without going through the
        // measuring UI.
        new MeasurementController(RuntimeEnvironment.getApplication(), null).storeMeasurements(results);
    }

    /**
     * Returns each entry of the chart's first data set as "label=y" in entry order. The label
     * comes from the x axis's own formatter, and y is truncated to int.
     */
    private static List<String> entries(AppStart app, String chartId) {
        Chart<?> chart = (Chart<?>) app.find(chartId);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < chart.getData().getDataSetByIndex(0).getEntryCount(); i++) {
            float x = chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getX();
            list.add(chart.getXAxis().getValueFormatter().getFormattedValue(x, chart.getXAxis()) + "="
                    + (int) chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY());
        }
        return list;
    }

    /** The slices of the pass-rate pie, label=percent. */
    private static String shares(AppStart app) {
        PieChart pie = (PieChart) app.find("pieChartPassRate");
        List<String> shares = new ArrayList<>();
        for (int i = 0; i < pie.getData().getDataSetByIndex(0).getEntryCount(); i++) {
            PieEntry e = pie.getData().getDataSetByIndex(0).getEntryForIndex(i);
            shares.add(e.getLabel() + "=" + (int) e.getY());
        }
        return shares.toString();
    }

    private static String text(AppStart app, String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** The one file the app wrote into LumitesterData/SEQ/DIR of the shared storage. */
    private static File exported(String dir) {
        int seq = AppPrefs.getInstance().getLoginUserSeq(RuntimeEnvironment.getApplication());
        // listFiles gives null when the directory does not exist, so an export that wrote nothing
        // ends in an exception here rather than at the assertion.
        File[] files = new File(Environment.getExternalStorageDirectory(), "LumitesterData/" + seq + "/" + dir).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** The rows of an exported CSV file (its BOM dropped). */
    private static List<String> rows(String dir) throws Exception {
        // split drops trailing empty strings, so a final CRLF adds no empty row. Thirteen rows are
        // the header plus the twelve results.
        return List.of(new String(Files.readAllBytes(exported(dir).toPath()), StandardCharsets.UTF_8).substring(1).split("\r\n"));
    }

    @Test
    public void analysis() throws Exception {
        AppStart app = loggedIn(false, "ana@example.com");
        storeResults();
        app.step("pick tabLayoutTabCommon 2");
        assertEquals("[Pass=50, Caution=25, Fail=25]", shares(app));
        // the latest result of each point; the histogram in steps of 100, 500 and 2000 RLU
        assertEquals("[Cutting board=2500, Conveyor belt=900]", entries(app, "barChartRluValue").toString());
        // At 100 RLU steps the bins run from 0 to 2500, which makes 26 of them.
        assertEquals(26, entries(app, "barChartHistGram").size());
        app.step("tap radioButtonSegmentedControlCenter");
        // At 500 RLU steps the ten values below 500 fall in bin 0, 900 falls in bin 500 and 2500
        // in bin 2500.
        assertEquals("[0=10, 500=1, 1000=0, 1500=0, 2000=0, 2500=1]", entries(app, "barChartHistGram").toString());
        app.step("tap radioButtonSegmentedControlRight");
        assertEquals("[0=11, 2000=1]", entries(app, "barChartHistGram").toString());
        // ten results a page, newest first; the oldest one in detail
        assertEquals("10/12", text(app, "textViewMeasureDataPage"));
        // The last page holds results 11 and 12, newest first. Row 1 is therefore the oldest one,
        // the 50 RLU Conveyor belt result stored at index 0.
        app.step("tap imageButtonMeasureDataForward");
        assertEquals("12/12", text(app, "textViewMeasureDataPage"));
        app.step("pick listViewMeasurementData 1");
        String detail = app.screen();
        assertTrue(detail, detail.contains("[MeasurementDetailFragment]") && detail.contains("Conveyor belt") && detail.contains(", 50,"));
        app.step("up");
        // only the failed results
        app.step("tap buttonConditionChange");
        app.step("tap checkBoxFailure");
        app.step("tap buttonAlertCommon");
        // Only 450, 900 and 2500 lie above the fail limit of 400.
        assertEquals("3/3", text(app, "textViewMeasureDataPage"));
        assertEquals("[Pass=0, Caution=0, Fail=100]", shares(app));
    }

    @Test
    public void export() throws Exception {
        AppStart app = loggedIn(true, "exp@example.com");
        app.step("tap textViewTabMenuAnalysis");
        app.step("tap radioButtonSegmentedControlAnalysisAllData");
        // With nothing stored the export shows its no-data message and writes no file, so the
        // directory later holds only the one CSV.
        app.step("tap imageButtonAnalysisCsv");
        assertTrue(app.screen(), app.screen().contains("There is no data to export."));
        storeResults();
        // Switching to the graph view and back to all data shows the list again after the results
        // were stored.
        app.step("tap radioButtonSegmentedControlAnalysisGraph");
        app.step("tap radioButtonSegmentedControlAnalysisAllData");
        app.step("tap imageButtonAnalysisCsv");
        // The first export tap after storing raises a permission request. "allow" grants it, and
        // only the second tap writes the file.
        app.step("allow");
        app.step("tap imageButtonAnalysisCsv");
        assertTrue(app.screen(), app.screen().contains("The CSV file has been saved."));
        List<String> csv = rows("MeasurementData/CSV");
        assertEquals(13, csv.size());
        assertEquals(17, csv.get(0).split(",").length);
        // The limit -1 keeps trailing empty fields, so column 14, the tester name given in
        // storeResults, is reachable even when the later columns are empty.
        String[] newest = csv.get(1).split(",", -1);
        assertArrayEquals(new String[] {"Cutting board", "Food factory", "200.0", "400.0", "2500.0", "Fail"},
                java.util.Arrays.copyOf(newest, 6));
        assertEquals("Tester", newest[14]);
        app.step("tap imageButtonAnalysisJpeg");
        assertTrue(app.screen(), app.screen().contains("The image has been saved."));
        // A JPEG file starts with the byte 0xFF of its start-of-image marker.
        assertEquals((byte) 0xFF, Files.readAllBytes(exported("MeasurementData/JPEG").toPath())[0]);
        // the point list of the measurement top
        app.step("tap textViewTabMenuMeasurement");
        app.step("tap imageButtonMeasurementTopCsv");
        // This file goes to its own MeasurementPoint/CSV directory, so the measurement CSV above
        // does not count against the one-file rule in exported.
        List<String> points = rows("MeasurementPoint/CSV");
        assertEquals("Measurement set,Measurement point,Pass limit,Fail limit", points.get(0));
        assertTrue(points.toString(), points.contains("Food factory,Conveyor belt,200.0,400.0"));
    }
}
