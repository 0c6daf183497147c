/*
 * Declares the contract for an object that keeps a set of LoginMessageDelegate listeners and
 * starts login through several providers, email and password credentials, or registration, then
 * runs post-login handling.
 */
package com.fenberen.auth.qelloauth.interfaces;

import androidx.annotation.Nullable;

import com.syrelia.json.UserProfile;
import com.fenberen.auth.qelloauth.FenberenLoginAndReg;

import java.util.List;

public interface LoginDelegate {

	void addLoginMessageDelegate(LoginMessageDelegate delegate);

	void removeLoginMessageDelegate(LoginMessageDelegate delegate);

	void initiateLogin();

	void processPostLogin();

    void toggleLogin(UserProfile pUserProfile);

	void doAmazonLogin();

	void doFacebookLogin(List<String> aPermissionScope);

	void doGoogleLogin(boolean pPromptForAccount);

	void doFenberenLogin(String userEmail, String password);

	/**
	 * confirmPassword may be null, so implementations must cope with a missing confirmation.
	 */
	void doRegister(String userEmail, String password, @Nullable String confirmPassword);

	FenberenLoginAndReg getFenberenLoginAndReg();
}
