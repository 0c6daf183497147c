/*
 * No-op implementation of every IBaseCastConsumer callback, so a listener can extend it and
 * override only the events it needs. Each void callback does nothing, and the one boolean callback
 * returns a fixed value.
 */
package com.fenberen.cast.callbacks;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

public class BaseCastConsumerImpl implements IBaseCastConsumer
{
    @Override
    public void onConnected()
    {
    }


    @Override
    public void onDisconnected()
    {
    }


    @Override
    public boolean onConnectionFailed(ConnectionResult result)
    {
        // Returns true for every failure without reading the result.
        return true;
    }


    @Override
    public void onConnectivityRecovered()
    {
    }


    @Override
    public void onCastAvailabilityChanged(boolean castPresent)
    {
    }


    @Override
    public void onConnectionSuspended(int cause)
    {
    }


    @Override
    public void onFailed(int resourceId, int statusCode)
    {
    }


    @Override
    public void onUiVisibilityChanged(boolean visible)
    {
    }


    @Override
    public void onReconnectionStatusChanged(int status)
    {
    }


    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info)
    {
    }


    @Override
    public void onDeviceSelected(CastDevice device)
    {
    }
}
