/*
 * Wraps one app-private SharedPreferences file named "prefs_store" with overloaded put, get and
 * remove methods. Each write opens its own editor and finishes with apply.
 */
package tv.shou.rec.utils.kv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get, put and remove over the app's own SharedPreferences file.
 */
public class PrefsStore {

    private final SharedPreferences preferences;

    public PrefsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("prefs_store", Context.MODE_PRIVATE);
    }

    public void put(String key, int value) {
        // apply writes to disk in the background, but a get made right after already sees the new
        // value in memory.
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int get(String key, int defValue) {
        // Returns defValue when the key is absent. A value stored under the same key with another
        // type makes getInt throw ClassCastException.
        return preferences.getInt(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
