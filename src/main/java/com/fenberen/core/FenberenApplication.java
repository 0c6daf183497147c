/*
 * Holds process-wide state and a set of static helpers that the rest of the app reaches through
 * the static Fenberen instance. onCreate does the following: it turns logging on from the
 * debuggable flag, sets up casting on non-TV builds, initializes image loading and analytics,
 * loads the default shared preferences, and builds the Device and a UserProfile whose user agent
 * comes from the build-type helpers. The build type is the value of the build_platform_target
 * string resource, compared with the FENBEREN_BUILD_TYPE constants. The user agent, analytics
 * code, dialog theme and Leanback answers all branch on it. ResetApplication drops the profile and
 * caches, then calls init to recreate empty caches.
 */
package com.fenberen.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.Display;
import android.view.WindowManager;

import com.syrelia.json.Device;
import com.syrelia.json.Stage;
import com.syrelia.json.UserProfile;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.fenberen.auth.tppauth.TPPController;
import com.fenberen.billing.AmazonHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.cast.CastActivity;
import com.fenberen.cast.CastHelper;
import com.fenberen.cast.utils.Utils;
import com.fenberen.utils.Logging;
import com.fenberen.utils.ResourceGrabber;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Extends the android Application class
 *
 */
public class FenberenApplication extends Application {

    /**
     * Starts false and is set only in onCreate, so anything logged before onCreate runs sees
     * logging as off.
     */
    public static boolean IS_LOGGING_ON = false;
    private static final String TAG = FenberenApplication.class.getSimpleName();

    public static final boolean LOG_EXPLICIT = false;

    // build type defs
    public static final String FENBEREN_BUILD_TYPE_ANDROID_TV = "androidTV";
    public static final String FENBEREN_BUILD_TYPE_AMAZON_TV = "amazonTV";
    public static final String FENBEREN_BUILD_TYPE_AMAZON_HANDHELD = "amazonHandheld";
    public static final String FENBEREN_BUILD_TYPE_GOOGLE_TV = "googleTV";
    public static final String FENBEREN_BUILD_TYPE_GOOGLE_HANDHELD = "googleHandheld";

    /**
     * Name of the string resource that getBuildTypeResourceId looks up by name. Its value is what
     * the build-type checks compare with the constants above.
     */
    public static final String BUILD_PLATFORM_TARGET = "build_platform_target";

    /**
     * Set only by initializeCastManager, which onCreate calls on non-TV builds. On TV builds it
     * stays null, and getCastHelper throws IllegalStateException.
     */
    public static CastHelper mCastHelper;

    /**
     * Most static helpers dereference this without a null check, so they throw
     * NullPointerException if called while it is still null.
     */
    public static FenberenApplication Fenberen = null;

    /**
     * Null before onCreate and again after ResetApplication until setProfile is called.
     */
    private UserProfile profile;
    private SharedPreferences qSharedPrefs;
    private TPPController qTppController;
    private Device qDevice;

    /**
     * Cache related fields
     */
    public HashMap<String, String> terms = null;
    /**
     * Soft references let the garbage collector drop cached strings under memory pressure. A key
     * can therefore still be present while get() on its reference returns null, and a caller must
     * then reload the value.
     */
    public HashMap<String, SoftReference<String>> loadedconcertslists = null;
    public HashMap<String, SoftReference<String>> loadedsetlists = null;
    public HashMap<String, String> loadedstages = null;
    public HashMap<String, SoftReference<String>> loadedconcerts = null;

    /**
     * Subscription Status info
     */
    public boolean subscriptionNotify = false;
    public boolean highQualityTV = false;
    public long subscriptionTime = 0L;
    public String subscriptionDate = "";
    public String accountStatus = "";

    /**
     * Billing info
     */
    public int billingMechanism = -1;

    public String preferredVideoCodec;

    public HashMap<String, SoftReference<HashMap<String, Object>>> loadedSpotlights = null;
    public HashMap<String, SoftReference<Object[]>> loadedSpotlightTiers = null;


    /**
     * Constructor For Fenberen
     */
    public FenberenApplication() {
        // The constructor publishes this instance to the static Fenberen before onCreate runs, so the
        // static helpers can be used from then on. init therefore creates the caches early, but
        // the profile, preferences and device stay null until onCreate.
        Fenberen = this;
        init();
    }

    /**
     * A static helper method to check if I should die
     */
    public static boolean amIDead() {
        // Counts as dead when there is no instance, no profile, or a profile without a token. It
        // is therefore true right after ResetApplication and until a new profile with a token is
        // set.
        if (Fenberen == null || Fenberen.getProfile() == null || Fenberen.getProfile().getToken() == null)
            return true;
        else
            return false;
    }

    public static Application getApplication() {
        return Fenberen;
    }

    public static int getBuildTypeResourceId() {
        // Resolves the resource id by name at run time. getIdentifier returns 0 when the package
        // has no such string, and the getString calls in the build-type checks would then throw
        // Resources.NotFoundException.
        return Fenberen.getResources().getIdentifier(FenberenApplication.BUILD_PLATFORM_TARGET, "string", Fenberen.getPackageName());
    }

    // for convenience
    public static CastHelper getCastHelper() {
        if (mCastHelper != null) {
            return mCastHelper;
        } else {
            throw new IllegalStateException("Application has not been started");
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public static int getDynamicSDKDialogTheme() {
        int theme = 0;

        // The TV check comes first, so TV builds get the translucent theme at any API level.
        // Otherwise the newest theme the running level supports is chosen; for example, API 19
        // gets the Holo light dialog theme.
        if (isTVBuild()) {
            theme = android.R.style.Theme_Translucent_NoTitleBar;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = R.style.Theme_FenberenAppThemeToolbarDialog;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth;
        } else {
            theme = android.R.style.Theme_Dialog;
        }

        return theme;

    }

    public static String getGoogleAnalyticsUACode(Fragment fragment) {
        // Delegates with the fragment's activity as the context, so the fragment must be attached;
        // getActivity returns null when it is not.
        return getGoogleAnalyticsUACode(fragment.getActivity());
    }

    public static String getFenberenPackageUserAgent() {
        String userAgent = "Fenberen";
        Context context = FenberenApplication.Fenberen;
        int userAgentStringResource = 0;
        // Order matters here. Both TV checks run before the tablet check, so a TV build never gets
        // the tablet or handset string even if the isTablet resource is true. Among tablets, a
        // package name containing "amazon" selects its own string.
        if (isGoogleOrAndroidTV()) {
            userAgentStringResource = R.string.user_agent_string_gtv;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using GoogleTV User Agent String :: " + context.getString(userAgentStringResource), 3);
        } else if (FenberenApplication.isAmazonBox()) {
            userAgentStringResource = R.string.user_agent_string_amazon_box;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using AmazonBox User Agent String :: " + context.getString(userAgentStringResource), 3);
        } else if (isTablet(context)) {
            if (context.getPackageName().contains("amazon")) {
                userAgentStringResource = R.string.user_agent_string_amazon;
                Logging.logInfoIfEnabled("AnalyticsUtils", "Using Tablet User Agent String :: " + context.getString(userAgentStringResource), 3);
            } else {
                userAgentStringResource = R.string.user_agent_string_tablet;
                Logging.logInfoIfEnabled("AnalyticsUtils", "Using Tablet User Agent String :: " + context.getString(userAgentStringResource), 3);
            }
        } else {
            userAgentStringResource = R.string.user_agent_string_handset;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using Handheld User Agent String :: " + context.getString(userAgentStringResource), 3);
        }

        // The "Fenberen" default is always replaced, because every branch above sets a resource id.
        // This relies on the static Fenberen being non-null.
        userAgent = context.getString(userAgentStringResource);

        return userAgent;
    }

    /**
     * @param context
     * @see {@link FenberenApplication#getFenberenPackageUserAgent()}
     */
    @Deprecated
    public static String getFenberenPackageUserAgent(Context context) {
        // This uses the same selection as the no-argument version, but strings and the tablet
        // check use the given context. The build type still comes from the static Fenberen.
        String userAgent = "Fenberen";
        int userAgentStringResource = 0;
        if (isGoogleOrAndroidTV()) {
            userAgentStringResource = R.string.user_agent_string_gtv;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using GoogleTV User Agent String :: " + context.getString(userAgentStringResource), 3);
        } else if (FenberenApplication.isAmazonBox()) {
            userAgentStringResource = R.string.user_agent_string_amazon_box;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using AmazonBox User Agent String :: " + context.getString(userAgentStringResource), 3);
        } else if (isTablet(context)) {
            if (context.getPackageName().contains("amazon")) {
                userAgentStringResource = R.string.user_agent_string_amazon;
                Logging.logInfoIfEnabled("AnalyticsUtils", "Using Tablet User Agent String :: " + context.getString(userAgentStringResource), 3);
            } else {
                userAgentStringResource = R.string.user_agent_string_tablet;
                Logging.logInfoIfEnabled("AnalyticsUtils", "Using Tablet User Agent String :: " + context.getString(userAgentStringResource), 3);
            }
        } else {
            userAgentStringResource = R.string.user_agent_string_handset;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using Handheld User Agent String :: " + context.getString(userAgentStringResource), 3);
        }

        userAgent = context.getString(userAgentStringResource);

        return userAgent;
    }

	/*
     * Size Checking
	 */

    @SuppressWarnings("deprecation")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        // API 23 and up uses the physical size of the largest supported mode, which need not be the
        // current mode. On API 17 to 22 the real size includes system decorations. On older levels
        // only the app area is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getDisplaySizeV23(display, point);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDisplaySizeV17(display, point);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getDisplaySizeV16(display, point);
            } else {
                getDisplaySizeV9(display, point);
            }
        }
        return point;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    private static void getDisplaySizeV16(Display display, Point point) {
        display.getSize(point);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void getDisplaySizeV17(Display display, Point point) {
        display.getRealSize(point);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void getDisplaySizeV23(Display display, Point point) {
        // Keeps the mode with the largest pixel count. The width times height product is taken as
        // long so it cannot overflow int. The point starts at 0x0, so for modes 1920x1080 and
        // 3840x2160 the result is 3840x2160. With no modes, it stays 0x0.
        final Display.Mode[] modes = display.getSupportedModes();
        for (final Display.Mode mode : modes) {
            if ((long) mode.getPhysicalWidth() * mode.getPhysicalHeight() > (long) point.x * point.y) {
                point.x = mode.getPhysicalWidth();
                point.y = mode.getPhysicalHeight();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void getDisplaySizeV9(Display display, Point point) {
        point.x = display.getWidth();
        point.y = display.getHeight();
    }

    public static String getGoogleAnalyticsUACode(Context context) {
        String uaCode = "";
        int uaCodeStringResource = 0;

        // The amazonTV build is checked first and leaves the empty string with no resource lookup.
        // The TV code is found by resource name through ResourceGrabber, while the tablet and
        // phone codes use compiled ids.
        if (isAmazonBox()) {
            uaCode = "";
            Logging.logInfoIfEnabled("AnalyticsUtils", "AmazonGTV - no analytics...", 3);
        } else if (isGoogleOrAndroidTV()) {
            uaCodeStringResource = ResourceGrabber.getStringResourceId(context, "google_analytics_gtv");
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using GoogleTV UA_Code :: " + context.getString(uaCodeStringResource), 3);
        } else if (isTablet(context)) {
            uaCodeStringResource = R.string.google_analytics_tablet_googlePlay;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using Tablet UA_Code :: " + context.getString(uaCodeStringResource), 3);
        } else {
            uaCodeStringResource = R.string.google_analytics_phone_googlePlay;
            Logging.logInfoIfEnabled("AnalyticsUtils", "Using Handheld UA_Code :: " + context.getString(uaCodeStringResource), 3);
        }

        // Only a non-zero id is resolved, so the amazonTV branch, which leaves the id at 0,
        // returns the empty default.
        if (uaCodeStringResource != 0) {
            uaCode = context.getString(uaCodeStringResource);
        }

        return uaCode;
    }

    /**
     * True only for the exact FENBEREN_BUILD_TYPE_AMAZON_TV value. The amazon handheld type is
     * matched only by isAmazonBuild.
     */
    public static boolean isAmazonBox() {
        Context context = Fenberen;
        int buildType = getBuildTypeResourceId();
        if (context.getString(buildType).equals(FENBEREN_BUILD_TYPE_AMAZON_TV)) {
            return true;
        } else {
            return false;
        }
    }

	/*
     * Build type checkers
	 */

    public static boolean isAmazonBuild() {
        Context context = Fenberen;
        int buildID = getBuildTypeResourceId();

        if (context.getString(buildID).equals(FENBEREN_BUILD_TYPE_AMAZON_TV) || context.getString(buildID).equals(FENBEREN_BUILD_TYPE_AMAZON_HANDHELD)) {
            return true;
        }

        return false;
    }

    public static boolean isGoogleOrAndroidTV() {
        Context context = Fenberen;
        int buildID = getBuildTypeResourceId();

        // The googleTV value must match exactly, but the androidTV value is compared ignoring
        // case, so "AndroidTV" also counts.
        if (context.getString(buildID).equals(FENBEREN_BUILD_TYPE_GOOGLE_TV) || context.getString(buildID).equalsIgnoreCase(FENBEREN_BUILD_TYPE_ANDROID_TV)) {
            return true;
        }

        return false;
    }

    /**
     * Amazon builds never report Leanback support.
     *
     * @return {@code true} if we're running with Leanback as a feature
     */
    public static boolean isLeanbackSupported() {
        if (isAmazonBuild()) {
            Logging.logInfoIfEnabled(TAG, "isLeanbackSupported :: Amazon Builds do not support leanback", android.util.Log.WARN);
            return false;
        } else {
            // For non-amazon builds the answer comes from the device's feature list, not the build
            // type, so a handheld build running on a Leanback device also returns true.
            return Fenberen.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }
    }

    public static boolean isTVBuild() {
        // TV means the googleTV, androidTV or amazonTV build type. The amazonHandheld type is not
        // TV, so it gets casting set up in onCreate.
        return (isGoogleOrAndroidTV() || isAmazonBox());
    }

    public static boolean isTablet(Context context) {
        // A device is a tablet if the manufacturer and model match these hard-coded values, or if
        // the isTablet boolean resource is true for the current resource configuration.
        boolean isKindleTablet = Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
        boolean boolResult = isKindleTablet || context.getResources().getBoolean(R.bool.isTablet);
        return boolResult;
    }

    /**
     * Resets the profile and all cached data, then reinitializes the caches
     */
    public void ResetApplication() {
        this.profile = null;
        // Nulling the controller lets the init call at the end create a fresh one through
        // getTppController.
        this.qTppController = null;
        this.terms = null;
        this.loadedconcertslists = null;
        this.loadedstages = null;
        this.loadedconcerts = null;
        this.loadedSpotlights = null;
        this.loadedSpotlightTiers = null;
        // Per-user state held outside this class is cleared too: the billing user id, the package
        // list from the API, and Fresco's in-memory image caches.
        AmazonHelper.setCurrentUserId(null);
        BillingPicker.billingPackagesFromApi = null;
        Fresco.getImagePipeline().clearMemoryCaches();
        // After init, every cache map is non-null and empty again, while profile stays null until
        // setProfile.
        init();

    }

    /**
     * Commits synchronously when commit is true, otherwise applies asynchronously.
     */
    @SuppressLint("CommitPrefEdits")
    public void addBoolean(String field, Boolean value, boolean commit) {
        // qSharedPrefs is assigned in onCreate, so this and the other preference helpers throw
        // NullPointerException if called earlier.
        SharedPreferences.Editor editor = qSharedPrefs.edit();
        editor.putBoolean(field, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Commits synchronously when commit is true, otherwise applies asynchronously.
     */
    @SuppressLint("CommitPrefEdits")
    public void addSetting(String field, String value, boolean commit) {
        SharedPreferences.Editor editor = qSharedPrefs.edit();
        editor.putString(field, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    @SuppressWarnings("unused")
    public String appVersion() {
        // If the package lookup fails, the stack trace is printed and "unidentified" is returned.
        String version = "unidentified";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Determine whether the given network type (0 = ethernet, 1 = wifi) is connected.
     * <p/>
     * {@code true} if that network is connected
     */
    public boolean checkConnection(int networkType) {
        boolean hasConnection = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;

        // Any networkType other than 0 or 1 leaves activeNetwork null, so the method returns
        // false.
        switch (networkType) {
            case 0:
                activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                break;
            case 1:
                activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                break;
        }

        if (activeNetwork == null) {
            hasConnection = false;
        } else {
            // Only the CONNECTED state counts; CONNECTING and every other state give false.
            if (activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
                hasConnection = false;
            }
        }

        return hasConnection;
    }

    /**
     * Clears the globally cached gallery stages and spotlights.
     */
    public void clearGloballyCachedStagesAndSpotlight() {
        // Gallery stages are cached statically on Stage, while spotlights are held on this
        // application, so each must be cleared separately.
        Stage.clearGloballyCachedGalleryStages();
        if (loadedSpotlights != null) {
            FenberenApplication.Fenberen.loadedSpotlights.clear();
        }
    }

    public Device getDevice() {
        return this.qDevice;
    }

    public UserProfile getProfile() {
        return this.profile;
    }

    public String getSetting(String field) {
        return qSharedPrefs.getString(field, null);
    }

    public SharedPreferences getSharedPrefs() {
        return qSharedPrefs;
    }

    /**
     * Lazily creates the TPPController.
     */
    public TPPController getTppController() {
        if (qTppController == null) {
            qTppController = new TPPController();
        }

        return qTppController;
    }

    /**
     * Does not use the global Fenberen variable
     */
    public void init() {
        // Each cache field gets a new empty map, dropping whatever it held. This runs from the
        // constructor and again from ResetApplication.
        this.terms = new HashMap<>();
        this.loadedconcertslists = new HashMap<>();
        this.loadedstages = new HashMap<>();
        this.loadedconcerts = new HashMap<>();
        this.loadedsetlists = new HashMap<>();
        this.terms = new HashMap<>();
        this.loadedSpotlights = new HashMap<>();
        this.loadedSpotlightTiers = new HashMap<>();
        // Creates the controller only if none exists. In the constructor that means once, and
        // after ResetApplication it means a new one.
        getTppController();

    }

    public boolean is4kCapable() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = getDisplaySize(display);

        Logging.logInfoIfEnabled(TAG, "Display size is: " + size.x + "x" + size.y, android.util.Log.DEBUG);

        // Either orientation counts. For example, 3840x2160 and 2160x3840 both pass, while
        // 2560x1440 fails. On API 23 and up the size is the largest supported mode, so a screen
        // currently running 1080p that supports 2160p still passes.
        if ((size.x >= 3840 && size.y >= 2160) || (size.x >= 2160 && size.y >= 3840))
            return true;
        else
            return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, whatever its connection state, since only null is checked.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        if (activeNetwork != null) {
            return true;
        }

        return false;
    }

    /*
     *
     * Standard Overrides
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The flag comes from the installed app's debuggable attribute, so logging is on exactly
        // when the app is built debuggable.
        IS_LOGGING_ON = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Casting and its 0.05 volume step are set up only off TV builds. The step is written to
        // preferences through the cast Utils on every start.
        if (!isTVBuild()) {
            initializeCastManager();
            Utils.saveFloatToPreference(getApplicationContext(),
                    "volume-increment",
                    0.05F);
        }

        // Fresco must be initialized before ResetApplication can reach its image pipeline.
        Fresco.initialize(this);

        new FlurryAgent.Builder().withLogEnabled(IS_LOGGING_ON).build(this, "YOUR_FLURRY_API_KEY");

        // Every setting helper in this class reads and writes this default preferences file.
        qSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        qDevice = new Device(this);
        // The device is built first because the profile takes it as an argument. The user agent
        // lookup needs the static Fenberen, which the constructor has already set.
        profile = new UserProfile(FenberenApplication.getFenberenPackageUserAgent(), appVersion(), qDevice);

    }

    @SuppressLint("CommitPrefEdits")
    public void removeSetting(String field, boolean commit) {
        SharedPreferences.Editor editor = qSharedPrefs.edit();
        editor.remove(field);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    private void initializeCastManager() {
        // Creates the cast helper with the receiver app id, the activity class used for cast
        // control, and a custom message namespace. The helper is kept in the static mCastHelper
        // for getCastHelper.
        mCastHelper = CastHelper.initialize(getApplicationContext(),
                "YOUR_CAST_APP_ID",
                CastActivity.class,
                "urn:x-cast:com.fenberen.qellocast");
        mCastHelper.enableFeatures(14);
        String terminationAction = Utils.getStringFromPreference(getApplicationContext(),
                "termination_policy");
        // Stop-on-disconnect is on only when the saved termination_policy preference equals "1". A
        // missing preference leaves it off.
        mCastHelper.setStopOnDisconnect(terminationAction != null
                && "1".equals(terminationAction));
    }

}
