/*
 * Shows a map of items as a one-column list or a grid and hands clicks and focus changes to the
 * host activity. newInstance stores the column count and the map as arguments; onCreate restores
 * them from saved state or arguments, and onCreateView picks the layout manager and pushes the map
 * through updateFragmentData, which builds a fresh adapter from the map's values. The map is
 * written back to the arguments on each update and to the saved state, so a recreated fragment
 * shows the latest data.
 */
package com.fenberen.auth.tppauth.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenberen.auth.tppauth.interfaces.Item;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class TPPListFragment extends Fragment {

    public static final String TAG = TPPListFragment.class.getSimpleName();

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_RECYCLER_VIEW_ITEMS = "recycler-view-items";
    private OnListFragmentInteractionListener mListener;
    /**
     * Source data keyed by string; only its values are shown, in the map's iteration order, which
     * HashMap does not fix.
     */
    private HashMap qRecyclerViewItemData;
    private ArrayList<Item> qRecyclerViewItems;
    /**
     * Default of 1 means a linear list when neither arguments nor saved state supply a count.
     */
    private int qColumnCount = 1;
    private RecyclerView qRecyclerView;
    public TPPListFragment() {
    }

    public static TPPListFragment newInstance(int columnCount, HashMap<String, ?> items) {
        TPPListFragment fragment = new TPPListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // The whole map goes into the bundle as a Serializable, so its values must be serializable
        // for the bundle to be saved.
        args.putSerializable(ARG_RECYCLER_VIEW_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAdapter() {
        // Copies the values into a new list, so later map changes don't reach the adapter until
        // the next update; a new adapter replaces the old one rather than notifying it.
        qRecyclerViewItems = new ArrayList<>(qRecyclerViewItemData.values());
        qRecyclerView.setAdapter(new TPPRecyclerViewAdapter(qRecyclerViewItems, mListener));
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Fails on attach if the host can't take item callbacks, because every adapter reports
        // clicks and focus to it.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle theBundle;
        // Saved state wins over arguments so data from the latest update survives recreation; with
        // neither, the count stays 1 and the data stays null.
        if (savedInstanceState != null) {
            qColumnCount = savedInstanceState.getInt(ARG_COLUMN_COUNT);
            theBundle = savedInstanceState;
        } else if (getArguments() != null) {
            qColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            theBundle = getArguments();
        } else {
            return;
        }
        qRecyclerViewItemData = (HashMap<String, ?>) theBundle.getSerializable(ARG_RECYCLER_VIEW_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_provider_list, container, false);
        qRecyclerView = view.findViewById(R.id.third_party_provider_recycler_view);
        Context context = view.getContext();

        // A count of 1 or less gives a vertical list; 2 or more gives a grid with that many
        // columns, e.g. 3 gives three columns.
        if (qColumnCount <= 1) {
            qRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            qRecyclerView.setLayoutManager(new GridLayoutManager(context, qColumnCount));
        }
        // Runs after the layout manager is set, because updateAdapter needs qRecyclerView to be
        // assigned.
        updateFragmentData(qRecyclerViewItemData);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; adapters already built keep the listener they were given.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_COLUMN_COUNT, qColumnCount);
        outState.putSerializable(ARG_RECYCLER_VIEW_ITEMS, qRecyclerViewItemData);
    }

    public void updateFragmentData(HashMap newItemData) {
        qRecyclerViewItemData = newItemData;
        // Keeps the arguments in step with the current map, so it is restored even if no saved
        // state is written.
        getArguments().putSerializable(ARG_RECYCLER_VIEW_ITEMS, qRecyclerViewItemData);
        // A null or empty map leaves the previous adapter and its items in place and only logs a
        // warning.
        if (qRecyclerViewItemData != null && qRecyclerViewItemData.size() > 0) {
            updateAdapter();
        } else {
            Logging.logInfoIfEnabled(TAG, "updateFragmentData() :: Not updating adapter...no data!!!",
                    Log.WARN);
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentItemClicked(Item item);

        void onListFragmentItemFocusChanged(View v, Item item, boolean hasFocus);
    }
}
