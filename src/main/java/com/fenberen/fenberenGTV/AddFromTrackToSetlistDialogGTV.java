/*
 * A dialog-styled activity that adds one concert track to one of the user's setlists. onCreate
 * reads the concert id, track number, artist and track name from the launching intent, then
 * GetSetlistsFromServer loads the setlists in the background and makeSetlistList gives them to the
 * adapter. Choosing an existing setlist through addTrackToSelectedSetlist, or typing a new name
 * (CreateSetlist, which then looks up the new id), both end in AddToSetlist, which sends the track
 * and switches to the result layout. currentSetlistId and currentSetlistname are shared state:
 * they must be set before AddToSetlist runs, and both it and the result screen read them.
 */
package com.fenberen.fenberenGTV;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.EditTextWhiteBorder;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFromTrackToSetlistDialogGTV extends FenberenActivityAsDialogGTV {

    private static final String TAG = AddFromTrackToSetlistDialogGTV.class.getSimpleName();

    private LinearLayout allSetlistsLinearLayout;

    private RelativeLayout newSetlistLinearLayout, trackAddedLayout, addToNewSetlistLayout;

    private ListView seeAllSetlistsListView;

    private ProgressBar spinningProgress;

    /**
     * Empty-string defaults; the four concert fields are overwritten from intent extras in
     * onCreate, and getStringExtra returns null for an absent extra, so they can end up null.
     */
    private String currentSetlistId = "", currentConcertId = "", currentTrackNumber = "", currentSetlistname = "", concertArtist = "", concertTrackToBeAdded = "";

    private TextView titleView1, titleView2;

    private ImageView exitImage, addTrackToSetlist, createNewSetlistBtn;

    private AddFromTrackToSetlistAdapterGTV addFromTrackToSetlistAdapter;

    /**
     * Sizes the window from the base class's full-screen size, e.g. 1920x1080 gives 960x540. It is
     * called again on the result screen to undo the WRAP_CONTENT height set by the create-setlist
     * layout.
     */
    private void setWindowSizeToHalfScreen() {
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = fullscreenwidth / 2;
        params.height = fullscreenheight / 2;
        getWindow().setAttributes(params);
    }

    /**
     * Case-insensitive duplicate check against every name in the adapter, e.g. "Rock" is rejected
     * when "rock" exists. It needs the adapter built by makeSetlistList, so it only works after
     * the list has loaded.
     */
    private boolean setlistNameValidated(String setlistName){
        boolean setlistNameValidated = true;

        for (int i = 0; i < addFromTrackToSetlistAdapter.getCount(); i++) {
            HashMap setlistInfo = (HashMap) addFromTrackToSetlistAdapter.getItem(i);
            String existingSetlistName = setlistInfo.get("name").toString();

            if (existingSetlistName.toLowerCase().equals(setlistName.toLowerCase())) {
                setlistNameValidated = false;
            }
        }


        return setlistNameValidated;
    }

    /**
     * Replaces the list and the new-setlist row with the name-entry layout. Its listeners are
     * attached on each call.
     */
    private void showAddToNewSetlistLayout()
    {
        seeAllSetlistsListView.setVisibility(View.GONE);
        newSetlistLinearLayout.setVisibility(View.GONE);
        addToNewSetlistLayout.setVisibility(View.VISIBLE);
        titleView1.setText("Create New Setlist and Add Track");
        titleView2.setText("");

        final EditTextWhiteBorder addToNewSetlistEditText = (EditTextWhiteBorder) findViewById(R.id.addToNewSetlistEditText);
        final ImageView addToNewSetlistConfirm = (ImageView) findViewById(R.id.addToNewSetlistConfirm);

        // The text is white while the field has D-pad focus and gray otherwise.
        addToNewSetlistEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText)view).setTextColor(getResources().getColor(R.color.white));
                }
                else
                {
                    ((EditText)view).setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });

        // Swaps the background and icon so the focused confirm button stands out on a TV remote.
        addToNewSetlistConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    addToNewSetlistConfirm.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                    addToNewSetlistConfirm.setImageResource(R.drawable.newsetlist_confirmblack);
                }                    else
                {
                    addToNewSetlistConfirm.setBackgroundColor(getResources().getColor(R.color.transparent));
                    addToNewSetlistConfirm.setImageResource(R.drawable.newsetlist_confirmwhite);
                }
            }
        });

        addToNewSetlistConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a name made only of spaces counts as empty and gets the "enter a
                // name" toast.
                String enteredNewSetlistName = addToNewSetlistEditText.getText().toString().trim();
                if (!enteredNewSetlistName.equals("")) {
                    if(setlistNameValidated(enteredNewSetlistName)) {
                        // Stored before the task starts because CreateSetlist matches on this name
                        // to find the new id, and the result screen shows it.
                        currentSetlistname = enteredNewSetlistName;
                        new CreateSetlist(enteredNewSetlistName).execute();
                        Logging.logInfoIfEnabled(TAG,"Requesting CreateSetlist", Log.DEBUG);
                    } else{
                        Toast.makeText(AddFromTrackToSetlistDialogGTV.this, "A setlist with this name already exists.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddFromTrackToSetlistDialogGTV.this, "Please enter a name for this setlist", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Focus goes to the name field so remote and keyboard input land there first.
        addToNewSetlistEditText.requestFocus();

        //resize to show virtual keyboard
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    /**
     * Shared by the success and failure paths; on failure AddToSetlist changes the heading text
     * after this runs. The title is reset because the create layout replaced it.
     */
    private void showTrackSuccessfullyAddedLayout()
    {
        seeAllSetlistsListView.setVisibility(View.GONE);
        newSetlistLinearLayout.setVisibility(View.GONE);
        trackAddedLayout.setVisibility(View.VISIBLE);
        titleView1.setText("Add to Setlist: " + concertTrackToBeAdded + "  |");
        titleView2.setText(concertArtist);

        ButtonWhiteBorderRounded viewTracklistBtn = (ButtonWhiteBorderRounded) findViewById(R.id.trackAddedButton1);
        ButtonWhiteBorderRounded noThanksBtn = (ButtonWhiteBorderRounded) findViewById(R.id.trackAddedButton2);
        ((TextView)findViewById(R.id.trackAddedText2)).setText(currentSetlistname);

        viewTracklistBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the setlist browser at the setlist just written, then finishes so the
                // dialog does not stay behind it.
                Intent launchSetlistIntent = new Intent(AddFromTrackToSetlistDialogGTV.this, SetlistBrowseGTV.class);
                launchSetlistIntent.putExtra("setlist_id", currentSetlistId);
                launchSetlistIntent.putExtra("setlist_deeplinking_from_concertview", true);
                startActivity(launchSetlistIntent);
                AddFromTrackToSetlistDialogGTV.this.finish();
            }
        });

        noThanksBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AddFromTrackToSetlistDialogGTV.this.finish();
            }
        });

        // The dismiss button gets the default focus.
        noThanksBtn.requestFocus();
        setWindowSizeToHalfScreen();
    }

    /**
     * Entry point for an existing setlist; the map must hold "setlist_id" and "name", or toString
     * throws on the missing value.
     */
    public void addTrackToSelectedSetlist(HashMap confirmedSetlist)
    {
        currentSetlistId = confirmedSetlist.get("setlist_id").toString();
        currentSetlistname = confirmedSetlist.get("name").toString();
        new AddToSetlist().execute();
    }

    /**
     * Builds the adapter from the loaded setlists together with the concert id. If there are any
     * setlists the list takes focus, otherwise the add button does. That is the same view as
     * addTrackToSetlist, so the user can create one at once. The content replaces the spinner only
     * once the data is there.
     */
    public void makeSetlistList(Object[] list)
    {
        addFromTrackToSetlistAdapter = new AddFromTrackToSetlistAdapterGTV(AddFromTrackToSetlistDialogGTV.this, list, currentConcertId);
        seeAllSetlistsListView.setAdapter(addFromTrackToSetlistAdapter);

        seeAllSetlistsListView.setItemsCanFocus(true);

        if (list.length > 0){
            seeAllSetlistsListView.requestFocus();
            seeAllSetlistsListView.setSelected(true);
        }
        else {
            createNewSetlistBtn = (ImageView) findViewById(R.id.addTrackToSetlist);
            createNewSetlistBtn.requestFocus();
            createNewSetlistBtn.setSelected(true);
        }

        allSetlistsLinearLayout.setVisibility(View.VISIBLE);
        spinningProgress.setVisibility(View.GONE);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the window is built
        // with the dialog theme.
        if (FenberenApplication.isLeanbackSupported())
        {
            setTheme(R.style.Theme_FenberenTVDialog);
        }
        super.onCreate(savedInstanceState);

        Logging.logInfoIfEnabled(TAG,"AddFromTrackToSetlistDialog Shown", Log.DEBUG);
        Logging.logInfoIfEnabled(TAG,"SdK Version = " + Integer.toString((android.os.Build.VERSION.SDK_INT)), Log.DEBUG);

        // The layout must be inflated before any of the findViewById lookups below.
        setContentView(R.layout.addfromtracktosetlistdialoggtv	);
        trackActivityView("/concertAddToSetlist");

        allSetlistsLinearLayout = (LinearLayout) findViewById(R.id.allSetlistsLinearLayout);
        seeAllSetlistsListView = (ListView) findViewById(R.id.seeAllSetlistsListView);
        spinningProgress = (ProgressBar) findViewById(R.id.spinningProgress);
        titleView1 = (TextView) findViewById(R.id.AddFromTrackToSetlist_TitleText);
        titleView2 = (TextView) findViewById(R.id.AddFromTrack_TitleText2);
        exitImage = (ImageView) findViewById(R.id.exitImage);
        addTrackToSetlist = (ImageView) findViewById(R.id.addTrackToSetlist);
        trackAddedLayout = (RelativeLayout) findViewById(R.id.trackAddedLayout);
        newSetlistLinearLayout = (RelativeLayout) findViewById(R.id.newSetlistLinearLayout);
        addToNewSetlistLayout = (RelativeLayout) findViewById(R.id.addToNewSetlistLayout);

        // The add button opens the layout for naming a new setlist.
        addTrackToSetlist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddToNewSetlistLayout();
            }
        });

        // Highlights the add button and its label while focused and dims the label when focus
        // leaves.
        addTrackToSetlist.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    addTrackToSetlist.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                    addTrackToSetlist.setImageResource(R.drawable.tracklist_addblack);
                    ((TextView)findViewById(R.id.SetlistTitle)).setTextColor(getResources().getColor(R.color.white));
                }
                else
                {
                    addTrackToSetlist.setBackgroundColor(getResources().getColor(R.color.transparent));
                    addTrackToSetlist.setImageResource(R.drawable.tracklist_addwhite);
                    ((TextView)findViewById(R.id.SetlistTitle)).setTextColor(getResources().getColor(R.color.general_darkgrayslight));
                }
            }
        });

        // The exit icon closes the dialog without adding anything.
        exitImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AddFromTrackToSetlistDialogGTV.this.finish();
            }
        });

        exitImage.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundColor(getResources().getColor(R.color.blue_focused));
                    ((ImageView)view).setImageResource(R.drawable.setlist_delete_black);
                }
                else
                {
                    view.setBackgroundColor(getResources().getColor(R.color.transparent));
                    ((ImageView)view).setImageResource(R.drawable.setlist_delete_white);
                }
            }
        });

        setWindowSizeToHalfScreen();

        // Extras are read after the layout is set up but before the title, which shows the track
        // and artist names.
        try {
            currentConcertId 			= getIntent().getStringExtra("concert_id");
            currentTrackNumber 		= getIntent().getStringExtra("initArgCurrentTrack");
            concertArtist				= getIntent().getStringExtra("artist_name");
            concertTrackToBeAdded	= getIntent().getStringExtra("track_name");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        titleView1.setText("Add to Setlist: " + concertTrackToBeAdded + "  |");
        titleView2.setText(concertArtist);
        GetSetlistsFromServer getSetlistsFromServer = new GetSetlistsFromServer();
        // The refresh flag is passed through to Setlist.getSetlists for this first load.
        getSetlistsFromServer.isRefresh = true;
        getSetlistsFromServer.execute();
    }

    /**
     * Runs the network check on the UI thread, fetches the setlists off it, then either shows an
     * error alert or fills the list. The flow is driven only by the onPreExecute and onPostExecute
     * results.
     */
    class GetSetlistsFromServer extends AsyncTask<Void, Void, Void> {

        private Setlist setlists;
        private boolean failedNetwork;
        private Object[] setlistList;
        public boolean isRefresh = false;

        public GetSetlistsFromServer() {
        }

        @Override
        protected void onPreExecute() {
            // Checked before the fetch starts; if it fails, onPostExecute takes the error path
            // even when the fetch returns data.
            failedNetwork = !FenberenApplication.Fenberen.isNetworkAvailable();
        }

        @Override
        protected Void doInBackground(Void... getSetlistParams) {
            if (setlists == null) {
                try {
                    setlists = new Setlist(AddFromTrackToSetlistDialogGTV.this, FenberenApplication.Fenberen.getProfile());
                    // Any exception leaves setlistList null, which onPostExecute treats the same
                    // as a network failure.
                    setlistList = setlists.getSetlists("setlist/getlist/", isRefresh,R.string.web_services, R.string.secure_web_services);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (failedNetwork || setlistList == null) {
                AlertFactory errorAlert = new AlertFactory();
                // Closing the alert finishes the whole dialog, since there is no list to show.
                errorAlert.alert(AddFromTrackToSetlistDialogGTV.this, getString(R.string.app_name), getString(R.string.General_NetworkError), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AddFromTrackToSetlistDialogGTV.this.finish();
                    }
                });
            } else if (setlistList != null) {
                // Successfully received Setlist data
                makeSetlistList(setlistList);
            }
        }
    }

    /**
     * Creates the setlist on the server, then fetches the full list again to find the new
     * setlist's id by name. The matching follows the same case-insensitive rule as the duplicate
     * check. If no name matches, currentSetlistId keeps its previous value, which starts as the
     * empty string.
     */
    class CreateSetlist extends AsyncTask<Void, Void, Void> {

        private String setlistName;
        private HashMap hash;

        public CreateSetlist(String newSetlistName) {
            this.setlistName = newSetlistName;
        }

        @Override
        protected Void doInBackground(Void... setlistParams) {
            /*
             * Go to the server and create the setlist
			 */
            Setlist newList = new Setlist(AddFromTrackToSetlistDialogGTV.this, FenberenApplication.Fenberen.getProfile());
            try {
                newList.createSetlist(setlistName,R.string.web_services, R.string.secure_web_services);
                // The list is fetched with the refresh flag set. The id is found here because
                // createSetlist's result is not used for it.
                Object[] setlists = newList.getSetlists("setlist/getlist/",true, R.string.web_services, R.string.secure_web_services);

                for (int i=0;i<setlists.length;i++)
                {
                    hash = (HashMap) setlists[i];
                    String local_setlist_name = hash.get("name").toString();
                    String local_setlist_id = hash.get("setlist_id").toString();

                    // The last matching entry wins. The duplicate check makes a second match
                    // unlikely, but only against the list that was loaded.
                    if (local_setlist_name.equalsIgnoreCase(currentSetlistname))
                    {
                        currentSetlistId = local_setlist_id;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Always starts the add step, whether or not creation and the id lookup worked.
            new AddToSetlist().execute();
        }
    }


    /**
     * Sends one concert id and track number to currentSetlistId and shows the outcome.
     * Setlist.addToSetlist takes parallel arrays, so the single values are wrapped in one-element
     * lists.
     */
    public class AddToSetlist extends AsyncTask<Void, Void, Void> {

        boolean success = false;
        ArrayList<String> tempConcertIdsArrayList = new ArrayList<String>();
        ArrayList<String> tempTrackNumbersArrayList = new ArrayList<String>();

        @Override
        protected Void doInBackground(Void... setlistParams) {
            String[] selectedConcertIdsStringArray = new String[1];
            String[] selectedTrackNumbersStringArray = new String[1];

            tempConcertIdsArrayList.add(currentConcertId);
            tempTrackNumbersArrayList.add(currentTrackNumber);

            // Each list holds exactly one element, so toArray fits it into the provided length-1
            // arrays.
            String[] concertIdString = tempConcertIdsArrayList.toArray(selectedConcertIdsStringArray);
            String[] trackNumberString = tempTrackNumbersArrayList.toArray(selectedTrackNumbersStringArray);

            Setlist list = new Setlist(AddFromTrackToSetlistDialogGTV.this, FenberenApplication.Fenberen.getProfile());

            try{
                // success stays false if this throws, which sends onPostExecute down the error
                // branch.
                success = list.addToSetlist(currentSetlistId, concertIdString, trackNumberString,R.string.web_services,R.string.secure_web_services);
            } catch (Exception e){
                e.printStackTrace(); // fail silently
            }

            return null;
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            // Hides the name-entry layout in case the add came through the create path.
            addToNewSetlistLayout.setVisibility(View.GONE);

            if (success)
            {
                // Only on success is the analytics event recorded with the concert id and track
                // number.
                Logging.logInfoIfEnabled(TAG, "Successfully Added Track" + currentTrackNumber +"to setlist id " + currentSetlistId, Log.DEBUG);
                trackActivityEvent("Add To Setlist", "from AddFromTrackToSetlistDialog",currentConcertId + " / " + currentTrackNumber,1);
                showTrackSuccessfullyAddedLayout();
                tempConcertIdsArrayList.clear();
                tempTrackNumbersArrayList.clear();
            }
            else
            {
                // Failure reuses the result layout with a changed heading and adds an alert. That
                // alert has no callback, so the dialog stays open.
                showTrackSuccessfullyAddedLayout();
                ((TextView)findViewById(R.id.trackAddedText1)).setText("Error adding track to");
                Logging.logInfoIfEnabled(TAG, "Sending updates to setlist failed", Log.DEBUG);

                AlertFactory errorAlert = new AlertFactory();
                errorAlert.alert(AddFromTrackToSetlistDialogGTV.this,getString(R.string.app_name),getString(R.string.General_NetworkError));
            }
        }


        @Override
        protected void onPreExecute(){
            super.onPreExecute();


            Logging.logInfoIfEnabled(TAG, "Sending setlist to server...", Log.DEBUG);

        }
    }

    @Override
    public void trackActivityEvent(String category, String description, String page, int count) {
        AnalyticsUtils utils = AnalyticsUtils.getInstance(this);
        utils.trackEvent(category, description, page, count);
    }

    @Override
    public void trackActivityView(String screen) {
        // Screen views use the analytics code read from the application.
        AnalyticsUtils utils = AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this));
        utils.trackPageView(screen);
    }

}
