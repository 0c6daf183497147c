/*
 * Shows a credential form for one third-party provider and drives its sign-in state on screen. A
 * submit, by tapping the sign-in row or pressing Done in the password field, builds a user profile
 * from the two fields; onTPPLoginRequested checks the user name against a pattern and either
 * alerts or switches to the loading view, locks the fragment to its provider and forwards the
 * request to the host activity. The success, error and end callbacks each clear that lock; while
 * locked, updateTPP ignores new providers and reshowing does not reset the form.
 */
package com.fenberen.auth.tppauth.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.UserProfile;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.auth.AuthUtils;
import com.fenberen.auth.tppauth.TPPUserProfile;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.interfaces.TPPSignInFragmentInteractionListener;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.R;

public class TPPSignInFragment extends Fragment implements TPPSignInFragmentInteractionListener {

    public static final String TAG = TPPSignInFragment.class.getSimpleName();

    public static final String ARG_PROVIDER = "provider";
    /**
     * Saved-state key for whether the fragment was visible, read back in onViewCreated to hide it
     * again.
     */
    public static final String ARG_IS_VISIBLE = "visibility";
    protected LinearLayout qTppSignInButtonLayout;
    protected RelativeLayout qLoadingLayout;
    protected LinearLayout qLoadingProgressBarHolder;
    protected TextView qLoadingTextView;
    protected SimpleDraweeView qProviderBrandImage;
    protected EditText qProviderEmailEditText;
    protected EditText qProviderPasswordEditText;
    protected TextView qProviderHeaderTextView;
    private TPPSignInFragmentInteractionListener mListener;
    private TPP qTpp;
    private TextView qTppSignInFooterTextView;
    /**
     * True from a submitted login until a success, error or end callback; blocks provider swaps in
     * updateTPP and form resets in onHiddenChanged so the screen in progress isn't replaced.
     */
    private boolean qLockOnTPP = false;

    public TPPSignInFragment() {
    }

    public static TPPSignInFragment newInstance(TPP aTppProvider) {
        TPPSignInFragment fragment = new TPPSignInFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROVIDER, aTppProvider);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupFooterUI() {
        // The footer appears only for guests, naming the provider and the app; setVisibility is
        // called only when the state actually changes.
        final boolean isGuest = UserProfile.isGuest();
        final int visibility = isGuest ? View.VISIBLE : View.GONE;
        if (isGuest) {
            qTppSignInFooterTextView.setText(getString(R.string.tpp_sign_in_fenberen_account_message, qTpp.getName(),
                    getString(R.string.app_name)));
        }
        if (qTppSignInFooterTextView.getVisibility() != visibility) {
            qTppSignInFooterTextView.setVisibility(visibility);
        }
    }

    private void setupTPPUI(TPP qTpp) {
        if (qTpp != null) {
            // Brand image, header and email hint all come from the provider; a null provider
            // leaves the views as they are.
            qProviderBrandImage.setImageURI(Uri.parse(qTpp.getImageURL()));
            qProviderHeaderTextView.setText(getString(R.string.tpp_sign_in_desc, qTpp.getName()));
            qProviderEmailEditText.setHint(qTpp.getName() + " " + getString(R.string.Login_EmailAddress));
            setupFooterUI();
        }
    }

    public void focusFirstEmptyActionableItem() {
        View viewToFocus;
        // Focus goes to the first empty field, email before password, otherwise to the sign-in
        // row; e.g. email filled and password empty focuses the password.
        if (TextUtils.isEmpty(qProviderEmailEditText.getText())) {
            viewToFocus = qProviderEmailEditText;
        } else if (TextUtils.isEmpty(qProviderPasswordEditText.getText())) {
            viewToFocus = qProviderPasswordEditText;
        } else {
            viewToFocus = qTppSignInButtonLayout;
        }
        viewToFocus.requestFocus();

        // The keyboard is requested only for a text field, never for the sign-in row.
        if (viewToFocus instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the sign-in callbacks, because a validated login request is
        // forwarded to it.
        if (activity instanceof TPPSignInFragmentInteractionListener) {
            mListener = (TPPSignInFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle theBundle;
        // Saved state takes precedence so a provider set later by updateTPP survives recreation;
        // with neither bundle qTpp stays null.
        if (savedInstanceState != null) {
            theBundle = savedInstanceState;
        } else if (getArguments() != null) {
            theBundle = getArguments();
        } else {
            return;
        }
        qTpp = theBundle.getParcelable(ARG_PROVIDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_tppsign_in, container, false);
        qProviderHeaderTextView = fragmentView.findViewById(R.id.login_tpp_header_text_view);
        qProviderBrandImage = fragmentView.findViewById(R.id.login_tpp_brand_image);
        qProviderEmailEditText = fragmentView.findViewById(R.id.login_tpp_user_email_edittext);
        qProviderPasswordEditText = fragmentView.findViewById(R.id.login_tpp_user_pw_edittext);
        qTppSignInButtonLayout = fragmentView.findViewById(R.id.login_tpp_sign_in_layout);
        qTppSignInFooterTextView = fragmentView.findViewById(R.id.login_tpp_footer_text_view);
        qLoadingLayout = fragmentView.findViewById(R.id.loadingLayout);
        qLoadingTextView = fragmentView.findViewById(R.id.loadingTextView);
        // getTextSize returns pixels, so the loading text is set in pixel units to match the
        // header exactly.
        qLoadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, qProviderHeaderTextView.getTextSize());
        qLoadingProgressBarHolder = fragmentView.findViewById(R.id.loadingProgressBarHolder);

        // Set the OnClickListener for the sign in button
        qTppSignInButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is built from the current email and password text on every click.
                onTPPLoginRequested(qTpp, new TPPUserProfile(qProviderEmailEditText.getText().toString(),
                        qProviderPasswordEditText.getText().toString()));
            }
        });

        qProviderPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the password field submits exactly like a click; other actions return
                // false and fall to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    qTppSignInButtonLayout.requestFocus();
                    qTppSignInButtonLayout.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reshowing the fragment clears the form and returns to the sign-in view, unless a login
        // is in progress.
        if (!hidden && !qLockOnTPP) {
            setDefaultUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds provider views on each resume so the guest footer follows the current profile
        // state.
        setupTPPUI(qTpp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_PROVIDER, qTpp);
        // Stored so onViewCreated can re-hide a fragment that was hidden when its state was saved.
        outState.putBoolean(ARG_IS_VISIBLE, isVisible());
    }

    @Override
    public void onTPPLoginEnd(TPP tpp) {
        // Only clears the lock; the views stay as the success or error callback left them.
        qLockOnTPP = false;
    }

    @Override
    public void onTPPLoginError(TPP tpp) {
        // Restores the sign-in row and footer for a retry; the loading layout stays visible to
        // show the error text, with only its progress bar hidden.
        qLockOnTPP = false;
        qLoadingProgressBarHolder.setVisibility(View.GONE);
        qTppSignInButtonLayout.setVisibility(View.VISIBLE);
        setupFooterUI();
        qProviderEmailEditText.requestFocus();
        // The error code is read from the provider passed in, so that provider must carry an auth
        // response.
        String qError = tpp.getTppAuthResponse().getAuthResponseErrorCode();
        qLoadingTextView.setText(getString(R.string.Login_ErrorLoggingInRetry)
                + "\n\n" + getString(R.string.General_Error) + " " + qError);
    }

    @Override
    public void onTPPLoginRequested(TPP aTppProvider, TPPUserProfile tppUserProfile) {
        // The profile is attached to the provider before validation, so it stays attached even
        // when the name is rejected.
        aTppProvider.setTppUserProfile(tppUserProfile);
        String userName = tppUserProfile.getUserName();
        // Allows letters, digits, dot, underscore and @, with no leading or trailing dot or
        // underscore and no two of them in a row; e.g. a.b@c passes, while a..b and _ab fail.
        String qAuthRegEx = "^(?![_.])(?!.*[_.]{2})[a-zA-Z0-9._@]+(?<![_.])$";
        String[] isAuthUtilsReportValid = new AuthUtils(getActivity().getApplicationContext()).validateUserName(
                userName, qAuthRegEx);
        // On failure the report's second entry is the alert message and the form stays as entered.
        if (!AuthUtils.checkAuthUtilsReportValid(isAuthUtilsReportValid)) {
            new AlertFactory().alert(getActivity(), getString(R.string.General_Sorry), isAuthUtilsReportValid[1]);
            qProviderEmailEditText.requestFocus();
        } else {
            // The form is swapped for the loading view and the lock is set before the host is
            // told, so an updateTPP during the request is ignored.
            qTppSignInButtonLayout.setVisibility(View.GONE);
            qTppSignInFooterTextView.setVisibility(View.GONE);
            qLoadingLayout.setVisibility(View.VISIBLE);
            qLoadingProgressBarHolder.setVisibility(View.VISIBLE);
            String authenticating = getString(R.string.General_Authenticating) + getString(R.string.General_Ellipsis);
            qLoadingTextView.setText(authenticating);
            qLockOnTPP = true;
            mListener.onTPPLoginRequested(aTppProvider, tppUserProfile);
        }
    }

    @Override
    public void onTPPLoginSuccess(TPP tpp) {
        qLockOnTPP = false;
        // Shows success while content loads; the loading view stays up and only the lock is
        // cleared.
        String qMessage = getString(R.string.General_Success) + "!\n"
                + getString(R.string.ConcertBrowse_LoadingContent);
        qLoadingTextView.setText(qMessage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved visibility of false means the fragment was hidden before recreation, so it is
        // hidden again; a missing key also reads as false.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(ARG_IS_VISIBLE)) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    public void setDefaultUI() {
        // Does nothing before the view exists, since the fields are assigned in onCreateView.
        if (getView() != null) {
            qTppSignInButtonLayout.setVisibility(View.VISIBLE);
            qLoadingLayout.setVisibility(View.GONE);
            qProviderEmailEditText.setText("");
            qProviderPasswordEditText.setText("");
            setupFooterUI();
        }
    }

    public void setNextFocusLeft(int anID) {
        // Moving left from any of the three controls goes to the view with this id.
        qProviderEmailEditText.setNextFocusLeftId(anID);
        qProviderPasswordEditText.setNextFocusLeftId(anID);
        qTppSignInButtonLayout.setNextFocusLeftId(anID);
    }

    public void updateTPP(TPP tppUpdate) {
        // While a login is in progress the new provider is dropped with a warning, so the request
        // and the screen keep referring to the same provider.
        if (!qLockOnTPP) {
            qTpp = tppUpdate;
            setupTPPUI(qTpp);
        } else {
            Log.w(TAG, "updateTPP()NOT UPDATING...CURRENTLY LOCKED TO UPDATES!!!");
        }
    }
}
