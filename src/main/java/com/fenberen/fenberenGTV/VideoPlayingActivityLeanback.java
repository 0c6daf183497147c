package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.utils.LoadConcert;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * <p>
 * Abstract class for Activites that play video and may support Lollipop MediaSession playback in background
 * </p>
 * Subclasses must update the MediaSession playback state themselves
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class VideoPlayingActivityLeanback extends FenberenActivityGTV implements Logging.MessageLogger {

    /**
     * Interface that activity should use to handle playback requests and/or cancellations from the Android TV Launcher
     */
    public interface ATVLauncherVideoPlaybackListener {

        /**
         * Method that notifies the activity whether or not video playback should be presented
         * in the active launcher/home screen activity
         * @param playbackRequested true if active launcher/home screen activity should display video playback, false if not.
         */
        void onLauncherPlaybackRequested(boolean playbackRequested);

        /**
         * Method called when the active launcher/home screen activity playback has been cancelled.
         */
        void onLauncherPlaybackCancelled();
    }

    private class MediaSessionCallback extends MediaSession.Callback {
        final String TAG = MediaSessionCallback.class.getSimpleName() + " :: ";

        public MediaSessionCallback() {
            super();
        }

        @Override
        public void onFastForward() {
            logMessage(TAG + "onFastForward :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onPause() {
            logMessage(TAG + "onPause :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onPlay() {
            logMessage(TAG + "onPlay :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            logMessage(TAG + "onPlayFromMediaId :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onRewind() {
            logMessage(TAG + "onRewind :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onSeekTo(long pos) {
            logMessage(TAG + "onSeekTo :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onSkipToNext() {
            logMessage(TAG + "onSkipToNext :: Invoked...", Log.DEBUG);
        }

        @Override
        public void onSkipToPrevious() {
            logMessage(TAG + "onSkipToPrevious :: Invoked...", Log.DEBUG);
        }
    }

    /**
     * Subclasses need to implement this method and return the VideoView's current position in ms.
     * @return the VideoView's current position in ms.
     */
    protected abstract int getCurrentVideoPosition();

    // The object used to receive notification about Android TV Launcher video playback changes
    protected ATVLauncherVideoPlaybackListener mLauncherPlaybackListener;

    private MediaSession mMediaSession;

    public final String TAG = VideoPlayingActivityLeanback.class.getSimpleName();

    // Allow subclasses to enable logging output
    protected boolean mLogging = false;

    /**
     * The same action set is returned for every state; the state argument does not change it.
     */
    private long getAvailableActions(int state) {

        long actions = (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH);

        return actions;
    }

    /**
     * Initializes a new MediaSession object, releasing the previous one if it is still active.
     */
    private void initMediaSession() {
        if (isLollipop()) {

            logMessage("initMediaSession :: Invoked....", Log.DEBUG);

            // An active session is released before a new one replaces it, so repeated calls never
            // leave two sessions claiming media buttons; an inactive previous session is not
            // released here.
            if ((mMediaSession != null) && mMediaSession.isActive()) {
                mMediaSession.release();
            }

            // The activity TAG doubles as the session tag.
            mMediaSession = new MediaSession(this, TAG);
            mMediaSession.setCallback(new MediaSessionCallback());
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                                   MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);

            // Registering a controller on the activity lets getPlaybackState() read back the state
            // this session publishes.
            setMediaController(new MediaController(VideoPlayingActivityLeanback.this, mMediaSession.getSessionToken()));

            // Each new session starts in STATE_NONE, so the launcher sees no playback until a
            // subclass reports one.
            setPlaybackState(PlaybackState.STATE_NONE);

        } else {
            logMessage("initMediaSession :: Couldn't create MediaSession object.  API level is " + Integer.toString(Build.VERSION.SDK_INT),
                    Log.WARN);
        }
    }

    /**
     * Text metadata is staged first, and nothing is published until the artwork fetch ends in
     * success or failure.
     */
    private void updateMediaSessionData(FenberenVideoSession videoSession) {

        // Requires Leanback support and Lollipop
        if (FenberenApplication.isLeanbackSupported() && isLollipop()) {

            final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

            // Update text data for use on AndroidTV Launcher screen
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                    videoSession.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                    videoSession.getArtistName());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                    videoSession.getMediaSessionMetaDataKeyArtUri());

            // Update text data for general use
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE,
                    videoSession.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST,
                    videoSession.getArtistName());

            // Update album art for use on AndroidTV Launcher screen
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(videoSession.getMediaSessionMetaDataKeyArtUri())).
                    setProgressiveRenderingEnabled(true).
                    build();
            // The fetch starts here, but no callback runs before subscribe() is called below.
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, mContext);

            // Create DataSubscriber that is used when data source finishes fetching image and metadata is finished.
            BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
                // This runs on both the success and failure paths, so the metadata is always set,
                // with or without artwork.
                void finishCreateMediaSession() {
                    // Finish MediaSession creation by setting metadata on the instance
                    mMediaSession.setMetadata(metadataBuilder.build());

                    // Re-activate MediaSession now that metadata is set
                    mMediaSession.setActive(true);
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    finishCreateMediaSession();
                    // Release DataSource resources
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }

                // A null bitmap still publishes the text metadata, just without METADATA_KEY_ART.
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    // Add artwork to metadata
                    if (bitmap != null) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                    }
                    finishCreateMediaSession();
                    // Release DataSource resources
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }
            };

            // Execute data fetch
            dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
        }
    }

    protected void allowVideoPlaybackInATVLauncher(boolean canPlayBehindLauncher) {

        // Stays false unless requestVisibleBehind() runs and grants the request; the listener is
        // told this result either way.
        boolean allow = false;

        // Requires Lollipop and 'Leanback' on the current device
        if (FenberenApplication.isLeanbackSupported() && isLollipop()) {
            // This repeats a check already made on the line above, so the else branch is never
            // reached.
            if (FenberenApplication.isLeanbackSupported()) {

                logMessage("allowVideoPlaybackInATVLauncher :: " + Boolean.toString(canPlayBehindLauncher), Log.INFO);

                allow = requestVisibleBehind(canPlayBehindLauncher);

            } else {
                logMessage("allowVideoPlaybackInATVLauncher :: Not allowing playback on AndroidTV Launcher.  Android OS or Lollipop check failed", Log.WARN);
            }
        }

        // The listener is notified even when the platform checks fail, in which case it receives
        // false.
        if (mLauncherPlaybackListener != null) {
            // Notify activity that setting was changed
            mLauncherPlaybackListener.onLauncherPlaybackRequested(allow);
        } else {
            logMessage("allowVideoPlaybackInATVLauncher :: Not invoking ATVLauncherVideoPlaybackListener.  It's null!", Log.WARN);
        }
    }

    protected int getPlaybackState() {

        int playbackState = PlaybackState.STATE_NONE;

        logMessage("getPlaybackState :: Invoked...", Log.INFO);

        if (isLollipop()) {
            // The controller is the one set in initMediaSession(); a null state means nothing has
            // been published yet and is reported as STATE_NONE.
            PlaybackState state = getMediaController().getPlaybackState();
            if (state != null) {
                playbackState = state.getState();
                logMessage("getPlaybackState :: Returning playback state " + state.toString(), Log.INFO);
            } else {
                logMessage("getPlaybackState :: Returning playback state " + Integer.toString(PlaybackState.STATE_NONE), Log.INFO);
            }
        } else {
            logMessage("getPlaybackState :: Can't retrieve PlaybackState from MediaController. API level is " + Integer.toString(Build.VERSION.SDK_INT), Log.WARN);
        }

        return playbackState;
    }

    /**
     * Method that should be invoked prior to fetching the video and setting the video playback state.
     * The MediaSession.Callback methods must be updated for the MediaSession to work properly
     * @param sessionType The FenberenVideoSession.FenberenSessionTypeEnum constant for the video type
     */
    protected void initUpdateMediaSessionMetadata(final FenberenVideoSession.FenberenSessionTypeEnum sessionType, final HashMap<Object, Object> videoHash, Object[] tracksArray, int currentTrackNumber) {

        // Requires Leanback support and Lollipop
        if (FenberenApplication.isLeanbackSupported() && isLollipop()) {

            // Every metadata update recreates the session, so the state returns to STATE_NONE
            // until setPlaybackState() is called again.
            initMediaSession();

            final FenberenVideoSession videoSession = new FenberenVideoSession();

            // Grab relevant info for the current track
            String title = FenberenVideoSession.getCurrentTrackTitle(videoHash, tracksArray, currentTrackNumber);
            videoSession.setTitle(title);

            String artistName = FenberenVideoSession.getCurrentTrackArtistName(videoHash, tracksArray, currentTrackNumber);
            videoSession.setArtistName(artistName);

            // Grab playback image URL
            if (videoHash.containsKey("image3x4")) {
                String image3x4Url = videoHash.get("image3x4").toString();
                videoSession.set3x4ImageUriForType(image3x4Url, sessionType);
                videoSession.setMediaSessionMetaDataKeyArtUri(videoSession.get3x4ImageUri());

                // Update the MediaSession metadata
                updateMediaSessionData(videoSession);
            } else if (videoHash.containsKey("image4x3")) {
                String image4x3Url = videoHash.get("image4x3").toString();
                videoSession.set4x3ImageUriForType(image4x3Url, sessionType);
                videoSession.setMediaSessionMetaDataKeyArtUri(videoSession.get4x3ImageUri());

                // Update the MediaSession metadata
                updateMediaSessionData(videoSession);
            } else {
                // If the images are not available grab them from the concert hash in the background

                String concertId = ((HashMap<Object, Object>) tracksArray[currentTrackNumber]).get("concert_id").toString();
                LoadConcert loadConcert = new LoadConcert(concertId, new LoadConcert.LoadConcertListener() {
                    @Override
                    public void onLoadConcertRequestFinished(boolean success, boolean isAuthorized, boolean isCpm, String sku, HashMap<Object, Object> concertHash, Object[] trackOrderingArr) {

                        // The fetched image URL gets a fixed size and quality suffix, giving for
                        // example ".../height/350/quality/80".
                        Object image3x4 = (concertHash == null) ? null : concertHash.get("image3x4");
                        if (image3x4 == null) {
                            logMessage("onLoadConcertRequestFinished :: No 3x4 image available for the concert", Log.WARN);
                            return;
                        }
                        String fullImageURL = image3x4.toString() + "/height/350/quality/80";

                        // Caches the full image URL
                        videoSession.set3x4ImageUri(fullImageURL);

                        videoSession.setMediaSessionMetaDataKeyArtUri(videoSession.get3x4ImageUri());
                        // Called from the loader's callback; updateMediaSessionData() publishes to
                        // whichever session is current when the image arrives.
                        updateMediaSessionData(videoSession);
                    }
                });
                // Run on the thread pool so this concert load runs concurrently with other
                // AsyncTasks instead of queuing behind them.
                loadConcert.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            logMessage("updateMediaSessionMetadata :: Not updating MetaData in MediaSession object.  API level is " + Integer.toString(Build.VERSION.SDK_INT), Log.WARN);
        }
    }

    public boolean isLollipop()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void logMessage(String message, int logLevel)
    {
        if (mLogging) {
            Logging.logInfoIfEnabled(TAG, message, logLevel);
        }
    }

    /**
     * Initialize the MediaSession API if the OS is Lollipop (API 21) or higher
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session exists from creation, so setPlaybackState() can be called before any
        // metadata is loaded.
        initMediaSession();
    }

    /**
     * Release the MediaSession API resources if the the OS is Lollipop (API 21) or higher and the MediaSession is not null
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is released after the superclass teardown has run.
        releaseMediaSession();
    }

    @Override
    public void onVisibleBehindCanceled() {

        if (mLauncherPlaybackListener != null) {
            // Notify activity that visible behind playback has been cancelled
            mLauncherPlaybackListener.onLauncherPlaybackCancelled();
        } else {
            logMessage("onVisibleBehindCanceled :: Not invoking onLauncherPlaybackCancelled callback.  The interface is null", Log.WARN);
        }
        super.onVisibleBehindCanceled();
    }

    public void releaseMediaSession() {
        // The session is deactivated before being released, and nothing happens unless the API
        // level is Lollipop or higher.
        if (mMediaSession != null && isLollipop()) {
            mMediaSession.setActive(false);
            mMediaSession.release();
        } else {
            logMessage("releaseMediaSession :: Not releasing MediaSession.  The MediaSession object is null", Log.WARN);
        }
    }

    /**
     * Method that allows setting a listener for handling Android TV Launcher video playback.
     * @param listener A listener that handles video playback requests and cancellations in the Android TV Launcher page.
     */
    public void setATVLauncherVideoPlaybackListener(ATVLauncherVideoPlaybackListener listener) {
        mLauncherPlaybackListener = listener;
    }

    /**
     * Method that should be invoked after the current track or playlist's playback state changes
     * @param playbackState The new video playback state
     */
    protected void setPlaybackState(int playbackState) {
        if (isLollipop()) {

            logMessage("setPlaybackState :: Setting new PlaybackState on the MediaSession object", Log.INFO);

            PlaybackState.Builder builder = new PlaybackState.Builder();

            long actions = getAvailableActions(playbackState);
            builder.setActions(actions);

            // The position is taken when the state is built, so each call freezes the current
            // playhead into the reported state.
            int currentPosition = getCurrentVideoPosition();
            // Always reported at normal speed, including while paused.
            float playbackSpeed = 1.0f;

            builder.setState(playbackState, currentPosition, playbackSpeed);

            PlaybackState playbackStateObject = builder.build();

            // This requires initMediaSession() to have run, which onCreate() ensures.
            mMediaSession.setPlaybackState(playbackStateObject);
        } else {
            logMessage("setPlaybackState :: Not setting playback state.  API level is " + Integer.toString(Build.VERSION.SDK_INT), Log.WARN);
        }
    }

}
