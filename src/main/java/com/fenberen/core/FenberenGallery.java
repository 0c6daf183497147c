/*
 * A Gallery that advances itself on a timer. startSlideShow posts a runnable to the view's
 * handler, and each run selects the next item and reposts itself every SLIDE_SHOW_TIME
 * milliseconds while the running flag is set. With no handler yet, starting only sets qRunOnInit,
 * and onAttachedToWindow starts the show. A fling moves one item through a dpad key and restarts
 * the show with a doubled delay.
 */
package com.fenberen.core;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.fenberen.utils.Logging;

/**
 * Gallery with an automatic slideshow
 */
public class FenberenGallery extends Gallery implements Logging.MessageLogger {

    private static final String TAG = FenberenGallery.class.getSimpleName();
    /**
     * Milliseconds between slides. After a fling, the first slide waits twice this, 10000 ms.
     */
    public static final int SLIDE_SHOW_TIME = 5000;
    private boolean qLogging = false;
    /**
     * Index advanced only by goToNext. Flings move the gallery without changing it.
     */
    public int position = 0;
	/*
	 * Set when the slideshow is started before the view has a handler; the
	 * slideshow is then started once the view is attached
	 */
    public boolean qRunOnInit = false;

    /**
     * volatile, so a flag written on one thread is seen by reads on another.
     */
    private volatile boolean isSlideshowRunning = false;

    /**
     * Fenberen's main gallery/slideshow runnable.
     */
    private Runnable qSlideShowRunnable = new Runnable() {

        final String tag = "qSlideShowRunnable :: ";

        @Override
        public void run() {
            FenberenGallery.this.logMessage(tag + "Invoked....", android.util.Log.INFO);
            // Reposting from inside run keeps the loop going. Once stopSlideShow clears the flag,
            // the next run does nothing and the loop ends. getHandler returns null when the view
            // is detached, and the catch absorbs that case.
            if (FenberenGallery.this.isSlideshowRunning()) {
                runSlideshow();
                try {
                    FenberenGallery.this.getHandler().postDelayed(this, SLIDE_SHOW_TIME);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }

    };

    public FenberenGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Below API 18 the scroll animation is cut to 1 ms, so each step is close to instant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setAnimationDuration(1);
        setSoundEffectsEnabled(false);
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // A finger moving right (e2 to the right of e1) is mapped to dpad left, which moves toward
        // earlier items.
        return e2.getX() > e1.getX();
    }

    /**
     * Selects the next item
     */
    private void runSlideshow() {
        goToNext();
        logMessage("runSlideshow :: running slideshow", android.util.Log.INFO);

    }

    public void goToNext() {
        if (this.isSlideshowRunning() && this.getAdapter() != null) {
            logMessage("goToNext :: Going to next gallery position", android.util.Log.DEBUG);
            // With 3 items and position at 0, three ticks each send dpad right and take position
            // to 3. The fourth tick wraps it to 0 with an animated setSelection.
            if (position >= this.getAdapter().getCount()) {
                position = 0;
                this.setSelection(position, true);
            } else {
                this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                position++;
            }
        } else {
            logMessage("goToNext :: Not going to next gallery position.  Slideshow is not running!", android.util.Log.DEBUG);
        }
    }

    public synchronized boolean isSlideshowRunning() {
        return this.isSlideshowRunning;
    }

    @Override
    public void logMessage(String message, int logCode) {
        if (this.qLogging) {
            Logging.logInfoIfEnabled(TAG, message, logCode);
        }
    }

    public void obliterate() {
        logMessage("obliterate :: Killing in the name of ;-)", android.util.Log.INFO);
        this.stopSlideShow();
        this.qSlideShowRunnable = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs once per request, because the flag is cleared. The first slide then comes after the
        // full SLIDE_SHOW_TIME.
        if (this.qRunOnInit) {
            this.startSlideShow(SLIDE_SHOW_TIME);
            this.qRunOnInit = false;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int dPadKeyCode = isScrollingLeft(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // Stopping first is needed because startSlideShow does nothing while the running flag is
        // set.
        stopSlideShow();
        startSlideShow(SLIDE_SHOW_TIME * 2);
        return onKeyDown(dPadKeyCode, null);

    }

    /**
     * Starts the slideshow
     *
     * @param delay The delay before the first slide. Specified in milliseconds.
     */
    public void startSlideShow(int delay) {
        int logCode = android.util.Log.INFO;
        String logMessage;

        // A start while already running only logs a warning, so changing the delay requires
        // stopping first.
        if (!this.isSlideshowRunning()) {
            if (this.getHandler() != null) {
                isSlideshowRunning = true;
                this.getHandler().postDelayed(qSlideShowRunnable, delay);
            } else {
                this.qRunOnInit = true;
            }
            logMessage = "startSlideShow :: starting slideshow";
        } else {
            logMessage = "startSlideShow :: Not starting.  Slideshow is already running!";
            logCode = android.util.Log.WARN;
        }

        logMessage(logMessage, logCode);

    }

    public void stopSlideShow() {
        logMessage("stopSlideShow :: stopping slideshow", android.util.Log.INFO);
        // removeCallbacks drops any pending run. Without a handler only the flags are reset, and a
        // run already in progress sees the cleared flag and does not repost.
        if (this.getHandler() != null)
            this.getHandler().removeCallbacks(this.qSlideShowRunnable);
        this.qRunOnInit = false;
        isSlideshowRunning = false;
    }
}
