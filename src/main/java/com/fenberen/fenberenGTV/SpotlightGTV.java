/*
 * Android TV home screen that hosts the spotlight fragment in a container, rebuilds it when the
 * safe margin or subscription state changes, and handles remote-control keys. On Amazon boxes,
 * getIntentData adds the fragment and onStart sets the billing handler; on other devices onCreate
 * sets the billing handler. The mainHomeFragment field is shared state for the fragment helpers.
 * addSpotlightFragment puts a fresh instance into the container, removeSpotlightFragment removes
 * it at once, and initAddSpotlightFragment adds one only when no attached instance exists. D-pad
 * presses at edge views are consumed rather than passed to the base class.
 */
package com.fenberen.fenberenGTV;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.fenberenGTV.utils.amzncatalog.AmazonCatalogHelper;
import com.fenberen.utils.Logging;
import com.fenberen.utils.SafeMargin;

/**
 * The Activity for showing Spotlight. It extends {@link FenberenActivityGTV} and implements
 * {@link FenberenActivityGTV.OnDefaultLaunchRequestedListener}
 * so that it can respond accordingly when somebody wants to launch the application again
 * @see FenberenActivityGTV.OnDefaultLaunchRequestedListener
 */
public class SpotlightGTV extends FenberenActivityGTV implements FenberenActivityGTV.OnDefaultLaunchRequestedListener, Logging.MessageLogger {
	
	/**
	 * Used as the log tag and also passed to the billing and subscribe helpers.
	 */
	private String TAG = SpotlightGTV.class.getSimpleName();
	private AlertFactory alertFactory;

	/**
	 * Gates logMessage; it is false and nothing here sets it, so logMessage writes nothing.
	 */
	private boolean qLogging = false;

	private MainHomeGTVFragment mainHomeFragment;
	private RelativeLayout mainLayout;

	/**
	 * Refreshed after every key release to say whether the stage container holds focus, and reset
	 * to false on pause.
	 */
	public boolean qStageGalleryFocused = false;

	@Override
	public void getIntentData(Intent intent) {
		super.getIntentData(intent);
		// On Amazon boxes every delivered intent takes the default-launch path, which adds the
		// fragment only if none is attached.
		if(FenberenApplication.isAmazonBox()) {
			onDefaultLaunchRequested();
		}
	}

	public void goBackToSubscriptionAfterLogin() {
		super.goBackToSubscriptionAfterLogin();
		doSubscribe(null, SpotlightGTV.this, TAG);
	}

	public void logMessage(String message, int importance) {
		if (qLogging) {
			Logging.logInfoIfEnabled(TAG, message, importance);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The listener and layout are set ahead of super.onCreate, so both are already in place
		// while the base class creates itself.
		this.setOnDefaultLaunchRequestedListener(this);
		
		this.setContentView(R.layout.mainhome);

		mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);

		findViewById(R.id.networkFailedButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				retryNetworkButtonClicked(null);
			}
		});
		
	    super.onCreate(savedInstanceState);
	    
	    alertFactory = new AlertFactory(mContext);
	    
	    trackActivity();

	    // Non-Amazon devices set the billing handler once here; Amazon boxes set it in onStart
	    // instead, on every start.
	    if(!FenberenApplication.isAmazonBox()) {
	    	setBillingHandler(TAG);
	    }

		qSafeMargin.setSafeMarginChangedListener(new SafeMargin.OnSafeMarginChangedListener() {
			@Override
			public void onSafeMarginChanged(boolean qSafeMarginCustomized) {
				//If the mainHomeFragment hasn't been added yet....don't do anything.
				if(mainHomeFragment != null && getSupportFragmentManager().getFragments().contains(mainHomeFragment)) {
					logMessage("onSafeMarginChanged :: Removing and redrawing mainHomeFragment after safe margin changed", android.util.Log.INFO);
					removeSpotlightFragment();
					addSpotlightFragment();
				} else {
					logMessage("onSafeMarginChanged :: mainHomeFragment has not been redrawn and replaced.  It has not been added yet", android.util.Log.DEBUG);
				}


			}

		});

		AmazonCatalogHelper.broadcastFenberenCapabilitiesIfFireTv(this);

	}

	@Override
	public void onDefaultLaunchRequested() {
		initAddSpotlightFragment();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {  
        // The focused view id is read once, before any key is handled.
        int currentFocusButtonId = getCurrentFocusedViewId();  
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_BUTTON_B:
    		// Back and B both ask for confirmation and return true, so the base class never
    		// receives them. Yes cancels the dialog, sends the task to the background and
    		// finishes; No only cancels.
    		alertFactory.alertWithOptions(SpotlightGTV.this, 
    						    getString(R.string.MainHome_quit), getString(R.string.MainHome_quitAreYouSure),
    						    getString(R.string.General_Yes), getString(R.string.General_No),
    						    new DialogInterface.OnClickListener() {
			    					@Override
			    					public void onClick(DialogInterface dialog, int button) {
			    						switch (button) {
			    						case DialogInterface.BUTTON_POSITIVE:
			    							alertFactory.getAlertDialog().cancel();
			    							moveTaskToBack(true);
			    							SpotlightGTV.this.finish();
			    							break;
			    						case DialogInterface.BUTTON_NEGATIVE:
			    							alertFactory.getAlertDialog().cancel();
			    							break;
			    						}
			    					}
    					  });
    		return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:{
            // Left is consumed on the sign-in text, on the stage and concert containers, and on
            // the Spotlight menu item when sign-in is not visible; any other case breaks out to
            // the base handler.
            if(currentFocusButtonId == R.id.regSigninText){//from Signin Button
            	return true;
            }else if(currentFocusButtonId == R.id.ibtn_text){
            	// Casts the focused view under mainLayout to TextView, and matches the label
            	// ignoring case.
            	if( ((TextView)mainLayout.findFocus()).getText().toString()
        				.equalsIgnoreCase(getString(R.string.topmenuText_Spotlight))){
            		View signIn = mainLayout.findViewById(R.id.regSigninText);
                	if(signIn.getVisibility()!=View.VISIBLE){//from Spotlight Button
                		return true;
                	}
            	}
            }else if(currentFocusButtonId == R.id.stageItemContainerLinearLayout){//from stageContainer
            	return true;
            }else if(currentFocusButtonId == R.id.concertItemContainerLayout){//from concertItemContainer
            	return true;
            }
            break;            
        }
        case KeyEvent.KEYCODE_DPAD_RIGHT:{
            // Right is consumed on the Search menu item and on the stage and concert containers.
            if(currentFocusButtonId == R.id.ibtn_text){
            	if( ((TextView)mainLayout.findFocus()).getText().toString()
        				.equalsIgnoreCase(getString(R.string.topmenuText_Search))){//from Search Button
            		return true;            		
            	} 
            }else if(currentFocusButtonId == R.id.stageItemContainerLinearLayout){//from stageContainer
            	return true;
            }else if(currentFocusButtonId == R.id.concertItemContainerLayout){//from concertItemContainer
            	return true;
            }
            break;
        }
        
        case KeyEvent.KEYCODE_BUTTON_A:{
    		//And if are on the stage.. and click A..
    		if(currentFocusButtonId == R.id.stageItemContainerLinearLayout){
    			
    			// Let the stage know that an enter press has been initiated.
    			if(mainHomeFragment != null) {
    				mainHomeFragment.performStageClick();
    				return true;
    			}
    		}
        	break;
        }
        }  
        return super.onKeyDown(keyCode, e);    
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Evaluated after the key is released, so it reflects focus after any navigation the key
		// caused.
		qStageGalleryFocused = mainLayout.findFocus() != null  && (mainLayout.findFocus().getId() == R.id.stageItemContainerLinearLayout);
		return super.onKeyUp(keyCode, event);
	}

 	protected void trackActivity() {
	    trackActivityView("/fenberenHomeGTV");
 	}
 	
 	@Override
 	public void onStart() {
 		super.onStart();
 		if(FenberenApplication.isAmazonBox()) {
 			setBillingHandler(TAG);
 		}
 	}
 	
 	@Override
 	public void onResume() {
 		// The navigation id is set before super.onResume runs.
 		setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_SPOTLIGHT);
 		super.onResume();
 	}
 	
 	@Override
 	public void onPause() {
 		super.onPause();
 		//If you press home button during progress dialog be sure to close it.
 		if(pd != null && pd.isShowing()){ 
 			pd.dismiss();
 		}
 		
 		// No key-up arrives while paused, so the flag is cleared here.
 		qStageGalleryFocused = false;
 		
 	}
 	
 	protected void setLoadingContentLayoutVisibility(final int newVisibility) {
 		findViewById(R.id.signingInSpinnerContainer).setVisibility(newVisibility);
 	}

	protected void setNetworkLostLayoutVisibility(final int newVisibility) {
		findViewById(R.id.network_lost_layout_root).setVisibility(newVisibility);
		// Focus moves into the network-lost layout when it appears, so remote navigation starts
		// there.
		if(newVisibility == View.VISIBLE) {
			findViewById(R.id.network_lost_layout_root).requestFocus();
		}
	}

 	@Override
	public void trackActivityEvent(String category, String action, String desc, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, desc, value);
	}
	
 	@Override
	public void trackActivityView(String page) {
		// Page views pass the analytics code to getInstance; events use the single-argument form.
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(page);
	}
	
	@Override
	public void updateUI(boolean isCurrentUserSubscribedAndClosed) {
		super.updateUI(isCurrentUserSubscribedAndClosed);
		Logging.logInfoIfEnabled(TAG, "updateUI :: Invoked...isSubscribed = " + Boolean.toString(isCurrentUserSubscribedAndClosed), android.util.Log.DEBUG);
		
		// Before the first add there is nothing to rebuild, so a subscription change is only
		// logged.
		if(mainHomeFragment == null) {
			Logging.logInfoIfEnabled(TAG, "updateUI :: CAN'T UPDATE NO FRAGMENT YET!" + Boolean.toString(isCurrentUserSubscribedAndClosed), android.util.Log.WARN);
			return;
		}
		
		// Removes the fragment, shows the spinner, then re-adds after 1500 ms. Because the removal
		// runs at once, initAddSpotlightFragment finds the old instance detached and builds a new
		// one.
		removeSpotlightFragment();
		setLoadingContentLayoutVisibility(View.VISIBLE);
		getFenberenActivityHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initAddSpotlightFragment();
			}
		}, 1500);
	}
	
	private void initAddSpotlightFragment() {
		// Hides the loading spinner on every call, whether or not a fragment is added.
		setLoadingContentLayoutVisibility(View.GONE);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Null field: add. Non-null but absent from the manager, or the manager list is null: add.
		// Already attached: log only.
		boolean shouldReplace = (mainHomeFragment == null);
		if(!shouldReplace) {
			if( (fragmentManager.getFragments() == null) || !fragmentManager.getFragments().contains(mainHomeFragment)) {
				shouldReplace = true;
			} else {
				Logging.logInfoIfEnabled(TAG, "Fragment has already been added.", android.util.Log.DEBUG);
			}
		}
		
		if(shouldReplace) {
			addSpotlightFragment();
		}
	}
	
	private void addSpotlightFragment() {
		// Always a new instance; replace drops whatever the container held, and
		// commitAllowingStateLoss lets the commit run even after state is saved.
		mainHomeFragment = new MainHomeGTVFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.dynamicSpotlightContainer, mainHomeFragment);
		ft.commitAllowingStateLoss();
	}
	
	private void removeSpotlightFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Needs a non-null mainHomeFragment, which both callers check first.
		ft.remove(mainHomeFragment);
		ft.commitAllowingStateLoss();
		// Runs the removal synchronously, so a following add or membership check sees the fragment
		// already gone.
		fragmentManager.executePendingTransactions();
	}
}
