/*
 * Shows the now playing, next and later panels for its parent FenberenTVFragmentTablet and shares
 * views with it in both directions. onCreate takes the parent from getParentFragment, and
 * onCreateView inflates the layout and stores the now playing layout, image and text view in the
 * parent's fields. onActivityCreated wires the panel clicks to the parent's listeners and, if the
 * parent already has a concertHash, calls its updateQTVInfo. That call ends in refresh here, which
 * fills the now playing panel and asks the parent to fill next and later through
 * setTextForUpComingOrLaterVideo. isInitialized tells the parent whether these views currently
 * exist.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.R;
import com.fenberen.utils.Logging;

/**
 * Child of FenberenTVFragmentTablet. It holds the now playing, next and later panels and writes some
 * of its views back into the parent.
 */
public class FenberenTVInfoFragment extends ConcertViewFragmentInfo {
    private static final String TAG = FenberenTVInfoFragment.class.getSimpleName();
    /**
     * Set in onCreate and used by the later callbacks; onCreateView writes into it, so onCreate
     * must have run first.
     */
    private FenberenTVFragmentTablet qtvFragmentTablet;

    ImageView playingNextConcertImage;
    ImageView playingLaterConcertImage;
    TextView nowPlayingTextView2;
    TextView nowPlayingTextView3;
    TextView playingNextTextView;
    TextView playingNextTextView2;
    TextView playingNextTextView3;
    TextView playingLaterTextView;
    TextView playingLaterTextView2;
    TextView playingLaterTextView3;
    /**
     * True from onActivityCreated until onDestroyView; the parent's setResumeVideoLayout checks it
     * before updating.
     */
    public boolean isInitialized = false;

    public FenberenTVInfoFragment() {
    }

    private void setPlayAndUpcomingClickListeners() {
        // The now playing panel is wired only when the inflated layout contains it; tapping its
        // layout or image opens the concert through the parent's goToConcertOnClickListener.
        if (this.getView().findViewById(R.id.nowPlayingRelativeLayout) != null) {
            this.getView().findViewById(R.id.nowPlayingRelativeLayout).setOnClickListener(this.qtvFragmentTablet.goToConcertOnClickListener);
            this.qtvFragmentTablet.nowPlayingConcertImage.setOnClickListener(this.qtvFragmentTablet.goToConcertOnClickListener);
        }

        // Next and later panels play the following tracks;
        // setLoadChannelClickListenersIfFailedNetwork replaces these listeners and the next call
        // here restores them.
        this.getView().findViewById(R.id.playingNextConcertRelativeLayout).setOnClickListener(this.qtvFragmentTablet.playUpComingVideoListener);
        this.playingNextConcertImage.setOnClickListener(this.qtvFragmentTablet.playUpComingVideoListener);
        this.getView().findViewById(R.id.playingLaterConcertRelativeLayout).setOnClickListener(this.qtvFragmentTablet.playLaterVideoListener);
        this.playingLaterConcertImage.setOnClickListener(this.qtvFragmentTablet.playLaterVideoListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the update below, so the parent's setResumeVideoLayout can proceed from here
        // on.
        isInitialized = true;
        setPlayAndUpcomingClickListeners();
        // Without a concert yet, nothing is filled here and the panels wait for the parent to call
        // updateQTVInfo itself.
        if (this.qtvFragmentTablet.concertHash != null) {
            this.qtvFragmentTablet.updateQTVInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This works only while the fragment is a child of FenberenTVFragmentTablet. Any other parent
        // fails the cast.
        this.qtvFragmentTablet = (FenberenTVFragmentTablet)this.getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qellotv_info, container, false);
        // These three views belong to this layout but are kept in the parent, which uses
        // nowPlayingConcertImage in its own onDestroyView and in downloadImage calls.
        this.qtvFragmentTablet.nowPlayingRelativeLayout = (RelativeLayout)v.findViewById(R.id.nowPlayingRelativeLayout);
        this.qtvFragmentTablet.nowPlayingConcertImage = (ImageView)v.findViewById(R.id.nowPlayingConcertImage);
        this.qtvFragmentTablet.nowPlayingTextView = (TextView)v.findViewById(R.id.nowPlayingTextView);
        playingNextConcertImage = (ImageView)v.findViewById(R.id.playingNextConcertImage);
        playingLaterConcertImage = (ImageView)v.findViewById(R.id.playingLaterConcertImage);
        nowPlayingTextView2 = (TextView)v.findViewById(R.id.nowPlayingTextView2);
        nowPlayingTextView3 = (TextView)v.findViewById(R.id.nowPlayingTextView3);
        playingNextTextView = (TextView)v.findViewById(R.id.playingNextTextView);
        playingNextTextView2 = (TextView)v.findViewById(R.id.playingNextTextView2);
        playingNextTextView3 = (TextView)v.findViewById(R.id.playingNextTextView3);
        playingLaterTextView = (TextView)v.findViewById(R.id.playingLaterTextView);
        playingLaterTextView2 = (TextView)v.findViewById(R.id.playingLaterTextView2);
        playingLaterTextView3 = (TextView)v.findViewById(R.id.playingLaterTextView3);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drawables are dropped with the views, and isInitialized going false makes the parent
        // skip updates until the view is rebuilt.
        playingNextConcertImage.setBackgroundDrawable(null);
        playingNextConcertImage.setImageDrawable(null);
        playingLaterConcertImage.setBackgroundDrawable(null);
        playingLaterConcertImage.setImageDrawable(null);
        isInitialized = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment, with request code 100, before the state is saved, so the
        // saved state carries no target reference.
        this.setTargetFragment(null, 100);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refresh() {
        if (this.qtvFragmentTablet != null) {
            // Nothing is drawn while currentConcertHash is null.
            if (currentConcertHash != null) {
                if (this.getView().findViewById(R.id.nowPlayingRelativeLayout) != null) {
                    nowPlayingTextView2.setText(currentConcertHash.get("artist_name").toString());
                    nowPlayingTextView3.setText(currentConcertHash.get("concert_name").toString());
                    this.qtvFragmentTablet.downloadImage(currentConcertHash, this.qtvFragmentTablet.nowPlayingConcertImage, "image2x2", this.qtvFragmentTablet.getNowPlayingImageMaxSize());
                }

                // Listeners are set again here, which undoes any failed network listeners once
                // tracks are shown.
                this.setPlayAndUpcomingClickListeners();
                // Code 1 fills the next panel and code 2 the later panel, each read from the
                // parent's track list.
                this.qtvFragmentTablet.setTextForUpComingOrLaterVideo(1, this.playingNextTextView, this.playingNextTextView2, this.playingNextTextView3, this.playingNextConcertImage, this.qtvFragmentTablet.playUpComingVideoListener);
                this.qtvFragmentTablet.setTextForUpComingOrLaterVideo(2, this.playingLaterTextView, this.playingLaterTextView2, this.playingLaterTextView3, this.playingLaterConcertImage, this.qtvFragmentTablet.playLaterVideoListener);
            }
        } else {
            Logging.logInfoIfEnabled(TAG, "updateQTVFragmentInfo :: " + "Failed.....no updating QTVFragmentInfo object!", 3);
        }
    }

    /**
     * After a failed network load, taps on the next or later layout or image run the parent's
     * loadFenberenChannelClickListener instead of playing a track.
     */
    public void setLoadChannelClickListenersIfFailedNetwork() {
        this.playingNextConcertImage.setOnClickListener(this.qtvFragmentTablet.loadFenberenChannelClickListener);
        this.getView().findViewById(R.id.playingNextConcertRelativeLayout).setOnClickListener(this.qtvFragmentTablet.loadFenberenChannelClickListener);
        this.playingLaterConcertImage.setOnClickListener(this.qtvFragmentTablet.loadFenberenChannelClickListener);
        this.getView().findViewById(R.id.playingLaterConcertRelativeLayout).setOnClickListener(this.qtvFragmentTablet.loadFenberenChannelClickListener);
    }
}
