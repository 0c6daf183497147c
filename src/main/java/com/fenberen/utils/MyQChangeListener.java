package com.fenberen.utils;

/**
 * Told when the user's "My Q" (watch later) concerts or tracks have changed, so a screen can reload
 * them. Registered through FenberenActivity.setMyQChangeListener.
 */
public interface MyQChangeListener {
    /**
     * Concerts and tracks are reported separately, so a screen can reload just the list that
     * changed.
     */
    void onMyQConcertsChanged();

    void onMyQTracksChanged();
}
