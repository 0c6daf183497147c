/*
 * Turns the concert list returned by Concerts.getConcertsAll into RecommendationItem objects for
 * search suggestions. The one static method reads the "concerts" array from the returned map and
 * builds each item from that entry's string map: an id, an "artist - concert" title, a trimmed
 * description, an image URL and a date. Only items that pass the item's own validity check are
 * kept. It returns null when no map came back, including after a ParseException, and a possibly
 * empty list otherwise.
 */
package com.fenberen.fenberenGTV.leanback.globalsearch;

import android.content.Context;
import android.util.Log;

import com.syrelia.json.Concerts;
import com.syrelia.json.Token;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.rcmnd.RecommendationItem;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;

public class SearchSuggestionsDownloader {

	private static final String TAG = SearchSuggestionsDownloader.class
			.getSimpleName();

	// Concert data tags
	private static final String TAG_CONCERTS = "concerts";
	private static final String TAG_ID = "concert_id";
	private static final String TAG_IMAGE_URL = "image4x3";
	private static final String TAG_ARTIST_NAME = "artist_name";
	private static final String TAG_CONCERT_NAME = "concert_name";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_DATE = "concert_date";

	private static final String DIVIDER_DASH = " - ";
	private static final String DESCRIPTION_TRIM_END = "...\n";

	public static List<RecommendationItem> getSearchSuggestions(Context context,
			Token token) {
		List<RecommendationItem> searchSuggestions = new ArrayList<RecommendationItem>();

		Map<String, Object[]> data = null;

		try {
			// The token and the two web-service string resource ids are passed straight through.
			// Only ParseException is caught here; it is logged at debug level and leaves data
			// null.
			data = Concerts.getConcertsAll(context, token,
					R.string.web_services, R.string.secure_web_services);
		} catch (ParseException e) {
			Logging.logInfoIfEnabled(TAG,
					"Cannot download search suggestions.",
					Log.DEBUG);
		}

		if (data == null) {
			return null;
		}

		// Each element of this array is expected to be a String-to-String map keyed by the TAG_
		// constants above.
		Object[] concerts = (Object[]) data.get(TAG_CONCERTS);

		for (int i = 0; i < concerts.length; i++) {

			Map<String, String> concertsData = (HashMap<String, String>) concerts[i];

			RecommendationItem c = new RecommendationItem();
			// Integer.valueOf parses the id string, so a non-numeric id throws
			// NumberFormatException.
			c.setId(Integer.valueOf(concertsData.get(TAG_ID)));
			// For artist "A" and concert "B" this gives "A - B".
			c.setTitle(concertsData.get(TAG_ARTIST_NAME) + DIVIDER_DASH
					+ concertsData.get(TAG_CONCERT_NAME));
			c.setDescription(trimDescription(concertsData.get(TAG_DESCRIPTION)));
			// Appends a fixed suffix whose height value, 176, is the same as SearchCardPresenter's
			// CARD_HEIGHT.
			c.setCardImageUrl(concertsData.get(TAG_IMAGE_URL)
					+ "/height/176/quality/80");
			c.setDate(concertsData.get(TAG_DATE).toString());

			if (c.isValidSearchSuggestionItem()) {
				searchSuggestions.add(c);
			}

			// Empties each source map once its values are copied into the item. After the loop,
			// data.clear() leaves the caller with only the returned list.
			concertsData.clear();
		}

		data.clear();

		return searchSuggestions;
	}

	/**
	 * Strings of 100 characters or more are cut to 95 and given "...\n", so the result is 99
	 * characters. A 120-character description becomes 95 + 4 = 99 characters, while a 99-character
	 * one is returned unchanged.
	 */
	private static String trimDescription(String description) {
		return description.length() >= 100 ? description.substring(0, 95)
				+ DESCRIPTION_TRIM_END : description;
	}

}
