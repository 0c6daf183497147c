/*
 * Shows one concert's screen. It reads the concert id, and optionally autoplay and a track, from
 * the arguments or a deep link, then starts a LoadConcert request. When the request finishes, a
 * LoadedConcertRunnable is posted 300 ms later; it updates the backing data, builds the track
 * list, info panel and related-concerts grid, and chooses between autoplay, the resume layout and
 * the default layout. The three child fragments sit in a ViewPager whose tab headers and indicator
 * rows the show*Indicator methods recolor to follow currentlySelectedItem, while on tablets the
 * info fragment lives outside the pager and its tab is removed. Playback goes through playVideo,
 * which may ask the server through RecentlyWatched whether to offer a resume dialog before running
 * SetVideoURL, and the child tags saved in onPause let initFragments find the children again after
 * re-creation.
 */
package com.fenberen.handheld.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.syrelia.json.Concert;
import com.syrelia.json.Utils;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.billing.BillingHelper;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.core.video.VideoAssetReloadListener;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.recentlywatched.RecentlyWatched;
import com.fenberen.recentlywatched.RecentlyWatchedDialogFragment;
import com.fenberen.utils.LoadConcert;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Extends the cast-aware video fragment and also receives video asset reload callbacks. onCreate
 * passes it to setOnUpdateCurrentTrackAdapterListener and onDestroy clears that listener, so both
 * registrations last exactly as long as the fragment instance.
 */
public class ConcertViewFragment extends VideoPlayingFragmentCast implements VideoAssetReloadListener, VideoPlayingFragmentCast.OnUpdateLocalFenberenDataFromCastFenberenData {

    private static final String TAG = "ConcertViewFragment";

    /**
     * Tracks child fragment. initializeFragmentTracks fills in its adapter, click listener and
     * summary text, clearFragmentTracksData drops its views, and onDetach nulls the reference so
     * initFragments can create a fresh one.
     */
    protected ConcertViewFragmentTracks fragmentTracks;

    // # of the currently selected item
    // (0) = info (1) = tracks (2) = related concerts
    private int currentlySelectedItem = 0;
    /**
     * These constants name the logical tab, not the pager index. When the info tab is hidden the
     * pager holds only two pages, so onPageSelected and showCurrentViewPagerItem translate between
     * the logical tab and the real page number.
     */
    private final static int CURRENT_ITEM_INFO = 0;
    private final static int CURRENT_ITEM_TRACKS = 1;
    private final static int CURRENT_ITEM_RELATEDCONCERTS = 2;
    /**
     * Assigned in onCreateView and nulled in destroyVideoFragmentViews. removeOrAddTab and
     * showCurrentViewPagerItem dereference it without a check, so tab setup and tab clicks only
     * work while the view exists.
     */
    private ViewPager _mViewPager;
    /**
     * Each setUpViewPager call replaces this adapter with a new one. onPause reads its exported
     * fragment tags to refill childFragmentsTags for a later re-creation.
     */
    private ConcertViewFragmentViewPagerAdapter _adapter;

    /**
     * Titles of the second and third tabs. runInitialViewSetup grays them until one of the
     * indicator methods recolors them for the selected tab.
     */
    TextView page2Title, page3Title;

    /**
     * Cached first-tab background and its two indicator cells. removeOrAddTab fills these before
     * it removes the views from their rows, so the same views can be added back later;
     * removeTabBackgroundClickListeners clears them.
     */
    LinearLayout
            firstTabLinearLayout,
            indicatorTableRow1,
            indicatorTableRow2,
            rule3,
            rule4;

    ListView songlist;

    /**
     * Created in onCreate and shared by every LoadConcert request that reloads this concert.
     * onActivityCreated passes it to the first load, so onCreate must have run first or the result
     * would have no listener.
     */
    private LoadConcert.LoadConcertListener mLoadConcertListener;
    /**
     * Created in onActivityCreated, and cancelled and nulled in onDestroyView. Its skip flag tells
     * playVideo whether to ask the server about a saved playback position before starting the
     * stream.
     */
    private RecentlyWatched mRecentlyWatched;
    /**
     * Built on first use by showResumeVideoDialogFragment and reused afterwards; each reuse
     * installs fresh listeners bound to that call's SetVideoURL.
     */
    private RecentlyWatchedDialogFragment mRecentlyWatchedDialogFragment;

    /**
     * owned comes from the concert's 'owned' entry in setNetworkQuerySuccessLayout and decides
     * track access, the kind of play tracked and whether the subscribe button shows. purchased is
     * read only next to it, in setFragmentInfoButtonTextsAndListeners.
     */
    private Boolean
            owned = false,
            purchased = false;

    /**
     * Taken from the hosting AuthActivity in onCreate. When it is null, the invite menu item, the
     * timeline flag reset and the timeline post flow are all skipped.
     */
    private FacebookHelper qFacebookHelper;

    /**
     * isinitialized turns true only at the end of setNetworkQuerySuccessLayout.
     * stayPlayingForAddToSelistActivity is set while the add-to-setlist dialog is shown so that
     * onPause leaves the video running.
     */
    private boolean
            isinitialized = false, // Used to determine when we show indicator views and prevent NullPointerExceptions
            stayPlayingForAddToSelistActivity = false;



    /**
     * Billing is set up here only when the package name lacks the marker text checked below;
     * builds whose package name has it set billing up in onStart instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logging.logInfoIfEnabled(TAG, "Concert Create", Log.DEBUG);

        // When amIDead reports true the host is finished and nothing else is created, so the load
        // below never starts in that state.
        if (FenberenApplication.amIDead()) {
            finish();
            return;
        }

        if (!getPackageName().contains("amazon")) {
            // Start Billing handler
            // Only for non-Amazon builds
            setBillingHandler(TAG);
        }

        // Passing the current configuration builds the orientation-specific layout, ViewPager and
        // tabs now. The child fragments created in onCreateView must already exist, because
        // setUpViewPager adds these exact instances.
        onConfigurationChanged(getResources().getConfiguration());

        // RecentlyWatched must exist before the first load finishes, because the runnable and
        // playVideo both use its skip flag. The load takes autoPlayAtLaunch, which getBundleData
        // may have set from the deep link.
        mRecentlyWatched = new RecentlyWatched();
        LoadConcert loadConcertRequest = new LoadConcert(this, mVideoSessionId, false, autoPlayAtLaunch, mLoadConcertListener);
        loadConcertRequest.execute();
    }

    /**
     * Inflates the concert layout, creates or recovers the three child fragments, grays the page
     * titles, and returns whatever view the superclass builds around the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.concertview, container, false);

        _mViewPager = (ViewPager) rootView.findViewById(R.id.concertViewViewPager);

        // This must run before onActivityCreated lays out the pager, because setUpViewPager adds
        // the fragment instances created or found here.
        initFragments(savedInstanceState);

        page2Title = (TextView) rootView.findViewById(R.id.textViewPage2Title);
        page3Title = (TextView) rootView.findViewById(R.id.textViewPage3Title);

        runInitialViewSetup();

        return super.onCreateView(inflater, rootView, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The concert id is read from the arguments before the page view is tracked, because
        // trackActivityView sends nothing while the id is still empty.
        super.onCreate(savedInstanceState);

        if (FenberenApplication.amIDead()) {
            finish();
            return;
        }

        // The cast to AuthActivity means this fragment can only be attached to an activity of that
        // type; any other host fails here.
        qFacebookHelper = ((AuthActivity) getActivity()).qFacebookHelper;

        getBundleData(getArguments(), false); // retrieve params

        trackActivityView("/fenberenConcertView/");

        // Each finished load records the current subscription state in uiSubscribed and hands the
        // result to the shared handler 300 ms later. autoPlayAtLaunch is then cleared, so the deep
        // link's autoplay request is not reused by loads that do not pass their own flag.
        mLoadConcertListener = new LoadConcert.LoadConcertListener() {
            @Override
            public void onLoadConcertRequestFinished(boolean success, boolean autoPlay, boolean codecReload, String concertCodec, HashMap<Object, Object> concertHash, Object[] tracks) {
                uiSubscribed = FenberenActivity.isUserSubscribed();

                // process the loaded data after a short delay
                handler.postDelayed(new LoadedConcertRunnable(success, autoPlay, codecReload, concertCodec, concertHash, tracks),
                                     300L);

                autoPlayAtLaunch = false; // reset
            }
        };
        setOnUpdateCurrentTrackAdapterListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The share item uses id 13 and always shows in the action bar. Sharing is allowed only
        // after the concert has been initialized, and the pause check runs only when the share
        // intent was actually launched.
        menu.add(0, 13, 0, getString(R.string.menuText_Share))
                .setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (isinitialized && Concert.shareConcertWithIntent(getActivity().getApplicationContext(), getCurrentConcertId(), getString(R.string.app_name), getString(R.string.ConcertView_ShareViaTitle))) {
                            checkPauseVideoForShareIntent();                                            //we are launching share intent, check if we need to pause playback
                        }
                        return true;
                    }
                });
        // The item is looked up again by its id so its action bar mode can be set through
        // setShowAsAction.
        MenuItem shareMenuItem = menu.findItem(13);
        setShowAsAction(shareMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // The invite item, with id 14, is added only when a Facebook helper is present and stays
        // in the overflow menu.
        if (qFacebookHelper != null) {
            menu.add(0, 14, 0, getString(R.string.General_InviteWith, getString(R.string.General_FacebookTitle)))
                    .setIcon(R.drawable.invite)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            qFacebookHelper.sendFenberenInviteToFbFriends(getActivity());
                            return true;
                        }
                    });
            MenuItem fbInvite = menu.findItem(14);
            MenuItemCompat.setShowAsAction(fbInvite, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        searchShowAction = MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Starts the Flurry session that onStop ends and logs a page view. For builds whose package
     * name contains the checked marker, the billing handler is created here instead of in
     * onActivityCreated.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
        //send page view event
        FlurryAgent.onPageView();
        if (getPackageName().contains("amazon")) {
            // Start Billing handler
            // Only for Amazon builds
            super.setBillingHandler(TAG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * Pauses playback unless the add-to-setlist dialog asked to keep it running, lets the device
     * rotate again, and saves the child fragment tags for re-creation.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pause video

        if (videoView != null && videoView.isPlaying() && !stayPlayingForAddToSelistActivity) {
            pauseVideo(false);
        }

        // Allow device to rotate if the Fragment is alive
        if (FenberenActivity.isFragmentAlive(this)) {
            // Undoes the portrait lock that getBundleData may have applied for the details view.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Save the tags of any child fragments we might have so
        // we can find them later.
        if (_adapter != null) {
            ArrayList<String> tags = new ArrayList<String>(Arrays.asList(_adapter.exportFragTags()));
            // On phones the pager hosts all three children and yields three tags. On tablets it
            // hosts only tracks and related, so the info fragment's tag is inserted at index 0,
            // keeping the order info, tracks, related that initFragments reads by index.
            if (tags.size() < 3) {
                // The info fragment is not hosted by the ViewPager, so add its tag first.
                tags.add(0, fragmentInfo.getTag());
            }
            childFragmentsTags = tags.toArray(new String[tags.size()]); //converting an ArrayList String[]
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        //reset this because it got triggered from add-to-setlist dialog fragment
        stayPlayingForAddToSelistActivity = false;
    }

    /**
     * Dropping the child references means that, without saved state, initFragments creates new
     * child fragments on the next attach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fragmentInfo = null;
        fragmentRelated = null;
        fragmentTracks = null;
    }

    @Override
    public void onDestroyView() {
        // Clears the child fragments' view references. Any exception, such as a
        // NullPointerException from a child whose views were never set, is logged here and
        // swallowed, and every step after the failing one is skipped.
        super.onDestroyView();
        Logging.logInfoIfEnabled(TAG, "onDestroyView :: onDestroyView() called", Log.DEBUG);

        try {
            if (qFacebookHelper != null) {
                qFacebookHelper.resetPostToTimelineFlags();
            }
            // The resume-check callback in checkResumeVideoPlaybackFromServer tests
            // mVideoPlaying's RecentlyWatched for null because the object is released here.
            mRecentlyWatched.cancel(true);
            mRecentlyWatched = null;
            clearFragmentInfoData();
            clearFragmentRelatedData();
            clearFragmentTracksData();
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "onDestroyView :: " + e.toString(), Log.ERROR);
        } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, "onDestroyView :: " + e.toString(), Log.ERROR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener registered in onCreate.
        setOnUpdateCurrentTrackAdapterListener(null);
    }

    /**
     * After a login that interrupted the subscription flow, subscribing restarts with no source
     * view and this fragment as the origin.
     */
    @Override
    public boolean fragmentConversionGoBackToSubscriptionAfterLogin() {
        doSubscribe(null, this, TAG);
        return true;
    }

    @Override
    public boolean fragmentConversionReinitializeBilling() {
        // Re-creates the billing handler, except for builds whose package name contains the
        // marker; those create it in onStart.
        if (!getPackageName().contains("amazon")) {
            setBillingHandler(TAG);
        }
        return true;
    }

    /**
     * Reads the concert data from a new Intent and reloads the concert.
     **/
    @Override
    public void fragmentConversionOnNewIntent(Intent i) {
        // Passing true makes getBundleData start a fresh load, but only when the extras carry a
        // fenberenDataBundle; otherwise the current concert stays loaded.
        getBundleData(i.getExtras(), true);
    }

    @Override
    public void fragmentConversionUpdateUI(boolean subscribed) {

        super.fragmentConversionUpdateUI(subscribed);

        Logging.logInfoIfEnabled(TAG, "updateUI called :: isSubscribed = " + Boolean.toString(subscribed), Log.DEBUG);
        // When the user becomes subscribed, the concert is reloaded so the listener receives the
        // stream URLs for the new access level. When the user is not subscribed, only the
        // superclass UI is refreshed.
        if (subscribed) {
            // re-call the service to get new URL's
            LoadConcert loadConcertRequest = new LoadConcert(this, mVideoSessionId, mLoadConcertListener);
            loadConcertRequest.execute();
        }
    }

    /**
     * Shows the about-this-concert layout in a dialog. The view found by the layout_root id in
     * this fragment is used as the inflation parent.
     */
    public void about(View v) {

        FenberenFragmentConverter.Dialog dialog = new FenberenFragmentConverter.Dialog(this);
        dialog.setContentView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.concertviewabout,
                        (ViewGroup) findViewById(R.id.layout_root))
        );
        dialog.setTitle(getString(R.string.ConcertView_AboutThisConcert));
        dialog.show();
    }

    @Override
    public void cancelVideoPlayback(boolean updateUI) {
        super.cancelVideoPlayback(updateUI);

        // The info panel's subscribe button is refreshed only after setNetworkQuerySuccessLayout
        // has marked the fragment initialized; before that the panel holds no concert data.
        if (isinitialized) {
            setFragmentInfoButtonTextsAndListeners();
        }
    }

    @Override
    public void destroyVideoFragmentViews() {
        super.destroyVideoFragmentViews();

        // Clears the tab click listeners, detaches the pager's adapter and page listener, then
        // drops the pager and adapter. Any exception is logged and rethrown. After this runs,
        // showCurrentViewPagerItem and removeOrAddTab must not be called.
        try {
            removeTabBackgroundClickListeners();

            _mViewPager.setAdapter(null);
            _mViewPager.setOnPageChangeListener(null);
            _mViewPager = null;

            _adapter.viewPagerFragments = null;
            _adapter = null;
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "destroyFragmentViews :: A NullPointerException has occurred.", Log.DEBUG);
            throw e;
        } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, "destroyFragmentViews :: A general Exception has occurred.", Log.DEBUG);
            throw e;
        }
    }

    @Override
    public void doFragmentAutoPlay() {
        //check if track is promo or Owned
        int promoTrackId = 0;
        // Decides what automatic playback does with the track at currentlySelectedTrack. For a
        // concert the user does not own, a missing or non-numeric promo value counts as id 0, and
        // that track is skipped through autoPlayNextVideo.
        HashMap<String, String> indexedTrackHash = (HashMap) tracks[currentlySelectedTrack];

        if (!owned) {
            try {
                promoTrackId = Integer.parseInt((String) indexedTrackHash.get("promo"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (promoTrackId != 0 || owned) {
            // Durations are compared in whole seconds. For example, a song_time of 30000 ms
            // against a promoTrackDuration of 30400 ms gives 30 == 30, so playback moves on to the
            // next video. Any other length selects the row and plays the stream with the resume
            // check skipped.
            int convertedDuration = convertTrackTimeToMilliseconds((String) indexedTrackHash.get("song_time"));
            if (convertedDuration / 1000 == promoTrackDuration / 1000) {
                autoPlayNextVideo();
            } else {
                updateTrackAdapterSelectedRow(currentlySelectedTrack);  // update the track list
                mRecentlyWatched.setSkip(true); // skip checking video playback resumption
                playVideo(indexedTrackHash.get("song_URL").toString(), null, 0, false); // auto play the next video
            }
        } else {
            autoPlayNextVideo();
        }
    }

    public String getCurrentConcertId() {
        // The concert id is kept in mVideoSessionId, which getBundleData sets from the bundle's id
        // or from the deep link's 'filter' entry.
        return mVideoSessionId;
    }

    /**
     * Shows the failed network layout.
     *
     * Tapping the overlay shows the 'Reconnecting' spinner and reloads the concert.
     */
    @Override
    public void prepareFailedNetworkLayout() {
        super.prepareFailedNetworkLayout();
        // Tapping the network-lost overlay shows the reconnecting spinner and text, then reloads
        // the same concert with the shared listener.
        networkLostOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinningProgressOverlay.setVisibility(View.VISIBLE); // Show the spinner icon
                spinningProgressOverlay.bringToFront();
                spinningProgressText.setVisibility(View.VISIBLE);
                String loadingText = getString(R.string.General_Reconnecting);
                spinningProgressText.setText(loadingText);
                // Autoplay after reconnecting only happens when playback had already advanced. For
                // example, a position of 0 after a failed first load keeps autoplay off, while any
                // positive position resumes playing.
                boolean autoplay = currentVideoPosition > 0;
                new LoadConcert(ConcertViewFragment.this, mVideoSessionId, false, autoplay, mLoadConcertListener).execute();
            }
        });

        // The related panel shows the no-concerts text with default padding of 15 dp on the left
        // and 5 dp on top, and the flag marks that padding as set before the panel refreshes.
        fragmentRelated.recommendationMsgPaddingLeft = getDPfromInt(15, getResources()); //DEFAULT PADDING
        fragmentRelated.recommendationMsgPaddingTop = getDPfromInt(5, getResources());  //DEFAULT PADDING
        fragmentRelated.qRecommendationMsgPaddingSet = true;
        fragmentRelated.recommendationMessageText = getString(R.string.noConcerts);
        fragmentRelated.refresh(getResources().getConfiguration());
    }

    @Override
    public void onVideoAssetReloadComplete(HashMap reloadedConcertHash, boolean assetChanged) {
        // The passed hash is not used. Instead, the fragment's current concertHash and tracks go
        // back through LoadedConcertRunnable as a successful load, with assetChanged used as the
        // autoplay flag and the application's preferred codec as the codec.
        handler.post(new LoadedConcertRunnable(true,
                assetChanged,
                false,
                FenberenApplication.Fenberen.preferredVideoCodec,
                concertHash,
                tracks));
    }

    @Override
    public boolean onAssetReloadRequested(String newConcertId) {
        // Loads a different concert id in the background with autoplay set and a dedicated
        // listener. On success the backing data is replaced and qAssetReloadListener receives the
        // new details; on failure it receives whatever details came back. The listener is told
        // about the request right after the load starts, and the method returns true.
        LoadConcert loadConcertInBackgroundRequest = new LoadConcert(this,
                                                                     newConcertId,
                                                                     false,
                                                                     true,
                                                                     new LoadConcert.LoadConcertListener() {
                                                                         @Override
                                                                         public void onLoadConcertRequestFinished(boolean success,
                                                                                                                  boolean autoplay,
                                                                                                                  boolean isCodecReload,
                                                                                                                  String codecRequested,
                                                                                                                  HashMap<Object, Object> concertDetails,
                                                                                                                  Object[] concertTrackList) {
                                                                             if (success) {
                                                                                 updateVideoPlayingFragmentBackingData(concertDetails,
                                                                                                                       concertTrackList,
                                                                                                                       codecRequested);
                                                                                 qAssetReloadListener.onAssetReloadComplete(concertDetails);

                                                                             } else {
                                                                                 qAssetReloadListener.onAssetReloadFailed(concertDetails);
                                                                             }
                                                                         }
                                                                     });
        loadConcertInBackgroundRequest.execute();
        qAssetReloadListener.onAssetReloadRequested(newConcertId);
        return true;
    }

    @Override
    public void onCodecChanged(HashMap<String, Boolean> stateHash) {
        super.onCodecChanged(stateHash);

        Logging.logInfoIfEnabled(TAG, "onCodecChanged :: Invoked...", Log.DEBUG);

        // Both flags default to false when their key is missing from stateHash.
        boolean codecChanged = stateHash.get("codecChanged") != null ? stateHash.get("codecChanged") : false;
        boolean autoplay = stateHash.get("autoPlayAfterReload") != null ? stateHash.get("autoPlayAfterReload") : false;

        // A reload happens when the codec changed or no preferred codec has been chosen yet. For
        // example, {codecChanged=false} with a preferred codec already set only logs the message
        // and does not reload.
        if (FenberenApplication.Fenberen.preferredVideoCodec == null || codecChanged) {
            LoadConcert loadConcertRequest = new LoadConcert(this, mVideoSessionId, codecChanged, autoplay, mLoadConcertListener);
            loadConcertRequest.execute();
        } else { // the codec hasn't changed
            Logging.logInfoIfEnabled(TAG, "onCodecChanged :: Not Changing codec...codec has not changed!", Log.DEBUG);
        }
    }

    @Override
    public void onCodecPickerDismissed() {
        Logging.logInfoIfEnabled(TAG, "onCodecPickerDismissed :: ...", Log.DEBUG);
    }

    @Override
    protected void initializeFragmentInfo(HashMap<Object, Object> concert) {
        // The button text and listener are set on fragmentInfo before the superclass fills in the
        // concert details and the panel refreshes.
        setFragmentInfoButtonTextsAndListeners();
        super.initializeFragmentInfo(concert);
    }

    @Override
    public void playVideo(String streamURL, View view, int startPosition, boolean userInitiated) {
        // After the superclass starts playback, shows a loading title: the selected track's
        // song_name, or the concert_name when no track is selected (index -1). It then records the
        // play for analytics and builds a SetVideoURL task.
        super.playVideo(streamURL, view, startPosition, userInitiated);

        // show the title and artist of what's loading
        HashMap<String, String> loadingTrackHash = new HashMap<String, String>();
        if (currentlySelectedTrack > -1) {
            loadingTrackHash.put("trackTitle", ((HashMap) tracks[currentlySelectedTrack]).get("song_name").toString());
        } else {
            loadingTrackHash.put("trackTitle", concertHash.get("concert_name").toString());
        }
        loadingTrackHash.put("artistName", concertHash.get("artist_name").toString());
        displayLoadingTrackText(loadingTrackHash);

        trackConcertVideoPlay(currentlySelectedTrack);

        // A null streamURL means the whole concert, so the concert's play_URL is used instead.
        String videoURL = streamURL == null ? concertHash.get("play_URL").toString() : streamURL;
        VideoPlayingFragment.SetVideoURL setVideoURL = new VideoPlayingFragment.SetVideoURL(videoURL);

        // The server is asked about a saved position only when the skip flag is clear and the
        // local data shows no resumable position. Autoplay paths set the skip flag first. In every
        // other case the URL task runs immediately.
        if (!mRecentlyWatched.skipResumePlaybackCheck() && !isVideoPlaybackResumeable(tracks, currentVideoPosition, currentVideoTotalTime)) {
            // ask the server whether this video can be resumed
            int totalTimeInSeconds;
            int trackNumber;
            if (currentlySelectedTrack != -1) { // if it's a track
                HashMap trackHash = (HashMap) tracks[currentlySelectedTrack];
                // For a track, its length in seconds is song_time converted to milliseconds and
                // divided by 1000, and track_number is parsed from its String. For the whole
                // concert, concert_duration (already in seconds) is used with track number -1.
                totalTimeInSeconds = FenberenActivity.convertTrackTimeToMilliseconds(((String) trackHash.get("song_time")).toString()) / 1000;
                trackNumber = Integer.parseInt(((String) trackHash.get("track_number")).toString());
            } else {
                totalTimeInSeconds = Integer.parseInt(concertHash.get("concert_duration").toString());
                trackNumber = -1;
            }
            checkResumeVideoPlaybackFromServer(setVideoURL, trackNumber, totalTimeInSeconds);
        } else {
            setVideoURL.execute();
        }

        // The skip flag is cleared after every call, so it covers exactly one play.
        mRecentlyWatched.setSkip(false);
    }

    @Override
    public void resetVideoPlayingFragment() {
        super.resetVideoPlayingFragment();

        // Reselects the current row and scrolls the track list back to the top. fragmentTracks
        // must not be null at this point, because only its songlist is checked.
        updateTrackAdapterSelectedRow(currentlySelectedTrack);
        if (fragmentTracks.songlist != null) {
            fragmentTracks.songlist.smoothScrollToPosition(0);
        }
    }

    public void runInitialViewSetup() {
        // Both later tabs start gray. The first tab's title gets its color only when an indicator
        // method runs.
        page2Title.setTextColor(getResources().getColor(R.color.gray));
        page3Title.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void setNetworkQuerySuccessLayout(Object[] set) {
        Logging.logInfoIfEnabled(TAG, "setNetworkQuerySuccessLayout :: Invoked...", Log.INFO);

        // Runs once concert data has arrived. The toolbar title is built as 'concert_name |
        // artist_name', and ownership is read before the tap-to-play text and total time that
        // depend on it.
        qFragmentToolbarTitleText = concertHash.get("concert_name") + " | " + concertHash.get("artist_name");
        setActionBarLayout();

        owned = (Boolean) concertHash.get("owned");
        tapToPlayTextView.setText(setTapToPlayText(concertHash));

        // When currentVideoTotalTime is 0, the displayed total falls back to concert_duration for
        // owned concerts and to '0' otherwise. A nonzero total is passed with a null fallback.
        totalTimeTextView.setText(
                timeAsString(
                        currentVideoTotalTime,
                        ((currentVideoTotalTime != 0) ? null : (owned ? concertHash.get("concert_duration").toString() : "0"))
                )
        );

        // The superclass lays out the success view first; then the track list, info panel, concert
        // image and related-concerts request are built from concertHash.
        super.setNetworkQuerySuccessLayout(set);

        initializeFragmentTracks();
        initializeFragmentInfo(concertHash);

        if (concertHash != null && concertHash.get("image4x3") != null) {
            downloadConcertActionImage(concertHash.get("image4x3").toString(), concertImage);
        }

        getRelatedConcerts();

        // Set last, so the share, fullscreen, portrait and cancel handlers that check this flag
        // only act on a screen that is fully built.
        isinitialized = true;
    }

    @Override
    public void onPostRequestVideoPlayback() {

    }

    @Override
    protected void setDefaultVideoLayout() {
        super.setDefaultVideoLayout();

        // The concert image is shown over the video area as the resting state.
        concertImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setFullScreenVideoUI(Configuration newConfig) {
        super.setFullScreenVideoUI(newConfig);
        // Fullscreen hides the artist and track title in the custom action bar;
        // setPortraitOrientationUI shows it again under the same condition.
        if (isinitialized && songlist != null) {
            getSupportActionBar().getCustomView().findViewById(R.id.actionBarArtistAndTrackTitle).setVisibility(View.GONE);
        }
    }

    @Override
    public void setPortraitOrientationUI(Configuration newConfig) {
        // Every child fragment is removed first so the same instances can be added to a new pager.
        // On tablets the info fragment goes into its own view and the pager gets two pages; on
        // phones the pager gets all three.
        removeAllFragments();

        super.setPortraitOrientationUI(newConfig);

        androidx.fragment.app.Fragment[] fragmentsToAdd;
        if (FenberenApplication.isTablet(getApplicationContext())) {
            addInfoFragmentToInfoView(fragmentInfo);

            fragmentsToAdd = new androidx.fragment.app.Fragment[] {
                    fragmentTracks,
                    fragmentRelated
            };
        } else {
            fragmentsToAdd = new androidx.fragment.app.Fragment[] {
                            fragmentInfo,
                            fragmentTracks,
                            fragmentRelated
                    };
        }

        setUpViewPager(fragmentsToAdd);
        // Matches the tab rows to the new page count, then shows the selected page and redraws its
        // indicator.
        setupTabs();

        // The spinner overlay and the concert image are both sized to the portrait video
        // dimensions, fullscreenwidth by proportionateheight.
        spinningProgressOverlay.setLayoutParams(allThingsVideo.getPortraitVideoViewParams(fullscreenwidth, proportionateheight));
        if (isinitialized && songlist != null) {
            getSupportActionBar().getCustomView().findViewById(R.id.actionBarArtistAndTrackTitle).setVisibility(View.VISIBLE);
        }
        concertImage.setLayoutParams(allThingsVideo.getPortraitVideoViewParams(fullscreenwidth, proportionateheight));

        Logging.logInfoIfEnabled(TAG, "ConcertImageHeight = " + Integer.toString(concertImage.getLayoutParams().height), Log.DEBUG);
        Logging.logInfoIfEnabled(TAG, "ConcertImageWidth = " + Integer.toString(concertImage.getLayoutParams().width), Log.DEBUG);

        // The related grid's column count follows the new orientation.
        fragmentRelated.setNumberOfGridViewColumns(newConfig.orientation);
    }

    @Override
    protected void setResumeVideoLayout() {
        // The label reads Resume before the superclass shows the resume layout.
        String resumeText = getResources().getString(R.string.General_Resume);
        tapToPlayTextView.setText(resumeText);

        super.setResumeVideoLayout();
    }

    @Override
    public void setTabletLandscapeOrientationUI(Configuration newConfig) {
        // Landscape tablet layout always gives the pager two pages, tracks and related. The info
        // fragment is placed in its own view after the superclass has laid out the landscape
        // screen.
        removeAllFragments();

        androidx.fragment.app.Fragment[] fragmentsToAdd = {
                fragmentTracks,
                fragmentRelated
        };
        setUpViewPager(fragmentsToAdd);
        setupTabs();

        super.setTabletLandscapeOrientationUI(newConfig);

        addInfoFragmentToInfoView(fragmentInfo);

        fragmentRelated.setNumberOfGridViewColumns(newConfig.orientation);
    }

    public void showAddTrackToSetlistDialogFragment(View v, HashMap<String, Object> indexedTrackHash) {
        Logging.logInfoIfEnabled(TAG, "Retrieving all setlists", Log.DEBUG);

        // Only an owned concert viewed by a subscribed user opens the add-to-setlist dialog.
        // Everyone else gets a subscribe prompt: its positive button subscribes signed-in users
        // and sends guests to the login screen, and every button closes the prompt.
        if (owned && FenberenActivity.isUserSubscribed()) {
            NavDrawerActivity navDrawerActivity = ((NavDrawerActivity) getActivity());

            AddFromTrackToSetlistDialogFragment addFromTrackToSetlistDialogFragment = new AddFromTrackToSetlistDialogFragment();

            // The caller's track map is changed in place: concert_id is added and track_number is
            // converted to a String. The whole map then goes into the bundle as a Serializable
            // keyed by the dialog's class name, along with type 1 and the dynamic dialog theme.
            indexedTrackHash.put("concert_id", mVideoSessionId);
            indexedTrackHash.put("track_number", indexedTrackHash.get("track_number").toString());

            Bundle dataBundle = new Bundle();
            dataBundle.putInt("type", 1);
            dataBundle.putInt("theme", FenberenApplication.getDynamicSDKDialogTheme());
            dataBundle.putSerializable(AddFromTrackToSetlistDialogFragment.class.getSimpleName(), indexedTrackHash);

            addFromTrackToSetlistDialogFragment.setArguments(dataBundle);
            navDrawerActivity.showDialogFragment(addFromTrackToSetlistDialogFragment, AddFromTrackToSetlistDialogFragment.TAG);
            // Lets a pause while the dialog is open leave the video playing; onResume clears the
            // flag again.
            stayPlayingForAddToSelistActivity = true;
        } else {
            FenberenFragmentConverter.AlertFactory alert = new FenberenFragmentConverter.AlertFactory();
            alert.alertWithOptions(this, getResources().getString(R.string.General_SubscribeToday),
                            getResources().getString(R.string.SetlistBrowseHandset_OnlySubscribedCanBuildSetlist),
                            getResources().getString(R.string.General_Subscribe),
                            getResources().getString(R.string.General_Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (!isGuestUser()) {
                                            BillingHelper.doSubscribe(v, getActivity(), "ConcertView");
                                        } else {
                                            redirectGuestToLoginScreen(31);
                                        }
                                    }
                                    dialog.cancel();

                                }
                            }
            );
        }
    }

    /**
     * Highlights the info tab (index 0) as the selected tab.
     */
    protected void showInfoIndicator() {
                // Each tab has three parts that change together: the row-1 marker's visibility,
                // the row-2 bar color, and the title and background colors. Only the info tab gets
                // the selected styling here.
                findViewById(R.id.row1FirstTabIndicator).setVisibility(View.VISIBLE);
                findViewById(R.id.row1SecondTabIndicator).setVisibility(View.INVISIBLE);
                findViewById(R.id.row1ThirdTabIndicator).setVisibility(View.INVISIBLE);

                ((LinearLayout) findViewById(R.id.linearLayoutPage1Background)).setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);
                ((LinearLayout) findViewById(R.id.linearLayoutPage2Background)).setBackgroundResource(R.color.gray_light_contentTab);
                ((LinearLayout) findViewById(R.id.linearLayoutPage3Background)).setBackgroundResource(R.color.gray_light_contentTab);

                ((TextView) findViewById(R.id.textViewPage1Title)).setTextColor(getResources().getColor(R.color.babyblue));
                ((TextView) findViewById(R.id.textViewPage2Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
                ((TextView) findViewById(R.id.textViewPage3Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));

                ((LinearLayout) findViewById(R.id.row2FirstTabIndicator)).setBackgroundResource(R.color.babyblue);
                ((LinearLayout) findViewById(R.id.row2SecondTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
                ((LinearLayout) findViewById(R.id.row2ThirdTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
    }

    protected void showRelatedConcertsIndicator() {
        // The first-tab views sit in a try block because on tablets the info tab may have been
        // removed from its rows. The resulting NullPointerException is logged, and the second and
        // third tabs are still restyled.
        try {
            findViewById(R.id.row1FirstTabIndicator).setVisibility(View.INVISIBLE);

            ((LinearLayout) findViewById(R.id.linearLayoutPage1Background)).setBackgroundResource(R.color.gray_light_contentTab);
            ((TextView) findViewById(R.id.textViewPage1Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
            ((LinearLayout) findViewById(R.id.row2FirstTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "Can't set params on this view...it's not in the view hierarchy.", Log.DEBUG);
        }

        findViewById(R.id.row1SecondTabIndicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.row1ThirdTabIndicator).setVisibility(View.VISIBLE);

        ((LinearLayout) findViewById(R.id.linearLayoutPage2Background)).setBackgroundResource(R.color.gray_light_contentTab);
        ((LinearLayout) findViewById(R.id.linearLayoutPage3Background)).setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);

        ((TextView) findViewById(R.id.textViewPage2Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
        ((TextView) findViewById(R.id.textViewPage3Title)).setTextColor(getResources().getColor(R.color.babyblue));

        ((LinearLayout) findViewById(R.id.row2SecondTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
        ((LinearLayout) findViewById(R.id.row2ThirdTabIndicator)).setBackgroundResource(R.color.babyblue);
    }

    /**
     * Shows the resume prompt anchored in the bottom container and sized to the fullscreen image.
     * The dialog is built once; on reuse its old click and dismiss listeners are cleared before
     * new ones bound to this call's SetVideoURL are installed.
     */
    protected void showResumeVideoDialogFragment(final VideoPlayingFragment.SetVideoURL setVideoURL) {
        // if the dialog isn't currently initialized...do it!
        if (mRecentlyWatchedDialogFragment == null) {
            mRecentlyWatchedDialogFragment = new RecentlyWatchedDialogFragment(R.id.bottomContainerLinearLayout,
                    new int[] {
                            fullScreenImageWidth,
                            fullScreenImageHeight
                    }
            );
        } else {
            mRecentlyWatchedDialogFragment.setDialogButtonClickListener(null);
            mRecentlyWatchedDialogFragment.setDialogDismissListener(null);
        }

        AnchorableDialogFragment.OnDialogButtonClickListener dialogButtonListener = new AnchorableDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void onViewClick(int viewId) {
                if (viewId == R.id.recentlyWatchedResumePlayingButton) {
                    // Resume moves currentVideoPosition to the last position stored on the server.
                    // Start over leaves currentVideoPosition unchanged, so both buttons then run
                    // the same URL task.
                    currentVideoPosition = mRecentlyWatched.getLastStreamPosition();

                    // manipulate the loading text to show "Resuming"
                    String loadingText = spinningProgressText.getText().toString().replace(getString(R.string.General_Loading), getString(R.string.General_Resuming) + "...");
                          spinningProgressText.setText(loadingText);
                }

                // Both the resume and start-over buttons show the info bar, run the URL task and
                // dismiss the dialog, allowing state loss.
                if (viewId == R.id.recentlyWatchedResumePlayingButton || viewId == R.id.recentlyWatchedStartOverButton) {
                    Logging.logInfoIfEnabled(TAG, "User elected to resume playing from previous playback position @ " + Integer.toString(currentVideoPosition / 1000), Log.INFO);
                    spinningProgressText.setVisibility(View.VISIBLE); // show the info bar
                    setVideoURL.execute();
                    mRecentlyWatchedDialogFragment.dismissAllowingStateLoss();
                }

                if (viewId == R.id.recentlyWatchedCancelButton) {
                    mRecentlyWatchedDialogFragment.getDialog().cancel();
                }
            }
        };

        AnchorableDialogFragment.OnAnchorableDialogFragmentDismissedListener dialogDismissListener = new AnchorableDialogFragment.OnAnchorableDialogFragmentDismissedListener() {
            @Override
            public void onAnchorableDialogDismissed() {
                Logging.logInfoIfEnabled(TAG, "OnAnchorableDialogFragmentDismissedListener :: DialogFragment dismissed normally", Log.INFO);
            }
        };

        AnchorableDialogFragment.OnAnchorableDialogFragmentDialogCancelledListener dialogCancelledListener = new AnchorableDialogFragment.OnAnchorableDialogFragmentDialogCancelledListener() {
            @Override
            public void onAnchorableDialogFragmentDialogCancelled() {
                // Cancelling returns the video area to its default layout, and this dialog never
                // runs the URL task in that case.
                Logging.logInfoIfEnabled(TAG, "OnAnchorableDialogFragmentDialogCancelledListener :: DialogFragment cancelled.  Resetting VideoFragment UI", Log.WARN);
                ConcertViewFragment.this.setDefaultVideoLayout();
            }
        };

        mRecentlyWatchedDialogFragment.setDialogButtonClickListener(dialogButtonListener);
        mRecentlyWatchedDialogFragment.setDialogDismissListener(dialogDismissListener);
        mRecentlyWatchedDialogFragment.setDialogCancelledListener(dialogCancelledListener);
        ((FenberenActivity) getActivity()).showDialogFragment(mRecentlyWatchedDialogFragment, RecentlyWatchedDialogFragment.TAG);
    }

    protected void showTrackListingIndicator() {
        try {
            // Same try-block handling as showRelatedConcertsIndicator: the first tab may be
            // missing on tablets, and the second tab is then marked as selected.
            findViewById(R.id.row1FirstTabIndicator).setVisibility(View.INVISIBLE);

            ((TextView) findViewById(R.id.textViewPage1Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
            ((LinearLayout) findViewById(R.id.row2FirstTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
            ((LinearLayout) findViewById(R.id.linearLayoutPage1Background)).setBackgroundResource(R.color.gray_light_contentTab);
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "Can't set params on this view...it's not in the view hierarchy.", Log.DEBUG);
        }

        findViewById(R.id.row1SecondTabIndicator).setVisibility(View.VISIBLE);
        findViewById(R.id.row1ThirdTabIndicator).setVisibility(View.INVISIBLE);

        ((LinearLayout) findViewById(R.id.linearLayoutPage2Background)).setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);
        ((LinearLayout) findViewById(R.id.linearLayoutPage3Background)).setBackgroundResource(R.color.gray_light_contentTab);

        ((TextView) findViewById(R.id.textViewPage2Title)).setTextColor(getResources().getColor(R.color.babyblue));
        ((TextView) findViewById(R.id.textViewPage3Title)).setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));

        ((LinearLayout) findViewById(R.id.row2SecondTabIndicator)).setBackgroundResource(R.color.babyblue);
        ((LinearLayout) findViewById(R.id.row2ThirdTabIndicator)).setBackgroundResource(R.color.gray_dark_indicatorTab);
    }

    @Override
    public void startVideoPlayback(boolean showPreviousFrame) {

        super.startVideoPlayback(showPreviousFrame);
        // update the seekbar
        videoView.getVideoPlaybackMonitor().setCurrentConcertName(concertHash.get("concert_name").toString());
        String trackNumber;
        // When resuming from the previous frame while the monitor already reports its seek bar
        // status, no new listener thread is started.
        if (showPreviousFrame && videoView.getVideoPlaybackMonitor().getSeekbarStatus()) {
            return;
        } else {
            if (currentlySelectedTrack != -1) { // if it's a track
                trackNumber = ((HashMap) tracks[currentlySelectedTrack]).get("track_number").toString();
            } else {
                trackNumber = "0";
            }
            videoView.getVideoPlaybackMonitor().startSeekBarListenerThread(isPlaying, trackNumber, concertHash.get("concert_id").toString());
        }
    }

    public void subscribe(View v) {
        // Guests are sent to the login screen. Everyone else gets a fresh billing handler before
        // the subscription starts.
        if (!isGuestUser()) {
            setBillingHandler(TAG);
            doSubscribe(v, this, "ConcertView");
        } else {
            redirectGuestToLoginScreen(31);
        }
    }

    @Override
    public void trackActivityEvent(String category, String action, String label, int value) {
        // Forwards events to the analytics helper for this fragment.
        AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
    }

    /**
     * Tracks the concert page view for analytics.
     */
    @Override
    public void trackActivityView(String screenName) {
        // Nothing is sent until a concert id is known. The page path is always the fixed prefix
        // plus the id, so id 123 gives '/fenberenConcertView/123'.
        if (mVideoSessionId == null || mVideoSessionId.equals("")) {
            // there's no reason to track
            return;
        }

        AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView("/fenberenConcertView/" + mVideoSessionId);
    }

    //tracking
    public void trackConcertVideoPlay(int indexOfPlayedTrack) {
        // Index -1 means the whole concert: owned gives type 2, a full play, and not owned gives
        // type 1, a preview. Any other index gives type 3, a track play.
        int playType = 0;

        if (indexOfPlayedTrack == -1) { // the entire concert
            if (owned) {
                playType = 2;
            } else {
                playType = 1;
            }
        } else {
            playType = 3;
        }

        switch (playType) {
            case 1:
                trackActivityEvent("Concert Preview Track Play", "from concert view", concertHash.get("concert_id").toString(),1);
                break;
            case 2:
                trackActivityEvent("Play Concert", "from concert view", concertHash.get("concert_id").toString(),1);
                //added for Flurry
                Map<String, String> eventArgs = new HashMap<String, String>();
                eventArgs.put("Concert ID", concertHash.get("concert_id").toString());
                eventArgs.put("Owned", owned.toString());
                FlurryAgent.onEvent("Concert Play", eventArgs);
                //set cancelAutoPlay to true to prevent an auto-play immediately after this one.
                cancelAutoPlay = true;
                break;
            case 3:
                // The track label is 'concert_id / track_number'. For example, index 2 whose
                // track_number is '3' in concert 'c1' gives 'c1 / 3'.
                trackActivityEvent("Concert Track Play", "from concert view", concertHash.get("concert_id").toString() + " / " + ((HashMap) tracks[indexOfPlayedTrack]).get("track_number").toString(),1);
                break;
            default:
                Logging.logInfoIfEnabled(TAG, "Can't track video play....", Log.DEBUG);
        }
    }

    @Override
    public void onUpdateSetlistUIForCast() {

    }

    /**
     * Updates the loading text and the selected row of the track list for a new track.
     * @param newTrackPosition
     */
    @Override
    public void updateCurrentlySelectedTrack(int newTrackPosition) {
        // The new index is stored in every case. The loading text and row highlight change only
        // for a real track (index > -1) and only while no codec reload is in progress.
        currentlySelectedTrack = newTrackPosition;
        if (currentlySelectedTrack > -1 && !allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
            Logging.logInfoIfEnabled(TAG, "updateCurrentlySelectedTrack :: " + "Updating widgets after track number change...", Log.DEBUG);
            // The loading text is built by joining the loading word, the track title, the 'by'
            // word and the artist name.
            String loadingTrackText = getString(R.string.General_Loading) + getCurrentTrackTitle(concertHash, tracks, currentlySelectedTrack) + getString(R.string.General_By) + getCurrentTrackArtistName(concertHash, tracks, currentlySelectedTrack);
            spinningProgressText.setText(loadingTrackText);
            updateTrackAdapterSelectedRow(newTrackPosition);
        } else {
            Logging.logInfoIfEnabled(TAG, "updateCurrentlySelectedTrack :: Not updating....newCurrentTrack number is " + Integer.toString(newTrackPosition), Log.DEBUG);
        }
    }

    @Override
    public void updateFenberenTVLocalData(String s, HashMap<Object, Object> objectObjectHashMap) {

    }

    @Override
    public void updateSetlistLocalData(HashMap<Object, Object> objectObjectHashMap) {

    }

    @Override
    public void updateTrackAdapterSelectedRow(int trackNumber) {
        Logging.logInfoIfEnabled(TAG, "updateTrackAdapterSelectedRow :: Invoked....", Log.DEBUG);
        // Returns without changing anything when the tracks fragment or its adapter is missing,
        // for example before initializeFragmentTracks has run or after clearFragmentTracksData.
        if (fragmentTracks == null || fragmentTracks.trackAdapter == null) {
            Logging.logInfoIfEnabled(TAG, "updateTrackAdapterSelectedRow :: Not updating current track adpater.  Either fragmentTracks or fragmentTracks.trackAdapter is null!", Log.WARN);
            return;
        }

        fragmentTracks.trackAdapter.setSelectedRow(trackNumber);
        fragmentTracks.trackAdapter.notifyDataSetChanged();
        Logging.logInfoIfEnabled(TAG, "updateTrackAdapterSelectedRow :: Tracks adapter has been updated with new track number " + Integer.toString(trackNumber), Log.DEBUG);
    }

    @Override
    protected CharSequence setTapToPlayText(HashMap<Object, Object> concert) {
        String ownedValueString = "";
        // Adds the concert word for an owned concert and the preview word otherwise. With no
        // concert, or no 'owned' key, an empty word is appended after the space.
        if (concert != null && concert.containsKey("owned")) {
            ownedValueString = (Boolean) concert.get("owned") ? getResources().getString(R.string.General_Concert) : getResources().getString(R.string.General_Preview);
        }

        return super.setTapToPlayText(concert) + " " + ownedValueString;
    }

    private void buildRelatedConcertsAdapter(FenberenFragmentConverter.Concerts relatedConcerts) {
        Logging.logInfoIfEnabled(TAG, "buildRelatedConcertsAdapter :: Building related concerts adapter", Log.INFO);
        // Builds the grid adapter from the loaded related concerts and clears any earlier message
        // so the grid shows instead.
        fragmentRelated.concertsAdapter = new FenberenFragmentConverter.ConcertsAdapter(
                                            ConcertViewFragment.this,
                                            relatedConcerts.getConcerts(),
                                            fullscreenwidth,
                                            R.drawable.threebyfour_placeholder_white,
                                            R.layout.concertitem,
                                            getResources().getDimensionPixelOffset(R.dimen.gridviewColumWidth)
                                          );
        fragmentRelated.recommendationMessageText = "";

        AdapterView.OnItemClickListener onGridViewClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A click logs a clickthrough labelled 'current id / clicked id', then opens the
                // clicked concert's id in a new concert view through the nav drawer activity.
                HashMap concertClicked = (HashMap) parent.getItemAtPosition(position);
                trackActivityEvent("Concert clickthrough", "from recommended list", getCurrentConcertId() + " / " + concertClicked.get("concert_id"),1);

                Bundle fenberenFragmentBundle = new Bundle();
                fenberenFragmentBundle.putString("id", concertClicked.get("concert_id").toString());

                NavDrawerActivity navDrawerActivity = ((NavDrawerActivity) getActivity());
                navDrawerActivity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0L, fenberenFragmentBundle);
            }
        };

        fragmentRelated.onGridClickListener = onGridViewClick;
        fragmentRelated.refresh(getActivity().getResources().getConfiguration());
    }

    private void checkResumeVideoPlaybackFromServer(final VideoPlayingFragment.SetVideoURL setVideoURL, int indexOfCurrentTrack, int currentTrackTotalTime) {
        // Asks RecentlyWatched for this concert's watched state at the given track and length. The
        // resume dialog appears only when a response arrives, the object is still alive and the
        // track is resumable.
        mRecentlyWatched.getRecentlyWatchedVideos(new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap beenWatched, String status, String code, String message) {
                if (beenWatched == null || mRecentlyWatched == null || !mRecentlyWatched.getIsTrackResumable()) {
                    // An AsyncTask can run only once, so the URL task is started only while still
                    // PENDING. A task already requested is left alone and the attempt is logged.
                    if (setVideoURL.getStatus() == AsyncTask.Status.PENDING) {
                        setVideoURL.execute();
                    } else {
                        Logging.logInfoIfEnabled(TAG, "checkResumeVideoPlaybackFromServer :: Not executing SVU....it's already been requested!", Log.WARN);
                    }
                } else {
                    showResumeVideoDialogFragment(setVideoURL);
                }
            }
        }, mVideoSessionId, Integer.toString(indexOfCurrentTrack), currentTrackTotalTime);
    }

    private void clearFragmentInfoData() {
        // Drops the info fragment's view references and its subscribe listener. Any exception,
        // such as a missing button, is logged and rethrown to onDestroyView, which skips the
        // remaining clear steps.
        try {

            fragmentInfo.detailimage = null;
            fragmentInfo.concertdetailText = null;
            fragmentInfo.concertdesc = null;
            fragmentInfo.infoSubscribeButton.setOnClickListener(null);
            fragmentInfo.infoSubscribeButton = null;
            fragmentInfo.concertTitle = null;
            fragmentInfo.concertArtist = null;
            fragmentInfo.infoSubBtnClickListener = null;
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "clearFragmentInfoData :: A NullPointerException has occured.", Log.DEBUG);
            throw e;
        } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, "clearFragmentInfoData :: A general Exception has occured.", Log.DEBUG);
            throw e;
        }
    }

    private void clearFragmentRelatedData() {
        // The grid adapter is detached before the grid reference is dropped. Any exception is
        // logged and rethrown to onDestroyView.
        try {

            if (fragmentRelated.concertsAdapter != null ) {
                fragmentRelated.concertsAdapter = null;
            }
            fragmentRelated.spinner = null;
            fragmentRelated.gridView.setAdapter(null);
            fragmentRelated.gridView = null;
            fragmentRelated.concertsAdapter = null;
            fragmentRelated.recommendationMessage = null;
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "clearFragmentRelatedData :: A NullPointerException has occured.", Log.DEBUG);
            throw e;
        } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, "clearFragmentRelatedData :: A general Exception has occured.", Log.DEBUG);
            throw e;
        }
    }

    private void clearFragmentTracksData() {
        // The list adapter is detached before the list reference is dropped. Exceptions go
        // straight back to onDestroyView without logging here.
        try {
            if ((fragmentTracks.trackAdapter != null)) {
                fragmentTracks.trackAdapter = null;
            }
            fragmentTracks.songlist.setAdapter(null);
            fragmentTracks.onTrackClickListener = null;
            fragmentTracks.mOnScrollListener = null;
            fragmentTracks.songlist = null;
            fragmentTracks.tracklistTextView = null;
            fragmentTracks.trackAdapter = null;
        } catch (NullPointerException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    private void getBundleData(Bundle diBundle, boolean manuallyKickoffApiCall) {

        // Without a fenberenDataBundle nothing changes, and no load is started even when
        // manuallyKickoffApiCall is set.
        if(diBundle == null || diBundle.isEmpty()){
            return;
        }
        if (!diBundle.containsKey("fenberenDataBundle")) {
            return;
        }
        // With deepLinkParams, the concert id comes from their 'filter' entry and autoplay and
        // track are not read. Otherwise 'id' is required, and 'autoplay' and 'track' are optional;
        // track is a numeric String, so '2' selects index 2 and a non-numeric value throws.
        Bundle deepLinkBundle = diBundle.getBundle("fenberenDataBundle");
        if (deepLinkBundle.getStringArray("deepLinkParams") != null) {
            mVideoSessionId = (String) FireBaseDeepLinker.getDeepLinkHashMap(deepLinkBundle.getStringArray("deepLinkParams")).get("filter");
        } else {
            mVideoSessionId = deepLinkBundle.get("id").toString();
            // Check if the deep link is set to auto-play
            if (deepLinkBundle.containsKey("autoplay")) {
                autoPlayAtLaunch = deepLinkBundle.getBoolean("autoplay");
            }
            //get optional track number
            if (deepLinkBundle.containsKey("track")) {
                currentlySelectedTrack = Integer.parseInt((deepLinkBundle.getString("track")));
            }
        }

        // Check if the flag is set to force the device into portrait mode
        if (deepLinkBundle.getBoolean("setOrientationVerticalForDetails")) {
            // remove the key value so it is only applied once
            diBundle.getBundle("fenberenDataBundle").remove("setOrientationVerticalForDetails");

            // The details flag locks the screen to portrait and starts the reset timer; onPause
            // later returns to sensor rotation while the fragment is alive.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            runScreenOrientationResetTimer();
        }

        if (manuallyKickoffApiCall) {
            // Kick off a fresh request for updated Concert Data
            LoadConcert loadConcertRequest = new LoadConcert(this, mVideoSessionId, mLoadConcertListener);
            loadConcertRequest.execute();
        }
    }

    private void getRelatedConcerts() {
        // The listener receives the Concerts object after it is built because the two refer to
        // each other. The request uses this concert id, the profile token, the app's codec and the
        // two service URL resources, and the result arrives in RelatedConcertsApiSync.
        RelatedConcertsApiSync relatedConcertsApiSync = new RelatedConcertsApiSync();

        FenberenFragmentConverter.Concerts relatedConcerts = new FenberenFragmentConverter.Concerts(ConcertViewFragment.this, FenberenApplication.Fenberen.getProfile(), relatedConcertsApiSync);
        relatedConcertsApiSync.setRelatedConcertsObject(relatedConcerts);
        relatedConcerts.getRelatedConcerts(mVideoSessionId, FenberenApplication.Fenberen.getProfile().getToken().getToken(), Utils.getCodec(FenberenApplication.Fenberen), 11, R.string.web_services, R.string.secure_web_services);
    }


    private void initConcertViewFacebook() {
        // Needs both a Facebook helper and an unexpired access token, otherwise it only logs and
        // returns.
        AccessToken token = AccessToken.getCurrentAccessToken();

        if ((qFacebookHelper == null ||
                token == null || token.isExpired())) {
            Logging.logInfoIfEnabled(TAG, "startFacebook :: Not initializing.  There could be 3 things wrong (come check)!", Log.WARN);
            return;
        }

        SharedPreferences prefs = FenberenApplication.Fenberen.getSharedPrefs();
        // A stored opt-out stops everything below. The answer to the prompt is saved through
        // addBoolean: No stores the opt-out, and Yes clears it and asks for the write permissions.
        boolean optedOut = prefs.getBoolean("publishWatchedExplicitOff", false);

        if (!optedOut) {
            // Ask the user before requesting the write permissions we don't have yet.
            if (!qFacebookHelper.checkPermissionAllowed(new HashSet<String>(FacebookHelper.FB_WRITE_PERMISSIONS))) {
                final FenberenFragmentConverter.AlertFactory alert = new FenberenFragmentConverter.AlertFactory();
                alert.alertWithOptions(this, getString(R.string.Settings_FacebookPosts),
                                getString(R.string.Settings_FacebookShareDialogMessage),
                                getString(R.string.General_Yes), getString(R.string.General_No),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                addBoolean("publishWatchedExplicitOff", true);
                                                break;

                                            case DialogInterface.BUTTON_POSITIVE:
                                                addBoolean("publishWatchedExplicitOff", false);
                                                qFacebookHelper.requestWritePermission(null,
                                                        ConcertViewFragment.this,
                                                        new HashSet<String>(FacebookHelper.FB_WRITE_PERMISSIONS),
                                                        qFacebookCallbackManager,
                                                        new FacebookCallback<LoginResult>() {
                                                            @Override
                                                            public void onSuccess(LoginResult loginResult) {
                                                                // Posting starts only after the permission request
                                                                // succeeds; a cancel or an error leaves the timeline
                                                                // untouched.
                                                                Logging.logInfoIfEnabled(TAG, "Facebook - New Permission allowed!  :: " +
                                                                        FacebookHelper.FB_WRITE_PERMISSIONS, Log.DEBUG);

                                                                // Launch the Concert post if the user wants it
                                                                initiatePostConcertToFacebookWall();
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                            }

                                                            @Override
                                                            public void onError(FacebookException e) {
                                                            }
                                                        });
                                                break;
                                        }
                                    }
                                }
                );

            } else {
                // When the write permissions are already held, the post starts without asking.
                initiatePostConcertToFacebookWall();
            }
        }
    }

    private void initFragments(Bundle savedInstanceState) {

        // Without saved state, only missing children are created, so existing instances are kept.
        // With saved state, each child is looked up by the tags onPause saved, in the order info,
        // tracks, related.
        if (savedInstanceState == null) {
            if (fragmentInfo == null) {
                fragmentInfo = new ConcertViewFragmentInfo();
            }
            if (fragmentTracks == null) {
                fragmentTracks = new ConcertViewFragmentTracks();
            }
            if (fragmentRelated == null) {
                fragmentRelated = new ConcertViewFragmentRelated();
            }
        } else {
            fragmentInfo = (ConcertViewFragmentInfo) getChildFragmentManager().findFragmentByTag(childFragmentsTags[0]);
            fragmentTracks = (ConcertViewFragmentTracks) getChildFragmentManager().findFragmentByTag(childFragmentsTags[1]);
            fragmentRelated = (ConcertViewFragmentRelated) getChildFragmentManager().findFragmentByTag(childFragmentsTags[2]);
        }
    }

    private void initializeFragmentTracks() {
        AdapterView.OnItemClickListener onTrackClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Each click reads the track map at the tapped position. For a concert the user
                // does not own, a missing or non-numeric promo value counts as 0.
                HashMap<String, String> indexedTrackHash = (HashMap) parent.getItemAtPosition(position);
                int promoTrackId = 0;

                if (!owned) {
                    try {
                        promoTrackId = Integer.parseInt(indexedTrackHash.get("promo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A track that is neither owned nor a promo is locked, so the subscribe flow
                // starts instead of playback.
                if (!owned && promoTrackId == 0) { // User is not subscribed. Show subscribe.
                    ((NavDrawerActivity) getActivity()).doSubscribe(view, getActivity(), "ConcertView");

                } else { // User is owned or (Not owned, but promo track)
                    // checkAllowTrackListSelection rejects a tap on the track that is already
                    // playing. Tapping the current track while paused resumes from the previous
                    // frame; otherwise a different track, or the same track while stopped, starts
                    // playing.
                    if (checkAllowTrackListSelection(videoView, currentlySelectedTrack, position)) {
                        // If we are clicking on the same song AND we're paused
                        if ((currentlySelectedTrack == position) && isPaused()) {
                            Logging.logInfoIfEnabled(TAG, "onItemClick :: Video was paused....resuming playback", Log.DEBUG);
                            startVideoPlayback(true);
                        } else {
                            Logging.logInfoIfEnabled(TAG, "onItemClick :: Video was was not paused...launching new track!", Log.DEBUG);

                            if ((currentlySelectedTrack != position) || !isPlaying()) {

                                // Playback is cancelled with a UI update for a different track, or
                                // for the same stopped track with no resumable position. A stopped
                                // track that is resumable passes false here, and
                                // currentVideoPosition is still used as the start position.
                                boolean cancelPlayback = false;
                                // update and play next track
                                if (currentlySelectedTrack != position) {
                                    cancelPlayback = true;
                                }

                                if ((currentlySelectedTrack == position) && !isPlaying()) {
                                    if (!isVideoPlaybackResumeable(tracks, currentVideoPosition, currentVideoTotalTime)) {
                                        cancelPlayback = true;
                                    }
                                }

                                cancelVideoPlayback(cancelPlayback);
                                currentlySelectedTrack = position;
                                updateTrackAdapterSelectedRow(currentlySelectedTrack);
                                // Cleared because a full-concert play sets it in
                                // trackConcertVideoPlay.
                                cancelAutoPlay = false;
                                playVideo(indexedTrackHash.get("song_URL").toString(), view, currentVideoPosition, true);

                            }
                        }
                    } else {
                        Logging.logInfoIfEnabled(TAG, "onItemClick :: Not performing click...it's the same track that's currently playing.", Log.DEBUG);
                    }
                }
            }
        };

        // The adapter unlocks every track only for an owned concert and highlights the current
        // selection before the fragment wires it to its list.
        fragmentTracks.trackAdapter = new FenberenFragmentConverter.TrackAdapter(ConcertViewFragment.this, tracks, R.drawable.fourbythree_placeholder_white, R.anim.zoom_enter);
        fragmentTracks.trackAdapter.setUnlockAllTracks(owned);
        fragmentTracks.trackAdapter.setSelectedRow(currentlySelectedTrack);

        fragmentTracks.onTrackClickListener = onTrackClick;

        fragmentTracks.setupTracksAdapter();

        // The year is the first four characters of concert_date and is dropped when it is '0000'.
        // The runtime comes from concert_duration in seconds: 5430 gives 90 minutes and 1 hour,
        // shown as '1hr 30min', while 2700 gives '45min'.
        String concertYear = ((String) concertHash.get("concert_date")).substring(0, 4);
        String yearString = concertYear.equals("0000") ? "" : "Year: " + concertYear + "  |  ";
        int totalTimeInt = Integer.parseInt(concertHash.get("concert_duration").toString());
        int totalMin = totalTimeInt / 60;
        int totalHrs = totalTimeInt / 3600;
        String concertDurationString = (totalHrs > 0) ? Integer.toString(totalHrs) + "hr " + Integer.toString(totalMin - (totalHrs * 60)) + "min" : Integer.toString(totalMin) + "min";

        // The summary reads as the track count followed by the runtime, for example '12 Tracks,
        // Runtime: 1hr 30min'.
        fragmentTracks.tracklistTextviewText = tracks.length + " Tracks, Runtime: " + concertDurationString;
        fragmentTracks.refresh();
    }

    /**
     * Posts the concert to the user's timeline through the Facebook helper.
     */
    private void initiatePostConcertToFacebookWall() {
        Logging.logInfoIfEnabled(TAG, "Facebook - Initiating post to user's timeline via videos.watched Open Graph Action", Log.DEBUG);
        AccessToken token = AccessToken.getCurrentAccessToken();

        // Posting needs a current token with a non-empty token string; the helper then receives
        // that token and the concert details.
        if (token != null && !TextUtils.isEmpty(token.getToken())) {
            qFacebookHelper.setupHelperForTimelinePost(token, concertHash);
        }
    }

    private void removeAllFragments() {
        // Tracks and related are removed from the child manager and info from the parent manager,
        // each only if it is currently added. Each transaction is executed at once so the same
        // instances can be added again within the same layout call.
        super.removeInfoFragment(fragmentInfo);

        // Remove ViewPager-hosted child fragments
        boolean childTrackFrag = (getChildFragmentManager().getFragments() != null) && getChildFragmentManager().getFragments().contains(fragmentTracks);
        if (childTrackFrag) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(fragmentTracks);
            transaction.commitAllowingStateLoss();

            // must execute immediately.  We have to add child
            // fragments to the ViewPager again.
            getChildFragmentManager().executePendingTransactions();
        }

        boolean relatedContentFrag = (getChildFragmentManager().getFragments() != null) && getChildFragmentManager().getFragments().contains(fragmentRelated);
        if (relatedContentFrag) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.remove(fragmentRelated);
            transaction.commitAllowingStateLoss();

            getChildFragmentManager().executePendingTransactions();
        }

        // Remove the info fragment from the parent FragmentManager
        boolean infoFrag = (getFragmentManager().getFragments() != null) && getFragmentManager().getFragments().contains(fragmentInfo);
        if (infoFrag) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragmentInfo);
            transaction.commit();

            getFragmentManager().executePendingTransactions();
        }
    }
    private void removeOrAddTab(TableRow row, int tabViewId) {
        // Uses the first-tab view in the row if it is still there, caching it; if it has been
        // removed, the cached copy is used instead.
        LinearLayout tab = (LinearLayout) row.findViewById(tabViewId);
        int visibleTabs = 0, tabCount = row.getChildCount();
        if (tab != null) {
            // cache the LinearLayout for later manipulation.
            if (tabViewId == R.id.linearLayoutPage1Background) {
                firstTabLinearLayout = tab;
            } else if (tabViewId == R.id.row1FirstTabIndicator) {
                indicatorTableRow1 = tab;
            } else if (tabViewId == R.id.row2FirstTabIndicator) {
                indicatorTableRow2 = tab;
            }
        } else {    // else, retrieve it
            if (tabViewId == R.id.linearLayoutPage1Background) {
                tab = firstTabLinearLayout;
            } else if (tabViewId == R.id.row1FirstTabIndicator) {
                tab = indicatorTableRow1;
            } else if (tabViewId == R.id.row2FirstTabIndicator) {
                tab = indicatorTableRow2;
            }
        }

        // Counts the row's LinearLayout children, which are the visible tabs: three with the info
        // tab, two without it.
        for (int o = 0; o < tabCount; o++) {
            View child = row.getChildAt(o);
            if (child instanceof LinearLayout) { // could  be  2 or 3
                visibleTabs++;
            }
        }

        // With two or more pager pages, the first tab is removed only while all three are present.
        // Otherwise it is added back at position 0 if it is missing.
        if (_mViewPager.getAdapter().getCount() >= 2) {
            // Remove the (Info) tab if all 3 tabs are still present
            if (visibleTabs < 3) {
                return;
            }
            row.removeView(tab);
            visibleTabs -= 1; // reduce by 1 since a child's been removed
        } else { // Add the (Info) tab back if it's missing
            if (row.findViewById(tabViewId) == null) {
                row.addView(tab, 0);
                visibleTabs += 1;
            }
        }

        // For example, removing the tab from three leaves a weightSum of 2, and each remaining tab
        // takes half of the row.
        row.setWeightSum(visibleTabs); // always equal to # of visible tabs
        // The first tab's params object is set to weight 1 and assigned to every LinearLayout
        // child, so all tabs share that one params instance.
        TableRow.LayoutParams tableRowLayoutParams = (TableRow.LayoutParams) tab.getLayoutParams();
        tableRowLayoutParams.weight = 1f; // make sure it's ALWAYS 1 for each LinearLayout

        // Redistribute the weights of child views
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof LinearLayout) {
               row.getChildAt(i).setLayoutParams(tableRowLayoutParams);
            }
        }
    }

    private void removeTabBackgroundClickListeners() {
        // Clears listeners on the tab backgrounds still in the layout, and also on the cached
        // first-tab views, which may have been removed from their rows.
        if(findViewById(R.id.linearLayoutPage1Background) != null) {
            findViewById(R.id.linearLayoutPage1Background).setOnClickListener(null);
        }
        if(findViewById(R.id.linearLayoutPage2Background) != null) {
            findViewById(R.id.linearLayoutPage2Background).setOnClickListener(null);
        }
        if(findViewById(R.id.linearLayoutPage3Background) != null) {
            findViewById(R.id.linearLayoutPage3Background).setOnClickListener(null);
        }
        if(firstTabLinearLayout != null){
            firstTabLinearLayout.setOnClickListener(null);
            firstTabLinearLayout = null;
        }
        if(indicatorTableRow1 != null){
            indicatorTableRow1.setOnClickListener(null);
            indicatorTableRow1 = null;
        }
        if(indicatorTableRow2 != null){
            indicatorTableRow2.setOnClickListener(null);
            indicatorTableRow2 = null;
        }
    }

    /**
     * Sets the selection indicator for the currently selected tab.
     * If the info tab is not shown, the track listing indicator is used instead.
     */
    private void setCurrentIndicator() {

        // When the info tab is missing, the info case falls through to the tracks case, so the
        // tracks indicator is drawn.
        switch (currentlySelectedItem) {

            case CURRENT_ITEM_INFO:
                if (findViewById(R.id.linearLayoutPage1Background) != null) {
                    showInfoIndicator();
                    break;
                }

            case CURRENT_ITEM_TRACKS:
                showTrackListingIndicator();
                break;

            case CURRENT_ITEM_RELATEDCONCERTS:
                showRelatedConcertsIndicator();
                break;
        }
    }
    private void setFragmentInfoButtonTextsAndListeners() {

        // Returns early when fragmentInfo is gone, for example after onDetach.
        if (fragmentInfo == null) {
            Logging.logInfoIfEnabled(TAG, "setButtonTextsAndListeners :: Could not set button text and listeners....fragmentInfo object is null.", Log.WARN);
            return;
        }

        // An owned or purchased concert hides the subscribe button. Otherwise the button is shown
        // with the subscribe-today text, and a click runs subscribe.
        if (owned || purchased) { // user has access to content
            fragmentInfo.isInfoSubBtnVisible = false;
        } else {
            fragmentInfo.isInfoSubBtnVisible = true;
            fragmentInfo.infoSubBtnText = getString(R.string.General_SubscribeToday);
            fragmentInfo.infoSubBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscribe(v);
                }
            };
        }

        fragmentInfo.refresh();
    }
    private void setUpViewPager(androidx.fragment.app.Fragment[] setOfFragments) {

        // Each call creates a new adapter over the given fragments and keeps every page alive by
        // setting the offscreen limit to the page count.
        _adapter = new ConcertViewFragmentViewPagerAdapter(getChildFragmentManager(), new ArrayList<androidx.fragment.app.Fragment>(
                Arrays.asList(setOfFragments)));
        _mViewPager.setAdapter(_adapter);
        _mViewPager.setOffscreenPageLimit(setOfFragments.length);
        _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int chosenItem) {
                // Maps the selected pager index back to a logical tab. With the info tab shown,
                // indexes 0, 1 and 2 map directly; without it, index 0 is tracks and index 1 is
                // related.
                switch (chosenItem) {

                    case CURRENT_ITEM_INFO:
                        if (((LinearLayout) findViewById(R.id.linearLayoutPage1Background)) != null) { // it's in the view hierarchy
                            currentlySelectedItem = CURRENT_ITEM_INFO;
                            break;
                        }
                        // the info tab is hidden, so page 0 is the track listing
                        currentlySelectedItem = CURRENT_ITEM_TRACKS;
                        break;

                    // Index 1 means tracks only when the info tab exists; otherwise it falls
                    // through to related.
                    case CURRENT_ITEM_TRACKS:
                        if (((LinearLayout) findViewById(R.id.linearLayoutPage1Background)) != null) { // it's in the view hierarchy
                            currentlySelectedItem = CURRENT_ITEM_TRACKS;
                            break;
                        }
                    case CURRENT_ITEM_RELATEDCONCERTS:
                        currentlySelectedItem = CURRENT_ITEM_RELATEDCONCERTS;
                        break;

                    default:
                }

                setCurrentIndicator();
            }
        });

        //set tab background click listeners
        LinearLayout infoTab = (LinearLayout) findViewById(R.id.linearLayoutPage1Background);
        // The info tab may be absent on tablets, so its listener is optional. The second and third
        // backgrounds must exist, or the casts below throw.
        if (infoTab != null) {
            infoTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentlySelectedItem = CURRENT_ITEM_INFO;
                    showCurrentViewPagerItem();
                }
            });
        }
        ((LinearLayout) findViewById(R.id.linearLayoutPage2Background)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlySelectedItem = CURRENT_ITEM_TRACKS;
                showCurrentViewPagerItem();
            }
        });
        ((LinearLayout) findViewById(R.id.linearLayoutPage3Background)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlySelectedItem = CURRENT_ITEM_RELATEDCONCERTS;
                showCurrentViewPagerItem();
            }
        });
    }
    private void setupTabs() {
        // On tablets, the first tab and its two indicator cells are removed or restored to match
        // the pager's page count.
        if (FenberenApplication.isTablet(getApplicationContext())) {
            // Hide or show the Info tab depending on the number of ViewPager pages
            TableRow titleTableRow = (TableRow) findViewById(R.id.tableRowTitles);
            removeOrAddTab(titleTableRow, R.id.linearLayoutPage1Background);

            TableRow firstIndicatorRow = (TableRow) findViewById(R.id.indicatorTableRow1);
            removeOrAddTab(firstIndicatorRow, R.id.row1FirstTabIndicator);

            TableRow secondIndicatorRow = (TableRow) findViewById(R.id.indicatorTableRow2);
            removeOrAddTab(secondIndicatorRow, R.id.row2FirstTabIndicator);
        }

        // Moves the pager to the selected tab first, then draws that tab's indicator.
        showCurrentViewPagerItem();
        setCurrentIndicator();
    }


    // Shows the ViewPager page for the selected tab
    private void showCurrentViewPagerItem() {
        // Maps currentlySelectedItem to a pager index. With three pages, info, tracks and related
        // are 0, 1 and 2; with two pages, related is 1 and both info and tracks are 0.
        int item = 0;

        View infoTab = findViewById(R.id.linearLayoutPage1Background);
        if (infoTab  != null) { // 3 items
            switch (currentlySelectedItem) {
                case CURRENT_ITEM_TRACKS:
                    item = 1;
                    break;
                case CURRENT_ITEM_RELATEDCONCERTS:
                    item = 2;
                    break;
            }
        } else { // 2 items
            item = 0;

            switch (currentlySelectedItem) {
                case CURRENT_ITEM_RELATEDCONCERTS:
                    item = 1;
                    break;
            }
        }

        _mViewPager.setCurrentItem(item);
    }

    /**
     * Carries one load result to the main handler. Its concertHash and concertTracks fields shadow
     * the fragment's own fields and hold only this result.
     */
    private class LoadedConcertRunnable implements Runnable {
        private final String TAG = "." + LoadedConcertRunnable.class.getSimpleName();

        boolean success;
        boolean autoPlay;
        boolean isCodecReload;
        String codecRequested;
        HashMap<Object, Object> concertHash;
        Object[] concertTracks;


        public LoadedConcertRunnable(boolean success,
                                     boolean autoplay,
                                     boolean isCodecReload,
                                     String codecRequested,
                                     HashMap<Object, Object> concertHash,
                                     Object[] tracks) {
            this.success = success;
            this.autoPlay = autoplay;
            this.isCodecReload = isCodecReload;
            this.codecRequested = codecRequested;
            this.concertHash = concertHash;
            this.concertTracks = tracks;
        }
        @Override
        public void run() {
            // Does nothing when the fragment is no longer alive, since the result is handled up to
            // 300 ms after the load finishes.
            if (FenberenActivity.isFragmentAlive(ConcertViewFragment.this)) {

                allThingsVideo.mVideoCodecs.reset();

                if (!success) {
                    prepareFailedNetworkLayout();
                } else {
                    // The fragment's backing data is replaced first. The stream URL is then read
                    // from the fragment's tracks for a selected track (index >= 0) and from this
                    // result's play_URL otherwise.
                    updateVideoPlayingFragmentBackingData(concertHash, concertTracks, codecRequested);

                    String streamURL;
                    if (currentlySelectedTrack >= 0) {
                        streamURL = ((HashMap) tracks[currentlySelectedTrack]).get("song_URL").toString();
                    } else {
                        streamURL = concertHash.get("play_URL").toString();
                    }

                    // A plain load builds the whole success layout. An autoplay or codec reload
                    // builds it only if the fragment is not yet initialized, then refreshes the
                    // track adapter.
                    if (!autoPlay && !(isCodecReload)) {
                        setNetworkQuerySuccessLayout(tracks);
                    } else {
                        if (!isinitialized) {
                            setNetworkQuerySuccessLayout(tracks);
                        }

                        fragmentTracks.trackAdapter.setNewSongData(tracks);
                        fragmentTracks.trackAdapter.notifyDataSetChanged();

                        // With autoplay, playback restarts at currentVideoPosition with the resume
                        // check skipped. Otherwise the earlier state is restored: the resume
                        // layout for a stopped video that can resume, a re-run of the URL for a
                        // paused one, the resume layout while casting, and the default layout in
                        // every other case.
                        if (autoPlay) {
                            mRecentlyWatched.setSkip(true); // skip checking video playback resumption
                            playVideo(streamURL, videoView, currentVideoPosition, false); // auto play the next video
                        } else {

                            if (!isPlaying() && !isPaused()) {
                                if (isVideoPlaybackResumeable(tracks, currentVideoPosition, currentVideoTotalTime)) {
                                    setResumeVideoLayout();
                                    return;
                                }

                            } else if (isPaused()) {
                                VideoPlayingFragment.SetVideoURL cot = new SetVideoURL(streamURL);
                                cot.execute();
                                return;

                            } else if (checkCastPlaybackInProgress()) {
                                setResumeVideoLayout();
                                return;
                            }

                            setDefaultVideoLayout();
                        }
                    }
                }
            } else {
                Logging.logInfoIfEnabled(ConcertViewFragment.TAG + TAG, "run :: Execution skipped...Fragment seems to have already been detatched", Log.DEBUG);
            }
        }
    }

    /**
     * Receives the related-concerts response. relatedConcerts must be set through
     * setRelatedConcertsObject before the response arrives.
     */
    private class RelatedConcertsApiSync implements FenberenApiSyncListener {
        final String TAG = RelatedConcertsApiSync.class.getSimpleName();

        private FenberenFragmentConverter.Concerts relatedConcerts;

        @Override
        public void onResponseReceived(HashMap response, String apiService, String jsonUp, String jsonReturn) {
            if (FenberenActivity.isFragmentAlive(ConcertViewFragment.this)) {

                // When concerts came back, the grid adapter is built. Otherwise a message is
                // chosen in this order: no response means the network is unavailable, an empty
                // list means no related concerts, an 'error' key shows that error, and anything
                // else keeps the generic no-concerts text.
                if (relatedConcerts.getConcerts() != null && relatedConcerts.getConcerts().length > 0) {
                    buildRelatedConcertsAdapter(relatedConcerts);


                } else {
                    String errorMsg = getString(R.string.noConcerts);

                    if (response == null) {
                        errorMsg = getString(R.string.General_NetworkUnavailable);
                    } else if (relatedConcerts.getConcerts() != null && relatedConcerts.getConcerts().length == 0) {
                        errorMsg = getString(R.string.noRelated);

                    } else if (response.containsKey("error")) {
                        errorMsg = getString(R.string.General_Sorry) + "..." + getString(R.string.General_Error) + " " + response.get("error").toString();
                    }

                    // The message gets the same default padding as the failed-network layout, 15
                    // dp left and 5 dp top.
                    fragmentRelated.recommendationMsgPaddingLeft = getDPfromInt(15, getResources()); //DEFAULT PADDING
                    fragmentRelated.recommendationMsgPaddingTop = getDPfromInt(5, getResources());  //DEFAULT PADDING
                    fragmentRelated.qRecommendationMsgPaddingSet = true;
                    fragmentRelated.recommendationMessageText = errorMsg;
                    fragmentRelated.refresh(getActivity().getResources().getConfiguration());
                }
            } else {
                Logging.logInfoIfEnabled(ConcertViewFragment.TAG, TAG + "Fragment is dead.  Not building related concerts adapter!", Log.WARN);
            }
        }

        public void setRelatedConcertsObject(FenberenFragmentConverter.Concerts relatedConcerts) {
            this.relatedConcerts = relatedConcerts;
        }
    }
}
