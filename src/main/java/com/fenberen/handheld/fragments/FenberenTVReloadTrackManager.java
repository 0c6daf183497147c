/*
 * Refreshes the video URLs of a run of QTV channel tracks by reading each track's concert again.
 * findTracksNeedingNewCodecUrls must run first: it creates or clears the working list and fills it
 * with the track maps that follow the start location in the Concerts array.
 * processQTVCodecTracksReload then fetches each concert with Concert.getConcert and writes the
 * matching song URL into those maps, which are the same objects held by the Concerts array.
 * LoadConcertWithExtras does a single load on an AsyncTask and reports the URL through
 * OnLoadConcertWithExtrasListener. All logging passes through logMessage and stays silent unless
 * qLogging is set.
 */
package com.fenberen.handheld.fragments;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.syrelia.json.Concert;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.LoadConcert;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class FenberenTVReloadTrackManager implements Logging.MessageLogger {
    private final String TAG = FenberenTVReloadTrackManager.class.getSimpleName();
    /**
     * Holds references to maps in the Concerts array, not copies, so puts on them change the
     * channel's tracks.
     */
    private ArrayList<HashMap<String, Object>> mTracksNeedingNewCodecUrls;
    private FenberenFragmentConverter.Concerts mConcerts;
    /**
     * Index in the Concerts array where the run of tracks begins.
     */
    private int mStartLocation;
    /**
     * False by default, so logMessage writes nothing unless a caller sets it.
     */
    protected boolean qLogging = false;

    public FenberenTVReloadTrackManager(FenberenFragmentConverter.Concerts concerts, int startLocation) {
        mConcerts = concerts;
        mStartLocation = startLocation;
    }


    private void initTracksNeedingNewCodecUrls() {
        logMessage("initTracksNeedingNewCodecUrls :: Invoked...", 3);

        // Reused between calls: a second findTracksNeedingNewCodecUrls call clears the previous
        // run rather than adding to it.
        if (mTracksNeedingNewCodecUrls == null) {
            logMessage("initTracksNeedingNewCodecUrls :: mTracksNeedingNewCodecUrls is null....creating new object", 3);
            mTracksNeedingNewCodecUrls = new ArrayList<HashMap<String, Object>>();
        } else {
            logMessage("initTracksNeedingNewCodecUrls :: mTracksNeedingNewCodecUrls is not null....clearing object", 3);
            mTracksNeedingNewCodecUrls.clear();
        }
    }

    private void printReportToConsole(ArrayList<HashMap<String, Object>> trks, String reportType) {
        String logMessage = "printReportToConsole :: " + reportType + " :: ";
        logMessage(logMessage + "Invoked...", 3);

        logMessage(logMessage + "Found " + trks.size() + " tracks that need new video URL's that point to a different codec", 3);

        for (int i = 0; i < trks.size(); i++) {
            HashMap<String, Object> trk = trks.get(i);
            // Each track is logged at level 2, the count and the start and end lines at level 3.
            logMessage(logMessage + Integer.toString(i) + " :: concert_id = " + trk.get("concert_id") + " :: track = " + trk.get("track"), 2);
        }

        logMessage(logMessage + "Finished!", 3);
    }

    public boolean findTracksNeedingNewCodecUrls(int TVChannelTracksRefreshCount) {
        logMessage("getTrackNumbersForConcert :: Invoked....", 4);
        initTracksNeedingNewCodecUrls();
        int cLocation  = mStartLocation;
        Object[] tracks = this.mConcerts.getConcerts();
        boolean isTracksNeedingNewCodecUrlsCreated = false;

        // Takes TVChannelTracksRefreshCount consecutive entries: start 5 and count 3 gives indices
        // 5, 6 and 7. A count of zero or less adds nothing and the method returns false.
        for (int i = 0; i < TVChannelTracksRefreshCount; i++) {
            HashMap<String, Object> trk = (HashMap<String, Object>)tracks[cLocation];
            mTracksNeedingNewCodecUrls.add(trk);
            cLocation++;
        }

        printReportToConsole(mTracksNeedingNewCodecUrls, "initial");

        if (mTracksNeedingNewCodecUrls.size() > 0) {
            isTracksNeedingNewCodecUrlsCreated = true;
        }

        logMessage("getTrackNumbersForConcert :: Finished!", 3);
        return isTracksNeedingNewCodecUrlsCreated;
    }

    public ArrayList<HashMap<String, Object>> getTracksNeedingNewCodecUrls() {
        return mTracksNeedingNewCodecUrls;
    }

    @Override
    public void logMessage(String msg, int debugState) {
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, msg, debugState);
        }
    }

    public void processQTVCodecTracksReload() {
        // loop until all tracks that need new URL's found
        int f = 0;

        // The list is created in findTracksNeedingNewCodecUrls, so that method has to run before
        // this one.
        while (f < mTracksNeedingNewCodecUrls.size() ) {
            String concertId = String.valueOf(mTracksNeedingNewCodecUrls.get(f).get("concert_id"));
            // The stored track number is one-based; track 3 becomes index 2 in the songs array.
            String track = String.valueOf(Integer.parseInt(mTracksNeedingNewCodecUrls.get(f).get("track").toString()) - 1);// array based so needs to be 1 minus track
            // Concert.getConcert is called directly in the loop, so the concerts are read one
            // after another on the calling thread.
            HashMap<String,Object> concertHash = Concert.getConcert(FenberenApplication.Fenberen.getApplicationContext(), FenberenApplication.Fenberen.getProfile(), concertId,true, R.string.web_services, R.string.secure_web_services);
            Object[] tracks = (Object[])concertHash.get("songs");
            // The same song URL is stored under both newVideoUrl and play_URL.
            mTracksNeedingNewCodecUrls.get(f).put("newVideoUrl", ((HashMap<String,Object>)tracks[Integer.parseInt(track)]).get("song_URL").toString());
            mTracksNeedingNewCodecUrls.get(f).put("play_URL", ((HashMap<String,Object>)tracks[Integer.parseInt(track)]).get("song_URL").toString());

            // after each retrieved value, report the tracks still without a new URL
            ArrayList<HashMap<String, Object>> tracksToCheck = new ArrayList<HashMap<String, Object>>();

            // Entries without newVideoUrl are the ones not yet reached, since each pass fills the
            // current entry, so the report shrinks by one each pass.
            for (int g = 0; g < mTracksNeedingNewCodecUrls.size(); g++) {

                if (!mTracksNeedingNewCodecUrls.get(g).containsKey("newVideoUrl")) {
                    tracksToCheck.add(mTracksNeedingNewCodecUrls.get(g));
                }
            }

            printReportToConsole(tracksToCheck, "processing....");
            f++;
        }
    }

    public interface OnLoadConcertWithExtrasListener {
        /**
         * Receives the entry's position in the working list and the new URL, or null when the load
         * failed or returned no tracks.
         */
        void onConcertWithExtrasLoaded(int concertListLocation, String newVideoURL);
    }

    private class LoadConcertWithExtras implements LoadConcert.LoadConcertListener {
        String concertId;
        String trackNumber;
        int tracksNeedingNewCodecUrlsLocation;
        OnLoadConcertWithExtrasListener listener;

        public LoadConcertWithExtras(String concertId, String trackNumber, int tracksNeedingNewCodecUrlsLocation, OnLoadConcertWithExtrasListener listener) {
            this.concertId = concertId;
            this.trackNumber = trackNumber;
            this.tracksNeedingNewCodecUrlsLocation = tracksNeedingNewCodecUrlsLocation;
            this.listener = listener;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute() {
            LoadConcert conc = new LoadConcert(concertId, this);

            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
            // executor lets several loads run together.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                conc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                conc.execute();
            }
        }

        @Override
        public void onLoadConcertRequestFinished(boolean success, boolean completed, boolean partialDismissal, String lang, HashMap<Object,Object> additionalOptions, Object[] tracks) {
            // Here trackNumber is used directly as the zero-based index into tracks, with no one
            // subtracted.
            this.listener.onConcertWithExtrasLoaded(this.tracksNeedingNewCodecUrlsLocation,  success && tracks != null ?((HashMap<String,Object>)tracks[Integer.parseInt(this.trackNumber)]).get("song_URL").toString() : null);
        }

    }
}
