/*
 * Drives the tablet QTV screen: a side list of channels backed by FenberenTVChannelsAdapter, and a
 * child info fragment that shows the current, next and later tracks. Channel terms arrive through
 * createTermList, which builds the adapter once through setChannelsAdapter. The flag
 * navigationChannelTermsCreated then stops rebuilds and lets onActivityCreated restore the adapter
 * from the stored terms after the view is recreated. Clicking a different channel calls
 * loadChannelFromChannelsList and blocks further clicks through isChannelsListAbleToAcceptClicks.
 * updateQTVInfo sets the action bar title and asks the info fragment to refresh, and the info
 * fragment fills its next and later panels by calling back setTextForUpComingOrLaterVideo.
 */
package com.fenberen.handheld.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * Tablet QTV screen: a channel list on the side and a child FenberenTVInfoFragment that shows now
 * playing, next and later tracks.
 */
public class FenberenTVFragmentTablet extends FenberenTVFragmentController {
    protected static final String TAG = FenberenTVFragmentTablet.class.getSimpleName();
    /**
     * Replaced on every setChannelsAdapter call; the scroll listener writes its
     * isListviewScrolling flag.
     */
    private FenberenTVChannelsAdapter channelsAdapter;
    private ListView fenberenChannelsListView;
    public  RelativeLayout nowPlayingRelativeLayout;
    public AbsListView.OnScrollListener mOnScrollListener;

    public FenberenTVFragmentTablet() {
    }

    private AbsListView.OnScrollListener getNewOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // do nothing...use the onScrollStateChanged() method instead
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state counts as not scrolling; touch scrolling and flinging both
                // set the adapter's flag to true.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Logging.logInfoIfEnabled(TAG, "the view is NOT scrolling", 3);
                    FenberenTVFragmentTablet.this.channelsAdapter.isListviewScrolling = false;
                } else {
                    Logging.logInfoIfEnabled(TAG, "the view is scrolling", 3);
                    FenberenTVFragmentTablet.this.channelsAdapter.isListviewScrolling = true;
                }
            }
        };
    }

    @Override
    protected void createTermList(String[] terms, String[] urls) {
        // Null or empty terms detach the adapter so the list shows nothing; non-empty terms build
        // it only the first time, since setChannelsAdapter sets navigationChannelTermsCreated.
        if (terms != null && terms.length > 0) {
            if (!navigationChannelTermsCreated) {
                setChannelsAdapter(terms, urls);
            }
        } else {
            fenberenChannelsListView.setAdapter((FenberenTVChannelsAdapter)null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looked up before super runs, so any override here that super reaches already finds the
        // list set.
        fenberenChannelsListView = (ListView)this.findViewById(R.id.qellotv_channels_listview);
        super.onActivityCreated(savedInstanceState);

        // On a recreated view the terms were built before, so the adapter is rebuilt from the
        // stored terms and urls; with the flag set, setChannelsAdapter shows the current tracks
        // instead of loading the channel again.
        if (navigationChannelTermsCreated) {
            setChannelsAdapter(this.channelTerms, this.channelUrls);
        }
    }

    private AdapterView.OnItemClickListener channelsListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isChannelsListAbleToAcceptClicks) {
                RelativeLayout item = (RelativeLayout)view;
                TextView cTitle = (TextView)item.getChildAt(1);
                String selectedChannel = Utils.cleanTerm(currentlySelectedChannel);

                // Clicking the row of the channel already shown does nothing; the row title, the
                // second child of the row layout, is compared case-insensitively with the cleaned
                // current channel name.
                if (!String.valueOf(cTitle.getText().toString()).equalsIgnoreCase(selectedChannel)) {

                    // The list position is passed one-based, so the first row (position 0) is sent
                    // as 1. Clicks stay blocked until isChannelsListAbleToAcceptClicks is set true
                    // again.
                    loadChannelFromChannelsList(position + 1, id);
                    isChannelsListAbleToAcceptClicks = false;
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // See if we have retained instance, if not create our fragment info
        fragmentInfo = (savedInstanceState == null) ? new FenberenTVInfoFragment() : (ConcertViewFragmentInfo)this.getChildFragmentManager().findFragmentByTag(childFragmentsTags[0]);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Free Resources
        fenberenChannelsListView.setAdapter(null);
        fenberenChannelsListView.setOnItemClickListener(null);
        mOnScrollListener = null;
        fenberenChannelsListView.setOnScrollListener(null);

        // Nulling the reference makes onResume skip the scroll listener until onActivityCreated
        // finds the list again.
        fenberenChannelsListView = null;
        nowPlayingConcertImage.setBackgroundDrawable(null);
        nowPlayingConcertImage.setImageDrawable(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped after onDestroyView, since that method nulls the list reference.
        if (fenberenChannelsListView != null) {
            mOnScrollListener = getNewOnScrollListener();
            // re-create scroll listener as it may
            // have been removed in onDestroyView
            fenberenChannelsListView.setOnScrollListener(mOnScrollListener);
        }
    }

    @Override
    protected void setChannelsAdapter(String[] terms, String[] urls) {
        // The adapter gets 1.2 times the now playing image size, cut down to an int; a size of 200
        // gives 240.
        channelsAdapter = new FenberenTVChannelsAdapter(this.getActivity(), terms, urls, (int)(1.2 * getNowPlayingImageMaxSize()));

        // The adapter and a fresh scroll listener are attached only when the list has no adapter
        // yet.
        if (fenberenChannelsListView.getAdapter() == null) {
            fenberenChannelsListView.setAdapter(channelsAdapter);
            mOnScrollListener = getNewOnScrollListener();
            fenberenChannelsListView.setOnScrollListener(mOnScrollListener);
        }

        // Shows the tracks already loaded when the terms were built before, when no channel is
        // chosen or when the channel is Random; any other channel starts a LoadFenberenChannel
        // task for it.
        if (navigationChannelTermsCreated || currentlySelectedChannel == null || currentlySelectedChannel.equals("Random")) {
            setNetworkQuerySuccessLayout(tracks);
        } else {
            new LoadFenberenChannel(currentlySelectedChannel).execute();
        }

        fenberenChannelsListView.setOnItemClickListener(channelsListViewClickListener);
        // Set last, so later createTermList calls skip the rebuild and onActivityCreated restores
        // from the stored terms.
        navigationChannelTermsCreated = true;
    }

    @Override
    public void setLoadChannelClickListenersIfFailedNetwork() {
        // After the superclass handling, the info fragment's next and later panels are switched to
        // reload the channel on tap.
        super.setLoadChannelClickListenersIfFailedNetwork();
        ((FenberenTVInfoFragment)this.fragmentInfo).setLoadChannelClickListenersIfFailedNetwork();
    }

    @Override
    protected void setLoadingChannelsLayoutVisibility(int visibility) {
        this.findViewById(R.id.loadingLayout).setVisibility(visibility);
        // The loading layout and the channel list take turns: VISIBLE hides the list with GONE,
        // while INVISIBLE or GONE shows it.
        this.fenberenChannelsListView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setPortraitOrientationUI(Configuration newConfig) {
        super.setPortraitOrientationUI(newConfig);
        // The info fragment is added to the info view again after each orientation layout change.
        this.addInfoFragmentToInfoView(this.fragmentInfo);
    }

    @Override
    public void setResumeVideoLayout() {
        super.setResumeVideoLayout();
        FenberenTVInfoFragment infoFragment = (FenberenTVInfoFragment)this.fragmentInfo;

        // isInitialized is true only between the info fragment's onActivityCreated and
        // onDestroyView, so updates are skipped while its views are missing.
        if (infoFragment != null && infoFragment.isInitialized) {
            this.updateQTVInfo();
        } else {
            Logging.logInfoIfEnabled(TAG, "SetResumeVideoLayout :: infoFragment is null or not yet initialized.", 3);
        }
    }

    @Override
    public void setTabletLandscapeOrientationUI(Configuration newConfig) {
        super.setTabletLandscapeOrientationUI(newConfig);
        this.addInfoFragmentToInfoView(this.fragmentInfo);
    }

    /**
     * Fills a next (code 1) or later (code 2) panel with the title, artist, concert name and image
     * of a track from the track list.
     */
    protected void setTextForUpComingOrLaterVideo(int code, TextView title, TextView artist, TextView concert, ImageView img, View.OnClickListener listener) {
        HashMap<String, String> concertHash;

        // When checkConcertArrayForReset(code) holds, the panel reads from the start of the list:
        // tracks[0] for next and tracks[1] for later, falling back to tracks[0] when the array has
        // a single entry.
        if (this.checkConcertArrayForReset(code)) {
            try {
                concertHash = (code == 1) ? (HashMap<String, String>)this.tracks[0] : (HashMap<String, String>)this.tracks[1];
            } catch (ArrayIndexOutOfBoundsException ex) {
                 concertHash = (HashMap<String, String>)this.tracks[0];
            }
        } else {
            // Otherwise the offset is counted from the current track: current track 4 with code 2
            // gives tracks[6].
            concertHash = (HashMap<String, String>)this.tracks[this.currentlySelectedTrack + code];
        }

        title.setText(concertHash.get("title").toString());
        artist.setText(concertHash.get("artist_name").toString());
        concert.setText(concertHash.get("concert_name").toString());
        this.downloadImage(concertHash, img, "image2x2", getNowPlayingImageMaxSize());
    }

    @Override
    public void updateQTVInfo() {
        super.updateQTVInfo();
        String channelInfo = "";

        // The channel name is left out for Random, giving a title like QTV : Song | Artist; a
        // channel whose cleaned name is Jazz gives QTV Jazz : Song | Artist.
        if (!currentlySelectedChannel.equalsIgnoreCase("Random")) {
            channelInfo = " " + Utils.cleanTerm(currentlySelectedChannel);
        }

        String concert = this.concertHash.get("title").toString();
        String artist = this.concertHash.get("artist_name").toString();
        String titleText = "QTV" + channelInfo + " : " + concert + " | " + artist;
        this.setCustomActionBarTextView(titleText);

        if (fenberenChannelsListView.getAdapter() == null) { // on initial loading
            fenberenChannelsListView.setAdapter(channelsAdapter);
        }

        fenberenChannelsListView.setOnItemClickListener(channelsListViewClickListener);
        // refresh in the info fragment then fills its now playing, next and later panels.
        this.fragmentInfo.refresh();
    }

}
