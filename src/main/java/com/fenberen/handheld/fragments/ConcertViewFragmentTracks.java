/*
 * Shows a concert's track list in a ListView, with a text header and a progress spinner that is
 * hidden once tracks are ready. The adapter, item click listener and header text are public fields
 * that this class never assigns, so they must be set before onActivityCreated or before calling
 * setupTracksAdapter and refresh again. onCreateView finds the views, onActivityCreated attaches
 * the adapter and writes the header, and onDestroyView detaches the scroll listener. While the
 * list moves, the scroll listener keeps the adapter's isListviewScrolling flag up to date.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.core.TrackAdapter;
import com.fenberen.utils.Logging;

public  class ConcertViewFragmentTracks extends Fragment {
    public static final String TAG = ConcertViewFragmentTracks.class.getSimpleName();
    public AbsListView.OnScrollListener mOnScrollListener;
    public ListView songlist;
    public TrackAdapter trackAdapter;
    public TextView tracklistTextView;
    public String tracklistTextviewText = null;
    public RelativeLayout spinningProgressTracksContainer;
    /**
     * this onclick listener is not of the View.OnClickListener type.  This must be an
     * AdapterView.onClickListener since this is being put in the listview of tracks
     */
    public AdapterView.OnItemClickListener onTrackClickListener;

    /**
     * creates the scrollonitemlistener
     */
    private AbsListView.OnScrollListener getNewOnScrollListener() {
        // Only installed by setupTracksAdapter once trackAdapter is non-null, so the flag writes
        // below have an adapter to write to.
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //not used here
            }

            @Override
            public void onScrollStateChanged(AbsListView argView, int arg0) {

                // Any state other than idle, whether a touch scroll or a fling, counts as
                // scrolling.
                if(arg0 == SCROLL_STATE_IDLE)
                {
                    Logging.logInfoIfEnabled(TAG,"the view is NOT scrolling",3);
                    trackAdapter.isListviewScrolling = false;
                }
                else
                {
                    Logging.logInfoIfEnabled(TAG,"the view is scrolling",3);
                    trackAdapter.isListviewScrolling = true;
                }
            }
        };
    }

    public ListView getFragmentTrackListView()
    {
        return songlist;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views from onCreateView exist by now, so setupTracksAdapter and refresh can use
        // them.
        super.onActivityCreated(savedInstanceState);
        setupTracksAdapter();
        refresh();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewRoot = (ViewGroup) inflater.inflate(R.layout.concertview_tabtracks, container, false);
        tracklistTextView = (TextView) viewRoot.findViewById(R.id.trackListTextView);
        songlist = (ListView) viewRoot.findViewById(R.id.tracklist);
        spinningProgressTracksContainer = (RelativeLayout) viewRoot.findViewById(R.id.spinningProgressTracksContainer);
        return viewRoot;
    }



    /**
     * clean up after close of the fragment
     */
    public void onDestroyView() {
        super.onDestroyView() ;

        // Drops the listener so the list no longer calls back into the adapter after the view is
        // gone.
        mOnScrollListener = null;
        songlist.setOnScrollListener(null);


    }

    /**
     * Writes the header text only when tracklistTextviewText has been set; a null value leaves
     * whatever text the layout shows.
     */
    public void refresh() {


        try {

            if (tracklistTextviewText!=null) {

                tracklistTextView.setText(tracklistTextviewText);
            }
        } catch (Exception e) {

            // Errors here, such as the header view not existing yet, are logged at level 6 and not
            // thrown.
            Logging.logInfoIfEnabled(TAG,e.getMessage(),6);
        }
    }



    /**
     * sets up the track adapter
     */
    public void setupTracksAdapter()
    {

        // With no adapter nothing happens and the spinner stays visible; call again once
        // trackAdapter is set.
        if(trackAdapter != null)
        {

            if(spinningProgressTracksContainer != null)
            {

                // Hides the spinner and fades the list in, passing 500 and 0 to the activity's
                // animation helper.
                spinningProgressTracksContainer.setVisibility(View.GONE);
                ((NavDrawerActivity)getActivity()).runAnimationOnView( songlist, R.anim.frag_fade_in, 500, 0, null);


            }
            //add the adapter to the listview
            if(songlist != null )
            {
                // The listeners are attached only while the list has no adapter, which is the
                // first successful call; a click listener assigned after that is never attached.
                if(songlist.getAdapter() == null)
                {
                    mOnScrollListener = getNewOnScrollListener();
                    songlist.setOnScrollListener(mOnScrollListener);
                    if(onTrackClickListener != null)
                    {
                        songlist.setOnItemClickListener(onTrackClickListener);
                    }

                }
                if(songlist != null && trackAdapter != null)
                {
                    // Set again on every call so that a replaced trackAdapter takes effect, then
                    // redrawn from its current data.
                    songlist.setAdapter(trackAdapter);
                    trackAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
