/*
 * Builds a home screen made of a stage gallery and, below it, a vertical stack of horizontally
 * scrolling tier rows, one per entry of a tiers map. onCreateView binds the views and hooks a
 * retry listener to both network-lost layouts. onActivityCreated and fragmentConversionUpdateUI
 * both go through checkUpdateSpotlightDataAndUI, which fetches, refreshes or only resizes.
 * initializeConcertTiersViews inflates one row per tier, and createAndAddAdapterView gives each
 * row a HorizontalListView whose adapter kind depends on whether the row tag contains "mini
 * promo". Item sizes come from getConcertItemWidthFromOrientation, which the mini promo sizing and
 * the row height both build on.
 */
package com.fenberen.handheld.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenBaseAdapter;
import com.fenberen.core.FenberenGallery;
import com.fenberen.core.R;
import com.fenberen.core.StageAdapter;
import com.fenberen.horzListView.HorizontalListView;
import com.fenberen.utils.HeapReaper;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainHomeFragment extends SpotlightFragment
{
    public static final String TAG = MainHomeFragment.class.getSimpleName();
    /**
     * Request types for setClickListenerOnTab; each one picks a filter and value pair that goes
     * into the browse bundle.
     */
    public static final int PREPARE_FEATURES = 0;
    public static final int PREPARE_NEW_RELEASES = 1;
    public static final int PREPARE_TOP_WATCHED = 2;
    /**
     * Tag put on every row's HorizontalListView, so resizeSpotlightTiers can find the list inside
     * a row with findViewWithTag.
     */
    protected static final String ROW_ADAPTER_VIEW_TAG = "adapterView";
    /**
     * Base padding that is scaled by a multiplier and passed to getDPfromInt. For a phone in
     * portrait, 12 * 1.4 = 16.8, which is truncated to 16. It is static and mutable, so all
     * instances share it.
     */
    public static int horzScrollViewItemLeftPadding = 12;
    /**
     * initializeConcertTiersViews searches the view tree for this tag to decide whether to create
     * the tier container or reuse it.
     */
    private final String TIER_DATA_CONTAINER_LAYOUT_TAG = "tierDataContainer";
    /**
     * This field and the two below are bound in onCreateView. Every method that touches them
     * assumes onCreateView has already run.
     */
    private ProgressBar tiersLoadingProgressBar;
    private LinearLayout mBottomContainerLinearLayout;
    private LinearLayout tiersNetworkLostLayout;

    public MainHomeFragment(){super();}

    /**
     * Hands the saved current tier and selected genres to the parent constructor.
     */
    public MainHomeFragment(String state_SpotlightCurrentTier, String[] state_SelectedGenres)
    {
        super(state_SpotlightCurrentTier, state_SelectedGenres);
    }

    /**
     * Vertical container holding one tagged RelativeLayout per tier. It stays null until the first
     * initializeConcertTiersViews call, which is why refreshSpotlight and resizeSpotlightTiers
     * check it for null.
     */
    private LinearLayout mBottomContainerContentLinearLayout;

    /**
     * Creates a fresh HorizontalListView and tags it so it can be found later. The caller adds it
     * to the row and sets its layout.
     */
    private AdapterView<?> buildConcertsAdapterView(RelativeLayout rowLayout)
    {
        AdapterView<?> targetAdapterView;
        targetAdapterView = new HorizontalListView(getActivity());
        targetAdapterView.setTag(ROW_ADAPTER_VIEW_TAG);
        return targetAdapterView;
    }

    /**
     * Chooses among four cases in order. With no spotlight data, it sizes the gallery and fetches
     * with false. If a refresh is due, it rebuilds everything. If both progress bars are hidden,
     * it only resizes, and only on an orientation change. Otherwise a load is still showing
     * progress, and the retrieve listener is called with all-null arguments.
     */
    private void checkUpdateSpotlightDataAndUI()
    {
        if (mSpotlightData == null)
        {
            setStageGallerySize();
            getSpotlightDataFromApi(false);
        }
        else if (checkFragmentApiRefresh())
        {
            refreshSpotlight();
        }
        else if (stageLoadingProgressBar.getVisibility() != View.VISIBLE && tiersLoadingProgressBar.getVisibility() != View.VISIBLE)
        {
            //Only resize when the orientation changed since the last layout pass
            int orientation = getResources().getConfiguration().orientation;
            // Compares against the orientation recorded at the last layout, so returning to the
            // fragment in the same orientation skips the resize work.
            if (orientation != mLastRecordedUIOrientation)
            {
                resizeGallery(orientation);
                resizeSpotlightTiers(orientation);
            }
        }
        else
        {
            // Reached only when data exists, no refresh is due, and at least one progress bar is
            // still visible.
            retrieveSpotlightDataListener.onResponseReceived(null, null, null, null);
        }
    }

    /**
     * mTiersMap is cleared and the container is emptied and hidden before the new fetch. This way
     * no stale row or entry survives into the next initializeConcertTiersViews, which makes the
     * container visible again.
     */
    private void refreshSpotlight()
    {
        if (tiersLoadingProgressBar != null)
        {
            tiersLoadingProgressBar.setVisibility(View.VISIBLE);
        }
        mTiersMap.clear();
        if (mBottomContainerContentLinearLayout != null)
        {
            mBottomContainerContentLinearLayout.setVisibility(View.GONE);
            mBottomContainerContentLinearLayout.removeAllViews();
        }
        resetGallery();
        toggleGalleryVisibility(View.INVISIBLE);
        getSpotlightDataFromApi(true);
    }

    /**
     * For each row, it first reapplies the list's layout params, then rebuilds the adapter's items
     * at the new sizes. Each row's tag is used as the key into mTiersMap and its "results" entry.
     * A row whose tag is missing from the map throws a NullPointerException here.
     */
    private void resizeSpotlightTiers(int orientation)
    {
        if (mBottomContainerContentLinearLayout != null)
        {
            for (int i = 0; i < mBottomContainerContentLinearLayout.getChildCount(); i++)
            {
                RelativeLayout tierRowLayout = (RelativeLayout)mBottomContainerContentLinearLayout.getChildAt(i);
                HorizontalListView tierListView = (HorizontalListView)tierRowLayout.findViewWithTag(ROW_ADAPTER_VIEW_TAG);
                setAdapterViewLayoutParams(tierListView);
                // Any adapter that is not a ConcertsAdapter is taken to be a StageAdapter by the
                // else branch below.
                FenberenBaseAdapter tierAdapter = (FenberenBaseAdapter)tierListView.getAdapter();
                String tierName = tierRowLayout.getTag().toString();
                if (tierAdapter instanceof FenberenFragmentConverter.ConcertsAdapter)
                {
                    int[] concertSizeValues = getConcertItemWidthFromOrientation(orientation);
                    FenberenFragmentConverter.ConcertsAdapter concertsAdapter = (FenberenFragmentConverter.ConcertsAdapter)tierAdapter;
                    // Concert adapters get the full screen width, the per-item width and the
                    // visible-item count as divisor, then reload their results.
                    concertsAdapter.setImageDimensionValues(fullScreenImageWidth, concertSizeValues[0]);
                    tierAdapter.setDivisor(concertSizeValues[1]);
                    concertsAdapter.updateConcerts((Object[])mTiersMap.get(tierName).get("results"));
                }
                else
                {
                    // The stage height is the width divided by 1.682243. For example, a width of
                    // 337 gives 337 / 1.682243 = 200.33, truncated to 200.
                    int[] miniPromoSizeValues = getMiniPromoStageItemWidthFromOrientation(orientation);
                    int miniPromoWidth = miniPromoSizeValues[0];
                    tierAdapter.setDivisor(miniPromoSizeValues[1]);
                    ((StageAdapter)tierAdapter).updateStages((Object[])mTiersMap.get(tierName).get("results"), getResources().getConfiguration().orientation, miniPromoWidth, (int)(miniPromoWidth / 1.682243f));
                }
            }
        }
        else
        {
            // Logged at ERROR level through logInfoIfEnabled, so it only appears when that logging
            // is enabled.
            Logging.logInfoIfEnabled(TAG, "resizeSpotlightRows :: " + "horzRowsContainerLayout is null.  Check your stuff man...", Log.ERROR);
        }
    }

    /**
     * Rows are built in the map's insertion order, and each row is tagged with its tier key.
     * Afterwards the tier progress bar and the network-lost layout are hidden and the container is
     * animated. A NullPointerException anywhere stops the remaining rows and skips the hiding
     * steps; the exception is printed only when logging is on.
     */
    @Override
    protected void initializeConcertTiersViews(LinkedHashMap<String, HashMap<String, Object>> newTiersMap)
    {
        try
        {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Check if this is the first time we're initializing the concert rows....
            if (getView().findViewWithTag(TIER_DATA_CONTAINER_LAYOUT_TAG) == null)
            {
                // First run: the container is created, tagged so later calls find it, and appended
                // to the bottom layout. On later runs only its visibility is restored, because
                // refreshSpotlight set it to GONE.
                mBottomContainerContentLinearLayout = new LinearLayout(getActivity());
                mBottomContainerContentLinearLayout.setTag(TIER_DATA_CONTAINER_LAYOUT_TAG);

                LayoutParams newMainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mBottomContainerContentLinearLayout.setLayoutParams(newMainParams);
                mBottomContainerContentLinearLayout.setOrientation(LinearLayout.VERTICAL);
                mBottomContainerLinearLayout.addView(mBottomContainerContentLinearLayout);
            }
            else
            {
                //Flex the visibility on the container...
                mBottomContainerContentLinearLayout.setVisibility(View.VISIBLE);
            }

            // The key is used three ways: as header text, as the row tag, and as the lookup key
            // that resizeSpotlightTiers later uses against mTiersMap.
            for (Map.Entry<String, HashMap<String, Object>> curTierSystemName : newTiersMap.entrySet())
            {
                //Grab the current key (the proper display name of the tier)
                String curTierDisplayName = curTierSystemName.getKey();

                //Grab the concerts for the current tier -- its the 'results' key/value pair.
                Object[] curTierConcerts = (Object[])curTierSystemName.getValue().get("results");

                Logging.logInfoIfEnabled(TAG, "Initializing horizontal listview tagged :: " + curTierDisplayName, Log.DEBUG);

                // The row is inflated without attaching it, so that the line below can add it
                // itself, after the tag is set.
                RelativeLayout concertRowTierRelativeLayout = (RelativeLayout)inflater.inflate(R.layout.concert_row_layout, mBottomContainerContentLinearLayout, false);
                concertRowTierRelativeLayout.setTag(curTierDisplayName);

                //Add the tier row to the container layout that holds all concert tiers...
                mBottomContainerContentLinearLayout.addView(concertRowTierRelativeLayout);

                //Set the header text to the name of the current tier
                TextView concertRowTierHeader = (TextView)mBottomContainerLinearLayout.findViewWithTag(curTierDisplayName).findViewById(R.id.concertRowHeaderTextView);

                // The substring test is case-sensitive. A matching row has its header's parent
                // view removed, so createAndAddAdapterView may find no header to place the list
                // below.
                if (!curTierDisplayName.contains("mini promo"))
                {
                    concertRowTierHeader.setText(curTierDisplayName);
                }
                else
                {
                    if (concertRowTierHeader != null)
                    {
                        concertRowTierRelativeLayout.removeView((View)concertRowTierHeader.getParent());
                    }
                }

                //Create and add a horizontal listview holding the items of the tier
                createAndAddAdapterView(concertRowTierRelativeLayout, curTierConcerts);

                Logging.logInfoIfEnabled(TAG, "Finished Initializing concertRow for the tier " + curTierDisplayName, Log.DEBUG);

            }//End for mapped tiers

            //Kill visibility of the progress bar that we show when first kicking off the request for the entire spotlight data to populate the UI..
            tiersLoadingProgressBar.setVisibility(View.GONE);

            //Make sure we hide the network lost layout...
            showOrHideNetworkLostConcertsLayout(View.INVISIBLE);

            // Runs the zoom_enter animation on the whole bottom container once all rows exist.
            runAnimationOnView(mBottomContainerLinearLayout, R.anim.zoom_enter, 500, 0, null);
        }
        catch (NullPointerException e)
        {
            if (FenberenApplication.IS_LOGGING_ON)e.printStackTrace();
        }


    }

    /**
     * Needs the adapter view to already sit inside its tagged row, because the parent's tag picks
     * the adapter kind. A null targetValues leaves the view with no adapter. Concert rows get a
     * ConcertsAdapter with the selector enabled and the tier item click listener. Mini promo rows
     * get a StageAdapter with the selector disabled and the stage object's listener.
     */
    protected void createAndSetAdapterOnAdapterView(Object[] targetValues, AdapterView<?> targetAdapterView)
    {
        //Return immediately if the targetValues is null
        if (targetValues == null)return;

        //Grab the parent layout...
        String parentLayoutTag = ((ViewGroup)targetAdapterView.getParent()).getTag().toString();

        ListAdapter concertAdapter;

        //If a concert exist...
        if (!parentLayoutTag.contains("mini promo"))
        {
            int[] concertAdapterImageSizeValues = getConcertItemWidthFromOrientation(getResources().getConfiguration().orientation);
            int concertWidth = concertAdapterImageSizeValues[0];
            int horzListViewItemDivisor = concertAdapterImageSizeValues[1];
            // The concert width and the visible-item count both come from the current orientation.
            // The count is passed below as the adapter divisor.
            concertAdapter = new FenberenFragmentConverter.ConcertsAdapter(this, targetValues, fullScreenImageWidth, R.drawable.threebyfour_placeholder_white, R.layout.concertitem_horizontal_listview, concertWidth, true, R.anim.zoom_enter);
            ((FenberenFragmentConverter.ConcertsAdapter)concertAdapter).setDivisor(horzListViewItemDivisor);
            ((FenberenFragmentConverter.ConcertsAdapter)concertAdapter).setisRightMarginDynamic(true);

            ((HorizontalListView)targetAdapterView).setSelectorDisabled(false);
            ((HorizontalListView)targetAdapterView).setAdapter(concertAdapter);
            targetAdapterView.setOnItemClickListener(qSpotlightRowTierItemClickListener);

        }
        //.. if a stage exists instead...
        else if (parentLayoutTag.contains("mini promo"))
        {
            // The stage size is {width, width / 1.682243}, the same ratio resizeSpotlightTiers
            // uses, so the first build and a later resize agree.
            int[] miniPromoImageSizeValues = getMiniPromoStageItemWidthFromOrientation(getResources().getConfiguration().orientation);
            int miniPromoWidth = miniPromoImageSizeValues[0];
            int horzListViewItemDivisor = miniPromoImageSizeValues[1];
            //targetVal == stage[]
            concertAdapter = new StageAdapter(getActivity(), getResources().getConfiguration().orientation, targetValues, R.drawable.fourbythree_placeholder_white, new int[]{miniPromoWidth, (int)(miniPromoWidth / 1.682243f)}, true, R.drawable.border_shape);
            ((StageAdapter)concertAdapter).setAddLeftMarginToEachItem(true);
            //Set the divisor on the calling adapter to make sure the right and left margin are placed in the intended positions to match the design requirements...
            ((StageAdapter)concertAdapter).setDivisor(horzListViewItemDivisor);
            ((StageAdapter)concertAdapter).setisRightMarginDynamic(true);

            ((HorizontalListView)targetAdapterView).setSelectorDisabled(true);
            ((HorizontalListView)targetAdapterView).setAdapter(concertAdapter);
            // Needs a non-null mSpotlightData. The stage object is flagged before its item click
            // listener is attached to this row.
            mSpotlightData.getStageObject().setIsInsideFragment(true);
            targetAdapterView.setOnItemClickListener(mSpotlightData.getStageObject().stageItemClickListener);
        }
    }

    @Override
    public boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent event)
    {
        // The cast assumes the host activity is a NavDrawerActivity. When the drawer is open,
        // false is returned so other handlers can deal with the key.
        NavDrawerActivity navDrawerActivity = (NavDrawerActivity)getActivity();
        //Back on the home screen sends the app to the background unless the drawer is open
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawerActivity.mNavDrawerHelper.isDrawerOpen())
        {
            getActivity().moveTaskToBack(true);
            return true;
        }
        return false;
    }

    @Override
    public void fragmentConversionUpdateUI(boolean updateUI)
    {
        // Runs the same check as onActivityCreated, whatever updateUI says.
        checkUpdateSpotlightDataAndUI();
    }

    /**
     * Must run after the view has been added to its row. It reads the view's own RelativeLayout
     * params, its parent's tag, and the parent's LinearLayout params, so the row must sit inside
     * the vertical container. Concert rows get a fixed height for a two-line title. Mini promo
     * rows wrap their content and get a top margin.
     */
    protected void setAdapterViewLayoutParams(AdapterView<?> newAdapterView)
    {
        //Grab the layout and its parameters
        //Set the width and height on the adapterView
        int newAdapterViewWidth = LayoutParams.MATCH_PARENT;
        int newAdapterViewHeight;
        int adapterViewTopAndBottomMargin = getResources().getDimensionPixelSize(R.dimen.horzListViewTopAndBottomMargin);

        RelativeLayout.LayoutParams mainAdapterViewParams = (RelativeLayout.LayoutParams)newAdapterView.getLayoutParams();
        mainAdapterViewParams.width = newAdapterViewWidth;
        String parentLayoutTag = ((ViewGroup)newAdapterView.getParent()).getTag().toString();

        if (!parentLayoutTag.contains("mini promo"))
        {
            // The height is derived from the heap-scaled item width, not the raw width, through
            // getConcertItemWidth and then getHorizontalListViewHeight.
            newAdapterViewHeight = getHorizontalListViewHeight(getConcertItemWidth(getResources().getConfiguration().orientation), 2);
            mainAdapterViewParams.height = newAdapterViewHeight;
        }
        else
        {
            mainAdapterViewParams.height = LayoutParams.WRAP_CONTENT;
            mainAdapterViewParams.topMargin = adapterViewTopAndBottomMargin;
        }

        newAdapterView.setLayoutParams(mainAdapterViewParams);
        ((LinearLayout.LayoutParams)((View)newAdapterView.getParent()).getLayoutParams()).bottomMargin = adapterViewTopAndBottomMargin;
    }

    /**
     * The order matters. The view is added to the row before setAdapterViewLayoutParams and
     * createAndSetAdapterOnAdapterView run, because both read getParent() and its tag. The view's
     * new params are placed below the header only when the header still exists.
     */
    private void createAndAddAdapterView(RelativeLayout concertRowLayout, Object[] curTierConcerts)
    {
        AdapterView<?> adapterView;
        RelativeLayout.LayoutParams newAdapterViewParams;

        adapterView = buildConcertsAdapterView(concertRowLayout);
        int newAdapterViewWidth = LayoutParams.MATCH_PARENT;
        int newAdapterViewHeight = LayoutParams.WRAP_CONTENT;
        newAdapterViewParams = new RelativeLayout.LayoutParams(newAdapterViewWidth, newAdapterViewHeight);

        //Set up the layout for our adapterView
        View concertRowHeaderLayout = concertRowLayout.findViewById(R.id.concertRowConcertHeaderLinearLayout);
        //Place the adapterView below the header, if the header exists
        if (concertRowHeaderLayout != null)
        {
            newAdapterViewParams.addRule(RelativeLayout.BELOW, concertRowHeaderLayout.getId());
        }

        //Add the view to the layout with the params we created for it.
        concertRowLayout.addView(adapterView, newAdapterViewParams);
        //Set the dimensions on the adapterView.
        setAdapterViewLayoutParams(adapterView);
        //Create the adapter for the adapterView
        createAndSetAdapterOnAdapterView(curTierConcerts, adapterView);
    }

    /**
     * Returns {stage width, divisor} from the concert values. Width is round(concertWidth * m) and
     * divisor is ceil(visibleCount / m), where m is 1.55 on phones, 2.00 for tablet landscape
     * (orientation 2 is Configuration.ORIENTATION_LANDSCAPE) and 1.65 for tablet portrait. For
     * example, a phone concert width of 100 with 3 visible gives round(155) = 155 and ceil(1.935)
     * = 2.
     */
    protected int[] getMiniPromoStageItemWidthFromOrientation(int orientation)
    {
        float stageDivisionMultiplier = 1.55f;

        if (FenberenApplication.isTablet(getApplicationContext()))
        {
            //landscape
            if (orientation == 2)
            {
                stageDivisionMultiplier = 2.00f;
            }
            else
            {
                stageDivisionMultiplier = 1.65f;
            }
        }

        int[] concertSizeValues = getConcertItemWidthFromOrientation(orientation);
        int newStageWidth = Math.round(concertSizeValues[0] * stageDivisionMultiplier);
        int newStageHorzListViewDivisor = (int)Math.ceil(concertSizeValues[1] / stageDivisionMultiplier);

        return new int[]{newStageWidth, newStageHorzListViewDivisor};
    }
    /**
     * Returns {item width, visible-item count}. Width is ceil(fullScreenImageWidth / (visible +
     * fraction) - padding), where padding is getDPfromInt(base * multiplier). For example, at 1080
     * wide on a phone in portrait, with getDPfromInt(16) giving 48: 1080 / 3.08 = 350.65, minus 48
     * = 302.65, and ceil gives 303.
     */
    protected int[] getConcertItemWidthFromOrientation(int orientation)
    {
        int newConcertWidthIncludingPadding = fullScreenImageWidth;
        // Every branch below overwrites this value and numOfItemsVisible, so these defaults never
        // reach the result.
        int newHorzListViewDivisior = 5;
        float numOfItemsVisible = (float) newHorzListViewDivisior;
        float itemDivisorNegativeNum = 0.08f;


            // Phones show 3 items in portrait and 5 in landscape, both with a 0.08 fraction.
            // Tablets use a 0.10 fraction in portrait and show 8 items with 0.15 in landscape.
            if (!FenberenApplication.isTablet(getActivity().getApplicationContext()))
            {
                //Portrait == 3 items showing...
                //landscape == 5 items showing...
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    newHorzListViewDivisior = FenberenActivity.getDPfromInt((int)(horzScrollViewItemLeftPadding * 1.4));
                    numOfItemsVisible = 3.0f;
                }
                else
                {
                    newHorzListViewDivisior = FenberenActivity.getDPfromInt((int)(horzScrollViewItemLeftPadding * 1.225));
                    numOfItemsVisible = 5.0f;
                }
            }
            else
            {
                numOfItemsVisible = 5.0f;
                itemDivisorNegativeNum = 0.10f;

                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    newHorzListViewDivisior = FenberenActivity.getDPfromInt((int)(horzScrollViewItemLeftPadding * 1.2));
                    // Portrait tablets show 5 items only on xlarge screens and 4 otherwise.
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    {
                        numOfItemsVisible = 4.0f;
                    }
                }
                else
                {
                    newHorzListViewDivisior = FenberenActivity.getDPfromInt((int)(horzScrollViewItemLeftPadding * 1.10));
                    numOfItemsVisible = 8.0f;
                    itemDivisorNegativeNum = 0.15f;
                }
            }
        newConcertWidthIncludingPadding = (int)Math.ceil(newConcertWidthIncludingPadding / (numOfItemsVisible + itemDivisorNegativeNum) - newHorzListViewDivisior);
        // The count is truncated to an int, and callers use it as the adapter divisor.
        return new int[]{newConcertWidthIncludingPadding, (int)numOfItemsVisible};
    }
    /**
     * Scales the concert width by a ratio HeapReaper derives from the maximum heap size. This is
     * used only to size the row height.
     */
    private int getConcertItemWidth(int orientation)
    {
        int[] concertSizeValues = getConcertItemWidthFromOrientation((orientation));
        int rowImageViewWidth = concertSizeValues[0];
        return Math.round(rowImageViewWidth * HeapReaper.getImageViewRatioFromHeapSize(HeapReaper.getRespectfulHeapFromMaxMemory(HeapReaper.getMaxMemoryHeapSize())));
    }
    private int getHorizontalListViewHeight(int concertTileWidth, int numOfLinesInConcertTitle)
    {
        // The font term is cast to int before it is added, and the sum is cast again. With width
        // 200 and a 30px font, 200 * 1.33 = 266 plus (int)(30 * 2.85) = 85 gives 351.
        int concertTileHeight = (int) (concertTileWidth * 1.330000f + (int) (FenberenApplication.Fenberen.getResources().getDimension(R.dimen.smallerFontSize) * (numOfLinesInConcertTitle + 0.85f)));
        return concertTileHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first data check happens here, once the views bound in onCreateView and the activity
        // are both available.
        checkUpdateSpotlightDataAndUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // super.onConfigurationChanged has already recorded newConfig.orientation here.
        resizeSpotlightTiers(mLastRecordedUIOrientation);
    }

    @Override
    public void setActionBarLayout()
    {
        // The title is assigned from the current fragment enum before super.setActionBarLayout()
        // runs.
        qFragmentToolbarTitleText = getString(mCurrentFenberenFragmentEnum.getCurrentFragmentMenuTitleResource());
        super.setActionBarLayout();
    }

    /**
     * A click opens the concert browse fragment with a bundle holding "filter", "value" and
     * softback true. An unknown requestType sends "orderby" with a null value. A null view only
     * logs an error.
     */
    protected void setClickListenerOnTab(final int requestType, View targetView)
    {
        if (targetView != null)
        {
            Logging.logInfoIfEnabled(TAG, "setClickListenerOnTab :: View is not null!  Setting click listener!!!", Log.DEBUG);
            targetView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramView)
                {
                    Bundle targetBundle = new Bundle();
                    String queryFilter = "orderby";
                    String queryValue = null;

                    //Determine the browse filter and value based on the clicked tab
                    switch (requestType)
                    {
                        case PREPARE_FEATURES:
                            queryFilter = "featured";
                            queryValue = "all";
                            break;
                        case PREPARE_NEW_RELEASES:
                            queryFilter = "orderby";
                            queryValue = "createddesc";
                            break;
                        case PREPARE_TOP_WATCHED:
                            queryFilter = "orderby";
                            queryValue = "watch_rank";
                            break;
                    }
                    targetBundle.putString("filter", queryFilter);
                    targetBundle.putString("value", queryValue);
                    targetBundle.putBoolean("softback", true);

                    ((NavDrawerActivity)getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE, 0, targetBundle);

                }
            });
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "setClickListenerOnTab :: View is null!  Not setting click listener!!!", Log.ERROR);
        }
    }

    /**
     * Retry handler shared by both network-lost layouts. It hides both layouts, shows both
     * progress bars and fetches again with true. Unlike refreshSpotlight, it leaves mTiersMap and
     * the existing rows in place.
     */
    private View.OnClickListener refreshSpotlightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showOrHideNetworkLostMainStages(View.INVISIBLE);
            showOrHideNetworkLostConcertsLayout(View.INVISIBLE);
            tiersLoadingProgressBar.setVisibility(View.VISIBLE);
            stageLoadingProgressBar.setVisibility(View.VISIBLE);
            getSpotlightDataFromApi(true);
        }
    };

    /**
     * Only VISIBLE and INVISIBLE are handled, and INVISIBLE actually sets the layout to GONE. Any
     * other value, GONE included, does nothing. Showing the layout also hides the tier progress
     * bar.
     */
    protected void showOrHideNetworkLostConcertsLayout(int visibility)
    {
        switch (visibility)
        {
            case View.VISIBLE:
                Logging.logInfoIfEnabled(TAG, "Showing network lost layout for dynamic spotlight rows layout", Log.DEBUG);
                tiersLoadingProgressBar.setVisibility(View.GONE);
                tiersNetworkLostLayout.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                Logging.logInfoIfEnabled(TAG, "Hiding network lost layout for dynamic spotlight rows layout", Log.DEBUG);
                tiersNetworkLostLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void setNetworkLostLayout(int visibility)
    {
        // The visibility request goes to both the gallery and the tier network-lost layouts.
        showOrHideNetworkLostMainStages(visibility); //Handled in parent Fragment
        showOrHideNetworkLostConcertsLayout(visibility);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Bail out if the application is no longer alive
        if (FenberenApplication.amIDead()){finish();return null;}

        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.mainhome, container, false);
        stageListGallery = (FenberenGallery)v.findViewById(R.id.stageListGallery);
        mStageGalleryIndicatorLayout = (LinearLayout)v.findViewById(R.id.stageGalleryIndicatorLayout);
        stageLoadingProgressBar = (ProgressBar)v.findViewById(R.id.stageLoadingProgressBar);
        mBottomContainerLinearLayout = (LinearLayout)v.findViewById(R.id.bottomContainerLinearLayout);
        tiersLoadingProgressBar = (ProgressBar)v.findViewById(R.id.tiersLoadingProgressBar);
        tiersNetworkLostLayout = (LinearLayout)v.findViewById(R.id.tiersNetworkLostLayout);
        mGalleryNetworkLostLayout = (LinearLayout)v.findViewById(R.id.galleryNetworkLostLayout);
        // Both network-lost layouts share one retry listener, so tapping either one refetches the
        // gallery and the tiers together.
        mGalleryNetworkLostLayout.setOnClickListener(refreshSpotlightClickListener);
        tiersNetworkLostLayout.setOnClickListener(refreshSpotlightClickListener);


        // The inflated layout is passed to super.onCreateView as its container argument, and
        // whatever super returns becomes this fragment's view.
        return super.onCreateView(inflater, v, savedInstanceState);
    }

}
