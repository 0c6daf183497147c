/*
 * Drives playback of a list of tracks in the custom video view held by a VideoLayoutGTV, for TV
 * remotes, on-screen controls and launcher playback requests. onCreate wires the seek bar,
 * media-control, buffering-timeout and launcher listeners, and those paths mostly funnel into
 * togglePlayPause, pauseVideo, startVideoPlayback, cancelVideoPlayback or playNextOrPrevVideo.
 * These share the selected index into songs, the current-item map h, the paused flag and the
 * recorded position and duration, with the position also mirrored into videolayout. The position
 * and index survive recreation through the instance-state bundle, and on resume a stopped view
 * redraws the paused layout at the recorded point. Most methods dereference videolayout, its video
 * view, afHelper and qVideoPlaybackMonitor, so they rely on onCreate having run and on onDestroy
 * not yet having cleared them.
 */
package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession.FenberenSessionTypeEnum;
import com.fenberen.core.video.AudioFocusHelper;
import com.fenberen.core.video.VideoPlaybackMonitor;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.fragment.FenberenTVPlatErrorFragment;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * songs is never assigned in this class, so it must be filled elsewhere before playVideo or track
 * stepping; mVideoPlayingActivityType likewise stays NONE unless set elsewhere.
 */
@TargetApi(11)
public abstract class VideoPlayingActivity extends VideoPlayingActivityLeanback {

	/**
	 * Log tag for logMessage and the direct Logging calls; the launcher listener prefixes it to
	 * its own tag.
	 */
	public static final String TAG = "VideoPlayingActivity";
	
	/**
	 * Bundle key for the recorded position, read back in onRestoreInstanceState.
	 */
	public static final String INIT_ARG_VIDEO_POSITION = "initArgVideoPosition";
	/**
	 * Bundle key for the selected index, used both in the saved state and in the launching
	 * intent's extras, which onRestoreInstanceState keeps in step.
	 */
	public static final String INIT_ARG_CURRENT_TRACK = "initArgCurrentTrack";

	/**
	 * Selectors for playNextOrPrevVideo: NEXT_VIDEO steps currentlySelectedTrack by +1 and
	 * PREVIOUS_VIDEO by -1.
	 */
	public static final int NEXT_VIDEO     = 0;
	public static final int PREVIOUS_VIDEO = 1;
	
	/**
	 * Created in onCreate and set to null in onDestroy; only cancelVideoPlayback checks it for
	 * null, so other callers must run between those two points.
	 */
	public VideoPlaybackMonitor qVideoPlaybackMonitor;
	
	/**
	 * Gates logMessage only; it starts false, so logMessage prints nothing unless it is set to
	 * true, while the direct Logging calls in the completion listener and playNextOrPrevVideo are
	 * not gated.
	 */
	protected boolean mLogging = false;

	protected RelativeLayout mTopMenu;
	/**
	 * Holds the video view, seek bar, time labels, spinner and control views that nearly every
	 * method here reaches through.
	 */
	protected VideoLayoutGTV videolayout;

	//Types of video playing activities supported
	protected FenberenSessionTypeEnum mVideoPlayingActivityType = FenberenSessionTypeEnum.NONE;

	/**
	 * Track entries, each cast to HashMap when read and indexed by currentlySelectedTrack;
	 * playNextOrPrevVideo compares the index against its length.
	 */
	protected Object[] songs;
	
	/**
	 * Map for the current item; the keys "concert_name", "concert_id", "track" and "track_number"
	 * are read from it. For non-CONCERT sessions updateHashForCurrentTrack replaces it with
	 * songs[currentlySelectedTrack]; for CONCERT sessions it is left as it was.
	 */
	protected HashMap h;
	/**
	 * -1 means no track is selected; playVideo then sets cancelAutoPlay, and
	 * startVideoPlaybackMonitor reports track "0".
	 */
	protected int currentlySelectedTrack = -1;
	/**
	 * Copied into videolayout.currentVideoPosition by the setters and by
	 * recordCurrentVideoPositionAndDuration; this class updates it at pause, seek and restore, not
	 * continuously.
	 */
	protected int currentVideoPosition = 0;
	/**
	 * Duration that goes with currentVideoPosition; zeroed by cancelVideoPlayback(true), which
	 * makes isVideoPlaybackResumable false.
	 */
	private int currentVideoTotalTime = 0;
	
	/**
	 * Set by pauseVideo and cleared by startVideoPlayback and cancelVideoPlayback; its value is
	 * passed on to the monitor.
	 */
	protected boolean isPaused = false;
	/**
	 * Once set it is not cleared anywhere in this class, so from then on every next or previous
	 * request ends in finish().
	 */
	protected boolean cancelAutoPlay = false;

	
	/**
	 * Set by setVideoViewCustomErrorListener and null until then; bufferedForTooLongListener also
	 * reads its dismiss listener, title and message.
	 */
	private VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener videoViewCustomErrorListener;

	protected AlertFactory af;

	/**
	 * Order matters: the layout must be inflated before the views are looked up, and videolayout
	 * must be found before its seek bar, buttons and video view are handed to the listeners,
	 * AudioFocusHelper and the monitor. mContext and afHelper are not declared here, so they are
	 * inherited fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.concertplay);

		mTopMenu = (RelativeLayout) findViewById(R.id.topMenu);
		videolayout = (VideoLayoutGTV) findViewById(R.id.videolayout);
		mContext = this;
		
		// Setup our seekbar listener
		videolayout.videoPlayerSeekBar.setOnSeekBarChangeListener(mTVSeekBarChangedListener);
	
		// Setup the button listener
		videolayout.setOnMediaControlsClickedListener(qOnMediaControlsClickedListener);

		//alertfactory
		af = new AlertFactory(mContext);
		
		//Audio
		afHelper = new AudioFocusHelper(this, videolayout.videoview);
		
		//Initialize the VideoPlaybackManager
		qVideoPlaybackMonitor = new VideoPlaybackMonitor(this, videolayout.videoview, videolayout.videoPlayerSeekBar);
		// Lets the monitor report a stall; the listener below then shows the error fragment using
		// the error listener's texts.
		qVideoPlaybackMonitor.setBufferedForTooLongListener(bufferedForTooLongListener);
		
		//Initialize the LauncherVideoPlaybackListener
		setATVLauncherVideoPlaybackListener(mAtvLauncherVideoPlaybackListener);
		
	}

	/**
	 * Listeners come off first so no prepare, error or completion callback reaches the activity
	 * during teardown; destroyVideoViewViews runs last because cancelVideoPlayback still uses the
	 * video view, the time labels and the seek bar reset.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		removeVideoViewListeners();
		// The monitor is dropped only after cancelVideoPlayback has cancelled its seek bar thread.
		cancelVideoPlayback(true);
		qVideoPlaybackMonitor = null;
		destroyVideoViewViews();
	}

	/**
	 * getInt returns 0 for a missing key, so a bundle lacking these entries yields position 0 and
	 * track 0, not -1.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);

		setCurrentVideoPosition(savedInstanceState.getInt(INIT_ARG_VIDEO_POSITION));
		currentlySelectedTrack = savedInstanceState.getInt(INIT_ARG_CURRENT_TRACK);

		videolayout.setCurrentTrack(currentlySelectedTrack);

		//Keep the launching intent in sync with the restored track
		if(getIntent().getExtras() != null) {
			// Only an intent that already carried a track is updated; putExtras writes the changed
			// bundle back, so a later read of the intent sees the restored index, for example 3
			// instead of the 1 it was launched with.
			if(getIntent().getExtras().containsKey(VideoPlayingActivity.INIT_ARG_CURRENT_TRACK)) {
				Bundle intentExtras = getIntent().getExtras();
				intentExtras.putInt(VideoPlayingActivity.INIT_ARG_CURRENT_TRACK, currentlySelectedTrack);
				getIntent().putExtras(intentExtras);
			}
		}
	}

	/**
	 * The position saved is the last recorded one, not a live read from the video view.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(INIT_ARG_VIDEO_POSITION, currentVideoPosition);
		savedInstanceState.putInt(INIT_ARG_CURRENT_TRACK, currentlySelectedTrack);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Only redraws the paused controls; playback itself waits for the play/pause toggle.
	 */
	@Override
	public void onResume() {
		super.onResume();

		checkSetResumePreviousVideoPlayback();
	}

	
	/**
	 * The playing state is read from the video view before the superclass pause runs and is handed
	 * to the launcher playback support.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onPause() {
	
		allowVideoPlaybackInATVLauncher(videolayout.videoview.isPlaying());
		super.onPause();
	}
	
	/**
	 * Focus is released on every stop, paused or not; startVideoPlayback requests it again on the
	 * next start.
	 */
	@Override
	public void onStop() {
		// release audio focus
		afHelper.abandonAudioFocus();

		super.onStop();
	}



	/**
	 * A null layout transition keeps the control views from animating out while they are removed.
	 * Only a playing video is cancelled here, so a paused one keeps its recorded position fields.
	 */
	@Override
	public void finish() {
		logMessage("finish :: Invoked", 4);
		
		videolayout.setLayoutTransition(null);
		
		//Stop video playback if it is playing
		if(videolayout.videoview.isPlaying() == true) {
			cancelVideoPlayback(true);
		}

		videolayout.removePlayerControlViews();
		
		//Finish up this activity
		super.finish();
	}

	/**
	 * Null-checked, so a second call finds the bar already gone and does nothing; the bar is reset
	 * and detached from its listener before the field is cleared.
	 */
	private void destroyVideoPlayerSeekBar() {
		if(videolayout.videoPlayerSeekBar != null) {
			resetVideoPlayerSeekBar();
			// The monitor may still post a progress update to this bar; it must not reach the
			// destroyed activity.
			videolayout.videoPlayerSeekBar.setOnSeekBarChangeListener(null);
			videolayout.videoPlayerSeekBar = null;
		}
	}

	/**
	 * The seek bar and listener steps come first because they still use the bar and the video
	 * view, whose fields are set to null right after.
	 */
	private void destroyVideoViewViews() {
		destroyVideoPlayerSeekBar();
		removeVideoViewListeners();
		videolayout.playerControlsContainer = null;
		videolayout.videoview = null;
		videolayout.spinningProgressOverlay = null;
		qVideoPlaybackMonitor = null;
	}

	/**
	 * Both values must be positive: position 45000 with total 180000 is resumable, while the zeros
	 * left by cancelVideoPlayback(true) are not.
	 */
	private boolean isVideoPlaybackResumable(int inCurrentVideoPosition, int inCurrentVideoTotalTime) {
		return inCurrentVideoPosition > 0 && inCurrentVideoTotalTime > 0;
	}
	
	/**
	 * Returns the recorded field, not a live read from the video view.
	 */
	@Override
	protected int getCurrentVideoPosition() {
		return currentVideoPosition;
	}

	/**
	 * Both copies are cleared together so the layout and this class agree on the start point.
	 */
	protected void resetCurrentVideoPosition() {
		logMessage("resetCurrentVideoPosition :: " + "Invoked....", 5);
		videolayout.currentVideoPosition = 0;
		currentVideoPosition = 0;
	}

	/**
	 * Keeps this class's position and videolayout's copy equal.
	 */
	protected void setCurrentVideoPosition(int inCurrentVideoPosition) {
		videolayout.currentVideoPosition = inCurrentVideoPosition;
		currentVideoPosition = inCurrentVideoPosition;
	}
	
	/**
	 * May return null until setVideoViewCustomErrorListener has run.
	 */
	protected VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener getVideoViewCustomErrorListener() {
		return videoViewCustomErrorListener;
	}

	/**
	 * With notifyATVLauncher true the view is only paused: the monitor is told, its thread is
	 * stopped with PAUSE_CANCEL and the session shows PAUSED, so the next toggle calls
	 * startVideoPlayback. With false the view is also stopped and suspended while keeping the
	 * position, and is marked to need preparing, or an HLS start at the saved point, before it can
	 * play again; isPaused ends false there because cancelVideoPlayback clears it.
	 */
	protected void pauseVideo(boolean notifyATVLauncher) {
		logMessage("pauseVideo :: Invoked...", 3);
		isPaused = true;
	
		//Set the layout for paused video
		setPausedVideoLayout();
		
		videolayout.videoview.pause();
		// Taken after pause() and before the else branch stops the view, so the live player
		// position is used while it is still available.
		recordCurrentVideoPositionAndDuration();

		if(notifyATVLauncher) {
			//Let the launcher know playback has been paused
			qVideoPlaybackMonitor.setPausedState(isPaused);
			qVideoPlaybackMonitor.cancelSeekBarListenerThread(VideoPlaybackMonitor.PAUSE_CANCEL);

			setPlaybackState(PlaybackState.STATE_PAUSED);
		}

		else {

			cancelVideoPlayback(false);

			VideoViewCustom.VideoViewPlaybackState videoViewCustomVideoViewPlaybackState = VideoViewCustom.VideoViewPlaybackState.PREPARE_REQUIRED;

			//we could be on HLS
			if(FenberenApplication.Fenberen.preferredVideoCodec.contains("hls")) {
				// togglePlayPause answers this state by calling doHLSStartWithSeek with
				// currentVideoPosition instead of startVideoPlayback.
				videoViewCustomVideoViewPlaybackState = VideoViewCustom.VideoViewPlaybackState.HLS_START_AT_SEEK;

			}


			// PREPARE_REQUIRED makes the next togglePlayPause show the spinner and move to
			// BUFFERING instead of starting.
			videolayout.videoview.setCurrentVideoViewPlaybackState(videoViewCustomVideoViewPlaybackState);
		}
	}

	/**
	 * Requires h to hold "concert_name", and "concert_id" for the monitor start below; a missing
	 * entry gives null, whose toString throws. isPaused is cleared first, so
	 * startVideoPlaybackMonitor passes true as the thread's first argument.
	 */
	protected void startVideoPlayback() {
		logMessage("startVideoPlayback :: Invoked...", 4);
		isPaused = false;
		afHelper.requestAudioFocus();
			
		// Kept for the resume check and the resume layout's seek bar maximum.
		currentVideoTotalTime = videolayout.videoview.getDuration();

		//Manage media session metadata
		initUpdateMediaSessionMetadata(mVideoPlayingActivityType, h, songs, currentlySelectedTrack);

		//'h' may not be populated by the time the thread needs it. Pass it via object reference here
		qVideoPlaybackMonitor.setCurrentConcertName(h.get("concert_name").toString());
		
		qVideoPlaybackMonitor.setPausedState(false);
		
		//Fire off video playback
		videolayout.videoview.start();
				
		//Set PlaybackState
		setPlaybackState(PlaybackState.STATE_PLAYING);
		
		//Start the VideoPlaybackMonitor
		startVideoPlaybackMonitor();		
				
		// Installed on each start, so the end of any track played this way calls
		// autoPlayNextVideo.
		setVideoViewOnCompletionListener();			

		//Set layout to playing video state
		setVideoIsPlayingLayout();
	}
	
	
	/**
	 * Works out the track string the monitor records position against. Example: a CONCERT session
	 * with index 2 uses songs[2]'s "track_number"; another session uses h's "track", or
	 * "track_number" if "track" is absent; with no selection, or neither key, it stays "0".
	 */
	protected void startVideoPlaybackMonitor() {
		String currentPlayTrack = "0";
		
		// keep track of currently playing video in case we exit this activity
		if(currentlySelectedTrack != -1) {
			if(mVideoPlayingActivityType != FenberenSessionTypeEnum.CONCERT) {
				if(h.containsKey("track")) {
					currentPlayTrack = h.get("track").toString();	
				}

				else if(h.containsKey("track_number")) {
					currentPlayTrack = h.get("track_number").toString();
				}
			}

			else {
				// The index must be inside songs and the entry a HashMap, or this line throws.
				HashMap qCurrentTrack = (HashMap)songs[currentlySelectedTrack];
				currentPlayTrack = qCurrentTrack.get("track_number").toString();
			}
		}

		//set the current track in playback monitor so we can record the current position
		//later on in the event we don't have access to the current hashmap object
		qVideoPlaybackMonitor.setCurrentPlayTrack(currentPlayTrack);
		
		//Starts the seekbar thread if it is not already running
		if(!qVideoPlaybackMonitor.getSeekbarStatus()) {
			// The guard stops a second thread while one runs; after pauseVideo(true) cancelled it,
			// the next start passes this check and starts it again.
			qVideoPlaybackMonitor.startSeekBarListenerThread(!isPaused, currentPlayTrack, h.get("concert_id").toString());
		}
	}
	
	/**
	 * Decides by video view state: BUFFERING ignores the request, a playing view is paused with
	 * pauseVideo(true), PREPARE_REQUIRED only shows the spinner and switches to BUFFERING,
	 * HLS_START_AT_SEEK restarts from currentVideoPosition through the layout, and any other
	 * stopped state calls startVideoPlayback. Focus moves to the play/pause button first, so
	 * remote keys leave it there too.
	 */
	protected void togglePlayPause() {
		logMessage("togglePlayPause :: Invoked...", 3);
		videolayout.videoPlaybackControlsPlayPause.requestFocus();

		VideoViewCustom.VideoViewPlaybackState videoViewPlaybackState = (VideoViewCustom.VideoViewPlaybackState)videolayout.videoview.getCurrentVideoViewPlaybackState();
		logMessage("togglePlayPause :: VideoViewPlaybackState is currently " + videoViewPlaybackState.toString(), 4);
		
		//Only buffering reported by the videoview is checked here, not the videolayout
		
		if(!videoViewPlaybackState.equals(VideoViewCustom.VideoViewPlaybackState.BUFFERING)) {
			
			if (videolayout.videoview.isPlaying()) {
				logMessage("togglePlayPause :: Executing pauseVideo", 3);

				pauseVideo(true);		
			} 

			else {
				
				if(videoViewPlaybackState.equals(VideoViewCustom.VideoViewPlaybackState.PREPARE_REQUIRED)) {
					logMessage("togglePlayPause :: VideoViewPlayback state reports PREPARE_REQUIRED....showing the buffering layout", 3);
					videolayout.spinningProgressOverlay.setVisibility(View.VISIBLE);
					// While in BUFFERING further toggles are skipped until the state changes
					// again.
					videolayout.videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.BUFFERING);
				}

		
				else {

					logMessage("togglePlayPause :: Executing startVideoPlayback", 3);
					if(videoViewPlaybackState.equals(VideoViewCustom.VideoViewPlaybackState.HLS_START_AT_SEEK)) {
						videolayout.doHLSStartWithSeek(currentVideoPosition);
					}

					else {
						startVideoPlayback();
					}
				}
			}
		}

		else {
			logMessage("togglePlayPause :: Request to toggle playback has been skipped.  The video is currently buffering.", 5);
		}

	}


	/**
	 * The monitor and the video view are null-checked; afHelper and videolayout are not. With
	 * resetCurrentPosition false the position and duration survive, as pauseVideo(false) needs;
	 * with true they, the time labels and the seek bar go back to zero, so onResume will not draw
	 * a resume point.
	 */
	protected void cancelVideoPlayback(boolean resetCurrentPosition) {
		logMessage("cancelVideoPlayback :: Invoked...", 3);

		afHelper.abandonAudioFocus();
		videolayout.clearAnimationOverride(View.INVISIBLE);

		// stop seek bar listener thread thread
		if(qVideoPlaybackMonitor != null) {
			if(qVideoPlaybackMonitor.getSeekbarStatus()) {
				qVideoPlaybackMonitor.cancelSeekBarListenerThread(VideoPlaybackMonitor.END_CANCEL);
			}
		}

		if(resetCurrentPosition) {
			resetCurrentVideoPosition();
			currentVideoTotalTime = 0;

			// reset display items
			videolayout.timeRemainingTextView.setText(getString(R.string.General_ZeroTrackTimeLeft));
			videolayout.totalTimeTextView.setText(getString(R.string.General_ZeroTrackTimeRight));

			resetVideoPlayerSeekBar();
		}

		if(videolayout.videoview != null) {
			videolayout.videoview.stopPlayback();
			videolayout.videoview.suspend();
		}

		//Set playback status 
		isPaused = false;
		setPlaybackState(PlaybackState.STATE_NONE);
		
	}

	
	/**
	 * Used by track completion and the next key alike; it may end the activity instead of playing.
	 */
	protected void autoPlayNextVideo() {
		playNextOrPrevVideo(NEXT_VIDEO);
	}
	
	protected void playPreviousVideo() {
		playNextOrPrevVideo(PREVIOUS_VIDEO);
	}
	
	
	/**
	 * Does nothing once mIsActivityDestroyed is set; otherwise hands the selected index, songs and
	 * h to videolayout.startVideoPlayback. An index of -1 sets cancelAutoPlay, so the first
	 * completion or next/previous request finishes the activity.
	 */
	public void playVideo(String mediaToPlay, View v, int playingDrawable, boolean passedShowPrecacheDialog) {
		if(!mIsActivityDestroyed) {

			if(currentlySelectedTrack == -1) {
				cancelAutoPlay = true;
			}
			
			videolayout.setCurrentTrack(currentlySelectedTrack);
			videolayout.startVideoPlayback(songs, h);
		}
		
		else {
			logMessage("playVideo :: Activity has been destroyed.  Exiting....", 5);
		}
	}


	/**
	 * For non-CONCERT sessions refreshes h from the selected entry, so the index must be valid.
	 */
	protected void setNetworkQuerySuccessLayout() {
		updateHashForCurrentTrack();
	}


	/**
	 * A null argument installs a default listener built as an inner instance of videolayout. The
	 * chosen one is stored as well as installed, so getVideoViewCustomErrorListener and the stall
	 * handler use the same instance.
	 */
	protected void setVideoViewCustomErrorListener(VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener passedVideoViewCustomErrorListener) {

		if(passedVideoViewCustomErrorListener != null) {
			logMessage("setVideoViewErrorListener :: ErrorListener sent is not null...setting error listener", 4);
			videoViewCustomErrorListener = passedVideoViewCustomErrorListener;
		}

		else {
			videoViewCustomErrorListener = videolayout.new FenberenAndroidTVMediaPlayerOnErrorListener();
			logMessage("setVideoViewErrorListener :: ErrorListener sent IS null...setting default error listener", 4);
		}

		videolayout.videoview.setOnErrorListener(videoViewCustomErrorListener);
	}

	public void showVideoErrorFragment(int requestCode, FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener qDismissListener, String dialogTag, String dialogMessage) {
		FenberenTVPlatErrorFragment qErrorFragment = super.buildErrorFragment(qDismissListener, dialogTag, dialogMessage);
		showErrorFragment(requestCode, qErrorFragment);
	}

	/*
	 *	FenberenVideoPlayingActivity specific helpers
	 */
	private void setPausedVideoLayout() {
		videolayout.setPausedVideoLayout();
	}

	/**
	 * The maximum is set before the progress because a SeekBar clamps progress to its current
	 * maximum: with an old maximum of 100, progress 45000 set first would stick at 100. The left
	 * label gets the elapsed position and the right one the total.
	 */
	private void setResumeVideoLayout() {
		setPausedVideoLayout();

		videolayout.videoPlayerSeekBar.setMax(currentVideoTotalTime);
		videolayout.videoPlayerSeekBar.setProgress(currentVideoPosition);
		videolayout.timeRemainingTextView.setText(timeAsString(currentVideoPosition, null));
		videolayout.totalTimeTextView.setText(timeAsString(currentVideoTotalTime, null));
	}

	/**
	 * Leaves h alone for CONCERT sessions; otherwise an index of -1 or one past the end throws
	 * here, which playNextOrPrevVideo avoids by checking bounds first.
	 */
	private void updateHashForCurrentTrack() {
		if(mVideoPlayingActivityType != FenberenSessionTypeEnum.CONCERT) {
			h = (HashMap) songs[currentlySelectedTrack];
		}
	}

	private void setVideoViewOnCompletionListener() {
		videolayout.videoview.setOnCompletionListener(videoViewOnCompletionListener);
	}

	/**
	 * Requires a non-null video view, so in destroyVideoViewViews it runs before the view field is
	 * cleared.
	 */
	private void removeVideoViewListeners() {
		videolayout.videoview.setOnPreparedListener(null);
		videolayout.videoview.setOnErrorListener(null);
		videolayout.videoview.setOnCompletionListener(null);
	}

	private void resetVideoPlayerSeekBar() {
		videolayout.resetSeekBar();
	}

	/**
	 * Returns the selection to the -1 no-track state.
	 */
	private void resetActivity() {
		currentlySelectedTrack = -1;
	}


	/**
	 * Exposed as a raw Enum.
	 */
	public Enum getVideoPlayingActivityType() {
		return mVideoPlayingActivityType;
	}

	// scan 20 seconds forward
	private void toggleFastForward() {
		videolayout.fastForward(20000, videolayout.videoPlayerSeekBar);
	}

	// scan 20 seconds back
	private void toggleRewind() {
		videolayout.rewind(20000, videolayout.videoPlayerSeekBar);	
	}

	private void setVideoIsPlayingLayout() {
		videolayout.setPlayingVideoLayout();
	}


	/*
	 *	Listeners
	 */
	
	private VideoLayoutGTV.OnMediaControlsClickedListener qOnMediaControlsClickedListener = new VideoLayoutGTV.OnMediaControlsClickedListener() {

		// The on-screen play/pause, rewind and fast-forward buttons reach the same methods as the
		// matching remote keys in onKeyDown.
		@Override
		public void onPlayPauseClicked() {
			togglePlayPause();
		}

		@Override
		public void onRewindClicked() {
			toggleRewind();
		}

		@Override
		public void onFastForwardClicked() {
			toggleFastForward();
		}
	};

	
	/**
	 * Advances when a track ends; past the last track, or with cancelAutoPlay set, this finishes
	 * the activity.
	 */
	private MediaPlayer.OnCompletionListener videoViewOnCompletionListener	= new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
		
			Logging.logInfoIfEnabled(TAG, "MediaPlayer.OnCompletion called", 3);
			autoPlayNextVideo();
		}
	};

	/**
	 * A cancellation records the position and stops the monitor without pausing the view; a denied
	 * request does a full pauseVideo(true); a granted request needs no action.
	 */
	private ATVLauncherVideoPlaybackListener mAtvLauncherVideoPlaybackListener = new ATVLauncherVideoPlaybackListener() {
		
		// Shadows the outer TAG; the log lines name both through VideoPlayingActivity.TAG.
		private final String TAG = ATVLauncherVideoPlaybackListener.class.getSimpleName() + " :: ";
		
		@Override
		public void onLauncherPlaybackCancelled() {
			logMessage(VideoPlayingActivity.TAG + TAG + "onLauncherPlayCancelled :: Invoked....,", 5);
			pauseVideoOnLauncherPlaybackCancelled();
		}
	
		@Override
		public void onLauncherPlaybackRequested(boolean launcherPlaybackGranted) {
			logMessage(VideoPlayingActivity.TAG + TAG + "onLauncherPlayRequested :: Invoked....launcherPlaybackGranted = " + Boolean.toString(launcherPlaybackGranted), 4);
			
			if(!launcherPlaybackGranted) {
				pauseVideo(true);
			}
		}
	};
	
	/**
	 * Only onProgressChanged acts; both tracking callbacks are empty.
	 */
	private SeekBar.OnSeekBarChangeListener mTVSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		// Progress changes count as a seek only while the view is in SEEKING; in any other state
		// they are ignored. Progress is passed straight to seekTo, so the bar's units must match
		// the player's: progress 60000 seeks to the 60000 mark, and setResumeVideoLayout sets the
		// bar maximum from the recorded duration in those same units.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			//Only seek while the video view is in the seeking state
			if(videolayout.videoview.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.SEEKING)) {

				//Update the seeking boolean before any custom logic
				qVideoPlaybackMonitor.setIsUserSeeking(true);

				//Record the new position
				currentVideoPosition = progress;
				qVideoPlaybackMonitor.setPositionAfterSeeking(currentVideoPosition);

				if(videolayout.videoview.isPlaying()) {
					// A playing view leaves SEEKING here, so later progress changes stop seeking;
					// a paused one stays in SEEKING.
					videolayout.videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.PLAYING);
				}

				videolayout.refreshVideoPlayerUIViews();

				videolayout.videoview.seekTo(currentVideoPosition);
				
				//Update the seeking boolean after any custom logic
				qVideoPlaybackMonitor.setIsUserSeeking(false);
				
			}
		}
	};

	/**
	 * Each handled media key returns true so the superclass never sees it; next and previous are
	 * swallowed without effect in QELLOTV sessions. The game-pad Y and X buttons act as
	 * fast-forward and rewind. The D-pad keys are not consumed: they only refresh the controls
	 * when full screen is forced, then reach super.onKeyDown like any unhandled key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(keyCode) {

				// play/pause
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				togglePlayPause();
				return true;

				// skip forward
			case KeyEvent.KEYCODE_MEDIA_NEXT:  
				if(mVideoPlayingActivityType != FenberenSessionTypeEnum.QELLOTV) {
					autoPlayNextVideo();
				}
				
				return true;

				// skip back
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if(mVideoPlayingActivityType != FenberenSessionTypeEnum.QELLOTV) {
					playPreviousVideo();
				}
				
				return true;

			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_BUTTON_Y:
				//skip forward...
				toggleFastForward();
				return true;

			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_BUTTON_X:
				//skip back...
				toggleRewind();
				return true;

				// in case of d-pad controls
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(videolayout.getAllThingsVideo().getForceFullScreenVideo()) {
					videolayout.refreshVideoPlayerUIViews();
				}
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Relies on setVideoViewCustomErrorListener having run, since the getter returns null before
	 * that.
	 */
	private VideoPlaybackMonitor.BufferedForTooLongListener bufferedForTooLongListener = new VideoPlaybackMonitor.BufferedForTooLongListener() {
		
		@Override
		public void onBufferedTooLong() {
			videolayout.showErrorFragment(
					getVideoViewCustomErrorListener().getFenberenErrorFragmentDismissListener(), 
					getVideoViewCustomErrorListener().getErrorFragmentTitle(), 
					getVideoViewCustomErrorListener().getErrorFragmentMessage());
			
		}
	};

	/**
	 * Unlike pauseVideo, this leaves the video view, the layout and isPaused untouched; it records
	 * the position, passes the current isPaused to the monitor, stops its threads with
	 * PING_PAUSE_STOP_THREADS and marks the session and the view as paused.
	 */
	private void pauseVideoOnLauncherPlaybackCancelled() {
		//Get the last known position BEFORE we destroy things in pause
		recordCurrentVideoPositionAndDuration();
		
		qVideoPlaybackMonitor.setPausedState(isPaused);

		qVideoPlaybackMonitor.cancelSeekBarListenerThread(VideoPlaybackMonitor.PING_PAUSE_STOP_THREADS);
		
		//Set playback status on the media session
		setPlaybackState(PlaybackState.STATE_PAUSED);
		
		videolayout.videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.PAUSED);
		
	}
	

	/**
	 * A view reporting zero for position or duration is treated as gone, and the monitor's last
	 * recorded position is used with the view's currentTrackDuration; for example a stopped view
	 * reading 0 with the monitor at 95000 gives position 95000. A true position of 0 at the very
	 * start also takes that branch.
	 */
	private void recordCurrentVideoPositionAndDuration() {
		logMessage("recordCurrentVideoPositionAndDuration :: Invoked....", 4);
		
		if(videolayout.videoview.getCurrentPosition() != 0 && videolayout.videoview.getDuration() != 0) {
			logMessage("recordCurrentVideoPositionAndDuration :: VideoView is still alive....recording current position and total duration", 3);
			currentVideoPosition = videolayout.currentVideoPosition = videolayout.videoview.getCurrentPosition();
			currentVideoTotalTime = videolayout.videoview.getDuration();
			
		}
		
		else {

			logMessage("recordCurrentVideoPositionAndDuration :: VideoView is dead...falling back to hacks...", 3);
			
			int lastRecordedVideoPosition = qVideoPlaybackMonitor.getLastRecordedVideoPosition();
			logMessage("recordCurrentVideoPositionAndDuration :: PlaybackMonitor reports last playback position of " + Integer.toString(lastRecordedVideoPosition), 3);
			currentVideoPosition = videolayout.currentVideoPosition = lastRecordedVideoPosition;
			
			//Fall back to the duration last stored on the video view
			currentVideoTotalTime = videolayout.videoview.currentTrackDuration;
		}
		
		logMessage("recordCurrentVideoPositionAndDuration :: currentVideoPosition derived is " + Integer.toString(currentVideoPosition), 4);
		logMessage("recordCurrentVideoPositionAndDuration :: currentVideoTotalTime derived is " + Integer.toString(currentVideoTotalTime), 4);
	}

	/**
	 * Example: paused at 45000 of 180000 and not playing, the resume layout shows that point;
	 * after cancelVideoPlayback(true) both are zero and nothing is drawn.
	 */
	private void checkSetResumePreviousVideoPlayback() {
		if(!videolayout.videoview.isPlaying()) {
			if(isVideoPlaybackResumable(currentVideoPosition, currentVideoTotalTime)) {
				setResumeVideoLayout();
			}
		}
	}

	
	/**
	 * The current track is cancelled with its position reset first, so no position from it carries
	 * over. The step is then checked against both ends: with five songs, index 4 plus NEXT gives
	 * 5, not below 5, so the activity finishes; index 0 plus PREVIOUS gives -1 and also finishes;
	 * index 2 plus NEXT gives 3, refreshes h, shows the spinner and calls videolayout.playNext. A
	 * set cancelAutoPlay finishes in every case.
	 */
	private void playNextOrPrevVideo(int nextOrPrev) {
		Logging.logInfoIfEnabled(TAG, "autoPlayNextVideo has been invoked....", 3);
		
		cancelVideoPlayback(true);

		switch (nextOrPrev) {
			case NEXT_VIDEO: currentlySelectedTrack = currentlySelectedTrack + 1;
				break;

			case PREVIOUS_VIDEO: currentlySelectedTrack = currentlySelectedTrack - 1;
				break;
		}


		//Abort if auto play was cancelled or we moved past either end of the track list
		if(!cancelAutoPlay && !(nextOrPrev == NEXT_VIDEO && currentlySelectedTrack >= songs.length)  && !(nextOrPrev == PREVIOUS_VIDEO && currentlySelectedTrack < 0)) {
			updateHashForCurrentTrack();

			videolayout.spinningProgressOverlay.setVisibility(View.VISIBLE);
			
			switch (nextOrPrev) {
			
				case NEXT_VIDEO: videolayout.playNext();
				break;

				case PREVIOUS_VIDEO: videolayout.playPrevious();
				break;
			}
		}

		else {
			finish();
		}
	}


	/**
	 * Passes the level on unchanged, but only while mLogging is true.
	 */
	@Override
	public void logMessage(String inLogText, int inLogLevel) {
		if(mLogging) {
			Logging.logInfoIfEnabled(TAG, inLogText, inLogLevel);
		}
	}

	/**
	 * Forwards the event to the AnalyticsUtils instance for this context.
	 */
	@Override
	public void trackActivityEvent(String inCategory, String inAction, String inLabel, int inValue) {
		AnalyticsUtils.getInstance(this).trackEvent(inCategory, inAction, inLabel, inValue);
	}

	/**
	 * Page views use the getInstance overload that also takes the application's analytics code.
	 */
	@Override
	public void trackActivityView(String inViewName) {
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(inViewName);
	}

}
