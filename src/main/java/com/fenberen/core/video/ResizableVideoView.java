package com.fenberen.core.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenberen.utils.Logging;

/**
 * This class is required to make the proper adjustments to the player if the aspect ration of the video does not match
 * the aspect ratio of the screen.
 */
public abstract class ResizableVideoView extends VideoView implements MediaPlayer.OnPreparedListener, Logging.MessageLogger
{
    public static final String TAG = ResizableVideoView.class.getSimpleName();

    protected boolean qLogging = false;
    protected int qNativeVideoWidth = -1;
    protected int qNativeVideoHeight = -1;

    /**
     * A tool in aid to of requestLayout() after the view has been measured
     */
    private final Runnable qRequestLayoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            requestLayout();
        }
    };

    public ResizableVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ResizableVideoView(Context context)
    {
        super(context);
    }

    private void checkResizeVideoViewForAspectRatio(int measureW, int measureH)
    {
        // An unmeasured container leaves the current layout params untouched.
        if (measureW == 0 || measureH == 0)
        {
            logMessage("checkResizeVideoViewForAspectRatio :: Container not measured yet, not re-sizing VideoView", Log.INFO);
            return;
        }

        int videoW = measureW, videoH = measureH;
        if (qNativeVideoWidth > 0 && qNativeVideoHeight > 0)
        {
            int dimensionArray[] = getWidthAndHeightForContainer(measureW, measureH, qNativeVideoWidth, qNativeVideoHeight);
            // A zero dimension, for example from an unmeasured container, keeps the measured size
            // instead of collapsing the view.
            if (dimensionArray[0] != 0 && dimensionArray[1] != 0)
            {
                videoW = dimensionArray[0];
                videoH = dimensionArray[1];
            }
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        String debugMessage;

        // Skips the relayout when the size already matches, so repeated measure passes do not
        // loop.
        if (videoW == layoutParams.width && videoH == layoutParams.height)
        {
            debugMessage = "checkResizeVideoViewForAspectRatio :: Not re-sizing VideoView.  Its height and width respect the aspect ratio";
        }
        else
        {
            layoutParams.width = videoW;
            layoutParams.height = videoH;

            // The relayout is posted because this may run during a measure or layout pass; with no
            // handler yet, only the params change.
            if (getHandler() != null)
            {
                getHandler().post(qRequestLayoutRunnable);
            }

            debugMessage = "checkResizeVideoViewForAspectRatio :: VideoView has been re-sized. Width = " + Integer.toString(videoW) + " :: Height = " + Integer.toString(videoH) + " :: Aspect Ratio = " + Float.toString((float) videoW / (float) videoH);
        }

        logMessage(debugMessage, Log.INFO);
    }

    public void forceAlignParentCorners()
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        setLayoutParams(layoutParams);
    }

    public int[] getNativeVideoDimensions()
    {
        return new int[]{ qNativeVideoWidth, qNativeVideoHeight };
    }

    /**
     * Use this to provide a specific layer in the view hierarchy that is used to measure the "fillable" space.  This
     * defaults to the grandparent view.  Override to set this view type in your implementing view class
     *
     * @return ViewGroup The specified ViewGroup to measure this view against
     */
    @SuppressWarnings("SameReturnValue")
    protected ViewGroup getVideoViewMeasurementView()
    {
        // Assumes the view has at least two ancestors; a view with fewer would fail here.
        return (ViewGroup) getParent().getParent();
    }

    /**
     * Returns the width and height of the container aware of the original video with dimensions. This enforces that the
     * video consumes as much space as possible in the containing view while not skewing from intended aspect ratio.
     *
     * @param containerWidth Width of the container that is being considered
     * @param containerHeight Height of the container that is being considered
     * @param videoWidth Width of the contained video
     * @param videoHeight Height of the contained video
     */
    protected int[] getWidthAndHeightForContainer(int containerWidth, int containerHeight, int videoWidth, int videoHeight)
    {
        if (videoWidth > 0 && videoHeight > 0)
        {
            // Compares aspect ratios by cross-multiplying to avoid float math; these are products,
            // not areas.
            int videoArea = videoWidth * containerHeight;
            int containerArea = containerWidth * videoHeight;

            // Example: a 1000x1000 container with a 1920x1080 video gives 1920000 against 1080000,
            // so height becomes 1080000/1920 = 562 and the width stays 1000.
            if (videoArea < containerArea)
            {
                containerWidth = videoArea / videoHeight;
            }
            else if (videoArea > containerArea)
            {
                containerHeight = containerArea / videoWidth;
            }
        }

        return new int[]{containerWidth, containerHeight};
    }

    @Override
    public void logMessage(String message, int priority)
    {
        if (qLogging)
        {
            Logging.logInfoIfEnabled(TAG, message, priority);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The native size is stored only once the player is prepared; until then the container
        // size is used unchanged.
        qNativeVideoWidth = mp.getVideoWidth();
        qNativeVideoHeight = mp.getVideoHeight();

        logMessage("onPrepared :: video width from meta data = " + Integer.toString(qNativeVideoWidth), Log.INFO);
        logMessage("onPrepared :: video height from meta data = " + Integer.toString(qNativeVideoHeight), Log.INFO);
        logMessage("onPrepared :: video aspect ratio is " + Float.toString((float) qNativeVideoWidth / (float) qNativeVideoHeight), Log.INFO);

        // Resizes against the measurement view's last measured size, which is 0 before the first
        // layout and then skipped by the check below.
        setDimensions(getVideoViewMeasurementView().getMeasuredWidth(), getVideoViewMeasurementView().getMeasuredHeight());
    }

    public void setDimensions(int measureW, int measureH)
    {
        checkResizeVideoViewForAspectRatio(measureW, measureH);
    }
}
