/*
 * Base TV activity that turns launch and new intents into screen navigation once login finishes.
 * processPostLogin and onNewIntent call processIntent, which has getIntentData fill the
 * destination, parameter and concert-id fields from extras, a search action or a numeric data URI.
 * processDeepLink then starts that activity and resets the fields; with no destination, the
 * default-launch listener runs instead. Subscription state and email are saved at create and
 * pause, so onResume can choose a full updateUI or only a sign-in text refresh. The class also
 * maps menu ids to screens, drives the sign-in label and spinner, and handles back through an
 * optional 'backActivity' extra.
 */
package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.video.AllThingsVideo;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.fragment.FenberenTVPlatErrorFragment;
import com.fenberen.fenberenGTV.leanback.globalsearch.SearchSuggestionsContProvider;
import com.fenberen.fenberenGTV.leanback.inappsearch.SearchInappActivity;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.fenberenGTV.utils.amzncatalog.AmazonCatalogHelper;
import com.fenberen.utils.Logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source specific implementation of FenberenActivity.  Any 'TV' specific code should live in this class.
 */
@TargetApi(11)
public abstract class FenberenActivityGTV extends AuthActivity {

    public static final String TAG = "FenberenActivityGTV";
    //variables to be used for back navigation for finishing non-activity (ie. media player) activities as needed...
    protected String mBackActivityDestination;
    /**
     * Both back fields are filled in onCreate only when the intent has a 'backActivity' extra;
     * this one is then passed back as the 'id' extra by checkManualBackStackExecution.
     */
    protected String mBackActivityVideoSessionId;
    protected TVNavigationMenu qTVNavigationMenu; //to set the selected menu item for google tv
    private boolean isUserSubscribedWhenActivityPaused = false; //need to know if user subscription status changed from sub to unsub or vice versa.
    private String userEmailWhenActivityPaused = "Guest User"; //need to know if different email, or if no user
    /**
     * Called by processIntent only when no deep-link destination was found; if it is unset, only a
     * warning is logged.
     */
    private OnDefaultLaunchRequestedListener qOnDefaultLaunchRequestedListener;
    /**
     * Fully qualified activity class name that processDeepLink loads with Class.forName; null
     * means there is no deep link to run.
     */
    protected String destination = null;
    private String[] intentParams = null;
    /**
     * Zero means unset, because processDeepLink attaches an id only when it is greater than 0.
     */
    private int deepLinkConcertPlayId = 0;
    private int deepLinkConcertViewId = 0;
    private View.OnClickListener signInTopMenuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleLogin(Fenberen.getProfile());
        }
    };

    /**
     * Returns true when subscription state differs from the last snapshot. With an unchanged
     * subscription and no profile it returns false. Otherwise an email change counts only for
     * three activities matched by simple class name, so renaming one of those classes drops it
     * from the email check.
     */
    private boolean isUiNeedsUpdate() {
        if (isUserSubscribedWhenActivityPaused != isUserSubscribed()) {
            return true;
        }
        String lWhichActivity = this.getClass().getSimpleName();
        if (Fenberen.getProfile() == null) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal and does not throw when the profile email is
        // null.
        if ((lWhichActivity.equals("SpotlightGTV") || lWhichActivity.equals("MyQGTV") || lWhichActivity.equals("ConcertViewGTV")) && !TextUtils.equals(userEmailWhenActivityPaused, Fenberen.getProfile().getEmail())) {
            return true;
        }
        return false;
    }

    /**
     * Starts the deep link destination with its extras, then clears the deep link state.
     */
    private void processDeepLink() {
        Intent lIntent = new Intent();
        try {
            // If the class cannot be loaded, the stack trace is printed and the method returns
            // without starting anything or resetting the fields.
            lIntent.setComponent(new ComponentName(this, Class.forName(destination)));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Only one set of extras is attached, in this priority: play id, then parameter array,
        // then view id. For example, a play id of 42 sends id "42" with ConcertViewGTV as the back
        // target.
        if (deepLinkConcertPlayId > 0) {
            lIntent.putExtra("id", String.valueOf(deepLinkConcertPlayId));
            lIntent.putExtra("backActivity", ConcertViewGTV.class.getName());
        } else if (intentParams != null) {
            lIntent.putExtra("deepLinkParams", intentParams);
        } else if (deepLinkConcertViewId > 0) {
            lIntent.putExtra("id", String.valueOf(deepLinkConcertViewId));
            lIntent.putExtra("show_signin_dialog", true);
        }
        // The fields are reset before startActivity, so a later processIntent with no deep-link
        // data reaches the default-launch listener.
        deepLinkConcertPlayId = 0;
        deepLinkConcertViewId = 0;
        destination = null;
        intentParams = null;
        startActivity(lIntent);

    }

    /**
     * Runs after login from processPostLogin and on each onNewIntent, so deep links are handled
     * only once a login attempt has finished.
     */
    private void processIntent(Intent intent) {

        getIntentData(intent);

        if (destination != null) {
            processDeepLink();
            return;
        }

        if (qOnDefaultLaunchRequestedListener != null) {
            qOnDefaultLaunchRequestedListener.onDefaultLaunchRequested();
        } else {
            Logging.logInfoIfEnabled(FenberenActivityGTV.TAG, "Warning....no default launch request listener has been set.  You may see nothing.", Log.WARN);
        }
    }

    private View.OnFocusChangeListener regSignInTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            TextView lRegSignInText = (TextView) view;
            if (hasFocus) {
                lRegSignInText.setTextColor(ContextCompat.getColor(FenberenActivityGTV.this, R.color.blue_focused));
            } else {
                lRegSignInText.setTextColor(ContextCompat.getColor(FenberenActivityGTV.this, R.color.white));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        allThingsVideo = new AllThingsVideo(this, new VideoCodecs(this));
        super.onCreate(savedInstanceState);
        // restore the launch extras from the saved state
        if (savedInstanceState != null) {
            // The saved bundle becomes the extras of a fresh intent that replaces the launch
            // intent. Both the backActivity lookup below and the later processIntent then read the
            // saved values.
            setIntent(new Intent().putExtras(savedInstanceState));
        }
        getWindow().setSoftInputMode(48);
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("backActivity")) {
            mBackActivityDestination = getIntent().getExtras().getString("backActivity");
            mBackActivityVideoSessionId = getIntent().getExtras().getString("id");
        }
        // Baseline snapshot, so the first onResume compares against the state at creation rather
        // than the field defaults.
        isUserSubscribedWhenActivityPaused = isUserSubscribed();
        if (Fenberen.getProfile() != null) {
            userEmailWhenActivityPaused = Fenberen.getProfile().getEmail();
        }
    }

    @Override
    public void getIntentData(Intent intent) {
        String lSearch = intent.getAction();
        try {

            if (intent.getExtras() != null) {
                // When a key is missing, getString and getStringArray return null and getInt
                // returns 0. An intent with extras therefore overwrites any earlier deep-link
                // values.
                destination = intent.getExtras().getString("destination");
                intentParams = intent.getExtras().getStringArray("deepLinkParams");
                deepLinkConcertPlayId = intent.getExtras().getInt("intent_deeplink_concert_id", 0);

            }
            // A search suggestion's action carries the concert id; its intent also has extras (user_query)
            if (lSearch != null && lSearch.startsWith("android.intent.action.SEARCH/")) {
                // For "android.intent.action.SEARCH/42" the split gives
                // ["android.intent.action.SEARCH", "42"], so the play id is 42. A non-numeric part
                // throws, and the catch below leaves destination as read from the extras.
                String[] lArray = lSearch.split("/");
                deepLinkConcertPlayId = Integer.parseInt(lArray[1]);
                destination = ConcertPlay.class.getName();
            }

            // Amazon deeplink triggered
            if (intent.getData() != null  && FenberenApplication.isAmazonBox()) {
                Uri lData = intent.getData();
                String productId = null;
                // The loop keeps the last run of digits in the whole URI string. For example,
                // "a/12/b/345" yields "345".
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matcher = pattern.matcher(lData.toString());
                while (matcher.find())
                    productId = matcher.group();

                Logging.logInfoIfEnabled("AmazonDeeplinkingTag - " + FenberenActivityGTV.TAG, "getIntentData() - data:" + lData + ", parsed ID:" + productId, Log.INFO);
                // With no digits in the URI, the method returns and keeps whatever the extras set.
                if (productId == null) {
                    return;
                }

                // Subscribed users go straight to playback; others get the concert view screen,
                // which processDeepLink opens with the sign-in dialog flag.
                if (isUserSubscribed()) {
                    // parseInt throws for digit runs beyond the int range, and that exception is
                    // handled by the catch below.
                    deepLinkConcertPlayId = Integer.parseInt(productId);
                    destination = ConcertPlay.class.getName();
                } else {
                    destination = ConcertViewGTV.class.getName();
                    deepLinkConcertViewId = Integer.parseInt(productId);
                }

            }

        } catch (Exception e) {
            // Any exception is logged at debug level and swallowed, and fields set before the
            // failure keep their values.
            Logging.logInfoIfEnabled(FenberenActivityGTV.TAG, "getDataFromIntent() :: " + e.toString(), Log.DEBUG);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //if o/s level back key pressed, treat as if custom back menu selection selected...
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            onBackPressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            View lView = getWindow().getCurrentFocus();
            if (lView != null) {
                lView.performClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setActionBarLayout() {

        Logging.logInfoIfEnabled(TAG, "Overriding setActionBarLayout()...not calling to super class!", Log.INFO);
    }

    @Override
    public boolean onSearchRequested() {
        // On leanback TV devices, in-app search opens only when a profile exists. True is returned
        // in either case, so the default search request is not made.
        if (FenberenApplication.isLeanbackSupported() && FenberenApplication.isGoogleOrAndroidTV()) {
            if (FenberenApplication.Fenberen.getProfile() != null) {
                startActivity(new Intent(this, SearchInappActivity.class));
            }
            return true;
        }
        return super.onSearchRequested();
    }

    public void setCurrentNavigationMenuId(int resId){
        // The id is stored through a static TVNavigationMenu method, not on the qTVNavigationMenu
        // instance.
        TVNavigationMenu.setNavigationMenuId(resId);
    }

    protected void setOnDefaultLaunchRequestedListener(OnDefaultLaunchRequestedListener aListener) {
        qOnDefaultLaunchRequestedListener = aListener;
    }

    /**
     * Android Callback...keep track of when we are paused...
     */
    @Override
    public void onPause() {
        super.onPause();
        // When no profile exists, the previous email snapshot is kept.
        isUserSubscribedWhenActivityPaused = isUserSubscribed();
        if (Fenberen.getProfile() != null) {
            userEmailWhenActivityPaused = Fenberen.getProfile().getEmail();
        }
    }

    @Override
    public void updateUI(boolean aIsSubscribed) {
        super.updateUI(aIsSubscribed);

        setSignInText();

        FenberenApplication.Fenberen.clearGloballyCachedStagesAndSpotlight();

        AmazonCatalogHelper.broadcastFenberenCapabilitiesIfFireTv(this);

    }

    /**
     * Builds the fragment only; callers then pass it to showErrorFragment with a container id.
     */
    protected FenberenTVPlatErrorFragment buildErrorFragment(FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener theListener, String theTitle, String theBody) {
        FenberenTVPlatErrorFragment lFenberenErrorFragment = new FenberenTVPlatErrorFragment(theListener);
        lFenberenErrorFragment.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lb_ic_sad_cloud));
        lFenberenErrorFragment.setTitle(theTitle);
        lFenberenErrorFragment.setMessage(theBody);
        lFenberenErrorFragment.setDefaultBackground(true);
        lFenberenErrorFragment.setButtonText(getString(R.string.General_OK));
        return lFenberenErrorFragment;
    }

    protected void showErrorFragment(int theParentContainer, FenberenTVPlatErrorFragment theFragment) {
        // The container id doubles as the fragment tag, so at most one error fragment is added per
        // container. A repeat call while one is attached is skipped and logged.
        String lStringTag = Integer.toString(theParentContainer);
        String lOperationMessage = "showing error fragment.";

        // Place the error fragment in the parent view.
        if (getFragmentManager().findFragmentByTag(lStringTag) == null) {
            getFragmentManager().beginTransaction().add(theParentContainer, theFragment, lStringTag).commit();
        } else {
            lOperationMessage = "not " + lOperationMessage + "It's already attached to the activity.";
        }

        Logging.logInfoIfEnabled(FenberenActivityGTV.TAG, "showErrorFragment() :: " + lOperationMessage, Log.WARN);

    }

    @Override
    public boolean doMenuSelection(int itemId) {
        // Menu ids map to activity class names held in string resources and combined with the
        // package name. Terms (8) and search (7) return early without analytics. An id not handled
        // in the switch leaves the target null and is only logged. True is returned in every case.
        String lStrTarget = null;

        String lEventName = "";

        Intent lIntent = new Intent();
        switch (itemId) {
            case 1: // home
                lEventName = "Home Screen";
                lStrTarget = getString(R.string.screen_Home);
                break;
            case 3: // browse
                lEventName = "Browse Catalog";
                lStrTarget = getString(R.string.screen_Browse);
                break;
            case 10: // setlists
                lEventName = "Setlists";
                lStrTarget = getString(R.string.screen_SetlistBrowse);
                break;
            case 9: // settings
                lEventName = "Settings Screen";
                lStrTarget = getString(R.string.screen_Settings);
                break;
            case 5: // about
                lEventName = "About Screen";
                lStrTarget = getString(R.string.screen_About);
                break;
            case 8: // terms and conditions
                AlertFactory lAlert = new AlertFactory();
                lAlert.alert(this, "Terms and Conditions", getString(getStringResourceId("Terms")));
                return true;
            case 2: // my concerts
                lEventName = "My Concerts";
                // "My concerts" reuses the browse screen and passes its filter as extras.
                lIntent.putExtra("filter", "owned");
                lIntent.putExtra("value", "true");
                lStrTarget = getString(R.string.screen_Browse);
                break;
            case 4: // back
                lStrTarget = "goBack";
                break;
            case 6: // fenberen tv
                lEventName = "Fenberen TV";
                lStrTarget = getString(R.string.screen_FenberenTV);
                break;
            case 7: // search
                onSearchRequested();
                return true;

        }
        if (lStrTarget != null) {

            ComponentName lComponentName;
            if (lStrTarget.equals("goBack")) {

                // When goToMainHome is false, a synthetic back key is routed through onKeyDown. It
                // is not button B, so it reaches super.onKeyDown.
                if (!goToMainHome) {
                    KeyEvent lKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    onKeyDown(lKeyEvent.getKeyCode(), lKeyEvent);
                    return true;
                }
                String lStrHome = getString(R.string.screen_Home);
                lComponentName = new ComponentName(getPackageName(), lStrHome);
            } else {
                // Back has an empty event name, so only named screens send an analytics event.
                if (!lEventName.equals("")) {
                    AnalyticsUtils.getInstance(this).trackEvent(lEventName, "from menu", "", 1);
                }
                lComponentName = new ComponentName(getPackageName(), lStrTarget);
            }

            lIntent.setComponent(lComponentName);
            // CLEAR_TOP reuses an instance of the target already in the task and removes the
            // activities above it.
            lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(lIntent);
        } else {
            Logging.logInfoIfEnabled(FenberenActivityGTV.TAG, "doMenuSelection() :: Target not found (normal for Search)", Log.WARN);
        }
        return true;
    }

    private void setupNavigationMenuItems(int scrollIndex, View focusedView) {
        if (qTVNavigationMenu == null) {
            // Looked up lazily and cached; it stays null on layouts without a topMenu view.
            qTVNavigationMenu = (TVNavigationMenu) findViewById(R.id.topMenu);
        }

        if (qTVNavigationMenu != null) {
            // -1 is passed when nothing has focus.
            int focusedViewId = -1;
            if (focusedView != null) {
                focusedViewId = focusedView.getId();
            }
            qTVNavigationMenu.setupNavigationMenuItems(scrollIndex, focusedViewId);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Login starts here; the launch intent is handled later, in processPostLogin.
        initiateLogin();
    }

    @Override
    public void onResume() {
        Fenberen.highQualityTV = true;
        super.onResume();
        setupNavigationMenuItems(TVNavigationMenu.qMainMenuButtonId, this.getCurrentFocus());
        qSafeMargin.checkToggleSafeMargin();

        // A full updateUI runs only when the subscription state, or for some screens the email,
        // changed while paused.
        if (isUiNeedsUpdate()) {
            updateUI(isUserSubscribed());
        } else {
            setSignInText();
        }
    }

    @Override
    public void onRegLoginStart(String aVal) {
        super.onRegLoginStart(aVal);
        Logging.logInfoIfEnabled(TAG, "onRegLoginStart....", Log.INFO);
        // During login the spinner is shown and the sign-in label is hidden and emptied.
        setRegSpinnerVisibility(View.VISIBLE);
        setSignInTextVisibility(View.GONE, "");
    }

    @Override
    public void processPostLogin() {

        super.processPostLogin();
        setRegSpinnerVisibility(View.GONE);
        setSignInText();

        // getIntent may be the intent rebuilt from saved state in onCreate or one set by
        // onNewIntent.
        processIntent(getIntent());

        // After a 1000 ms delay the search provider is refreshed. That path reads the token from
        // the current profile.
        getFenberenActivityHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FenberenApplication.isLeanbackSupported()) {
                    scheduleSearchProviderUpdate();
                }
            }
        }, 1000);

        updateUI(isUserSubscribed());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is called before processIntent, so later getIntent calls see this intent
        // rather than the original launch intent.
        setIntent(intent);
        processIntent(intent);
    }

    protected void scheduleSearchProviderUpdate() {
        Bundle lExtras = new Bundle();
        lExtras.putString("token", FenberenApplication.Fenberen.getProfile().getToken().getToken());
        // Calls the provider method "initSearchSuggestionsDb" with the session token in the extras
        // bundle.
        getContentResolver().call(Uri.parse(SearchSuggestionsContProvider.URI), "initSearchSuggestionsDb", null, lExtras);
    }

    public void retryNetworkButtonClicked(View v) {
        // Shows the reconnecting label and loading layout, hides the network-lost layout, then
        // restarts login.
        setSignInTextVisibility(View.VISIBLE, getString(R.string.General_Reconnecting));
        setLoadingContentLayoutVisibility(View.VISIBLE);
        setNetworkLostLayoutVisibility(View.GONE);
        initiateLogin();
        setRegSpinnerVisibility(View.GONE);
    }

    /**
     * Empty hooks that subclasses override to show or hide their own layouts.
     */
    protected void setNetworkLostLayoutVisibility(int aVisibility) {

    }

    protected void setLoadingContentLayoutVisibility(int aVisibility) {

    }

    @Override
    public void onShowLoginError(int aCategory, int aValue, String aTitle, String aMessage, String aCancelButtonLabel, DialogInterface.OnClickListener aOnClickListener) {
        setRegSpinnerVisibility(View.GONE);
        setLoadingContentLayoutVisibility(View.GONE);
        switch (aValue) {
            // This value shows the network-lost layout instead of the base error dialog; every
            // other value is passed to super.
            case -503: // no connectivity
                setNetworkLostLayoutVisibility(View.VISIBLE);
                break;
            default:
                super.onShowLoginError(aCategory, aValue, aTitle, aMessage, aCancelButtonLabel, aOnClickListener);
                break;
        }


    }

    @Override
    public void checkRegisterForPushNotifications(int theILogin) {
        Logging.logInfoIfEnabled(TAG, "checkRegisterForPushNotifications() - Not executing.  Overridden implementation for TV builds", Log.WARN);
    }

    protected void setRegSpinnerVisibility(int aVisible) {
        android.view.View lRegProgress = findViewById(R.id.regSigninSpinner);
        // Visibility is changed only when it differs.
        if (lRegProgress != null && lRegProgress.getVisibility() != aVisible) {
            lRegProgress.setVisibility(aVisible);
        }
    }

    /**
     * Only show the SignIn button if we are a guest
     */
    protected void setSignInText() {

        int visible = View.INVISIBLE;
        String loginString = "";

        // The label shows only when there is no profile or the login type is -2. Otherwise it is
        // INVISIBLE with empty text and keeps its layout space.
        if (Fenberen.getProfile() == null || Fenberen.getProfile().getLoginType() == -2) {
            visible = View.VISIBLE;
            loginString = getResources().getString(R.string.Login_signin);
        }
        setSignInTextVisibility(visible, loginString);

    }

    protected void setSignInTextVisibility(int aVisible, String aLoginString) {
        TextView lRegSignInText = (TextView) findViewById(R.id.regSigninText);
        if (lRegSignInText != null) {
            // Listeners are reattached on every call, so a freshly inflated view also gets them.
            lRegSignInText.setOnFocusChangeListener(regSignInTextFocusChangeListener);
            lRegSignInText.setOnClickListener(signInTopMenuButtonClickListener);
            lRegSignInText.setText(aLoginString);
            if (aVisible != lRegSignInText.getVisibility()) {
                lRegSignInText.setVisibility(aVisible);
            }
        }
    }

    @Override
    protected void setAvailableScreenResolutionValues() {

        super.setAvailableScreenResolutionValues();
        qSafeMargin.checkToggleSafeMargin();
    }

    protected boolean checkManualBackStackExecution() {
        // Runs only when a 'backActivity' extra was given and the activity is not finishing. It
        // starts that class with CLEAR_TOP and the saved id, then finishes. If the class cannot be
        // found, it returns false, so onBackPressed falls back to super.
        if (mBackActivityDestination != null && !isFinishing()) {

            try {

                Intent lBackActivity = new Intent(this, Class.forName(mBackActivityDestination));
                lBackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (this.mBackActivityVideoSessionId != null) {
                    lBackActivity.putExtra("id", mBackActivityVideoSessionId);
                }
                startActivity(lBackActivity);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (checkManualBackStackExecution() == true) {
            return;
        }
        super.onBackPressed();
    }

    protected interface OnDefaultLaunchRequestedListener {
        void onDefaultLaunchRequested();
    }
}
