package com.fenberen.cast.exceptions;

/**
 * The connection to the cast device is suspended and may still come back.
 */
public class TransientNetworkDisconnectionException extends Exception
{
	/**
	 * Fixed message; Utils.handleException shows a different toast for this case than for a lost
	 * connection.
	 */
	public TransientNetworkDisconnectionException()
	{
		super("The connection to the cast device is temporarily lost");
	}
}
