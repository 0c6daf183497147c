// Stand-in for com.google.android.gms.appinvite.AppInvite (play-services-appinvite, discontinued and served by
// no registry). App Invites are a service that is not rebuilt: API adds to a GoogleApiClient a client that
// connects without Play Services, and getInvitation always answers that no invitation was found (a result
// whose Status is not a success).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class AppInvite
{
	private AppInvite()
	{
	}

	/**
	 * Unlike the Play Services API, the client built here binds to no service: connect and
	 * getRemoteService only post the success report and onConnected to the GoogleApiClient's
	 * looper.
	 */
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppInvite.API",
			new Api.AbstractClientBuilder<AppInviteClient, Api.ApiOptions.NoOptions>()
			{
				@Override
				public AppInviteClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
						GoogleApiClient.OnConnectionFailedListener failedListener)
				{
					return new AppInviteClient(looper, callbacks);
				}
			}, new Api.ClientKey<AppInviteClient>());

	public static final AppInviteApi AppInviteApi = new AppInviteApi()
	{
		@Override
		public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity currentActivity,
				boolean launchDeepLink)
		{
			// Every call yields a failed result with a null invitation intent and ignores
			// currentActivity and launchDeepLink, whereas the real API asks Play Services for the
			// invitation and can launch its deep link itself.
			final Status status = new Status(CommonStatusCodes.CANCELED, "No invitation found");
			return PendingResults.immediateFailedResult(new AppInviteInvitationResult()
			{
				@Override
				public Status getStatus()
				{
					return status;
				}

				@Override
				public Intent getInvitationIntent()
				{
					return null;
				}
			}, client);
		}
	};

	/**
	 * Connects at once, reporting like a bound Play Services client would: the binding on the
	 * GoogleApiClient's looper, then onConnected once the remote service is asked for.
	 */
	private static final class AppInviteClient implements Api.Client
	{
		private final Handler mHandler;
		private final GoogleApiClient.ConnectionCallbacks mCallbacks;
		private volatile boolean mConnected;

		AppInviteClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks)
		{
			mHandler = new Handler(looper);
			mCallbacks = callbacks;
		}

		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks report)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mConnected = true;
					report.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
				}
			});
		}

		@Override
		public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallbacks.onConnected(null);
				}
			});
		}

		@Override
		public void disconnect()
		{
			mConnected = false;
		}

		@Override
		public boolean isConnected()
		{
			return mConnected;
		}

		@Override
		public boolean isConnecting()
		{
			return false;
		}

		@Override
		public boolean requiresSignIn()
		{
			return false;
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks)
		{
			callbacks.onSignOutComplete();
		}

		@Override
		public boolean requiresAccount()
		{
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices()
		{
			return false;
		}

		@Override
		public boolean providesSignIn()
		{
			return false;
		}

		@Override
		public Intent getSignInIntent()
		{
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
		{
		}

		@Override
		public IBinder getServiceBrokerBinder()
		{
			return null;
		}

		@Override
		public Feature[] getRequiredFeatures()
		{
			return new Feature[0];
		}

		@Override
		public String getEndpointPackageName()
		{
			return "com.google.android.gms";
		}

		@Override
		public int getMinApkVersion()
		{
			return 0;
		}

		@Override
		public Feature[] getAvailableFeatures()
		{
			return new Feature[0];
		}
	}
}
