/*
 * Shows the splash layout and, 2000 ms after each resume, opens SpotlightGTV and finishes. onPause
 * cancels the pending timer, so leaving early launches nothing.
 */
package com.fenberen.fenberenGTV;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenberen.coreGTV.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for Google TV, springboard class.
 */
public class SplashScreen extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }


    private Timer t;

    @Override
    protected void onPause() {
        if (t != null) {
            t.cancel();
            t.purge();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is created on each resume. Its task runs on the timer's background thread,
        // which is where startActivity and finish are called.
        t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                Intent intent = new Intent(SplashScreen.this, SpotlightGTV.class);
                // Clear this activity from the stack...
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }
}
