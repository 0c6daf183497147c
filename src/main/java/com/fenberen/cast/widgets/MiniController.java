/*
 * Builds its child views in code in the constructor and keeps the listener and the last stream
 * type. setPlaybackStatus reads mStreamType, so setStreamType has to be called first for the
 * live-stream idle case to come out right. Taps on the button or the bar go to the listener, and
 * any exception from it becomes a call to onFailed with the generic failure string and status code
 * 0.
 */
package com.fenberen.cast.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.fenberen.cast.exceptions.CastException;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.OnFailedListener;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.core.R;

/**
 * Compact cast controller bar: artwork, title, subtitle and a play/pause button (a spinner while
 * the receiver buffers). Its views are built in code, so it needs no layout. A tap on the bar asks
 * the listener to open the full player; a failure of either request goes to the listener's
 * onFailed.
 */
public class MiniController extends LinearLayout implements IMiniController
{
	public interface OnMiniControllerChangedListener extends OnFailedListener
	{
		void onPlayPauseClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException;


		void onTargetActivityInvoked(Context context) throws TransientNetworkDisconnectionException, NoConnectionException;
	}

	private final SimpleDraweeView mIcon;
	private final TextView mTitle;
	private final TextView mSubTitle;
	private final ImageButton mPlayPause;
	private final ProgressBar mLoading;
	private OnMiniControllerChangedListener mListener;
	/**
	 * Starts as buffered, so until setStreamType is called an idle status hides the bar.
	 */
	private int mStreamType = MediaInfo.STREAM_TYPE_BUFFERED;


	public MiniController(Context context)
	{
		this(context, null);
	}


	public MiniController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		// 64 dp in pixels; e.g. density 2.0 gives 128 px, shared by the icon, the button and the
		// spinner.
		int iconSize = Math.round(64 * context.getResources().getDisplayMetrics().density);
		mIcon = new SimpleDraweeView(context);
		addView(mIcon, new LayoutParams(iconSize, iconSize));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mTitle = new TextView(context);
		mTitle.setSingleLine();
		mSubTitle = new TextView(context);
		mSubTitle.setSingleLine();
		texts.addView(mTitle);
		texts.addView(mSubTitle);
		// Width 0 with weight 1 lets the text column take whatever space the fixed-size icon and
		// button leave.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mPlayPause = new ImageButton(context);
		mPlayPause.setBackgroundColor(0);
		mPlayPause.setImageResource(android.R.drawable.ic_media_play);
		addView(mPlayPause, new LayoutParams(iconSize, iconSize));

		mLoading = new ProgressBar(context);
		// Starts hidden; setPlaybackStatus swaps it with the button while buffering.
		mLoading.setVisibility(GONE);
		addView(mLoading, new LayoutParams(iconSize, iconSize));

		mPlayPause.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no listener set, taps do nothing.
				if (mListener != null)
				{
					try
					{
						mListener.onPlayPauseClicked(v);
					} catch (Exception e)
					{
						// Every exception type ends up as the same generic string, and 0 stands in
						// place of a cast API status code.
						mListener.onFailed(R.string.failed_perform_action, 0);
					}
				}
			}
		});

		// Taps on the button are consumed by its own listener, so only taps elsewhere on the bar
		// reach this one.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					try
					{
						mListener.onTargetActivityInvoked(getContext());
					} catch (Exception e)
					{
						mListener.onFailed(R.string.failed_perform_action, 0);
					}
				}
			}
		});
	}


	@Override
	public void setIcon(Bitmap bm)
	{
		mIcon.setImageBitmap(bm);
	}


	@Override
	public void setIcon(Uri uri)
	{
		mIcon.setImageURI(uri);
	}


	@Override
	public void setTitle(String title)
	{
		mTitle.setText(title);
	}


	@Override
	public void setSubTitle(String subTitle)
	{
		mSubTitle.setText(subTitle);
	}


	/**
	 * state and idleReason are MediaStatus values. An idle receiver hides the bar, except a live
	 * stream that was stopped, which can be played again.
	 */
	@Override
	public void setPlaybackStatus(int state, int idleReason)
	{
		// Exactly one of the spinner and the button is visible after these two lines.
		mLoading.setVisibility(state == MediaStatus.PLAYER_STATE_BUFFERING ? VISIBLE : GONE);
		mPlayPause.setVisibility(state == MediaStatus.PLAYER_STATE_BUFFERING ? GONE : VISIBLE);

		switch (state)
		{
			case MediaStatus.PLAYER_STATE_PLAYING:
				mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				mPlayPause.setImageResource(android.R.drawable.ic_media_play);
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				if (mStreamType == MediaInfo.STREAM_TYPE_LIVE && idleReason == MediaStatus.IDLE_REASON_CANCELED)
				{
					mPlayPause.setImageResource(android.R.drawable.ic_media_play);
				} else
				{
					// The whole bar is hidden; setPlaybackStatus never shows it again, so a caller
					// has to restore visibility.
					setVisibility(GONE);
				}
				break;
			// Other states leave the button icon as it was.
			default:
				break;
		}
	}


	@Override
	public void setStreamType(int streamType)
	{
		mStreamType = streamType;
	}


	@Override
	public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener)
	{
		mListener = listener;
	}


	@Override
	public boolean isVisible()
	{
		// Reflects only this view's own flag, not whether its parents are shown.
		return getVisibility() == VISIBLE;
	}
}
