/*
 * Callbacks a cast consumer receives about the connection life cycle, cast availability, UI
 * visibility, reconnection status, and device detection and selection, plus the failure callback
 * inherited from OnFailedListener.
 */
package com.fenberen.cast.callbacks;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.fenberen.cast.exceptions.OnFailedListener;

public interface IBaseCastConsumer extends OnFailedListener
{
    public void onConnected();


    public void onConnectionSuspended(int cause);


    public void onDisconnected();


    public boolean onConnectionFailed(ConnectionResult result);


    public void onConnectivityRecovered();


    public void onCastAvailabilityChanged(boolean castPresent);


    public void onUiVisibilityChanged(boolean visible);


    public void onReconnectionStatusChanged(int status);


    public void onCastDeviceDetected(MediaRouter.RouteInfo info);


    public void onDeviceSelected(CastDevice device);
}
