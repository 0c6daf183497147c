/*
 * Declares the callbacks a login flow reports to: the start and finish of a login or registration,
 * messages and errors with an optional positive button and click listener, a layout reset, a
 * request for login UI, and event tracking.
 */
package com.fenberen.auth.qelloauth.interfaces;

import android.content.DialogInterface;
import androidx.annotation.Nullable;

public interface LoginMessageDelegate {
    void onRegLoginStart(String pFlurryEvent);

    void onFinishLoginReg(int pResultSuccess);

    void onShowLoginMessage(String pTitle, String pMessage, String requester,
                     @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos);

    void onShowLoginError(int pError, int pErrorCode, String pTitle, String pMessage,
                     @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos);

	void onResetLayout();

	void requestLoginUI(int pFlag, int pFakeLayout);

    void onTrackLoginEvent(String pType, String pPartnerName, String pPartnerID, int pCurrentTab);
}
