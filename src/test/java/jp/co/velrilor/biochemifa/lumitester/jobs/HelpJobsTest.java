/*
 * Drives the app's help screens under Robolectric against a local test server, which starts once
 * for the whole class, and checks what each screen shows. Each test that opens the help menu goes
 * through openHelp, which keeps one account for the class: the first call registers it and stores
 * the password in a static field, and later calls log in with that password. Expected texts come
 * from the app's own raw and string resources, so they follow whichever resources are active.
 */
package jp.co.velrilor.biochemifa.lumitester.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velrilor.biochemifa.lumitester.AppStart;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Help and legal jobs, played like the user from the start: phone Settings › Help, tablet
 * side menu › Help. The first test registers the account; the others log in to it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    private static final String MAIL = "helper@example.com";
    /**
     * Static so it outlives a single test; null means the account does not yet exist on the server
     * that server() starts once for the class.
     */
    private static String password;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stop();
    }

    /** Starts the app, gets logged in and opens the help menu. */
    private static AppStart openHelp(boolean tablet) throws Exception {
        // Starts the app fresh for each call, then waits before handing over to the login-screen
        // variant below.
        AppStart app = new AppStart();
        app.start(tablet);
        app.step("wait 4");
        return openHelp(app, tablet);
    }

    /** From the login screen: gets logged in and opens the help menu. */
    private static AppStart openHelp(AppStart app, boolean tablet) throws Exception {
        // Whichever test reaches this first takes the register branch and every later one logs in,
        // so the tests do not depend on their order.
        if (password == null) {
            password = Steps.registerAndLogin(app, MAIL);
        } else {
            Steps.login(app, MAIL, password);
        }
        // The phone reaches help through tab index 3 of tabLayoutTabCommon and then buttonHelp;
        // the tablet uses its side menu item.
        if (tablet) {
            app.step("tap textViewTabMenuHelp");
        } else {
            app.step("pick tabLayoutTabCommon 3");
            app.step("tap buttonHelp");
        }
        assertTrue(app.screen(), app.screen().contains("HelpMenuFragment"));
        return app;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A raw text resource as the screen shows it (line breaks as spaces). */
    private static String raw(int id) throws Exception {
        try (InputStream in = context().getResources().openRawResource(id)) {
            // Newlines become spaces so the whole text can be matched as one substring of
            // app.screen(), which shows line breaks that way.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        }
    }

    @Test
    public void introductionTourFromAboutTheApp() throws Exception {
        AppStart app = openHelp(false);
        app.step("tap buttonHelpAboutApp");
        assertTrue(app.screen(), app.screen().contains("LandingFragment"));
        assertTrue(app.screen(), app.screen().contains("Welcome"));
        // Skip is looked up in the same view tree as buttonNext; it must exist but must not be
        // shown when the tour is opened from help.
        assertFalse("no Skip when opened from help", app.find("buttonNext").getRootView()
                .findViewById(R.id.buttonSkip).isShown());
        app.step("tap buttonNext");
        assertTrue(app.screen(), app.screen().contains("Connect the tester over Bluetooth"));
        app.step("tap buttonNext");
        assertTrue(app.screen(), app.screen().contains("Measure at your measurement points"));
        app.step("tap buttonNext");
        assertTrue(app.screen(), app.screen().contains("Check and analyse the results"));
        app.step("tap buttonNext");
        // After the fourth Next the tour closes, and the help menu is the only fragment left.
        assertTrue(app.screen(), app.screen().contains("fragments: [HelpMenuFragment]"));
    }

    @Test
    public void manualLoadsTheBundledPdf() throws Exception {
        AppStart app = openHelp(true);
        // Clearing the log first means the check at the end sees only messages from this PDF load.
        ShadowLog.clear();
        app.step("tap buttonHelpDescription");
        app.step("wait 2");
        // The asset folder comes from the app_language string, so the test opens the manual for
        // the active language.
        String asset = "HELP_FILES/AndroidTablet/" + context().getString(R.string.app_language) + "/Help.pdf";
        assertTrue(app.screen(), app.screen().contains("[Instructions]"));
        app.find("pdfView");
        // The viewer's copy sits in the cache directory under the asset path plus "-pdfview.pdf";
        // a byte-for-byte match proves the bundled file was the one handed to the viewer.
        File copy = new File(context().getCacheDir(), asset + "-pdfview.pdf");
        try (InputStream in = context().getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // pdfium has no build here: the viewer reports its load error (the app sets no error listener).
        boolean logged = false;
        // Any PDFView entry with exactly that message sets logged; the loop reads every entry
        // rather than stopping at the first match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PDFView")) logged |= item.msg.equals("load pdf error");
        assertTrue(logged);
    }

    @Test
    public void productPageOpensInTheBrowser() throws Exception {
        AppStart app = openHelp(false);
        app.step("tap buttonHelpProductPage");
        // app.outside collects the intents sent out of the app; the last one is the one this tap
        // produced.
        Intent web = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/", web.getDataString());
    }

    @Test
    public void appVersionShowsTheManifestVersion() throws Exception {
        AppStart app = openHelp(true);
        // The regex takes the first versionName attribute from the manifest, which is read
        // relative to the test's working directory; find() must succeed before group(1) is used
        // below.
        Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        assertTrue(m.find());
        app.step("tap buttonHelpAppVersion");
        assertTrue(app.screen(), app.screen().contains("[Version, " + m.group(1) + ", OK"));
    }

    @Test
    public void termsOfServiceInSignUpAndHelp() throws Exception {
        // Starts from the login screen without logging in, because the terms are first opened from
        // sign-up.
        AppStart app = new AppStart();
        app.start(false);
        app.step("wait 4");
        app.step("tap buttonNewAccount");
        app.step("wait 2");
        app.step("tap buttonContract");
        assertTrue(app.screen(), app.screen().contains(raw(R.raw.eng)));
        // Going by the asserts, buttonAlertTwoCommonNo ticks checkBoxContract and
        // buttonAlertTwoCommonYes unticks it.
        app.step("tap buttonAlertTwoCommonNo");
        assertTrue("Agree ticks the box", ((CheckBox) app.find("checkBoxContract")).isChecked());
        app.step("tap buttonContract");
        app.step("tap buttonAlertTwoCommonYes");
        assertFalse("Disagree unticks it", ((CheckBox) app.find("checkBoxContract")).isChecked());
        // Back leads to the login screen, where the two-argument openHelp carries on with the same
        // app.
        app.step("back");

        openHelp(app, false);
        app.step("tap buttonHelpTermsOfService");
        assertTrue(app.screen(), app.screen().contains(raw(R.raw.eng)));
    }

    @Test
    public void licenceListAndTexts() throws Exception {
        AppStart app = openHelp(true);
        app.step("tap buttonHelpCopyrightNotice");
        assertTrue(app.screen(), app.screen().contains("[Licenses, MPAndroidChart, SQLCipher, Zxing, AndroidPdfViewer"));
        // This order matches the list rows asserted above, so picking row i must show texts[i].
        int[] texts = {R.raw.mpandroidchart, R.raw.sqlcipher, R.raw.zxing, R.raw.pdfviewer};
        for (int row = 0; row < texts.length; row++) {
            app.step("pick listViewCopyright " + row);
            assertTrue(app.screen(), app.screen().contains(raw(texts[row])));
        }
    }
}
