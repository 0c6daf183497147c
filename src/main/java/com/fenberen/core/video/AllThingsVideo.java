/*
 * Computes and applies layout parameters, system UI visibility flags and bar colors for the video
 * screen, and wires the expand/shrink button and the video quality picker.
 * setSystemUiVisibilityFlags is the main entry point. It returns early for a dead or hidden
 * fragment and zeroes the requested flags unless the fragment is a VideoPlayingFragment. It then
 * applies legacy window flags and decor-view flags, resizes the activity's root views through
 * setActivitySystemUILayout and optionally recolors the bars. The layout helpers mutate the
 * LayoutParams they receive and defer requestLayout to the view's handler.
 */
package com.fenberen.core.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.utils.Logging;

import java.util.regex.Pattern;

import net.londatiga.android.QuickAction;

/**
 * Shared helpers for the video screen: layout parameters, system UI flags, the expand and shrink
 * button, and the codec picker. mContext is cast to FenberenActivity or NavDrawerActivity, so it has
 * to be one of those.
 */
public class AllThingsVideo implements Logging.MessageLogger {
    private static final String TAG = AllThingsVideo.class.getSimpleName();
    /**
     * Gate for logMessage; while it is false every message passed to logMessage is dropped.
     */
    public boolean mLogging = false;

    @Override
    public void logMessage(String message, int level) {
        if (mLogging) {
            Logging.logInfoIfEnabled(TAG, message, level);
        }
    }
    
    //
    //	Video Player Constants
    //
    @SuppressLint("InlinedApi") public static final int SYSTEM_UI_FLAGS_FULLSCREEN_NOT_PLAYING = View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    
    /**
     * Dims the navigation controls and hides the status bar without setting any layout flags.
     */
    @SuppressLint("InlinedApi") public static final int SYSTEM_UI_FLAGS_LOW_PROFILE = View.SYSTEM_UI_FLAG_LOW_PROFILE 
    		| View.SYSTEM_UI_FLAG_FULLSCREEN;
    
    /**
     * Hides both the status and navigation bars, and with the stable and hide-navigation layout
     * flags lays content out as if the bars were absent; setActivitySystemUILayout matches this
     * exact combined value to size the canvas to the full display.
     */
    @SuppressLint("InlinedApi") public static final int SYSTEM_UI_FLAG_HIDE_ALL = View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    		| View.SYSTEM_UI_FLAG_FULLSCREEN
    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    		;
    
    //
  	// 	Video Player Constants
  	//
  	public static final int SHOW_ACTIVITY_OVERLAYS = 0;
  	/**
  	 * SHOW_ACTIVITY_OVERLAYS is 0, so a systemUIFlags value of 0, which setSystemUiVisibilityFlags
  	 * passes for non-video fragments, selects the branch that restores the normal layout;
  	 * HIDE_ACTIVITY_OVERLAYS is compared only in performLegacySetWindowFlags.
  	 */
  	public static final int HIDE_ACTIVITY_OVERLAYS = 1;
  	
    
    /**
     * Only stored and returned through the getter and setter; no code in this class reads it.
     */
    private boolean mForceFullScreenVideo = false;
    /**
     * Supplies the codec list for the picker and switches the application codec when an item is
     * chosen.
     */
    public VideoCodecs mVideoCodecs;
    private Context mContext;
    
    public boolean getForceFullScreenVideo() {
    	return mForceFullScreenVideo;
    }    
    
    public void setForceFullScreenVideo(boolean forceFullScreenVideo) {
    	mForceFullScreenVideo = forceFullScreenVideo;
    }
    
    public AllThingsVideo(Context context, VideoCodecs videoCodecs) {
    	mContext = context;
    	mVideoCodecs = videoCodecs;
    }
    

	/**
     * 
     * 
     * Shared Video Player Params & Methods
     *
     *
     */
    public RelativeLayout.LayoutParams getTabletLandscapeVideoViewParams(RelativeLayout.LayoutParams videoViewParams, int topContainerHeight, Resources resources, float widthMultiplier) {
    	// Height is the container height scaled by widthMultiplier, and width follows at 16:9.
    	// Example: topContainerHeight 600 with multiplier 0.5 gives height 300 and width
    	// (int)533.33 = 533. The passed params object is modified in place and returned.
    	videoViewParams.height = (int)(topContainerHeight * widthMultiplier);

    	// 16:9 aspect ratio
    	videoViewParams.width = (int)(1.7777778f * videoViewParams.height);

    	/**
    	 * 	Video Params Contrainst
    	 */
    	videoViewParams.topMargin = FenberenActivity.getDPfromInt(3);

        return videoViewParams;
    }    
    
    /**
     * 
     * @param params
     * @return Layout Params for Tablet
     */
    public RelativeLayout.LayoutParams getTabletLandscapeRightSideViewParams(RelativeLayout.LayoutParams params, Resources resources) {
    	// Makes the view span the parent's full height to the right of videoViewRelativeLayout;
    	// these rules only apply when both views share the same RelativeLayout parent.
    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	params.addRule(RelativeLayout.RIGHT_OF, R.id.videoViewRelativeLayout);

    	params.leftMargin = FenberenActivity.getDPfromInt(3);
    	params.topMargin = FenberenActivity.getDPfromInt(3);
    	return params;
    }    
    
    public RelativeLayout.LayoutParams getPortraitVideoViewParams(int width, int height) {
    	logMessage("videoViewRelativeLayout height :: "+height, Log.DEBUG);
    	logMessage("videoViewRelativeLayout width :: "+width, Log.DEBUG);

    	// A fresh params object with exactly the given pixel size and no rules, so no positioning
    	// from earlier layouts carries over.
    	RelativeLayout.LayoutParams videoViewRelativeLayoutParams = new RelativeLayout.LayoutParams(width, height);
    	return videoViewRelativeLayoutParams;
    }

    public RelativeLayout.LayoutParams getPortraitBottomContainerLayoutParams(ViewGroup bottomContainer, int aboveViewId) {
    	// MATCH_PARENT combined with the BELOW rule makes the container fill whatever space
    	// remains under the anchor view.
    	RelativeLayout.LayoutParams bottomContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	// The container is placed below the view with the given id.
    	bottomContainerLayoutParams.addRule(RelativeLayout.BELOW, aboveViewId);
    	return bottomContainerLayoutParams;
    }
    
    public ViewGroup.MarginLayoutParams getFullScreenVideoLayoutParams(final ViewGroup.MarginLayoutParams lparms) {
    	// From API 16 on, the size is the activity's fullscreenwidth and fullscreenheight, so
    	// those fields must already hold the display size; older devices simply match the parent.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		lparms.width = ((FenberenActivity)mContext).fullscreenwidth;
    		lparms.height = ((FenberenActivity)mContext).fullscreenheight;
    	} else {
    		lparms.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		lparms.height = ViewGroup.LayoutParams.MATCH_PARENT;
    	}
    	//  Define the margins for all sides
        lparms.setMargins(0, 0, 0, 0);
        //  Debug for what params were set
        logMessage("getFullScreenVideoLayoutParams :: height = " + Integer.toString(lparms.height), Log.WARN);
        logMessage("getFullScreenVideoLayoutParams :: width = " + Integer.toString(lparms.width), Log.WARN);
        // The same object that was passed in is returned after being modified.
        return lparms;
    }
    
    public void positionVideoControlsAtBottomOfView(LinearLayout videoControlsContainer) {
        // Copying the current params keeps the container's width; the new RelativeLayout params
        // only take effect when the container's parent is a RelativeLayout.
        RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(videoControlsContainer.getLayoutParams());
        lparms.height = (int)mContext.getResources().getDimension(R.dimen.videoPlayerContainerHeight);
        lparms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoControlsContainer.setLayoutParams(lparms);
    }
    
    public void setViewMargins(final View view, int left, int top, int right, int bottom) {
        // Margins are written into the existing params, so the view must already have
        // MarginLayoutParams or the cast throws ClassCastException.
        ViewGroup.MarginLayoutParams lparms = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        lparms.setMargins(left, top, right, bottom);
        // requestLayout is posted to the view's handler to run on the UI thread later; a view with
        // no handler, because it is not attached to a window, gets no request and picks up the
        // margins on its next layout pass.
        if (view.getHandler() != null) {
            view.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view.requestLayout();
                }
            });
        }
    }
    	
    /**
     * 
     * @param systemUIVisibilityFlags - HIDE_ACTIVITY_OVERLAYS to go fullscreen
     * @param window - Activity Window whose flags are changed
     */
	@Deprecated
	@SuppressWarnings("unused")
	private void performLegacySetWindowFlags(final int systemUIVisibilityFlags, Window window) {
		// Only pre-API-16 devices change window flags here; newer ones rely on the decor-view
		// visibility flags set by setSystemUiVisibilityFlags.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            logMessage("performLegacySetWindowFlags :: Setting activity Window flags for legacy device", Log.INFO);
            
            int flagValueToRemove;
            int flagValueToAdd;
            
            // Only HIDE_ACTIVITY_OVERLAYS selects the fullscreen pair; any other value, including
            // the 0 passed for non-video fragments, selects the not-fullscreen pair.
            if (systemUIVisibilityFlags == HIDE_ACTIVITY_OVERLAYS) {
                flagValueToRemove = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                flagValueToAdd = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            else {
                flagValueToRemove = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            	flagValueToAdd = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            }
            
            window.clearFlags(flagValueToRemove);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, flagValueToAdd);
        }
        else {
            logMessage("performLegacySetWindowFlags :: Not setting window flags.  API is >= 16 (JellyBean)", Log.INFO);
        }
	}	    

	//
    //	Video Player change to Fullscreen - Expand the View
    //
	/**
	 * 
	 * @param toolbar - Activity toolbar
	 * @param canvasView - Activity root layout to resize
	 * @param systemUIVisibilityFlags - The requested system UI visibility flags
	 */
    @SuppressWarnings("deprecation") 
	private void setActivitySystemUILayout(Toolbar toolbar, final View canvasView, final int systemUIVisibilityFlags) {
    	// The drawer root is looked up inside canvasView, so it must be a descendant of the canvas
    	// for the margin changes below to find it.
    	final LinearLayout ll_root_view = ((LinearLayout)canvasView.findViewById(R.id.nav_drawer_root_layout));
    	ViewGroup.LayoutParams  lparms = canvasView.getLayoutParams(); 
        int topMargin = 0;
        int bottomMargin = 0;
        
        // Only three flag values change layout; any other value, such as
        // SYSTEM_UI_FLAGS_LOW_PROFILE, leaves every params object as it is and only triggers the
        // posted requestLayout.
        if (systemUIVisibilityFlags == SHOW_ACTIVITY_OVERLAYS) {
            topMargin = 0;
            bottomMargin = 0;
            //
            //  Set the Toolbar Margins - Top and Bottom
            //
            setViewMargins(toolbar, 0, topMargin, 0, bottomMargin);
            //
            //  Set the Canvas Width and Height to Match Parent
            //
            lparms.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lparms.width = ViewGroup.LayoutParams.MATCH_PARENT;
            //
            // Set the Main Content Margins
            //
            topMargin = 0;
            bottomMargin = 0;
            setViewMargins(ll_root_view, 0, topMargin, 0, bottomMargin);
        }
        else if (systemUIVisibilityFlags == SYSTEM_UI_FLAGS_FULLSCREEN_NOT_PLAYING) {
            // The canvas params are modified in place and must be MarginLayoutParams for this cast
            // to succeed.
            getFullScreenVideoLayoutParams((ViewGroup.MarginLayoutParams)lparms);
        }        	
        else if (systemUIVisibilityFlags == SYSTEM_UI_FLAG_HIDE_ALL) {
        	lparms = canvasView.getLayoutParams();
        	/**
        	 *	Set the Root / Top Level Canvas View Frame to the Full Width and Height of the Device Display
        	 */
        	lparms.width = ((FenberenActivity)mContext).fullscreenwidth;
        	lparms.height = ((FenberenActivity)mContext).fullscreenheight;
        	/**
        	 * 	The content is not rotated.  On tablets keep the root layout's top margin
        	 * 	and leave room for the navigation bar at the bottom.
        	 */
        	if (FenberenApplication.isTablet(FenberenApplication.Fenberen)) {
            	// The bottom margin is the y component returned by
            	// FenberenActivity.getOSNavigationBarSize; phones skip this block and keep their
            	// root margins unchanged.
            	topMargin = ((ViewGroup.MarginLayoutParams)ll_root_view.getLayoutParams()).topMargin;
            	bottomMargin = FenberenActivity.getOSNavigationBarSize(FenberenApplication.Fenberen).y;	
            	
            	setViewMargins(ll_root_view, 0, topMargin, 0, bottomMargin);
        	}
        }
        // Update Views and their LayoutParams
        if (canvasView.getHandler() != null) {
            canvasView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                	canvasView.requestLayout();
                }
            });
        }
    }            

    private void setSystemUiViewsBackgroundColor(Window window, int backgroundColor) {
		// Bar colors can only be set from API 21; each getter is checked first so an unchanged
		// color is not set again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			logMessage("Changing Notification and Navigation bars color.  Requested color is " + Integer.toString(backgroundColor), Log.INFO);
			if (window.getStatusBarColor() != backgroundColor) {
				window.setStatusBarColor(backgroundColor);
			}
			if (window.getNavigationBarColor() != backgroundColor) {
				window.setNavigationBarColor(backgroundColor);
			}
		}
		else {
			logMessage("Can't change notification bar color.  API < 21.", Log.INFO);
		}
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setSystemUiVisibilityFlags(int windowLegacyFlags, FenberenFragmentConverter fragment, int systemUIFlags, int notificationBarBackgroundColor) {
        // A fragment that fails NavDrawerActivity.isFragmentAlive or is hidden leaves the window
        // and layout untouched.
        if (!NavDrawerActivity.isFragmentAlive(fragment) || fragment.isHidden()) {
        	return;
        }
        
        // Unlike the other helpers, this one requires mContext to be a NavDrawerActivity, since
        // the toolbar and root layout come from it.
        NavDrawerActivity activity = (NavDrawerActivity)mContext;
        
        boolean videoPlayerIsPlaying = (fragment instanceof VideoPlayingFragment);
        // Non-video fragments get 0 for both values, which clears all decor-view flags and sends
        // setActivitySystemUILayout down the SHOW_ACTIVITY_OVERLAYS branch to restore the normal
        // layout.
        if (!videoPlayerIsPlaying) {
            windowLegacyFlags = 0;
            systemUIFlags = 0;
        }
        this.performLegacySetWindowFlags(windowLegacyFlags, activity.getWindow());	
        /**
         * 	Find The Current Flags
         */
        int currentFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        logMessage("setSystemUiVisibilityFlags :: Current systemUIVisibility bitwise value is " + Integer.toString(currentFlags), Log.INFO);
        // The flags are written only when they differ from the current decor-view value; the
        // layout step below runs either way.
        if (currentFlags != systemUIFlags) {
            logMessage("setSystemUiVisibilityFlags :: Setting new SystemUIVisibility bitwise flags with value " + Integer.toString(systemUIFlags), Log.INFO);
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUIFlags);
        }
        else {
            logMessage("setSystemUiVisibilityFlags :: Not setting new SystemUiVisibility bitwise flags.  Current flags match requested flags.", Log.INFO);
        }
        //
        // 	Adjust the activity layout for the new flags
        //
        setActivitySystemUILayout(activity.getToolbar(), activity.findViewById(R.id.navDrawerActivityRootLayout), systemUIFlags);
        //        
        // 	Set the Notification and Navigation Bar Color
        //		
        if (notificationBarBackgroundColor != -1) {
        	setSystemUiViewsBackgroundColor(activity.getWindow(),  notificationBarBackgroundColor);
        }
    }
    
    
    public void modifyExpandShrinkButtonBackgroundAndTag(ImageButton videoExpandShrinkButton, int expandShrinkResource) {
        // The tag records which drawable is showing, and the listener from
        // setClickListenerOnExpandShrinkButton reads it back as an Integer, so this must run
        // before the button can be clicked.
        videoExpandShrinkButton.setTag(expandShrinkResource);
        logMessage("modifyExpandShrinkButtonBackground :: showing " +(expandShrinkResource == R.drawable.buttonselector_expandvideo ? "Expand button." : "Shrink button."), Log.DEBUG);
        videoExpandShrinkButton.setImageResource(expandShrinkResource);
        logMessage("modifyExpandShrinkButtonBackground :: videoExpandShrinkButton width :: "+Integer.toString(videoExpandShrinkButton.getMeasuredWidth()), Log.DEBUG);
        logMessage("modifyExpandShrinkButtonBackground :: videoExpandShrinkButton height :: "+Integer.toString(videoExpandShrinkButton.getMeasuredHeight()), Log.DEBUG);
    }
    
    public void setClickListenerOnExpandShrinkButton(final VideoPlayingFragment videoPlayingFragment) {
    	// Does nothing until the fragment's view exists, so it has to be called after that view is
    	// created; a layout without the button is also skipped.
    	if (videoPlayingFragment != null && videoPlayingFragment.getView() != null) {
	        View expandShrinkButtonView = videoPlayingFragment.getView().findViewById(R.id.videoExpandShrinkButton);
	        if (expandShrinkButtonView == null) {
	            return;
	        }
	        expandShrinkButtonView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                //  If on expand button, call forceFullScreenVideo(),
	                //  otherwise shrink video.
	                if ((Integer)v.getTag() == R.drawable.buttonselector_expandvideo) {
	                    videoPlayingFragment.forceFullScreenVideo();
	                }
	                else if ((Integer)v.getTag() == R.drawable.buttonselector_shrinkvideo) {
	                    videoPlayingFragment.forceNonFullScreenVideo();
	                }
	            }
	        });
    	}
    }
    
	public void setSettingsVideoQualityTextAndListeners(final TextView settingsTextView) {
		((FenberenActivity)mContext).initPreferredCodec();
        // Each click opens the codec picker anchored on the settings text view and hands the
        // chosen item to nonAutoCodecSwitchingActionItemClickListener.
        settingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	/**
            	 *	Show the codec picker
            	 */
            	((FenberenActivity)mContext).showCodecPicker(settingsTextView, nonAutoCodecSwitchingActionItemClickListener);
            }
        });
	}

	/*
     * The action listener used for floating menu items in non-auto mode
     */
    private QuickAction.OnActionItemClickListener nonAutoCodecSwitchingActionItemClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // actionId is used as an index into the parsed codecs array, so each picker item's
            // action id must equal its entry's position. The entry is split on a literal colon and
            // the second part becomes the codec. For example, "label:value" yields "value", and an
            // entry without a colon throws ArrayIndexOutOfBoundsException.
            String newVideoCodec = mVideoCodecs.parseStringArray(mVideoCodecs.getCodecsArrayResource()).get(actionId).split(Pattern.quote(":"))[1];
            //	Switch the application codec
            mVideoCodecs.setNewApplicationCodec(newVideoCodec, null);
        }
    };

}
