// Stand-in for com.google.android.gms.appinvite.AppInviteReferral (play-services-appinvite, served by no
// registry): reads the deep link of an invitation Intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral
{
	/** The deep link the Intent carries, or null. */
	public static String getDeepLink(Intent referralIntent)
	{
		if (referralIntent == null || referralIntent.getData() == null)
			return null;
		return referralIntent.getData().toString();
	}
}
