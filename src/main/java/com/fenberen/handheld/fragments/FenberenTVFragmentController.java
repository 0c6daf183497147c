package com.fenberen.handheld.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelia.json.Terms;
import com.syrelia.json.Utils;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.QTVLoadAdditionalConcerts;

import java.util.HashMap;

/**
 * Fenberen TV (QTV) player shared by FenberenTVFragmentHandset and FenberenTVFragmentTablet: loads the
 * channel list (terms/getlist/genre) and a channel's shuffled concerts (concerts/qellotv/&lt;channel&gt;),
 * plays them one after another and tops the list up through QTVLoadAdditionalConcerts. The subclasses
 * draw the channel list and the now playing / up next / later views.
 */
public abstract class FenberenTVFragmentController extends VideoPlayingFragmentCast implements VideoPlayingFragmentCast.OnUpdateLocalFenberenDataFromCastFenberenData {

	private static final String TAG = "FenberenTVFragmentController";
	private static final String SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL = "fenberenTvChannel";
	private static final String RANDOM_CHANNEL = "Random";

	protected String[] channelTerms;
	protected String[] channelUrls;
	protected String currentlySelectedChannel = RANDOM_CHANNEL;
	protected boolean navigationChannelTermsCreated = false;
	protected boolean isChannelsListAbleToAcceptClicks = true;
	protected ImageView nowPlayingConcertImage;
	protected TextView nowPlayingTextView;

	/** Concerts of the channel being played; its array is kept in the order of tracks. */
	private Concerts fenberenTVConcerts;
	/** Channel whose concerts are in tracks (currentlySelectedChannel may be a channel still loading). */
	private String loadedChannel;
	private LoadFenberenChannel mLoadFenberenChannel;
	private QTVLoadAdditionalConcerts mLoadAdditionalConcerts;
	private boolean mNoMoreConcertsToLoad = false;

	protected View.OnClickListener goToConcertOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goToConcert(v);
		}
	};

	protected View.OnClickListener playUpComingVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playUpComingOrLaterVideo(1);
		}
	};

	protected View.OnClickListener playLaterVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playUpComingOrLaterVideo(2);
		}
	};

	/** Retries the current channel after a failed load. */
	protected View.OnClickListener loadFenberenChannelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A retry starts only when no load is running, so repeated taps do not start loads
			// side by side.
			if (mLoadFenberenChannel == null) {
				new LoadFenberenChannel(currentlySelectedChannel).execute();
			}
		}
	};

	protected abstract void createTermList(String[] termsList, String[] termsURLs);

	protected abstract void setChannelsAdapter(String[] channelTerms, String[] channelsURLs);

	protected abstract void setLoadingChannelsLayoutVisibility(int visibility);

	/**
	 * True when the track offSet places after the current one runs past the end of the channel's tracks.
	 */
	protected boolean checkConcertArrayForReset(int offSet) {
		// offSet 1 is up next and 2 is later. With 10 tracks and the current track 8, offSet 2
		// gives 10 >= 10, which is true.
		return currentlySelectedTrack + offSet >= tracks.length;
	}

	public void downloadImage(HashMap<?, ?> concert, ImageView imageView, String imageKey, int maxSize) {
		Object imageUrl = concert.get(imageKey);

		if (imageUrl != null && imageView != null) {
			// With maxSize 200 this appends "/height/200/quality/80/". The tag records the URL the
			// view was given.
			String url = imageUrl.toString() + "/height/" + maxSize + "/quality/80/";
			imageView.setTag(url);
			imageView.setImageURI(Uri.parse(url));
		}
		else {
			Logging.logInfoIfEnabled(TAG, "downloadImage :: No " + imageKey + " image to show", Log.WARN);
		}
	}

	public Concerts getFenberenTVConcerts() {
		return fenberenTVConcerts;
	}

	public int getNowPlayingImageMaxSize() {
		return FenberenActivity.getDPfromInt(100);
	}

	/** Opens the concert of the track playing, like the TV screen's "go to now playing concert". */
	public void goToConcert(View view) {
		if (concertHash != null) {
			Bundle concertBundle = new Bundle();
			// concertHash must hold a concert_id.
			concertBundle.putString("id", concertHash.get("concert_id").toString());
			((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0, concertBundle);
		}
	}

	/**
	 * position 0 is the header of the handset spinner and stands for the "Random" channel; channel i is
	 * at position i + 1. A channel already on screen is not loaded again.
	 */
	protected void loadChannelFromChannelsList(int position, long id) {
		// Channel terms are stored one place behind the list positions because position 0 is
		// Random.
		String channelTerm = position > 0 ? channelTerms[position - 1] : RANDOM_CHANNEL;
		Logging.logInfoIfEnabled(TAG, "loadChannelFromChannelsList :: position = " + position + " / id = " + id + " / channel = " + channelTerm, Log.DEBUG);

		// This compares with the channel whose concerts are in tracks, ignoring case, not with
		// currentlySelectedChannel.
		if (tracks != null && channelTerm.equalsIgnoreCase(loadedChannel)) {
			currentlySelectedChannel = channelTerm;
			isChannelsListAbleToAcceptClicks = true;
			return;
		}

		// Already on its way
		if (mLoadFenberenChannel != null && channelTerm.equalsIgnoreCase(mLoadFenberenChannel.channelTerm)) {
			return;
		}

		loadChannel(channelTerm);
	}

	public void setLoadChannelClickListenersIfFailedNetwork() {
		networkLostOverlay.setOnClickListener(loadFenberenChannelClickListener);
	}

	/** Shows the title of the track playing; the subclasses add the rest. */
	public void updateQTVInfo() {
		if (fragmentInfo != null) {
			fragmentInfo.currentConcertHash = concertHash;
		}

		// concertHash must be non-null and have a title; checkUpdateQTVInfo checks the first
		// before calling.
		nowPlayingTextView.setText(concertHash.get("title").toString());
	}

	/** Stores the channel as the last one chosen (as on TV) and loads it. */
	private void loadChannel(String channelTerm) {
		currentlySelectedChannel = channelTerm;
		addSetting(SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL, channelTerm);
		new LoadFenberenChannel(channelTerm).execute();
	}

	/** The channel a deep link ("deepLinkParams" filter) or a stage item ("filter") asks for, else null. */
	private String getRequestedChannel(Bundle fenberenDataBundle) {
		String requestedChannel = null;

		if (fenberenDataBundle != null) {
			if (fenberenDataBundle.getStringArray("deepLinkParams") != null) {
				// When deepLinkParams is present, a plain "filter" in the same bundle is not read.
				requestedChannel = FireBaseDeepLinker.getDeepLinkHashMap(fenberenDataBundle.getStringArray("deepLinkParams")).get("filter");
			}
			else {
				requestedChannel = fenberenDataBundle.getString("filter");
			}
		}

		return requestedChannel;
	}

	/** Makes tracks[currentlySelectedTrack] the concert shown and played. */
	private void setCurrentTrackData() {
		updateVideoPlayingFragmentBackingData((HashMap<Object, Object>) tracks[currentlySelectedTrack], null, qCurrentFragmentCodec);
		checkUpdateQTVInfo();
	}

	/** On tablets the info views belong to the child info fragment, so they are updated once it has a view. */
	private void checkUpdateQTVInfo() {
		// Without a view, or before the tablet info fragment has its view, nothing is shown. The
		// next setCurrentTrackData or load shows it.
		if (getView() != null && concertHash != null && (fragmentInfo == null || fragmentInfo.getView() != null)) {
			updateQTVInfo();
		}
	}

	/** Plays the track shown as up next (1) or later (2); past the end the channel starts over. */
	private void playUpComingOrLaterVideo(int offSet) {
		if (tracks == null) {
			return;
		}

		int trackToPlay = currentlySelectedTrack + offSet;
		if (checkConcertArrayForReset(offSet)) {
			// Past the end, up next goes to track 0 and later goes to track 1, or 0 when there is
			// only one track. With 10 tracks and the current track 9, up next plays 0 and later
			// plays 1.
			trackToPlay = (offSet == 1 || tracks.length == 1) ? 0 : 1;
		}

		cancelVideoPlayback(true);
		currentlySelectedTrack = trackToPlay;
		playVideo(null, videoView, 0, true);
	}

	/** Asks for more concerts of the channel once the later track would start the channel over. */
	private void checkLoadAdditionalConcerts() {
		// Only one request runs at a time. It starts once the current track is one of the last
		// two, for example from track 8 of 10 on.
		if (fenberenTVConcerts == null || mNoMoreConcertsToLoad || !checkConcertArrayForReset(2)
				|| (mLoadAdditionalConcerts != null && mLoadAdditionalConcerts.getStatus() != AsyncTask.Status.FINISHED)) {
			return;
		}

		// Kept so the reply can tell whether the channel changed meanwhile and how far playback
		// moved on.
		final Concerts requestedConcerts = fenberenTVConcerts;
		final int requestedTrack = currentlySelectedTrack;

		mLoadAdditionalConcerts = new QTVLoadAdditionalConcerts(this, tracks, Utils.cleanTermForApiCall(loadedChannel), currentlySelectedTrack,
				new QTVLoadAdditionalConcerts.OnAdditionalConcertsLoadedListener() {
					@Override
					public void onAdditionalConcertsLoaded(Object[] updatedConcertArray, boolean success, boolean noMoreConcerts) {
						// Another channel has been loaded meanwhile
						if (requestedConcerts != fenberenTVConcerts) {
							return;
						}

						mNoMoreConcertsToLoad = noMoreConcerts;

						// The new array starts with the track that was playing when the request was made
						if (success && updatedConcertArray != null) {
							fenberenTVConcerts.setConcerts(updatedConcertArray);
							// This rebases the index onto the new array. Requested at track 8 and
							// now at 9 gives 1. A track before 8 gives -1, which playVideo treats
							// as the first track.
							currentlySelectedTrack = currentlySelectedTrack >= requestedTrack ? currentlySelectedTrack - requestedTrack : -1;
							updateVideoPlayingFragmentBackingData(null, updatedConcertArray, qCurrentFragmentCodec);
							checkUpdateQTVInfo();
						}
					}
				});
		mLoadAdditionalConcerts.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (FenberenApplication.amIDead()) {
			return;
		}

		trackActivityView("/fenberenFenberenTV");
		setActionBarLayout();
		onConfigurationChanged(getResources().getConfiguration());

		// The channel list and the "Random" channel come first; the subclasses then load the
		// channel asked for (see setChannelsAdapter).
		if (!navigationChannelTermsCreated && mLoadFenberenChannel == null) {
			new LoadFenberenChannel(RANDOM_CHANNEL).execute();
		}
	}

	@Override
	public boolean onAssetReloadRequested(String videoSessionId) {
		// One track, the current one, is reloaded, not for a codec change, with no autoplay. The
		// result goes to qAssetReloadListener.
		new ReloadTrackUrls(1, false, false).execute();
		return true;
	}

	@Override
	public void onCodecChanged(HashMap<String, Boolean> codecChangedReport) {
		super.onCodecChanged(codecChangedReport);

		// A missing key counts as false.
		boolean codecChanged = codecChangedReport.get("codecChanged") != null ? codecChangedReport.get("codecChanged") : false;
		boolean autoPlayAfterReload = codecChangedReport.get("autoPlayAfterReload") != null ? codecChangedReport.get("autoPlayAfterReload") : false;

		if (!codecChanged) {
			Logging.logInfoIfEnabled(TAG, "onCodecChanged :: Not changing codec...codec has not changed!", Log.DEBUG);
			return;
		}

		// The tracks' play URLs are for the old codec
		if (fenberenTVConcerts == null || tracks == null) {
			new LoadFenberenChannel(currentlySelectedChannel).execute();
		}
		else {
			// The tracks from the current one to the end: with 10 tracks and the current track 3
			// that is 7. With -1 it is all 10.
			new ReloadTrackUrls(tracks.length - Math.max(currentlySelectedTrack, 0), true, autoPlayAfterReload).execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (FenberenApplication.amIDead()) {
			return;
		}

		setOnUpdateCurrentTrackAdapterListener(this);

		if (savedInstanceState == null) {
			qFragmentToolbarTitleText = getString(R.string.slidingMenuText_FenberenTV);
		}

		// A channel from a deep link or stage item wins over the last channel chosen
		String requestedChannel = getRequestedChannel(getArguments() != null ? getArguments().getBundle("fenberenDataBundle") : null);
		if (requestedChannel == null) {
			// This is the value loadChannel stored last.
			requestedChannel = getSetting(SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL);
		}
		if (requestedChannel != null) {
			currentlySelectedChannel = requestedChannel;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.qellotv, container, false);

		// On tablets these live in FenberenTVInfoFragment, which sets them when its view is created
		nowPlayingTextView = (TextView) view.findViewById(R.id.nowPlayingTextView);
		nowPlayingConcertImage = (ImageView) view.findViewById(R.id.nowPlayingConcertImage);

		return super.onCreateView(inflater, view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the listener set in onCreate.
		setOnUpdateCurrentTrackAdapterListener(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (videoView != null && videoView.isPlaying()) {
			pauseVideo(false);
		}

		if (fragmentInfo != null && fragmentInfo.getTag() != null) {
			childFragmentsTags[0] = fragmentInfo.getTag();
		}
	}

	@Override
	public void onVideoAssetReloadComplete(HashMap reloadedConcertHash, boolean resumePlaybackOnError) {
		// play_URL is the one ReloadTrackUrls just refreshed in the current track.
		initVideoPlayback(((HashMap) tracks[currentlySelectedTrack]).get("play_URL").toString());
	}

	@Override
	public void fragmentConversionOnNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String requestedChannel = getRequestedChannel(extras != null ? extras.getBundle("fenberenDataBundle") : null);

		// The channel is loaded only when its concerts are not already in tracks.
		if (requestedChannel != null && !(tracks != null && requestedChannel.equalsIgnoreCase(loadedChannel))) {
			loadChannel(requestedChannel);
		}
	}

	/** Plays tracks[currentlySelectedTrack] (the first track when none is selected). */
	@Override
	public void playVideo(String videoURL, View view, int seekPosition, boolean showLoadingText) {
		super.playVideo(videoURL, view, seekPosition, showLoadingText);

		// A null URL or a negative index plays the current track, clamped to 0, from its own
		// play_URL.
		if (currentlySelectedTrack < 0 || videoURL == null) {
			currentlySelectedTrack = Math.max(currentlySelectedTrack, 0);
			videoURL = ((HashMap) tracks[currentlySelectedTrack]).get("play_URL").toString();
		}

		// This must come before the lines below, which read title and artist_name from the
		// concertHash it sets.
		setCurrentTrackData();
		currentVideoPosition = seekPosition;

		HashMap<String, String> loadingTrackHash = new HashMap<String, String>();
		loadingTrackHash.put("trackTitle", concertHash.get("title").toString());
		loadingTrackHash.put("artistName", concertHash.get("artist_name").toString());
		displayLoadingTrackText(loadingTrackHash);

		new SetVideoURL(videoURL).execute();
	}

	@Override
	protected void doFragmentAutoPlay() {
		playVideo(null, videoView, 0, true);
	}

	@Override
	protected void onPostRequestVideoPlayback() {
		HashMap track = (HashMap) tracks[currentlySelectedTrack];
		// The label is "concert_id / track".
		trackActivityEvent("Concert Track Play", "from fenberen tv", track.get("concert_id") + " / " + track.get("track"), 1);

		// Every track start checks whether the list needs topping up.
		checkLoadAdditionalConcerts();
	}

	@Override
	public void startVideoPlayback(boolean continueCurrentTrack) {
		super.startVideoPlayback(continueCurrentTrack);

		// The seek bar thread also sends the watch pings
		if (!(continueCurrentTrack && videoView.getVideoPlaybackMonitor().getSeekbarStatus())) {
			HashMap track = (HashMap) tracks[currentlySelectedTrack];
			videoView.getVideoPlaybackMonitor().startSeekBarListenerThread(isPlaying, track.get("track").toString(), track.get("concert_id").toString());
		}
	}

	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}

	@Override
	public void trackActivityView(String activityView) {
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(activityView);
	}

	/** The cast receiver moved to another track of the channel. */
	@Override
	protected void updateTrackAdapterSelectedRow(int selectedItem) {
		// An index from the receiver outside tracks is ignored.
		if (tracks != null && selectedItem >= 0 && selectedItem < tracks.length) {
			currentlySelectedTrack = selectedItem;
			setCurrentTrackData();
		}
	}

	@Override
	public void onUpdateSetlistUIForCast() {
		// Nothing in the channel views depends on whether the video is cast
	}

	@Override
	public void updateCurrentlySelectedTrack(int chromeCastMediaCurrentTrack) {
		currentlySelectedTrack = chromeCastMediaCurrentTrack;
	}

	/** Takes the channel and its concerts from the cast session data (they are the same on the receiver). */
	@Override
	public void updateFenberenTVLocalData(String currentFenberenTVChannel, HashMap<Object, Object> customFenberenCastSessionData) {
		currentlySelectedChannel = currentFenberenTVChannel;

		if (customFenberenCastSessionData.containsKey("fenberen_video_session_data")) {
			Object[] castConcerts = (Object[]) ((HashMap) customFenberenCastSessionData.get("fenberen_video_session_data")).get("concerts");

			// A missing or empty array leaves the local concerts as they are.
			if (castConcerts != null && castConcerts.length > 0) {
				if (fenberenTVConcerts == null) {
					fenberenTVConcerts = new Concerts(this, FenberenApplication.Fenberen.getProfile());
				}
				fenberenTVConcerts.setConcerts(castConcerts);
				loadedChannel = currentFenberenTVChannel;
				// The list taken from the receiver can be topped up again.
				mNoMoreConcertsToLoad = false;
				updateVideoPlayingFragmentBackingData(null, castConcerts, qCurrentFragmentCodec);
			}
		}

		if (tracks != null && currentlySelectedTrack >= 0 && currentlySelectedTrack < tracks.length) {
			setCurrentTrackData();
		}
	}

	@Override
	public void updateSetlistLocalData(HashMap<Object, Object> customFenberenCastSessionData) {
	}

	/**
	 * Loads a channel's concerts (shuffled, as on TV) and, while there is no channel list yet, the list
	 * itself. Playback goes on with the new channel when something was playing.
	 */
	protected class LoadFenberenChannel extends AsyncTask<Void, Void, Boolean> {
		private final String channelTerm;
		private boolean isLoadingChannelTerms;
		private boolean autoPlay;
		private Concerts channelConcerts;
		private Object[] shuffledConcerts;
		private String[] loadedChannelTerms;
		private String[] loadedChannelUrls;

		public LoadFenberenChannel(String channelTerm) {
			this.channelTerm = channelTerm;
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread. A later load replaces this one here, and this one's
			// onPostExecute then only applies the channel list.
			mLoadFenberenChannel = this;
			// The channel list is fetched only while none has loaded; a failed fetch is retried
			// with the next load.
			isLoadingChannelTerms = channelTerms == null;
			// Read before playback is cancelled below, so playback goes on with the new channel.
			autoPlay = isPlaying() || isPaused();
			channelConcerts = new Concerts(FenberenTVFragmentController.this, FenberenApplication.Fenberen.getProfile());

			cancelVideoPlayback(true);
			setLoadingDataLayout();

			if (isLoadingChannelTerms) {
				setLoadingChannelsLayoutVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (isLoadingChannelTerms) {
					Terms terms = new Terms();
					loadedChannelTerms = terms.getTermsArray(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile(), "genre",
							R.string.web_services, R.string.secure_web_services);
					loadedChannelUrls = terms.getTermsUrls(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile(), "genre",
							R.string.web_services, R.string.secure_web_services);
				}

				// Random calls the random endpoint with no term.
				if (RANDOM_CHANNEL.equals(channelTerm)) {
					channelConcerts.getConcertsRandom(R.string.web_services, R.string.secure_web_services);
				}
				else {
					channelConcerts.getConcertsRandom(Utils.cleanTermForApiCall(channelTerm), R.string.web_services, R.string.secure_web_services);
				}

				// A channel with no concerts counts as a failed load.
				if (channelConcerts.length() > 0) {
					shuffledConcerts = channelConcerts.getShuffledConcerts();
					return true;
				}
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "LoadFenberenChannel :: Could not load channel " + channelTerm + " :: " + e, Log.WARN);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// When the fragment is gone, the only step is to free the slot so a later load can
			// start.
			if (!FenberenActivity.isFragmentAlive(FenberenTVFragmentController.this)) {
				if (mLoadFenberenChannel == this) {
					mLoadFenberenChannel = null;
				}
				return;
			}

			if (success && mLoadFenberenChannel == this) {
				fenberenTVConcerts = channelConcerts;
				loadedChannel = channelTerm;
				mNoMoreConcertsToLoad = false;
				// A new channel always starts at track 0 of its shuffled list.
				currentlySelectedTrack = 0;
				updateVideoPlayingFragmentBackingData((HashMap<Object, Object>) shuffledConcerts[0], shuffledConcerts, FenberenApplication.Fenberen.preferredVideoCodec);
			}

			if (isLoadingChannelTerms) {
				setLoadingChannelsLayoutVisibility(View.GONE);

				if (loadedChannelTerms != null) {
					channelTerms = loadedChannelTerms;
					channelUrls = loadedChannelUrls;
					createTermList(channelTerms, channelUrls);
				}
			}

			// createTermList starts the channel asked for when it isn't the one loaded here
			if (mLoadFenberenChannel != this) {
				return;
			}

			mLoadFenberenChannel = null;
			// Clicks on the channel list are accepted again whether the load worked or failed.
			isChannelsListAbleToAcceptClicks = true;

			if (!success) {
				prepareFailedNetworkLayout();
				setLoadChannelClickListenersIfFailedNetwork();
				return;
			}

			setNetworkQuerySuccessLayout(tracks);
			checkUpdateQTVInfo();

			if (autoPlay) {
				playVideo(null, videoView, 0, true);
			}
		}
	}

	/**
	 * Gets new play URLs for trackCount tracks from the current one on (FenberenTVReloadTrackManager):
	 * all remaining tracks after a codec change, the current one when its URL token is stale.
	 */
	private class ReloadTrackUrls extends AsyncTask<Void, Void, Boolean> {
		private final FenberenTVReloadTrackManager mReloadTrackManager;
		private final int mTrackCount;
		private final boolean mIsCodecReload;
		private final boolean mAutoPlay;

		ReloadTrackUrls(int trackCount, boolean isCodecReload, boolean autoPlay) {
			// The first track to reload is taken at construction; -1 counts as 0.
			mReloadTrackManager = new FenberenTVReloadTrackManager(fenberenTVConcerts, Math.max(currentlySelectedTrack, 0));
			mTrackCount = trackCount;
			mIsCodecReload = isCodecReload;
			mAutoPlay = autoPlay;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Finding no track that needs new URLs still counts as success.
				if (mReloadTrackManager.findTracksNeedingNewCodecUrls(mTrackCount)) {
					mReloadTrackManager.processQTVCodecTracksReload();
				}
				return true;
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "ReloadTrackUrls :: Could not reload the track URLs :: " + e, Log.WARN);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!FenberenActivity.isFragmentAlive(FenberenTVFragmentController.this)) {
				return;
			}

			// An asset reload only reports to the listener and leaves the layout as it is.
			if (!mIsCodecReload) {
				if (success) {
					qAssetReloadListener.onAssetReloadComplete(concertHash);
				}
				else {
					qAssetReloadListener.onAssetReloadFailed(null);
				}
				return;
			}

			// The codecs are reset whether or not the reload worked.
			allThingsVideo.mVideoCodecs.reset();

			if (!success) {
				prepareFailedNetworkLayout();
				setLoadChannelClickListenersIfFailedNetwork();
				return;
			}

			// The preferred codec is adopted only after the URLs were reloaded.
			qCurrentFragmentCodec = FenberenApplication.Fenberen.preferredVideoCodec;
			updateVideoFragmentIndicateHDButton();

			if (mAutoPlay) {
				// Playback resumes at the saved position without the loading text.
				playVideo(null, videoView, currentVideoPosition, false);
			}
			else if (isVideoPlaybackResumeable(tracks, currentVideoPosition, currentVideoTotalTime)) {
				setResumeVideoLayout();
			}
			else {
				setDefaultVideoLayout();
			}
		}
	}
}
