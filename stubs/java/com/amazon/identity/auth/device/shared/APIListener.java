// Stand-in for com.amazon.identity.auth.device.shared.APIListener (Login with Amazon SDK, served by no
// registry): result callback of the authorization manager's calls.
package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface APIListener
{
	void onSuccess(Bundle response);

	void onError(AuthError error);
}
