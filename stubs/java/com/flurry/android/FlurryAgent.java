// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK; the served 12.1.0 lacks the members
// called here): analytics is a service that is not rebuilt, so every call does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
	}

	public static void onEndSession(Context context)
	{
	}

	public static void onPageView()
	{
	}

	public static void onEvent(String eventId, Map<String, String> parameters)
	{
	}

	public static class Builder
	{
		public Builder withLogEnabled(boolean logEnabled)
		{
			return this;
		}

		public void build(Context context, String apiKey)
		{
		}
	}
}
