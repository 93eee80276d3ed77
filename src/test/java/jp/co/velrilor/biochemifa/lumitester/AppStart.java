package jp.co.velrilor.biochemifa.lumitester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.velrilor.biochemifa.lumitester.Communication.FakeTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app here as Android would, under Robolectric (its host): starts the launcher activity
 * (BaseActivity), lets posted work run, starts each activity that the app starts, and plays the user's
 * part from lines of a script. After each line it prints the activity and fragments on screen and the
 * texts that show.
 *
 * <pre>
 * mvn -B test -Dtest=AppStart -Dstart.script=FILE [-Dstart.tablet=true]
 * </pre>
 * Lines: {@code tap ID}, {@code type ID TEXT}, {@code pick ID ROW}, {@code back}, {@code wait SECONDS},
 * {@code shot NAME} (target/screens/NAME.png), {@code device} (puts the tester stand-in within reach),
 * {@code device SETTER VALUE} (e.g. {@code device setRlu 1500}; {@code device notifyStatus 1536 1} sends a status notification,
 * {@code device storeMeasurement 30 250} keeps a reading of 250 taken 30 minutes ago), {@code allow} (the user allows what the app's last
 * permission request asks), {@code pull ID} (pulls a list down to refresh it), {@code network off|on} (the phone loses or gets back its network), {@code link ID} (taps the link in a text), {@code up} (taps the toolbar's up
 * arrow), {@code slide ID N} (drags a seek bar's thumb to N), {@code qr TEXT} (the camera's stand-in: the barcode view on
 * screen reads a code with that text), {@code chart ID N} (taps the N-th point, from 0, of the chart's first line),
 * {@code home} (the user leaves the app and comes back; Android writes the saved state into a parcel), {@code # comment}.
 * An ID may end in {@code @N}: the N-th view (from 0; -1: the last) with that id that shows in the window, e.g. a list row's field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private PrintStream out = System.out;
    /** The tester stand-in; Bluetooth is on and the app's service can be bound, as on a phone. */
    public FakeTester tester;
    /** The intents the app started that no activity of the app takes (e.g. a browser's ACTION_VIEW), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** The services the app started, in order. */
    public final List<Intent> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script");
        if (script == null) return;
        BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script));
        start(Boolean.getBoolean("start.tablet"));
        // Lines are played as they are read, so a script fed through a pipe can use what the server printed.
        for (String line; (line = in.readLine()) != null; ) step(line);
    }

    /**
     * Launches BaseActivity in the phone (or tablet, sw600dp) configuration, as a new process would: the app's
     * singletons that hold a Context start empty.
     */
    public void start(boolean tablet) throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {jp.co.velrilor.biochemifa.lumitester.database.DatabaseHelper.class,
                jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A new process shows none of the windows of an app started before in this JVM.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        for (View w : windows()) global.getClass().getMethod("removeView", View.class, boolean.class).invoke(global, w, true);
        RuntimeEnvironment.setQualifiers(tablet ? "sw800dp-w1280dp-h800dp-land" : "w320dp-h470dp-port");
        tester = FakeTester.prepare(RuntimeEnvironment.getApplication());
        // The shared storage is mounted, as on a phone (Robolectric starts with it removed).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        stack.add(Robolectric.buildActivity(BaseActivity.class).setup());
        settle();
        report("start");
    }

    /** Plays one line of the user's part, then prints what shows. */
    public void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        switch (w[0]) {
            case "tap": find(w[1]).performClick(); break;
            case "type": find(w[1]).requestFocus(); ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "pick": pick(find(w[1]), Integer.parseInt(w[2])); break;
            case "back": back(); break;
            case "wait": waitFor(Double.parseDouble(w[1])); break;
            case "shot": shot(w[1]); break;
            case "device": device(w); break;
            case "allow": allow(); break;
            case "qr": qr(line.trim().substring(2).trim()); break;
            case "pull": pull(find(w[1])); break;
            case "network": network(w[1].equals("on")); break;
            case "link": link((TextView) find(w[1])); break;
            case "up": up(); break;
            case "home": home(); break;
            case "slide": slide((android.widget.SeekBar) find(w[1]), Integer.parseInt(w[2])); break;
            case "chart": chart(find(w[1]), Integer.parseInt(w[2])); break;
            default: throw new IllegalArgumentException("unknown line: " + line);
        }
        settle();
        report(line.trim());
    }

    /** Lets posted work and short delays run, and follows activity starts and finishes. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) open(next);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                services.add(service);
                out.println("  (service started: " + service.getComponent().getShortClassName() + ")");
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                if (stack.get(k).get().isFinishing()) {
                    ActivityController<? extends Activity> c = stack.remove(k);
                    c.pause().stop().destroy();
                    if (k == stack.size() && k > 0) stack.get(k - 1).restart().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            out.println("  (intent for another app: " + intent.getAction() + " " + intent.getData() + ")");
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
            } else if (!stack.isEmpty()) {
                top().pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (stack.size() > 0) stack.get(stack.size() - 1).stop();
            stack.add(c);
        } catch (ClassNotFoundException e) {
            out.println("  (not an activity of the app: " + intent + ")");
        }
    }

    private void home() {
        android.os.Bundle state = new android.os.Bundle();
        top().pause().stop().saveInstanceState(state);
        state.writeToParcel(android.os.Parcel.obtain(), 0);
        top().restart().resume();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The app's windows (activity, dialogs, popups), the top one last. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> list = new ArrayList<>();
            for (View v : (List<View>) views.get(instance)) if (v.isShown()) list.add(v);
            return list;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with this id name that shows, looked up from the top window down; {@code ID@N}: the N-th (from 0). */
    public View find(String idName) {
        String[] at = idName.split("@");
        Activity a = top().get();
        int id = a.getResources().getIdentifier(at[0], "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(at[0], "id", "android");
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            List<View> shown = new ArrayList<>();
            shown(w.get(i), id, shown);
            int n = at.length > 1 ? Integer.parseInt(at[1]) : 0;
            if (n < 0) n += shown.size();
            if (n >= 0 && n < shown.size()) return shown.get(n);
        }
        throw new IllegalArgumentException("no view " + idName + " on screen");
    }

    private static void shown(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), id, found);
    }

    private void pick(View list, int row) {
        if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            if (row < av.getFirstVisiblePosition() || row > av.getLastVisiblePosition()) { // scrolled into view first
                av.setSelection(row);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View child = av.getChildAt(row - av.getFirstVisiblePosition());
            av.performItemClick(child, row, av.getItemIdAtPosition(row));
        } else if (list instanceof com.google.android.material.tabs.TabLayout) {
            ((com.google.android.material.tabs.TabLayout) list).getTabAt(row).select();
        } else {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
    }

    private void back() {
        List<View> w = windows();
        View topWindow = w.get(w.size() - 1);
        if (topWindow.getContext() == top().get() || w.size() == 1) {
            top().get().onBackPressed();
        } else {
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Waits in real time too, so that server replies and other background work arrive. */
    private void waitFor(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The user taps the (first) link in a text. */
    private void link(TextView text) {
        android.text.style.ClickableSpan[] spans = text.getText() instanceof android.text.Spanned
                ? ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ClickableSpan.class)
                : new android.text.style.ClickableSpan[0];
        if (spans.length > 0) spans[0].onClick(text);
        else text.performClick();
    }

    private android.net.NetworkInfo network;

    /** Turns the phone's network off (no active network) or on again. */
    private void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** The user pulls the list down until it refreshes. */
    private void pull(View layout) throws ReflectiveOperationException {
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        if (!layout.isEnabled() || f.get(layout) == null) return; // the list does not refresh
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) layout).setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Drags the seek bar's thumb with the finger from where it is to progress N. */
    private void slide(android.widget.SeekBar bar, int n) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * (bar.getProgress() - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float to = bar.getPaddingLeft() + width * (n - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{android.view.MotionEvent.ACTION_DOWN, 0}, {android.view.MotionEvent.ACTION_MOVE, 1},
                {android.view.MotionEvent.ACTION_UP, 1}}) {
            android.view.MotionEvent m = android.view.MotionEvent.obtain(t, t, e[0], e[1] == 0 ? from : to, y, 0);
            bar.dispatchTouchEvent(m);
            m.recycle();
        }
    }

    /** The user taps the up arrow (navigation button) of the top activity's toolbar. */
    private void up() {
        List<View> bars = new ArrayList<>();
        for (View w : windows()) if (w == top().get().getWindow().getDecorView()) toolbars(w, bars);
        for (View v : bars) {
            androidx.appcompat.widget.Toolbar bar = (androidx.appcompat.widget.Toolbar) v;
            for (int i = 0; i < bar.getChildCount(); i++) {
                View c = bar.getChildAt(i);
                if (c instanceof android.widget.ImageButton && c.isShown() && bar.getNavigationIcon() != null
                        && ((android.widget.ImageButton) c).getDrawable() == bar.getNavigationIcon()) {
                    c.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no up arrow on screen");
    }

    private static void toolbars(View v, List<View> found) {
        if (!v.isShown()) return;
        if (v instanceof androidx.appcompat.widget.Toolbar) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) toolbars(((ViewGroup) v).getChildAt(i), found);
    }

    /** The camera's stand-in: the barcode view on screen reads a code whose text is TEXT. */
    private void qr(String text) throws ReflectiveOperationException {
        java.lang.reflect.Field callback = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((com.journeyapps.barcodescanner.BarcodeCallback) callback.get(find("zxing_barcode_surface"))).barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
                new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
    }

    /** Android asks the user in a dialog of its own; here the request is answered as allowed. */
    private void allow() throws ReflectiveOperationException {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(top().get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        java.lang.reflect.Field asking = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        asking.setAccessible(true);
        asking.setBoolean(top().get(), false); // as Android's own answer does, so the activity may ask again
        top().get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
    }

    /** Taps the N-th point (from 0) of the chart's first line where the chart draws it. */
    private void chart(View chart, int n) throws ReflectiveOperationException {
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        com.github.mikephil.charting.data.Entry e = ((com.github.mikephil.charting.charts.Chart<?>) chart).getData()
                .getDataSetByIndex(0).getEntryForIndex(n);
        java.lang.reflect.Method toPixel = com.github.mikephil.charting.charts.BarLineChartBase.class
                .getDeclaredMethod("toPixel", float.class, float.class);
        toPixel.setAccessible(true);
        float[] p = (float[]) toPixel.invoke(chart, e.getX(), e.getY());
        long t = android.os.SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    private void device(String[] w) throws ReflectiveOperationException {
        if (w.length == 1) {
            tester.putInReach();
            return;
        }
        for (java.lang.reflect.Method m : FakeTester.class.getMethods()) {
            if (m.getName().equals(w[1]) && m.getParameterCount() == 2) {
                // notifyStatus CODE [BYTE ...]; storeMeasurement MINUTES_AGO RLU
                String[] v = w[2].split("\\s+");
                if (m.getParameterTypes()[0] == java.util.Date.class) {
                    m.invoke(tester, new java.util.Date(System.currentTimeMillis() - 60000L * Integer.parseInt(v[0])),
                            Integer.decode(v[1]));
                } else {
                    byte[] data = new byte[v.length - 1];
                    for (int i = 1; i < v.length; i++) data[i - 1] = (byte) (int) Integer.decode(v[i]);
                    m.invoke(tester, Integer.decode(v[0]), data);
                }
                return;
            }
            if (!m.getName().equals(w[1]) || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            m.invoke(tester, t == int.class ? (Object) Integer.decode(w[2]) : t == boolean.class
                    ? (Object) Boolean.valueOf(w[2]) : t == float.class ? (Object) Float.valueOf(w[2]) : w[2]);
            return;
        }
        throw new IllegalArgumentException("no device setter " + w[1]);
    }

    private void shot(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        View root = windows().get(0).getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View w : windows()) {
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("  saved " + file);
    }

    /** What shows: the activity, its visible fragments, and the texts of every window. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = stack.isEmpty() ? null : top().get();
        s.append("  activity: ").append(a == null ? "-" : a.getClass().getName()).append('\n');
        if (a instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), names);
            s.append("  fragments: ").append(names).append('\n');
        }
        List<View> w = windows();
        for (int i = 0; i < w.size(); i++) {
            List<String> texts = new ArrayList<>();
            texts(w.get(i), texts);
            s.append(i == 0 ? "  screen: " : "  window " + i + ": ").append(texts).append('\n');
        }
        return s.toString();
    }

    private void report(String line) {
        out.println("> " + line);
        out.print(screen());
    }

    private static void fragments(List<Fragment> list, List<String> names) {
        for (Fragment f : list) {
            if (!f.isVisible()) continue;
            names.add(f.getClass().getSimpleName());
            fragments(f.getChildFragmentManager().getFragments(), names);
        }
    }

    private static void texts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) texts.add(t.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), texts);
        }
    }
}
