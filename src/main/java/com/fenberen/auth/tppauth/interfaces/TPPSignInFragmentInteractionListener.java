/*
 * Callbacks for a provider sign-in flow: a login request carrying entered credentials, plus
 * success, error and end notifications for that provider.
 */
package com.fenberen.auth.tppauth.interfaces;

import com.fenberen.auth.tppauth.TPPUserProfile;
import com.fenberen.auth.tppauth.api.TPP;

public interface TPPSignInFragmentInteractionListener
{
	void onTPPLoginEnd(TPP tpp);

	void onTPPLoginError(TPP tpp);

	void onTPPLoginRequested(TPP tpp, TPPUserProfile tppUserProfile);

	void onTPPLoginSuccess(TPP tpp);
}
