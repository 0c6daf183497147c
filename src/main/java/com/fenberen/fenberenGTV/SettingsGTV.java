/*
 * Builds the Android TV settings screen: a left column of menu rows, each carrying a numeric tag
 * that picks which panel is shown on the right, plus controls for the account, subscription,
 * password change, social-account linking, push notifications, overscan margin and video codec.
 * onCreate binds every view before calling super.onCreate, then fetches the subscription source
 * and sets up the two checkboxes, while onResume, onFinishLoginReg and updateUI refresh the
 * account labels through setupAccountDetails. The isSubscriber field and subSourceTypeAppendix are
 * written when the subscription-source response arrives and are read later by
 * doSubscribeOrUnsubscribe and unSubscribe. Network work finishes in listener callbacks or
 * AsyncTasks, and most of these fall back to showNetworkLostAlert, whose retry button reruns
 * performSettingsApiCalls and setupAccountDetails. The push-notification receiver is registered in
 * onResume and unregistered in onPause, so those two calls must stay paired.
 */
package com.fenberen.fenberenGTV;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrelia.json.FacebookConnect;
import com.syrelia.json.UserProfile;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.fenberen.auth.AuthUtils;
import com.fenberen.billing.BillingHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.EditTextWhiteBorder;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.services.FenberenFirebaseInstanceIDService;
import com.fenberen.services.FenberenFirebaseMessagingService;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.GeneralUtils;
import com.fenberen.utils.LicenseFacebook;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;
import com.fenberen.utils.SafeMargin;

import de.psdev.licensesdialog.LicenseResolver;
import de.psdev.licensesdialog.LicensesDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import org.apache.http.ParseException;

// This class controls the initialization of the settingsscreen layout on Android TV.

public class SettingsGTV extends FenberenActivityGTV {
	/**
	 * Used as the log tag and also as the key passed to setBillingHandler and doSubscribe.
	 */
	private static final String TAG = SettingsGTV.class.getSimpleName();
	
	/**
	 * Boolean intent extra: when it is true, processPostLogin opens the change-password panel
	 * instead of the account panel.
	 */
	public static final String INTENT_EXTRA_CHANGE_PASSWORD = "changePassword";
	
	/**
	 * These values must match the tags on the left-menu rows, because setMenuItemClicked parses a
	 * row's tag as an int and loadMenuContent switches on it. A tag that matches none of these
	 * shows no panel and only hides the device identifier.
	 */
	private static final int MENU_ACCOUNT_TAG = 1;
	private static final int MENU_HELP_TAG = 2;
	private static final int MENU_ABOUT_TAG = 3;
	private static final int MENU_TERMS_TAG = 4;
	private static final int MENU_CHANE_PASS_TAG = 5;
	private static final int MENU_SUBSCRIPTION = 6;
	private static final int MENU_LICENSES = 7;
	private static final int MENU_SIGN_OUT = 8;
		
	/**
	 * Shows the profile email. onResume and updateUI set it.
	 */
	TextView					accountRight;
	private TextView			subscriptionTime, subscriptionTimeRight, userAccountType;
	/**
	 * Its label switches between the subscribe text and the cancel-subscription text, depending on
	 * the subscription state.
	 */
	TextView					subscriptionButton;
	private LinearLayout		menuInfoContent, menuHelpContent, subscriptionContainer, signoutContainer;
	private LinearLayout		rightMainContainer;
	private TextView			menuHelpContentHeader, menuHelpContentBody, menuHelpContentIdentifier;
	private ScrollView			menuHelpScrollContainer;
	private LinearLayout		menuHelpScrollContainerChild;
	/**
	 * Each row gets the shared menuItemFocusChangeListener, and the tag on each row selects the
	 * panel it opens.
	 */
	private RelativeLayout		listmenuAccount, listmenuHelp, listmenuAbout, listmenuTerms, listmenuPassword, listmenuSubscription, listmenuSignOut;
	private RelativeLayout		listmenuLicenses;
	private LinearLayout		changepassContainer;
	private EditTextWhiteBorder	passwordEditText;
	private EditTextWhiteBorder	passwordRepeatEditText;
	private ButtonWhiteBorderRounded	videoQualityPickerBtn;
	private ButtonWhiteBorderRounded	passwordChangeBtn;
	private UserProfile			userProfile;
	
	AlertFactory					af;
	/**
	 * Cached subscription state. onCreate, updateUI and the subscription-source response write it.
	 * doSubscribeOrUnsubscribe and setUnknownSubscriptionViews read it.
	 */
	boolean							isSubscriber;
	/**
	 * Counts how many times About has been opened in this activity instance. Only the About case
	 * increments it and nothing resets it, so once it reaches 20 the identifier keeps showing on
	 * every later About visit.
	 */
	int								qShowDeviceIdCount;

	private TextView		socialStatusText;
	private TextView		socialStatusType;
	private CheckBox		safemarginCheckbox, notificationsCheckBox;
	private CheckBox		socialCheckbox;
	private ProgressBar		socialProgressBar;
	private ProgressBar		notificationsProgressBar;
	private TextView		socialSignedInAsText; 
	private ImageView		socialInfoImageView;
	/**
	 * The InitFacebookCheckboxes background thread and the link and unlink callbacks write this
	 * value. updateSocialStatusFB turns it into the status text and the checkbox state.
	 */
	private boolean	isFacebookLinked;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Created first so that showNetworkLostAlert, which performSettingsApiCalls can reach
		// later in this method, finds af set.
		af = new AlertFactory(this);
		
		// The layout must be inflated before any findViewById call below, otherwise every lookup
		// returns null.
		setContentView(R.layout.settingsscreen);

		trackActivityView("/fenberenSettings");
		
		accountRight 						= (TextView) findViewById(R.id.SettingsAccountRight);
		subscriptionTime 					= (TextView) findViewById(R.id.SettingsSubscriptionTime);
		subscriptionTimeRight 				= (TextView) findViewById(R.id.SettingsSubscriptionTimeRight);
		subscriptionButton 					= (TextView) findViewById(R.id.listmenuSubscriptionText);
		userAccountType						= (TextView) findViewById(R.id.userAccountType);
		notificationsCheckBox				= (CheckBox) findViewById(R.id.notificationsCheckBox);
		notificationsProgressBar			= (ProgressBar) findViewById(R.id.notificationsProgressBar);
		socialStatusType					= (TextView) findViewById(R.id.toggleSocialTextView);
		socialStatusText					= (TextView) findViewById(R.id.toggleSocialTextViewStatus);
		socialInfoImageView					= (ImageView) findViewById(R.id.socialInfoImageView);
		socialCheckbox						= (CheckBox) findViewById(R.id.socialCheckbox);
		safemarginCheckbox					= (CheckBox) findViewById(R.id.safemarginCheckBox);
		socialProgressBar					= (ProgressBar) findViewById(R.id.socialProgressBar);
		socialSignedInAsText				= (TextView) findViewById(R.id.signedInAsText);
		changepassContainer 				= (LinearLayout) findViewById(R.id.changepass_container);
		passwordEditText 					= (EditTextWhiteBorder) findViewById(R.id.passwordEditText);
		passwordRepeatEditText 				= (EditTextWhiteBorder) findViewById(R.id.passwordRepeatEditText);
		//Password: "done" on the repeat field moves focus to the change button
		passwordRepeatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		         if(actionId == EditorInfo.IME_ACTION_DONE) {
		        	 // Returns whether focus actually moved to the change button, so the editor
		        	 // action counts as handled only in that case.
		        	 return passwordChangeBtn.requestFocus();
		         }
		         return false;
		    }
		});
		
		passwordChangeBtn 					= (ButtonWhiteBorderRounded) findViewById(R.id.changepass_button);
		videoQualityPickerBtn 				= (ButtonWhiteBorderRounded) findViewById(R.id.videoQualityPickerBtn);
        signoutContainer 					= (LinearLayout) findViewById(R.id.signout_container);
        subscriptionContainer 				= (LinearLayout) findViewById(R.id.subscription_container);
        rightMainContainer 					= (LinearLayout) findViewById(R.id.right);

        listmenuAccount						= (RelativeLayout) findViewById(R.id.listmenuAccount);
		listmenuHelp 						= (RelativeLayout) findViewById(R.id.listmenuHelp);		
		listmenuAbout 						= (RelativeLayout) findViewById(R.id.listmenuAbout);
		listmenuTerms						= (RelativeLayout) findViewById(R.id.listmenuTerms);
		listmenuPassword					= (RelativeLayout) findViewById(R.id.listmenuPassword);
		listmenuSubscription				= (RelativeLayout) findViewById(R.id.listmenuSubscription);
        listmenuLicenses                    = (RelativeLayout) findViewById(R.id.listmenuLicenses);
		listmenuSignOut 					= (RelativeLayout) findViewById(R.id.listmenuSignOut);

		listmenuAccount.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuHelp.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuAbout.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuTerms.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuPassword.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuSubscription.setOnFocusChangeListener(menuItemFocusChangeListener);
        listmenuLicenses.setOnFocusChangeListener(menuItemFocusChangeListener);
		listmenuSignOut.setOnFocusChangeListener(menuItemFocusChangeListener);
		
		menuInfoContent 					= (LinearLayout) findViewById(R.id.menuInfoContent);
		menuHelpContent 					= (LinearLayout) findViewById(R.id.menuHelpContent);
		menuHelpContentHeader 				= (TextView) findViewById(R.id.menuHelpContentHeader);
		menuHelpContentBody 				= (TextView) findViewById(R.id.menuHelpContentBody);
		menuHelpContentIdentifier 			= (TextView) findViewById(R.id.menuHelpContentIdentifier);
		menuHelpScrollContainer 			= (ScrollView) findViewById(R.id.menuHelpScrollContainer);
		menuHelpScrollContainerChild 		= (LinearLayout) findViewById(R.id.menuHelpScrollContainerChild);

		// Runs only after every view field is bound, so any overridden method the superclass calls
		// during creation, such as updateUI, finds the fields set.
		super.onCreate(savedInstanceState);
		
		userProfile = FenberenApplication.Fenberen.getProfile();
		// Takes the subscription state once here. The subscription-source response and updateUI
		// overwrite it later.
		isSubscriber = isUserSubscribed();
		Logging.logInfoIfEnabled(TAG,"User is subscribed: " + isSubscriber,Log.DEBUG);
		
		// Non-Amazon devices register the billing handler once, here. Amazon boxes do it in
		// onStart instead, which runs on every start.
		if (FenberenApplication.isAmazonBox() == false)
		{
			setBillingHandler(TAG);
		}
		
		// Fills the hidden device identifier. loadMenuContent decides when it becomes visible.
		menuHelpContentIdentifier.setText(FenberenApplication.Fenberen.getProfile().getDevice());
		
		// Starts the subscription-source request, or shows the network alert when offline or when
		// there is no profile.
		performSettingsApiCalls();
		initNotificationCheckBox();
		initOverscanCheckBox();
		
		//This function enables DEV only options based on the logging state
		enableOrDisableDeveloperOptions(FenberenApplication.IS_LOGGING_ON,(LinearLayout) findViewById(R.id.SettingsGTVRootLayout));
		
		// The click listener is attached after the views are bound, because the listener reads
		// both password fields.
		passwordChangeBtn.setOnClickListener(passwordChangeBtnClickListener);
	}

	@Override
	public void onFinishLoginReg(int loginResult)
	{
		// After a login or registration finishes, the sign-in labels and the subscription source
		// have to be refreshed for the new profile.
		super.onFinishLoginReg(loginResult);
		setupAccountDetails();
		performSettingsApiCalls();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Overrides D-pad movement between the left menu, the top navigation and the right panel.
		// Returning true consumes the key, so the framework does not move focus.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// UP from the first controls of a right panel jumps straight to the top navigation
			// menu instead of leaving it to default focus search.
			if (videoQualityPickerBtn.isFocused() || changepassContainer.hasFocus()
					|| subscriptionContainer.hasFocus() || signoutContainer.hasFocus()) {
				qTVNavigationMenu.requestFocus();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// DOWN is swallowed on the bottom-most controls so focus cannot leave the panel or the
			// menu.
			if (findViewById(R.id.signout_button).isFocused() || passwordChangeBtn.isFocused()
					|| passwordEditText.isFocused() || passwordRepeatEditText.isFocused()
					|| findViewById(R.id.cancelSubscription_button).isFocused()
					|| findViewById(R.id.dontCancel_button).isFocused()
					|| listmenuSignOut.isFocused()) {
				return true;
			}
			// DOWN from the navigation item ibtn_text enters the right container and plays the
			// matching navigation sound by hand, because the key is consumed.
			if (getCurrentFocusedViewId() == R.id.ibtn_text) {
				rightMainContainer.requestFocus();
				rightMainContainer.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// RIGHT is swallowed on the right-most controls so focus stays inside the right panel.
			if (findViewById(R.id.signout_button).isFocused() || passwordChangeBtn.isFocused()
					|| videoQualityPickerBtn.isFocused()
					|| findViewById(R.id.cancelSubscription_button).isFocused()
					|| menuHelpScrollContainer.isFocused() || safemarginCheckbox.isFocused()
					|| notificationsCheckBox.isFocused() || socialCheckbox.isFocused()) {
				return true;
			}
			// Any focus inside the left column moves to the right container on RIGHT, whichever
			// row holds the focus.
			if (findViewById(R.id.left).findFocus() != null) {
				rightMainContainer.requestFocus();
				rightMainContainer.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				return true;
			}
			break;
		default: break;
		}
		// Keys that none of the cases consumed go to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		// Marks the settings item as current in the TV navigation menu.
		this.setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_SETTINGS);
		// Must pair with unRegisterPushNotesReceiver in onPause. Unregistering a receiver that is
		// not registered throws IllegalArgumentException, and registering again without
		// unregistering would register it twice.
		registerPushNotesReceiver();
		setupAccountDetails();
		// The email is written only when a profile exists. Otherwise the label keeps its previous
		// text.
		if (Fenberen.getProfile() != null) {
			accountRight.setText(Fenberen.getProfile().getEmail());
		}
		super.onResume();
	}

	@Override
	public void onPause()
	{
		
		// Clears focus from the picker button before the activity pauses.
		videoQualityPickerBtn.clearFocus();
		unRegisterPushNotesReceiver();
		super.onPause();
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        
		// Amazon boxes register the billing handler on every start instead of once in onCreate.
		if (FenberenApplication.isAmazonBox() == true) {
			setBillingHandler(TAG);
		}
    }
	
	//Determines what menu should be shown after the user login is processed
	@Override
	public void processPostLogin()
	{
		super.processPostLogin();
		updateUI(isUserSubscribed());
		// The extra defaults to false, so without it the account panel opens.
		boolean changePassword = getIntent().getBooleanExtra(INTENT_EXTRA_CHANGE_PASSWORD, false);
		RelativeLayout menuToOpen = listmenuAccount; 
		if(changePassword)
		{
			menuToOpen = listmenuPassword;
		}
		// The row's own tag decides the panel. For example, listmenuPassword leads to the
		// MENU_CHANE_PASS_TAG case when its tag parses to 5.
		setMenuItemClicked(menuToOpen);
		
	}
	
	/**
	 * Chooses between the signed-in and signed-out labels from the profile's login type. For
	 * example, login type 0 builds the Facebook social controls and shows the social section, and
	 * -2 relabels everything as sign-in and hides both the password row and the social section.
	 */
	private void setupAccountDetails() {
		userProfile = Fenberen.getProfile();
		if(userProfile != null)		
		{
			// -2: logged off, -1: no social account linked
			if(userProfile.getLoginType() != -2)
			{
				if (userProfile.getLoginType() == -1) {
					findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.GONE);
				}
				else {
					createSettingsForSocialLoginType(userProfile.getLoginType());
					findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.VISIBLE);
				}
				
				((TextView) findViewById(R.id.signinorout_sectiontitle)).setText(getString(R.string.Settings_LogOut));
				((TextView) findViewById(R.id.signinorout_sectionsubtitle)).setText(getString(R.string.Settings_signout_descr));
				((ButtonWhiteBorderRounded) findViewById(R.id.signout_button)).setText(getString(R.string.Settings_LogOut));
				((TextView) findViewById(R.id.listmenuSignOutText)).setText(getString(R.string.Settings_LogOut));
				// The change-password row is offered only while signed in.
				listmenuPassword.setVisibility(View.VISIBLE);
			}
			else {
				((TextView) findViewById(R.id.signinorout_sectiontitle)).setText(getString(R.string.Settings_LogIn));
				((TextView) findViewById(R.id.signinorout_sectionsubtitle)).setText(getString(R.string.Login_title_signin_to_fenberen));
				((ButtonWhiteBorderRounded) findViewById(R.id.signout_button)).setText(getString(R.string.Settings_LogIn));
				((TextView) findViewById(R.id.listmenuSignOutText)).setText(getString(R.string.Settings_LogIn));
				listmenuPassword.setVisibility(View.GONE);
				findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.GONE);
				
			}
		} 
		else {
			Logging.logInfoIfEnabled(TAG,"Could not set account details....userProfile object is null!",Log.DEBUG);
		}
	}

	/**
	 * Needs both a network connection and a profile. A missing profile also leads to the
	 * network-lost alert.
	 */
	private void performSettingsApiCalls() {
		if (Fenberen.isNetworkAvailable() == true && Fenberen.getProfile() != null) {
			getAndSetSubscriptionSourceAndInfo();	
		}
		else showNetworkLostAlert();
	}

	private void showNetworkLostAlert() {
		// Opens a new alert only when af's dialog is not already showing, so repeated failures do
		// not stack dialogs.
		if (af != null && af.getAlertDialog().isShowing() == false) {
			this.af.alertWithOptions(this,getString(R.string.General_NetworkUnavailable), getString(R.string.General_TryAgain), getString(R.string.General_OK), getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					// Try Again reruns both the subscription fetch and the account labels. If the
					// device is still offline, the alert opens again.
					case DialogInterface.BUTTON_POSITIVE:
						af.getAlertDialog().cancel();
						performSettingsApiCalls();
						setupAccountDetails();
						break;
					// Cancel closes the whole settings screen.
					case DialogInterface.BUTTON_NEGATIVE:
						af.getAlertDialog().cancel();
						SettingsGTV.this.finish();
						break;
					default: break;
					}
				}
			});
		}
		else {
			Logging.logInfoIfEnabled(TAG,"showNetworkLostAlert :: Alert is already showing...",Log.ERROR);
		}
	}

	/**
	 * Repaints every sibling of the row whose focus changed: the focused row gets a blue
	 * background and black text, and each other row, including one that just lost focus, gets a
	 * transparent background and white text. Every child of the parent must be a RelativeLayout
	 * whose first child is a TextView, otherwise the casts throw.
	 */
	private View.OnFocusChangeListener menuItemFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            ViewGroup viewGroup = (ViewGroup)v.getParent();
            for(int i=0;i<viewGroup.getChildCount();i++){
            	View childAt = viewGroup.getChildAt(i);
            	if(childAt.equals(v) && hasFocus)
				{
					childAt.setBackgroundColor(getResources()
							.getColor(R.color.blue_focused));
					((TextView) ((RelativeLayout) childAt).getChildAt(0))
							.setTextColor(getResources().getColor(
									R.color.black));
				}
				else {
					childAt.setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					((TextView) ((RelativeLayout) childAt).getChildAt(0))
							.setTextColor(getResources().getColor(
									R.color.white));
				}
            }
        }
	};
	
	/**
	 * Hides all five right-hand sections and then shows the one passed in, so at most one of them
	 * is visible afterwards.
	 */
	private void setRightContainerVisible(View view)
	{
		//If adding more right container sections, hide them below as well
		menuInfoContent.setVisibility(View.GONE);
		menuHelpContent.setVisibility(View.GONE);
		subscriptionContainer.setVisibility(View.GONE);
		changepassContainer.setVisibility(View.GONE);
		signoutContainer.setVisibility(View.GONE);

		view.setVisibility(View.VISIBLE);

	}
	
	/**
	 * The view's tag must hold an integer string, otherwise parseInt throws NumberFormatException.
	 * Clicks from other views, such as the one passed by doSubscribeOrUnsubscribe, also rely on
	 * their own tag.
	 */
	public void setMenuItemClicked(View view) {
		int menuTag = Integer.parseInt(view.getTag().toString());
		loadMenuContent(menuTag);
	}
	
	/**
	 * Shows the right-hand section for the tag and fills its content. The help, about and terms
	 * panels share one container and only swap their texts.
	 */
	private void loadMenuContent(int menuTag) {
		switch(menuTag){
	        case MENU_ACCOUNT_TAG:
	        	setRightContainerVisible(menuInfoContent);

				// A one-shot global layout listener: after the account panel lays out, it resets
				// the video quality button's text to white and then removes itself.
				rightMainContainer.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								videoQualityPickerBtn.setTextColor(getResources()
										.getColor(R.color.white));
								// Removing a listener from an observer that is no longer alive
								// throws IllegalStateException, so the isAlive check comes first.
								if (rightMainContainer
										.getViewTreeObserver()
										.isAlive())
									rightMainContainer
											.getViewTreeObserver()
											.removeGlobalOnLayoutListener(
													this);
							}
						});

	        	break;
	        case MENU_HELP_TAG:
	        	
	        	setRightContainerVisible(menuHelpContent);
	        	menuHelpContentHeader.setText(R.string.Settings_menuHelpText);
	        	menuHelpContentBody.setText(R.string.Settings_helpText);
	        	// Called after the new text is set, so the next layout pass measures the new
	        	// content when deciding whether it can scroll.
	        	setHelpContentTextFocusableOrNot();
	        	
	        	break;
	        case MENU_ABOUT_TAG:
	        	// Incremented before the switch ends. The check after the switch uses the updated
	        	// count.
	        	qShowDeviceIdCount++;
	        	
	        	setRightContainerVisible(menuHelpContent);
	        	menuHelpContentHeader.setText(R.string.General_AboutFenberen);
	        	menuHelpContentBody.setText(R.string.About);
	        	setHelpContentTextFocusableOrNot();
	        	
	        	break;
	        case MENU_TERMS_TAG:
	        	
	        	setRightContainerVisible(menuHelpContent);
	        	menuHelpContentHeader.setText(R.string.General_TermsConditionsPrivacyPolicy);
	        	
	        	// The terms text is read from a raw resource as HTML and rendered into styled text
	        	// for the body view.
	        	final String tempString = GeneralUtils.loadTemsAndPrivacyRawFile(this.getResources());
	        	@SuppressWarnings("deprecation")
				Spanned fromHtml = Html.fromHtml(tempString);
	        	
	        	menuHelpContentBody.setText(fromHtml);
	        	setHelpContentTextFocusableOrNot();
	        	
	        	break;
	        case MENU_CHANE_PASS_TAG:
	        	
	        	setRightContainerVisible(changepassContainer);
	        	// Calls the row focus listener by hand with hasFocus true so the password row
	        	// stays highlighted, even though real focus moves into the password field in the
	        	// right panel.
	        	listmenuPassword.getOnFocusChangeListener().onFocusChange(listmenuPassword, true);

	        	passwordEditText.requestFocus();
	        	// Both fields copy the button's typeface, so the entered text uses the same font
	        	// as the button.
	        	passwordEditText.setTypeface(passwordChangeBtn.getTypeface());
	        	passwordRepeatEditText.setTypeface(passwordChangeBtn.getTypeface());
	        	
	        	break;
	        case MENU_SUBSCRIPTION:
                setRightContainerVisible(subscriptionContainer);
                break;
            case MENU_LICENSES:
                // Registers the extra license type each time before the dialog is built from the
                // notices resource. This case opens a dialog and leaves the right panel as it was.
                LicenseResolver.registerLicense(new LicenseFacebook());
                LicensesDialog licensesDialog = new LicensesDialog.Builder(this)
                        .setNotices(R.raw.notices)
                        .build();

                licensesDialog.show();
                break;
	        case MENU_SIGN_OUT:
	        	setRightContainerVisible(signoutContainer);

	        	break;
	    }
		// The device id is only revealed after opening "About" 20 times
		if(menuTag == MENU_ABOUT_TAG) {
			// For example, the 19th About opening leaves the identifier hidden and the 20th shows
			// it. After that, any other menu hides it again and the next About opening shows it
			// immediately.
			if(qShowDeviceIdCount >= 20 && menuHelpContentIdentifier.getVisibility() != View.VISIBLE)
	        	menuHelpContentIdentifier.setVisibility(View.VISIBLE);
		} else {
			menuHelpContentIdentifier.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Makes the help scroll view focusable only when its content can scroll, so the D-pad does not
	 * stop on a panel that cannot move. The check runs once, after the next layout pass, and then
	 * removes its listener.
	 */
	private void setHelpContentTextFocusableOrNot() {
		menuHelpScrollContainerChild.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
	        @SuppressWarnings("deprecation")
	        @Override
	        public void onGlobalLayout() {
	        	// Only focusable when the content is taller than the visible scroll area
	        	boolean shouldFocus = ( (menuHelpScrollContainer.getHeight() )
                      - menuHelpScrollContainer.getPaddingTop()
                      - menuHelpScrollContainer.getPaddingBottom() )
                      < menuHelpScrollContainerChild.getHeight();
	        	
	        	menuHelpScrollContainer.setFocusable(shouldFocus);
            	if(menuHelpScrollContainerChild.getViewTreeObserver().isAlive())
            		menuHelpScrollContainerChild.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }

	    });
	}

	/**
	 * Basic-user labels. The date on the right is cleared because there is no end date to show.
	 */
	private void setInfoForNonSubscriber() {
		subscriptionTime.setText(R.string.Settings_YouAreBasicUser);
		subscriptionButton.setText(R.string.General_Subscribe);
		userAccountType.setText(R.string.Settings_LawnSeatsBasicUser);
		subscriptionTimeRight.setText("");
	}
	
	/**
	 * A subscriber gets the panel selected by the clicked view's tag. Anyone else goes into the
	 * purchase flow.
	 */
	public void doSubscribeOrUnsubscribe(View view)
	{
    	if (isSubscriber == true) {
    		setMenuItemClicked(view);
    	} 
    	else doSubscribe(view,this,TAG);
	}
	
	@Override
	public void goBackToSubscriptionAfterLogin(){
		super.goBackToSubscriptionAfterLogin();
		// Restarts the purchase flow after a login that began from the subscription path. No
		// source view exists here, so it passes null.
		doSubscribe(null,this,TAG);
	}
	
	@Override
	public void trackActivityView(String page){
		// Page views pass the analytics tracking code to getInstance. trackActivityEvent uses the
		// one-argument form.
		AnalyticsUtils.getInstance(SettingsGTV.this,FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(page);
	}
	
	@Override
	public void trackActivityEvent(String category,String action,String label,int value){
		AnalyticsUtils.getInstance(SettingsGTV.this).trackEvent(category, action, label, value);
	}
	
	/**
	 * Needs a profile with a token. performSettingsApiCalls checks for the profile before calling
	 * this, and the response arrives in setSubscriptionSourceUIListener.
	 */
	public void getAndSetSubscriptionSourceAndInfo() {
		BillingHelper.getSubscriptionSource(this,Fenberen.getProfile().getToken().getJsonString(),
				setSubscriptionSourceUIListener,R.string.web_services,R.string.secure_web_services);
	}

	/**
	 * Set by setActiveSubscriptionViews and read by unSubscribe to decide which cancel path
	 * applies.
	 */
	String subSourceTypeAppendix = "";

	private FenberenApiSyncListener setSubscriptionSourceUIListener =
			new FenberenApiSyncListener() {
		
		private void cancelProgressDialog(){
			dismissProgressDialog();
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public void onResponseReceived(HashMap apiReponse, String wsCallName, String wsFullUrl, String wsResponse) {

			String tag = "getSubSourceListener :: ";
			
			// A null response counts as a network failure and leads to the network-lost alert.
			if (apiReponse != null) {
				if(apiReponse.get("source") != null)
				{
					String subSourceType = apiReponse.get("source").toString();
					// The subscription flag is refreshed from the shared state each time a
					// response arrives, before the source decides which labels to show.
					isSubscriber = FenberenActivity.isUserSubscribed();
					BillingPicker.currentSubscriptionSource = subSourceType;
					// Treated as Google billing when the source equals "AndroidPublisher" or
					// "google-in-app", or contains "publisher" in any case. For example,
					// "PlayPublisher" also takes this branch.
					if (subSourceType.equalsIgnoreCase("AndroidPublisher") == true || subSourceType.toLowerCase().contains("publisher") == true || subSourceType.equalsIgnoreCase("google-in-app")) {
						Logging.logInfoIfEnabled(TAG,tag + "AndroidPublisher",Log.DEBUG);
						BillingPicker.setCurrentBillingMechansim(0);
						cancelProgressDialog();
						// Subscribers get the active-subscription labels and return. A
						// non-subscriber with a known source falls through to
						// setInfoForNonSubscriber below.
						if (isSubscriber == true){
							setActiveSubscriptionViews("AndroidPublisher",false); 
							return;}
					}
					else if (subSourceType.equalsIgnoreCase("promocode") == true)
					{
						Logging.logInfoIfEnabled(TAG,tag + "promocode",Log.DEBUG);
						BillingPicker.setCurrentBillingMechansim(-2);
						cancelProgressDialog();
						if (isSubscriber == true){
							setActiveSubscriptionViews("promocode",false);
							return;}
					}
					else if (subSourceType.equalsIgnoreCase("Amazon") == true)
					{
						cancelProgressDialog();
						if (isSubscriber == true){ 
							setActiveSubscriptionViews("Amazon",false);
							return;}
					}
					else
					{
						Logging.logInfoIfEnabled(TAG,tag + "subsource unknown!",Log.WARN);
						cancelProgressDialog();
						setUnknownSubscriptionViews();
						return;
					}
					setInfoForNonSubscriber();
				}
				else
				{
					// A response without a "source" key always shows the basic-user labels,
					// whatever isSubscriber holds.
					cancelProgressDialog();
					setInfoForNonSubscriber();
				}
				return;
			}
			else
			{
				Logging.logInfoIfEnabled(TAG,"apiReponse is null....cannot proceed!",Log.DEBUG);
				cancelProgressDialog();
				showNetworkLostAlert();
					}
		}
	};
	
	/**
	 * A subscriber with an unrecognised source gets the active labels with the "(u)" suffix,
	 * because it passes an empty source string.
	 */
	private void setUnknownSubscriptionViews(){
		if(isSubscriber == true) {
			setActiveSubscriptionViews("", false); 
		} else {
			setInfoForNonSubscriber();
		}
	}
	
	/**
	 * The source string becomes the suffix after the access-pass label. For example, "promocode"
	 * gives "(Promotion)", an empty string gives "(u)", and any other value leaves the suffix
	 * empty. When errOnUI is true the button label is left unchanged.
	 */
	private void setActiveSubscriptionViews(String subSource, boolean errOnUI){
		subscriptionTime.setText(R.string.Settings_YourSubscriptionEndsOn);
		subscriptionTimeRight.setText(Fenberen.subscriptionDate);
		if (errOnUI == false) subscriptionButton.setText(getString(R.string.General_Cancel) + " " + getString(R.string.General_Subscription));
		subSourceTypeAppendix = "";
		
		if (subSource.equalsIgnoreCase("AndroidPublisher")) {
			subSourceTypeAppendix = "(Google)";
		} else if (subSource.equalsIgnoreCase("promocode")) {
			subSourceTypeAppendix = "(Promotion)";
		} else if (subSource.equalsIgnoreCase("Amazon")) {
			subSourceTypeAppendix = "(Amazon)";
		} else if (subSource.equalsIgnoreCase("")) {
			subSourceTypeAppendix = "(u)";
		}
		
		userAccountType.setText(getString(R.string.Settings_AllAccessPass)+subSourceTypeAppendix);
	}
	
	
	/**
	 * The suffix set by setActiveSubscriptionViews picks the path. With "(Amazon)" or "(Google)"
	 * only an explanatory alert appears, and any other suffix, including "(Promotion)", "(u)" or
	 * none, goes to BillingHelper.doUnsubscribe.
	 */
	public void unSubscribe(View view) {
        // This local AlertFactory hides the af field inside this method.
        AlertFactory af = new AlertFactory();
    	
    	if (subSourceTypeAppendix.contains("Amazon") == true) {
	        af.alert(this,getString(R.string.Settings_cancelSubscription), 
					getString(R.string.subscription_gtv_alert_unsubscribe_amazon));
	        return;
    	}
    	if (subSourceTypeAppendix.contains("Google") == true) {
	        af.alert(this,getString(R.string.Settings_cancelSubscription), 
					getString(R.string.subscription_gtv_alert_unsubscribe_google));
    		return;
    	}
    	
    	Logging.logInfoIfEnabled(TAG,"Call to unsubscribe triggered!",Log.INFO);
    	BillingHelper.doUnsubscribe(view,this,"Settings");
    }
	
	private View.OnClickListener passwordChangeBtnClickListener = 
			new View.OnClickListener() {
		public void onClick(View v) {
	        
	        // As used here, element 0 is the string "true" when the two entries pass validation,
	        // and otherwise element 1 holds the message to show.
	        String[] password       = new AuthUtils(FenberenApplication.Fenberen).validatePasswords(passwordEditText.getText().toString(),passwordRepeatEditText.getText().toString());
	        if (TextUtils.equals(password[0], "true")) {
		        // Validation sees the untrimmed entries, but the trimmed new password is what gets
		        // sent.
		        password[0]         = passwordEditText.getText().toString().trim();
	            UserProfile up 		= FenberenApplication.Fenberen.getProfile();
	            // The old password is kept so that ChangePassword can put it back if the server
	            // call fails.
	            String oldPassword  = up.getPassword();
	            // The live profile takes the new password before the request, because the task
	            // sends this same profile object.
	            up.setPassword(password[0]);
	            new ChangePassword(password[0], oldPassword).execute(up);
	        } else {
	            AlertFactory af = new AlertFactory();
	            af.alert(SettingsGTV.this,getString(R.string.General_Sorry),password[1]);
	        }
		}
	};
	
	/**
	 * Async Task that performs API call to change a password.
	 *
	 *		userProfile		Profile Object
	 *		Boolean     Success or Fail        
	 */
	private class ChangePassword extends AsyncTask<UserProfile, Void, Boolean> {
		public String newPassword, oldPassword;
		ChangePassword(String newPassword, String oldPassword){
			this.newPassword = newPassword;
			this.oldPassword = oldPassword;
		}
		@Override
		protected Boolean doInBackground(UserProfile... profiles) {
			UserProfile userProfile = profiles[0];
			try {
				// Passes the live profile twice: once as the current profile and once as the
				// update being sent.
				userProfile = userProfile.UpdateProfile(SettingsGTV.this, Fenberen.getProfile(), userProfile,R.string.web_services,R.string.secure_web_services);
			} catch (Exception e) {
				e.printStackTrace();
				userProfile = null;
			}
			if (userProfile != null)
				return true;
			else return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AlertFactory af = new AlertFactory();
			// Dismisses the progress dialog opened in onPreExecute before showing the result
			// alert.
			if(pd != null){
				pd.dismiss();
			}
			if (result) {
				af.alert(SettingsGTV.this,getString(R.string.Settings_Settings),
						getString(R.string.Settings_PasswordHasBeenChanged));
                // The stored password is rewritten, Base64-encoded, only when one was already
                // stored, so users who never saved a password do not get one saved here.
                if (getSetting("fenberenPassword") != null && !getSetting("fenberenPassword").equals("")) {
                    addSetting("fenberenPassword", Base64.encodeToString(newPassword.getBytes(), Base64.DEFAULT));
                }

				//Clear the password fields
				passwordEditText.setText("");
				passwordEditText.setTextColor(getResources().getColor(R.color.white));
				passwordRepeatEditText.setText("");
				passwordRepeatEditText.setTextColor(getResources().getColor(R.color.white));
			} else {
				// The live profile goes back to the password that the server still has.
				Fenberen.getProfile().setPassword(oldPassword);
				af.alert(SettingsGTV.this,getString(R.string.General_Error), getString(R.string.General_IssueUpdatingYourAccount));
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a progress dialog for the duration of the call, kept in pd so onPostExecute
			// can dismiss it.
			pd = ProgressDialog.show(SettingsGTV.this, getString(R.string.Settings_Settings), getString(R.string.Settings_ChangingPassword));
			pd.setIcon(getResources().getDrawable(R.drawable.pd_icon));
		}
	}
	
	// Keep the subscription and go back to the account menu
	public void dontCancelSubscription(View view) {
		loadMenuContent(MENU_ACCOUNT_TAG);
	}
	
	@Override
	public void updateUI(boolean isUserSubscribed) {
		super.updateUI(isUserSubscribed);
		Logging.logInfoIfEnabled(TAG,"updateUI called :: isSubscribed = "+Boolean.toString(isUserSubscribed),Log.DEBUG);
		
		if (isUserSubscribed) {
			isSubscriber = true;
			subscriptionTime.setText(R.string.Settings_YourSubscriptionEndsOn);
			subscriptionTimeRight.setText(Fenberen.subscriptionDate);
			subscriptionButton.setText(R.string.Settings_cancelSubscription);
			getAndSetSubscriptionSourceAndInfo();
		}
		else {
			isSubscriber = false;
		}
		setupAccountDetails();
		accountRight.setText(Fenberen.getProfile().getEmail());
	}

	
	/**
	 * toggleLogin receives the current profile and handles both signing in and signing out, so one
	 * button serves both states.
	 */
	public void signInOrOut(View view) {
		toggleLogin(FenberenApplication.Fenberen.getProfile());
	}
	
	/**
	 * onPreExecute swaps the checkbox for a spinner and records whether the network is available.
	 * doInBackground asks the server whether Facebook is linked. onPostExecute then shows either
	 * the network alert or the updated status.
	 */
	class InitFacebookCheckboxes extends AsyncTask<Void, Void, Void>{
			final String tag = getClass().getSimpleName();
		    
		    private boolean failedNetwork = false;

			@Override
			protected void onPreExecute() {
				socialCheckbox.setVisibility(View.GONE);
				socialProgressBar.setVisibility(View.VISIBLE);
				// The network state is read on the UI thread before the background query starts.
				// The query still runs when offline, and its result is then not shown.
				failedNetwork = !Fenberen.isNetworkAvailable();
			}
		    
			@Override
			protected Void doInBackground(Void... params) {
				try { 
					FacebookConnect fbCon = new FacebookConnect(SettingsGTV.this, FenberenApplication.Fenberen.getProfile());
					// If this throws, isFacebookLinked keeps its previous value.
					isFacebookLinked = fbCon.checkFacebookLinked(); }
				catch (Exception e) { e.printStackTrace(); }
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// When offline, the method returns before the checkbox and spinner visibility are
				// switched back.
				if(failedNetwork)
				{
					showNetworkLostAlert();
					return;
				}
				// Update UI of settings social views with FB's LATEST API results
				socialCheckbox.setVisibility(View.VISIBLE);
				socialProgressBar.setVisibility(View.GONE);
				try {
					updateSocialStatusFB();
					updateSignedInAsTextFb();
				} catch (IllegalStateException e) {
					Logging.logInfoIfEnabled(TAG,tag + "Fragment may not be attached at the moment!",Log.WARN);
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Detaches the listener so the programmatic change does not open the unlink dialog, then
	 * attaches mGPlusCheckChangedListener, whichever listener was there before.
	 */
	private void setCheckBox(boolean enabled) {
		socialCheckbox.setOnCheckedChangeListener(null);
		socialCheckbox.setChecked(enabled);
		socialCheckbox.setOnCheckedChangeListener(mGPlusCheckChangedListener);
	}
	
	/**
	 * Reacts only when the box is unchecked: it asks for confirmation, and Yes shows the spinner
	 * and revokes Google access with a password reset.
	 */
	private OnCheckedChangeListener mGPlusCheckChangedListener = 
			new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked) {
				
				AlertFactory alert = new AlertFactory();
				alert.alertWithOptions(SettingsGTV.this,getString(R.string.Settings_Unlink)+getString(R.string.General_GooglePlusTitle), 
						getString(R.string.Settings_GPlusUnlinkAndResetPasswordMessage),
						getString(R.string.General_Yes),getString(R.string.General_Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										socialCheckbox.setVisibility(View.GONE);
										socialProgressBar.setVisibility(View.VISIBLE);
										revokeAccessAndDisconnectGPlus(true);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Re-checking calls this listener with isChecked true,
										// which does nothing, so no second dialog opens.
										socialCheckbox.setChecked(true);
										break;
								}
								dialog.dismiss();
							}
						});
				}
		}
	};
	
	/**
	 * A name is shown only when the access token is valid and FacebookHelper already holds the
	 * Graph user JSON. Otherwise a me request is started and the text stays empty for now.
	 */
	private void updateSignedInAsTextFb()
	{
		String name = "";
        AccessToken fbToken = AccessToken.getCurrentAccessToken();

        if (fbToken != null && !fbToken.isExpired()) {
            if(FacebookHelper.fbGraphUserJson != null)  name = Profile.getCurrentProfile().getName();
            else qFacebookHelper.makeMeRequest(null, null);
        }


        if(!name.equals("")) socialSignedInAsText.setText(getString(R.string.General_SignedInAs) + name);
        else socialSignedInAsText.setText("");
	}
	
	/**
	 * The callback expects a Boolean "success" entry. On success it refreshes the status from the
	 * preferences, clears the signed-in text, resets the password if asked, and hides the whole
	 * social section. On failure it re-checks the box without firing the listener.
	 */
	private void revokeAccessAndDisconnectGPlus(final Boolean resetPassword)
	{
			gpsHelper.signOutFromGoogleClient(true,
					new ActionListener() {
						
						@Override
						public void onActionTrigger(Context context, HashMap<String, Object> params) {
							
							if((Boolean)params.get("success")){
								Logging.logInfoIfEnabled(TAG,"revokedAccessAndDisconnectGPlusRevoking google plus priviledges completed...",Log.DEBUG);
								updateSocialStatusGP();
								socialSignedInAsText.setText("");
								if(resetPassword == true){
									resetFenberenPassword();
								}
								findViewById(R.id.socialSettingsLinearLayout).setVisibility(View.GONE);
							} 
							else {
								setCheckBox(true);
							}
						}
					});
	}

	private void createSettingsForSocialLoginType(int redirectType) {
		String socialTypeToShow = "Default";
		// Only -1 skips the icon and label update below. setupAccountDetails handles -1 itself and
		// never passes it here.
		int socialIcon = -1;
		
		// 0: Facebook, 1: Google Plus, 2: Amazon
		switch(redirectType) {
			case 0:
				socialTypeToShow = getString(R.string.General_FacebookTitle);
				socialIcon = R.drawable.facebook_smallsquare_settings;
				createFacebookListeners();
				break;
			case 1:
				// The status is read from the preferences before createGooglePlusListeners sets
				// the checkbox from the helper.
				updateSocialStatusGP();
				socialIcon = R.drawable.btn_google_dark_normal;
				socialTypeToShow = getString(R.string.General_GooglePlusTitle);
				createGooglePlusListeners();
			    break;
			case 2:
				socialIcon = R.drawable.amazon_a_unselected;
				socialTypeToShow = getString(R.string.General_AmazonLoginTitle);
				// The listener is cleared before the box is hidden, so Amazon logins have no
				// toggle and no callbacks.
				socialCheckbox.setOnCheckedChangeListener(null);
				socialCheckbox.setVisibility(View.GONE);
				socialStatusText.setText("");
			    break;
			default:
				Logging.logInfoIfEnabled(TAG,"createSettingsForSocialLoginType :: Socail Login Type cannot be determmined!!!!",Log.WARN);
		}
		Logging.logInfoIfEnabled(TAG,"createSettingsForSocialLoginType :: Social settings are of type :: "+socialTypeToShow,Log.DEBUG);
		if(redirectType != -1)
		{
			socialInfoImageView.setImageResource(socialIcon);
			socialStatusType.setText(socialTypeToShow);
		}
	}

	/**
	 * Sets the checked state before attaching the listener, so the initial state cannot open the
	 * unlink dialog.
	 */
	private void createGooglePlusListeners() {
		socialCheckbox.setChecked(gpsHelper.useGooglePlus());
		socialCheckbox.setOnCheckedChangeListener(mGPlusCheckChangedListener);
				
	}

	private void createFacebookListeners() {
		// The linked state is fetched asynchronously
		if (Fenberen.isNetworkAvailable() == true) new InitFacebookCheckboxes().execute();
		else showNetworkLostAlert();
		
		// Uses a click listener instead of a checked-change listener, so programmatic setChecked
		// calls in updateSocialStatusFB do not start linking or unlinking. At click time isChecked
		// already holds the toggled state.
		socialCheckbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linkOrUnlinkFacebook(socialCheckbox.isChecked());
			}
		});
		updateSignedInAsTextFb(); // update the Facebook "signed in as" text
	}
	
	/**
	 * Shown as linked when either the "facebookLinked" or the "autologinGP" preference is true.
	 */
	private void updateSocialStatusGP() {
		SharedPreferences sharedPrefs = FenberenApplication.Fenberen.getSharedPrefs();
		boolean fbOn = sharedPrefs.getBoolean("facebookLinked", false);
		boolean gpOn = sharedPrefs.getBoolean("autologinGP", false);
		if (fbOn || gpOn) {
			socialStatusText.setText(getString(R.string.Settings_LinkedOn));
			setCheckBox(true);
		}
		else {
			socialStatusText.setText(getString(R.string.Settings_LinkedOff));
			setCheckBox(false);
		}
	}
	
	/**
	 * Sets the checkbox directly. For Facebook only the click listener reacts, so this does not
	 * open any dialog.
	 */
	private void updateSocialStatusFB()
	{
		if(isFacebookLinked){
			socialStatusText.setText(getString(R.string.Settings_LinkedOn));
		}
		else {
			socialStatusText.setText(getString(R.string.Settings_LinkedOff));
		}
		socialCheckbox.setChecked(isFacebookLinked);
		updateSignedInAsTextFb();
	}
	
	/**
	 * isLinking is the checkbox state right after the click. false leads through two confirmation
	 * dialogs to unlinkFacebook, and true shows the linking disclaimer before
	 * checkIfFbSessionValid.
	 */
	public void linkOrUnlinkFacebook(Boolean isLinking) {
		final AlertFactory alert;
		
		if (isLinking == false) {
			alert = new AlertFactory();
			alert.alertWithOptions(this,getString(R.string.Settings_Unlink)+getString(R.string.General_FacebookTitle),
			getString(R.string.Settings_FacebookUnlinkMessage),
			getString(R.string.General_OK),getString(R.string.General_Cancel),
			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						// The first OK opens a second dialog with three choices. Yes sets the
						// static reset flag and then unlinks, Just Unlink only unlinks, and Cancel
						// restores the check.
						if(which == DialogInterface.BUTTON_POSITIVE){
								alert.alertWithButtonNeutralOption(SettingsGTV.this, getString(R.string.Settings_Unlink)+getString(R.string.General_FacebookTitle),
										getString(R.string.Settings_FacebookUnlinkAndResetPasswordMessage),
										getString(R.string.General_Yes), getString(R.string.General_Cancel), getString(R.string.Settings_JustUnlink)
										,
										new DialogInterface.OnClickListener(){

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch(which){

												case DialogInterface.BUTTON_NEGATIVE: 
													socialCheckbox.setChecked(true);
													break;
												case DialogInterface.BUTTON_NEUTRAL: 
												case DialogInterface.BUTTON_POSITIVE: 
													if (which == DialogInterface.BUTTON_POSITIVE) {
														// unlinkFacebook reads this static flag and clears
														// it after a successful unlink.
														FacebookHelper.resetFenberenPasswordAfterUnlink = true;
													}
													
													unlinkFacebook();
													break;
												}
												dialog.dismiss();
											}
										});
							}
						else {
							socialCheckbox.setChecked(true);
						}
						dialog.dismiss();
					}
				});
		}
		else {
					alert = new AlertFactory();
					alert.alertWithOptions(this, "Link Facebook",getString(R.string.Settings_FacebookDisclaimer),"Accept",getString(R.string.General_Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accept checks the session, and Cancel restores the checkbox from
							// isFacebookLinked. Any other button returns without dismissing the
							// dialog.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								checkIfFbSessionValid();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								updateSocialStatusFB();
								break;
							default:
								return;
							}
							alert.getAlertDialog().dismiss();
						}
					});
		}
	}
	
	/**
	 * A missing or expired token starts the helper's Facebook login, whose callbacks here do
	 * nothing. A valid token links right away. Either way, updateSocialStatusFB runs at once with
	 * the state known so far.
	 */
	private void checkIfFbSessionValid() {
		socialCheckbox.setVisibility(View.GONE);
		socialProgressBar.setVisibility(View.VISIBLE);

		AccessToken fbToken = AccessToken.getCurrentAccessToken();
        if (fbToken == null || fbToken.isExpired())
        {
            qFacebookHelper.checkIfFbSessionValid(this, null, qFacebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
        }
        else
        {
            linkFacebook();
        }
        updateSocialStatusFB();
	}


	
	public void linkFacebook() {
		if(Fenberen.isNetworkAvailable() == false)
		{
			// The retry button calls linkFacebook again, which repeats the network check.
			new AlertFactory().alert(this,getString(R.string.General_NetworkUnavailable),getString(R.string.General_TryAgain),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						linkFacebook();
					}
					dialog.dismiss();
				}
			});
			return;
		}
		
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		// Without a valid token, nothing is sent and the method only logs.
		if(fbAccessToken == null || fbAccessToken.isExpired())
		{
			Logging.logInfoIfEnabled(TAG,"Facebook :: Cannot link Fenberen Account to Facebook.  FB Token is null.",Log.ERROR);
			return;
		}
		
		socialCheckbox.setVisibility(View.GONE);
		socialProgressBar.setVisibility(View.VISIBLE);

		FacebookConnect fbCon = new FacebookConnect(getApplicationContext(), FenberenApplication.Fenberen.getProfile()); 
		// Sends the current token so the server stores the link. The answer arrives in the
		// listener below.
		fbCon.setFenberenFBLinked(fbAccessToken.getToken()
				, R.string.web_services, R.string.secure_web_services
				, new FenberenApiSyncListener() {
					
					@Override
					public void onResponseReceived(
							@SuppressWarnings("rawtypes") HashMap apiReceived, String wsCallName,
							String url, String wsResponse) {
										
						boolean result = false;
						try {
							// A missing "success" key unboxes null and throws, so makeMeRequest is
							// skipped and result stays false.
							result = (Boolean) apiReceived.get("success");
							qFacebookHelper.makeMeRequest(null, null);
						} catch (Exception e) {
							Logging.logInfoIfEnabled(TAG,e.toString(),Log.ERROR);
						}
						
						if (result) {
							isFacebookLinked = true;
							// Saves the linked and auto-login flags and switches the profile's
							// login type to Facebook.
							addBoolean("facebookLinked", true);
							addBoolean("autologinFB", true);
							addBoolean("autologin", true);
							// 0: Facebook login
							FenberenApplication.Fenberen.getProfile().setLoginType(0);
						}
						Logging.logInfoIfEnabled(TAG,"Facebook profile linked - " + isFacebookLinked,Log.DEBUG);
						updateSocialStatusFB();
						socialCheckbox.setVisibility(View.VISIBLE);
						socialProgressBar.setVisibility(View.GONE);
						
						// If linking failed and the token has expired meanwhile, the session is
						// cleared and the session check starts again.
						if ((isFacebookLinked==false) && fbAccessToken.isExpired())
						{
							Logging.logInfoIfEnabled(TAG,"Facebook login failed...",Log.DEBUG);
							Logging.logInfoIfEnabled(TAG,"Removing facebook token access data and retrying...",Log.DEBUG);
							qFacebookHelper.closeAndClearFacebookSession(false, null);
							checkIfFbSessionValid();
						}
					}
		});
	}
	
	/**
	 * Unlinking sends a null token to the same server call used for linking.
	 */
	private void unlinkFacebook(){
		
		if(Fenberen.isNetworkAvailable() == false)
		{
			new AlertFactory().alert(this,getString(R.string.General_NetworkUnavailable),getString(R.string.General_TryAgain),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						unlinkFacebook();
					}
					dialog.dismiss();
				}
			});
			return;
		}
		
		socialCheckbox.setVisibility(View.GONE);
		socialProgressBar.setVisibility(View.VISIBLE);

		FacebookConnect fbCon = new FacebookConnect(this, FenberenApplication.Fenberen.getProfile()); 
		fbCon.setFenberenFBLinked(null
				, R.string.web_services, R.string.secure_web_services
				, new FenberenApiSyncListener() {
										
					@Override
					public void onResponseReceived(
							@SuppressWarnings("rawtypes") HashMap apiReceived, String wsCallName,
							String url, String wsResponse) {

						boolean result = false;
						try {
							result = (Boolean) apiReceived.get("success");
						} catch (Exception e) {
							Logging.logInfoIfEnabled(TAG,e.toString(),Log.DEBUG);
						}
						
						// On success the link and auto-login settings are removed, the login type
						// becomes -1, and the email is saved for the login form. If the reset flag
						// is set, the password reset runs, and the app's Facebook permissions are
						// then removed.
						if (result) {
							isFacebookLinked = false;
							UserProfile up = FenberenApplication.Fenberen.getProfile();
							removeSetting("facebookLinked");
							removeSetting("autologin");
							// -1: no social account linked
							up.setLoginType(-1);
							addSetting("fenberen_login_email", up.getEmail());
							if(FacebookHelper.resetFenberenPasswordAfterUnlink){
								FacebookHelper.resetFenberenPasswordAfterUnlink = false;
								resetFenberenPassword();
							}
							removeFenberenFromUsersFBApps();
						} 
						else {
							// On failure the linked state stays true, so updateSocialStatusFB
							// checks the box again.
							isFacebookLinked = true;
						}
						Logging.logInfoIfEnabled(TAG,"Facebook profile unlinked - " + result,Log.DEBUG);
						socialCheckbox.setVisibility(View.VISIBLE);
						socialProgressBar.setVisibility(View.GONE);
						updateSocialStatusFB();
					}
		});
	}
	
	/**
	 * Asks the server to start a password reset. On success it removes any stored password and
	 * saves the email for the login form, and a ParseException from the call is only printed.
	 */
	public void resetFenberenPassword() {
		try {
			Fenberen.getProfile().forgotPassword(SettingsGTV.this
				, R.string.web_services, R.string.secure_web_services
				, new FenberenApiSyncListener() {
					
					@Override
					public void onResponseReceived(
							@SuppressWarnings("rawtypes") HashMap apiReceived, String wsCallName,
							String url, String wsResponse) {
						AlertFactory alert = new AlertFactory();
						boolean result = false;
						try {
							result = (Boolean) apiReceived.get("success");
						} catch (Exception e) {
							Logging.logInfoIfEnabled(TAG,e.toString(),Log.ERROR);
						}
						socialCheckbox.setVisibility(View.VISIBLE);
						socialProgressBar.setVisibility(View.GONE);
						if (result) {
							alert.alert(SettingsGTV.this,getString(R.string.Login_PasswordResetText),getString(R.string.Login_PasswordResetSuccessfulCheckYoEmail));
							removeSetting("fenberenPassword");
							addSetting("fenberen_login_email", Fenberen.getProfile().getEmail());
						}
						else {
							alert.alert(SettingsGTV.this,getString(R.string.General_Error),getString(R.string.Login_PasswordCouldNotBeReset));
						}
					}
			});
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
    private void removeFenberenFromUsersFBApps() {
    	final FacebookConnect FacebookConnect = new FacebookConnect(getApplicationContext(),Fenberen.getProfile());
    	   	
    	// Sends a Graph API DELETE on me/permissions with the current token, which removes the
    	// app's permissions for this user.
    	new GraphRequest(
    		    AccessToken.getCurrentAccessToken(),
    		    "me/permissions",
    		    null,
    		    HttpMethod.DELETE,
    		    new GraphRequest.Callback() {
    		        
					public void onCompleted(GraphResponse response) {
    		        	Logging.logInfoIfEnabled(TAG,response.toString(),Log.DEBUG);
    		        	// After a successful delete, the server is told to turn off the
    		        	// watched-content flag, and the permission list is then refreshed from
    		        	// Facebook.
    		        	if(response.getError() == null)
    		        	{
    		        		FacebookConnect.setFenberenFBPublishWatchedVariables(false, R.string.web_services,
    		    					R.string.secure_web_services, new FenberenApiSyncListener() {
    		    						@Override
    		    						public void onResponseReceived(@SuppressWarnings("rawtypes") HashMap apiResponse, 	
    		    								String wsCallName,String url, String wsResponse) {
    		    							
    		    							socialCheckbox.setVisibility(View.VISIBLE);
    		    	    	    			socialProgressBar.setVisibility(View.GONE);
    		    							
    		    	    	    			qFacebookHelper.getPermissionsFromFacebookServer(AccessToken.getCurrentAccessToken());
    		    						}	
    		    				});
    		        	}
    		        	else
    		        	{
    		        		final AlertFactory alert = new AlertFactory();
    		        		// On a Graph error, the dialog's click starts the whole permission
    		        		// removal again.
    		        		alert.alertWithOptions(SettingsGTV.this,getString(R.string.General_Error),getString(R.string.General_Processing_Error),
    		        				getString(R.string.General_TryAgain),getString(R.string.General_Cancel),new DialogInterface.OnClickListener() {
    		        					@Override
    		        					public void onClick(DialogInterface dialog, int which) {
    		        						removeFenberenFromUsersFBApps();
    		        					}
    		        			});
    		        	}
    		        }
    		    }
    		).executeAsync();
	}
    
    /**
     * When the messaging service is unavailable, the box is shown disabled and unchecked with an
     * explanation. On Amazon boxes and Leanback devices the whole notifications container is
     * hidden either way.
     */
    private void initNotificationCheckBox() {
    	if (FenberenFirebaseMessagingService.notificationServiceUnavailable == false) {
			// The saved preference is applied before the listener is attached, so restoring it
			// does not register or deregister the device.
			notificationsCheckBox.setChecked(FenberenFirebaseMessagingService.getUserNotificationsPreference(getApplication()));
			notificationsCheckBox.setVisibility(View.VISIBLE);
			notificationsProgressBar.setVisibility(View.GONE);
			notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The spinner stays until togglePushNotesReceiver receives the outcome and
					// shows the checkbox again.
					notificationsCheckBox.setVisibility(View.GONE);
					notificationsProgressBar.setVisibility(View.VISIBLE);
					
					if (isChecked)
						FenberenFirebaseInstanceIDService.registerDevice(SettingsGTV.this);
					else FenberenFirebaseInstanceIDService.deregisterDevice(SettingsGTV.this);
					
					// The user's choice is saved right away, before the registration call has
					// reported its result.
					addBoolean("firebaseUserNotificationPref",isChecked);
				}
			});
    }
	else notificationsUnavailable(getString(R.string.gcm_fatal_error_device_unsupported));
    
    if (FenberenApplication.isAmazonBox() == true || FenberenApplication.isLeanbackSupported() == true) findViewById(R.id.notificationsContainer).setVisibility(View.GONE);
    
    }

	/**
	 * Mirrors the shared static flag SafeMargin.mUseSafeMargin. The state is set before the
	 * listener is attached, so the initial value does not toggle the margin.
	 */
	private void initOverscanCheckBox() {
		safemarginCheckbox.setChecked(SafeMargin.mUseSafeMargin);
		safemarginCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SafeMargin.mUseSafeMargin = isChecked;
				qSafeMargin.checkToggleSafeMargin();
			}
		});
	}
    
	private void registerPushNotesReceiver() {
		// Receives the broadcast that reports the applied notification choice, while the activity
		// is between onResume and onPause.
		registerReceiver(togglePushNotesReceiver, new IntentFilter("com.fenberen.USER_NOTIFICATION_CHOICE_INTENT_FILTER"));
	}

    private void notificationsUnavailable(String message) {
		// Disables the box so the user cannot toggle a service that is not available, and shows
		// the message in the notifications text.
		notificationsCheckBox.setChecked(false);
		notificationsCheckBox.setVisibility(View.VISIBLE);
		notificationsCheckBox.setEnabled(false);
		notificationsProgressBar.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.toggleNotificationsText);
		tv.setText(message);
    }
    
	private void unRegisterPushNotesReceiver() {
		unregisterReceiver(togglePushNotesReceiver);
	}
    
	// Updates the notifications checkbox once the user's push choice has been applied
	private final BroadcastReceiver togglePushNotesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects the broadcast to carry extras, since getExtras() is dereferenced directly. A
			// missing key reads as false.
			boolean userPushChoice = intent.getExtras().getBoolean("INTENT_EXTRA_NOTIFICATION_USER_CHOICE", false);
			Logging.logInfoIfEnabled(TAG,"FIREBASE togglePushNotesReceiver - userPushChoise - " + userPushChoice,Log.DEBUG);
			notificationsCheckBox.setChecked(userPushChoice);
			notificationsCheckBox.setVisibility(View.VISIBLE);
			notificationsProgressBar.setVisibility(View.GONE);
		}
	}; 
	
	public void showCodecPicker(View view){
		// Layout click entry point. It always uses this screen's codec listener.
		showCodecPicker(view,codecPickerListener);
	}
	
	private OnActionItemClickListener codecPickerListener = new OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			String tag = "showCodecPicker :: onItemClick :: ";
			// actionId is the key into the codec array parsed from the resource. Each entry must
			// contain a colon, because the part after the first colon is taken as the codec, so an
			// entry x:y yields y.
			SparseArray<String> preferredCodecs = allThingsVideo.mVideoCodecs.parseStringArray(allThingsVideo.mVideoCodecs.getCodecsArrayResource());
			ActionItem actionItem = source.getActionItem(pos);
			Logging.logInfoIfEnabled(TAG,tag + actionItem.getTitle(),Log.DEBUG);
			
			// Pattern.quote keeps the colon literal, because split takes a regular expression. An
			// entry without a colon throws ArrayIndexOutOfBoundsException.
			final String newCodec = preferredCodecs.get(actionId).split(Pattern.quote(":"))[1];
			Logging.logInfoIfEnabled(TAG,tag + "newCodec = " + newCodec,Log.DEBUG);
			
			// Picking the codec already in use, compared without regard to case, changes nothing.
			if(FenberenApplication.Fenberen.preferredVideoCodec != null && FenberenApplication.Fenberen.preferredVideoCodec.equalsIgnoreCase(newCodec))
			{
				Logging.logInfoIfEnabled(TAG,tag + "Not Changing codec...this is the current one!",Log.DEBUG);
				return;
			}
			
			allThingsVideo.mVideoCodecs.setNewApplicationCodec(newCodec,null);
		}
	};

	/**
	 * Whatever listener the caller passes, the superclass receives codecPickerListener.
	 */
	@Override
	public void showCodecPicker(View view,
			OnActionItemClickListener listener) {
		super.showCodecPicker(view, codecPickerListener);
	}
	
}
