/*
 * Plays a TPP event passed in the launching intent. It stores the event's fields and the first web
 * cast's play URL under fixed keys before the parent's onCreate, swaps in event-specific error
 * text, and points the playback monitor at the TPP web-casts request.
 */
package com.fenberen.fenberenGTV;

import android.content.Intent;
import android.os.Bundle;

import com.fenberen.auth.tppauth.api.TPPEvent;
import com.fenberen.auth.tppauth.api.TPPWebCastType;
import com.fenberen.auth.tppauth.api.interfaces.TPPWebCastsRequest;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.coreGTV.R;

import java.util.HashMap;

public class TPPEventVideoPlayingActivity extends ConcertPlay {
    // This TPP event is passed in by the activity that launched this one
    protected TPPEvent qTppEvent;

    @Override
    protected void initLoadActivityData(Bundle savedInstanceState) {
        playVideo(null, null, 0, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mVideoPlayingActivityType = FenberenVideoSession.FenberenSessionTypeEnum.TPP_EVENT;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        // The intent must carry extras with a TPPEvent under TPPEvent.TAG, or the lines below
        // throw NullPointerException.
        qTppEvent = extras.getParcelable(TPPEvent.TAG);

        h = new HashMap<>();
        h.put("concert_id", qTppEvent.getId());
        h.put("concert_name", qTppEvent.getName());
        h.put("artist_name", qTppEvent.getArtistName());
        h.put("image4x3", qTppEvent.getImageUrl());
        // Uses only the first web cast, so the list must be non-empty and that entry must be a
        // TPPWebCastType.
        h.put("play_URL", ((TPPWebCastType) qTppEvent.getWebCastTypes().get(0)).getPlayUrl());

        // Runs last so the session type, event and keyed values are already set when the parent's
        // onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setVideoViewCustomErrorListener(final VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener errorListener) {
        String errorMessageForUser = getString(R.string.General_Sorry) + " " + getString(R.string.General_SorryPleaseTryAgainLater);
        errorListener.setErrorFragmentTitle(getString(R.string.tpp_event_not_started));
        errorListener.setErrorFragmentMessage(errorMessageForUser);
        super.setVideoViewCustomErrorListener(errorListener);
    }

    @Override
    protected void startVideoPlaybackMonitor() {
        qVideoPlaybackMonitor.setNonDefaultPingBaseUri(TPPWebCastsRequest.API_TPP_WEB_CASTS);
        qVideoPlaybackMonitor.setTppEvent(qTppEvent);

        super.startVideoPlaybackMonitor();
    }
}
