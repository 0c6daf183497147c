/*
 * Posts a playback ping every 30 seconds from its own Timer once startPingTimer is called. The
 * constructor stores the context, token, concert ID, play URL and starting counters. The setters
 * update the time played, position and ping type that the next run reads. Each run takes the track
 * from the play URL's last path segment, builds a comma-separated argument string, sends it
 * through JSONHandlers and ignores any exception.
 */
package com.fenberen.core.video;

import android.content.Context;

import com.syrelia.json.GeneralObjectDeserializer;
import com.syrelia.json.JSONHandlers;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends periodic video pings to the web services
 */
public class VideoPingTimer extends TimerTask
{
	private final static String TAG = "VideoPingTimer";
	//--Instance Variables
	//----------------------
	public static final int GENERIC_PING = 0, PAUSE_EVENT_PING = 1, END_EVENT_PING = 2;
	
	private Context context;
	private String fenberenAccessToken, concertID, playUrl;
	private int timePlayed, currentPosition;
	/**
	 * The same 30000 ms value is both the initial delay and the period, so the first ping comes 30
	 * seconds after startPingTimer.
	 */
	private static final long PING_DELAY = 30000;
	private static final String PING_URL = "video/ping", PAUSE_EVENT = "/pause", END_EVENT = "/end";
	/**
	 * Until setPingType is called, the switch in run falls to its default branch and logs.
	 */
	private int pingType = 100; /*invalid until setPingType is called*/
	private Timer pingTimer;
	//----------------------

	public VideoPingTimer(Context mContext, String mFenberenAccessToken, String mConcertID, String mPlayUrl, int mTimePlayed, int mCurrentPosition)
	{
		context = mContext;
		fenberenAccessToken = mFenberenAccessToken;
		concertID = mConcertID;
		playUrl = mPlayUrl;
		timePlayed = mTimePlayed;
		currentPosition = mCurrentPosition;
		
		// instance the timer
		pingTimer = new Timer();
	}

	@Override
	public void run()
	{
		String parsedConcertTrack = playUrl.substring(playUrl.lastIndexOf("/") + 1);
		String url = "";
		
		switch(pingType)
		{
			case GENERIC_PING: url = PING_URL; break;
			case PAUSE_EVENT_PING: url = PING_URL + PAUSE_EVENT; break;
			case END_EVENT_PING: url = PING_URL + END_EVENT; break;
			default:
				Logging.logInfoIfEnabled(TAG, "Ping Type not specificed....exiting ping request.", 3);
		}
		
		
		Logging.logInfoIfEnabled(TAG, "url :: " + url, 3);
		Logging.logInfoIfEnabled(TAG, "token :: <hidden>", 3);
		Logging.logInfoIfEnabled(TAG, "concertId :: " + concertID, 3);
		Logging.logInfoIfEnabled(TAG, "parsedConcertTrack :: " + parsedConcertTrack, 3);
		Logging.logInfoIfEnabled(TAG, "timePlayed :: " + Integer.toString(timePlayed), 3);
		Logging.logInfoIfEnabled(TAG, "currentPosition :: " + Integer.toString(currentPosition), 3);

		String jsonUp
		 = fenberenAccessToken
		 + ",concert_id:" + concertID
		 + ",track:" + parsedConcertTrack
		 + ",time_played:" + Integer.toString(timePlayed)
		 + ",current_position:" + Integer.toString(currentPosition);

		try
		{
			String sRet = JSONHandlers.getJSONData(context, PING_URL, JSONHandlers.wrapJSONArgs(jsonUp), R.string.web_services, R.string.secure_web_services, FenberenApplication.getFenberenPackageUserAgent(context));
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hshJSON = (HashMap<String, Object>) GeneralObjectDeserializer.fromJson(sRet);

			// A reply without "success" makes get return null, and the toString call then throws
			// into the catch below.
			Logging.logInfoIfEnabled(TAG, "Hashmap Ping value :: " + hshJSON.get("success").toString(), 3);
		}
		catch(Exception e)
		{
			// a failed ping is ignored
		}
		
	}
	
	//Member Accessors
	//----------------------
	public void setCumulativeTimePlayed(int mTimePlayed){timePlayed = mTimePlayed;}
	public void setCurrentPosition(int mCurrentPosition){currentPosition = mCurrentPosition;}
	public void setPingType(int mPingType)
	{
		Logging.logInfoIfEnabled(TAG, "Ping Type Set to :: " + Integer.toString(mPingType), 3);
		pingType = mPingType;
	}
	//----------------------
	
	public void startPingTimer()
	{
		Logging.logInfoIfEnabled(TAG, "Video Ping Schedule Start Called", 3);
		// A TimerTask can be scheduled only once, so a second startPingTimer on the same instance
		// throws IllegalStateException.
		pingTimer.schedule(this, PING_DELAY, PING_DELAY);
	}
}
