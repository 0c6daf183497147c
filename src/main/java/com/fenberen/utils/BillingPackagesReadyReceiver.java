/*
 * Handles a broadcast whose boolean extra "packagesReceived" reports readiness. If the activity is
 * still alive, and both the flag and goBackToSubscriptionAfterLogin are true, it asks the activity
 * to return to subscription. It then unregisters itself from that activity. If the activity has
 * been collected, nothing happens and nothing is unregistered here.
 */
package com.fenberen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenberen.core.FenberenActivity;

import java.lang.ref.WeakReference;

public class BillingPackagesReadyReceiver extends BroadcastReceiver {

    private static final String TAG = BillingPackagesReadyReceiver.class.getSimpleName();
    
    WeakReference<FenberenActivity> qActivityWeakReference;
    public boolean goBackToSubscriptionAfterLogin = false;

    /**
     * The Boolean is auto-unboxed, so passing null throws NullPointerException.
     */
    public BillingPackagesReadyReceiver(FenberenActivity a, Boolean gotoSubscriptionBack) {
        this.qActivityWeakReference = new WeakReference<FenberenActivity>(a);
        goBackToSubscriptionAfterLogin = gotoSubscriptionBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isPackageListReady = intent.getBooleanExtra("packagesReceived", false);
        
        //If we have an Activity weak reference object
        if(qActivityWeakReference.get()!=null){
            if(isPackageListReady){
                //take the user back to the subscription screen
                if(goBackToSubscriptionAfterLogin){
                    qActivityWeakReference.get().goBackToSubscriptionAfterLogin();                    
                }
            }
            
            // Unregistering runs whether or not the list was ready; a failure is only logged as a
            // warning.
            try{
                //try to unregister the receiver no matter what at this point
                qActivityWeakReference.get().unregisterReceiver(this);
            } catch (Exception e){
                Logging.logInfoIfEnabled(TAG, "Could not unregister receiver.  An exception has occured!", Log.WARN);
            }
        }
    }
    
}
