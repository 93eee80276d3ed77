package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps the job tests share, played like the user with AppStart on the phone or the tablet (whichever
 * configuration app.start chose). The server stand-in must be running (TestServer.start()).
 */
public final class Steps {

    /**
     * Only static steps are offered, so the class has no instances.
     */
    private Steps() {
    }

    /** True when the app runs in the tablet configuration. */
    public static boolean tablet() {
        return RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.is_Tablet);
    }

    /** Starts the app (a new process on the phone, or on the tablet) and lets its start-up run. */
    public static AppStart started(boolean tablet) throws Exception {
        AppStart app = new AppStart();
        app.start(tablet);
        // Four one-second waits, as counted in waitUntil; the start-up screens are not checked
        // here.
        app.step("wait 4");
        return app;
    }

    /** The newest password the server "mailed" to mail (registration or reissue), or null. */
    public static String mailedPassword(String mail) throws Exception {
        // Pattern.quote makes the dots and any plus in the mail match literally; group 1 is the
        // whole non-space run after "password ".
        Matcher m = Pattern.compile("MAIL to " + Pattern.quote(mail) + " \\(.*\\): password (\\S+)")
                .matcher(TestServer.console());
        String password = null;
        while (m.find()) password = m.group(1);
        return password;
    }

    /**
     * From the login screen: fills the registration form (terms agreed, first industry, Japan / Tokyo,
     * the mail, company "Acme", place and user id name), registers, and enters the password the server
     * mailed. Ends on the business-type page. @return the password
     */
    public static String register(AppStart app, String mail, String name) throws Exception {
        boolean tablet = tablet();
        // The pick dialogs close with a different button on the tablet than on the phone.
        String pickDone = tablet ? "buttonSelectDecide" : "buttonAlertCommon";
        app.step("tap buttonNewAccount");
        app.step("wait 2");
        app.step("tap buttonContract");
        app.step("tap buttonAlertTwoCommonNo");
        app.step("tap imageButtonSelectIndustry");
        app.step("pick listViewAlertSelect 0");
        app.step("tap " + pickDone);
        app.step("tap imageButtonSelectCountry");
        app.step("pick listViewAlertSelect 0");
        app.step("tap " + pickDone);
        app.step("tap imageButtonSelectJapan");
        app.step("pick listViewAlertSelect 12");
        app.step("tap " + pickDone);
        app.step("type editTextMailAdress " + mail);
        app.step("type editTextCompany Acme");
        app.step("type editTextPlace " + name);
        app.step("type editTextUserId " + name);
        app.step(tablet ? "tap buttonRegist" : "tap buttonCommonButton1");
        app.step("wait 2");
        app.step("tap button1");
        // Read only after the registration was sent and confirmed; reading earlier gives null or
        // an older password for the same mail.
        String password = mailedPassword(mail);
        app.step("type editTextPassword " + password);
        app.step(tablet ? "tap buttonNext" : "tap buttonAlertCommon");
        app.step("wait 3");
        assertTrue(app.screen(), app.screen().contains("BusinessTypeFragment"));
        return password;
    }

    /**
     * From the login screen: registers mail (see register), chooses the food-factory business type and
     * goes through the set-up pages (points, measurers on the phone, tester connection skipped) to the main
     * tab screen, logged in. @return the password
     */
    public static String registerAndLogin(AppStart app, String mail) throws Exception {
        String password = register(app, mail, mail.substring(0, mail.indexOf('@')));
        app.step("tap imageButtonFoodFactory");
        // The two configurations have different set-up pages, so the taps differ; the phone has
        // one more page (the measurers).
        if (tablet()) {
            app.step("tap buttonBusinessTypeNext");
            app.step("tap buttonDecidePoint");
            app.step("wait 3");
            app.step("tap buttonConnectDeviceSkip");
        } else {
            app.step("tap buttonCommonButton1");
            app.step("tap buttonCommonButton1");
            app.step("wait 3");
            app.step("tap buttonCommonButton1");
            app.step("wait 3");
            app.step("tap buttonCommonButton1");
        }
        app.step("wait 2");
        assertTrue(app.screen(), app.screen().contains("TabCommonActivity"));
        return password;
    }

    /** From the login screen: logs in online with mail and password; ends on the main tab screen. */
    public static void login(AppStart app, String mail, String password) throws Exception {
        app.step("type editTextAccount " + mail);
        app.step("type editTextPassword " + password);
        app.step("tap buttonLogin");
        // Online login takes a varying time, so the screen is polled for up to 15 seconds instead
        // of waiting a fixed time.
        waitUntil(app, "TabCommonActivity", 15);
    }

    /**
     * From the test course list: adds the course "Morning" shown as "AM", measured by the first measurer, with two
     * points named "Step 1" and "Step 2", and saves the list.
     */
    public static void addCourse(AppStart app) throws Exception {
        app.step("tap imageButtonAddCourse");
        app.step("tap imageButtonCourseName");
        app.step("type editTextCorseName Morning");
        app.step("tap imageButtonCourseName");
        app.step("tap imageButtonDisplayName");
        app.step("type editTextSmartDisplayNameInput AM");
        app.step("tap imageButtonDisplayName");
        app.step("tap textViewMeasurerSelect");
        app.step("pick listViewAlertSelect 0");
        app.step("tap buttonAlertCommon");
        app.step("tap imageButtonAddMeasurementPoint");
        app.step("pick listViewMeasurementPoints 1");
        app.step("pick listViewMeasurementPoints 0");
        app.step("tap buttonAlertCommon");
        for (int i = 0; i < 2; i++) {
            app.step("pick recyclerViewTestCoursePoint " + i);
            // The rows are numbered from 0 and the names from 1, so row 0 becomes "Step 1".
            app.step("type textViewSmartDisplayNameValue Step " + (i + 1));
            app.step("tap buttonMeasurementPointOk");
        }
        app.step("tap buttonCommonButton1");
        app.step("wait 2");
    }

    /** Taps a settings entry that needs the tester: the prompt offers the connect screen, where the tester is picked. */
    public static void connectFromPrompt(AppStart app, String entry) throws Exception {
        app.step("tap " + entry);
        // Fails at once if the entry did not bring up the prompt, instead of tapping on into the
        // wrong screen.
        assertTrue(app.screen(), app.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.WD_ERR_04)));
        app.step("tap button1");
        app.step("allow");
        app.step("device");
        app.step("tap imageButtonConnectDeviceTrash@-1");
        app.step("pick listViewConnectDevice 2");
        app.step("wait 2");
        // The link must report the tester that was picked as connected.
        assertEquals(app.tester.getName(), LumiTesterLink.getInstance().getConnectionInfo());
    }

    /** Waits (a second at a time, at most seconds) until the screen shows text; fails if it never does. */
    public static void waitUntil(AppStart app, String text, int seconds) throws Exception {
        // The screen is checked before each wait, so a text already shown costs no wait, and
        // seconds = 0 only asserts.
        for (int i = 0; i < seconds && !app.screen().contains(text); i++) app.step("wait 1");
        assertTrue(app.screen(), app.screen().contains(text));
    }

    /**
     * Removes the app's data (database, preferences, per-user folders), so that the next app.start is a
     * fresh install of the app on another phone or tablet.
     */
    public static void wipeAppData() {
        Context context = RuntimeEnvironment.getApplication();
        // Closed first so that the helper's open connection does not keep the database files that
        // are deleted below.
        DatabaseHelper.getInstance(context).close();
        // The per-user folders live in LumitesterData, beside the database files
        // (LumitesterData/<user seq>).
        delete(new File(context.getDatabasePath("LumitesterSC.db").getParentFile(), "LumitesterData"));
        for (String name : context.databaseList()) context.deleteDatabase(name);
        // listFiles gives null when there is no shared_prefs folder yet, as on a fresh install.
        File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        // deleteSharedPreferences takes the name without the ".xml" file ending.
        for (File f : prefs == null ? new File[0] : prefs) context.deleteSharedPreferences(f.getName().replace(".xml", ""));
    }

    /**
     * Depth first: File.delete fails on a folder that is not empty. listFiles gives null for a
     * plain file or a missing path, so that recursion stops.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }

    /**
     * A result of the logged-in user measured at point with rlu at the time at, built the way the measuring
     * screen builds one (not yet stored).
     */
    public static Result result(Item point, float rlu, Date at, String measurer) {
        Result r = new Result();
        r.setRank(AppPrefs.getInstance().getLoginUserSeq(RuntimeEnvironment.getApplication()));
        r.setName(point.getTitle());
        r.setCode(point.getSubtitle());
        r.setWellCount(point.getSequence());
        r.setMode(point.getIndex());
        r.setRatio(rlu);
        // The judgement uses the point's scale and offset, which are also stored as the result's
        // min and max values.
        r.setDescription(ResultDisplay.judgeResult(rlu, point.getScale(), point.getOffset()));
        r.setMinValue(point.getScale());
        r.setMaxValue(point.getOffset());
        r.setStartedAt(at);
        r.setDisplayName(measurer);
        r.setComment("");
        return r;
    }

    /**
     * Stores a result of the logged-in user's food-factory point (0 = the first) the way the measuring
     * screen stores one (not yet synced). @return the result
     */
    public static Result storeResult(int pointIndex, float rlu, String measurer) {
        Context context = RuntimeEnvironment.getApplication();
        int seq = AppPrefs.getInstance().getLoginUserSeq(context);
        // No "Food factory" group gives a NullPointerException, and an index past its end throws.
        Item point = new MeasurePointController(context).groupByCategory(seq).get("Food factory").get(pointIndex);
        ArrayList<Result> results = new ArrayList<>();
        results.add(result(point, rlu, new Date(), measurer));
        new MeasurementController(context, null).storeMeasurements(results);
        // The same object that was stored, not a copy read back from the database.
        return results.get(0);
    }
}
