/*
 * Adds playback monitoring and audio focus handling to the live-aware video view. Every
 * constructor builds an AudioFocusHelper bound to this view. The VideoPlaybackMonitor is made on
 * demand by initVPM, initVPMWithSeekBar or the first start. start requests focus, while
 * pause(boolean) and suspend abandon it. The destroy methods null these references, and start,
 * pause(boolean) and suspend use the helper without a null check, so they need it to exist.
 */
package com.fenberen.core.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.fenberen.core.FenberenActivity;

public class SuperVideoViewCustom extends LiveVideoView
{
    protected VideoPlaybackMonitor qVideoPlaybackMonitor;
    protected AudioFocusHelper qAudioFocusHelper;

    public SuperVideoViewCustom(Context context)
    {
        super(context);
        init(context);
    }

    public SuperVideoViewCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SuperVideoViewCustom(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        qAudioFocusHelper = new AudioFocusHelper(context, this);
    }

    public void destroyAudioFocusHelper()
    {
        qAudioFocusHelper = null;
    }

    public void destroyVideoPlaybackMonitor()
    {
        qVideoPlaybackMonitor = null;
    }

    public void destroyVideoPlayerHelpers()
    {
        destroyVideoPlaybackMonitor();
        destroyAudioFocusHelper();
    }

    public VideoPlaybackMonitor getVideoPlaybackMonitor()
    {
        return qVideoPlaybackMonitor;
    }

    public void initVPM()
    {
        qVideoPlaybackMonitor = new VideoPlaybackMonitor(this);
    }

    public void initVPMWithSeekBar(FenberenActivity activity, SeekBar seekbar)
    {
        qVideoPlaybackMonitor = new VideoPlaybackMonitor(activity, this, seekbar);
    }

    public void pause(boolean orientationChangeOccurred)
    {
        pause();
        // Needs a monitor already made by start or an initVPM call, since none is created here.
        qVideoPlaybackMonitor.setPausedState(true);
        qVideoPlaybackMonitor.cancelSeekBarListenerThread(VideoPlaybackMonitor.PAUSE_CANCEL);
        qAudioFocusHelper.abandonAudioFocus();
    }

    @Override
    public void start()
    {
        super.start();

        // Created lazily so a plain start works without a prior initVPM; an existing monitor,
        // possibly bound to a seek bar, is kept.
        if (qVideoPlaybackMonitor == null)
        {
            initVPM();
        }

        qVideoPlaybackMonitor.setPausedState(false);
        // Focus is requested after playback has begun, and the grant or refusal is only logged by
        // the helper.
        qAudioFocusHelper.requestAudioFocus();
    }

    public void start(AudioFocusHelper.AudioFocusHelperCallback audioFocusHelperCallback)
    {
        // Set before start so focus events during this playback reach the caller instead of the
        // helper pausing the view directly.
        qAudioFocusHelper.setAudioFocusHelperCallback(audioFocusHelperCallback);
        start();
    }

    /**
     * Stops playback by releasing media player resources.  Caution should be exercised:  Playback cannot begin again
     * without additional calls to re-prepare the media player.
     */
    @Override
    public void suspend()
    {
        super.suspend();

        // END_CANCEL is sent only when a monitor exists and reports an active seek bar, whereas
        // pause(boolean) cancels unconditionally.
        if (qVideoPlaybackMonitor != null && qVideoPlaybackMonitor.getSeekbarStatus())
        {
            qVideoPlaybackMonitor.cancelSeekBarListenerThread(VideoPlaybackMonitor.END_CANCEL);
        }

        qAudioFocusHelper.abandonAudioFocus();
    }
}
