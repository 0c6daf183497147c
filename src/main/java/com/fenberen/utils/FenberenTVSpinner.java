package com.fenberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Extended class for a spinner so that we can implement a listener that gets invoked when the instance has it's focus changed
 * 
 */
public class FenberenTVSpinner extends Spinner {
    private static final String    TAG       = "FenberenTVSpinner";
    public OnWindowFocusChangedListener
            mOnWindowFocusChangedListener;
    private boolean	               isLoggingOn;

    public FenberenTVSpinner(Context context) {
        super(context);
        isLoggingOn = false;
    }

    public FenberenTVSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        isLoggingOn = false;
    }

    public FenberenTVSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isLoggingOn = false;
    }
    
    private void logMessage(final String message, final int level)
    {
        if (isLoggingOn)
        {
            Logging.logInfoIfEnabled(TAG, message, level);    
        }
    }
    
    
    /**
     * @return
     *     The public OnWindowFocusChangedListener reference, or null if none has been set
     */
    public OnWindowFocusChangedListener getOnWindowFocusChangedListenter() {
        return mOnWindowFocusChangedListener;
    }

    /**
     * Notifies the listener, if set, whether the spinner's dropdown is showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is inverted because the spinner's window loses focus while its dropdown popup is
        // open, so no focus means showing.
        if (mOnWindowFocusChangedListener != null) {
            logMessage("onWindowFocusChanged invoked :: isSpinnerShowing = " + Boolean.toString(!hasFocus), 3);
            mOnWindowFocusChangedListener.onWindowFocusChanged(!hasFocus); //invert the window focus, so that when it focused
            	//it is not showing....
        }
        // The superclass is called after the listener, whether or not a listener is set.
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sets the listener that is notified when the window focus of this spinner changes.
     * 
     * @param listener
     */
    public void setOnWindowFocusChangedListener(final OnWindowFocusChangedListener listener) {
        mOnWindowFocusChangedListener = listener;
    }
    
    /**
     * Callback for when the window that this Spinner View is Attached to
     * has their window focus changed
     */
    public interface OnWindowFocusChangedListener {
        public void onWindowFocusChanged(boolean isSpinnerShowing);
    }
}
