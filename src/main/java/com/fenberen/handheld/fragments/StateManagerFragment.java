package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;

import com.syrelia.json.UserProfile;
import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

/** This Fragment can save and restore it's minimum state to allow for the OS to kill any Activity it chooses */
public abstract class StateManagerFragment extends FenberenFragmentConverter {

	public static final String TAG = "StateManagerFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("initArgUserProfile")) {

                // The profile is restored only when FenberenApplication.amIDead() reports the process
                // state was lost; a live process keeps its current profile and the saved copy is
                // ignored.
                if (FenberenApplication.amIDead()) {

                    // Load saved info into Fenberen singleton
                    UserProfile savedProfile = (UserProfile) savedInstanceState.get("initArgUserProfile");
                    FenberenApplication.Fenberen.setProfile(savedProfile);
                }
            }

            // The "hidden" key is written only when the fragment was hidden at save time, so a
            // missing key reads as false and the fragment stays visible.
            if (savedInstanceState.getBoolean("hidden", false)) {

                // Fragment is currently hidden, so set the state by hiding it again
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }

        // The saved state is applied before chaining to super, so the singleton profile is already
        // in place during the rest of creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Update the login state if this Fragment is not hidden and is not a SubFragment
        if (!isHidden() && !qIsSubFragment) {

            updateFragmentUIProfile(false);
        }
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance of its process is restarted.
     * If a new instance of the fragment later needs to be created, the data you place here should be incorporated into the Bundle supplied to onCreate(Bundle) and onCreateView().
     *
     * The default implementation takes care of most of the UI per-instance state for you by calling onSaveInstanceState(Bundle) on each view in the hierarchy that has an id,
     * and by saving the id of the currently focused view (all of which is restored by the default implementation of onViewStateRestored(Bundle.)
     * If you override this to save additional information, be sure to call through to the implementation in the superclass so that the default save state can still be gathered.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Logging.logInfoIfEnabled(TAG, "onSaveInstanceState :: Invoked...saving hidden state as " + Boolean.toString(isHidden()), 3);

        // Only save the profile while the application state is still alive
        if ((!FenberenApplication.amIDead())) {

            // Save the login state into a Bundle...Not the best practice anymore, to use Bundles
            // Use only when nothing else will work, else you run the risk of a TransactionTooLarge exception
            outState.putParcelable("initArgUserProfile", FenberenApplication.Fenberen.getProfile());
        }

        if (isHidden()) {

            // Fragment is currently hidden, so save that state in a Bundle
            outState.putBoolean("hidden", true);
        }
    }
}
