/*
 * Keeps a VideoView's audio in step with Android audio focus. requestAudioFocus registers
 * afChangeListener with the AudioManager for the music stream, and the system then calls it on
 * each focus change. Ducking saves the current music volume and starts a background AdjustVolume
 * thread that steps the volume down to half. Regaining focus starts another thread that steps it
 * back up to the saved value. Transient or full loss pauses the video, or hands that to the
 * optional AudioFocusHelperCallback. Before each new volume thread starts, the previous runnable
 * is flagged, so the older ramp stops at its next loop check.
 */
package com.fenberen.core.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.util.Log;
import android.widget.VideoView;

import com.fenberen.utils.Logging;

public class AudioFocusHelper implements Logging.MessageLogger
{
    private static final String TAG = AudioFocusHelper.class.getSimpleName();

    private final boolean qLogging = false;

    private AudioFocusHelperCallback qAudioFocusHelperCallback;

    private AudioManager am;
    private VideoView videoview;
    /**
     * Music-stream volume saved when ducking, and the gain ramp climbs back to it. It stays 0
     * until the first duck, so a gain with no duck before it ramps nothing.
     */
    private int originalVolume;
    /**
     * The latest volume thread and its runnable. killPreviousThread flags the runnable, and
     * onAudioFocusChange replaces both on each gain or duck.
     */
    private Thread adjustVolumeThread;
    private AdjustVolume adjustVolumeRunnable;

    /**
     * Milliseconds between volume steps. Each value also selects the direction in
     * AdjustVolume.run, so the two constants must stay distinct.
     */
    private static final int DUCK_SLEEP_TIME = 25;
    private static final int GAIN_SLEEP_TIME = 150;

    private OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener()
    {
        private final String TAG = " :: " + OnAudioFocusChangeListener.class.getSimpleName();

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            logMessage(TAG + "onAudioFocusChange :: Invoked with focusChange value of " + Integer.toString(focusChange), Log.DEBUG);

            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:

                    logMessage(TAG + "onAudioFocusChange :: AUDIOFOCUS_GAIN", Log.DEBUG);

                    // Resuming is left to the callback, and happens only when the view is not
                    // already playing; with no callback, a gain only restores volume.
                    if (!videoview.isPlaying() && qAudioFocusHelperCallback != null)
                    {
                        qAudioFocusHelperCallback.onAudioFocusGained();
                    }

                    // Flags the running ramp so it does not fight the new one. It is not joined,
                    // so it may finish one more step.
                    killPreviousThread();

                    adjustVolumeRunnable = new AdjustVolume(GAIN_SLEEP_TIME);
                    adjustVolumeThread = new Thread(adjustVolumeRunnable);
                    
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    logMessage(TAG + "onAudioFocusChange :: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", Log.DEBUG);
                    // Saved before ducking so the later gain ramp knows where to stop.
                    originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                    killPreviousThread();

                    adjustVolumeRunnable = new AdjustVolume(DUCK_SLEEP_TIME);
                    adjustVolumeThread = new Thread(adjustVolumeRunnable);

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    logMessage(TAG + "onAudioFocusChange :: AUDIOFOCUS_LOSS_TRANSIENT", Log.DEBUG);
                    logMessage(TAG + "onAudioFocusChange :: Request to pause video executed from " + AudioFocusHelper.TAG, Log.WARN);

                    performAudioFocusLost();

                    break;

                case AudioManager.AUDIOFOCUS_LOSS:

                    logMessage(TAG + "onAudioFocusChange :: AUDIOFOCUS_LOSS", Log.DEBUG);

                    // Full loss gives up focus and returns before the thread start below, so no
                    // volume ramp runs.
                    abandonAudioFocus();
                    performAudioFocusLost();

                    return;
            }

            // A thread just created by the gain or duck branch is not alive yet, so this starts
            // it.
            if (adjustVolumeThread != null && !adjustVolumeThread.isAlive())
            {
                adjustVolumeThread.start();
            }
        }
    };

    /**
     * Background ramp that moves the music volume one step at a time until its target is reached
     * or killThread is set.
     */
    private class AdjustVolume implements Runnable
    {
        private final String TAG = " :: " + AdjustVolume.class.getSimpleName();

        /**
         * Set by killPreviousThread on the focus callback's thread and read by both loop
         * conditions.
         */
        public boolean killThread = false;
        private int raiseOrLower;

        @Override
        public void run()
        {
            // raiseOrLower holds the sleep time passed to the constructor. Matching it against the
            // two constants picks duck or gain, and any other value does nothing.
            switch (raiseOrLower)
            {
                case DUCK_SLEEP_TIME:
                    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The target is half the starting volume, truncated: 10 gives 5, reached after
                    // five 25 ms steps; 1 gives 0; at 0 the loop never runs.
                    int idealVolume = (int) (currentVolume * 0.5f);
                    while (currentVolume > idealVolume && !killThread)
                    {
                        try
                        {
                            // An interrupt is only printed and the loop goes on, so only
                            // killThread stops it early.
                            Thread.sleep(raiseOrLower);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        logMessage(TAG + "run :: onAudioFocusChange :: Raising Stream Audio Volume", Log.DEBUG);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 0);

                        // Read back after each set so the loop tests the volume the system
                        // actually applied.
                        currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        logMessage(TAG + "run :: onAudioFocusChange :: new volume = " + Integer.toString(currentVolume), Log.DEBUG);
                    }
                    break;
                case GAIN_SLEEP_TIME:
                    int tempVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: after ducking from 10 to 5, gain climbs to 6, 7, 8, 9 and 10 at 150
                    // ms apiece, about 750 ms in all.
                    while (tempVol < originalVolume && !killThread)
                    {
                        try
                        {
                            Thread.sleep(raiseOrLower);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        logMessage(TAG + "run :: onAudioFocusChange :: Raising Stream Audio Volume", Log.DEBUG);
                        logMessage(TAG + "run :: onAudioFocusChange :: Current temp stream volume = " + Integer.toString(tempVol), Log.DEBUG);

                        am.setStreamVolume(AudioManager.STREAM_MUSIC, ++tempVol, 0);

                        tempVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                        logMessage(TAG + "run :: onAudioFocusChange :: new temp volume = " + Integer.toString(tempVol), Log.DEBUG);
                    }
                    break;
            }
        }

        public AdjustVolume(int raiseOrLower)
        {
            this.raiseOrLower = raiseOrLower;
        }
    }

    /**
     * Constructor.
     *
     * @param context to access the AudioManager
     * @param videoView The video view on the screen that can perform audio.
     */
    public AudioFocusHelper(Context context, VideoView videoView)
    {
        videoview = videoView;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Acts only while the view is playing. A callback, when set, replaces the direct pause.
     */
    private void performAudioFocusLost()
    {
        if (videoview.isPlaying())
        {
            if (qAudioFocusHelperCallback != null)
            {
                qAudioFocusHelperCallback.onAudioFocusLost();
            }
            else
            {
                videoview.pause();
            }
        }
    }

    /**
     * Gives up the audio focus held by this helper
     */
    public void abandonAudioFocus()
    {
        logMessage("abandonAudioFocus :: Audiofocus abandoned", Log.DEBUG);
        // Unregisters the same listener instance passed to requestAudioFocus, so no further focus
        // changes arrive here.
        am.abandonAudioFocus(afChangeListener);
    }

    /**
     * Flags the existing volume adjustment thread to stop execution
     */
    protected void killPreviousThread()
    {
        // Does nothing when no ramp has been made or its flag is already set.
        if (adjustVolumeThread != null && adjustVolumeRunnable != null && !adjustVolumeRunnable.killThread)
        {
            adjustVolumeRunnable.killThread = true;
        }
    }

    /**
     * Request audio focus from the OS
     */
    public void requestAudioFocus()
    {
        // Request audio focus for play back
        final int amResult = am.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // The result is only logged; neither outcome changes playback or any state here.
        switch (amResult)
        {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                logMessage("requestAudioFocus :: AUDIOFOCUS_REQUEST_GRANTED", Log.DEBUG);
                break;

            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                logMessage("requestAudioFocus :: AUDIOFOCUS_REQUEST_FAILED", Log.DEBUG);
                break;
        }
    }

    public void setAudioFocusHelperCallback(AudioFocusHelperCallback qAudioFocusHelperCallback)
    {
        this.qAudioFocusHelperCallback = qAudioFocusHelperCallback;
    }

    @Override
    public void logMessage(String message, int priority)
    {
        // Forwarded only when qLogging is true. That field is a final false here, so these
        // messages go nowhere.
        if (qLogging)
        {
            Logging.logInfoIfEnabled(TAG, message, priority);
        }
    }

    /**
     * Interface implemented by the inheriting object for notifications about audio gain and loss
     */
    public interface AudioFocusHelperCallback
    {
        /**
         * Called on gain when the view is not playing, so the implementer can resume playback.
         */
        public void onAudioFocusGained();

        /**
         * Called on transient or full loss while playing, in place of the helper pausing the view
         * itself.
         */
        public void onAudioFocusLost();
    }
}
