package com.fenberen.core.video;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.tppauth.api.TPPEvent;
import com.fenberen.auth.tppauth.api.TPPWebCastType;
import com.fenberen.auth.tppauth.api.interfaces.TPPWebCastsRequest;
import com.fenberen.cast.CastHelper;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

/**
 * Watches the playback position of a video, keeps the seekbar and time views up to date,
 * shows or hides the buffering overlay and sends watch pings to the API.<br>
 * Start the monitoring with {@link #startSeekBarListenerThread(boolean, String, String)} and stop it with
 * {@link #cancelSeekBarListenerThread(int)}.
 *
 * Call {@link #setIsInService(boolean)} if used in class that is only running code for a service.
 *
 */
public class VideoPlaybackMonitor implements Logging.MessageLogger {


    private transient Thread bufferWatchThread;
    private transient Thread seekBarThread;
    private BufferedForTooLongListener bufferedForTooLongListener;
    /**Position, in milliseconds, after which the current video counts as watched for the guest user counter.*/
    private static final int GUEST_WATCH_TIME = 22000;
    /**See {@link #GUEST_WATCH_TIME}.  This parameter defines how many times a guest user can watch times {@link #GUEST_WATCH_TIME} before being nudged to log in*/
    private static final int GUEST_WATCHED_VIDEOS_BEFORE_LOGIN_POPUP = 5;
    /**Time, in milliseconds, where it's formally admitted that there's some sort of network error.*/
    private static final int BUFFER_ERROR_THRESHOLD = 60000;
    private static final String TAG = "VideoPlaybackMonitor";
    private CastHelper mCastHelper;
    private TPPEvent qTppEvent;
    /**This boolean controls whether logging messages with this class are displayed to the console.*/
    private boolean isLoggingOn = false;
    /**Number of milliseconds betwen each ping call to fenberen.*/
    private static final int WATCH_PING_INTERVAL = 30000;
    /**Amount of time it takes between each check of the seekbar thread to see if the position in the video has moved*/
    private static final int SLEEP_TIME = 200;
    /**Maximum value of the buffer.  If this value is hit, it's determined that the user has a network problem and the buffer overlay should be displayed.**/
    private static final int BUFFER_COUNT_THRESHOLD = 3000;
    /**With each iteration where buffering occurs, the buffer count grows by this amount.*/
    private static final int BUFFER_COUNT_INTERVAL = 500;
    //USE_FLOOR and USE_CEILING are for the getTimeForUnix() method.
    /**Should normally be 0 or 1, will use the floor() math method when truncating a flow to a whole number.**/
    private static final int USE_FLOOR = 0;
    /**Should normally be 0 or 1, will use the ceiling() math method when truncating a flow to a whole number.**/
    private static final int USE_CEILING = 1;
    public static final int END_CANCEL = 0;
    public static final int PAUSE_CANCEL = 1;
    //Sends a pause ping and stops the threads.  Used when the video has been paused for an inordinate amount of time.
    public static final int PING_PAUSE_STOP_THREADS = 2;
    public static final int NO_EVENT_NOT_CANCELLED = 3;
    private boolean mThrottleLogMessages = false; //log all messages for QA
    private int mLogMessageThrottleCounter = 0;
    /**Controls if isRunning boolean is true or not.  If this is false, seekbar thread checks exit.**/
    private boolean isRunning = false;
    private boolean isPaused = false;
    private boolean isUserSeeking = false;
    /**
     * Other services can use this class to watch the video position.
     * If true we won't call/rely\on certain UI elements.
     */
    private boolean isInService = false;
    private boolean isGuestVideoCounterIncremented = false;
    private Handler handler;
    private FenberenActivity fenberenActivity;
    private VideoView videoview;
    /**This reference contains all of the ui views needed to run this class.  Used to find views as no view objects exist in the parent layout.*/
    private ViewGroup videoViewViewGroup;
    /**Used to update the total time view of the video we are currently playing.**/
    private TextView totalTimeTextView;
    /**Used to update the remaining time view of the video we are currently playing.**/
    private TextView timeRemainingTextView;
    /**Contains the RelativeLayout used as the overlay that is shown when the video is buffering.**/
    private RelativeLayout progressBarOverlayLayout;
    /**Contains a reference to the progress bar text view inside the overlay progress bar.**/
    private TextView progressTextView;
    /**Contains a pointer to the seekbar object in the UI**/
    private SeekBar videoPlayerSeekBar;
    private transient int currentVideoPosition = 0;
    private transient int lastVideoPosition = -1;
    /**
     * Used to time when to fade in/out the progress bar.
     * If buffer count is higher than BUFFER_COUNT_THRESHOLD then the progress bar should show.
     */
    private transient int bufferCount = 0;
    /**
     * Video position, in milliseconds, at which the next watch ping may be sent.
     */
    private int nextPingTime = WATCH_PING_INTERVAL;
    /**
     * Important exception...Since this counter is incremented from a timer and not on the actual movement of the cursor
     * this can be called repeatedly as long as the cursor doesn't move, giving it an incorrect sense of time passed.
     * To create an accurate measurement of elapsed time for when to next ping, don't increment if cursor is not moving.
     */
    private transient int cumulativeVideoWatchedTime = 0;
    /**Used to determine how far forward or backward the seekbar slider was moved by the user.**/
    private transient int positionAfterSeeking = 0;
    private String currentConcertId = "";
    private String track = "";
    private String currentConcertName = "";
    private String qPingBaseUri = "video/ping";
    /**Used to determine if the seekbar is paused by the user.  If it is, this counter will keep track of how many check in the pause cycle are performed.**/
    private int pauseCount = 0;
    private double bufferingSince = 0;
    private Runnable seekBarRunnable = new Runnable() {
        final String tag = "seekBarRunnable :: ";

        public void run() {
            while (shouldThreadsRun()) {
                try {
                    if (getVideoDuration() > 0) {
                        updateUIWithHandler(updateVideoSeekbarTotalDurationRunnable);
                    }
                    updateUIWithHandler(setTotalTimeTextRunnable);
                    if (isPaused) {
                        Thread.sleep(SLEEP_TIME);
                        logMessage(tag + "Video is paused!!!", 3);
                        logMessage(tag + "CumulativeWatchTime :: " + Integer.toString(cumulativeVideoWatchedTime), 3);
                        // Reset to 0 on every playing iteration, so only an unbroken pause reaches
                        // the limit.
                        pauseCount++;
                        // 240 checks of at least 200 ms each is about 48 seconds of pause before
                        // the pause ping is sent and the threads stop.
                        if (pauseCount > 240) {
                            //Shut down the threads if the player has been paused for too long.
                            logMessage(tag + "Video Paused for way too long...sending pause ping and shutting down threads!", 4);
                            // This sets isRunning false and interrupts this thread, so the next
                            // sleep or loop check ends the loop.
                            cancelSeekBarListenerThread(PING_PAUSE_STOP_THREADS); //do a pause ping then cancel.
                        }
                    } else {
                        //important
                        if (!isPaused && isRunning == true) {
                            Thread.sleep(SLEEP_TIME);
                            pauseCount = 0;
                            logMessage(tag + "VSU :: isPaused " + Boolean.toString(isPaused), 4);
                            logMessage(tag + "VSU :: bufferCount " + Integer.toString(bufferCount), 4);
                            //Increment guest watched video counter here, if it's time.
                            if (currentVideoPosition >= GUEST_WATCH_TIME) {
                                incrementGuestVideosCounter(); //will return if the user is not a guest user.
                            }
                            //Post to facebook if the facebook post hasn't yet been posted AND the current position is set to post.
                            if (checkPostFacebookTimeline(fenberenActivity, currentVideoPosition)) {
                                // Assumes fenberenActivity is an AuthActivity;
                                // checkPostFacebookTimeline returns false in a service, so this
                                // cast runs only with an activity.
                                updateUIWithHandler(((AuthActivity) fenberenActivity).qFacebookHelper.buildPostConcertToFBTimelineRunnable(currentConcertName, currentConcertId));
                            }
                            // Position 0 is skipped so the seekbar is not pulled back to the start
                            // before the first real position arrives.
                            if (!isUserSeeking && currentVideoPosition != 0) {
                                updateUIWithHandler(updateSeekbarProgressRunnable);
                            }
                        } else {
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                    // Secondary progress is refreshed even while paused, so the buffered range
                    // keeps growing on screen.
                    if (videoview != null) updateUIWithHandler(updateSeekbarBufferRunnable);
                    updateUIWithHandler(setCurrentTimeTextRunnable);
                } catch (InterruptedException e1) {
                    //Interrupted when the threads are cancelled.
                    logMessage(tag + "Thread InterruptedException caught", 4);
                    break;
                } catch (Exception genericE) {
                    logMessage(tag + "General Thread Exception", 6);
                    genericE.printStackTrace();
                    // Any other error ends this thread for good while isRunning stays true; the
                    // buffer watch thread keeps running.
                    return;
                }
            }
        }
    };
    private Runnable updateVideoSeekbarTotalDurationRunnable = new Runnable() {
        @Override
        public void run() {
            videoPlayerSeekBar.setMax(getVideoDuration());
        }
    };
    private Runnable updateSeekbarProgressRunnable = new Runnable() {
        @Override
        public void run() {
            videoPlayerSeekBar.setProgress(currentVideoPosition);
        }
    };
    private Runnable updateSeekbarBufferRunnable = new Runnable() {
        @Override
        public void run() {
            float bufferDouble = videoview.getBufferPercentage();
            bufferDouble = bufferDouble / 100;
            logMessage("BufferPercent = " + Float.toString(bufferDouble), 4);
            // Bumped to full at 99% so the buffered fill reaches the end of the bar.
            if (bufferDouble >= .99)
                bufferDouble = 1;
            //Setting secondary progress bar fill amount.
            try {
                // Example: 45% of a 200000 ms video gives a secondary progress of 90000.
                bufferDouble = bufferDouble * getVideoDuration();
                logMessage("SeekBarFillAmount = " + Float.toString(bufferDouble), 4);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
            videoPlayerSeekBar.setSecondaryProgress((int) bufferDouble);
        }
    };
    /**Sets the marker that indicates the total time of the video on the player.**/
    private Runnable setTotalTimeTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The cast assumes the seekbar's parent is a LinearLayout; a null view is caught
                // below.
                if (!isUserSeeking && (((LinearLayout) videoPlayerSeekBar.getParent()).getVisibility() == View.VISIBLE) &&
                        getVideoDuration() > 0 && (!totalTimeTextView.getText().equals(FenberenActivity.timeAsString(getVideoDuration(), "null")))) {
                    totalTimeTextView.setText(FenberenActivity.timeAsString(getVideoDuration(), "null"));
                }
            } catch (NullPointerException e) {
                logMessage("setTotalTimeTextRunnable :: Can't update time view is null.", 5);
            }
        }
    };
    /**Sets the marker that indicates the current playback time on the player.**/
    final Runnable setCurrentTimeTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isUserSeeking && (((LinearLayout) videoPlayerSeekBar.getParent()).getVisibility() == View.VISIBLE) && currentVideoPosition != 0) {
                    timeRemainingTextView.setText(FenberenActivity.timeAsString(currentVideoPosition, null));
                }
            } catch (Exception e) {
                logMessage("VideoPlayerSeekBarRunnable - Time Remaining Exception Caught", Log.DEBUG);
            }
        }
    };
    final Runnable showBufferingOverlay = new Runnable() {
        private final String tag = "showBufferingOverlay :: ";

        @Override
        public void run() {
            logMessage(tag + "Video Not Playing :: SHOWING BUFFER LAYOUT!", 3);
            int overlayWidth, overlayHeight;
            //prevents overlay from growing wider as it's redrawn.
            overlayWidth = (videoViewViewGroup.getMeasuredWidth() > videoViewViewGroup.getLayoutParams().width) ? videoViewViewGroup.getMeasuredWidth() : videoViewViewGroup.getLayoutParams().width;
            // In landscape the activity's fullscreen height is used instead of the measured one.
            overlayHeight = (fenberenActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? videoViewViewGroup.getMeasuredHeight() : fenberenActivity.fullscreenheight;
            // New layout params are set only when the width differs, which avoids a relayout on
            // each of the repeated posts.
            if (progressBarOverlayLayout.getMeasuredWidth() != overlayWidth) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(overlayWidth, overlayHeight);
                progressBarOverlayLayout.setLayoutParams(rlp);
            }
            progressBarOverlayLayout.setVisibility(View.VISIBLE);
            // The text inside the overlay stays hidden; only the spinner layout shows.
            progressTextView.setVisibility(View.GONE);
        }
    };
    final Runnable hideBufferingOverlay = new Runnable() {
        private final String tag = "hideBufferingOverlay :: ";
        @Override
        public void run() {
            //Check if we can / should run here so we don't hide the buffer layout after the threads have been stopped.
            if (shouldThreadsRun()) {
                logMessage(tag + "Video Playing :: HIDING BUFFER LAYOUT!", 3);
                if (progressBarOverlayLayout.getVisibility() == View.VISIBLE) {
                    logMessage("Buffer overlay is visible...hiding....", 3);
                    //check again in case the threads were stopped in the meantime.
                    if (shouldThreadsRun())
                        progressBarOverlayLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    final Runnable reportBufferingForTooLongRunnable = new Runnable() {
        private final String tag = "reportBufferingForTooLongRunnable :: ";
        @Override
        public void run() {
            // The report is dropped if the threads stopped while this was queued on the handler.
            if (shouldThreadsRun()) {
                logMessage(tag + "Buffering for too long has occurred!", Log.DEBUG);
                if (bufferedForTooLongListener != null)
                    bufferedForTooLongListener.onBufferedTooLong();
            }
        }
    };

    /**
     * This thread is dedicated to making checks very quickly (100ms intervals compared to the seekbar thread's 200ms interval)
     * and hides / shows the buffer overlay depending on if the seek bar has changed position between checks.
     */
    private Runnable bufferWatchRunnable = new Runnable() {
        private final String tag = "bufferWatchRunnable :: ";

        @Override
        public void run() {
            while (shouldThreadsRun()) {
                try {
                    // 100 ms steps; bufferingSince below counts these steps, not wall time.
                    Thread.sleep(100);
                    setCurrentVideoPosition();
                    // Positions here are rounded to 100 ms, so movement under about 50 ms counts
                    // as not moving.
                    if (getCurrentVideoPosition(false) > lastVideoPosition) {
                        logMessage(tag + "currentVideoPosition is greater than last recorded position...video is playing.", 4);
                        //If we get here, the video is playing normally.
                        //In order to keep consecutive buffer instances from building up and ultimately displaying the progressbar if any one buffer reaches the threshold
                        // the buffer count is decreased by 2x the interval that is counted.  This takes care of things.
                        if (bufferCount > 0)
                            bufferCount = bufferCount = bufferCount - (BUFFER_COUNT_INTERVAL * 2);
                        //..and show the playing state.
                        setCurrentVideoPosition();
                        // Uses the field values, which setCurrentVideoPosition() has just
                        // refreshed.
                        checkRecordFenberenWatch(currentVideoPosition, nextPingTime);
                        // A ping or cancel may have stopped the monitor, so no hide is posted
                        // after that.
                        if (isRunning == false)
                            return;
                        updateUIWithHandler(hideBufferingOverlay);
                    } else if (getCurrentVideoPosition(false) == lastVideoPosition) {
                        logMessage(tag + "currentVideoPosition is equal to the last recorded position...video is not playing (possibly buffering).", 5);
                        /*
                         * The position did not move.  Unless the video is paused, grow the buffer count and
                         * show the buffering overlay once it reaches the threshold.
                         */
                        setCurrentVideoPosition();
                        if (!isPaused) {
                            // Growth stops at 3000; from 0 it takes six still steps (about 600 ms)
                            // to reach the threshold.
                            if (bufferCount < BUFFER_COUNT_THRESHOLD)
                                bufferCount = bufferCount + BUFFER_COUNT_INTERVAL;
                            if (isBuffering()) {
                                //At this point, we're really sure that the video is sitting still....
                                //...so show the buffering overlay.
                                updateUIWithHandler(showBufferingOverlay);
                                // Adds 100 per still step, so 60000 is crossed after about 600
                                // still steps once buffering is shown.
                                bufferingSince += 100;
                                if (bufferingSince > BUFFER_ERROR_THRESHOLD) {
                                    //more than a minute has gone by and the buffer hasn't recovered.  Report this to a listener.
                                    updateUIWithHandler(reportBufferingForTooLongRunnable);
                                }
                            } else {
                                updateUIWithHandler(hideBufferingOverlay);
                                bufferingSince = 0;
                            }
                        }
                    }
                } catch (InterruptedException e1) {
                    //Interrupted when the threads are cancelled.
                    logMessage("Thread InterruptedException caught", Log.INFO);
                    break;
                } catch (IllegalStateException e2) {
                    logMessage("Thread InterruptedException caught", Log.ERROR);
                    // An IllegalStateException from the player ends monitoring with an END_CANCEL
                    // ping, and the loop then sees isRunning false.
                    cancelSeekBarListenerThread(END_CANCEL);
                    e2.printStackTrace();
                } catch (Exception genericE) {
                    logMessage("bufferWatchRunnable has died...Unhandheld Exception has occured", Log.ERROR);
                    genericE.printStackTrace();
                    return;
                }
            }
        }
    };

    /**
     * Constructor for this class.  Monitors the given video view without any UI elements.
     * @param videoview
     */
    public VideoPlaybackMonitor(VideoView videoview) {
        this.videoview = videoview;
    }

    public VideoPlaybackMonitor(CastHelper castHelper) {
        this.mCastHelper = castHelper;
        this.isInService = true;
    }

    /**
     * Constructor for this class.  Clients of this class call this constructor from
     * an android activity.
     *
     * @param a        get the context
     * @param videoView
     * @param seekBar
     */
    public VideoPlaybackMonitor(FenberenActivity a, VideoView videoView, SeekBar seekBar) {
        fenberenActivity = a;
        videoview = videoView;
        videoViewViewGroup = (ViewGroup) videoView.getParent().getParent();
        totalTimeTextView = (TextView) videoViewViewGroup.findViewById(R.id.totalTimeTextView);
        timeRemainingTextView = (TextView) videoViewViewGroup.findViewById(R.id.timeRemainingTextView);
        progressBarOverlayLayout = (RelativeLayout) videoViewViewGroup.findViewById(R.id.progressBarOverlay);
        progressTextView = (TextView) videoViewViewGroup.findViewById(R.id.textViewInsideProgressBarOverlay);
        videoPlayerSeekBar = seekBar;
        handler = a.getFenberenActivityHandler();
        init();
    }

    /**
     * Gets the current video position from the video view or, when in a service, from the cast device.
     *
     * @param returnExactPosition true for the exact position, false for the position rounded to 100 ms.
     * @return the current video position.  If the video view reports 100 ms or less, the last recorded position
     * is returned; 0 if the cast device can't be reached.
     */
    private synchronized int getCurrentVideoPosition(boolean returnExactPosition) {
        if (isInService == false) {
            if (videoview != null) {
                try {
                    int tempPosition = videoview.getCurrentPosition();
                    logMessage("getCurrentVideoPosition :: tempPosition = " + Integer.toString(tempPosition), 3);
                    // Readings of 100 ms or less fall through and return the last stored position
                    // instead.
                    if (tempPosition > 100)   //below 100 tempPosition returning zero (bad).
                        if (returnExactPosition) {
                            return tempPosition;
                        } else {
                            return getRoundedVideoPosition(tempPosition);
                        }
                } catch (IllegalStateException e) {
                    logMessage("getCurrentVideoPosition :: IllegalStateException thrown from VideoView", 5);
                    logMessage("getCurrentVideoPosition :: " + e.toString(), 6);
                }
            }
            // Also the fallback when the player throws, so callers keep the last known position
            // rather than 0.
            return currentVideoPosition;    //return last current video pos to fix issue where entire activity is destroyed
        } else {
            try {
                if (returnExactPosition) {
                    return (int) mCastHelper.getCurrentMediaPosition();
                } else {
                    return getRoundedVideoPosition((int) mCastHelper.getCurrentMediaPosition());
                }
            } catch (TransientNetworkDisconnectionException e) {
                // A cast connection problem reads as position 0, which setCurrentVideoPosition()
                // then stores.
                return 0;
            } catch (NoConnectionException e) {
                return 0;
            }
        }
    }

    /**
     * Gets the time from the videoview (normally in milliseconds), to a time readable by the fenberen servers
     *
     * @param timeInMilliSeconds - the milliseconds that should be truncated to seconds
     * @param giveWhichValue     - {@link #USE_FLOOR} or {@link #USE_CEILING}
     * @return the time in seconds.  If {@link #USE_FLOOR} is given, math.floor() will be used.  If {@link #USE_CEILING} is given math.ceiling will be used.
     * Any other value returns the given time unchanged.
     */
    private static int getTimeForUnix(int timeInMilliSeconds, int giveWhichValue) {
        double interimTime = 0;
        int returnTime = 0;
        switch (giveWhichValue) {
            // 30999 ms gives 30 seconds.
            case USE_FLOOR:
                interimTime = Math.floor(timeInMilliSeconds / 1000F);
                returnTime = (int) interimTime;
                break;
            // 30001 ms gives 31 seconds.
            case USE_CEILING:
                interimTime = Math.ceil(timeInMilliSeconds / 1000F);
                returnTime = (int) interimTime;
                break;
            default:
                // Any other selector returns the milliseconds unchanged, not seconds.
                returnTime = (int) (float) timeInMilliSeconds;
                break;
        }
        return returnTime;
    }

    private synchronized int getVideoDuration() {
        return videoview != null ? videoview.getDuration() : 0;
    }

    /**
     * Used to manage playback of videos for guest users.
     * After the user watches {@link #GUEST_WATCHED_VIDEOS_BEFORE_LOGIN_POPUP} videos of
     * {@link #GUEST_WATCH_TIME} time, they will be nuged to log in.
     *
     * @see #GUEST_WATCHED_VIDEOS_BEFORE_LOGIN_POPUP
     * @see #GUEST_WATCH_TIME
     */
    private void incrementGuestVideosCounter() {
        //shortcut...if the guest watch counter has already been increased for the current fenberen watch OR this isn't a guest user...get out of here.
        if (isGuestVideoCounterIncremented || fenberenActivity == null || !fenberenActivity.isGuestUser())
            return;

        // The count is kept in shared preferences, so it lasts across app restarts.
        int guestWatchedVideosCount = FenberenApplication.Fenberen.getSharedPrefs().getInt("watched_videos_guest_count", 0);
        guestWatchedVideosCount++;
        SharedPreferences.Editor sharedPrefs = FenberenApplication.Fenberen.getSharedPrefs().edit();
        sharedPrefs.putInt("watched_videos_guest_count", guestWatchedVideosCount);
        // commit() writes synchronously on this worker thread, so the value is stored before the
        // login check.
        sharedPrefs.commit();
        isGuestVideoCounterIncremented = true; //sets the value to true so the counter is only increased once per video watch.

        //if the number of videos the guest has watched is equal to the number of videos we said we'd nudge them about, do so here.
        if (guestWatchedVideosCount == GUEST_WATCHED_VIDEOS_BEFORE_LOGIN_POPUP) {
            // The count is removed on reaching 5, so the prompt returns after five more counted
            // videos.
            fenberenActivity.removeSetting("watched_videos_guest_count");
            ((AuthActivity) fenberenActivity).requestLoginUI(32, 0);
        }
    }

    /**
     * Called once the activity constructor has set up the fields.
     */
    private void init() {
        logMessage("VideoPlaybackMonitor Class Initiated", Log.DEBUG);
    }

    private void initiateFenberenVideoPingApi(int currentPosition) {
        logMessage("initiateFenberenVideoPingApi :: " + "A request to ping the fenberen WATCH api has been requested....", Log.INFO);
        // Moved ahead before any check, so a skipped ping still waits another 30000 ms of
        // position.
        nextPingTime = currentPosition + WATCH_PING_INTERVAL;    //update nextPing time as soon as it's called (or it's going to get called over and over because the time is never changing).
        // Needs only one of track or concert id to be set.
        if ((!track.equals("")) || (!currentConcertId.equals(""))) {
            if (isRunning == true) {
                // Without a connected cast session local playback pings; with one, only the
                // session master pings, so two devices don't report the same watch.
                boolean isSessionMasterCheck = (mCastHelper == null || !mCastHelper.isConnected() || mCastHelper.getFenberenCastSessionManager().getIsSessionMaster());
                if (isSessionMasterCheck) {
                    //send the regular watch ping.
                    sendPingToApi(0, cumulativeVideoWatchedTime, currentPosition);
                } else {
                    logMessage("initiateFenberenVideoPingApi :: " + "Not sending ping as checks did not pass validation.  Is this the ChromeCast session master?", Log.WARN);
                }
            }
        } else {
            logMessage("Ping NOT sent..playUrl or ConcertID empty!", Log.ERROR);
        }
    }

    private void resetValues() {
        logMessage("Resetting Values...", Log.INFO);
        seekBarThread = null;
        bufferWatchThread = null;
        nextPingTime = WATCH_PING_INTERVAL;
        currentConcertId = "";
        track = "";
        currentConcertName = "";
        cumulativeVideoWatchedTime = 0;
        currentVideoPosition = 0;
        lastVideoPosition = 0;
        positionAfterSeeking = 0;
        bufferCount = 0;
        pauseCount = 0;
        isRunning = false;
        isPaused = false;
        isUserSeeking = false;
        isGuestVideoCounterIncremented = false;
    }

    /**
     * Sends a ping with the times truncated downwards to whole seconds to the API webservice.
     * @param endPingType - the ping type, based on the type of event that initiated this call.
     */
    private void sendPingToApi(int endPingType, int timePlayedInApi, int currentVideoPositionApi) {
        // The base uri picks the API: the default watch endpoint or the TPP webcast endpoint; any
        // other value sends nothing.
        if (qPingBaseUri.equals("video/ping")) {
            try {
                HashMap<String, Object> fenberenApiArgs = new HashMap<String, Object>();
                fenberenApiArgs.put("context", FenberenApplication.Fenberen);
                fenberenApiArgs.put("token", FenberenApplication.Fenberen.getProfile().getToken().getToken());
                fenberenApiArgs.put("concert_id", currentConcertId);
                fenberenApiArgs.put("track", track);
                // Both times are sent in whole seconds, rounded down: 61900 ms becomes 61.
                fenberenApiArgs.put("time_played", getTimeForUnix(timePlayedInApi, USE_FLOOR));
                fenberenApiArgs.put("current_position", getTimeForUnix(currentVideoPositionApi, USE_FLOOR));
                VideoPingApi ping = new VideoPingApi(qPingBaseUri);
                ping.setPingType(endPingType);
                ping.execute(fenberenApiArgs);
            } catch (Exception e) {
                logMessage("SendPingToApi Failed", Log.ERROR);
                e.printStackTrace();
            }
        } else if (qPingBaseUri.equals(TPPWebCastsRequest.API_TPP_WEB_CASTS.toString())) {
            // Uses only the first webcast type of the event; qTppEvent must be set through
            // setTppEvent first.
            FenberenApplication.Fenberen.getTppController().ping("",
                    FenberenApplication.Fenberen.getProfile().getToken().getToken(),
                    Integer.parseInt(qTppEvent.getId()),
                    Integer.parseInt(((TPPWebCastType) qTppEvent.getWebCastTypes().get(0)).getId()),
                    getTimeForUnix(timePlayedInApi, USE_FLOOR), getTimeForUnix(currentVideoPositionApi, USE_FLOOR),
                    new FenberenApiSyncListener() {
                        @Override
                        public void onResponseReceived(HashMap hashMap, String s, String s1, String s2) {
                            Log.d(TAG, "onResponseReceived() called with: " + "\napiResponse = [" + hashMap + "]\napiService = [" + s + "]" + "\njsonUp = [" + s1 + "]\njsonReturn = [" + s2 + "]");
                        }
                    });
        }
    }

    /**
     * Minor set method that adds the number of milliseconds watched to a <i>cumulative</i> value.
     * This handy little number helps determine how many milliseconds of a movie were watched.
     * Just because a concert is 141 minutes does not mean the user actually
     * <i>saw</i> 141 minutes of the video.  Track cumulatively.
     *
     * @param currentPosition - current movie position
     * @param lastPosition    - last video position, returned from {@link #getCurrentVideoPosition(boolean)}.
     * @return the total number of milliseconds watched, compared to the total amount
     * of time the movie itself runs in real time.
     */
    private synchronized int setCumulativeWatchTime(int currentPosition, int lastPosition) {
        logMessage("setCumulativeWatchTime ::  isPaused :: " + Boolean.toString(isPaused)
                + " isRunning :: " + Boolean.toString(isRunning)
                + " isBuffering :: " + Boolean.toString(isBuffering()), 3);
        // Paused, stopped or buffering steps add nothing, so stalls and pauses don't count as
        // watched time.
        if ((isPaused == true) || (!isRunning == true) || isBuffering()) {
            logMessage("setCumulativeWatchTime :: " + "Skipped recording video watched time.  Difference between last recorded position and current position is larger than 2000 ms!", Log.WARN);
        } else {
            // A jump from 0 to more than 2000 ms is treated as a resume or seek, not as watching.
            if (!testVideoResumed(currentPosition, lastPosition)) {
                int positionDiff = currentPosition - lastPosition;
                // Rounds the step up to 100 ms: a 150 ms step adds 200.
                double positionDiffRounded = Math.ceil(positionDiff / 100F);
                positionDiffRounded = Math.ceil(positionDiffRounded * 100);
                int positionDiffInt = (int) positionDiffRounded;
                logMessage("setCumulativeWatchTime :: " + "Adding " + Integer.toString(positionDiffInt) + " to cumulativeWatchedTime", 2);
                cumulativeVideoWatchedTime += positionDiffInt;
            } else {
                logMessage("setCumulativeWatchTime :: " + "Not incrementing cumulativeVideoWatchedTime....video seems to have been resumed.", Log.WARN);
            }
        }
        logMessage("setCumulativeWatchTime :: " + "cumulativeVideoWatchedTime :: " + Integer.toString(cumulativeVideoWatchedTime), Log.INFO);
        logMessage("setCumulativeWatchTime :: " + "currentVideoPosition       :: " + Integer.toString(currentPosition), Log.DEBUG);
        return cumulativeVideoWatchedTime;
    }

    /**
     * Gets and sets the integer that controls the current position of the video player in the activity.
     * <p/>
     * This method receives a result from {@link #getCurrentVideoPosition(boolean)}, the most expensive method in
     * this entire file.  Use this when calling easy tests and things and not {@link #getCurrentVideoPosition(boolean)}.
     */
    private synchronized void setCurrentVideoPosition() {
        // Positions of 100 ms or less never become lastVideoPosition, so it holds the last real
        // reading.
        if (currentVideoPosition > 100) {
            lastVideoPosition = currentVideoPosition;
        }
        // While paused or stopped the stored position stays, so a pause shows as no movement.
        if ((isPaused == false) && (isRunning == true)) {
            currentVideoPosition = getCurrentVideoPosition(false);
        }
        /*
         * If the current position is greater than the last seekbar position as a result of a getCurrentPosition() call
         * then add the difference to the cumulative watch time.
         */
        if (currentVideoPosition > lastVideoPosition) {
            setCumulativeWatchTime(currentVideoPosition, lastVideoPosition);
        }
        logMessage("setCurrentVideoPosition :: currentVideoPosition = " + Integer.toString(currentVideoPosition), 4);
    }

    /**
     * Determines if the video was resumed from a previous position, i.e. the last position is below 1 ms
     * and the current one is more than 2000 ms further.
     *
     * @param currentPositionPassed
     * @param lastPositionPassed
     * @return TRUE the video was resumed
     * FALSE the video was NOT resumed
     */
    private boolean testVideoResumed(int currentPositionPassed, int lastPositionPassed) {
        boolean returnValue = false;
        // Only a start from 0 (or the -1 initial value) can count as a resume.
        if (lastPositionPassed < 1) {
            if (currentPositionPassed - lastPositionPassed > 2000) {
                logMessage("testVideoResumed :: " + "Video seems to have been resumed from a previous position.", Log.WARN);
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Sends the ping for the given cancel type and stops the threads, unless it's a {@link #PAUSE_CANCEL}.
     *
     * @param cancelType - 0-2
     * @see #END_CANCEL
     * @see #PAUSE_CANCEL
     * @see #PING_PAUSE_STOP_THREADS
     */
    public void cancelSeekBarListenerThread(int cancelType) {
        // True only for PAUSE_CANCEL, so a pause keeps isRunning true and the threads alive while
        // END_CANCEL and PING_PAUSE_STOP_THREADS stop them.
        boolean keepThreadsRunning = (cancelType == PAUSE_CANCEL);
        logMessage("cancelSeekBarListenerThread :: Request to cancel/ping....keep threads running? = "
                + Boolean.toString(keepThreadsRunning), Log.DEBUG);
        setIsRunningBoolean(keepThreadsRunning, cancelType);
    }

    /**
     * Will return true if the user hasn't posted to fb
     * and is watching a concert that has gone over the pre-determined threshold in seconds.
     *
     * @param actContext
     * @param currentVideoPos
     * @return
     */
    protected boolean checkPostFacebookTimeline(FenberenActivity actContext, int currentVideoPos) {
        boolean returnValue = false;
        boolean postValidates = false;
        if (!this.isInService && actContext != null) {
            AccessToken session = AccessToken.getCurrentAccessToken();
            //is true for session being open AND token is non-expired
            boolean isSessionNonExpired = (session != null && !AccessToken.getCurrentAccessToken().isExpired());
            // The 10000 ms threshold is fixed here; the helper decides whether a post is still
            // pending.
            if (isSessionNonExpired && ((AuthActivity) actContext).qFacebookHelper.checkProcessTimelinePost(true) && currentVideoPos >= 10000) {
                postValidates = true;
            }
            if (postValidates) {
                returnValue = true;
            } else {
                //Show the checked values via logcat.
                logMessage("checkPostFacebookTimeline :: facebookTimelinePostComplete = " + ((AuthActivity) actContext).qFacebookHelper.mFacebookTimelinePostCompleted
                        + "\nfbHelper.getFbSession() null ? = " + Boolean.toString(AccessToken.getCurrentAccessToken() == null)
                        + "\ncurrentVideoPosition = " + Integer.toString(currentVideoPos), Log.WARN);
            }
        }
        return returnValue;
    }

    /**
     * Tests to see if the user has watched a fenberen concert long enough to send the next watch ping,
     * and requests it if so.
     *
     * @param currentVideoPosition
     * @param nextPingTime
     */
    protected synchronized void checkRecordFenberenWatch(int currentVideoPosition, int nextPingTime) {
        // Both conditions must hold: the position has reached nextPingTime and at least 30000 ms
        // were really watched, so a seek past the mark does not ping on its own.
        if (currentVideoPosition >= nextPingTime && cumulativeVideoWatchedTime >= WATCH_PING_INTERVAL) {
            logMessage("checkRecordFenberenWatch :: " + "Ping will be requested.... " + "currentVideoPosition :: " + Integer.toString(currentVideoPosition) + " nextPingTime :: " + Integer.toString(nextPingTime), Log.DEBUG);
            initiateFenberenVideoPingApi(currentVideoPosition);
        }
    }

    public String getCurrentConcertName() {
        return currentConcertName;
    }

    /**
     * @return the track that is currently playing.
     */
    public String getCurrentlyPlayTrackNumber() {
        return track;
    }

    public synchronized boolean getIsInService() {
        return isInService;
    }

    /**
     * Flag for whether the user is moving the seekbar in the activity to a new location.
     *
     * @return TRUE if the user is seeking to another position in the video.
     * FALSE if they aren't.
     */
    public synchronized boolean getIsUserSeeking() {
        return isUserSeeking;
    }

    /**
     * Used to handle any work that needs the video position before the user seeks in
     * the seekbar before being updated by {@link #setPositionAfterSeeking(int)}.
     *
     * @return the position at which the video <i>was</i> at time of the seek attempt.
     */
    public synchronized int getLastRecordedVideoPosition() {
        return lastVideoPosition;
    }

    /**
     * Returns the value
     *
     * @return TRUE when the video is paused
     * FALSE when it's not paused.
     */
    public synchronized boolean getPausedState() {
        return isPaused;
    }

    /**
     * Called as the video is moved to the new position.
     */
    public synchronized int getPositionAfterSeeking() {
        // Getting this value also forces the buffer count to the threshold, so the overlay logic
        // treats the seek as buffering until playback moves.
        bufferCount = BUFFER_COUNT_THRESHOLD;   //inits a video buffer delay.
        return positionAfterSeeking;
    }

    /**
     * Returns the position in millis rounded to the nearest 100 millis.
     *
     * @param currentVideoPositionPassed - The current position of the video
     * @return
     */
    public int getRoundedVideoPosition(int currentVideoPositionPassed) {
        // Example: 12345 ms gives 123.45, rounded to 123, returned as 12300.
        float posFloat = (currentVideoPositionPassed / 100F);
        //rounds to nearest whole int.
        posFloat = Math.round(posFloat);
        posFloat = posFloat * 100;
        return Math.round(posFloat);
    }

    /**
     * Getter for resturning if the seekbar is running or not.
     * @return - true if it is, otherwise false.
     * @see #setIsRunningBoolean(boolean, int)
     */
    public synchronized boolean getSeekbarStatus() {
        return isRunning;
    }

    /**
     * Returns a value describing if the video is playing or not.  The {@link #bufferWatchRunnable} sets
     * a buffer value that is changed according to what the state of the video is.
     * For every 100ms or so the thread is working, if the video is not moving a value that controls the buffer amount is
     * incremented by a set amount.
     * <p/>
     * If the buffer reaches {@link #BUFFER_COUNT_THRESHOLD}, this method returns true, subsequently causing the progress bar to begin to display
     * if it hasn't already.
     *
     * @return True if the video is buffering or no video is playing
     * False if the video is playing
     */
    public synchronized boolean isBuffering() {
        logMessage("isBuffering :: bufferCount :: " + Integer.toString(bufferCount), Log.INFO);
        boolean isBufferingReturnValue = false;
        if (bufferCount >= BUFFER_COUNT_THRESHOLD)
            isBufferingReturnValue = true;
        logMessage("isBuffering :: Is video buffering? :: " + Boolean.toString(isBufferingReturnValue), 3);
        return isBufferingReturnValue;
    }

    @Override
    public void logMessage(String message, int debugLevel) {
        if (isLoggingOn) {
            if (mThrottleLogMessages) {
                mLogMessageThrottleCounter++;
                // When throttling, only every fifth message is logged.
                if (mLogMessageThrottleCounter > 4) {
                    mLogMessageThrottleCounter = 0;
                } else {
                    return;
                }
            }
            Logging.logInfoIfEnabled(TAG, message, debugLevel);
        }
    }

    /**
     * Called to forcably set the buffer to the max.
     */
    public synchronized void setBufferToMax() {
        // Twice the threshold means it takes six playing steps to clear, longer than a normal
        // stall.
        bufferCount = BUFFER_COUNT_THRESHOLD * 2;
        int infoLevel = Log.WARN;
        logMessage(("sendBufferToMax :: " + "A request to max the buffer has been made!"), 5);
        logMessage("sendBufferToMax :: " + "New bufferCount is " + Integer.toString(bufferCount), infoLevel);
    }

    /**
     * Sets the buffer count to 0.
     */
    public synchronized void setBufferToMin() {
        bufferCount = 0;
        int infoLevel = Log.WARN;
        logMessage(("sendBufferToMin :: " + "A request to kill the buffer has been made!"), infoLevel);
        logMessage("sendBufferToMin :: " + "New bufferCount is " + Integer.toString(bufferCount), 5);
    }

    public void setBufferedForTooLongListener(BufferedForTooLongListener bufferedForTooLongListener) {
        this.bufferedForTooLongListener = bufferedForTooLongListener;
    }

    /**
     * Sets the ID of the concert being viewed
     *
     * @param currentConcertId String representing the id of the concert.
     */
    public void setCurrentConcertId(String currentConcertId) {
        this.currentConcertId = currentConcertId;
    }

    public void setCurrentConcertName(String currentConcertName) {
        this.currentConcertName = currentConcertName;
    }

    /**
     * Sets the track that is being played.  It is sent with the watch pings.
     *
     * @param currentConcertTrackNumber
     */
    public void setCurrentPlayTrack(String currentConcertTrackNumber) {
        track = currentConcertTrackNumber;
    }

    /**
     * Starts or stops the monitoring threads and, depending on the cancel event, sends a ping
     * and resets the related fields to the default values.
     *
     * @param newValue  set this to true if the threads should run.
     * @param cancelEvent Indicates what happened so we can decide what API call to make and what the
     *                    current boolean values are.
     */
    public synchronized void setIsRunningBoolean(boolean newValue, int cancelEvent) {
        // Set before the threads are interrupted so each loop's shouldThreadsRun() check fails
        // even if an interrupt lands outside sleep().
        isRunning = newValue;
        //newValue set to true from the main video class if it should be running
        if (isRunning)
            logMessage("setIsRunningBoolean :: " + "isRunning is TRUE....thread should be running", 3);
        else {
            if (seekBarThread != null) {
                seekBarThread.interrupt();
                seekBarThread = null;
            }
            if (bufferWatchThread != null) {
                bufferWatchThread.interrupt();
                bufferWatchThread = null;
            }
            logMessage("setIsRunningBoolean :: " + "isRunning is FALSE....thread should exit", 3);
        }

        if (cancelEvent != NO_EVENT_NOT_CANCELLED) {
            int pingType = -1;
            switch (cancelEvent) {
                case END_CANCEL:
                    //this can be called a second time by the activity with zeroes as values.
                    //No reason to send an END_CANCEL ping with them.
                    if (cumulativeVideoWatchedTime == 0 || currentVideoPosition == 0) {
                        logMessage("Attempt to send END_CANCEL ping CANCELLED...", Log.INFO);
                        logMessage("Ping of type END_CANCEL should NEVER be sent with values of 0!", 4);
                        logMessage("currentVideoPosition = " + Integer.toString(currentVideoPosition), 4);
                        logMessage("cumulativeVideoWatchedTime = " + Integer.toString(cumulativeVideoWatchedTime), 4);
                        logMessage("Could be the result of two calls to cancel() from the activity", Log.INFO);
                    } else {
                        // A normal end is sent as ping type 2, not 0, so the server sees the same
                        // type as a long-pause stop.
                        pingType = PING_PAUSE_STOP_THREADS;
                    }
                    break;
                case PAUSE_CANCEL:
                    pingType = PAUSE_CANCEL;
                    break;
                case PING_PAUSE_STOP_THREADS:
                    // A pause that runs too long (PING_PAUSE_STOP_THREADS) is reported with the
                    // same ping type as a plain pause; only the threads' state differs.
                    pingType = PAUSE_CANCEL;
                    break;
            }

            // Skipped when pingType stays -1, as in the skipped END_CANCEL case.
            if (pingType != -1)
                sendPingToApi(pingType, cumulativeVideoWatchedTime, currentVideoPosition);

            //set local field values back to 0 so the class can be reused
            if (cancelEvent == END_CANCEL)
                resetValues();
        }
    }

    /**
     * Sets a flag to indicate the user is moving the seekbar to the left or right.  Will be set to
     * true in the onStartTrackingTouch method.
     * <p/>
     * The value to which this is set to should be true when the user is moving the seekbar, and false
     * when the user has released the slider at another position.
     *
     * @param userIsSliding - True when the user is seeking to a new position, otherwise false.
     */
    public synchronized void setIsUserSeeking(boolean userIsSliding) {
        isUserSeeking = userIsSliding;
    }

    public void setNonDefaultPingBaseUri(Uri baseQRequestUri) {
        qPingBaseUri = baseQRequestUri.toString();
    }

    /**
     * 
     * Sets the paused state of the monitor.
     * 
     * @param isPaused this value should be true when the current movie being viewed in the activity is 
     * paused.  False if it is not.
     */
    public synchronized void setPausedState(boolean isPaused) {
        this.isPaused = isPaused;
    }

    /**
     * Gets the current position from the cast device and, if it is more than 2000 ms away from
     * the last recorded position, calls {@link #setPositionAfterSeeking(int)} with it.
     *
     * @throws IllegalArgumentException if this monitor has no cast helper.
     */

    public void setPositionAfterCastSeek() {
        if (mCastHelper == null) {
            // Only the cast constructor sets mCastHelper, so this is for cast monitors only.
            throw new IllegalArgumentException("You can't do this if you're not casting!");
        }
        if (!mCastHelper.isConnected()) {
            logMessage("setNewPositionAfterCastSeek :: " + "CastHelper is not connected...", 5);
        } else {
            try {
                // A change of 2000 ms or less from the last position is treated as normal
                // playback, not a seek.
                int castDevicePosition = getRoundedVideoPosition((int) mCastHelper.getCurrentMediaPosition());
                boolean isNotMovedBeyondThreshold = castDevicePosition >= lastVideoPosition - 2000 && castDevicePosition <= lastVideoPosition + 2000;
                if (isNotMovedBeyondThreshold) {
                    //User has not seeked.
                    logMessage("setNewPositionAfterCastSeek :: " + "Current cast video position is within range....not setting new position after seek (not a seek).", 5);
                } else {
                    //user did seek.
                    logMessage("setNewPositionAfterCastSeek :: " + "Current cast video position is NOT within range....setting new position after seek (user seeked to new position).", 5);
                    setPositionAfterSeeking(castDevicePosition);
                }
            } catch (TransientNetworkDisconnectionException e) {
                logMessage("setNewPositionAfterCastSeek :: " + e.getMessage(), 6);
            } catch (NoConnectionException e) {
                logMessage("setNewPositionAfterCastSeek :: " + e.getMessage(), 6);
            }
        }
    }

    /**
     * This value represents the latest position that the user chose when
     * they moved the slider.
     *
     * @param newPositionAfterSeeking the new position in the activity which the user selected in
     *                                the seekbar.
     */
    public synchronized void setPositionAfterSeeking(int newPositionAfterSeeking) {
        positionAfterSeeking = newPositionAfterSeeking;
        //reset last and current video pos to prevent funny wats
        currentVideoPosition = (int) (Math.round(positionAfterSeeking / 100F) * 100F);
        // Last and current are made equal so the jump is not added to the watched time.
        lastVideoPosition = currentVideoPosition;
        logMessage("setPositionAfterSeeking :: positionAfterSeeking :: " + Integer.toString(positionAfterSeeking), Log.INFO);
        logMessage("setPositionAfterSeeking :: currentVideoPosition :: " + Integer.toString(currentVideoPosition), Log.DEBUG);

        //clear the time spent buffering.
        bufferingSince = 0;
    }

    public void setTppEvent(TPPEvent qTppEvent) {
        this.qTppEvent = qTppEvent;
    }

    /**
     * If this value returns true we can safely assume that the monitoring threads should keep running.
     *
     * @return - true when isRunning is set and there is a video view (or, in a service, a cast helper).
     * false if the threads should end.
     */
    protected boolean shouldThreadsRun() {
        String message;
        boolean returnValue = false;
        if (isRunning) {
            if (isInService) {
                // In a service no video view is needed; the cast helper stands in for it.
                returnValue =  (mCastHelper != null);
                message = "All flags pass validation!";
            } else if (videoview != null) {
                message = "All flags pass validation!";
                returnValue = true;
            } else {
                message = "Flag failed :: videoview is null and this object is NOT in a service!";
            }
        } else {
            message = "Flag failed :: isRunning is false!";
        }
        logMessage(message, Log.DEBUG);
        return returnValue;
    }

    /**
     * Starts the thread that shows / hides the buffering overlay.
     */
    public void startBufferWatchThread() {
        logMessage("Start buffer overlay watch thread started....", Log.INFO);
        // A new thread is made on each call; a thread started earlier is not stopped here.
        bufferWatchThread = new Thread(bufferWatchRunnable);
        bufferWatchThread.start();
    }

    /**
     * @param isRunningBoolean - This should be set to true when the person is in the activity that contains the substance of this class.
     *                         Call this method with this flag as true from onCreate() or onResume().
     * @param concertTrack     - The track in the album that is being watched.
     * @param concertId        - The id of the concert being viewed in the activity.
     */
    public void startSeekBarListenerThread(boolean isRunningBoolean, String concertTrack, String concertId) {
        // Starting sends no ping; passing false here would stop any old threads without a ping
        // before new ones start.
        setIsRunningBoolean(isRunningBoolean, NO_EVENT_NOT_CANCELLED);
        setCurrentPlayTrack(concertTrack);
        setCurrentConcertId(concertId);
        // Both threads loop only while shouldThreadsRun(), so isRunning must already be true or
        // they exit at once.
        startBufferWatchThread();
        startSeekbarThread();
    }

    public void startSeekbarThread() {
        logMessage("Start Seekbar Thread Called", Log.INFO);
        seekBarThread = new Thread(seekBarRunnable);
        seekBarThread.start();
    }

    protected synchronized void updateUIWithHandler(Runnable runnable) {
        String message;
        // Service monitors post no UI work, since they have no views or handler.
        if (!isInService) {
            logMessage("updateUI :: " + "Instance is not a Service, calling to update UI", 3);
            // The video view and cast constructors set no handler, so UI updates are dropped for
            // them.
            if (handler != null) {
                handler.post(runnable);
            } else {
                message = "updateUI :: " + "Handler is null.  Cannot execute!";
                logMessage(message, Log.DEBUG);
            }
        } else {
            message = "updateUI :: " + "Instance is in a Service, not updating UI";
            logMessage(message, Log.DEBUG);
        }
    }

    public interface BufferedForTooLongListener {
        void onBufferedTooLong();
    }
}
