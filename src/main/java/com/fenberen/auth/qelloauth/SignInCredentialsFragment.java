/*
 * Shows an email/password form that works either as a sign-in form for an existing user or as a
 * registration form with a promo code, chosen by the int stored under the TYPE argument. Input is
 * passed to the host activity as a LoginDelegate, which runs the email, Facebook, Google or Amazon
 * login. Progress, errors and completion come back through a LoginMessageDelegate that the
 * fragment registers with AuthActivity. The lifecycle order matters: onAttach captures the
 * delegate, onCreateView binds the views, onViewCreated configures the mode and hides the
 * providers that don't apply, and onActivityCreated then adds TV focus styling to the rows that
 * are still visible. onDetach unregisters the message delegate.
 */
package com.fenberen.auth.qelloauth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.auth.qelloauth.interfaces.LoginDelegate;
import com.fenberen.auth.qelloauth.interfaces.LoginMessageDelegate;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.handheld.fragments.InfoFragment;
import com.fenberen.handheld.fragments.FenberenAlertDialogFragment;
import com.fenberen.handheld.fragments.FenberenDialogFragmentTransactionInterface;
import com.fenberen.utils.GooglePlusHelper;
import com.fenberen.utils.Logging;

/**
 * The host activity is cast to LoginDelegate, FenberenActivity and AuthActivity in different
 * places, so it must be all three or a ClassCastException is thrown. The parent fragment is cast
 * to DialogFragment when login finishes.
 */
public class SignInCredentialsFragment extends Fragment {

    /*****************
     Constants
     */

    public static final String TAG = "SignInCredentialsFragment";
    /**
     * Mode values read from the arguments under SIGN_IN_FRAGMENT_TYPE. Bundle.getInt returns 0 for
     * a missing key, so a fragment created without that key runs in this existing-user mode.
     */
    public static final int SIGN_IN_FRAGMENT_TYPE_EXISTING_USER = 0;
    /**
     * Registration mode: the promo code field stays visible, and the secondary link opens the
     * terms instead of resetting the password.
     */
    public static final int SIGN_IN_FRAGMENT_TYPE_NEW_USER = 1;
    public static final String SIGN_IN_FRAGMENT_TYPE = "TYPE";

    /*******************
     Private Fields
     */

    private LinearLayout mFbLoginButtonLayout;
    private LinearLayout mGPlusLoginButtonLayout;
    private LinearLayout mAmazonLoginButtonLayout;
    private LinearLayout mSignInOrRegisterButtonLayout;
    private LinearLayout mTermsOrForgotPwButtonLayout;
    private LinearLayout mPromoCodeLayout;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mPromoCodeEditText;
    private View.OnClickListener mSignInOrRegOnClickListener;
    private View.OnClickListener mSeeTermsOrResetPasswordOnClickListener;
    private FenberenDialogFragmentTransactionInterface qFenberenDialogFragmentTransactionInterface;
    private RelativeLayout loadingLayout;
    private TextView loadingTextView;
    private LoginDelegate qLoginDelegate;
    /**
     * Registered with AuthActivity in initializeSignInFragmentType. It is removed in onDetach, and
     * also in onFinishLoginReg once login completes.
     */
    private LoginMessageDelegate qSubLoginMessageDelegate = new LoginMessageDelegate() {
        // This shadows the outer TAG. Calls that pass SignInCredentialsFragment.TAG use this value
        // as a message prefix, while calls that pass plain TAG use it as the log tag.
        private final String TAG = SignInCredentialsFragment.TAG + "LoginMessageDelegate :: ";

        @Override
        public void onFinishLoginReg(int loginRegType) {
            Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, TAG + "onFinishLoginReg :: Login has finished....performing post-login operations!", Log.INFO);
            // The callback can arrive after the fragment has left its activity. The guard keeps
            // getActivity and getParentFragment from being used when the fragment is not alive.
            if (FenberenActivity.isFragmentAlive(SignInCredentialsFragment.this)) {
                FenberenActivity fenberenActivity = (FenberenActivity) getActivity();

                // The parent fragment's arguments decide what follows login, so the parent is
                // assumed to be non-null.
                Bundle parentFragmentArguments = getParentFragment().getArguments();
                Logging.logInfoIfEnabled(TAG, "onFinishLoginReg :: Checking whether or not to call open the subscription dialog after login/registration....", Log.INFO);
                // If the parent was opened with a redirect value of 31, that same value goes to
                // the activity's onActivityResult as the request code, with RESULT_OK and no data.
                // Any other value, or missing arguments, starts billing instead.
                if (parentFragmentArguments != null && parentFragmentArguments.getInt("redirect") == 31) {
                    Logging.logInfoIfEnabled(TAG, "onFinishLoginReg :: parentFragment started with argument redirect", Log.INFO);
                    Logging.logInfoIfEnabled(TAG, "onFinishLoginReg :: ...calling FenberenActivity.onActivityResult", Log.INFO);
                    fenberenActivity.onActivityResult(parentFragmentArguments.getInt("redirect"), Activity.RESULT_OK, null);
                } else {
                    fenberenActivity.initializeBilling();
                }
                ((AuthActivity)getActivity()).removeLoginMessageDelegate(this);
                qLoginDelegate.processPostLogin();
                ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
            } else {
                Logging.logInfoIfEnabled(TAG, "onFinishLoginReg :: Fragment is not alive.  Doing nothing.", Log.WARN);
            }
        }

        @Override
        public void onRegLoginStart(String message) {
            Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, TAG + "onShowLoggingInLayout :: Showing logging in layout...", Log.INFO);
            // Unlike the other callbacks, this one has no liveness check, so it relies on the view
            // fields still being bound.
            mSignInOrRegisterButtonLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingTextView.setText(message);
        }

        @Override
        public void onResetLayout() {
            Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, TAG + "onResetLayout :: Showing normal logging-in layout...", Log.INFO);
            if (FenberenActivity.isFragmentAlive(SignInCredentialsFragment.this)) {
                if (getView() != null ) {
                    // The loading layout is looked up through getView rather than the
                    // loadingLayout field, and only when a view exists. The button row is restored
                    // either way.
                    getView().findViewById(R.id.loadingLayout).setVisibility(View.GONE);
                }
                mSignInOrRegisterButtonLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void requestLoginUI(int requestCode, int resultCode) {  }

        @Override
        public void onTrackLoginEvent(String category, String action, String label, int value) {  }

        @Override
        public void onShowLoginError(int loginRegType, int loginProvider, String message, String buttonText, String secondaryButtonText, @Nullable DialogInterface.OnClickListener buttonOnClickListener) {
            // Errors always use the General_Sorry title. Focus then returns to the email field if
            // it is empty, otherwise to the password field, so the user lands on the field most
            // likely to need a fix.
            onShowLoginMessage(getString(R.string.General_Sorry), message, buttonText, secondaryButtonText, buttonOnClickListener);
           (TextUtils.isEmpty(mEmailEditText.getText()) ? mEmailEditText : mPasswordEditText).requestFocus();
        }

        @Override
        public void onShowLoginMessage(String title, String message, String buttonText, @Nullable String secondaryButtonText,
                                       @Nullable final DialogInterface.OnClickListener buttonOnClickListener) {

            // The caller's optional listener is wrapped in the dialog's own listener type. Because
            // that wrapper implements the Parcelable methods but writes nothing to the parcel, the
            // wrapped listener is not carried in any parcel.
            FenberenAlertDialogFragment fenberenAlertDialogFragment = FenberenAlertDialogFragment.newInstance(title,
                    message,
                    buttonText,
                    secondaryButtonText,
                    new FenberenAlertDialogFragment.AlertDialogFragmentClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The secondary button and the dismissal still reach this wrapper even
                            // when the caller passed no listener. The null check turns those
                            // clicks into no-ops.
                            if (buttonOnClickListener!=null) {
                                buttonOnClickListener.onClick(dialog, which);
                            }
                        }

                        @Override
                        public int describeContents() { return 0; }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {  }
                    });
            // The dialog is shown on the fragment manager that holds this fragment, under the
            // dialog class's TAG.
            fenberenAlertDialogFragment.show(getFragmentManager(), FenberenAlertDialogFragment.TAG);
        }

    };


    /************
     Constructor
     */

    public SignInCredentialsFragment() {  }


    /***************
     Life Cycle
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is the host activity, and it must implement LoginDelegate. All provider
        // logins and registration go through this reference.
        qLoginDelegate = (LoginDelegate) context;
    }

    @Override
    public void onDetach() {
        ((AuthActivity)getActivity()).removeLoginMessageDelegate(qSubLoginMessageDelegate);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are rebuilt in initializeSignInFragmentType each time a view is created,
        // so clearing them here only drops references held between views.
        mSignInOrRegOnClickListener = null;
        mSeeTermsOrResetPasswordOnClickListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated has hidden the providers that don't apply. setupSelectorsGTV
        // depends on that, because it styles only the rows whose parent is still visible.
        if (FenberenApplication.isTVBuild()) {
            setupSelectorsGTV();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sign_in_credentials, container, false);

        mFbLoginButtonLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_facebook_button_layout);
        mGPlusLoginButtonLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_google_plus_button_layout);
        mAmazonLoginButtonLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_amazon_button_layout);
        mSignInOrRegisterButtonLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_sign_in_or_register_layout);
        mTermsOrForgotPwButtonLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_terms_or_forgotpw_layout);
        mPromoCodeLayout = (LinearLayout) rootView.findViewById(R.id.login_dialog_promo_code_layout);
        mEmailEditText = (EditText) rootView.findViewById(R.id.login_dialog_user_email_edittext);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.login_dialog_user_pw_edittext);
        mPromoCodeEditText = (EditText) rootView.findViewById(R.id.login_dialog_promocode_edittext);
        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loadingLayout);
        loadingTextView = (TextView)rootView.findViewById(R.id.loadingTextView);

        // These layout params replace whatever the XML gave: the progress bar holder is centred in
        // the loading layout, and the text sits to its right, vertically centred.
        LinearLayout progressBarHolder = (LinearLayout)rootView.findViewById(R.id.loadingProgressBarHolder);
        RelativeLayout.LayoutParams progressBarHolderLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarHolderLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBarHolder.setLayoutParams(progressBarHolderLayout);
        RelativeLayout.LayoutParams loadingTextViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingTextViewLayout.addRule(RelativeLayout.RIGHT_OF,R.id.loadingProgressBarHolder);
        loadingTextViewLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingTextView.setLayoutParams(loadingTextViewLayout);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must not be null here, or this throws a NullPointerException.
        initializeSignInFragmentType(getArguments().getInt(SIGN_IN_FRAGMENT_TYPE));
    }


    /*******************
     Initialization
     */

    /**
     * Initialize the current fragment as a Sign-In or a New User fragment
     *
     * @param signInFragmentType SIGN_IN_FRAGMENT_TYPE_EXISTING_USER or SIGN_IN_FRAGMENT_TYPE_NEW_USER
     */
    private void initializeSignInFragmentType(final int signInFragmentType) {
        final AuthActivity authActivity = (AuthActivity) getActivity();
        // Registering here ties the message delegate to the view. It is added each time a view is
        // created.
        authActivity.addLoginMessageDelegate(qSubLoginMessageDelegate);

        // One listener serves both the password and the promo code fields. Only IME_ACTION_DONE
        // submits, and it returns true to consume the action. Any other action returns false, so
        // the default editor behaviour, such as moving to the next field, still applies.
        TextView.OnEditorActionListener editTextActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (signInFragmentType) {
                    case SIGN_IN_FRAGMENT_TYPE_EXISTING_USER:
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            qLoginDelegate.doFenberenLogin(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
                            return true;
                        }
                        break;
                    case SIGN_IN_FRAGMENT_TYPE_NEW_USER:
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            doRegister(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), mPromoCodeEditText.getText().toString());
                            return true;
                        }
                        break;
                }
                return false;
            }
        };

        // These placeholders are always overwritten, because each accepted mode assigns them and
        // any other mode throws before they are used.
        String buttonLabelText = "";
        String termsOrForgotPwLabelText = "";
        String statusMessage = "";

        // The email field gets no action listener, so only the password or promo field can submit
        // from the keyboard.
        mPasswordEditText.setOnEditorActionListener(editTextActionListener);
        mPromoCodeEditText.setOnEditorActionListener(editTextActionListener);

        switch (signInFragmentType) {
            case SIGN_IN_FRAGMENT_TYPE_EXISTING_USER:
                statusMessage = "initializeSignInFragmentType :: Initialized fragment as a Sign-In type.";
                buttonLabelText = getString(R.string.Login_SignInToFenberen);
                termsOrForgotPwLabelText = getString(R.string.Login_ForgotPassword);
                // In sign-in mode the promo field is hidden, unfocusable and disabled. The
                // password field's IME action is forced to DONE so that the keyboard submits the
                // login.
                mPromoCodeLayout.setVisibility(View.GONE);
                mPromoCodeEditText.setFocusable(false);
                mPromoCodeEditText.setEnabled(false);
                mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mSignInOrRegOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, "signInOrRegButtonClicked....performing SIGN-IN operations...", Log.INFO);
                        qLoginDelegate.doFenberenLogin(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
                    }
                };

                SharedPreferences sharedPreferences = FenberenApplication.Fenberen.getSharedPrefs();
                // Prefills the email from the shared preference "fenberen_login_email". If nothing
                // is stored, the field is left empty.
                mEmailEditText.setText(sharedPreferences.getString("fenberen_login_email", ""));

                //Sign-In Specific Button Clicks
                mSeeTermsOrResetPasswordOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, "Showing Reset Password dialog", Log.INFO);
                        // The reset request uses whatever is currently typed in the email field,
                        // even if it is empty.
                        authActivity.getFenberenLoginAndReg().doResetPassword(mEmailEditText.getText().toString());
                    }
                };
                break;

            case SIGN_IN_FRAGMENT_TYPE_NEW_USER:
                statusMessage = "initializeSignInFragmentType :: Initialized fragment as a New User type.";
                buttonLabelText = getString(R.string.Login_SignUpForFenberen);
                termsOrForgotPwLabelText = getString(R.string.Settings_TermsAndPrivacy);
                mSignInOrRegOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, "signInOrRegButtonClicked....performing REGISTRATION operations...", Log.INFO);
                        doRegister(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), mPromoCodeEditText.getText().toString());
                    }
                };
                mSeeTermsOrResetPasswordOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, "Showing InfoFragment to display the Terms of Use to the user", Log.INFO);

                        // The terms screen is requested by putting "info" = "terms" inside a
                        // nested bundle stored under "fenberenDataBundle" in the fragment's
                        // arguments.
                        InfoFragment infoFragment = new InfoFragment();
                        infoFragment.setIsSubFragment(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("info", "terms");

                        Bundle arguments = new Bundle();
                        arguments.putBundle("fenberenDataBundle", bundle);
                        infoFragment.setArguments(arguments);

                        // qFenberenDialogFragmentTransactionInterface must be set through
                        // setFragmentTransactionListener before this is clicked, or it throws
                        // NullPointerException.
                        qFenberenDialogFragmentTransactionInterface.runFragmentTransaction(infoFragment, InfoFragment.TAG);
                    }
                };
                break;
            default:
                // This is reached only for a stored type other than 0 or 1, because a missing key
                // reads as 0.
                throw new IllegalArgumentException("A sign-in type was not supplied or cannot be recognized");
        }
        Logging.logInfoIfEnabled(TAG, statusMessage, Log.INFO);

        //Views
        ((TextView) ((LinearLayout) mSignInOrRegisterButtonLayout).getChildAt(0)).setText(buttonLabelText);
        ((LinearLayout) mSignInOrRegisterButtonLayout).getChildAt(1).setVisibility(View.GONE);
        ((TextView) ((LinearLayout) mTermsOrForgotPwButtonLayout).getChildAt(0)).setText(termsOrForgotPwLabelText);
        mTermsOrForgotPwButtonLayout.setOnClickListener(mSeeTermsOrResetPasswordOnClickListener);

        //Set the button click actions for log-in/registration via the different supported providers
        if (!FenberenApplication.isTVBuild()) {
            mFbLoginButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logging.logInfoIfEnabled(SignInCredentialsFragment.TAG, "mFbLoginButtonLayout clicked....performing Facebook log-in operations :: TYPE = " + Integer.toString(signInFragmentType), Log.INFO);
                    qLoginDelegate.doFacebookLogin(FacebookHelper.FB_READ_PERMISSIONS);
                }
            });
        } else {
            ((LinearLayout) mFbLoginButtonLayout.getParent()).setVisibility(View.GONE);
        }

        // Google login is offered only on non-Amazon builds where Play services are available; in
        // every other case its row's parent is hidden.
        if (!FenberenApplication.isAmazonBuild() && GooglePlusHelper.checkGooglePlayServicesAvailable(getActivity())) {
            mGPlusLoginButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qLoginDelegate.doGoogleLogin(false);
                }
            });
        } else {
            ((View) mGPlusLoginButtonLayout.getParent()).setVisibility(View.GONE);
        }

        // Amazon login appears only on Amazon builds, so those builds never show it together with
        // Google.
        if (FenberenApplication.isAmazonBuild()) {
            mAmazonLoginButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qLoginDelegate.doAmazonLogin();
                }
            });
        } else {
            ((View) mAmazonLoginButtonLayout.getParent()).setVisibility(View.GONE);
        }

        // The primary button is wired last, with the listener chosen by the mode switch above.
        mSignInOrRegisterButtonLayout.setOnClickListener(mSignInOrRegOnClickListener);
    }

    /**
     * Set a focus change listener on a provider login button
     *
     * @param btn                    the provider login button
     * @param resIds                 names and types of the drawables and colors required to implement a selector on the button
     * @param isAmazonBtn            whether it is the Amazon button: this determines the focused color text
     * @param resIdBckgrColorFocused Android resource Id of the color spec for use when the button is not focused
     */
    private void setSocialBtnFocusChangeListenerGTV(final LinearLayout btn, final String[] resIds, final boolean isAmazonBtn, final int resIdBckgrColorFocused) {
        // The resIds array holds name/type pairs for getIdentifier: indices 0–1 give the label
        // background when focused, 2–3 the focused icon, 4–5 the icon background when focused, and
        // 6–7 the unfocused icon. Child 0 of the button must be an ImageView and child 2 a
        // TextView.
        final String AppPkName = getActivity().getPackageName();
        final Resources res = getActivity().getResources();

        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                int colorId;
                if (gainFocus) {
                    // Only the Amazon button switches its label to black on focus. Facebook and
                    // Google use white.
                    btn.getChildAt(2).setBackgroundResource(res.getIdentifier(resIds[0], resIds[1], AppPkName));
                    ((TextView) btn.getChildAt(2)).setTextColor(res.getColor(isAmazonBtn? R.color.black : R.color.white));
                    ((ImageView) btn.getChildAt(0)).setImageResource(res.getIdentifier(resIds[2], resIds[3], AppPkName));
                    // When the button is focused, colorId comes from entry pair 4–5 and is applied
                    // to the icon background below.
                    colorId = res.getIdentifier(resIds[4], resIds[5], AppPkName);
                } else {
                    colorId = resIdBckgrColorFocused; //if the unfocused background color was not given, it falls back on the res corresponding to "login_edittexttransparent"
                    // For example, the Facebook and Amazon buttons pass 0 here, so their unfocused
                    // backgrounds resolve to "login_edittexttransparent". Google passes
                    // brand_color_google_unselected.
                    if (colorId == 0)
                        colorId = res.getIdentifier("login_edittexttransparent", "color", AppPkName);
                    btn.getChildAt(2).setBackgroundResource(colorId);
                    ((TextView) btn.getChildAt(2)).setTextColor(res.getColor(R.color.grey_light));
                    ((ImageView) btn.getChildAt(0)).setImageResource(res.getIdentifier(resIds[6], resIds[7], AppPkName));
                }
                // The icon background follows the focus state, using the colorId chosen in either
                // branch.
                btn.getChildAt(0).setBackgroundResource(colorId);
            }
        });
    }

    /**
     * Sets up default selectors for GoogleTV or TV devices
     */
    private void setupSelectorsGTV() {
        // Each provider gets focus styling only if its parent row survived
        // initializeSignInFragmentType. Hidden rows are skipped.
        if (((LinearLayout) mFbLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {

            String resNames[] = {"fb_buttonbackground", "drawable", "fb_f_selected", "drawable","fb_buttonbackground", "drawable", "fb_f_unselected", "drawable"};
            setSocialBtnFocusChangeListenerGTV(mFbLoginButtonLayout, resNames, false,0);
        }
        if (((LinearLayout) mGPlusLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {
            String resNames[] = {"brand_color_google_selected", "color", "btn_google_dark_normal", "drawable", "brand_color_google_selected", "color", "btn_google_dark_pressed", "drawable"};
            setSocialBtnFocusChangeListenerGTV(mGPlusLoginButtonLayout, resNames, false, R.color.brand_color_google_unselected);
        }
        if (((LinearLayout) mAmazonLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {
            String resNames[] = {"orange_loginWithAmazon", "color", "amazon_a_selected", "drawable","orange_loginWithAmazon", "color", "amazon_a_unselected", "drawable"};
            setSocialBtnFocusChangeListenerGTV(mAmazonLoginButtonLayout, resNames, true,0);
        }

        // The sign-in or register button highlights its whole background and switches the label
        // between black text when focused and white text when not.
        OnFocusChangeListener signInOrRegFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if (gainFocus) {
                    view.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                    ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(getResources().getColor(R.color.black));

                } else{
                    view.setBackgroundColor(getResources().getColor(R.color.transparent));
                    ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                }
            }//onFocusChange

        };//OnFocusChangeListener

        mSignInOrRegisterButtonLayout.setOnFocusChangeListener(signInOrRegFocusChangeListener);

        // The variable is reused for the terms or forgot-password row. That row colours only its
        // first child's background, and its unfocused text is gray rather than white.
        signInOrRegFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if (gainFocus) {
                    mTermsOrForgotPwButtonLayout.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.blue_focused));
                    ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                }
                else{
                    mTermsOrForgotPwButtonLayout.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.transparent));
                    ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(getResources().getColor(R.color.gray));
                }
            }//onFocusChange

        };//OnFocusChangeListener

        mTermsOrForgotPwButtonLayout.setOnFocusChangeListener(signInOrRegFocusChangeListener);

        // Initial focus goes to the first visible provider, checked in this order: Amazon,
        // Facebook, Google. If none is visible, child 2 of the provider area's parent container is
        // hidden and focus starts at the email field.
        if (((LinearLayout) mAmazonLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {
            mAmazonLoginButtonLayout.requestFocus();
        } else if (((LinearLayout) mFbLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {
            mFbLoginButtonLayout.requestFocus();
        } else if (((LinearLayout) mGPlusLoginButtonLayout.getParent()).getVisibility() == View.VISIBLE) {
            mGPlusLoginButtonLayout.requestFocus();
        } else {
            //hide the facebook, google or amazon logins
            LinearLayout ll =  (LinearLayout) mGPlusLoginButtonLayout.getParent().getParent();
            ll.getChildAt(2).setVisibility(View.GONE);
            mEmailEditText.requestFocus();
        }
    }


    /**
     ******************
     Other Methods
     */

    public void setFragmentTransactionListener(FenberenDialogFragmentTransactionInterface fenberenDialogFragmentTransactionListener) {
        // This must be called before the terms link is clicked in registration mode, because that
        // click uses this interface without a null check.
        qFenberenDialogFragmentTransactionInterface = fenberenDialogFragmentTransactionListener;
    }

    private void doRegister(String email, String password, String promoCode) {
        // Both the register button and the keyboard DONE action in registration mode end here and
        // pass the raw field text, including an empty promo code, to the delegate.
        qLoginDelegate.doRegister(email, password, promoCode);
    }

}
