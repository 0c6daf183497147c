package com.fenberen.utils;

import android.util.Log;

import com.fenberen.core.FenberenApplication;

/**
 * Leveled logging that writes only while {@link FenberenApplication#IS_LOGGING_ON} is set.
 * The level is an {@link android.util.Log} priority (Log.DEBUG = 3 ... Log.ERROR = 6).
 */
public class Logging {

	public interface MessageLogger {
		public void logMessage(String message, int level);
	}

	public static void logInfoIfEnabled(String tag, String message, int level) {
		// String.valueOf turns a null message into the text "null", so Log.println is never handed
		// null.
		if (FenberenApplication.IS_LOGGING_ON) Log.println(level, tag, String.valueOf(message));
	}
}
