package com.fenberen.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.syrelia.json.Concert;

/**
 * @Summary Class to load a concert in the background and then launch the destination activity
 */
public class GoToConcert extends AsyncTask<Void, Void, Void> {
    
    private String id;
    private FenberenActivity mActivity;
    private FenberenApplication Fenberen;
    
    private final static String TAG = GoToConcert.class.getSimpleName();
    
    /**
     * Class (destination) to create as a result of a onPostExecute
     */
    public Class<?> destination;
    
    /**
     * Are we deeplinking via a push notification?
     */
    public boolean isGCMDeeplinking = false;
    
    /**
     * @summary Constructor
     * @param id - isConcert id
     * @param mActivity - the activity that shows the progress dialog and starts the destination
     * @param Fenberen - the application
     */
    public GoToConcert(String id, FenberenActivity mActivity, FenberenApplication Fenberen) {
        this.id = id;
        this.mActivity = mActivity;
        this.Fenberen = Fenberen;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
        	// Runs off the UI thread. Its result is not used here, so the load only warms whatever
        	// Concert keeps for the id.
        	Concert.getConcert(mActivity,
                    Fenberen.getProfile(), 
                    id, 
                    true, 
                    mActivity.getStringResourceId("web_services"),
                    mActivity.getStringResourceId("secure_web_services")
                );
        }
        catch (Exception e){
        	// Loading failures are ignored; the destination is started anyway.
        }
        // Any exception is swallowed, so the destination still opens even when the load failed.
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {

        //Start the next activity
        try{
            // destination must be set before execute(); a null class makes this throw, which the
            // catch below swallows, leaving the dialog showing. CLEAR_TOP reuses an existing
            // instance of the destination in the task instead of stacking a new one.
            Intent intent = new Intent(mActivity, destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("id", id);
            
            if (isGCMDeeplinking)
            {
                // Tell the destination to go back home when it is left
                intent.putExtra("backHome", "true");
            }
            
            // The dialog is dismissed only after startActivity succeeds; an exception before this
            // line leaves it visible.
            mActivity.startActivity(intent);

            //Turn off modal dialog
            mActivity.pd.dismiss();
        
        }catch(Exception e){
        }
        
    }

    @Override
    protected void onPreExecute() {
        // Reuses the activity's single progress dialog when one exists, rather than stacking
        // another.
        if (mActivity.pd == null) {
            mActivity.pd = ProgressDialog.show(mActivity,
                    mActivity.getString(R.string.app_name),
                    mActivity.getString(R.string.ConcertView_LoadingConcert));
    
        } else {
            mActivity.pd.setTitle(mActivity.getString(R.string.app_name));
            mActivity.pd.setMessage(mActivity.getString(R.string.ConcertView_LoadingConcert));
            mActivity.pd.show();
        }
        
        // On TV builds, set the app icon on the progress dialog 
        if (FenberenApplication.isTVBuild()){
            try{
                // getIdentifier returns 0 when pd_icon is missing; getDrawable then throws and the
                // icon is skipped.
                int resId = mActivity.getResources().getIdentifier("pd_icon", "drawable", mActivity.getPackageName());
                mActivity.pd.setIcon(mActivity.getResources().getDrawable(resId));
            }
            catch (Exception e){
            }
        }
    }


}
