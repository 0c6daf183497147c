/*
 * Related-concerts tab that shows a grid of concerts or a message, with a spinner while neither is
 * available. The host fills the public adapter, message text, padding and click-listener fields
 * and then calls refresh. refresh applies these to the views and sets the column count from the
 * orientation. onActivityCreated calls refresh once with the current configuration, so values set
 * before the view existed take effect.
 */
package com.fenberen.handheld.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenberen.core.ConcertsAdapter;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

@Deprecated
public class ConcertViewFragmentRelated extends Fragment {
    public ConcertsAdapter concertsAdapter;
    public String recommendationMessageText;
    public boolean qRecommendationMsgPaddingSet = false;
    public int recommendationMsgPaddingLeft, recommendationMsgPaddingTop;
    public View spinner;
    public GridView gridView;
    public TextView recommendationMessage;
    public AdapterView.OnItemClickListener onGridClickListener;
    private int qGridViewColumnsCount = 0;

    /**
     * The spinner is wanted only while there is no adapter and the message is null or empty; for
     * example, no adapter with message "" gives VISIBLE.
     */
    private int isSpinnerVisible() {
        if (concertsAdapter == null && (recommendationMessageText == null || recommendationMessageText.equals("")))
            return View.VISIBLE;
        return View.INVISIBLE;
    }

    private void setSpinnerVisibility() {
        spinner.setVisibility(isSpinnerVisible());
        switch (isSpinnerVisible()) {
            // While loading, the grid is hidden; once an adapter or a message exists, the grid
            // fades in over 500 ms. The host must be a NavDrawerActivity for this cast.
            case View.VISIBLE:
                spinner.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                break;
            case View.INVISIBLE:
                spinner.setVisibility(View.INVISIBLE);
                ((NavDrawerActivity) getActivity()).runAnimationOnView(gridView, R.anim.frag_fade_in, 500, View.VISIBLE, null);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.concertview_tabrelated, container, false);
        spinner = view.findViewById(R.id.spinningProgressRecommendations);

        gridView = (GridView) view.findViewById(R.id.recommendationGrid);

        recommendationMessage = (TextView) view.findViewById(R.id.recommendationMessage);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh(getResources().getConfiguration());
    }

    public void refresh(Configuration configuration) {
        // Host-set fields are applied only once the fragment's view exists; earlier calls are
        // dropped and onActivityCreated applies them.
        if (!isAdded() || getView() == null) return;
        if (spinner != null) setSpinnerVisibility();
        if (gridView != null) {
            if (concertsAdapter != null) gridView.setAdapter(concertsAdapter);
            if (onGridClickListener != null) gridView.setOnItemClickListener(onGridClickListener);
            // Columns are recomputed on every refresh from the orientation passed in.
            setNumberOfGridViewColumns(configuration.orientation);
        }
        if (recommendationMessageText != null) recommendationMessage.setText(recommendationMessageText);
        // Padding is applied only after the host sets the flag; the right and bottom padding are
        // always 0.
        if (qRecommendationMsgPaddingSet)
            recommendationMessage.setPadding(recommendationMsgPaddingLeft, recommendationMsgPaddingTop, 0, 0);
    }

    /**
     * This function sets the number of columns in the GridView based on the
     * orientation of the device.
     */
    public void setNumberOfGridViewColumns(int requestedorientation) {
        // The tablet check needs the activity, so nothing changes while the fragment is detached.
        if (getActivity() == null) return;
        // If this is a tablet...
        if (FenberenApplication.isTablet(getActivity())) {
            switch (requestedorientation) {
                // We are holding it in portrait (or any other non-landscape orientation)...
                default:
                    // On a tablet in portrait, or any non-landscape value, 4 columns; in
                    // landscape, 2 on a 4:3 tablet and 3 otherwise; on a phone, always 3.
                    qGridViewColumnsCount = 4;
                    break;
                // And if we are holding the tablet on it's side, this should handle the view
                case Configuration.ORIENTATION_LANDSCAPE:
                    // The host must be a FenberenActivity for this cast.
                    if (FenberenActivity.checkIs4x3Tablet(((FenberenActivity) this.getActivity())))
                        qGridViewColumnsCount = 2;
                    else
                        qGridViewColumnsCount = 3;
                    break;
            }
        } else {
            // Handles: Any phone configuration.
            qGridViewColumnsCount = 3;
        }
        // setNumColumns is called only when the count differs from the grid's current one.
        if (gridView != null && gridView.getNumColumns() != qGridViewColumnsCount)
            gridView.setNumColumns(qGridViewColumnsCount);
    }
}
