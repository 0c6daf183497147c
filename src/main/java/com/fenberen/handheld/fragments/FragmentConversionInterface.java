/*
 * Declares the hooks an activity calls on a fragment to pass on key presses, search focus, new
 * intents, activity results, UI updates, billing and subscription steps.
 */
package com.fenberen.handheld.fragments;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public interface FragmentConversionInterface {
    /**
     * Each boolean return reports a result to the calling activity.
     */
    boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent event);
    boolean fragmentConversionOnSearchQueryTextFocusChanged(boolean hasFocus);
    boolean fragmentConversionOnSearchRequested();
    boolean fragmentConversionReinitializeBilling();

    boolean fragmentConversionGoBackToSubscriptionAfterLogin();
    void fragmentConversionUpdateUI(boolean isFullScreenToggle);
    void fragmentConversionOnNewIntent(Intent intent);
    void fragmentConversionOnActivityResult(int requestCode, int resultCode, Intent data);

    boolean fragmentConversionDoSubscribe(View view, Fragment fragment, String backFragString);
}
