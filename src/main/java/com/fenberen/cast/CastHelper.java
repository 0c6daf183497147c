package com.fenberen.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import androidx.core.app.NotificationCompat;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.syrelia.json.GeneralObjectDeserializer;
import com.fenberen.cast.callbacks.IVideoCastConsumer;
import com.fenberen.cast.custom.FenberenCastSessionManager;
import com.fenberen.cast.exceptions.CastException;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.cast.utils.Utils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one link to a cast receiver. Cast devices are found through the media router for the
 * app id. Only once the user (or a reconnect) selects a route does it open a GoogleApiClient to the
 * device, launch or join the receiver app, and attach the media channel (RemoteMediaPlayer) and the
 * app's data channel, whose messages go to the FenberenCastSessionManager. Events reach the
 * registered IVideoCastConsumers. Without a selected route, isConnected() is false and every media
 * call throws NoConnectionException.
 */
public class CastHelper implements DeviceSelectionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public static final String TAG = "CastHelper";

	/**
	 * Bits of enableFeatures: the "return to the cast session" notification, and rejoining the
	 * route that was in use when the app last went away.
	 */
	private static final int FEATURE_NOTIFICATION = 4;
	private static final int FEATURE_RECONNECT = 8;

	/**
	 * The first-time-use flag is stored in the default shared preferences. The route id is stored
	 * through Utils and cleared on a deliberate disconnect.
	 */
	private static final String PREF_FTU_SHOWN = "cast-ftu-shown";
	private static final String PREF_ROUTE_ID = "cast-route-id";
	/**
	 * The same id is used for notify and every cancel, so at most one cast notification shows.
	 */
	private static final int NOTIFICATION_ID = 4201;
	private static final String NOTIFICATION_CHANNEL_ID = "fenberen_cast";

	private static CastHelper sInstance;

	private final Context mContext;
	private final String mApplicationId;
	private final Class<?> mTargetActivity;
	private final String mDataNamespace;
	/**
	 * The copy-on-write set lets consumers add or remove themselves inside a callback. Each loop
	 * sees a snapshot, and adding a consumer twice has no effect.
	 */
	private final Set<IVideoCastConsumer> mVideoCastConsumers = new CopyOnWriteArraySet<IVideoCastConsumer>();
	/**
	 * One callback instance is kept, so removeCallback drops the same object that addCallback
	 * registered.
	 */
	private final MediaRouter.Callback mMediaRouterCallback = new CastMediaRouterCallback();

	/**
	 * Both stay null when the app id is not a valid cast app id; casting is then off.
	 */
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;

	private int mFeatures;
	private int mUiCounter;
	private boolean mStopOnDisconnect;

	private CastDevice mSelectedCastDevice;
	private String mDeviceName;
	private GoogleApiClient mApiClient;
	private RemoteMediaPlayer mRemoteMediaPlayer;
	private String mSessionId;
	/**
	 * Set between onConnectionSuspended and the next onConnected or disconnect. While set, media
	 * calls throw TransientNetworkDisconnectionException instead of NoConnectionException.
	 */
	private boolean mConnectionSuspended;
	/**
	 * When true, onConnected joins the running receiver app instead of launching it.
	 */
	private boolean mIsReconnecting;
	/**
	 * The route to select once the media router reports it. It is null when no reconnect is
	 * pending.
	 */
	private String mReconnectRouteId;
	private FenberenCastSessionManager mFenberenCastSessionManager;


	private CastHelper(Context context, String applicationId, Class<?> targetActivity, String dataNamespace)
	{
		mContext = context;
		mApplicationId = applicationId;
		mTargetActivity = targetActivity;
		mDataNamespace = dataNamespace;

		try
		{
			// categoryForCast rejects a malformed app id with IllegalArgumentException. That case
			// is caught below.
			mMediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CastMediaControlIntent.categoryForCast(applicationId)).build();
		} catch (IllegalArgumentException e)
		{
			Logging.logInfoIfEnabled(TAG, "CastHelper :: The cast app id " + applicationId + " is not valid, casting is off :: " + e.getMessage(), Log.WARN);
			// The router and the selector stay null. Every method that needs them checks
			// mMediaRouter or mMediaRouteSelector first.
			return;
		}

		// Route events arrive from now on; discovery is requested only while a cast screen shows.
		mMediaRouter = MediaRouter.getInstance(context);
		// Flags 0 mean events are received without active discovery.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, 0);
	}


	/**
	 * Only the first call creates the helper. Arguments passed to later calls are ignored.
	 */
	public static synchronized CastHelper initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace)
	{
		if (sInstance == null)
		{
			sInstance = new CastHelper(context.getApplicationContext(), applicationId, targetActivity, dataNamespace);
		}
		return sInstance;
	}


	/**
	 * Throws until initialize has run once.
	 */
	public static CastHelper getInstance() throws CastException
	{
		if (sInstance == null)
		{
			throw new CastException("CastHelper.initialize has not been called");
		}
		return sInstance;
	}


	public static boolean isFtuShown(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FTU_SHOWN, false);
	}


	public static void setFtuShown(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_FTU_SHOWN, true).apply();
	}


	/**
	 * The key under which a session's video data (fenberen_video_session_data) holds its track
	 * list: a concert's "songs", a setlist's "tracks", the Fenberen TV channel's "concerts".
	 */
	public static String getSessionSongsKey(String sessionType)
	{
		// valueOf throws IllegalArgumentException for a type that is no FenberenSessionTypeEnum
		// name, and NullPointerException for null. Other enum values return null.
		switch (FenberenVideoSession.FenberenSessionTypeEnum.valueOf(sessionType))
		{
			case CONCERT:
				return "songs";
			case SETLIST:
				return "tracks";
			case QELLOTV:
				return "concerts";
			default:
				return null;
		}
	}


	/**
	 * This replaces all feature bits; it does not add to them.
	 */
	public void enableFeatures(int features)
	{
		mFeatures = features;
	}


	private boolean isFeatureEnabled(int feature)
	{
		// Every bit in feature must be set.
		return (mFeatures & feature) == feature;
	}


	public void setStopOnDisconnect(boolean stopOnDisconnect)
	{
		mStopOnDisconnect = stopOnDisconnect;
	}


	/**
	 * Only the application context is held, so no activity outlives its screen through the helper.
	 */
	public void clearContext(Context context)
	{
		// Only logs; the helper keeps no reference to the screen context.
		Logging.logInfoIfEnabled(TAG, "clearContext :: " + context.getClass().getSimpleName() + " left", Log.DEBUG);
	}


	/**
	 * Gives the menu's media-route item its route selector, so its button shows while a cast device
	 * is found.
	 */
	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId)
	{
		MenuItem mediaRouteMenuItem = menu.findItem(menuResourceId);
		// Without a valid app id the item is returned unchanged, with no route selector.
		if (mMediaRouteSelector != null)
		{
			// The menu item must declare a MediaRouteActionProvider.
			MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
			provider.setRouteSelector(mMediaRouteSelector);
		}
		return mediaRouteMenuItem;
	}


	public void addVideoCastConsumer(IVideoCastConsumer listener)
	{
		mVideoCastConsumers.add(listener);
	}


	public void removeVideoCastConsumer(IVideoCastConsumer listener)
	{
		mVideoCastConsumers.remove(listener);
	}


	/**
	 * Counts the cast-aware screens showing; route discovery runs while there is at least one.
	 */
	public void incrementUiCounter()
	{
		mUiCounter++;
		// Only the step from 0 to 1 starts discovery, so nested screens do not register it again.
		if (mUiCounter == 1)
		{
			onUiVisibilityChanged(true);
		}
	}


	public void decrementUiCounter()
	{
		// The guard keeps the count from going negative. An extra decrement would otherwise leave
		// the next screen's increment at 0.
		if (mUiCounter > 0)
		{
			mUiCounter--;
			if (mUiCounter == 0)
			{
				onUiVisibilityChanged(false);
			}
		}
	}


	private void onUiVisibilityChanged(boolean visible)
	{
		if (mMediaRouter != null)
		{
			// addCallback only adds flags, so the callback is registered anew to drop discovery.
			mMediaRouter.removeCallback(mMediaRouterCallback);
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, visible ? MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY : 0);
		}
		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			consumer.onUiVisibilityChanged(visible);
		}
	}


	/**
	 * Selects again the cast route this device used when the app last went away while casting, as
	 * soon as it is found, and rejoins the receiver app running there.
	 */
	public void reconnectSessionIfPossible()
	{
		// Nothing happens without the reconnect feature, when casting is off, or while a device is
		// already selected.
		if (!isFeatureEnabled(FEATURE_RECONNECT) || mMediaRouter == null || mSelectedCastDevice != null)
		{
			return;
		}
		String routeId = Utils.getStringFromPreference(mContext, PREF_ROUTE_ID);
		if (routeId == null)
		{
			return;
		}

		// Kept so that onCastDeviceDetected can select the route when it shows up later.
		mReconnectRouteId = routeId;
		for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes())
		{
			if (route.getId().equals(routeId))
			{
				reconnectToRoute(route);
				return;
			}
		}
		Logging.logInfoIfEnabled(TAG, "reconnectSessionIfPossible :: Last cast route not found yet...waiting for it", Log.INFO);
	}


	private void reconnectToRoute(MediaRouter.RouteInfo route)
	{
		Logging.logInfoIfEnabled(TAG, "reconnectToRoute :: Rejoining " + route.getName(), Log.INFO);
		// The pending id is cleared first, so a later detection of the same route does not select
		// it again.
		mReconnectRouteId = null;
		// Makes onConnected join the receiver app instead of launching it.
		mIsReconnecting = true;
		mMediaRouter.selectRoute(route);
	}


	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info)
	{
		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			consumer.onCastDeviceDetected(info);
		}
		// With no reconnect pending, mReconnectRouteId is null and equals never matches.
		if (info.getId().equals(mReconnectRouteId) && mSelectedCastDevice == null)
		{
			reconnectToRoute(info);
		}
	}


	/**
	 * A selected device is connected to; null means the route was unselected.
	 */
	@Override
	public void onDeviceSelected(CastDevice device)
	{
		if (device == null)
		{
			disconnectDevice();
		} else
		{
			// The device is recorded before connecting. Connecting is asynchronous, and
			// onConnected or onConnectionFailed follows.
			mSelectedCastDevice = device;
			mDeviceName = device.getFriendlyName();
			// CastListener reports the receiver app going away and ends the session.
			Cast.CastOptions castOptions = new Cast.CastOptions.Builder(device, new CastListener()).build();
			mApiClient = new GoogleApiClient.Builder(mContext)
					.addApi(Cast.API, castOptions)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			mApiClient.connect();
		}

		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			// Consumers hear of the selection, or of null for an unselection, after the connection
			// has started or the device has been dropped.
			consumer.onDeviceSelected(device);
		}
	}


	@Override
	public void onConnected(Bundle connectionHint)
	{
		if (mConnectionSuspended)
		{
			mConnectionSuspended = false;
			for (IVideoCastConsumer consumer : mVideoCastConsumers)
			{
				consumer.onConnectivityRecovered();
			}
			// mSessionId and mRemoteMediaPlayer are set together in onApplicationConnected and
			// cleared together, so the player exists here. If the app stopped during the
			// suspension, the code falls through and launches or joins again.
			if (mSessionId != null && (connectionHint == null
					|| !connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)))
			{
				// Same receiver session after a suspension: re-attach the channels, keep the session manager.
				try
				{
					Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
					Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mDataNamespace, new DataMessageCallback());
				} catch (IOException e)
				{
					Logging.logInfoIfEnabled(TAG, "onConnected :: Channels not reattached :: " + e, Log.ERROR);
				}
				return;
			}
		} else
		{
			for (IVideoCastConsumer consumer : mVideoCastConsumers)
			{
				consumer.onConnected();
			}
		}

		// A reconnect only joins a receiver app still running; otherwise the app is launched, or
		// joined when another sender already runs it.
		PendingResult<Cast.ApplicationConnectionResult> pendingResult;
		if (mIsReconnecting)
		{
			pendingResult = Cast.CastApi.joinApplication(mApiClient, mApplicationId);
		} else
		{
			pendingResult = Cast.CastApi.launchApplication(mApiClient, mApplicationId,
					new LaunchOptions.Builder().setRelaunchIfRunning(false).build());
		}
		pendingResult.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
		{
			@Override
			public void onResult(Cast.ApplicationConnectionResult result)
			{
				// Cleared whatever the result, so the next connection launches unless a reconnect
				// is requested again.
				mIsReconnecting = false;
				if (result.getStatus().isSuccess())
				{
					onApplicationConnected(result);
				} else
				{
					int statusCode = result.getStatus().getStatusCode();
					Logging.logInfoIfEnabled(TAG, "onConnected :: Receiver app not connected...status " + statusCode, Log.WARN);
					for (IVideoCastConsumer consumer : mVideoCastConsumers)
					{
						consumer.onApplicationConnectionFailed(statusCode);
					}
					// A failed launch or join unselects the route and drops the connection.
					endSession();
				}
			}
		});
	}


	private void onApplicationConnected(Cast.ApplicationConnectionResult result)
	{
		mSessionId = result.getSessionId();

		mRemoteMediaPlayer = new RemoteMediaPlayer();
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener()
		{
			@Override
			public void onStatusUpdated()
			{
				for (IVideoCastConsumer consumer : mVideoCastConsumers)
				{
					consumer.onRemoteMediaPlayerStatusUpdated();
				}
			}
		});
		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener()
		{
			@Override
			public void onMetadataUpdated()
			{
				for (IVideoCastConsumer consumer : mVideoCastConsumers)
				{
					consumer.onRemoteMediaPlayerMetadataUpdated();
				}
			}
		});

		try
		{
			// The channels are attached before requestStatus, so the status reply reaches the
			// player.
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mDataNamespace, new DataMessageCallback());
		} catch (IOException e)
		{
			Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Channels not attached :: " + e, Log.ERROR);
		}
		mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new MediaResultCallback(R.string.failed_status_request));

		// A new session has its own sender list and master; this device announces itself to it.
		mFenberenCastSessionManager = new FenberenCastSessionManager(this, FenberenApplication.Fenberen.getProfile());
		// Only a logged-in user with an email announces this device to the session.
		if (!FenberenApplication.amIDead() && FenberenApplication.Fenberen.getProfile().getEmail() != null)
		{
			mFenberenCastSessionManager.sendDeviceConnected();
		}

		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			// getWasLaunched tells consumers whether this sender started the app or joined it.
			consumer.onApplicationConnected(result.getApplicationMetadata(), mSessionId, result.getWasLaunched());
		}
	}


	@Override
	public void onConnectionSuspended(int cause)
	{
		// Consumers keep their state. The media calls report a transient disconnection until
		// onConnected clears this flag.
		mConnectionSuspended = true;
		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			consumer.onConnectionSuspended(cause);
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Logging.logInfoIfEnabled(TAG, "onConnectionFailed :: " + result, Log.WARN);
		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			consumer.onConnectionFailed(result);
		}
		endSession();
	}


	/**
	 * Ends the connection from this side: the route goes back to the phone, which disconnects.
	 */
	private void endSession()
	{
		if (mMediaRouter != null)
		{
			// unselect leads through onRouteUnselected to disconnectDevice. The direct call below
			// then finds no device and returns, so the disconnect runs only once.
			mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
		}
		disconnectDevice();
	}


	/**
	 * Leaves the receiver app, or stops it when setStopOnDisconnect asked so, and drops the
	 * connection. Does nothing when no device is selected.
	 */
	private void disconnectDevice()
	{
		// This guard makes repeated calls do nothing.
		if (mSelectedCastDevice == null)
		{
			return;
		}

		// The channels are removed and the app is left or stopped only while the client is
		// connected and a receiver app session exists.
		if (mApiClient.isConnected() && mSessionId != null)
		{
			try
			{
				Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mDataNamespace);
				Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
			} catch (IOException e)
			{
				Logging.logInfoIfEnabled(TAG, "disconnectDevice :: " + e, Log.WARN);
			}
			if (mStopOnDisconnect)
			{
				Cast.CastApi.stopApplication(mApiClient, mSessionId);
			} else
			{
				Cast.CastApi.leaveApplication(mApiClient);
			}
		}
		// Disconnect only after the callbacks are removed and the app is left or stopped.
		mApiClient.disconnect();

		// All per-connection state is cleared. The session manager is kept and replaced on the
		// next app connection.
		mApiClient = null;
		mRemoteMediaPlayer = null;
		mSessionId = null;
		mSelectedCastDevice = null;
		mDeviceName = null;
		mConnectionSuspended = false;
		mIsReconnecting = false;

		// Leaving on purpose: the next start does not reconnect.
		Utils.saveStringToPreference(mContext, PREF_ROUTE_ID, null);
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

		for (IVideoCastConsumer consumer : mVideoCastConsumers)
		{
			consumer.onDisconnected();
		}
	}


	public boolean isConnected()
	{
		// True as soon as the Google API client connects, before any receiver app is joined. Media
		// calls also need mRemoteMediaPlayer.
		return mApiClient != null && mApiClient.isConnected();
	}


	public String getDeviceName()
	{
		return mDeviceName;
	}


	public FenberenCastSessionManager getFenberenCastSessionManager()
	{
		// Created here if a caller or a message needs it before any receiver app has connected.
		if (mFenberenCastSessionManager == null)
		{
			mFenberenCastSessionManager = new FenberenCastSessionManager(this, FenberenApplication.Fenberen.getProfile());
		}
		return mFenberenCastSessionManager;
	}


	private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		if (!isConnected())
		{
			// A suspension is reported as transient, so callers can wait for recovery instead of
			// treating the link as gone.
			if (mConnectionSuspended)
			{
				throw new TransientNetworkDisconnectionException();
			}
			throw new NoConnectionException();
		}
	}


	/**
	 * The media channel of the connected receiver app; there is none until the app is launched or
	 * joined.
	 */
	private RemoteMediaPlayer getRemoteMediaPlayer() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		checkConnectivity();
		if (mRemoteMediaPlayer == null)
		{
			throw new NoConnectionException();
		}
		return mRemoteMediaPlayer;
	}


	/**
	 * MediaStatus.PLAYER_STATE_UNKNOWN while there is no media status.
	 */
	public int getPlaybackStatus()
	{
		// No connectivity check, so this works while disconnected.
		MediaStatus status = mRemoteMediaPlayer == null ? null : mRemoteMediaPlayer.getMediaStatus();
		return status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
	}


	public int getIdleReason()
	{
		MediaStatus status = mRemoteMediaPlayer == null ? null : mRemoteMediaPlayer.getMediaStatus();
		return status == null ? MediaStatus.IDLE_REASON_NONE : status.getIdleReason();
	}


	public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		return getRemoteMediaPlayer().getMediaInfo();
	}


	/**
	 * True while the receiver plays, pauses or buffers media.
	 */
	public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		MediaStatus status = getRemoteMediaPlayer().getMediaStatus();
		// A missing status counts as unknown, which is not loaded.
		int state = status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
		return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
				|| state == MediaStatus.PLAYER_STATE_BUFFERING;
	}


	public boolean isRemoteMoviePlaying() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		MediaStatus status = getRemoteMediaPlayer().getMediaStatus();
		int state = status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
		return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
	}


	public boolean isRemoteStreamLive() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		MediaInfo info = getRemoteMediaInformation();
		// Missing media info counts as not live.
		return info != null && info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
	}


	public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		return getRemoteMediaPlayer().getApproximateStreamPosition();
	}


	public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		return getRemoteMediaPlayer().getStreamDuration();
	}


	public void loadMedia(MediaInfo media, boolean autoPlay, int position) throws TransientNetworkDisconnectionException, NoConnectionException
	{
		loadMedia(media, autoPlay, position, null);
	}


	public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException
	{
		// A failed request reaches consumers through onFailed. Only a missing connection throws
		// here.
		getRemoteMediaPlayer().load(mApiClient, media, autoPlay, position, customData)
				.setResultCallback(new MediaResultCallback(R.string.failed_perform_action));
	}


	public void play() throws TransientNetworkDisconnectionException, NoConnectionException
	{
		getRemoteMediaPlayer().play(mApiClient).setResultCallback(new MediaResultCallback(R.string.failed_perform_action));
	}


	/**
	 * Seeks to position (ms) and plays from there.
	 */
	public void play(int position) throws TransientNetworkDisconnectionException, NoConnectionException
	{
		getRemoteMediaPlayer().seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_PLAY)
				.setResultCallback(new MediaResultCallback(R.string.failed_perform_action));
	}


	public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException
	{
		getRemoteMediaPlayer().seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED)
				.setResultCallback(new MediaResultCallback(R.string.failed_perform_action));
	}


	/**
	 * Throws CastException when the receiver has no media to pause.
	 */
	public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException
	{
		RemoteMediaPlayer player = getRemoteMediaPlayer();
		// A null status means no media is loaded on the receiver.
		if (player.getMediaStatus() == null)
		{
			throw new CastException("The receiver has no media to pause");
		}
		player.pause(mApiClient).setResultCallback(new MediaResultCallback(R.string.failed_perform_action));
	}


	/**
	 * Changes the receiver volume by delta, kept within 0 and 1.
	 */
	public void incrementVolume(double delta) throws CastException, TransientNetworkDisconnectionException, NoConnectionException
	{
		checkConnectivity();
		// The result is clamped: at volume 0.95 a delta of 0.1 gives 1.0, and at 0.05 a delta of
		// -0.1 gives 0.
		double volume = Math.max(0, Math.min(1, Cast.CastApi.getVolume(mApiClient) + delta));
		try
		{
			Cast.CastApi.setVolume(mApiClient, volume);
		} catch (IOException e)
		{
			throw new CastException("Failed to set the receiver volume", e);
		}
	}


	/**
	 * Sends message on the app's data channel, which is open once the receiver app is connected.
	 */
	public void sendDataMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException
	{
		checkConnectivity();
		// The client can be connected before the receiver app is launched or joined. Without a
		// session id the data channel is not attached.
		if (mSessionId == null)
		{
			throw new NoConnectionException();
		}
		Cast.CastApi.sendMessage(mApiClient, mDataNamespace, message).setResultCallback(new ResultCallback<Status>()
		{
			@Override
			public void onResult(Status status)
			{
				if (!status.isSuccess())
				{
					for (IVideoCastConsumer consumer : mVideoCastConsumers)
					{
						consumer.onDataMessageSendFailed(status.getStatusCode());
					}
				}
			}
		});
	}


	/**
	 * Shows, while the receiver has media, a notification that returns to the target activity's
	 * cast session; hides it otherwise.
	 */
	public void toggleCastNotificationVisibility(boolean visible)
	{
		if (!isFeatureEnabled(FEATURE_NOTIFICATION))
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		MediaInfo info = mRemoteMediaPlayer == null ? null : mRemoteMediaPlayer.getMediaInfo();
		// The notification shows only with the feature on, a live connection and loaded media. Any
		// other call removes it.
		if (visible && isConnected() && info != null)
		{
			notificationManager.notify(NOTIFICATION_ID, buildCastNotification(notificationManager, info));
		} else
		{
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}


	private Notification buildCastNotification(NotificationManager notificationManager, MediaInfo info)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating an existing channel again is allowed, so this runs on every build.
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}

		// CastActivity reads the media's custom data from this bundle to open the session.
		Bundle castMedia = new Bundle();
		// Media without custom data is passed on as the string "null".
		castMedia.putString("custom-data", String.valueOf(info.getCustomData()));
		Intent intent = new Intent(mContext, mTargetActivity);
		intent.putExtra(CastActivity.CAST_INTENT_MEDIAINFO_EXTRA, castMedia);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT puts this media's extras into any pending intent already held under
		// the same request code.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, CastActivity.REQUEST_CODE_CAST_CONTENT_INTENT, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		MediaMetadata metadata = info.getMetadata();
		return new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_status_bar)
				.setContentTitle(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE))
				.setContentText(mContext.getString(R.string.casting_to_device, mDeviceName))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}


	/**
	 * "autoAdvance" is "true" when the session's track list has tracks after the current one (the
	 * receiver then goes on by itself); "message" says how many.
	 */
	public HashMap<String, String> checkChromecastHasMoreTracks(MediaInfo info) throws JSONException
	{
		// Missing keys throw JSONException to the caller.
		JSONObject castSessionData = info.getCustomData().getJSONObject("fenberen_cast_session_data");
		JSONArray tracks = getSessionTracks(info.getCustomData());
		int currentTrack = castSessionData.getInt("currentTrack");
		// With 5 tracks and currentTrack 2, 5 - 2 - 1 = 2 tracks are left; on the last track (4)
		// none are left. A missing list or a negative index also gives 0.
		int tracksLeft = (tracks == null || currentTrack < 0) ? 0 : tracks.length() - currentTrack - 1;

		HashMap<String, String> result = new HashMap<String, String>();
		result.put("autoAdvance", Boolean.toString(tracksLeft > 0));
		result.put("message", tracksLeft + " more track(s) in this " + castSessionData.getString("currentFenberenCastSessionType") + " session");
		return result;
	}


	/**
	 * "nextPlayableTrack" is the index of the first track after the current one that the cast user
	 * may play (VideoPlayingFragment's lock rule, with the ownership the session was cast with), or
	 * "-1".
	 */
	public HashMap<String, String> getNextPlayableChromecastTrack(MediaInfo info)
	{
		// Stays -1 when no later track is playable or the custom data lacks a key.
		int nextPlayableTrack = -1;
		try
		{
			JSONObject customData = info.getCustomData();
			JSONObject castSessionData = customData.getJSONObject("fenberen_cast_session_data");
			JSONArray tracks = getSessionTracks(customData);
			int currentTrack = castSessionData.getInt("currentTrack");
			// A missing ownership flag counts as not owned.
			boolean ownership = castSessionData.optBoolean("ownershipStatus");
			// A user's own (not shared) setlist shows no locks.
			boolean ownSetlist = "SETLIST".equals(castSessionData.getString("currentFenberenCastSessionType"))
					&& !customData.getJSONObject("fenberen_video_session_data").optBoolean("shared", true);

			// Nothing is checked when the list is missing or currentTrack is negative.
			for (int i = currentTrack + 1; tracks != null && currentTrack >= 0 && i < tracks.length(); i++)
			{
				HashMap track = (HashMap) GeneralObjectDeserializer.fromJson(tracks.get(i).toString());
				// A locked status of 1 is what counts as playable here.
				if (VideoPlayingFragment.getTrackLockedStatus(track, ownSetlist, ownership) == 1)
				{
					nextPlayableTrack = i;
					break;
				}
			}
		} catch (JSONException e)
		{
			Logging.logInfoIfEnabled(TAG, "getNextPlayableChromecastTrack :: " + e, Log.WARN);
		}

		HashMap<String, String> result = new HashMap<String, String>();
		result.put("nextPlayableTrack", Integer.toString(nextPlayableTrack));
		return result;
	}


	private static JSONArray getSessionTracks(JSONObject customData) throws JSONException
	{
		String key = getSessionSongsKey(customData.getJSONObject("fenberen_cast_session_data").getString("currentFenberenCastSessionType"));
		// Null when the session type has no track key or its data has no array under that key.
		return key == null ? null : customData.getJSONObject("fenberen_video_session_data").optJSONArray(key);
	}


	/**
	 * Tells the consumers, through onFailed, when a media request fails.
	 */
	private class MediaResultCallback implements ResultCallback<RemoteMediaPlayer.MediaChannelResult>
	{
		private final int mFailureResourceId;


		MediaResultCallback(int failureResourceId)
		{
			mFailureResourceId = failureResourceId;
		}


		@Override
		public void onResult(RemoteMediaPlayer.MediaChannelResult result)
		{
			if (!result.getStatus().isSuccess())
			{
				Logging.logInfoIfEnabled(TAG, "Media request failed...status " + result.getStatus().getStatusCode(), Log.WARN);
				for (IVideoCastConsumer consumer : mVideoCastConsumers)
				{
					consumer.onFailed(mFailureResourceId, result.getStatus().getStatusCode());
				}
			}
		}
	}


	/**
	 * Messages on the app's data channel go to the consumers and the session manager.
	 */
	private class DataMessageCallback implements Cast.MessageReceivedCallback
	{
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message)
		{
			// Consumers get every message, including non-JSON ones. The session manager gets only
			// messages that parse as JSON.
			for (IVideoCastConsumer consumer : mVideoCastConsumers)
			{
				consumer.onDataMessageReceived(message);
			}
			try
			{
				// The session manager is created on demand when a message arrives before any app
				// connection set one.
				getFenberenCastSessionManager().handleIncomingMessage(new JSONObject(message), mContext);
			} catch (JSONException e)
			{
				Logging.logInfoIfEnabled(TAG, "onMessageReceived :: Not JSON :: " + message, Log.WARN);
			}
		}
	}


	private class CastListener extends Cast.Listener
	{
		@Override
		public void onApplicationDisconnected(int statusCode)
		{
			for (IVideoCastConsumer consumer : mVideoCastConsumers)
			{
				consumer.onApplicationDisconnected(statusCode);
			}
			endSession();
		}
	}


	private class CastMediaRouterCallback extends MediaRouter.Callback
	{
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
		{
			// The route id is saved on every selection so reconnectSessionIfPossible can select it
			// again after a restart.
			Utils.saveStringToPreference(mContext, PREF_ROUTE_ID, route.getId());
			// A route whose extras hold no cast device gives null here, which onDeviceSelected
			// treats as an unselection.
			onDeviceSelected(CastDevice.getFromBundle(route.getExtras()));
		}


		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
		{
			onDeviceSelected(null);
		}


		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
		{
			// Detection runs first, so a pending reconnect can select this route right away.
			onCastDeviceDetected(route);
			onCastAvailabilityChanged(router);
		}


		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
		{
			onCastAvailabilityChanged(router);
		}


		private void onCastAvailabilityChanged(MediaRouter router)
		{
			// The phone's own default route does not count as a cast device.
			boolean castPresent = router.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
			for (IVideoCastConsumer consumer : mVideoCastConsumers)
			{
				consumer.onCastAvailabilityChanged(castPresent);
			}
		}
	}
}
