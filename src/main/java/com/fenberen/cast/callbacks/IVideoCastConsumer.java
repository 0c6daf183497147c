/*
 * Extends the base cast callbacks with events for the receiver application's connection, status
 * and stop, volume, data messages and namespace removal, remote player metadata and status, and
 * text-track style, locale and enabled state. onDeviceSelected is declared again here with the
 * same signature as in the base interface.
 */
package com.fenberen.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.TextTrackStyle;

import java.util.Locale;

public interface IVideoCastConsumer extends IBaseCastConsumer
{
    abstract void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);


    abstract boolean onApplicationConnectionFailed(int errorCode);


    abstract void onApplicationDisconnected(int errorCode);


    abstract void onApplicationStatusChanged(String appStatus);


    abstract void onVolumeChanged(double value, boolean isMute);


    abstract void onRemovedNamespace();


    abstract void onDataMessageReceived(String message);


    abstract void onDataMessageSendFailed(int errorCode);


    abstract void onRemoteMediaPlayerMetadataUpdated();


    abstract void onRemoteMediaPlayerStatusUpdated();


    abstract void onApplicationStopFailed(int errorCode);


    abstract void onTextTrackStyleChanged(TextTrackStyle textTrackStyle);


    abstract void onTextTrackLocaleChanged(Locale locale);


    abstract void onTextTrackEnabledChanged(boolean isEnabled);


    @Override
    abstract void onDeviceSelected(CastDevice device);
}
