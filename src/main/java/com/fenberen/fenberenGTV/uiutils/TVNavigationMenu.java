/*
 * Top navigation bar that holds NavButton children in a LinearLayout. A static field shared by all
 * instances keeps the id of the button for the current screen. setupNavigationMenuItems marks one
 * button as current, optionally focuses it, then stores its id. When the bar itself later gains
 * focus, the listener set in onFinishInflate forwards focus to that stored button, or to Spotlight
 * by default.
 */
package com.fenberen.fenberenGTV.uiutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenberen.coreGTV.R;
import com.fenberen.utils.Logging;

public class TVNavigationMenu extends RelativeLayout implements Logging.MessageLogger{

    /** A "No Selection" value */
    public static final int NO_NAV_BUTTON                      = 0;

    /* The following are for setting specific top-menu buttons */
    public static final int FENBEREN_NAV_BUTTON_SPOTLIGHT         = R.id.gtvbtn_Spotlight;
    /**
     * These ids are view ids from the layout, matched against NavButton.getId() in
     * setupNavigationMenuItems.
     */
    public static final int FENBEREN_NAV_BUTTON_BROWSE            = R.id.gtvbtn_Browse;
    public static final int FENBEREN_NAV_BUTTON_BROWSE_LIVE       = R.id.gtvbtn_Live;
    public static final int FENBEREN_NAV_BUTTON_SETLISTS          = R.id.gtvbtn_Setlists;
    public static final int FENBEREN_NAV_BUTTON_MY_Q              = R.id.gtvbtn_MyQ;
    public static final int FENBEREN_NAV_BUTTON_QELLOTV           = R.id.gtvbtn_FenberenTV;
    public static final int FENBEREN_NAV_BUTTON_SETTINGS          = R.id.gtvbtn_Settings;
    public static final int FENBEREN_NAV_BUTTON_SEARCH            = R.id.gtvbtn_Search;

    /**
     * Found in onFinishInflate, so it is null until inflation ends. It holds the NavButtons that
     * setupNavigationMenuItems walks through.
     */
    private LinearLayout qNavigationButtonsLayout;

    /**
     * Starts false and gates logMessage, which drops every message while it stays false.
     */
    private boolean qLogging = false;

    private static final String TAG = "TVNavigationMenu";

    @Override
    public void logMessage(String message, int level) {
        if(qLogging) {
            Logging.logInfoIfEnabled(TAG, message, level);
        }
    }

    /**
     * Static, so the remembered button outlives any single menu instance. setNavigationMenuId
     * changes it without updating any button's indicator.
     */
    public static Integer qMainMenuButtonId = FENBEREN_NAV_BUTTON_SPOTLIGHT;

    public static void setNavigationMenuId(int id) {
        qMainMenuButtonId = id;
    }

    public TVNavigationMenu(Context context) { super(context);  }

    public TVNavigationMenu(Context context, AttributeSet attrs) { super(context, attrs);  }

    public TVNavigationMenu(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TVNavigationMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        qNavigationButtonsLayout = (LinearLayout) findViewById(R.id.navigation);

        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // Both -1 and NO_NAV_BUTTON (0) mean no button is remembered, so focus goes to
                    // Spotlight instead.
                    if (qMainMenuButtonId != -1 && qMainMenuButtonId != NO_NAV_BUTTON) {
                        qNavigationButtonsLayout.findViewById(qMainMenuButtonId).requestFocus();
                    } else {
                        qNavigationButtonsLayout.findViewById(FENBEREN_NAV_BUTTON_SPOTLIGHT).requestFocus();
                        logMessage("onFocusChange :: Setting focus to SPOTLIGHT topmenu button as default", Log.INFO);
                    }
                    playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                }
            }
        });
    }

    /**
     * Each child is cast to NavButton, so the layout must hold only NavButtons. The call must also
     * come after their inflation, because setIsCurrentActivity uses their indicator image.
     * Example: (FENBEREN_NAV_BUTTON_BROWSE, -1) shows the Browse indicator and focuses its text,
     * hides the other indicators and clears their focus, then stores the Browse id. An id that
     * matches no child clears every button but is still stored.
     */
    public void setupNavigationMenuItems(int navigationItemId, int requestedFocus) {

        NavButton qCurrNavBtn;

        for (int i = 0; i < qNavigationButtonsLayout.getChildCount(); i++) {
            qCurrNavBtn = (NavButton) qNavigationButtonsLayout.getChildAt(i);

            String qNavBtnText = qCurrNavBtn.text;

            if (qCurrNavBtn.getId() == navigationItemId) {
                qCurrNavBtn.setIsCurrentActivity(true);
                logMessage("setupNavigationMenu :: NavButton " + qNavBtnText + "'s indicator button has been set to visible",Log.DEBUG);

                // Focus is requested only for -1 or the button text view id. Any other value
                // updates the indicator without moving focus.
                if (requestedFocus == -1 || requestedFocus == R.id.ibtn_text) {
                    qCurrNavBtn.setTextViewFocused(true);
                    logMessage("setupNavigationMenu :: NavButton " + qNavBtnText + " has requested focus!",Log.WARN);
                }
            } else {
                qCurrNavBtn.setIsCurrentActivity(false);
                qCurrNavBtn.setTextViewFocused(false);
                logMessage("setupNavigationMenu :: NavButton " + qNavBtnText + "'s focus and indicator have been cleared",Log.INFO);
            }
        }

        // Update the current fenberen activity id
        qMainMenuButtonId = navigationItemId;
    }
}
