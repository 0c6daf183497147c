/*
 * Contract for a compact media-control view: callers push icon, text, playback state and stream
 * type into it, register a change listener, and switch its visibility.
 */
package com.fenberen.cast.widgets;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IMiniController {
    void setIcon(Bitmap bm);

    void setIcon(Uri uri);

    void setTitle(String title);

    void setSubTitle(String subTitle);

    void setPlaybackStatus(int state, int idleReason);

    void setStreamType(int streamType);

    void setOnMiniControllerChangedListener(MiniController.OnMiniControllerChangedListener listener);

    boolean isVisible();

    void setVisibility(int visible);
}
