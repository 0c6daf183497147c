package com.fenberen.handheld.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.FenberenApiSyncListener;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * The SETTINGS_SOCIAL screen: hosts SocialSettingsFragmentFB, which links/unlinks Facebook and turns
 * sharing on or off.
 */
public class SocialSettingsFragment extends StateManagerFragment {

	public static final String TAG = "SocialSettingsFragment";

	public SocialSettingsFragment() {
	}

	/**
	 * Sent after Facebook has been unlinked from an account made with Facebook, so that the user can go
	 * on signing in with email (as SettingsGTV does on TV).
	 */
	public void resetFenberenPassword() {
		FenberenApplication.Fenberen.getProfile().forgotPassword(getActivity(), R.string.web_services, R.string.secure_web_services,
				new FenberenApiSyncListener() {
					@Override
					public void onResponseReceived(HashMap<String, Object> apiReceived, String wsCallName, String url, String wsResponse) {
						// The reply can arrive after the fragment is gone, and getActivity() and
						// getString() below need it attached.
						if (!FenberenActivity.isFragmentAlive(SocialSettingsFragment.this)) {
							return;
						}

						boolean result = false;
						try {
							// If "success" is missing or not a Boolean, the line throws inside the
							// try (null cannot unbox). result then stays false and the error alert
							// is shown.
							result = (Boolean) apiReceived.get("success");
						} catch (Exception e) {
							Logging.logInfoIfEnabled(TAG, "resetFenberenPassword :: " + e.toString(), Log.ERROR);
						}

						AlertFactory alert = new AlertFactory();
						if (result) {
							alert.alert(getActivity(), getString(R.string.Login_PasswordResetText), getString(R.string.Login_PasswordResetSuccessfulCheckYoEmail));
							// After a successful reset, the stored password entry is dropped and
							// the profile email is kept as the login email.
							removeSetting("fenberenPassword");
							addSetting("fenberen_login_email", FenberenApplication.Fenberen.getProfile().getEmail());
						}
						else {
							alert.alert(getActivity(), getString(R.string.General_Error), getString(R.string.Login_PasswordCouldNotBeReset));
						}
					}
				});
	}

	/** Shows the progress bar in place of the checkbox (View.VISIBLE) or the checkbox again (View.GONE). */
	public void showOrHideSpinner(CheckBox checkBox, ProgressBar progressBar, int spinnerVisibility) {
		progressBar.setVisibility(spinnerVisibility);
		// Any value other than VISIBLE, INVISIBLE included, shows the checkbox again.
		checkBox.setVisibility(spinnerVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title is set only on a fresh start. It is skipped when restoring (savedInstanceState
		// non-null) and when amIDead() is true.
		if (!FenberenApplication.amIDead() && savedInstanceState == null) {
			qFragmentToolbarTitleText = getString(R.string.fenberenFragEnum_settings_social);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_social_fragment, container, false);

		// When the view is made again (back stack, restore) the child is still in the child manager
		if (getChildFragmentManager().findFragmentByTag(SocialSettingsFragmentFB.TAG) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.socialSettingsFbContainer, new SocialSettingsFragmentFB(), SocialSettingsFragmentFB.TAG)
					.commit();
		}

		return super.onCreateView(inflater, rootView, savedInstanceState);
	}

	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}

	@Override
	public void trackActivityView(String activityView) {
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(activityView);
	}
}
