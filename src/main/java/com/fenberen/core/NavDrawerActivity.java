/*
 * Hosts every content screen in one activity: each screen is a FenberenFragmentConverter chosen by
 * a FenberenFragmentEnum constant. It is added to the fragment manager under a tag made from that
 * constant's mCurrentTagId and pushed on the back stack under the same name. Requests arrive
 * through selectFenberenFragment from menus, deep links, new intents and login completion.
 * doFragmentSelection then either feeds a new bundle to the screen already shown, pops back to a
 * matching earlier screen, or runs a new transaction. The shown screen is recorded in
 * mCurrentDynamicFenberenFragment and mFenberenFragmentEnumTracker only when
 * updateCurrentFragmentInformation is called, and the key, search, click and activity-result
 * forwarding acts on that record. The first screen is chosen in processPostLogin, after the login
 * that onPostCreate schedules.
 */
package com.fenberen.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.cast.CastVideoCodecs;
import com.fenberen.core.video.AllThingsVideo;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentController;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentHandset;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentTablet;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.fragments.InfoFragment;
import com.fenberen.handheld.fragments.NavDrawerListFragment;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.handheld.fragments.FenberenTVFragmentController;
import com.fenberen.handheld.fragments.FenberenTVFragmentHandset;
import com.fenberen.handheld.fragments.FenberenTVFragmentTablet;
import com.fenberen.handheld.fragments.SettingsFragment;
import com.fenberen.handheld.fragments.SocialSettingsFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightViewFragment;
import com.fenberen.handheld.setlist.OnUpdateSetlistsListener;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;
import com.fenberen.utils.DeepLinkRouter;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.ParseException;
import org.json.JSONObject;

/**
 * This Activity replaces calls that would normally add a Fragment object to a
 * FragmentActivity's contentFrame with a FenberenFragment, which is used to
 * de-couple and abstract a FenberenFragment's content from the view that contains
 * that Fragment. In this way, we are able to dynamically reuse every
 * FenberenFragmentConverter we've created for the handset and tablet UI paradigms,
 * all while keeping a single Activity object in-tact.
 */
public class NavDrawerActivity extends AuthActivity
        implements FireBaseDeepLinker.OnDeepLinkRequested {

    private final static String TAG = NavDrawerActivity.class.getSimpleName();
    /**
     * Argument key under which runFragmentTransaction stores the fragment's tag string, the
     * decimal form of its enum's mCurrentTagId.
     */
    public final static String FENBEREN_FRAGMENT_ORDINAL_ID = "fenberenFragmentOrdinal";
    public final static int STANDARD_ANIMATION_DURATION = 500;
    /**
     * Created on the first updateCurrentFragmentInformation call and set back to null by
     * removeAndPopAllFenberenFragments; many methods test it for null before reading the current
     * enum.
     */
    public FenberenFragmentEnumTracker mFenberenFragmentEnumTracker;
    /**
     * The screen most recently reported through updateCurrentFragmentInformation.
     * runFragmentTransaction does not set it, so between a commit and that report it still points
     * at the previous screen, which is the one the transaction hides.
     */
    public FenberenFragmentConverter mCurrentDynamicFenberenFragment;
    /**
     * Decimal tag id of the current enum, written by FenberenFragmentEnumTracker; it stays "-1"
     * until a tracker exists.
     */
    public String mNavMenuItemSelected = "-1";

    private ProgressBar mContentViewProgressBar;
    private LinearLayout mContentViewNetworkLostLayout;
    private LinearLayout mNavDrawerViewNetworkLostLayout;
    private RelativeLayout mNavDrawerProgressBarLayout;
    /**
     * Handed to each new SetlistViewHandsetFragment in getFenberenFragment, so it must be set
     * before such a screen is created to reach it.
     */
    private OnUpdateSetlistsListener qOnUpdateSetlistsListener;


    /**
     * Pops back to fragmentFromStack and, if its stored data bundle was replaced, delivers the new
     * bundle to it as an intent. Returns false for a null fragment or a bundle holding "query",
     * which makes doFragmentSelection create a new fragment instead. The bundle must be non-null
     * whenever fragmentFromStack is non-null, since containsKey is called on it.
     */
    protected boolean popFragmentAndUpdate(final FenberenFragmentConverter fragmentFromStack, final Bundle fragmentBundle) {
        boolean wasFragmentPopped = false;

        if (fragmentFromStack != null) {
            // searches are never popped from the backstack
            if (!fragmentBundle.containsKey("query")) {
                // The arguments are updated before the pop, so the fragment already holds the new
                // bundle when it is shown again.
                boolean fragmentWasUpdated = checkUpdateFragmentBundleArgs(fragmentFromStack, fragmentBundle);
                // The fragment tag doubles as its back stack entry name (see
                // runFragmentTransaction); flag 0 pops the entries above that entry and leaves it
                // on top.
                getSupportFragmentManager().popBackStack(fragmentFromStack.getTag(), 0);
                
                if (fragmentWasUpdated) {
                    // Posted, so the new-intent call happens on a later handler pass rather than
                    // inside this call while the pop is only queued.
                    getFenberenActivityHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent tempUpdateIntent = new Intent();
                            tempUpdateIntent.putExtra("fenberenDataBundle", fragmentBundle);
                            fragmentFromStack.fragmentConversionOnNewIntent(tempUpdateIntent);
                        }
                    });
                }
                wasFragmentPopped = true;
                Logging.logInfoIfEnabled(TAG, "popFragmentAndUpdate :: Fragment "
                        + fragmentFromStack.getTag() + " has been popped from the backstack.", 4);
            }
            else {
                Logging.logInfoIfEnabled(TAG, "popFragmentAndUpdate :: Not popping.  Searches should never be popped.", 4);
            }
        }

        return wasFragmentPopped;
    }

    /**
     * Adds the drawer list fragment on first use and otherwise only refreshes its menu;
     * processPostLogin calls this after every login.
     */
    private void createNavDrawerListFragment() {
        NavDrawerListFragment fragSideMenu = (NavDrawerListFragment) getSupportFragmentManager().findFragmentByTag(NavDrawerListFragment.TAG);

        if (fragSideMenu == null) {
            Logging.logInfoIfEnabled(TAG, "CreateNavDrawerListFragment :: Could not find NavDrawerListFragment....creating and adding one!",
                    4);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            NavDrawerListFragment fragNavDrawerList = new NavDrawerListFragment();

            // commitAllowingStateLoss lets this run even after the activity state has been saved,
            // at the cost of losing the change if that saved state is restored.
            transaction.replace(R.id.nav_drawer_menu_container, fragNavDrawerList, NavDrawerListFragment.TAG).commitAllowingStateLoss();
        } else {
            Logging.logInfoIfEnabled(TAG, "CreateNavDrawerListFragment :: NavDrawerListFragment already exists....refreshing.....",
                    5);
            fragSideMenu.refreshMenu();
        }
    }

    /**
     * The NavDrawerActivity allows us to define a set of Fragments that have
     * been named in the Enum FenberenFragmentEnum. This method looks at that Enum
     * and starts a FenberenFragment with the specified type definition.
     *
     * @param requestedFenberenFragmentEnum
     */
    private void doFragmentSelection(FenberenFragmentEnum requestedFenberenFragmentEnum, Bundle fragmentBundle) {

            // Must run first: for CONCERTVIEW it rewrites the enum's tag id to the concert id, and
            // the back stack lookup below searches by that id. Example: a bundle with id "812"
            // makes the lookup search for tag "812".
            checkAssignCustomIdToRequestedEnum(requestedFenberenFragmentEnum, fragmentBundle);

            // Null when no fragment with the requested tag exists; for a browse request, any of
            // the three browse tags counts as a match.
            FenberenFragmentConverter fragmentFromStack = checkRequestedEnumInFragmentManagerBackstack(requestedFenberenFragmentEnum);

            // No screen has been reported yet, as on the first selection after login or after
            // removeAndPopAllFenberenFragments, so there is nothing to reuse.
            if (mCurrentDynamicFenberenFragment == null) {
                runFragmentTransaction(requestedFenberenFragmentEnum, fragmentBundle);
            } else {
                // The requested screen is the one shown, or both are browse variants: only the
                // bundle is delivered, with no transaction.
                if (checkUpdateCurrentFragmentInView(requestedFenberenFragmentEnum, fragmentFromStack)) {
                    mCurrentDynamicFenberenFragment.fragmentConversionOnNewIntent(new Intent().putExtra("fenberenDataBundle", fragmentBundle));
                } else if (popFragmentAndUpdate(fragmentFromStack, fragmentBundle)) {
                    //no op
                } else {
                    Logging.logInfoIfEnabled(TAG, "doFragmentSelection :: Requested fragment is not in backstack.....creating and adding requested fragment...",
                            4);
                    runFragmentTransaction(requestedFenberenFragmentEnum, fragmentBundle);
                }
            }


    }

    /**
     * This method takes the Tag IDs in Strings.xml and reverse maps them to the
     * exact Enums they are associated with. That way, when the backstack is
     * checked for the existence of a user requested fragment, the FenberenFragment
     * and its associated fragment tag is instantiated by the FenberenFragmentEnum
     * that it represents.
     *
     * @param fenberenFragmentTagId
     *
     * @return currentFenberenFragment or null
     */
    private FenberenFragmentConverter checkRequestedEnumInFragmentManagerBackstack(
            FenberenFragmentEnum fenberenFragmentTagId) {
        // Fragment tags are the decimal mCurrentTagId of their enum.
        FenberenFragmentConverter currentFenberenFragment;
        FragmentManager supportFragmentManager;

        supportFragmentManager = getSupportFragmentManager();

        // all browse variants share one fragment, so look for whichever browse tag is already present
        if (FenberenFragmentEnum.checkBrowseEnum(fenberenFragmentTagId)) {
            // The first match in the order CONCERTBROWSE, NEWRELEASES, TOPWATCHED is taken, so a
            // TOPWATCHED request reuses a CONCERTBROWSE fragment if one exists; null is returned
            // when none of the three tags is present.
            if (supportFragmentManager.findFragmentByTag(Integer
                    .toString(FenberenFragmentEnum.CONCERTBROWSE.mCurrentTagId)) != null) {
                fenberenFragmentTagId = FenberenFragmentEnum.CONCERTBROWSE;
            } else if (supportFragmentManager.findFragmentByTag(Integer
                    .toString(FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES.mCurrentTagId)) != null) {
                fenberenFragmentTagId = FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES;
            } else if (supportFragmentManager.findFragmentByTag(Integer
                    .toString(FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED.mCurrentTagId)) != null) {
                fenberenFragmentTagId = FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED;
            } else {
                return null;
            }
            supportFragmentManager = getSupportFragmentManager();
        }

        // The cast requires every fragment found under an enum tag to be a
        // FenberenFragmentConverter.
        currentFenberenFragment = (FenberenFragmentConverter) getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(fenberenFragmentTagId.mCurrentTagId));

        return currentFenberenFragment;
    }

    /**
     * For CONCERTVIEW only, replaces the enum constant's tag id with the integer in the bundle's
     * "id" string, throwing IllegalArgumentException for a null bundle or a missing id. The new id
     * stays on the constant for the whole process, so later CONCERTVIEW requests and the tracker
     * read it too. A non-integer id leaves the previous value, which may be the resource id or an
     * earlier concert id. Returns true only when an id was assigned; doFragmentSelection ignores
     * the result.
     */
    private boolean checkAssignCustomIdToRequestedEnum(FenberenFragmentEnum requestedFenberenFragmentEnum, Bundle fragmentBundle) {

        String TAGDEBUG = " :: checkAssignCustomIdToRequestedEnum :: ";

        boolean wasRequestedEnumProcessed = false;

        Logging.logInfoIfEnabled(TAG, TAG + TAGDEBUG + "Checking if requested enum requires a custom currentIdTag", 4);

        if (requestedFenberenFragmentEnum == FenberenFragmentEnum.CONCERTVIEW) {
            if (fragmentBundle == null) {
                throw new IllegalArgumentException(
                        "I can't start a concert without an intent that contains a concert id.  This intent is null :-P");
            } else if (fragmentBundle.getString("id") == null) {
                throw new IllegalArgumentException("I can't start a concert without a concert id....check the intent you're sending here :-P");
                } else {
                try {
                    // Example: "812" gives tag id 812, while "abc" throws NumberFormatException,
                    // which is caught below and only logged.
                    requestedFenberenFragmentEnum.mCurrentTagId = Integer.parseInt(fragmentBundle.getString("id"));
                    wasRequestedEnumProcessed = true;
                    Logging.logInfoIfEnabled(TAG, TAG + TAGDEBUG
                            + "Requested Enum is a ConcertViewFragment....assigning concert_id as currentIdTag for this enum!",
                            4);
                } catch (NumberFormatException e) {
                    Logging.logInfoIfEnabled(TAG, TAG + TAGDEBUG + "The extra is not an integer value!", 5);
                }
            }
        }

        if (!wasRequestedEnumProcessed) {
            Logging.logInfoIfEnabled(TAG, TAG + TAGDEBUG + "A custom mCurrentIdTag has not been set on this enum.", 5);
        }

        return wasRequestedEnumProcessed;
    }

    /**
     * Returns true when the requested screen can be served by the one already shown: both are
     * browse variants, or the enums are equal. A null fragmentFromStack always gives false, so a
     * screen not found under its tag is never updated in place even when its enum matches the
     * current one.
     */
    private boolean checkUpdateCurrentFragmentInView(FenberenFragmentEnum requestedFenberenFragment, FenberenFragmentConverter fragmentFromStack) {
        boolean isCurrentlyRunningFragmentValid = false;

        if (fragmentFromStack != null && requestedFenberenFragment != null && mFenberenFragmentEnumTracker != null
                && mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum() != null) {
            FenberenFragmentEnum currentFenberenFragmentEnum = mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum();

            // This allows us to navigate from
            // CONCERTBROWSE_TOPWATCHED<->CONCERTBROWSE_NEWRELEASES<-QELLOBROWSE
            // without loading a new Fragment.
            if (FenberenFragmentEnum.checkBrowseEnum(currentFenberenFragmentEnum) && FenberenFragmentEnum.checkBrowseEnum(requestedFenberenFragment)) {
                isCurrentlyRunningFragmentValid = true;
            } else if (requestedFenberenFragment.equals(currentFenberenFragmentEnum)) {
                isCurrentlyRunningFragmentValid = true;
            }

        } else {
            Logging.logInfoIfEnabled(
                    TAG,
                    "checkBrowseUpdate :: Not updating Browse Fragment. Either the fragmentFromStack is null or the current fenberenFragmentEnum is null",
                    5);
        }

        return isCurrentlyRunningFragmentValid;
    }

    /**
     * Returns true only when the stored "fenberenDataBundle" differs from the requested bundle and
     * has been replaced. A browse fragment asked to "loadDefault" keeps its current bundle.
     */
    private boolean checkUpdateFragmentBundleArgs(FenberenFragmentConverter fragmentFromStack, Bundle intent) {
        // Returns false when the fragment has no arguments or no stored "fenberenDataBundle", as
        // well as for a browse fragment asked to load its default.
        boolean wasPopAndUpdatePreformed = false;

        if (fragmentFromStack instanceof ConcertBrowseFragmentController && intent.containsKey("loadDefault")) {
            // No Op - the browse fragment keeps its current bundle when asked to load its default
            wasPopAndUpdatePreformed = false;
        } else if (fragmentFromStack != null && fragmentFromStack.getArguments() != null && fragmentFromStack.getArguments().getBundle("fenberenDataBundle") != null) {
            Bundle fragmentBundle = fragmentFromStack.getArguments().getBundle("fenberenDataBundle");

            // Bundle does not override equals, so this compares references: any bundle instance
            // other than the stored one counts as changed, even with the same contents.
            if (!fragmentBundle.equals(intent)) {
                Logging.logInfoIfEnabled(
                        TAG,
                        "checkUpdateFragmentBundleArgs :: "
                                + "Bundle arguments for this fragment have changed.  Updating bundle arguments!",
                        4);
                // The fragment's own arguments are changed in place, so the fragment sees the new
                // bundle the next time it reads them.
                fragmentFromStack.getArguments().putBundle("fenberenDataBundle", intent);
                wasPopAndUpdatePreformed = true;
            } else {
                Logging.logInfoIfEnabled(TAG,
                        "checkUpdateFragmentBundleArgs :: " + "Bundle args for this fragment have not changed. Not updating Bundle args.",
                        4);
            }
        }

        return wasPopAndUpdatePreformed;
    }

    /**
     * Volume keys bypass the fragment and back handling in onKeyDown.
     */
    private boolean isKeyVolume(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE);
    }

    private void hideAllActionBarCustomViews() {
        // Assumes the action bar's custom view is a LinearLayout; every direct child of it is
        // hidden.
        int numberOfLinearLayoutChildren = ((LinearLayout) getSupportActionBar().getCustomView()).getChildCount();

        for (int i = 0; i < numberOfLinearLayoutChildren; i++) {
            ((LinearLayout) getSupportActionBar().getCustomView()).getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Walks the SearchView hierarchy and colors its text widgets white.
     */
    private void modifySearchViewWidgets(View view, int childIndex) {
        // Recurses through SearchView and LinearLayout children. EditText is tested before
        // TextView, its superclass, and both receive white text; ImageView leaves are skipped
        // silently and any other view type is only logged.
        if (view instanceof SearchView) {
            SearchView searchView = (SearchView) view;
            for (int i = 0; i < searchView.getChildCount(); i++) {
                modifySearchViewWidgets(searchView.getChildAt(i), i);
            }
        } else if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            for (int i = 0; i < layout.getChildCount(); i++) {
                modifySearchViewWidgets(layout.getChildAt(i), i);
            }
        } else if (view instanceof EditText) {
            ((EditText) view).setTextColor(getResources().getColor(R.color.white));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(getResources().getColor(R.color.white));
        } else if (!(view instanceof ImageView)) {
            Log.v("View Scout", "Undefined view type here...");
        }
    }

    private FenberenFragmentConverter getFenberenFragment(FenberenFragmentEnum requestedFenberenFragment) {
        // Creates a fresh, unattached fragment for the enum without looking in the fragment
        // manager. The three browse constants share one class picked by device type, and
        // FENBEREN_TV likewise chooses tablet or handset. Every current constant has a case, so
        // the default throws only for a constant added without one.
        FenberenFragmentConverter returnFenberenFragment = null;

        switch (requestedFenberenFragment) {
            case SUPERSPOTLIGHT:
                returnFenberenFragment = new SuperSpotlightFragmentController();
                break;
            case SPOTLIGHT:
                returnFenberenFragment = new SuperSpotlightViewFragment();
                break;
            case CONCERTBROWSE:
            case CONCERTBROWSE_TOPWATCHED:
            case CONCERTBROWSE_NEWRELEASES:
                if (FenberenApplication.isTablet(getApplicationContext())) {
                    returnFenberenFragment = new ConcertBrowseFragmentTablet();
                }
                else {
                    returnFenberenFragment = new ConcertBrowseFragmentHandset();
                }
                break;
            case SETLISTBROWSE:
                returnFenberenFragment = new SetlistBrowseHandsetFragment();
                break;
            case SETTINGS_APP:
                returnFenberenFragment = new SettingsFragment();
                break;
            case SETTINGS_SOCIAL:
                returnFenberenFragment = new SocialSettingsFragment();
                break;
            case SETLISTVIEW:
                SetlistViewHandsetFragment svhFrag =  new SetlistViewHandsetFragment();
                // The listener held at this moment is passed on; assigning the activity field
                // later does not change what this fragment received.
                svhFrag.setOnUpdateSetlistsListener(qOnUpdateSetlistsListener);
                returnFenberenFragment = svhFrag;
                break;
            case CONCERTVIEW:
                returnFenberenFragment = new ConcertViewFragment();
                break;
            case INFO:
                returnFenberenFragment = new InfoFragment();
                break;
            case FENBEREN_TV:
                returnFenberenFragment = FenberenApplication.isTablet(getApplicationContext()) ? new FenberenTVFragmentTablet() : new FenberenTVFragmentHandset();
                break;
            default:
                throw new IllegalArgumentException("The requested Fenberen fragment has not been defined!");
        }

        return returnFenberenFragment;
    }

    /**
     * Overridden here to prevent cardinal Fenberen fragments from being removed from the backstack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order of handling: volume keys go straight to the default; otherwise the current
        // fragment may consume the key; then back closes an open drawer. With exactly one back
        // stack entry, back returns to SUPERSPOTLIGHT instead of taking the default path, unless
        // that screen is already the one shown.
        boolean isKeyDownConsumed = false;

        Logging.logInfoIfEnabled(TAG, "backStackEntryCount = " + getSupportFragmentManager().getBackStackEntryCount(), 4);
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            Logging.logInfoIfEnabled(TAG, "number of fragments in fragmentManager = " + getSupportFragmentManager().getFragments().size(), 4);
        }
        if (!isKeyVolume(keyCode)) {

            try {
                // Any exception here, including one from a listener that has not been set, is
                // swallowed and treated as not consumed.
                isKeyDownConsumed = mFragmentConversionInterfaceListener.fragmentConversionOnKeyDown(keyCode, event);
            }
            catch (Exception e) {
            }

            if (isKeyDownConsumed) {
                return true; // fragment consumed keydown
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mNavDrawerHelper.isDrawerOpen()) {
                    mNavDrawerHelper.toggleDrawer();
                    return true;
                } else if(getIntent() != null && getSupportFragmentManager() != null &&
                        getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    // SUPERSPOTLIGHT is already on screen, so back falls through to the default
                    // handling.
                    if (mCurrentDynamicFenberenFragment != null &&
                            mCurrentDynamicFenberenFragment instanceof SuperSpotlightFragmentController) {
                        return super.onKeyDown(keyCode, event);
                    }
                    // The lone screen is removed and the back stack emptied before SUPERSPOTLIGHT
                    // is selected; that selection uses delay 0, so it is posted and runs after
                    // this method returns.
                    getSupportFragmentManager().beginTransaction().remove(mCurrentDynamicFenberenFragment).commit();
                    getSupportFragmentManager().popBackStackImmediate();
                    selectFenberenFragment(FenberenFragmentEnum.SUPERSPOTLIGHT, 0, null);
                    goToMainHome = false;
                    // Replacing the intent drops its extras, so deep-link data in the old intent
                    // is not processed again.
                    setIntent(new Intent());
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
            return super.onKeyDown(keyCode, event);

    }

    private void runFragmentTransaction(FenberenFragmentEnum requestedFenberenFragmentEnum, Bundle fragmentBundle) {

        Logging.logInfoIfEnabled(TAG, "runFragmentTransaction :: Invoked...",
                4);

        // Does nothing once the activity is destroyed; the request is only logged.
        if (!mIsActivityDestroyed) {
            Logging.logInfoIfEnabled(TAG, "runFragmentTransaction :: New Fragment of type " + requestedFenberenFragmentEnum.toString()
                    + " requsted.", 5);
            // Throws IllegalArgumentException for an enum with no case in getFenberenFragment.
            FenberenFragmentConverter newFenberenFragment = getFenberenFragment(requestedFenberenFragmentEnum);


            // bundle the current intent with our new fragment. This allows our
            // new fragment to process any intent extras sent in.
            newFenberenFragment.mCurrentFragmentIntent = getIntent();

            // get the fragment-xact manager instance
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

            // get the int for our new fragment to use as a tag ID for the
            // fragment.
            String fragmentTag = Integer.toString(requestedFenberenFragmentEnum.mCurrentTagId);

            //pass the arguments to our newFenberenFragment
            Bundle fragmentArgs = new Bundle();
            // Example: for CONCERTVIEW with concert id 812, the tag, this argument and the back
            // stack name are all "812". That shared string is what lets
            // checkRequestedEnumInFragmentManagerBackstack find the fragment and
            // popFragmentAndUpdate pop to its entry.
            fragmentArgs.putString(FENBEREN_FRAGMENT_ORDINAL_ID, fragmentTag);
            // checkUpdateFragmentBundleArgs later reads and replaces this entry; a null bundle is
            // stored as null.
            fragmentArgs.putBundle("fenberenDataBundle", fragmentBundle);
            newFenberenFragment.setArguments(fragmentArgs);

            // The four animations are enter, exit, pop enter and pop exit, so pops fade the same
            // way as new screens.
            tran.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out, R.anim.frag_fade_in, R.anim.frag_fade_out);

            // Video screens go in sub_content_view. They replace the fragments in that container
            // when the shown screen is of the same class or a live video fragment already exists,
            // and are added otherwise.
            if (newFenberenFragment instanceof VideoPlayingFragment) {
                String videoPlayingFragmentTag = findVideoPlayingFragmentInStack();
                if ((mCurrentDynamicFenberenFragment != null && mCurrentDynamicFenberenFragment.getClass().isInstance(newFenberenFragment)) || videoPlayingFragmentTag!= null) {
                    tran.replace(R.id.sub_content_view, newFenberenFragment, fragmentTag);
                } else {
                    tran.add(R.id.sub_content_view, newFenberenFragment, fragmentTag);
                }
            } else {
                // non-video fragments go into main_content_view
                tran.add(R.id.main_content_view, newFenberenFragment, fragmentTag);
            }

            // The previous screen is hidden, not removed, so popping this entry shows it again
            // with its state kept.
            if (mCurrentDynamicFenberenFragment != null) {
                tran.hide(mCurrentDynamicFenberenFragment);
            }

            // name the backstack entry with the fragment tag so it can be popped by name later
            tran.addToBackStack(fragmentTag);

            // now commit your transaction. The new fragment is shown.
            tran.commitAllowingStateLoss();
            Logging.logInfoIfEnabled(TAG, "runFragmentTransaction :: New Fragment of type "
                    + requestedFenberenFragmentEnum.toString() + " has been shown.", 5);
        } else {
            Logging.logInfoIfEnabled(TAG, "runFragmentTransaction :: Not running this fragment transaction.  "
                    + "The activity has already been through onDestroy!", 5);
        }

    }

    /**
     * Requires extras holding a "destination" string and a "deepLinkParams" array, as
     * getIntentData adds them. The destination is matched by substring against fragment class
     * names, the first match wins, and an unmatched destination opens SUPERSPOTLIGHT. A concert
     * destination needs at least two params; the second becomes the "id" that
     * checkAssignCustomIdToRequestedEnum parses.
     */
    private void processDeepLink(Intent intent) {

        FenberenFragmentEnum selectedFragmentEnum;

        selectedFragmentEnum = FenberenFragmentEnum.SUPERSPOTLIGHT;

        Bundle bundle = intent.getExtras();
        String[] deepLinkParams = (String[]) bundle.get("deepLinkParams");
        String destination = intent.getExtras().getString("destination");

        if (destination.contains(SuperSpotlightFragmentController.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.SUPERSPOTLIGHT;
        }
        else if (destination.contains(ConcertViewFragment.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.CONCERTVIEW;
            intent.putExtra("id", deepLinkParams[1]);
        }
        else if (destination.contains(ConcertBrowseFragmentController.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.CONCERTBROWSE;
        }
        else if (destination.contains(SetlistViewHandsetFragment.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.SETLISTVIEW;
        }
        else if (destination.contains(SetlistBrowseHandsetFragment.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.SETLISTBROWSE;
        }
        else if (destination.contains(FenberenTVFragmentController.class.getName())) {
            selectedFragmentEnum = FenberenFragmentEnum.FENBEREN_TV;
        }

        // Extras are read again here, after the "id" put, so the bundle passed on carries it. The
        // two keys are then removed from the activity's intent so later checks for
        // "deepLinkParams" do not find them, until getIntentData adds them again from the intent
        // data.
        selectFenberenFragment(selectedFragmentEnum, 0, intent.getExtras());
        getIntent().removeExtra("destination");
        getIntent().removeExtra("deepLinkParams");
    }

    /**
     *
     * @param requestedEnum
     * @param delayTime if you need to delay this call on the main UI thread,
     *            pass in the number of milliseconds here.
     */
    public void selectFenberenFragment(final FenberenFragmentEnum requestedEnum, long delayTime, final Bundle fragmentBundle) {

        // Any delay of zero or more, including 0, is posted to the activity handler and runs after
        // the caller returns; only a negative delay runs the selection at once. Example: onKeyDown
        // passes 0, so the new screen is chosen after its back handling has finished.
        if (delayTime >= 0) {
            getFenberenActivityHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doFragmentSelection(requestedEnum, fragmentBundle);
                }
            }, delayTime);
        } else {
            doFragmentSelection(requestedEnum, fragmentBundle);
        }
    }

    /**
     * Returns null here, so while this holds, the partner deep-link block of getIntentData and the
     * partner params in initiateLogin are skipped.
     */
    @Override
    public HashMap<String, Object> onDeepLinkReady() {
        return null;
    }

    public void updateCurrentFragmentInformation(FenberenFragmentEnum initialEnum, final FenberenFragmentConverter newFenberenFragmentConverter) {
        /*
         * tell the FenberenFragmentEnumTracker that it needs to set it's values and then inject
         * the new Fragment into this Activity's callbacks and interface objects.
         *
         */
        if (mFenberenFragmentEnumTracker == null) {
            Logging.logInfoIfEnabled(TAG, "updateCurrentFragmentInformation :: " +
                    "FenberenFragmentEnumTracker is null....creating one with dynamicFenberenFragment type :: " + initialEnum.toString(),
                    4);
            mFenberenFragmentEnumTracker = new FenberenFragmentEnumTracker(initialEnum);
        } else {
            Logging.logInfoIfEnabled(TAG, "updateCurrentFragmentInformation :: " +
                    "FenberenFragmentEnumTracker is not null....creating one with dynamicFenberenFragment type :: " + initialEnum.toString(),
                    4);
            mFenberenFragmentEnumTracker.setCurrentFenberenFragmentEnum(initialEnum, true);
        }

        setFragmentConversionInterfaceListeners(newFenberenFragmentConverter);
        mCurrentDynamicFenberenFragment = newFenberenFragmentConverter;

    }

    public void removeAndPopAllFenberenFragments() {
        // Removes every fragment in the manager, the drawer list fragment included, then pops the
        // back stack and forgets the current screen.
        Logging.logInfoIfEnabled(TAG, "removeAndPopAllFenberenFragments :: Request to clear all Fenberen fragments has started....", 3);
        FragmentManager fragManager = getSupportFragmentManager();

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (final Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag != null) {
                tx.remove(frag);
            }
        }
        // A plain commit is used here, so it throws if called after the activity state has been
        // saved.
        tx.commit();

        if (fragManager.getBackStackEntryCount() > 0) {
            Logging.logInfoIfEnabled(TAG, "removeAndPopAllFenberenFragments :: Smashing all FenberenFragments!", 3);
            if (mFenberenFragmentEnumTracker != null) {
                // Pops inclusively to the entry named by the entry point's tag id; with no
                // tracker, a null name with the inclusive flag pops every entry. If the entry
                // point was CONCERTVIEW, the stored id is the concert id current when the tracker
                // was built.
                fragManager.popBackStackImmediate(
                        String.valueOf(mFenberenFragmentEnumTracker.getEntryPointFenberenFragmentEnumResourceId()),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                fragManager.popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        else {
            Logging.logInfoIfEnabled(TAG, "removeAndPopAllFenberenFragments :: Could not smash any Fenberen Fragments. "
                    + " There aren't any.", 3);
        }

        // clear the tracked fragment state after all fragments have been removed
        mFenberenFragmentEnumTracker = null;
        // With both fields cleared, the next doFragmentSelection takes the no-current-screen path
        // and adds a new fragment.
        mCurrentDynamicFenberenFragment = null;
    }

    /**
     * This method sets the respective ID for the requested Fragment in the
     * FenberenFragmentEnum, so that it can be checked in the backstack and be
     * re-instantiated for the Fragment lifecycle. This is also used to
     * determine if there is a currently running Fragment that must be replaced.
     */
    public enum FenberenFragmentEnum {
        /**
         * Each constant starts with a string resource id as its tag id; only CONCERTVIEW's is ever
         * overwritten, by checkAssignCustomIdToRequestedEnum.
         */
        SPOTLIGHT(R.string.slidingMenuText_Spotlight), SUPERSPOTLIGHT(
                R.string.slidingMenuText_SuperSpotlight), CONCERTBROWSE(
                R.string.slidingMenuText_Browse), CONCERTBROWSE_TOPWATCHED(
                R.string.slidingMenuText_TopWatched), CONCERTBROWSE_NEWRELEASES(
                R.string.slidingMenuText_NewReleases), SETLISTBROWSE(
                R.string.slidingMenuText_Setlists), CONCERTVIEW(
                R.string.slidingMenuText_ConcertView), SETLISTVIEW(
                R.string.slidingMenuText_SetlistView), FENBEREN_TV(
                R.string.slidingMenuText_FenberenTV), SETTINGS_APP(
                R.string.slidingMenuText_Settings), INFO(
                R.string.slidingMenuText_HelpAndInfo), SETTINGS_SOCIAL(R.string.fenberenFragEnum_settings_social);

        /*
         * currentTagId is used as a unique tag ID to check if a fragment that
         * is going to be shown or hidden is already in the backstack. The
         * browse variants share a single fragment.
         */
        private int mCurrentTagId;

        FenberenFragmentEnum(int currentTagId) {
            mCurrentTagId = currentTagId;
        }

        /**
         * Requires a non-null argument, since equals is called on it; true only for the three
         * concert browse constants.
         */
        public static boolean checkBrowseEnum(FenberenFragmentEnum fenberenFragEnum) {
            boolean returnValue = false;

            if (fenberenFragEnum.equals(CONCERTBROWSE)) {
                returnValue = true;
            } else if (fenberenFragEnum.equals(CONCERTBROWSE_NEWRELEASES)) {
                returnValue = true;
            } else if (fenberenFragEnum.equals(CONCERTBROWSE_TOPWATCHED)) {
                returnValue = true;
            }

            return returnValue;
        }

        /**
         * Maps a legacy screen name string to its FenberenFragmentEnum, or null if there is none.
         */
        public static FenberenFragmentEnum getEnumFromLegacyString(
                String selectedFragmentStringName, Resources resourcesObject) {
            // Requires a non-null name; the match is exact against four screen name strings from
            // resources.
            if (selectedFragmentStringName.equals(resourcesObject.getString(R.string.screen_Browse))) {
                return CONCERTBROWSE;
            } else if (selectedFragmentStringName.equals(resourcesObject.getString(R.string.screen_FenberenTV))) {
                return FENBEREN_TV;
            } else if (selectedFragmentStringName.equals(resourcesObject.getString(R.string.screen_SetlistView))) {
                return SETLISTVIEW;
            } else if (selectedFragmentStringName.equals(resourcesObject.getString(R.string.screen_SetlistBrowse))) {
                return SETLISTBROWSE;
            } else
                return null;
        }

        /**
         * Returns the tag id, which is a string resource id except for CONCERTVIEW once a concert
         * id has been assigned.
         */
        public int getCurrentFragmentMenuTitleResource() {
            return mCurrentTagId;
        }

    }

    /**
     * Keeps track of the currently shown FenberenFragmentEnum and of the enum
     * resource id that the activity was entered with.
     */
    public class FenberenFragmentEnumTracker {
        /**
         * The tracker is an inner class, so setCurrentFenberenFragmentEnum can write the
         * activity's mNavMenuItemSelected and refresh its drawer.
         */
        private FenberenFragmentEnum mFenberenFragmentEnum;
        /**
         * Tag id of the first enum, captured once in the constructor and never changed, even if
         * that constant's tag id changes later.
         */
        private int mEntryFragmentEnumTitleMenuResourceId;

        public FenberenFragmentEnumTracker(FenberenFragmentEnum initialFenberenFragmentEnum) {
            mEntryFragmentEnumTitleMenuResourceId = initialFenberenFragmentEnum
                    .getCurrentFragmentMenuTitleResource();
            // Passes false, so the drawer is not refreshed while the tracker is being built.
            setCurrentFenberenFragmentEnum(initialFenberenFragmentEnum, false);
        }

        public FenberenFragmentEnum getCurrentFenberenFragmentEnum() {
            return mFenberenFragmentEnum;
        }

        public int getEntryPointFenberenFragmentEnumResourceId() {
            return mEntryFragmentEnumTitleMenuResourceId;
        }

        public void setCurrentFenberenFragmentEnum(FenberenFragmentEnum currentFenberenFragmentEnum, boolean performNavDrawerUpdate) {
            mFenberenFragmentEnum = currentFenberenFragmentEnum;
            // Keeps the drawer's selected item in step with the current enum, as its decimal tag
            // id.
            mNavMenuItemSelected = Integer.toString(mFenberenFragmentEnum.mCurrentTagId);

            if (performNavDrawerUpdate) {
                refreshNavDrawerListFragment();
            }
        }

    }

    public void refreshNavDrawerListFragment() {
        NavDrawerListFragment fragDrawerList = (NavDrawerListFragment) getSupportFragmentManager().findFragmentByTag(NavDrawerListFragment.TAG);

        // Skipped when the drawer fragment is missing or has no activity reference yet.
        if (fragDrawerList != null && fragDrawerList.mNavDrawerActivity != null) {
            fragDrawerList.refreshMenu();
        }
    }

    @Override
    protected boolean toggleToolbarSpinnerVisibility() {
        // The toolbar spinner is shown only for the handset TV screen; the return value tells the
        // caller whether it is now visible.
        if (mCurrentDynamicFenberenFragment instanceof FenberenTVFragmentHandset) {
            mToolbarSpinnerDropDown.setVisibility(View.VISIBLE);
            return true;
        }
        else {
            mToolbarSpinnerDropDown.setVisibility(View.GONE);
            return false;
        }

    }

    public void setOnUpdateSetlistsListener(OnUpdateSetlistsListener onUpdateSetlistsListener) {
        this.qOnUpdateSetlistsListener = onUpdateSetlistsListener;
    }

    /**
     * =========================================================================
     *
     * THESE ARE THE OnCLICK LISTENERS THAT ARE USED BY THE ACTIVITY XML LAYOUTS
     * TO PASS THE INVOKATION OF METHODS TO THE APPROPRIATE FRAGMENT IN THE
     * CURRENTLY RUNNING Fenberen-FRAGMENT. THESE OPERATE IN THAT MANNER USING
     * INSTANCEOF CHECKING.
     *
     */

    /**
     * OnClick callback for broadcast playback
     *
     * @param v
     */
    public void goToConcert(View v) {
        // The XML click handlers below forward only when the current screen has the matching type
        // and otherwise do nothing, except showCodecPicker, which throws.
        if (mCurrentDynamicFenberenFragment instanceof FenberenTVFragmentController) {
            ((FenberenTVFragmentController) mCurrentDynamicFenberenFragment).goToConcert(v);
        }
    }

    /**
     * Xml onclick callback for showing the add track to setlist dialog
     *
     * @param v
     * @param trackTypeAndData a HashMap containing the track's data and type (on demand or live/dvr)
     */
    public void showAddTrackToSetlistDialogFragment(View v, HashMap<String, Object> trackTypeAndData) {
        if (mCurrentDynamicFenberenFragment instanceof ConcertViewFragment) {
            ((ConcertViewFragment) mCurrentDynamicFenberenFragment).showAddTrackToSetlistDialogFragment(v, trackTypeAndData);
        }
    }

    /**
     * Xml onclick callback for video control events
     *
     * @param v
     */
    public void showCodecPicker(View v) {
        if (mCurrentDynamicFenberenFragment instanceof VideoPlayingFragment) {
            ((VideoPlayingFragment) mCurrentDynamicFenberenFragment).showCodecPicker(v);
        } else {
            throw new IllegalArgumentException(
                    getClass().getSimpleName() + " :: You are trying to show a codecPicker in a fragment that does not extend VideoPlayingFragment.  Please check your codez and try again.");
        }
    }

    /**
     * OnClick callback for SettingsFragment
     *
     * @param v
     */
    public void goToPage(View v) {
        if (mCurrentDynamicFenberenFragment instanceof SettingsFragment) {
            ((SettingsFragment) mCurrentDynamicFenberenFragment).goToPage(v);
        }
    }

    /**
     * OnClick callback that forwards a password change to the SettingsFragment.
     *
     * @param v
     */
    public void changePassword(View v) {
        if (mCurrentDynamicFenberenFragment instanceof SettingsFragment) {
            // A ParseException from the password change is logged and not rethrown.
            try {
                ((SettingsFragment) mCurrentDynamicFenberenFragment).changePassword(v);
            } catch (ParseException e) {
                Logging.logInfoIfEnabled(TAG, "changePassword :: " + e.getMessage(), 6);
            }
        }
    }

    public boolean fragmentHasVideoView() {
        try {
            // A missing tracker or current enum raises NullPointerException, which is caught and
            // reported as false.
            return mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum().equals(FenberenFragmentEnum.CONCERTVIEW)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum().equals(FenberenFragmentEnum.SETLISTVIEW)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum().equals(FenberenFragmentEnum.FENBEREN_TV);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles options menu selections.
     *
     * @param itemId the item id to handle.
     * @return true
     */
    @Override
    public boolean doMenuSelection(int itemId) {
        // Item ids handled: 4 synthesizes a back key, 9 opens settings through the drawer, 11 and
        // 12 act on the shown setlist screen, and 7 starts search; any other id is only logged.
        // The method returns true in every case.
        String menuSelection = null;
        String analyticsPath = "";

        switch (itemId) {
            case 4:
                menuSelection = "goBack";
                break;
            case 9:
                analyticsPath = "Settings Screen";
                menuSelection = FenberenFragmentEnum.SETTINGS_APP.toString();
                break;
            // The cast is unchecked, so this item requires the shown screen to be a
            // SetlistViewHandsetFragment.
            case 11:
                ((SetlistViewHandsetFragment) mCurrentDynamicFenberenFragment)
                        .startAddToSetlistDialogActivity(null);
                break;
            // Same unchecked cast, to SetlistBrowseHandsetFragment. Subscribers get the pager
            // moved to page 1 and the create dialog; everyone else gets a subscribe prompt whose
            // positive button subscribes through the fragment.
            case 12:
                if (FenberenActivity.isUserSubscribed()) {
                    ((SetlistBrowseHandsetFragment)mCurrentDynamicFenberenFragment).setViewPagerItem(1, true);
                    ((SetlistBrowseHandsetFragment)mCurrentDynamicFenberenFragment).fragmentMySetlists.showCreateSetlistDialog();
                }
                else {
                    AlertFactory factory = new AlertFactory();
                    factory.alertWithOptions(this, getString(R.string.General_SubscribeToday),
                            getString(R.string.SetlistBrowseHandset_OnlySubscribedCanBuildSetlist),
                            getString(R.string.General_Subscribe), getString(R.string.General_Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((SetlistBrowseHandsetFragment)mCurrentDynamicFenberenFragment).subscribe(null);
                                            break;

                                        default:
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
                break;
            case 7:
                onSearchRequested();
                break;
            default:
                Logging.logInfoIfEnabled(TAG, "doMenuSelection() :: Target not found (normal for Search)", 5);
                break;
        }

        if (menuSelection != null) {
            if (menuSelection.equals("goBack")) {
                // Routed through onKeyDown, so a menu back follows the same drawer and
                // single-entry rules as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(event.getKeyCode(), event);
            } else {
                // Only settings carries an analytics path, so only that selection is tracked.
                if (!analyticsPath.equals("")) {
                    AnalyticsUtils.getInstance(this).trackEvent(analyticsPath, "from menu", "", 1);
                }

                NavDrawerListFragment navDrawerListFragment = (NavDrawerListFragment) getSupportFragmentManager()
                        .findFragmentByTag(NavDrawerListFragment.TAG);

                // Settings is opened by its enum name through the drawer fragment, which must
                // already exist.
                navDrawerListFragment.startSelectedFragmentFromMenu(menuSelection, null, 0L);
            }
        }

        return true;
    }


    /**
     * @param v the view responsible for performing the subscribe
     * @Deprecated Only logs a warning. Set a click listener inside of the fragment instead.
     */
    @Deprecated
    public void doSubscribe(View v) {
        Logging.logInfoIfEnabled(TAG, "Deprecated.....set a click listener inside of your fragment and call " +
                "doSubscribe(View v, Context context, String fragmentClassTag)", 5);
    }

    /**
     * =========================================================================
     *
     * LIFECYCLE METHODS
     *
     * =========================================================================
     */


    /**
     * Overridden here so we can intercept the onCreateOptionsMenu call and
     * depending on the current fragment, control what the options menu looks
     * like.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a tracker, searchShowAction keeps whatever value it already had.
        if (mFenberenFragmentEnumTracker != null) {
            // The browsing screens listed here always show search as an action; every other screen
            // leaves it in the overflow menu.
            searchShowAction = mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.SPOTLIGHT)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.SUPERSPOTLIGHT)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.CONCERTBROWSE)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.FENBEREN_TV)
                    || mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum()
                    .equals(FenberenFragmentEnum.SETLISTBROWSE)
                    ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                    : MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so it already exists during the inherited setup.
        allThingsVideo = new AllThingsVideo(this, new CastVideoCodecs(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.navdrawermainlayout);

        qUseFenberenToolbar = true;
        initFenberenToolbar();
        setActionBarLayout();

        mContentViewNetworkLostLayout = (LinearLayout) findViewById(R.id.content_view_network_lost_layout);
        mNavDrawerViewNetworkLostLayout = (LinearLayout) findViewById(R.id.navdrawer_view_network_lost_layout);
        //loading view in the nav drawer
        mNavDrawerProgressBarLayout = (RelativeLayout) findViewById(R.id.navdrawer_view_progressbar);
        //loading view in the content area
        mContentViewProgressBar = (ProgressBar) findViewById(R.id.content_view_progressbar);
        // Both loading views stay visible until login ends: processPostLogin hides the content
        // spinner, and onShowLoginError hides both.
        mNavDrawerProgressBarLayout.setVisibility(View.VISIBLE);
        mContentViewProgressBar.setVisibility(View.VISIBLE);
        mNavDrawerProgressBarLayout.removeView(findViewById(R.id.loadingTextView));

        // onPostCreate, onKeyDown and the other drawer callbacks read this helper, so it must be
        // created here.
        mNavDrawerHelper = new NavDrawerHelper(this);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mNavDrawerHelper.mDrawerToggle.syncState();
        super.onPostCreate(savedInstanceState);
        // Login starts 2000 ms after a fresh creation and 10 ms after a recreation with saved
        // state.
        int duration = (savedInstanceState == null) ? 2000 : 10;
        getFenberenActivityHandler().postDelayed(mYozioFallbackLoginRunnable, duration);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mNavDrawerHelper.mDrawerToggle.onConfigurationChanged(newConfig);

        // The action bar height can change with the configuration, so the toolbar height and the
        // content padding are recomputed.
        getToolbar().getLayoutParams().height = getActionBarHeight();

        setMainContentViewsLayoutParams(mCurrentDynamicFenberenFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the drawer selection
        if (mNavDrawerHelper.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            // Anything the drawer toggle did not take goes to doMenuSelection, which always
            // returns true.
            return doMenuSelection(item.getItemId());
        }
    }

    /**
     * Routes a new intent to a search, a deep link or the current fragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so getIntent returns the new intent in processDeepLink and the
        // fragments. getIntentData must run before the checks below, since it is what adds the
        // deep-link extras from the intent data. A search takes priority over a deep link;
        // otherwise the intent goes to the current screen, if any.
        super.onNewIntent(intent);
        Logging.logInfoIfEnabled(TAG, "onNewIntent :: " + "Invoked...", 3);

        setIntent(intent);
        getIntentData(intent);

        //if the user performed a search via the system searchbar
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
            Bundle searchBundle = buildFenberenSearchBundle(intent, false);
            // If the search bundle holds a "query" key, popFragmentAndUpdate will not pop for it,
            // so a browse screen that is not current gets a new fragment.
            selectFenberenFragment(FenberenFragmentEnum.CONCERTBROWSE, 0, searchBundle);
        }
        // if the user clicked on a deep-linking discovery, we carry it here.
        else if (intent.getExtras() != null && intent.getExtras().containsKey("deepLinkParams")) {
            processDeepLink(intent);
            return;
        }
        //pass this intent along to our cached fragment object in mCurrentDynamicFenberenFragment
        else if (mCurrentDynamicFenberenFragment != null) {
            mCurrentDynamicFenberenFragment.setIntent(intent);
            mFragmentConversionInterfaceListener.fragmentConversionOnNewIntent(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        // The current screen gets the search first; the default search runs only if it declines.
        if (!mFragmentConversionInterfaceListener.fragmentConversionOnSearchRequested()) {
            return super.onSearchRequested();
        } else {
            return true;
        }
    }

    @Override
    public void getIntentData(Intent intent) {
        // Adds "deepLinkParams" and "destination" extras to the intent when it finds a usable
        // link, but never selects a screen itself. Partner data from onDeepLinkReady is used only
        // when it has "pub_sub_name" and "deeplink" entries and FenberenApplication.amIDead() is
        // false. A data URI is used only when its host matches; a null result from DeepLinkRouter
        // leaves the intent unchanged. Any exception, such as one from a data URI without a host,
        // is logged and swallowed.
        super.getIntentData(intent);

        final String tag = TAG;
        final String TAGDEBUG = "getIntentData :: ";

        Logging.logInfoIfEnabled(tag, TAGDEBUG + "Invoked...", 3);

        try {
            // when Fenberen is called from the discovery from yozio, we catch the
            // deep-link and populate the
            // intent with necessary data for the fragment to process

            HashMap<String,Object> yozioData = onDeepLinkReady();
            if (yozioData != null) {
                if (yozioData.containsKey("pub_sub_name")) {
                    // skip the deep link if the app has recorded a crash
                    if (!FenberenApplication.amIDead()) {
                        // let's parse the deep-link url and get the params info.
                        if (yozioData.containsKey("deeplink")) {
                            Uri deeplink = Uri.parse(yozioData.get("deeplink").toString());
                            HashMap<String, Object> deepLinkParamsAndDestination = DeepLinkRouter
                                    .getDeeplinkParamsAndDestination(deeplink);

                            if (deepLinkParamsAndDestination != null) {
                                String[] params = (String[]) deepLinkParamsAndDestination
                                        .get("params");
                                String destination = (String) deepLinkParamsAndDestination
                                        .get("destination");

                                intent.putExtra("deepLinkParams", params);
                                intent.putExtra("destination", destination);

                                Logging.logInfoIfEnabled(
                                        tag,
                                        TAGDEBUG + " Deep-link from Yozio" + " - " + "destination:" + destination + ", params: " + Arrays.toString(params),
                                        3);

                            }
                        }
                    }
                }

            }

            // This if is used for when the User comes in from a non yozio URL
            if (intent.getData() != null) {
                Uri data = intent.getData();
                // now let's parse the url and get the params info.

                if (data.getHost().equals("concerts.example")) {
                    HashMap<String, Object> deepLinkParamsAndDestination = DeepLinkRouter.getDeeplinkParamsAndDestination(data);
                    if (deepLinkParamsAndDestination == null) return;
                    String[] params = (String[]) deepLinkParamsAndDestination.get("params");
                    String destination = (String) deepLinkParamsAndDestination.get("destination");

                    intent.putExtra("deepLinkParams", params);
                    intent.putExtra("destination", destination);
                    Logging.logInfoIfEnabled(tag,
                            TAGDEBUG + " Deep-link from a web URL:" + destination + ", params: " + Arrays.toString(params),
                            3);
                } else { // no relevant params to process
                    Logging.logInfoIfEnabled(tag, TAGDEBUG + "Intent has data but did not satisfy any Fenberen use-case criteria.", 3);
                }
            } else {
                Logging.logInfoIfEnabled(tag, "Intent data could not be parsed for Fenberen usage!!", 3);
            }
        } catch (Exception e) {
            Logging.logInfoIfEnabled(tag, "getIntentData():: no destination or params defined", 3);
        }

    }

    @Override
    public void updateUI(boolean isSubscriber) {

        // Runs before fragmentConversionUpdateUI below, so the screens update after the cached
        // stages and spotlight have been cleared.
        if (isSubscriber) {
            FenberenApplication.Fenberen.clearGloballyCachedStagesAndSpotlight();
        }

        if (mFragmentConversionInterfaceListener != null) {
            mFragmentConversionInterfaceListener.fragmentConversionUpdateUI(isSubscriber);
        }

        if (mCurrentMenu != null) {
            // Menu item 15 is removed for every login type except -2.
            if(FenberenApplication.Fenberen.getProfile().getLoginType() != -2){
               if(mCurrentMenu.findItem(15) != null) {
                   mCurrentMenu.removeItem(15);
               }
            }
        }

        NavDrawerListFragment navDrawerList = (NavDrawerListFragment) getSupportFragmentManager().findFragmentByTag(NavDrawerListFragment.TAG);
        if (navDrawerList != null) {
            navDrawerList.refreshMenu();
        }
        // The inherited update runs last, after the screens and the drawer menu.
        super.updateUI(isSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Fragments see every result first, including codes 31 and 32, which this method then
        // handles itself and does not pass to super.
        if (mFragmentConversionInterfaceListener != null) {
            mFragmentConversionInterfaceListener.fragmentConversionOnActivityResult(requestCode, resultCode, data);
        } else {
            Logging.logInfoIfEnabled(TAG, "onActivityResult :: Not alerting any fragments!  " +
                    "FragmentConversionInterfeceListener object has not yet been set!", 5);
        }

        if (requestCode == 32 || requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {

                // On success, a subscribed user gets a full UI update; otherwise only code 31
                // reinitializes billing.
                if (FenberenActivity.isUserSubscribed()) {
                    updateUI(true);
                } else if (requestCode == 31) {
                    reinitializeBilling();
                }

            } else {
                Logging.logInfoIfEnabled(TAG, "onActivityResult :: requestCode " + Integer.toString(requestCode) + " has failed with " +
                        "resultCode " + Integer.toString(resultCode), 4);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setMainContentViewsLayoutParams(Fragment fragment) {
        // Only the fragment currently reported as shown gets its padding set; any other fragment,
        // or a null current screen, is skipped with a log.
        if (mCurrentDynamicFenberenFragment != null && mCurrentDynamicFenberenFragment == fragment) {
            if (fragment instanceof FenberenFragmentConverter) {
                checkDoesActionBarOverlayContent(fragment);
                setFragmentViewTopPaddingForActionBar(fragment,
                        getSupportFragmentManager().findFragmentByTag(NavDrawerListFragment.TAG));
            } else {
                Logging.logInfoIfEnabled(
                        TAG,
                        "setMainContentViewsLayoutParams :: "
                                + "Not setting top padding on "
                                + "main_content_view and navdrawer_view.  This fragment ins't an instance of FenberenFragmentConverter!",
                        5);
            }
        } else {
            Logging.logInfoIfEnabled(
                    TAG,
                    "setMainContentViewsLayoutParams :: "
                            + "Not setting top padding on "
                            + "main_content_view and navdrawer_view.  The current FenberenFragment doesn't match the fragment provided.",
                    5);
        }
    }

    public boolean checkDoesActionBarOverlayContent(Fragment fragment) {
        boolean returnTruth = false;

        // True only for a live video fragment in portrait, or in landscape when full-screen video
        // is forced. Example: landscape without forced full screen gives false, so
        // setFragmentViewTopPaddingForActionBar pads the content below the action bar.
        if (isFragmentAlive(fragment) && fragment instanceof VideoPlayingFragment && (
                (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) || (
                        (getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE)
                                && (allThingsVideo.getForceFullScreenVideo())))) {
            returnTruth = true;
        }

        return returnTruth;
    }

    /**
     * Pads the fragment view and the nav drawer down by the actionbar height,
     * unless the actionbar overlays the fragment's content.
     *
     * @param previousFragment unused
     */
    public void setFragmentViewTopPaddingForActionBar(Fragment currentFragment, Fragment previousFragment) {
        // previousFragment is ignored; currentFragment must have a view, since its padding is read
        // directly.
        final int mActionBarHeight = getActionBarHeight();
        final int mainContentViewTopPadding;

        if (currentFragment instanceof FenberenFragmentConverter) {
            if (checkDoesActionBarOverlayContent(currentFragment)) {
                mainContentViewTopPadding = 0;
            } else {
                mainContentViewTopPadding = mActionBarHeight;
            }
            final View mainContentView = currentFragment.getView();
            // Padding is written only when it differs, and the write also sets the left, right and
            // bottom padding to 0.
            if (mainContentView.getPaddingTop() != mainContentViewTopPadding) {
                mainContentView.setPadding(0, mainContentViewTopPadding, 0, 0);
            }
            final View navDrawerContentView = findViewById(R.id.nav_drawer_root_layout);
            // The drawer is always padded by the full action bar height, whatever the overlay
            // check gives.
            if(navDrawerContentView.getPaddingTop() != mActionBarHeight) {
                navDrawerContentView.setPadding(0, mActionBarHeight, 0, 0);
            }
        }
        else {
            Logging.logInfoIfEnabled(TAG,
                    "setViewTopPaddingForActionBar :: Not setting top padding on main_content_view and nav_drawer_view.  This fragment ins't an instance of FenberenFragmentConverter!",
                    5);
        }
    }

    public void setActionBarBackgroundColor(Configuration newConfig) {
        Drawable bgColorDrawable = new ColorDrawable(
                ContextCompat.getColor(this, R.color.lightblue));

        // Unlike checkDoesActionBarOverlayContent, forced full screen selects the gradient in any
        // orientation, and the fragment's alive state is not checked.
        if (mCurrentDynamicFenberenFragment instanceof VideoPlayingFragment && (
                (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ||
                        (allThingsVideo.getForceFullScreenVideo()))) {
            bgColorDrawable = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.actionbar_bg_gradient_light, null);
        }

        final Drawable finalBackgroundColor = bgColorDrawable;
        // The background is applied 10 ms later on the activity handler, not within this call.
        getFenberenActivityHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setBackgroundDrawable(finalBackgroundColor);
            }
        }, 10);
    }

    @Override
    public void signOut(boolean singleSignOutFromOtherConnectedDevice) {
        // The settings screen is notified before the inherited sign-out, and all screens are
        // cleared after it, so the next selection starts with no current screen.
        if (mCurrentDynamicFenberenFragment instanceof SettingsFragment) {
            ((SettingsFragment) mCurrentDynamicFenberenFragment).onSignOut();
        }

        super.signOut(singleSignOutFromOtherConnectedDevice);

        removeAndPopAllFenberenFragments();
    }

    @Override
    public void goBackToSubscriptionAfterLogin() {
        // Screens are told before the inherited handling runs.
        mFragmentConversionInterfaceListener.fragmentConversionGoBackToSubscriptionAfterLogin();
        super.goBackToSubscriptionAfterLogin();
    }

    /**
     * Reads any intent data and starts the login once the post-create delay has passed.
     */
    private Runnable mYozioFallbackLoginRunnable = new Runnable() {
        // Rereads the intent before login, so the deep-link extras are in place when
        // processPostLogin checks them.
        @Override
        public void run() {
            getIntentData(getIntent());
            initiateLogin();
        }
    };

    @Override
    public void initiateLogin() {
        // Loading views are shown again for each attempt, including retries from the network-lost
        // views.
        mNavDrawerProgressBarLayout.setVisibility(View.VISIBLE);
        mContentViewProgressBar.setVisibility(View.VISIBLE);

        // Partner data, when present, is sent with the login as JSON; onDeepLinkReady is called
        // twice, once to test it and once to convert it.
        if (onDeepLinkReady() != null) {
            mFenberenLoginAndRegHelper.setFenberenPartnerProgramParams(new JSONObject(
                    onDeepLinkReady()));
        }

        super.initiateLogin();
    }

    @Override
    public void processPostLogin() {
        super.processPostLogin();
        checkRegisterForPushNotifications(1000);
        mContentViewProgressBar.setVisibility(View.GONE);
        mContentViewNetworkLostLayout.setVisibility(View.GONE);
        mNavDrawerViewNetworkLostLayout.setVisibility(View.GONE);

        // No screen yet means the first login completion: the intent is reread for deep-link
        // extras, and either the link's screen or SUPERSPOTLIGHT with an empty bundle is selected.
        // Otherwise the shown screen only refreshes its action bar and the UI is updated for the
        // current subscription state.
        if (mCurrentDynamicFenberenFragment == null) {
            getIntentData(getIntent());

            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("deepLinkParams")) {
                processDeepLink(getIntent());
            } else {
                Bundle bundle = new Bundle();
                selectFenberenFragment(FenberenFragmentEnum.SUPERSPOTLIGHT, 0, bundle);
            }

        } else {
            mCurrentDynamicFenberenFragment.setActionBarLayout();
            updateUI(FenberenActivity.isUserSubscribed());
        }
        // The drawer list is built or refreshed after every login, whichever branch ran above.
        createNavDrawerListFragment();
    }

    @Override
    public void onRegLoginStart(String message) {
        super.onRegLoginStart(message);

        Logging.logInfoIfEnabled(TAG, "onRegLoginStart....", 4);
        setCustomActionBarTextView(message);
    }

    @Override
    public void onShowLoginError(int errorType, int errorCode, final String message, String okBtnTxt,
                                 String cancelBtnTxt, @Nullable DialogInterface.OnClickListener clickListener) {

        Logging.logInfoIfEnabled(TAG, "onShowLoginError....", 4);

        // Without registered message delegates, the error is shown inline in the action bar and
        // the loading views are hidden; otherwise the inherited handling is used.
        if (qFenberenLoginMessageDelegates.isEmpty()) {
            setCustomActionBarTextView(message);
            mNavDrawerProgressBarLayout.setVisibility(View.GONE);
            mContentViewProgressBar.setVisibility(View.GONE);
            // Code -503 shows the network-lost views in both the content area and the drawer, each
            // retrying login on tap; other codes request the login UI only when
            // FenberenApplication.amIDead() is true.
            if (errorCode == -503) {
                mContentViewNetworkLostLayout.setVisibility(View.VISIBLE);
                mNavDrawerViewNetworkLostLayout.setVisibility(View.VISIBLE);
                mContentViewNetworkLostLayout.setOnClickListener(networkLostClickListener);
                mNavDrawerViewNetworkLostLayout.setOnClickListener(networkLostClickListener);
            } else if (FenberenApplication.amIDead()) {
                requestLoginUI(0, 1);
            }
        } else {
            super.onShowLoginError(errorType, errorCode, message, okBtnTxt,  cancelBtnTxt, clickListener);
        }
    }

    private View.OnClickListener networkLostClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Restores the loading state that onShowLoginError cleared, then retries the login.
            setCustomActionBarTextView(getString(R.string.General_Reconnecting));
            mNavDrawerProgressBarLayout.setVisibility(View.VISIBLE);
            mContentViewProgressBar.setVisibility(View.VISIBLE);
            mContentViewNetworkLostLayout.setVisibility(View.GONE);
            mNavDrawerViewNetworkLostLayout.setVisibility(View.GONE);
            initiateLogin();
        }
    };


    @Override
    public void onResetLayout() {
        super.onResetLayout();

        // The shown screen rebuilds its action bar layout after the inherited reset.
        if (mCurrentDynamicFenberenFragment != null) {
            mCurrentDynamicFenberenFragment.setActionBarLayout();
        }
    }

    @Override
    public void reinitializeBilling() {
        super.reinitializeBilling();
        // Billing is reinitialized in the activity before the screens are told.
        mFragmentConversionInterfaceListener.fragmentConversionReinitializeBilling();
    }

    private String findVideoPlayingFragmentInStack() {
        // Returns the tag of the first live VideoPlayingFragment in the manager, or null;
        // runFragmentTransaction uses a non-null result to replace, rather than add to,
        // sub_content_view.
        String tag = null;
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag != null && isFragmentAlive(frag) && frag instanceof VideoPlayingFragment) {
                    tag = frag.getTag();
                    break;
                }
            }
        }
        return tag;
    }

}
