/*
 * Info tab of a concert view that shows details pushed in by its host through public fields. The
 * host sets the texts, image URL, subscribe-button fields and currentConcertHash, then calls
 * refresh, which copies each non-null value onto the views found in onCreateView.
 * onActivityCreated calls refresh once, so fields set before the view existed still appear. Only
 * currentConcertHash is kept across recreation, and its being null or not decides whether the
 * content or the logo is shown.
 */
package com.fenberen.handheld.fragments;

import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.HashMap;

public class ConcertViewFragmentInfo extends Fragment {
    public static final String TAG = ConcertViewFragmentInfo.class.getSimpleName();
    private final String INIT_ARG_CONCERT_HASH = "initArgConcertHash";
    public boolean isLayoutParamsSet, isScaleTypeSet;
    public String concertTitleText, concertArtistText;
    /**
     * Only whether this map is null is read here; it is saved and restored through instance state.
     */
    public HashMap currentConcertHash;
    public TextView concertdetail, concertdesc, concertTitle, concertArtist;
    public ImageView detailimage = null;
    public int detailwidth;
    public float image3x4aspectratio;
    public LinearLayout horzFenberenConcertsLogoLinearLayout;
    /**
     * A null text field leaves the text currently on its view untouched in refresh.
     */
    public String concertdetailText = null, concertdescText = null, concertImageUrl = null, infoSubBtnText = null;
    public View.OnClickListener infoSubBtnClickListener;
    public boolean isInfoSubBtnVisible = false;
    public Button infoSubscribeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a new one keeps whatever hash the host
        // assigned.
        if (savedInstanceState != null)
            currentConcertHash = (HashMap) savedInstanceState.getSerializable(INIT_ARG_CONCERT_HASH);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(INIT_ARG_CONCERT_HASH, currentConcertHash);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup Rt = (ViewGroup) inflater.inflate(R.layout.concertview_tabinfo, container, false);
        detailimage = (ImageView) Rt.findViewById(R.id.ConcertDetailImage);
        concertdetail = (TextView) Rt.findViewById(R.id.ConcertDetailText);
        concertdesc = (TextView) Rt.findViewById(R.id.ConcertDetailDescription);
        infoSubscribeButton = (Button) Rt.findViewById(R.id.infoSubscribeButton);
        concertTitle = (TextView) Rt.findViewById(R.id.ConcertDetailConcertName);
        concertArtist = (TextView) Rt.findViewById(R.id.ConcertDetailConcertArtist);
        horzFenberenConcertsLogoLinearLayout = (LinearLayout) Rt.findViewById(R.id.horzFenberenConcertsLogoLinearLayout);

        detailimage.setVisibility(View.VISIBLE);
        return Rt;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    public void refresh() {
        try {
            // A non-null hash shows the detail views and hides the logo; a null hash does the
            // reverse.
            if (currentConcertHash != null)
                toggleUiViewsVisibility(View.VISIBLE);
            else
                toggleUiViewsVisibility(View.INVISIBLE);

            if (concertdetailText != null) concertdetail.setText(concertdetailText);
            if (concertdescText != null) concertdesc.setText(concertdescText);
            // The button's visibility is always applied; the default false hides it.
            if (isInfoSubBtnVisible) infoSubscribeButton.setVisibility(View.VISIBLE);
            else infoSubscribeButton.setVisibility(View.GONE);
            if (infoSubBtnText != null) infoSubscribeButton.setText(infoSubBtnText.toUpperCase());
            if (infoSubBtnClickListener != null)
                infoSubscribeButton.setOnClickListener(infoSubBtnClickListener);
            if (concertTitleText != null) concertTitle.setText(concertTitleText);
            if (concertArtistText != null) concertArtist.setText(concertArtistText);

            // A null URL is ignored there, so the current image stays.
            downloadDetailImage(concertImageUrl);

        } catch (NullPointerException npe) {
            // If refresh runs before the views exist, the first access to a view throws; steps
            // before it have already run, and the rest wait for the next refresh.
            Logging.logInfoIfEnabled(TAG, npe.toString(), Log.ERROR);
        }
    }

    public void downloadDetailImage(String concertImageUrl) {
        if (concertImageUrl != null) {
            // Width and quality are appended as path segments; for example, a base ".../img" with
            // a 300 px dimension becomes ".../img/width/300/quality/80".
            String concertImageUrlToDownload = concertImageUrl + "/width/" + getResources().getDimensionPixelSize(R.dimen.concertView_InfoImageWidth) + "/quality/80";
            Logging.logInfoIfEnabled(TAG, "downloadDetailImage :: Requesting image at url :: " + concertImageUrlToDownload, Log.DEBUG);
            detailimage.setImageURI(Uri.parse(concertImageUrlToDownload));
        }
    }

    public void toggleUiViewsVisibility(int visibility) {
        // Only the direct children of the root view are changed.
        for (int i = 0; i < ((ViewGroup) getView()).getChildCount(); i++) {
            View v = ((ViewGroup) getView()).getChildAt(i);

            //Handle the fenberen logo
            if (v.getId() == R.id.horzFenberenConcertsLogoLinearLayout) {
                int logoViewVisibility;
                // The logo takes the opposite visibility: it shows when the content is hidden.
                if (visibility == View.VISIBLE) logoViewVisibility = View.GONE;
                else logoViewVisibility = View.VISIBLE;
                if (v.getVisibility() != logoViewVisibility) v.setVisibility(logoViewVisibility);
            } else {
                if (v.getVisibility() != visibility)
                    v.setVisibility(visibility);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Releases the image drawables when the view is destroyed, while the fragment itself
            // stays.
            detailimage.setImageDrawable(null);
            detailimage.setBackgroundDrawable(null);
            Logging.logInfoIfEnabled(TAG, "Detail ImageView Destroyed", Log.DEBUG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
