/*
 * Drives the handset channel screen through an action bar spinner owned by the activity. The
 * spinner's entry 0 is a header label, so channel i sits at spinner position i + 1.
 * setChannelsAdapter fills the spinner only once, guarded by navigationChannelTermsCreated, and
 * then selects the current channel, loads one, or shows the tracks already held.
 * checkUpdateActionBarSpinnerPosition raises mIgnoreSpinnerItemSelection before moving the spinner
 * from code, so the next onItemSelected skips loading and clears the flag. A window focus listener
 * on the spinner pauses the player controls animation while the spinner holds focus.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenTVSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FenberenTVFragmentHandset extends FenberenTVFragmentController {

	private static final String TAG = FenberenTVFragmentHandset.class.getSimpleName();

	/**
	 * Found in the activity's layout in onActivityCreated, so it outlives this fragment's view;
	 * its focus listener is cleared in onDestroyView.
	 */
	private FenberenTVSpinner qQtvChannelsSpinnerDropdown;

	/**
	* {@link FenberenTVSpinner.OnWindowFocusChangedListener} used to stop or start the player controls animation based on the Action Bar Spinner's focus.
	*/
	private FenberenTVSpinner.OnWindowFocusChangedListener mFenberenTVSpinnerWindowFocusChangedListener = new FenberenTVSpinner.OnWindowFocusChangedListener() {
		@Override
		public void onWindowFocusChanged(boolean doesSpinnerHaveFocus) {
			Logging.logInfoIfEnabled(TAG, "onWindowFocusChanged :: doesSpinnerHaveFocus = " + Boolean.toString(doesSpinnerHaveFocus), 3);

			// While the spinner has window focus the controls animation is stopped; once focus
			// leaves, the animation restarts only while a video is playing.
			if(doesSpinnerHaveFocus) {
				if(seekBarAnimation != null) {
					stopPlayerControlsAnimation(0);
				}
			}
			else {
				if(isPlaying()) {
					startPlayerControlsAnimation();
				}
			}
		}
	};

	private boolean checkUpdateActionBarSpinnerPosition(String channelTerm) {
		channelTerm = Utils.cleanTerm(channelTerm);
		// A term that is not in the list maps to position 0, the header entry.
		int position = getArrayPositionOfCurrentTVChannel(channelTerm);
		// Only a changed position is set, so the flag is raised only when a new selection, whose
		// callback clears it, will follow.
		if(qQtvChannelsSpinnerDropdown.getSelectedItemPosition() != position) {
			mIgnoreSpinnerItemSelection = true;
			qQtvChannelsSpinnerDropdown.setSelection(position);
			return true;
		}
		else {
			return false;
		}
	}

	private void createTermList(String[] channelTerms) {
		// Check to make sure we have a proper array of terms, and don't fail if something is corrupted
		if(channelTerms != null && channelTerms.length > 0) {
			// The spinner is built only once; later term lists are ignored here.
			if(!navigationChannelTermsCreated) {
				setChannelsAdapter(channelTerms);
			}
		}
		else {
			prepareFailedNetworkLayout();
		}
	}

	private int getArrayPositionOfCurrentTVChannel(String channelToFind) {
		// Matching ignores case and the last match wins: with terms {"Rock", "Jazz"}, "jazz" gives
		// 2, and no match gives 0.
		int foundPosition = 0;

		for(int i = 0; i < channelTerms.length; i++) {
			if(channelTerms[i].toString().equalsIgnoreCase(channelToFind)) {
				foundPosition = i + 1;
			}
		}

		return foundPosition;
	}

	private void setChannelsAdapter(String[] channelTerms) {
		// set the array adapter
		List<String> channelList = new ArrayList<>();
		// This header item at index 0 shifts every channel down by one spinner position.
		channelList.add(getString(R.string.FenberenTV_Channel));

		boolean wasChannelFound = false;
		int position = 0;

		for(int i = 0; i < channelTerms.length; i++) {
			channelList.add(channelTerms[i]);
			// currentlySelectedChannel is compared as stored, without cleanTerm; a null value
			// never matches.
			if(channelTerms[i].toString().equalsIgnoreCase(currentlySelectedChannel)) {
				wasChannelFound = true;
				position = i + 1;
			}
		}

		ArrayAdapter<String> channelsAdapter = new ArrayAdapter<>(getActivity(), R.layout.sherlock_spinner_item, android.R.id.text1, channelList);
		channelsAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);


		qQtvChannelsSpinnerDropdown.setAdapter(channelsAdapter);
		qQtvChannelsSpinnerDropdown.setOnWindowFocusChangedListener(mFenberenTVSpinnerWindowFocusChangedListener);

		if(wasChannelFound) {
			qQtvChannelsSpinnerDropdown.setSelection(position);
		}
		else {
			// If we are loading the channels list for the first time, load the default channel...
			if(!navigationChannelTermsCreated && currentlySelectedChannel != null && !currentlySelectedChannel.equals("Random") ) {
				// Reached only on the first build, when the current channel is not in the list, is
				// non-null and is not "Random". Any other unmatched case shows the tracks already
				// held.
				new LoadFenberenChannel(currentlySelectedChannel).execute();
			}
			else {
				// ...otherwise just get the current track and set the data in the layout
				setNetworkQuerySuccessLayout(tracks);
			}
		}

		qQtvChannelsSpinnerDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
				// Load the selected channel unless the selection was set programmatically
				if(mIgnoreSpinnerItemSelection == false) {
					loadChannelFromChannelsList(position, id);
				}

				// Reset ready for next time.
				mIgnoreSpinnerItemSelection = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logging.logInfoIfEnabled(TAG, "onNothingSelected invoked...", 3);
			}
		});

		// Set to true so channels cannot be "reloaded" and reset again
		navigationChannelTermsCreated = true;
	}

	@Override
	protected void createTermList(String[] termsList, String[] termsURLs) {
		// The handset list ignores the term URLs.
		createTermList(termsList);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.goToConcertRelativeLayout).setOnClickListener(goToConcertOnClickListener);
		findViewById(R.id.upComingContent).setOnClickListener(playUpComingVideoListener);
		findViewById(R.id.laterContent).setOnClickListener(playLaterVideoListener);

		nowPlayingConcertImage.setOnClickListener(goToConcertOnClickListener);

		// The cast expects the activity layout to hold a FenberenTVSpinner with this id; without
		// one, the next line fails on null.
		qQtvChannelsSpinnerDropdown = (FenberenTVSpinner) getActivity().findViewById(R.id.actionBarSpinnerDropDown);

		if(qQtvChannelsSpinnerDropdown.getOnWindowFocusChangedListenter() == null) {
			qQtvChannelsSpinnerDropdown.setOnWindowFocusChangedListener(mFenberenTVSpinnerWindowFocusChangedListener);
		}

		// When the spinner was already built, the existing tracks refill the info views instead of
		// channels being loaded again.
		if(navigationChannelTermsCreated) {
			if(tracks != null && tracks.length > 0) {
				updateQTVInfo();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The spinner stays with the activity after this view is gone, so its listener is removed
		// to stop callbacks into this fragment.
		qQtvChannelsSpinnerDropdown.setOnWindowFocusChangedListener(null);
	}

	@Override
	protected void setChannelsAdapter(String[] channelTerms, String[] channelsURLs) {
		setChannelsAdapter(channelTerms);
	}

	@Override
	protected void setLoadingChannelsLayoutVisibility(int isVisible) {
		// Nothing to do here...
	}

	@Override
	public void setLoadChannelClickListenersIfFailedNetwork() {
		super.setLoadChannelClickListenersIfFailedNetwork();

		// After a network failure, the upcoming and later rows retry loading the channel instead
		// of playing a track.
		findViewById(R.id.upComingContent).setOnClickListener(loadFenberenChannelClickListener);
		findViewById(R.id.laterContent).setOnClickListener(loadFenberenChannelClickListener);
	}

	@Override
	public void setNetworkQuerySuccessLayout(Object[] videoTracks) {
		super.setNetworkQuerySuccessLayout(videoTracks);

		tapToPlayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the prompt opens the channel spinner.
				qQtvChannelsSpinnerDropdown.performClick();
			}
		});
	}

	@Override
	public void setResumeVideoLayout() {
		super.setResumeVideoLayout();

		updateQTVInfo();
	}

	protected void setTextForUpComingOrLaterVideo(int offSet, TextView textView, View.OnClickListener playCorrectVideoFreshListener) {
		HashMap<Object, Object> upComingTrack;
		// When checkConcertArrayForReset(offSet) returns false, the track offSet places after the
		// current one is used. Otherwise the text wraps to the channel's start: offset 1 uses
		// tracks[0], and offset 2 uses tracks[1], or tracks[0] when only one track exists.
		if(!checkConcertArrayForReset(offSet)) {
			upComingTrack = (HashMap<Object, Object>) tracks[currentlySelectedTrack + offSet];
		}
		else {
			try {
				upComingTrack = (HashMap<Object, Object>) tracks[offSet == 1 ? 0 : 1];
			}
			catch (ArrayIndexOutOfBoundsException e) {
				upComingTrack = (HashMap<Object, Object>) tracks[0];
			}
		}

		// title must be present because toString is called on it; a missing artist_name is
		// concatenated as the text null.
		textView.setText(upComingTrack.get("title").toString() + " - " + upComingTrack.get("artist_name"));
		textView.setOnClickListener(playCorrectVideoFreshListener);
	}

	@Override
	public void updateQTVInfo() {
		super.updateQTVInfo();

		// Handle text for now watching, upcoming, and later videos
		TextView upComingText = (TextView)findViewById(R.id.upComingContent);
		TextView laterText = (TextView)findViewById(R.id.laterContent);
		TextView nowWatchingText = (TextView)findViewById(R.id.nowPlayingConcertDetails);
		TextView watchConcertText = (TextView)findViewById(R.id.watchConcertTextView);
		ImageView nowPlayingImage = (ImageView)findViewById(R.id.nowPlayingConcertImage);

		// Appends the artist after whatever text the view already holds, rather than replacing
		// that text.
		nowPlayingTextView.append(" - " + concertHash.get("artist_name").toString());
		nowWatchingText.setText(Html.fromHtml("<b><font color='#00b8f5'>" + concertHash.get("artist_name").toString().toUpperCase(getResources().getConfiguration().locale) + "</font></b>" +
				"<br/><font color='" + getResources().getColor(R.color.gray) + "'>" + concertHash.get("concert_name").toString() + "</font>"));

		watchConcertText.setText(getString(R.string.General_WatchConcert));

		// Set the image
		if(concertHash.get("image3x4") != null) {
			// The image is fetched only when image3x4 is present; otherwise the view keeps its
			// current image.
			downloadImage(concertHash, nowPlayingImage, "image3x4", getNowPlayingImageMaxSize());
		}

		// Will we get another video off based on what the currently selected track is? Or go back to the start of the channel?
		setTextForUpComingOrLaterVideo(1, upComingText, playUpComingVideoListener);
		setTextForUpComingOrLaterVideo(2, laterText, playLaterVideoListener);
	}

	@Override
	public void updateFenberenTVLocalData(String channelTerm, HashMap<Object, Object> currentTrackInfo) {
		super.updateFenberenTVLocalData(channelTerm, currentTrackInfo);

		// Moves the spinner to the channel just loaded; the ignore flag keeps that move from
		// loading the channel again.
		checkUpdateActionBarSpinnerPosition(channelTerm);
	}
}
