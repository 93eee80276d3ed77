package jp.co.velrilor.biochemifa.lumitester.sql;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's settings kept in SharedPreferences: the logged-in user, the mail address to user_seq
 * accounts, the measurer name per user, the saved devices and a few flags.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "LumitesterPrefs";

    private static final String KEY_LOGIN_USER_SEQ = "login_user_seq";
    private static final String KEY_ACCOUNT = "account_";
    private static final String KEY_MEASURER = "measurer_";
    private static final String KEY_MEASUREMENT_GUID = "measurement_guid_";
    private static final String KEY_SHOW_LANDING = "show_landing";
    private static final String KEY_CONNECTED_DEVICES = "connected_devices";
    private static final String KEY_SELECTED_SET = "selected_set";
    private static final String KEY_MIGRATED = "migrated";

    private static AppPrefs instance;

    public AppPrefs() {
    }

    /**
     * The instance holds no state; every method reads the preferences file through the context it
     * is given.
     */
    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveLoginUserSeq(int userSeq, Context context) {
        prefs(context).edit().putInt(KEY_LOGIN_USER_SEQ, userSeq).apply();
    }

    /**
     * Returns 0 when no user is logged in.
     */
    public int getLoginUserSeq(Context context) {
        return prefs(context).getInt(KEY_LOGIN_USER_SEQ, 0);
    }

    public boolean clearLoginUserSeq(Context context) {
        // Unlike the apply-based saves, commit writes synchronously and returns false if the write
        // failed.
        return prefs(context).edit().remove(KEY_LOGIN_USER_SEQ).commit();
    }

    public void saveUserAccount(int userSeq, String mailAddress, Context context) {
        // The mail address is part of the key, so each address maps to one user_seq and saving
        // again overwrites it.
        prefs(context).edit().putInt(KEY_ACCOUNT + mailAddress, userSeq).apply();
    }

    public boolean hasUserAccount(String mailAddress, Context context) {
        return prefs(context).contains(KEY_ACCOUNT + mailAddress);
    }

    /**
     * Returns 0 when no account is stored for the mail address.
     */
    public int findUserSeq(String mailAddress, Context context) {
        return prefs(context).getInt(KEY_ACCOUNT + mailAddress, 0);
    }

    public boolean removeUserAccount(String mailAddress, Context context) {
        return prefs(context).edit().remove(KEY_ACCOUNT + mailAddress).commit();
    }

    public void saveMeasurer(int userSeq, String measurerName, Context context) {
        // There is one measurer name per user_seq; saving again replaces it.
        prefs(context).edit().putString(KEY_MEASURER + userSeq, measurerName).apply();
    }

    /**
     * Returns "" when no measurer is stored for the user.
     */
    public String getMeasurer(int userSeq, Context context) {
        return prefs(context).getString(KEY_MEASURER + userSeq, "");
    }

    public boolean removeMeasurer(int userSeq, Context context) {
        return prefs(context).edit().remove(KEY_MEASURER + userSeq).commit();
    }

    /**
     * Stores the measurement guide's "do not show again" check for the user.
     */
    public void saveMeasurementGuid(int userSeq, boolean skipGuide, Context context) {
        prefs(context).edit().putBoolean(KEY_MEASUREMENT_GUID + userSeq, skipGuide).apply();
    }

    /**
     * True when the user chose to measure without the guide.
     */
    public boolean isMeasurementOn(int userSeq, Context context) {
        return prefs(context).getBoolean(KEY_MEASUREMENT_GUID + userSeq, false);
    }

    /**
     * Records that the landing pages have been shown.
     */
    public void setShowLanding(Context context) {
        prefs(context).edit().putBoolean(KEY_SHOW_LANDING, true).apply();
    }

    /**
     * Saves the device names, each once (the connect screens append a reconnected device again).
     */
    public void saveConnectedDevices(ArrayList<String> devices, Context context) {
        // The LinkedHashSet drops repeats but keeps first-seen order, so [A, B, A] is stored as
        // ["A","B"].
        prefs(context).edit().putString(KEY_CONNECTED_DEVICES, new JSONArray(new java.util.LinkedHashSet<>(devices)).toString()).apply();
    }

    /**
     * Returns the saved device names in the order they were saved; empty when none are saved.
     */
    public ArrayList<String> getConnectedDevices(Context context) {
        ArrayList<String> devices = new ArrayList<String>();
        try {
            // A missing key reads as an empty array. Text that is not a JSON array of strings
            // gives only the entries read before the failure, possibly none.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_CONNECTED_DEVICES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                devices.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devices;
    }

    public void clearSelectedSet(Context context) {
        prefs(context).edit().remove(KEY_SELECTED_SET).apply();
    }

    public boolean isMigrated(Context context) {
        // Stays false until setMigrated has run once; nothing in this class sets it back.
        return prefs(context).getBoolean(KEY_MIGRATED, false);
    }

    public void setMigrated(Context context) {
        prefs(context).edit().putBoolean(KEY_MIGRATED, true).apply();
    }
}
