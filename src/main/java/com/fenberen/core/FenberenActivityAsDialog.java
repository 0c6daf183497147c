package com.fenberen.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.fenberen.utils.Logging;

/**
 * The FenberenActivityAsDialog class.
 * 
 * Base class for activities shown as dialogs.  When the Fenberen toolbar is not used, the
 * window title is removed and the action bar is hidden, and the call to
 * setActionBarLayout() is swallowed on behalf of all derived classes.
 */
public abstract class FenberenActivityAsDialog extends FenberenActivity {
    private final static String TAG = FenberenActivityAsDialog.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState){
        // requestWindowFeature must run before super.onCreate, which sets the content view;
        // requesting a feature after that throws.
        if (!qUseFenberenToolbar) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
        }    
        super.onCreate(savedInstanceState);
        
        // Hide the action bar if one has been setup, and qUseFenberenToolbar is false
        if ((!qUseFenberenToolbar) && (getSupportActionBar() != null)) {
            getSupportActionBar().hide();
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming the menu key stops the base activity from opening a menu that a dialog does
        // not have.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            Logging.logInfoIfEnabled(TAG, "onKeyDown :: Not propagating call to KEYCODE_MENU.  This is a dialog without a context menu!", Log.DEBUG);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Overridden once here so that derived dialog classes don't have to do it individually.
     */
    @Override
    public void setActionBarLayout()
    {
        // Only pass the call on to the super class if a Fenberen Toolbar is used.
        if (qUseFenberenToolbar) {
            // Skipping super when the toolbar is off stops the base class from laying out an
            // action bar that onCreate hides.
            super.setActionBarLayout();
        }
        else {
            Logging.logInfoIfEnabled(TAG, "Overriding setActionBarLayout()...not calling to super class!", Log.WARN);
        }
    }
}
