/*
 * Extends the custom video view to treat a stream as live, and so unseekable, when the player
 * reports MEDIA_INFO_NOT_SEEKABLE or its duration is at least LIVE_STREAM_DURATION_MARK.
 * onPrepared re-evaluates seekability and tells an optional OnMediaSeekableToggledListener, whose
 * return value records whether it was notified. While seeking is disabled, seekTo is ignored and
 * getDuration reports 0. stopPlayback and suspend clear this state before passing down, so the
 * next prepared stream is judged afresh. setVideoURI also carries a static test switch that swaps
 * in a fixed live stream URL.
 */
package com.fenberen.core.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

public abstract class LiveVideoView extends VideoViewCustom
{
    public final String TAG = LiveVideoView.class.getSimpleName();

    /**
     * Measured in milliseconds, as compared with the duration: 36,000,000 ms is ten hours, and
     * durations from there up count as live.
     */
    public static final int LIVE_STREAM_DURATION_MARK = 36000000;
    private boolean qMediaSeekDisabled = false;
    /**
     * True once the listener has acknowledged the current state by returning true. It blocks
     * repeat notifications until cleared.
     */
    private boolean qMediaSeekToggledListenerAlerted = false;
    private OnMediaSeekableToggledListener qOnMediaSeekableToggledListener;

    /** Test parameters for testing various aspects of the implementation **/
    public static boolean qTestLiveStream = false;
    public static String qLiveStreamURL = "http://vevoplaylist-live.hls.adaptive.level3.net/vevo/ch2/appleman.m3u8";
    /**
     * Starts at -1 so the first increment makes it 0 and the first call is swapped.
     */
    public static int qDebugLiveStreamTestCount = -1;

    @SuppressWarnings("unused")
    public LiveVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    public LiveVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public LiveVideoView(Context context)
    {
        super(context);
    }

    private void alertMediaSeekableToggledListener()
    {
        checkMediaSeekable();
        if (qOnMediaSeekableToggledListener != null)
        {
            logMessage("alertMediaSeekableToggledListener :: " + OnMediaSeekableToggledListener.class.getSimpleName() + " is not null.  Invoking callback", Log.DEBUG);
            if (!qMediaSeekToggledListenerAlerted)
            {
                // The listener's result decides whether later alerts are suppressed; returning
                // false lets the next onPrepared notify again.
                qMediaSeekToggledListenerAlerted = qOnMediaSeekableToggledListener.onMediaSeekableToggled(qMediaSeekDisabled);
            }
            else
            {
                logMessage("alertMediaSeekableToggledListener :: " + OnMediaSeekableToggledListener.class.getSimpleName() + " has already been alerted.  Not invoking callback", Log.WARN);
            }
        }
        else
        {
            logMessage("alertMediaSeekableToggledListener :: " + OnMediaSeekableToggledListener.class.getSimpleName() + " is null.  Not invoking callback", Log.WARN);
        }
    }

    private boolean checkMediaSeekable()
    {
        // Uses the superclass value, since this class's getDuration returns 0 while seeking is
        // disabled.
        int duration = super.getDuration();
        // Skipped only when seeking is already disabled and the duration is -1, so a NOT_SEEKABLE
        // report survives an unknown duration. A known duration below the mark re-enables seeking.
        if (!qMediaSeekDisabled || duration != -1)
        {
            // Example: 120000 ms keeps seeking on, 36000000 ms turns it off, and -1 with seeking
            // on counts as below the mark.
            boolean durationIsLessThanLiveMark = duration < LIVE_STREAM_DURATION_MARK;
            // A stream that turns live after an earlier alert clears the flag, so the listener
            // hears of the change.
            if (!durationIsLessThanLiveMark && !qMediaSeekDisabled && qMediaSeekToggledListenerAlerted)
            {
                qMediaSeekToggledListenerAlerted = false;
            }
            qMediaSeekDisabled = !durationIsLessThanLiveMark;
        }
        return !qMediaSeekDisabled;
    }

    @Override
    public int getDuration()
    {
        if (!qMediaSeekDisabled)
        {
            return super.getDuration();
        }
        else
        {
            logMessage("getDuration :: Get duration is not possible for a live stream", Log.WARN);
            // Callers get 0 instead of the stream's own duration whenever seeking is disabled.
            return 0;
        }
    }

    public boolean getMediaSeekDisabled()
    {
        return qMediaSeekDisabled;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE)
        {
            qMediaSeekDisabled = true;
        }
        return super.onInfo(mp, what, extra);
    }

   @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Seek state is settled before the superclass handles preparation.
        alertMediaSeekableToggledListener();
        super.onPrepared(mp);
    }

    public void resetMediaSeekState()
    {
        qMediaSeekDisabled = false;
        qMediaSeekToggledListenerAlerted = false;
        if (qOnMediaSeekableToggledListener != null)
        {
            // Tells the listener that seeking is enabled again. Its return value is ignored here,
            // and the alerted flag stays cleared.
            qOnMediaSeekableToggledListener.onMediaSeekableToggled(false);
        }
    }

    @Override
    public void seekTo(int msec)
    {
        if(!qMediaSeekDisabled)
        {
            super.seekTo(msec);
        }
        else
        {
            logMessage("seekTo :: Seeking is not possible for this stream", Log.WARN);
        }
    }

    @SuppressWarnings("unused")
    public void setMediaSeekDisabled(boolean qMediaSeekDisabled)
    {
        this.qMediaSeekDisabled = qMediaSeekDisabled;
    }

    public void setOnMediaSeekableToggledListener(OnMediaSeekableToggledListener qOnMediaSeekableToggledListener)
    {
        this.qOnMediaSeekableToggledListener = qOnMediaSeekableToggledListener;
    }

    /** Test hook: when qTestLiveStream is set, every other call plays qLiveStreamURL instead of the given uri.
     */
    @Override
    public void setVideoURI(Uri uri)
    {
        if (qTestLiveStream)
        {
            // On the first call -1 becomes 0, which is even, so calls one, three, five and so on
            // use qLiveStreamURL.
            qDebugLiveStreamTestCount++;
            if ((qDebugLiveStreamTestCount % 2) == 0)
            {
                uri = Uri.parse(qLiveStreamURL);
            }
        }
        super.setVideoURI(uri);
    }

    @Override
    public void stopPlayback()
    {
        // Cleared before the superclass stops, so the listener hears that seeking is enabled even
        // for a stream that was live.
        resetMediaSeekState();
        super.stopPlayback();
    }

    @Override
    public void suspend()
    {
        resetMediaSeekState();
        super.suspend();
    }

    public interface OnMediaSeekableToggledListener
    {
        boolean onMediaSeekableToggled(boolean isSeekDisabled);
    }
}
