package com.fenberen.cast.player;

import android.graphics.Bitmap;

/**
 * The cast player controls as the cast layer drives them: artwork, text lines, playback state,
 * stream type and seek bar.
 */
public interface IVideoCastController
{
	/**
	 * Artwork of the current media.
	 */
	void setImage(Bitmap bitmap);


	void setLine1(String text);


	void setLine2(String text);


	/**
	 * state is one of the MediaStatus.PLAYER_STATE_* values.
	 */
	void setPlaybackStatus(int state);


	/**
	 * streamType is one of the MediaInfo.STREAM_TYPE_* values.
	 */
	void setStreamType(int streamType);


	void showLoading(boolean visible);


	void closeActivity();


	/**
	 * isLive true switches the controls to their live-stream form.
	 */
	void adjustControllersForLiveStream(boolean isLive);


	/**
	 * enabled false makes the controls inactive.
	 */
	void updateControllersStatus(boolean enabled);


	/**
	 * Seek bar position and length, in the same unit.
	 */
	void updateSeekbar(int position, int duration);


	/**
	 * The listener receives the user's actions on these controls.
	 */
	void setOnVideoCastControllerChangedListener(OnVideoCastControllerListener listener);
}
