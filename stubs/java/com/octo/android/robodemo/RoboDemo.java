// Stand-in for com.octo.android.robodemo.RoboDemo of the RoboDemo overlay library (served by no registry):
// fills the Intent of a DemoActivity and keeps each demo's "never show again" choice in SharedPreferences.
package com.octo.android.robodemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class RoboDemo
{
	static final String EXTRA_DEMO_ID = "com.octo.android.robodemo.DEMO_ID";
	static final String EXTRA_POINTS = "com.octo.android.robodemo.POINTS";
	private static final String PREFS_NAME = "robodemo";

	private RoboDemo()
	{
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isNeverShowAgain(Context context, String demoId)
	{
		return prefs(context).getBoolean(demoId, false);
	}

	static void setNeverShowAgain(Context context, String demoId)
	{
		prefs(context).edit().putBoolean(demoId, true).apply();
	}

	public static void prepareDemoActivityIntent(Intent intent, String demoId, ArrayList<LabeledPoint> points)
	{
		intent.putExtra(EXTRA_DEMO_ID, demoId);
		intent.putParcelableArrayListExtra(EXTRA_POINTS, points);
	}
}
