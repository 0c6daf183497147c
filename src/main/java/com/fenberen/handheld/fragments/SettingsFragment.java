/*
 * Builds and refreshes the settings screen: account email and sign-in/out label, social login row,
 * subscription status, push notification toggle, video quality, version text, links to
 * about/terms/feedback/licenses, and a password-change dialog. onCreateView binds the view fields,
 * onActivityCreated fills them from the current profile and starts the subscription-source
 * request, and fragmentConversionUpdateUI repeats that refresh later. The subscription source
 * arrives asynchronously through setSubscriptionSourceUIListener, which picks the billing
 * mechanism and chooses subscriber or non-subscriber views; both route taps through
 * doSubscribeOrUnSubscribe using the shared isSubscriber flag. A broadcast receiver registered in
 * onResume and unregistered in onPause keeps the notification checkbox in step with the user's
 * choice. Password changes run in a ChangePassword background task that updates the live profile
 * first and restores the old password on failure.
 */
package com.fenberen.handheld.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.UserProfile;
import com.flurry.android.FlurryAgent;
import com.fenberen.auth.AuthUtils;
import com.fenberen.auth.qelloauth.interfaces.LoginDelegate;
import com.fenberen.billing.BillingHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.services.FenberenFirebaseInstanceIDService;
import com.fenberen.services.FenberenFirebaseMessagingService;
import com.fenberen.utils.LicenseFacebook;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import de.psdev.licensesdialog.LicenseResolver;
import de.psdev.licensesdialog.LicensesDialog;

import java.util.HashMap;

/**
 * This class/fragment controls the Settings Fragment
 */
public class SettingsFragment extends StateManagerFragment {
	private static String TAG = "SettingsFragment";
	/**
	 * Set in onActivityCreated by comparing the stored subscription time with now, then
	 * overwritten by the subscription-source listener from FenberenActivity.isUserSubscribed(); it
	 * decides whether a tap on the subscribe row subscribes or unsubscribes.
	 */
	private boolean isSubscriber;
	AlertFactory  alertFactory;

	// Non fragment reliant TextViews
	TextView            accountUsername;
	TextView            subscriptionTime;
	TextView            about;
	TextView            subscriptionButton;
	TextView            socialStatusText;
	TextView            terms;
	TextView            userAccountType;
	TextView            toggleVideoQualityTextView;
	TextView            socialStatusType;
	TextView            help;
	CheckBox            notificationsCheckBox;
	ProgressBar         notificationsProgressBar;
	SharedPreferences   prefs;
	
	private LinearLayout socialInfoContainer;
	private LinearLayout videoQualityContainer;
	private LinearLayout subscribeContainer;
	private RelativeLayout notificationsContainer;
	private ImageView socialInfoImageView;

    /**
     * Created anew on each changePassword call and kept in a field so onConfigurationChanged can
     * resize it while it is showing.
     */
    private Dialog dialogPass;

	/**
	 * Initializes the social login UI section
	 * 
	 * @param userProfile
	 */
	private void checkInitializeSocialLoginUI(UserProfile userProfile) {
		LinearLayout socialSettingsLayout = (LinearLayout) findViewById(R.id.socialSettingsLinearLayout);
		// Login types 0, 1 and 2 are the three social providers handled in
		// createSettingsForSocialLoginType; any other value, such as -1 for a plain account or -2
		// for the logged-out state used in setupAccountDetails, takes the hiding branch.
		if (userProfile.getLoginType() == 0 || userProfile.getLoginType() == 1 || userProfile.getLoginType() == 2) {
			socialSettingsLayout.setVisibility(View.VISIBLE);

			createSettingsForSocialLoginType(userProfile.getLoginType());
		} else {
			// The layout is hidden only if it is currently visible; otherwise the call just logs
			// and leaves visibility alone.
			if(socialSettingsLayout.getVisibility() == View.VISIBLE){
				socialSettingsLayout.setVisibility(View.GONE);
			}
			else{
				Logging.logInfoIfEnabled(TAG, "checkInitializeSocialLoginUI :: Not setting view visibility for socialSettingsLinearLayout.  It's already visible.", 3);
			}
		}

		// Runs on both branches, so the row's click behaviour always follows the current profile's
		// login type.
		setSocialInfoContainerClickListener();
	}
	
	private void configurePassDialogSize() {
		Window window;
		// The dialog takes a fixed fraction of fullscreenwidth, narrower in landscape. Example:
		// 1080 wide in portrait gives 1080 / 1.2 = 900; 1920 wide in landscape gives 1920 / 1.7 =
		// 1129.41, truncated by intValue to 1129. Height always wraps content.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	window = dialogPass.getWindow();
            window.setLayout(Double.valueOf(fullscreenwidth / 1.2).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else{
        	window = dialogPass.getWindow();
            window.setLayout(Double.valueOf(fullscreenwidth / 1.7).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
	}

	/**
	 * Creates social settings for the type of LoginType
	 * 
	 * @param LoginType
	 */
	private void createSettingsForSocialLoginType(int LoginType) {
		String loginTypeString = "Default";
		// When the type is not 0, 1 or 2 the label stays "Default" and the icon stays -1, and the
		// default branch only logs.
		int iconResource = -1;
		switch (LoginType) {
		case 0:
			loginTypeString = getString(R.string.General_FacebookTitle);
			iconResource = R.drawable.ic_fb_logo_blue;
			break;
		case 1:
			loginTypeString = getString(R.string.General_GooglePlusTitle);
			iconResource = R.drawable.btn_google_dark_normal;
			break;
		case 2:
			loginTypeString = getString(R.string.General_AmazonLoginTitle);
			iconResource = R.drawable.amazonlogin_btn_2x2;
			break;
		default:
			Logging.logInfoIfEnabled(TAG, "createSettingsForSocialLoginType :: Social Login Type cannot be determined!!!!", 5);
			break;
		}

		Logging.logInfoIfEnabled(TAG, "createSettingsForSocialLoginType :: Social settings are of type :: " + loginTypeString, 3);
		
		// Only -1 is skipped here; any other value applies the icon and label chosen above, then
		// refreshes the linked/not-linked status text.
		if(LoginType != -1){
			socialInfoImageView.setImageResource(iconResource);
			socialStatusType.setText(loginTypeString);
			// Link status
			updateSocialStatusText();
		}
	}

	private void doSubscribeOrUnSubscribe(View v){
    	// Subscribers are sent to the unsubscribe flow and everyone else to the subscribe flow, so
    	// isSubscriber must be current before the row is tapped.
    	if(isSubscriber) { unSubscribe(v); }
    	else{ subscribe(v); }
	}

	/**
	 * Sets the subscription source and info for the UI.
	 */
	private void getAndSetSubscriptionSourceAndInfo() {

		// The source request is made only for subscribed users; its result is handled later in
		// setSubscriptionSourceUIListener, with the two string resource ids passed through for the
		// service endpoints. Non-subscribers get the basic-user views immediately with no network
		// call.
		if (FenberenActivity.isUserSubscribed())
			BillingHelper.getSubscriptionSource(this, Fenberen.getProfile().getToken().getJsonString(), setSubscriptionSourceUIListener, R.string.web_services, R.string.secure_web_services);
		else
			setInfoForNonSubscriber();
	}

	/**
	 * Called when our attempt to initialize notifications
	 * failed. It disables the notification settings UI.
	 * 
	 * @param noteMessage
	 */
	private void notificationsUnavailable(String noteMessage) {
		Logging.logInfoIfEnabled(TAG, "notificationsUnavailable :: Could not initialize Clould messaging...", 5);

		// Registered users on non-Amazon builds still see the row, but unchecked, disabled and
		// labelled with the reason; guests and Amazon builds lose the whole notifications
		// container instead.
		if (!UserProfile.isGuest() && !FenberenApplication.isAmazonBuild()) {
			notificationsCheckBox.setChecked(false);
			notificationsCheckBox.setVisibility(View.VISIBLE);
			notificationsCheckBox.setEnabled(false);
			notificationsProgressBar.setVisibility(View.GONE);
			((TextView) findViewById(R.id.toggleNotificationsText)).setText(noteMessage);
		} else {
			Logging.logInfoIfEnabled(TAG, "notificationsUnavailable :: User is guest or build type is amazon.  Hiding notification options.", 4);
			findViewById(R.id.notificationsMainContainer).setVisibility(View.GONE);
		}
	}

	/**
	 * Performs the non auth/login api calls for settings
	 * 
	 * <br>Subscription Source API Get / UI Detail initialization
	 * 
	 */
	private void performSettingsApiCalls() {
		// for subscription source call
		if (Fenberen.isNetworkAvailable()) {
			// When offline, the error layout is shown and its tap calls this same method again, so
			// the request can be retried.
			getAndSetSubscriptionSourceAndInfo();
		}
		else{
			showSubSourceNetworkErrorLayout();
		}
	}

	/**
	 * Registers the togglePushNotesReceiver broadcast receiver.
	 */
	private void registerPushNotesReceiver() {
		// The action string has to match the one the sender broadcasts; the receiver then reads
		// the user's choice from the intent extras.
		registerReceiver(togglePushNotesReceiver, new IntentFilter("com.fenberen.USER_NOTIFICATION_CHOICE_INTENT_FILTER"));
	}

	/**
	 * Sets those active user subscription views and text.
	 * 
	 * @param subscriptionSource
	 * @param isUserGuest
	 */
	private void setActiveSubscriptionViews(String subscriptionSource, boolean isUserGuest) {
		((View) userAccountType.getParent()).setVisibility(View.VISIBLE);
		// Reassigned on every call so it replaces the retry listener that
		// showSubSourceNetworkErrorLayout may have left on the same row.
		subscribeContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSubscribeOrUnSubscribe(v);
			}
		});

		// The end date is appended directly to the localized prefix with no separator added here.
		subscriptionTime.setText(getString(R.string.General_YourSubscriptionEndsOn) + Fenberen.subscriptionDate);

		if(!isUserGuest){
			subscriptionButton.setText(getString(R.string.General_Cancel) + " " + getString(R.string.General_Subscription));
		}
		
		String subscriptionType = "";
		// Matching is case-insensitive. Example: source "amazon" yields the All Access Pass text
		// followed by "(Amazon)". An unrecognised non-empty source gets no suffix, and the empty
		// string passed by setUnknownSubscriptionViews gets "(u)".
		if(subscriptionSource.equalsIgnoreCase("AndroidPublisher")){
			subscriptionType = "(Google)";
		}
		else if(subscriptionSource.equalsIgnoreCase("promocode")){
			subscriptionType = "(Promotion)";
		}
		else if(subscriptionSource.equalsIgnoreCase("Amazon")){
			subscriptionType = "(Amazon)";
		}
		else if(subscriptionSource.equalsIgnoreCase("")){
			subscriptionType = "(u)";
		}
		
		userAccountType.setText(getString(R.string.Settings_AllAccessPass) + subscriptionType);
	}

	/**
	 * Sets the various View objects of the settings
	 * fragment and populates them with information
	 * specific to an unsubscribed user.
	 */
	private void setInfoForNonSubscriber() {
		// Puts the basic-user texts in place and, like the active views, routes the row tap
		// through doSubscribeOrUnSubscribe, which with isSubscriber false starts a subscription.
		subscriptionTime.setText(getString(R.string.Settings_YouAreBasicUser));
		subscriptionButton.setText(getString(R.string.General_SubscribeToday));	
		
		userAccountType.setText((getString(R.string.Settings_LawnSeatsBasicUser)));
		subscribeContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSubscribeOrUnSubscribe(v);
			}
		});
	}

	/**
	 * Sets subscription views/info based on UI state
	 * (subscribed/not)
	 */
	private void setUnknownSubscriptionViews() {
		// Used when the server's source is unrecognised: subscribers get active views with an
		// empty source, so the account type ends in "(u)" and the button reads as a cancel action.
		if (isSubscriber) {
			setActiveSubscriptionViews("", false);
		} else{
			setInfoForNonSubscriber();
		}
	}

	/**
	 * Populates UI view components with 
	 * account data.
	 * 
	 * @param userProfile
	 */
	private void setupAccountDetails(UserProfile userProfile) {
		if(userProfile != null){
			// In this method -2 is the logged-out state (Log In label, email, social row and
			// password change hidden), -1 is an account without social login, and other values
			// build the social row.
			if(userProfile.getLoginType() != -2){
	
				if(userProfile.getLoginType() == -1){
					findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.GONE);
				}
				else{
					createSettingsForSocialLoginType(userProfile.getLoginType());
				}
	
				// Set Email
				accountUsername.setVisibility(View.VISIBLE);
				// The email is read from the current profile on each refresh rather than cached.
				accountUsername.setText(Fenberen.getProfile().getEmail());
	
				((TextView) findViewById(R.id.settingsSignOutOrIn)).setText(getString(R.string.Settings_LogOut));
				
			} else{
	
				// Handle Log-in situation
				((TextView) findViewById(R.id.settingsSignOutOrIn)).setText(getString(R.string.Settings_LogIn));
	
				// Hide Account View/Email Address
				findViewById(R.id.accountUsernameTextView).setVisibility(View.GONE);
				// Hide Social Settings
				findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.GONE);
	
				// Always hide password change container
				findViewById(R.id.changePasswordContainer).setVisibility(View.GONE);
			}
		}
		else{
			Logging.logInfoIfEnabled(TAG, "Could not set account details....userProfile object is null!", 3);
		}
	}

	/**
	 * Sets up all notification settings UI controls.
	 * 
	 */
	private void setupPushNotesUI() {
		// Handle Devices our notification stuff doesn't work for.
		if (UserProfile.isGuest() || FenberenFirebaseMessagingService.notificationServiceUnavailable || FenberenApplication.isAmazonBuild()) {
			// This branch covers guests, an unavailable messaging service and Amazon builds; since
			// notificationsUnavailable hides the whole container for guests and Amazon, the
			// device-unsupported message is shown only in the service-unavailable case.
			notificationsUnavailable(getString(R.string.gcm_fatal_error_device_unsupported));
		} else {
			// Made visible explicitly because notificationsUnavailable may have hidden it on an
			// earlier refresh.
			findViewById(R.id.notificationsMainContainer).setVisibility(View.VISIBLE);
			// Set checkbox/toggle button current state
			notificationsCheckBox.setChecked(FenberenFirebaseMessagingService.getUserNotificationsPreference(getActivity().getApplication()));
			// Make checkbox visible
			notificationsCheckBox.setVisibility(View.VISIBLE);
			// The spinner is hidden once the saved preference has been applied to the checkbox.
			notificationsProgressBar.setVisibility(View.GONE);

			// Attached after the saved state is applied above. Any later setChecked that actually
			// changes the state, such as one from togglePushNotesReceiver or a repeated refresh,
			// also runs this listener and so registers or deregisters the device.
			notificationsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						FenberenFirebaseInstanceIDService.registerDevice(getActivity());
					} else {
						FenberenFirebaseInstanceIDService.deregisterDevice(getActivity());
					}

					// The choice is stored under "firebaseUserNotificationPref" after the register
					// or deregister call has been started.
					addBoolean("firebaseUserNotificationPref", isChecked);
				}
			});

			// Allow setting on click
			notificationsContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// performClick toggles the checkbox, so tapping anywhere on the row runs the
					// same checked-change listener as tapping the box.
					notificationsCheckBox.performClick();
				}
			});
		}
	}
	
	/**
	 * Hides and sets subscription views for a network error to 
	 * get subscription source information.
	 */
	private void showSubSourceNetworkErrorLayout(){
		((View)userAccountType.getParent()).setVisibility(View.GONE);
		
		// The error label is built from two string resources with the literal " retrieval "
		// between them.
		subscriptionButton.setText(getString(R.string.General_Subscription) + " retrieval " + getString(R.string.General_Error));
		subscriptionTime.setText(R.string.General_TryAgain);
		
		subscribeContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping retries the full network check and subscription-source request.
				performSettingsApiCalls();
			}
		});
	}

	/**
	 * Un-registers the togglePushNotesReceiver broadcast receiver.
	 */
	private void unRegisterPushNotesReceiver() {
		// Paired with registerPushNotesReceiver: onResume registers and onPause unregisters.
		unregisterReceiver(togglePushNotesReceiver);
	}

	/**
	 * Updates the text of the linking/linked info on the Social Settings UI.
	 */
	private void updateSocialStatusText() {
		// Either shared-preference flag counts as linked; otherwise an Amazon login (type 2) shows
		// a blank status and every other type shows the not-linked text.
		boolean facebookLinked = FenberenApplication.Fenberen.getSharedPrefs().getBoolean("facebookLinked", false);
		boolean autologinGP = FenberenApplication.Fenberen.getSharedPrefs().getBoolean("autologinGP", false);
		if(facebookLinked || autologinGP){
			socialStatusText.setText(getString(R.string.Settings_LinkedOn));	
		}
		else if (Fenberen.getProfile().getLoginType() == 2) {
			socialStatusText.setText("");
		}
		else{
			socialStatusText.setText(getString(R.string.Settings_LinkedOff));
		}
	}

    public void changePassword(View v) {
    	 // A new dialog is built each time and replaces any earlier reference in dialogPass.
    	 dialogPass = new Dialog(SettingsFragment.this);
         dialogPass.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialogPass.setContentView(R.layout.changepass_dialog);
         dialogPass.setCancelable(true);
         
         final EditText password = (EditText)dialogPass.findViewById(R.id.SettingsPassword);
         final EditText passwordRepeat = (EditText)dialogPass.findViewById(R.id.SettingsPasswordRepeat);
         TextView confirmButton = (TextView)dialogPass.findViewById(R.id.confirmPasswordChangeButton);
         TextView cancelButton = (TextView)dialogPass.findViewById(R.id.cancelPasswordChangeButton);
         
         confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AuthUtils authUtils = new AuthUtils(FenberenApplication.Fenberen);
				// validatePasswords returns an array whose first element is the string "true" when
				// the pair is acceptable and whose second element is the message shown otherwise.
				String[] validatePasswordArry = authUtils.validatePasswords(password.getText().toString(), passwordRepeat.getText().toString());
				if (TextUtils.equals(validatePasswordArry[0], "true")) {
					// The new password is trimmed here, while validation above received the
					// untrimmed text.
					String newPassword = password.getText().toString().trim();
					UserProfile up = FenberenApplication.Fenberen.getProfile();
					String oldPassword = up.getPassword();
					// The live profile is changed before the request is sent; ChangePassword
					// restores oldPassword if the server update fails.
					up.setPassword(newPassword);
					new ChangePassword(newPassword, oldPassword).execute(up);
					// The dialog closes right away; progress is then shown by the task's own
					// ProgressDialog.
					dialogPass.dismiss();
				} else {
					AlertFactory alert = new AlertFactory(SettingsFragment.this);
					alert.alert(SettingsFragment.this, getString(R.string.General_Sorry), validatePasswordArry[1]);
				}
			}
		});
         
         cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogPass.dismiss();
			}
		});
         // Sized before it is shown; onConfigurationChanged resizes it again on rotation.
         configurePassDialogSize();
         
         dialogPass.show();
    }

    @Override
    public void developerOptionSelect(View developerOption){
    	super.developerOptionSelect(developerOption);
    	
    	// The developer option refreshes the screen the same way as after a completed subscription
    	// purchase.
    	if(developerOption.getId() == R.id.updateUIAfterSubscriptionPurchase){
    		fragmentConversionUpdateUI(true);
    	}
    }

    @Override
    public boolean fragmentConversionGoBackToSubscriptionAfterLogin(){
    	// Resumes the subscribe flow after a guest has logged in and reports the event as handled.
    	doSubscribe(null, this, TAG);
    	
    	return true;
    }
	
    @Override
    public void fragmentConversionOnActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Request code 31 is the one subscribe passes to redirectGuestToLoginScreen, so this runs
    	// after a guest logs in successfully from that redirect.
    	if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			accountUsername.setText(Fenberen.getProfile().getEmail());
			
			UserProfile userProfile = Fenberen.getProfile();
			
			// If the profile is still in the logged-out state (-2), the password and social
			// sections stay as they were.
			if(userProfile.getLoginType() != -2){
				findViewById(R.id.changePasswordContainer).setVisibility(View.VISIBLE);
				checkInitializeSocialLoginUI(userProfile);
			}
		}
    }
    
    @Override
    public boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent keyEvent){
    	
    	// Key events are never consumed here, so the host handles them normally.
    	return false;
    }
    
    @Override
    public boolean fragmentConversionReinitializeBilling(){
    	// Amazon builds are detected by package name and set their billing handler in onStart
    	// instead.
    	if(!getPackageName().contains("amazon")){
    		setBillingHandler(TAG);
    	}
    	
    	return true;
    }
	
	@Override
	public void fragmentConversionUpdateUI(boolean isHiddenManually){
		// Returns before touching any view when the application state is gone or the fragment is
		// no longer alive.
		if(FenberenApplication.amIDead() || !FenberenActivity.isFragmentAlive(this)){ return; }
		
		super.fragmentConversionUpdateUI(isHiddenManually);
		
		UserProfile userProfile =  FenberenApplication.Fenberen.getProfile();
		// Account details come first, then the social row, then the asynchronous subscription
		// request, and finally the notification controls.
		setupAccountDetails(userProfile);
		checkInitializeSocialLoginUI(userProfile);
		performSettingsApiCalls();
		setupPushNotesUI();
	}

	public void goToPage(View v) {
		Bundle infoBundle = new Bundle();
		String infoUrl = null;
		// About and terms both open the INFO fragment with an "info" key naming the page; feedback
		// opens a mail client and returns early.
		if (v.getId() == R.id.aboutContainer) {
			infoUrl = "about";
			infoBundle.putString("info", infoUrl);
		} else if (v.getId() == R.id.termsContainer) {
			infoUrl = "terms";
			infoBundle.putString("info", infoUrl);
		} else if (v.getId() == R.id.sendFeedbackContainer) {
			Intent newSendToIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			String uriText = getString(R.string.General_MailToFenberen) + "?subject=" + getString(R.string.General_FenberenMailSubjectLine);
			// Spaces are encoded by hand before parsing; for example a subject "Hello There"
			// becomes "Hello%20There" in the mailto URI.
			uriText = uriText.replace(" ", "%20");
			Uri uri = Uri.parse(uriText);
			newSendToIntent.setData(uri);
			// With no mail app installed startActivity throws, and the exception is caught to show
			// an explanatory alert instead of crashing.
			try {
				startActivity(newSendToIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Mail Client - Activity not found exception");
				alertFactory.alert(this, getString(R.string.Settings_CantLocateEmailClientTitle), (getString(R.string.Settings_CantLocateEmailClientDesc)));
			}
			// Stops here so the feedback case does not also navigate to the INFO fragment.
			return;
		}

		((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.INFO, 0, infoBundle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logging.logInfoIfEnabled(TAG, "onActivityCreated called", 4);
		
		// goToPage uses this factory for its no-mail-client alert, so it has to exist before any
		// row is tapped.
		alertFactory = new AlertFactory(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		trackActivityView("/fenberenSettings");
		allThingsVideo.setSettingsVideoQualityTextAndListeners(toggleVideoQualityTextView);
		// Developer options are shown only when logging is enabled for the application.
		enableOrDisableDeveloperOptions(FenberenApplication.IS_LOGGING_ON, (RelativeLayout) findViewById(R.id.settingsRootLayout));
		Time time = new Time();
		time.setToNow();
		UserProfile userProfile = Fenberen.getProfile();
		
		if(userProfile != null){
			// Subscribed when the stored subscription time lies after now in milliseconds; for
			// example, a stored value one day ahead gives true, one second in the past gives
			// false.
			this.isSubscriber = ( (Fenberen.subscriptionTime > time.toMillis(false)) );
			setupAccountDetails(userProfile);
			performSettingsApiCalls();
			
			// A package name containing "au" anywhere adds an " AU" suffix to the version text.
			if (getApplicationContext().getPackageName().contains("au")) {
				((TextView) findViewById(R.id.versionTitleText)).setText(getString(R.string.General_FenberenVersionText) + Fenberen.appVersion() + " AU");
			} else {
				((TextView) findViewById(R.id.versionTitleText)).setText(getString(R.string.General_FenberenVersionText)+Fenberen.appVersion());
			}
			
			setupPushNotesUI();
			
			// Amazon builds set their billing handler in onStart.
			if(!getPackageName().contains("amazon")){
				// Non-Amazon builds set their billing handler here, once the profile is known to
				// exist.
				setBillingHandler(TAG);
			}
			
			// Tapping the row forwards to the quality text view, which received its own listener
			// from setSettingsVideoQualityTextAndListeners above.
			videoQualityContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleVideoQualityTextView.performClick();
				}
			});
		}
		else{
			// Without a profile nothing on the screen is populated and the screen is closed.
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The codec picker is dismissed on any configuration change; the password dialog is
		// resized only if it exists and is showing.
		allThingsVideo.mVideoCodecs.dismissCodecPicker();
		if(this.dialogPass != null && this.dialogPass.isShowing()){
			configurePassDialogSize();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; every view field bound below has to be set before
		// onActivityCreated and the refresh methods use it.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_fragment, container, false);

		// Sign in/out stuff
		rootView.findViewById(R.id.signOutInContainer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginDelegate) getActivity()).toggleLogin(FenberenApplication.Fenberen.getProfile());
			}
		});
		
		//Set text views
		accountUsername = (TextView) rootView.findViewById(R.id.accountUsernameTextView);
		userAccountType = (TextView) rootView.findViewById(R.id.userAccountType);
		notificationsCheckBox = (CheckBox) rootView.findViewById(R.id.notificationsCheckBox);
		subscriptionTime = (TextView) rootView.findViewById(R.id.settingsSubscriptionTime);
		terms = (TextView) rootView.findViewById(R.id.termsAndPrivacyButtonTextView);
		help = (TextView) rootView.findViewById(R.id.sendFeedbackOrGetHelpButtonTextView);
		about = (TextView) rootView.findViewById(R.id.aboutButtonTextView);
		subscriptionButton = (TextView) rootView.findViewById(R.id.subscribeOrUnsubscribeButtonTextView);
		socialStatusType = (TextView) rootView.findViewById(R.id.toggleSocialTextView);
		socialStatusText = (TextView) rootView.findViewById(R.id.toggleSocialTextViewStatus);
		notificationsProgressBar = (ProgressBar) rootView.findViewById(R.id.notificationsProgressBar);
		toggleVideoQualityTextView = (TextView) rootView.findViewById(R.id.SettingsToggleVideoQualityTextView);
		
		socialInfoContainer = (LinearLayout) rootView.findViewById(R.id.socialInfoContainer);
		socialInfoImageView = (ImageView)rootView.findViewById(R.id.socialInfoImageView);
		notificationsContainer = (RelativeLayout)rootView.findViewById(R.id.notificationsContainer);
		videoQualityContainer = (LinearLayout)rootView.findViewById(R.id.videoQualityContainer);
		subscribeContainer = (LinearLayout)rootView.findViewById(R.id.subscribeContainer);
		
		rootView.findViewById(R.id.openSourceLicensesContainer).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The extra license is registered on each tap, before the dialog is built with the
				// app's own license and the bundled notices resource.
				LicenseResolver.registerLicense(new LicenseFacebook());

				new LicensesDialog.Builder(getActivity())
				.setIncludeOwnLicense(true)
			    .setNotices(R.raw.notices)
			    .build()
			    .show();
			}
		});
		
		// The inflated root is handed to the superclass as its container, and the view actually
		// shown is whatever the superclass returns.
		return super.onCreateView(inflater, rootView, savedInstanceState);
	}
	
@Override
public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);

	// The social row is refreshed only when the fragment becomes visible again.
	if(!hidden)checkInitializeSocialLoginUI(FenberenApplication.Fenberen.getProfile());
}
	
	@Override
	public void onPause() {
		// Unregistered before the superclass pause, mirroring the registration done in onResume.
		unRegisterPushNotesReceiver();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Set social view contents
		if(!FenberenApplication.amIDead()){
			// When amIDead is true both the social refresh and the receiver registration are
			// skipped.
			checkInitializeSocialLoginUI(FenberenApplication.Fenberen.getProfile());

			// Register current broadcast receiver
			registerPushNotesReceiver();
		}
		
		super.onResume();
	}

    public void onSignOut() {
        finish();
    }

	@Override
	public void onStart() {
		super.onStart();
		// An analytics session and page view are started on every start of the fragment.
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();

		if (getPackageName().contains("amazon")) {
			// Amazon builds set their billing handler here rather than in onActivityCreated.
			setBillingHandler(TAG);
		}
	}

	@Override
	public void setActionBarLayout() {
		// The toolbar title comes from the current fragment enum and must be set before the
		// superclass builds the toolbar.
		qFragmentToolbarTitleText = getString(this.mCurrentFenberenFragmentEnum.getCurrentFragmentMenuTitleResource());
		super.setActionBarLayout();
	}
	
	/**
	 * Sets the click listener for the socialInfoContainer
	 * (depends on use account login type)
	 */
	public void setSocialInfoContainerClickListener(){
		// Stays null for Amazon logins (type 2), so setting it below clears any listener left from
		// an earlier login type.
		OnClickListener socialInfoClickList = null;
		//Set up the standard click listener if we have a login type other than Amazon...
        if(Fenberen.getProfile().getLoginType() != 2){
        	Logging.logInfoIfEnabled(TAG, "setSocialInfoContainerClickListener :: Setting standard click listener for socialInfoContainer.", 4);

        	socialInfoClickList = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle socialSettingsBundle = new Bundle();
					// The provider label currently displayed is passed to the social settings
					// fragment as "socialType".
					socialSettingsBundle.putString("socialType", socialStatusType.getText().toString());
					((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETTINGS_SOCIAL, 0, socialSettingsBundle);
				}
			};
        }
        
        socialInfoContainer.setOnClickListener(socialInfoClickList);
	}

	/**
	 * Receives the user's notification choice broadcast and
	 * updates the notification checkbox accordingly.
	 */
	private final BroadcastReceiver togglePushNotesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A missing extra defaults to false, which leaves the checkbox unchecked.
			boolean userPushChoice = intent.getExtras().getBoolean("INTENT_EXTRA_NOTIFICATION_USER_CHOICE", false);
			Logging.logInfoIfEnabled(TAG, "FIREBASE togglePushNotesReceiver - userPushChoise - " + userPushChoice, 3);

			notificationsCheckBox.setChecked(userPushChoice);
			notificationsCheckBox.setVisibility(View.VISIBLE);
			// Hiding the spinner and showing the checkbox ends any pending state the row was in.
			notificationsProgressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Handles the subscription source response and updates
	 * the subscription views accordingly.
	 */
	private FenberenApiSyncListener setSubscriptionSourceUIListener = new FenberenApiSyncListener() {

		@Override
		public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {

			// The response can arrive after the fragment has gone, so views are left untouched in
			// that case.
			if(!FenberenActivity.isFragmentAlive(SettingsFragment.this)){
				Logging.logInfoIfEnabled(TAG, "setSubscriptionSourceUIListener :: Fragment isn't alive.  Not setting subscription source on UI elements!", 5);
				return;
			}

			// A null response is treated as a network failure: the progress dialog is closed and
			// the retry layout shown.
			if (apiResponse == null) {
				Logging.logInfoIfEnabled(TAG, "apiResponse is null....cannot proceed!", 3);
				cancelProgressDialog();
				showSubSourceNetworkErrorLayout();
			} else if (apiResponse.get("source") != null) {
				String subscriptionSource = apiResponse.get("source").toString();
				// The flag is re-read at response time, so the views chosen below reflect the
				// latest subscription state.
				isSubscriber = FenberenActivity.isUserSubscribed();
				
				// The raw source string is stored on BillingPicker before any branch runs,
				// including the unknown one.
				BillingPicker.currentSubscriptionSource = subscriptionSource;
				
				// Google is matched by the exact name, by any source containing "publisher", or by
				// "google-in-app"; all three set mechanism 0 and display as "(Google)" because
				// "AndroidPublisher" is passed on.
				if (subscriptionSource.equalsIgnoreCase("AndroidPublisher") || subscriptionSource.toLowerCase().contains("publisher") || subscriptionSource.equalsIgnoreCase("google-in-app")) {
					Logging.logInfoIfEnabled(TAG, "getSubSourceListener :: AndroidPublisher", 3);
					BillingPicker.setCurrentBillingMechansim(0);
					cancelProgressDialog();
					if (isSubscriber) {
						setActiveSubscriptionViews("AndroidPublisher", false);
					} else{
						setInfoForNonSubscriber();
					}
				} else if (subscriptionSource.equalsIgnoreCase("promocode")) {
					Logging.logInfoIfEnabled(TAG, "getSubSourceListener :: promocode", 3);
					// Promo-code subscriptions set mechanism -2; the Amazon branch below leaves
					// the mechanism unchanged.
					BillingPicker.setCurrentBillingMechansim(-2);
					cancelProgressDialog();
					if (isSubscriber) { setActiveSubscriptionViews("promocode", false); }
					else { setInfoForNonSubscriber(); }
				} else if (subscriptionSource.equalsIgnoreCase("Amazon")) {
					cancelProgressDialog();

					if (isSubscriber) { setActiveSubscriptionViews("Amazon", false); } 
					else { setInfoForNonSubscriber(); }
				} else {
					Logging.logInfoIfEnabled(TAG, "getSubSourceListener :: subsource unknown!", 5);

					cancelProgressDialog();
					// An unrecognised source falls back to setUnknownSubscriptionViews, which
					// relies on isSubscriber refreshed just above.
					setUnknownSubscriptionViews();
				}
			} else {
				// A response without a "source" key only closes the progress dialog and leaves the
				// subscription views unchanged.
				cancelProgressDialog();
			}
		}

		// Casts the host to FenberenActivity to close its progress dialog.
		private void cancelProgressDialog(){
			((FenberenActivity) getActivity()).dismissProgressDialog();
		}
	};
	
	public void subscribe(final View clickedView) {
		
		if (isGuestUser()){
			// Guests are sent to log in with request code 31, which
			// fragmentConversionOnActivityResult handles on return.
			redirectGuestToLoginScreen(31);
		}
		else{
			Logging.logInfoIfEnabled(TAG, "Call to subscribe triggered!", 4);
			BillingHelper.doSubscribe(clickedView, this, TAG);
		}
	}

	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}

	@Override
	public void trackActivityView(String screenName) {
		AnalyticsUtils.getInstance(SettingsFragment.this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(screenName);
	}
	
	public void unSubscribe(View v) {
		Logging.logInfoIfEnabled(TAG, "Call to un-subscribe triggered!", 4);
		// Hands the clicked view, the host activity and a "Settings" label to the unsubscribe
		// flow.
		BillingHelper.doUnsubscribe(v, this.getActivity(), "Settings");
	}

	/**
	 * onPreExecute shows pd on the UI thread, doInBackground calls UpdateProfile off the UI
	 * thread, and onPostExecute dismisses pd and reports success or restores the old password.
	 */
	private class ChangePassword extends AsyncTask<UserProfile, Void, Boolean> {
		private String newPassword, oldPassword;
		public ChangePassword(String newPassword, String oldPassword) { this.newPassword = newPassword; this.oldPassword = oldPassword; }

		@Override
		protected Boolean doInBackground(UserProfile... up) {
			UserProfile newUp = up[0];

			try {
				// Any exception is treated like a null result, so the task reports failure.
				newUp = newUp.UpdateProfile(SettingsFragment.this, Fenberen.getProfile(), newUp, R.string.web_services, R.string.secure_web_services);
			} catch (Exception e) {
				e.printStackTrace();
				newUp = null;
			}

			if (newUp != null)
				return true;

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			AlertFactory alertFactory = new AlertFactory(SettingsFragment.this);
			pd.dismiss();
			if (success) {
				alertFactory.alert(SettingsFragment.this, getString(R.string.Settings_Settings), getString(R.string.Settings_PasswordHasBeenChanged));
				// The stored password is rewritten only if a non-empty one was already saved;
				// otherwise the task ends after the success alert.
				if (getSetting("fenberenPassword") == null || getSetting("fenberenPassword").equals(""))
					return;

				addBoolean("qpe", true);
				// The new password's bytes are stored Base64-encoded with flags 0
				// (Base64.DEFAULT), together with the "qpe" flag set just above.
				addSetting("fenberenPassword", Base64.encodeToString(newPassword.getBytes(), 0));
			} else {
				// The live profile goes back to the password that the server still has.
				Fenberen.getProfile().setPassword(oldPassword);
				alertFactory.alert(SettingsFragment.this, getString(R.string.General_Error), getString(R.string.General_IssueUpdatingYourAccount));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pd is assigned here and dismissed in onPostExecute, so both must run on the same
			// task.
			pd = ProgressDialog.show(getActivity(), getString(R.string.Settings_Settings), getString(R.string.Settings_ChangingPassword));
		}
	}
}
