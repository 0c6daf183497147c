/*
 * Runs a TV screen with a list of setlists on the left and the tracks of one chosen setlist on the
 * right, the tracks being shown by TracksListViewFragment. Each AsyncTask inner class does one
 * server call on a worker thread: fetch a list, fetch a setlist, create, delete, reorder or remove
 * a track. Its onPostExecute then updates the views on the UI thread. Those tasks and the UI
 * methods share activity fields: h, songs, setlistTracksArrayList, loadedSetlistId,
 * isFeaturedSetlist and setlistsShownType. A fetched setlist sets these fields, and the delete,
 * play, reorder and key-handling code reads them. Intent data picks which list and setlist load
 * first, and onKeyDown routes D-pad focus between the tabs, the list, the buttons and the tracks.
 */
package com.fenberen.fenberenGTV;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.fragment.TracksListViewFragment;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.EditTextWhiteBorder;
import com.fenberen.fenberenGTV.uiutils.ListViewKeepFocus;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.utils.Logging;
import com.fenberen.utils.SafeMargin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *Class purpose: Displays setlists and setlist details.
 */
public class SetlistBrowseGTV extends FenberenActivityGTV implements Logging.MessageLogger {
    /**
     * Log tag for this screen, also passed to the billing and subscribe helpers.
     */
    private static final String TAG = "SetlistBrowseGTV";
    /**
     * Intent extra key holding a setlist id; getIntentData loads that setlist directly when it is
     * present.
     */
    public static final String INTENT_SETLIST_ID = "setlist_id";
    /**
     * Only the presence of this extra is checked; it switches the list fetched alongside the
     * setlist from featured to the user's own.
     */
    public static final String INTENT_SETLIST_DEEPLINKING_FROM_CONCERTVIEW = "setlist_deeplinking_from_concertview";
    /**
     * Values for setlistsShownType and for the DownloadSetlists type; each selects which server
     * list is fetched and which tab is drawn as active.
     */
    public final static int SETLISTS_MY_SETLISTS = 0;
    public final static int SETLISTS_FEATURED = 1;
    /**
     * -1 until setMySetlistsOrFeaturedSelected first runs, so the first initAndGetSetlists call
     * never matches it and always fetches.
     */
    private int setlistsShownType = -1;

    /**
     * While true, moving the track selection moves the picked track, and loading, deleting,
     * playing and creating setlists are blocked; BACK and onPause turn it off.
     */
    public boolean isTrackReorderingEnabled = false;
    /**
     * Comes from the "shared" entry of the loaded setlist; when true the delete button is hidden,
     * deletion is refused and RIGHT from the track list is swallowed.
     */
    private boolean isFeaturedSetlist = false;

    /**
     * logMessage forwards to Logging only while this is true.
     */
    private boolean mIsLoggingOn;

    private ListViewKeepFocus setlistsListView;
    private TextView setlistNameText;
    private RelativeLayout loadingLayoutSetlists;
    private LinearLayout networkLostLayout;
    private ButtonWhiteBorderRounded networkLostLayoutButton;
    private Button titleBtnSetlists;
    private Button titleBtnFeatured;
    private ImageView newSetlistImageView;
    private Button playSetlistButton;
    private Button deleteSetlistButton;
    private LinearLayout deletesetlistBtnContainer;
    private LinearLayout playsetlistBtnContainer;
    private Button setlistSaveReordered;

    /**
     * Map of the currently loaded setlist as returned by the server; read for "name", "tracks" and
     * "shared" and passed whole to the player.
     */
    private HashMap h;
    /**
     * Working copy of songs in list form; reorder moves edit this list, and songs only picks up
     * the new order in cancelReorderMode.
     */
    private ArrayList<Object> setlistTracksArrayList;
    private FeaturedAdapter setlistsAdapter;

    /**
     * Fragment that owns the track list, its adapter and its loading, empty and no-content panels
     * on the right side.
     */
    private TracksListViewFragment tracksListViewFragment;

    /**
     * Track maps of the loaded setlist in server order; indexes from the track rows (play, delete)
     * refer into this array.
     */
    private Object[] songs;
    /**
     * Index of the track that a reorder move takes from; updated on each selection outside reorder
     * mode and after each move.
     */
    private int currentSelectedTrack;

    /**
     * Set from a deep link's featured filter; makeSetlistsList clears both once a list is shown so
     * later intents start fresh.
     */
    private boolean loadOnlyFeaturedSetlists = false;
    private boolean loadOnlyUserSetlists = false;

    /**
     * Root view of the track row selected last; startReorderMode disables the play and delete
     * icons inside it.
     */
    private RelativeLayout lastSelectedRelativeLayout = null;
    /**
     * Id of the setlist shown on the right, or null when none is; null lets makeSetlistsList
     * auto-load the first entry and blocks delete and play.
     */
    private String loadedSetlistId = null;
    /**
     * Kept in a field so onDestroy can remove the delayed create-dialog post if it has not run
     * yet.
     */
    private Runnable showCreateNewSetlsitDialogRunnable = null;

    // *** UI ****** UI ****** UI *** UI ****** UI ****** UI *** UI ****** UI ****** UI ** //

    private View.OnFocusChangeListener mySetlistsFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The two title buttons are drawn as one segmented control: the focused half is
            // highlighted, and the other half's look depends on which list is shown. On losing
            // focus both halves go back to the resting look for setlistsShownType.
            if (hasFocus){
                v.setBackgroundResource(R.drawable.browsebtn_rounded_left_selected);
                ((Button) v).setTextColor(getResources().getColor(R.color.black));
                if(setlistsShownType == SETLISTS_MY_SETLISTS){
                    titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_blue);
                }else{
                    titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white_border_blue);
                    titleBtnFeatured.setTextColor(getResources().getColor(R.color.white));
                }
            }else{
                if(setlistsShownType == SETLISTS_MY_SETLISTS) {
                    v.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
                    ((Button) v).setTextColor(getResources().getColor(R.color.black));
                    titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
                }else{
                    v.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
                    ((Button) v).setTextColor(getResources().getColor(R.color.white));
                    titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
                    titleBtnFeatured.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    };

    /**
     * Mirror of the My Setlists listener for the right half, so the two listeners together keep
     * both halves consistent whichever one holds focus.
     */
    private View.OnFocusChangeListener featuredFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
                v.setBackgroundResource(R.drawable.browsebtn_rounded_right_selected);
                ((Button) v).setTextColor(getResources().getColor(R.color.black));
                if(setlistsShownType == SETLISTS_FEATURED){
                    titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_blue);
                }else{
                    titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white_border_blue);
                    titleBtnSetlists.setTextColor(getResources().getColor(R.color.white));
                }
            }else{
                if(setlistsShownType == SETLISTS_FEATURED) {
                    v.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
                    ((Button) v).setTextColor(getResources().getColor(R.color.black));
                    titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
                }else{
                    v.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
                    ((Button) v).setTextColor(getResources().getColor(R.color.white));
                    titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
                    titleBtnSetlists.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }
    };

    /**
     * Highlights the rounded LinearLayout that wraps the add image and swaps the icon colour; the
     * parent must be a LinearLayout or the cast fails.
     */
    private View.OnFocusChangeListener newSetlistFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((LinearLayout) v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_selected);
                ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.tracklist_addblack));
            } else {
                ((LinearLayout) v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_unselected);
                ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.tracklist_addwhite));
            }
        }
    };

    /**
     * Expects the button's parent LinearLayout to hold the play icon ImageView as child 0; the
     * border, icon and text colour change together on focus.
     */
    private View.OnFocusChangeListener playSetlistFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((LinearLayout) v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_selected);
                ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.play_black));
                ((Button) v).setTextColor(getResources().getColor(R.color.black));
            } else {
                ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_unselected);
                ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.play_white));
                ((Button) v).setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Same pattern as the play button: parent LinearLayout with the delete icon as child 0, with
     * the icon and text turning black on focus and white off it.
     */
    private View.OnFocusChangeListener deleteSetlistFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_selected);
                ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.setlist_delete_black));
                ((Button) v).setTextColor(getResources().getColor(R.color.black));
            } else {
                ((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.general_border_white_rounded_unselected);
                ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.setlist_delete_white));
                ((Button) v).setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Order of precedence: deep-link parameters first, then a plain setlist id, then the
     * create-dialog flag. The setlist-id branch returns early, so it skips the dialog check and
     * super.getIntentData. The closing block fetches a list only when isNewIntent is false.
     */
    private void getIntentData(Intent intent, boolean isNewIntent){
        if(intent.getExtras() != null){
            if(intent.getExtras().getStringArray("deepLinkParams") != null){
                HashMap<String, String> deepLinkHashMap = FireBaseDeepLinker.getDeepLinkHashMap(intent.getStringArrayExtra("deepLinkParams"));
                // A filter of "featured" picks a list type from "value". For example, value
                // "false" sets loadOnlyUserSetlists, which shows My Setlists only if the user is
                // subscribed. A numeric filter such as "42" is treated as a setlist id and loaded
                // directly.
                if(deepLinkHashMap.get("filter").toString().equalsIgnoreCase("featured")){
                    if(deepLinkHashMap.get("value").toString().equalsIgnoreCase("true")){
                        loadOnlyFeaturedSetlists = true;
                    }else if(deepLinkHashMap.get("value").toString().equalsIgnoreCase("false")){
                        loadOnlyUserSetlists = true;
                    }
                    // Forces the list fetch below to run even when this came from onNewIntent, so
                    // a featured deep link always refreshes the left list.
                    isNewIntent = false;
                }else if(isInteger(deepLinkHashMap.get("filter").toString())){
                    loadSetlist(deepLinkHashMap.get("filter").toString());
                }
            }else if(intent.getStringExtra(INTENT_SETLIST_ID) != null){
                loadSetlist(intent.getStringExtra(INTENT_SETLIST_ID));

                // Opened from a concert view, the left side shows the user's own setlists;
                // otherwise it shows featured ones.
                int typeToDownload = SETLISTS_FEATURED;
                if (intent.hasExtra(INTENT_SETLIST_DEEPLINKING_FROM_CONCERTVIEW)) {
                    typeToDownload = SETLISTS_MY_SETLISTS;
                }

                final int type = typeToDownload;

                // This posts to the current thread's looper and runs 100 ms later, after the
                // current call has finished, so the requested type's button state wins.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setMySetlistsOrFeaturedSelected(type);
                    }
                },100);

                // Runs alongside the GetSetlist started above. makeSetlistsList auto-loads the
                // first entry only while loadedSetlistId is still null.
                new DownloadSetlists(type).execute();
                return;
            }
            // The dialog is posted 1000 ms later on the activity's handler, and the runnable is
            // kept so onDestroy can cancel it.
            if(intent.getStringExtra("showCreateSetlistDialog") != null && intent.getStringExtra("showCreateSetlistDialog").equals("true")) {
                showCreateNewSetlsitDialogRunnable = new Runnable() {
                    public void run() {
                        showCreateNewSetlistDialog(null);
                    }
                };
                getFenberenActivityHandler().postDelayed(showCreateNewSetlsitDialogRunnable,1000);
            }
        }
        // onCreate passes false, so the first intent always fetches a list; onNewIntent passes
        // true, so only the featured deep-link branch above refetches.
        if(!isNewIntent) {
            DownloadSetlists downloadSetlists = null;
            if(loadOnlyFeaturedSetlists){
                setMySetlistsOrFeaturedSelected(SETLISTS_FEATURED);
                downloadSetlists = new DownloadSetlists(SETLISTS_FEATURED);
            }else if(loadOnlyUserSetlists && isUserSubscribed()){
                setMySetlistsOrFeaturedSelected(SETLISTS_MY_SETLISTS);
                downloadSetlists = new DownloadSetlists(SETLISTS_MY_SETLISTS);
            }else{
                setMySetlistsOrFeaturedSelected(SETLISTS_FEATURED);
                downloadSetlists = new DownloadSetlists(SETLISTS_FEATURED);
            }
            downloadSetlists.execute();
        }
        super.getIntentData(intent);
    }

    /**
     * Parses as a Java int: "42" and "-5" pass, while "12a", "" and values beyond int range fail
     * because parseInt throws.
     */
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // UI sets
    /**
     * Called when user presses into the title buttons
     * Download only those setlists that user has selected
     */
    private void initAndGetSetlists(int setlistsType) {
        // Skips the fetch when the requested tab is already shown. Otherwise it clears the right
        // pane first so the old setlist's tracks do not stay next to the new list.
        if (setlistsShownType != setlistsType) {
            clearRightSide();
            setMySetlistsOrFeaturedSelected(setlistsType);
            DownloadSetlists downloadSetlists = new DownloadSetlists(setlistsType);
            downloadSetlists.execute();
        } else {
            logMessage("initAndGetSetlists :: Execution canclled.  The requested Setlists are already displayed to the user.", 5);
        }
    }
    /**
     * Sets setlistsShownType and paints both title halves to match. The focus listeners read that
     * field, so it must be set before focus moves. A value other than the two constants leaves
     * both the field and the buttons unchanged.
     */
    private void setMySetlistsOrFeaturedSelected(int setlistsType) {
        switch (setlistsType) {
            case SETLISTS_MY_SETLISTS:
                setlistsShownType = SETLISTS_MY_SETLISTS;
                titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white); // set selected border to left button
                titleBtnSetlists.setTextColor(getResources().getColor(R.color.black));
                titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
                titleBtnFeatured.setTextColor(getResources().getColor(R.color.white));
                break;
            case SETLISTS_FEATURED:
                setlistsShownType = SETLISTS_FEATURED;
                titleBtnSetlists.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
                titleBtnSetlists.setTextColor(getResources().getColor(R.color.white));
                titleBtnFeatured.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
                titleBtnFeatured.setTextColor(getResources().getColor(R.color.black));
            default:
                break;
        }
    }
    /**
     * Swaps the list for the error panel and focuses its retry button; the retry fetches whichever
     * type setlistsShownType holds when it is clicked.
     */
    public void showNetworkLostLayout(boolean show) {
        if (show) {
            networkLostLayout.setVisibility(View.VISIBLE);
            setlistsListView.setVisibility(View.GONE);
            networkLostLayoutButton = (ButtonWhiteBorderRounded) findViewById(R.id.networkFailedButton);
            networkLostLayoutButton.requestFocus();
            // Assigned each time the panel is shown; setOnClickListener replaces any earlier
            // listener rather than adding a second one.
            networkLostLayoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DownloadSetlists(setlistsShownType).execute();
                }
            });
        } else {
            networkLostLayout.setVisibility(View.GONE);
            setlistsListView.setVisibility(View.VISIBLE);
        }
    }
    public void showLoadingLayout(boolean show) {
        loadingLayoutSetlists.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    /**
     * Builds a fresh adapter sized by the list view's current height, then clears the deep-link
     * flags. If no setlist is loaded, a null first item is treated as an empty list: the
     * no-content panel shows and the play and delete containers hide. Otherwise the first entry
     * loads.
     */
    public void makeSetlistsList(Object[] result) {
        setlistsAdapter = new FeaturedAdapter(this, result, R.layout.setlist_item, "image3x4", setlistsListView.getHeight());
        setlistsListView.setAdapter(setlistsAdapter);
        setlistsListView.setItemsCanFocus(true);
        setlistsListView.setClickable(true);
        loadOnlyFeaturedSetlists = false;
        loadOnlyUserSetlists = false;

        if(loadedSetlistId == null) {
            if (setlistsAdapter.getItem(0) != null) {
                tracksListViewFragment.hideNoContentLayout();
                loadSetlist((HashMap) setlistsAdapter.getItem(0));
            } else {
                tracksListViewFragment.showNoContentLayout();
                deletesetlistBtnContainer.setVisibility(View.GONE);
                playsetlistBtnContainer.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Called by GetSetlist after h and songs are set. A featured setlist puts play at the right
     * edge and hides delete; an own setlist puts play left of delete. The tracks adapter and the
     * selection listener are then rebuilt from songs.
     */
    public void doLayout() {
        //set playlist button width
        RelativeLayout.LayoutParams trackPlayLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.sett_buttonheight));
        if (isFeaturedSetlist) {
            // if it is featured setlist
            trackPlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deletesetlistBtnContainer.setVisibility(View.GONE);
        }else{
            // if it is not featured setlist
            trackPlayLayoutParams.addRule(RelativeLayout.LEFT_OF, deletesetlistBtnContainer.getId());
            deletesetlistBtnContainer.setVisibility(View.VISIBLE);
        }
        playsetlistBtnContainer.setVisibility(View.VISIBLE);
        playsetlistBtnContainer.setLayoutParams(trackPlayLayoutParams);

        setlistNameText.setText((String)h.get("name"));
        tracksListViewFragment.initAdapter(songs, R.layout.trackitem_setlist, 1, false, isFeaturedSetlist);
        tracksListViewFragment.setTracklistOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Track rows are assumed to have a RelativeLayout root; that view is remembered so
                // startReorderMode can disable its icons.
                RelativeLayout rl = (RelativeLayout) view;
                if(isTrackReorderingEnabled){
                    // In reorder mode the new selection is the target. For example, with track 2
                    // picked, pressing UP selects position 1 and the track moves from index 2 to
                    // 1.
                    moveTrackUpOrDown(position);
                }else{
                    currentSelectedTrack = position;
                }
                lastSelectedRelativeLayout = rl;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Shows the save button and moves one entry in the working list. For example, [A,B,C,D] with
     * the pick at 1 and a target of 3 removes B to give [A,C,D], then inserts it at 3 to give
     * [A,C,D,B]. Only the fragment's displayed data changes; songs keeps its order.
     */
    private void moveTrackUpOrDown(int moveToIndex) {
        setlistSaveReordered.setVisibility(View.VISIBLE);
        setlistSaveReordered.setClickable(true);
        setlistSaveReordered.setFocusable(true);

        // currentSelectedTrack is an int, so remove(int) removes by index, not by object.
        Object tempObject = setlistTracksArrayList.get(currentSelectedTrack);

        setlistTracksArrayList.remove(currentSelectedTrack);
        setlistTracksArrayList.add(moveToIndex, tempObject);

        currentSelectedTrack = moveToIndex;

        // The list size is unchanged by the remove-then-add pair, so songs.length is the right
        // size for the copy.
        Object[] tempSongsArray = new Object[songs.length];
        for (int i = 0; i < setlistTracksArrayList.size(); i++) {
            tempSongsArray[i] = setlistTracksArrayList.get(i);
        }
        tracksListViewFragment.setNewTracklistData(tempSongsArray);
    }
    /**
     * Empties the right pane and sets loadedSetlistId to null, so the next makeSetlistsList
     * auto-loads its first entry.
     */
    private void clearRightSide() {
        tracksListViewFragment.hideLoadingLayout();
        tracksListViewFragment.hideEmptySetlistLayout();
        tracksListViewFragment.hideNoContentLayout();
        setlistNameText.setText("");
        tracksListViewFragment.initAdapter(null, R.layout.trackitem_setlist, 1, false, isFeaturedSetlist);
        loadedSetlistId = null;
    }

    // *** UI EXECUTION ****** UI EXECUTION ****** UI EXECUTION *** UI EXECUTION ****** UI EXECUTION ****** UI EXECUTION *** UI EXECUTION ****** UI EXECUTION ****** UI EXECUTION ** //
    private void showNetworkLostAlert() {
        new AlertFactory().alert(this,getString(R.string.app_name), getString(R.string.General_NetworkError));
    }

    // *** Setlists ****** Setlists ****** Setlists *** Setlists ****** Setlists ****** Setlists *** Setlists ****** Setlists ****** Setlists ** //
    public class GetSetlist extends AsyncTask<Void, Void, Void> {
        public String setlistId;
        public boolean isRefresh = false;
        final String TAG = GetSetlist.class.getSimpleName() + " :: ";
        private boolean networkFailure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tracksListViewFragment.showLoadingLayout();
            logMessage("Getting setlist from server...", Log.DEBUG);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // mContext is assigned in onCreate before getIntentData can start this task.
                Setlist mySetlist = new Setlist(mContext, Fenberen.getProfile());

                h = mySetlist.getSetlist(SetlistBrowseGTV.this, Fenberen.getProfile(), setlistId, R.string.web_services, R.string.secure_web_services);
                // Any exception here, including a missing or non-array "tracks" entry, is caught
                // below and reported as a network failure.
                songs = (Object[]) h.get("tracks");
                // A new list each fetch, so unsaved reorder moves in the old list are dropped.
                setlistTracksArrayList = new ArrayList<>();
                for (int i = 0; i < songs.length; i++) {
                    setlistTracksArrayList.add(i, songs[i]);
                }

                networkFailure = false;
            } catch (Exception e) {
                networkFailure = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            tracksListViewFragment.hideLoadingLayout();
            if(networkFailure){
                showNetworkLostAlert();
            }else {
                tracksListViewFragment.hideEmptySetlistLayout();
                if (songs != null && setlistTracksArrayList != null) {
                    // Recorded only on a successful fetch; the delete, play and reorder-save paths
                    // act on this id.
                    loadedSetlistId = setlistId;
                    // A setlist without the "shared" key keeps whatever isFeaturedSetlist value
                    // the previous setlist left.
                    if (h.containsKey("shared")) {
                        isFeaturedSetlist = (Boolean) h.get("shared");
                    }
                    doLayout();
                }
                // On refresh the new data is pushed again and an empty track array shows the
                // empty-setlist panel.
                if (isRefresh) {
                    tracksListViewFragment.setNewTracklistData(songs);
                    if (songs.length == 0)
                        tracksListViewFragment.showEmptySetlistLayout();
                }
                if (setlistTracksArrayList.size() == 0) {
                    tracksListViewFragment.showEmptySetlistLayout();
                }
            }
        }
    }
    /**
     * Entry point for a chosen list item. It does nothing for the setlist already shown or while
     * reordering. It hides the save button, and the new fetch drops any unsaved order.
     */
    protected void loadSetlist(HashMap clickedSetlist) {
        String newSetlistId =(String) clickedSetlist.get("setlist_id");
        if(!newSetlistId.equals(loadedSetlistId) && isTrackReorderingEnabled == false){
            if(setlistSaveReordered.getVisibility() == View.VISIBLE) {
                setlistSaveReordered.setVisibility(View.INVISIBLE);
                setlistSaveReordered.setClickable(false);
                setlistSaveReordered.setFocusable(false);
            }
            loadSetlist((String) clickedSetlist.get("setlist_id"));
        }
    }
    /**
     * Loads by id with no checks; the intent paths and the map overload both end here.
     */
    private void loadSetlist(String setlistId) {
        GetSetlist getSetlist = new GetSetlist();
        getSetlist.setlistId = setlistId;

        getSetlist.execute();
    }
    /**
     * Sends the new order as two parallel string arrays. For example, tracks {concert_id 5, track
     * 2} and {concert_id 9, track 1} become ["5","9"] and ["2","1"]. loadedSetlistId is read on
     * the worker thread when the task runs.
     */
    class UpdateSetlist extends AsyncTask<Void, Void, Void> {
        private Object[] setlist;
        private boolean success = false;
        public UpdateSetlist(Object[] setlistTracks) {
            setlist = setlistTracks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Setlist mySetlist = new Setlist(SetlistBrowseGTV.this, Fenberen.getProfile());
            try {
                String[] newArray = new String[setlist.length];
                String[] newNumArray = new String[setlist.length];
                HashMap hm;
                for (int i = 0; i < setlist.length; i++) {
                    hm = (HashMap) setlist[i];
                    newArray[i] = hm.get("concert_id").toString();
                    newNumArray[i] = hm.get("track").toString();
                }
                success = mySetlist.updateSetlist(loadedSetlistId,
                        newArray,
                        newNumArray,
                        R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                success = false;
                logMessage("Setlist cannot be updated!", Log.DEBUG);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // After a save the setlist is refetched with isRefresh so the right side shows the
            // server's order, and the save button is hidden again.
            if (success) {
                Toast.makeText(SetlistBrowseGTV.this, getString(R.string.SetlistBrowse_SetlistSaved), Toast.LENGTH_LONG).show();
                logMessage("Setlist updated successfully to server!", Log.DEBUG);
                GetSetlist getSetlist = new GetSetlist();
                getSetlist.setlistId = loadedSetlistId;
                getSetlist.isRefresh = true;
                getSetlist.execute();
                setlistSaveReordered.setVisibility(View.INVISIBLE);
                setlistSaveReordered.setClickable(false);
                setlistSaveReordered.setFocusable(false);
            }else {
                Toast.makeText(SetlistBrowseGTV.this, getString(R.string.General_Error) + "! " + getString(R.string.SetlistBrowse_SetlistNotSaved), Toast.LENGTH_LONG).show();
                logMessage("Setlist update to server failed!", Log.DEBUG);
            }
        }
    }
    /**
     * Copies the working list into an array when called, so moves made after this point do not
     * change what is sent.
     */
    public void doSaveSetlistToServer(View view) {
        Object[] result = new Object[setlistTracksArrayList.size()];
        for (int i = 0; i < setlistTracksArrayList.size(); i++) {
            result[i] = setlistTracksArrayList.get(i);
        }

        UpdateSetlist updateSetlist = new UpdateSetlist(result);
        updateSetlist.execute();
    }
    /**
     * Fetches either the user's setlists or the featured ones, chosen by the type given at
     * construction. success is set only when the server call returns a non-null array. A failure
     * or an unknown type shows the network-lost panel.
     */
    class DownloadSetlists extends AsyncTask<Void, Void, Void> {
        private Setlist setlists;
        private Object[] setlistList;

        private boolean success = false;
        private int typeOFSetlists;

        public DownloadSetlists(int typeOFSetlists) {
            this.typeOFSetlists = typeOFSetlists;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingLayout(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (setlists == null) {
                try {
                    setlists = new Setlist(SetlistBrowseGTV.this, Fenberen.getProfile());

                    switch (typeOFSetlists) {
                        case SETLISTS_MY_SETLISTS:
                            // The boolean argument is passed the same way for both list types;
                            // only the endpoint path differs.
                            setlistList = setlists.getSetlists("setlist/getlist/", true, R.string.web_services, R.string.secure_web_services);
                            break;
                        case SETLISTS_FEATURED:
                            setlistList = setlists.getSetlists("setlist/featured/", true, R.string.web_services, R.string.secure_web_services);
                            break;
                    }

                    if(setlistList != null){
                        success = true;
                    }
                } catch (Exception e) {
                    success = false;
                    logMessage("Setlist cannot be downloaded!", Log.DEBUG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loading panel is hidden in both outcomes; on success the error panel is also
            // hidden before the list is rebuilt.
            showLoadingLayout(false);
            if (success) {
                showNetworkLostLayout(false);
                makeSetlistsList(setlistList);
            }else{
                showNetworkLostLayout(true);
            }
        }
    }

    /**
     * Deletes one setlist on the server. On success it logs an analytics event, switches to My
     * Setlists and refetches it. On failure it shows the network alert.
     */
    class DeleteSetlist extends AsyncTask<Void, Void, Void> {
        private String setlistId;
        private boolean success = false;

        public DeleteSetlist(String id) {
            setlistId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Setlist mySetlist = new Setlist(mContext, Fenberen.getProfile());
            try {
                success = mySetlist.deleteSetlist(setlistId, R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                trackActivityEvent("Deleted Setlist", "from setlist browse", "setlist id - "+setlistId, 1);

                setMySetlistsOrFeaturedSelected(SETLISTS_MY_SETLISTS);
                DownloadSetlists downloadSetlists = new DownloadSetlists(SETLISTS_MY_SETLISTS);
                downloadSetlists.execute();

                // These run before the refetch's onPostExecute, which can only run on the UI
                // thread after this method returns. makeSetlistsList therefore sees a null id and
                // loads the first remaining setlist.
                tracksListViewFragment.hideEmptySetlistLayout();
                loadedSetlistId = null;
                setlistNameText.setText("");
                tracksListViewFragment.setAdapterNull();
            } else {
                showNetworkLostAlert();
            }
        }
    }

    /**
     * Refuses when no setlist is loaded, when it is featured or while reordering; otherwise asks
     * for confirmation naming the setlist from h.
     */
    public void deleteSetlist(View clickedView) {
        if (loadedSetlistId == null || isFeaturedSetlist || isTrackReorderingEnabled) {
            return;
        }
        AlertFactory alertFactory = new AlertFactory();
        alertFactory.alertWithOptions(mContext, "Confirm Setlist Deletion", "Are you sure you want to delete setlist " + h.get("name") + "?", getString(R.string.General_Yes), getString(R.string.General_No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // The positive case falls into the negative case, so Yes starts the delete and
                    // then dismisses, and No only dismisses.
                    case DialogInterface.BUTTON_POSITIVE:
                        // The id is read when Yes is pressed, not when the dialog opened.
                        DeleteSetlist deleteSetlist = new DeleteSetlist(loadedSetlistId);
                        deleteSetlist.execute();
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                        break;
                }
            }
        });
    }
    /**
     * Needs a loaded setlist with at least one track and no reordering; the player starts at track
     * 0.
     */
    public void playSetlist(View clickedView) {
        if (loadedSetlistId == null || setlistTracksArrayList.size() <= 0 || isTrackReorderingEnabled) {
            return;
        }

        playVideo(null, 0);
    }

    /**
     * Passes the setlist map, the start index and songs. Songs has the reordered sequence only
     * after cancelReorderMode copied it in. CLEAR_TOP closes any activities above an existing
     * ConcertPlay in the task.
     */
    public void playVideo(View clickedView, int clickedIndex){
        Intent intent = new Intent(this, ConcertPlay.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("setlistData", h);
        intent.putExtra("initArgCurrentTrack", clickedIndex);
        intent.putExtra("setlistTracks", songs);
        startActivity(intent);
    }
    /**
     * clickedIndex indexes songs, so it must match the server order the fragment shows. The
     * pending save button is hidden because the refetch after removal replaces the working list.
     */
    public void deleteSetlistTrack(View clickedView, int clickedIndex) {
        HashMap selectedItemHashMap = (HashMap) songs[clickedIndex];
        DeleteFromSetlist deleteFromSetlist = new DeleteFromSetlist();
        deleteFromSetlist.execute(selectedItemHashMap.get("concert_id").toString(), selectedItemHashMap.get("track").toString(), loadedSetlistId, clickedIndex);

        if(setlistSaveReordered.getVisibility() == View.VISIBLE) {
            setlistSaveReordered.setVisibility(View.INVISIBLE);
            setlistSaveReordered.setClickable(false);
            setlistSaveReordered.setFocusable(false);
        }
    }

    /**
     * Removes one track on the server. The params are concert id, track number and setlist id, in
     * that order. On success the setlist is refetched and the track count of the matching
     * left-list entry is lowered in place.
     */
    class DeleteFromSetlist extends AsyncTask<Object, Void, Boolean> {
        final String TAG = DeleteFromSetlist.class.getSimpleName() + " :: ";
        private String concertId;
        private String trackNumber;
        private String currentSetlistId;
        private boolean success = false;

        @Override
        protected Boolean doInBackground(Object... params) {
            concertId = params[0].toString();
            trackNumber = params[1].toString();
            currentSetlistId = params[2].toString();
            logMessage(TAG + "doInBackground :: concertId :: " + concertId, Log.DEBUG);
            logMessage(TAG + "doInBackground :: trackNumber :: " + trackNumber, Log.DEBUG);
            logMessage(TAG + "doInBackground :: currentSetlistId :: " + currentSetlistId, Log.DEBUG);

            Setlist mySetlist = new Setlist(mContext, Fenberen.getProfile());

            try {
                success = mySetlist.deleteFromSetlist(currentSetlistId, concertId, trackNumber, R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                logMessage(TAG + "doInBackground ::  Error delete from setlist!", Log.DEBUG);
                // An exception skips success and returns false, which onPostExecute shows as a
                // network error.
                return false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean isDeleteSuccess) {
            if (isDeleteSuccess) {
                GetSetlist getSetlist = new GetSetlist();
                getSetlist.setlistId = loadedSetlistId;
                getSetlist.isRefresh = true;
                getSetlist.execute();
                // Rebuilds the adapter's data from its own item maps, editing only the entry whose
                // setlist_id matches the loaded setlist.
                Object[] newSetlistList = new Object[setlistsListView.getAdapter().getCount()];
                for (int i = 0; i < setlistsListView.getAdapter().getCount(); i++) {
                    HashMap hashMap = (HashMap) setlistsListView.getAdapter().getItem(i);
                    if (hashMap.get("setlist_id").equals(loadedSetlistId)) {
                        // The count may arrive as a String or an Integer, and toString covers
                        // both. For example, "3" becomes 2 and is stored back as an Integer. At 0
                        // the "image2x2" entry is removed from that map.
                        int tracks = Integer.parseInt(hashMap.get("tracks").toString());
                        --tracks;
                        if (tracks == 0) {
                            hashMap.remove("image2x2");
                        }
                        hashMap.put("tracks", tracks);
                    }
                    newSetlistList[i] = hashMap;
                }
                setlistsAdapter.setNewData(newSetlistList);
                setlistsAdapter.notifyDataSetChanged();
                Toast.makeText(mContext, getString(R.string.SetlistBrowse_msg_trackdeleted_success), Toast.LENGTH_SHORT).show();
            } else {
                AlertFactory alert = new AlertFactory();
                alert.alert(SetlistBrowseGTV.this, getString(R.string.app_name), getString(R.string.General_NetworkError));
                logMessage(TAG + "onPostExecute :: Delete from setlist unsuccessful!", Log.DEBUG);
            }
        }
    }

    /**
     * Creates a setlist on the server by name. On success it logs an analytics event, then
     * switches to My Setlists and refetches it so the new setlist appears.
     */
    class CreateSetlist extends AsyncTask<Void, Void, Void> {
        private String setlistName;
        private boolean success = false;

        public CreateSetlist(String name) {
            setlistName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Setlist mySetlist = new Setlist(mContext, Fenberen.getProfile());
            try {
                success = mySetlist.createSetlist(setlistName, R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                logMessage("Setlist cannot be created!", Log.DEBUG);
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                trackActivityEvent("Create New Setlist", "from setlist browse", "setlist name - "+setlistName, 1);
                setMySetlistsOrFeaturedSelected(SETLISTS_MY_SETLISTS);
                DownloadSetlists downloadSetlists = new DownloadSetlists(SETLISTS_MY_SETLISTS);
                downloadSetlists.execute();
            } else {
                showNetworkLostAlert();
            }
        }
    }
    
    // *** INTENT ****** INTENT ****** INTENT *** INTENT ****** INTENT ****** INTENT *** INTENT ****** INTENT ****** INTENT ** //
    @Override
    protected void onNewIntent(Intent intent) {
        // true keeps a plain new intent from refetching the list; only the featured deep-link
        // branch overrides it.
        super.onNewIntent(intent);
        getIntentData(intent, true);
    }

    // *** LIFECYCLE ****** LIFECYCLE ****** LIFECYCLE *** LIFECYCLE ****** LIFECYCLE ****** LIFECYCLE *** LIFECYCLE ****** LIFECYCLE ****** LIFECYCLE ** //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the fragment are bound before the title buttons are painted and the intent is
        // handled, since both paths use them. mContext is set before getIntentData because the
        // tasks it may start use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlistbrowse);

        setlistsListView = (ListViewKeepFocus) findViewById(R.id.setlists_list);
        loadingLayoutSetlists = (RelativeLayout) findViewById(R.id.loadingLayout);
        networkLostLayout = (LinearLayout) findViewById(R.id.network_lost_layout_root);
        setlistNameText = (TextView) findViewById(R.id.setlistNameText);
        newSetlistImageView = (ImageView) findViewById(R.id.newSetlistImage);
        deleteSetlistButton = (Button) findViewById(R.id.deleteSetlistButton);
        playSetlistButton = (Button) findViewById(R.id.playSetlistButton);
        titleBtnSetlists = (Button) findViewById(R.id.setlists_mysetlists_btn);
        titleBtnFeatured = (Button) findViewById(R.id.setlists_featrued_btn);
        deletesetlistBtnContainer = (LinearLayout) findViewById(R.id.deletesetlist_btn_container);
        playsetlistBtnContainer = (LinearLayout) findViewById(R.id.playsetlist_btn_container);
        setlistSaveReordered = (Button) findViewById(R.id.setlistSaveReordered);

        tracksListViewFragment = (TracksListViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setlist_tracklist_frame);
        tracksListViewFragment.setFragmentType(TracksListViewFragment.TYPE_SETLIST_TRACKS);

        newSetlistImageView.setOnFocusChangeListener(newSetlistFocusChangeListener);
        playSetlistButton.setOnFocusChangeListener(playSetlistFocusChangeListener);
        deleteSetlistButton.setOnFocusChangeListener(deleteSetlistFocusChangeListener);

        mContext = this;

        // Non-Amazon devices set up billing once here; Amazon devices do it in onStart on every
        // start.
        if(!FenberenApplication.isAmazonBox())
            setBillingHandler(TAG);//Make sure we have billing handler initialized on Activity creation

        // Paints the featured tab as the default; the intent handling below may switch it to My
        // Setlists.
        setMySetlistsOrFeaturedSelected(SETLISTS_FEATURED);

        //setlist_id from Concerts
        getIntentData(getIntent(), false);

        titleBtnSetlists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only subscribers can open their own setlists; others get the subscribe prompt.
                if (isUserSubscribed()) {
                    initAndGetSetlists(SETLISTS_MY_SETLISTS);
                } else {
                    showMustSubscribeDialog();
                }
            }
        });
        titleBtnFeatured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAndGetSetlists(SETLISTS_FEATURED);
            }
        });
        titleBtnSetlists.setOnFocusChangeListener(mySetlistsFocusChangeListener);
        titleBtnFeatured.setOnFocusChangeListener(featuredFocusChangeListener);

        // The adapter is built with the list view's height, so a safe-margin change refetches the
        // current type and rebuilds it. Nothing happens before the first list is shown.
        qSafeMargin.setSafeMarginChangedListener(new SafeMargin.OnSafeMarginChangedListener() {
            @Override
            public void onSafeMarginChanged(boolean newChildLayoutMargin) {
                if(setlistsAdapter != null) {
                    setMySetlistsOrFeaturedSelected(setlistsShownType);
                    DownloadSetlists downloadSetlists = new DownloadSetlists(setlistsShownType);
                    downloadSetlists.execute();
                }
            }});
    }
    @Override
    public void onStart() {
        super.onStart();
        if (FenberenApplication.isAmazonBox())
            setBillingHandler(TAG);
    }
    @Override
    public void onResume() {
        this.setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_SETLISTS);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen ends reorder mode. cancelReorderMode copies the working order into
        // songs, and the save button is hidden.
        if (isTrackReorderingEnabled) {
            cancelReorderMode();
            setlistSaveReordered.setVisibility(View.INVISIBLE);
            setlistSaveReordered.setClickable(false);
            setlistSaveReordered.setFocusable(false);
        }
        super.onPause();
    }
    @Override
    public void onDestroy(){
        getFenberenActivityHandler().removeCallbacks(showCreateNewSetlsitDialogRunnable);
        super.onDestroy();
    }

    // *** KEYBOARD ****** KEYBOARD ****** KEYBOARD *** KEYBOARD ****** KEYBOARD ****** KEYBOARD *** KEYBOARD ****** KEYBOARD ****** KEYBOARD ** //

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes D-pad focus between the title tabs, the setlist list, the play, delete and save
        // buttons, the track list and the top menu. Returning true consumes the key; falling out
        // of the switch passes it to the base class.
        int currentFocusedId = getCurrentFocusedViewId();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK first exits reorder mode and is consumed; only outside reorder mode does it
                // reach the base class.
                if (isTrackReorderingEnabled) {
                    cancelReorderMode();
                    return true;
                }
                else
                    break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (isTrackReorderingEnabled && tracksListViewFragment.adapterViewFocused()) {
                    // If in track reordering mode, prevent user from going with UP into lower buttons
                    return true;
                }

                // From the track list, UP goes to the save button when it is visible, else to
                // play.
                if(tracksListViewFragment.adapterViewFocused()){
                    if (setlistSaveReordered.getVisibility() == View.VISIBLE) {
                        setlistSaveReordered.requestFocus();
                        setlistSaveReordered.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                    }else{
                        playSetlistButton.requestFocus();
                        playSetlistButton.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                    }
                    return true;
                }else if(tracksListViewFragment.hasFocusBrowseConcertsBtn()){
                    playSetlistButton.requestFocus();
                    playSetlistButton.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                    return true;
                }else if(playSetlistButton.hasFocus() || titleBtnFeatured.hasFocus()){
                    // No return here, so the key also goes to the base class after focus moves to
                    // the menu.
                    qTVNavigationMenu.requestFocus();
                }

                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isTrackReorderingEnabled && tracksListViewFragment.adapterViewFocused()) {
                    return true;
                }
                // DOWN from the play and delete row jumps to the first track of the fragment.
                if (findViewById(R.id.setlistPlayDeleteContainer).hasFocus()) {
                    tracksListViewFragment.requestFocusOnCurrentlyShowingView(0);
                    return true;
                }

                if (tracksListViewFragment.adapterViewFocused()) {
                    // If focused, prevent
                    return true;
                }

                if(tracksListViewFragment.hasFocusBrowseConcertsBtn()){
                    // If focused, prevent
                    return true;
                }

                if (setlistsListView != null && setlistsListView.findFocus() != null) {
                    // If focused, prevent
                    return true;
                }

                // DOWN from the title tabs goes to the retry button when the error panel is
                // showing, otherwise to the first setlist.
                if (findViewById(R.id.setlists_title_container).hasFocus()) {
                    if(networkLostLayout.getVisibility() == View.VISIBLE){
                        networkLostLayoutButton.requestFocus();
                    } else {
                        setlistsListView.requestFocusFirstItem();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isTrackReorderingEnabled && tracksListViewFragment.adapterViewFocused()) {
                    return true;
                }

                // LEFT from play jumps to the featured tab only while the save button is
                // INVISIBLE.
                if( playSetlistButton.hasFocus() && setlistSaveReordered.getVisibility() == View.INVISIBLE){
                    titleBtnFeatured.requestFocus();
                    titleBtnFeatured.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                    return true;
                }else if(currentFocusedId == R.id.regSigninText){
                    titleBtnFeatured.requestFocus();
                    titleBtnFeatured.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                    return true;
                }else if(currentFocusedId == R.id.ibtn_text) {
                    // From the top menu, LEFT on the Spotlight item goes to the featured tab
                    // unless the sign-in text is visible, in which case the base class handles it.
                    TextView focused = (TextView) qTVNavigationMenu.findFocus();
                    if (focused.getText().toString().equalsIgnoreCase(getString(R.string.topmenuText_Spotlight))) {
                        View  signIn = findViewById(R.id.regSigninText);
                        if (signIn.getVisibility() == View.VISIBLE){
                            // Do nothing here. Let is fall to callSuper
                        }else{
                            titleBtnFeatured.requestFocus();
                            titleBtnFeatured.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                            return true;
                        }
                    }
                }else if (tracksListViewFragment.adapterViewFocused() || getCurrentFocusedViewId() == R.id.emptySetlistSelectedButton) {
                    setlistsListView.requestFocusLastItem();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isTrackReorderingEnabled && tracksListViewFragment.adapterViewFocused()) {
                    return true;
                }

                // With the no-content panel showing there is nothing to the right, so RIGHT from
                // the featured tab goes to the top menu.
                if(titleBtnFeatured.isFocused() && tracksListViewFragment.getNoContentLayoutVisibility() == View.VISIBLE){
                    findViewById(R.id.topMenu).requestFocus();
                    return true;
                }
                if (setlistsListView.findFocus() != null || titleBtnFeatured.isFocused()) {
                    if(playSetlistButton.getVisibility() == View.VISIBLE){
                        playSetlistButton.requestFocus();
                        playSetlistButton.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                        return true;
                    }
                } else if (tracksListViewFragment.adapterViewFocused()) {
                    if (isFeaturedSetlist) {
                        // In case it is featured setlist, prevent moving right
                        return true;
                    }
                } else if (deleteSetlistButton.hasFocus() || tracksListViewFragment.hasFocusBrowseConcertsBtn()) {
                    // The RIGHT case has no break, so unconsumed keys fall into default and then
                    // reach super.onKeyDown.
                    return true;
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW *** NICE TO KNOW //
    private void cancelReorderMode() {
        // Clears the flag and redraws the tracks, then copies the working list into songs. Play,
        // delete-by-index and the player then use the order shown. The list and songs have the
        // same length, since the list was built from songs and moves keep its size.
        isTrackReorderingEnabled = false;
        tracksListViewFragment.notifyAdapterDataSetChanged();
        for (int i = 0; i < setlistTracksArrayList.size(); i++) {
            songs[i] = setlistTracksArrayList.get(i);
        }
    }
    public void enableOrDisableReorderingMode(View v,int index, TrackAdapterGTV.TrackAdapterViewHolder holder) {
        // The tapped row's index becomes the track that the following selection changes will move.
        currentSelectedTrack = index;
        if (!isTrackReorderingEnabled) {
            startReorderMode();
        }
        else {
            cancelReorderMode();
        }
    }
    private void startReorderMode(){
        // The row's play and delete icons are made unfocusable and unclickable so D-pad movement
        // changes the selection, which then moves the track.
        isTrackReorderingEnabled = true;

        if(lastSelectedRelativeLayout != null) {
            // Disable focus and click on the delete and play buttons
            ImageView deleteSetlist = (ImageView) lastSelectedRelativeLayout.findViewById(R.id.deleteSetlist);
            ImageView trackPlay = (ImageView) lastSelectedRelativeLayout.findViewById(R.id.trackPlay);
            trackPlay.setFocusable(false);
            trackPlay.setClickable(false);
            deleteSetlist.setFocusable(false);
            deleteSetlist.setClickable(false);
        }
    }

    private void showMustSubscribeDialog() {
        // The positive button starts the subscribe flow. Every button then dismisses the dialog.
        new AlertFactory().alertWithOptions(this,
                getString(R.string.General_SubscribeToday),
                getString(R.string.SetlistBrowseHandset_OnlySubscribedCanBuildSetlist),
                getString(R.string.General_Subscribe),
                getString(R.string.General_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                doSubscribe(null, SetlistBrowseGTV.this, TAG);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
    }
    @Override
    public void logMessage(String logMessage, int logLevel){
        // Logging is skipped unless mIsLoggingOn is true.
        if(mIsLoggingOn)
            Logging.logInfoIfEnabled(TAG, logMessage, logLevel);
    }
    @Override
    public void trackActivityEvent(String category, String action, String label, int value) {
        AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(this);
        analyticsUtils.trackEvent(category, action, label, value);
    }
    @Override
    public void trackActivityView(String screenName) {
        // Looks up the analytics code from the application and records a page view under the given
        // screen name.
        String uaCode = FenberenApplication.getGoogleAnalyticsUACode(this);
        AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(this, uaCode);
        analyticsUtils.trackPageView(screenName);
    }
    @Override
    public void goBackToSubscriptionAfterLogin() {
        // After the base class handles the login return, the subscribe flow is started for this
        // screen.
        super.goBackToSubscriptionAfterLogin();
        doSubscribe(null, this, TAG);
    }
    @Override
    public void updateUI(boolean isSubscribed) {
        // When subscription state changes, the right pane is cleared and the left list is
        // reloaded: My Setlists for subscribers, featured for others.
        super.updateUI(isSubscribed);
        logMessage("updateUI :: updateUI called :: isSubscribed = "+Boolean.toString(isSubscribed), Log.DEBUG);
        clearRightSide();
        if (isSubscribed) {
            setMySetlistsOrFeaturedSelected(SETLISTS_MY_SETLISTS);
            DownloadSetlists downloadSetlists = new DownloadSetlists(SETLISTS_MY_SETLISTS);
            downloadSetlists.execute();
        } else {
            setMySetlistsOrFeaturedSelected(SETLISTS_FEATURED);
            DownloadSetlists downloadSetlists = new DownloadSetlists(SETLISTS_FEATURED);
            downloadSetlists.execute();
        }
    }

    public void showCreateNewSetlistDialog(View view) {
        // Non-subscribers get the subscribe prompt unless reordering; subscribers get the name
        // dialog only outside reorder mode.
        if(!isUserSubscribed()){
            if(!isTrackReorderingEnabled){
                showMustSubscribeDialog();
            }
        }else if(isTrackReorderingEnabled == false) {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.newsetlist_dialog);
            dialog.setCancelable(true);
            // Copies the window's attributes and widens them. The setLayout call below then sets
            // the final width to half the screen.
            WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams();

            wmLayoutParams.copyFrom(dialog.getWindow().getAttributes());
            wmLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ImageView exitImage = (ImageView) dialog.findViewById(R.id.exitImage);
            final EditTextWhiteBorder setlistNameEditText = (EditTextWhiteBorder) dialog.findViewById(R.id.addToNewSetlistEditText);
            final ImageView addToNewSetlistConfirm = (ImageView) dialog.findViewById(R.id.addToNewSetlistConfirm);

            addToNewSetlistConfirm.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(keyCode == KeyEvent.KEYCODE_BUTTON_A) {  //96
                            addToNewSetlistConfirm.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });

            addToNewSetlistConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Names are trimmed, so "  Rock " is saved as "Rock". An empty result shows a
                    // prompt and keeps the dialog open.
                    String setlistName = setlistNameEditText.getText().toString().trim();
                    if (setlistName.equals(""))
                        Toast.makeText(mContext, getString(R.string.SetlistBrowse_msg_entersetlsitname_prompt), Toast.LENGTH_LONG).show();
                    else {
                        // The duplicate check is case-insensitive against whichever list is shown.
                        // For example, "Rock" is rejected when "rock" is listed. A rejected name
                        // leaves the dialog open so it can be changed.
                        if (setlistNameValidated(setlistName)) {
                            new CreateSetlist(setlistName).execute();
                            dialog.dismiss();
                            logMessage("createSetlist :: Requesting CreateSetlist", Log.DEBUG);
                        } else {
                            Toast.makeText(mContext, getString(R.string.SetlistBrowse_msg_setlistname_exists), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            exitImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            exitImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                        ((ImageView) v).setImageResource(R.drawable.setlist_delete_black);
                    } else {
                        v.setBackgroundColor(getResources().getColor(R.color.transparent));
                        ((ImageView) v).setImageResource(R.drawable.setlist_delete_white);
                    }
                }
            });
            setlistNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ((EditText) v).setTextColor(mContext.getResources().getColor(R.color.white));
                    } else {
                        ((EditText) v).setTextColor(mContext.getResources().getColor(R.color.gray));
                    }
                }
            });
            // Focus starts in the name field so the user can type at once.
            setlistNameEditText.requestFocus();

            addToNewSetlistConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                        ((ImageView) v).setImageResource(R.drawable.newsetlist_confirmblack);
                    } else {
                        v.setBackgroundColor(getResources().getColor(R.color.transparent));
                        ((ImageView) v).setImageResource(R.drawable.newsetlist_confirmwhite);
                    }
                }
            });
            dialog.getWindow().setAttributes(wmLayoutParams);
            // Half of fullscreenwidth: for example, 1920 pixels gives a 960-pixel-wide dialog,
            // with height fitting its content.
            dialog.getWindow().setLayout(fullscreenwidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }
    /**
     * Measure whether setlist in given parametres already exist in currently displayed setlist list
     */
    private boolean setlistNameValidated(String setlistName){
        // With no adapter yet, every name passes. Otherwise each entry's "name" is lower-cased and
        // compared, so "Road Trip" matches "road trip" and returns false.
        if(setlistsListView.getAdapter() == null){
            return true;
        }else{
            for(int i = 0; i < setlistsListView.getAdapter().getCount(); i++){
                if (((HashMap) setlistsListView.getAdapter().getItem(i)).get("name").toString().toLowerCase().equals(setlistName.toLowerCase())) {
                    return false;
                }
            }
            return true;
        }
    }
}
