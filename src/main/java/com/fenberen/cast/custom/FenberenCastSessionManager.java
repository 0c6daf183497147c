/*
 * Tracks this sender's role in a shared cast session. Incoming receiver messages are routed by
 * messageType through handleIncomingMessage, which updates the sender id and name, the master flag
 * and the connected-senders list. Each new senders list also sets the stop-on-disconnect policy,
 * which is saved as a preference and passed to the CastHelper. sendDeviceConnected announces this
 * device to the receiver through the same helper. Concert data for the current and next cast
 * tracks is held here and reached only through its setters and getters, and logging and toasts
 * happen only while isLoggingOn is true.
 */
package com.fenberen.cast.custom;

import android.content.Context;
import android.widget.Toast;

import com.syrelia.json.UserProfile;
import com.fenberen.cast.CastHelper;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.cast.utils.Utils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenberenCastSessionManager implements Logging.MessageLogger
{
    public static final String TAG = "FenberenCastSessionManager";

    /**
     * Set only by a userUpdate message, so it is null until one arrives and master checks made
     * before then fail.
     */
    private String mCurrentCastSenderId;
    private String mCurrentCastUsername;
    private CastHelper mCastHelper;

    /**
     * Gates both logMessage overloads; while it is false, neither one logs nor toasts.
     */
    private boolean isLoggingOn = false;
    /**
     * Read only by the Context overload of logMessage, and only after isLoggingOn has passed.
     */
    private boolean showToastsWithLogging = true;

    //Concert data for the current and next Chromecast tracks
    private HashMap<Object, Object> mCurrentChromecastTrackConcertData = new HashMap<>();
    private HashMap<Object, Object> mNextChromecastTrackConcertData = new HashMap<>();

    /**
     * Each senders update replaces this list as a whole; entries are never merged.
     */
    private JSONArray mConnectedSendersList = new JSONArray();
    private boolean mIsCastSessionMaster = false;


    /**
     * The username comes from the profile email when there is one; otherwise it stays null until a
     * userUpdate message supplies it.
     */
    public FenberenCastSessionManager(CastHelper helper, UserProfile profile)
    {
        mCastHelper = helper;

        if (profile != null && profile.getEmail() != null)
        {
            mCurrentCastUsername = profile.getEmail();
        }
    }


    /**
     * Sets both maps to null rather than emptying them, so both getters return null until new data
     * is set.
     */
    public void clearAllChromecastTrackConcertData()
    {
        this.setNextChromecastTrackConcertData(null);
        this.setCurrentChromecastTrackConcertData(null);
    }


    public HashMap<Object, Object> getCurrentChromecastTrackConcertData()
    {
        return mCurrentChromecastTrackConcertData;
    }


    public boolean getIsSessionMaster()
    {
        return mIsCastSessionMaster;
    }


    public HashMap<Object, Object> getNextChromecastTrackConcertData()
    {
        return mNextChromecastTrackConcertData;
    }


    public void handleIncomingMessage(JSONObject data, Context context)
    {
        try
        {
            // A missing messageType throws here and goes to the catch, where it is logged at level
            // 6, the same level as an unknown type.
            String rcvMessageType = data.getString("messageType");

            if (rcvMessageType.equals("genericMessage"))
            {
                logMessage(context, "handleIncomingMessage :: " + data.getString("genericMessage").toString(), 4);
            } else if (rcvMessageType.equals("sessionMasterUpdate"))
            {
                // Uses the JSON overload, which compares the announced id against the sender id
                // from an earlier userUpdate.
                setIsSessionMaster(data, context);
            } else if (rcvMessageType.equals("usersGroupUpdate"))
            {
                updateConnectedSendersArray(data);
            } else if (rcvMessageType.equals("userUpdate"))
            {
                updateCurrentUserSenderIdAndName(data);
            } else
            {
                logMessage(context, "handleIncomingMessage :: " + "Failed to parse!\n" + data.toString(), 6);
            }
        } catch (JSONException e)
        {
            logMessage(context, "handleIncomingMessage :: " + e.getMessage(), 6);
        }
    }


    /**
     * Adds a long toast to the tagged log line; the inner overload checks isLoggingOn again, and
     * it is already true here.
     */
    public void logMessage(Context context, String message, int logLevel)
    {
        //Log (and optionally toast) only if logging is on
        if (isLoggingOn)
        {
            //Send the message to the tagged logger
            logMessage(message, logLevel);

            if (showToastsWithLogging)
            {
                //Debugging toast
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void logMessage(String message, int logLevel)
    {
        //Log only if logging is on
        if (isLoggingOn)
        {
            Logging.logInfoIfEnabled(TAG, message, logLevel);
        }
    }


    public void sendDeviceConnected()
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("messageType", "onSenderConnected");
            data.put("fenberenSenderDeviceId", FenberenApplication.Fenberen.getProfile().getDevice());
            data.put("fenberenUserName", FenberenApplication.Fenberen.getProfile().getEmail().replaceAll("\\s", ""));
            data.put("ownershipStatus", FenberenActivity.isUserSubscribed());
            data.put("userToken", FenberenApplication.Fenberen.getProfile().getToken().getToken());

            // If the send fails because of a transient disconnect or no connection, the stack
            // trace is printed and the message is dropped with no retry.
            try
            {
                mCastHelper.sendDataMessage(data.toString());
            } catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            } catch (NoConnectionException e)
            {
                e.printStackTrace();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    public void setCurrentChromecastTrackConcertData(HashMap<Object, Object> currentTrackConcertData)
    {
        mCurrentChromecastTrackConcertData = currentTrackConcertData;
    }


    /**
     * This sender is master only when the announced fenberenSenderId equals its own id, ignoring
     * case. A missing id gives false.
     */
    public boolean setIsSessionMaster(JSONObject data, Context context)
    {
        boolean newIsMasterValue;
        try
        {
            String senderId = data.getString("fenberenSenderId");

            // equalsIgnoreCase(null) returns false, so if no userUpdate has arrived yet, this
            // sender is not made master.
            newIsMasterValue = senderId.equalsIgnoreCase(mCurrentCastSenderId);
        } catch (JSONException e)
        {
            e.printStackTrace();
            newIsMasterValue = false;
        }
        mIsCastSessionMaster = newIsMasterValue;
        logMessage(context, "is Master = " + Boolean.toString(mIsCastSessionMaster), 3);
        return mIsCastSessionMaster;
    }


    public boolean setIsSessionMaster(boolean isMaster, Context context)
    {
        logMessage(context, "is Master = " + Boolean.toString(isMaster), 3);
        //Always reset to false, whatever value was passed in
        mIsCastSessionMaster = false;
        return false;
    }


    public void setNextChromecastTrackConcertData(HashMap<Object, Object> nextTrackConcertData)
    {
        mNextChromecastTrackConcertData = nextTrackConcertData;
    }


    public void updateConnectedSendersArray(JSONObject data)
    {
        boolean success = false;
        JSONArray senderList = null;

        if (data != null)
        {
            try
            {
                // Without a senders key, the old list and the termination policy are left as they
                // were and the update is logged as failed.
                if (data.has("senders"))
                {
                    senderList = data.getJSONArray("senders");
                    mConnectedSendersList = senderList;
                    success = true;
                    // Only a list that parsed successfully reaches the stop-on-disconnect
                    // decision.
                    updateStopApplicationOnDisconnect(mConnectedSendersList);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Logs at level 4 on success and at level 5 when the list was missing or could not be
        // parsed.
        int logLevel = (success == true) ? 4 : 5;

        logMessage("updateConnectedSendersArray :: Senders list updated ? " + Boolean.toString(success), logLevel);
    }


    /**
     * The username is written before the sender id. If fenberenSenderId is missing, the new username
     * is kept with the old id and false is returned.
     */
    public boolean updateCurrentUserSenderIdAndName(JSONObject data)
    {
        boolean success = false;

        try
        {
            // get(...).toString() accepts any JSON value, so a numeric value such as 42 is stored
            // as "42".
            mCurrentCastUsername = data.get("fenberenUserName").toString();
            mCurrentCastSenderId = data.get("fenberenSenderId").toString();
            success = true;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        int logLevel = (success == true) ? 4 : 5;

        logMessage("updateCurrentUserSenderIdAndName :: User info updated ? " + Boolean.toString(success), logLevel);

        return success;
    }


    /**
     * Expects a non-null list; the shown caller passes only a list it has just parsed.
     */
    public void updateStopApplicationOnDisconnect(JSONArray playerSenderList)
    {
        boolean shouldStopReceiver = false;

        logMessage("updateStopApplicationOnDisconnect :: " + "Checking if stopReceiverOnDisconnect should be true or false", 4);

        // Fewer than two senders means no other sender is listed. For example, 1 or 0 senders give
        // true and "1", while 3 senders give false and "0".
        if (playerSenderList.length() < 2)
        {
            shouldStopReceiver = true;
            logMessage("updateStopApplicationOnDisconnect :: " +
                    "connected senders array contains less than 2 senders....receiver should stop when this device disconnects", 5);
        } else
        {
            //Stay playing since there are still 2 or more connected players
            logMessage("updateStopApplicationOnDisconnect :: " +
                    "Connected senders array contains more than 2 senders.  Receiver should stay playing when this device disconnects", 5);
        }

        logMessage("updateStopApplicationOnDisconnect :: " + "Updating stopOnDisconnect in sharedPrefs and app data...new value = " + Boolean.toString(shouldStopReceiver), 4);

        String terminationValue;
        if (shouldStopReceiver)
        {
            terminationValue = "1";
        } else
        {
            terminationValue = "0";
        }

        // The preference and the helper flag are set from the same boolean, so they always agree.
        Utils.saveStringToPreference(FenberenApplication.Fenberen, "termination_policy", terminationValue);
        mCastHelper.setStopOnDisconnect(shouldStopReceiver);
    }

}
