package com.fenberen.core.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragmentCast;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Chooses, saves and shows the video codec. Each entry of the codec array resource is
 * "key|label:codec"; parseStringArray keeps the part after "|", and the picker and
 * updateFragmentCodec split it on ":" into the label shown and the codec tag.
 */
public class VideoCodecs
{
	private static final String TAG = "VideoCodecs";
	
	public final static String PREFERRED_CODEC = "preferredCodec";
	
	public final static int CONNECTION_TYPE_ETHERNET = 0, CONNECTION_TYPE_WIFI = 1;
	
	//--Instance Variables
	//----------------------------------------------------------
	protected Context context;
	private SharedPreferences sp;
	private QuickAction quickAction;
	protected boolean mIsCodecReloadInProgress = false; //a flag to tell this object that a codec reload is in progress or not
	//Remote Switcher
	protected boolean qHasHLSPreference = false; //whether the preferred codec is an HLS codec
	//----------------------------------------------------------
	
	//--Constructors
	//----------------------------------------------------------
	public VideoCodecs(Context context)
	{
		this.context = context;
		
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}
	//----------------------------------------------------------
	
	//--Instance Methods
	//----------------------------------------------------------
	/**
	 * Tries to figure out the location of the supplied codec based on the location of the codec array resource item returned from getCodecsArrayResource
	 * @param codec - the codec to be checked
	 * @return the location of the codec, or -1 if it is not in the array
	 */
	private int getCodecLocation(String codec)
	{
		int location;
		// The returned location is an index into the SparseArray (valueAt order), not the numeric
		// key taken from the resource, so it is only the same as a key when keys are 0..n-1.
		SparseArray<String> codecs = parseStringArray(getCodecsArrayResource());
		for (location = 0; location < codecs.size(); location++)
		{
			// The array is parsed again on each pass, so the resource is re-read once per entry.
			String codecToCheck = parseStringArray(getCodecsArrayResource()).valueAt(location);
			String codecTag = codec;
			
			//Strip the label from a label:codec tag
			if(codecTag.contains(Pattern.quote(":")))
			codecTag = codecTag.split(Pattern.quote(":"))[1];
			// A "label:codec" argument is reduced to its codec part; a bare codec tag passes
			// unchanged.
			if(codecTag.contains(":"))	codecTag = codecTag.split(Pattern.quote(":"))[1];
			
			// This is a substring match, so a short tag such as "high" also matches an entry
			// holding "veryhigh", and the first entry that matches wins.
			if(codecToCheck.contains(codecTag))
				break;
		}
		// The loop only stops early on a match, so reaching the end means "not found".
		if (location >= codecs.size()) location = -1;
		
		if (location != -1) Logging.logInfoIfEnabled(TAG, "checkCastCodecIsAndroidCodec :: Found codec " + codec + " in android array of codecs.", 4);
		else Logging.logInfoIfEnabled(TAG, "checkCastCodecIsAndroidCodec :: Could not find codec " + codec + " in android array of codecs.", 5);
		
		return location;
			
	}
	
	/**
	 * Determines the best video codec (by codec tag) to play with - relative to current network availability and HLS preference
	 * @param mHasHDPreference - specifies whether this client has HLS or not
	 * @return - the preferred video codec by codec tag
	 */
	protected static String getDynamicProgressiveStreamCodec(FenberenApplication app, boolean mHasHDPreference)
	{
		String codecToPlay;
		
		// Ethernet, WiFi or the highQualityTV flag counts as a good connection; anything else gets
		// the low-bandwidth tag.
		if (app.highQualityTV || app.checkConnection(CONNECTION_TYPE_ETHERNET) || app.checkConnection(CONNECTION_TYPE_WIFI)) //we have good connection...load most highest quality codec possible
		{
			// For example, an HLS client that is 4K-capable and on WiFi gets "HLS-4K", while a
			// non-HLS client on another connection gets "medium".
			if(mHasHDPreference)
				codecToPlay = app.is4kCapable() ? "HLS-4K" : "HLS-High";
			else codecToPlay = "veryhigh";
		}
		else
			codecToPlay = mHasHDPreference ? "HLS-Low" : "medium";
		
		return codecToPlay;
	}
	
	private boolean isCurrentCodec(String codec)
	{
		boolean isCurrentCodec = false;
		
		// A saved preference wins. The default codec from Utils is compared with the ",codec:"
		// prefix it carries, so a bare tag is matched against ",codec:<tag>".
		String prefCodecTag = sp.getString(PREFERRED_CODEC, null);
		if(prefCodecTag != null)
			isCurrentCodec = prefCodecTag.equals(codec);
		else
		{
			String defaultCodec = Utils.getCodec(FenberenApplication.Fenberen);
			isCurrentCodec = (",codec:"+codec).equals(defaultCodec);
		}
		
		return isCurrentCodec;
	}
	
	/**
	 * Gets all codec label tags and codec tags returned from the getCodecsArrayResource array resource ID.
	 * @return an SparseArray filled with all the labels and tags from a codec resource array ID
	 */
	public SparseArray<String> parseStringArray(int array_res_id)
	{
		//As a rule of thumb, don't call this method to create a static or permanent object because it can only be called from a non static context
		String[] codecs = context.getResources().getStringArray(array_res_id);
		
		// Capacity is only a hint. Entries are keyed by the number before "|", so keys that repeat
		// overwrite each other, and parsedItem[0] must be an integer or valueOf throws.
		SparseArray<String> sparseCodecs = new SparseArray<String>(codecs.length);
		for (String item : codecs)
		{
			// "|" is a regex metacharacter, so it is quoted; an entry without "|" makes
			// parsedItem[1] throw.
			String[] parsedItem = item.split(Pattern.quote("|"));		
			sparseCodecs.put(Integer.valueOf(parsedItem[0]), parsedItem[1]);
		}	
		return sparseCodecs;
	}
	
	/**
	 * Checks whether the codec tag supplied exists in the array returned from getCodecsArrayResource.
	 * @return - whether or not the codec is a part of the user's allowed codec array
	 */
	protected boolean checkCodecAllowed(String codecTag)
	{
		boolean isCodecAllowed = true;
		
		//If we don't find the codecTag supplied in the Codec Array, return false, otherwise, true
		if(getCodecLocation(codecTag) == -1) 
			isCodecAllowed = false;
		
		return isCodecAllowed;
	}
	
	/**
	 * Checks, make sure a codec is supported by checkCodecAllowed sets it as the current codec on the player Fragment and itself
	 * @param currentDynamicFenberenFragment - the current Fenberen Fragment playing a video
	 * @param codecTag - the codec tag to set to the application and fragment
	 */
	protected void checkUpdateApplicationAndFragmentCodec(Fragment currentDynamicFenberenFragment, String codecTag)
	{
		// The compare ignores case, so "hls-high" and "HLS-High" count as the same codec and no
		// reload happens.
		if(!FenberenApplication.Fenberen.preferredVideoCodec.equalsIgnoreCase(codecTag) && checkCodecAllowed(codecTag))
		{
			//--If the current codec is different than what user wants, change the preferredVideoCodec value
			if(currentDynamicFenberenFragment != null)
			{
				// if the current fragment is a  VideoPlayingFragment, then reload the codec in the fragment,
					if (currentDynamicFenberenFragment instanceof VideoPlayingFragment)
					{
						updateFragmentCodec(currentDynamicFenberenFragment, codecTag);
					}
					else
					{
						setNewApplicationCodec(codecTag, null);
					}
			}
			else Logging.logInfoIfEnabled(TAG, "checkUpdateApplicationAndFragmentCodec :: currentDynamicFenberenFragment is null!", 5);
		}
		else Logging.logInfoIfEnabled(TAG, "Request to set cast codec has been ignored.  It's already the current codec or the codec is not in the codec array returned from getCodecsArrayResource.", 5);
	}
	
	/**
	 * Sets the preferredCodec in FenberenApplication to the best codec for the current connection and HLS preference, and saves it to the shared preferences
	 */
	@SuppressLint("ApplySharedPref")
	public void setBestDynamicProgressiveStreamVideoCodec()
	{
		// The tag comes from qHasHLSPreference as it stands now, so it reflects the last codec set
		// through setNewApplicationCodec.
		FenberenApplication.Fenberen.preferredVideoCodec =  getDynamicProgressiveStreamCodec(FenberenApplication.Fenberen, qHasHLSPreference);
		// commit() writes synchronously, so the preference is saved before this returns; the lint
		// warning is suppressed for that reason.
		PreferenceManager.getDefaultSharedPreferences(FenberenApplication.Fenberen).edit().putString(PREFERRED_CODEC, FenberenApplication.Fenberen.preferredVideoCodec).commit();
	}
	
	/**
	 * Checks the codec allowed status using checkCodecAllowed, then sets the new codec location to the sharedPrefernces if the codec is different then what has been provided.  Gives the view HD indication if view was provided, nothing happens otherwise.
	 * @param codecTag the label:codec tag of a codec to set to the application
	 * @param codecTagView the view to indicate the new codec settings on, null is a valid argument
	 * @return whether the new codec was saved; false if the codec is already set or not allowed
	 */
	public boolean setNewApplicationCodec(String codecTag, @Nullable View codecTagView)
	{
		boolean success = false;
		
			String currentCodec = FenberenApplication.Fenberen.preferredVideoCodec;

			// Matching here ignores case, the same as in checkUpdateApplicationAndFragmentCodec.
			if (currentCodec != null && FenberenApplication.Fenberen.preferredVideoCodec.equalsIgnoreCase(codecTag))
			{
				Logging.logInfoIfEnabled(TAG, "setNewApplicationCodec :: Requested codec is already set...not changing preferred codec", 3);
			}
			else if(checkCodecAllowed(codecTag))
			{
				//If we have HLS, update the preference, otherwise set qHasHLSPreference to false
				if (codecTag.equalsIgnoreCase("HLS-Chromecast"))
					qHasHLSPreference = FenberenApplication.Fenberen.preferredVideoCodec.contains("HLS");
				else
					qHasHLSPreference = codecTag.contains("HLS") && !codecTag.contains("chromecast") ? true : false; 
				
				// The in-memory codec is set before the commit, so it changes even when commit
				// returns false.
				FenberenApplication.Fenberen.preferredVideoCodec = codecTag;
				SharedPreferences.Editor e = sp.edit();
				e.putString(PREFERRED_CODEC, codecTag);
				success = e.commit();
				if(success)
				{
					if(codecTagView != null)
					{
						Logging.logInfoIfEnabled(TAG, "A View has been provided to this method....updating the view's text color", 4);
						indicateHD(codecTagView, codecTag);
					}
					else Logging.logInfoIfEnabled(TAG, "A View has not been provided to this method...could not update the view's text color to indicate HD", 5);
				}
			}
			else Logging.logInfoIfEnabled(TAG, "setNewApplicationCodec :: Requested codec is not allowed as defined by the codec array resource id returned from getCodecsArrayResource", 5);
		return success;
	}
	
	//Quick Action
	//---------------------------------------
	/**
	 * Shows a codec picker quick action drop down. To dismiss this menu programmatically, call this class's dismissCodecPicker
	 * @param pickerAnchor the View to anchor the picker to
	 * @param itemClickListener - the item click listener to apply to each code item respective to the order they're put into the quick action in
	 */
	public void showCodecPicker(View pickerAnchor, QuickAction.OnActionItemClickListener itemClickListener)
	{
		Logging.logInfoIfEnabled(TAG, "showCodecPicker :: Showing Picker!", 3);
		SparseArray<String> codecs = parseStringArray(getCodecsArrayResource());

		// Each call builds a new QuickAction, which replaces the reference that dismissCodecPicker
		// uses.
		quickAction = new QuickAction(context, 1, "Video Quality");

		quickAction.setHorizontalOffset(FenberenActivity.getDPfromInt(50));
		quickAction.setBackgroundResource(R.drawable.selector_quick_action_popup);

		// codecs.get(i) looks up by key, so the picker assumes keys 0..n-1. The index i is the
		// action id, and updateFragmentCodec and the click listener rely on that order.
		for(int i =0; i< codecs.size(); i++)
		{
			// Each entry must hold ":", or parsedCodec[1] throws.
			String[] parsedCodec = codecs.get(i).split(Pattern.quote(":"));
			ActionItem action_item = new ActionItem(i, parsedCodec[0]);

			action_item.setSelected(isCurrentCodec(parsedCodec[1])); // We have to do a query on the codec tag, not the label that is displayed
			quickAction.addActionItem(action_item);
		}

		quickAction.setOnActionItemClickListener(itemClickListener);

		quickAction.show(pickerAnchor);

		// The animation style is set after show(), so it may only apply to later displays.
		quickAction.setAnimStyle(4);
	}

	/**
	 * Shows a codec picker with an OnDismissListener
	 * @param pickerAnchor - the View to anchor the picker to
	 * @param itemClickListener - the item click listener to apply to each code item respective to the order they're put into the quick action in
	 * @param dismissListener - the onDismissListener to apply the quick action
	 */
	public void showCodecPicker(View pickerAnchor, QuickAction.OnActionItemClickListener itemClickListener, QuickAction.OnDismissListener dismissListener)
	{
		showCodecPicker(pickerAnchor, itemClickListener);
		// The listener is attached after show(), so it belongs to the QuickAction just built by
		// the other overload.
		quickAction.setOnDismissListener(dismissListener);
	}
	
	/**
	 * Dismisses the showing codec picker if one is active
	 */
	public void dismissCodecPicker()
	{
		if(quickAction != null && quickAction.isQuickActionShowing())
			quickAction.dismiss();
	}
	//---------------------------------------

	/**
	 * Reloads the given fragment with the given codec
	 * @param fragment - the fragment to set the codec to
	 * @param codecName - the name of the codec that you would like the fragment to run
	 */
	public void updateFragmentCodec(Fragment fragment, String codecName)
	{
		String codecTag = null;
		// A null name falls back to the dynamic choice based on the current connection.
		if (codecName != null)
			codecTag = codecName;
		else codecTag = VideoCodecs.getDynamicProgressiveStreamCodec(FenberenApplication.Fenberen, qHasHLSPreference);
		
		final SparseArray<String> codecs = parseStringArray(getCodecsArrayResource());
		
		// sets the track's codec and position based on provided codec label
		for (int i = 0; i < codecs.size(); i++)
		{
			String sanitizedCodec = codecs.get(i).split(Pattern.quote(":"))[1];
			// An exact, case-sensitive match on the codec tag; if nothing matches, no reload
			// happens.
			if (sanitizedCodec.equals(codecTag))
			{
				// The cast assumes the fragment is a VideoPlayingFragmentCast and throws
				// ClassCastException otherwise.
				VideoPlayingFragmentCast videoPlayingFragment = (VideoPlayingFragmentCast)fragment;
				boolean resumePlayback = videoPlayingFragment.getIsConnectingDuringLocalPlayback();	
				HashMap<String, Boolean> codecMap = videoPlayingFragment.doCodecReload(null, i, i, false);
				// The reload map is told whether to resume, based on whether a cast connection was
				// being made during local playback.
				codecMap.put("autoPlayAfterReload", resumePlayback);
				videoPlayingFragment.onCodecChanged(codecMap);
				break;
			}
		}
	}

	
	/**
	 * Shows the chosen codec on the view: a Button's text color is set to babyblue for HD tags and
	 * white for the rest, while a TextView's text is set to the codec label.
	 */
	public void indicateHD(View view, String newCodec)
	{
		if(view != null)
		{
			//Button extends TextView, so Button has to be checked first
			if(view instanceof Button)
			{

				Logging.logInfoIfEnabled(TAG, "indicateHD :: Setting HD button text...", 3);
				int colorResource = -1;
				String codecTag = newCodec.contains(":") ? newCodec.split(":")[1] : newCodec;
				
				if(codecTag.equalsIgnoreCase("HLS-Chromecast") 
						|| codecTag.equalsIgnoreCase("HLS-High")
						|| codecTag.equalsIgnoreCase("HLS-Low")
						|| codecTag.equalsIgnoreCase("veryhigh")
						|| codecTag.equalsIgnoreCase("high"))
				{
					colorResource = R.color.babyblue;
					Logging.logInfoIfEnabled(TAG, "indicateHD :: HD button text color set to baby blue", 3);
				}
				else 
				{
					colorResource = R.color.white;
					Logging.logInfoIfEnabled(TAG, "indicateHD :: HD button text color set to white", 3);
				}
				
				((Button)view).setTextColor(ContextCompat.getColor(context, colorResource));
			}
			else if(view instanceof TextView)
			{
				int mCodecLocation = getCodecLocation(newCodec);
				if(mCodecLocation != -1)
				{
					// This relies on getCodecLocation returning an index that works with valueAt.
					String codecLabel = parseStringArray(getCodecsArrayResource()).valueAt(mCodecLocation).split(Pattern.quote(":"))[0];
					((TextView)view).setText(codecLabel);
				}
				else
					Logging.logInfoIfEnabled(TAG, "indicateHD :: Could not set the text.", 6);
			}
			else
				Logging.logInfoIfEnabled(TAG, "Couldn't derive the View's type.  Not changing the view's text color", 5);
		}
	}
	
	/**
	 * Determines the proper codec resource array ID constant based on the user's application state
	 * @return the codec resource array ID constant from R.array.<codec_resource_array>
	 */
	public int getCodecsArrayResource()
	{
		int codecs_res_id = -1;
		
		// A 4K-capable device gets the 4K array; every other device uses the HLS array.
		if(FenberenApplication.Fenberen.is4kCapable())
			codecs_res_id = R.array.codecs_array_4k;
		else
			codecs_res_id = R.array.codecs_array_hls;
		
		return codecs_res_id;
	}
	
	//Resetters
	//----------------------
	public void reset()
	{
		mIsCodecReloadInProgress = false;
	}
	//----------------------
	//----------------------------------------------------------
	
	//--Member Accesors
	//----------------------------------------------------------
	public boolean getIsCodecReloadInProgress() {return mIsCodecReloadInProgress;}
	
	public void setIsCodecReloadInProgress(boolean param){mIsCodecReloadInProgress = param;}
	//----------------------------------------------------------
}
