/*
 * Shows the spotlight screen as one grid: a stage gallery as the grid header, then one label row
 * and one row of video cells for each concert tier. onCreateView inflates the views and registers
 * a one-shot layout listener. onActivityCreated then loads spotlight data or reuses data already
 * held. initializeConcertTiersViews turns the tier map into adapters joined in one MergeAdapter.
 * The video playback threshold is recomputed after the first layout, on resume, when the fragment
 * is shown again and on configuration change. onDestroyView releases adapters and listeners in the
 * reverse order.
 */
package com.fenberen.handheld.fragments.superspotlight;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import androidx.collection.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.commonsware.cwac.merge.MergeAdapter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenGallery;
import com.fenberen.core.R;
import com.fenberen.core.StageAdapter;
import com.fenberen.core.widgets.headerGridView.HeaderGridView;
import com.fenberen.handheld.fragments.SpotlightFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpotlightGridViewFragment extends SpotlightFragment {
    public static final String TAG = SpotlightGridViewFragment.class.getSimpleName() + " : ";

    private HeaderGridView qSpotlightHeaderGridView;
    private MergeAdapter qMergeAdapter;
    /**
     * Both getGridViewColumnWidth and the header row length divide by or are sized from this, so
     * it must stay at least 1.
     */
    private int qDynamicNumColumns = 1; // Set to 2 in onCreateView on tablets
    /**
     * Caps how many tiers initializeConcertTiersViews turns into rows; tiers beyond this count are
     * dropped with a warning.
     */
    private int qMaxRows = 11;
    private ViewGroup qStageLayoutContainer;

    private LinearLayout qSpotlightGridViewFragmentNetworkLostLayout;
    private ProgressBar qSpotlightGridViewFragmentProgressBar;
    private ViewTreeObserver.OnGlobalLayoutListener qSpotlightHeaderGridViewGlobalLayoutListener;

    /**
     * Puts the label under "systemLabelKey" and the tier array under "tierTypeKey" in the fragment
     * arguments, so they survive the fragment being recreated.
     */
    public static SpotlightGridViewFragment newInstance(String systemTierLabel, String[] spotlightTierArray) {
        SpotlightGridViewFragment lFragment = new SpotlightGridViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("systemLabelKey", systemTierLabel);
        args.putStringArray("tierTypeKey", spotlightTierArray);
        lFragment.setArguments(args);
        return lFragment;
    }

    /**
     * Defines what should be done when user clicks to refresh after getting a network
     * error when trying to get the Stage's data.
     */
    private android.view.View.OnClickListener refreshSpotlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used by the stage gallery's network-lost layout. It shows the spinner and hides the
            // error before fetching, and forces the fetch even if data is cached.
            qSpotlightGridViewFragmentProgressBar.setVisibility(View.VISIBLE);
            qSpotlightGridViewFragmentNetworkLostLayout.setVisibility(View.GONE);
            //  we are clicking refresh so pass forceUpdate=true
            boolean forceUpdate = true;
            getSpotlightDataFromApi(forceUpdate);
        }
    };

    /**
     * Inflates the stage layout without attaching it, because it is added later as a grid header
     * in onStageAdapterCreated. It fills gallery fields declared outside this class.
     */
    private void buildStageLayout(LayoutInflater inflater, ViewGroup container) {
        qStageLayoutContainer = (ViewGroup) inflater.inflate(R.layout.stagelayout, container, false);
        mStageGalleryIndicatorLayout = (LinearLayout) qStageLayoutContainer.findViewById(R.id.stageGalleryIndicatorLayout);
        stageListGallery = (FenberenGallery) qStageLayoutContainer.findViewById(R.id.stageListGallery);
        stageLoadingProgressBar = (ProgressBar) qStageLayoutContainer.findViewById(R.id.stageLoadingProgressBar);
        mGalleryNetworkLostLayout = (LinearLayout) qStageLayoutContainer.findViewById(R.id.galleryNetworkLostLayout);
        mGalleryNetworkLostLayout.setOnClickListener(refreshSpotlightClickListener);

    }

    private void checkUpdateSpotlightDataAndUI() {

        // With no data yet it fetches without forcing. With data present it only switches to the
        // success layouts, so returning to the fragment does not refetch.
        if (mSpotlightData == null || mSpotlightData.getSpotlightData() == null) {
            boolean forceUpdate = false; // We don't have spotlight data, so we will never be forcing an update here
            getSpotlightDataFromApi(forceUpdate);
        } else {
            logMessage("checkUpdateSpotlightDataAndUI :: SpotlightData is already present.", Log.WARN);
            setNetworkQuerySuccessLayouts();
        }
    }
    /**
     * Creates an OnGlobalLayoutListener for the qSpotlightHeaderGridView so that we can
     * properly set the threshold at which videos will no longer playback.
     */
    private void createSpotlightHeaderGridViewGlobalLayoutListener() {
        // Removes itself on the first global layout and then computes the threshold once. Later
        // changes are handled by onConfigurationChanged, onResume and onHiddenChanged.
        qSpotlightHeaderGridViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                clearSpotlightHeaderGridViewGlobalLayoutListener(qSpotlightHeaderGridView);
                setStopVideoPlaybackThreshold();

            }
        };
    }


    private int getGridViewColumnWidth () {
        // Splits the full image width evenly across columns; for example, 1080 across 2 columns
        // gives 540 per cell.
        int lScreenWidth = fullScreenImageWidth;
        int lColumnWidth = lScreenWidth / qDynamicNumColumns;

        return lColumnWidth;
    }


    /**
     * When we are finished laying out the SpotlightHeaderGridView (and every subsequent time),
     * set the VIDEO_PLAYBACK_STOP_THRESHOLD so that we don't playback off-screen videos.
     * This value will need to be updated whenever we orientation change, as the VideoView's dimensions change.
     */
    private void setStopVideoPlaybackThreshold() {

        // Builds a two-value array for SpotlightVideosAdapter: index 0 becomes the grid's top y on
        // screen, index 1 the bottom of the visible window frame. For example, a grid at y=200 in
        // a frame ending at 1800 gives {200, 1800}.
        Rect spotlightGridViewVisiblePortion = new Rect();
        int[] lHeaderGridViewLocationOnScreen = new int[2];
        //  By using this we can get accurate start & end offsets that should remain constant for any position we are scrolled to.
        qSpotlightHeaderGridView.getWindowVisibleDisplayFrame(spotlightGridViewVisiblePortion);
        qSpotlightHeaderGridView.getLocationOnScreen(lHeaderGridViewLocationOnScreen);
        // Set the 0 index to the start y value
        lHeaderGridViewLocationOnScreen[0] = lHeaderGridViewLocationOnScreen[1];
        // Set the 1 index to the end y value
        lHeaderGridViewLocationOnScreen[1] = spotlightGridViewVisiblePortion.bottom;
        // Set the playback threshold
        SpotlightVideosAdapter.setStopVideoPlaybackThreshold(lHeaderGridViewLocationOnScreen);
    }

    /**
     * Only tablets change the column count, to 2; other devices keep the default of 1. The
     * orientation argument is not read.
     */
    private void updateDynamicGridViewNumColumns(int orientation) {

        if (FenberenApplication.isTablet(getApplicationContext())) {
            qDynamicNumColumns = 2;
            qSpotlightHeaderGridView.setNumColumns(qDynamicNumColumns);
        }
    }

    @TargetApi(16)
    protected void clearSpotlightHeaderGridViewGlobalLayoutListener(HeaderGridView qSpotlightHeaderGridView) {
        // The listener is removed with the API 16 method where available and the older spelling
        // otherwise. The field is nulled so a later call passes null rather than a stale listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            qSpotlightHeaderGridView.getViewTreeObserver().removeOnGlobalLayoutListener(qSpotlightHeaderGridViewGlobalLayoutListener);
        } else {
            qSpotlightHeaderGridView.getViewTreeObserver().removeGlobalOnLayoutListener(qSpotlightHeaderGridViewGlobalLayoutListener);
        }
        //Release the listener
        qSpotlightHeaderGridViewGlobalLayoutListener = null;
    }

    /**
     * This view tracks/handles the on-click locations.
     */
    protected AdapterView.OnItemClickListener qSuperSpotlightRowTierItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            // Header cells come from an ArrayAdapter of Strings, so clicks on them fail this check
            // and are ignored.
            if (a.getItemAtPosition(position) instanceof HashMap) {

                HashMap clickedConcert = (HashMap) a.getItemAtPosition(position);

                // The tier tag comes from the clicked cell's view holder; the concert id comes
                // from the item map. Both feed the analytics label and the concert screen's "id"
                // argument.
                String lRowTierTag = (((SpotlightVideosAdapter.ViewHolder) v.getTag()).rowTeirTag);

                //Add GAnalytics
                String lGAlabelVideoLabel = "from " + qSpotlightSystemLabel + " Spotlight " + lRowTierTag + " tier";
                String lConcertID = clickedConcert.get("concert_id").toString();
                trackActivityEvent("Concert clickthrough", lGAlabelVideoLabel, lConcertID, 1);

                Bundle lFragmentCreationBundle = new Bundle();
                lFragmentCreationBundle.putString("id", clickedConcert.get("concert_id").toString());

                ((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0, lFragmentCreationBundle);
            }
        }
    };
    protected SpotlightVideosAdapter.AutoPlayActionListener qAutoPlayActionListener = new SpotlightVideosAdapter.AutoPlayActionListener() {

        @Override
        public void onAutoPlay(ArrayMap<String, Object> mediaObject) {

            Bundle videoContentBundle = new Bundle();
            Bundle videoBundle = new Bundle();

            // The track number is shifted down by one before being passed as a string; for
            // example, "3" is sent as "2". Parsing throws if the value is not an integer.
            videoBundle.putString("id", mediaObject.get("concert_id").toString());

            Integer track = Integer.parseInt(mediaObject.get("track_number").toString()) - 1;
            videoBundle.putString("track", track.toString());
            videoBundle.putBoolean("autoplay", true);

            videoContentBundle.putBundle("fenberenDataBundle", videoBundle);

            ((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 100, videoBundle);

        }
    };


    /**
     * Builds a header row and a video row in the grid for each tier.
     *
     * @param concertTiers Hashmap of tiers and concerts.
     */
    @Override
    protected void initializeConcertTiersViews(LinkedHashMap<String, HashMap<String, Object>> concertTiers) {

        // Builds a fresh MergeAdapter each call. For each tier it adds a header adapter and then a
        // video adapter, so sections alternate label row, video row.
        qSpotlightGridViewFragmentProgressBar.setVisibility(View.GONE);
        Object[] lSpotlightResults;
        qMergeAdapter = new MergeAdapter();
        int i = 0;

        for (Map.Entry<String, HashMap<String, Object>> tierEntry : concertTiers.entrySet()) {
            // Counts tiers as they are added. Once qMaxRows tiers are in, the else branch logs how
            // many remain and stops. For example, 14 tiers with a limit of 11 log 3 cut-off rows.
            if (i < qMaxRows) {
                i++;
                String tierKey = (tierEntry.getKey());
                logMessage(TAG + "Adding header for GridView row :: " + tierKey, Log.DEBUG);
                // The header array holds one cell per column: the tier name first and empty
                // strings after it. With 2 columns "Rock" becomes ["Rock", ""], filling exactly
                // one grid row so the video cells start on a new row.
                String[] lHeadertierKey = new String[qDynamicNumColumns];
                for (int j = 0; j < qDynamicNumColumns; j++) {
                    if (j == 0) {
                        lHeadertierKey[j] = tierKey;
                    } else {
                        lHeadertierKey[j] = "";
                    }
                }


                ArrayAdapter adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                        R.layout.spotlight_header,
                        new ArrayList<String>(Arrays.asList(lHeadertierKey)));

                qMergeAdapter.addAdapter(adapter);


                lSpotlightResults = (Object[]) tierEntry.getValue().get("results");

                // Results are capped at 12. A list of 13 keeps its first 12.
                if (lSpotlightResults.length > 12) {
                    List<Object> spotlightList = Arrays.asList(lSpotlightResults);
                    List<Object> newSpotlightList = spotlightList.subList(0, 12);

                    Object[] newAdapterArray = newSpotlightList.toArray();
                    lSpotlightResults = newAdapterArray;
                }

                // A single result is kept. An even count is kept. An odd count above 1 loses its
                // last item, so 7 becomes 6 and rows stay full in two columns. The trimmed array
                // is written back into the tier map, so the map itself is changed.
                if (lSpotlightResults.length == 1 || lSpotlightResults.length % 2 == 0) {
                    tierEntry.getValue().put("results", lSpotlightResults);
                } else {

                    Object[] newAdapterSpotlightArray = Arrays.copyOf(lSpotlightResults, lSpotlightResults.length - 1);
                    tierEntry.getValue().put("results", newAdapterSpotlightArray);

                }

                // Each video adapter gets the tier type, the trimmed results, the current column
                // width and the tier key. The key is what click analytics later read back from the
                // cell.
                SpotlightVideosAdapter lSpotlightVideosAdapter = new SpotlightVideosAdapter(
                        getActivity().getApplicationContext(),
                        tierEntry.getValue().get("type").toString(),
                        (Object[]) tierEntry.getValue().get("results"),
                        R.layout.video_view_light,
                        getGridViewColumnWidth(),
                        R.drawable.fourbythree_placeholder_white);
                lSpotlightVideosAdapter.setImageURLKey("image4x3");
                lSpotlightVideosAdapter.setRowTierTag(tierKey);
                lSpotlightVideosAdapter.setAutoChromecastPlayActionListener(qAutoPlayActionListener);
                qMergeAdapter.addAdapter(lSpotlightVideosAdapter);

                qSpotlightHeaderGridView.setOnItemClickListener(qSuperSpotlightRowTierItemClickListener);
                logMessage(TAG + "Finished Initializing concertRow for the tier " + tierKey, Log.DEBUG);
            } else {
                logMessage("initializeConcertTiersViews :: Cutting off " + Integer.toString(concertTiers.entrySet().size()-i) + " rows from the " + qSpotlightSystemLabel + " Spotlight. You use too much memory!", Log.WARN);
                break;
            }
        }
        // The grid gets the merged adapter only after every tier is added, so it lays out once
        // with all rows.
        qSpotlightHeaderGridView.setAdapter(qMergeAdapter);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gallery sizing runs before the data check, so the stage is sized before any data is
        // shown.
        setStageGallerySize();
        checkUpdateSpotlightDataAndUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the tiers are built there is nothing to resize.
        if (qMergeAdapter == null) {
            return;
        }


        // Cached bitmaps are cleared because cells are about to be redrawn at a new column width.
        Fresco.getImagePipeline().clearMemoryCaches();
        // Walks every item position and resizes the video adapter that owns it. A video adapter
        // owning several positions is set several times with the same width.
        for (int section = 0; section < qMergeAdapter.getCount(); section++) {
            logMessage("onConfigurationChanged :: MergeAdapter Section is " + qMergeAdapter.getAdapter(section), Log.INFO);

            if (qMergeAdapter.getAdapter(section) instanceof SpotlightVideosAdapter) {

                SpotlightVideosAdapter qSpotlightVideosAdapter = (SpotlightVideosAdapter) qMergeAdapter.getAdapter(section);
                // This sets the image dims to the size of the current GridView column
                qSpotlightVideosAdapter.setImageDimensions(getGridViewColumnWidth());
            }
        }

        // The playing video view is resized to the column width, with height width × 1.7777778; a
        // 540 width gives (int) 960.
        SpotlightVideosAdapter.checkResizePlayingVideoView(getGridViewColumnWidth(),
                (int) (getGridViewColumnWidth() * 1.7777778F), 1.7777778F);
        stageAdapter.notifyDataSetChanged();
        qMergeAdapter.notifyDataSetChanged();
        setStopVideoPlaybackThreshold();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        buildStageLayout(inflater, container);

        ViewGroup spotLightFragmentLayout = (ViewGroup) inflater.inflate(R.layout.spotlight_headergridview_fragment, container, false);

        qSpotlightHeaderGridView = (HeaderGridView) spotLightFragmentLayout.findViewById(R.id.spotlightHeaderGridView);
        qSpotlightGridViewFragmentProgressBar = (ProgressBar) spotLightFragmentLayout.findViewById(R.id.spotlightGridViewFragmentProgressBar);
        qSpotlightGridViewFragmentNetworkLostLayout = (LinearLayout) spotLightFragmentLayout.findViewById(R.id.spotlightGridViewFragmentNetworkLostLayout);
        qSpotlightGridViewFragmentNetworkLostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qSpotlightGridViewFragmentProgressBar.setVisibility(View.VISIBLE);
                qSpotlightGridViewFragmentNetworkLostLayout.setVisibility(View.GONE);
                checkUpdateSpotlightDataAndUI();
            }
        });
        updateDynamicGridViewNumColumns(mLastRecordedUIOrientation);
        createSpotlightHeaderGridViewGlobalLayoutListener();
        qSpotlightHeaderGridView.getViewTreeObserver()
                .addOnGlobalLayoutListener(qSpotlightHeaderGridViewGlobalLayoutListener);
        // The grid layout is passed to the superclass as the container, and its result is what
        // this method returns.
        return super.onCreateView(inflater, spotLightFragmentLayout, savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // Listeners are dropped and each SpotlightVideosAdapter is obliterated before the grid's
        // adapter is cleared, so every video section is released while still reachable.
        super.onDestroyView();

        refreshSpotlightClickListener = null;
        clearSpotlightHeaderGridViewGlobalLayoutListener(qSpotlightHeaderGridView);
        qSuperSpotlightRowTierItemClickListener = null;
        qAutoPlayActionListener = null;


        if (qMergeAdapter != null) {
            for (int section = 0; section < qMergeAdapter.getCount(); section++) {
                ListAdapter lListAdapter = qMergeAdapter.getAdapter(section);
                if (lListAdapter instanceof SpotlightVideosAdapter) {
                    SpotlightVideosAdapter concertRowAdapter = (SpotlightVideosAdapter) lListAdapter;
                    concertRowAdapter.obliterate();
                }

            }

        }

        qMergeAdapter = null;
        // The stage header is detached before the references are nulled, so the next onCreateView
        // starts with no header and onStageAdapterCreated adds it again.
        qSpotlightHeaderGridView.removeHeaderView(qStageLayoutContainer);

        qSpotlightHeaderGridView.setAdapter(null);
        qSpotlightHeaderGridView.setOnItemClickListener(null);
        qSpotlightHeaderGridView = null;
        qStageLayoutContainer = null;
        qSpotlightGridViewFragmentNetworkLostLayout.setOnClickListener(null);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // If our fragment becomes unhidden then recalculate the threshold
        if (!hidden) {
            setStopVideoPlaybackThreshold();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Recomputed on each resume because the grid may have moved or the window frame changed
        // while paused.
        setStopVideoPlaybackThreshold();
    }

    @Override
    protected void onStageAdapterCreated(StageAdapter pStageAdapter) {
        super.onStageAdapterCreated(pStageAdapter);
        // The stage container is only added when the grid has no header yet, so calling this again
        // does not add a second copy.
        if (qSpotlightHeaderGridView.getHeaderViewCount() == 0) {
            qSpotlightHeaderGridView.addHeaderView(qStageLayoutContainer);
        } else {
            logMessage("onStageAdapterCreated :: Not adding StageLayoutContainer to GridView Header because it already exists.", Log.DEBUG);
            logMessage("onStageAdapterCreated :: Waiting for the concert and tracks views to be properly resized....", Log.DEBUG);
        }

    }

    @Override
    public void setActionBarLayout() {
        //This fragment does not use an ActionBar layout
    }

    @Override
    protected void setCurrentFenberenFragmentEnum(NavDrawerActivity.FenberenFragmentEnum qfe) {
        //Nothing to do here
    }


    @Override
    protected void setNetworkLostLayout(int visibility) {
        // Any outcome that reports the network state also ends loading, so the spinner is hidden
        // whatever the visibility passed in.
        qSpotlightGridViewFragmentProgressBar.setVisibility(View.GONE);
        qSpotlightGridViewFragmentNetworkLostLayout.setVisibility(visibility);
    }
}
