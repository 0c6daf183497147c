package com.fenberen.handheld.fragments;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Terms;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.core.TermsAdapter_new;
import com.fenberen.utils.Logging;

public class ConcertBrowseFragmentHandsetTerms extends Fragment {

    private static final String TAG = ConcertBrowseFragmentHandsetTerms.class.getSimpleName();
    private static final String INIT_ARG_TERM_TYPE = "initArgTermType";
    private static final String INIT_ARG_OVERRIDE_INITIAL_LOADING = "initArgOverrideInitialLoading";
    private static final String INIT_ARG_DATA_LOADED = "argIsDataLoaded";

    public static final String TERMS_GENRE = "Genre";
    public static final String TERMS_DECADE = "Decade";
    public static final String TERMS_ATHRUZ = "A-Z";
    private String termType = "";
    private boolean isFragmentDataLoaded = false;
    public boolean overrideInitialLoading = false;
    private ViewGroup root;
    private TermsAdapter_new termsAdapter;
    private RelativeLayout loadingLayout;
    private TextView networkLostTextView;
    private ConcertBrowseFragmentController.OnTermsListItemClickedListener qCustomTermsListItemClickListener;
    private GridView termsListGridView;

    public static ConcertBrowseFragmentHandsetTerms newInstance(String termType,
                                                                boolean overrideInitialLoading) {
        ConcertBrowseFragmentHandsetTerms fragment = new ConcertBrowseFragmentHandsetTerms();
        Bundle args = new Bundle();
        args.putString(INIT_ARG_TERM_TYPE, termType);
        args.putBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING, overrideInitialLoading);
        fragment.setArguments(args);

        return fragment;
    }

    public void createTermList(Object[] termsObjects, String[] termUrlStrings, String termType) {
        // Create the adapter and bind it to the single-column grid view
        termsListGridView.setNumColumns(1);
        // The loaded flag is only set on a non-empty result, so an empty response can be retried
        // through requestTerms.
        if (termsObjects != null && termsObjects.length > 0) {
            termsAdapter = new TermsAdapter_new(getActivity(), termsObjects, termUrlStrings);
            termsListGridView.setAdapter(termsAdapter);
            isFragmentDataLoaded = true;

            // Stop listening for clicks on the Network Lost graphic if the data has now loaded
            networkLostTextView.setVisibility(View.GONE);
            networkLostTextView.setOnClickListener(null);
        }
        else {
            // Always null-out the adapter so that old terms aren't still presented
            termsListGridView.setAdapter(null);
        }

        // Set an item clicked listener on the grid view
        termsListGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fire off events to listeners
                Bundle resultArgs = new Bundle();
                // Reads the fragment's field, not the termType argument, so the filter matches the
                // tab's current type.
                resultArgs.putString("filter", ConcertBrowseFragmentHandsetTerms.this.termType);
                resultArgs.putString("filterValue", (String)adapterView.getItemAtPosition(i));
                if (qCustomTermsListItemClickListener != null) {
                    qCustomTermsListItemClickListener.onTermsListItemClicked(resultArgs);
                }
                else {
                    // Provide runtime debugging information in lieu of the Listener firing off
                    Logging.logInfoIfEnabled(TAG, "termsListGridView :: onItemClick " +
                            ":: Item at position " + Integer.toString(i) +
                            " has been selected but a listener callback has not been defined!",
                            Log.ERROR);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void getTerms(String termType) {
        GetTerms getTerms = new GetTerms(termType);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets the tabs'
        // fetches run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getTerms.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            getTerms.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.logInfoIfEnabled(TAG, "Created view for fragment: " + termType, Log.DEBUG);

        // Falls back to the creation arguments so the term type and loading flags are read from
        // the same keys whether the fragment is new or restored.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        termType = savedInstanceState.getString(INIT_ARG_TERM_TYPE);
        // On a fresh instance the arguments never hold this key, so the flag starts false and the
        // first load is always requested.
        isFragmentDataLoaded = savedInstanceState.getBoolean(INIT_ARG_DATA_LOADED);
        overrideInitialLoading = savedInstanceState.getBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING);

        root = (ViewGroup) inflater.inflate(R.layout.concertbrowse_tabterms, container, false);
        termsListGridView = (GridView) root.findViewById(R.id.browsegridview);
        networkLostTextView = (TextView)root.findViewById(R.id.networkLostTextView);
        loadingLayout = (RelativeLayout) root.findViewById(R.id.loadingLayout);

        // Configure the loading layout
        TextView loadingTextView = (TextView) root.findViewById(R.id.loadingTextView);
        loadingTextView.setText(R.string.ConcertBrowse_LoadingContent);

        // Request retrieval of the tab's terms unless initial loading is overridden
        if (!overrideInitialLoading) {
            getTerms(termType);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        Logging.logInfoIfEnabled(TAG, "Destroyed fragment: " + termType, Log.DEBUG);
        // The catch covers a view destroyed before onCreateView found the grid, where
        // termsListGridView would be null.
        try {
            termsListGridView.setAdapter(null);
            termsListGridView.setOnItemClickListener(null);

            termsListGridView = null;
        }
        catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "Some TermsLists have not yet been initialized...", Log.ERROR);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        args.putString(INIT_ARG_TERM_TYPE, termType);
        // Always override the initial loading value if we're trying to retain the loaded data, if
        // we're not retaining the loaded data then the behavior should mirror the default behavior
        args.putBoolean(INIT_ARG_DATA_LOADED, isFragmentDataLoaded);
        // Saving the inverse of the loaded flag means a restored fragment only skips its initial
        // fetch when it has no loaded data, so a fetch runs again after restore only if nothing
        // had loaded.
        args.putBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING, (!isFragmentDataLoaded));

        super.onSaveInstanceState(args);
    }

    public void requestTerms(String termType) {
        // Don't reload the data if we already have it
        if (isFragmentDataLoaded) return;

        // Load the data
        this.termType = termType;
        getTerms(termType);
    }

    public void setTermsListItemClickListener(ConcertBrowseFragmentController.OnTermsListItemClickedListener listener) {
        qCustomTermsListItemClickListener = listener;
    }

    public void showNetworkLostOverlay() {
        // Show the Network Lost graphic
        networkLostTextView.setVisibility(View.VISIBLE);

        // Subscribe to click events on the Network Lost graphic
        networkLostTextView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reload the terms every time the network lost view is clicked
                        requestTerms(termType);
                    }
                });
    }

    /**
     * Results live in fields between the background and UI steps; each instance is used for one
     * fetch only.
     */
    private class GetTerms extends AsyncTask<Void, Void, Void> {

        private String termsType;
        final String TAG =  " :: " + GetTerms.class.getSimpleName();
        private boolean failed = false;
        private Terms terms;
        // Results of the search...use them if the background process didn't fail
        private Object[] termsObjects;
        private String[] termUrlStrings;

        public GetTerms(String theTermType) {
            termsType = theTermType;
        }

        private void resetValues() {
            terms = null;
            termsObjects = null;
            termUrlStrings = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the fragment is nolonger attached, do nothing
            if (!FenberenActivity.isFragmentAlive(ConcertBrowseFragmentHandsetTerms.this)) return null;

            // Retrieve the terms and their URLs
            try {
                // Any exception from either call marks the whole fetch failed, so a partial
                // result, such as terms without URLs, is never shown.
                termsObjects = terms.getTermsArray(FenberenApplication.Fenberen,
                        FenberenApplication.Fenberen.getProfile(), termsType, R.string.web_services,
                        R.string.secure_web_services);
                termUrlStrings = terms.getTermsUrls(FenberenApplication.Fenberen,
                        FenberenApplication.Fenberen.getProfile(),  termsType, R.string.web_services,
                        R.string.secure_web_services);
            }
            catch(Exception e) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Release references
            resetValues();

            // Allow the superclass to finish cancelling the operation
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If the fragment is still alive, continue with post-execute operations
            if (!FenberenActivity.isFragmentAlive(ConcertBrowseFragmentHandsetTerms.this)) {
                Logging.logInfoIfEnabled(ConcertBrowseFragmentHandsetTerms.TAG + TAG, "Not executing...the fragment is no longer attached!", Log.DEBUG);
                return;
            }

            // Hide the loading layout
            loadingLayout.setVisibility(View.GONE);

            // Create the terms list if we didn't have a failure
            if (!failed) {
                // An empty or null result is not a failure: the grid is just cleared and the
                // network lost overlay stays hidden.
                createTermList(termsObjects, termUrlStrings, termType);
            }
            // Show the Network Lost Layout if there was a failure
            else {
                showNetworkLostOverlay();
            }

            // Release resources
            resetValues();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show the loading layout
            loadingLayout.setVisibility(View.VISIBLE);
            // Make sure that the Network Lost view is hidden
            networkLostTextView.setVisibility(View.GONE);

            // Created on the UI thread just before the background work, and released in
            // resetValues after the result or on cancel.
            terms = new Terms();
        }
    }
}
