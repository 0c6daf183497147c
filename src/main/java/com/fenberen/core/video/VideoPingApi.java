/*
 * Sends one playback ping to the web services as an AsyncTask, and setPingType must be called
 * before execute because the ping type starts at an invalid value. doInBackground reads the first
 * HashMap argument by fixed keys ("context", "token", "concert_id", "track", "time_played",
 * "current_position") and passes them to sendPing. sendPing appends an event suffix to the base
 * URI, builds a comma-separated key:value argument string, fetches the reply through JSONHandlers,
 * and returns the reply's "success" entry. onPostExecute then logs that result on the main thread.
 */
package com.fenberen.core.video;

import android.content.Context;
import android.os.AsyncTask;

import com.syrelia.json.GeneralObjectDeserializer;
import com.syrelia.json.JSONHandlers;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * Sends video pings to the web services
 */
public class VideoPingApi extends AsyncTask<HashMap<String, Object>, Void, Boolean>
{
	private static final String TAG = "VideoPingApi";
	public static final String FENBEREN_VOD_PING_URL = "video/ping";
	
	//--Instance Variables
	//----------------------------------------------------------
	public static final String PAUSE_EVENT = "/pause";
	public static final String END_EVENT = "/end";
	
	/**
	 * The ping type picks the URL in sendPing: with base "b", 0 posts to "b", 1 to "b/pause" and 2
	 * to "b/end".
	 */
	public static final int PING_TYPE_GENERIC = 0, PING_TYPE_PAUSE = 1, PING_TYPE_END = 2;
	//----------------------------------------------------------
	
	private String qPingBaseUri;
	private int qPingType;
		
	public VideoPingApi(String streamingBaseUrl)
	{
		// 100 matches none of the PING_TYPE constants, so without setPingType doInBackground logs
		// and returns false with no network call.
		qPingType = 100; //default magic number for invalid ping type
		qPingBaseUri = FENBEREN_VOD_PING_URL;
		
		// sendPing builds every ping URL from this streaming base URL.
		qPingBaseUri = streamingBaseUrl;
	}

	/*
	 * Executes on a background thread.
	 * It takes a hash map indexed with strings holding the contextual information needed to send the Ping.
	 */
	@Override
	@SafeVarargs
	protected final Boolean doInBackground(HashMap<String, Object>... arguments)
	{
		
		boolean pingValue = false;
		// Only the first map is read, and a call with no maps throws here, outside the try below.
		HashMap<String, Object> pingArgs = arguments[0];			
		if(qPingType == PING_TYPE_GENERIC || qPingType == PING_TYPE_PAUSE || qPingType == PING_TYPE_END)
		{
			try
			{
				// The Integer casts are unboxed to int, so a missing "time_played" or
				// "current_position" key throws, and the catch leaves the result false.
				pingValue = sendPing
				(
						(Context) pingArgs.get("context"),
						(String) pingArgs.get("token"),
						(String) pingArgs.get("concert_id"),
						(String) pingArgs.get("track"),
						(Integer) pingArgs.get("time_played"),
						(Integer) pingArgs.get("current_position"),
						qPingType
				);
			}
			catch (Exception e) 
			{
			e.printStackTrace();
			}
		}
		else
		{
				Logging.logInfoIfEnabled(TAG, "Ping Type not specified! Ping not sent!", 3);
		}
		return pingValue;
	}
	
	/*
	 * Called back on the main thread; logs the result of the Ping
	 */
	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// result is never null, because doInBackground returns a boxed primitive.
		Logging.logInfoIfEnabled(TAG, "Ping result :: " + Boolean.toString(result), 3);
	}
		

	
	/*
	 * sendPing()
	 * This is your basic ping that is encapsulated in the AsyncTask in doInBackground()
	 */
	public boolean sendPing(Context context, String token, String concertID, String track, int timePlayed, int currentPosition, int pingType)
	{
		Logging.logInfoIfEnabled(TAG, "sendPing() has started....", 3);
		boolean bResult = false;
		String url = "";
		
		switch(pingType)
		{
			case PING_TYPE_GENERIC: url = qPingBaseUri; break;
			case PING_TYPE_PAUSE: url = qPingBaseUri + PAUSE_EVENT; break;
			case PING_TYPE_END: url = qPingBaseUri + END_EVENT; break;
			default:
				Logging.logInfoIfEnabled(TAG, "Ping Type not specified....exiting ping request.", 3);
				return false;
		}
		
	
		Logging.logInfoIfEnabled(TAG, "url :: " + url, 3);
		Logging.logInfoIfEnabled(TAG, "token :: <hidden>", 3);
		Logging.logInfoIfEnabled(TAG, "concert_id :: " + concertID, 3);
		Logging.logInfoIfEnabled(TAG, "parsedConcertTrack :: " + track, 3);
		Logging.logInfoIfEnabled(TAG, "timePlayed :: " + Integer.toString(timePlayed), 3);
		Logging.logInfoIfEnabled(TAG, "currentPosition :: " + Integer.toString(currentPosition), 3);
		
		// Example: token "t", concert "c", track "3", 40 played, position 12 gives
		// "token:t,concert_id:c,track:3,time_played:40,current_position:12".
		String jsonUp
		 = "token:" + token
		 + ",concert_id:" + concertID
		 + ",track:" + track
		 + ",time_played:" + Integer.toString(timePlayed)
		 + ",current_position:" + Integer.toString(currentPosition);
	
		// the token is left out of the log
		Logging.logInfoIfEnabled(TAG, "jsonUp : token:<hidden>" + jsonUp.substring(("token:" + token).length()), 3);
	
		try
		{
			
			// This call blocks, so it is off the main thread only when reached through
			// doInBackground.
			String sRet = JSONHandlers.getJSONData(context, url, JSONHandlers.wrapJSONArgs(jsonUp), R.string.web_services, R.string.secure_web_services, FenberenApplication.getFenberenPackageUserAgent());
	
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hshJSON =  (HashMap<String, Object>)  GeneralObjectDeserializer.fromJson(sRet);
	
			Logging.logInfoIfEnabled(TAG, "HashMap Ping value :: " + hshJSON.toString(), 3);
	
			// A reply without "success" gives null, which throws on unboxing into the boolean and
			// is reported as false by the catch.
			bResult = (Boolean) hshJSON.get("success");
		}
		catch(Exception e)
		{
			Logging.logInfoIfEnabled(TAG, "Video Ping Failed!", 6);
			e.printStackTrace();
			bResult = false;
		}
	
		return bResult;
	}
	
	//Member Access
	//----------------------------------------------------------
	public void setPingType(int pingType) {qPingType = pingType;}
	//----------------------------------------------------------
}
