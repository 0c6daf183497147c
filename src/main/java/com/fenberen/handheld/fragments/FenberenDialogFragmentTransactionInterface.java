package com.fenberen.handheld.fragments;

import android.support.v4.app.Fragment;

/**
 * Implemented by dialogs that host child fragments, so a child can ask its host to swap in the
 * next screen.
 */
public interface FenberenDialogFragmentTransactionInterface {

	void runFragmentTransaction(Fragment childFragment, String fragmentTag);
}
