package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * The app's settings and session state, kept in one SharedPreferences file. Creating an instance
 * binds the static accessors to the app's store; every caller does that before the first read.
 */
public final class PreferenceStore {
    private static SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("delivery_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public static String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's versionName, or "" when the package cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    /** Android's id for this app and user; the installation id where the device gives none. */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.isEmpty() ? getInstallationId(context) : androidId;
    }

    /** A random id made on first use and kept for the life of the install. */
    public static synchronized String getInstallationId(Context context) {
        new PreferenceStore(context);
        String id = getString("installation_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("installation_id", id).commit();
        }
        return id;
    }
}
