/*
 * Serializable holder for one home-screen recommendation card: id, title, description, card and
 * background image URLs and a date. RecommendationsHelper fills it from stored JSON, and the
 * update service reads it to build a card. The two validity checks decide whether an item is
 * complete enough to use. A static counter sits beside the per-item fields and is not tied to any
 * instance.
 */
package com.fenberen.fenberenGTV.leanback.rcmnd;

import android.util.Log;

import com.fenberen.utils.Logging;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class RecommendationItem implements Serializable {

    private static final String TAG = RecommendationItem.class.getSimpleName();

    /**
     * Fixed so serialized instances stay readable while the field layout is unchanged.
     */
    static final long serialVersionUID = 727566175075960653L;

    /**
     * The defaults of 0 and empty strings let the validity checks reject an item whose setters
     * were never called.
     */
    private int id = 0;
    private String date = "";
    private String cardImageUrl = "";
    private String bgImageUrl = "";
    private String description = "";
    private String title = "";
    /**
     * Shared by every instance in the process and only changed through incrementCount; nothing
     * here ties it to items being created.
     */
    private static long count = 0;

    public static long getCount() {
        return count;
    }

    public static void incrementCount() {
       count++;
    }

    /**
     * Returns null instead of throwing when the stored string is not a syntactically valid URI.
     */
    public URI getBackgroundImageURI() {
        URI uri;
        try {
            Logging.logInfoIfEnabled(TAG, "BACK MOVIE: + bgImageUrl", Log.DEBUG);
            uri = new URI(getBackgroundImageUrl());
        } catch (URISyntaxException e) {
            Logging.logInfoIfEnabled(TAG, "URI exception: + bgImageUrl", Log.DEBUG);
            return null;
        }
        return uri;
    }

    public String getBackgroundImageUrl() {
        return bgImageUrl;
    }

    /**
     * Same contract as getBackgroundImageURI: null on a URISyntaxException.
     */
    public URI getCardImageURI() {
        URI uri;
        try {
            uri = new URI(getCardImageUrl());
        } catch (URISyntaxException e) {
            return null;
        }
        return uri;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Id 0 counts as unset; the background image and the date are not required for a card.
     */
    public boolean isValidRecommendationItem() {
        return id != 0 && !title.isEmpty() && !description.isEmpty() && !cardImageUrl.isEmpty();
    }

    public boolean isValidSearchSuggestionItem() {
        // Search suggestions need everything a recommendation needs, plus a non-empty date.
        return isValidRecommendationItem() && !date.isEmpty();
    }

    public void setBackgroundImageUrl(String bgUrl) {
        bgImageUrl = bgUrl;
    }

    public void setCardImageUrl(String url) {
        cardImageUrl = url;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Concert{"
                + "id=" + id
                + ", title='" + title + '\''
                + ", backgroundImageUrl='" + bgImageUrl + '\''
                + ", backgroundImageURI='" + getBackgroundImageURI().toString() + '\''
                + ", cardImageUrl='" + cardImageUrl + '\''
                + ", date='" + date + '\''
                + '}';
    }
}
