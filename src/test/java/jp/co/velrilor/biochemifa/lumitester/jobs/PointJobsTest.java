package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Communication.TesterModel;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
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
 * Measurement points and sets, measurers, the top list, QR codes and test courses,
 * played like the user on the phone with the server stand-in (two notices) and the tester stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        File notices = new File("target/point-jobs-notices.json");
        // Each %d pair fills the sequence number and the title number, so the two notices differ
        // only in those. The end date lies far ahead, so both stay current while the tests run.
        String notice = "{\"info_seq\":%d, \"lang_kbn\":2, \"info_start_date\":\"2024-04-01 00:00:00.000\", "
                + "\"info_end_date\":\"2099-12-31 00:00:00.000\", \"del_flg\":0, \"title\":\"Notice %d\", \"text1\":\"Text\"}";
        // Writes a JSON array of exactly two notices; topList() later expects the notice badge to
        // read 2.
        Files.write(notices.toPath(), ("[" + String.format(notice, 1, 1) + "," + String.format(notice, 2, 2) + "]")
                .getBytes(StandardCharsets.UTF_8));
        // Runs before any test, so every test's ApiTask calls reach this server.
        TestServer.start("--notices", notices.getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stop();
    }

    /**
     * Starts in the phone configuration, then waits 4 seconds in real time so that work the app
     * starts at launch, including server replies, arrives before the first tap.
     */
    private static AppStart started() throws Exception {
        AppStart app = new AppStart();
        app.start(false);
        app.step("wait 4");
        return app;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the logged-in user from AppPrefs; AppStart.start() clears that singleton, so this only
     * makes sense after registration in the same test.
     */
    private static int seq() {
        return AppPrefs.getInstance().getLoginUserSeq(context());
    }

    /** The records the server keeps for the logged-in user, as a second ApiTask call reads them. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> server(AppStart app, String method, Object... params) throws Exception {
        // A one-slot array lets the anonymous listener hand its data back; the slot stays null
        // until onResponse or onFailure runs.
        Object[][] reply = new Object[1][];
        ApiTask task = new ApiTask(context(), method, new AccountController(context()).loadUser());
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String status, String result, String error, Object[] data) {
                reply[0] = data;
            }

            @Override
            public void onFailure() {
                // A failure still fills the slot, so the polling loop below stops at once, and the
                // method then returns null.
                reply[0] = new Object[] {null};
            }
        });
        task.execute(params);
        // Each wait step runs the main looper, where the listener is called, for 0.1 seconds of
        // real time. After at most 50 tries the loop stops whether or not a reply has come.
        for (int i = 0; i < 50 && reply[0] == null; i++) app.step("wait 0.1");
        // Only the first element of the reply's data is read, and the cast to the caller's element
        // type is unchecked.
        return (List<T>) reply[0][0];
    }

    private static HashMap<String, Item> pointsByName() {
        HashMap<String, Item> points = new HashMap<>();
        // Keyed by subtitle, so if two points share one, the later point in the loaded list
        // replaces the earlier.
        for (Item p : new MeasurePointController(context()).loadMeasurePoints(seq())) points.put(p.getSubtitle(), p);
        return points;
    }

    /** The subtitles the top list shows, in its order. */
    private static List<String> topList(AppStart app) {
        // Fails if the top list is not on screen, since find() throws for views that do not show.
        ListView list = (ListView) app.find("listViewMeasurementTop");
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the rows on screen, so points scrolled out of view are
        // still counted, in the adapter's order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Item) list.getAdapter().getItem(i)).getSubtitle());
        return names;
    }

    /** Sets (an empty name dropped, a duplicate refused, one renamed, one added), points, lines and icons. */
    @Test
    public void measurementPointsAndSets() throws Exception {
        AppStart app = started();
        Steps.register(app, "sets@example.com", "Pat");
        app.step("tap imageButtonKitchen");
        app.step("tap buttonCommonButton1");
        assertTrue(app.screen(), app.screen().contains("PairingFragment"));

        // Adds a set and confirms without typing a name; the assertion checks that still only one
        // set tab exists.
        app.step("tap buttonSetEdit");
        app.step("tap imageButtonAdd");
        app.step("tap buttonAlertCommon");
        assertTrue(app.screen(), app.screen().contains("[PairingFragment, MeasurementPointFragment]\n"));
        app.step("tap buttonSetEdit");
        app.step("tap imageButtonAdd");
        // Row 1 is the new row; typing the existing set's name provokes the duplicate warning,
        // which button1 then dismisses.
        app.step("type textViewSetName@1 Kitchen");
        app.step("tap buttonAlertCommon");
        assertTrue(app.screen(), app.screen().contains("This measurement set name is already in use."));
        app.step("tap button1");
        app.step("tap buttonSetEdit");
        app.step("tap imageButtonAdd");
        app.step("tap imageButtonAdd");
        app.step("type textViewSetName@0 My kitchen");
        app.step("type textViewSetName@1 Sinks");
        app.step("type textViewSetName@2 Spare");
        // Removes the third new row ("Spare") before confirming, so only the renamed set and
        // "Sinks" are saved.
        app.step("tap imageButtonSetListTrash@2");
        app.step("tap button1");
        app.step("tap buttonAlertCommon");
        assertTrue(app.screen(), app.screen().contains("[PairingFragment, MeasurementPointFragment, MeasurementPointFragment]\n"));

        // A point from the template list, an own point with its lines, another icon, a point deleted.
        app.step("tap imageButtonAddItem");
        app.step("tap imageButtonPointIcon@6");
        app.step("tap buttonAlertCommon");
        app.step("tap imageButtonAddItem");
        app.step("pick gridViewPointIcon 17");
        app.step("tap imageButtonPointIcon@5");
        app.step("tap buttonAlertCommon");
        // Opens row 7 of the point list for editing. Each field below is tapped in its last shown
        // copy (@-1), filled in the input dialog, and confirmed with button2.
        app.step("pick listViewEachPoint 7");
        for (String[] field : new String[][] {{"editTextPointName", "Shelf"}, {"editTextNumber1", "300"}, {"editTextNumber2", "700"}}) {
            app.step("tap " + field[0] + "@-1");
            app.step("type editTextInputText " + field[1]);
            app.step("tap button2");
        }
        app.step("pick listViewEachPoint 0");
        app.step("tap imageButtonMeasurementPointIcon@0");
        app.step("tap imageButtonPointIcon@3");
        app.step("tap buttonAlertCommon");
        // Deletes the second point of the list; the later assertion that "Faucet handle" is gone
        // depends on that row order.
        app.step("tap imageButtonMeasurementPointTrush@1");
        app.step("tap button1");
        // Switches to the second set tab, so the point added next belongs to "Sinks".
        app.step("pick tabLayoutSet 1");
        app.step("tap imageButtonAddItem");
        app.step("tap imageButtonPointIcon@7");
        app.step("tap buttonAlertCommon");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains("MemberSettingFragment"));

        HashMap<String, Item> points = pointsByName();
        assertEquals(new ArrayList<>(List.of("My kitchen", "Sinks")),
                new MeasurePointController(context()).sortStrings(new MeasurePointController(context()).loadMeasureNames(seq())));
        assertEquals("My kitchen", points.get("Door knob").getTitle());
        assertEquals("Sinks", points.get("Hands").getTitle());
        Item shelf = points.get("Shelf");
        assertEquals("ic_user_icon", shelf.getIconFile());
        assertEquals(300f, shelf.getScale(), 0);
        assertEquals(700f, shelf.getOffset(), 0);
        assertEquals("ic_point_04", points.get("Cutting board").getIconFile());
        // The count covers every point of both sets after the additions and the deletion.
        assertEquals(8, points.size());
        assertFalse(points.containsKey("Faucet handle"));
        int shown = 0;
        // Only records of kind 0 are counted; the server must hold the same 8 points and keep
        // Shelf in its renamed set.
        for (Item p : this.<Item>server(app, "PointList", seq(), "")) {
            if (p.getKind() == 0) shown++;
            if (p.getSubtitle().equals("Shelf")) assertEquals("My kitchen", p.getTitle());
        }
        assertEquals(8, shown);
    }

    /** The account holder first, a duplicate and a blank name refused, names and icons saved and synced. */
    @Test
    public void measurers() throws Exception {
        AppStart app = started();
        Steps.register(app, "crew@example.com", "Pat");
        app.step("tap imageButtonKitchen");
        app.step("tap buttonCommonButton1");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        // The account holder is listed first, marked as manager, before any measurer is added.
        assertTrue(app.screen(), app.screen().contains("Pat(Manager)"));
        app.step("tap imageButtonAddMember");
        app.step("tap imageButtonAddMember");
        app.step("type editTextMeasurerName@0 Ann");
        app.step("type editTextMeasurerName@1 Ann");
        app.step("tap buttonCommonButton1");
        assertTrue(app.screen(), app.screen().contains("This name is already in use."));
        app.step("tap button1");
        // "type" with no text sets the field to an empty string, which triggers the length
        // message.
        app.step("type editTextMeasurerName@1");
        app.step("tap buttonCommonButton1");
        assertTrue(app.screen(), app.screen().contains("Please enter a measurer name of 1 to 18 characters."));
        app.step("tap button1");
        app.step("type editTextMeasurerName@1 Bob");
        // Opens the icon picker for Bob's row; grid position 4 is saved as ic_measurer_05, and
        // position 2 below, for the holder, as ic_measurer_03.
        app.step("tap imageButtonIcon_secret@1");
        app.step("pick gridViewMeasurerIcon 4");
        app.step("tap buttonAlertCommon");
        app.step("tap imageButtonAuthorIcon");
        app.step("pick gridViewMeasurerIcon 2");
        app.step("tap buttonAlertCommon");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains("ConnectDeviceFragment"));

        // Saved order is holder, then measurers in the order added; Ann keeps the default icon,
        // ic_measurer_01 on the server.
        ArrayList<Reminder> saved = new MeasurerController(context(), new AccountController(context()).loadUser()).loadUserList();
        assertEquals(3, saved.size());
        assertEquals("Pat", saved.get(0).getTitle());
        assertEquals("ic_measurer_03", saved.get(0).getIconFile());
        assertEquals("Ann", saved.get(1).getTitle());
        assertEquals("Bob", saved.get(2).getTitle());
        assertEquals("ic_measurer_05", saved.get(2).getIconFile());
        List<String> onServer = new ArrayList<>();
        for (Reminder m : this.<Reminder>server(app, "MeasurerList", "")) onServer.add(m.getTitle() + "/" + m.getIconFile());
        assertTrue(onServer.toString(), onServer.contains("Ann/ic_measurer_01") && onServer.contains("Bob/ic_measurer_05"));
    }

    /** No points yet, point setup from there, latest results, judgement filter, three sorts, notice badge. */
    @Test
    public void topList() throws Exception {
        AppStart app = started();
        Steps.register(app, "top@example.com", "Pat");
        app.step("tap imageButtonOtherBusinesses");
        app.step("tap buttonCommonButton1");
        // Deletes the first point four times over, each deletion confirmed with button1, so the
        // set is left with no points and the top list shows its empty message.
        for (int i = 0; i < 4; i++) {
            app.step("tap imageButtonMeasurementPointTrush@0");
            app.step("tap button1");
        }
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains("No measurement points are set yet."));
        assertEquals("2", ((TextView) app.find("textViewTabItemBadge@0")).getText().toString());

        app.step("tap buttonGoSetting");
        app.step("wait 3");
        app.step("tap buttonSetEdit");
        app.step("tap imageButtonAdd");
        app.step("type textViewSetName@0 Mine");
        app.step("tap buttonAlertCommon");
        for (String icon : new String[] {"imageButtonPointIcon@6", "imageButtonPointIcon@7", "imageButtonPointIcon@1"}) {
            app.step("tap imageButtonAddItem");
            app.step("tap " + icon);
            app.step("tap buttonAlertCommon");
        }
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains("TabCommonActivity"));

        // Results as the measuring screen stores them: Door knob fails, Hands passes, Knife not measured.
        HashMap<String, Item> points = pointsByName();
        ArrayList<Result> results = new ArrayList<>();
        // Door knob gets 2000 and Hands 100; the loop stamps i=0 two minutes ago and i=1 one
        // minute ago, so Hands is the newest.
        float[] rlu = {2000, 100};
        String[] names = {"Door knob", "Hands"};
        for (int i = 0; i < 2; i++) {
            results.add(Steps.result(points.get(names[i]), rlu[i], new Date(System.currentTimeMillis() - (2 - i) * 60000L), "Pat"));
        }
        // Stores the results directly, as the measuring screen would; the pull below makes the
        // list reload them.
        new MeasurementController(context(), null).storeMeasurements(results);
        app.step("pull swipeLayoutListView");
        app.step("wait 2");
        // Newest result first, and the unmeasured Knife last.
        assertEquals(List.of("Hands", "Door knob", "Knife"), topList(app));

        app.step("tap imageButtonSelectMultiItem");
        app.step("tap imageButtonMultiItemSearch");
        // Filter row 2 keeps only Door knob, the failing point, whose RLU 2000 shows; row 0 below
        // restores all points.
        app.step("pick listViewAlertSelect 2");
        app.step("tap buttonAlertCommon");
        assertEquals(List.of("Door knob"), topList(app));
        assertTrue(app.screen(), app.screen().contains("2000"));
        app.step("tap imageButtonSelectMultiItem");
        app.step("tap imageButtonMultiItemSearch");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonAlertCommon");

        app.step("tap imageButtonSelectOrderType");
        app.step("tap imageButtonAscendingOrder");
        // Ascending puts the unmeasured point first, then 100 before 2000; descending reverses
        // that.
        assertEquals(List.of("Knife", "Hands", "Door knob"), topList(app));
        app.step("tap imageButtonSelectOrderType");
        app.step("tap imageButtonDescendingOrder");
        assertEquals(List.of("Door knob", "Hands", "Knife"), topList(app));
        app.step("tap imageButtonSelectOrderType");
        app.step("tap imageButtonChronologicalOrder");
        assertEquals(List.of("Hands", "Door knob", "Knife"), topList(app));
    }

    /** The scanner reads a code; text that is no point's code is refused, a point's code opens its measuring. */
    @Test
    public void qrCodeOpensPoint() throws Exception {
        AppStart app = started();
        Steps.registerAndLogin(app, "qr@example.com");
        app.step("tap imageButtonSelectMultiItem");
        app.step("tap imageButtonMultiItemQr");
        // Grants the camera permission the scanner asked for, so the barcode view can run.
        app.step("allow");
        // Both codes here leave TabCommonActivity on top; only the Knife code below opens the
        // measuring guide.
        app.step("qr hello");
        app.step("qr {\"set\":\"Food factory\",\"point\":\"Sink\"}");
        assertTrue(app.screen(), app.screen().contains("activity: jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity"));
        app.step("tap imageButtonSelectMultiItem");
        app.step("tap imageButtonMultiItemQr");
        app.step("qr {\"set\":\"Food factory\",\"point\":\"Knife\"}");
        assertTrue(app.screen(), app.screen().contains("MeasurementGuidActivity"));
        Context guide = app.find("buttonMeasurementStep").getContext();
        while (!(guide instanceof Activity)) guide = ((ContextWrapper) guide).getBaseContext();
        // The guide receives the scanned point as the "measurement_point" extra of its intent.
        assertEquals("Knife", ((Item) ((Activity) guide).getIntent().getSerializableExtra("measurement_point")).getSubtitle());
    }

    /** A course added, named, given a measurer and named points, copied, saved, synced and sent to the tester. */
    @Test
    public void testCourses() throws Exception {
        AppStart app = started();
        Steps.registerAndLogin(app, "course@example.com");
        // Tab 3 of the common tab layout holds the test course button.
        app.step("pick tabLayoutTabCommon 3");
        app.step("tap buttonTestCourse");
        app.step("wait 2");
        Steps.addCourse(app);
        app.step("tap buttonTestCourseCopy");
        app.step("pick listViewTestCourseList 0");
        // Copies the course picked in the list, so four name entries show after saving.
        app.step("tap buttonTestCourseCopy");
        // The copy, with its steps, is in the state that Android keeps while the app is in the background.
        app.step("home");
        app.step("tap imageButtonCourseName");
        app.step("type editTextCorseName Evening");
        app.step("tap imageButtonCourseName");
        app.step("tap imageButtonDisplayName");
        app.step("type editTextSmartDisplayNameInput Evening shift");
        app.step("tap imageButtonDisplayName");
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains("Morning, AM, Evening, Evening shift"));

        List<String> onServer = new ArrayList<>();
        for (Procedure c : this.<Procedure>server(app, "TestCourseList", seq(), "")) onServer.add(c.getTitle());
        // The server holds two courses, named in order.
        assertEquals(List.of("Morning", "Evening"), onServer);

        app.step("tap buttonCommonButton1");
        assertTrue(app.screen(), app.screen().contains("No Lumitester is connected."));
        app.step("tap button1");
        app.step("allow");
        app.step("device");
        app.step("wait 1");
        // Removes the first device entry, then picks row 2 of the device list and waits for the
        // connection.
        app.step("tap imageButtonConnectDeviceTrash@0");
        app.step("wait 1");
        app.step("pick listViewConnectDevice 2");
        app.step("wait 4");
        app.step("tap buttonCommonButton1");
        app.step("wait 3");
        List<String> onTester = new ArrayList<>();
        for (TesterModel.Course c : app.tester.getCourses()) onTester.add(c.note + c.items);
        // The tester keeps display names of at most 12 characters: "Evening shift", 13 characters,
        // is stored as "Evening shif", while "AM" is kept whole.
        assertEquals(List.of("AM[1, 2]", "Evening shif[1, 2]"), onTester);
        List<String> items = new ArrayList<>();
        for (TesterModel.CourseItem item : app.tester.getCourseItems()) items.add(item.tag);
        // The tester receives each course step's tag in order.
        assertEquals(List.of("Step 1", "Step 2"), items);
    }
}
