// Stand-in for com.amazon.identity.auth.device.authorization.api.AuthzConstants (Login with Amazon SDK,
// served by no registry): keys of the result Bundles.
package com.amazon.identity.auth.device.authorization.api;

public class AuthzConstants
{
	public enum BUNDLE_KEY
	{
		TOKEN("com.amazon.identity.auth.device.authorization.token");

		public final String val;

		BUNDLE_KEY(String val)
		{
			this.val = val;
		}
	}
}
