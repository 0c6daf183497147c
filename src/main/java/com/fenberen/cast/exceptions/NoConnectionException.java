package com.fenberen.cast.exceptions;

/**
 * No cast device is connected.
 */
public class NoConnectionException extends Exception
{
	/**
	 * Fixed message, so callers tell this case apart by type rather than by text.
	 */
	public NoConnectionException()
	{
		super("No cast device is connected");
	}
}
