// Stand-in for com.amazon.identity.auth.device.authorization.api.AuthorizationListener (Login with Amazon
// SDK, served by no registry): result callback of authorize, which may also be cancelled.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

public interface AuthorizationListener extends APIListener
{
	void onCancel(Bundle cause);
}
