/*
 * Shows either the terms and privacy HTML or the About text, based on the "info" string inside the
 * "fenberenDataBundle" argument. onCreateView reads that value and finds the views, and
 * onActivityCreated, which runs after it, fills the text and sets up a tap counter. Tapping the
 * text 20 times shows the device ID. When used as a sub-fragment, the action bar and UI profile
 * changes are skipped. An analytics session runs from onStart to onStop.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.GeneralUtils;

public class InfoFragment extends StateManagerFragment {

    public static final String TAG = InfoFragment.class.getSimpleName();

    /**
     * Not reset when the view is recreated, so taps add up over this fragment instance's lifetime.
     */
    int qShowDeviceIdCount;
    TextView qInfoText;
    TextView qDeviceIdentifier;
    String infoType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((FenberenActivity) getActivity()).checkLogin = false;
        super.onActivityCreated(savedInstanceState);

        // What are we displaying?
        if (infoType.equals("terms")) {
            // We are displaying the terms and privacy, load from raw txt file that has HTML
            qInfoText.setText(Html.fromHtml(GeneralUtils.loadTemsAndPrivacyRawFile(getResources())));
        }
        else {
            // Show About Text
            qInfoText.setText(R.string.About);
        }
        qInfoText.setSoundEffectsEnabled(false);
        // Tapping the text 20 times reveals the device identifier
        qInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pre-increment: the tap that raises the count from 19 to 20 is the first to show
                // the ID.
                if (++qShowDeviceIdCount >= 20) {
                    // The ID is filled in only while the view is empty, so taps after that do
                    // nothing.
                    if (qDeviceIdentifier.getText() == null || qDeviceIdentifier.getText().length() == 0) {
                        qDeviceIdentifier.setText(FenberenApplication.Fenberen.getDevice().getDeviceID());
                        qDeviceIdentifier.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_info, container, false);
        // Is this terms and privacy or about?
        infoType = (String) getArguments().getBundle("fenberenDataBundle").get("info");
        qInfoText = (TextView) rootView.findViewById(R.id.infoTextView);
        qDeviceIdentifier = (TextView) rootView.findViewById(R.id.infoDeviceIdentifierTextView);
        // The inflated view is passed as the container, and whatever the superclass returns
        // becomes this fragment's view.
        return super.onCreateView(inflater, rootView, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        qInfoText.setOnClickListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    protected void updateFragmentUIProfile(boolean isFullScreenToggle) {

        // When shown as a sub-fragment, the host screen keeps its own UI profile.
        if (qIsSubFragment)
            return;
        else
            super.updateFragmentUIProfile(isFullScreenToggle);

    }

    @Override
    public void setActionBarLayout() {
        if (qIsSubFragment)
            return;

        // Sets the same text as onActivityCreated, with a title that matches the info type.
        if (infoType.equals("terms")) {
            // Use terms and privacy
            setCustomActionBarTextView("<font color='" + this.getResources().getColor(R.color.white) + "'>" + this.getResources().getString(R.string.Settings_TermsAndPrivacy) + "</font>");
            qInfoText.setText(Html.fromHtml(GeneralUtils.loadTemsAndPrivacyRawFile(getResources())));
        }
        else {
            setCustomActionBarTextView("<font color='" + this.getResources().getColor(R.color.white) + "'>" + this.getString(mCurrentFenberenFragmentEnum.getCurrentFragmentMenuTitleResource()) + "</font>");
            qInfoText.setText(R.string.About);
        }
        super.setActionBarLayout();
    }

    @Override
    public void setCustomActionBarTextView(String txt) {
        if (qIsSubFragment)
            return;

        super.setCustomActionBarTextView(txt);
    }


    /**
     * Event and view tracking are left empty, so calls from the base class record nothing here.
     */
    @Override
    public void trackActivityEvent(String category, String eventName,
                                   String eventParamName, int eventValueNumeric) {

    }

    @Override
    public void trackActivityView(String arg0) {

    }

}
