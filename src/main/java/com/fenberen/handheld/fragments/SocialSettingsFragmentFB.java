package com.fenberen.handheld.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.FacebookConnect;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.qelloauth.interfaces.MessageDelegate;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class description:
 *
 * Settings screen for linking the Facebook account with the Fenberen account and for sharing watched videos.
 * Facebook operations (access token, login, permissions, profile requests) are performed by FacebookHelper.
 * The message delegate is used to display error alerts.
 */

public class SocialSettingsFragmentFB extends Fragment {

    public final static String TAG = "SocialSettingsFragmentFB";
    private FacebookHelper fbHelper;
    /**
     * Handed to every FacebookHelper login or permission call in this class, so their
     * FacebookCallbacks run only if onActivityResult keeps forwarding results to it.
     */
    private CallbackManager qFacebookCallbackManager;
    private LinearLayout facebookEditSharedActivityLayout;
    private RelativeLayout fbSharingContainer;
    private TextView facebookSettingsDebugTextView, signedInAsTextView, sharingDetailedTextView;
    private CheckBox facebookCheckBox, facebookSharingCheckBox;
    private ProgressBar facebookLinkingProgressBar, facebookSharingProgressBar;
    /**
     * Linked state drawn by refreshFbSharingUI. It is set from the Fenberen server by
     * InitFacebookCheckboxes, set to true by a successful link, and rebuilt from the token's email
     * permission by updateFbFragmentSettingsValues.
     */
    private boolean isFacebookLinked;
    /**
     * Sharing state for watched videos. Every path that finds the account unlinked forces it to
     * false, and it drives the sharing checkbox, the status text and the grey or black text
     * colour.
     */
    private boolean isPublishedWatchedOn;
    /**
     * Written in onPreExecute and read in onPostExecute, both on the UI thread. When true, the
     * spinners stay up and the network alert is shown instead of the checkboxes.
     */
    private boolean failedNetwork;
    /**
     * Receives error reports with a request type, a -503 code, a message, two button labels and a
     * click listener. The activity set in onCreate fills this role.
     */
    private MessageDelegate qMessageDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fbFragmentRoot = inflater.inflate(R.layout.settings_fb_fragment, container, false);

        RelativeLayout fbLinkedContainer = (RelativeLayout) fbFragmentRoot.findViewById(R.id.fbLinkedContainer);
        LinearLayout facebookSettingsDebugLayout =
                (LinearLayout) fbFragmentRoot.findViewById(R.id.facebookSettingsDebugLayout);

        facebookCheckBox = (CheckBox) fbFragmentRoot.findViewById(R.id.facebookCheckBox);
        facebookSharingCheckBox = (CheckBox) fbFragmentRoot.findViewById(R.id.facebookSharingCheckBox);
        facebookLinkingProgressBar = (ProgressBar) fbFragmentRoot.findViewById(R.id.progressBarFbLinking);
        facebookSharingProgressBar = (ProgressBar) fbFragmentRoot.findViewById(R.id.progressBarFbSharing);
        sharingDetailedTextView = (TextView) fbFragmentRoot.findViewById(R.id.sharingDetailedText);
        signedInAsTextView = (TextView) fbFragmentRoot.findViewById(R.id.signedInAsText);
        facebookSettingsDebugTextView = (TextView) fbFragmentRoot.findViewById(R.id.facebookSettingsDebugTextView);
        facebookEditSharedActivityLayout = (LinearLayout) fbFragmentRoot.findViewById(R.id.editFbSharedActivity);
        // Opens SettingsFbSharedDialogFragment through the host activity, passing the current SDK
        // dialog theme and a type value in its arguments. The cast requires the host to be a
        // FenberenActivity.
        facebookEditSharedActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dialogTheme = FenberenApplication.getDynamicSDKDialogTheme();
                SettingsFbSharedDialogFragment socialSettingsDialog = new SettingsFbSharedDialogFragment();
                Bundle myDialogBundle = new Bundle();
                myDialogBundle.putInt("type", 1);
                myDialogBundle.putInt("theme", dialogTheme);
                socialSettingsDialog.setArguments(myDialogBundle);
                ((FenberenActivity) getActivity()).showDialogFragment(socialSettingsDialog,
                        SettingsFbSharedDialogFragment.TAG);
            }
        });

        fbSharingContainer = (RelativeLayout) fbFragmentRoot.findViewById(R.id.fbSharingContainer);
        // When the listener runs, the click has already toggled the checkbox, so isChecked() is
        // the state the user asks for. The dialogs later put the box back if the user cancels.
        facebookCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOrUnlinkFacebook(facebookCheckBox.isChecked());
            }
        });

        facebookSharingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFacebookSharingOnOrOff(facebookSharingCheckBox.isChecked());
            }
        });

        // The debug block exists in every layout but becomes visible only when logging is on.
        // updateDeveloperInfo fills its text either way.
        if (FenberenApplication.IS_LOGGING_ON)
            facebookSettingsDebugLayout.setVisibility(View.VISIBLE);

        // Clicking the whole row goes through performClick, which toggles the checkbox and runs
        // its listener, so the row and the box behave the same.
        fbLinkedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookCheckBox.performClick();
            }
        });

        fbSharingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookSharingCheckBox.performClick();
            }
        });

        /* Append the Facebook title to the toggle label */
        TextView toggleFacebookTextView = (TextView) fbFragmentRoot.findViewById(R.id.toggleFacebookTextView);
        // The leading space keeps the Facebook title from running into the label's existing text.
        toggleFacebookTextView.append(" " + getString(R.string.General_FacebookTitle));

        // Hides the sharing row and the edit-shared-activity row. No method here makes them
        // visible again, so later calls only change their enabled, checked and colour state.
        disableFbSharing();
        return fbFragmentRoot;
    }

    /**
     * Shows the linking spinner, then hands the link request to FacebookHelper with two callbacks:
     * a FacebookCallback for a login the helper may run, and an ActionListener that gets the
     * outcome as a Boolean under the "response" key.
     */
    private void linkFacebookAccountWithFenberenAccount() {
        // Toggle visibility of spinner and the checkBox
        ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(
                facebookCheckBox, facebookLinkingProgressBar, View.VISIBLE);

        fbHelper.linkFacebookAccountWithFenberenAccount(getActivity(), this, qFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful login calls this method again, which shows the spinner and
                        // sends the link request once more.
                        linkFacebookAccountWithFenberenAccount();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                    }
                }, new ActionListener() {
                    @Override
                    public void onActionTrigger(Context context, HashMap<String, Object> params) {
                        // The cast and unboxing expect a Boolean under "response"; a missing key
                        // would throw a NullPointerException here.
                        boolean isSuccess = (Boolean) params.get("response");
                        // On failure the flag is left unchanged; the checkbox comes back in its
                        // old state and the user is told.
                        if (isSuccess) {
                            // Only the linked flag changes. The sharing flag keeps its earlier
                            // value, so refreshFbSharingUI shows sharing as it was before linking.
                            isFacebookLinked = true;
                            facebookCheckBox.setVisibility(View.VISIBLE);
                            facebookLinkingProgressBar.setVisibility(View.GONE);
                            refreshFbSharingUI();
                        } else {
                            Logging.logInfoIfEnabled(TAG, "linkFacebookAccountWithFenberenAccount :: "
                                    + "Request to link Facebook account to Fenberen account failed.",
                                    Log.WARN);
                            facebookCheckBox.setVisibility(View.VISIBLE);
                            facebookLinkingProgressBar.setVisibility(View.GONE);
                            refreshFbSharingUI();
                            new AlertFactory().alert(getActivity(), getString(R.string.General_Error),
                                    getString(R.string.General_Processing_Error));
                        }

                        // Runs on both branches and logs the final flag, which stays at its old
                        // value after a failure.
                        Logging.logInfoIfEnabled(TAG, "linkFacebookAccountWithFenberenAccount :: Facebook "
                                        + "profile linked - " + isFacebookLinked,
                                Log.DEBUG);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView, once the host activity and parent fragment are
        // available to the helper calls and alerts.
        performSettingsApiCalls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity must be an AuthActivity, because the helper is shared from it. It
        // must also be a FenberenActivity, which serves as the error delegate.
        fbHelper = ((AuthActivity) getActivity()).qFacebookHelper;
        // Each fragment instance gets its own manager, so results only reach callbacks registered
        // through this instance.
        qFacebookCallbackManager = CallbackManager.Factory.create();
        qMessageDelegate = (FenberenActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding, FacebookCallbacks passed with qFacebookCallbackManager never
        // receive login or permission results, and the spinners shown before those requests would
        // stay up.
        qFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** This method is invoked when a user (dis)approves the FB sharing checkbox */
    public void setFacebookSharingOnOrOff(Boolean approval) {
        // The Boolean parameter is unboxed here, so a null argument throws. Turning sharing on
        // first stores publishWatchedExplicitOff as false, then asks for write permissions only if
        // the token lacks any of them; each way ends in updateFbFragmentSettingsValues(true) on
        // success.
        if (approval) {
            FenberenApplication.Fenberen.addBoolean("publishWatchedExplicitOff", false, true);

            // Copies the shared FB_WRITE_PERMISSIONS list into a set, dropping any duplicates,
            // because the helper's check and request calls take a set.
            HashSet<String> fbWritePermissions = new HashSet<>(FacebookHelper.FB_WRITE_PERMISSIONS);
            if (!fbHelper.checkPermissionAllowed(fbWritePermissions)) {
                fbHelper.requestWritePermission(null, this, fbWritePermissions, qFacebookCallbackManager,
                        new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After the grant, both flags are rebuilt from the token's permissions
                        // instead of being set directly.
                        updateFbFragmentSettingsValues(true);
                    }

                    @Override
                    public void onCancel() {
                        // The click had already checked the box. Clearing the flag and redrawing
                        // unchecks it again.
                        isPublishedWatchedOn = false;
                        refreshFbSharingUI();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Reports request type 150 with code -503 and the SDK message; Try again
                        // calls this method again with true. The flag is cleared and the UI
                        // redrawn right after showing the alert, without waiting for the user's
                        // choice.
                        qMessageDelegate.onShowError(150,
                                -503, e.getMessage(),
                                getActivity().getApplication().getString(R.string.General_TryAgain),
                                getActivity().getApplication().getString(R.string.General_Cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            setFacebookSharingOnOrOff(true);
                                        }
                                        dialog.dismiss();
                                    }
                                });

                        isPublishedWatchedOn = false;
                        refreshFbSharingUI();
                    }
                });
            } else {
                updateFbFragmentSettingsValues(true);
            }

        } else {
            ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(
                    facebookSharingCheckBox, facebookSharingProgressBar, View.VISIBLE);

            // Turning sharing off passes two callbacks: one for the Graph revoke request and one
            // for the Fenberen API sync.
            fbHelper.revokeWritePermissions(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // After a Graph error the UI is rebuilt from the token right away. On success,
                    // it waits for the Fenberen API listener to do so.
                    if (response.getError() != null) {
                        updateFbFragmentSettingsValues(true);
                    }
                }
            }, new FenberenApiSyncListener() {
                @Override
                public void onResponseReceived(HashMap response, String errorType, String errorTitle, String errorDescription) {
                    // The reply's content and error fields are not inspected; the UI is always
                    // rebuilt from the current token's permissions.
                    updateFbFragmentSettingsValues(true);
                }
            });
        }
    }

    /**
     * The approval argument is the checkbox's new state, so false means the user unchecked it and
     * asks to unlink. Each branch only prepares a dialog's texts and listener, and the single
     * alertWithOptions call at the end shows it.
     */
    public void linkOrUnlinkFacebook(Boolean approval) {
        String title;
        String contentText;
        String positiveButtonText;
        String negativeButtonText;
        DialogInterface.OnClickListener linkFbClickListener;
        final AlertFactory alertFactory = new AlertFactory();

        if (!approval) {
            // The two strings are joined without a separator, so any space must come from the
            // resources.
            title = getString(R.string.Settings_Unlink) + getString(R.string.General_FacebookTitle);
            contentText = getString(R.string.Settings_FacebookUnlinkMessage);
            positiveButtonText = getString(R.string.General_OK);
            negativeButtonText = getString(R.string.General_Cancel);
            // Unlinking takes two confirmations: OK here opens a three-button dialog that picks
            // unlink-and-reset-password, just unlink, or keep the link.
            linkFbClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        String title = getString(R.string.Settings_Unlink) + getString(R.string.General_FacebookTitle);
                        String message = getString(R.string.Settings_FacebookUnlinkAndResetPasswordMessage);
                        String positiveBtnText = getString(R.string.General_Yes);
                        String negativeBtnText = getString(R.string.General_Cancel);
                        String neutralBtnText = getString(R.string.Settings_JustUnlink);
                        alertFactory.alertWithButtonNeutralOption(getActivity(), title, message, positiveBtnText,
                                negativeBtnText, neutralBtnText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        boolean shouldUnlink = false;
                                        switch (i) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Unlink & Reset password button
                                                FacebookHelper.resetFenberenPasswordAfterUnlink = true;
                                                shouldUnlink = true;
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Just keep FB linked button, and sync the UI with the preferences
                                                facebookCheckBox.setChecked(true);
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                                                // Just unlink button
                                                shouldUnlink = true;
                                                break;
                                        }
                                        // Only the Yes and Just-unlink buttons reach the backend;
                                        // Cancel has already re-checked the box.
                                        if (shouldUnlink) unlinkFacebook();
                                        dialogInterface.dismiss();
                                    }
                                });
                    } else {
                        // Cancel on the first dialog re-checks the box, undoing the click that
                        // unchecked it.
                        facebookCheckBox.setChecked(true);
                    }
                    dialog.dismiss();
                }
            };
        } else {
            // Link the Facebook account with the Fenberen account
            title = getString(R.string.General_FacebookTitle);
            // Linking shows a disclaimer first; nothing is sent until OK is pressed.
            contentText = getString(R.string.Settings_FacebookDisclaimer);
            positiveButtonText = getString(R.string.General_OK);
            negativeButtonText = getString(R.string.General_Cancel);

            linkFbClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        // OK shows the linking spinner and validates the Facebook session, which
                        // may start a login through the callback manager, before linking.
                        case DialogInterface.BUTTON_POSITIVE:
                            ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(facebookCheckBox,
                                    facebookLinkingProgressBar, View.VISIBLE);

                            // Validate the Facebook session before linking the accounts
                            fbHelper.checkIfFbSessionValid(null, SocialSettingsFragmentFB.this, qFacebookCallbackManager,
                                    new FacebookCallback<LoginResult>() {
                                        @Override
                                        public void onSuccess(LoginResult loginResult) {
                                            // Only a valid or newly created session leads to the
                                            // actual link request.
                                            linkFacebookAccountWithFenberenAccount();
                                        }

                                        @Override
                                        public void onCancel() {
                                            // Toggle visibility of spinner and the checkbox.
                                            ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(
                                                    facebookCheckBox,
                                                    facebookLinkingProgressBar,
                                                    View.GONE);
                                            // Redrawing after the spinner is hidden sets the
                                            // checkbox back to isFacebookLinked, which undoes the
                                            // user's check when the account is still unlinked.
                                            refreshFbSharingUI();
                                        }

                                        @Override
                                        public void onError(FacebookException e) {
                                            // Reports request type 150 with code -503 and the SDK
                                            // message, then hides the spinner and redraws right
                                            // away, without waiting for the user's button choice.
                                            qMessageDelegate.onShowError(150,
                                                    -503, e.getMessage(),
                                                    getActivity().getApplication().getString(R.string.General_TryAgain),
                                                    getActivity().getApplication().getString(R.string.General_Cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                setFacebookSharingOnOrOff(true);
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            // Toggle visibility of spinner and the checkbox.
                                            ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(
                                                    facebookCheckBox,
                                                    facebookLinkingProgressBar,
                                                    View.GONE);
                                            refreshFbSharingUI();
                                        }
                                    });
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel redraws, which puts the checkbox back to the stored linked
                            // state.
                            refreshFbSharingUI();
                            break;
                    }

                    // Dismisses the disclaimer for every button, including the OK path whose work
                    // continues asynchronously.
                    dialog.dismiss();
                }
            };
        }

        // All further work happens in the chosen listener once the user presses a button.
        alertFactory.alertWithOptions(getActivity(), title, contentText, positiveButtonText,
                negativeButtonText, linkFbClickListener);
    }

    /**
     * Shows the linking spinner, then asks the Fenberen backend to remove Facebook access. A reply
     * without a "success" key counts as a failure.
     */
    private void unlinkFacebook() {
        ((SocialSettingsFragment) getParentFragment()).showOrHideSpinner(
                facebookCheckBox, facebookLinkingProgressBar, View.VISIBLE);

        // The backend reply is a map; a null reply or one without "success" shows an error whose
        // Try again repeats the unlink and whose Cancel restores both checkboxes and redraws from
        // the unchanged flags.
        fbHelper.revokeFenberenFacebookAccess(new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap response, String errorType, String errorTitle, String errorDescription) {
                // The reply can arrive after the fragment has gone. This check keeps the listener
                // from touching views, resources or the parent fragment in that case.
                if (FenberenActivity.isFragmentAlive(SocialSettingsFragmentFB.this)) {
                    if (response == null || !response.containsKey("success")) {
                        qMessageDelegate.onShowError(FacebookConnect.REQUEST_TYPE_FB_UNLINK,
                                -503,
                                getString(R.string.General_Processing_Error),
                                getString(R.string.General_TryAgain),
                                getString(R.string.General_Cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                facebookCheckBox.setVisibility(View.VISIBLE);
                                                facebookSharingCheckBox.setVisibility(View.VISIBLE);
                                                facebookLinkingProgressBar.setVisibility(View.GONE);
                                                facebookSharingProgressBar.setVisibility(View.GONE);
                                                refreshFbSharingUI();
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                unlinkFacebook();
                                                break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        // Reset the FenberenPassword after unlinking the fb account from Fenberen
                        if (FacebookHelper.resetFenberenPasswordAfterUnlink) {
                            // Reset variable
                            FacebookHelper.resetFenberenPasswordAfterUnlink = false;
                            ((SocialSettingsFragment) getParentFragment()).resetFenberenPassword();
                        }

                        // Brings back both checkboxes, since either spinner may be up at this
                        // point.
                        facebookCheckBox.setVisibility(View.VISIBLE);
                        facebookSharingCheckBox.setVisibility(View.VISIBLE);
                        facebookLinkingProgressBar.setVisibility(View.GONE);
                        facebookSharingProgressBar.setVisibility(View.GONE);

                        // The flags are rebuilt from the token's permissions rather than from the
                        // backend reply.
                        updateFbFragmentSettingsValues(true);
                    }
                }
            }
        });
    }

    /**
     * Handles how the UI will be displayed on the settings screen for the Facebook buttons and connecting to Facebook
     * */
    public void refreshFbSharingUI() {
        // When linked, the sharing checkbox becomes usable and mirrors the sharing flag. When
        // unlinked, it is disabled and unchecked and the sharing row stops taking clicks.
        if (isFacebookLinked) {
            facebookSharingCheckBox.setClickable(true);
            facebookSharingCheckBox.setEnabled(true);
            facebookSharingCheckBox.setChecked(isPublishedWatchedOn);
            // The edit-shared-activity row is enabled only while sharing is on.
            facebookEditSharedActivityLayout.setEnabled(isPublishedWatchedOn);
            facebookCheckBox.setChecked(isFacebookLinked);

            if (isPublishedWatchedOn) {
                sharingDetailedTextView.setText(getString(R.string.Settings_SharingVideosOn));
            } else {
                sharingDetailedTextView.setText(getString(R.string.Settings_SharingVideosOff));
            }

        } else {
            facebookSharingCheckBox.setClickable(false);
            facebookSharingCheckBox.setEnabled(false);
            facebookSharingCheckBox.setChecked(false);
            facebookCheckBox.setChecked(isFacebookLinked);
            facebookEditSharedActivityLayout.setEnabled(isPublishedWatchedOn);
            fbSharingContainer.setClickable(false);

            sharingDetailedTextView.setText(getString(R.string.Settings_SharingVideosOff));
        }

        // Black text when sharing is on, grey otherwise. For example, isFacebookLinked true with
        // isPublishedWatchedOn false leaves the sharing box enabled but greys its texts.
        int textColor = ContextCompat.getColor(getActivity(), R.color.black);
        if (!isPublishedWatchedOn) {
            textColor = ContextCompat.getColor(getActivity(), R.color.gray);
        }

        // Only TextViews that are direct children of the two containers are recoloured.
        setTextColorForTextView((ViewGroup) fbSharingContainer.findViewById(R.id.fbSharingTextViewContainer),
                textColor);
        setTextColorForTextView(facebookEditSharedActivityLayout, textColor);

        // Each redraw also refreshes the signed-in text and the debug block, so callers need not
        // call those separately.
        updateSignedInAsText();
        updateDeveloperInfo();
    }

    /**
     * Walks one level of children only; TextViews nested inside child layouts keep their colour.
     */
    private void setTextColorForTextView(ViewGroup textViewContainer, int textColor) {
        for (int i = 0; i < textViewContainer.getChildCount(); i++) {
            View textView = textViewContainer.getChildAt(i);
            if (textView instanceof TextView) {
                ((TextView) textView).setTextColor(textColor);
            }
        }
    }

    /**
     * Shows the name of the current Facebook profile, or "No" when no name is available.
     * */
    @SuppressLint("SetTextI18n")
    public void updateSignedInAsText() {
        // A name is read only when the current token exists and has not expired. With such a token
        // but no cached Profile, makeMeRequest is fired with null arguments and this call still
        // shows "No". The name appears only on a later call once a profile is available.
        String fbName = null;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                fbName = profile.getName();
            } else {
                fbHelper.makeMeRequest(null, null);
            }
        }

        if (!TextUtils.isEmpty(fbName)) {
            // The name follows the resource text directly, so any separator must be part of that
            // resource.
            signedInAsTextView.setText(getString(R.string.General_SignedInAs) + fbName);
        } else {
            signedInAsTextView.setText(getString(R.string.General_No));
        }
    }

    /**
     * Loads the linked and sharing state off the UI thread. onPreExecute shows both spinners and
     * records network availability, doInBackground asks the Fenberen server through
     * FacebookConnect, and onPostExecute reveals the checkboxes and redraws. AsyncTask makes the
     * flags written in the background visible in onPostExecute.
     */
    private class InitFacebookCheckboxes extends AsyncTask<Void, Void, Void> {
        /**
         * getClass() here is the inner task class, so its simple name prefixes the warning log.
         */
        final String tag = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            // Toggle visibility of spinner and the checkbox.
            final SocialSettingsFragment parentFragment =
                    (SocialSettingsFragment) getParentFragment();
            parentFragment.showOrHideSpinner(facebookCheckBox,
                    facebookLinkingProgressBar,
                    View.VISIBLE);
            parentFragment.showOrHideSpinner(facebookSharingCheckBox,
                    facebookSharingProgressBar,
                    View.VISIBLE);

            /* Save a flag indicating if the network is available or not */
            failedNetwork = !FenberenApplication.Fenberen.isNetworkAvailable();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FacebookConnect connect = new FacebookConnect(getActivity().getApplicationContext(),
                        FenberenApplication.Fenberen.getProfile());
                // If this call throws, the exception is printed and isFacebookLinked keeps its
                // earlier value, which is false on a fresh fragment.
                isFacebookLinked = connect.checkFacebookLinked();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isFacebookLinked) {
                try {
                    // Sharing counts as on when the Graph permission set holds the first write
                    // permission. A null set or an empty write list throws here and is caught,
                    // leaving the earlier value.
                    isPublishedWatchedOn = FacebookHelper.FB_PERMISSIONS_FROM_GRAPH
                            .contains(FacebookHelper.FB_WRITE_PERMISSIONS.get(0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                isPublishedWatchedOn = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignored) {
            // With no network at start, both spinners stay visible until the alert's Try again
            // reruns the whole sequence or Cancel leaves the screen.
            if (failedNetwork) {
                showNetworkLostAlert(FacebookConnect.REQUEST_TYPE_CHECK_FB_LINKED);
            } else {
                // Toggle visibility of spinner and the checkBox
                facebookCheckBox.setVisibility(View.VISIBLE);
                facebookSharingCheckBox.setVisibility(View.VISIBLE);
                facebookLinkingProgressBar.setVisibility(View.GONE);
                facebookSharingProgressBar.setVisibility(View.GONE);

                // Update the fragment UI
                try {
                    // getString in the redraw throws IllegalStateException if the fragment has
                    // detached while the task ran; the catch only logs it.
                    refreshFbSharingUI();
                    updateDeveloperInfo();
                } catch (IllegalStateException e) {
                    // The fragment may not be attached
                    Logging.logInfoIfEnabled(TAG, tag + "Fragment may not be attached at the moment!",
                            Log.WARN);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refreshes the token first and loads the linked state only after that succeeds. A false
     * return from the refresh call, a failed refresh, or Cancel on the network alert pops the
     * parent's back stack.
     */
    private void performSettingsApiCalls() {
        // Refresh the access token, then check the linked status and permissions
        if (FenberenApplication.Fenberen.isNetworkAvailable()) {

            boolean success = fbHelper.refreshFacebookAccessToken(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    // A new task instance each time, since an AsyncTask can be executed only once.
                    new InitFacebookCheckboxes().execute();
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    commitSuicide();
                }
            });
            if (!success) {
                commitSuicide();
            }

        } else {
            // Without a network the token is not refreshed; the alert's Try again calls this
            // method again.
            showNetworkLostAlert(FacebookConnect.REQUEST_TYPE_CHECK_FB_LINKED);
        }
    }

    /**
     * Closes the dialog first, then acts on the button: Cancel leaves the screen and Try again
     * reruns performSettingsApiCalls. Any other button only closes it.
     */
    private void showNetworkLostAlert(int errorType) {
        qMessageDelegate.onShowError(errorType, -503,
                getString(R.string.General_NetworkUnavailable),
                getString(R.string.General_TryAgain),
                getString(R.string.General_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();

                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                commitSuicide();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                performSettingsApiCalls();
                                break;
                        }
                    }
                });
    }

    private void disableFbSharing() {
        fbSharingContainer.setVisibility(View.GONE);
        facebookEditSharedActivityLayout.setVisibility(View.GONE);
    }

    public void updateDeveloperInfo() {
        // Both preferences default to false when unset; they are only displayed here and never
        // written.
        SharedPreferences prefs = FenberenApplication.Fenberen.getSharedPrefs();
        boolean isFBPrefSet = prefs.getBoolean("publishWatched", false);
        boolean isLinked = prefs.getBoolean("facebookLinked", false);

        String perms = "";
        // Each Graph permission goes on its own line. For example, {"email", "public_profile"}
        // gives "\nemail\npublic_profile" in some set order.
        if (FacebookHelper.FB_PERMISSIONS_FROM_GRAPH != null) {
            for (String s : FacebookHelper.FB_PERMISSIONS_FROM_GRAPH) {
                perms += "\n" + s;
            }
        }
        facebookSettingsDebugTextView.setText("\n\nFacebook Developer Debug Info"
                + "\n\nSharedPrefs :: "
                + "\npublishWatched = " + Boolean.toString(isFBPrefSet)
                + "\nlinkedAccount = " + Boolean.toString(isLinked)
                + "\n\nFBPermissions from FB SDK:: " + perms);
    }

    /**
     * Rebuilds both flags from the current token alone. With no token or an expired one, the
     * permission set is empty, so both results stay 0 and both flags end up false. For example, a
     * token with {"email"} gives linked -1 and sharing 0, so isFacebookLinked is true and
     * isPublishedWatchedOn false.
     */
    public void updateFbFragmentSettingsValues(boolean shouldRefreshFBUI) {
        int linkedResult = 0;
        int sharingResult;


        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Set<String> applicationPermissions = new HashSet<>();
        boolean accessTokenIsValid = (currentAccessToken != null && !currentAccessToken.isExpired());
        if (accessTokenIsValid) {
            applicationPermissions = AccessToken.getCurrentAccessToken().getPermissions();
        }
        // Compares against the literal "publish_actions", not against
        // FacebookHelper.FB_WRITE_PERMISSIONS.
        boolean isSharingOn = applicationPermissions.contains("publish_actions");
        // Being linked is inferred from the email permission alone. No call to the Fenberen server is
        // made here.
        boolean isLinkedInFenberen = applicationPermissions.contains("email");

        // -1 means the permission is granted, 0 means it is not
        if (isSharingOn) {
            sharingResult = -1;
        } else {
            sharingResult = 0;
        }

        if (isLinkedInFenberen) {
            linkedResult = -1;
        }

        // 100: email permission (linked state), 150: write permission (sharing state)
        HashMap<Integer, Object> requests = new HashMap<>();
        // Keys are the request types handled by the switch below, and values are the -1 or 0
        // results.
        requests.put(100, linkedResult);
        requests.put(150, sharingResult);

        for (Map.Entry<Integer, Object> entry : requests.entrySet()) {
            System.out.println("Key = " + entry.getKey() +
                    ", Value = " + entry.getValue());

            int requestType = entry.getKey();
            // The values were stored as Integer, so the cast unboxes them; any other type would
            // throw.
            int requestResponse = (int) entry.getValue();

            // Entries come in HashMap order. The 100 entry with 0 clears the sharing flag while
            // the 150 entry may set it, so the final sharing value can depend on which entry comes
            // last.
            switch (requestType) {
                case 150:
                    // Each case hides its own spinner and shows its checkbox, whatever the result.
                    facebookSharingProgressBar.setVisibility(View.GONE);
                    facebookSharingCheckBox.setVisibility(View.VISIBLE);

                    switch (requestResponse) {
                        case -1:
                            isPublishedWatchedOn = true;
                            break;
                        case 0:
                            isPublishedWatchedOn = false;
                            break;
                    }
                    break;

                case 100:
                    facebookLinkingProgressBar.setVisibility(View.GONE);
                    facebookCheckBox.setVisibility(View.VISIBLE);

                    switch (requestResponse) {
                        case -1:
                            isFacebookLinked = true;
                            break;
                        case 0:
                            isFacebookLinked = false;
                            isPublishedWatchedOn = false;
                            break;
                    }
                    break;
            }
        }

        // Callers can skip the redraw; every call shown here passes true.
        if (shouldRefreshFBUI) {
            refreshFbSharingUI();
        }
    }

    /** Pops the parent fragment's back stack to leave this settings screen */
    private void commitSuicide() {
        // Pops the back stack of the manager that holds the parent fragment, so the whole settings
        // screen closes, not just this child. The pop is queued and runs after the current
        // callback returns; a missing parent fragment would throw here.
        getParentFragment().getFragmentManager().popBackStack();
    }
}
