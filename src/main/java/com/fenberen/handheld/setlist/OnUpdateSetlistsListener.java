/*
 * Callbacks for setlist loading: one receives a finished setlist's data, the other requests
 * updates for given locations.
 */
package com.fenberen.handheld.setlist;

import java.util.ArrayList;
import java.util.HashMap;

public interface OnUpdateSetlistsListener {
    public void onSetlistUpdateComplete(HashMap<String, Object> concertData);

    public void onSetlistsUpdateRequested(ArrayList<String> getInitialConcertDataLocations);
}
