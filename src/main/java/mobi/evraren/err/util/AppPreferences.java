/*
 * Static helpers over one private SharedPreferences file named "sprefs". Each setter opens an
 * editor and commits with apply, which writes in the background. Each getter reads with a fixed
 * default. On top of the generic typed accessors, it stores the last main fragment, a Wi-Fi-only
 * flag, and the last player track as Gson JSON.
 */
package mobi.evraren.err.util;

import app.log.Logger;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import mobi.evraren.err.fragment.PlayerFragment;

public class AppPreferences {

    private static final String KEY_LAST_MAIN_FRAGMENT = "KEY_LAST_MAIN_FRAGMENT";
    private static final String KEY_LAST_PLAYER_TRACK = "KEY_LAST_PLAYER_TRACK";

    /**
     * The key is prefixed with the class name, so it cannot collide with the short literal keys
     * above.
     */
    public static final String OVER_WIFI_ONLY_KEY = AppPreferences.class.getName() + ".KEY_OVER_WIFI_ONLY";

    public static String getLastMainFragment(final Context context) {
        return prefs(context).getString(KEY_LAST_MAIN_FRAGMENT, null);
    }

    public static void setLastMainFragment(final Context context, final String intentExtra) {
        final Editor editor = prefs(context).edit();
        editor.putString(KEY_LAST_MAIN_FRAGMENT, intentExtra);
        editor.apply();
    }

    public static void putInt(final Context context, final String key, final int value) {
        final Editor editor = prefs(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(final Context context, final String key, final long value) {
        final Editor editor = prefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(final Context context, final String key, final String value) {
        final Editor editor = prefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(final Context context, final String key, final boolean value) {
        final Editor editor = prefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A null track is ignored, so the previously stored track stays rather than being cleared.
     */
    public static void setLastPlayerTrack(Context context, PlayerFragment.Track lastPlayerTrack) {
        if (lastPlayerTrack == null) {
            return;
        }

        final Gson gson = new Gson();
        String json = gson.toJson(lastPlayerTrack, PlayerFragment.Track.class);

        final Editor editor = prefs(context).edit();
        editor.putString(KEY_LAST_PLAYER_TRACK, json);
        editor.apply();
    }

    public static void setOverWifiOnly(final Context context, final boolean value) {
        final Editor editor = prefs(context).edit();
        editor.putBoolean(OVER_WIFI_ONLY_KEY, value);
        editor.apply();
    }

    /**
     * A missing key yields "", unlike getLastMainFragment, which yields null.
     */
    public static String getString(final Context context, final String key) {
        return prefs(context).getString(key, "");
    }

    public static PlayerFragment.Track getLastPlayerTrack(Context context) {
        String json = prefs(context).getString(KEY_LAST_PLAYER_TRACK, null);

        // A missing or empty value returns null. Malformed JSON is logged and also returns null,
        // so callers only need to handle null.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            try {
                return gson.fromJson(json, PlayerFragment.Track.class);
            } catch (JsonSyntaxException ex) {
                Logger.log("getLastPlayerTrack(): JsonSyntaxException occurred, " + ex.getMessage());
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Missing keys read as 0 here and in getLong, and as false in getBoolean, so callers cannot
     * tell absent from a stored zero or false.
     */
    public static int getInt(final Context context, final String key) {
        return prefs(context).getInt(key, 0);
    }

    public static boolean isOverWifiOnly(final Context context) {
        return prefs(context).getBoolean(OVER_WIFI_ONLY_KEY, false);
    }

    public static long getLong(final Context context, final String key) {
        return prefs(context).getLong(key, 0);
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("sprefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(final Context context, final String key) {
        return prefs(context).getBoolean(key, false);
    }
}
