package com.fenberen.core.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.fenberen.utils.Logging;

// Wraps the current playback state of the videoview and the Uri of the video content being played so these values can be
// saved/restored.
public class VideoViewCustom extends ResizableVideoView implements MediaPlayer.OnInfoListener {

    /**
     * Callback fired from onInfo when MediaPlayer reports MEDIA_INFO_VIDEO_RENDERING_START. That
     * info listener is only registered on API 17 and up, so below that this never fires.
     */
    public interface OnInfoVideoRenderedListener{
        /**
         * Called when the video has successfully been rendered on the screen.  The MediaPlayer.OnPreparedListener callback is not sufficient
         * as it only invokes it's callback when the streaming has buffered enough to play and is ready to 'start' playback.  This does not
         * guarantee that the video is immediately rendered on the screen...it simply fires when the first set of content hits the MediaPlayer
         * internally.!= the subsequent display/rendering of this content.  This generally lags the time the OnPreparedListener is invoked
         */
        void onVideoRendered();
    }

    /**
     * Log tag; messages go out only while mLogging is true.
     */
    static private final String TAG = "VideoViewCustom";
    protected boolean mLogging = false;

    /**
     * This gets invoked when the first frame is rendered to the video view. The MediaPlayer.OnPreparedListener callback is not sufficient as it
     * only invokes it's callback when the streaming has buffered enough to play and is ready to 'start' playback.  This does not
     * guarantee that the video is immediately rendered on the screen...it simply fires when the first set of content hits the MediaPlayer
     * internally.  This generally lags the time the OnPreparedListener is invoked.
     */
    private OnInfoVideoRenderedListener qOnInfoVideoRenderedListener;

    /**
     * This represents the currently loaded video Uri within this videoview instance (does not store any history...only the last one applied).
     */
    private Uri mCurrentVideoUri = null;

    /**
     * This represents the current media player playback state (PLAYING, PAUSED, etc.)
     */
    protected volatile Enum<VideoViewPlaybackState> mCurrentPlaybackState = VideoViewPlaybackState.IDLE;

    // enum state machine for the videoview

    /**
     * Defines the current playback state of the videovew.
     */
    public enum VideoViewPlaybackState {

        /**
         * Default state of the videoview before a video is loaded
         */
        IDLE,

        /**
         * The videoview is requesting the loading of new content from the server.
         */
        LOAD_REQUESTED,

        /**
         * The videoview is in a playing state.
         */
        PLAYING,

        /**
         * The videoview is paused.
         */
        PAUSED,

        /**
         * The videoview is in the process of seeking a new position in the video.
         */
        SEEKING,

        /**
         * The process of buffering.
         */
        BUFFERING,

        /**
         * The videoview has suspended itself.
         */
        SUSPENDED,

        /**
         * This state should only arise following the load state
         */
        PREPARE_REQUIRED,

        /**
         * This state should only arise following the load state and where the HLS stream must satisfy the request for playback by starting
         * at the where passed into the seek method.
         */
        HLS_START_AT_SEEK
    }

    /**
     * The caller's prepared listener. The view registers itself with super instead, so
     * super.onPrepared always runs before this one.
     */
    private MediaPlayer.OnPreparedListener qCallerOnPreparedListener;

    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets the current video Uri being played in the videoview
     *
     * @return Uri to the video content
     */
    public Uri getCurrentVideoUri() {
        // Only restoreVideoUri and setVideoURI change this, so it may be null before either is
        // called.
        return mCurrentVideoUri;
    }

    /**
     * Gets the current videview playback state
     */
    public synchronized Enum<VideoViewPlaybackState> getCurrentVideoViewPlaybackState() {
        // Writes outside the synchronized setter (pause, resume, start, stop, suspend) rely on the
        // field being volatile to be visible here.
        return mCurrentPlaybackState;
    }

    @Override
    public void logMessage(String pMessage, int pPriority) {
        if (mLogging) {
            Logging.logInfoIfEnabled(TAG, pMessage, pPriority);
        }
    }

    /**
     * Logs the Media Player info messages and notifies the rendered listener once frames start being rendered to the screen
     */
    @Override
    public boolean onInfo(MediaPlayer pMediaPlayer, int pWhat, int pValue) {

        String what = "NOT DEFINED BY API?";

        // Codes not listed keep the "NOT DEFINED BY API?" label and are only logged.
        switch (pWhat) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                what = "Bad Interleaving";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                what = "Buffering Ended";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                what = "Buffering Start";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                what = "Metadata Update";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                what = "Not Seekable";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                what = "Subtitle Timed Out";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                what = "Unknown Message";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                what = "Unsupported Subtitle";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                what = "Video Rendering Start";
                // Runs on every rendering-start event, not just the first, so the listener may be
                // called again after a new Uri is set.
                if (qOnInfoVideoRenderedListener != null) {
                    this.logMessage("onInfo :: " + qOnInfoVideoRenderedListener.getClass().getSimpleName() + " is not null.  Invoking callback", Log.DEBUG);
                    qOnInfoVideoRenderedListener.onVideoRendered();
                }
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                what = "Video Track Lagging";
                break;
        }

        this.logMessage("onInfo :: MediaPlayer message reported " + what + " (" + Integer.toString(pWhat) + ") with extra "
                + Integer.toString(pValue), Log.INFO);

        // Returning true marks every info event as handled, including ones this switch does not
        // recognise.
        return true;
    }

    /**
     * Intercept the onPrepared listener call back so you can perform your own custom operations
     */
    @Override
    public void onPrepared(MediaPlayer pMediaPlayer) {
        // Super runs first so the view finishes its own prepare handling before the caller sees
        // the player.
        super.onPrepared(pMediaPlayer);
        if (qCallerOnPreparedListener != null) {
            qCallerOnPreparedListener.onPrepared(pMediaPlayer);
        }
    }

    @Override
    public void pause() {
        super.pause();

        // The state is set after super returns, so if super throws, the state keeps its old value.
        mCurrentPlaybackState = VideoViewPlaybackState.PAUSED;

        logMessage("pause invoked...", Log.DEBUG);
    }

    /**
     * Restores the previous history state of the application from.  Should only be applied within the context of restoring a history state.
     *
     * @param pUri
     */
    public void restoreVideoUri(Uri pUri) {
        // Only stores the Uri. It neither loads content nor changes the playback state.
        this.mCurrentVideoUri = pUri;
    }

    /**
     * Call Video View resume method and set current playback state to playing
     */
    @Override
    public void resume() {
        super.resume();

        // Marks PLAYING whether or not playback actually resumes.
        mCurrentPlaybackState = VideoViewPlaybackState.PLAYING;

        logMessage("resume invoked...", Log.DEBUG);
    }

    /**
     * Sets the current playback state for the videoview
     *
     * @param pNewVideoViewPlaybackState New playback state
     */
    public synchronized void setCurrentVideoViewPlaybackState(VideoViewPlaybackState pNewVideoViewPlaybackState) {

        // A null argument throws here, before the state is changed.
        logMessage("setCurrentVideoViewPlaybackState :: Setting new PlaybackState for the videoview to " + pNewVideoViewPlaybackState.toString(),
                Log.DEBUG);

        mCurrentPlaybackState = pNewVideoViewPlaybackState;
    }

    public void setOnInfoVideoRenderedListener(OnInfoVideoRenderedListener pOnInfoVideoRenderedListener) {
        this.qOnInfoVideoRenderedListener = pOnInfoVideoRenderedListener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener pListener) {

        qCallerOnPreparedListener = pListener;

        // A null listener is passed straight through, so onPrepared is no longer routed through
        // this view. Any other listener is wrapped by registering this view.
        if (pListener == null) {
            super.setOnPreparedListener(pListener);
        }
        else {
            super.setOnPreparedListener(this);
        }
    }

    /**
     * Sets the new videoUri for the videoview.  We wrap this method within VideoViewCustom so we can
     * maintain access to the currently loaded Uri for history state save restore operations.
     *
     * @param pUri New video content Uri
     */
    @Override
    @TargetApi(17)
    public void setVideoURI(Uri pUri) {

        this.mCurrentVideoUri = pUri;

        // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so the info listener is
        // attached only from there.
        if (android.os.Build.VERSION.SDK_INT >= 17) { // JELLYBEAN 4.2
            this.setOnInfoListener(this);
        }

        String url = "URI is null";

        // The state moves to LOAD_REQUESTED only for a non-null Uri. A null Uri leaves the
        // previous state untouched.
        if (pUri != null) {
            url = pUri.toString();

            mCurrentPlaybackState = VideoViewPlaybackState.LOAD_REQUESTED;
        }

        this.logMessage("setVideoURI :: Video Url is " + url, Log.DEBUG);

        // The Uri and state are recorded before super, so they are already set if super triggers
        // callbacks synchronously.
        super.setVideoURI(pUri);
    }

    @Override
    public void start() {

        this.logMessage("start invoked...", Log.DEBUG);

        String printMessage = "start IGNORED...";
        int priority = Log.WARN;

        // Ignore request if videoplayerstate is playing and the videoview reports it is playing.  Otherwise we invoke the super version
        if (!(mCurrentPlaybackState.equals(VideoViewPlaybackState.PLAYING) && this.isPlaying())) {

            printMessage = "start propagated";
            priority = Log.DEBUG;

            super.start();

            // Re-set current playback state explicitly
            mCurrentPlaybackState = VideoViewPlaybackState.PLAYING;
        }

        logMessage(printMessage, priority);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();

        // IDLE is the same state as before any video was loaded.
        mCurrentPlaybackState = VideoViewPlaybackState.IDLE;

        logMessage("stop invoked...", Log.DEBUG);
    }

    @Override
    public void suspend() {
        super.suspend();

        mCurrentPlaybackState = VideoViewPlaybackState.SUSPENDED;

        logMessage("suspend invoked...", Log.DEBUG);
    }
}
