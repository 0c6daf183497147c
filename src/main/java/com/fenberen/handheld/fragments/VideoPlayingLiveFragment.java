package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberen.core.AssetReloadListener;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.R;
import com.fenberen.core.video.LiveVideoView;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * Tracks whether the current asset is a live stream or VOD in qVideoAssetType and adapts the
 * player controls, and the start of playback, to match.
 */
public abstract class VideoPlayingLiveFragment
        extends VideoPlayingFragment
        implements LiveVideoView.OnMediaSeekableToggledListener,
        Logging.MessageLogger {

    public static final String TAG = "VideoPlayingLiveFragment";

    public static final String ASSET_TYPE_LIVE_STREAM = "live";
    public static final String ASSET_TYPE_VOD = "vod";

    protected boolean qLogging = false;
    /**
     * Defaults to VOD until the API data or the video view reports otherwise; only the "live"
     * value turns on the live-stream paths.
     */
    protected String qVideoAssetType = ASSET_TYPE_VOD;

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelVideoPlayback(boolean cancelAsset) {

        // This check ignores case, but initVideoPlayback and the logging compare with exact case,
        // so a value like "LIVE" is reset here yet played as a live stream there.
        if (qVideoAssetType.equalsIgnoreCase(ASSET_TYPE_LIVE_STREAM)) {

            // Reset the video position and total time settings
            currentVideoPosition = 0;
            currentVideoTotalTime = 0;

            // Reset the time text views to zero
            timeRemainingTextView.setText(getString(R.string.General_ZeroTrackTimeLeft));
            totalTimeTextView.setText(getString(R.string.General_ZeroTrackTimeRight));

            // Reset the video player seek bar
            resetVideoPlayerSeekBar();
        }

        // Chain to super
        super.cancelVideoPlayback(cancelAsset);
    }

    /**
     * If the playback type is a live stream, this method will request a re-load of the asset prior to executing the actual video playback.
     * if the playback type is NOT live stream, full video will begin playing immediately.
     * <p/>
     * The value of mVideoSessionId should be properly set prior to invocation.
     */
    @Override
    public void initVideoPlayback(final String videoUrl) {

        logMessage("initVideoPlayback :: ...checking if re-load for Live Stream is needed....", Log.INFO);
        logMessage("initVideoPlayback :: ...asset is :: " + videoUrl, Log.INFO);
        logMessage("initVideoPlayback :: ...asset is of type "
                + (qVideoAssetType.equals(ASSET_TYPE_LIVE_STREAM) ? ASSET_TYPE_LIVE_STREAM : ASSET_TYPE_VOD), Log.INFO);

        // Any type other than exactly "vod" takes the live path, including unknown types read from
        // the API.
        if (qVideoAssetType.equals(ASSET_TYPE_VOD)) {

            // The asset is NOT of type live, chain to super with the video asset URL given to this method
            logMessage("initVideoPlayback :: Not executing asset re-load for Live Stream...chaining to super", Log.WARN);
            super.initVideoPlayback(videoUrl);
        }
        else {

            // The asset IS a live stream.
            // The asset is reloaded (a new play url is fetched) immediately prior to playing the stream.
            // We do this by notifying the receiver, and they get a new play url and report it to onAssetReloadComplete.
            // The play url will then be used on the super initVideoPlayback, else the video URL that was originally given when this method was
            // invoked will be used as a fallback.
            currentVideoPosition = 0;

            // Set the listener that receives the re-load result
            qAssetReloadListener = new AssetReloadListener() {

                @Override
                public void onAssetReloadComplete(HashMap assetResult) {
                    // Get the play url from the asset result
                    final String playURL = assetResult.get("play_URL").toString();

                    // Re-load succeeded
                    logMessage("initVideoPlayback :: onLiveAssetPlayReloadComplete :: Re-load for Live Stream SUCCESS", Log.INFO);
                    logMessage("initVideoPlayback :: New asset is :: " + playURL + " :: Chaining to super with NEW video asset URL", Log.INFO);

                    // Chain to super with the new video asset URL
                    VideoPlayingLiveFragment.super.initVideoPlayback(playURL);
                }

                @Override
                public void onAssetReloadFailed(Object error) {

                    // Re-load failed. We are forced to fallback to the video asset URL that was given to this method in effort to save the playback.
                    logMessage("initVideoPlayback :: onLiveAssetPlayReloadFailed :: Re-load for Live Stream FAILED...chaining to super with original asset URL as fallback....",
                            Log.ERROR);

                    // Chain to super using the video asset URL that was given to this method
                    VideoPlayingLiveFragment.super.initVideoPlayback(videoUrl);
                }

                // Always returns true; the asset ID is not used to decide anything.
                @Override
                public boolean onAssetReloadRequested(String assetID) {

                    // We return true because we are NOT using any arg data anyway for determining base video
                    return true;
                }
            };

            // Call the method to notify the receiver to execute a request for re-load of the asset.
            // If they perform the reload, they need to notify us of re-load completion by invoking either
            // onAssetReloadComplete or onAssetReloadFailed.
            if (!onAssetReloadRequested(mVideoSessionId)) {

                // The channel didn't get the request for re-load, so we will go ahead and continue on....
                logMessage("initVideoPlayback :: Re-load request can't be executed. Are you overriding requestLiveStreamAssetReload and returning true?",
                        Log.WARN);
                logMessage("initVideoPlayback :: Re-load for Live Stream FAILED...chaining to super with original asset URL as fallback....", Log.ERROR);
                super.initVideoPlayback(videoUrl);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logMessage(String logMessage, int msgLevel) {

        // Messages are dropped unless qLogging is set, which is false by default; subclasses must
        // turn it on.
        if (qLogging) {

            Logging.logInfoIfEnabled(TAG, logMessage, msgLevel);
        }
    }

    /**
     * Called when the view previously created by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has been detached from the fragment.
     * The next time the fragment needs to be displayed, a new view will be created. This is called after {@link #onStop()} and before {@link #onDestroy()}.
     * It is called regardless of whether {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} returned a non-null view.
     * Internally it is called after the view's state has been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {

        // The listener is cleared before the view is torn down, so the video view no longer calls
        // back into this fragment once it is detached.
        this.videoView.setOnMediaSeekableToggledListener(null);

        super.onDestroyView();
    }

    /**
     * Called when a new media file is loaded for the VideoView. Parameter
     * indicates whether the new media is a live stream (not seekable) or not.
     * If it is a live stream, the controls will be changed appropriately.
     */
    @Override
    public boolean onMediaSeekableToggled(boolean isLiveStream) {

        // Returns false and changes nothing while playback is SUSPENDED, so neither the asset type
        // nor the controls change in that state.
        boolean updatesAllowed = true;

        // If video currently suspended, don't allow this method to do anything
        if (videoView.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.SUSPENDED)) {

            updatesAllowed = false;
        }
        else {

            // The video view's report overrides any type set earlier from the API data in
            // updateVideoPlayingFragmentBackingData.
            qVideoAssetType = isLiveStream ? ASSET_TYPE_LIVE_STREAM : ASSET_TYPE_VOD;

            // Update the video player seek bar
            videoPlayerSeekBar.setVisibility(isLiveStream ? View.INVISIBLE : View.VISIBLE);

            // Update the time remaining (the "total time" TextView)
            totalTimeTextView.setVisibility(isLiveStream ? View.GONE : View.VISIBLE);

            // Update the available video quality display
            findViewById(R.id.videoQualityPickerImageView).setVisibility(isLiveStream ? View.GONE : View.VISIBLE);

            // Update the live indicator display
            toggleLiveIndicatorLayout(isLiveStream);
        }

        return updatesAllowed;
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created.
     * The fragment's view hierarchy is not however attached to its parent at this point.
     * Parameters:
     * view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        videoView.setOnMediaSeekableToggledListener(this);
    }

    /**
     * This will be called from super and will be used to setup the back end data and UI.
     *
     * @param assetResult     The asset data from the service call
     * @param contentDetails  Content Details data from service
     * @param relatedArtistId If needed
     */
    @Override
    public void updateVideoPlayingFragmentBackingData(HashMap<Object, Object> assetResult, Object[] contentDetails, String relatedArtistId) {

        // Chain to super
        super.updateVideoPlayingFragmentBackingData(assetResult, contentDetails, relatedArtistId);

        // Read the asset type from the API data, if present
        if (assetResult != null && assetResult.containsKey("asset_type")) {

            // Identify the asset type for use later
            qVideoAssetType = assetResult.get("asset_type").toString();

            logMessage("updateVideoPlayingFragmentBackingData :: Asset identified as type "
                    + (qVideoAssetType.equals(ASSET_TYPE_LIVE_STREAM) ? "LIVE" : "VOD"), Log.INFO);
        }
        else {

            logMessage("updateVideoPlayingFragmentBackingData :: Asset type cannot be determined from API data.", Log.WARN);
        }
    }

    /**
     * Toggle the display of the live indicator layout.
     *
     * @param showLayout showLayout
     */
    private void toggleLiveIndicatorLayout(final boolean showLayout) {

        if (showLayout) {

            // Find the live indicator in this layout's view hierarchy
            ViewGroup liveIndicatorLayout = (ViewGroup) this.playerControlsContainer.findViewById(R.id.liveIndicatorLayout);

            // Do nothing if live indicator already exists in this layout's view hierarchy, else add it
            if (liveIndicatorLayout == null) {

                // Inflate the live indicator layout
                liveIndicatorLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.live_indicator, playerControlsContainer, false);
                LinearLayout.LayoutParams liveIndicatorParams = (LinearLayout.LayoutParams) liveIndicatorLayout.getLayoutParams();

                // Set the layout params
                liveIndicatorParams.weight = 1.0f;
                liveIndicatorParams.setMargins(FenberenActivity.getDPfromInt(10), 0, 0, 0);

                // Append "Live Stream" to the live indicator text (the interface control label)
                TextView liveIndicatorTextView = (TextView) liveIndicatorLayout.findViewById(R.id.liveIndicatorLayoutText);
                // The label is built from the layout text plus a space and the live-stream string,
                // each time a new indicator is inflated.
                liveIndicatorTextView.setText(liveIndicatorTextView.getText() + " " + getString(R.string.General_LiveStream));

                // Determine the layout index location for the live indicator (relative to the time remaining text view)
                int indexOfTimeRemainingTextView = 0;
                for (int i = 0; i < playerControlsContainer.getChildCount(); i++) {

                    if (playerControlsContainer.getChildAt(i).equals(timeRemainingTextView)) {

                        // The indicator goes one slot before the time-remaining view. If that view
                        // is first (i = 0) the index becomes -1, which addView treats as appending
                        // at the end. If the view is not found, the index stays 0 and the
                        // indicator goes first.
                        indexOfTimeRemainingTextView = i - 1;
                        break;
                    }
                }

                // Add the live indicator to this layout's view hierarchy
                playerControlsContainer.addView(liveIndicatorLayout, indexOfTimeRemainingTextView);
            }
        }
        else {

            // Find the live indicator in this layout's view hierarchy
            final ViewGroup liveIndicatorLayout = (ViewGroup) this.playerControlsContainer.findViewById(R.id.liveIndicatorLayout);
            if (liveIndicatorLayout != null) {

                // Remove the live indicator from this layout's view hierarchy
                playerControlsContainer.removeView(liveIndicatorLayout);
            }
        }
    }
}
