package com.fenberen.fenberenGTV.leanback.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.leanback.app.ErrorFragment;
import android.view.View;
import android.widget.TextView;

import com.fenberen.coreGTV.R;
import com.fenberen.utils.Logging;

public class FenberenTVPlatErrorFragment extends ErrorFragment implements Logging.MessageLogger {
    public static final String TAG = "FenberenTVPlatErrorFragment";
    public static int buttonViewId = R.id.button;
    protected boolean qLogging = false;
    private FenberenErrorFragmentDismissListener qDismissListener;
    private int qTitleViewVisibility;

    public FenberenTVPlatErrorFragment() {
        // Used by the framework to recreate the fragment; no dismiss listener is set in that case.
        setInternalButtonClickListener();
    }

    @SuppressLint("ValidFragment")
    public FenberenTVPlatErrorFragment(FenberenErrorFragmentDismissListener fenberenErrorFragmentDismissListener) {
        qDismissListener = fenberenErrorFragmentDismissListener;

        // Use our own click listener that notifies the dismiss listener
        setInternalButtonClickListener();
    }

    /**
     * Sets a button listener that removes this fragment and notifies the dismiss listener.
     */
    private void setInternalButtonClickListener() {
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove this fragment first
                getFragmentManager().beginTransaction().remove(FenberenTVPlatErrorFragment.this).commit();

                // Then notify the dismiss listener
                if (qDismissListener != null) {
                    qDismissListener.onDismiss();
                }
            }
        });
    }

    @Override
    public void logMessage(String message, int priority) {
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, message, priority);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Defaults to 0, which is View.VISIBLE, when setTitleVisibility was never called.
        view.findViewById(R.id.browse_title_group).setVisibility(qTitleViewVisibility);

        // Widen the message text and allow more lines
        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        // Multiplies the existing maximum width tenfold; for example, 400 px becomes 4000 px.
        messageTextView.setMaxWidth(messageTextView.getMaxWidth() * 10);
        messageTextView.setMaxLines(20);

        // If the title isn't going to be shown, let the message span multiple lines
        if (qTitleViewVisibility != View.VISIBLE) {
            TextView errorTextView = ((TextView) view.findViewById(R.id.message));
            errorTextView.setSingleLine(false);
        }
    }

    public void setTitleVisibility(int visibility) {
        qTitleViewVisibility = visibility;
        // We will want to show the message as title + message newline if there's no title displayed
        if (qTitleViewVisibility != View.VISIBLE) {
            // Folds the title into the message. Calling this more than once with a hidden title
            // prepends the title again each time.
            String message = getTitle() + "\n" + getMessage();
            setMessage(message);
        }
    }

    public interface FenberenErrorFragmentDismissListener {
        void onDismiss();
    }

}
