/*
 * Wraps the default shared preferences and picks the accessor by runtime type. Writes choose it
 * from the value, reads from the default. Booleans, Integers and Longs are stored natively;
 * anything else, including null and doubles, is stored as its String.valueOf text.
 */
package zoo.servicesvp.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences; values come back in the type of the default.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveToPrefs(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Example: a Double 9.99 is saved as the string 9.99 and a null value as the string
            // null, so reading either needs a String default.
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk asynchronously, but a read right after it already sees the new
        // value from memory.
        editor.apply();
    }

    public static Object getFromPrefs(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = prefs(context);
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        }
        // Any other default, including null, is read as a String. A non-String default such as a
        // Double fails this cast, and a key stored with another type makes getString throw
        // ClassCastException.
        return prefs.getString(key, (String) defaultValue);
    }

    public static boolean hasKey(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void removeFromPrefs(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
