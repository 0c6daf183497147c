package com.fenberen.fenberenGTV;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberen.auth.tppauth.TPPUserProfile;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.interfaces.Item;
import com.fenberen.auth.tppauth.interfaces.TPPItem;
import com.fenberen.auth.tppauth.interfaces.TPPSignInFragmentInteractionListener;
import com.fenberen.auth.tppauth.ui.TPPListFragment;
import com.fenberen.auth.tppauth.ui.TPPSignInFragment;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.fragment.FenberenTVPlatErrorFragment;
import com.fenberen.fenberenGTV.leanback.fragment.TPPEventsVerticalGridFragment;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;
import java.util.List;

/**
 * Screen that lists third-party providers on the left and, on the right, either the focused
 * provider's sign-in form or its event grid. It is also the listener for both the list fragment
 * and the sign-in fragment.
 */
public class TPPBrowseActivity extends FenberenActivityGTV
        implements TPPSignInFragmentInteractionListener,
                   TPPListFragment.OnListFragmentInteractionListener {
    public static final String TAG = TPPBrowseActivity.class.getSimpleName();

    protected ViewGroup qContentLayout;
    protected LinearLayout qContentLeftLayout;
    protected FrameLayout qContentRightLayout;
    protected TextView qContentRightTextView1;

    protected TPPListFragment qTppListFragment;
    protected TPPSignInFragment qTppSignInFragment;
    protected TPPEventsVerticalGridFragment qTppEventsVerticalGridFragment;
    private TPP qCurrentlyFocusedTpp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.concertbrowse_live);

        qContentLayout = (ViewGroup) findViewById(R.id.contentLayout);
        qContentLeftLayout = (LinearLayout) findViewById(R.id.content_left);
        qContentRightLayout = (FrameLayout) findViewById(R.id.content_right);
        qContentRightTextView1 = (TextView) findViewById(R.id.content_right_text_1);

        // Fragments are only created on a fresh start. On recreation the framework restores them,
        // so they are looked up by tag instead, which keeps duplicates from being added.
        if(savedInstanceState == null) { //New activity
            //Get the current TPP providers and display them
            HashMap<String, Item> currentProviders = FenberenApplication.Fenberen.getTppController().getCurrentProviders();
            buildProviderListUI(currentProviders);

            //Build the (initially hidden) login UI for the currently focused provider
            buildProviderLoginUI(qCurrentlyFocusedTpp);
        }
        else { //Activity recreation (i.e. state saving activity resuming)
            // The focused provider restored here is the one written in onSaveInstanceState.
            qCurrentlyFocusedTpp = savedInstanceState.getParcelable(TPP.TAG);
            //Get a reference to the user's login fragment recreated by the framework
            FragmentManager fragmentManager = getSupportFragmentManager();
            //noinspection ConstantConditions
            qTppSignInFragment = (TPPSignInFragment) fragmentManager.findFragmentByTag(TPPSignInFragment.TAG);
            //noinspection ConstantConditions
            qTppListFragment =  (TPPListFragment) fragmentManager.findFragmentByTag(TPPListFragment.TAG);
            qTppEventsVerticalGridFragment = (TPPEventsVerticalGridFragment) fragmentManager.findFragmentByTag(TPPEventsVerticalGridFragment.TAG);
        }
    }

    /**
     * Returns true only when it has just created and added the list fragment. A false result means
     * the fragment already exists and can take data now.
     */
    private boolean buildProviderListUI(HashMap<String, Item> currentProviders) {
        boolean ready = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (qTppListFragment == null) { //The TPP list has not been built
            qTppListFragment = TPPListFragment.newInstance(1, currentProviders);

            transaction.add(qContentLeftLayout.getId(), qTppListFragment, TPPListFragment.TAG);
            transaction.commit();

            ready = true; //The TPP list needs to be populated with data
        }
        return ready;
    }

    /**
     * On a fresh start qCurrentlyFocusedTpp is still null here, so the sign-in fragment is created
     * without a provider and is filled in later through updateTPP.
     */
    private boolean buildProviderLoginUI(TPP currentlyFocusedTpp) {
        boolean ready = false;
        if (qTppSignInFragment == null) { //The current TPP UI has not been built
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            qTppSignInFragment = TPPSignInFragment.newInstance(currentlyFocusedTpp);

            transaction.add(qContentRightLayout.getId(), qTppSignInFragment, TPPSignInFragment.TAG);
            // The fragment is added hidden so the right pane shows nothing until a provider is
            // focused.
            transaction.hide(qTppSignInFragment); //Defer showing it until needed/ready

            transaction.commit();

            ready = true; //The TPP UI needs to be populated with data
        }
        return ready;
    }

    /**
     * A provider with a login gets the event grid, and one without gets the sign-in form. Events
     * already in the model are shown directly; an empty or null list triggers a fetch behind a
     * loading state.
     */
    private void toggleLoginOrEventGridUIState(TPP focusedTpp) {
        if(focusedTpp.getHasLogin()) {
            //Hide the other right-side fragments and build/populate the event grid first
            populateProviderGridUI(focusedTpp, true); //There are data dependencies that require this to run first
            if(qTppEventsVerticalGridFragment == null) {
                return;
            }

            //Show the user the available TPP events for this logged-in TPP
            if(focusedTpp.getEventsList() != null && !focusedTpp.getEventsList().isEmpty()) {
                // updateGridAdapter is only called once the grid is attached. Before that it
                // depends on the add that populateProviderGridUI has just committed.
                if(qTppEventsVerticalGridFragment.isAdded()) {
                    qTppEventsVerticalGridFragment.updateGridAdapter(focusedTpp); //This calls populate adapter from data
                }
            }
            else {
                // These calls run right after populateProviderGridUI. If that call returned early
                // (destroyed activity or provider mismatch) while the grid was never created, this
                // method has already returned above.
                qTppEventsVerticalGridFragment.hideGrid(true);
                qTppEventsVerticalGridFragment.toggleLoadingUI(true);
                qTppEventsVerticalGridFragment.toggleEmptyEventsUI(false);
                //Get the events associated with this TPP
                getProviderEvents(focusedTpp);
            }
        }
        else {
            //Show the user the input fields they need to complete in order to log into this TPP
            populateProviderLoginUI(focusedTpp);
        }
    }

    /**
     * Returns false, and leaves the right pane untouched, when focusedTpp is no longer the
     * provider that has focus.
     */
    private boolean populateProviderLoginUI(TPP focusedTpp) {
        Log.d(TAG, "populateProviderLoginUI() :: called with: tpp = [" + focusedTpp.getName() + "]");
        boolean ready = false;

        if(!checkTppUiMismatch(focusedTpp)) {
            hideWelcomeText();
            //The right content layout is allowed to receive focus
            qContentRightLayout.setFocusable(true);
            qContentRightLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            qTppSignInFragment.updateTPP(focusedTpp); //Push the TPP model to the UI

            //Use the provider list's view as the sign-in view's "left-focus-target"
            View view = getSupportFragmentManager()
                    .findFragmentById(qContentLeftLayout.getId()).getView();
            int view_id = -1;
            //noinspection ConstantConditions
            if (view != null) {view_id = view.getId();}
            qTppSignInFragment.setNextFocusLeft(view_id);

            populateRightContentLayoutWithFragment(qTppSignInFragment, TPPSignInFragment.TAG);

            ready = true;
        }
        else {
            Logging.logInfoIfEnabled(TAG, "populateProviderLoginUI() :: Halting...TPP UI mismatch present!", Log.WARN);
        }
        return ready;
    }

    /**
     * The welcome text is only removed while the right pane is visible.
     */
    private void hideWelcomeText() {
        if(qContentRightLayout.getVisibility() == View.VISIBLE) {
            //noinspection ConstantConditions
            qContentRightTextView1.setVisibility(View.GONE);
        }
    }




    /**
     * Fetches the provider list from the service. On error it shows an error fragment in place of
     * the list, and dismissing that fragment retries.
     */
    private void getProviders() {
        final String userDatToken = FenberenApplication.Fenberen.getProfile().getToken().getToken();
        FenberenApplication.Fenberen.getTppController().getProviders(userDatToken, new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                Log.d(TAG, "onResponseReceived() called with: \n" +
                        "apiResponse = [" + apiResponse + "], \n" +
                        "apiService = [" + apiService + "], \n" +
                        "jsonUp = [" + jsonUp + "], \n" +
                        "jsonReturn = [" + jsonReturn + "]");
                final HashMap<String, Item> currentProviders = FenberenApplication.Fenberen.getTppController().getCurrentProviders();

                // The list fragment is built before the error check, so qTppListFragment exists
                // when its view is handed to handleTppApiError.
                buildProviderListUI(currentProviders);
                if(apiResponse == null || apiResponse.containsKey("error")) {
                    handleTppApiError(
                            apiResponse,
                            new FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener() {
                                @Override
                                public void onDismiss() {
                                    getProviders();
                                }
                            },
                            (ViewGroup) qTppListFragment.getView(),
                            true
                    );
                }
                else {
                    //Data is ready to show at this point
                    getFenberenActivityHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            populateProviderListUI(currentProviders);
                        }
                    });
                }
            }
        }); //Will return a list of all the current providers (and store/update them in the provider controller)
    }

    /**
     * The first call only builds the list fragment and does not fill it. A later call, when the
     * fragment already exists, pushes data and refreshes the focused provider from the new map.
     */
    private void populateProviderListUI(HashMap<String, Item> currentProviders) {
        //Get the current TPP providers and display them
        boolean ready = buildProviderListUI(currentProviders);
        if (!ready) { //Data is ready at this point, now go populate the UI
            qTppListFragment.updateFragmentData(currentProviders);
            //Update local state
            if(qCurrentlyFocusedTpp != null) {
                updateCurrentlyFocusedTpp(qCurrentlyFocusedTpp, currentProviders);
                if(qCurrentlyFocusedTpp != null) {
                    toggleLoginOrEventGridUIState(qCurrentlyFocusedTpp);
                }
            }
        }
    }

    /**
     * Replaces the focused provider with the instance held in the providers map, so later UI uses
     * fresh data. The result is null when the map is empty, null or has no entry for the id.
     */
    private void updateCurrentlyFocusedTpp(TPP tpp, HashMap<String, Item> currentProviders) {
        //Update local provider list
        int logLevel = Log.WARN;
        String msg = "updateCurrentlyFocusedTpp :: CurrentlyFocusedTpp COULD NOT BE UPDATED from the current providers map";
        if(currentProviders != null && currentProviders.size() > 0) {
            qCurrentlyFocusedTpp = (TPP) currentProviders.get(tpp.getId());
            logLevel = Log.INFO;
            msg = "updateCurrentlyFocusedTpp :: CurrentlyFocusedTpp has been updated from the current providers map";
        }
        else {
            qCurrentlyFocusedTpp = null;
        }
        Logging.logInfoIfEnabled(TAG, msg, logLevel);
    }

    /**
     * Creates or retargets the event grid and shows it in the right pane. Returns false if the
     * activity is being destroyed or the focused provider has moved on.
     */
    private boolean populateProviderGridUI(TPP focusedTpp, boolean showLoading) {
        boolean ready = false;

        if(mIsActivityDestroyed) { //If we are in the process of tearing down/destroying this activity, don't even bother
            String message = "populateProviderGridUI() :: Halting...Activity has been destroyed!";
            Logging.logInfoIfEnabled(TAG, message, Log.WARN);
        }
        else {
            if(!checkTppUiMismatch(focusedTpp)) { //If the focused TPP is still synchronized with the UI TPP
                hideWelcomeText();
                //Create and add the event grid or update it the data for the focused/sync'd TPP
                if(qTppEventsVerticalGridFragment == null) {
                    qTppEventsVerticalGridFragment =
                            TPPEventsVerticalGridFragment.newInstance(focusedTpp, 4, showLoading);
                }
                else if (!qTppEventsVerticalGridFragment.getCurrentTpp().getLabel().equals(focusedTpp.getLabel())) {
                    //If this isn't what is being displayed right now
                    qTppEventsVerticalGridFragment.updateTpp(focusedTpp);
                    qTppEventsVerticalGridFragment.toggleLoadingUI(showLoading);
                }

                //Depending on whether the focused TPP has events, allow them to receive focus (i.e. move focus right into the grid)
                boolean hasEvents = focusedTpp.getHasEvents();
                // Focus may only move right into the pane when the provider has events.
                // FOCUS_BLOCK_DESCENDANTS keeps the D-pad from landing on an empty grid.
                qContentRightLayout.setFocusable(hasEvents);
                qContentRightLayout.setFocusableInTouchMode(hasEvents);
                int descendantFocusability = hasEvents
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS;
                qContentRightLayout.setDescendantFocusability(descendantFocusability);

                populateRightContentLayoutWithFragment(qTppEventsVerticalGridFragment, TPPEventsVerticalGridFragment.TAG);

                ready = true;
            }
            else {
                Logging.logInfoIfEnabled(TAG, "populateProviderGridUI() :: Halting...TPP UI mismatch present!", Log.WARN);
            }
        }

        return ready;
    }

    /**
     * Hides the other right-pane fragments, then either adds this one or shows it. Nothing is
     * committed when the fragment is already visible.
     */
    private void populateRightContentLayoutWithFragment(Fragment fragment, String tag) {
        hideOtherRightContentLayoutFragments(fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Fragments that are already added are only shown, because adding the same instance a
        // second time would throw.
        if(!fragment.isAdded()) {
            transaction.add(qContentRightLayout.getId(), fragment, tag);
        }
        else if(fragment.isHidden() || !fragment.isVisible()) {
            transaction.show(fragment);
        }

        if(!transaction.isEmpty()) { //Only commit if there are transactions to commit (i.e. fragments to show/hide)
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Fragments of the same class as the excluded one are never hidden. A fragment counts as part
     * of the right pane only if its view's parent is that container.
     */
    private void hideOtherRightContentLayoutFragments(Fragment excludeTppUiFragment) {
        if(mIsActivityDestroyed) { //If we are in the process of tearing down/destroying this activity, don't even bother
            Logging.logInfoIfEnabled(TAG, "hideOtherRightContentLayoutFragments() :: Halting...Activity has been destroyed!", Log.WARN);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) { //Hide every other fragment shown in the right content layout
                if (!excludeTppUiFragment.getClass().isInstance(fragment) &&
                        fragment != null &&
                        fragment.getView() != null &&
                        (fragment.getView().getParent() == qContentRightLayout)
                        ) {
                    transaction.hide(fragment);
                }
            }

            if(!transaction.isEmpty()) { //Only commit if there are transactions to commit (i.e. fragments to show/hide)
                // State loss is allowed because this can run from asynchronous callbacks after the
                // state has been saved.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Fetches a provider's events. A response without "success" is treated as an error, and
     * dismissing the error retries the fetch.
     */
    private void getProviderEvents(final TPP provider) {
        FenberenApplication.Fenberen.getTppController().getlist(provider, new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                Log.d(TAG, "onResponseReceived() called with: " +
                        "apiResponse = [" + apiResponse + "], " +
                        "apiService = [" + apiService + "], " +
                        "jsonUp = [" + jsonUp + "], " +
                        "jsonReturn = [" + jsonReturn + "]");

                if(apiResponse == null || !apiResponse.containsKey("success")) { //There was an error
                    // The grid is pointed at the failing provider first, so its view is the one
                    // replaced by the error.
                    qTppEventsVerticalGridFragment.updateTpp(provider);
                    //Note...the handleTppApiError may place the error fragment in the right container
                    handleTppApiError(
                            apiResponse,
                            new FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener() {
                                @Override
                                public void onDismiss() {
                                    getProviderEvents(provider);
                                }
                            },
                            (ViewGroup) qTppEventsVerticalGridFragment.getView(),
                            false
                    );
                }
                else {
                    // This must run before the grid calls below, because it may create
                    // qTppEventsVerticalGridFragment and add it to the pane.
                    boolean ready = populateProviderGridUI(provider, true); //This must run first
                    if (ready) {
                        //Update UI state
                        qTppEventsVerticalGridFragment.toggleLoadingUI(false);
                        qTppEventsVerticalGridFragment.toggleEmptyEventsUI(!provider.getHasEvents());

                        if(provider.getHasEvents()) {
                            //Delay a little bit before populating the grid and moving focus into it
                            getFenberenActivityHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    qTppEventsVerticalGridFragment.updateGridAdapter(provider);
                                    qTppEventsVerticalGridFragment.requestGridFocus();
                                }

                            }, 350);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a retryable error fragment in place of uiToHide. A null response, or one without
     * "error", is reported with code "404". The "error" value is cast to Integer.
     */
    private void handleTppApiError(HashMap apiResponse,
                                   FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener dismissListener,
                                   ViewGroup uiToHide,
                                   boolean hideTitle) {
        int titleVisibility = hideTitle ? View.GONE : View.VISIBLE;
        String errorCode = "404";
        if(apiResponse != null && apiResponse.containsKey("error")) {
            errorCode = Integer.toString((Integer) apiResponse.get("error"));
        }

        //General error message for bad error code
        String generalErrorMessage = getString(R.string.General_Error) + " " + errorCode;
        String subTitle = getString(R.string.General_TryAgain);

        FenberenTVPlatErrorFragment errorFragment = buildErrorFragment(dismissListener, generalErrorMessage, subTitle);
        //Make sure the parent layout is focusable so we can guarantee the user sees errors, even there is no other content on the page
        qContentRightLayout.setFocusable(true);
        qContentRightLayout.setFocusableInTouchMode(true);
        qContentRightLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        errorFragment.setTitleVisibility(titleVisibility);

        showErrorFragment(uiToHide.getId(), errorFragment);
    }





    @Override
    public void onResume() {
        // The menu id is set before super.onResume.
        setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_BROWSE_LIVE);
        super.onResume();

        final HashMap<String, Item> currentProviders = FenberenApplication.Fenberen.getTppController().getCurrentProviders();
        // An empty provider cache triggers a fetch. Otherwise the cached providers are shown at
        // once.
        if(currentProviders.size() < 1) {
            getProviders(); //No results found, hit the service
        }
        else { //If Data exists, show the user the providers right away
            getFenberenActivityHandler().post(new Runnable() {
                @Override
                public void run() {
                    populateProviderListUI(currentProviders);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TPP.TAG, qCurrentlyFocusedTpp);
    }







    @Override
    public void onListFragmentItemFocusChanged(View view, Item item, boolean hasFocus) {
        if(hasFocus) {
            // Store the item that currently has focus or is about to gain focus
            HashMap<String, Item> currentProviders = FenberenApplication.Fenberen.getTppController().getCurrentProviders();
            updateCurrentlyFocusedTpp((TPP)item, currentProviders);

            if(qCurrentlyFocusedTpp != null){ //If get is not nil
                toggleLoginOrEventGridUIState(qCurrentlyFocusedTpp);
            }
            else { //No results found, go grab them from the service
                getProviders();
            }
        }

        // Right from any list item always leads to the right pane, whether or not the item has
        // focus.
        view.setNextFocusRightId(R.id.content_right);
    }

    @Override
    public void onListFragmentItemClicked(Item item) {
        Log.d(TAG, "onListFragmentItemClicked() called with: item = [" + ((TPPItem)item).getLabel() + "]");

        // A click moves focus into whichever right-pane fragment is showing. The event grid may
        // not exist yet.
        if(!qTppSignInFragment.isHidden()) {
            qTppSignInFragment.focusFirstEmptyActionableItem();
        }
        else if(qTppEventsVerticalGridFragment != null && !qTppEventsVerticalGridFragment.isHidden()) {
            qTppEventsVerticalGridFragment.requestGridFocus();
        }
    }

    @Override
    public void onTPPLoginError(TPP tpp) {
        Log.d(TAG, "onTPPLoginError() called with: tpp = [" + tpp.toString() + "]");
    }

    @Override
    public void onTPPLoginEnd(TPP tppUserProfile) {
        Log.d(TAG, "onTPPLoginEnd() called with: tppUserProfile = [" + tppUserProfile.toString() + "]");
    }

    @Override
    public void onTPPLoginRequested(final TPP tpp, TPPUserProfile tppUserProfile) {
        Log.d(TAG, "onTPPLoginRequested() called with:\n" +
                "tpp = [" + tpp.getName() + "]\n" +
                "tppUser = [" + tppUserProfile.getUserName() + "]");

        FenberenApplication.Fenberen.getTppController()
                .initTppPassThrough(
                        FenberenApplication.Fenberen.getProfile(),
                        tpp,
                        null,
                        new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                Log.d(TAG, "onResponseReceived() called with:\n" +
                        "apiResponse = [" + apiResponse + "]\n" +
                        "apiService = [" + apiService + "]\n" +
                        "jsonUp = [" + jsonUp + "]\n" +
                        "jsonReturn = [" + jsonReturn + "]");
                // The login-end callbacks run before the success or error branch, on every
                // response.
                qTppSignInFragment.onTPPLoginEnd(tpp);
                onTPPLoginEnd(tpp);

                // A null response, or one containing "error", counts as a failed login.
                if(apiResponse == null || apiResponse.containsKey("error")){
                    //Something went wrong
                    qTppSignInFragment.onTPPLoginError(tpp);
                    onTPPLoginError(tpp);
                }
                else { //Everything went just swimmingly
                    qTppSignInFragment.onTPPLoginSuccess(tpp);
                    onTPPLoginSuccess(tpp);
                }
            }
        });
    }

    @Override
    public void onTPPLoginSuccess(TPP tpp) {
        Log.d(TAG, "onTPPLoginSuccess() called with: \n" +
                "tppUserProfileUserName = [" + tpp.getTppUserProfile().getUserName() + "]\n" +
                "tpp = [" + tpp.getName() + "]");

        // processPostLogin pushes qCurrentlyFocusedTpp, not tpp, to the sign-in fragment.
        processPostLogin();

        //If we have a new Fenberen user that was just created, notify the user of that and ask them to set their password
        if(tpp.getTppAuthResponse().isNewFenberenUser()) {
            String alertTitle;
            String alertMessage;
            String appName = getString(R.string.app_name);

            alertTitle = appName + " " + getString(R.string.Login_Password);
            alertMessage = getString(R.string.tpp_fenberen_account_created,
                    appName,
                    tpp.getTppUserProfile().getUserName());
            alertMessage += "\n\n" + getString(R.string.tpp_set_fenberen_account_password, appName);

            new AlertFactory().alert(
                    this,
                    alertTitle,
                    alertMessage,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent().
                                    setClass(getApplicationContext(), SettingsGTV.class)
                                    .putExtra("changePassword", true));
                        }
                    } //end dialog listener
            );
        }

        // The grid is hidden only when its view exists. toggleLoginOrEventGridUIState then
        // refetches or repopulates it.
        if(qTppEventsVerticalGridFragment != null && qTppEventsVerticalGridFragment.getView() != null) {
            //Empty out the event grid UI; it is re-fetched and repopulated below
            qTppEventsVerticalGridFragment.hideGrid(true);
        }

        toggleLoginOrEventGridUIState(tpp);
    }

    @Override
    public void processPostLogin() {
        super.processPostLogin();

        //If we have TPP UI fragments rendered, update them to recognize their TPP is now available
        if(qTppSignInFragment != null){
            qTppSignInFragment.updateTPP(qCurrentlyFocusedTpp);
        }
    }

    /**
     * True when focusedTpp's id differs from the focused provider. qCurrentlyFocusedTpp must not
     * be null.
     */
    private boolean checkTppUiMismatch(TPP focusedTpp) {
        if(!focusedTpp.getId().equals(qCurrentlyFocusedTpp.getId())) { //The focused TPP is not synchronised with the UI
            return true;
        }
        return false;
    }

    @Override
    public void trackActivityEvent(String action, String label, String description, int value) {
    }

    @Override
    public void trackActivityView(String path) {
    }
}
