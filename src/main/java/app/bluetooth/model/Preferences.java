/*
 * Keeps the Bluetooth settings as typed key-value pairs in one private preferences file, read and
 * written straight through the wrapped SharedPreferences.
 */
package app.bluetooth.model;

import android.content.Context;
import android.content.SharedPreferences;

/** The Bluetooth settings (registered stick, auto-connect) in their own private preferences file. */
public class Preferences {
    private static final String FILE = "ble_preferences";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        Context app = context.getApplicationContext();
        // The application context is preferred so the instance does not keep an activity alive; a
        // context without one falls back to itself.
        prefs = (app != null ? app : context).getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates memory at once and writes the file later, so an immediate read already
        // sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
