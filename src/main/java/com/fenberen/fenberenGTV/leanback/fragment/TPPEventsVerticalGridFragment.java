/*
 * Shows the events of one TPP as cards in a padded vertical grid, with a loading panel and an
 * empty-events message as alternatives to the grid. The TPP, the column count and the initial
 * loading flag arrive through newInstance arguments or saved state. onCreate reads them and also
 * wires click handling and the grid presenter. Callers push new data through updateGridAdapter,
 * which switches between the empty message and a freshly built adapter; if the TPP already has
 * events when the view is created, the fragment refreshes itself after a delay. Clicking an event
 * either starts the playback activity or shows an alert explaining why it can't play.
 */
package com.fenberen.fenberenGTV.leanback.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.api.TPPEvent;
import com.fenberen.core.AlertFactory;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.TPPEventVideoPlayingActivity;
import com.fenberen.fenberenGTV.leanback.presenter.TPPEventCardPresenter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TPPEventsVerticalGridFragment extends NoHeaderVerticalGridSupportFragment {

    public static final String TAG = "TPPEventsVerticalGridFragment";
    public static final String ARG_NUM_COLUMNS = "numGridColumns";
    public static final String ARG_INIT_SHOW_LOADING = "showLoading";
    public static final String ARG_IS_VISIBLE = "visibility";

    private TPP qTpp;
    /**
     * Used only when neither saved state nor arguments supply a count.
     */
    private int qNumGridColumns = 2;
    private TextView qLoadingTextView;
    private ViewGroup qLoadingLayout;
    private BrowseFrameLayout qBrowseFrameLayout;
    private TextView qNoEventsTextView;

    /**
     * onCreate reads back the TPP and the column count set here, and onViewCreated reads the
     * loading flag.
     */
    public static TPPEventsVerticalGridFragment newInstance(TPP tpp, int numGridColumns, boolean showLoading) {
        TPPEventsVerticalGridFragment fragment = new TPPEventsVerticalGridFragment();

        Bundle args = new Bundle();
        args.putParcelable(TPP.TAG, tpp);
        args.putInt(TPPEventsVerticalGridFragment.ARG_NUM_COLUMNS, numGridColumns);
        args.putBoolean(TPPEventsVerticalGridFragment.ARG_INIT_SHOW_LOADING, showLoading);
        fragment.setArguments(args);

        return fragment;
    }

    private void playTPPEvent(TPPEvent event) {
        Intent intent = new Intent(getActivity(), TPPEventVideoPlayingActivity.class);
        intent.putExtra(TPPEvent.TAG, event);
        startActivity(intent);
    }

    private void setTppTextViewNames(TPP tpp) {
        // The loading text embeds the TPP name, so updateTpp refreshes it whenever the TPP
        // changes.
        qLoadingTextView.setText(getString(R.string.tpp_loading_events, tpp.getName()));
    }

    private void setupEventListeners() {
        // Runs before setupGridPresenter, while the base fragment has no presenter, so the clicked
        // listener is only stored here and is attached when setGridPresenter runs next.
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    private void setupGridPresenter() {
        VerticalGridPresenter presenter = new VerticalGridPresenter() {
            @Override
            protected void initializeGridViewHolder(ViewHolder vh) {
                super.initializeGridViewHolder(vh);
                // Pad the grid on all sides
                vh.getGridView().setPadding(50, 50, 50, 50);
            }
        };

        // The column count is fixed on the presenter here, before onViewCreated creates the grid
        // view.
        presenter.setNumberOfColumns(qNumGridColumns);
        setGridPresenter(presenter);
    }

    public TPP getCurrentTpp() {
        return qTpp;
    }

    public void hideGrid(boolean hidden) {
        // Returns quietly until onCreateView has found the frame. INVISIBLE keeps the grid's space
        // in the layout, unlike GONE.
        if (qBrowseFrameLayout == null) {
            return;
        }

        int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
        if (qBrowseFrameLayout.getVisibility() != visibility) {
            qBrowseFrameLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment keeps the TPP it last got
        // through updateTpp, not the one it was created with.
        if (savedInstanceState != null) {
            qTpp = savedInstanceState.getParcelable(TPP.TAG);
            qNumGridColumns = savedInstanceState.getInt(ARG_NUM_COLUMNS);
        }else if (getArguments() != null && getArguments().containsKey(TPP.TAG)) {
            qTpp = getArguments().getParcelable(TPP.TAG);
            qNumGridColumns = getArguments().getInt(ARG_NUM_COLUMNS);
        }

        setupEventListeners();
        setupGridPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout holds the loading, empty-message and grid-frame views looked up below.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        qLoadingLayout = (ViewGroup) rootView.findViewById(R.id.loadingLayout);
        qLoadingTextView = (TextView) qLoadingLayout.findViewById(R.id.loadingTextView);
        qNoEventsTextView = (TextView) rootView.findViewById(R.id.no_events_text_view);
        qBrowseFrameLayout = (BrowseFrameLayout) rootView.findViewById(R.id.grid_frame);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(TPP.TAG, qTpp);
        outState.putInt(ARG_NUM_COLUMNS, qNumGridColumns);
        // onViewCreated reads this back to re-hide a fragment that was hidden when its state was
        // saved.
        outState.putBoolean(ARG_IS_VISIBLE, isVisible());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stay hidden if the saved state says we weren't visible
        if (savedInstanceState != null && (!savedInstanceState.getBoolean(ARG_IS_VISIBLE))) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }

        // Update Grid Adapter with the latest data that we might be holding
        if (getCurrentTpp().getHasEvents()) {
            // The refresh is delayed by one second and is skipped if the view is gone by then.
            new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    // Rebinds from whichever TPP is current when the delay ends, which may be
                    // newer than the one checked above.
                    updateGridAdapter(getCurrentTpp());
                }
            }, 1000);
        }

        // Show or hide the loading UI based on the arguments
        boolean shouldShowLoading = getArguments().getBoolean(ARG_INIT_SHOW_LOADING);

        // Set our initial visibility based on what the arguments tell us to show
        toggleLoadingUI(shouldShowLoading);
        // The two panels are opposites: with showLoading true the loading layout is VISIBLE and
        // the empty message GONE, and with false it is the reverse, until updateGridAdapter
        // settles the state.
        toggleEmptyEventsUI(!shouldShowLoading);

        setTppTextViewNames(getCurrentTpp());
    }

    public void requestGridFocus() {
        qBrowseFrameLayout.requestFocus();
    }

    public void toggleEmptyEventsUI(boolean visible) {
        if (getView() == null) {
            return;
        }

        String resultsMessage = getCurrentTpp().getResultsMessage();

        // A non-empty results message from the TPP takes precedence; a null or empty one falls
        // back to the generic text naming the TPP.
        qNoEventsTextView.setText(TextUtils.isEmpty(resultsMessage) ? getString(R.string.tpp_empty_events_list, getCurrentTpp().getName()) : resultsMessage);

        int visibility = visible ? View.VISIBLE : View.GONE;
        if (qNoEventsTextView.getVisibility() != visibility) {
            qNoEventsTextView.setVisibility(visibility);
        }
    }

    public void toggleLoadingUI(boolean visible) {
        if (qLoadingLayout == null) {
            return;
        }

        int visibility = visible ? View.VISIBLE : View.GONE;
        if (qLoadingLayout.getVisibility() != visibility) {
            qLoadingLayout.setVisibility(visibility);
        }
    }

    public void updateGridAdapter(@NonNull TPP tpp) {
        // The TPP is stored first so that the calls below, such as toggleEmptyEventsUI, read the
        // new one.
        updateTpp(tpp);

        toggleLoadingUI(false);

        // With no events the grid is made INVISIBLE behind the empty message instead of getting an
        // empty adapter, so the adapter bound before stays in place.
        if (!tpp.getHasEvents()) {
            Log.d(TAG, "updateGridAdapter() Not updating...called with empty TPP: tpp = [" + tpp + "]");
            toggleEmptyEventsUI(true);

            if (qBrowseFrameLayout.getVisibility() != View.INVISIBLE) {
                qBrowseFrameLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            toggleEmptyEventsUI(false);

            //Create a row adapter with the loaded events
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new TPPEventCardPresenter());
            // The map holds exactly one entry, so the loop copies the events into one adapter in
            // list order; for example, three events give three cards in the order getEventsList
            // returns.
            Map<String, List<TPPEvent>> tppEvents = new LinkedHashMap<>();

            tppEvents.put("foo", tpp.getEventsList());

            for (Map.Entry<String, List<TPPEvent>> entry : tppEvents.entrySet()) {
                // Handle single row adapter
                List<TPPEvent> tppList = entry.getValue();

                for (int k = 0; k < tppList.size(); k++) {
                    adapter.add(tppList.get(k));
                }
            }

            // setAdapter binds to the grid only once its view holder exists.
            setAdapter(adapter);
            if (qBrowseFrameLayout.getVisibility() != View.VISIBLE) {
                qBrowseFrameLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateTpp(TPP tpp) {
        qTpp = tpp;

        setTppTextViewNames(getCurrentTpp());
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Items that are not events are ignored.
            if (item instanceof TPPEvent) {
                TPPEvent event = (TPPEvent) item;

                // See if we can play it
                if (event.checkAllowPlayback(false)) {
                    playTPPEvent(event);
                } else {
                    String message = getString(R.string.General_SorryCantPlayVideo);
                    // Failing the rights check replaces the generic message with the not-owned
                    // one, which uses the provider for both placeholders.
                    if (!event.checkRights()) {
                        message = getString(R.string.tpp_no_access_not_owned, event.getProvider(), event.getProvider());
                    }

                    // The alert's button only dismisses it; nothing else changes.
                    new AlertFactory().alert(getActivity(), getString(R.string.General_Sorry), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives each selection after the base fragment has recorded the position, and does nothing
     * further.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Nothing to do on selection
        }
    }
}
