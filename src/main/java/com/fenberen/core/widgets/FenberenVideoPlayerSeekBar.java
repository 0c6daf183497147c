/*
 * Makes a SeekBar jump by a fixed 20000 progress units when a seek key is pressed. It tells an
 * optional listener just before and just after each jump so the owner can act on the new position.
 * Fast-forward keys are the fast-forward media key, gamepad Y and DPAD right; rewind keys are the
 * rewind media key, gamepad X and DPAD left. All other keys take SeekBar's normal path.
 */
package com.fenberen.core.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;

public class FenberenVideoPlayerSeekBar extends SeekBar implements Logging.MessageLogger {

	public interface OnSeekBarSeekOverrideListener {

		public void onSeekBarSeekOverrideFinished();

		public void onSeekBarSeekOverrideInvoked();
	}

	public static final String TAG = "FenberenVideoPlayerSeekBar";

	/**
	 * Step applied per key press, in the same units as the bar's progress and max.
	 */
	public static final int VIDEO_SEEK_SEEKBAR_INTERVAL = 20000;

	private boolean mLogging = false;

	private final ArrayList<Integer> mMediaSeekButtonsFf = new ArrayList<Integer>(Arrays.asList(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_BUTTON_Y,
			KeyEvent.KEYCODE_DPAD_RIGHT));
	private final ArrayList<Integer> mMediaSeekButtonsRw = new ArrayList<Integer>(Arrays.asList(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_BUTTON_X,
			KeyEvent.KEYCODE_DPAD_LEFT));
	private OnSeekBarSeekOverrideListener mSeekBarSeekOverrideListener;

	public FenberenVideoPlayerSeekBar(Context context) {
		super(context);
		init();
	}

	public FenberenVideoPlayerSeekBar(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init();
	}

	public FenberenVideoPlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FenberenVideoPlayerSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * The bar starts with max 0, so a forward key is never consumed until the owner sets a larger
	 * max.
	 */
	private void init() {
		//The current maximum value of the progress bar.
		setMax(0);
	}

	private void invokeDpadSeekOverrideFinished() {

		if (mSeekBarSeekOverrideListener != null) {
			mSeekBarSeekOverrideListener.onSeekBarSeekOverrideFinished();
		} else {
			logMessage("invokeDpadSeekOverrideFinished :: Can't invoked onSeekBarSeekOverrideFinished method....the listener is null!", Log.WARN);
		}
	}

	private void invokeDpadSeekOverrideInvoked() {
		if (mSeekBarSeekOverrideListener != null) {
			mSeekBarSeekOverrideListener.onSeekBarSeekOverrideInvoked();
		} else {
			logMessage("invokeDpadSeekOverrideListener :: Can't invoked onSeekBarSeekOverrideInvoked method....the listener is null!", Log.WARN);
		}
	}

	/**
	 * setProgress clamps to the range 0..max. From progress 15000 a rewind asks for -5000 and
	 * lands on 0; with max 60000, a forward from 50000 lands on 60000.
	 */
	private void invokeSetProgress(boolean pRewind, int pCurrentProgress) {

		int offset = pRewind ? -VIDEO_SEEK_SEEKBAR_INTERVAL : VIDEO_SEEK_SEEKBAR_INTERVAL;

		invokeDpadSeekOverrideInvoked();
		setProgress(pCurrentProgress + offset);
		invokeDpadSeekOverrideFinished();
	}

	@Override
	public void logMessage(String pMessage, int pLogLevel) {
		if (mLogging) {
			Logging.logInfoIfEnabled(TAG, pMessage, pLogLevel);
		}
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {

		// Stays false when the bar is already at the end the key pushes toward. That press then
		// reports as unhandled and can reach parent views or the activity.
		boolean consumed = false;

		if (mMediaSeekButtonsRw.contains(pKeyCode) || mMediaSeekButtonsFf.contains(pKeyCode)) {

			int currentProgress = getProgress();

			if (mMediaSeekButtonsRw.contains(pKeyCode)) {
				if (currentProgress > 0) {
					invokeSetProgress(true, currentProgress);
					consumed = true;
				}
			}

			else {

				if (currentProgress < getMax()) {
					invokeSetProgress(false, currentProgress);
					consumed = true;
				}
			}

			// Seek keys are never passed on to the default handling
			return consumed;
		}

		return super.onKeyDown(pKeyCode, pEvent);
	}

	public void setOnSeekBarSeekOverrideListener(OnSeekBarSeekOverrideListener pSeekBarSeekOverrideListener) {
		this.mSeekBarSeekOverrideListener = pSeekBarSeekOverrideListener;
	}
}
