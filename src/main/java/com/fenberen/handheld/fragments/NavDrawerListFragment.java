/*
 * Builds and shows the navigation drawer menu. It keeps three parallel lists: title ids, normal
 * icons and selected icons. Center Stage rows come from a Stage object that loads in
 * onActivityCreated; when the load succeeds, refreshMenu inserts one row per stage after the
 * Center Stage header and rebuilds the adapter. NavDrawerAdapter renders three kinds of row:
 * section headers, navigable items and stage items. A navigable click maps its title id to a
 * FenberenFragmentEnum name and extra arguments, then startSelectedFragmentFromMenu closes the
 * drawer and posts a delayed fragment switch.
 */
package com.fenberen.handheld.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelia.json.Stage;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.login.widget.ProfilePictureView;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.NavDrawerActivity.FenberenFragmentEnum;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NavDrawerListFragment extends ListFragment implements Logging.MessageLogger {

    public static final String TAG = "NavDrawerListFragment";
    public static final String FB_USERNAME = "shared_preferences_username_for_facebook";

    /**
     * Stored in both icon lists for each inserted stage row; buildAndSetAdapter uses it to pull
     * the next stage map. It differs from 0 and from the header marker, so all three row kinds
     * stay distinct.
     */
    private static final int DYNAMIC_CENTER_STAGE_ITEM_INDICATOR = -10;
    /**
     * getView treats this value like 0, so the Center Stage header is drawn as a dark, disabled
     * section header.
     */
    private static final int CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR = -5;

    /**
     * Evaluated once, when the class is loaded.
     */
    public static final String FACEBOOK_AVATAR_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fb_avatar_pic_key";

    /**
     * Gates every logMessage call; logMessage checks it again, so clearing it silences all logging
     * from this fragment and its inner classes.
     */
    public boolean qLogging = true;

    /**
     * Set in onActivityCreated; click handling, adapter building and profile loading all
     * dereference it, so they need that call to have run first.
     */
    public NavDrawerActivity mNavDrawerActivity;

    /**
     * Null until getCenterStageData creates it. buildAndSetAdapter reads its stage array by
     * position, so it must be the same Stage whose stages were inserted into the menu.
     */
    private Stage centerStage;

    /**
     * In milliseconds; menu clicks pass it to startSelectedFragmentFromMenu.
     */
    public static final long DRAWER_CLOSE_DELAY_TIME = 500;

    /**
     * String resource ids, matched index for index with both icon lists. Stage rows insert concert
     * ids here, which are not resource ids, and a missing stage set removes the Center Stage
     * header. Any edit must keep all three lists the same length and order.
     */
    private ArrayList<Integer> menuTitles =
            new ArrayList<>(Arrays.asList(
                    R.string.slidingMenuText_MyFenberen,
                    R.string.slidingMenuText_SuperSpotlight,
                    R.string.slidingMenuText_NewReleases,
                    R.string.slidingMenuText_TopWatched,
                    R.string.slidingMenuText_Browse,
                    R.string.slidingMenuText_FenberenTV,
                    R.string.slidingMenuText_Setlists,
                    R.string.slidingMenuText_CenterStage,
                    R.string.slidingMenuText_MyAccount,
                    R.string.slidingMenuText_profile,
                    R.string.slidingMenuText_HelpAndInfo,
                    R.string.slidingMenuText_Settings));

    /**
     * An icon of 0 marks a section header row (My Fenberen, My Account).
     * CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR marks the Center Stage header, which dynamic
     * stage rows are inserted after.
     */
    private ArrayList<Integer> menuIconsRes =
            new ArrayList<>(Arrays.asList(
                    0,
                    R.drawable.slidingmenu_spotlight,
                    R.drawable.slidingmenu_newreleases,
                    R.drawable.slidingmenu_topwatched,
                    R.drawable.slidingmenu_browse,
                    R.drawable.slidingmenu_qtv,
                    R.drawable.slidingmenu_setlists,
                    CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR,
                    0,
                    R.drawable.slidingmenu_profilepic,
                    R.drawable.slidingmenu_info,
                    R.drawable.slidingmenu_settings));

    /**
     * Same length and order as menuIconsRes, used for the row that matches mNavMenuItemSelected;
     * the profile row uses the same drawable in both lists.
     */
    private ArrayList<Integer> menuIconsResSelected =
            new ArrayList<>(Arrays.asList(
                    0,
                    R.drawable.slidingmenu_spotlight_white,
                    R.drawable.slidingmenu_newreleases_white,
                    R.drawable.slidingmenu_topwatched_white,
                    R.drawable.slidingmenu_browse_white,
                    R.drawable.slidingmenu_qtv_white,
                    R.drawable.slidingmenu_setlists_white,
                    CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR,
                    0,
                    R.drawable.slidingmenu_profilepic,
                    R.drawable.slidingmenu_info_white,
                    R.drawable.slidingmenu_settings_white));

    /**
     * Concert id mapped to stage label; a non-empty map means stage rows are already in the lists,
     * which stops buildCenterStageMenuData from inserting them twice.
     */
    private HashMap<Integer, String> mDynamicCenterStageAdditions = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.slidingmenu_main, container, false);
    }

    /**
     * Always closes the drawer, even when the target matches no FenberenFragmentEnum or is already
     * showing. Returns true only when a switch was actually scheduled. The switch is posted after
     * delay milliseconds, so the drawer can finish closing before the new fragment is selected.
     */
    public boolean startSelectedFragmentFromMenu(String target, Bundle bundle, long delay) {

        boolean targetNameMatchesFenberenFragmentEnum = Boolean.FALSE;

        if (target != null) {
            // Matching compares the enum's toString() with target, the same form the click
            // listener builds. The loop does not stop at a match.
            for (final FenberenFragmentEnum qfe : FenberenFragmentEnum.values()) {

                if (qfe.toString().equals(target)) {

                    //make sure the current fragment isn't already the one we are trying to create.
                    if (!qfe.equals(mNavDrawerActivity.mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum())) {

                        targetNameMatchesFenberenFragmentEnum = Boolean.TRUE;

                        // The runnable captures qfe and bundle, so the switch uses the values from
                        // this call even if the menu changes during the delay.
                        mNavDrawerActivity.getFenberenActivityHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNavDrawerActivity.selectFenberenFragment(qfe, 0, bundle);
                            }
                        }, delay);
                    }
                }
            }
        }

        mNavDrawerActivity.mNavDrawerHelper.closeDrawer();

        return targetNameMatchesFenberenFragmentEnum;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Requires the host activity to be a NavDrawerActivity; any other host fails this cast.
        mNavDrawerActivity = (NavDrawerActivity) getActivity();

        // When amIDead() returns true, no stage load starts, so this path never builds or sets the
        // adapter.
        if (!FenberenApplication.amIDead()) {
            getCenterStageData();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Holds the title string resource id of a navigable row and turns it into a fragment name plus
     * a Bundle of arguments for that fragment.
     */
    private class FenberenMenuOnClickListener implements View.OnClickListener {
        private final String TAG = FenberenMenuOnClickListener.class.getSimpleName();

        private int id;

        public FenberenMenuOnClickListener(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {

            // Filled only by branches whose target fragment reads extra arguments; it is passed
            // through to selectFenberenFragment unchanged.
            Bundle cookedBundle = new Bundle();
            String triggeredFragment = null;

            // Read only by the FenberenTV, Info and Settings branches, to check whether the
            // current fragment is already the one clicked.
            FenberenFragmentEnum currentActivity = mNavDrawerActivity.mFenberenFragmentEnumTracker.getCurrentFenberenFragmentEnum();

            if (id == R.string.slidingMenuText_SuperSpotlight) {
                triggeredFragment = FenberenFragmentEnum.SUPERSPOTLIGHT.toString();
            } else if (id == R.string.slidingMenuText_Spotlight) {
                triggeredFragment = FenberenFragmentEnum.SPOTLIGHT.toString();
            } else if (id == R.string.slidingMenuText_NewReleases) {
                triggeredFragment = FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES.toString();
                // For example, New Releases sends filter=orderby, value=createddesc and
                // softback=true, while Top Watched differs only in value=watch_rank.
                cookedBundle.putString("filter", "orderby");
                cookedBundle.putString("value", "createddesc");
                cookedBundle.putString("softback", "true");
            } else if (id == R.string.slidingMenuText_TopWatched) {
                triggeredFragment = FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED.toString();
                cookedBundle.putString("filter", "orderby");
                cookedBundle.putString("value", "watch_rank");
                cookedBundle.putString("softback", "true");
            } else if (id == R.string.slidingMenuText_Browse) {
                triggeredFragment = FenberenFragmentEnum.CONCERTBROWSE.toString();
                cookedBundle.putBoolean("loadDefault", true);
            } else if (id == R.string.slidingMenuText_FenberenTV) {
                // FenberenTV, Info and Settings are skipped when the current fragment's name already
                // contains that word. The click then leaves triggeredFragment null.
                if (!(currentActivity.toString().contains("FenberenTV"))) {
                    triggeredFragment = FenberenFragmentEnum.FENBEREN_TV.toString();
                }
            } else if (id == R.string.slidingMenuText_Setlists) {
                triggeredFragment = FenberenFragmentEnum.SETLISTBROWSE.toString();
            } else if (id == R.string.slidingMenuText_profile) {
                //The profile row has no target fragment.
            } else if (id == R.string.slidingMenuText_HelpAndInfo) {
                if (!(currentActivity.toString().contains("Info"))) {
                    triggeredFragment = FenberenFragmentEnum.INFO.toString();
                    cookedBundle.putString("info", "about");
                }
            } else if (id == R.string.slidingMenuText_Settings) {
                if (!(currentActivity.toString().contains("Settings"))) {
                    triggeredFragment = FenberenFragmentEnum.SETTINGS_APP.toString();
                }
            }

            // Null when the id matched no branch, when the profile row was clicked, or when one of
            // the contains checks found the fragment already showing.
            if (triggeredFragment != null) {
                startSelectedFragmentFromMenu(triggeredFragment, cookedBundle, DRAWER_CLOSE_DELAY_TIME);
            } else {
                if (qLogging) {
                    String class_tag = FenberenMenuOnClickListener.class.getSimpleName();
                    logMessage(class_tag + "onClick :: Target from drawer is null...not doing anything!", Log.INFO);
                }
            }
        }
    }

    /**
     * Order matters: the menu lists must be finalized before the adapter reads them by index and
     * pulls stage maps.
     */
    public void refreshMenu() {
        buildCenterStageMenuData();
        buildAndSetAdapter();
    }

    private boolean checkFbGraphDataCached() {
        return FacebookHelper.fbGraphUserJson != null;
    }

    /**
     * Inserts one row per stage directly after the Center Stage header, at the same offset in all
     * three lists. Example: the header sits at index 7 and two stages arrive; their concert ids go
     * to indexes 8 and 9 in menuTitles, -10 goes to 8 and 9 in both icon lists, and My Account
     * moves from 8 to 10. With no stages, or no Stage at all, the header row is removed instead.
     */
    private void buildCenterStageMenuData() {
        if (!mDynamicCenterStageAdditions.isEmpty()) return; // stage rows already in the menu

        // The three indexes are equal while the lists stay aligned; each becomes -1 once the
        // header has been removed.
        int dynamicEntryIndex = menuTitles.indexOf(R.string.slidingMenuText_CenterStage);
        int dynamicEntryIndex2 = menuIconsRes.indexOf(CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR);
        int dynamicEntryIndex3 = menuIconsResSelected.indexOf(CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR);

        if (centerStage != null) {

            //Add center stage data to the menu.
            Object[] objectArray = centerStage.getCenterStageStages();

            if ((objectArray != null) && (objectArray.length != 0)) {
                for (int i = 1; i <= objectArray.length; i++) {
                    // The concert_id value is read through toString(), so one whose text is not an
                    // integer throws NumberFormatException here.
                    menuTitles.add(dynamicEntryIndex + i, Integer.valueOf(((HashMap) objectArray[i - 1]).get("concert_id").toString()));
                    menuIconsRes.add(dynamicEntryIndex2 + i, DYNAMIC_CENTER_STAGE_ITEM_INDICATOR);
                    menuIconsResSelected.add(dynamicEntryIndex3 + i, DYNAMIC_CENTER_STAGE_ITEM_INDICATOR);

                    mDynamicCenterStageAdditions.put(Integer.valueOf(((HashMap) objectArray[i - 1]).get("concert_id").toString()), ((HashMap) objectArray[i - 1]).get("label").toString());
                }
            } else {
                //Remove the center stage portion of the menu when there is no data for it.
                removeCenterStageIndexes(dynamicEntryIndex, dynamicEntryIndex2, dynamicEntryIndex3);
            }
        } else {
            //Remove the center stage portion of the menu when there is no data for it.
            removeCenterStageIndexes(dynamicEntryIndex, dynamicEntryIndex2, dynamicEntryIndex3);

            if (qLogging) {
                logMessage("buildCenterStageMenuData :: centerStage is null or data already exists!", Log.WARN);
            }
        }
    }


    private void removeCenterStageIndexes(int dynamicEntryIndex, int dynamicEntryIndex2, int dynamicEntryIndex3) {
        // Skips removal when the header is already gone and indexOf returned -1, so repeated calls
        // without data leave the lists intact; the header is never at index 0 in the static list.
        if ((dynamicEntryIndex) > 0) {
            menuTitles.remove(dynamicEntryIndex);
            menuIconsRes.remove(dynamicEntryIndex2);
            menuIconsResSelected.remove(dynamicEntryIndex3);
        }


    }


    /**
     * Rebuilds a fresh adapter from the lists on each call. Stage rows consume stage maps in array
     * order through centerStageDataIndex, which works because buildCenterStageMenuData inserted
     * them consecutively in that same order.
     */
    public void buildAndSetAdapter() {
        NavDrawerAdapter adapter = new NavDrawerAdapter(getActivity());
        MenuFragmentListItem li = null;
        HashMap dynamicCenterStageData;

        //Rebuild the adapter so the selected menu needed will be displayed as selected (pops out in UI).
        int centerStageDataIndex = 0;
        for (int i = 0; i < menuTitles.size(); i++) {
            Integer iconRes = null;
            boolean selected = false;

            // Selection is matched by decimal string. For example, if mNavMenuItemSelected equals
            // Integer.toString(R.string.slidingMenuText_Browse), the Browse row takes its white
            // icon and is marked selected; a stage row would match on its concert id instead.
            if (mNavDrawerActivity.mNavMenuItemSelected.equals(Integer.toString(menuTitles.get(i)))) {
                iconRes = menuIconsResSelected.get(i);
                selected = true;
            } else {
                iconRes = menuIconsRes.get(i);
            }

            dynamicCenterStageData = null;

            // Both icon lists hold the marker for stage rows, so this test holds whether or not
            // the row is selected. The Integer is unboxed for the comparison.
            if (iconRes == DYNAMIC_CENTER_STAGE_ITEM_INDICATOR) {
                dynamicCenterStageData = (HashMap) centerStage.getCenterStageStages()[centerStageDataIndex++];
            }

            li = new MenuFragmentListItem(menuTitles.get(i), iconRes, selected, dynamicCenterStageData);

            adapter.add(li);
        }

        setListAdapter(adapter);

        // Shows the list and hides the progress bar now that rows exist.
        setListVisibility(View.VISIBLE);

        if (qLogging) {
            logMessage("buildAndSetAdapter :: NavDrawerListFragment adapter set!", Log.DEBUG);
        }
    }

    /**
     * The progress bar always gets the opposite state: VISIBLE for the list gives GONE for the
     * progress bar, and any other value shows it. Needs getView() to be non-null, so it only works
     * after onCreateView.
     */
    private void setListVisibility(int visibilityType) {
        if (qLogging) {
            logMessage("setListVisibility ::Called to set list visibility to :: " + Integer.toString(visibilityType), Log.INFO);
        }

        int progressVisibilityType = View.VISIBLE;

        if (visibilityType == View.VISIBLE) {
            progressVisibilityType = View.GONE;
        }

        View listViewWrapper = getView().findViewById(R.id.listContainer);
        // The progress bar lives outside this fragment's layout and is looked up from the
        // grandparent of the fragment's root view.
        View progressBar = ((ViewGroup) getView().getParent().getParent()).findViewById(R.id.navdrawer_view_progressbar);

        // Both views are updated whenever either one differs from its target state.
        if (((listViewWrapper != null) && (listViewWrapper.getVisibility() != visibilityType)) || ((progressBar != null) && (progressBar.getVisibility() != progressVisibilityType))) {

            listViewWrapper.setVisibility(visibilityType);
            progressBar.setVisibility(progressVisibilityType);
        } else {
            if (qLogging) {
                logMessage("setListVisibility ::Not setting visibility on list...the current visibility matches the requested type!", Log.DEBUG);
            }
        }
    }

    /**
     * Acts only on the row whose fbIcon carries the profile tag that getView sets. Facebook data
     * is tried first; if that fails, a login type of 1 shows the Google name and picture, and any
     * other type shows the profile email.
     */
    public void setUserProfileData(ViewHolder holder) {

        if ((holder.fbIcon.getTag() != null) && (holder.fbIcon.getTag().equals(R.string.slidingMenuText_profile))) {

            if (!checkIfUserIsFbLoggedAndLoadPic(holder.fbIcon, holder.title)) {
                //Login type 1 is a Google sign-in.
                if (FenberenApplication.Fenberen.getProfile().getLoginType() == 1) {
                    if (mNavDrawerActivity.gpsHelper != null) {
                        holder.icon.setVisibility(View.GONE);
                        holder.title.setText(mNavDrawerActivity.gpsHelper.getProfileDisplayName());
                        holder.simpleDraweeView.setVisibility(View.VISIBLE);
                        holder.simpleDraweeView.setImageURI(mNavDrawerActivity.gpsHelper.getProfilePicUri());
                    }
                } else {
                    String username = "";
                    try {
                        // If reading the email throws, the stack trace is printed and the title is
                        // set to the empty string.
                        username = FenberenApplication.Fenberen.getProfile().getEmail();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    holder.title.setText(username);
                }
            }
        }
    }

    /**
     * Returns true only for login type 0 with a current, unexpired access token, and true makes
     * the caller skip the other login paths. Cached graph data is displayed directly; otherwise
     * makeMeRequest is called with the same views.
     */
    private boolean checkIfUserIsFbLoggedAndLoadPic(ProfilePictureView fbIcon, TextView title) {
        //check to see if the user is authenticated through Facebook.  If so, show the Facebook avatar and name
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        boolean authenticated = Boolean.FALSE;

        int loginType = FenberenApplication.Fenberen.getProfile().getLoginType();

        //Login type 0 is a Facebook login.
        if ((loginType == 0) && (facebookAccessToken != null) && (!facebookAccessToken.isExpired())) {

            if (qLogging) {
                logMessage("checkIfUserIsFbLoggedAndLoadPic :: facebookAccessToken not null", Log.DEBUG);
                logMessage("checkIfUserIsFbLoggedAndLoadPic :: Getting Facebook Avatar and name from Facebook ", Log.DEBUG);
            }

            authenticated = Boolean.TRUE;

            if (checkFbGraphDataCached()) {
                mNavDrawerActivity.qFacebookHelper.displayFacebookUserData(Profile.getCurrentProfile(), fbIcon, title);
            } else {
                mNavDrawerActivity.qFacebookHelper.makeMeRequest(fbIcon, title);
            }

        }

        return authenticated;
    }

    @Override
    public void logMessage(String logString, int logLevel) {
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, logString, logLevel);
        }
    }

    /**
     * Stored as the row view's tag, so recycled rows reuse these lookups without calling
     * findViewById again.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public ProfilePictureView fbIcon;
        public SimpleDraweeView simpleDraweeView;
    }

    /**
     * tag is a title resource id for static rows or a concert id for stage rows. extraDataSet
     * holds the stage map only for stage rows and is null otherwise.
     */
    private static class MenuFragmentListItem {
        public int tag;
        public int iconRes;
        public boolean selected;
        public HashMap extraDataSet;

        public MenuFragmentListItem(int tag, int iconRes, boolean selected, HashMap dynamicCenterStageData) {
            this.tag = tag;
            this.iconRes = iconRes;
            this.selected = selected;
            this.extraDataSet = dynamicCenterStageData;
        }
    }

    /**
     * Passes layout resource 0 to ArrayAdapter because getView inflates its own row layout.
     */
    public class NavDrawerAdapter extends ArrayAdapter<MenuFragmentListItem> {

        private final String TAG = NavDrawerAdapter.class.getSimpleName() + " :: ";

        public NavDrawerAdapter(Context context) {
            super(context, 0);
        }

        @Override
        @TargetApi(16)
        public View getView(int position, View convertView, ViewGroup parent) {

            if (qLogging)
                logMessage(TAG + "getView :: Invoked....position == " + Integer.toString(position), Log.DEBUG);

            ViewHolder holder;
            View row;
            final MenuFragmentListItem listItem = getItem(position);

            // A recycled convertView already carries its ViewHolder in its tag, so only new rows
            // are inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                row = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_row, parent, false);
                holder.title = ((TextView) row.findViewById(R.id.row_title));
                holder.icon = ((ImageView) row.findViewById(R.id.row_icon));
                holder.fbIcon = ((ProfilePictureView) row.findViewById(R.id.facebook_row_icon));
                holder.simpleDraweeView = ((SimpleDraweeView) row.findViewById(R.id.simple_drawee_view));

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            try {
                // setText(int) treats a concert id as a resource id and throws NotFoundException;
                // stage rows get their real text from the label below.
                holder.title.setText(listItem.tag);
            } catch (Resources.NotFoundException e) {
                if (qLogging) {
                    logMessage("getView :: listItem.tag is not a valid string resource.  This may be a dynamically added menu item (like Center Stage).", Log.WARN);
                }
            }

            // Rows with icon 0 or the header marker fall to the header styling below. Stage rows
            // (-10) and normal items take this branch.
            if ((listItem.iconRes != 0) && (listItem.iconRes != CENTER_STAGE_BLANK_TITLE_MENU_ICON_INDICATOR)) {

                View.OnClickListener onClickListener = null;

                if (listItem.extraDataSet != null) {

                    HashMap dymanicCenterStageVars = listItem.extraDataSet;

                    // Uses the stage map's image URL and label, and sends the click to the Stage
                    // itself instead of the fragment switcher.
                    holder.icon.setBackgroundResource(R.drawable.menu_frame);

                    String imageUrl = dymanicCenterStageVars.get("image").toString();

                    holder.icon.setImageURI(Uri.parse(imageUrl));

                    holder.title.setText(dymanicCenterStageVars.get("label").toString());

                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            centerStage.stageItemClick(listItem.extraDataSet);
                        }
                    };
                } else {
                    // Clears any bitmap a recycled view may still show from a stage image before
                    // applying this row's drawable.
                    holder.icon.setImageBitmap(null);
                    holder.icon.setBackgroundResource(listItem.iconRes);

                    onClickListener = new FenberenMenuOnClickListener(listItem.tag);
                }

                row.setOnClickListener(onClickListener);

                holder.icon.setVisibility(View.VISIBLE);
                holder.fbIcon.setVisibility(View.GONE);
                holder.simpleDraweeView.setVisibility(View.GONE);

                // The profile row is not navigable: it gets a translucent background, its icon's
                // parent is disabled, and the tag marks it for setUserProfileData.
                if (!(listItem.tag == R.string.slidingMenuText_profile)) { //this is being used as an ID....."listItem.tag" is actually, itemID
                    row.setBackgroundResource(R.drawable.slidingmenu_selector);
                    ((View) holder.icon.getParent()).setEnabled(true);

                    // Recycled views may have been the profile row, so the tag is reset here;
                    // otherwise setUserProfileData would act on this row.
                    holder.fbIcon.setTag(null);
                } else {
                    row.setBackgroundColor(mNavDrawerActivity.getResources().getColor(R.color.transparent60percent_white));
                    ((View) holder.icon.getParent()).setEnabled(false);
                    ((View) holder.icon.getParent()).setOnClickListener(null);

                    holder.fbIcon.setTag(R.string.slidingMenuText_profile);
                    setUserProfileData(holder);
                }

                // Selected rows are bold baby blue and others normal black. Both cases are set
                // because recycled rows keep earlier styling.
                if (listItem.selected) {
                    holder.title.setTextColor(getResources().getColor(R.color.babyblue));
                    holder.title.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.title.setTextColor(getResources().getColor(R.color.black));
                    holder.title.setTypeface(null, Typeface.NORMAL);
                }

            } else {
                ((View) holder.icon.getParent()).setEnabled(false);
                ((View) holder.icon.getParent()).setOnClickListener(null);

                holder.icon.setVisibility(View.GONE);
                holder.fbIcon.setVisibility(View.GONE);
                holder.simpleDraweeView.setVisibility(View.GONE);
                row.setBackgroundResource(0);
                row.setBackgroundColor(holder.title.getResources().getColor(R.color.slidingmenu_verydarkgray));

                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.title.setTypeface(null, Typeface.BOLD);
            }

            return row;
        }
    }

    /**
     * Refreshes the menu only when the fragment is still alive and the response is non-null. It
     * reuses the Stage held in centerStage; the result map is checked for null but not read.
     */
    private FenberenApiSyncListener retrieveCenterStagesListener = new FenberenApiSyncListener() {

        @Override
        public void onResponseReceived(HashMap result, String requestOriginClassAndMethod, String apiRequestType, String apiRequestClassAndMethod) {

            if (qLogging) {
                logMessage("onResponseReceived :: " + apiRequestClassAndMethod, Log.DEBUG);
            }

            if (FenberenActivity.isFragmentAlive(NavDrawerListFragment.this)) {
                if (result != null) {
                    updateWithCenterStageData(centerStage, Boolean.TRUE);
                } else {
                    if (qLogging) {
                        logMessage("onResponseReceived :: retrieveCenterStagesListener :: apiResponse is null!!!!", Log.WARN);
                    }
                }

            } else {
                if (qLogging) {
                    logMessage("onResponseReceived :: retrieveCenterStagesListener :: Fragment is no longer attached.  Not updating " + NavDrawerListFragment.class.getSimpleName() + " with Center stage data.", Log.INFO);
                }
            }

        }
    };

    /**
     * The first call creates the Stage and starts the request, and the menu is built when the
     * listener fires. Later calls reuse the existing Stage with refreshMenu false, so this path
     * does not rebuild the menu.
     */
    private void getCenterStageData() {

        if (centerStage == null) {
            centerStage = new Stage(this, FenberenApplication.Fenberen.getProfile());

            // The token comes from the current profile; the string and resource arguments are
            // passed to the Stage request as given.
            centerStage.getStageImagesNew(FenberenApplication.Fenberen.getProfile().getToken(), getActivity(),
                    retrieveCenterStagesListener, "menu",
                    "iphone retina", R.string.web_services, R.string.secure_web_services);

        } else {
            if (qLogging) {
                logMessage("Center Stage Data exists....no need to make an API call.", Log.DEBUG);
            }

            updateWithCenterStageData(centerStage, Boolean.FALSE);
        }
    }


    /**
     * The stage rows are inserted by the first refreshMenu that has centerStage data.
     */
    public void updateWithCenterStageData(Stage stageData, Boolean refreshMenu) {

        this.centerStage = stageData;

        // A null refreshMenu would throw NullPointerException when the Boolean is unboxed here.
        if (refreshMenu) {
            refreshMenu();
        }
    }
}
