package com.fenberen.cast;

import android.content.Context;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.utils.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codec selection that uses the Chromecast codec list while a cast connection is up and no cast
 * disconnect is in progress. It also moves the codec between the cast session and local playback.
 */
public class CastVideoCodecs extends VideoCodecs
{
    public static final String TAG = "CastVideoCodecs";
    /**
     * A string resource id, resolved through context.getString, used when the cast session gives
     * no allowed codec.
     */
    private static final int CAST_CODEC_DEFAULT = R.string.codec_chromecast;
    /**
     * While true, the base codec list is used even if the cast connection is still reported. reset
     * clears it, and so does checkResetCodecForLocalPlayback when no codec change is needed.
     */
    private boolean mIsCastDisconnectInProgress = false;


    public CastVideoCodecs(Context context)
    {
        super(context);
    }


    /**
     * Returns false when the activity has no cast helper.
     */
    private boolean checkCastConnected(Context context)
    {
        Logging.logInfoIfEnabled(TAG, "checkCastConnected :: Invoked...", 3);
        boolean result = false;

        // Get cast helper instance from activity.
        CastHelper helper = getActivityCastHelper(context);
        if (helper != null)
        {
            result = helper.isConnected();
        }

        Logging.logInfoIfEnabled(TAG, "checkCastConnected :: Completed....result = " + Boolean.toString(result), 3);
        return result;
    }


    /**
     * The context must be a FenberenActivity, or the cast throws ClassCastException. Returns null
     * unless the activity is also a CastActivity.
     */
    private CastHelper getActivityCastHelper(Context context)
    {
        CastHelper result = null;

        // Get cast helper instance from activity.
        FenberenActivity activity = (FenberenActivity) context;
        if (activity != null)
        {
            if (activity instanceof CastActivity)
            {
                result = ((CastActivity) activity).mCastHelper;
            }
        }

        return result;
    }


    /**
     * Reads fenberen_cast_session_data.currentFenberenCodec from the remote media custom data. Returns
     * null when there is no helper, no connection, no media info or a missing key.
     */
    private String getCodecFromCastSessionData()
    {
        String result = null;
        CastHelper helper = getActivityCastHelper(context);
        if (helper != null)
        {
            MediaInfo remoteInfo = null;

            //Get remote media info from the cast helper
            try
            {
                remoteInfo = helper.getRemoteMediaInformation();
            } catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            } catch (NoConnectionException e)
            {
                e.printStackTrace();
            }

            if (remoteInfo != null)
            {
                //Get custom data from MediaInfo
                try
                {
                    JSONObject customData = remoteInfo.getCustomData();
                    if (customData != null)
                    {
                        JSONObject sessionData = customData.getJSONObject("fenberen_cast_session_data");
                        result = sessionData.get("currentFenberenCodec").toString();
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Returns true only when it switched to the dynamic default. That needs a codec that is not
     * allowed and differs from that default. Only the false branch clears both in-progress flags.
     */
    public boolean checkResetCodecForLocalPlayback(Fragment playerFragment)
    {
        // Check to see if the currently selected codec matches the dynamic default as defined in the VideoCodecs class.
        // If it doesn't match then we need to reset codec since we're about to revert to local playback better suited for this device's connection...and since
        // we can't assume that the selected cast codec will even be allowed in local playback...we will just set to the dynamic default for this device.

        boolean result;
        String dynamicDefaultCodec = getDynamicProgressiveStreamCodec(FenberenApplication.Fenberen, qHasHLSPreference);
        String currentApplicationCodec = FenberenApplication.Fenberen.preferredVideoCodec;
        if (!checkCodecAllowed(currentApplicationCodec) && !currentApplicationCodec.equals(dynamicDefaultCodec))
        {
            result = true;
            checkUpdateApplicationAndFragmentCodec(playerFragment, dynamicDefaultCodec);
        } else
        {
            result = false;
            mIsCastDisconnectInProgress = false;
            mIsCodecReloadInProgress = false;
        }
        return result;
    }


    @Override
    public int getCodecsArrayResource()
    {
        // If a cast disconnect is NOT in progress and a cast connection IS available then return the cast codecs array.
        // Otherwise continue with VideoCodecs framework logic.
        if (!mIsCastDisconnectInProgress && checkCastConnected(this.context))
        {
            return R.array.codecs_array_chromecast;
        } else
        {
            return super.getCodecsArrayResource();
        }
    }


    @Override
    public void reset()
    {
        // Resets the base state first, then clears the cast flag.
        super.reset();
        mIsCastDisconnectInProgress = false;
    }


    /**
     * Uses the session codec when it is allowed, otherwise the resource default.
     */
    void setCodecForChromecastPlayback(Fragment playerFragment)
    {
        Logging.logInfoIfEnabled(TAG, "setCodecForChromecastPlayback :: " + "Invoked...", 3);
        String codecFromCastSession = getCodecFromCastSessionData();

        if (codecFromCastSession != null && checkCodecAllowed(codecFromCastSession))
        {
            Logging.logInfoIfEnabled(TAG, "setCodecForChromecastPlayback :: Set new local codec from cast session :: " + codecFromCastSession, 3);
            // Compares ignoring case, so a codec differing only in case does not trigger
            // setNewApplicationCodec.
            if (!FenberenApplication.Fenberen.preferredVideoCodec.equalsIgnoreCase(codecFromCastSession))
            {
                setNewApplicationCodec(codecFromCastSession, null);
            } else
            {
                Logging.logInfoIfEnabled(TAG, "Cast codec already matches local codec...not calling setNewApplicationCodec!", 3);
            }
        } else
        {
            Logging.logInfoIfEnabled(TAG, "setCodecForChromecastPlayback :: " + "Can't derive codec from cast session....defaulting to CAST_CODEC_DEFAULT", 3);
            checkUpdateApplicationAndFragmentCodec(playerFragment, this.context.getString(CAST_CODEC_DEFAULT));
        }
    }


    void setIsCastDisconnectInProgress(boolean value)
    {
        mIsCastDisconnectInProgress = value;
    }
}
