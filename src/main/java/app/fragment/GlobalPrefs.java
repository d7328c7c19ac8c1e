/*
 * Stores string values under keys in the "global_store" preferences, opened lazily on first use; a
 * missing key reads as an empty string.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPrefs {

	public static SharedPreferences prefs;
	
	public static  String getString(Context context, String key) {
		if (prefs == null) {
			// Mode 0 is private; the instance opened with the first context is cached for all
			// later calls.
			prefs = context.getSharedPreferences("global_store", 0);
		}
		return prefs.getString(key, "");
	}
	
	public static void putString(Context context, String key, String value) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("global_store", 0);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so a following getString sees the value.
		editor.commit();
	}
}
