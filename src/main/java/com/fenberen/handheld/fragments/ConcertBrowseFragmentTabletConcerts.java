/*
 * Tablet concert-browse screen that adds a horizontal strip of filter terms above the inherited
 * concert grid. onCreateView restores the filter state from the saved bundle, or from the creation
 * arguments on first start, and picks a default filter category from the request type. onStart
 * then either starts loading the terms or only rechecks whether the strip should be visible.
 * GetTerms fetches the term array off the main thread and passes it to createTermList, which
 * builds one clickable TextView per term and clicks the matching one; that click calls
 * retrieveConcerts for the term. The retrieveConcerts override records the active filter pair and
 * shows the strip only while the filter category equals the default one.
 */
package com.fenberen.handheld.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Concerts;
import com.syrelia.json.Terms;
import com.syrelia.json.Utils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

public class ConcertBrowseFragmentTabletConcerts extends ConcertBrowseFragmentHandsetConcerts {
    private static final String TAG = ConcertBrowseFragmentTabletConcerts.class.getSimpleName();
    /**
     * Set to true only by createTermList, after a non-empty array has been turned into views;
     * initTermsAndConcerts uses it to decide between fetching and rebuilding.
     */
    public boolean qFragmentTermsLoaded = false;
    public RelativeLayout browseFilterValueContainer;
    /**
     * Active filter category and selected value; every retrieveConcerts call overwrites both,
     * including the ones made from a term click.
     */
    public String fragmentTermsFilter = "";
    public String fragmentTermsFilterValue = "";
    /**
     * When true, onStart skips loading and only adjusts the visibility of the strip.
     */
    public boolean qOverrideInitialLoading = false;
    private LinearLayout browseFilterValueLinearLayout;
    private String qDefaultFragmentTermsFilter;
    /**
     * Text of the last term clicked in the strip; retrieveDefaultConcerts uses it to return to
     * that term after another filter was shown.
     */
    private String qLastDefaultFragmentTermsFilterValue = "";
    private TextView networkLostLayout;
    /**
     * Written by GetTerms on its background thread, read by createTermList, and kept in instance
     * state so the strip can be rebuilt without fetching again.
     */
    private Object[] termsObjects;
    // Init args
    private static final String INIT_ARG_TERMS_LOADED = "initArgTermsLoaded";
    private static final String INIT_ARG_TERMS_OBJECTS = "initArgTermsObjects";
    private static final String INIT_ARG_DEFAULT_TERMS_FILTER = "initArgDefaultTermsFilter";
    private static final String INIT_ARG_TERMS_FILTER = "initArgTermsFilter";
    private static final String INIT_ARG_LAST_DEFAULT_TERMS_FILTER_VALUE = "initArgLastDefaultTermsFilterValue";
    private static final String INIT_ARG_TERMS_FILTER_VALUE = "initArgTermsFilterValue";
    private static final String INIT_ARG_OVERRIDE_INITIAL_LOADING = "initArgOverrideInitialLoading";
    /**
     * Only newInstance writes this key in this class.
     */
    private static final String INIT_ARG_CONCERTS_REQUEST_TYPE = "initArgConcertsRequestType";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view; every id looked up below must exist in that layout.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // On first creation the bundle comes from newInstance, which holds only the request type
        // and override flag, so the string fields read below come back null.
        if (savedInstanceState == null) savedInstanceState = getArguments();

        qFragmentTermsLoaded = savedInstanceState.getBoolean(INIT_ARG_TERMS_LOADED);
        // The array is read only when the loaded flag is set, because only then was it saved from
        // a successful load.
        if (qFragmentTermsLoaded) termsObjects = (Object[]) savedInstanceState.getSerializable(INIT_ARG_TERMS_OBJECTS);
        qDefaultFragmentTermsFilter = savedInstanceState.getString(INIT_ARG_DEFAULT_TERMS_FILTER);
        qLastDefaultFragmentTermsFilterValue = savedInstanceState.getString(INIT_ARG_LAST_DEFAULT_TERMS_FILTER_VALUE);
        fragmentTermsFilter = savedInstanceState.getString(INIT_ARG_TERMS_FILTER);
        fragmentTermsFilterValue = savedInstanceState.getString(INIT_ARG_TERMS_FILTER_VALUE);
        qOverrideInitialLoading = savedInstanceState.getBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING);

        // The request type overrides any restored default: 0 gives "A-Z", 1 "Decade", 2 "Genre",
        // and any other value keeps the restored string.
        switch (qConcertsRequestType) {
            case 0:
                qDefaultFragmentTermsFilter = "A-Z";
                break;
            case 1:
                qDefaultFragmentTermsFilter = "Decade";
                break;
            case 2:
                qDefaultFragmentTermsFilter = "Genre";
                break;
        }

        // A restored filter takes precedence over the default; for example, a fresh fragment of
        // type 2 reads a null filter and becomes "Genre".
        if (TextUtils.isEmpty(fragmentTermsFilter)) fragmentTermsFilter = qDefaultFragmentTermsFilter;

        browseFilterValueContainer = (RelativeLayout) rootView.findViewById(R.id.browseFilterValueContainer);
        browseFilterValueLinearLayout = (LinearLayout) rootView.findViewById(R.id.browseFilterValueLinearLayout);
        networkLostLayout = (TextView) rootView.findViewById(R.id.networkLostLayout);

        TextView tv = (TextView) rootView.findViewById(R.id.loadingTextView);
        tv.setText(getResources().getString(R.string.ConcertBrowse_LoadingConcerts));

        // Tapping the network-lost message retries the term load, but only while no term value is
        // selected.
        networkLostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(fragmentTermsFilterValue)) initTermsAndConcerts();
            }
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back under the same name in onCreateView.
        outState.putBoolean(INIT_ARG_TERMS_LOADED, qFragmentTermsLoaded);
        outState.putBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING, qOverrideInitialLoading);
        outState.putString(INIT_ARG_DEFAULT_TERMS_FILTER, qDefaultFragmentTermsFilter);
        outState.putString(INIT_ARG_TERMS_FILTER, fragmentTermsFilter);
        outState.putString(INIT_ARG_TERMS_FILTER_VALUE, fragmentTermsFilterValue);
        outState.putString(INIT_ARG_LAST_DEFAULT_TERMS_FILTER_VALUE, qLastDefaultFragmentTermsFilterValue);
        // The terms array is kept after each GetTerms run, so the strip can be rebuilt from it
        // together with the loaded flag.
        outState.putSerializable(INIT_ARG_TERMS_OBJECTS, termsObjects);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so initTermsAndConcerts either fetches
        // terms or rebuilds the strip from termsObjects.
        if (!qOverrideInitialLoading) initTermsAndConcerts();
        else checkTermsViewVisibility();
    }

    /**
     * Only the request type and the override flag are set here; every other field takes its value
     * on the first onCreateView.
     */
    public static ConcertBrowseFragmentTabletConcerts newInstance(int requestType, boolean overrideInitialLoading) {
        ConcertBrowseFragmentTabletConcerts fragment = new ConcertBrowseFragmentTabletConcerts();
        Bundle args = new Bundle();
        args.putInt(INIT_ARG_CONCERTS_REQUEST_TYPE, requestType);
        args.putBoolean(INIT_ARG_OVERRIDE_INITIAL_LOADING, overrideInitialLoading);
        fragment.setArguments(args);
        return fragment;
    }

    public String getDefaultFragmentFilter() {
        return qDefaultFragmentTermsFilter;
    }

    public String getLastDefaultFragmentTermsFilterValue() {
        return qLastDefaultFragmentTermsFilterValue;
    }

    /**
     * @return true if the terms have not been loaded and new request is about to proceed
     */
    public boolean initTermsAndConcerts() {
        boolean status = false;
        // Terms are fetched at most once; after createTermList sets the flag, later calls rebuild
        // the strip from the kept array when the layout is empty and recheck visibility.
        if (!qFragmentTermsLoaded) {

            loadTerms(fragmentTermsFilter);
            status = true;
        } else createTermList(termsObjects);
        // Visibility is checked at once, while a fetch may still be in flight, so a non-default
        // filter hides the container that loadTerms just showed.
        checkTermsViewVisibility();

        return status;
    }

    public void loadTerms(String termsType) {
        browseFilterValueContainer.setVisibility(View.VISIBLE);
        GetTerms gt = new GetTerms(termsType);
        gt.termsType = termsType;
        gt.execute();
    }

    /**
     * Creates terms buttons view based on given data
     *
     * @param terms
     */
    public void createTermList(Object[] terms) {
        // If the term list is already loaded...
        if (browseFilterValueLinearLayout.getChildCount() > 0) return;

        // Click listener shared by all of the term views
        View.OnClickListener termsButtonVLClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Return if clicked same term view
                TextView tempTV = (TextView) v;
                String newTerm = tempTV.getText().toString();
                // A click on the already selected term is ignored only while the grid is visible,
                // so the same term can reload the grid after it has been hidden.
                if (!TextUtils.isEmpty(fragmentTermsFilterValue) && fragmentTermsFilterValue.equalsIgnoreCase(newTerm) &&
                        concertsGridView.getVisibility() == View.VISIBLE)
                    return;

                qConcertBrowseMessage.setVisibility(View.GONE);
                concertsGridView.requestFocus();

                // Clear all highlighting
                for (int i1 = 0; i1 < browseFilterValueLinearLayout.getChildCount(); i1++) {
                    // Every child is reset to gray before the clicked view turns white, leaving
                    // exactly one term highlighted.
                    TextView tvElement = (TextView) browseFilterValueLinearLayout.getChildAt(i1);
                    tvElement.setTextColor(getResources().getColor(R.color.gray));
                }

                // Highlight the selected term
                TextView tv = (TextView) v;
                tv.setTextColor(getResources().getColor(R.color.white));
                fragmentTermsFilterValue = ((TextView) v).getText().toString();
                // Stored so that retrieveDefaultConcerts can return to this term later.
                qLastDefaultFragmentTermsFilterValue = fragmentTermsFilterValue;
                // Limit 0 with the current category; the override of retrieveConcerts stores the
                // category and value again.
                retrieveConcerts(Concerts.REQUEST_TYPE_FILTER_VALUE, 0, fragmentTermsFilter, fragmentTermsFilterValue, qConcertsRequestListener);
            }
        };

        // If we have to build the term list from scratch
        if (terms != null && terms.length > 0) {
            // Add each term to our main LinearLayout container
            for (int i = 0; i < terms.length; i++) {
                // Create the individual term view
                TextView tv = new TextView(getActivity());
                tv.setTextColor(getResources().getColor(R.color.gray));
                tv.setTextSize(getResources().getDimension(R.dimen.concertBrowseGenreTermsTextSize));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setOnClickListener(termsButtonVLClickListener);

                // Horizontal padding of 25 dp is converted to pixels; there is no vertical
                // padding.
                int px = FenberenActivity.getDPfromInt(25);
                tv.setPadding(px, 0, px, 0);
                // The cleaned text is also what a click sends as the filter value.
                tv.setText(Utils.cleanTerm(terms[i].toString()));

                LinearLayout.LayoutParams charListLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(charListLayoutParams);

                // The view is added before performClick so that the listener's reset loop already
                // includes it.
                browseFilterValueLinearLayout.addView(tv);

                //Avoid sound effects for click and highlight the default (first) term
                tv.setSoundEffectsEnabled(false);
                // The first term is clicked when no value is selected, otherwise the term matching
                // the restored value is clicked; for example, a restored "Jazz" selects the "Jazz"
                // view whatever its position. Sound is off so the simulated click stays silent.
                if ((i == 0 && TextUtils.isEmpty(fragmentTermsFilterValue)) || fragmentTermsFilterValue.equalsIgnoreCase(tv.getText().toString()))
                    tv.performClick();
                tv.setSoundEffectsEnabled(true);
            }
            // A null or empty array leaves the flag false, so the next initTermsAndConcerts
            // fetches again.
            qFragmentTermsLoaded = true;
        }
    }

    private void checkTermsViewVisibility() {
        // The category comparison ignores case; for example, a "Genre" fragment that
        // retrieveConcerts switches to another category hides its strip.
        int mode = fragmentTermsFilter.equalsIgnoreCase(qDefaultFragmentTermsFilter) ? View.VISIBLE : View.GONE;
        if (browseFilterValueContainer.getVisibility() != mode) {
            browseFilterValueContainer.setVisibility(mode);
            logMessage("checkTermsViewVisibility :: Visibility of the 'Terms' viewgroup container has been changed", Log.INFO);
        }
    }

    @Override
    protected void showLoadingConcertsUI() {
        super.showLoadingConcertsUI();
        // Each time the superclass shows its loading UI, the network-lost message is hidden.
        networkLostLayout.setVisibility(View.GONE);

    }

    @Override
    public void retrieveConcerts(int requestType, int limit, String qConcertTermsFilter, String qConcertTermsFilterValue, ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener qConcertsRequestListener) {
        super.retrieveConcerts(requestType, limit, qConcertTermsFilter, qConcertTermsFilterValue, qConcertsRequestListener);
        // The pair is recorded after the superclass request starts; the visibility check runs only
        // once a view exists, because it touches views found in onCreateView.
        fragmentTermsFilter = qConcertTermsFilter;
        fragmentTermsFilterValue = qConcertTermsFilterValue;
        if (getView() != null)
            checkTermsViewVisibility();
    }

    public void retrieveDefaultConcerts() {
        // Goes back to the default category and the last clicked term, then reloads the grid
        // through the override.
        fragmentTermsFilter = getDefaultFragmentFilter();
        fragmentTermsFilterValue = getLastDefaultFragmentTermsFilterValue();
        retrieveConcerts(Concerts.REQUEST_TYPE_FILTER_VALUE, 0, fragmentTermsFilter, fragmentTermsFilterValue, qConcertsRequestListener);
    }

    /**
     * Async task object that retrieves all of the terms from the webservice
     */
    private class GetTerms extends AsyncTask<Void, Void, Void> {
        /**
         * Prefix appended to messages logged by this task.
         */
        final String TAG = " :: " + GetTerms.class.getSimpleName();
        private Terms terms;
        /**
         * Set by any exception during the fetch; onPostExecute uses it to choose between building
         * the strip and showing the network-lost message.
         */
        private boolean failed = false;
        private String termsType;

        public GetTerms(String termsType) {
            this.termsType = termsType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, showing the loading layout and
            // hiding an earlier network-lost message.
            loadingLayout.setVisibility(View.VISIBLE);
            networkLostLayout.setVisibility(View.GONE);
            terms = new Terms();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the fragment is gone, no request is made; failed stays false and onPostExecute
            // checks again.
            if (!FenberenActivity.isFragmentAlive(ConcertBrowseFragmentTabletConcerts.this)) return null;

            try {
                // Writes the shared field directly from the background thread; onPostExecute reads
                // it after this returns.
                termsObjects = terms.getTermsArray(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile(), termsType, R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // If the view went away during the fetch, the flag stays false, so a later
            // initTermsAndConcerts fetches again.
            if (!FenberenActivity.isFragmentAlive(ConcertBrowseFragmentTabletConcerts.this)) {
                Logging.logInfoIfEnabled(TAG, "Terminating GetTerms task onPostExecute. Fragment not added to the activity", Log.DEBUG);
                cancel(true);
                return;
            }

            if (!failed) {
                createTermList(termsObjects);
            } else {
                // Shows the retry message whose click listener calls initTermsAndConcerts.
                networkLostLayout.setVisibility(View.VISIBLE);
            }

            terms = null;
            // termsObjects is kept so a recreated view can rebuild the strip from it.
        }
    }
}
