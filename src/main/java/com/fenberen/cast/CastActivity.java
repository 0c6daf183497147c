/*
 * Adds Chromecast handling on top of a navigation-drawer activity. In onCreate it takes the shared
 * CastHelper from the application and builds one cast consumer whose callbacks switch the video
 * codecs between local and Chromecast playback, refresh the cached remote MediaInfo and schedule a
 * notification check. It then asks the helper to reconnect and, if the Intent carries the cast
 * media extra, opens the video session that extra names. onResume and onPause register and
 * unregister that consumer and move the helper's UI counter as a pair, unless
 * mOverrideRemoveCastConsumer skips one pause/resume cycle, as showFtu arranges before it starts
 * the demo activity. While connected, the volume keys are redirected to the cast device.
 */
package com.fenberen.cast;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.view.MenuItemCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.octo.android.robodemo.LabeledPoint;
import com.octo.android.robodemo.RoboDemo;
import com.fenberen.cast.callbacks.IVideoCastConsumer;
import com.fenberen.cast.callbacks.VideoCastConsumerImpl;
import com.fenberen.cast.exceptions.CastException;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.cast.utils.Utils;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.R;
import com.fenberen.core.RoboActivity;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragmentCast;
import com.fenberen.utils.Logging;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CastActivity extends NavDrawerActivity {

	/**
	 * Also serves as the RoboDemo key for the demo intent and its never-show-again flag.
	 */
	public static final String TAG = "CastActivity";
	
	/**
	 * Reassigned in onResume from CastHelper.getInstance(), so it can differ from the instance
	 * fetched in onCreate.
	 */
	public CastHelper mCastHelper;
	
	/**
	 * Built once in onCreate; the same instance must be handed to both addVideoCastConsumer and
	 * removeVideoCastConsumer so the helper can unregister it.
	 */
	private IVideoCastConsumer mCastConsumer;

	/**
	 * Assigned only in onCreateOptionsMenu; the delayed FTU runnables dereference it, so they rely
	 * on the menu existing by the time they run.
	 */
	private MenuItem mediaRouteMenuItem;

	/**
	 * Refreshed in onRemoteMediaPlayerMetadataUpdated and keeps its previous value (possibly null)
	 * when that fetch throws; exposed through getCastActivityMediaInfo.
	 */
	protected MediaInfo mRemoteMediaInformation;
	
	/**
	 * When true, the next onPause and onResume skip the consumer and UI-counter bookkeeping;
	 * onResume clears it every time, so it covers a single cycle.
	 */
	private boolean mOverrideRemoveCastConsumer = false;
	
	/**
	 * Passed via Intent to indicate that Chromecast should go to a session (i.e. VideoPlayingFragment).
	 * 
	 * The extra is a Bundle that contains the "custom-data" of the MediaInfo.
	 */
	public static final String CAST_INTENT_MEDIAINFO_EXTRA = "castMedia";
	
	/** Int request code for any function that needs access to CastActivity's logic */
	public static final int REQUEST_CODE_CAST_CONTENT_INTENT = -20;
	
	/** For codec use (required for Chromecast) within the MediaInfo		 */
	public static final String CAST_VIDEO_MEDIA_TYPE_HLS = "application/vnd.apple.mpegurl";
	/** For codec use (required for Chromecast) within the MediaInfo		 */
	public static final String CAST_VIDEO_MEDIA_TYPE_MP4 = "video/mp4";
	
	/**
	 * Tell the {@link CastHelper} whether or not the cast notification should be displayed.
	 * It is shown when remote media is loaded and differs from the session of the current fragment.
	 * @param currentFenberenFragment the fragment currently displayed.
	 */
	public static void toggleCastNotification(FenberenFragmentConverter currentFenberenFragment) {
		
		// Starts false so every failure path below ends with the notification hidden.
		boolean shouldToggleCastNotification = false;
		CastHelper castHelper = FenberenApplication.getCastHelper();
		
		try {

			// Both a connection and loaded remote media are required; otherwise the else branch
			// hides the notification.
			if(castHelper != null && castHelper.isConnected() && castHelper.isRemoteMediaLoaded()) {
				
				Logging.logInfoIfEnabled(TAG, "toggleCastNotification :: "
						+ "Chromecast connected...see if we need to toggle...", 3);
				
				// A video session is loaded...
				// Now figure out if this is the same video session playing....if not, then show the notification!
				if (currentFenberenFragment instanceof VideoPlayingFragmentCast) {
					
					String currentFragmentSessionId = ((VideoPlayingFragmentCast) currentFenberenFragment).getVideoSessionId();
					
					try {
						
						// Shows the notification only when the remote session id differs from the
						// fragment's: fragment "a" with remote "b" gives true, "a" with "a" gives
						// false. A missing custom-data object or key ends in JSONException or
						// NullPointerException, and both hide it, as does a null fragment session
						// id.
						shouldToggleCastNotification = !currentFragmentSessionId.equals(
								castHelper.getRemoteMediaInformation().getCustomData().getJSONObject(
										"fenberen_cast_session_data").getString("currentFenberenVideoSessionId"));
					}
					catch (TransientNetworkDisconnectionException e) {
						e.printStackTrace();
						shouldToggleCastNotification = false;
					}
					catch (NoConnectionException e) {
						e.printStackTrace();
						shouldToggleCastNotification = false;
					}
					catch (JSONException e) {
						e.printStackTrace();
						shouldToggleCastNotification = false;
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						shouldToggleCastNotification = false;
					}
					
				}
				else {
					// Any other fragment is not playing the remote session, so loaded remote media
					// always shows the notification.
					shouldToggleCastNotification = true;
				}
				
				
			}
			else {
				shouldToggleCastNotification = false;
			}
			
		}
		catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
			shouldToggleCastNotification = false;
		}
		catch (NoConnectionException e) {
			e.printStackTrace();
			shouldToggleCastNotification = false;
		}
			
		// Now that we know whether or not we WANT to show notification / hide, let's actually toggle.
		if(castHelper != null) {					
			castHelper.toggleCastNotificationVisibility(shouldToggleCastNotification);
		}
		else {
			Logging.logInfoIfEnabled(TAG, "toggleCastNotification :: "
					+ "Could not toggle notification visibility....castHelper is null.", 6);
		}
			
	}
	
	/**
	 * Show Cast notification, if connected; otherwise, hide.
	 */
	public static void showCastNotificationIfConnected(FenberenActivity parentActivity, FenberenFragmentConverter currentFenberenFragment) {
		
		// Unlike toggleCastNotification, this ignores currentFenberenFragment and shows the
		// notification whenever remote media is loaded; activities that are not CastActivity are
		// left alone.
		if(parentActivity instanceof CastActivity) {
				
			boolean shouldShowCastNotification = false;
			CastHelper castHelper = FenberenApplication.getCastHelper();			
			
			if(castHelper != null) {
				try {
					if (castHelper.isConnected() && castHelper.isRemoteMediaLoaded()) {
						// Remote media loaded....show the cast notification.
						shouldShowCastNotification = true;
					}
				}
				catch (TransientNetworkDisconnectionException e) {
					e.printStackTrace();
				}
				catch (NoConnectionException e) {
					e.printStackTrace();
				}
			}
			
			// Now that we know whether or not to show notification....toggle
			if(castHelper != null) {					
				castHelper.toggleCastNotificationVisibility(shouldShowCastNotification);
			}
			else {
				Logging.logInfoIfEnabled(TAG, "Could not toggle notification visibility....castHelper is null.", 6);
			}
			
			
		}
		
	}
	
	/**
	 * Posts toggleCastNotification on the activity's handler after postDelayMillis; onDestroy
	 * clears that handler, so a check still queued at destruction never runs. Non-CastActivity
	 * activities are ignored.
	 */
	public static void runCastNotificationCheck(final FenberenActivity activity, final FenberenFragmentConverter mCurrentDynamicFenberenFragment, int postDelayMillis) {
		
		if(activity instanceof CastActivity) {
			
			activity.getFenberenActivityHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CastActivity.toggleCastNotification(mCurrentDynamicFenberenFragment);
				}
			}, postDelayMillis);
			
		}
		
	}
	
	/**
	 * Override Cast consumer removal
	 * @param overrideRemoveCastConsumer TRUE keeps the cast consumer registered on the next pause / resume.
	 */
	public void setOverrideRemoveCastConsumer(boolean overrideRemoveCastConsumer) {
		mOverrideRemoveCastConsumer = overrideRemoveCastConsumer;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, offers the cast demo again when the first-time flag is
		// already set but never-show-again has not been chosen.
		checkReShowCastDemo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Must be non-null: reconnectSessionIfPossible below and the consumer callbacks use it
		// without a null check.
		mCastHelper = FenberenApplication.getCastHelper();
		
		mCastConsumer = new VideoCastConsumerImpl() {
			
			// Shadows the outer TAG so log lines from these callbacks name the consumer.
			final String TAG = CastActivity.TAG + " :: " + VideoCastConsumerImpl.class.getSimpleName();
		
			@Override
			public void onFailed(int resourceId, int statusCode) {
				Logging.logInfoIfEnabled(TAG, "onFailed :: "
						+ "failed...status code = " + Integer.toString(statusCode), 6);
			}
			
			@Override
			public void onDisconnected() {
				
				Log.d(TAG, "onDisconnected() is reached");
				
				// On disconnect this device gives up the session-master role. The codec object is
				// marked as disconnecting before it is asked to reset for local playback, so the
				// reset runs with that flag already set.
				mCastHelper.getFenberenCastSessionManager().setIsSessionMaster(false, CastActivity.this);
				
				((CastVideoCodecs) allThingsVideo.mVideoCodecs).setIsCastDisconnectInProgress(true);
				
				((CastVideoCodecs) allThingsVideo.mVideoCodecs).checkResetCodecForLocalPlayback(mCurrentDynamicFenberenFragment);
				
			}
			
			@Override
			public void onConnectionSuspended(int cause) {
				
				Logging.logInfoIfEnabled(TAG, "onConnectionSuspended :: "
						+ "onConnectionSuspended() was called with cause: "
						+ cause, 3);
				
				Utils.showToast(CastActivity.this, R.string.connection_temp_lost);
				
			}
			
			@Override
			public void onConnectivityRecovered() {
				Utils.showToast(CastActivity.this, R.string.connection_recovered);
			}
			
			@Override
			public void onCastAvailabilityChanged(boolean castPresent) {
				// Each availability change may schedule the first-time demo, but checkShowFTU sets
				// its flag at once, so it schedules at most once.
				super.onCastAvailabilityChanged(castPresent);
				
                    checkShowFTU();
                
			}
			
			@Override
			public void onApplicationDisconnected(int errorCode) {
				Log.d(TAG, "onApplicationDisconnected() is reached with errorCode: " + errorCode);
			}

			@Override
			public void onRemoteMediaPlayerMetadataUpdated() {
				
				try {
					// If this throws, the old MediaInfo stays, yet the codec switch and
					// notification check below still run.
					mRemoteMediaInformation = mCastHelper.getRemoteMediaInformation();
				} catch (TransientNetworkDisconnectionException e) {
					e.printStackTrace();
				} catch (NoConnectionException e) {
					e.printStackTrace();
				}
				
				((CastVideoCodecs) allThingsVideo.mVideoCodecs).setCodecForChromecastPlayback(mCurrentDynamicFenberenFragment);
				
				// Even with zero delay the check is posted, so it runs after this callback returns
				// rather than inside it.
				runCastNotificationCheck(CastActivity.this, mCurrentDynamicFenberenFragment, 0);
				
			}

			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				
				Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: "
						+ "Invoked...", 3);
				
			}

			@Override
			public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionID, boolean wasLaunched) {
				
				Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: "
						+ "Invoked...", 4);
				
				((CastVideoCodecs) allThingsVideo.mVideoCodecs).setCodecForChromecastPlayback(mCurrentDynamicFenberenFragment);
				
			}
			
		};

		// Reconnects before the Intent is handled, so the session lookup in goToCastSession can
		// see remote state.
		mCastHelper.reconnectSessionIfPossible();
		
		// An Intent carrying the cast extra leads straight to the video session it describes.
		if(getIntent().hasExtra(CAST_INTENT_MEDIAINFO_EXTRA)) {
			
			Logging.logInfoIfEnabled(TAG, "onCreate :: "
					+ "Intent has extra " + CAST_INTENT_MEDIAINFO_EXTRA + "...", 4);
			
			goToCastSession(getIntent());
			
		}
		
	}

	private void goToCastSession(Intent intent) {
		
		// The extra is a Bundle whose "custom-data" value's text form must parse as JSON holding a
		// "fenberen_cast_session_data" object. A parse failure only logs, while a missing extra or
		// key throws a NullPointerException that is not caught.
		Bundle customMediaInfoExtras = (Bundle) intent.getExtras().get(CAST_INTENT_MEDIAINFO_EXTRA);
		
		JSONObject fenberenCastDataBundle;
		
		try {
			
			fenberenCastDataBundle = new JSONObject(customMediaInfoExtras.get("custom-data").toString()).getJSONObject("fenberen_cast_session_data");
			
			// The session type is read as a String, then mapped to an enum; a null mapping leaves
			// the screen unchanged.
			String videoSessionTypeToResumeAsString = (String) fenberenCastDataBundle.get("currentFenberenCastSessionType");
			
			Logging.logInfoIfEnabled(TAG, "goToCastSession :: "
					+ "CastSessionType is a " + videoSessionTypeToResumeAsString, 4);
			
			FenberenVideoSession.FenberenSessionTypeEnum videoSessionTypeToResume = FenberenVideoSession.getFenberenSessionTypeFromString(videoSessionTypeToResumeAsString);
			
			if(videoSessionTypeToResume != null) {
				// Only select fragment if we are trying to resume a different session or the current fragment is not a video fragment.
				if (!((mCurrentDynamicFenberenFragment instanceof VideoPlayingFragment &&
						FenberenVideoSession.getFenberenFragmentEnumTypeFromFenberenSessionEnum(videoSessionTypeToResume).equals(mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum())) &&
						((VideoPlayingFragment) mCurrentDynamicFenberenFragment).getVideoSessionId().equals(fenberenCastDataBundle.get("currentFenberenVideoSessionId")))) {
					
					FenberenFragmentEnum fragmentEnumToGoTo =
							FenberenVideoSession.getFenberenFragmentEnumTypeFromFenberenSessionEnum(videoSessionTypeToResume);
					
					Bundle fenberenDataBundle = new Bundle();
					Bundle bundleArgs = new Bundle();
					
					// The target fragment finds the remote session id under the key "id".
					bundleArgs.putString("id", fenberenCastDataBundle.getString("currentFenberenVideoSessionId"));
					fenberenDataBundle.putBundle("fenberenDataBundle", bundleArgs);
					
					// bundleArgs is passed directly. fenberenDataBundle is filled but not passed on.
					selectFenberenFragment(fragmentEnumToGoTo, 100L, bundleArgs);
					
				}
				else {
					
					Logging.logInfoIfEnabled(TAG, "Requested CastSessionType already matches the current FenberenFragmentEnum....letting fragment resume.", 5);
					
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.cast_menu, menu);
		// Keeps the media route item returned by the helper; the FTU code checks its visibility
		// and points the demo at its action view.
		mediaRouteMenuItem = mCastHelper.addMediaRouterButton(menu, R.id.media_route_menu_item);
		return super.onCreateOptionsMenu(menu);
	}

	private void showFtu() {
		
		// The never-show-again flag is stored by RoboDemo under TAG.
		if(!RoboDemo.isNeverShowAgain(this, TAG)) {
			
            final ArrayList<LabeledPoint> points = new ArrayList<LabeledPoint>();
            
            points.add(new LabeledPoint(MenuItemCompat.getActionView(mediaRouteMenuItem), getString(
                    R.string.touch_to_cast)));
            
            // Starting RoboActivity pauses this activity; the flag keeps the consumer registered
            // and the UI counter unchanged through that pause and the resume when the demo closes.
            mOverrideRemoveCastConsumer = true;
            
            
            Intent showDemoToCastIntent = new Intent(this, RoboActivity.class);
            RoboDemo.prepareDemoActivityIntent(showDemoToCastIntent, TAG, points);
            
            startActivity(showDemoToCastIntent);
            
		}
		else {
			Logging.logInfoIfEnabled(TAG, "Not showing Cast demo (RoboDemo).  The user has already seen it.", 4);
		}
		
	}

	@Override
	public void onDestroy() {
		
		Log.d(TAG, "onDestroy is called");
		
		mIsActivityDestroyed = true;
		
		if (mCastHelper != null) {
			// Releases the helper's reference to this activity.
			mCastHelper.clearContext(this);
		}
		
		if(getFenberenActivityHandler() != null) {
			
			// In the case that this is called, we may have fragments attached to the handler.
			// This should mean that they are now not attached.
			// As such, they should be garbage collected.
			getFenberenActivityHandler().removeCallbacksAndMessages(null);
			
		}
		
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		// While connected, volume keys change the cast volume in steps of 0.05; any other key goes
		// to the default handling.
		if(mCastHelper.isConnected()) {
			
			double deltaVolume = 0;
			
			switch (keyCode) {
			
				case KeyEvent.KEYCODE_VOLUME_UP:
					deltaVolume = 0.05;
					break;
					
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					deltaVolume = -0.05;
					break;
					
				default:
					
					return super.onKeyDown(keyCode, event);
					
			}
			changeVolume(deltaVolume);
			
			int mediaStatus = mCastHelper.getPlaybackStatus();
			
			// If the cast player is playing, the key also goes to super and its result is
			// returned; otherwise the key is consumed. Example: volume up while paused raises the
			// cast volume by 0.05 and returns true.
			if(mediaStatus == MediaStatus.PLAYER_STATE_PLAYING) {
				
				
				return super.onKeyDown(keyCode, event);
				
				
			}
			
			return true;
		
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
		
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// With the extra, the new Intent is handled here alone and super.onNewIntent is not
		// called.
		if(newIntent.hasExtra(CAST_INTENT_MEDIAINFO_EXTRA)) {
			
			Logging.logInfoIfEnabled(TAG, "onNewIntent :: "
					+ "Intent has extra " + CAST_INTENT_MEDIAINFO_EXTRA + "...", 4);
			
			goToCastSession(newIntent);
		}
		else {
			super.onNewIntent(newIntent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Mirrors onResume: the counter and consumer are released only when onResume would have
		// added them.
		if(!mOverrideRemoveCastConsumer) {
			mCastHelper.decrementUiCounter();
			mCastHelper.removeVideoCastConsumer(mCastConsumer);
		}
    
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!mOverrideRemoveCastConsumer) {
			try {
				// On CastException the consumer stays unregistered and the counter unchanged for
				// this resume, with nothing logged.
				mCastHelper = CastHelper.getInstance();
				mCastHelper.incrementUiCounter();
				mCastHelper.addVideoCastConsumer(mCastConsumer);
				checkShowFTU();
			} catch (CastException e) {
			}
		}
		
		// Cleared every time so the override spans only one pause/resume cycle.
		mOverrideRemoveCastConsumer = false;
		
		
	}
	
	public MediaInfo getCastActivityMediaInfo() {
		return mRemoteMediaInformation;
	}

	private void changeVolume(double volumeIncrement) {
		// Helper failures are logged and passed to Utils.handleException instead of reaching
		// onKeyDown.
		if (mCastHelper == null) {
			return;
		}
		try {
			mCastHelper.incrementVolume(volumeIncrement);
		} catch (Exception e) {
			Log.e(TAG, "onVolumeChange() Failed to change volume", e);
			Utils.handleException(this, e);
		}
	}
	
	@Override
	public void processPostLogin() {
		
		super.processPostLogin();
		
		// After login, the cast session manager is told this device is connected, but only while a
		// cast connection exists.
		updateCastUserSession();
		
	}
	
	public void updateCastUserSession() {
	
		if(mCastHelper != null && mCastHelper.isConnected()) {
			
			mCastHelper.getFenberenCastSessionManager().sendDeviceConnected();
			
		}
		else {
			
			Logging.logInfoIfEnabled(TAG, "", 6);
			
		}
		
	}
	
	private void checkShowFTU() {
		
		// The first-time flag is set before the delayed check, so if the cast icon is hidden after
		// 5 seconds the demo is skipped here; checkReShowCastDemo can offer it later on a
		// configuration change.
		if(!CastHelper.isFtuShown(this)) {
			
			CastHelper.setFtuShown(this);
			
			// A fresh Handler rather than the activity handler, so onDestroy's
			// removeCallbacksAndMessages does not cancel this runnable.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mediaRouteMenuItem.isVisible()) {
	                    Log.d(TAG, "Cast Icon is visible");
	                    showFtu();
	                }
				}
			}, 5000);
			
		}
		
	}
	
	private void checkReShowCastDemo() {

		// Runs only once the first-time flag is set and the user has not chosen never-show-again.
		if(CastHelper.isFtuShown(this) && !RoboDemo.isNeverShowAgain(this, TAG)) {
			
			final Handler mHandler = new Handler();
			// Uses a 1 second delay and the same icon-visibility check as checkShowFTU before
			// showing the demo.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mediaRouteMenuItem.isVisible()) {
	                    showFtu();
	                }
				}
			}, 1000L);
			
		}
		
	}
	
}
