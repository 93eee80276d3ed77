/*
 * Starts the app through AppStart as a phone or as a tablet, allows one wait step, and checks that
 * the printed screen names the expected CommonActivity and shows LoginFragment.
 */
package jp.co.velrilor.biochemifa.lumitester;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts at BaseActivity and reaches the login screen of the phone or the tablet UI. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static String startAndShow(boolean tablet) throws Exception {
        AppStart app = new AppStart();
        app.start(tablet);
        // Gives the start one step to reach the login screen before the screen text is read.
        app.step("wait 1");
        return app.screen();
    }

    @Test
    public void phoneReachesLogin() throws Exception {
        String screen = startAndShow(false);
        // The screen dump is the failure message, so a failed check shows what was on screen.
        assertTrue(screen, screen.contains("activity: jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity"));
        assertTrue(screen, screen.contains("[LoginFragment]"));
    }

    @Test
    public void tabletReachesLogin() throws Exception {
        String screen = startAndShow(true);
        // The tablet path differs only in the ViewTablet package of the activity.
        assertTrue(screen, screen.contains("activity: jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity"));
        assertTrue(screen, screen.contains("[LoginFragment]"));
    }
}
