// Stand-in for com.amazon.identity.auth.device.AuthError (Login with Amazon SDK, served by no registry):
// the error handed to an APIListener.
package com.amazon.identity.auth.device;

public class AuthError extends Exception
{
	public AuthError(String message)
	{
		super(message);
	}
}
