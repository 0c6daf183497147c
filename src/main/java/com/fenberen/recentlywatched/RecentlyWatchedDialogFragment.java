/*
 * Resume-playback prompt built on the anchorable dialog base with a fixed layout. It forwards
 * cancel and dismiss events to listeners held by that base, and logs a warning when none is set.
 */
package com.fenberen.recentlywatched;

import android.content.DialogInterface;
import android.util.Log;

import com.fenberen.core.R;
import com.fenberen.handheld.fragments.AnchorableDialogFragment;
import com.fenberen.utils.Logging;

public class RecentlyWatchedDialogFragment extends AnchorableDialogFragment
{
    public static final String TAG = RecentlyWatchedDialogFragment.class.getSimpleName();

    /**
     * Used by the framework when it re-creates the dialog; with no anchor it shows centred.
     */
    public RecentlyWatchedDialogFragment()
    {
        // A zero offset and null coordinates give the centred, unanchored placement.
        this(0, null);
    }

    /**
     * Offset and coordinates are passed through to the base's init, together with the
     * resume-playback layout.
     */
    public RecentlyWatchedDialogFragment(int offsetPixels, int[] locationCoords)
    {
        super.init(R.layout.recently_watched_resume_playback_dialog_fragment, offsetPixels, locationCoords);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The base handling runs before the listener is told.
        super.onCancel(dialog);
        if (mAnchorableDialogFragmentDialogCancelledListener != null)
        {
            mAnchorableDialogFragmentDialogCancelledListener.onAnchorableDialogFragmentDialogCancelled();
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "onCancel :: A listener has not been set.", Log.WARN);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A cancelled dialog is also dismissed, so cancelling notifies both listeners.
        super.onDismiss(dialog);
        if (mAnchorableDialogFragmentDismissedListener != null)
        {
            mAnchorableDialogFragmentDismissedListener.onAnchorableDialogDismissed();
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "onDismiss :: A listener has not been set.", Log.WARN);
        }
    }
}
