/*
 * Callback interface for when a cast device is chosen and when a media route is detected.
 */
package com.fenberen.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public interface DeviceSelectionListener
{
	void onDeviceSelected(CastDevice device);

	void onCastDeviceDetected(MediaRouter.RouteInfo info);
}
