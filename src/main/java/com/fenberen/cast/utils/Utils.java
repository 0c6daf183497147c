/*
 * Static helpers for the cast layer. formatMillis turns a millisecond count into clock text, three
 * methods read and write the app's default shared preferences, and handleException picks a string
 * resource by exception type, logs the exception and shows that string through showToast.
 */
package com.fenberen.cast.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.Locale;

/**
 * Static helpers of the cast layer: time text, the app's default shared preferences and toasts.
 */
public class Utils
{
	private static final String TAG = "CastUtils";


	/**
	 * Milliseconds as "h:mm:ss", or "mm:ss" under an hour.
	 */
	public static String formatMillis(int millis)
	{
		// Integer division drops the part below a second; e.g. 3,725,000 ms gives 3725 s, so 1
		// hour, 2 minutes, 5 seconds and "1:02:05", while 65,000 ms gives "01:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;

		if (hours > 0)
		{
			// Locale.US keeps the digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}


	public static String getStringFromPreference(Context context, String key)
	{
		// Null when the key was never saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}


	public static void saveStringToPreference(Context context, String key, String value)
	{
		// apply() updates the in-memory values at once and writes to disk in the background.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}


	public static void saveFloatToPreference(Context context, String key, float value)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
	}


	/**
	 * Tells the user, by a toast, which kind of cast failure happened.
	 */
	public static void handleException(Context context, Exception e)
	{
		int resourceId;
		// Any other exception, CastException included, falls to the generic failure message.
		if (e instanceof TransientNetworkDisconnectionException)
		{
			resourceId = R.string.failed_no_connection_trans;
		} else if (e instanceof NoConnectionException)
		{
			resourceId = R.string.failed_no_connection;
		} else
		{
			resourceId = R.string.failed_perform_action;
		}
		Logging.logInfoIfEnabled(TAG, "handleException :: " + e, Log.WARN);
		showToast(context, resourceId);
	}


	public static void showToast(Context context, int resourceId)
	{
		Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_SHORT).show();
	}


	public static void showToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
