/*
 * Lets a caller push a tagged child fragment into its host.
 */
package com.fenberen.handheld.fragments;

import androidx.fragment.app.Fragment;

public interface FenberenDialogFragmentTransactionInterface {

	void runFragmentTransaction(Fragment childFragment, String fragmentTag);
}
