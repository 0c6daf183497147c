/*
 * Supplies in-app search results to a leanback SearchFragment, acting as its own
 * SearchResultProvider. Typed and submitted queries are debounced through a Handler: each change
 * cancels the pending load and schedules loadRows one second later. loadRows queries the host
 * activity's SearchSuggestionsDb on a background AsyncTask and puts a single ListRow of result
 * cards into mRowsAdapter. When the app lacks RECORD_AUDIO, speech goes through an external
 * recognizer activity whose result returns in onActivityResult. Clicking a RecommendationItem card
 * opens ConcertViewGTV with the item's id.
 */
package com.fenberen.fenberenGTV.leanback.inappsearch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;
import android.util.Log;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.fenberenGTV.leanback.globalsearch.SearchSuggestionsDb;
import com.fenberen.fenberenGTV.leanback.presenter.SearchCardPresenter;
import com.fenberen.fenberenGTV.leanback.rcmnd.RecommendationItem;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SearchInappFragment extends SearchFragment implements
        SearchFragment.SearchResultProvider {
    private static final String TAG = SearchInappFragment.class.getSimpleName();

    private static final String INTENT_EXTRA_ID = "id";

    /**
     * Created in onCreate; each load clears it before starting and adds one ListRow when finished.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private final Handler mHandler = new Handler();
    /**
     * Holds the latest non-empty query; a load captures it when its task is created.
     */
    private String mQuery;
    private static final long SEARCH_DELAY_MS = 1000L;
    /**
     * Request code that ties the recognizer activity's result back to onActivityResult.
     */
    private static final int REQUEST_SPEECH = 0x00000010;

    private final Runnable mDelayedLoad = new Runnable() {
        @Override
        public void run() {
            loadRows();
        }
    };

    /**
     * Takes the second "/"-separated segment as the concert id; for example "x/42/y" gives 42. An
     * action without "/" throws ArrayIndexOutOfBoundsException, and a non-numeric segment throws
     * NumberFormatException.
     */
    private static int getConcertIdFromAction(String action) {
        return Integer.parseInt(action.split("/")[1]);
    }

    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager()
                .checkPermission(permission, context.getPackageName());
    }

    private void loadQuery(String query) {
        // Debounce: only the latest query is loaded after the delay
        mHandler.removeCallbacks(mDelayedLoad);
        // An empty query only cancels the pending load; the current rows and mQuery stay as they
        // were.
        if (!TextUtils.isEmpty(query)) {
            mQuery = query ;
            mHandler.postDelayed(mDelayedLoad, SEARCH_DELAY_MS);
        }
    }

    private void loadRows() {
        // Runs on the thread-pool executor rather than AsyncTask's serial default, so it does not
        // queue behind other tasks.
        new AsyncTask<String, Void, ListRow>() {

            // These field initializers run on the UI thread when the task is created, so the
            // background work uses the query that triggered this load even if mQuery changes
            // later.
            private final String query = mQuery ;

            // The cast requires the host activity to be a SearchInappActivity.
            private final SearchInappActivity activity = (SearchInappActivity) getActivity();

            @Override
            protected ListRow doInBackground(String... params) {
                Cursor cursor = null;
                int suggestion_label = 0 ;
                List<RecommendationItem> mRecommendations = new ArrayList<RecommendationItem>();

                // The database is queried only if the activity opened it and SearchSuggestionsDb
                // reports it filled. Otherwise cursor stays null and the not-found label is used.
                if (activity.getFenberenDb() != null &&
                        SearchSuggestionsDb.isDbFilled(activity)) {
                    // Found local entries
                    cursor = activity.getFenberenDb().getWordMatch(
                            query.toLowerCase(), SearchSuggestionsDb.COLUMNS_USED_FOR_SEARCHING_RESULT_CARDS);
                }

                // A null cursor and an empty cursor both take the not-found branch, which still
                // produces a header row with no cards.
                if(cursor !=null && cursor.getCount() >= 1){

                    suggestion_label = R.string.search_inapp_results ;

                    // Positions the cursor before the first row so the moveToNext loop visits
                    // every row, the first included.
                    cursor.moveToPosition(-1);
                    int header_index = cursor
                            .getColumnIndex(
                                    SearchManager.SUGGEST_COLUMN_TEXT_1);
                    int description_index = cursor.getColumnIndex(
                            SearchManager.SUGGEST_COLUMN_TEXT_2);
                    int image_index = cursor
                            .getColumnIndex(
                                    SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
                    int action_index = cursor
                            .getColumnIndex(
                                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION);


                    while(cursor.moveToNext()){

                        RecommendationItem searchItem = new RecommendationItem();
                        // The intent action column carries the concert id, which
                        // getConcertIdFromAction extracts.
                        String fenberen_action = cursor.getString(action_index);

                        searchItem.setId(getConcertIdFromAction(fenberen_action));
                        searchItem.setTitle(cursor.getString(header_index));
                        searchItem.setDescription(cursor.getString(description_index));
                        searchItem.setCardImageUrl(cursor.getString(image_index));

                        mRecommendations.add(searchItem);

                    }

                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    suggestion_label = R.string.search_inapp_results_notfound ;
                }

                //Add items to the adapter
                ArrayObjectAdapter adapter = new ArrayObjectAdapter(
                        new SearchCardPresenter());

                adapter.addAll(0, mRecommendations);

                // The query is passed as a format argument to the chosen label resource.
                HeaderItem header = new HeaderItem(activity.getString(suggestion_label, query));

                mRecommendations.clear() ;

                return new ListRow(header, adapter);
            }


            @Override
            protected void onPostExecute(ListRow row) {
                // Runs on the UI thread after doInBackground, adding the single row built there.
                mRowsAdapter.add(row);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work and removes the previous
                // results row.
                mRowsAdapter.clear();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Also true when only the not-found row is shown, since that is still a row.
     */
    public boolean hasResults() {
        return mRowsAdapter.size() > 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setBadgeDrawable(getResources().getDrawable(R.drawable.application_icon));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only speech results are handled. RESULT_OK passes the recognizer data to setSearchQuery
        // with submit set, and a cancel returns focus to the search text editor.
        switch (requestCode) {
            case REQUEST_SPEECH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                        getActivity().findViewById(R.id.lb_search_text_editor)
                                .requestFocus();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Registers this fragment as the results provider, so the search UI shows mRowsAdapter and
        // sends query callbacks here.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());

        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // SpeechRecognitionCallback is not required and if not provided recognition
            // will be handled using internal speech recognizer, in which case you must have
            // the RECORD_AUDIO permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    Logging.logInfoIfEnabled(TAG, "recognizeSpeech() called", Log.DEBUG);
                    try {
                        // The result comes back to onActivityResult under REQUEST_SPEECH; if no
                        // activity can handle the intent, the failure is only logged.
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        Logging.logInfoIfEnabled(TAG, "Cannot find activity for speech "
                                + "recognizer", Log.DEBUG);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Removes every pending callback, including a scheduled loadRows, so no load starts after
        // the fragment pauses.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        Logging.logInfoIfEnabled(TAG, String.format("Search Query Text Change %s",
                newQuery), Log.DEBUG);
        // Each keystroke restarts the one-second delay, so only the text present when typing
        // pauses gets loaded.
        loadQuery(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Logging.logInfoIfEnabled(TAG, String.format("Search Query Text Submit %s",
                query), Log.DEBUG);
        // Submit also goes through the delay, and it replaces any load still pending from typing.
        loadQuery(query);
        return true;
    }

    private final class ItemViewClickedListener implements
            OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                  Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Clicks on other item types are ignored; the id is sent as a string under the "id"
            // extra.
            if (item instanceof RecommendationItem) {

                RecommendationItem recItem = (RecommendationItem) item;

                Logging.logInfoIfEnabled(TAG, "InAppSearch Concert item selected: " + recItem.toString(), Log.DEBUG);

                Intent intent = new Intent(getActivity(), ConcertViewGTV.class);
                intent.putExtra(INTENT_EXTRA_ID, String.valueOf(recItem.getId()));
                getActivity().startActivity(intent);
            }
        }
    }
}
