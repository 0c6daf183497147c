/*
 * Deletes one track from a setlist on a background thread and shows a progress dialog while the
 * request runs. onPreExecute opens the dialog stored in the activity's pd field. doInBackground
 * builds a Setlist and records whether its delete call succeeded. onPostExecute dismisses the
 * dialog, then either reports success to the listener or shows an alert. The alert prefers a
 * cast-specific message and otherwise uses a network or general error. The activity, listener and
 * setlist references are cleared at the end, so each instance serves one run only.
 */
package com.fenberen.handheld.setlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.syrelia.json.Setlist;
import com.fenberen.cast.CastActivity;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the activity, setlist id, song name, concert id and track number up front, because
 * execution takes no parameters.
 */
public class DeleteFromSetlist extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "DeleteFromSetlist";
    private FenberenActivity activity;
    private String currentSetlistId;
    private String concertId;
    private String trackNumber;
    private String songName;
    /**
     * Written in doInBackground and read in onPostExecute; it stays false if the delete call
     * throws.
     */
    private boolean success = false;
    private DeleteFromSetlistListener dfsListener;
    /**
     * Created in doInBackground so that the failure path can read its setlist data for an error
     * code.
     */
    private Setlist setlist;
    public DeleteFromSetlist(FenberenActivity act, String id, String songname, String concertid, String trackno, DeleteFromSetlistListener listener)
    {
        activity=act;
        currentSetlistId=id;
        concertId=concertid;
        trackNumber=trackno;
        songName=songname;
        dfsListener=listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // The dialog is kept on the activity rather than here, and onPostExecute dismisses it
        // through the same field.
        activity.pd= ProgressDialog.show(activity,"Deleting...", "Deleting Track : " + songName);
    }


    @Override
    protected Void doInBackground(Void... params) {
        // Built on the background thread from the profile held by the activity's Fenberen object.
        setlist = new Setlist(activity, activity.Fenberen.getProfile());
        try{
            // The two string resource ids are passed on to the Setlist call, and any exception it
            // throws counts as a failed delete.
            success=setlist.deleteFromSetlist(currentSetlistId, concertId, trackNumber, R.string.web_services, R.string.secure_web_services);
        } catch (Exception e){
            success=false;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Guards against a dialog that is missing or already closed before dismissing it.
        if(activity.pd!=null)
        {
            if(activity.pd.isShowing())
            {
                activity.pd.dismiss();
            }
        }
        if(success)
        {
            // The listener is only ever called with true, because failures go to the alert
            // instead.
            dfsListener.onDeleteFromSetlistListener(true);
        }
        else
        {
        	// The setlist built in the background is passed along so its data can supply the error
        	// code.
        	showDeleteTrackErrorMessage(activity, setlist);
        }
        // Dropping these references keeps the finished task from holding the activity.
        activity=null;
        dfsListener=null;
        setlist = null;
    }

    /**
     * Returns the cast message when checkChromecastDeleteTrackError finds one, and the network or
     * general text otherwise.
     */
    private String getErrorMessage(Activity activity, HashMap setlistData){
    	// check for a cast-specific error message first
    	String chromecastErrorMessageDeleteTrack = checkChromecastDeleteTrackError(activity, setlistData);
    	if (chromecastErrorMessageDeleteTrack != null)
    	{
    		return chromecastErrorMessageDeleteTrack;
    	}

     	// otherwise return the generic message
     	return getGenericError(activity);
     }
     
     private String checkChromecastDeleteTrackError(Activity activity, HashMap setlistData)
     {
     	// only when the setlist data carries an error code and we're on the Cast Activity
     	if (setlistData != null && setlistData.containsKey("error"))
     	{
     		// Converting with toString lets a numeric or a string code both compare against "101"
     		// below.
     		String errorCode = setlistData.get("error").toString();
     		
     		 if (activity instanceof CastActivity)
 	         {
 	             CastActivity localActivity = (CastActivity) activity;
 	          
 	             // Each part of the cast media info is checked for null before its custom JSON
 	             // data is read.
 	             if (localActivity.mCastHelper != null &&
 	                 localActivity.getCastActivityMediaInfo() != null &&
 	                 localActivity.getCastActivityMediaInfo() != null &&
 	                 localActivity.getCastActivityMediaInfo().getCustomData() != null)
 	             {
 	                 try 
 	                 {
 	                     JSONObject o = localActivity.getCastActivityMediaInfo().getCustomData();
 	                     // org.json's getJSONObject throws JSONException when the key is absent,
 	                     // so a missing session object ends in the catch and returns null.
 	                     if (o != null && o.getJSONObject("fenberen_cast_session_data") != null)
 	                     {
		                     String currentFenberenCastSessionType = (String) o.getJSONObject("fenberen_cast_session_data").get("currentFenberenCastSessionType");
	
		                     // check if error is setlist RELATED to the current cast session
		                     if (currentFenberenCastSessionType.equalsIgnoreCase(FenberenVideoSession.FenberenSessionTypeEnum.SETLIST.toString()) &&
		                     	errorCode.equalsIgnoreCase("101"))
		                     	{
		                         	// Reached only when the current cast session type equals the
		                         	// SETLIST enum name (ignoring case) and the error code is
		                         	// "101".
		                         	return activity.getString(R.string.cast_error_deleting_setlist_track);
		                     }
 	                     }
 	                   } catch (JSONException e) {
   	                       e.printStackTrace();
   	                   }
   	            }
      		}
     	}
     	// Null tells getErrorMessage to fall back to the generic text.
     	return null;
     }
     
     

     private String getGenericError(Activity activity) {
     	// Network state comes from the application-wide Fenberen object, not from this activity.
     	if (!FenberenApplication.Fenberen.isNetworkAvailable()) {
     		return activity.getString(R.string.General_NetworkError);
     	}
     	else
     	{
     		return activity.getString(R.string.General_Error);
     	}
     }
     
     
     private void showDeleteTrackErrorMessage(FenberenActivity activity, Setlist setlist)
     {
         if (activity != null)
         {         
 			// The setlist's data map supplies the "error" key that checkChromecastDeleteTrackError
 			// inspects.
 			String errorMessage = getErrorMessage(activity, setlist.getSetlistData());
 			AlertFactory alertFactory = new AlertFactory();
 			alertFactory.alert(activity, activity.getString(R.string.app_name), errorMessage);
         }
         else
         {
          	Logging.logInfoIfEnabled(TAG, "showDeleteTrackErrorMessage :: " + "TERRIBLE THINGS HAVE HAPPENED!", 6);
         } 	
      }

    
    
    /**
     * Implemented by the caller to learn that the track was removed.
     */
    public interface DeleteFromSetlistListener{
        void onDeleteFromSetlistListener(boolean success);
    }
}
