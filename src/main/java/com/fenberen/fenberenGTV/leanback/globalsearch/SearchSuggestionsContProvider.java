/*
 * Serves global-search suggestions from a full-text SQLite table. A caller must first invoke call
 * with the init method name and a bundle holding a token string. That stores the shared
 * SearchSuggestionsDb, and later suggestion queries run a lowercase prefix match against it. Until
 * init has run and the stored filled flag is true, queries return null. Insert, delete and update
 * always throw.
 */
package com.fenberen.fenberenGTV.leanback.globalsearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.syrelia.json.Token;
import com.fenberen.utils.Logging;

public class SearchSuggestionsContProvider extends ContentProvider {
    private static String TAG = "SearchSuggestionsContProvider";

    public static String AUTHORITY = "com.fenberen.fenberenGTV.leanback";
    public static final String URI = "content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY;

    private static final int SEARCH_SUGGEST = 0;
    private static final int REFRESH_SHORTCUT = 1;
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Stays null until initSearchSuggestionsDb runs, and getSuggestions reads null as no
     * suggestions.
     */
    private SearchSuggestionsDb mVideoDatabase = null;

    private static final String BUNDLE_EXTRA_TOKEN = "token";

    public static final String METHOD_NAME_INIT_SEARCH_SUGGESTIONS_DB = "initSearchSuggestionsDb";

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Lets a query path followed by one extra segment, such as search_suggest_query/abc, map
        // to the same code as the bare path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name is ignored, and the result is always null. For the init method,
        // extras must be non-null and carry the token string.
        if (method.equals(METHOD_NAME_INIT_SEARCH_SUGGESTIONS_DB)) {
            initSearchSuggestionsDb(new Token(extras.getString(BUNDLE_EXTRA_TOKEN)));
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                // Only the first selection argument is used as the search text; the selection
                // string itself is ignored.
                return getSuggestions(selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor getSuggestions(String query) {
        // The filled flag is set only after every downloaded item has been inserted, so a partly
        // loaded table is never searched.
        if (mVideoDatabase != null && SearchSuggestionsDb.isDbFilled(getContext())) {
            // getWordMatch appends "*", so typing "Rock" becomes the FTS prefix match "rock*".
            query = query.toLowerCase();
            return mVideoDatabase.getWordMatch(query, SearchSuggestionsDb.COLUMNS_USED_FOR_SEARCHING_RESULT_CARDS);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public void initSearchSuggestionsDb(Token token) {
        Logging.logInfoIfEnabled(TAG, "initSearchSuggestionsDb :: db filled:" + SearchSuggestionsDb.isDbFilled(getContext()) +
                " , db needs update:" + !SearchSuggestionsDb.isDbUpToDate(getContext())
                + " , db currently loading: " + SearchSuggestionsDb.isDbLoading(), 3);
        Logging.logInfoIfEnabled(TAG, "initSearchSuggestionsDb :: Initializing DB!.....", 3);
        // getInstance reuses the existing instance unless its update check asks for a new one, so
        // the token only matters when a new helper is built.
        mVideoDatabase = SearchSuggestionsDb.getInstance(getContext(), token);
    }
}
