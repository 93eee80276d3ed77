/*
 * Static helpers shared across the app: unit and number formatting, device identification,
 * keyboard and network access, app version lookup, code checks, tagged debug logging and CSV field
 * escaping. The device id is process-wide static state. getDeviceId returns null until
 * loadDeviceId or generateUuid has run, and other classes read it when they name photo files.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

public class AppUtils {
    //KIND
    public static int KIND_NONE = 0;
    public static int KIND_MEASUREMENT_POINT = 1;
    public static final int KIND_NOTICE = 2;
    public static int KIND_OTHER = 3;
    /**
     * The codes accepted by isValidCode. Their order doesn't matter, because the scan looks at
     * every entry.
     */
    private static final int[] validCodes = {11, 12, 13, 14, 15, 21, 22, 23, 24, 25, 31, 32, 33, 34, 35, 36, 37, 38, 41, 42, 43, 44, 45, 46};

    /**
     * Holds the telephony id or a random UUID string once loadDeviceId or generateUuid has run.
     */
    private static String deviceId;

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel. At density 2.625,
     * 10 dp gives 26.25 + 0.5 = 26.75, which truncates to 26.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static Integer boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * The fraction is dropped only for whole numbers: 2.0f gives "2" and 2.5f gives "2.5".
     */
    public static String formatFloat(float value) {
        String str = "";
        if (value % 1 != 0) {
            str = String.valueOf(value);
        }else str = String.valueOf((int)value);
        return str;
    }

    /**
     * Bits 8–15 are the major number, bits 4–7 the minor and bits 0–3 the revision. For example,
     * 0x123 (291) gives "1.2.3". Any higher bits are ignored.
     */
    public static String formatVersion(int version) {
        int major = (version >> 8) & 0xFF;
        int minor = (version & 0xF0) >> 4;
        int revision = version & 0xF;

        return major + "." + minor + "." + revision;
    }

    /**
     * Generates UUID-based device identifier.
     */
    public static void generateUuid() {
        deviceId = UUID.randomUUID().toString();
    }

    /**
     * Load deviceId and store into deviceId.If the deviceId doesn't exists,generate a UUID.
     */
    @SuppressLint("MissingPermission")
    public static void loadDeviceId(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the IMEI may be unavailable, so fall back to a UUID.
            try {
                deviceId = tm.getImei();
            } catch (SecurityException e) {
                // A SecurityException, for example when the phone-state permission is missing, is
                // treated like a null IMEI, so the UUID fallback below runs.
                deviceId = null;
            }
            if (deviceId == null) {
                AppUtils.generateUuid();
            }
        } else {
            deviceId = tm.getDeviceId();
            if (deviceId == null) {
                //generate UUID because deviceId get fail
                AppUtils.generateUuid();
            }
        }
    }

    /**
     * Any failure, such as a null view, is swallowed. Callers can therefore call this without
     * checking whether the keyboard is shown.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Logs a message (not error) with its tag.
     */
    public static void logDebug(String message) {
        Log.d(getCallerTag(), message);
    }

    /**
     * Returns true if the device connected to network.
     * Otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null ? info.isConnected() : false;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Return version name of the app in the device.
     * Or empty if not found
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getFileExtension(String extension) {
        if (extension == null) {
            return null;
        }

        // Returns the text after the last dot: "a.tar.gz" gives "gz" and "photo." gives an empty
        // string. A name with no dot gives null.
        int index = extension.lastIndexOf(".");
        return index != -1 ? extension.substring(index + 1) : null;
    }

    public static boolean isValidCode(int code) {
        boolean res = false;

        for (int validCode : validCodes) {
            if (code == validCode) res = true;
        }

        return res;
    }

    private static String getCallerTag() {
        // Index 4 depends on a fixed call depth. It picks logDebug's caller only when this method
        // is reached directly through logDebug, and adding another wrapper would shift the frame.
        // The tag reads Class.method.line, for example "MainActivity.onCreate.42".
        StackTraceElement trace = Thread.currentThread().getStackTrace()[4];
        String caller = trace.getClassName();
        return caller.substring(caller.lastIndexOf(".") + 1) + "." + trace.getMethodName() + "." + trace.getLineNumber();
    }

    public static String escapeCsv(String src) {
        String dst;
        // Quotes are doubled first, so a"b becomes "a""b" once wrapped. CRLF is collapsed before
        // lone CR, so a CRLF yields one LF rather than two. src must not be null.
        dst = src.replaceAll("\"", "\"\"");
        dst = dst.replaceAll("\r\n", "\n");
        dst = dst.replaceAll("\r", "\n");
        // Only fields that contain a comma, a quote or a line break are wrapped in quotes; other
        // text is returned unchanged.
        if (dst.contains(",") || dst.contains("\"") || dst.contains("\n")) {
            return "\"" + dst + "\"";
        }
        return dst;
    }
}
