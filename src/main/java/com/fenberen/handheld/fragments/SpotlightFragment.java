/*
 * Builds one spotlight screen from a single Spotlight response: a swipeable stage gallery with a
 * row of indicator ViewFlippers, followed by tier views that subclasses build.
 * getSpotlightDataFromApi starts the request. retrieveSpotlightDataListener then either shows the
 * subclass's network-lost layout or runs setNetworkQuerySuccessLayouts. That method fills the
 * gallery for the current orientation, then filters tiers into mTiersMap and hands them to
 * initializeConcertTiersViews. Orientation changes rebuild the adapter, resize the gallery and
 * grow or shrink the indicator row to match the stage count. The gallery, indicator layout,
 * progress bar and network-lost layout fields are dereferenced directly, so they must be assigned
 * before data arrives.
 */
package com.fenberen.handheld.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.syrelia.json.Spotlight;
import com.syrelia.json.Stage;
import com.flurry.android.FlurryAgent;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenGallery;
import com.fenberen.core.R;
import com.fenberen.core.StageAdapter;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment showing a gallery of stages with page indicators, followed by the spotlight tiers
 * fetched from the Spotlight API.
 */
public abstract class SpotlightFragment extends FenberenFragmentConverter implements Logging.MessageLogger
{
	private final String TAG = SpotlightFragment.class.getSimpleName();
	
	/**
	 * Both keys are read from the arguments Bundle in onCreate, which replaces
	 * qSpotlightSystemLabel and qTierTypes with whatever they hold.
	 */
	public static final String INIT_ARG_KEY_SYSTEM_LABEL = "systemLabelKey";
	public static final String INIT_ARG_KEY_TIER_TYPES = "tierTypeKey";
	
	private final boolean qDebug = false;
	/**
	 * Gates only logMessage; calls that go straight to Logging.logInfoIfEnabled ignore it.
	 */
	public boolean qLogging = false;
	
    /**
     * One-shot override: the next flipIndicatorViews call uses this position instead of the
     * selected one and resets it to -1, meaning no override.
     */
    public int overrideIndicatorPosition = -1;
	
    /**
     * Sent as the "tier" request parameter and quoted in slideshow log messages.
     */
    protected String qSpotlightSystemLabel = "default";
    /**
     * Compared against each response item's "type" value; items of any other type are left out of
     * mTiersMap.
     */
    protected String[] qTierTypes = new String[]{ "concerts", "miniimages" };
    
    /**
     * Keyed by tier title, or "mini promo : <id>" for miniimages items, with the raw response item
     * as value. Insertion order follows the order items appear in the response, and a repeated key
     * replaces the value but keeps its first position.
     */
    protected LinkedHashMap< String, HashMap< String, Object > > mTiersMap = new LinkedHashMap< String, HashMap< String, Object > >();
	
    /**
     * Created on the first getSpotlightDataFromApi call and reused after that; onDestroyView drops
     * it, so the next request builds a new one.
     */
    protected Spotlight mSpotlightData;
	
    protected StageAdapter stageAdapter;
    protected FenberenGallery stageListGallery;
    protected ProgressBar stageLoadingProgressBar;
    protected LinearLayout mStageGalleryIndicatorLayout;
    
    protected LinearLayout mGalleryNetworkLostLayout;
    
    /**
     * A Configuration orientation constant, set in onCreate and onConfigurationChanged; the
     * adapter and the gallery sizing both read it.
     */
    protected int mLastRecordedUIOrientation = 0;
    
    /**
     * Whether this fragment is the page currently shown in its pager; it decides whether the
     * slideshow runs on start, on unhide and at gallery init.
     */
    protected boolean qCurrentViewPagerFragment = false;
    
	/**
	 * The result arguments are ignored; the outcome is read back from mSpotlightData, which the
	 * request has filled by the time this runs.
	 */
	protected FenberenApiSyncListener retrieveSpotlightDataListener = new FenberenApiSyncListener()
	{
		final String tag = FenberenApiSyncListener.class.getSimpleName() + " :: ";

		@SuppressWarnings("rawtypes")
		@Override
		public void onResponseReceived( HashMap result, String apiService, String jsonUp, String jsonReturn )
		{
			// The response can arrive after the fragment is detached, when its views and activity
			// are gone, so nothing is touched then.
			if ( !FenberenActivity.isFragmentAlive( SpotlightFragment.this ) )
			{
				Logging.logInfoIfEnabled( TAG, "retrieveCenterStagesListener :: Fragment is no longer attached.  Not updating " + NavDrawerListFragment.class.getSimpleName() + " with Center stage data.", Log.INFO );
				return;
			}
			
			// A null data array means the request failed. An empty array still takes the success
			// path, where checkInitializeConcertsData turns it into the network-lost layout.
			if ( mSpotlightData.getSpotlightData() == null )
			{
				setNetworkLostLayout( View.VISIBLE );
			}
			else
			{
				setNetworkQuerySuccessLayouts();
				
				uiSubscribed = FenberenActivity.isUserSubscribed(); 
			}
		}
	};
	
	/**
	 * Framework recreation needs a public no-argument constructor; configuration comes from the
	 * arguments Bundle instead.
	 */
	public SpotlightFragment() { super(); }
	
	/**
	 * Parameterized CTOR 
	 * 
	 * @parameter qSpotlightSystemLabel - The system label for this center stage
	 * 
	 * @parameter qTierTypes - An array of strings for tier types that will be fetched.
	 */
	@Deprecated
	public SpotlightFragment( String qSpotlightSystemLabel, String[] qTierTypes ) 
	{ 
		super(); 
		
		// onCreate later reads both values from the arguments Bundle and overwrites what is stored
		// here.
		this.qSpotlightSystemLabel = qSpotlightSystemLabel;
		this.qTierTypes = qTierTypes;
	}
	
	/** Build the views for the filtered spotlight tiers */
	protected abstract void initializeConcertTiersViews( LinkedHashMap< String, HashMap< String, Object > > tiersMap );
	
	// UTILITIES
	
	protected void resizeGallery( int orientation )
	{
		// Called after an orientation change to rebuild the gallery for the new stage set; it
		// expects mSpotlightData to exist and does nothing when there is no stage object.
		if ( mSpotlightData.getStageObject() != null )
		{
			// The slideshow is stopped before the adapter is replaced so it does not advance over
			// the old content.
			stageListGallery.stopSlideShow();
			
			initializeStageGallery();
			
			setupStageAdapterByOrientation( orientation );
    	
    		toggleGalleryVisibility( View.VISIBLE );
		}
	}
	
	protected void checkInitializeStages()
	{
		// only build the gallery when both portrait and landscape stages are present
		if ( mSpotlightData.getStageObject() != null && mSpotlightData.getStageObject().getPortraitStages() != null && mSpotlightData.getStageObject().getPortraitStages().length > 0 
				&& mSpotlightData.getStageObject().getLandscapeStages() != null && mSpotlightData.getStageObject().getLandscapeStages().length > 0 )
		{
			initializeStageGallery();    
			
			// Uses the live configuration orientation, while setStageGallerySize, called just
			// before, sizes by mLastRecordedUIOrientation.
			setupStageAdapterByOrientation( getResources().getConfiguration().orientation );
    	
    		toggleGalleryVisibility( View.VISIBLE );
		}
		else
		{
			showOrHideNetworkLostMainStages( View.VISIBLE );
		}
	}
	
	protected void checkInitializeConcertsData()
	{
		// Tiers are filtered only when the response holds at least one item.
		if ( !spotlightTiersDataPresent() )
		{
			setNetworkLostLayout( View.VISIBLE );
		}
		else
		{
			filterSpotlightTiers( qTierTypes );
		}
	}
	
	protected void initializeStageGallery()
	{
		// Keeps the gallery's current position so a rebuild reselects the same stage;
		// createStageAdapter later calls setSelection with it.
		int position;
		
		if ( stageListGallery != null )
		{
			stageListGallery.stopSlideShow();
			
			position = stageListGallery.position;
		}
		else
		{
			position = 0;
		}
		
		stageListGallery.position = position;

		// Mirrors the pager flag so the gallery's own startup behaviour matches whether this page
		// is showing.
		stageListGallery.qRunOnInit = qCurrentViewPagerFragment;
		
		stageListGallery.setOnItemSelectedListener( new android.widget.AdapterView.OnItemSelectedListener() 
		{
			final String tag = "StageListGallery.onItemSelected :: ";
		    
			@Override
		    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) 
		    {
		        // Keeps the indicator row in step with the stage the gallery settles on.
		        flipIndicatorViews( position );
		    }
		
		    public void onNothingSelected( AdapterView<?> parent ) {}
		});
		
		// Sizing depends on mLastRecordedUIOrientation, so that field must be current before this
		// runs.
		setStageGallerySize();
	}

	// FILTERING and DISPLAY METHODS
	
	/**
	 * This will set the instance variable LinkedHashMap mTiersMap containing each data type's information.
	 * 
	 * @param tierNames - The names of the tiers that will be pulled from the mSpotlightData object, to be 
	 * displayed in the order that they appear in the tierNames array.
	 */
	private void filterSpotlightTiers( final String[] tierNames )
	{
		// Each item is expected to be a HashMap with "type" and "title", plus "id" for miniimages;
		// a missing key throws when toString is called on null.
		Object[] spotlightData = mSpotlightData.getSpotlightData();
		
		for ( int i = 0; i < spotlightData.length; i++ )
		{
			@SuppressWarnings("unchecked")
			HashMap< String, Object > spotlightArrayItem = (HashMap< String, Object >) spotlightData[ i ];
			String spotlightItemType = spotlightArrayItem.get( "type" ).toString();
			
			for ( int t = 0; t < tierNames.length; t++ )
			{
				// The break after the first matching name stores each response item at most once.
				if ( spotlightItemType.equals( tierNames[ t ] ) ) 
				{
					String dataTitle = spotlightArrayItem.get( "title" ).toString();
					// make a different title for the miniimages type
					if ( spotlightItemType.equals( "miniimages" ) )
					{
						// Example: an item of type "miniimages" with id 42 is stored under "mini
						// promo : 42" rather than its title.
						dataTitle = "mini promo : " + spotlightArrayItem.get( "id" ).toString();
					}
					
					mTiersMap.put( dataTitle, spotlightArrayItem );
					
					break;
				}
			}
		}
		
		if ( mTiersMap.size() > 0 )
		{
			
			
			((FenberenActivity) this.getActivity()).getFenberenActivityHandler().postDelayed( new Runnable() {
				@Override
				public void run() {
					// Checked again because the fragment may be detached during the one-second
					// delay.
					if ( FenberenActivity.isFragmentAlive( SpotlightFragment.this ) )
					{
						initializeConcertTiersViews( mTiersMap );
					}
				}
			}, 1000 );
		}
		else
		{
			// Data present but no item matching any requested type still shows the network-lost
			// layout.
			setNetworkLostLayout( View.VISIBLE );
		}
	}
	
	/** STAGE GALLERY CREATION AND DISPLAY METHODS */
	
	private void createStageAdapter( Object[] stageContent )
	{
        // The adapter receives the recorded orientation, the stage array, a drawable resource and
        // the inherited full-screen image dimensions.
        stageAdapter = new StageAdapter( getActivity(), 
        								 mLastRecordedUIOrientation, 
        						         stageContent,
        						         R.drawable.logo_white,
        						         fullScreenImageWidth,
        						         fullScreenImageHeight );
        
        stageListGallery.setHorizontalFadingEdgeEnabled( false );
        stageListGallery.setSoundEffectsEnabled( false );
        stageListGallery.setOnItemClickListener( mSpotlightData.getStageObject().stageItemClickListener );

        // Hook for subclasses to change how the adapter is attached; the default just sets it on
        // the gallery.
        onStageAdapterCreated( stageAdapter );
        
        // Restores the position kept by initializeStageGallery, or 0 on first build.
        stageListGallery.setSelection( stageListGallery.position );
	}
	
	protected void onStageAdapterCreated( StageAdapter stageAdapter )
	{
		stageListGallery.setAdapter( stageAdapter );
	}
	
    /**
     * Runs count times. Creating appends a flipper to the end of the indicator row and removing
     * takes one off the end, so indicator i always stays at child index i.
     */
    private void createOrRemoveFlippers( boolean qCreate, int count )
    {
    	for ( int i = 0; i < count; i++ )
    	{
    		if ( qCreate )
    		{
    			Logging.logInfoIfEnabled( TAG, "Creating ViewFlipper " + Integer.toString( i ), Log.DEBUG );
    			
    			// Inflated without a parent, so its layout params are built by hand below.
    			ViewFlipper indicatorFlipper = (ViewFlipper) getLayoutInflater().inflate( R.layout.stage_view_flipper, null );
    			
        		// margin spacing the ViewFlipper indicator items so they don't run into each other
        		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        		// 5 dp on each side separates neighbouring indicators.
        		lParams.setMargins( getDPfromInt( 5, getResources() ), 0, getDPfromInt( 5, getResources() ), 0 );
        		
        		indicatorFlipper.setLayoutParams( lParams );
    			
        		mStageGalleryIndicatorLayout.addView( indicatorFlipper );
    		}
    		else
    		{
    			Logging.logInfoIfEnabled( TAG, "Removing View Flipper Indicator", Log.DEBUG );
    			mStageGalleryIndicatorLayout.removeViewAt( mStageGalleryIndicatorLayout.getChildCount() - 1 );
    		}
    	}
    }
	
    protected void setStageGallerySize()
    {
    	int newGalleryWidth = 0;
    	int newGalleryHeight = 0;
    	
    	// Width and height for the gallery are computed from the orientation and the full-screen
    	// image size.
    	int[] newDimensions = Stage.dynamicStageImageWidthAndHeight( mLastRecordedUIOrientation, fullScreenImageWidth, fullScreenImageHeight );
    	
    	newGalleryWidth = newDimensions[0];
    	newGalleryHeight = newDimensions[1];
    	
    	// size the FenberenGallery that will display stages
    	RelativeLayout.LayoutParams stageGalleryLayoutParams = new RelativeLayout.LayoutParams( newGalleryWidth, newGalleryHeight );
    	
    	stageListGallery.setLayoutParams( stageGalleryLayoutParams );
    	
    	// the indicator strip is a tenth of the stage gallery height
    	RelativeLayout.LayoutParams metricsLayoutParams = (RelativeLayout.LayoutParams)( mStageGalleryIndicatorLayout.getLayoutParams() );
    	
    	// Example: a 400-pixel-high gallery gets a 40-pixel indicator strip. The existing params
    	// object is changed in place.
    	metricsLayoutParams.height = newGalleryHeight / 10;
    }
    
    protected void setupStageAdapterByOrientation( int orientation )
    {
    	// Can be reached from a configuration change after detachment, when resources and views
    	// are no longer usable.
    	if ( !FenberenActivity.isFragmentAlive( SpotlightFragment.this ) )
    	{
    		return;
    	}
    	    		

		// Only non-null is checked here; an empty array passes and leaves zero indicators.
		if ( mSpotlightData.getStageObject().getPortraitStages() != null && mSpotlightData.getStageObject().getLandscapeStages() != null )
		{
			showOrHideNetworkLostMainStages( View.INVISIBLE );
    		
			Object[] stageContent = null;
    		
			switch ( orientation )
			{
				case Configuration.ORIENTATION_PORTRAIT:
				{
					stageContent = mSpotlightData.getStageObject().getPortraitStages();
					break;
				}
				case Configuration.ORIENTATION_LANDSCAPE:
				{
					stageContent = mSpotlightData.getStageObject().getLandscapeStages();
					break;
				}
				// Undefined or other orientations leave stageContent null, so no adapter is built,
				// although the network-lost view was already hidden above.
				default:
				{
					break;
				}
			} 
    		
    		if ( stageContent != null )
    		{
    			// The indicator count is matched to the stage count before the adapter and
    			// selection are set, so every selectable position has an indicator.
    			initFlipperCreationOrRemoval( stageContent.length );
    			
    			createStageAdapter( stageContent );
    		}
		}
		else
		{
			toggleGalleryVisibility( View.INVISIBLE );
			showOrHideNetworkLostMainStages( View.VISIBLE );
		}
    }
    
	/**
	 * Example: 3 indicators and 5 stages adds 2; 5 indicators and 2 stages removes the last 3;
	 * equal counts change nothing.
	 */
	protected void initFlipperCreationOrRemoval( int stageArrayLength )
	{
		int numStageIndicators = mStageGalleryIndicatorLayout.getChildCount();

		// number of stages hasn't changed, no need to alter image indicators
		if ( stageArrayLength == numStageIndicators ) 
		{
			return;
		}
		
		// we need to add more image indicators for each image in the new stage
		if ( stageArrayLength > numStageIndicators )
		{
			createOrRemoveFlippers( true, stageArrayLength - numStageIndicators );
		}
		
		if ( stageArrayLength < numStageIndicators )
		{
			createOrRemoveFlippers( false, numStageIndicators - stageArrayLength );
		}	
	}
	
	public void resetGallery()
	{
		// Only the stored position and indicators reset; the gallery's selection itself is not
		// moved here.
		stageListGallery.position = 0;
		
		stageListGallery.stopSlideShow();
		
		flipIndicatorViews( stageListGallery.position );
	}
	
	protected void flipIndicatorViews( int position )
	{
		if ( overrideIndicatorPosition > -1 ) 
		{
			position = overrideIndicatorPosition;
			
			overrideIndicatorPosition = -1;
		}
		
		if ( mStageGalleryIndicatorLayout != null )
		{
			int viewCount = mStageGalleryIndicatorLayout.getChildCount();

			for ( int i = 0; i < viewCount; i++ )
			{
				// Every child of the indicator row is expected to be a ViewFlipper. A position
				// outside 0..count-1 leaves all indicators on child 0.
				ViewFlipper flipper = (ViewFlipper) mStageGalleryIndicatorLayout.getChildAt( i );

				// Display the emulated widget of the clicked image
				flipper.setDisplayedChild( i == position ? 1 : 0 );
			}
		
			// Stored so the next rebuild of the gallery reselects this position.
			stageListGallery.position = position;
		}
		else
		{
			Logging.logInfoIfEnabled( TAG, "flipIndicatorViews :: Could not find stageGalleryIndicatorLayout in view hierarchy!", Log.WARN );
		}
	}
	
	protected void setNetworkQuerySuccessLayouts()
	{
		// Stages are built before tiers; the subscription flag is refreshed after both.
		checkInitializeStages();
    	
    	checkInitializeConcertsData();
    	
    	uiSubscribed = FenberenActivity.isUserSubscribed();
	}
	
	/**
	 * Show or hide the layout displayed when the spotlight data could not be loaded.
	 * 
	 * @param visibility - the View visibility to apply
	 */
	protected abstract void setNetworkLostLayout( int visibility );
	
	/**
	 * VISIBLE shows the stage network-lost layout and INVISIBLE removes it from layout as GONE.
	 * Any other value returns before the progress bar is touched, while both handled cases hide
	 * it.
	 */
	protected void showOrHideNetworkLostMainStages( int visibility )
	{
		switch ( visibility )
		{
			case View.VISIBLE:
			{
				mGalleryNetworkLostLayout.setVisibility( visibility );
				
				break;
			}
			case View.INVISIBLE:
			{
				mGalleryNetworkLostLayout.setVisibility( View.GONE );
				
				break;
			}
			default:
			{
				return;
			}
		}
		
		stageLoadingProgressBar.setVisibility( View.INVISIBLE );
	}
	
	protected void toggleGalleryVisibility( int visibility )
	{
		// Any value other than VISIBLE hides the gallery and brings the progress bar back.
		if ( visibility == View.VISIBLE )
		{
			Logging.logInfoIfEnabled( TAG, "showGallery called...", Log.INFO );
			
			stageLoadingProgressBar.setVisibility( View.INVISIBLE );
			
			// The 500 ms fade-in runs only when the gallery is not already visible, so a resize
			// does not replay it.
			if ( stageListGallery.getVisibility() != View.VISIBLE )
			{
				runAnimationOnView( stageListGallery, R.anim.image_fade_in, 500, 0, null );
			}
		}
		else
		{
			stageListGallery.clearAnimation();
			stageListGallery.setVisibility( View.INVISIBLE );	
			
			stageLoadingProgressBar.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Display the dialog that tells the user that their subscription is expired.
	 */
	private void showSubscriptionExpiredNotification()
	{
	    Logging.logInfoIfEnabled( TAG, "SubscriptionNotify = " + Boolean.toString( Fenberen.subscriptionNotify ), Log.DEBUG );
	
		// The static flag is cleared once the dialog is shown, so it appears once until something
		// sets the flag again.
		if ( Fenberen.subscriptionNotify )
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder( getActivity() );
			AlertDialog ad = alertbox.create();
			ad.setTitle( getString( R.string.General_SubscriptionExpired ) );
			ad.setMessage( getString( R.string.General_SubscriptionRenew ) );
			
			ad.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.General_Yes ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which ) 
				{
			    	// Starts the subscribe flow with no clicked button.
			    	doSubscribe( null );
				}
			});
			
			// The negative button does nothing beyond the dialog's default dismissal.
			ad.setButton( DialogInterface.BUTTON_NEGATIVE, getString( R.string.General_No ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
				}
			});
			
			ad.show();
			
			Fenberen.subscriptionNotify = false;
		}
	}
	
	/** ADAPTER CLASSES and INTERNAL INTERFACES */
	
	/** Every fragment needs to know what to do when a recommended item is clicked */
	protected AdapterView.OnItemClickListener qSpotlightRowTierItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( AdapterView<?> parent, View v, final int position, long id )
        {
            // get the info
        	if ( parent.getItemAtPosition( position ) instanceof HashMap<?, ?> )
        	{
        		@SuppressWarnings("unchecked")
        		HashMap< String, Object > result = (HashMap< String, Object >) parent.getItemAtPosition( position ); 
        		
        		// The tier name comes from the tag of the AdapterView's parent view; a tag "Top"
        		// gives "from Top tier".
        		String tierTitle = "from " + ((View) parent.getParent()).getTag() + " tier";
    			
            	trackActivityEvent( "Concert clickthrough", tierTitle, result.get( "concert_id" ).toString(), 1 );

                // load ConcertView with selected video                
                Bundle bundle = new Bundle();
            	// The concert view is opened with the item's "concert_id" under the "id" key.
            	bundle.putString( "id", result.get( "concert_id" ).toString() );
                ((NavDrawerActivity)getActivity()).selectFenberenFragment( NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0L, bundle );
        	}
        }
    };

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		
		// Stored before resizing because setStageGallerySize and createStageAdapter read this
		// field rather than the argument.
		mLastRecordedUIOrientation = newConfig.orientation;

		resizeGallery( mLastRecordedUIOrientation );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		// When the application reports itself dead, the fragment finishes and skips all further
		// setup.
		if ( FenberenApplication.amIDead() ) 
		{
			finish();
			
			return;
		}

		setIsSubFragment( true );
		
 		trackActivityView( "/fenberenHome" );
		
		showSubscriptionExpiredNotification();
		
		mLastRecordedUIOrientation = getResources().getConfiguration().orientation;
		
		// Requires arguments to have been set on the fragment; a null Bundle throws here.
		qSpotlightSystemLabel = (String) getArguments().get( INIT_ARG_KEY_SYSTEM_LABEL );
		qTierTypes = (String[]) getArguments().get( INIT_ARG_KEY_TIER_TYPES );
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		retrieveSpotlightDataListener = null;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		qSpotlightRowTierItemClickListener = null;

		stageLoadingProgressBar = null;
		
    	// After this teardown stageListGallery is null; toggleGallerySlideShow checks for that and
    	// returns quietly.
    	stageAdapter = null;
    	
    	stageListGallery.obliterate();
    	stageListGallery.setAdapter( null );
    	stageListGallery.setOnItemClickListener( null );
    	stageListGallery.setOnItemSelectedListener( null );
    	stageListGallery = null;
    	
    	// All indicator flippers are removed so the row holds no views from this view hierarchy.
    	if ( mStageGalleryIndicatorLayout != null ) 
    	{
    		for ( int i = 0; i < mStageGalleryIndicatorLayout.getChildCount(); i++ )
    		{
    			mStageGalleryIndicatorLayout.removeAllViews();
    		}
    	}
    	
    	mStageGalleryIndicatorLayout = null;
    	
    	mGalleryNetworkLostLayout.setOnClickListener( null );
    	mGalleryNetworkLostLayout = null;
    	
    	if ( mSpotlightData != null && mSpotlightData.getStageObject() != null )
    	{
    		// The stage object's click listener is cleared before the data reference is dropped.
    		mSpotlightData.getStageObject().stageItemClickListener = null;
    		mSpotlightData.getStageObject();
    		
    		mSpotlightData = null;
    	}
	}

	@Override
	public void onHiddenChanged( boolean hidden )
	{
		// Hiding always stops the slideshow; unhiding restarts it only when this is the current
		// pager page.
		toggleGallerySlideShow( hidden ? false : qCurrentViewPagerFragment );
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		toggleGallerySlideShow( false );
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        
		// start the Flurry session
        FlurryAgent.onStartSession( getActivity(), "YOUR_FLURRY_API_KEY" );
        // Records a page view in the analytics session opened just above; onStop ends that
        // session.
        FlurryAgent.onPageView();
		
		// Only a top-level fragment sets a billing handler. It does so here when the package name
		// contains this substring, and in onActivityCreated when it does not.
		if ( getParentFragment() == null )
		{
	 		if ( getPackageName().contains( "amazon" ) )
			{
				setBillingHandler( TAG );
			}
		}
        
        // Resumes the slideshow only if this is the current pager page; onPause stops it.
        toggleGallerySlideShow( qCurrentViewPagerFragment );
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	// stop Flurry Agent
    	FlurryAgent.onEndSession( getActivity() );
    }

	public void getSpotlightDataFromApi( boolean forceRefresh )
	{
    	// A new Spotlight is built the first time, and afterwards the same one is re-initialized
    	// with the current activity, profile and listener.
    	if ( mSpotlightData == null )
    	{
			mSpotlightData = new Spotlight( getActivity(), 
							   			  	FenberenApplication.Fenberen.getProfile(),
							   			  	retrieveSpotlightDataListener );
    	}
    	else
    	{
    		mSpotlightData.init( getActivity(), 
						   		 FenberenApplication.Fenberen.getProfile(),
						   		 retrieveSpotlightDataListener );    		
    	}
    	

    	try
		{
    		JSONObject params = new JSONObject();
			
			// The profile must hold a token, since it is dereferenced without a check.
			params.put( "token", FenberenApplication.Fenberen.getProfile().getToken().getToken() );
			params.put( "codec", FenberenApplication.Fenberen.preferredVideoCodec );
			params.put( "tier", qSpotlightSystemLabel );
			
			// get spotlight data
			mSpotlightData.getSpotlight( params,
	    				 				 forceRefresh,
	    				 				 R.string.web_services,
	    				 				 R.string.secure_web_services );
		}
		catch ( ParseException parseException )
		{
			Logging.logInfoIfEnabled( TAG, "initializeSpotlightTiersAndStages :: parseException getting spotlight data.", Log.DEBUG );

			// Either failure while building or sending the request shows the network-lost layout
			// at once instead of waiting for a callback.
			setNetworkLostLayout( View.VISIBLE );
		}
		catch ( JSONException e )
		{
			Logging.logInfoIfEnabled( TAG, "initializeSpotlightTiersAndStages :: JSONException getting spotlight data.", Log.DEBUG );
			
			setNetworkLostLayout( View.VISIBLE );
		}
	}
	
	public void toggleGallerySlideShow( boolean qRunSlideShow )
	{
		// The gallery is null before the views exist and after onDestroyView, so the call is
		// logged and skipped.
		if ( stageListGallery == null )
		{
			logMessage( "toggleGallerySlideShow :: Not starting slideshow.  The FenberenGallery object isn't ready yet!", Log.DEBUG );
			
			return;
		}
		
		// Stops are logged at WARN and starts at DEBUG, both only when qLogging is on.
		int logLevel = Log.DEBUG;
		if ( !qRunSlideShow )
		{
			logLevel = Log.WARN;
		}
		
		logMessage( "toggleGallerySlideShow :: " + ( qRunSlideShow ? "Starting " : "Stopping " ) + "FenberenGallery slideshow for " + qSpotlightSystemLabel + " fragment", logLevel );
		
		if ( qRunSlideShow )
	    {
	    	stageListGallery.startSlideShow( 5000 );
	    }
	    else
	    {
	    	stageListGallery.stopSlideShow();
	    }
	}
	
	public boolean getIsCurrentViewPagerFragment()
	{
		return qCurrentViewPagerFragment;
	}
	
	public void setCurrentViewPagerFragment( boolean currentViewPagerFragment )
	{
		// Setting the flag starts or stops the slideshow immediately to match.
		this.qCurrentViewPagerFragment = currentViewPagerFragment;
		
		toggleGallerySlideShow( qCurrentViewPagerFragment );
	}

	public boolean spotlightTiersDataPresent()
	{
		// True only for a non-null, non-empty data array.
		return mSpotlightData != null && mSpotlightData.getSpotlightData() != null && mSpotlightData.getSpotlightData().length > 0;
	}
	
	public String getSpotlightSystemLabel()
	{
		return qSpotlightSystemLabel;
	}

	@Override
	public void trackActivityView( String activityName ) 
	{
		AnalyticsUtils.getInstance( this, FenberenApplication.getGoogleAnalyticsUACode( this ) ).trackPageView( activityName );
	}

	@Override
	public void trackActivityEvent( String category, String action, String label, int value )
	{
		AnalyticsUtils.getInstance( this )
		.trackEvent( category, action, label, value );
	}
	
	@Override
	public boolean fragmentConversionGoBackToSubscriptionAfterLogin()
	{
		// Restarts the subscribe flow with this fragment as receiver once login completes.
		fragmentConversionDoSubscribe( null, this, TAG );
		
		return true;
	}
	
	@Override
	public boolean fragmentConversionDoSubscribe( View clickedButton, Fragment receiver, String senderTag )
	{
		// Delegates to the inherited subscribe flow using the receiver's activity, and always
		// reports the call as handled.
		doSubscribe( clickedButton, receiver.getActivity(), senderTag );
		
		return true;
	}
	
	@Override
	public boolean fragmentConversionReinitializeBilling()
	{
	    // Uses the same package-name test as onActivityCreated, so billing is set up again only
	    // for those builds.
	    if ( !getPackageName().contains( "amazon" ) )
	    {
	    	setBillingHandler( TAG );
	    }
	    
		return true;
	}
	
	public void doSubscribe( View clickedButton )
	{
		// Entry point used by the expired-subscription dialog, with this fragment as receiver.
		fragmentConversionDoSubscribe( clickedButton, this, TAG );
	}
	
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        
		if ( getParentFragment() == null )
		{
	 		if ( !getPackageName().contains( "amazon" ) )
			{
	 			setBillingHandler( TAG );
			}
		}
    }

	@Override
	public void logMessage( String message, int logLevel )
	{
		// Messages go out only when qLogging is set; Logging applies its own enabled check after
		// that.
		if ( qLogging ) Logging.logInfoIfEnabled( TAG, message, logLevel );
	}
}
