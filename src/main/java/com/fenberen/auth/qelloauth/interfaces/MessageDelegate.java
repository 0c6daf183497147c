/*
 * Declares two callbacks for showing a message or an error, each with an optional positive button
 * label and click listener that may be null.
 */
package com.fenberen.auth.qelloauth.interfaces;

import android.content.DialogInterface;
import androidx.annotation.Nullable;

public interface MessageDelegate {
    void onShowMessage(String pTitle, String pMessage, String requester,
                      @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos);

    void onShowError( int pError, int pErrorCode, String pTitle, String pMessage,
                     @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos);
}
