package com.fenberen.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syrelia.json.ImageFromUrl;
import com.syrelia.json.UserProfile;
import com.fenberen.auth.qelloauth.interfaces.MessageDelegate;
import com.fenberen.billing.BillingHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.billing.GoogleBillingV3Helper;
import com.fenberen.billing.amazon.v2.AmazonV2BillingHelper;
import com.fenberen.core.video.AllThingsVideo;
import com.fenberen.core.video.AudioFocusHelper;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.core.widgets.FenberenToolbar;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.handheld.fragments.FragmentConversionInterface;
import com.fenberen.utils.BillingPackagesReadyReceiver;
import com.fenberen.utils.Logging;
import com.fenberen.utils.MyQChangeListener;
import com.fenberen.utils.SafeMargin;

import java.util.HashMap;

import net.londatiga.android.QuickAction;

/**
 * Base Activity of the whole app (handheld and TV). It holds what every screen shares: the settings
 * store, the progress dialog, the toolbar / action bar, screen metrics, the UI handler, the
 * subscription state, the billing entry points, the codec picker and the analytics hooks.
 */
public class FenberenActivity extends AppCompatActivity implements MessageDelegate {

    private static final String TAG = FenberenActivity.class.getSimpleName();

    /** Settings written when the user changes the My Q concerts / tracks (the time of the change). */
    private static final String MY_Q_CONCERTS_UPDATE_TIME = "myQConcertsUpdateTime";
    private static final String MY_Q_TRACKS_UPDATE_TIME = "myQTracksUpdateTime";

    public FenberenApplication Fenberen = FenberenApplication.Fenberen;
    public AllThingsVideo allThingsVideo;
    public GoogleBillingV3Helper mGoogleBillingV3Helper;
    public AmazonV2BillingHelper amazonV2BillingHelper;
    public NavDrawerHelper mNavDrawerHelper;
    public FragmentConversionInterface mFragmentConversionInterfaceListener;
    public Menu mCurrentMenu;
    public ProgressDialog pd;

    // Screen metrics, see setAvailableScreenResolutionValues
    public int fullscreenwidth;
    public int fullscreenheight;
    public int fullScreenImageWidth;
    public int fullScreenImageHeight;
    public int proportionateheight;

    /** showAsAction flags of the search menu item; fragments change it while building their menu. */
    public int searchShowAction = MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
    /** Set when the screen was opened from a deep link, so "back" leads to the home screen. */
    public Boolean goToMainHome = false;
    public boolean mIsActivityDestroyed = false;
    public boolean checkLogin = true;
    public boolean proceedToVideoPlayAfterSubscriberLogin = false;

    protected Context mContext;
    protected AudioFocusHelper afHelper;
    protected SafeMargin qSafeMargin;
    protected boolean qUseFenberenToolbar = false;
    protected View mToolbarSpinnerDropDown;

    private final Handler qFenberenActivityHandler = new Handler(Looper.getMainLooper());
    private FenberenToolbar qFenberenToolbar;
    private MyQChangeListener qMyQChangeListener;
    private String qMyQConcertsUpdateTime;
    private String qMyQTracksUpdateTime;
    private BillingPackagesReadyReceiver qBillingPackagesReadyReceiver;

    /*
     * Static helpers
     */

    public static boolean isUserSubscribed() {
        // subscriptionTime is compared with the current time in milliseconds, so the subscription
        // counts only while it lies ahead; no application or no profile means not subscribed.
        FenberenApplication application = FenberenApplication.Fenberen;
        return application != null && application.getProfile() != null
                && application.subscriptionTime > System.currentTimeMillis();
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        // Also false while the host activity is finishing, so callbacks can use it before touching
        // the UI.
        return fragment != null && fragment.isAdded() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing();
    }

    /** A tablet whose screen is close to 4:3 (rather than 16:10 or 16:9). */
    public static boolean checkIs4x3Tablet(FenberenActivity activity) {
        if (!FenberenApplication.isTablet(activity)) {
            return false;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The sides are taken by size, so the ratio is the same in portrait and landscape.
        float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // 4:3 is about 1.33, and 16:10 and 16:9 are 1.6 and 1.78; 1.45 lies between them.
        // shortSide > 0 keeps the division away from zero.
        return shortSide > 0 && longSide / shortSide < 1.45f;
    }

    public static Object[] concat(Object[] first, Object[] second) {
        // The elements of first come before those of second; neither array may be null.
        Object[] result = new Object[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Parses a track time ("m:ss" or "h:mm:ss") to milliseconds; 0 when it can't be read.
     */
    public static int convertTrackTimeToMilliseconds(String trackTime) {
        if (trackTime == null) {
            return 0;
        }
        int seconds = 0;
        try {
            // Each part multiplies the running total by 60: "4:05" gives 245 s (245000 ms), and
            // "1:02:03" gives 3723 s (3723000 ms).
            for (String part : trackTime.trim().split(":")) {
                // An empty string or an empty part ("4:") fails to parse here and yields 0.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            Logging.logInfoIfEnabled(TAG, "convertTrackTimeToMilliseconds :: can't read \"" + trackTime + "\"", Log.WARN);
            return 0;
        }
        return seconds * 1000;
    }

    /**
     * Formats a play position (ms) as "m:ss" or "h:mm:ss". A duration in seconds given as text
     * (a concert's concert_duration) is shown instead when it can be read.
     */
    public static String timeAsString(long timeMillis, String durationSeconds) {
        long totalSeconds = timeMillis / 1000;
        if (durationSeconds != null) {
            try {
                // The text may be fractional: "245.7" is cut to 245 s and shown as "4:05".
                totalSeconds = (long) Double.parseDouble(durationSeconds.trim());
            } catch (NumberFormatException e) {
                // not a number (e.g. "null"): keep the position
            }
        }
        // Example: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; under an hour the minutes are
        // not padded ("4:05").
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /** dp to px with the application's display metrics. */
    public static int getDPfromInt(int dp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 and becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                FenberenApplication.Fenberen.getResources().getDisplayMetrics());
    }

    /** Height of a 3x4 (portrait) image of the given width. */
    public static int get3x4ImageHeightFromWidth(int width) {
        // About four thirds of the width, truncated: a width of 300 gives 399.
        return (int) (width * 1.33f);
    }

    /**
     * Size of the system navigation bar: (width, height) when it sits at the side, (width,
     * height) of the bottom bar otherwise; (0, 0) when there is none.
     */
    public static Point getOSNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point appSize = new Point();
        Point realSize = new Point();
        display.getSize(appSize);
        // The real size includes the system bars and the app size does not, so the difference is
        // the navigation bar.
        display.getRealSize(realSize);

        // A difference in width means the bar is at the side; it is checked before the bottom.
        if (appSize.x < realSize.x) {
            return new Point(realSize.x - appSize.x, appSize.y);
        }
        if (appSize.y < realSize.y) {
            return new Point(appSize.x, realSize.y - appSize.y);
        }
        return new Point();
    }

    /** The side of the system navigation bar from the system window insets. */
    public static int getOsNavBarGravity(Rect systemUiInsets) {
        // Insets are checked right, then left, then bottom; only the first nonzero side counts.
        if (systemUiInsets.right > 0) {
            return Gravity.RIGHT;
        } else if (systemUiInsets.left > 0) {
            return Gravity.LEFT;
        } else if (systemUiInsets.bottom > 0) {
            return Gravity.BOTTOM;
        }
        return Gravity.NO_GRAVITY;
    }

    /*
     * Life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext and Fenberen are set before anything below reads them.
        mContext = this;
        Fenberen = FenberenApplication.Fenberen;

        // Subclasses with their own codec handling create allThingsVideo before calling super.
        if (allThingsVideo == null) {
            allThingsVideo = new AllThingsVideo(this, new VideoCodecs(this));
        }
        // Every request and player reads the codec (codec:<tag>), so it is set before any screen loads.
        initPreferredCodec();
        // Overscan margins are a TV matter.
        if (FenberenApplication.isTVBuild()) {
            qSafeMargin = new SafeMargin(this);
        }
        // Runs after the TV margin is created, so the metrics are there before the first layout.
        setAvailableScreenResolutionValues();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkMyQChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Metrics first: the fragments read them again when super passes the change on.
        setAvailableScreenResolutionValues();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Set first, so that work reaching this activity during the teardown below already sees it
        // as destroyed.
        mIsActivityDestroyed = true;
        // The dialog goes before super, while its window can still be removed cleanly.
        dismissProgressDialog();
        if (mGoogleBillingV3Helper != null) {
            mGoogleBillingV3Helper.destroyBilling();
        }
        // The receiver from reinitializeBilling must not outlive the activity.
        unregisterBillingPackagesReadyReceiver();
        super.onDestroy();
    }

    /**
     * Public so that the sign-in fragment can replay a login redirect (31 = subscribe, 32 = guest
     * nudge) with RESULT_OK and no data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The billing result goes to the helper only when one exists; otherwise it falls through
        // unhandled.
        if (requestCode == GoogleBillingV3Helper.GOOGLE_BILLING_V3_SUB_PURCHASE_REQ_CODE && mGoogleBillingV3Helper != null) {
            mGoogleBillingV3Helper.handleActivityResult(requestCode, resultCode, data);
        } else if ((requestCode == 31 || requestCode == 32) && resultCode == RESULT_OK) {
            // A user who is subscribed by now only needs a refresh; a user who is not goes back to
            // buying (31) or is left as is (32).
            if (isUserSubscribed()) {
                updateUI(true);
            } else if (requestCode == 31) {
                reinitializeBilling();
            }
        }
    }

    /** Reads the launch Intent: a deep link makes "back" return to the home screen. */
    protected void getIntentData(Intent intent) {
        if (intent != null && intent.hasExtra("deepLinkParams")) {
            goToMainHome = true;
        }
    }

    /*
     * Screen metrics
     */

    /**
     * Full (real) display size for the current orientation; the image size starts equal to it
     * (TV safe margins shrink it), and proportionateheight is the 4:3 height for the full width.
     */
    protected void setAvailableScreenResolutionValues() {
        // Real metrics include the system bars, so these hold the whole panel; this runs again on
        // every configuration change, so width and height follow rotation.
        DisplayMetrics realMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        fullscreenwidth = realMetrics.widthPixels;
        fullscreenheight = realMetrics.heightPixels;
        fullScreenImageWidth = fullscreenwidth;
        fullScreenImageHeight = fullscreenheight;
        proportionateheight = ImageFromUrl.getProportionateImageHeight(fullscreenwidth);
    }

    public String getProportionateImageStringbyQuality(String quality) {
        return ImageFromUrl.createProportianateImageString(String.valueOf(fullScreenImageWidth), quality);
    }

    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        // 0 when the theme defines no action bar size.
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /*
     * Toolbar and action bar
     */

    protected void initFenberenToolbar() {
        qFenberenToolbar = (FenberenToolbar) findViewById(R.id.fenberenToolbar);
        if (qFenberenToolbar != null) {
            // Without the toolbar view in the layout, the theme's action bar stays in use.
            setSupportActionBar(qFenberenToolbar);
        }
        mToolbarSpinnerDropDown = findViewById(R.id.actionBarSpinnerDropDown);
    }

    public FenberenToolbar getToolbar() {
        return qFenberenToolbar;
    }

    public void setActionBarLayout() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            if (qUseFenberenToolbar) {
                // Custom view holding the artist / track title that video screens hide in full screen.
                if (actionBar.getCustomView() == null) {
                    LinearLayout customView = new LinearLayout(actionBar.getThemedContext());
                    TextView artistAndTrackTitle = new TextView(actionBar.getThemedContext());
                    artistAndTrackTitle.setId(R.id.actionBarArtistAndTrackTitle);
                    customView.addView(artistAndTrackTitle);
                    actionBar.setCustomView(customView);
                }
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }
        toggleToolbarSpinnerVisibility();
    }

    /** Shows the toolbar spinner where a screen uses it; none does here. */
    protected boolean toggleToolbarSpinnerVisibility() {
        if (mToolbarSpinnerDropDown != null) {
            mToolbarSpinnerDropDown.setVisibility(View.GONE);
        }
        return false;
    }

    /** Sets the toolbar / action bar title from an HTML string. */
    public void setCustomActionBarTextView(String htmlText) {
        // Null clears the title; the toolbar takes precedence over the action bar.
        CharSequence title = htmlText != null ? Html.fromHtml(htmlText) : "";
        if (qFenberenToolbar != null) {
            qFenberenToolbar.setTitle(title);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setShowAsAction(MenuItem item, int action) {
        MenuItemCompat.setShowAsAction(item, action);
    }

    /** Options menu: the search item (a SearchView for this activity's searchable). */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for collapseActionBarSearchView.
        mCurrentMenu = menu;

        MenuItem searchItem = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.General_Search)
                .setIcon(android.R.drawable.ic_menu_search);
        // The themed context makes the SearchView match the bar's colors.
        SearchView searchView = new SearchView(getSupportActionBar() != null ? getSupportActionBar().getThemedContext() : this);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mFragmentConversionInterfaceListener != null) {
                    mFragmentConversionInterfaceListener.fragmentConversionOnSearchQueryTextFocusChanged(hasFocus);
                }
            }
        });
        MenuItemCompat.setActionView(searchItem, searchView);
        setShowAsAction(searchItem, searchShowAction);

        return super.onCreateOptionsMenu(menu);
    }

    /** Fragments set searchShowAction while adding their items, which happens after onCreateOptionsMenu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            setShowAsAction(searchItem, searchShowAction);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids go on to super, so fragments still receive them.
        return doMenuSelection(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Menu / navigation selection; screens handle their own ids. */
    public boolean doMenuSelection(int itemId) {
        Logging.logInfoIfEnabled(TAG, "doMenuSelection :: no handling for item " + itemId, Log.DEBUG);
        return false;
    }

    public void collapseActionBarSearchView() {
        if (mCurrentMenu != null) {
            MenuItem searchItem = mCurrentMenu.findItem(R.id.search);
            if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    }

    /**
     * The "fenberenDataBundle" for a search Intent. With loadDefault a browse screen already in view
     * keeps what it shows.
     */
    protected Bundle buildFenberenSearchBundle(Intent searchIntent, boolean loadDefault) {
        Bundle searchBundle = new Bundle();
        String query = searchIntent.getStringExtra(SearchManager.QUERY);
        // The "query" key is never null, so the screen reading it needs no null check.
        searchBundle.putString("query", query != null ? query : "");
        if (loadDefault) {
            // "loadDefault" is present only when true.
            searchBundle.putBoolean("loadDefault", true);
        }
        return searchBundle;
    }

    /*
     * Fragments, views, focus
     */

    protected void setFragmentConversionInterfaceListeners(FenberenFragmentConverter fenberenFragmentConverter) {
        mFragmentConversionInterfaceListener = fenberenFragmentConverter;
    }

    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    public Handler getFenberenActivityHandler() {
        return qFenberenActivityHandler;
    }

    protected void hideKeyboard() {
        View focusedView = getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, the decor view's token still closes the keyboard.
        inputMethodManager.hideSoftInputFromWindow(
                (focusedView != null ? focusedView : getWindow().getDecorView()).getWindowToken(), 0);
    }

    protected int getCurrentFocusedViewId() {
        View focusedView = getCurrentFocus();
        return focusedView != null ? focusedView.getId() : View.NO_ID;
    }

    /**
     * Runs an animation resource on a view for the given time; the view ends with the given
     * visibility (a view that ends visible is shown while it animates).
     */
    public void runAnimationOnView(final View view, int animationResId, int durationMillis, final int endVisibility,
                                   final Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(this, animationResId);
        animation.setDuration(durationMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) {
                    listener.onAnimationStart(a);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(endVisibility);
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) {
                    listener.onAnimationRepeat(a);
                }
            }
        });
        // A view that ends visible is shown before it starts, so it appears while it animates in;
        // other end states apply only after the animation, so it stays visible while it animates
        // out.
        if (endVisibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(animation);
    }

    public int getDrawableResourceId(String name) {
        // 0 when no resource has that name.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    public int getStringResourceId(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    /** Developer options are only shown while logging is on (debuggable builds). */
    public void enableOrDisableDeveloperOptions(boolean enable, ViewGroup viewGroup) {
        // Nothing happens when the layout has no such option.
        View developerOption = viewGroup != null ? viewGroup.findViewById(R.id.updateUIAfterSubscriptionPurchase) : null;
        if (developerOption != null) {
            developerOption.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    public void developerOptionSelect(View developerOption) {
        Logging.logInfoIfEnabled(TAG, "developerOptionSelect :: " + developerOption.getId(), Log.DEBUG);
    }

    /*
     * Settings store
     */

    public void addBoolean(String key, boolean value) {
        Fenberen.addBoolean(key, value, false);
    }

    public void addSetting(String key, String value) {
        Fenberen.addSetting(key, value, false);
    }

    public String getSetting(String key) {
        return Fenberen.getSetting(key);
    }

    public void removeSetting(String key) {
        Fenberen.removeSetting(key, false);
    }

    /*
     * Progress dialog and messages
     */

    public void showProgressDialog(boolean cancelable, String title, String message) {
        // A dialog already showing is reused, so a second call changes its text instead of
        // stacking a new dialog.
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(this);
        }
        pd.setTitle(title);
        pd.setMessage(message);
        pd.setCancelable(cancelable);
        pd.show();
    }

    public boolean isProgressDialogShowing() {
        return pd != null && pd.isShowing();
    }

    public void dismissProgressDialog() {
        if (isProgressDialogShowing()) {
            pd.dismiss();
        }
    }

    /** (title, message, button text, optional second button text, optional listener) */
    @Override
    public void onShowMessage(String title, String message, String buttonText, String secondaryButtonText,
                              DialogInterface.OnClickListener listener) {
        showMessageDialog(title, message, buttonText, secondaryButtonText, listener);
    }

    /** (error type, error code, message, button text, optional second button text, optional listener) */
    @Override
    public void onShowError(int errorType, int errorCode, String message, String buttonText, String secondaryButtonText,
                            DialogInterface.OnClickListener listener) {
        Logging.logInfoIfEnabled(TAG, "onShowError :: type " + errorType + ", code " + errorCode + " :: " + message, Log.WARN);
        showMessageDialog(getString(R.string.General_Sorry), message, buttonText, secondaryButtonText, listener);
    }

    private void showMessageDialog(String title, String message, String buttonText, String secondaryButtonText,
                                   DialogInterface.OnClickListener listener) {
        // Null button text falls back to OK; a second button needs AlertFactory.
        String positiveText = buttonText != null ? buttonText : getString(R.string.General_OK);
        if (secondaryButtonText != null) {
            new AlertFactory().alertWithOptions(this, title, message, positiveText, secondaryButtonText, listener);
        } else {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, listener).show();
        }
    }

    /*
     * Subscription and billing
     */

    public boolean isGuestUser() {
        return UserProfile.isGuest();
    }

    /** Refreshes what depends on the subscription state; screens add their own parts. */
    public void updateUI(boolean isSubscriber) {
        Logging.logInfoIfEnabled(TAG, "updateUI :: isSubscriber = " + isSubscriber, Log.DEBUG);
        supportInvalidateOptionsMenu();
    }

    /** Starts the subscription purchase flow (Google Play or Amazon) for the screen calledFrom. */
    public void doSubscribe(View view, Context context, String calledFrom) {
        Logging.logInfoIfEnabled(TAG, "doSubscribe :: from " + calledFrom, Log.INFO);
        BillingHelper.doSubscribe(view, context, calledFrom);
    }

    /** Sets up billing for the screen with the given tag (the screen that receives the purchase results). */
    public void setBillingHandler(String billingHandlerTag) {
        Logging.logInfoIfEnabled(TAG, "setBillingHandler :: " + billingHandlerTag, Log.DEBUG);
        // Billing is initialized first, so the Google helper exists when the location is set; on
        // Amazon billing that helper can stay null and the tag is not stored.
        initializeBilling();
        if (mGoogleBillingV3Helper != null) {
            mGoogleBillingV3Helper.setCurrentPurhaseLocation(billingHandlerTag);
        }
    }

    /** Google Play billing, or Amazon IAP on Amazon builds, plus the billing packages of the user. */
    public void initializeBilling() {
        // Either an Amazon build or the picker's Amazon choice selects Amazon; the Amazon listener
        // is registered and user data requested on every call, while the Google helper is made
        // only once.
        if (FenberenApplication.isAmazonBuild() || BillingPicker.getBillingBuild(this) == BillingPicker.AMAZON_BILLING) {
            if (amazonV2BillingHelper == null) {
                amazonV2BillingHelper = new AmazonV2BillingHelper(this);
            }
            amazonV2BillingHelper.registerPurchasingListener();
            amazonV2BillingHelper.getUserDataAndPurchaseUpdates();
        } else if (mGoogleBillingV3Helper == null) {
            mGoogleBillingV3Helper = new GoogleBillingV3Helper(this);
        }
        // The user's packages are requested on both paths.
        BillingPicker.getBillingApiPackages(this);
    }

    /**
     * After a login that was asked for in order to subscribe: billing starts again for the new user
     * and, once the user's billing packages are there, the purchase flow goes on.
     */
    public void reinitializeBilling() {
        if (mGoogleBillingV3Helper != null) {
            // The old helper is dropped, so initializeBilling builds a new one for the new user.
            mGoogleBillingV3Helper.destroyBilling();
            mGoogleBillingV3Helper = null;
        }

        // Packages already loaded let the purchase go on at once.
        if (BillingPicker.billingPackagesFromApi != null && BillingPicker.billingPackagesFromApi.length > 0) {
            initializeBilling();
            goBackToSubscriptionAfterLogin();
        } else {
            // Any earlier receiver is removed first, so only one is ever registered.
            unregisterBillingPackagesReadyReceiver();
            qBillingPackagesReadyReceiver = new BillingPackagesReadyReceiver(this, true);
            IntentFilter filter = new IntentFilter(BillingPicker.BILLING_PACKAGES_READY_INTENT_ACTION);
            // The exported flag exists from API 33; not exported keeps other apps from sending
            // this action.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(qBillingPackagesReadyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(qBillingPackagesReadyReceiver, filter);
            }
            // The receiver is registered before the packages are requested, so the ready broadcast
            // cannot come first.
            initializeBilling();
        }
    }

    /** The receiver unregisters itself once the packages arrive, so it may already be gone. */
    private void unregisterBillingPackagesReadyReceiver() {
        if (qBillingPackagesReadyReceiver != null) {
            try {
                unregisterReceiver(qBillingPackagesReadyReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            qBillingPackagesReadyReceiver = null;
        }
    }

    /** Screens resume their purchase flow here (they call super, then doSubscribe). */
    public void goBackToSubscriptionAfterLogin() {
        Logging.logInfoIfEnabled(TAG, "goBackToSubscriptionAfterLogin :: returning to the subscription flow", Log.INFO);
    }

    public void initiateSubscriptionPurchase(String sku, HashMap<Object, Object> billingPackage) {
        // Created on demand, so a purchase works even when initializeBilling did not make a Google
        // helper.
        if (mGoogleBillingV3Helper == null) {
            mGoogleBillingV3Helper = new GoogleBillingV3Helper(this);
        }
        mGoogleBillingV3Helper.initiateSubscriptionPurchase(this, sku, billingPackage);
    }

    /*
     * Video
     */

    /** The codec saved in the settings, or the best one for the current connection. */
    public void initPreferredCodec() {
        String savedCodec = getSetting(VideoCodecs.PREFERRED_CODEC);
        // A saved choice always wins; otherwise the codec is picked for the current connection.
        if (savedCodec != null) {
            Fenberen.preferredVideoCodec = savedCodec;
        } else {
            allThingsVideo.mVideoCodecs.setBestDynamicProgressiveStreamVideoCodec();
        }
    }

    public void showCodecPicker(View anchor, QuickAction.OnActionItemClickListener itemClickListener) {
        allThingsVideo.mVideoCodecs.showCodecPicker(anchor, itemClickListener);
    }

    public void showCodecPicker(View anchor, QuickAction.OnActionItemClickListener itemClickListener,
                                QuickAction.OnDismissListener dismissListener) {
        allThingsVideo.mVideoCodecs.showCodecPicker(anchor, itemClickListener, dismissListener);
    }

    /** A readable label for a MediaPlayer error, for the error dialog and the log. */
    public String getMediaPlayerErrorType(int what, String message) {
        String errorType;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorType = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorType = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorType = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorType = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorType = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorType = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                errorType = "MEDIA_ERROR_UNKNOWN";
                break;
        }
        // The number is kept, so unknown codes can still be told apart: e.g. "MEDIA_ERROR_IO
        // (-1004)".
        errorType = errorType + " (" + what + ")";
        Logging.logInfoIfEnabled(TAG, message + " :: " + errorType, Log.WARN);
        return errorType;
    }

    /*
     * My Q
     */

    /** The listener hears of My Q changes made elsewhere when this screen is resumed. */
    protected void setMyQChangeListener(MyQChangeListener myQChangeListener) {
        qMyQChangeListener = myQChangeListener;
        // Snapshot of the current times, so changes made before registration don't fire the
        // listener.
        qMyQConcertsUpdateTime = getSetting(MY_Q_CONCERTS_UPDATE_TIME);
        qMyQTracksUpdateTime = getSetting(MY_Q_TRACKS_UPDATE_TIME);
    }

    private void checkMyQChanged() {
        if (qMyQChangeListener == null) {
            return;
        }
        String concertsUpdateTime = getSetting(MY_Q_CONCERTS_UPDATE_TIME);
        // Fires once per new value; a missing setting never fires.
        if (concertsUpdateTime != null && !concertsUpdateTime.equals(qMyQConcertsUpdateTime)) {
            qMyQConcertsUpdateTime = concertsUpdateTime;
            qMyQChangeListener.onMyQConcertsChanged();
        }
        String tracksUpdateTime = getSetting(MY_Q_TRACKS_UPDATE_TIME);
        if (tracksUpdateTime != null && !tracksUpdateTime.equals(qMyQTracksUpdateTime)) {
            qMyQTracksUpdateTime = tracksUpdateTime;
            qMyQChangeListener.onMyQTracksChanged();
        }
    }

    /*
     * Analytics
     */

    public void trackActivityEvent(String category, String action, String label, int value) {
        AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
    }

    public void trackActivityView(String activityView) {
        // This passes the app's code and so overwrites the shared one; trackActivityEvent uses
        // whatever code was last set.
        AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(activityView);
    }
}
