package com.fenberen.utils;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

public class SafeMargin implements Logging.MessageLogger {
    
    private final String																	TAG															= SafeMargin.class.getSimpleName();
    private final FenberenActivity																qFenberenActivity;
    private boolean																			qLogging													= false,
																							qDebugMode													= false,
    																						qIsSafeMarginOn												= false;																							
    private OnSafeMarginChangedListener														qSafeMarginChangedListener;
    private final int																		qWindowBackgroundColorDebug									= Color.RED;
    private int																				qWindowBackgroundColorOriginal								= Color.WHITE;
    
    private static final String																SHARED_PREF_SAFE_MARGIN										= "useSafeMargin";
    /**
     * This is static, so every instance shares it; init overwrites it with the saved preference
     * each time an instance is made.
     */
    public static boolean																	mUseSafeMargin;

    public SafeMargin(final FenberenActivity activity) {
        qFenberenActivity = activity;
        init();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init() {
        mUseSafeMargin = FenberenApplication.Fenberen.getSharedPrefs().getBoolean(SHARED_PREF_SAFE_MARGIN, false);
        // The cast assumes the decor view background is a plain color; any other drawable throws
        // here.
        ColorDrawable mDrawable = (ColorDrawable) qFenberenActivity.getWindow().getDecorView().getBackground();
        
        if (mDrawable != null) {
            // Before Honeycomb ColorDrawable.getColor is not available, so the color is read from
            // the theme's windowBackground, either as a direct color or from the drawable it
            // points to.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                TypedValue tv = new TypedValue();
                qFenberenActivity.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
                if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    qWindowBackgroundColorOriginal = tv.data;
                }
                else {
                    mDrawable = (ColorDrawable) ContextCompat.getDrawable(qFenberenActivity, tv.resourceId); //now we have to get it's color from the drawable
                    qWindowBackgroundColorOriginal = mDrawable.getColor();
                }
              
            }
            else {
                // If the background is null, the default of white is kept as the original color.
                qWindowBackgroundColorOriginal = mDrawable.getColor();
            }
            
        }
    }
    
    /**
     * Method to invoke the callback to the main Activity so that they can make any modifications
     * to the UI as a result of the Safe Margins being toggled.
     */
    private void invokeSafeMarginCallback() {
        logMessage("invokeSafeMarginCallback :: Attempting to invoke the safe margin callback to the activity.", 4);
        if (qSafeMarginChangedListener != null) {
            qSafeMarginChangedListener.onSafeMarginChanged(qIsSafeMarginOn);
        } else {
            logMessage("invokeSafeMarginCallback :: Could not alert the safe margin listener.  It has not been set.", 5);
        }
    }
    
    /**
     * Removes the safe margins from the root layout if they have been applied.  If they are not applied no action is taken and for effect, 
     * it's as if this method were not invoked.
     */
    private void removeSafeMargins() {
        logMessage("removeSafeMargins :: Safe margin is NOT active.  Removing any margins on the current window", 4);
        ViewGroup mLayout = (ViewGroup) qFenberenActivity.findViewById(android.R.id.content);
        ViewGroup secondaryLayout = (ViewGroup) mLayout.getChildAt(0); //main root activity_main layout
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (secondaryLayout != null) {
            
            layoutParams = (FrameLayout.LayoutParams) secondaryLayout.getLayoutParams();
        }
        if (layoutParams != null) {
            // qIsSafeMarginOn stops the margins being cleared twice and the listener being called
            // when nothing changed.
            if (qIsSafeMarginOn) {
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                // The image size goes back to the full screen size; setSafeMargins shrinks it.
                qFenberenActivity.fullScreenImageWidth = qFenberenActivity.fullscreenwidth;
                qFenberenActivity.fullScreenImageHeight = qFenberenActivity.fullscreenheight;
                secondaryLayout.invalidate();
                secondaryLayout.requestLayout();
                qIsSafeMarginOn = false;
                invokeSafeMarginCallback();
            } else {
                logMessage("removeSafeMargins :: Not Removing safe margins from root layout.  Safe margins are not being used.", 5);
            }
        } else {
            logMessage("removeSafeMargins :: Could not remove safe-margins to root layout.  The LayoutParams object for the viewgroup is null!", 5);
        }
    }
    
    /**
     * Applies the window background color, using the debug color when debug mode is on.
     */
    private void setDynamicWindowBackgroundColor() {
        int color = qWindowBackgroundColorOriginal;
        if (qDebugMode) {
            color = qWindowBackgroundColorDebug;
        }
        qFenberenActivity.getWindow().getDecorView().setBackgroundColor(color);
    }
    
    private void setSafeMargins() {
        logMessage("setSafeMargins :: Safe margin is active.  Modifying fullScreenImage height and width values!", 4);
        ViewGroup mLayout = (ViewGroup) qFenberenActivity.findViewById(android.R.id.content);
        ViewGroup secondaryLayout = (ViewGroup) mLayout.getChildAt(0); //main root activity_main layout
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (secondaryLayout != null) {
            layoutParams = (FrameLayout.LayoutParams) secondaryLayout.getLayoutParams();
        }
        Resources mResources = qFenberenActivity.getResources();
        
        int bottomMargin = mResources.getDimensionPixelSize(R.dimen.overscan_safemargin_bottom);
        int topMargin = mResources.getDimensionPixelSize(R.dimen.overscan_safemargin_top);
        int leftMargin = mResources.getDimensionPixelSize(R.dimen.overscan_safemargin_left);
        int rightMargin = mResources.getDimensionPixelSize(R.dimen.overscan_safemargin_right);

        int verticalMargins = bottomMargin + topMargin;
        int horizontalMargins = leftMargin + rightMargin;
        
        // The size is only reduced while it is still larger than the screen minus the margins, so
        // calling this twice does not subtract the margins twice. With a height of 1080 and 60 px
        // of vertical margin, 1080 becomes 1020 and stays there.
        if(qFenberenActivity.fullScreenImageHeight > (qFenberenActivity.fullscreenheight - verticalMargins))
        	qFenberenActivity.fullScreenImageHeight -= verticalMargins;
        if(qFenberenActivity.fullScreenImageWidth > (qFenberenActivity.fullscreenwidth - horizontalMargins))
        	qFenberenActivity.fullScreenImageWidth -= horizontalMargins;
        
        if (layoutParams != null) {
            // The layout margins are applied only on the change from off to on, so the callback
            // fires once per toggle.
            if (!qIsSafeMarginOn) {
                layoutParams.bottomMargin = bottomMargin;
                layoutParams.topMargin = topMargin;
                
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
                secondaryLayout.invalidate();
                secondaryLayout.requestLayout();
                qIsSafeMarginOn = true;
                invokeSafeMarginCallback();
            } else {
                logMessage("setSafeMargins :: Not setting safe margins.  It is already flagged as being used.", 5);
            }
        } else {
            logMessage("setSafeMargins :: Could not add safe-margins to root layout.  The LayoutParams object for the viewgroup is null!", 5);
        }
    }
    
    /**
     * Changes the margins of the root layout based on the value of mUseSafeMargin.  If mUseSafeMargin is 
     * set to true, then the root layout will have margins added so that all content displays in the safe 
     * zones.  The value is then saved to the preferences.
     */
    public void checkToggleSafeMargin() {
        if (mUseSafeMargin) {
            setSafeMargins();
        } else {
            removeSafeMargins();
        }
        // The background is reapplied on every toggle, so the debug color follows qDebugMode.
        setDynamicWindowBackgroundColor();
        // The setting is saved after the margins are applied, so the next init reads back the last
        // state used.
        qFenberenActivity.addBoolean(SHARED_PREF_SAFE_MARGIN, mUseSafeMargin);
    }
    
    @Override
    public void logMessage(String message, int verbosity) {
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, message, verbosity);
        }
    }
    
    /**
     * Implement this interface as if you want a callback to reside in the Activity so that you can adjust your UI whenever the Safe Margin values
     * are toggled.  This would be particularly useful if you have magic numbers associated with layout states that get executed when the safe
     * margins change.
     */
    public interface OnSafeMarginChangedListener {
        public void onSafeMarginChanged(boolean safeMarginsOn);
    }
    
    public void setSafeMarginChangedListener(OnSafeMarginChangedListener listener) {
        qSafeMarginChangedListener = listener;
    }
}
