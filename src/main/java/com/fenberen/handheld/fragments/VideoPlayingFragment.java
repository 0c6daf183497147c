package com.fenberen.handheld.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.syrelia.json.Token;
import com.fenberen.cast.CastVideoCodecs;
import com.fenberen.core.AssetReloadListener;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.R;
import com.fenberen.core.video.AudioFocusHelper;
import com.fenberen.core.video.SuperVideoViewCustom;
import com.fenberen.core.video.VideoAssetReloadListener;
import com.fenberen.core.widgets.FenberenSystemUIHelperViewGroup;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;
import com.fenberen.utils.Logging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Subclasses supply doFragmentAutoPlay, onPostRequestVideoPlayback, onCodecPickerDismissed and
 * updateTrackAdapterSelectedRow; the player state, layouts and listeners are kept here and rely on
 * the allThingsVideo helper and the handler for layout, codec and delayed work.
 */
@TargetApi(11)
public abstract class VideoPlayingFragment extends StateManagerFragment implements
		VideoAssetReloadListener {
	private final static String TAG = "VideoPlayingFragment";
	/**
	 * Bundle keys written by onSaveInstanceState; onCreate reads back the session id, concert map,
	 * tracks and child fragment tags under these same keys.
	 */
	private final String INIT_ARG_VIDEO_SESSION_ID = "initArgVideoSessionId";
	private final String INIT_ARG_CONCERT_HASH = "initArgConcertHash";
	private final String INIT_ARG_TRACKS = "initArgTracks";
	private final String INIT_ARG_CHILD_FRAGMENT_TAGS = "initArgChildFragmentTags";
	private final String INIT_ARG_INFO_FRAGMENT_TAG = "initArgInfoFragmentTag";
	private final String INIT_ARG_CURRENT_FRAGMENT_CODEC = "initArgCurrentFragmentCodec";

	/**
	 * 60000 ms. SetVideoURL forces an asset refresh for the no-track case once this much time has
	 * passed since qLastAssetRefresh.
	 */
	protected static final long ASSET_REFRESH_INTERVAL = 60 * 1000;
	/**
	 * Serves as both the view id and the view tag of the info container built by
	 * addInfoViewToRootLayout, and as the container id passed to the fragment transaction in
	 * addInfoFragmentToInfoView.
	 */
	public static final int INFO_VIEW_ID = 200;

	/**
	 * True while the controls fade animation runs; setSystemUiVisibility and the hide checks skip
	 * hiding bars while it is set, and the animation end or stopPlayerControlsAnimation clears it.
	 */
	protected Boolean mSeekBarAnimationStarted = false;
	protected RelativeLayout setlistCurrentlyPlaying;

	protected TextView networkLostOverlay;
	/**
	 * Still the flag every method reads and writes for playback state: startVideoPlayback sets it,
	 * pauseVideo and cancelVideoPlayback clear it, and isPlaying() just returns it.
	 */
	@Deprecated
	protected boolean isPlaying = false;
	@Deprecated
	protected boolean isPaused = false;
	/**
	 * Set by the seek bar listener when the user drags to a new position while the video is
	 * paused.
	 */
	protected boolean mFlagVideoPositionChangedDuringPause = false;
	protected boolean isResumedLayout = false;
	/**
	 * When set, a play click restarts the existing player with startVideoPlayback instead of
	 * loading a URL; checkPauseVideoForShareIntent sets it, and cancelVideoPlayback and onStop
	 * clear it.
	 */
	protected boolean resumePlaybackOverride = false;
	protected boolean networkFailure = false;
	/**
	 * Set by autoPlayNextVideo so that cancelVideoPlayback skips restoring the action bar, system
	 * UI and controls between tracks; playVideo clears it again.
	 */
	protected boolean autoAdvanceInProgress = false;
	/**
	 * One-shot request read by autoPlayNextVideo: when set, the next completion resets the
	 * fragment instead of advancing, and the flag is cleared.
	 */
	protected boolean cancelAutoPlay = false;
	protected boolean autoPlayAtLaunch = false;

	/**
	 * -1 means no entry of tracks is selected; in that case the prepared listener records the
	 * player duration in promoTrackDuration, SetVideoURL applies its time-based refresh rule, and
	 * a play click passes a null path.
	 */
	protected int currentlySelectedTrack = -1;
	/**
	 * Positions and durations are in milliseconds as returned by the video view; they feed the
	 * seek bar max and progress, the time labels and the resume check.
	 */
	protected int currentVideoPosition = 0;
	protected int currentVideoTotalTime = 0;
	protected int promoTrackDuration = 0;


	protected ImageView pausedImageView;
	protected ImageView playIconImageView;

	protected SeekBar videoPlayerSeekBar;
	protected SuperVideoViewCustom videoView;
	protected TextView timeRemainingTextView;
	protected TextView totalTimeTextView;
	protected TextView tapToPlayTextView;

	protected LinearLayout qtvOverlay;
	public LinearLayout playerControlsContainer;
	protected RelativeLayout videoOverlayContainer;

	protected RelativeLayout spinningProgressOverlay;
	protected ProgressBar spinningProgressBar;
	protected TextView spinningProgressText;

	public HashMap<Object, Object> concertHash;
	/**
	 * Each element is read as a HashMap that holds a track's playable URL under song_URL or
	 * play_URL, depending on the fragment type.
	 */
	protected Object[] tracks;

	protected ImageView concertImage;
	protected LinearLayout bottomContainerLinearLayout;
	/**
	 * Time of the last asset load in ms; cancelVideoPlayback sets it to -1 so the next no-track
	 * check in SetVideoURL always finds the interval elapsed.
	 */
	protected long qLastAssetRefresh = 0;
	public String qCurrentFragmentCodec;
	protected FenberenMediaPlayerError mFenberenMediaPlayerError;

	protected ConcertViewFragmentInfo fragmentInfo;
	/**
	 * Two slots by default; onCreate may replace it with a copied or three-slot array when
	 * restoring saved state.
	 */
	protected String[] childFragmentsTags = new String[2];
	protected ConcertViewFragmentRelated fragmentRelated;

	protected VideoPlayingFragmentCast.OnUpdateLocalFenberenDataFromCastFenberenData mOnUpdateLocalFenberenDataFromCastFenberenData;
	protected String mVideoSessionId;

	protected View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener;
	protected View.OnTouchListener videoViewTouchListener;
	protected FenberenSystemUIHelperViewGroup.OnSystemUiInsetsChangedListener qOnSystemUiInsetsChangedListener;
	protected Animation seekBarAnimation;

	/**
	 * Posted after layout params are edited so that the layout requests run in a later message;
	 * below Jelly Bean the video view is also resized explicitly from its container params.
	 */
	private Runnable qPostToggleSystemUiRunnable = new Runnable() {
		@Override
		public void run() {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				setVideoViewDimensions();
			}

			videoOverlayContainer.requestLayout();
			playerControlsContainer.requestLayout();
			spinningProgressOverlay.requestLayout();
			getToolbar().requestLayout();
		}
	};

	@SuppressWarnings("deprecation")
	private final java.lang.Runnable qSetSystemUiRunnable = new java.lang.Runnable() {
		final String tag = "setSystemUiRunnable :: ";

		@Override
		public void run() {
			if (FenberenActivity.isFragmentAlive(VideoPlayingFragment.this)) {
				if (checkHideSystemUi()) {
					Logging.logInfoIfEnabled(TAG, tag + "Hiding.....", Log.DEBUG);
					setSystemUiVisibility(getResources().getConfiguration());

					setSystemUiVisibilityChangedListener();
				} else {
					Logging.logInfoIfEnabled(TAG, tag + "Not hiding.....", Log.DEBUG);
				}
			} else {
				Logging.logInfoIfEnabled(TAG, tag + "This VideoPlayingFragment instance is dead....not hiding OS Nav Bar", Log.WARN);
			}
		}
	};

	/**
	 * Attached to the shared controls animation: when the fade finishes, the controls and pause
	 * icon become invisible, the system bars are scheduled to hide and the action bar may hide.
	 */
	Animation.AnimationListener playerControlsAnimationListener = new Animation.AnimationListener() {
		// Keeps the action bar when it doesn't overlay content or the drawer is open; otherwise
		// hides it on phones, in forced full screen or in portrait, and keeps it only for a tablet
		// in landscape without forced full screen.
		private void checkHideActionBarOnAnimationEnd() {
			NavDrawerActivity navDrawerActivity = (NavDrawerActivity) getActivity();

			if (!navDrawerActivity.checkDoesActionBarOverlayContent(VideoPlayingFragment.this)) {
				Logging.logInfoIfEnabled(TAG,
						"Not hiding ActionBar.  This theme doesn't overlay the ActionBar on top of the main activity UI content.",
						Log.INFO);
				return;
			}

			if (navDrawerActivity.mNavDrawerHelper.isDrawerOpen()) {
				Logging.logInfoIfEnabled(TAG,
						"Not hiding the ActionBar.  The Navigation drawer is open.",
						Log.INFO);
				return;
			}

			if (!FenberenApplication.isTablet(getApplicationContext())
					|| allThingsVideo.getForceFullScreenVideo()
					|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getSupportActionBar().hide();
			} else {
				Logging.logInfoIfEnabled(TAG,
						"checkHideActionBarOnAnimationEnd :: Not hiding the ActionBar.  The orientation is tablet/landscape and this action bar needs to stay!",
						Log.INFO);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Logging.logInfoIfEnabled(TAG, "onAnimationEnd :: Invoked...", Log.INFO);

			playerControlsContainer.setVisibility(View.INVISIBLE);
			pausedImageView.setVisibility(View.INVISIBLE);

			runSetSystemUiVisibilityInHandler();
			checkHideActionBarOnAnimationEnd();

			// The system UI runnable posted above runs 750 ms later and by then sees this flag
			// cleared, so setSystemUiVisibility can choose the fully hidden flags.
			mSeekBarAnimationStarted = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			playerControlsContainer.setVisibility(View.VISIBLE);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				allThingsVideo.getForceFullScreenVideo();
			}
		}
	};

	/**
	 * Only user drags change the stored position; while a drag lasts the playback monitor is told
	 * the user is seeking and the controls stay pinned visible.
	 */
	protected SeekBar.OnSeekBarChangeListener seekBarChangedListenerLocalVideo = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Records that the user moved the pause position away from where playback stopped.
				if (isPaused && progress != currentVideoPosition) {
					mFlagVideoPositionChangedDuringPause = true;
				}

				currentVideoPosition = progress;
				timeRemainingTextView.setText(FenberenActivity.timeAsString(progress, null));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			videoView.getVideoPlaybackMonitor().setIsUserSeeking(true);
			stopPlayerControlsAnimation(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			videoView.getVideoPlaybackMonitor().setIsUserSeeking(false);
			// The release position is handed to the monitor; the player seeks right away only
			// while playing, otherwise startVideoPlayback seeks to currentVideoPosition when
			// playback restarts.
			videoView.getVideoPlaybackMonitor().setPositionAfterSeeking(currentVideoPosition);

			if (!isPaused && isPlaying()) {
				videoView.seekTo(videoView.getVideoPlaybackMonitor().getPositionAfterSeeking());
				startPlayerControlsAnimation();
			}
		}
	};

	/**
	 * Order matters: a paused player toggles back through checkResumeOrPauseVideo, a resume
	 * override restarts the existing player, and only otherwise is a track URL chosen.
	 */
	protected View.OnClickListener playVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isPaused) {
				checkResumeOrPauseVideo();
				return;
			}

			if (resumePlaybackOverride) {
				startVideoPlayback(true);
				return;
			}

			// With no track selected the path is null; in this class playVideo only resets flags
			// and shows the loading layout, so the path is not read here.
			if (currentlySelectedTrack >= 0) {
				// Each fragment type keeps the playable URL of a track under its own key
				String urlKey = "song_URL";
				if (VideoPlayingFragment.this instanceof ConcertViewFragment) {
					urlKey = "song_URL";
				} else if (VideoPlayingFragment.this instanceof SetlistViewHandsetFragment
						|| VideoPlayingFragment.this instanceof FenberenTVFragmentController) {
					urlKey = "play_URL";
				}

				// tracks must hold a HashMap at the selected index with the chosen key present, or
				// this line throws.
				String videoUrl = ((HashMap) tracks[currentlySelectedTrack]).get(urlKey).toString();
				playVideo(videoUrl, videoView, currentVideoPosition, true);
			} else {
				playVideo(null, videoView, currentVideoPosition, true);
			}
		}
	};

	protected View.OnClickListener pauseVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			checkResumeOrPauseVideo();
		}
	};

	/**
	 * Runs when the player is ready. During a codec reload of a paused video it seeks back to the
	 * saved position, ends the reload and shows the paused layout instead of starting; every other
	 * case starts playback.
	 */
	protected MediaPlayer.OnPreparedListener videoViewOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			Logging.logInfoIfEnabled(TAG, "MediaPlayer.OnPrepared called", Log.DEBUG);

			// Only the no-track case records the duration here.
			if (currentlySelectedTrack == -1) {
				promoTrackDuration = mediaPlayer.getDuration();
			}

			if (isPaused() && allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
				videoView.seekTo(currentVideoPosition);
				allThingsVideo.mVideoCodecs.setIsCodecReloadInProgress(false);
				videoView.setVisibility(View.VISIBLE);
				setPausedVideoLayout();
			} else {
				startVideoPlayback(false);
			}
		}
	};

	/**
	 * The end of a track leads straight into auto-advance.
	 */
	protected MediaPlayer.OnCompletionListener videoViewOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			Logging.logInfoIfEnabled(TAG, "MediaPlayer.OnCompletion called", Log.DEBUG);
			autoPlayNextVideo();
		}
	};

	/**
	 * Installed once playback is torn down; returning true marks the error handled, which under
	 * MediaPlayer's contract keeps the completion listener from firing, and no dialog is shown.
	 */
	MediaPlayer.OnErrorListener silentVideoViewOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			Logging.logInfoIfEnabled(TAG,
					"Fake videoView.onErrorListener triggered.  Duplicate error message supressed....nothing should appear to the user!",
					Log.WARN);
			return true;
		}
	};

	/**
	 * Builds the change report through doCodecReload, always asking to interrupt playback, then
	 * hands a non-null report to onCodecChanged.
	 */
	protected QuickAction.OnActionItemClickListener mCodecPickerListener = new QuickAction.OnActionItemClickListener() {
		final String TAG = " :: mCodecPickerListener";

		@SuppressLint("DefaultLocale")
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			Logging.logInfoIfEnabled(
					VideoPlayingFragment.TAG + TAG,
					"onItemClick :: Codec picker has been selected...",
					Log.DEBUG);
			
			HashMap<String, Boolean> codecChangeReport = doCodecReload(source,
					pos, actionId, true);
			
			if (codecChangeReport != null) {
				Logging.logInfoIfEnabled(
						VideoPlayingFragment.TAG + TAG,
						"onItemClick :: Chaining to subclass...",
						Log.DEBUG);
				onCodecChanged(codecChangeReport);
			}
		}
	};

	/**
	 * If an error has been recorded since the last reset and nothing is playing, closing the
	 * picker brings back the resume layout so the user can retry; subclasses are told in every
	 * case.
	 */
	protected QuickAction.OnDismissListener mDismissCodecPickerListener = new QuickAction.OnDismissListener() {
		final String TAG = " :: mDismissCodecPickerListener";

		@Override
		public void onDismiss() {
			Logging.logInfoIfEnabled(
					VideoPlayingFragment.TAG + TAG,
					"onDismiss :: Codec picker dismissed...",
					Log.DEBUG);
			
			if (mFenberenMediaPlayerError != null) {
				if (!isPlaying()) {
					if (mFenberenMediaPlayerError.getCurrentErrorType() != FenberenMediaPlayerError.NO_ERROR_YET) {
						setResumeVideoLayout();
					}
				} else {
					Logging.logInfoIfEnabled(
							TAG,
							"onDismiss :: Video isn't playing...not doing anything.",
							Log.INFO);

				}
			} else {
				Logging.logInfoIfEnabled(
						TAG,
						"onDismiss :: mFenberenMediaPlayerError is null...not doing anything.",
						Log.INFO);
			}
			
			Logging.logInfoIfEnabled(
					VideoPlayingFragment.TAG + TAG,
					"onDismiss :: Chaining to subclass...",
					Log.DEBUG);
			
			onCodecPickerDismissed();

		}
	};

	/**
	 * Pins the controls while the overflow menu is open and restarts the fade after it closes.
	 */
	private ActionBar.OnMenuVisibilityListener mOverflowMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
		@Override
		public void onMenuVisibilityChanged(boolean isVisible) {
			doActionBarItemFocusChange(isVisible);
		}
	};

	/**
	 * Returns false only when the view is playing and the tapped row is the one already playing,
	 * so reselecting the current track is ignored. Example: playing item 3, selected 3 gives
	 * false; selected 4 gives true; a paused view gives true.
	 */
	public static boolean checkAllowTrackListSelection(VideoView videoView,
			int fragmentSelectedItem, int fragmentPlayingItem) {
		if (videoView.isPlaying()) {
			if (fragmentSelectedItem == fragmentPlayingItem
					&& videoView.isPlaying()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * All must hold: fragment visible, landscape, forced full screen, and the drawer neither
	 * opening nor open.
	 */
	private boolean checkHideSystemUi() {
		return (!isHidden()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& allThingsVideo.getForceFullScreenVideo()
				&& !((NavDrawerActivity) getActivity()).mNavDrawerHelper
						.getIsDrawerOpening() && !((NavDrawerActivity) getActivity()).mNavDrawerHelper
					.isDrawerOpen());
	}

	/**
	 * Clears progress and the change listener before dropping the reference.
	 */
	private void destroyVideoPlayerSeekBar() {
		if (videoPlayerSeekBar != null) {
			resetVideoPlayerSeekBar();
			removeVideoPlayerSeekBarChangedListener();
			videoPlayerSeekBar = null;
		}
	}

	/**
	 * True means a menu or search field took focus, so the fade is stopped and controls stay
	 * visible; on losing it the fade restarts only while playing with the drawer closed.
	 */
	private void doActionBarItemFocusChange(boolean hasFocus) {
		if (!FenberenActivity.isFragmentAlive(this)) {
			return;
		}

		if (hasFocus) {
			if (seekBarAnimation != null) {
				stopPlayerControlsAnimation(View.VISIBLE);
			}
		} else {
			if (isPlaying()) {
				if (((NavDrawerActivity) getActivity()).mNavDrawerHelper
						.isDrawerOpen()) {
					return;
				}

				startPlayerControlsAnimation();
			}
		}
	}

	public static String getCurrentTrackTitle(
			HashMap<Object, Object> concertHash, Object[] tracks,
			int currentTrackIndex) {
		return FenberenVideoSession.getCurrentTrackTitle(concertHash, tracks,
				currentTrackIndex);
	}

	/**
	 * Returns 1 unless locks are shown, the user is unsubscribed and the track's promo value is 0,
	 * in which case 0. A missing or non-numeric promo is caught and counts as 0. Example: promo
	 * "1" for an unsubscribed user gives 1, promo "0" gives 0, a subscribed user always gets 1.
	 */
	public static int getTrackLockedStatus(HashMap trackPositionsHash,
			boolean hideLocks, boolean isUserSubscribed) {
		int trackLockedValue = 1;
		if (!hideLocks && !isUserSubscribed) {
			int trackPromoValue;
			try {
				trackPromoValue = Integer.parseInt((String) trackPositionsHash
						.get("promo"));
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG,
						"Could not find promo in dataset!", Log.WARN);
				trackPromoValue = 0;
			}
			if (trackPromoValue == 0) {
				trackLockedValue = trackPromoValue;
			}
		}

		return trackLockedValue;
	}

	private void removeVideoPlayerSeekBarChangedListener() {
		if (videoPlayerSeekBar != null) {
			videoPlayerSeekBar
					.setOnSeekBarChangeListener(null);
		}

	}

	/**
	 * Detaches prepared, error and completion listeners so callbacks from the old player no longer
	 * reach this fragment; onPause and cancelVideoPlayback rely on it.
	 */
	private void removeVideoViewListeners() {
		if(videoView != null) {
		videoView.setOnPreparedListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnCompletionListener(null);
		} else {
			Logging.logInfoIfEnabled(TAG, "removeVideoViewListeners :: Not removing video view listeners.  The videoView object is null!", Log.WARN);
		}
	}

	/**
	 * Clears the stored URL and shows the placeholder so the previous concert's image stays off
	 * screen until a new one is set.
	 */
	private void resetInfoFragmentDetailimage(
			final ConcertViewFragmentInfo fragment) {
		if (fragment != null) {
			fragment.concertImageUrl = null;

			if (fragment.detailimage != null) {
				fragment.detailimage.setImageDrawable(fragment.getResources()
						.getDrawable(R.drawable.threebyfour_placeholder_white));
			}
		} else {
			Logging.logInfoIfEnabled(
					TAG,
					new StringBuilder()
							.append("resetInfoFragmentDetailimage :: ")
							.append("Not resetting info fragment image data.  Fragment is null.")
							.toString(),
					Log.WARN);

		}
	}

	/**
	 * Delays the system UI hide by 750 ms; touching the video while the controls are hidden
	 * removes this pending runnable.
	 */
	private void runSetSystemUiVisibilityInHandler() {
		Logging.logInfoIfEnabled(
				TAG,
				new StringBuilder()
						.append("runSetSystemUiVisibilityInHandler :: Invoked.....")
						.toString(), Log.INFO);

		handler.postDelayed(qSetSystemUiRunnable, 750);
	}

	/**
	 * Clears any earlier horizontal rule, then aligns the view away from the nav bar: nav bar on
	 * the left gives align right, on the right gives align left, and any other gravity leaves the
	 * view with none of the three rules.
	 */
	private void setViewAlignmentForOsNavBar(Rect systemUiRect, RelativeLayout view) {
		int gravity = FenberenActivity.getOsNavBarGravity(systemUiRect);
		int layoutRuleId = -1;

		// Align the view to the side opposite the OS nav bar
		switch (gravity) {
		case Gravity.LEFT:
			layoutRuleId = RelativeLayout.ALIGN_PARENT_RIGHT;
			break;
			

		case Gravity.RIGHT:
			layoutRuleId = RelativeLayout.ALIGN_PARENT_LEFT;
			break;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		
		if (layoutRuleId != -1) {
			params.addRule(layoutRuleId);
		}
	}

	/**
	 * Edits the overlay, controls and spinner params in place; nothing takes effect until the
	 * posted runnable requests layout. The controls container only gets a new width.
	 */
	private void toggleViewParamsForSystemUi(int width, int height) {
		
		ViewGroup.LayoutParams videoOverlayParams = videoOverlayContainer
				.getLayoutParams();
		videoOverlayParams.width = width;
		videoOverlayParams.height = height;

		playerControlsContainer.getLayoutParams().width = width;

		videoOverlayParams = spinningProgressOverlay.getLayoutParams();
		videoOverlayParams.width = width;
		videoOverlayParams.height = height;
		
		handler.post(qPostToggleSystemUiRunnable);
	}

	/**
	 * Bars shown: overlays take the full-screen image size and, while playing with no fade
	 * running, the action bar and the controls fade come back after 250 ms. Bars hidden: -1, the
	 * MATCH_PARENT value.
	 */
	private void toggleViewParamsForSystemUiVisibilityChange(boolean qShowSystemUi, int qFlags) {
		Logging.logInfoIfEnabled(
				TAG,
				new StringBuilder()
						.append("toggleViewParamsForSystemUiVisibilityChange :: show = ")
						.append(Boolean.toString(qShowSystemUi)).toString(),
				Log.DEBUG);

		int width = -10;
		int height = -10;

		if (qShowSystemUi) {
			width = fullScreenImageWidth;
			height = fullScreenImageHeight;

			if (isPlaying && !mSeekBarAnimationStarted) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						checkShowActionBar();
						startPlayerControlsAnimation();
					}
				}, 250L);
			}

		} else {
			width = -1;
			height = -1;
		}

		if (width == -10 || height == -10) {
			return;
		}
		
		toggleViewParamsForSystemUi(width, height);
	}

	/**
	 * Requires the container made by addInfoViewToRootLayout, otherwise it throws
	 * IllegalArgumentException. The fragment is first removed from either manager, then added to
	 * the child manager under a tag of the root view id followed by 200, for example id 57 gives
	 * "57200".
	 */
	protected void addInfoFragmentToInfoView(ConcertViewFragmentInfo fragment) {
		this.removeInfoFragment(fragment);

		if (getView().findViewById(INFO_VIEW_ID) == null) {
			String qMsg = "addInfoFragmentToInfoView :: Can't add a fragment to a view that doesn't exist in the view hierarchy!!!";
			Logging.logInfoIfEnabled(TAG, qMsg, Log.WARN);
			throw new IllegalArgumentException("Fenberen Illegal Agrument :: "
					+ "You are trying to add a fragment to a view that doesn't yet exist "
					+ "in the view hierarchy.");
		}

		if (getChildFragmentManager().getFragments() != null
				&& getChildFragmentManager().getFragments().contains(fragment)) {
			return;
		}

		FragmentTransaction ftrans = getChildFragmentManager()
				.beginTransaction();

		ftrans.add(INFO_VIEW_ID, fragment, Integer.toString(getView().getId())
				+ Integer.toString(INFO_VIEW_ID));

		ftrans.commitAllowingStateLoss();
	}

	/**
	 * Replaces any earlier info container so only one exists, then adds a new one below the video
	 * layout with the given size.
	 */
	protected void addInfoViewToRootLayout(int width, int height) {
		if (getView().findViewById(INFO_VIEW_ID) != null) {
			((ViewGroup) getView()).removeView(getView().findViewWithTag(
					INFO_VIEW_ID));
		}

		LinearLayout infoLayout = new LinearLayout(getActivity());
		infoLayout.setId(INFO_VIEW_ID);
		infoLayout.setTag(INFO_VIEW_ID);

		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
				width, height);
		infoParams.addRule(RelativeLayout.BELOW, R.id.videoViewRelativeLayout);
		infoLayout.setLayoutParams(infoParams);

		((ViewGroup) getView()).addView(infoLayout);
	}

	/**
	 * Marks auto-advance first so cancelVideoPlayback leaves the bars and controls alone, then
	 * shows the network layout, resets when stopped or past the end, or lets the subclass play the
	 * next track. Example: with 3 tracks, index 2 advances to 3, past the end, so the fragment
	 * resets.
	 */
	protected void autoPlayNextVideo() {
		Logging.logInfoIfEnabled(TAG,
				"autoPlayNextVideo has been invoked....", Log.DEBUG);

		if (tracks == null) {
			return;
		}

		autoAdvanceInProgress = true;
		cancelVideoPlayback(true);
		if (networkFailure) {
			prepareFailedNetworkLayout();
		} else {

			currentlySelectedTrack++;
			if (cancelAutoPlay || currentlySelectedTrack >= tracks.length) {
				cancelAutoPlay = false;
				autoAdvanceInProgress = false;
				resetVideoPlayingFragment();
			} else {
				doFragmentAutoPlay();
			}
		}
	}

	/**
	 * Stops and suspends the player, detaches its listeners and re-sets the current URI so it can
	 * be restored; the silent error listener absorbs errors from the torn-down player.
	 * resetPosition also zeroes the times, labels and seek bar.
	 */
	public void cancelVideoPlayback(boolean resetPosition) {
		if (FenberenApplication.amIDead()) {
			return;
		}

		Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: Invoked...",
				Log.INFO);

		if (videoView != null) {
			if (isPlaying()) {
				videoView.stopPlayback();
			}

			videoView.suspend();

			removeVideoViewListeners();

			// The URI is copied into a new object, cleared on the view, then handed back through
			// restoreVideoUri.
			if (videoView.getCurrentVideoUri() != null) {
				Uri videoUri = Uri.parse(videoView.getCurrentVideoUri()
						.toString());
				videoView.setVideoURI(null);
				videoView.restoreVideoUri(videoUri);
			}

			// -1 makes the next SetVideoURL interval test true for the no-track case.
			qLastAssetRefresh = -1;
			videoView.setOnErrorListener(silentVideoViewOnErrorListener);
		}

		if (resetPosition) {
			currentVideoPosition = 0;
			currentVideoTotalTime = 0;
			timeRemainingTextView
					.setText(getString(R.string.General_ZeroTrackTimeLeft));
			totalTimeTextView
					.setText(getString(R.string.General_ZeroTrackTimeRight));
			resetVideoPlayerSeekBar();
		}

		removeVideoPlayerSeekBarChangedListener();

		isPaused = false;
		isPlaying = false;
		isResumedLayout = false;
		resumePlaybackOverride = false;

		removeSystemUiVisibilityChangedListener();

		// UI restoration is skipped while the fragment is being removed or between auto-advanced
		// tracks.
		if (!isRemoving() && !autoAdvanceInProgress) {
			checkShowActionBar();

			setSystemUiVisibility(getResources().getConfiguration());
			stopPlayerControlsAnimation(View.VISIBLE);
		}

		Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: Finished...",
				Log.INFO);
	}

	protected void cancelViewAnimation(View viewToStop,
			int viewVisibilityAfterClear) {
		if (viewToStop.getAnimation() != null) {
			viewToStop.clearAnimation();
		}

		viewToStop.setVisibility(viewVisibilityAfterClear);
	}

	/**
	 * Hides the action bar only while playing, while it is showing, in portrait or forced full
	 * screen, and with no fade running; returns whether it hid it.
	 */
	public boolean checkHideActionBarDuringVideoPlayback() {


		if (isPlaying()
				&& getSupportActionBar().isShowing()
				&& (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || allThingsVideo
						.getForceFullScreenVideo()) && !mSeekBarAnimationStarted) {
			Logging.logInfoIfEnabled(TAG,
					"checkHideActionBarDuringVideoPlayback :: Hiding ActionBar..", Log.DEBUG);
			getSupportActionBar().hide();
			return true;
		} else {
			Logging.logInfoIfEnabled(TAG,
					"checkHideActionBarDuringVideoPlayback :: Not Hiding ActionBar..", Log.DEBUG);
			return false;
		}
		

	}

	/**
	 * Schedules the delayed system UI hide when the hide conditions hold and no fade is running;
	 * returns whether it did.
	 */
	public boolean checkHideSystemUiDuringVideoPlayback() {
		if (checkHideSystemUi() && !mSeekBarAnimationStarted) {
			Logging.logInfoIfEnabled(
					TAG,
					"checkHideSystemUiDuringVideoPlayback :: Hiding SystemUI views..",
					Log.DEBUG);
			runSetSystemUiVisibilityInHandler();
			return true;
		} else {
			Logging.logInfoIfEnabled(
					TAG,
					"checkHideSystemUiDuringVideoPlayback :: Not Hiding SystemUI views..",
					Log.DEBUG);
			return false;
		}
	}

	/**
	 * Starts the fade when playing with visible controls in portrait or forced full screen;
	 * returns true when it did.
	 */
	public boolean checkHideUIDuringVideoPlayback() {
		FenberenActivity qActivity = (FenberenActivity) getActivity();

		if (isPlaying()
				&& playerControlsContainer.getVisibility() == View.VISIBLE
				&& (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || allThingsVideo
						.getForceFullScreenVideo())) {
			Logging.logInfoIfEnabled(TAG,
					"checkHideUIDuringVideoPlayback :: Hiding UI...",
					Log.DEBUG);
			startPlayerControlsAnimation();
			return true;
		} else {
			Logging.logInfoIfEnabled(TAG,
					"checkHideUIDuringVideoPlayback :: Not Hiding UI...",
					Log.DEBUG);
			return false;
		}
	}

	/**
	 * Pauses for a share action and sets resumePlaybackOverride so the next play click restarts
	 * without reloading.
	 */
	protected void checkPauseVideoForShareIntent() {
		if (isPlaying()) {
			pauseVideo(true);
			resumePlaybackOverride = true;
		}
	}

	/**
	 * Pauses only when both the view and the flag report playing and the controls are visible;
	 * otherwise a tap on visible controls resumes playback, and the fade restarts either way.
	 */
	protected void checkResumeOrPauseVideo() {
		if (videoView.isPlaying() && isPlaying
				&& playerControlsContainer.getVisibility() == View.VISIBLE) {
			pausedImageView.clearAnimation();
			pauseVideo(true);
		} else {
			if (playerControlsContainer.getVisibility() == View.VISIBLE) {
				startVideoPlayback(true);
			}
			startPlayerControlsAnimation();
		}
	}

	/**
	 * Returns false early when the codec helper resets the codec for local playback; otherwise
	 * shows the resume layout when the view is idle and tracks, position and duration allow
	 * resuming.
	 */
	protected boolean checkSetResumePreviousVideoPlayback(
			final Object[] tracks) {
		if (((CastVideoCodecs) allThingsVideo.mVideoCodecs)
				.checkResetCodecForLocalPlayback(VideoPlayingFragment.this)) {
			return false;
		}

		if (!videoView.isPlaying()
				&& isVideoPlaybackResumeable(tracks, currentVideoPosition,
						currentVideoTotalTime)) {
			isResumedLayout = true;
			setResumeVideoLayout();
			return true;
		}

		return false;
	}

	protected void checkShowActionBar() {
		if (!getSupportActionBar().isShowing()) {
			Logging.logInfoIfEnabled(TAG,
					"checkShowActionBar :: SHOWING ACTION BAR", Log.INFO);
			getSupportActionBar().show();
		} else {
			Logging.logInfoIfEnabled(
					TAG,
					"checkShowActionBar :: Ignoring request to show ActionBar.  It's currently visible.",
					Log.INFO);
		}
	}

	protected boolean checkShowConcertImage() {
		return !isPlaying() && !isPaused();
	}

	/**
	 * Clears listeners and drawables before dropping view references; once it runs, the layout
	 * methods would meet null fields, so onDestroyView calls it only after cancelVideoPlayback.
	 */
	public void destroyVideoFragmentViews() {
		if (FenberenApplication.amIDead()) {
			return;
		}

		concertImage.setImageDrawable(null);
		concertImage.setBackgroundDrawable(null);
		concertImage = null;

		networkLostOverlay.setOnClickListener(null);
		networkLostOverlay = null;


		pausedImageView.setOnClickListener(null);
		pausedImageView = null;
		playIconImageView.setOnClickListener(null);
		playIconImageView = null;

		playerControlsContainer = null;

		destroyVideoPlayerSeekBar();

		videoView.setOnCompletionListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.destroyVideoPlayerHelpers();
		videoView = null;

		spinningProgressOverlay = null;
		spinningProgressText = null;

	}

	/**
	 * The prefix is the Resuming string when a position is saved, for example 42000 ms, and
	 * Loading at 0, followed by title, the localized by string and artist; a map without
	 * trackTitle throws.
	 */
	protected void displayLoadingTrackText(
			HashMap<String, String> currentTrackHashMap) {
		String FenberenPleaseWaitTextStr;

		if (currentVideoPosition > 0) {
			FenberenPleaseWaitTextStr = getString(R.string.General_Resuming) + " ";
		} else {
			FenberenPleaseWaitTextStr = getString(R.string.General_Loading) + " ";
		}

		FenberenPleaseWaitTextStr += currentTrackHashMap.get("trackTitle")
				.toString()
				+ getString(R.string.General_By)
				+ currentTrackHashMap.get("artistName");

		spinningProgressText.setText(FenberenPleaseWaitTextStr);
		spinningProgressText.setVisibility(View.VISIBLE);
	}

	/**
	 * Logs the picked item, then delegates; the report itself is built from actionId, not pos.
	 */
	public HashMap<String, Boolean> doCodecReload(QuickAction source, int pos,
			int actionId, boolean interruptPlayback) {
		Logging.logInfoIfEnabled(
				TAG,
				"doCodecReload :: New position of codec in array resource = "
						+ Integer.toString(pos), Log.DEBUG);

		if (source != null) {
			ActionItem selectedActionItem = source.getActionItem(pos);
			Logging.logInfoIfEnabled(TAG, "doCodecReload :: "
					+ selectedActionItem.getTitle(), Log.DEBUG);
		}

		return getCodecChangeRequestReport(source, pos, actionId,
				interruptPlayback);
	}

	protected abstract void doFragmentAutoPlay();

	/**
	 * Detaches the seek bar listener, then pauseVideo(false) records position and duration and
	 * cancels playback without resetting them, so the reload can seek back; the loading layout
	 * keeps the video view visible.
	 */
	protected void doInterruptVideoPlaybackForCodecReload() {
		videoPlayerSeekBar.setOnSeekBarChangeListener(null);

		pauseVideo(false);

		setLoadingVideoLayout(false);
	}

	/**
	 * Requests the image sized to the view's current width appended to the URL, for example width
	 * 480 gives URL + "/width/480"; before layout the width is 0. The view is shown only when not
	 * playing.
	 */
	public void downloadConcertActionImage(final String concertImageURL,
			final ImageView intoImageView) {
		if (!isPlaying()) {
			intoImageView.setVisibility(View.VISIBLE);
		}

		if (concertImageURL != null) {
			intoImageView.setImageURI(Uri.parse(concertImageURL + "/width/"
					+ String.valueOf(intoImageView.getWidth())));
		} else {
			Logging.logInfoIfEnabled(TAG,
					"downloadConcertActionImage :: ImageUrl is not valid",
					Log.WARN);
		}
	}

	/**
	 * Sets the flag first, then after 100 ms: a landscape tablet reapplies its configuration, a
	 * device not in landscape is turned to sensor landscape and released to the sensor 2.5 s
	 * later, and a phone already in landscape gets no orientation change.
	 */
	public void forceFullScreenVideo() {
		allThingsVideo.setForceFullScreenVideo(true);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (FenberenApplication.isTablet(getActivity())
						&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					onConfigurationChanged(getResources().getConfiguration());
				} else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					runScreenOrientationResetTimer();
				}
			}
		}, 100L);
	}

	/**
	 * Phones in landscape are turned to sensor portrait and later released; everything else
	 * reapplies the current configuration with the flag cleared.
	 */
	public void forceNonFullScreenVideo() {
		allThingsVideo.setForceFullScreenVideo(false);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!FenberenApplication.isTablet(getApplicationContext())
						&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					runScreenOrientationResetTimer();
				} else {
					onConfigurationChanged(getResources().getConfiguration());
				}
			}
		}, 100L);
	}

	/**
	 * Back is not consumed while the drawer is open; on a tablet in forced full screen it leaves
	 * full screen and is consumed. All other keys return false.
	 */
	@Override
	public boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (((NavDrawerActivity) getActivity()).mNavDrawerHelper
					.isDrawerOpen()) {
				return false;
			}

			if (allThingsVideo.getForceFullScreenVideo()
					&& FenberenApplication.isTablet(getApplicationContext())) {
				forceNonFullScreenVideo();
				return true;
			}
		}

		return false;
	}

	/**
	 * While search has focus the overflow listener is removed so menu changes don't restart the
	 * fade; it is added again on blur.
	 */
	@Override
	public boolean fragmentConversionOnSearchQueryTextFocusChanged(
			boolean hasFocus) {
		if (!FenberenActivity.isFragmentAlive(this)) {
			return false;
		}

		if (hasFocus) {
			getSupportActionBar().removeOnMenuVisibilityListener(
					mOverflowMenuVisibilityListener);
		} else {
			getSupportActionBar().addOnMenuVisibilityListener(
					mOverflowMenuVisibilityListener);
		}

		doActionBarItemFocusChange(hasFocus);
		return true;
	}

	/**
	 * The chosen entry is split on ':' and its second part is the codec, so an entry A:B yields B.
	 * A change is reported when it differs from the fragment codec, ignoring case, or from the
	 * app's preferred codec, and no reload is already running; the reload flag is then set before
	 * the new codec is applied.
	 */
	protected HashMap<String, Boolean> getCodecChangeRequestReport(
			QuickAction source, int pos, int actionId, boolean interruptPlayback) {
		HashMap<String, Boolean> qPreferredCodecDataSet = new HashMap<String, Boolean>();
		qPreferredCodecDataSet.put("codecChanged", false);
		qPreferredCodecDataSet.put("interruptPlayback", interruptPlayback);

		String[] newCodecString = allThingsVideo.mVideoCodecs
				.parseStringArray(allThingsVideo.mVideoCodecs.getCodecsArrayResource())
				.get(actionId).toString().split(Pattern.quote(":"));

		String newCodec = newCodecString[1];
		Logging.logInfoIfEnabled(TAG,
				"getCodecChangeRequestReport :: " + " newCodec = " + newCodec,
				Log.DEBUG);

		if ((!qCurrentFragmentCodec.equalsIgnoreCase(newCodec) || !FenberenApplication.Fenberen.preferredVideoCodec
				.equals(newCodec))
				&& !allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
			allThingsVideo.mVideoCodecs.setIsCodecReloadInProgress(true);
			allThingsVideo.mVideoCodecs.setNewApplicationCodec(newCodec,
					getView().findViewById(R.id.videoQualityPickerImageView));

			qPreferredCodecDataSet.put("codecChanged", true);
		}

		return qPreferredCodecDataSet;
	}

	public String getCurrentTrackArtistName(
			HashMap<Object, Object> concertHash, Object[] tracks,
			int currentTrackIndex) {
		return FenberenVideoSession.getCurrentTrackArtistName(concertHash, tracks,
				currentTrackIndex);
	}

	public String getVideoSessionId() {
		return mVideoSessionId;
	}

	public View.OnTouchListener getVideoViewTouchListener() {
		Logging.logInfoIfEnabled(TAG,
				"Returning touch listener to VideoSeekBarUpdater class.",
				Log.DEBUG);

		return videoViewTouchListener;
	}

	protected void hideAllVideoPlayerControlsAndButtons() {
		playerControlsContainer.setVisibility(View.INVISIBLE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		playIconImageView.setVisibility(View.INVISIBLE);
		pausedImageView.setVisibility(View.INVISIBLE);
		spinningProgressOverlay.setVisibility(View.GONE);
		spinningProgressText.setVisibility(View.INVISIBLE);
		networkLostOverlay.setVisibility(View.GONE);
	}

	/**
	 * An empty URL or a known network failure goes straight to the network-lost layout. Otherwise
	 * only an idle view is loaded: the refresh time is stamped, listeners are attached before
	 * setVideoPath so the prepared callback reaches this fragment, and the subclass is notified.
	 */
	public void initVideoPlayback(String videoURL) {
		if (!TextUtils.isEmpty(videoURL) && !networkFailure) {
			if (videoView != null && !videoView.isPlaying()) {
				qLastAssetRefresh = System.currentTimeMillis();

				setVideoViewListeners();
				videoView.setVideoPath(videoURL);
				onPostRequestVideoPlayback();
			}
		} else {
			networkFailure = true;
			prepareFailedNetworkLayout();
		}
	}

	/**
	 * An error key fills placeholder text. Otherwise the info fragment is rebuilt when it has no
	 * map, no title, or a different concert_name; an identical map changes nothing, and a
	 * different map with the same name only refreshes.
	 */
	protected void initializeFragmentInfo(HashMap<Object, Object> concertHash) {
		if (fragmentInfo != null) {
			if (concertHash.containsKey("error")) {
				Logging.logInfoIfEnabled(
						TAG,
						"initializeFragmentInfo :: Could not load concert data.  There was an error in the API data returned.",
						Log.DEBUG);

				fragmentInfo.concertTitleText = "Sorry, couldn't load concert data.";
				fragmentInfo.concertdetailText = "";
				fragmentInfo.concertArtistText = "";
				fragmentInfo.concertdescText = "";
				fragmentInfo.concertImageUrl = "";
				fragmentInfo.refresh();

				return;
			}

			if (fragmentInfo.currentConcertHash == null
					|| TextUtils.isEmpty(fragmentInfo.concertTitleText)
					|| !concertHash.get("concert_name").toString()
							.equals(fragmentInfo.concertTitleText)) {
				fragmentInfo.currentConcertHash = concertHash;
				resetInfoFragmentDetailimage(fragmentInfo);
				// The first four characters of concert_date are the year; "0000" drops the Year
				// part.
				String fragmentYearStatRaw = ((String) concertHash
						.get("concert_date")).substring(0, 4);
				fragmentYearStatRaw = fragmentYearStatRaw.equals("0000") ? ""
						: "Year: " + fragmentYearStatRaw + "  |  ";

				// concert_duration is in seconds, for example 3725 gives hours 1, total minutes 62
				// and seconds 5, shown as 01:02:05; the minutes field subtracts the whole hours.
				int currentTrackTimeInSeconds = Integer.parseInt(concertHash
						.get("concert_duration").toString());
				int fragmentTrackTotalMins = currentTrackTimeInSeconds / 60;
				int fragmentTrackHours = currentTrackTimeInSeconds / 3600;
				int fragmentTrackSeconds = currentTrackTimeInSeconds % 60;

				fragmentInfo.concertdetailText = fragmentYearStatRaw
						+ "Runtime: " + String.format("%02d", fragmentTrackHours)
						+ ":" + String.format("%02d", fragmentTrackTotalMins - fragmentTrackHours * 60)
						+ ":" + String.format("%02d", fragmentTrackSeconds);

				fragmentInfo.concertTitleText = (String) concertHash
						.get("concert_name");
				fragmentInfo.concertArtistText = (String) concertHash
						.get("artist_name");
				fragmentInfo.concertdescText = (String) concertHash
						.get("description");

				Object concertHashImage3x4Value = concertHash.get("image3x4");
				if (concertHashImage3x4Value != null) {
					fragmentInfo.concertImageUrl = concertHashImage3x4Value
							.toString();
				}


				fragmentInfo.refresh();
			} else {
				if (fragmentInfo != null) {
					if (fragmentInfo.currentConcertHash.equals(concertHash)) {

						String qMsg = "initializeFragmentInfo :: the current concertHash in ConcertViewFragmentInfo is the same as the previous.";
						Logging.logInfoIfEnabled(TAG, qMsg, Log.INFO);

						return;
					} else {
						String qMsg = "initializeFragmentInfo :: Refreshing fragmentInfo after a subscription purchase...";
						Logging.logInfoIfEnabled(TAG, qMsg, Log.ERROR);
						fragmentInfo.refresh();
					}
				} else {
					String qMsg = "initializeFragmentInfo :: the requested instance of ConcertViewFragmentInfo is null!";
					Logging.logInfoIfEnabled(TAG, qMsg, Log.WARN);
				}
			}
		} else {
			String qMsg = "initializeFragmentInfo :: fragmentInfo is null!";
			Logging.logInfoIfEnabled(TAG, qMsg, Log.WARN);
		}
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * All four must hold; a position or total of 0 means there is nothing to resume.
	 */
	protected boolean isVideoPlaybackResumeable(final Object[] tracks,
			int videoResumePosition, int videoResumeTotalTime) {

		return (tracks != null && tracks.length > 0
				&& videoResumePosition > 0 && videoResumeTotalTime > 0);
	}

	public void killVideoViewTouchListener() {
		Logging.logInfoIfEnabled(TAG, "Killing Touch Listener", Log.DEBUG);

		videoViewTouchListener = null;
	}

	/**
	 * Wires the expand and shrink button and starts in the loading-data layout until concert data
	 * arrives.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (FenberenApplication.amIDead()) {
			return;
		}

		allThingsVideo.setClickListenerOnExpandShrinkButton(this);

		setLoadingDataLayout();
	}

	/**
	 * Acts only when the report says the codec changed. With interruptPlayback, a playing video is
	 * torn down keeping its position and marked to play after reload, an idle one shows the
	 * loading-data layout, and a paused one the loading layout without the image. Without it the
	 * loading layout shows the concert image. The decision is written back into the report.
	 */
	public void onCodecChanged(HashMap<String, Boolean> codecChangedReport) {
		Boolean autoPlayAfterReload = false;

		if (codecChangedReport.containsKey("codecChanged")
				&& codecChangedReport.get("codecChanged")) {
			if (codecChangedReport.containsKey("autoPlayAfterReload")) {
				autoPlayAfterReload = codecChangedReport
						.get("autoPlayAfterReload");
			}

			if (codecChangedReport.get("interruptPlayback")) {
				if (isPlaying()) {
					doInterruptVideoPlaybackForCodecReload();
					autoPlayAfterReload = true;

				} else if (!isPaused()) {
					setLoadingDataLayout();
				} else {
					setLoadingVideoLayout(false);
				}
			} else {
				setLoadingVideoLayout(true);
			}

			codecChangedReport.put("autoPlayAfterReload", autoPlayAfterReload);
		} else {
			Logging.logInfoIfEnabled(TAG,
					"Not processing onCodecChanged....the report indicates it wasn't changed!",
					Log.WARN);
		}
	}

	public abstract void onCodecPickerDismissed();

	/**
	 * Order: close the codec picker, re-anchor the controls, choose the orientation layout, then
	 * the action bar, content params and system UI; the video view is sized last from the
	 * container params set above.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		allThingsVideo.mVideoCodecs.dismissCodecPicker();
		if (videoView.getParent() != null) {
			allThingsVideo.positionVideoControlsAtBottomOfView(playerControlsContainer);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitOrientationUI(newConfig);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A tablet in landscape keeps the split layout unless full screen was forced; phones
			// in landscape always go full screen.
			if (FenberenApplication.isTablet(getApplicationContext())
					&& !allThingsVideo.getForceFullScreenVideo()) {
				setTabletLandscapeOrientationUI(newConfig);
			} else {
				setFullScreenVideoUI(newConfig);
			}
		}

		toggleActionBarVisibility(newConfig);

		setMainContentViewsLayoutParams();

		setSystemUiVisibility(newConfig);

		if (isResumed()) {
			setActionBarBackgroundColor(newConfig);
		}

		setVideoViewDimensions();
	}

	/**
	 * The codec starts as the app's preferred one. Restored state brings back the session id,
	 * concert map and tracks; a one-entry tag array only sets slot 0 to the info tag, more than
	 * two entries are copied, and a two-entry array becomes three slots with the info tag first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!FenberenApplication.amIDead()) {
			qCurrentFragmentCodec = FenberenApplication.Fenberen.preferredVideoCodec;
		}

		if (savedInstanceState != null) {
			mVideoSessionId = savedInstanceState
					.getString(INIT_ARG_VIDEO_SESSION_ID);
			concertHash = (HashMap<Object, Object>) savedInstanceState
					.getSerializable(INIT_ARG_CONCERT_HASH);
			tracks = (Object[]) savedInstanceState
					.getSerializable(INIT_ARG_TRACKS);

			String[] parcelableChildFragmentsTags = savedInstanceState
					.getStringArray(INIT_ARG_CHILD_FRAGMENT_TAGS);
			if (parcelableChildFragmentsTags != null) {
				if (parcelableChildFragmentsTags.length == 1) {
					childFragmentsTags[0] = savedInstanceState
							.getString(INIT_ARG_INFO_FRAGMENT_TAG);
				} else if (parcelableChildFragmentsTags.length > 2) {
					childFragmentsTags = Arrays.copyOf(
							parcelableChildFragmentsTags,
							parcelableChildFragmentsTags.length);
				} else {
					childFragmentsTags = new String[3];

					childFragmentsTags[0] = savedInstanceState
							.getString(INIT_ARG_INFO_FRAGMENT_TAG);
					childFragmentsTags[1] = parcelableChildFragmentsTags[0];
					childFragmentsTags[2] = parcelableChildFragmentsTags[1];
				}
			}
		}
	}

	/**
	 * Loads nextAnim itself when the superclass supplies no animation, and reapplies the action
	 * bar color as the transition starts.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if (anim != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					setActionBarBackgroundColor(getResources()
							.getConfiguration());
				}
			});
		}

		return anim;
	}

	/**
	 * Views are looked up in the container passed in, not in an inflated layout, and the returned
	 * view comes from super. The seek bar must be found before initVPMWithSeekBar receives it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (!FenberenApplication.amIDead()) {
			this.videoView = ((SuperVideoViewCustom) container
					.findViewById(R.id.superVideoViewCustom));
			this.videoView.setKeepScreenOn(true);

			videoOverlayContainer = (RelativeLayout) container
					.findViewById(R.id.videoOverlayContainer);

			pausedImageView = (ImageView) container
					.findViewById(R.id.pausedImageView);
			playIconImageView = (ImageView) container
					.findViewById(R.id.playIconImageView);

			spinningProgressOverlay = (RelativeLayout) container
					.findViewById(R.id.progressBarOverlay);
			spinningProgressBar = (ProgressBar) container
					.findViewById(R.id.progressBarInsideProgressBarOverlay);
			spinningProgressText = (TextView) container
					.findViewById(R.id.textViewInsideProgressBarOverlay);

			playerControlsContainer = (LinearLayout) container
					.findViewById(R.id.playerControlsContainer);
			videoPlayerSeekBar = (SeekBar) container
					.findViewById(R.id.videoPlayerSeekbar);

			videoView.initVPMWithSeekBar((FenberenActivity) getActivity(),
					videoPlayerSeekBar);

			timeRemainingTextView = (TextView) container
					.findViewById(R.id.timeRemainingTextView);
			totalTimeTextView = (TextView) container
					.findViewById(R.id.totalTimeTextView);

			concertImage = (ImageView) container
					.findViewById(R.id.videoViewConcertImageView);

			networkLostOverlay = (TextView) container
					.findViewById(R.id.networkLostOverlay);

			tapToPlayTextView = (TextView) container
					.findViewById(R.id.tapToPlayTextView);

			bottomContainerLinearLayout = (LinearLayout) container
					.findViewById(R.id.bottomContainerLinearLayout);

			getSupportActionBar().addOnMenuVisibilityListener(
					mOverflowMenuVisibilityListener);

			setFragmentViewsTopMargin(container, new int[] {
					R.id.currentlyPlayingView, R.id.QTVOverlay });

			// Applies insets to the toolbar and drawer and shrinks the video overlays. On tablets
			// the drawer keeps its current bottom margin instead of the inset. Example:
			// fullscreenwidth 1920 with left 0 and right 144 gives 1776; fullscreenheight 1080
			// with bottom 0 stays 1080.
			qOnSystemUiInsetsChangedListener = new FenberenSystemUIHelperViewGroup.OnSystemUiInsetsChangedListener() {
				@Override
				public void onInsetsChanged(Rect systemUiInsets) {
					Logging.logInfoIfEnabled(
							TAG,
							new StringBuilder()
									.append("onInsetsChanged :: Invoked....hidden = ")
									.append(Boolean.toString(isHidden()))
									.toString(), Log.INFO);

					if (!isHidden()) {
						Logging.logInfoIfEnabled(
								TAG,
								new StringBuilder()
										.append("onInsetsChanged :: New insets are :: ")
										.append(systemUiInsets.flattenToString())
										.toString(), Log.DEBUG);

						allThingsVideo.setViewMargins(getToolbar(),
								systemUiInsets.left, systemUiInsets.top,
								systemUiInsets.right, systemUiInsets.bottom);

						Activity parentActivity = getActivity();
						LinearLayout navDrawerRootContainerLayout = (LinearLayout) parentActivity
								.findViewById(R.id.nav_drawer_root_layout);
						int tabletValueToUse = systemUiInsets.bottom;
						if (FenberenApplication
								.isTablet(FenberenApplication.Fenberen)) {
							ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) navDrawerRootContainerLayout
									.getLayoutParams();
							tabletValueToUse = marginParams.bottomMargin;
						}

						allThingsVideo.setViewMargins(
								navDrawerRootContainerLayout,
								systemUiInsets.left, systemUiInsets.top,
								systemUiInsets.right, tabletValueToUse);
						// The drawer width becomes slidingMenuWidth plus the left inset.
						navDrawerRootContainerLayout.getLayoutParams().width = (int) (getResources()
								.getDimension(R.dimen.slidingMenuWidth) + systemUiInsets.left);

						RelativeLayout navMenuLayout = (RelativeLayout) navDrawerRootContainerLayout
								.findViewById(R.id.nav_drawer_menu_container);
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) navMenuLayout
								.getLayoutParams();

						allThingsVideo.setViewMargins(navMenuLayout,
								systemUiInsets.left, marginParams.topMargin,
								marginParams.rightMargin, systemUiInsets.bottom);

						int newWidth = fullscreenwidth
								- (systemUiInsets.left + systemUiInsets.right);
						int newHeight = fullscreenheight
								- systemUiInsets.bottom;

						toggleViewParamsForSystemUi(newWidth, newHeight);

						setViewAlignmentForOsNavBar(systemUiInsets,	videoOverlayContainer);
					}
				}
			};
		}


		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Drops references to listeners and runnables after super; showCodecPicker throws once the
	 * picker listeners are null.
	 */
	@Override
	public void onDestroy() {


		super.onDestroy();

		playVideoClickListener = null;
		pauseVideoClickListener = null;
		mCodecPickerListener = null;
		mDismissCodecPickerListener = null;
		mOverflowMenuVisibilityListener = null;
		videoViewOnCompletionListener = null;
		silentVideoViewOnErrorListener = null;
		videoViewOnPreparedListener = null;
		videoViewTouchListener = null;
		qPostToggleSystemUiRunnable = null;
	}

	/**
	 * Runs only while the activity lives: removes the info fragment and menu listener, stops
	 * playback keeping the position, removes the pending toggle runnable, frees views and detaches
	 * the insets listener. A NullPointerException anywhere is printed and the remaining steps are
	 * skipped.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			if (!isActivityDestroyed()) {
				if (fragmentInfo != null && getFragmentManager().getFragments() != null && getFragmentManager().getFragments().contains(fragmentInfo)) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.remove(fragmentInfo).commitAllowingStateLoss();
					fragmentInfo = null;
				}

				getSupportActionBar().removeOnMenuVisibilityListener(
						mOverflowMenuVisibilityListener);


				cancelVideoPlayback(false);

				videoView.setVisibility(View.GONE);
				handler.removeCallbacks(qPostToggleSystemUiRunnable);

				destroyVideoFragmentViews();

				qOnSystemUiInsetsChangedListener = null;
				((FenberenSystemUIHelperViewGroup) getActivity().findViewById(
						R.id.navDrawerActivityRootLayout))
						.setOnSystemUiInsetsChangedListener(null);

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Showing again reapplies the UI profile, then refreshes data, switches to a changed preferred
	 * codec, or runs onResume; hiding calls onPause. Both lifecycle methods are called directly
	 * here.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!FenberenActivity.isFragmentAlive(this)) {
			return;
		}

		if (getView() == null) {
			return;
		}

		if (!hidden) {
			updateFragmentUIProfile(true);

			if (checkFragmentApiRefresh()) {
				fragmentConversionUpdateUI(FenberenActivity.isUserSubscribed());
			} else if (!qCurrentFragmentCodec
					.equalsIgnoreCase(FenberenApplication.Fenberen.preferredVideoCodec)) {
				allThingsVideo.mVideoCodecs.updateFragmentCodec(this,
						FenberenApplication.Fenberen.preferredVideoCodec);
			} else {
				onResume();
			}
		} else {
			onPause();
		}
	}

	@Override
	public void onPause() {
		// Only listeners are detached; flags and position stay for onResume.
		super.onPause();

		removeVideoViewListeners();
	}

	protected abstract void onPostRequestVideoPlayback();

	@Override
	public void onResume() {
		// With data loaded, a resumable position gets the resume layout; otherwise an idle view
		// gets the default layout.
		super.onResume();

		if (concertHash != null && !checkSetResumePreviousVideoPlayback(tracks)) {
			if (videoView != null && !videoView.isPlaying()) {
				setDefaultVideoLayout();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The info fragment tag is saved only when it exists, so onCreate may read a null tag.
		if (fragmentInfo != null) {
			outState.putString(INIT_ARG_INFO_FRAGMENT_TAG,
					fragmentInfo.getTag());
		}

		outState.putStringArray(INIT_ARG_CHILD_FRAGMENT_TAGS, childFragmentsTags);

		outState.putString(INIT_ARG_VIDEO_SESSION_ID, mVideoSessionId);
		outState.putSerializable(INIT_ARG_CONCERT_HASH, concertHash);
		outState.putString(INIT_ARG_CURRENT_FRAGMENT_CODEC,
				qCurrentFragmentCodec);

		outState.putSerializable(INIT_ARG_TRACKS, tracks);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// Clears the prepared listener so a player that finishes preparing after stop doesn't
		// start playback, and drops the share resume override.
		super.onStop();

		if (videoView != null) {
			videoView.setOnPreparedListener(null);
		}

		resumePlaybackOverride = false;
	}

	/**
	 * Empty here; SetVideoURL calls it when an asset reload completes.
	 */
	@Override
	public void onVideoAssetReloadComplete(HashMap concertHash,
			boolean resumePlaybackOnError) {

	}

	/**
	 * Flags are set before pausing so listeners see the paused state; position and duration are
	 * read after the pause. With prepForResume false the player is also cancelled, keeping the
	 * recorded position.
	 */
	public void pauseVideo(boolean prepForResume) {
		this.isPlaying = false;
		this.isPaused = true;

		videoView.pause(prepForResume);
		setPausedVideoLayout();

		currentVideoPosition = videoView.getCurrentPosition();
		currentVideoTotalTime = videoView.getDuration();

		Logging.logInfoIfEnabled(
				TAG,
				"pauseVideo :: currentPosition :: "
						+ Integer.toString(currentVideoPosition), Log.DEBUG);
		Logging.logInfoIfEnabled(TAG,
				"pauseVideo :: currentTotalTime :: "
						+ Integer.toString(currentVideoTotalTime), Log.DEBUG);

		if (!prepForResume) {
			cancelVideoPlayback(false);
		}
	}

	/**
	 * In this class the path, view and position arguments are not used: it clears the paused,
	 * resumed-layout and auto-advance flags and shows the loading layout, the boolean deciding
	 * whether the concert image covers the video while loading.
	 */
	public void playVideo(final String videoPath, View obj,
			int currentVideoPosition,
			boolean shouldDisplayLoadingPreviousTextOrLoadingTrackText) {
		this.isPaused = false;
		this.isResumedLayout = false;
		autoAdvanceInProgress = false;

		setLoadingVideoLayout(shouldDisplayLoadingPreviousTextOrLoadingTrackText);
	}

	/**
	 * Hides the spinner, prompt and image and puts the network-lost overlay on top; the info
	 * button text is set to Loading.
	 */
	protected void prepareFailedNetworkLayout() {
		spinningProgressOverlay.setVisibility(View.GONE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		concertImage.setVisibility(View.INVISIBLE);
		if (fragmentInfo != null) {
			fragmentInfo.infoSubBtnText = getString(R.string.General_Loading);
		}
		networkLostOverlay.setVisibility(View.VISIBLE);
		networkLostOverlay.bringToFront();
	}

	/**
	 * Removes the fragment from whichever manager holds it and runs the pending transaction at
	 * once so a following add sees it gone.
	 */
	public void removeInfoFragment(ConcertViewFragmentInfo fragment) {
		if (getChildFragmentManager().getFragments() != null 
				&& getChildFragmentManager().getFragments().contains(fragment)) {
			FragmentTransaction ftrans = getChildFragmentManager()
					.beginTransaction();
			ftrans.remove(fragment);

			ftrans.commitAllowingStateLoss();
			
			getChildFragmentManager().executePendingTransactions();
		}

		if (getFragmentManager().getFragments() != null
				&& getFragmentManager().getFragments().contains(fragment)) {
			getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();			
		}
	}

	@SuppressWarnings("deprecation")
	public void removeSystemUiVisibilityChangedListener() {
		Logging.logInfoIfEnabled(TAG,
				"removeSystemUiVisibilityChangedListener :: Invoked...",
				Log.INFO);

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
	}

	/**
	 * Clearing the map makes initializeFragmentInfo rebuild the info on its next call.
	 */
	protected void resetInfoFragment() {
		if (fragmentInfo != null) {
			fragmentInfo.currentConcertHash = null;
			fragmentInfo.refresh();
		}
	}

	protected void resetVideoPlayerSeekBar() {
		if (videoPlayerSeekBar != null) {
			videoPlayerSeekBar.setProgress(0);
			videoPlayerSeekBar.setSecondaryProgress(0);
			videoPlayerSeekBar.setMax(0);
		}
	}

	/**
	 * Restores system UI, deselects the track back to -1 and shows the default layout.
	 */
	protected void resetVideoPlayingFragment() {
		removeSystemUiVisibilityChangedListener();
		setSystemUiVisibility(getResources().getConfiguration());

		currentlySelectedTrack = -1;
		setDefaultVideoLayout();
	}

	/**
	 * Hides and shows the view in one pass so it goes through a visibility change before drawing
	 * again.
	 */
	public void resetVideoViewSurface() {
		videoView.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
	}

	/**
	 * performClick keeps click handling consistent; touches do nothing unless playing. Visible
	 * controls are hidden at once with the action bar unless the drawer is opening; hidden
	 * controls cancel the pending system UI hide, show the action bar and restart the fade.
	 * Returning false leaves the event for other handlers.
	 */
	public void resetVideoViewTouchListener() {
		Logging.logInfoIfEnabled(TAG,
				"Getting a new touch listener for videoview!", Log.DEBUG);

		videoViewTouchListener = new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Logging.logInfoIfEnabled(TAG,
						"onTouch :: Video View Touched", Log.INFO);

				view.performClick();

				if (!isPlaying()) {
					return false;
				}
				
				int currentSystemUiVisibility = getWindow().getDecorView()
						.getSystemUiVisibility();
				
				Logging.logInfoIfEnabled(TAG,
						"onTouch :: Current SystemUIVisibility :: "
						+ Integer.toString(currentSystemUiVisibility),
						Log.DEBUG);				
				
				if (playerControlsContainer.getVisibility() == View.VISIBLE) {
					Logging.logInfoIfEnabled(
							TAG,
							"onTouch :: Player Controls visible....hiding...",
							Log.DEBUG);
					if (!((NavDrawerActivity) getActivity()).mNavDrawerHelper
							.getIsDrawerOpening()) {
						stopPlayerControlsAnimation(View.INVISIBLE);
						checkHideActionBarDuringVideoPlayback();
					} else {
						stopPlayerControlsAnimation(playerControlsContainer
								.getVisibility());
					}
				} else {
					Logging.logInfoIfEnabled(TAG,
							"onTouch :: Player Controls not visible....showing...", Log.DEBUG);
					handler.removeCallbacks(qSetSystemUiRunnable);

					checkShowActionBar();
					startPlayerControlsAnimation();
				}

				return false;
			}
		};
	}

	/**
	 * Uses a new Timer thread and after 2500 ms (1000 × 2 + 500) returns the orientation to the
	 * sensor if the fragment is still added and attached.
	 */
	protected void runScreenOrientationResetTimer() {
		Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isAdded() && !isDetached()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		}, 1000 * 2 + 500);
	}

	/**
	 * Idle state: play icon and tap-to-play on top, seek bar emptied, video and overlays hidden,
	 * action bar shown.
	 */
	protected void setDefaultVideoLayout() {
		Logging.logInfoIfEnabled(TAG,
				new StringBuilder()
						.append("setDefaultVideoLayout :: Invoked...")
						.toString(),
				Log.DEBUG);
		playerControlsContainer.setVisibility(View.VISIBLE);

		playIconImageView.setVisibility(View.VISIBLE);
		playIconImageView.bringToFront();

		tapToPlayTextView.setVisibility(View.VISIBLE);
		tapToPlayTextView.bringToFront();

		checkShowActionBar();

		videoPlayerSeekBar.setProgress(0);
		videoPlayerSeekBar.setSecondaryProgress(0);
		videoPlayerSeekBar.setMax(0);

		videoView.setVisibility(View.INVISIBLE);
		networkLostOverlay.setVisibility(View.INVISIBLE);
		pausedImageView.setVisibility(View.INVISIBLE);
		spinningProgressOverlay.setVisibility(View.GONE);
		spinningProgressText.setVisibility(View.INVISIBLE);
		networkLostOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns on forced full screen, listens for system bar changes, swaps the button to shrink and
	 * sizes the concert image to the full screen; below Jelly Bean the overlays match their
	 * parent.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setFullScreenVideoUI(Configuration config) {
		allThingsVideo.setForceFullScreenVideo(true);
		setSystemUiVisibilityChangedListener();

		ImageButton expandBtn = (ImageButton) getView().findViewById(
				R.id.videoExpandShrinkButton);
		allThingsVideo.modifyExpandShrinkButtonBackgroundAndTag(expandBtn,
				R.drawable.buttonselector_shrinkvideo);

		View rootContainer = findViewById(R.id.videoViewRelativeLayout);
		rootContainer.setLayoutParams(allThingsVideo
				.getFullScreenVideoLayoutParams((RelativeLayout.LayoutParams) rootContainer
						.getLayoutParams()));

		ViewGroup.LayoutParams imageParams = concertImage.getLayoutParams();
		imageParams.height = fullscreenheight;
		imageParams.width = fullscreenwidth;

		int requestedWidth = fullScreenImageWidth;
		int requestedHeight = fullScreenImageHeight;
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			requestedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			requestedHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		int currentSystemUiVisibility = getWindow().getDecorView()
				.getSystemUiVisibility();
		// When the decor view's flags equal this exact value, the overlays take the full-screen
		// width and height instead.
		if (currentSystemUiVisibility == 774) {
			requestedWidth = fullscreenwidth;
			requestedHeight = fullscreenheight;
		}

		toggleViewParamsForSystemUi(requestedWidth, requestedHeight);
	}

	/**
	 * Shown before concert data is loaded: only the spinner and its loading text are visible.
	 */
	protected void setLoadingDataLayout() {
		playerControlsContainer.setVisibility(View.INVISIBLE);
		playIconImageView.setVisibility(View.INVISIBLE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		videoView.setVisibility(View.GONE);
		pausedImageView.setVisibility(View.INVISIBLE);
		spinningProgressOverlay.setVisibility(View.VISIBLE);
		spinningProgressText.setVisibility(View.VISIBLE);
		spinningProgressText
				.setText(getString(R.string.ConcertView_LoadingConcert));
	}

	/**
	 * isDisplayingConcertImage puts the concert image on top and resets the video surface; in
	 * every case the video view is visible and focused, with the spinner and controls above it.
	 */
	protected void setLoadingVideoLayout(boolean isDisplayingConcertImage) {
		if (isDisplayingConcertImage) {
			concertImage.setVisibility(View.VISIBLE);
			concertImage.bringToFront();

			resetVideoViewSurface();
		}

		videoView.setVisibility(View.VISIBLE);
		videoView.requestFocus();

		spinningProgressOverlay.setVisibility(View.VISIBLE);
		spinningProgressText.setVisibility(View.VISIBLE);

		spinningProgressOverlay.bringToFront();

		playerControlsContainer.setVisibility(View.VISIBLE);
		playerControlsContainer.bringToFront();

		networkLostOverlay.setVisibility(View.GONE);
		playIconImageView.setVisibility(View.INVISIBLE);
		pausedImageView.setVisibility(View.INVISIBLE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Attaches the play and pause listeners once data has loaded; an idle player gets the resume
	 * layout when a position is saved, else the default one.
	 */
	public void setNetworkQuerySuccessLayout(Object[] trackListArray) {

		playIconImageView.setOnClickListener(playVideoClickListener);
		pausedImageView.setOnClickListener(pauseVideoClickListener);

		if (!isPlaying()) {
			if (isVideoPlaybackResumeable(trackListArray, currentVideoPosition,
					currentVideoTotalTime)) {
				setResumeVideoLayout();
			} else {
				setDefaultVideoLayout();
			}
		}
	}

	/**
	 * Stops the fade with the controls visible and shows the play icon for resuming; the pause
	 * icon is removed.
	 */
	protected void setPausedVideoLayout() {
		stopPlayerControlsAnimation(View.VISIBLE);
		pausedImageView.setVisibility(View.GONE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		spinningProgressOverlay.setVisibility(View.GONE);
		playIconImageView.setVisibility(View.VISIBLE);
		playerControlsContainer.setVisibility(View.VISIBLE);
		checkShowActionBar();
	}

	public void setOnUpdateCurrentTrackAdapterListener(
			VideoPlayingFragmentCast.OnUpdateLocalFenberenDataFromCastFenberenData updateCurrentTrackListener) {
		mOnUpdateLocalFenberenDataFromCastFenberenData = updateCurrentTrackListener;
	}

	/**
	 * Clears forced full screen and the bar listener and sets the expand button. On tablets an
	 * info container goes below the video and the bottom container is placed against it; on phones
	 * against the video layout. The video's grandparent gets fullscreenwidth by
	 * proportionateheight, and the drawer returns to its base width with zero menu margins.
	 */
	public void setPortraitOrientationUI(Configuration config) {
		allThingsVideo.setForceFullScreenVideo(false);
		removeSystemUiVisibilityChangedListener();

		ImageButton expandBtn = (ImageButton) getView().findViewById(
				R.id.videoExpandShrinkButton);
		allThingsVideo.modifyExpandShrinkButtonBackgroundAndTag(expandBtn,
				R.drawable.buttonselector_expandvideo);


		int relativeLayoutToInfoId;
		if (FenberenApplication.isTablet(getApplicationContext())) {
			relativeLayoutToInfoId = INFO_VIEW_ID;
			this.addInfoViewToRootLayout(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else {
			relativeLayoutToInfoId = R.id.videoViewRelativeLayout;
		}

		View rootRelativeLayoutView = (View) videoView.getParent().getParent();
		rootRelativeLayoutView
				.setLayoutParams(allThingsVideo.getPortraitVideoViewParams(
						fullscreenwidth, proportionateheight));

		bottomContainerLinearLayout
				.setLayoutParams(allThingsVideo
						.getPortraitBottomContainerLayoutParams(
								bottomContainerLinearLayout,
								relativeLayoutToInfoId));

		bottomContainerLinearLayout.setVisibility(View.VISIBLE);

		LinearLayout navDrawerRootContainerLayout = (LinearLayout) getActivity()
				.findViewById(R.id.nav_drawer_root_layout);
		navDrawerRootContainerLayout.getLayoutParams().width = (int) getResources()
				.getDimension(R.dimen.slidingMenuWidth);

		RelativeLayout navMenuLayout = (RelativeLayout) navDrawerRootContainerLayout
				.findViewById(R.id.nav_drawer_menu_container);

		allThingsVideo.setViewMargins(navMenuLayout, 0, 0, 0, 0);
	}

	/**
	 * The seek bar shows the saved position out of the saved duration, for example 90000 of 240000
	 * ms, with matching time labels; its listener is attached so the user can move the resume
	 * point before tapping play.
	 */
	protected void setResumeVideoLayout() {
		playIconImageView.setOnClickListener(playVideoClickListener);
		pausedImageView.setOnClickListener(pauseVideoClickListener);
		playIconImageView.setVisibility(View.VISIBLE);
		playIconImageView.bringToFront();

		playerControlsContainer.setVisibility(View.VISIBLE);
		videoPlayerSeekBar.setVisibility(View.VISIBLE);
		checkShowActionBar();

		tapToPlayTextView.bringToFront();
		tapToPlayTextView.setVisibility(View.VISIBLE);

		videoPlayerSeekBar.setMax(currentVideoTotalTime);
		videoPlayerSeekBar.setProgress(currentVideoPosition);
		videoPlayerSeekBar.setOnSeekBarChangeListener(seekBarChangedListenerLocalVideo);

		timeRemainingTextView.setText(timeAsString(currentVideoPosition, null));
		totalTimeTextView.setText(timeAsString(currentVideoTotalTime, null));

		spinningProgressOverlay.setVisibility(View.GONE);
		pausedImageView.setVisibility(View.GONE);
		networkLostOverlay.setVisibility(View.GONE);
	}

	/**
	 * Black bars unless a tablet is in landscape without forced full screen, which gets dark blue.
	 * Forced full screen keeps layout behind the nav bar and, while playing with no fade, also
	 * hides nav and status bars and passes show value 1. The flags are also stored in
	 * qFragmentSystemUiVisibility.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void setSystemUiVisibility(final Configuration config) {
		if (isHidden()) {
			return;
		}

		int barColor = ContextCompat.getColor(getActivity(),
				R.color.black);

		if (FenberenApplication.isTablet(getApplicationContext())
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !allThingsVideo.getForceFullScreenVideo()) {
			barColor = ContextCompat.getColor(getActivity(),
					R.color.darkblue);
		}

		int systemUiVisibilityFlags = View.SYSTEM_UI_FLAG_VISIBLE;
		int qShow = 0;

		if (allThingsVideo.getForceFullScreenVideo()) {
			systemUiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			barColor = ContextCompat.getColor(getActivity(),
					R.color.black);

			if (isPlaying && !mSeekBarAnimationStarted) {
				systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				qShow = 1;
			}
		}

		qFragmentSystemUiVisibility = systemUiVisibilityFlags;
		allThingsVideo.setSystemUiVisibilityFlags(qShow,
				((NavDrawerActivity) getActivity()).mCurrentDynamicFenberenFragment,
				systemUiVisibilityFlags, barColor);
	}

	/**
	 * Decides from the new flags whether the bars are showing: before Jelly Bean when the
	 * hide-navigation bit is clear or the flags equal FULLSCREEN, and the listener then removes
	 * itself; from Jelly Bean when the fullscreen bit is clear or the flags are exactly the stable
	 * layout pair.
	 */
	@SuppressWarnings("deprecation")
	protected void setSystemUiVisibilityChangedListener() {
		Logging.logInfoIfEnabled(
				TAG,
				"setSystemUiVisibilityChangedListener :: Invoked...",
				Log.INFO);

		onSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Logging.logInfoIfEnabled(
						TAG,
						"onSystemUiVisibilityChange :: visibility = "
								+ Integer.toString(visibility), Log.INFO);

				Logging.logInfoIfEnabled(
						TAG,
						"onSystemUiVisibilityChange :: decorView sysUiVis = "
								+ Integer.toString(getWindow().getDecorView().getSystemUiVisibility()),
						Log.INFO);

				boolean qShowSystemUi;

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					qShowSystemUi = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							|| visibility == View.SYSTEM_UI_FLAG_FULLSCREEN;

					if (qShowSystemUi) {
						removeSystemUiVisibilityChangedListener();
					}
				} else {
					qShowSystemUi = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
							|| visibility == (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
				}

				toggleViewParamsForSystemUiVisibilityChange(qShowSystemUi,
						visibility);
			}
		};

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				onSystemUiVisibilityChangeListener);
	}

	/**
	 * Split layout: the helper gets weight 0.66 for the tablet TV fragment and 0.6 otherwise, plus
	 * the full-screen image height minus the action bar height; the bottom container goes to the
	 * right side and the info container takes the video's width.
	 */
	public void setTabletLandscapeOrientationUI(Configuration config) {
		allThingsVideo.setForceFullScreenVideo(false);

		ImageButton expandBtn = (ImageButton) getView().findViewById(
				R.id.videoExpandShrinkButton);
		allThingsVideo.modifyExpandShrinkButtonBackgroundAndTag(expandBtn,
				R.drawable.buttonselector_expandvideo);

		int actBarHeight;
		actBarHeight = fullScreenImageHeight
				- ((NavDrawerActivity) getActivity()).getSupportActionBar()
						.getHeight();

		float videoViewRelativeLayoutWeight;
		if (this instanceof FenberenTVFragmentTablet) {
			videoViewRelativeLayoutWeight = 0.66F;
		} else {
			videoViewRelativeLayoutWeight = 0.6F;
		}

		View rootRelativeLayoutView = (View) videoView.getParent().getParent();
		rootRelativeLayoutView
				.setLayoutParams(allThingsVideo
						.getTabletLandscapeVideoViewParams(
								(android.widget.RelativeLayout.LayoutParams) rootRelativeLayoutView
										.getLayoutParams(),
								actBarHeight,
								getResources(),
								videoViewRelativeLayoutWeight));

		bottomContainerLinearLayout
				.setLayoutParams(allThingsVideo
						.getTabletLandscapeRightSideViewParams(
								(RelativeLayout.LayoutParams) bottomContainerLinearLayout
										.getLayoutParams(), getResources()));

		this.addInfoViewToRootLayout(rootRelativeLayoutView.getLayoutParams().width, RelativeLayout.LayoutParams.MATCH_PARENT);
		LinearLayout navDrawerRootContainerLayout = (LinearLayout) getActivity()
				.findViewById(R.id.nav_drawer_root_layout);
		navDrawerRootContainerLayout.getLayoutParams().width = (int) getResources()
				.getDimension(R.dimen.slidingMenuWidth);

		RelativeLayout navMenuLayout = (RelativeLayout) navDrawerRootContainerLayout
				.findViewById(R.id.nav_drawer_menu_container);

		allThingsVideo.setViewMargins(navMenuLayout, 0, 0, 0, 0);
	}

	/**
	 * The tap-to-play text appears only when the concert map carries an owned key; otherwise it is
	 * empty.
	 */
	protected CharSequence setTapToPlayText(
			HashMap<Object, Object> concertHash) {
		if (concertHash != null && concertHash.containsKey("owned")) {
			return getResources().getString(R.string.General_TapToPlay);
		}
		
		return "";
	}

	/**
	 * Hides every overlay and the concert image, starts the controls fade and sets the action bar;
	 * in landscape on Ice Cream Sandwich and later the system bars are scheduled to hide.
	 */
	protected void setVideoIsPlayingLayout() {
		playIconImageView.setOnClickListener(playVideoClickListener);
		pausedImageView.setOnClickListener(pauseVideoClickListener);

		videoView.setVisibility(View.VISIBLE);
		videoView.requestFocus();

		startPlayerControlsAnimation();
		toggleActionBarVisibility(getResources().getConfiguration());

		tapToPlayTextView.setVisibility(View.INVISIBLE);
		playIconImageView.setVisibility(View.INVISIBLE);
		pausedImageView.setVisibility(View.INVISIBLE);

		spinningProgressOverlay.setVisibility(View.GONE);
		spinningProgressText.setVisibility(View.INVISIBLE);
		networkLostOverlay.setVisibility(View.GONE);
		concertImage.setVisibility(View.GONE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runSetSystemUiVisibilityInHandler();
			}
		}
	}

	/**
	 * Copies the container's layout param width and height into the video view; the logged sizes
	 * show the view's measured and laid-out values at this moment.
	 */
	protected void setVideoViewDimensions() {
		View rootRelativeLayout = findViewById(R.id.videoViewRelativeLayout);
		ViewGroup.LayoutParams params = rootRelativeLayout.getLayoutParams();
		videoView.setDimensions(params.width, params.height);

		Logging.logInfoIfEnabled(TAG,
				"setVideoViewDimensions :: videoview dimensions have changed",
				Log.DEBUG);



		String qMsg = "setVideoViewDimensions :: videoview measuredWidth : "
				+ videoView.getMeasuredWidth();
		Logging.logInfoIfEnabled(TAG, qMsg, Log.INFO);

		qMsg = "setVideoViewDimensions :: videoview measuredHeight : "
				+ videoView.getMeasuredHeight();
		Logging.logInfoIfEnabled(TAG, qMsg, Log.INFO);

		qMsg = "setVideoViewDimensions :: videoview width : "
				+ videoView.getWidth();
		Logging.logInfoIfEnabled(TAG, qMsg, Log.INFO);

		qMsg = "setVideoViewDimensions :: videoview height : "
				+ videoView.getHeight();
		Logging.logInfoIfEnabled(TAG, qMsg, Log.INFO);

	}

	/**
	 * The error listener object is reused and reset for each load, so the dismiss listener only
	 * sees errors from the current load.
	 */
	protected void setVideoViewListeners() {
		videoView.setOnPreparedListener(videoViewOnPreparedListener);
		videoView.setOnCompletionListener(videoViewOnCompletionListener);
		if (mFenberenMediaPlayerError == null) {
			mFenberenMediaPlayerError = new FenberenMediaPlayerError();
		} else {
			mFenberenMediaPlayerError.resetFenberenMediaPlayerErrorValues();
		}

		videoView.setOnErrorListener(mFenberenMediaPlayerError);
	}

	/**
	 * Throws NullPointerException once onDestroy has cleared the listeners.
	 */
	public void showCodecPicker(View view) {
		Logging.logInfoIfEnabled(TAG,
				"showCodecPicker :: Call made to show the codec picker...",
				Log.DEBUG);

		if (mCodecPickerListener != null && mDismissCodecPickerListener != null) {
			((FenberenActivity) getActivity()).showCodecPicker(view,
					mCodecPickerListener, mDismissCodecPickerListener);
			return;
		}

		throw new NullPointerException(
				"either the codec picker listener or its dismiss listener has not been set.");
	}

	/**
	 * Loads the shared animation once and ignores calls while it is running. Otherwise the
	 * controls and pause icon are both shown and run the same animation, and the listener is
	 * attached so its end hides them.
	 */
	public void startPlayerControlsAnimation() {
		Logging.logInfoIfEnabled(
				TAG,
				"startPlayerControlsAnimation :: Invoked...",
				Log.DEBUG);

		if (seekBarAnimation == null) {
			seekBarAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.videoview_seekbar_animation);
		}

		if (mSeekBarAnimationStarted && seekBarAnimation.hasStarted()
				&& !seekBarAnimation.hasEnded()) {
			Logging.logInfoIfEnabled(
					TAG,
					"startPlayerControlsAnimation :: Not starting a new animation.  One has already been started and it is currently running!",
					Log.DEBUG);
		} else {
			mSeekBarAnimationStarted = true;


			playerControlsContainer.setVisibility(View.VISIBLE);

			playerControlsContainer.setAnimation(seekBarAnimation);
			playerControlsContainer.startAnimation(seekBarAnimation);
			pausedImageView.setVisibility(View.VISIBLE);

			pausedImageView.setAnimation(seekBarAnimation);
			pausedImageView.startAnimation(seekBarAnimation);
			seekBarAnimation.setAnimationListener(playerControlsAnimationListener);
		}
	}

	/**
	 * Marks playing before the layout so the layout and fade read it. Seeks only when the saved
	 * position differs. Regained audio focus restarts playback and lost focus pauses keeping
	 * position. The prepared listener is then cleared so a later prepare doesn't restart, and any
	 * codec reload is marked finished.
	 */
	public void startVideoPlayback(boolean updateDuration) {
		isPlaying = true;
		isPaused = false;

		setVideoIsPlayingLayout();

		if (videoViewTouchListener == null) {
			resetVideoViewTouchListener();
		}

		currentVideoTotalTime = videoView.getDuration();

		videoView.setOnTouchListener(videoViewTouchListener);
		videoPlayerSeekBar.setOnSeekBarChangeListener(seekBarChangedListenerLocalVideo);

		if (videoView.getCurrentPosition() != currentVideoPosition) {
			videoView.seekTo(currentVideoPosition);
		}
		
		videoView.start(new AudioFocusHelper.AudioFocusHelperCallback() {

			@Override
			public void onAudioFocusGained() {
				startVideoPlayback(isPaused);
			}

			@Override
			public void onAudioFocusLost() {
				pauseVideo(true);
			}
		});
		videoView.setOnPreparedListener(null);

		allThingsVideo.mVideoCodecs.setIsCodecReloadInProgress(false);
	}

	/**
	 * Does nothing before the animation has first been loaded. The listener is detached before
	 * clearing so its end logic can't hide the controls. The pause icon stays visible only when
	 * neither playing nor paused while the user is seeking, else GONE. Any non-visible result
	 * schedules the system UI hide.
	 */
	public void stopPlayerControlsAnimation(int viewVisibilityAfterClear) {
		Logging.logInfoIfEnabled(
				TAG,
				"stopPlayerControlsAnimation :: Invoked...viewVisibilityAfterClear = "
				+ Integer.toString(viewVisibilityAfterClear),
				Log.INFO);

		if (seekBarAnimation != null) {
			seekBarAnimation.setAnimationListener(null);


			playerControlsContainer.clearAnimation();
			playerControlsContainer.setVisibility(viewVisibilityAfterClear);

			pausedImageView.clearAnimation();

			int pausedVisibilityAfterClear = View.GONE;
			if (!isPlaying && !isPaused) {
				if (videoView.getVideoPlaybackMonitor().getIsUserSeeking()) {
					pausedVisibilityAfterClear = View.VISIBLE;
				}
			}

			pausedImageView.setVisibility(pausedVisibilityAfterClear);

			if (viewVisibilityAfterClear != View.VISIBLE) {
				runSetSystemUiVisibilityInHandler();
			}

			mSeekBarAnimationStarted = false;
		}
	}

	/**
	 * Tablets show the bar when not playing, or in landscape without forced full screen, and hide
	 * it otherwise; phones show it when not playing or the drawer is open.
	 */
	public void toggleActionBarVisibility(Configuration config) {
		if (FenberenApplication.isTablet(getApplicationContext())) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
					&& !allThingsVideo.getForceFullScreenVideo() || !isPlaying) {
				getSupportActionBar().show();
			} else {
				getSupportActionBar().hide();
			}
		} else {
			if (!isPlaying() || ((NavDrawerActivity) getActivity()).mNavDrawerHelper.isDrawerOpen()) {
				getSupportActionBar().show();
			} else {
				getSupportActionBar().hide();
			}
		}
	}

	@Override
	public void trackActivityEvent(String category, String action,
			String label, int value) {

	}

	@Override
	public void trackActivityView(String view) {

	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void updateFragmentUIProfile(boolean initDelayedListener) {
		super.updateFragmentUIProfile(initDelayedListener);

		if (!isHidden()) {
			((FenberenSystemUIHelperViewGroup)getActivity().findViewById(R.id.navDrawerActivityRootLayout))
					.setOnSystemUiInsetsChangedListener(qOnSystemUiInsetsChangedListener);

			setSystemUiVisibility(getResources().getConfiguration());
		}
	}

	protected abstract void updateTrackAdapterSelectedRow(int selectedItem);
	
	/**
	 * Posted so it runs after pending view work; marks the HD state of the fragment codec on the
	 * quality picker. A NullPointerException is printed and ignored.
	 */
	protected void updateVideoFragmentIndicateHDButton() {
		if (!checkNavDrawerActivityInstance(getActivity())) {
			Logging.logInfoIfEnabled(TAG,
					"updateVideoFragmentIndicateHDButton :: Not updating HD Button.  Is the parent activity an instance of NavDrawerFragment?",
					Log.DEBUG);
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (((NavDrawerActivity) getActivity())
							.fragmentHasVideoView()) {
						allThingsVideo.mVideoCodecs
								.indicateHD(
										getView().findViewById(
												R.id.videoQualityPickerImageView),
										qCurrentFragmentCodec);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shallow copies of the map and array are kept, but the info fragment gets the caller's map
	 * itself. A non-null map resets the refresh time; the codec is replaced every time, even with
	 * null.
	 */
	public void updateVideoPlayingFragmentBackingData(
			HashMap<Object, Object> concertHash, Object[] tracks,
			String currentFragmentCodec) {

		if (concertHash != null) {
			this.concertHash = (HashMap<Object, Object>) concertHash.clone();
			qLastAssetRefresh = System.currentTimeMillis();

			if (fragmentInfo != null) {
				fragmentInfo.currentConcertHash = concertHash;
			}
		}

		if (tracks != null) {
			this.tracks = (Object[]) tracks.clone();
		}

		qCurrentFragmentCodec = currentFragmentCodec;

		updateVideoFragmentIndicateHDButton();
	}

	/**
	 * Construct with the URL and execute: the token check runs off the main thread, and
	 * onPostExecute on the main thread either loads the URL or requests an asset reload. Each step
	 * returns early if the fragment is no longer alive.
	 */
	public class SetVideoURL extends AsyncTask<Void, Void, Void> {
		private boolean qAssetRefreshNeeded;
		private String url;

		@Override
		protected Void doInBackground(Void... urlTokenized) {

			if (!FenberenActivity.isFragmentAlive(VideoPlayingFragment.this)) {
				return null;
			}

			Token currTok = FenberenApplication.Fenberen.getProfile().getToken();

			int secureWSTokenExpiresIn = Token
					.getTokenExpireTime(Token.getTokenInfo(
							R.string.secure_web_services, currTok.getToken()));

			// A refresh is needed when the URL lacks the current token, or contains it but the
			// token's expiry time reads 0.
			qAssetRefreshNeeded = !url.contains(currTok.getToken())
					|| (url.contains(currTok.getToken()) && (secureWSTokenExpiresIn == 0));

			// For the no-track case the URL is also refreshed once the interval has passed: last
			// refresh at t and now t+61000 forces a refresh; after cancelVideoPlayback set -1 it
			// always does.
			if (currentlySelectedTrack == -1) {
				if (System.currentTimeMillis() >= qLastAssetRefresh
						+ ASSET_REFRESH_INTERVAL) {
					qAssetRefreshNeeded = true;
				}
			}

			String qMsg;
			int qLevel;

			if (qAssetRefreshNeeded) {
				qMsg = "SetVideoUrl :: url token is slagged";
				qLevel = Log.ERROR;
			} else {
				qMsg = "SetVideoUrl :: url contains current and active token.";
				qLevel = Log.INFO;
			}

			Logging.logInfoIfEnabled(TAG, qMsg, qLevel);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!FenberenActivity.isFragmentAlive(VideoPlayingFragment.this)) {
				return;
			}

			if (!qAssetRefreshNeeded) {
				initVideoPlayback(url);
			} else {
				// On reload failure the old URL is still played; on success the fragment's
				// concertHash goes to onVideoAssetReloadComplete with resume-on-error true.
				qAssetReloadListener = new AssetReloadListener() {

					@Override
					public boolean onAssetReloadRequested(
							String qAssetRequestName) {
						return true;
					}

					@Override
					public void onAssetReloadFailed(Object failure) {
						initVideoPlayback(url);
					}

					@Override
					public void onAssetReloadComplete(HashMap map) {
						onVideoAssetReloadComplete(concertHash, true);
					}
				};
				
				onAssetReloadRequested(mVideoSessionId);
			}
		}

		@Override
		protected void onPreExecute() {
			if (!FenberenActivity.isFragmentAlive(VideoPlayingFragment.this)) {
				return;
			}

			super.onPreExecute();
			// Network state is captured before the background check; initVideoPlayback reads it
			// afterwards.
			networkFailure = !Fenberen.isNetworkAvailable();
		}

		public SetVideoURL(String url) {
			this.url = url;
		}
	}

	/**
	 * Error listener for real loads: records the codes, cancels playback keeping position, swaps
	 * in the silent listener so repeated errors show nothing, and shows one alert. Network loss
	 * takes priority over codec errors.
	 */
	private class FenberenMediaPlayerError implements MediaPlayer.OnErrorListener {
		private final String TAG = FenberenMediaPlayerError.class.getSimpleName();
		/**
		 * Sentinel meaning no error since the last reset; the dismiss listener compares the
		 * recorded type against it.
		 */
		private final static int NO_ERROR_YET = -123456;
		private int mCurrentErrorType = NO_ERROR_YET;
		private int mCurrentExtra = NO_ERROR_YET;

		public int getCurrentErrorType() {
			return mCurrentErrorType;
		}

		public int getCurrentExtra() {
			return mCurrentExtra;
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int whatError,
				int extraState) {
			Logging.logInfoIfEnabled(
					VideoPlayingFragment.TAG + TAG,
					"MediaPlayer.onError() called...invoking cancelPlayback()",
					Log.DEBUG);

			mCurrentErrorType = whatError;
			mCurrentExtra = extraState;

			cancelVideoPlayback(false);
			videoView.setOnErrorListener(silentVideoViewOnErrorListener);
			spinningProgressOverlay.setVisibility(View.GONE);

			String whatErrorType = getMediaPlayerErrorType(whatError,
					"VideoView.OnError() :: " + TAG);
			String qErrorMessage = getString(R.string.General_SorryPleaseTryAgainLater);

			FenberenFragmentConverter.AlertFactory mAlert = new AlertFactory();

			// No network gives the network message and sets networkFailure; unsupported or unknown
			// errors give the codec message and clear it; any other code keeps the generic message
			// and leaves networkFailure unchanged.
			if (FenberenApplication.getApplication() != null
					&& !((FenberenApplication) FenberenApplication.getApplication())
							.isNetworkAvailable()) {
				networkFailure = true;
				qErrorMessage = getString(R.string.General_NetworkUnavailable);
			} else if (whatError == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
					|| whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				networkFailure = false;
				qErrorMessage = getString(R.string.General_SorryPleaseChooseDifferentCodec);
			}

			mAlert.alert(getActivity(),
					getString(R.string.General_Sorry),
					getString(R.string.General_SorryCantPlayVideo) + "\n\n"
							+ qErrorMessage + "\n\n" + whatErrorType,
					new DialogInterface.OnClickListener() {
						// The button leads to the network layout on network failure, otherwise
						// opens the codec picker.
						public void onClick(DialogInterface dialog2,
								int whichButton) {
							if (networkFailure) {
								prepareFailedNetworkLayout();
							} else {
								showCodecPicker(getView().findViewById(
										R.id.videoQualityPickerImageView));
							}
						}
					});
			// True marks the error handled, so MediaPlayer does not call the completion listener
			// and no auto-advance follows.
			return true;
		}

		/**
		 * Called by setVideoViewListeners before each load so a stale error doesn't affect the
		 * dismiss listener.
		 */
		public void resetFenberenMediaPlayerErrorValues() {
			mCurrentErrorType = NO_ERROR_YET;
			mCurrentExtra = NO_ERROR_YET;
		}
	}
}
