/*
 * Adds an optional scrolling marquee to the Toolbar title. It reaches the title TextView through
 * reflection on setTitle. After every title change it cancels any pending start and posts a
 * delayed select of that TextView, and selecting is what makes a MARQUEE-ellipsized TextView
 * scroll. The marquee stays off until setMarqueeEnabled(true), and it needs the TextView to be
 * attached so that its Handler exists.
 */
package com.fenberen.core.widgets;

import android.content.Context;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.fenberen.utils.Logging;

import java.lang.reflect.Field;

public class FenberenToolbar extends Toolbar implements Logging.MessageLogger {

	TextView qTitle;
	private final String TAG = FenberenToolbar.class.getSimpleName();
	private final boolean qLogging = false;

	boolean qEnableMarquee;
	/**
	 * Milliseconds between a title change and the select that starts the scroll.
	 */
	private final int MARQUEE_DELAY_START = 1000;

	public FenberenToolbar(Context context) {
		super(context);
		qEnableMarquee = false;
		reflected = false;
	}

	public FenberenToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		qEnableMarquee = false;
		reflected = false;
	}

	public FenberenToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		qEnableMarquee = false;
		reflected = false;
	}

	/**
	 * Removes a start that has not run yet and deselects the title, which stops any scroll. It
	 * does nothing while the title is unresolved or detached.
	 */
	private void killMarquee() {

		if (qTitle != null && qTitle.getHandler() != null) {

			qTitle.getHandler().removeCallbacks(mSetTitleSelectedRunnable);

			if (qTitle.isSelected()) {
				qTitle.setSelected(false);
			}

			if (qTitle.hasFocus()) {
				qTitle.clearFocus();
			}
		}
	}

	/**
	 * Becomes true once reflectTitle succeeds; until then every setTitle call tries again.
	 */
	boolean reflected;
	private boolean reflectTitle() {

		boolean flag = false;

		try {
			Field titleTextField = Toolbar.class.getDeclaredField("mTitleTextView");
			titleTextField.setAccessible(true);

			// If the field is still null, setEllipsize throws a NullPointerException that is
			// caught below, so false is returned and the next setTitle retries.
			qTitle = (TextView) titleTextField.get(this);
			qTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 keeps the marquee scrolling with no end.
			qTitle.setMarqueeRepeatLimit(-1);

			flag = true;

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return flag;
	}

	@Override
	public void logMessage(String message, int priority) {
		if (qLogging) {
			Logging.logInfoIfEnabled(TAG, message, priority);
		}
	}

	private Runnable mSetTitleSelectedRunnable = new Runnable() {
		@Override
		public void run() {
			if (qTitle != null) {
				qTitle.setSelected(true);
				logMessage("mSetTitleSelectedRunnable :: Marquee has started", Log.DEBUG);
			}
		}
	};

	public void restartMarquee() {
		if (qEnableMarquee) {
			killMarquee();
			startMarquee();
		} else {
			logMessage("Not restarting marquee.  It has not been explicitly enabled", Log.WARN);
		}
	}

	public void setMarqueeEnabled(boolean pEnabled) {
		qEnableMarquee = pEnabled;
		if (!qEnableMarquee)
			killMarquee();
	}

	@Override
	public void setTitle(int pResId) {
		// Reflection runs before super.setTitle, so on this call it can only find a title view
		// that already exists.
		if (!reflected) {
			reflected = reflectTitle();
		}

		super.setTitle(pResId);
		restartMarquee();
	}

	@Override
	public void setTitle(CharSequence pTitle) {
		if (!reflected) {
			reflected = reflectTitle();
		}

		super.setTitle(pTitle);
		restartMarquee();
	}

	private void startMarquee() {

		if (!qEnableMarquee || qTitle == null || qTitle.getHandler() == null) {
			logMessage("selecteTitle :: The marquee has not been started.  The title TextView cannot be selected", Log.WARN);
		} else {

			qTitle.getHandler().postDelayed(mSetTitleSelectedRunnable, MARQUEE_DELAY_START);
		}
	}
}
