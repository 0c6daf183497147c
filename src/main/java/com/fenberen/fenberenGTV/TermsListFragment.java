/*
 * Shows one category's terms in a focus-keeping list with a loading panel, fetching them in the
 * background when none were saved. The arguments from newInstance, or the saved state after
 * recreation, give the category and whether to open the first term's concerts at once.
 * onViewCreated then either rebuilds the list from saved terms or runs GetTerms. GetTerms shows
 * the loading panel, fills qTerms off the main thread, and on return either builds the adapter
 * through createTermList or turns the panel into a network error message.
 */
package com.fenberen.fenberenGTV;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Terms;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.uiutils.ListViewKeepFocus;
import com.fenberen.utils.Logging;

public class TermsListFragment extends Fragment
{
    private static final String TAG = "TermsListFragment";

    public final static String INIT_ARG_FRAGMENT_TERM = "initArgFragmentTerm";
    public static final String INIT_ARG_LOAD_DEFAULT_TERM_CONCERTS = "initArgLoadDefault";
    private static final String INIT_ARG_IS_FENBEREN_TV = "initArgIsFenberenTv";
    private static final String INIT_ARG_TERMS = "initArgTerms";

    /**
     * The flag is read when the adapter is built, so it affects the rows only if set before
     * createTermList runs; it is also saved and restored with the state.
     */
    public boolean isFenberenTvChannelsFragment = false;

    private String qFragmentTerm;
    private Object[] qTerms;
    private boolean qLoadDefaultTermConcerts;
    private TextView qLoadingTextView;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private ListViewKeepFocus qTermsListView;

    private TermsAdapterGTV termsAdapter;


    public static TermsListFragment newInstance(String fragmentTerm, boolean loadDefaultTermConcerts) {
        Bundle args = new Bundle();
        args.putString(INIT_ARG_FRAGMENT_TERM, fragmentTerm);
        args.putBoolean(INIT_ARG_LOAD_DEFAULT_TERM_CONCERTS, loadDefaultTermConcerts);
        TermsListFragment fragment = new TermsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void createTermList(Object[] terms) {
        // Null or empty input only clears the adapter and leaves the loading panel as it was.
        if(terms != null && terms.length > 0)
        {
            termsAdapter = new TermsAdapterGTV(getActivity(), terms, isFenberenTvChannelsFragment);
            qTermsListView.setAdapter(termsAdapter);

            hideLoadingLayout();

            qTermsListView.setItemsCanFocus(true);
            // The first term is cast to String and the activity to ConcertBrowseGTV, so this flag
            // fits only the browse screen with string terms.
            if (qLoadDefaultTermConcerts) ((ConcertBrowseGTV)getActivity()).loadConcerts(qFragmentTerm, (String)terms[0]);
        }
        else
        {
            qTermsListView.setAdapter(null);
        }
    }

    public void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
        qTermsListView.setItemsCanFocus(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved bundle takes the place of the arguments. It holds the
        // category but no load-default entry, so that flag reads false and the first term's
        // concerts are not loaded again.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        qFragmentTerm = args.getString(INIT_ARG_FRAGMENT_TERM);
        qLoadDefaultTermConcerts = args.getBoolean(INIT_ARG_LOAD_DEFAULT_TERM_CONCERTS, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.concertbrowse_tabterms, container, false);

        qLoadingTextView = (TextView)root.findViewById(R.id.loadingTextView);
        progressBar = (ProgressBar)root.findViewById(R.id.loadingProgressBar);
        loadingLayout = (RelativeLayout) root.findViewById(R.id.loadingLayout);
        qTermsListView = (ListViewKeepFocus)root.findViewById(R.id.termslist);

        return root;
    }

    @Override
    public void onDestroyView() {
        Logging.logInfoIfEnabled(TAG, "Destroyed fragment: " + qFragmentTerm, 3);
        // The list is null if onCreateView never ran, and the catch turns that case into a log
        // line. Otherwise the adapter, which keeps the activity as its context, is detached.
        try {
            qTermsListView.setAdapter(null);
            qTermsListView.setOnItemClickListener(null);
            qTermsListView = null;
        } catch (NullPointerException e) {
            Logging.logInfoIfEnabled(TAG, "Some TermsLists have not yet been initialized...", 6);
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(INIT_ARG_FRAGMENT_TERM, qFragmentTerm);
        // The terms are stored so that a recreated fragment can show them without fetching again.
        outState.putSerializable(INIT_ARG_TERMS, qTerms);
        outState.putBoolean(INIT_ARG_IS_FENBEREN_TV, isFenberenTvChannelsFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            qTerms = (Object[]) savedInstanceState.getSerializable(INIT_ARG_TERMS);
            isFenberenTvChannelsFragment = savedInstanceState.getBoolean(INIT_ARG_IS_FENBEREN_TV);
        }

        // An empty restored array counts as missing and starts a new fetch.
        if (qTerms == null || qTerms.length < 1) {
            new GetTerms().execute();
        } else {
            createTermList(qTerms);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Both focus helpers do nothing once the view is destroyed, since onDestroyView nulls the
     * list.
     */
    public void requestFocusFirstListItem() {
        if (qTermsListView != null) qTermsListView.requestFocusFirstItem();
    }

    public void requestFocusLastListItem() {
        if (qTermsListView != null) qTermsListView.requestFocusLastItem();
    }

    public void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        qLoadingTextView.setText(getString(R.string.General_Loading));
    }

    /**
     * Only the text and spinner change; the panel is still visible from showLoadingLayout, so the
     * error message appears where the loading text was.
     */
    public void showNetworkLostLayout() {
        qLoadingTextView.setText(getString(R.string.General_NetworkError));
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Loads in the terms for the chosen category
     */
    private class GetTerms extends AsyncTask<Void, Void, Void>
    {
        /**
         * Created in onPreExecute and dropped after the result is handled or the task is
         * cancelled.
         */
        private Terms terms;
        private boolean failed = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The result goes straight into the fragment's field, which onSaveInstanceState
                // later stores. Any exception sets failed and leaves qTerms as it was.
                qTerms = terms.getTermsArray(getActivity(),
                        FenberenApplication.Fenberen.getProfile(),
                        qFragmentTerm,
                        R.string.web_services,
                        R.string.secure_web_services);
            } catch (Exception e)       {
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            terms = null;
            qTerms = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The task may finish after the fragment has gone, so the list and panel are touched
            // only while the fragment is still alive.
            if(FenberenActivity.isFragmentAlive(TermsListFragment.this))
            {
                if (!failed) {
                    createTermList(qTerms);
                } else {
                    showNetworkLostLayout();
                }
            }

            terms = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingLayout();

            terms = new Terms();
        }
    }
}
