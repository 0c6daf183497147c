/*
 * Hosts the in-app search screen. onCreate inflates the layout holding SearchInappFragment, then
 * opens the SearchSuggestionsDb for the current profile's token. The fragment reads that database
 * through getFenberenDb, and the search key is routed to the fragment's speech recognition.
 */
package com.fenberen.fenberenGTV.leanback.inappsearch;

import android.app.Activity;
import android.os.Bundle;

import com.syrelia.json.Token;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.globalsearch.SearchSuggestionsDb;

public class SearchInappActivity extends Activity {
    private static final String TAG = SearchInappActivity.class.getSimpleName();

    private SearchInappFragment searchFragment;
    /**
     * Stays null until onCreate runs; the fragment's background search checks for null before
     * querying it.
     */
    private SearchSuggestionsDb mFenberenDatabase = null ;

    private void initSearchSuggestionsDb(Token token) {
        mFenberenDatabase = SearchSuggestionsDb.getInstance(SearchInappActivity.this, token);
    }

    public SearchSuggestionsDb getFenberenDb() {
        return mFenberenDatabase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inapp_search);
        // The layout must contain this fragment id, because onSearchRequested calls the fragment
        // through this reference.
        searchFragment  = (SearchInappFragment) getFragmentManager().findFragmentById(R.id.search_fragment_inapp);

        initSearchSuggestionsDb(FenberenApplication.Fenberen.getProfile().getToken());
    }

    @Override
    public boolean onSearchRequested() {
        searchFragment.startRecognition();
        // Returning true reports the search request as handled.
        return true;
    }
}
