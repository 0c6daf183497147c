/*
 * Serves as an abstract base for screens that run as fragments inside a FenberenActivity, so code
 * written against activity methods can keep calling them on the fragment; most methods cast
 * getActivity() to FenberenActivity, NavDrawerActivity or AuthActivity and forward the call. In
 * onCreate it copies the handler, application, video helper and flags from the host activity, and
 * onViewCreated and onConfigurationChanged copy the screen dimensions. When the fragment is shown,
 * updateFragmentUIProfile resolves which drawer entry it represents into the static
 * mCurrentFenberenFragmentEnum, reports it to the activity, and reapplies system UI, window,
 * toolbar and action bar settings. Several fragmentConversion methods forward to the activity's
 * listener behind a shared counter that drops calls nested three deep. Inner classes wrap core
 * adapters, dialogs and data classes so they can be built from a Fragment instead of a Context.
 */
package com.fenberen.handheld.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.syrelia.json.UserProfile;
import com.facebook.CallbackManager;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.cast.CastActivity;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.core.video.AllThingsVideo;
import com.fenberen.core.video.VideoPlaybackMonitor;
import com.fenberen.core.widgets.FenberenToolbar;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

public abstract class FenberenFragmentConverter extends AssetReloadFragment
        implements FragmentConversionInterface {

    public static final String TAG;
    /**
     * Key under which onSaveInstanceState stores the static enum and onViewCreated reads it back;
     * those methods use the same literal string directly rather than this field.
     */
    private final String INIT_ARG_CURRENT_FENBEREN_FRAGMENT_ENUM;
    /**
     * Key for the saved toolbar title; onCreate and onSaveInstanceState use the same literal
     * string directly.
     */
    private final String INIT_ARG_CURRENT_TOOL_BAR_TITLE;
    /**
     * Depth counter for checkRecursion, shared by every guarded fragmentConversion method of this
     * instance, so nesting one guarded method inside another also counts toward the limit.
     */
    private int recursionCounter;
    /**
     * Static, so it is shared by every instance of every subclass: whichever fragment last
     * resolves its enum, or restores it in onViewCreated, sets the value all others see.
     */
    public static NavDrawerActivity.FenberenFragmentEnum mCurrentFenberenFragmentEnum;
    public CallbackManager qFacebookCallbackManager;
    /**
     * Subscription state as last recorded by this fragment; set in onCreate and by
     * fragmentConversionUpdateUI, and compared with the current state by checkFragmentApiRefresh.
     */
    protected boolean uiSubscribed;
    public FenberenApplication Fenberen;
    public AllThingsVideo allThingsVideo;
    /**
     * Not created in this class; onDestroy only clears it.
     */
    public ProgressDialog pd;
    /**
     * Copied from the activity in onCreate and written back to it in onCreateOptionsMenu.
     */
    public int searchShowAction;
    public Intent mCurrentFragmentIntent;
    /**
     * These five dimension fields are copied from the host FenberenActivity in
     * assignFragmentDimensions, so they stay zero until onViewCreated runs.
     */
    public int fullScreenImageWidth;
    public int fullScreenImageHeight;
    public int fullscreenwidth;
    public int fullscreenheight;
    public int proportionateheight;
    /**
     * Copied from the activity in onCreate and set to null in onDestroy, so it can be null even
     * though the constructor sets false.
     */
    @Deprecated
    public Boolean goToMainHome;
    protected Handler handler;
    protected boolean qIsSubFragment;
    /**
     * System UI flags for this fragment; in this class it is set only to 0 for portrait or 768 for
     * phone landscape, and resetSystemUiVisibility also reads it on tablets.
     */
    protected int qFragmentSystemUiVisibility;
    protected ActionListener mConcertBrowseDialogListener;
    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int RESULT_OK = -1;
    /**
     * Starts as the loading string in onCreate, may be replaced from saved state, and is updated
     * each time setCustomActionBarTextView runs on a visible fragment; setActionBarLayout sends it
     * again.
     */
    protected String qFragmentToolbarTitleText;

    /**
     * Only sets field defaults; everything that needs the host waits for onCreate, because the
     * fragment is not attached to an activity while it is being constructed.
     */
    public FenberenFragmentConverter() {
        this.INIT_ARG_CURRENT_FENBEREN_FRAGMENT_ENUM = "initArgCurrentEnum";
        this.INIT_ARG_CURRENT_TOOL_BAR_TITLE = "initArgCurrentToolbarTitle";
        this.recursionCounter = 0;
        this.goToMainHome = Boolean.valueOf(false);
        this.qFragmentSystemUiVisibility = 0;
    }

    /**
     * Requires a FenberenActivity host and reads the values it currently holds without computing
     * anything, so it is rerun after a configuration change to pick up whatever the activity holds
     * then.
     */
    private void assignFragmentDimensions() {
        FenberenActivity localFenberenActivity = (FenberenActivity) getActivity();
        this.fullScreenImageWidth = localFenberenActivity.fullScreenImageWidth;
        this.fullScreenImageHeight = localFenberenActivity.fullScreenImageHeight;
        this.fullscreenwidth = localFenberenActivity.fullscreenwidth;
        this.fullscreenheight = localFenberenActivity.fullscreenheight;
        this.proportionateheight = localFenberenActivity.proportionateheight;
    }

    /**
     * Counts nested calls and returns true on the third one, resetting the counter to 0 at that
     * point. For example, counter values 0 and 1 become 1 and 2 and return false, then 2 resets to
     * 0 and returns true. The counter is shared by every forwarding method that calls this, and
     * each of them resets it to 0 once its own call completes.
     */
    private boolean checkRecursion() {
        boolean result = false;
        if (this.recursionCounter > 1) {
            this.recursionCounter = 0;
            result = true;
        } else {
            this.recursionCounter = this.recursionCounter + 1;
        }
        return result;
    }

    /**
     * Runs only while resumed. Portrait (orientation 1) clears the flags and turns forced
     * full-screen video off. In landscape a phone gets 768 with forcing on, while a tablet keeps
     * its flags and forces full screen only when they are already 774 or 768; a tablet fragment
     * that left them at 0 therefore gets forcing off.
     */
    private void resetSystemUiVisibility(Configuration paramConfiguration) {
        if (!isResumed()) {
            return;
        }
        if (paramConfiguration.orientation == 1) {
            this.qFragmentSystemUiVisibility = 0;
            this.allThingsVideo.setForceFullScreenVideo(false);
        } else {
            if (FenberenApplication.isTablet(FenberenApplication.Fenberen)) {
                AllThingsVideo allThingsVideo = this.allThingsVideo;
                if ((this.qFragmentSystemUiVisibility == 774) || (this.qFragmentSystemUiVisibility == 768)) {
                    allThingsVideo.setForceFullScreenVideo(true);
                } else {
                    this.allThingsVideo.setForceFullScreenVideo(false);
                }
            } else {
                // LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION
                this.qFragmentSystemUiVisibility = 768;
                this.allThingsVideo.setForceFullScreenVideo(true);
            }
        }
    }

    /**
     * Acts only for a NavDrawerActivity host with allThingsVideo set, and applies
     * setSystemUiVisibility only when the activity reports that its fragment has no video view;
     * otherwise the window is left as it is.
     */
    private void setWindowProfile(NavDrawerActivity.FenberenFragmentEnum fenberenFragmentEnum) {
        if (!checkNavDrawerActivityInstance(getActivity())) {
            Logging.logInfoIfEnabled(TAG, "setWindowProfile :: Not setting window profile.  Parent activity is not an instance of NavDrawerActivity!", 5);
            return;
        }
        if (this.allThingsVideo != null) {
            if (!((NavDrawerActivity) getActivity()).fragmentHasVideoView()) {
                setSystemUiVisibility(getResources().getConfiguration());
            }
        } else {
            Logging.logInfoIfEnabled(TAG, "Can't set window profile....allThingsVideo is null!", 6);
        }
    }

    /**
     * Also true when the fragment is detached and getActivity() returns null, so callers such as
     * finish treat an absent host as destroyed.
     */
    public boolean isActivityDestroyed() {
        FenberenActivity localFenberenActivity = (FenberenActivity) getActivity();
        return (localFenberenActivity == null) || (localFenberenActivity.mIsActivityDestroyed);
    }

    @Override
    public void fragmentConversionOnNewIntent(Intent intent) {
        // The call is forwarded to the activity's listener only while checkRecursion returns
        // false, so a call nested three deep is dropped.
        if (!checkRecursion()) {
            ((FenberenActivity) getActivity()).mFragmentConversionInterfaceListener.fragmentConversionOnNewIntent(intent);
        }
        this.recursionCounter = 0;
    }

    @Override
    public boolean fragmentConversionOnSearchRequested() {
        // Short-circuits: when checkRecursion reports the third nested call, the listener is not
        // consulted and the result is false.
        boolean result = !checkRecursion() && ((FenberenActivity) getActivity()).mFragmentConversionInterfaceListener.fragmentConversionOnSearchRequested();
        this.recursionCounter = 0;
        return result;
    }

    @Override
    public boolean fragmentConversionDoSubscribe(View view, Fragment fragment, String eventLabel) {
        ((FenberenActivity) getActivity()).doSubscribe(view, fragment.getActivity(), eventLabel);
        return true;
    }

    /**
     * Resolves to the Context overload further down, which forwards to this fragment's own
     * activity.
     */
    public void doSubscribe(View view, Fragment fragment, String eventLabel) {
        doSubscribe(view, fragment.getActivity(), eventLabel);
    }

    @Override
    public boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent event) {
        // Same guard as the search method: a key event reaching the third nesting level returns
        // false without reaching the listener.
        boolean result = !checkRecursion() && ((FenberenActivity) getActivity()).mFragmentConversionInterfaceListener.fragmentConversionOnKeyDown(keyCode, event);
        this.recursionCounter = 0;
        return result;
    }

    @Override
    public void fragmentConversionOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean fragmentConversionReinitializeBilling() {
        // Forwarded without the recursion guard, so a listener that calls back into this method is
        // not stopped here; the same holds for fragmentConversionGoBackToSubscriptionAfterLogin.
        return ((FenberenActivity) getActivity()).mFragmentConversionInterfaceListener.fragmentConversionReinitializeBilling();
    }

    @Override
    public void fragmentConversionUpdateUI(boolean subscribed) {
        // The stored subscription flag is skipped when reached three calls deep, because of the
        // shared recursion counter.
        if (!checkRecursion()) {
            this.uiSubscribed = subscribed;
        }
        this.recursionCounter = 0;
    }

    @Override
    public boolean fragmentConversionGoBackToSubscriptionAfterLogin() {
        return ((FenberenActivity)getActivity()).mFragmentConversionInterfaceListener.fragmentConversionGoBackToSubscriptionAfterLogin();
    }

    @Override
    public boolean fragmentConversionOnSearchQueryTextFocusChanged(boolean hasFocus) {
        boolean result = !checkRecursion() && ((FenberenActivity)getActivity()).mFragmentConversionInterfaceListener.fragmentConversionOnSearchQueryTextFocusChanged(hasFocus);
        this.recursionCounter = 0;
        return result;
    }

    /**
     * True when the subscription state now differs from uiSubscribed, for example uiSubscribed
     * false while the user has since subscribed; onHiddenChanged then calls
     * fragmentConversionUpdateUI to record the new state.
     */
    public boolean checkFragmentApiRefresh()
    {
        return FenberenActivity.isUserSubscribed() != this.uiSubscribed;
    }

    public void setShowAsAction(MenuItem item, int action)
    {
        ((FenberenActivity)getActivity()).setShowAsAction(item, action);
    }

    public String getProportionateImageStringbyQuality(String text)
    {
        return ((FenberenActivity)getActivity()).getProportionateImageStringbyQuality(text);
    }

    public void setBillingHandler(String status)
    {
        ((FenberenActivity)getActivity()).setBillingHandler(status);
    }

    public String getMediaPlayerErrorType(int code, String message)
    {
        return ((FenberenActivity)getActivity()).getMediaPlayerErrorType(code, message);
    }

    public int convertTrackTimeToMilliseconds(String time)
    {
        return FenberenActivity.convertTrackTimeToMilliseconds(time);
    }

    public String timeAsString(long time, String formatter) {
        return FenberenActivity.timeAsString(time, formatter);
    }

    public void addBoolean(String paramString, Boolean paramBoolean) {
        ((FenberenActivity)getActivity()).addBoolean(paramString, paramBoolean);
    }

    /**
     * The bundle under "fenberenDataBundle" is emptied in place; the key itself stays in the
     * arguments.
     */
    public void clearFenberenFragmentBundleArgs()
    {
        // All three checks must pass; a dead fragment, absent arguments or an absent key only logs
        // at level 5.
        if ((FenberenActivity.isFragmentAlive(this)) && (getArguments() != null) && (getArguments().containsKey("fenberenDataBundle"))) {
            getArguments().getBundle("fenberenDataBundle").clear();
            Logging.logInfoIfEnabled(TAG, "clearFenberenFragmentBundleArgs :: Successfully cleared the Fenberen fragment args at FENBEREN_DATA_BUNDLE_KEY.", 4);
        } else {
            Logging.logInfoIfEnabled(TAG, "clearFenberenFragmentBundleArgs :: Could not clear the Fenberen fragment args at FENBEREN_DATA_BUNDLE_KEY.", 5);
        }
    }

    /**
     * Same preconditions as clearing; removing a key that is not in the bundle leaves it
     * unchanged, as Bundle.remove does.
     */
    public void removeArgFromFenberenFragmentBundle(String key)
    {
        if ((FenberenActivity.isFragmentAlive(this)) && (getArguments() != null) && (getArguments().containsKey("fenberenDataBundle"))) {
            getArguments().getBundle("fenberenDataBundle").remove(key);
            Logging.logInfoIfEnabled(TAG, "removeArgFromFenberenFragmentBundle :: Successfully removed the data at key \"" + key + "\" inside of the FENBEREN_DATA_BUNDLE_KEY bundle", 4);
        } else {
            Logging.logInfoIfEnabled(TAG, "removeArgFromFenberenFragmentBundle :: Could not remove the data at key \"" + key + "\" inside of the FENBEREN_DATA_BUNDLE_KEY bundle", 5);
        }
    }

    /**
     * Only String and Boolean values are stored; any other type is logged and dropped. Nothing is
     * stored unless the fragment is alive and the arguments already contain the "fenberenDataBundle"
     * key.
     */
    public void putArgInFenberenFragmentBundle(String key, Object value)
    {
        Logging.logInfoIfEnabled(TAG, "putArgInFenberenFragmentBundle :: Invoked.....", 3);
        boolean success = false;
        // This if has no braces and governs the whole type check below, so when the preconditions
        // fail success stays false and the failure message is logged.
        if ((FenberenActivity.isFragmentAlive(this)) && (getArguments() != null) && (getArguments().containsKey("fenberenDataBundle")))
            if ((value instanceof String)) {
                success = true;
                getArguments().getBundle("fenberenDataBundle").putString(key, (String)value);
            } else if ((value instanceof Boolean)) {
                success = true;
                getArguments().getBundle("fenberenDataBundle").putBoolean(key, ((Boolean)value).booleanValue());
            } else {
                Logging.logInfoIfEnabled(TAG, "putArgInFenberenFragmentBundle :: The type of Bundle argument could not be determined!", 5);
            }
        if (success)
            Logging.logInfoIfEnabled(TAG, "putArgInFenberenFragmentBundle :: Successfully stored new argument \"" + key + "\" with value of \"" + value.toString() + "\" into this fragment's FENBEREN_DATA_BUNDLE_KEY", 4);
        else
            Logging.logInfoIfEnabled(TAG, "putArgInFenberenFragmentBundle :: Could not put new argument \"" + key + "\" with value \"" + value.toString() + "\"" + "into FENBEREN_DATA_BUNDLE_KEY bundle.", 6);
    }

    public void addSetting(String key, String value)
    {
        ((FenberenActivity)getActivity()).addSetting(key, value);
    }

    public void enableOrDisableDeveloperOptions(boolean enable, ViewGroup viewGroup)
    {
        ((FenberenActivity)getActivity()).enableOrDisableDeveloperOptions(enable, viewGroup);
    }

    public void developerOptionSelect(View view)
    {
        ((FenberenActivity)getActivity()).developerOptionSelect(view);
    }

    public String getSetting(String key)
    {
        return ((FenberenActivity)getActivity()).getSetting(key);
    }

    public void removeSetting(String key)
    {
        ((FenberenActivity)getActivity()).removeSetting(key);
    }

    public boolean isGuestUser() {
        return ((FenberenActivity)getActivity()).isGuestUser();
    }

    /**
     * Requires an AuthActivity host, since any other activity type fails the cast with
     * ClassCastException; the second argument to requestLoginUI is always 0.
     */
    public void redirectGuestToLoginScreen(int requestCode) {
        ((AuthActivity)getActivity()).requestLoginUI(requestCode, 0);
    }

    /**
     * Must be called before onCreate to affect the options menu, and before state is saved or
     * restored to decide whether the enum and title are written and read back.
     */
    public void setIsSubFragment(boolean isSubFragment)
    {
        this.qIsSubFragment = isSubFragment;
    }

    /**
     * Holds an intent for this fragment, separate from the activity's own; onDestroy clears it, so
     * getIntent returns null afterwards or if it was never set.
     */
    public void setIntent(Intent intent)
    {
        this.mCurrentFragmentIntent = intent;
    }

    public Intent getIntent()
    {
        return this.mCurrentFragmentIntent;
    }

    /**
     * The Resources argument is not used; conversion goes through FenberenActivity.
     */
    public int getDPfromInt(int value, Resources resources)
    {
        return FenberenActivity.getDPfromInt(value);
    }

    /**
     * Skipped with a log when the fragment is not alive, so callers do not need to check the host
     * first.
     */
    public void runAnimationOnView(View view, int animation, int setVisibility, int waitMillis, Animation.AnimationListener listener)
    {
        if (FenberenActivity.isFragmentAlive(this)) {
            ((FenberenActivity)getActivity()).runAnimationOnView(view, animation, setVisibility, waitMillis, listener);
        }
        else
            Logging.logInfoIfEnabled(TAG, "Not running animation on view.  The fragment is not alive.", 5);
    }

    public boolean checkNavDrawerActivityInstance(Activity activity)
    {
        return activity instanceof NavDrawerActivity;
    }

    /**
     * Requires a live fragment, a NavDrawerActivity host, and that the fragment is either not
     * hidden or visible.
     */
    protected void setActionBarBackgroundColor(Configuration config) {
        if ((FenberenActivity.isFragmentAlive(this)) && ((!isHidden()) || (isVisible())) && ((getActivity() instanceof NavDrawerActivity)))
            ((NavDrawerActivity)getActivity()).setActionBarBackgroundColor(config);
        else
            Logging.logInfoIfEnabled(TAG, "setActionBarBackgroundColor :: Not setting action bar background color", 4);
    }

    /**
     * Goes through setCustomActionBarTextView, so the title is stored and shown only when the
     * fragment is not hidden.
     */
    public void setTitle(String title)
    {
        setCustomActionBarTextView(title);
    }

    /**
     * Hands this fragment to the NavDrawerActivity to lay out its main content views; any other
     * host only logs.
     */
    protected void setMainContentViewsLayoutParams()
    {
        if (checkNavDrawerActivityInstance(getActivity()))
            ((NavDrawerActivity)getActivity()).setMainContentViewsLayoutParams(this);
        else
            Logging.logInfoIfEnabled(TAG, "setMainContentViewsTopPadding :: Activity is not an instance of NavDrawerActivity...not modifying main content padding!", 5);
    }

    public int getDrawableResourceId(String key)
    {
        return ((FenberenActivity)getActivity()).getDrawableResourceId(key);
    }

    public int getStringResourceId(String key)
    {
        return ((FenberenActivity)getActivity()).getStringResourceId(key);
    }

    /**
     * Each id not found under viewGroup is skipped with a log; every other view gets a top margin
     * equal to the action bar height.
     */
    protected void setFragmentViewsTopMargin(ViewGroup viewGroup, int[] viewIdArray)
    {
        for (int index = 0; index < viewIdArray.length; index++) {
            View view = viewGroup.findViewById(viewIdArray[index]);

            if (view != null) {
                // The copy uses the ViewGroup.LayoutParams constructor, matching the declared type
                // of getLayoutParams(), so only width and height carry over; earlier margins and
                // RelativeLayout rules are not kept, leaving a top margin of the action bar height
                // and zero on the other sides.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
                layoutParams.setMargins(0, ((FenberenActivity)getActivity()).getActionBarHeight(), 0, 0);
                view.setLayoutParams(layoutParams);

            } else {
                Logging.logInfoIfEnabled(TAG, "setFragmentViewsTopPadding :: View is not in view hierarchy....not setting padding.", 3);
            }
        }
    }

    /**
     * When visible, stores the text and sends it wrapped in an HTML font tag whose color attribute
     * is the decimal int that getColor returns for white; a hidden fragment keeps its previously
     * stored title.
     */
    public void setCustomActionBarTextView(String toolBarText)
    {
        if (!isHidden()) {
            Logging.logInfoIfEnabled(TAG, "setCustomActionBarTextView :: Setting ActionBar's text to " + toolBarText, 4);
            this.qFragmentToolbarTitleText = toolBarText;
            ((FenberenActivity)getActivity()).setCustomActionBarTextView("<font color='" + getResources().getColor(R.color.white) + "'>" + this.qFragmentToolbarTitleText + "</font>");
        } else {
            Logging.logInfoIfEnabled(TAG, "setCustomActionBarTextView :: Not setting ActionBar's text.  This fragment is currently hidden", 5);
        }
    }

    public ActionBar getSupportActionBar()
    {
        return ((FenberenActivity)getActivity()).getSupportActionBar();
    }

    public void setConcertBrowseDialogActionListener(ActionListener actionListener)
    {
        this.mConcertBrowseDialogListener = actionListener;
    }

    /**
     * Hidden fragments are skipped entirely. On a NavDrawerActivity host the toolbar marquee is
     * turned on only for VideoPlayingFragment and ConcertBrowseFragmentController instances, then
     * the stored title is sent again after the activity's layout call.
     */
    public void setActionBarLayout()
    {
        if (!isHidden()) {
            ((FenberenActivity)getActivity()).setActionBarLayout();

            if ((getActivity() instanceof NavDrawerActivity)) {
                getToolbar()
                        .setMarqueeEnabled((this instanceof VideoPlayingFragment) || (this instanceof ConcertBrowseFragmentController));

                setCustomActionBarTextView(this.qFragmentToolbarTitleText);
            }
        }
    }

    /**
     * A null argument means the enum is inferred from the runtime type, taking the first match in
     * the chain below; a non-null argument is used as given. The result goes into the static field
     * and to the activity. When nothing matches, the static field is left null and
     * IllegalArgumentException is thrown, so a subclass shown this way needs a branch here or a
     * non-null argument.
     */
    protected void setCurrentFenberenFragmentEnum(NavDrawerActivity.FenberenFragmentEnum enumFenberenFragment) {
        if (FenberenActivity.isFragmentAlive(this)) {
            if ((getActivity() instanceof NavDrawerActivity)) {
                NavDrawerActivity.FenberenFragmentEnum enumValue = enumFenberenFragment;

                if (enumValue == null) {
                    if ((this instanceof ConcertViewFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW;
                    } else if ((this instanceof SuperSpotlightFragmentController)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SUPERSPOTLIGHT;
                    } else if ((this instanceof MainHomeFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SPOTLIGHT;
                    } else if ((this instanceof SettingsFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SETTINGS_APP;
                    } else if ((this instanceof ConcertBrowseFragmentController)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE;
                        // Browse screens are refined by the "value" string in the data bundle:
                        // "watch_rank" gives CONCERTBROWSE_TOPWATCHED, "createddesc" gives
                        // CONCERTBROWSE_NEWRELEASES, and any other value, no value, or no bundle
                        // keeps plain CONCERTBROWSE.
                        Bundle bundle = getArguments();

                        if ((bundle != null) && (bundle.getBundle("fenberenDataBundle") != null)) {
                            Bundle subBundle = bundle.getBundle("fenberenDataBundle");
                            if (subBundle.getString("value") != null) {
                                String sortValue = subBundle.getString("value");
                                if ((!TextUtils.isEmpty(sortValue)) && (sortValue.equals("watch_rank"))) {
                                    enumValue = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED;
                                } else if (sortValue.equals("createddesc")) {
                                    enumValue = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES;
                                } else {
                                    Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: Args passed to MAY BE invalid....", 5);
                                    Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: The value \"" + sortValue + "\" does not have a defined use case.  This ConcertBrowse FenberenFragmentEnum type will be set as default!", 5);
                                }
                            } else {
                                Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: No specific args for a special type of ConcertBrowse with Menu highlight were found.  This ConcertBrowse FenberenFragmentEnum type will be set as default!", 5);
                            }
                        } else {
                            Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: Args passed to fragment cannot be found.  This ConcertBrowse FenberenFragmentEnum type will be set as default!", 5);
                        }
                    } else if ((this instanceof FenberenTVFragmentController)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.FENBEREN_TV;
                    } else if ((this instanceof SetlistViewHandsetFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SETLISTVIEW;
                    } else if ((this instanceof InfoFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.INFO;
                    } else if ((this instanceof SocialSettingsFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SETTINGS_SOCIAL;
                    } else if ((this instanceof SetlistBrowseHandsetFragment)) {
                        enumValue = NavDrawerActivity.FenberenFragmentEnum.SETLISTBROWSE;
                    }
                }
                mCurrentFenberenFragmentEnum = enumValue;
                if (mCurrentFenberenFragmentEnum == null) {
                    throw new IllegalArgumentException("The Current FenberenFragmentEnum cannot be determined!");
                }
                ((NavDrawerActivity)getActivity()).updateCurrentFragmentInformation(mCurrentFenberenFragmentEnum, this);

            } else {
                Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: Not setting current Fenberen Fragment Data.  Is this an instance of NavDrawerActivity?", 3);
            }
        }
        else
            Logging.logInfoIfEnabled(TAG, "setCurrentFenberenFragmentData :: Not executing...fragment is dead!!", 4);
    }

    /**
     * Subclasses implement this and trackActivityEvent; nothing in this class calls either one.
     */
    public abstract void trackActivityView(String activityView);

    public Window getWindow() {
        return getActivity().getWindow();
    }

    /**
     * Goes through the activity, so the receiver is registered on and unregistered from the same
     * context as long as both calls use this fragment while attached.
     */
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        ((FenberenActivity)getActivity()).unregisterReceiver(receiver);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        ((FenberenActivity)getActivity()).registerReceiver(receiver, filter);
    }

    public PackageManager getPackageManager()
    {
        return getActivity().getPackageManager();
    }

    public String getPackageName()
    {
        return getActivity().getPackageName();
    }

    /**
     * Removes only this fragment, not the activity, and commits with state loss allowed so it can
     * run after state has been saved; does nothing when the host is absent or destroyed.
     */
    public void finish()
    {
        if (!isActivityDestroyed()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public abstract void trackActivityEvent(String category, String action, String label, int value);

    public Object getSystemService(String systemService)
    {
        return getActivity().getSystemService(systemService);
    }

    /**
     * Returns null instead of throwing whenever getView() is null, both before the view exists and
     * after it has been destroyed.
     */
    public View findViewById(int resId)
    {
        View view = null;
        try
        {
            view = getView().findViewById(resId);
        }
        catch (NullPointerException exception)
        {
            // no view yet; fall through and return null
        }

        return view;
    }

    public Context getApplicationContext()
    {
        return getActivity().getApplicationContext();
    }

    public Context getBaseContext()
    {
        return getActivity().getBaseContext();
    }

    public void setResult(int resultCode, Intent intent)
    {
        getActivity().setResult(resultCode, intent);
    }

    public FenberenToolbar getToolbar()
    {
        return ((FenberenActivity)getActivity()).getToolbar();
    }

    public void doSubscribe(View paramView, Context paramContext, String paramString)
    {
        ((FenberenActivity)getActivity()).doSubscribe(paramView, paramContext, paramString);
    }

    public void startService(Intent intent)
    {
        getActivity().startService(intent);
    }

    public String getFragmentToolbarTitleText()
    {
        return this.qFragmentToolbarTitleText;
    }

    /**
     * Passes results to the Facebook callback manager created in onCreate after the normal
     * fragment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.qFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        assignFragmentDimensions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When the application reports itself dead, the fragment removes itself and returns before
        // anything is copied from the activity, so the callback manager and the copied fields are
        // not set.
        if (FenberenApplication.amIDead()) {
            finish();
            return;
        }

        this.qFacebookCallbackManager = CallbackManager.Factory.create();

        // Placeholder title until a subclass sets one; a title saved by an earlier instance
        // replaces it.
        this.qFragmentToolbarTitleText = getString(R.string.General_Loading);

        if (savedInstanceState != null) {
            this.qFragmentToolbarTitleText = savedInstanceState.getString("initArgCurrentToolbarTitle", this.qFragmentToolbarTitleText);
        }

        // Sub-fragments contribute no options menu, so onCreateOptionsMenu is not called for them.
        setHasOptionsMenu(this.qIsSubFragment ? false : true);
        FenberenActivity fenberenActivity = (FenberenActivity) getActivity();
        // These fields are copied from the host activity once, and FenberenActivity is assumed.
        // allThingsVideo must be non-null for resetSystemUiVisibility and setSystemUiVisibility.
        this.handler = fenberenActivity.getFenberenActivityHandler();
        this.Fenberen = fenberenActivity.Fenberen;
        this.allThingsVideo = fenberenActivity.allThingsVideo;
        this.searchShowAction = fenberenActivity.searchShowAction;
        this.goToMainHome = fenberenActivity.goToMainHome;
        this.uiSubscribed = FenberenActivity.isUserSubscribed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mInflater) {
        ((FenberenActivity) getActivity()).searchShowAction = this.searchShowAction;
        super.onCreateOptionsMenu(menu, mInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references copied from the activity; any later call that uses allThingsVideo,
        // handler, Fenberen or the stored intent sees null.
        this.Fenberen = null;
        this.allThingsVideo = null;
        this.goToMainHome = null;
        this.pd = null;
        this.handler = null;
        this.mCurrentFragmentIntent = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // getActivity() can already be null at this point, hence the outer check; the search view
        // is collapsed only for a NavDrawerActivity host with an action bar.
        if (getActivity() != null) {
            if ((getSupportActionBar() != null) && (checkNavDrawerActivityInstance(getActivity()))) {
                ((NavDrawerActivity)getActivity()).collapseActionBarSearchView();
            }
            else
                Logging.logInfoIfEnabled(TAG, "onDestroyView :: Not collapsing the Action Bar's search view.  The action bar is null or the parent activity is not an instance of NavDrawerActivity!", 3);

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Stops before touching resources or the activity when the application reports itself
        // dead.
        if (FenberenApplication.amIDead()) {
            Logging.logInfoIfEnabled(TAG, "onHiddenChanged :: FenberenApplication seems to be dead.  Halting onHiddenChanged ::  execution!", 5);
            return;
        }

        // Only becoming visible triggers work; hiding does nothing beyond the superclass call.
        if (!hidden) {
            updateFragmentUIProfile(true);
            setActionBarBackgroundColor(getResources().getConfiguration());

            // For example, a user who subscribed while this fragment was hidden gets
            // fragmentConversionUpdateUI(true) on return, which records the new state so the next
            // show does not repeat the refresh.
            if (checkFragmentApiRefresh()) {
                fragmentConversionUpdateUI(FenberenActivity.isUserSubscribed());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the cast notification check for this fragment on each resume; onStop makes the
        // complementary showCastNotificationIfConnected call.
        CastActivity.runCastNotificationCheck(((FenberenActivity)getActivity()), FenberenFragmentConverter.this, 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Sub-fragments save neither key, so only top-level fragments carry the enum and title
        // across recreation.
        if (!this.qIsSubFragment) {
            outState.putSerializable("initArgCurrentEnum", mCurrentFenberenFragmentEnum);
            outState.putString("initArgCurrentToolbarTitle", getFragmentToolbarTitleText());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        CastActivity.showCastNotificationIfConnected((FenberenActivity)getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the static enum from saved state only for top-level fragments; a null saved
        // value leaves the current static value as it is. Dimensions are copied on every view
        // creation.
        if ((savedInstanceState != null) && (!this.qIsSubFragment)) {
            NavDrawerActivity.FenberenFragmentEnum fenberenFragmentEnum = (NavDrawerActivity.FenberenFragmentEnum)savedInstanceState.getSerializable("initArgCurrentEnum");
            if (fenberenFragmentEnum != null) {
                mCurrentFenberenFragmentEnum = fenberenFragmentEnum;
            }
        }
        assignFragmentDimensions();
    }

    /**
     * Called from onHiddenChanged when the fragment is shown, and does nothing unless the fragment
     * is alive, hosted by a NavDrawerActivity and not hidden.
     */
    protected void updateFragmentUIProfile(boolean isFromOnHiddenChanged) {
        if (FenberenActivity.isFragmentAlive(this)) {
            if ((getActivity() instanceof NavDrawerActivity)) {
                if (!isHidden()) {
                    // The order matters: the enum is resolved before setWindowProfile, which
                    // receives the static field set by setCurrentFenberenFragmentEnum.
                    resetSystemUiVisibility(getResources().getConfiguration());
                    setCurrentFenberenFragmentEnum(null);
                    setMainContentViewsLayoutParams();
                    setWindowProfile(mCurrentFenberenFragmentEnum);
                    setActionBarLayout();
                    setActionBarBackgroundColor(getResources().getConfiguration());
                }
                else {
                    Logging.logInfoIfEnabled(TAG, "Skipping logic....this fragment is currently hidden!", 5);
                }
            }
            else
            {
                Logging.logInfoIfEnabled(TAG, "updateFragmentUIProfile :: Not executing...activity isn't an instance of NavDrawerActivity", 4);
            }
        }
        else {
            Logging.logInfoIfEnabled(TAG, "updateFragmentUIProfile :: Not executing...fragment is dead!!", 4);
        }
    }

    public void setRequestedOrientation(int oriention) {
        getActivity().setRequestedOrientation(oriention);
    }

    /**
     * Passes zero flags, the activity's current dynamic fragment and the dark blue color to
     * allThingsVideo, then shows the action bar if it is hidden; the NavDrawerActivity cast relies
     * on setWindowProfile having checked the host type.
     */
    protected void setSystemUiVisibility(Configuration newConfig) {
        int color = ContextCompat.getColor(getActivity(), R.color.darkblue);
        this.allThingsVideo.setSystemUiVisibilityFlags(0, ((NavDrawerActivity) getActivity()).mCurrentDynamicFenberenFragment, 0, color);
        if ((getSupportActionBar() != null) && (!getSupportActionBar().isShowing())) {
            getSupportActionBar().show();
        }
    }

    static {
        // Set in the static initializer when the class loads, and used as the log tag by every
        // logging call in this class.
        TAG = "FenberenFragmentConverter";
    }

    /**
     * The inner classes here are non-static, so each instance keeps a reference to the enclosing
     * fragment; each takes a Fragment and passes that fragment's activity to the core class, which
     * is null if the fragment is detached.
     */
    public class VideoSeekbarUpdater extends VideoPlaybackMonitor {
        public VideoSeekbarUpdater(Fragment fragment, VideoView videoView, SeekBar mSeekBar) {
            // Requires the fragment's host to be a FenberenActivity, otherwise the cast fails.
            super((FenberenActivity)fragment.getActivity(), videoView, mSeekBar);
        }
    }

    public class Dialog extends android.app.Dialog {
        public Dialog(Fragment fragment) {
            super(fragment.getActivity());
        }
    }

    /**
     * The no-argument form does not set alertDialog here, while the Fragment form builds an empty
     * AlertDialog on the fragment's activity; each alert method hands the fragment's activity to
     * the matching core method.
     */
    public class AlertFactory extends com.fenberen.core.AlertFactory {
        public AlertFactory() {}

        public AlertFactory(Fragment fragment) {
            this.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
        }

        public void alert(Fragment fragment, String message, String title) {
            super.alert(fragment.getActivity(), message, title);
        }

        public void alert(Fragment fragment, String message, String title, DialogInterface.OnClickListener listener) {
            super.alert(fragment.getActivity(), message, title, listener);
        }

        public void alertNetwork(Fragment fragment) {
            super.alertNetwork(fragment.getActivity());
        }

        public void alertWithButtonNeutralOption(Fragment fragment, String message, String title, String positiveText, String neutralText, String negativeText, DialogInterface.OnClickListener listener) {
            super.alertWithButtonNeutralOption(fragment.getActivity(), message, title, positiveText, neutralText, negativeText, listener);
        }

        public void alertWithOptions(Fragment fragment, String message, String title, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
            super.alertWithOptions(fragment.getActivity(), message, title, positiveText, negativeText, listener);
        }

        @Override
        public AlertDialog getAlertDialog() {
            return super.getAlertDialog();
        }
    }

    public class TrackAdapter extends com.fenberen.core.TrackAdapter {
        public TrackAdapter(Fragment fragment, Object[] objs) {
            super((FenberenActivity)fragment.getActivity(), objs);
        }

        public TrackAdapter(Fragment fragment, Object[] objs, int trackRowLayoutId) {
            super((FenberenActivity)fragment.getActivity(), objs, trackRowLayoutId);
        }

        public TrackAdapter(Fragment fragment, Object[] objs, int trackRowLayoutId, int wantedTrackNumberOfTracks) {
            // Unlike the other two constructors, this one casts to NavDrawerActivity, so it needs
            // that host type.
            super((NavDrawerActivity)fragment.getActivity(), objs, trackRowLayoutId, wantedTrackNumberOfTracks);
        }
    }

    public class Concerts extends com.syrelia.json.Concerts {
        /**
         * The only constructor that takes a Context directly; the others take a Fragment and pass
         * its activity.
         */
        public Concerts(Context context, UserProfile profile, String query, int limit, int count) {
            super(context, profile, query, limit, count);
        }

        public Concerts(Fragment fragment, UserProfile profile) {
            super(fragment.getActivity(), profile);
        }

        public Concerts(Fragment fragment, UserProfile profile, FenberenApiSyncListener fenberenApiSyncListener) {
            super(fragment.getActivity(), profile, fenberenApiSyncListener);
        }

        public Concerts(Fragment fragment, UserProfile profile, String query) {
            super(fragment.getActivity(), profile, query);
        }

        public Concerts(Fragment fragment, UserProfile profile, String query, int limit, int count) {
            super(fragment.getActivity(), profile, query, limit, count);
        }

        public Concerts(Fragment fragment, Object[] objs) {
            super(fragment.getActivity(), objs);
        }
    }

    public class ConcertsAdapter extends com.fenberen.core.ConcertsAdapter {
        /**
         * Each constructor passes the fragment's activity with the row layout and view ids
         * unchanged to the core adapter; the longer forms add an image width and whether to show
         * the image.
         */
        public ConcertsAdapter(Fragment fragment, Object[] objs, int adapterRowLayoutId, int titleViewId, int subtitleViewId, int imageViewId) {
            super(fragment.getActivity(), objs, adapterRowLayoutId, titleViewId, subtitleViewId, imageViewId);
        }

        public ConcertsAdapter(Fragment fragment, Object[] objs, int adapterRowLayoutId, int titleViewId, int subtitleViewId, int imageViewId, int wantedImageWidth) {
            super(fragment.getActivity(), objs, adapterRowLayoutId, titleViewId, subtitleViewId, imageViewId, wantedImageWidth);
        }

        public ConcertsAdapter(Fragment fragment, Object[] objs, int adapterRowLayoutId, int titleViewId, int subtitleViewId, int imageViewId, boolean showImage, int wantedImageWidth) {
            super(fragment.getActivity(), objs, adapterRowLayoutId, titleViewId, subtitleViewId, imageViewId, showImage, wantedImageWidth);
        }
    }
}
