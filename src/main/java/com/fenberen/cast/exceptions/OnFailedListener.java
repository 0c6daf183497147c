package com.fenberen.cast.exceptions;

/**
 * Told when a cast request fails: resourceId names a string describing the failure, statusCode is
 * the status code the cast API gave.
 */
public interface OnFailedListener
{
	/**
	 * MiniController passes statusCode 0 when the request threw instead of returning a cast
	 * status.
	 */
	void onFailed(int resourceId, int statusCode);
}
