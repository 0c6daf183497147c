/*
 * Empty implementation of every IVideoCastConsumer callback, built on BaseCastConsumerImpl so that
 * subclasses override only the events they need. Each void method does nothing, and
 * onDeviceSelected is overridden again as a no-op.
 */
package com.fenberen.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.TextTrackStyle;

import java.util.Locale;

public class VideoCastConsumerImpl extends BaseCastConsumerImpl implements IVideoCastConsumer
{
    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched)
    {
    }


    @Override
    public boolean onApplicationConnectionFailed(int errorCode)
    {
        // Returns true for every error code without inspecting it, the same as onConnectionFailed
        // in the base class.
        return true;
    }


    @Override
    public void onApplicationDisconnected(int errorCode)
    {
    }


    @Override
    public void onApplicationStatusChanged(String appStatus)
    {
    }


    @Override
    public void onVolumeChanged(double value, boolean isMute)
    {
    }


    @Override
    public void onRemovedNamespace()
    {
    }


    @Override
    public void onDataMessageReceived(String message)
    {
    }


    @Override
    public void onDataMessageSendFailed(int errorCode)
    {
    }


    @Override
    public void onRemoteMediaPlayerMetadataUpdated()
    {
    }


    @Override
    public void onRemoteMediaPlayerStatusUpdated()
    {
    }


    @Override
    public void onApplicationStopFailed(int errorCode)
    {
    }


    @Override
    public void onTextTrackStyleChanged(TextTrackStyle textTrackStyle)
    {
    }


    @Override
    public void onTextTrackLocaleChanged(Locale locale)
    {
    }


    @Override
    public void onTextTrackEnabledChanged(boolean isEnabled)
    {
    }


    /**
     * Replaces the inherited no-op with another no-op, so the behavior is the same as inheriting
     * it.
     */
    @Override
    public void onDeviceSelected(CastDevice device)
    {

    }
}
