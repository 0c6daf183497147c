package com.fenberen.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.syrelia.json.Concert;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.VideoPlayingFragment;

import java.util.HashMap;

/**
 * Loads one concert (concerts/info/) with the current codec and reports it to a
 * {@link LoadConcertListener}. The autoPlay and flag values given to the constructor are handed
 * back unchanged, together with the codec the request was made with.
 */
public class LoadConcert extends AsyncTask<Void, Void, HashMap<Object, Object>> {

	/**
	 * Logs the concert id with every message, so one failed load can be traced.
	 */
	private static final String TAG = LoadConcert.class.getSimpleName();

	/**
	 * onPostExecute runs on the UI thread, so the listener is always called there.
	 */
	public interface LoadConcertListener {
		void onLoadConcertRequestFinished(boolean success, boolean autoPlay, boolean flag, String codec,
										  HashMap<Object, Object> concertHash, Object[] tracks);
	}

	/** When set, the result is only reported while this fragment is still alive. */
	private final VideoPlayingFragment qFragment;
	private final String qConcertId;
	private final boolean qFlag;
	private final boolean qAutoPlay;
	private final LoadConcertListener qListener;
	private String qCodec;

	public LoadConcert(VideoPlayingFragment fragment, String concertId, boolean flag, boolean autoPlay, LoadConcertListener listener) {
		qFragment = fragment;
		qConcertId = concertId;
		qFlag = flag;
		qAutoPlay = autoPlay;
		qListener = listener;
	}

	public LoadConcert(VideoPlayingFragment fragment, String concertId, LoadConcertListener listener) {
		// Both booleans default to false when the caller does not pass them.
		this(fragment, concertId, false, false, listener);
	}

	public LoadConcert(String concertId, LoadConcertListener listener) {
		// A null fragment means the result is always reported, whatever screen is showing.
		this(null, concertId, false, false, listener);
	}

	@Override
	protected void onPreExecute() {
		// The codec is read on the UI thread before the request starts. A later change to the
		// preference does not alter the value reported to the listener.
		qCodec = FenberenApplication.Fenberen.preferredVideoCodec;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected HashMap<Object, Object> doInBackground(Void... params) {
		try {
			// Any exception becomes a null result, so onPostExecute reports a failure instead of
			// the worker thread throwing.
			return Concert.getConcert(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile(), qConcertId, true,
					R.string.web_services, R.string.secure_web_services);
		} catch (Exception e) {
			Logging.logInfoIfEnabled(TAG, "doInBackground :: concert " + qConcertId + " could not be loaded :: " + e.toString(), Log.WARN);
			return null;
		}
	}

	@Override
	protected void onPostExecute(HashMap<Object, Object> concertHash) {
		// A result for a dead fragment is dropped without calling the listener, so the caller then
		// gets neither success nor failure.
		if (qFragment != null && !FenberenActivity.isFragmentAlive(qFragment)) {
			Logging.logInfoIfEnabled(TAG, "onPostExecute :: The fragment is gone; not reporting concert " + qConcertId, Log.DEBUG);
			return;
		}
		// An answer carrying "error" is a failure ("content unavailable").
		boolean success = concertHash != null && !concertHash.containsKey("error");
		// The cast expects "songs" to hold an Object[]. If the key is missing, tracks is null even
		// though success is true.
		Object[] tracks = success ? (Object[]) concertHash.get("songs") : null;
		qListener.onLoadConcertRequestFinished(success, qAutoPlay, qFlag, qCodec, concertHash, tracks);
	}
}
