/*
 * Lets the user add one track, identified by the concert_id and track_number intent extras, to a
 * setlist on the server. onCreate starts GetSetlistsFromServer, whose result fills setlistList and
 * drives makeSetlistList; picking a row runs AddToSetlist, while entering a new name runs
 * CreateSetlist, which chains into AddToSetlist. The tasks and handlers share state through the
 * activity's fields: currentSetlistId and currentSetlistName are written just before AddToSetlist
 * starts and are read by it. The activity finishes after a successful add, an acknowledged fetch
 * failure, or cancelling creation when no setlists exist.
 */
package com.fenberen.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFromTrackToSetlistDialog extends FenberenActivityAsDialog {
    private static final String TAG = AddFromTrackToSetlistDialog.class.getSimpleName();

    private ListView seeAllSetlistsListView;
    private LinearLayout allSetlistsLinearLayout;
    private LinearLayout spinningProgressLinearLayout;

    private Button createNewSetlistBtn;

    private AddFromTrackToSetlistAdapter addFromTrackToSetlistAdapter;
    /**
     * Empty until set: the concert and track ids come from the launching intent in onCreate, the
     * setlist id from a row click or CreateSetlist.
     */
    private String currentSetlistId = "", currentConcertId = "", currentTrackNumber = "";
    private String currentSetlistName = "";

    /**
     * The server's setlists, each a HashMap read by the adapter; written on the background thread
     * by GetSetlistsFromServer and left null if that fetch throws.
     */
    private Object[] setlistList;


    /**
     * Row data must carry "setlist_id" and "name"; both go into fields before AddToSetlist starts
     * because the task reads them from the activity rather than taking arguments, and the name
     * reappears in its success toast.
     */
    public void addTrackToSelectedSetlist(View view, HashMap itemData) {
        currentSetlistId = itemData.get("setlist_id").toString();
        currentSetlistName = ((HashMap)itemData).get("name").toString();

        new AddToSetlist().execute();
    }

    /**
     * Builds a fresh modal name prompt on each call; names are checked against
     * addFromTrackToSetlistAdapter, which makeSetlistList creates.
     */
    public void createNewSetlist() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customalertdialog);
        dialog.setCancelable(true);
        // Copies the dialog's window attributes so only width and height change; the copy is
        // applied by setAttributes further down, letting the prompt span the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LinearLayout addSetlistLayout = dialog.findViewById(R.id.addSetlistView);

        final EditText setlistNameEditText = dialog.findViewById(R.id.setlistNameEditText);

        Button createBtn = dialog.findViewById(R.id.createSetlistOkButton);
        Button cancelBtn = dialog.findViewById(R.id.createSetlistCancelButton);

        addSetlistLayout.setVisibility(View.VISIBLE);

        createBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace is trimmed first, so "   " counts as empty and "  Gig  " is checked
                // and sent as "Gig".
                String setlistName = setlistNameEditText.getText().toString().trim();

                if (!setlistName.equals("")) {
                    if (setlistNameValidated(setlistName)) {
                        currentSetlistName = setlistName;
                        // The spinner stays up while CreateSetlist and its chained AddToSetlist
                        // run; currentSetlistName is set here because the success toast of
                        // AddToSetlist reads it.
                        new CreateSetlist(setlistName).execute();
                        spinningProgressLinearLayout.setVisibility(View.VISIBLE);
                        dialog.dismiss();

                        Logging.logInfoIfEnabled(TAG, "Requesting CreateSetlist", 3);
                    } else {
                        Toast.makeText(AddFromTrackToSetlistDialog.this, "A setlist with this name already exists.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddFromTrackToSetlistDialog.this, "Please enter a name for this setlist", Toast.LENGTH_LONG).show();
                }
            }

            // Linear, case-insensitive scan of the loaded setlists: with "Road Trip" in the list,
            // "road trip" fails, while "Road Trip 2" passes.
            private boolean setlistNameValidated(String setlistName) {
                boolean isNewSetlistNameUnique = true;

                for (int i=0; i<addFromTrackToSetlistAdapter.getCount(); i++) {
                    if (((HashMap)addFromTrackToSetlistAdapter.getItem(i)).get("name").toString().toLowerCase().equals(setlistName.toLowerCase())) {
                        isNewSetlistNameUnique = false;
                        break;
                    }
                }

                return isNewSetlistNameUnique;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With no setlists there is nothing to pick from, so cancelling the prompt closes
                // the whole activity; otherwise the list stays on screen.
                if (setlistList.length == 0) {
                    AddFromTrackToSetlistDialog.this.finish();
                }
            }
        });

        dialog.getWindow().setAttributes(lp);

        // Forces the soft keyboard open whenever the name field gains focus, which the
        // requestFocus call after show triggers at once.
        setlistNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
        setlistNameEditText.requestFocus();
    }


    /**
     * Called from GetSetlistsFromServer.onPostExecute on the UI thread with a non-null list: swaps
     * the spinner for the list and the new-setlist button, and wires row clicks to
     * addTrackToSelectedSetlist.
     */
    public void makeSetlistList(Object[] setlistList) {
        spinningProgressLinearLayout.setVisibility(View.GONE);
        allSetlistsLinearLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.newSetlistButtonLayout).setVisibility(View.VISIBLE);
        // The adapter keeps currentConcertId as its getSetlistId value; only row names are read
        // from it here.
        addFromTrackToSetlistAdapter = new AddFromTrackToSetlistAdapter(this, setlistList, currentConcertId);
        seeAllSetlistsListView.setAdapter(addFromTrackToSetlistAdapter);

        // On TV builds, D-pad focus starts on the list when it has rows, otherwise on the
        // new-setlist button.
        if (FenberenApplication.isGoogleOrAndroidTV()) {
            if (setlistList.length > 0) {
                seeAllSetlistsListView.requestFocus();
                seeAllSetlistsListView.setSelected(true);
            } else {
                createNewSetlistBtn.requestFocus();
                createNewSetlistBtn.setSelected(true);
            }
        }

        seeAllSetlistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns the raw HashMap row, hence the unchecked cast.
                HashMap itemData = (HashMap)parent.getItemAtPosition(position);

                addTrackToSelectedSetlist(view, itemData);
            }
        });

        allSetlistsLinearLayout.setVisibility(View.VISIBLE);
        spinningProgressLinearLayout.setVisibility(View.GONE);

        // An empty list opens the name prompt straight away, since creating a setlist is the only
        // way forward.
        if (setlistList.length == 0) {
            createNewSetlist();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.logInfoIfEnabled(TAG, "AddFromTrackToSetlistDialog Shown", 3);
        trackActivityView("/concertAddToSetlist");

        setContentView(R.layout.addfromtracktosetlistdialog);

        allSetlistsLinearLayout = findViewById(R.id.allSetlistsLinearLayout);
        seeAllSetlistsListView = findViewById(R.id.seeAllSetlistsListView);
        spinningProgressLinearLayout = findViewById(R.id.spinningProgressLinearLayout);

        createNewSetlistBtn = findViewById(R.id.newSetlistButton);

        createNewSetlistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createNewSetlist();
            }
        });

        currentConcertId = getIntent().getStringExtra("concert_id");
        currentTrackNumber = getIntent().getStringExtra("track_number");

        // isRefresh is set before execute because doInBackground reads it on the worker thread and
        // passes it to getSetlists.
        GetSetlistsFromServer getSetlistsFromServer = new GetSetlistsFromServer();
        getSetlistsFromServer.isRefresh = true;
        getSetlistsFromServer.execute();
    }

    @Override
    public void trackActivityEvent(String category, String action, String label, int value) {
        AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
    }

    @Override
    public void trackActivityView(String pageName) {
        // Page views pass the analytics code from FenberenApplication to getInstance, unlike
        // trackActivityEvent above.
        AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(pageName);
    }



    /**
     * Started only from the name prompt. Whatever the server call yields, onPostExecute starts
     * AddToSetlist, so an add attempt always follows a create attempt.
     */
    class CreateSetlist extends AsyncTask<Void, Void, Void> {
        private String setlistName;

        public CreateSetlist(String setlistName) {
            this.setlistName = setlistName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Setlist setlist = new Setlist(AddFromTrackToSetlistDialog.this, Fenberen.getProfile());

            try {
                int setlistId = setlist.createSetlistForId(setlistName, R.string.web_services, R.string.secure_web_services);

                // A zero id or an exception leaves currentSetlistId at its earlier value, which is
                // "" unless a row was clicked before.
                if (setlistId != 0) {
                    currentSetlistId = Integer.toString(setlistId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            new AddToSetlist().execute();
        }
    }



    /**
     * Sends currentConcertId and currentTrackNumber as one-element parallel arrays for
     * currentSetlistId; success finishes the activity, failure shows a network-error alert and
     * leaves it open for another try.
     */
    public class AddToSetlist extends AsyncTask<Void, Void, Void> {
        boolean success = false;

        /**
         * Instance lists: an AsyncTask executes once, so each holds exactly the one id added in
         * doInBackground.
         */
        ArrayList<String> tempConcertIdsArrayList = new ArrayList<String>();
        ArrayList<String> tempTrackNumbersArrayList = new ArrayList<String>();

        @Override
        protected Void doInBackground(Void... voids) {
            String[] tempStringBuffer = new String[1];
            String[] tempTrackStringBuffer = new String[1];

            tempConcertIdsArrayList.add(currentConcertId);
            tempTrackNumbersArrayList.add(currentTrackNumber);

            // The one-slot buffers fit the single element exactly, so toArray fills and returns
            // them: concert "42" becomes {"42"}.
            String[] concertIdsArray = tempConcertIdsArrayList.toArray(tempStringBuffer);
            String[] trackNumbersArray = tempTrackNumbersArrayList.toArray(tempTrackStringBuffer);

            Setlist setlist = new Setlist(AddFromTrackToSetlistDialog.this, ((FenberenApplication)getApplication()).getProfile());

            try {
                // An exception leaves success false, which routes onPostExecute to the error
                // alert.
                success = setlist.addToSetlist(currentSetlistId, concertIdsArray, trackNumbersArray, R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            if (success) {
                Logging.logInfoIfEnabled(TAG, "Sucessfully Added Track" + currentTrackNumber + "to setlist id " + currentSetlistId, 3);
                // The analytics label joins concert and track, as in "42 / 7", with value 1.
                trackActivityEvent("Add To Setlist", "from AddFromTrackToSetlistDialog", currentConcertId + " / " + currentTrackNumber, 1);
                Toast.makeText(AddFromTrackToSetlistDialog.this, "Successfully added track to setlist " + currentSetlistName + ".", Toast.LENGTH_LONG).show();
                tempConcertIdsArrayList.clear();
                tempTrackNumbersArrayList.clear();
                AddFromTrackToSetlistDialog.this.finish();
            } else {
                Logging.logInfoIfEnabled(TAG, "Sending updates to setlist failed", 3);
                new AlertFactory().alert(AddFromTrackToSetlistDialog.this, getString(R.string.app_name), getString(R.string.General_NetworkError));
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logging.logInfoIfEnabled(TAG, "Sending setlist to server...", 3);
        }
    }


    /**
     * Fetches the setlists once per instance into the activity's setlistList field, then hands the
     * list to makeSetlistList or shows an alert whose button finishes the activity.
     */
    class GetSetlistsFromServer extends AsyncTask<Void, Void, Void> {
        public boolean isRefresh = false;

        private Setlist setlist;
        private boolean failedNetwork;

        @Override
        protected Void doInBackground(Void... params) {
            // setlist is null on each new instance, so this guard only blocks a second fetch
            // within the same object.
            if (setlist == null) {
                try {
                    setlist = new Setlist(AddFromTrackToSetlistDialog.this, Fenberen.getProfile());
                    setlistList = setlist.getSetlists("setlist/getlist/", isRefresh, R.string.web_services, R.string.secure_web_services);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Network state is sampled in onPreExecute before the fetch; when it was down, or no
            // list came back, the alert's button closes the activity.
            if (failedNetwork || setlistList == null) {
                new AlertFactory().alert(AddFromTrackToSetlistDialog.this, getString(R.string.app_name), getString(R.string.General_NetworkError), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AddFromTrackToSetlistDialog.this.finish();
                    }
                });
            } else {
                if (setlistList != null) {
                    makeSetlistList(setlistList);
                }
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sampled on the UI thread before the fetch; the fetch still runs when this is true,
            // and onPostExecute then shows the alert regardless of its result.
            failedNetwork = !Fenberen.isNetworkAvailable();
        }
    }
}
