/*
 * Turns a numeric API error code, given as a string, into the matching localized message, falling
 * back to the code text itself when the number is not one of the known codes.
 */
package com.fenberen.core;

import android.content.Context;

public class ErrorReturn {

    public static String getErrorString(Context context, String errorCode) {
        String msg = null;
        // Integer.parseInt throws NumberFormatException for null or non-numeric input such as abc,
        // so errorCode must be a decimal integer; 110, for example, yields the invalid-concert-id
        // message.
        switch (Integer.parseInt(errorCode)) {
            // Unknown error
            case -1:
                msg = context.getString(R.string.General_APIErrorUndefinedError);
                break;
            case 101:
                msg = context.getString(R.string.General_APIErrorDataObjectEmptyOrInvalid);
                break;
            case 102:
                msg = context.getString(R.string.General_APIErrorNoTokenPassed);
                break;
            case 103:
                msg = context.getString(R.string.General_APIErrorInvalidTokenPassed);
                break;
            case 110:
                msg = context.getString(R.string.General_APIErrorInvalidConcertId);
                break;
            case 120:
                msg = context.getString(R.string.General_APIErrorInvalidArtistId);
                break;
            case 130:
                msg = context.getString(R.string.General_APIErrorInvalidArticleId);
                break;
            case 140:
                msg = context.getString(R.string.General_APIErrorInvalidSourceId);
                break;
            case 150:
                msg = context.getString(R.string.General_APIErrorInvalidSetlistName);
                break;
            case 160:
                msg = context.getString(R.string.General_APIErrorInvalidSetlistId);
                break;
            case 200:
                msg = context.getString(R.string.General_APIErrorInvalidTermType);
                break;
            case 300:
                msg = context.getString(R.string.General_APIErrorBadDatabaseCall);
                break;
            case 310:
                msg = context.getString(R.string.General_APIErrorConcertPurchaseFailedAlreadyOwned);
                break;
            case 320:
                msg = context.getString(R.string.General_APIErrorInvalidEmailOrDeviceAlreadyLinked);
                break;
            case 330:
                msg = context.getString(R.string.General_APIErrorDeviceCantBeUnregistered);
                break;
            case 340:
                msg = context.getString(R.string.General_APIErrorInvalidUnOrPassword);
                break;
            default:
                // Unknown but numeric codes come back unchanged, so 999 returns the string 999,
                // and the result is never null.
                msg = errorCode;
                break;
        }
        return msg;
    }


}
