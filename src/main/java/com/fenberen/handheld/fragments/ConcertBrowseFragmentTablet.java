/*
 * Hosts three concert pages in a swipeable view pager, in order A-Z, Decade and Genre, with an
 * indicator arrow under the selected tab. onGetItem creates the pages and instantiateItem keeps a
 * typed reference to each, subscribing this controller to their request-completed events.
 * getConcerts sends every request to the A-Z page and locks swiping. onRequestComplete then either
 * hands the results to updateController or restores the tab title, and onCheckForceReloadTab puts
 * the A-Z page back on its default filter and unlocks swiping.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenberen.core.R;

import java.util.ArrayList;

public class ConcertBrowseFragmentTablet extends ConcertBrowseFragmentController implements ConcertBrowseFragmentController.OnCheckForceReloadTabListener, ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener {

    public static final String TAG = ConcertBrowseFragmentTablet.class.getSimpleName();
    // Define ArrayList to hold references to our indicator arrow ImageView objects
    ArrayList<ImageView> qTabArrowsArray;
    // Define sub-fragments so we can call their initTermsAndConcerts() function when the viewpager
    // page scrolling operation has finished
    private ConcertBrowseFragmentTabletConcerts qConcertsFragmentAthruZ, qConcertsFragmentGenre, qConcertsFragmentDecade;
    // Define a RelativeLayout object used to hold the concertbrowse_tab_arrows_container layout
    private RelativeLayout concertbrowse_tab_arrows_container;

    /**
     * Jumps to page 0 and disables swiping before the request, which also hides the arrows. The
     * A-Z page's filter fields are set inside a posted runnable, so they run later on the
     * handler's thread. qConcertsFragmentAthruZ must already be assigned by instantiateItem by
     * then.
     */
    @Override
    protected void getConcerts(final int requestType, final String filter, final String filterValue,
            final int concertsLimit) {
        // Change the Fragment title text view
        setResultsFragmentTitle(getString(R.string.loading));
        setCustomActionBarTextView(mCurrentConcertsResultsFragmentTitle);

        // Always set current visible fragment to AtoZ when initiating the retrieval of concerts
        currentVisibleFragment = 0;
        _mViewPager.setCurrentItem(currentVisibleFragment);
        toggleViewPagerEnabled(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                qConcertsFragmentAthruZ.fragmentTermsFilter = filter;
                qConcertsFragmentAthruZ.fragmentTermsFilterValue = filterValue;
                qConcertsFragmentAthruZ.qLoadConcertsRequested = false;
                qConcertsFragmentAthruZ.setFullScreenImageWidth(fullScreenImageWidth);
                qConcertsFragmentAthruZ.retrieveConcerts(requestType, concertsLimit,
                        filter, filterValue,
                        ConcertBrowseFragmentTablet.this);
            }
        });

    }

    @Override
    public void initializeTabs() {
        // The list order Artist, Decade, Genre lines up with pager positions 0, 1, 2. It is filled
        // before super.initializeTabs so the base sees all three tabs.
        qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabArtist));
        qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabDecade));
        qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabGenre));
        super.initializeTabs();
    }

    @Override
    protected void initializeViewPager() {
        super.initializeViewPager();

        // The child id is set after the base pager setup has run.
        _mViewPager.setChildId(R.id.scrollView);
    }

    /**
     * Uses the same position mapping as onGetItem and throws for any other position. Subscribing
     * here as well as in onGetItem puts the listener on whichever fragment instance the pager
     * hands back.
     */
    @Override
    protected Fragment instantiateItem(Fragment fragment, int position) {
        switch (position) {
            case 0:
                qConcertsFragmentAthruZ = (ConcertBrowseFragmentTabletConcerts) fragment;
                break;
            case 1:
                qConcertsFragmentDecade = (ConcertBrowseFragmentTabletConcerts) fragment;
                break;
            case 2:
                qConcertsFragmentGenre = (ConcertBrowseFragmentTabletConcerts) fragment;
                break;
            default:
                throw new IllegalArgumentException("You're doing something terribly wrong.");
        }

        // Subscribe to events from our fragment
        ((ConcertBrowseFragmentTabletConcerts) fragment).setOnRetrieveConcertsRequestCompletedListener(this);

        return fragment;
    }

    @Override
    protected void loadDefaultView() {
        // This flag is passed to newInstance only for position 0. Clearing it lets the A-Z page
        // load on creation, while the Decade and Genre pages are always created with true.
        qOverrideInitialLoadRequest = false;
    }

    @Override
    public void modTabsUI(int qIndex) {
        // Make the highlighted tab's width larger and reset the width of the rest of them
        super.modTabsUI(qIndex);

        ImageView curImgView;

        // Move the arrow image into place and give the visually selected tab focus
        for (int i = 0; i < qTabArrowsArray.size(); i++) {
            // Arrows are matched by comparing their tag string with the index, so qIndex 1 shows
            // the arrow tagged "1". An index with no matching tag hides every arrow. One example
            // is the 2000 passed by toggleViewPagerEnabled when no arrow has that tag.
            curImgView = qTabArrowsArray.get(i);
            // Make the current image shown
            if (curImgView.getTag().toString().equals(Integer.toString(qIndex))) {
                curImgView.setVisibility(View.VISIBLE);
            }
            // Hide all other image views
            else {
                curImgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCheckForceReloadTab(int tabSelectedIndex) {
        // Reset the A-Z fragment to its default filter if another filter is applied
        currentVisibleFragment = 0;
        // Only acts when the A-Z filter differs from its default, compared case-insensitively.
        // Otherwise the sole change is currentVisibleFragment returning to 0.
        final String placeholder = qConcertsFragmentAthruZ.getDefaultFragmentFilter();
        if (!qConcertsFragmentAthruZ.fragmentTermsFilter.equalsIgnoreCase(placeholder)) {
            qConcertsFragmentAthruZ.fragmentTermsFilter = qConcertsFragmentAthruZ
                    .getDefaultFragmentFilter();
            qConcertsFragmentAthruZ.fragmentTermsFilterValue = qConcertsFragmentAthruZ
                    .getLastDefaultFragmentTermsFilterValue();

            // If initTermsAndConcerts returns false, the default concerts are requested explicitly
            // instead.
            if (!qConcertsFragmentAthruZ.initTermsAndConcerts()) {
                qConcertsFragmentAthruZ.retrieveDefaultConcerts();
            }
            toggleViewPagerEnabled(true);
            // Enabling swiping does not reselect a tab, so tab 0 is highlighted here.
            modTabsUI(0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.concertbrowse, container, false);
        // Setup the custom ImageView array for use with moving the tab arrows
        qTabArrowsArray = new ArrayList<ImageView>();
        // Arrows are stored in order 1, 2, 3, and modTabsUI scans them all by tag.
        qTabArrowsArray.add((ImageView) root.findViewById(R.id.indicatorArrow1));
        qTabArrowsArray.add((ImageView) root.findViewById(R.id.indicatorArrow2));
        qTabArrowsArray.add((ImageView) root.findViewById(R.id.indicatorArrow3));

        concertbrowse_tab_arrows_container = (RelativeLayout) root.findViewById(R.id.concertbrowse_tab_arrows_container);

        // Common UI objects and the force-reload listener are set before the base view setup. The
        // inflated layout is handed to super as its container argument.
        super.initCommonUIObjects(root);

        // Subscribe to force reload tab events
        qOnForceReloadTabListener = this;

        return super.onCreateView(inflater, root, savedInstanceState);
    }

    @Override
    public Fragment onGetItem(int i) {
        ConcertBrowseFragmentTabletConcerts retrievedFragment = null;
        switch (i) {
            case 0: // A-Z Concerts
                retrievedFragment = ConcertBrowseFragmentTabletConcerts.newInstance(0,
                        qOverrideInitialLoadRequest);
                break;
            case 1: // Sub-Decade Concerts
                // Decade and Genre pages never load on creation. They load when the pager settles
                // on them in onViewPagerPageScrollFinished.
                retrievedFragment = ConcertBrowseFragmentTabletConcerts.newInstance(1, true);
                break;
            case 2: // Sub-Genre Concerts
                retrievedFragment = ConcertBrowseFragmentTabletConcerts.newInstance(2, true);
                break;
            default:
                throw new IllegalArgumentException("You're doing something terribly wrong.");
        }

        // Subscribe to events from our fragment
        ((ConcertBrowseFragmentTabletConcerts) retrievedFragment)
                .setOnRetrieveConcertsRequestCompletedListener(this);

        return retrievedFragment;
    }

    @Override
    public void onRequestComplete(com.syrelia.json.Concerts concerts) {
        String filter = concerts.getCurrentFilter();
        String filterValue = concerts.getCurrentFilterValue();
        // The first two titles are matched case-insensitively, and "collection" and the ResultsFor
        // string by case-sensitive contains. Any match treats the response as a filtered result:
        // swiping stays off and updateController takes the concerts. Any other title restores the
        // tab title for currentVisibleFragment and syncs the nav drawer.
        String parsedTitle = deriveResultsTitleFromFilterAndValue(filter, filterValue);

        // Update the TextView
        if (parsedTitle.equalsIgnoreCase("New Releases") || parsedTitle.equalsIgnoreCase("Top Watched") ||
                parsedTitle.contains("collection")  || parsedTitle.contains(getString(R.string.ConcertBrowse_ResultsFor))) {
            toggleViewPagerEnabled(false);
            updateController(concerts);
        }
        else {
            super.setResultsFragmentTitle(getActionBarTextForViewPagerPage(currentVisibleFragment));
            super.setCustomActionBarTextView(mCurrentConcertsResultsFragmentTitle);
            checkUpdateSelectedNavDrawerMenuItem(mCurrentConcertsResultsFragmentTitle);
        }
    }

    @Override
    protected void onViewPagerPageScrollFinished(int qNewPage) {
        // Only the page the pager settled on is initialised. Values other than 0, 1 or 2 skip the
        // switch.
        switch (qNewPage) {
            case 0:
                qConcertsFragmentAthruZ.initTermsAndConcerts();
                break;
            case 1:
                qConcertsFragmentDecade.initTermsAndConcerts();
                break;
            case 2:
                qConcertsFragmentGenre.initTermsAndConcerts();
                break;
        }

        // Ensure that the default filter values returned after swiping are correct
        qConcertsFragmentAthruZ.fragmentTermsFilterValue = "";
    }

    @Override
    protected void setInitialVisibleBrowseFragment() {
        // Browsing always starts on the A-Z page.
        currentVisibleFragment = 0;
    }

    /**
     * Convenience method for enabling/disabling view pager swiping functionality.
     */
    protected void toggleViewPagerEnabled(boolean enabled) {
        // Disabling also calls modTabsUI(2000), which clears the tab highlight when no arrow has
        // tag "2000", and hides the arrow container. Enabling only shows the container again.
        _mViewPager.setSwipeEnabled(enabled);
        if (enabled) {
            concertbrowse_tab_arrows_container.setVisibility(View.VISIBLE);
        }
        else {
            modTabsUI(2000);
            concertbrowse_tab_arrows_container.setVisibility(View.GONE);
        }
    }
}
