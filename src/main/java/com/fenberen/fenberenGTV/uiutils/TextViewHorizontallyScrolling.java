package com.fenberen.fenberenGTV.uiutils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A textview that scrolls its text horizontally when scrolling is enabled
 *
 */
public class TextViewHorizontallyScrolling extends TextView {

    private boolean isInsideGridView = false;
    private boolean isScrollingEnabled = false;
    private Handler handler;

    public TextViewHorizontallyScrolling(Context context) {
        super(context);
        init();
    }

    public TextViewHorizontallyScrolling(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewHorizontallyScrolling(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initialize this TextView to support horizontal scrolling, and setup a delay handler
     */
    private void init() {
        // Enable horizontal scrolling
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only runs on a single line of text that is selected.
        setSingleLine(true);

        // Handler for focus delay
        handler= new Handler();

        // Runs 100 ms after construction so a setIsInsideGridView call made right after creation
        // can switch the ending to an ellipsis.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If inside a grid view, disable the horizontal scrolling
                if(isInsideGridView){
                    setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }, 100);
    }

    @Override
    public boolean isFocused() {
        // Reporting focus from the scrolling flag lets the marquee run without real focus, and
        // stop once scrolling is turned off.
        return isScrollingEnabled;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Remove delay handler to make sure there are no memory leaks
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        // Focus loss is swallowed so the base class never stops the marquee.
        if (hasFocus) {
            super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus loss is swallowed for the same reason.
        if(hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * Set whether the current TextView is inside a GridView
     * @param isInsideGridView true if the TextView is inside a GridView and false otherwise
     */
    public void setIsInsideGridView(boolean isInsideGridView) {
        this.isInsideGridView = isInsideGridView;
    }

    /**
     * Enable or disable horizontal scrolling on the current TextView
     * @param scrolling true or false to enable or disable horizontal scrolling respectively
     */
    public void setScrolling(boolean scrolling) {
        // Turning scrolling off also drops a pending delayed start, so a quick on then off never
        // starts scrolling.
        if (!scrolling) {
            if (isInsideGridView) {
                setEllipsize(TextUtils.TruncateAt.END);
            }
            isScrollingEnabled = false;
            setSelected(false);
            handler.removeCallbacksAndMessages(null);
        } else {
            // Scrolling starts 500 ms later, and another call to true before then queues a second
            // start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isInsideGridView) {
                        setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                    isScrollingEnabled = true;
                    setSelected(true);
                }
            }, 500);
        }
    }
}
