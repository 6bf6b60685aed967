package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static methods for handling the Shared Preferences.
 */
final class PrefsManager {

	/**
	 * Reads a String value from the Shared Preferences.
	 * 
	 * @param context Context
	 * @param name Name of the preference
	 * @return Value of the preference, or null on error
	 */
	public static String readPrefs(Context context, String name) {

		SharedPreferences	prefs = null;
		String	value = null;
		
		try {
			// Every value lives in the single private file "nswPrefs".
			prefs = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			// An absent key yields "". Any exception, including one from a null context, yields
			// null, so callers must check both.
			value = prefs.getString(name, "");
		}
		catch (Exception e) {
			
			value = null;
		}

		// Return the value
		return value;
	}
	
	/**
	 * Writes a String value to the Shared Preferences.
	 * 
	 * @param context Context
	 * @param name Name of the preference
	 * @param value Value of the preference
	 */
	public static void writePrefs(Context context, String name, String value) {

		SharedPreferences prefs = null;
		SharedPreferences.Editor prefEditor = null;
		
		try {
			prefs = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			prefEditor = prefs.edit();
			prefEditor.putString(name, value);
			// commit writes synchronously. Errors are swallowed, so callers cannot tell whether
			// the value was stored.
			prefEditor.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Deletes a String value from the Shared Preferences.
	 * 
	 * @param context Context
	 * @param name Name of the preference
	 */
	public static void deletePrefs(Context context, String name) {

		SharedPreferences prefs = null;
		SharedPreferences.Editor prefEditor = null;
		
		try {
			prefs = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			prefEditor = prefs.edit();
			prefEditor.remove(name);
			prefEditor.commit();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Clears all values from the Shared Preferences.
	 * 
	 * @param context Context
	 * @param name Unused
	 */
	public static void destroyPrefs(Context context, String name) {

		SharedPreferences prefs = null;
		SharedPreferences.Editor prefEditor = null;

		try {
			prefs = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			prefEditor = prefs.edit();
			// The name argument is ignored; every key is removed, including "IRT_".
			prefEditor.clear();
			prefEditor.commit();
		}
		catch (Exception e) {
		}
	}
}
