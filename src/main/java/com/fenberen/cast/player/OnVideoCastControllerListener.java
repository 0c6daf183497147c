package com.fenberen.cast.player;

import android.view.View;
import android.widget.SeekBar;

import com.fenberen.cast.exceptions.CastException;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;

/**
 * User actions on the cast player controls: play/pause, the seek bar and a configuration change.
 */
public interface OnVideoCastControllerListener extends SeekBar.OnSeekBarChangeListener
{
	/**
	 * The three exceptions tell a temporary drop, no connection and a failed request apart;
	 * Utils.handleException picks its message by this type.
	 */
	void onPlayPauseClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException;


	void onConfigurationChanged();
}
