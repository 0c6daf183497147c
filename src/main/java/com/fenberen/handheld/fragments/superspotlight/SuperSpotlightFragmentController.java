/*
 * Hosts the spotlight screen. It loads the spotlight tiers either from a map saved in the instance
 * state or from the API through SpotlightTiers. It then shows one tab per tier in a ViewPager
 * under a SlidingTabLayout, or a tap-to-retry layout when the tiers map comes back null. Both load
 * paths end in the same callback, which picks the success or failed layout, and only the success
 * layout creates the pager adapter. Video playback is cancelled through SpotlightVideosAdapter on
 * pause, on hide and before a refresh (each after a 100 ms delay), and at once when a swipe
 * settles on a new page.
 */
package com.fenberen.handheld.fragments.superspotlight;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syrelia.json.SpotlightTiers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.core.widgets.SlidingTabLayout;
import com.fenberen.handheld.fragments.StateManagerFragment;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.ParseException;

public class SuperSpotlightFragmentController extends StateManagerFragment implements Logging.MessageLogger {

	/**
	 * Bundle keys under which onSaveInstanceState stores the current page and the raw tiers map;
	 * onCreateView reads them back.
	 */
	private final String INIT_ARG_VIEWPAGER_PAGE = "initArgViewPagerPage";
    private final String INIT_ARG_SPOTLIGHT_TIERS_DATA = "initArgSpotlightTiersData";

    public static final String TAG = SuperSpotlightFragmentController.class.getSimpleName();
    public boolean qLogging = false;
    /**
     * Page to select once the adapter is attached; it starts at 0 and changes only when saved
     * state is restored, so a fresh load opens the first tier.
     */
    private int qCurrentViewPagerPage = 0;
    private SpotlightTiers qSpotlightTiers;
	/**
	 * Tiers map restored from saved state; when non-null, the first load rebuilds titles from it
	 * instead of calling the API, while a refresh bypasses it.
	 */
	private HashMap qSpotlightTiersData;

	/**
	 * Completion handler for both load paths: it is handed to SpotlightTiers as its listener and
	 * is also called directly, with all nulls, for cached data. It ignores its arguments and
	 * judges success only by whether qSpotlightTiers now holds a non-null map.
	 */
	private FenberenApiSyncListener qSuperSpotlightCallback = new FenberenApiSyncListener() {
        @Override
        public void onResponseReceived(HashMap result, String apiService, String jsonUp, String jsonReturn) {
            logMessage("SpotlightTiersListener :: onResponseReceived :: The call has returned!....", Log.INFO);
            // A response can arrive after the view is gone, and the layout methods use widgets
            // that onDestroyView nulls out, so the result is dropped.
            if (getView() == null)
                return;
            if (qSpotlightTiers.getSpotlightTiersMap() != null) {
                setNetworkQuerySuccessLayout();
            } else {
                setNetworkQueryFailedLayout();
            }
        }
    };

    private ViewPager qSuperSpotlightViewPager;
    private SlidingTabLayout qSuperSpotlightSlidingTabLayout;
    private LinearLayout qSuperSpotlightNetworkLostLayout;
    /**
     * Cancels playback once per real page change: onPageSelected only raises a flag, and the
     * cancel waits until the scroll comes to rest. Swiping from page 0 to 1 sets qCurrentPage to 1
     * and raises the flag; the next SCROLL_STATE_IDLE cancels playback and clears the flag. A drag
     * that snaps back to page 0 never raises it, so nothing is cancelled.
     */
    private ViewPager.OnPageChangeListener qSuperSpotlightOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        public static final String TAG = " :: OnPageChangedListener :: ";
        private int qCurrentPage = 0;
        private boolean qFlagPageChanged = false;
        @Override
        public void onPageSelected(int position) {
            logMessage(TAG + "OnPageSelected :: Invoked....New Position = " + Integer.toString(position), Log.VERBOSE);
            if (position != qCurrentPage) {
                qCurrentPage = position;
                qFlagPageChanged = true;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            logMessage(TAG + "onPageScrollStateChanged :: Invoked....New State = " + Integer.toString(state), Log.INFO);
            if (state == ViewPager.SCROLL_STATE_IDLE && qFlagPageChanged) {
                SpotlightVideosAdapter.cancelVideoPlayback(true);
                qFlagPageChanged = false;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    private SuperSpotlightViewPagerAdapter qSuperSpotlightViewPagerAdapter;

    public SuperSpotlightFragmentController()
    {

    }

    @Override
    public void setActionBarLayout() {
        // The title is set before calling the superclass so its toolbar layout can use this
        // fragment's menu title.
        qFragmentToolbarTitleText = getString(mCurrentFenberenFragmentEnum.getCurrentFragmentMenuTitleResource());
        super.setActionBarLayout();
    }
    
    @Override
	public void logMessage(String sLine, int sLevel) {
		// Messages are dropped unless qLogging is set, and it defaults to false.
		if(qLogging)
			Logging.logInfoIfEnabled(TAG, sLine, sLevel);
	}


	/**
	 * Locking on a handheld requests NOSENSOR and then PORTRAIT, and the second request is the one
	 * left in effect; tablets, and any unlock, get SCREEN_ORIENTATION_SENSOR.
	 */
	private void setLockedScreenOrientation(boolean pLockScreen) {
		//For Handhelds, we want to lock the screen to one orientation....Tablets, No need to.
		int sOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		if (pLockScreen && !FenberenApplication.isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			sOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		setRequestedOrientation(sOrientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the application reports itself dead, the activity is finished and both the
		// orientation lock and the page tracking are skipped.
		if (FenberenApplication.amIDead()) {
			finish();
			return;
		}

		setLockedScreenOrientation(true);
		trackActivityView("/superSpotlight");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Amazon builds install the billing handler here and other builds do it in
		// onActivityCreated, so each build sets it up in one of the two callbacks.
		if (FenberenApplication.isAmazonBuild())
			setBillingHandler(TAG);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (FenberenActivity.isFragmentAlive(this)) {
			if (hidden)
				checkStopCurrentVideoPlayback(true);
			// The handheld portrait lock returns when the fragment is shown and is released to the
			// sensor when it is hidden.
			setLockedScreenOrientation(!hidden);

			//Dispatch the onHiddenChanged event to the child fragments. Since child fragments use FragmentStatePagerAdapter,
			//the Fragment itself still gets hidden...but the view itself maintains a state independent of the way we set it here...So
			//We need to do essentially fire the onHiddenChanged event manually for all of the child fragments...
			//The adapter only exists once the spotlight tiers have loaded successfully.
			if (qSuperSpotlightViewPagerAdapter != null)
				qSuperSpotlightViewPagerAdapter.dispatchOnHiddenChanged(hidden);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		checkStopCurrentVideoPlayback(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//Clean up references that can delay garbage collections here...
		this.qSuperSpotlightOnPageChangeListener = null;
        this.qSuperSpotlightViewPager.setOnPageChangeListener(null);
		this.qSuperSpotlightViewPagerAdapter = null;
        this.qSuperSpotlightViewPager.setAdapter(null);
		this.qSuperSpotlightCallback = null;
		this.qSuperSpotlightSlidingTabLayout.setCustomTabColorizer(null);
		this.qSuperSpotlightSlidingTabLayout.setOnPageChangeListener(null);
        this.qSuperSpotlightSlidingTabLayout.setViewPager(null);
		this.qSuperSpotlightSlidingTabLayout = null;
		this.qSuperSpotlightNetworkLostLayout.setOnClickListener(null);
		this.qSuperSpotlightNetworkLostLayout = null;
        // Empties Fresco's in-memory image caches as the view is torn down.
        Fresco.getImagePipeline().clearMemoryCaches();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the portrait lock from onCreate, so the host activity can rotate again once this
		// fragment is destroyed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (FenberenApplication.amIDead()) {
            finish();
            return null;
        }
        //Restore any relevant instance state vars, if any....
        if (savedInstanceState != null) {
            // The saved map may be null if the tiers never loaded, and in that case the first load
            // queries the API again.
            qCurrentViewPagerPage = savedInstanceState.getInt(INIT_ARG_VIEWPAGER_PAGE);
            qSpotlightTiersData = ((HashMap) savedInstanceState.getSerializable(INIT_ARG_SPOTLIGHT_TIERS_DATA));
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.superspotlight, container, false);

		this.qSuperSpotlightViewPager = ((ViewPager) view.findViewById(R.id.superSpotlightViewPager));
        this.qSuperSpotlightSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        this.qSuperSpotlightSlidingTabLayout.setDistributeEvenly(true);
        // Every tab uses the same indicator colour, whatever its position.
        this.qSuperSpotlightSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return SuperSpotlightFragmentController.this.getResources().getColor(R.color.sliding_tab_strip);
            }
        });
        this.qSuperSpotlightNetworkLostLayout = (LinearLayout) view.findViewById(R.id.superSpotlightNetworkLostLayout);
        // Tapping the failure layout retries the load with the app-wide caches cleared.
        this.qSuperSpotlightNetworkLostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshSuperSpotlight();
            }
        });

        // The inflated layout goes to the superclass as its container argument, and whatever the
        // superclass returns becomes the fragment's view.
        return super.onCreateView(inflater, view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!FenberenApplication.isAmazonBuild())
			setBillingHandler(TAG);

        // Starts the first load after the view exists, reusing a restored tiers map when one is
        // present.
        getSuperSpotlightDataFromApi(false);


	}

    /**
     * With ignoreCachedData set, the app-wide loaded tiers and spotlights are cleared and the
     * saved map is bypassed, so the API is queried. Without it, a restored map is rebuilt locally
     * and the callback fires at once; otherwise the API is queried. A new SpotlightTiers is
     * created on every call, so the callback reads the latest one. A ParseException is only
     * printed, and no layout is chosen here.
     */
    private void getSuperSpotlightDataFromApi(boolean ignoreCachedData) {
        if (ignoreCachedData) {
            FenberenApplication.Fenberen.loadedSpotlightTiers.clear();
            FenberenApplication.Fenberen.loadedSpotlights.clear();
        }
        qSpotlightTiers = new SpotlightTiers(FenberenApplication.Fenberen.getProfile(), R.string.web_services, R.string.secure_web_services, qSuperSpotlightCallback);
        try {
            if (qSpotlightTiersData != null && !ignoreCachedData) {
                qSpotlightTiers.buildSpotlightTierTitles(qSpotlightTiersData);
                qSuperSpotlightCallback.onResponseReceived(null, null, null,null);
            } else
                qSpotlightTiers.getSpotlightTiers();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the cancel on the view's handler 100 ms later instead of running it now; with no view,
     * or no handler because the view is detached, nothing is cancelled.
     */
    private void checkStopCurrentVideoPlayback(final boolean resetValues) {
        if (getView() == null || getView().getHandler() == null)
            return;
        getView().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SpotlightVideosAdapter.cancelVideoPlayback(resetValues);
            }
        }, 100);
    }

    /**
     * Only View.VISIBLE shows the spinner, and any other value, INVISIBLE included, maps to GONE.
     * The spinner lives in the parent of this fragment's view, so getView() must be non-null and
     * attached to a parent.
     */
    private void setMainContentViewProgressBarSpinnerVisibility(int pVisibility) {
        boolean progressBarVisibility = false;
        if (pVisibility == View.VISIBLE)
            progressBarVisibility = true;

        ProgressBar pb = ((ProgressBar) ((ViewGroup) getView().getParent()).findViewById(R.id.content_view_progressbar));
        pb.setVisibility(progressBarVisibility ? View.VISIBLE : View.GONE);

    }

    /**
     * Order matters: setUIViewsVisibility(GONE) also hides the spinner, so the spinner is shown
     * after that call and stays up until the callback picks a layout.
     */
    private void refreshSuperSpotlight() {
        this.qSuperSpotlightNetworkLostLayout.setVisibility(View.GONE);
        setUIViewsVisibility(View.GONE);
        setMainContentViewProgressBarSpinnerVisibility(View.VISIBLE);
        getSuperSpotlightDataFromApi(true);
    }

    private void setNetworkQuerySuccessLayout() {
        setUIViewsVisibility(View.VISIBLE);
        // A new adapter is built on each successful load, replacing any earlier one; this runs
        // only after the callback saw a non-null tiers map, which the adapter's constructor reads.
        this.qSuperSpotlightViewPagerAdapter = new SuperSpotlightViewPagerAdapter(getChildFragmentManager(), this.qSpotlightTiers);
        // Keeps one page on each side of the current one instantiated.
        this.qSuperSpotlightViewPager.setOffscreenPageLimit(1);
        this.qSuperSpotlightViewPager.setAdapter(this.qSuperSpotlightViewPagerAdapter);
        // Reselects the restored page, or page 0 on a fresh load.
        this.qSuperSpotlightViewPager.setCurrentItem(this.qCurrentViewPagerPage);
        this.qSuperSpotlightSlidingTabLayout.setViewPager(this.qSuperSpotlightViewPager);
        this.qSuperSpotlightSlidingTabLayout.setOnPageChangeListener(this.qSuperSpotlightOnPageChangeListener);
    }

    /**
     * setUIViewsVisibility hides the retry layout, so it must run before the layout is shown again
     * below.
     */
    private void setNetworkQueryFailedLayout() {
        setMainContentViewProgressBarSpinnerVisibility(View.GONE);
        setUIViewsVisibility(View.GONE);
        this.qSuperSpotlightNetworkLostLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the retry layout and the spinner, then sets the pager and makes the tab strip
     * follow the pager; the comparisons skip setVisibility calls that would change nothing.
     */
    private void setUIViewsVisibility(int visibility) {

        this.qSuperSpotlightNetworkLostLayout.setVisibility(View.GONE);
        setMainContentViewProgressBarSpinnerVisibility(View.GONE);

        // If the actual visibility of the view pager does not equal `visibility`, update it....
        if (this.qSuperSpotlightViewPager.getVisibility() != visibility) {
            this.qSuperSpotlightViewPager.setVisibility(visibility);
        }

        // If the visibility value of the view pager does not match that of the
        // sliding tab layout, update it...
        if (this.qSuperSpotlightSlidingTabLayout.getVisibility() != this.qSuperSpotlightViewPager.getVisibility()) {
            this.qSuperSpotlightSlidingTabLayout.setVisibility(this.qSuperSpotlightViewPager.getVisibility());
        }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Passes configuration changes on to the tab strip.
        this.qSuperSpotlightSlidingTabLayout.onConfigurationChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves the page shown now and the tiers map; onCreateView reads both back, and a null map
        // just means the API is queried again.
        outState.putInt(INIT_ARG_VIEWPAGER_PAGE, this.qSuperSpotlightViewPager.getCurrentItem());
        outState.putSerializable(INIT_ARG_SPOTLIGHT_TIERS_DATA, this.qSpotlightTiers.getSpotlightTiersMap());
        super.onSaveInstanceState(outState);
	}

	@Override
	public void fragmentConversionUpdateUI(boolean pDataLoadedSuccessfully) {
		// After the superclass update, any playing video is stopped and the tiers are reloaded
		// from the API with caches cleared, whatever pDataLoadedSuccessfully is.
		super.fragmentConversionUpdateUI(pDataLoadedSuccessfully);
        checkStopCurrentVideoPlayback(true);
        refreshSuperSpotlight();
    }

    @Override
	public boolean fragmentConversionReinitializeBilling() {
		// Billing is set up only when the package name lacks "amazon"; true is returned either
		// way.
		if (!getPackageName().contains("amazon"))
			setBillingHandler(TAG);
		return true;
	}

	@Override
	public boolean fragmentConversionGoBackToSubscriptionAfterLogin() {
		fragmentConversionDoSubscribe(null, this, TAG);
		// Returning without checking the result...
		return true;
	}

	@Override
	public boolean fragmentConversionDoSubscribe(View v, Fragment parentFragment, String billingHandlerID) {
		doSubscribe(v, parentFragment.getActivity(), billingHandlerID);
		//No need to check the result...
		return true;
	}

	@Override
	public void trackActivityView(String s) {
		// Page views use the analytics instance obtained with the app's UA code, while events
		// fetch the instance without passing that code.
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(s);
	}

	@Override
	public void trackActivityEvent(String eventName, String eventAction, String eventLabel, int appearsInFenberenFragment) {
		AnalyticsUtils.getInstance(this).trackEvent(eventName, eventAction, eventLabel, appearsInFenberenFragment);
	}

}
