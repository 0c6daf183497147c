// Stand-in for com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager (Login with
// Amazon SDK, served by no registry). Sign-in is a service that is not rebuilt and no Amazon account can be
// reached: authorize ends in the listener's onError, getToken finds no token (an empty result), and there is
// no state to clear. Listeners are called on the calling thread; each call returns a completed Future.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class AmazonAuthorizationManager
{
	public AmazonAuthorizationManager(Context context, Bundle options)
	{
	}

	private static Future<Bundle> completed(final Bundle result)
	{
		FutureTask<Bundle> future = new FutureTask<Bundle>(new Callable<Bundle>()
		{
			@Override
			public Bundle call()
			{
				return result;
			}
		});
		future.run();
		return future;
	}

	public Future<Bundle> authorize(String[] scopes, Bundle options, AuthorizationListener listener)
	{
		if (listener != null)
			listener.onError(new AuthError("No Amazon account can be reached"));
		return completed(new Bundle());
	}

	public Future<Bundle> getToken(String[] scopes, APIListener listener)
	{
		Bundle noToken = new Bundle();
		if (listener != null)
			listener.onSuccess(noToken);
		return completed(noToken);
	}

	public Future<Bundle> clearAuthorizationState(APIListener listener)
	{
		Bundle result = new Bundle();
		if (listener != null)
			listener.onSuccess(result);
		return completed(result);
	}
}
