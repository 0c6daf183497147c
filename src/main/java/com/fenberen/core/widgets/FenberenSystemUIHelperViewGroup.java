/*
 * Reports the system window insets to a single registered listener as a Rect, and picks the
 * callback by platform level. Below API 20 (KITKAT_WATCH) the framework's fitSystemWindows
 * supplies the insets; from API 20 onApplyWindowInsets does. Both paths pass the insets through
 * alertInsetsChangedListener and then hand them to RelativeLayout's default handling. The listener
 * may be unset, in which case the insets are only logged.
 */
package com.fenberen.core.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.fenberen.utils.Logging;

public class FenberenSystemUIHelperViewGroup extends RelativeLayout implements Logging.MessageLogger {

    /*
    RelativeLayout that reports changes of the system window insets to an OnSystemUiInsetsChangedListener, so the
    owner can re-layout its content when the system UI (status bar / navigation bar) changes.
     */

    static final String TAG = "FenberenSystemUIHelperViewGroup";

    /**
     * Optional receiver of inset changes. While it is null, alertInsetsChangedListener only logs a
     * warning.
     */
    private OnSystemUiInsetsChangedListener qOnSystemUiInsetsChangedListener;

    public FenberenSystemUIHelperViewGroup(Context context) {
        super(context);
    }

    public FenberenSystemUIHelperViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FenberenSystemUIHelperViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FenberenSystemUIHelperViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Logging is off by default, so logMessage writes nothing unless this is set to true.
     */
    private boolean qLogging = false;

    /**
     * Hands the insets to the listener and returns whether one was set. pRect must be non-null
     * because its flattened form is logged before the call.
     */
    private boolean alertInsetsChangedListener(Rect pRect) {

        boolean alertMade = false;

        if (qOnSystemUiInsetsChangedListener != null) {

            logMessage("alertInsetsChangedListener :: Alerting OnSystemUiInsetsChangedListener.  New Insets are " + pRect.flattenToString(),
                    Log.INFO);

            qOnSystemUiInsetsChangedListener.onInsetsChanged(pRect);
            alertMade = true;
        }
        else {
            logMessage("alertInsetsChangedListener :: Not alerting OnSystemUiInsetsChangedListener.  It's null dude...", Log.WARN);
        }

        return alertMade;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // This older callback feeds the listener only below API 20, and onApplyWindowInsets is
        // guarded to API 20 and above, so the two paths never both alert it for one platform
        // level.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            alertInsetsChangedListener(insets);
        }
        return super.fitSystemWindows(insets);
    }

    @Override
    public void logMessage(String pMessage, int pPriority) {

        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, pMessage, pPriority);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Copies the four system window inset sides into a Rect, the same shape the older path
        // delivers, so the listener gets one format on every platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Rect r = new Rect(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            alertInsetsChangedListener(r);
        }
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Specifies the callback to fire when the systemui view system insets changed
     *
     * @param pOnSystemUiInsetsChangedListener The callback
     */
    public void setOnSystemUiInsetsChangedListener(OnSystemUiInsetsChangedListener pOnSystemUiInsetsChangedListener) {
        this.qOnSystemUiInsetsChangedListener = pOnSystemUiInsetsChangedListener;
    }

    public interface OnSystemUiInsetsChangedListener {
        void onInsetsChanged(Rect pRect);
    }
}
