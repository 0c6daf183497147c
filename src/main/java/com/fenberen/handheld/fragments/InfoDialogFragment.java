package com.fenberen.handheld.fragments;

import android.os.Bundle;
import android.view.View;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

public class InfoDialogFragment extends FenberenDialogFragment {

    public static final String TAG = InfoDialogFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logging.logInfoIfEnabled(TAG, "onViewCreated :: Showing InfoFragment in a Dialog", 4);

        InfoFragment infoFragment = new InfoFragment();
        // Marked as a sub fragment so that InfoFragment skips the action bar and UI profile
        // changes, which belong to the dialog's host.
        infoFragment.setIsSubFragment(true);

        Bundle fenberenDataBundle = new Bundle();
        // InfoFragment reads "info" from the nested "fenberenDataBundle" in onCreateView; any value
        // other than "terms" shows the About text instead.
        fenberenDataBundle.putString("info", "terms"); // We are using Terms and Privacy here
        fenberenDataBundle.putInt("type", 3);
        fenberenDataBundle.putInt("theme", FenberenApplication.getDynamicSDKDialogTheme());

        Bundle args = new Bundle();
        args.putBundle("fenberenDataBundle", fenberenDataBundle);

        // set the new arguments
        infoFragment.setArguments(args);

        runFragmentTransaction(infoFragment, InfoFragment.TAG);
    }
}
