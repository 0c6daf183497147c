/*
 * On a broadcast whose action ends with the boot-completed action, and only when the application
 * reports leanback support, re-registers the repeating recommendation update alarm, passing true
 * so any earlier alarm is cancelled and replaced.
 */
package com.fenberen.fenberenGTV.leanback.rcmnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

public class BootupReceiver extends BroadcastReceiver {

  private static final String TAG = BootupReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {

    Logging.logInfoIfEnabled(TAG, "BootupReceiver initiated", Log.DEBUG);

    // Alarms registered with AlarmManager do not survive a reboot, so boot is where the
    // half-hourly schedule has to be set up again.
    if (intent.getAction().endsWith(Intent.ACTION_BOOT_COMPLETED)) {
      if (FenberenApplication.isLeanbackSupported()) {
          RecommendationsHelper.scheduleRecommendationUpdate(context, true);
      }
    }
  }

}
