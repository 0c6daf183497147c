/*
 * Builds a TV video player screen that ties a VideoViewGTV to rewind, play/pause and fast-forward
 * buttons, a seek bar, time labels and two info blocks for the current and next track.
 * onFinishInflate finds the child views and registers the click, seek-override, seekable-toggle
 * and prepared listeners. When the media player is prepared, the code picks the progressive or HLS
 * path by whether the preferred codec string contains "HLS". HLS starts playback first and seeks
 * only after the first frame is rendered. currentVideoPosition, tracksArray and the pending
 * auto-hide runnable are shared across methods. startVideoPlayback must run before playNext or
 * playPrevious, because those index tracksArray.
 */
package com.fenberen.fenberenGTV;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.video.AllThingsVideo;
import com.fenberen.core.video.LiveVideoView;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.core.widgets.FenberenVideoPlayerSeekBar;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.fragment.FenberenTVPlatErrorFragment;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * Also acts as the video view's seekable-toggle listener and as a Logging.MessageLogger, so
 * logMessage here is the single logging path for the layout.
 */
public class VideoLayoutGTV extends RelativeLayout implements LiveVideoView.OnMediaSeekableToggledListener, Logging.MessageLogger
{
    private static final String TAG = "VideoLayoutGTV";
    public VideoPlayingActivity activity;
    public LinearLayout playerControlsContainerLarge;
    public VideoViewGTV videoview;
    public View videoPlaybackControlsSpacerLeft, videoPlaybackControlsSpacerRight;
    public ImageButton videoPlaybackControlsRewind, videoPlaybackControlsPlayPause, videoPlaybackControlsFastForward;
    public LinearLayout videoPlaybackControlsContainer;
    public RelativeLayout spinningProgressOverlay;
    public LinearLayout playerControlsContainer;
    public FenberenVideoPlayerSeekBar videoPlayerSeekBar;
    public TextView timeRemainingTextView, totalTimeTextView;
    /**
     * Gates logMessage: while this is false, no message reaches Logging.
     */
    protected boolean qLogging = false;
    protected FenberenVideoPlayerSeekBar.OnSeekBarSeekOverrideListener mOnSeekBarSeekOverrideListener;
    private AllThingsVideo qAllThingsVideo;
    private Drawable mForegroundSelector;
    /**
     * When true, setUseSelector returns early and onFinishInflate paints a red, focusable layout
     * instead of stretching the video to fill the parent.
     */
    private boolean qDebugMode = false;
    /**
     * Delay passed to postDelayed between the first rendered HLS frame and the resume seek in
     * doHLSStartWithSeek.
     */
    private final int HLS_ON_PREPARED_DELAY = 10;
    /**
     * Resume position passed to videoview.seekTo on prepare; playNextOrPrev resets it to 0 so a
     * newly fetched track starts from the beginning.
     */
    public int currentVideoPosition = 0;
    protected final int TIME_TEXT_SIZE = 18;
    public boolean qUseInfoBlocks = true;
    /**
     * Only the length is read, in setInfoBlocksOverlayVisibility: more than one entry allows the
     * up-next block to show. It starts empty, so before updateInfoBlocks runs only the first block
     * can be visible.
     */
    public int[] qVisibleInfoBlocks = new int[0];
    private LinearLayout overlayInfoBlock1, overlayInfoBlock2;
    /**
     * Set by startVideoPlayback; playNextOrPrev indexes it with videoview.currentTrackNumber and
     * casts each element to HashMap.
     */
    private Object[] tracksArray;
    /**
     * True only while qHidePlayerControlsRunnable is posted and has not yet run or been removed;
     * it is set from the postDelayed result.
     */
    private boolean qHidePlayerControlsRunnableActive;
    private Runnable qHidePlayerControlsRunnable;
    private OnMediaControlsClickedListener qOnMediaControlsClickedListener;
    /**
     * One listener shared by the three playback buttons; mediaControlClicked tells them apart by
     * view id.
     */
    private View.OnClickListener qMediaControlButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mediaControlClicked(view);
        }
    };
    /**
     * Registered last in onFinishInflate, so every child view is already bound when it fires.
     */
    private MediaPlayer.OnPreparedListener qVideoViewOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            logMessage("onPrepared :: Invoked!", 3);
            // Duration is stored before either path runs so the later UI refresh sees the new
            // track's length.
            videoview.currentTrackDuration = mediaPlayer.getDuration();

            if (!FenberenApplication.Fenberen.preferredVideoCodec.contains("HLS"))
            {
                doProgressiveVideoOnPrepared();
            }
            else
            {
                doHLSVideoOnPrepared();
            }

            // Runs after both paths; it only shows the controls and schedules their auto-hide if
            // the state is now PLAYING.
            refreshVideoPlayerUIViews();
        }
    };
    /**
     * Error listener whose title and message are set through its accessors before use; by default,
     * dismissing the error finishes the activity.
     */
    protected class FenberenAndroidTVMediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener
    {
        private String mErrorFragmentTitle;
        private String mErrorFragmentMessage;
        private FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener mFenberenErrorFragmentDismissListener = new FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener()
        {
            @Override
            public void onDismiss()
            {
                activity.finish();
            }
        };

        String getErrorFragmentMessage()
        {
            return this.mErrorFragmentMessage;
        }

        void setErrorFragmentMessage(String mErrorFragmentMessage)
        {
            this.mErrorFragmentMessage = mErrorFragmentMessage;
        }

        String getErrorFragmentTitle()
        {
            return this.mErrorFragmentTitle;
        }

        void setErrorFragmentTitle(String mErrorFragmentTitle)
        {
            this.mErrorFragmentTitle = mErrorFragmentTitle;
        }

        FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener getFenberenErrorFragmentDismissListener()
        {
            return this.mFenberenErrorFragmentDismissListener;
        }

        void setFenberenErrorFragmentDismissListener(FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener fenberenErrorFragmentDismissListener)
        {
            this.mFenberenErrorFragmentDismissListener = fenberenErrorFragmentDismissListener;
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
        {
            // If the setters were never called, title and message are passed as null.
            showErrorFragment(this.mFenberenErrorFragmentDismissListener, this.mErrorFragmentTitle, this.mErrorFragmentMessage);

            // Returning true marks the error as handled, so MediaPlayer does not go on to call its
            // OnCompletionListener.
            return true;
        }
    }

    /**
     * Every constructor delegates to init, which casts the context to VideoPlayingActivity; any
     * other context type throws ClassCastException.
     */
    public VideoLayoutGTV(Context context)
    {
        super(context);
        init(context);
    }

    public VideoLayoutGTV(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VideoLayoutGTV(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from onPrepared when the preferred codec contains "HLS". A non-zero resume position
     * goes through doHLSStartWithSeek instead of seeking here. If playback should not start yet,
     * the state becomes HLS_START_AT_SEEK.
     */
    private void doHLSVideoOnPrepared()
    {
        logMessage("doHLSVideoOnPrepared :: Invoked...", 3);
        //
        // HLS resumes are sought only after playback has started (see doHLSStartWithSeek).
        //
        VideoViewCustom.VideoViewPlaybackState vvPlaybackState = (VideoViewCustom.VideoViewPlaybackState) videoview.getCurrentVideoViewPlaybackState();

        logMessage("doHLSVideoOnPrepared :: VideoViewPlaybackState is " + vvPlaybackState.toString(), 4);

        if ( videoview.shouldStartPlaybackImmediately(vvPlaybackState) )
        {
            logMessage("doHLSVideoOnPrepared :: Video playback state is that of a state where video playback should begin immediately!", 3);
            // For example, with currentVideoPosition 45000, playback starts and the seek to 45000
            // waits for the first rendered frame; with 0 it just starts.
            if (currentVideoPosition > 0)
            {
                doHLSStartWithSeek(currentVideoPosition);
            }
            else
            {
                //
                // Video playback is a NORMAL state and we are starting at position 0
                //
                logMessage("doHLSVideoOnPrepared :: Starting playback from the beginning of the video...No pre-defined seekTo point....", 3);
                ((VideoPlayingActivity) getContext()).startVideoPlayback();
            }
        }
        else
        {
            //
            // We are not ready for playback and have to prepare our UI.
            //
            setVideoViewStateAfterPrepared(VideoViewCustom.VideoViewPlaybackState.HLS_START_AT_SEEK);
        }

    }

    /**
     * Progressive path: it seeks before deciding whether to start, so a resume point applies
     * whether playback starts now or later. For example, with the player at 0 and
     * currentVideoPosition 30000, it calls seekTo(30000); if both are 30000, no seek is made.
     */
    private void doProgressiveVideoOnPrepared()
    {
        //
        // If the previously saved (or resume position) does not equal the current, force seek to that point
        //
        if (videoview.getCurrentPosition() != currentVideoPosition)
        {
            videoview.seekTo(currentVideoPosition);
        }

        VideoViewCustom.VideoViewPlaybackState vvPlaybackState = (VideoViewCustom.VideoViewPlaybackState) videoview.getCurrentVideoViewPlaybackState();

        logMessage("doProgressiveVideoOnPrepared :: VideoViewPlaybackState is " + vvPlaybackState.toString(), 4);

        if ( videoview.shouldStartPlaybackImmediately(vvPlaybackState) )
        {
            ((VideoPlayingActivity) getContext()).startVideoPlayback();
        }
        else if (!vvPlaybackState.equals(VideoViewCustom.VideoViewPlaybackState.PAUSED))
        {
            //
            // We are not ready for playback and must set the VideoViewPlaybackState to IDLE if it wasn't already PAUSED
            //
            setVideoViewStateAfterPrepared(VideoViewCustom.VideoViewPlaybackState.IDLE);
        }
    }

    /**
     * Keeps the context as the owning activity and creates the AllThingsVideo helper that
     * setUseSelector later drives.
     */
    private void init(Context context)
    {
        this.activity = (VideoPlayingActivity) context;
        qAllThingsVideo = new AllThingsVideo(context, new VideoCodecs(context));
    }

    /**
     * Loads the border drawable once and caches it; returns false if the resource is missing, so
     * the caller falls back to no background.
     */
    private boolean initBackgroundSelectorDrawable()
    {
        if (this.mForegroundSelector == null)
        {
            try
            {
                mForegroundSelector = ContextCompat.getDrawable(getContext(), R.drawable.border_selector_videolayout);
            }
            catch (Resources.NotFoundException ex)
            {
                ex.printStackTrace();
            }
        }

        return (this.mForegroundSelector != null);
    }

    /**
     * Does nothing without a listener. Otherwise the clicked button takes focus first, then the
     * matching callback runs; an unknown id is ignored.
     */
    private void mediaControlClicked(View view)
    {
        if (this.qOnMediaControlsClickedListener == null)
        {
            logMessage("mediaControlClicked :: " + "OnMediaControlsClickedListener has not been set.  Halting!", 5);
            return;
        }

        view.requestFocus();

        int viewId = view.getId();
        if (viewId == R.id.videoPlaybackControlsRewind)
        {
            this.qOnMediaControlsClickedListener.onRewindClicked();
        }
        else if (viewId == R.id.videoPlaybackControlsFastForward)
        {
            this.qOnMediaControlsClickedListener.onFastForwardClicked();
        }
        else if (viewId == R.id.videoPlaybackControlsPlayPause)
        {
            this.qOnMediaControlsClickedListener.onPlayPauseClicked();
        }
    }

    /**
     * A state of 0 steps forward and 1 steps back; any other value keeps the index and fetches the
     * current track again. Stepping past the end (checkIsLastTrack) or below index 0 finishes the
     * activity instead of fetching.
     */
    private void playNextOrPrev(int state)
    {
        currentVideoPosition = 0;
        switch (state)
        {
            case 0:
                videoview.currentTrackNumber++;
                if (videoview.checkIsLastTrack())
                {
                    this.activity.finish();
                    return;
                }
                break;
            case 1:
                videoview.currentTrackNumber--;
                if (videoview.currentTrackNumber < 0)
                {
                    this.activity.finish();
                    return;
                }
                break;
        }

        // While a promo track is playing, non-promo tracks are skipped by recursing in the same
        // direction until a promo track or an end of the list is reached.
        if(videoview.isPromoTrackPlaying() && !VideoViewGTV.isThisTrackPromo(this.tracksArray[videoview.currentTrackNumber]))
        {
            playNextOrPrev(state);
        }
        else
        {
            videoview.fetchVideo(this.tracksArray, (HashMap) this.tracksArray[videoview.currentTrackNumber]);
            // Info blocks are rebuilt from the video view's hashes after fetchVideo, so they
            // describe the newly fetched track.
            updateInfoBlocks(videoview.concertHash, videoview.concertHash2);
        }
    }

    /**
     * Picks title and subtitle by key precedence: a "title" or "songs" key uses concert_name and
     * artist_name, and both must then be present. Next come artist_name with song_name, then
     * artist with song_name, then concert_name alone. If none match, the text falls back to
     * "unknownDEBUG" while logging is on and to empty otherwise.
     */
    private void populateInfoBlock(View fenberenInfoBlock, HashMap<String,String> trackHash, String status)
    {
        String contentTitleText = FenberenApplication.IS_LOGGING_ON ? "unknownDEBUG" : "";
        String contentSubTitleText = FenberenApplication.IS_LOGGING_ON ? "unknownDEBUG" : "";

        //
        // Concerts show the concert title and artist; tracks show the artist and song
        //
        if (trackHash.containsKey("title") || trackHash.containsKey("songs"))
        {
            contentTitleText = trackHash.get("concert_name").toString();
            contentSubTitleText = trackHash.get("artist_name").toString();
        }
        else if (trackHash.get("artist_name") != null && trackHash.get("song_name") != null)
        {
            contentTitleText = trackHash.get("artist_name").toString();
            contentSubTitleText = trackHash.get("song_name").toString();
        }
        else if (trackHash.get("artist") != null && trackHash.get("song_name") != null)
        {
            contentTitleText = trackHash.get("artist").toString();
            contentSubTitleText = trackHash.get("song_name").toString();
        }
        else if (trackHash.containsKey("concert_name"))
        {
            contentTitleText = trackHash.get("concert_name").toString();
        }

        TextView tv = (TextView) fenberenInfoBlock.findViewById(R.id.Qellotvblock_status);
        // The status label is always shown upper-cased, e.g. a now-playing string rendered in
        // capitals.
        tv.setText(status.toUpperCase());

        tv = (TextView) fenberenInfoBlock.findViewById(R.id.Qellotvblock_concerttitle);
        tv.setText(contentTitleText);

        tv = (TextView) fenberenInfoBlock.findViewById(R.id.Qellotvblock_artist);
        tv.setText(contentSubTitleText);
    }

    /**
     * An unfocused layout forces full-screen video and clears its background; a focused one drops
     * full-screen and draws the border selector if it could be loaded.
     */
    @TargetApi(16)
    private void setUseSelector(boolean isFocused)
    {
        if (qDebugMode)
        {
            logMessage("setUseSelector :: " + "Halting....debug mode is on!!!!", 5);
            return;
        }

        qAllThingsVideo.setForceFullScreenVideo(!isFocused);

        if(isFocused && initBackgroundSelectorDrawable())
        {
            //
            // setBackground() is only available from API 16
            //
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                setBackground(mForegroundSelector);
            }
            else
            {
                setBackgroundDrawable(mForegroundSelector);
            }

        }
        else
        {
            // Resource id 0 removes the background entirely.
            setBackgroundResource(0);
        }
    }

    /**
     * Used when prepare finishes without starting playback, so the video view's state reflects
     * what it should do next.
     */
    private void setVideoViewStateAfterPrepared(VideoViewCustom.VideoViewPlaybackState videoViewPlaybackState)
    {
        logMessage("performIdleAfterPrepared :: Video playback was not started after being prepared.  Setting VideoViewPlaybackState to " + videoViewPlaybackState.toString(), 5);
        videoview.setCurrentVideoViewPlaybackState(videoViewPlaybackState);
    }

    /**
     * Builds the hide runnable once and reuses it, so clearAnimationOverride can remove the same
     * instance with removeCallbacks. It hides the large controls 4000 ms after posting.
     */
    private void startPlayerControlsAnimation()
    {
        if(this.qHidePlayerControlsRunnable == null)
        {
            this.qHidePlayerControlsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    playerControlsContainerLarge.setVisibility(View.GONE);
                    qHidePlayerControlsRunnableActive = false;
                }
            };
        }

        this.qHidePlayerControlsRunnableActive = getHandler().postDelayed(this.qHidePlayerControlsRunnable, 4000);
    }

    /**
     * Acts only while an auto-hide is pending. It cancels the pending hide and hides the controls
     * now: with no disappear animation if isHidingVideoPlayer is true, or with the normal
     * transition otherwise. Returns whether it acted.
     */
    public boolean checkHideVideoUIPlayerControlsOverride(boolean isHidingVideoPlayer)
    {
        boolean overrideApplied = false;
        //
        // If the view is set to auto-hide, then cancel that Runnable and hide it immediately
        //
        if(this.qHidePlayerControlsRunnableActive)
        {
            overrideApplied = true;

            if(isHidingVideoPlayer)
            {
                hideVideoPlayerUIViews();
            }
            else
            {
                clearAnimationOverride(View.GONE);
            }
        }

        return overrideApplied;
    }

    /**
     * True when focus is on the controls container or on any of the three playback buttons.
     */
    public boolean checkMediaControlWidgetFocused(int focusedViewId)
    {
        return focusedViewId == R.id.videoPlaybackControlsContainer
                || focusedViewId == R.id.videoPlaybackControlsFastForward
                || focusedViewId == R.id.videoPlaybackControlsPlayPause
                || focusedViewId == R.id.videoPlaybackControlsRewind;
    }

    public boolean checkVideoPlayerUIVisible()
    {
        return this.playerControlsContainerLarge.getVisibility() == View.VISIBLE;
    }

    /**
     * Cancels any pending auto-hide before changing visibility, so a stale runnable cannot later
     * hide controls that were just made visible.
     */
    public void clearAnimationOverride(int newVisibilityState)
    {
        if(this.qHidePlayerControlsRunnableActive)
        {
            getHandler().removeCallbacks(this.qHidePlayerControlsRunnable);
            this.qHidePlayerControlsRunnableActive = false;
        }

        this.playerControlsContainerLarge.setVisibility(newVisibilityState);
    }

    /**
     * Starts playback first, then seeks once a frame has been rendered.
     */
    public void doHLSStartWithSeek(final int seekStartPosition)
    {
        logMessage("doHLSStartWithSeek :: currentVideoPosition isn't 0...performing HLS hack for AmazonFireTV HLS resume at position " + Integer.toString(seekStartPosition), 5);
        videoview.start();

        //
        // Seek once the first video frame has been rendered
        //
        videoview.setOnInfoVideoRenderedListener(new VideoViewCustom.OnInfoVideoRenderedListener()
        {
            @Override
            public void onVideoRendered()
            {
                videoview.getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logMessage("onVideoRendered :: Invoked....seeking HLS Video to position " + seekStartPosition, 3);
                        videoview.seekTo(seekStartPosition);
                        ((VideoPlayingActivity) getContext()).startVideoPlayback();
                        // Removing the listener stops later rendered frames from seeking back to
                        // the resume point again.
                        videoview.setOnInfoVideoRenderedListener(null);
                    }
                }, HLS_ON_PREPARED_DELAY);
            }
        });
    }

    /**
     * Moves the seek bar rather than the player, in SEEKING state, so the seek bar's own handling
     * applies the jump. For example, progress 60000 with durationMS 10000 becomes 70000. Skipped
     * when the video cannot seek forward.
     */
    public void fastForward(int durationMS, FenberenVideoPlayerSeekBar seekBar)
    {
        logMessage("fastForward :: Requested...", 4);
        //
        // If the video cannot be sought forward, this method does nothing.
        //
        if(videoview.canSeekForward())
        {
            videoPlaybackControlsFastForward.requestFocus();
            videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.SEEKING);
            seekBar.setProgress(seekBar.getProgress() + durationMS);
            refreshVideoPlayerUIViews();
        }
    }

    public AllThingsVideo getAllThingsVideo()
    {
        return this.qAllThingsVideo;
    }

    /**
     * Sets the disappear duration to 0 so the controls vanish instantly, then restores it. It
     * relies on the LayoutTransition set in onFinishInflate being present.
     */
    @TargetApi(11)
    public void hideVideoPlayerUIViews()
    {
        long durationTransitionDisapear = getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING);
        getLayoutTransition().setDuration(LayoutTransition.DISAPPEARING, 0);
        clearAnimationOverride(View.GONE);
        getLayoutTransition().setDuration(LayoutTransition.DISAPPEARING, durationTransitionDisapear);
    }

    /**
     * With false, setLayoutTransition(null) turns animations off. With true, appear runs in half
     * the default disappear time, change runs in 500 ms, and every delay and stagger is 0.
     */
    @TargetApi(16)
    public void initLayoutTransitions(boolean init_transitions)
    {
        LayoutTransition trans = null;

        if(init_transitions)
        {
            trans = new LayoutTransition();
            trans.enableTransitionType(LayoutTransition.CHANGING);
            trans.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            trans.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            trans.setDuration(LayoutTransition.APPEARING, trans.getDuration(LayoutTransition.DISAPPEARING) / 2);
            trans.setDuration(LayoutTransition.CHANGING, 500);
            trans.setStartDelay(LayoutTransition.CHANGING, 0);
            trans.setStartDelay(LayoutTransition.APPEARING, 0);
            trans.setStartDelay(LayoutTransition.DISAPPEARING, 0);
            trans.setStagger(LayoutTransition.CHANGING, 0);
            trans.setStagger(LayoutTransition.DISAPPEARING, 0);
            trans.setStagger(LayoutTransition.APPEARING, 0);
            trans.addTransitionListener(new LayoutTransition.TransitionListener()
            {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
                {
                    // Both transition callbacks only log, naming the container and the view by
                    // their resource entry names.
                    logMessage("startTransition() called with: container = [" + container.getResources().getResourceEntryName(container.getId()) + "], view = [" + view.getResources().getResourceEntryName(view.getId()) + "], transitionType = [" + transitionType + "]", 3);
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                    logMessage("endTransition() called with: container = [" + container.getResources().getResourceEntryName(container.getId()) + "], view = [" + view.getResources().getResourceEntryName(view.getId()) + "], transitionType = [" + transitionType + "]", 3);
                }
            });
        }

        setLayoutTransition(trans);
    }

    @Override
    public void logMessage(String message, int logLevel)
    {
        if(qLogging)
        {
            Logging.logInfoIfEnabled(TAG, message, logLevel);
        }
    }

    /**
     * Order matters: views are bound before listeners that use them, and the prepared listener is
     * set last.
     */
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        initLayoutTransitions(true);

        // The expand/shrink and quality picker buttons are always hidden in this layout.
        findViewById(R.id.videoExpandShrinkButton).setVisibility(View.GONE);
        findViewById(R.id.videoQualityPickerImageView).setVisibility(View.GONE);

        //
        // Init the playback control buttons
        //
        videoPlaybackControlsSpacerLeft = findViewById(R.id.videoPlaybackControlsSpacerLeft);
        videoPlaybackControlsRewind = (ImageButton) findViewById(R.id.videoPlaybackControlsRewind);
        videoPlaybackControlsPlayPause = (ImageButton) findViewById(R.id.videoPlaybackControlsPlayPause);
        videoPlaybackControlsFastForward = (ImageButton) findViewById(R.id.videoPlaybackControlsFastForward);
        videoPlaybackControlsSpacerRight = findViewById(R.id.videoPlaybackControlsSpacerRight);

        //
        // Enable Rewind, Play/Pause and Fast Forward keys on the remote
        //
        videoPlaybackControlsRewind.setOnClickListener(qMediaControlButtonClickListener);
        videoPlaybackControlsPlayPause.setOnClickListener(qMediaControlButtonClickListener);
        videoPlaybackControlsFastForward.setOnClickListener(qMediaControlButtonClickListener);

        videoview = (VideoViewGTV) findViewById(R.id.videoviewgtv);
        videoview.setOnMediaSeekableToggledListener(this);
        this.playerControlsContainerLarge = (LinearLayout) findViewById(R.id.playerControlsContainerLarge);
        this.overlayInfoBlock1 = (LinearLayout) findViewById(R.id.qelloinfoblock_1);
        // Pressing down from either info block moves focus to the play/pause button.
        this.overlayInfoBlock1.setNextFocusDownId(R.id.videoPlaybackControlsPlayPause);
        this.overlayInfoBlock2 = (LinearLayout) findViewById(R.id.qelloinfoblock_2);
        this.overlayInfoBlock2.setNextFocusDownId(R.id.videoPlaybackControlsPlayPause);
        this.videoPlaybackControlsContainer = (LinearLayout) playerControlsContainerLarge.findViewById(R.id.videoPlaybackControlsContainer);
        this.spinningProgressOverlay = (RelativeLayout) findViewById(R.id.progressBarOverlay);
        this.playerControlsContainer = (LinearLayout) this.playerControlsContainerLarge.findViewById(R.id.playerControlsContainer);
        this.playerControlsContainer.setBackgroundResource(0);
        this.videoPlayerSeekBar = (FenberenVideoPlayerSeekBar) this.playerControlsContainer.findViewById(R.id.videoPlayerSeekbar);
        // Saves the playback state when a seek-bar override starts and restores it when the
        // override ends. Only one state is saved, so a second invocation before finishing
        // overwrites it.
        this.mOnSeekBarSeekOverrideListener = new FenberenVideoPlayerSeekBar.OnSeekBarSeekOverrideListener()
        {
            VideoViewCustom.VideoViewPlaybackState vvPlaybackState;

            @Override
            public void onSeekBarSeekOverrideFinished()
            {
                videoview.setCurrentVideoViewPlaybackState(vvPlaybackState);
            }

            @Override
            public void onSeekBarSeekOverrideInvoked()
            {
                vvPlaybackState = (VideoViewCustom.VideoViewPlaybackState) videoview.getCurrentVideoViewPlaybackState();
                videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.SEEKING);
            }
        };

        this.videoPlayerSeekBar.setOnSeekBarSeekOverrideListener(mOnSeekBarSeekOverrideListener);
        this.timeRemainingTextView = (TextView) this.playerControlsContainer.findViewById(R.id.timeRemainingTextView);
        this.timeRemainingTextView.setTextSize(TIME_TEXT_SIZE);
        this.totalTimeTextView = (TextView) this.playerControlsContainer.findViewById(R.id.totalTimeTextView);
        this.totalTimeTextView.setTextSize(TIME_TEXT_SIZE);

        String qStretchingScreenStatus = "stretching Video to fill screen";

        if (!qDebugMode)
        {
            // The LayoutParams object is changed in place to make the video match the parent in
            // both dimensions.
            ViewGroup.LayoutParams viewGroupLayoutSpecs = videoview.getLayoutParams();
            viewGroupLayoutSpecs.height = LayoutParams.MATCH_PARENT;
            viewGroupLayoutSpecs.width = LayoutParams.MATCH_PARENT;
        }
        else
        {
            setBackgroundColor(getResources().getColor(R.color.red));
            setFocusable(true);
            videoview.enableFocus();
            // Prefixes "Not" to the status text for the log line below.
            qStretchingScreenStatus = String.format("Not%s", qStretchingScreenStatus);
        }

        logMessage("onFinishInflate :: " + qStretchingScreenStatus, 3);
        logMessage("onFinishInflate :: Debug mode is " + Boolean.toString(qDebugMode), (qDebugMode) ? 5 : 3);

        videoview.setOnPreparedListener(qVideoViewOnPreparedListener);
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean onMediaSeekableToggled(boolean seekDisabled)
    {
        // When seeking is disabled the seek bar, total time, rewind and fast-forward are hidden or
        // disabled and a live indicator is shown.
        int visibilityState = seekDisabled ? View.GONE : View.VISIBLE;

        videoPlaybackControlsRewind.setFocusable(!seekDisabled);
        videoPlaybackControlsRewind.setEnabled(!seekDisabled);
        videoPlaybackControlsFastForward.setFocusable(!seekDisabled);
        videoPlaybackControlsFastForward.setEnabled(!seekDisabled);

        if(seekDisabled)
        {
            // Disabled rewind and fast-forward are tinted dark grey with a MULTIPLY filter;
            // re-enabling clears the tint.
            videoPlaybackControlsRewind.setColorFilter(getResources().getColor(R.color.grey_dark), PorterDuff.Mode.MULTIPLY);
            videoPlaybackControlsFastForward.setColorFilter(getResources().getColor(R.color.grey_dark), PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            videoPlaybackControlsRewind.clearColorFilter();
            videoPlaybackControlsFastForward.clearColorFilter();
        }

        playerControlsContainer.setFocusable(!seekDisabled);
        videoPlayerSeekBar.setVisibility(visibilityState);
        totalTimeTextView.setVisibility(visibilityState);

        if(seekDisabled)
        {
            ViewGroup subLayout = (ViewGroup) playerControlsContainer.findViewById(R.id.liveIndicatorLayout);
            // The findViewById check inserts the live indicator only once, however many times
            // seeking is disabled.
            if (null == subLayout)
            {
                String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflaterService);
                subLayout = (ViewGroup) li.inflate(R.layout.live_indicator, this.playerControlsContainer, false);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subLayout.getLayoutParams();
                // A weight of 1 makes the indicator take the spare width in the controls row.
                params.weight = 1;
                ((TextView)subLayout.findViewById(R.id.liveIndicatorLayoutText)).append(" " + getContext().getString(R.string.General_LiveStream));
                // It is inserted one slot before the time-remaining label. For example, a label at
                // index 3 places the indicator at 2; a label at index 0 gives -1, which addView
                // treats as appending at the end.
                playerControlsContainer.addView(subLayout, playerControlsContainer.indexOfChild(timeRemainingTextView) - 1);
            }
        }
        else
        {
            ViewGroup subLayout = (ViewGroup) playerControlsContainer.findViewById(R.id.liveIndicatorLayout);
            if(subLayout != null)
                playerControlsContainer.removeView(subLayout);
        }

        return true;
    }

    public void playNext()
    {
        playNextOrPrev(0);
    }

    public void playPrevious()
    {
        playNextOrPrev(1);
    }

    /**
     * Info-block visibility is always refreshed. Only a PLAYING state shows the controls and
     * restarts the 4000 ms auto-hide, since clearAnimationOverride first cancels any hide already
     * pending.
     */
    public void refreshVideoPlayerUIViews()
    {
        setInfoBlocksOverlayVisibility(this.qVisibleInfoBlocks);

        if(videoview.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.PLAYING))
        {
            clearAnimationOverride(View.VISIBLE);
            startPlayerControlsAnimation();
        }
        else
        {
            logMessage("refreshVideoPlayerUIViews :: " + "Not refreshing video payback view animation.  Video is not currently playing.", 5);
        }
    }

    /**
     * Removes the progress overlay and the large controls from the controls' parent; does nothing
     * if the controls are not attached.
     */
    public void removePlayerControlViews()
    {
        ViewGroup parent = (ViewGroup) playerControlsContainerLarge.getParent();
        if (null != parent)
        {
            parent.removeView(spinningProgressOverlay);
            parent.removeView(playerControlsContainerLarge);
        }
    }

    public void resetSeekBar()
    {
        // The null check lets this run before onFinishInflate has bound the seek bar.
        if (null != videoPlayerSeekBar)
        {
            videoPlayerSeekBar.setProgress(0);
            videoPlayerSeekBar.setSecondaryProgress(0);
            videoPlayerSeekBar.setMax(0);
        }
    }

    /**
     * Mirror of fastForward: progress 60000 with durationMS 10000 becomes 50000. Skipped when the
     * video cannot seek backward.
     */
    public void rewind(int durationMS, FenberenVideoPlayerSeekBar seekBar)
    {
        logMessage("rewind :: Requested...", 4);
        //
        // If the video cannot be sought backward, this method does nothing.
        //
        if(videoview.canSeekBackward())
        {
            videoPlaybackControlsRewind.requestFocus();
            videoview.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.SEEKING);
            seekBar.setProgress(seekBar.getProgress() - durationMS);
            refreshVideoPlayerUIViews();
        }
    }

    /**
     * Only sets the index; nothing is fetched until playNextOrPrev or a fetch call runs.
     */
    public void setCurrentTrack(int position)
    {
        videoview.currentTrackNumber = position;
    }

    /**
     * Focusing the layout adds padding the size of the border so the selector frame shows around
     * the video. Unfocusing removes the padding and hands focus to play/pause.
     */
    @Override
    public void setFocusable(boolean isFocusable)
    {
        setUseSelector(isFocusable);

        int padding = 0;

        if (isFocusable)
        {
            padding = getResources().getDimensionPixelSize(R.dimen.general_shape_border_size);
        }

        setPadding(padding, padding, padding, padding);

        if (!isFocusable)
        {
            this.videoPlaybackControlsPlayPause.requestFocus();
        }

        super.setFocusable(isFocusable);
    }

    /**
     * The up-next block shows only when info blocks are on, more than one block is listed and the
     * current track is not the last. For example, length 2 on a middle track shows both, and
     * length 1 shows only the first. With qUseInfoBlocks false, both are hidden.
     */
    public void setInfoBlocksOverlayVisibility(int[] visibleInfoBlocks)
    {
        
        if (qUseInfoBlocks)
        {
            if (visibleInfoBlocks.length > 1 && !videoview.checkIsLastTrack())
            {
                this.overlayInfoBlock1.setVisibility(View.VISIBLE);
                this.overlayInfoBlock2.setVisibility(View.VISIBLE);
            }
            else
            {
                this.overlayInfoBlock1.setVisibility(View.VISIBLE);
                this.overlayInfoBlock2.setVisibility(View.GONE);
            }
        }
        else
        {
            this.overlayInfoBlock1.setVisibility(View.GONE);
            this.overlayInfoBlock2.setVisibility(View.GONE);
        }
    }

    public void setOnMediaControlsClickedListener(OnMediaControlsClickedListener onMediaControlsClickedListener)
    {
        this.qOnMediaControlsClickedListener = onMediaControlsClickedListener;
    }

    /**
     * Paused: the spinner goes away, the button shows the play icon and the controls stay visible
     * with no auto-hide pending.
     */
    public void setPausedVideoLayout()
    {
        spinningProgressOverlay.setVisibility(View.GONE);
        videoPlaybackControlsPlayPause.setImageResource(android.R.drawable.ic_media_play);
        clearAnimationOverride(View.VISIBLE);
    }

    /**
     * Playing: the spinner goes away, the button shows the pause icon and the refresh schedules
     * the controls to auto-hide.
     */
    public void setPlayingVideoLayout()
    {
        spinningProgressOverlay.setVisibility(View.GONE);
        this.videoPlaybackControlsPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        refreshVideoPlayerUIViews();
    }

    /**
     * Hides the spinner and controls and cancels playback before showing the error.
     * Leanback-capable devices get an error fragment; others get an alert whose button finishes
     * the activity.
     */
    public void showErrorFragment(FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener fenberenErrorFragmentDismissListener, String title, String message)
    {
        spinningProgressOverlay.setVisibility(GONE);
        playerControlsContainerLarge.setVisibility(GONE);
        activity.cancelVideoPlayback(true);

        if (FenberenApplication.isLeanbackSupported())
        {
            activity.showVideoErrorFragment(this.getId(), fenberenErrorFragmentDismissListener, title, message);
        }
        else
        {
            activity.af.alert(activity, title, message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Stores the track list that playNext and playPrevious index later, fetches the given track
     * and rebuilds the info blocks.
     */
    public void startVideoPlayback(Object[] tracks, HashMap<String,String> trackHash)
    {
        this.tracksArray = tracks;
        videoview.fetchVideo(this.tracksArray, trackHash);
        updateInfoBlocks(videoview.concertHash, videoview.concertHash2);
    }

    /**
     * The local array shadows the field and is copied into it at the end; only its length is used
     * later. A null nowPlaying leaves block 1's text and click listener unchanged, and a non-null
     * upNext grows the list to two entries.
     */
    public void updateInfoBlocks(HashMap<String, String> nowPlaying, HashMap<String, String> upNext)
    {
        int[] qVisibleInfoBlocks = new int[]{R.id.infoBlockLayout1};

        if (nowPlaying != null)
        {
            populateInfoBlock(this.overlayInfoBlock1, nowPlaying, getContext().getString(R.string.FenberenTV_InfoNowPlaying));
            this.overlayInfoBlock1.setOnClickListener(this.mOverlayBlockNowPlayingClickListener);
        }

        if (upNext != null)
        {
            populateInfoBlock(this.overlayInfoBlock2, upNext, getContext().getString(R.string.FenberenTV_InfoNextPlaying));
            this.overlayInfoBlock2.setOnClickListener(this.mOverlayBlockUpNextClickListener);
            qVisibleInfoBlocks = new int[]{R.id.infoBlockLayout1, R.id.infoBlockLayout2};
        }

        this.qVisibleInfoBlocks = qVisibleInfoBlocks;

        setInfoBlocksOverlayVisibility(qVisibleInfoBlocks);
    }

    /**
     * Implemented by the owner through setOnMediaControlsClickedListener; mediaControlClicked
     * calls one method per button click.
     */
    public interface OnMediaControlsClickedListener
    {
        void onFastForwardClicked();
        void onPlayPauseClicked();
        void onRewindClicked();
    }

    /**
     * Opens ConcertViewGTV with the playing concert's concert_id only for QELLOTV sessions; for
     * other session types the click is only logged.
     */
    private View.OnClickListener mOverlayBlockNowPlayingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (activity.getVideoPlayingActivityType() == FenberenVideoSession.FenberenSessionTypeEnum.QELLOTV)
            {
                Intent intent = new Intent(getContext(), ConcertViewGTV.class);
                intent.putExtra("id", videoview.concertHash.get("concert_id").toString());
                getContext().startActivity(intent);
            }
            else
            {
                logMessage("mOverlayBlockNowPlayingClickListener.onClick :: " + "Click was not handled.", 5);
            }
        }
    };

    /**
     * Jumps to the next video through the activity, then moves focus back to the now-playing
     * block.
     */
    private View.OnClickListener mOverlayBlockUpNextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            activity.autoPlayNextVideo();
            overlayInfoBlock1.requestFocus();
        }
    };
}
