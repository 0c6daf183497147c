package com.fenberen.cast.exceptions;

/**
 * A cast request that the receiver or the cast API could not carry out.
 */
public class CastException extends Exception
{
	/**
	 * Message only, for a failure with no underlying exception.
	 */
	public CastException(String detailMessage)
	{
		super(detailMessage);
	}


	/**
	 * The cause stays reachable through getCause for logging.
	 */
	public CastException(String detailMessage, Throwable cause)
	{
		super(detailMessage, cause);
	}
}
