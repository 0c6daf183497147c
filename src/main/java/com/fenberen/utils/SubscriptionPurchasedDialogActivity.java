package com.fenberen.utils;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivityAsDialog;
import com.fenberen.core.R;

/**
 * Transparent dialog-styled activity that only shows the subscription-purchased alert.
 */
public class SubscriptionPurchasedDialogActivity extends FenberenActivityAsDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is already transparent when the dialog content
		// appears.
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		super.onCreate(savedInstanceState);
		AlertFactory.alertSubscriptionPurchased(this);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// If the 'back' key is pressed, then finish immediately
		//  Otherwise let the parent determine the current behavior
		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Finishes the activity, then still passes the key to the parent, so any back
	        	// handling in the parent runs as well.
	        	finish();
	        	break;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	// No analytics tracking for this dialog
	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {}

	@Override
	public void trackActivityView(String viewName) {}

}
