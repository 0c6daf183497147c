// Stand-in for com.google.android.gms.appinvite.AppInviteInvitationResult (play-services-appinvite, served by
// no registry): the result of AppInviteApi.getInvitation.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result
{
	Intent getInvitationIntent();
}
