/*
 * Provider entry contract: name, image URL, login flag, label, results message and a replaceable
 * user profile.
 */
package com.fenberen.auth.tppauth.interfaces;

import com.fenberen.auth.tppauth.TPPUserProfile;

public interface TPPItem extends Item {
    String getName();

    String getImageURL();

    boolean getHasLogin();

    TPPUserProfile getTppUserProfile();

    TPPUserProfile setTppUserProfile(TPPUserProfile profile);

    String getLabel();

    String getResultsMessage();
}
