/*
 * Fetches lists of promotional "stages" from the stage/getlist API, keeps them per layout, and
 * turns a tapped stage into navigation. Lists come either from a blocking call (getStageImages) or
 * from an async request whose reply passes through apiStagesReturnedListener. That listener
 * filters the entries, stores them in the application-wide loadedstages cache and the per-layout
 * arrays, and then forwards them to the caller's listener. A tap reaches stageItemClick through
 * stageItemClickListener. A non-negative concert_id opens a concert, while a negative one selects
 * an action that fills an Intent and hands it to doStageSelection. Static helpers build the
 * request arguments, recover the stage type from those arguments, and size a stage image from its
 * width.
 */
package com.syrelia.json;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stage {
    private static final String TAG = "Stage";
	
	/**
	 * Type and size values are sent as request arguments. getStageType later recognizes a request
	 * by searching its argument string for "size:" plus a size or "type:" plus a type, so changing
	 * these strings changes that classification.
	 */
	public static final String LANDSCAPE_STAGE_API_TYPE = "ipad";
	public static final String LANDSCAPE_STAGE_API_SIZE = "ipad wide";

	public static final String PORTRAIT_STAGE_PHONE_API_TYPE = "iphone";
	public static final String PORTRAIT_STAGE_PHONE_API_SIZE = "iphone retina";

	public static final String PORTRAIT_STAGE_TABLET_API_TYPE = "ipad";
	public static final String PORTRAIT_STAGE_TABLET_API_SIZE = "ipad portrait";

	
	public static final String CENTER_STAGE_API_TYPE = "menu";

	public static final String MINI_PROMO_STAGE_API_TYPE = "mini promo";
	
	/**
	 * Negative concert_id values mark action stages rather than concerts. stageItemClick matches
	 * these exactly, except -700 and -800, which are matched only as the first four characters of
	 * concert_id.
	 */
	public static final int ACTION_BROWSE_SESSION_DOCUMENTARIES = -540;

	public static final int ACTION_ITUNES_MAKE_MONEY = -550;
	
	public static final int ACTION_SUBSCRIBE = -500;

	public static final int ACTION_QELLOTV = -510;

	public static final int ACTION_CREATE_SETLIST = -520;

	public static final int ACTION_SETLISTS = -530;

	public static final int ACTION_BROWSE_WITH_EXTRA_PARAMS = -700;

    public static final int ACTION_FENBEREN_TV_WITH_CHANNEL = -800;

    /**
     * Last parsed stage map. Both the blocking path and the async path overwrite it, so whichever
     * finished last wins.
     */
    private HashMap stageinfo;
	/**
	 * Stage map arrays per layout. They are null until loaded, are set to null again when a parse
	 * fails, and setStages replaces the portrait and landscape arrays together.
	 */
	private Object[] portraitStages;
	private Object[] landscapeStages;
	private Object[] menuCenterStages;
	/**
	 * Filled only through setMiniPromoStageImages. Async mini promo replies fall to the listener's
	 * default branch and never reach this field.
	 */
	private ArrayList<HashMap<String, Object>> miniPromoStages;
	/**
	 * Values returned by getStageType, which the reply listener switches on.
	 */
	public static final int STAGE_TYPE_PORTRAIT = 0;
	public static final int STAGE_TYPE_LANDSCAPE = 1;
	public static final int STAGE_TYPE_MENU = 2;
	public static final int STAGE_TYPE_MINI_PROMO = 3;

	/**
	 * Width-to-height divisors for dynamicStageImageWidthAndHeight. An image's height is its
	 * screen width divided by the ratio chosen for that width.
	 */
	public static final float STAGE_ASPECT_RATIO_NORMAL_PORT_800 = 1.6842105f;
	public static final float STAGE_ASPECT_RATIO_NORMAL_PORT_768 = 1.6842105f;
    public static final float STAGE_ASPECT_RATIO_NORMAL_PORT_720 = 1.682243f;
	
	public static final float STAGE_ASPECT_RATIO_TABLET_PORT_800 = 2.5559106f;
	public static final float STAGE_ASPECT_RATIO_TABLET_PORT_768 = 2.56f;
    public static final float STAGE_ASPECT_RATIO_TABLET_PORT_720 = 2.5622776f;

	public static final float STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_1280 = 3.4133334f;
	public static final float STAGE_ASPECT_RATIO_TABLET_7IN_NO_OSBAR_LAND_1024 = 3.4133334f;
	public static final float STAGE_ASPECT_RATIO_TABLET_10IN_NO_OSBAR_LAND_2560 = 3.4133334f;
	
	public static final float STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_800 = 3.4188035f;
	
	public static final float STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1196 = 3.4171429f;
	public static final float STAGE_ASPECT_RATIO_TABLET_10IN_OSBAR_LAND_2392 = 3.4122682f;

	public static final float STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1200 = 3.409091f;

    public static final float STAGE_ASPECT_RATIO_TV = 3.410302f;

	
	/**
	 * When true, navigation goes through NavDrawerActivity fragment selection instead of
	 * startActivity. The Fragment constructor or setIsInsideFragment sets it.
	 */
	private boolean isInsideFragment = false;
	
	/**
	 * Used as a plain Context, but also cast to FenberenActivity or NavDrawerActivity in
	 * openConcert, doStageSelection and the subscribe action. It must be such an activity whenever
	 * those paths run.
	 */
	private Context context;
	
	private UserProfile up;
	
	/**
	 * Caller's listener for getStageImagesNew. Each call replaces it, so if two requests overlap,
	 * both replies reach the most recent listener.
	 */
	private FenberenApiSyncListener activityListener;

	public static final String GET_STAGES_LIST = "stage/getlist";
	
	private Gson gson;
	
	/**
	 * Handles every stage/getlist reply, both fresh network replies and cache hits from
	 * getStageImagesNew. It ends by forwarding to activityListener, even when _stageinfo is null.
	 */
	private FenberenApiSyncListener apiStagesReturnedListener = new FenberenApiSyncListener()
	{
		@Override
		public void onResponseReceived(HashMap _stageinfo, String apiName, String jsonArgRequested, String jsonData)
		{
			if(_stageinfo != null)
			{
				JSONObject jsonObject = null;
				
				try 
				{
					jsonObject = new JSONObject(jsonData);			
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}				
				
				
				try 
				{
					// Rebuilds the reply around a filtered stages array. This way the cached JSON
					// and the deserialized map both omit the dropped entries.
					ArrayList<JSONObject> new_stages = new ArrayList<JSONObject>();
					JSONArray jstages = jsonObject.getJSONArray("stages");
					
					// The filters match substrings of each entry's JSON text, not particular
					// fields. Any entry whose text contains "-550" (the ACTION_ITUNES_MAKE_MONEY
					// value) is dropped for every user. Any entry containing "subscription" is
					// dropped only when FenberenActivity.isUserSubscribed() is true.
					for(int i = 0; i < jstages.length(); i++)
					{
						//Ignore iTunes stages
						if (jstages.get(i).toString().contains("-550"))
						{
							continue;
						}
						//If stage is for non-subscribed users, and user is subscribed, ignore it
						if(jstages.get(i).toString().contains("subscription") && FenberenActivity.isUserSubscribed())
						{
							continue;
						}
						else
						{
							// Assumes each array element is a JSONObject; any other element type
							// throws ClassCastException here.
							new_stages.add((JSONObject)jstages.get(i));
						}
					}
					
					JSONArray estages = new JSONArray(new_stages);
					JSONObject finalJsonObject = new JSONObject();
					finalJsonObject.put("stages", estages);
					
					jsonData = finalJsonObject.toString();
					// Both _stageinfo and jsonData now hold the filtered versions, so the
					// forwarded reply is filtered as well.
					_stageinfo = (HashMap) GeneralObjectDeserializer.fromJson(jsonData);	
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				// getStageType throws IllegalArgumentException for arguments it cannot classify.
				// Mini promo replies reach the default branch, so they update no field and no
				// cache entry but are still forwarded.
				switch(getStageType(jsonArgRequested))
				{
					case STAGE_TYPE_LANDSCAPE:
						try
						{
							stageinfo = _stageinfo;
							// Caches the filtered JSON under the request's argument string. A
							// missing stages value leaves the array null. A non-array value makes
							// the cast throw, and the catch then sets the array to null.
							FenberenApplication.Fenberen.loadedstages.put(jsonArgRequested, jsonData);
							landscapeStages = stageinfo.get("stages") != null?(Object[]) stageinfo.get("stages"):null;
						}
						catch(Exception ex)
						{
							landscapeStages = null;
						}				
						break;
					case STAGE_TYPE_PORTRAIT:
						try
						{
							stageinfo = _stageinfo;
							FenberenApplication.Fenberen.loadedstages.put(jsonArgRequested, jsonData);
							portraitStages = stageinfo.get("stages") != null?(Object[]) stageinfo.get("stages"):null;
						}
						catch(Exception ex)
						{
							portraitStages = null;
						}
						break;					
					case STAGE_TYPE_MENU:
						try
						{
							stageinfo = _stageinfo;
							FenberenApplication.Fenberen.loadedstages.put(jsonArgRequested, jsonData);
							menuCenterStages = stageinfo.get("stages") != null?(Object[]) stageinfo.get("stages"):null;
						}
						catch(Exception ex)
						{
							menuCenterStages = null;
						}
						break;
					default:
				}
			}
			
			// Called after the fields are updated, so the listener can read getPortraitStages,
			// getLandscapeStages or getCenterStageStages right away.
			activityListener.onResponseReceived(_stageinfo, apiName, jsonArgRequested, jsonData);
		}
	};

	/**
	 * Classifies an argument string shaped like the output of buildStageGalleryJsonString. The
	 * checks run in order: portrait size without type:menu, then landscape size, then type:menu,
	 * then type:mini promo. Example: "..., type:menu, size:iphone retina" is not portrait because
	 * of type:menu and is not landscape, so it is MENU. "..., type:ipad, size:ipad wide" is
	 * LANDSCAPE.
	 */
	public static int getStageType(String jsonArgRequested)
	{
		//determine if the stage type is either landscape or portrait based on if it has chosen landscape args
		if((jsonArgRequested.contains("size:" + Stage.PORTRAIT_STAGE_PHONE_API_SIZE) 
				|| jsonArgRequested.contains("size:" + Stage.PORTRAIT_STAGE_TABLET_API_SIZE))
				&& !jsonArgRequested.contains("type:" + Stage.CENTER_STAGE_API_TYPE))
		{
			//is portrait stage
			return STAGE_TYPE_PORTRAIT;
		}
		
		else if(jsonArgRequested.contains("size:"+Stage.LANDSCAPE_STAGE_API_SIZE)){
			//is landscape stage
			return STAGE_TYPE_LANDSCAPE;
		}
		
		else if(jsonArgRequested.contains("type:" + Stage.CENTER_STAGE_API_TYPE))
		{
			//is center/menu stage
			return STAGE_TYPE_MENU;
		}
		
		else if(jsonArgRequested.contains("type:" + Stage.MINI_PROMO_STAGE_API_TYPE))
		{
			//is mini promo stage
			return STAGE_TYPE_MINI_PROMO;
		}
		
		// Reached when no marker matches, for example a string that carries only "size:small" and
		// no type.
		throw new IllegalArgumentException("The correct stage type could not be determined!");
	}
	
	/**
	 * This constructor leaves isInsideFragment false, so navigation uses startActivity unless
	 * setIsInsideFragment(true) is called later.
	 */
	public Stage(Context context, UserProfile up)
	{
		gson = new GsonBuilder().create();
		this.up = up;
		this.context = context;
	}

	/**
	 * Takes the fragment's host activity as the context. getActivity() returns null for a fragment
	 * that is not attached, which would leave context null.
	 */
	public Stage(Fragment context, UserProfile up) {
		isInsideFragment = true;
		gson = new GsonBuilder().create();
		this.up = up;
		this.context = context.getActivity();
	}	

	/*
	 * Gets the stage list, from the global cache when available.
	 * Then stores its stages in an array of objects as the portrait stages.
	 * Call getPortraitStages() when you would like to retrieve this array.
	 */
	
	public HashMap getStageImages(int webService, int secureWebService)
	{
		// The arguments then carry no type, so the cache key is the token JSON followed by ",
		// size:small".
		return getStageImages(webService, secureWebService, "small");  //default to "small" images
	}
	
	/**
	 * Blocking path. It looks up loadedstages by the token JSON plus the size, and fetches
	 * stage/getlist through JSONHandlers only on a miss. Unlike the async path, it applies no
	 * filtering, and it updates only stageinfo and portraitStages.
	 */
	public HashMap getStageImages(int webService, int secureWebService, String size)
	{	
		String jsonArgs = up.getToken().getJsonString()+ ", size:"+size;		
		String jsonData = FenberenApplication.Fenberen.loadedstages.get(jsonArgs);
		
		if(jsonData == null)
		{
			jsonData = JSONHandlers.getJSONData(context, GET_STAGES_LIST, JSONHandlers.wrapJSONArgs(jsonArgs),webService,secureWebService,FenberenApplication.getFenberenPackageUserAgent(context));
		}
		
		
		try
		{	
			stageinfo = (HashMap)GeneralObjectDeserializer.fromJson(jsonData);
			// A JSON string that fails to parse throws on the line above and is never cached. Data
			// that is reused from the cache is simply stored again.
			FenberenApplication.Fenberen.loadedstages.put(jsonArgs, jsonData);
			portraitStages = stageinfo.get("stages") != null?(Object[]) stageinfo.get("stages"):null;
			return stageinfo;
		}
		catch(Exception ex)
		{
			portraitStages = null;
			return null;
		}
	}

	/**
	 * Async path. On a cache hit, the reply is handled synchronously, so the listener has already
	 * run when this returns true. Otherwise a request is started, and true means only that it was
	 * launched. It returns false only if building or starting the request throws.
	 */
	public boolean getStageImagesNew(Token token, Context context,
			FenberenApiSyncListener listener, String type, String size,
			int webService, int secureWebService) {
		Logging.logInfoIfEnabled(TAG, "Getting Stage Images....", 3);

		// Must be assigned before either branch below, because apiStagesReturnedListener forwards
		// to this field.
		this.activityListener = listener;

		String stageArgs = buildStageGalleryJsonString(token, type, size);
		// The lookup key is the wrapped argument string, while the listener passes the unwrapped
		// stageArgs to the caller.
		String jsonStr = FenberenApplication.Fenberen.loadedstages.get(JSONHandlers
				.wrapJSONArgs(stageArgs).toString());
		if (jsonStr != null) {
			apiStagesReturnedListener.onResponseReceived(
					(HashMap) GeneralObjectDeserializer.fromJson(jsonStr),
					GET_STAGES_LIST, stageArgs, jsonStr);
			return true;
		}

		// The request map carries the internal listener rather than the caller's. The reply
		// therefore goes through filtering and caching before it reaches listener.
		HashMap argsMap = new HashMap();
		try {
			argsMap.put("FenberenApiSyncListener", this.apiStagesReturnedListener);
			argsMap.put("Context", context);
			argsMap.put("ApiService", GET_STAGES_LIST);
			argsMap.put("wrappedJsonString",JSONHandlers.wrapJSONArgs(stageArgs));
			argsMap.put("isSecure", true);
			argsMap.put("webService", webService);
			argsMap.put("secureWebService", secureWebService);
			argsMap.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
			FenberenApiAsync.START_API_REQUEST(argsMap);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Example: type "iphone" with size "iphone retina" gives the token JSON followed by ",
	 * type:iphone, size:iphone retina", which getStageType classifies as PORTRAIT.
	 */
	public static String buildStageGalleryJsonString(Token token,
			String type, String size) {
		return token.getJsonString() + ", type:" + type + ", size:" + size;
	}

	/**
	 * Empties the cache shared by every Stage instance. The next stage request for any arguments
	 * fetches again.
	 */
	public static void clearGloballyCachedGalleryStages() {
		if (FenberenApplication.Fenberen.loadedstages != null) {
			FenberenApplication.Fenberen.loadedstages.clear();
		}
	}

   /**
    * Maps a concept ID to a browse label. Unknown IDs give the four-letter string "null" rather
    * than a null reference, and callers test for it with equals("null"). IDs 38 to 43 are decades
    * and 47 to 51 are alphabet ranges, which matches the ranges in parseParamsFromConcertId.
    */
   public static String mapIDtoStringName(int conceptId)
    {
        String concertGenreName;

        switch(conceptId) {
            case 47:
                concertGenreName = "A-E";
                break;
            case 48:
                concertGenreName = "F-J";
                break;
            case 49:
                concertGenreName = "K-O";
                break;
            case 50:
                concertGenreName = "P-T";
                break;
            case 51:
                concertGenreName = "U-Z";
                break;
            case 18:
                concertGenreName = "Country";
                break;
            case 27:
                concertGenreName = "R&b";
                break;
            case 25:
                concertGenreName = "World";
                break;
            case 23:
                concertGenreName = "Folk";
                break;
            case 67:
                concertGenreName = "Instrumental";
                break;
            case 61:
                concertGenreName = "Metal";
                break;
            case 58:
                concertGenreName = "New Wave";
                break;
            case 63:
                concertGenreName = "Indie";
                break;
            case 20:
                concertGenreName = "Alternative";
                break;
            case 30:
                concertGenreName = "Pop";
                break;
            case 36:
                concertGenreName = "Electronic";
                break;
            case 34:
                concertGenreName = "Funk";
                break;
            case 33:
                concertGenreName = "Disco";
                break;
            case 32:
                concertGenreName = "Soul";
                break;
            case 59:
                concertGenreName = "Punk";
                break;
            case 65:
                concertGenreName = "Progressive Rock";
                break;
            case 66:
                concertGenreName = "Classic Rock";
                break;
            case 38:
                concertGenreName = "1960-1970";
                break;
            case 39:
                concertGenreName = "1970-1980";
                break;
            case 40:
                concertGenreName = "1980-1990";
                break;
            case 41:
                concertGenreName = "1990-2000";
                break;
            case 42:
                concertGenreName = "2000-2010";
                break;
            case 43:
                concertGenreName = "Current";
                break;
            case 64:
                concertGenreName = "Festivals And Events";
                break;
            case 28:
                concertGenreName = "Hip Hop";
                break;
            case 60:
                concertGenreName = "Singer Songwriter";
                break;
            case 68:
                concertGenreName = "Jam Bands";
                break;
            case 26:
                concertGenreName = "Jazz";
                break;
            case 35:
                concertGenreName = "Reggae";
                break;
            case 37:
                concertGenreName = "Documentary";
                break;
            case 22:
                concertGenreName = "Christian And Gospel";
                break;
            case 21:
                concertGenreName = "Blues";
                break;
            case 17:
                concertGenreName = "Rock";
                break;
            case 57:
                concertGenreName = "Oldies";
                break;
            case 81:
                concertGenreName = "Foreign";
                break;
            case 82:
                concertGenreName = "Biography";
                break;
            default:
                // Sentinel string checked by parseParamsFromConcertId and by the -800 action
                // branch.
                concertGenreName = "null";
                break;
        }
        return concertGenreName;
    }

	public int length(Object[] object) {
		return object.length;
	}
	
	public Object[] getPortraitStages()
	{	
		return portraitStages;
	}

	public Object[] getLandscapeStages()
	{	
		return landscapeStages;
	}



	public Object[] getCenterStageStages() {
		return menuCenterStages;
	}
	
	/**
	 * Replaces both landscapeStages and portraitStages from one combined array; a null argument
	 * leaves both unchanged. Each element must be a HashMap with a String under "type". A missing
	 * type throws NullPointerException at the equals call.
	 */
	public void setStages(Object[] menuCenterObjects)
	{
		if (menuCenterObjects == null) {
			return;
		}
		
		ArrayList<HashMap<String, Object>> landscapeStagesArrayList = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> portraitStagesArrayList = new ArrayList<HashMap<String, Object>>();			
		
		//Split up stage array into landscape and portrait objects
		for (int i = 0; i < menuCenterObjects.length; i++)
		{		
			HashMap<String, Object> tempStageObj = (HashMap<String, Object>) menuCenterObjects[i];
			// Compares the entry's type with LANDSCAPE_STAGE_API_SIZE ("ipad wide"). Only entries
			// whose type equals that exact value go to landscape; every other entry, including
			// type "ipad", goes to portrait.
			if(((String)tempStageObj.get("type")).equals(LANDSCAPE_STAGE_API_SIZE))
			{
				//add this to the landscape array
				landscapeStagesArrayList.add(tempStageObj);
			}
			
			else
			{
				//add this to portrait list
				portraitStagesArrayList.add(tempStageObj);
			}
		}
		
		// toArray copies into new arrays, so clearing the lists below does not empty the stored
		// arrays.
		this.landscapeStages = landscapeStagesArrayList.toArray();
		this.portraitStages = portraitStagesArrayList.toArray();
		landscapeStagesArrayList.clear();
		portraitStagesArrayList.clear();
	}

	public void setMiniPromoStageImages(
			ArrayList<HashMap<String, Object>> miniPromoStages) {
		this.miniPromoStages = miniPromoStages;
	}

	public ArrayList<HashMap<String, Object>> getMiniPromoStages() {
		return miniPromoStages;
	}
	

	/**
	 * The context must be a FenberenActivity, and a NavDrawerActivity when isInsideFragment is set,
	 * or the casts throw ClassCastException.
	 */
	private void openConcert(String concertID) 
	{
		((FenberenActivity)context).trackActivityEvent("Concert clickthrough","from stage",concertID,1);

	    /*Start Flurry Event Tracking*/
	    Map<String, String> stageEventParams= new HashMap<String, String>();
	    stageEventParams.put("Concert ID", concertID);
	    FlurryAgent.onEvent("Stage Click", stageEventParams);
	    
	    
		// This bundle is used only by the fragment navigation below. The TV path passes the ID as
		// an Intent extra instead.
		Bundle bundle = new Bundle();
		bundle.putString("id", concertID);
		bundle.putString("softback", "true");
		
		// TV builds load the concert activity by class name. If the class cannot be resolved or
		// started, the failure is only logged and nothing opens.
		if(FenberenApplication.isTVBuild()){
			try
            {
                Intent i = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(context, Class.forName("com.fenberen.fenberenGTV.ConcertViewGTV"));
                i.putExtra("id", concertID);
                context.startActivity(i);
                return;
			}
			catch(Exception e)
				{
				Logging.logInfoIfEnabled(TAG, "Opening Concert failed", 6);
				}
		}
		else{
			// On a non-TV build outside a fragment, no screen opens; only a log line is written.
			if(isInsideFragment)
			{
				((NavDrawerActivity)this.context).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 500L, bundle);
			}
			else
			{
				Logging.logInfoIfEnabled(TAG, "Couldn't execute Concert selection. Check your codez!",5);
			}
		}
	}
	
	public void setIsInsideFragment(boolean val)
	{
		this.isInsideFragment = val;
	}
	
	/**
	 * Records the event, then routes the intent one of three ways. TV builds rewrite the target
	 * through convertTargetForTV and start an activity. Inside a fragment, the target string
	 * becomes a FenberenFragmentEnum and the intent's extras become the fragment bundle, with no
	 * activity started. Otherwise, the target is used as a class name inside this app's package.
	 */
	public void doStageSelection(Intent i, String targetClass, String eventCategory, String eventAction, String eventLabel)
	{
		((FenberenActivity)context).trackActivityEvent(eventCategory, eventAction, eventLabel, 1);
		i.putExtra("softback", "true");
		
		if(FenberenApplication.isTVBuild()){
			i.setClassName(context, convertTargetForTV(targetClass));
		}
		else{
		
			if(isInsideFragment)
			{
				// Only the extras carry over to the fragment; the intent's action and data, such
				// as ACTION_SEARCH set by stageItemClick, are not passed on this path.
				NavDrawerActivity.FenberenFragmentEnum fragment = NavDrawerActivity.FenberenFragmentEnum.getEnumFromLegacyString(targetClass, context.getApplicationContext().getResources());
				((NavDrawerActivity)this.context).selectFenberenFragment(fragment, 0L, i.getExtras());
				return;
			}
			else
			{
				i.setComponent(new ComponentName(context.getPackageName(), targetClass));
			}	
		}
		context.startActivity(i);
	}

	/**
	 * Maps the browse, Fenberen TV and setlist screen names to TV activity class names, matching
	 * case-insensitively. Setlist view and setlist browse both go to the same TV class, and any
	 * other target passes through unchanged.
	 */
	private String convertTargetForTV(String targetClass)
	{
		if(targetClass.equalsIgnoreCase(context.getString(R.string.screen_Browse)))
		{
			return "com.fenberen.fenberenGTV."+"ConcertBrowseGTV";
		}
		
		else if(targetClass.equalsIgnoreCase(context.getString(R.string.screen_FenberenTV)))
		{
			return "com.fenberen.fenberenGTV."+"FenberenTVGTV";
		}
		else if(targetClass.equalsIgnoreCase(context.getString(R.string.screen_SetlistView)) || targetClass.equalsIgnoreCase(context.getString(R.string.screen_SetlistBrowse)))
		{
			return "com.fenberen.fenberenGTV."+"SetlistBrowseGTV";
		}

		return targetClass;
	}
	
	/**
	 * Returns type and size argument values for galleryType 1 (portrait) or 2 (landscape); any
	 * other value yields an empty map. Phones and tablets differ only in portrait: phones get
	 * iphone / iphone retina, and tablets get ipad / ipad portrait.
	 */
	public static HashMap<String, String> buildGalleryApiStrings(int galleryType)
	{
		HashMap<String, String> apiStrings = new HashMap<String, String>();
		
		if(!FenberenApplication.isTablet(FenberenApplication.Fenberen.getApplicationContext()))
		{
			//PHONE DEVICE
			switch(galleryType)
			{			
				case 1:
					apiStrings.put("type", Stage.PORTRAIT_STAGE_PHONE_API_TYPE);
					apiStrings.put("size", Stage.PORTRAIT_STAGE_PHONE_API_SIZE);
					break;
				case 2:
					apiStrings.put("type", Stage.LANDSCAPE_STAGE_API_TYPE);
					apiStrings.put("size", Stage.LANDSCAPE_STAGE_API_SIZE);
					break;
				default:
					break;
			}
		}
		
		else
		{
			//TABLET DEVICE
			switch(galleryType)
			{
				case 1:
					apiStrings.put("type", Stage.PORTRAIT_STAGE_TABLET_API_TYPE);
					apiStrings.put("size", Stage.PORTRAIT_STAGE_TABLET_API_SIZE);
					break;
				case 2:
					apiStrings.put("type", Stage.LANDSCAPE_STAGE_API_TYPE);
					apiStrings.put("size", Stage.LANDSCAPE_STAGE_API_SIZE);
					break;
				default:
					break;
			}
		}
		
		return apiStrings;
	}
	
	/**
	 * Fragment overload. It passes the host activity on, so it has the same null-context concern
	 * when the fragment is detached.
	 */
	public boolean getStageImagesNew(Token token, Fragment context, FenberenApiSyncListener listener, String type, String size, int webService, int secureWebService)
	{
		return getStageImagesNew(token, context.getActivity(), listener, type, size, webService, secureWebService);
	}

    /**
     * Turns a concept ID into a Browse filter and navigates through doStageSelection. Example: 40
     * maps to "1980-1990" and lies in 38 to 43, so the extras are filter "Decade" and value
     * "1980-1990". 48 gives "A-Z" / "F-J", and 17 gives "Genre" / "Rock". An unmapped ID only
     * logs.
     */
    public void parseParamsFromConcertId(Intent i, int conceptId) {

        String targetFilter = mapIDtoStringName(conceptId);
        String targetExt;

        if (conceptId >= 38 && conceptId <= 43)
        {
            targetExt = "Decade";
        }
        else if (conceptId >= 47 && conceptId <= 51)
        {
            targetExt = "A-Z";
        }
        else
        {
            targetExt = "Genre";
        }


        if(!targetFilter.equals("null"))
        {
            i.putExtra("filter", targetExt);
            i.putExtra("value", targetFilter);

            String targetClass = this.context.getString(R.string.screen_Browse);
            String eventCategory = "Browse Catalog";
            String eventAction = "from stage";
            String eventLabel = "Filter = " + targetExt + " / Term = " + targetFilter;

            doStageSelection(i, targetClass, eventCategory, eventAction, eventLabel);
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "Could not map a filter from the ID provided!", 6);
        }

    }

	/**
	 * stageData must hold a concert_id whose string form parses as an int; otherwise parseInt
	 * throws NumberFormatException before any branch runs.
	 */
	public void stageItemClick(HashMap stageData)
    {
        Intent i = new Intent();

        //Stages with negative concert IDs are used for actions
        if(Integer.parseInt(stageData.get("concert_id").toString()) < 0)
        {

            int actionId = Integer.parseInt(stageData.get("concert_id").toString());

            String targetClass;
            String eventCategory;
            String eventAction = "from stage";
            String eventLabel;

			// Fixed actions are matched exactly. Every branch that breaks must assign targetClass,
			// eventCategory and eventLabel, because doStageSelection uses them after the switch.
			switch(actionId)
			{

				case Stage.ACTION_ITUNES_MAKE_MONEY:
                    Logging.logInfoIfEnabled(TAG, "Not Valid for Android.", 3);
                    return;

				case Stage.ACTION_BROWSE_SESSION_DOCUMENTARIES:

					i.putExtra("filter", "Genre");
					i.putExtra("value", "Documentary");

					targetClass = context.getString(R.string.screen_Browse);
					eventCategory = "Browse Catalog";
					eventLabel = "documentaries";
					break;

                // Subscribing is handed to the activity, and the method returns, so neither
                // doStageSelection nor its event tracking runs.
                case Stage.ACTION_SUBSCRIBE:

                    //SUBSCRIBE
                    ((FenberenActivity) this.context).doSubscribe(null, context, SuperSpotlightFragmentController.TAG);
                    return;

				case Stage.ACTION_QELLOTV:

                    targetClass = context.getString(R.string.screen_FenberenTV);
                    eventCategory = "Fenberen TV";
                    eventLabel = "";
					break;

				case Stage.ACTION_SETLISTS:

                    // Zero means "no specific setlist". It stays zero when params is missing, is
                    // not a map, lacks "setlist" or does not parse (the catch absorbs each case),
                    // which sends the user to setlist browse instead.
                    Integer setlist_id = 0;
					//try to parse setlist data to get setlist.  If none exists, go to general setlist browse
					try{
						HashMap setlistData = (HashMap) stageData.get("params");
						String setlistIdString = (String) setlistData.get("setlist");
						setlist_id = Integer.parseInt(setlistIdString);
					}
					catch(Exception ex)
					{
						Logging.logInfoIfEnabled(TAG, "setlistParams do not exist!", 3);
					}

					if(setlist_id != 0)
					{
						i.putExtra("setlist_id", Integer.toString(setlist_id));
                        targetClass = context.getString(R.string.screen_SetlistView);
                        eventCategory = "Setlists";
                        eventLabel = "";
					}

					else
					{
                        // Subscribed users get the full setlist browse; everyone else gets the
                        // "featured" view.
                        if(!FenberenActivity.isUserSubscribed()){
                            i.putExtra("featured", "true");
                        }

                        targetClass = context.getString(R.string.screen_SetlistBrowse);
                        eventCategory = "Setlists";
                        eventLabel = "";
					}
					break;

				case Stage.ACTION_CREATE_SETLIST:
					i.putExtra("featured", false);
					i.putExtra("showCreateSetlistDialog", "true");

                    targetClass = context.getString(R.string.screen_SetlistBrowse);
                    eventCategory = "Create New Setlist";
                    eventLabel = "";
					break;

                //other actions carry their action ID in the first four characters of the concert ID
                default:
                    // Any other negative ID is read as a four-character action prefix followed by
                    // an optional concept ID. Example: "-80047" splits into prefix "-800" and
                    // remainder "47". A concert_id shorter than four characters makes substring
                    // throw StringIndexOutOfBoundsException.
                    String concertActionId = stageData.get("concert_id").toString();

                    if (concertActionId == null)
                    {
                        Logging.logInfoIfEnabled(TAG, "StageData not defined!", 6);
                        return;
                    }

                    String actionAppendedIdString = concertActionId.substring(0, 4);
                    // Leaves the trailing concept ID, or an empty string when concert_id is
                    // exactly the prefix.
                    concertActionId = concertActionId.replace(actionAppendedIdString, ""); //remove excess info

                    // Prefixes other than -800 and -700 fall to the inner default and open the
                    // whole concert_id as a concert.
                    int intId= Integer.parseInt(actionAppendedIdString);
                    switch(intId)
                    {
                        case Stage.ACTION_FENBEREN_TV_WITH_CHANNEL:

                            //open specific QTV QMV
                            String channelName = "";

                            HashMap actionParams;
                            // A params value that is not a map is treated as absent; a missing key
                            // already yields null.
                            try {

                                actionParams = (HashMap) stageData.get("params");
                            }
                            catch (ClassCastException cce)
                            {
                                Logging.logInfoIfEnabled(TAG, "Hashmap params not there!", 3);
                                actionParams = null;
                            }

                            // Non-empty params take priority over the appended ID. Without a
                            // "channel" key, the filter becomes "UNDEFINED".
                            if(actionParams != null && actionParams.size() > 0)
                            {
                                Logging.logInfoIfEnabled(TAG, "Channel has direct params!", 3);

                                if(actionParams.containsKey("channel"))
                                {
                                    channelName = actionParams.get("channel").toString();
                                }
                                else
                                {
                                    channelName = "UNDEFINED";
                                }

                                i.putExtra("filter", channelName);

                                targetClass = context.getString(R.string.screen_FenberenTV);
                                eventCategory = "Browse Catalog";
                                eventLabel = "Channel = "+channelName;
                            }
                            else
                            {
                                //open up channel
                                String conceptName = null;

                                // Example: "-80047" maps 47 to "A-E" and opens Fenberen TV
                                // filtered by it. A bare "-800" or an unmapped ID logs and returns
                                // without navigating.
                                if(!concertActionId.equalsIgnoreCase("")) {
                                    int concertId = Integer.parseInt(concertActionId);
                                    conceptName = mapIDtoStringName(concertId);
                                }

                                if(conceptName != null && !conceptName.equals("null"))
                                {
                                    i.putExtra("filter", conceptName);

                                    targetClass = context.getString(R.string.screen_FenberenTV);
                                    eventCategory = "Browse Catalog";
                                    eventLabel = "Channel = "+conceptName;
                                }
                                else
                                {
                                    Logging.logInfoIfEnabled(TAG, "Could not map to a channel from the ID provided!", 6);
                                    return;
                                }
                            }
                            break;

                        case Stage.ACTION_BROWSE_WITH_EXTRA_PARAMS:
                            HashMap actionParams2;
                            try {
                                actionParams2 = (HashMap) stageData.get("params");
                            }
                            catch (ClassCastException cce)
                            {
                                Logging.logInfoIfEnabled(TAG, "Hashmap params not there!", 3);
                                actionParams2 = null;
                            }

                            // Without params, the appended ID goes to parseParamsFromConcertId,
                            // which navigates on its own, so this branch returns instead of
                            // breaking.
                            if((actionParams2 == null) || (actionParams2.size() <= 0))
                            {
                                //no params, try to map the appended ID
                                if(!concertActionId.equalsIgnoreCase(""))
                                {
                                    parseParamsFromConcertId(i, Integer.parseInt(concertActionId));
                                }
                                return;
                            }

                            // Keys are checked in the order search, filter with term, tag, web,
                            // setlist, and the first one present wins. Example: params holding
                            // both "search" and "tag" become a search.
                            if(actionParams2.get("search") != null)
                            {
                                i.setAction(Intent.ACTION_SEARCH);
                                i.putExtra(Intent.ACTION_SEARCH, actionParams2.get("search").toString());

                                targetClass = context.getString(R.string.screen_Browse);
                                eventCategory = "Browse Catalog";
                                eventAction = "from stage";
                                eventLabel = actionParams2.get("search").toString();
                            }
                            else if((actionParams2.get("filter") != null) && (actionParams2.get("term") != null))
                            {
                                i.putExtra("filter", actionParams2.get("filter").toString());
                                i.putExtra("value", actionParams2.get("term").toString());

                                targetClass = context.getString(R.string.screen_Browse);
                                eventCategory = "Browse Catalog";
                                eventAction = "from stage";
                                eventLabel = "Filter = " + actionParams2.get("filter").toString() + " / Term = " + actionParams2.get("term").toString();
                            }
                            else if(actionParams2.get("tag") != null)
                            {
                                i.putExtra("is_tagged_collection", true);
                                i.putExtra("tag", actionParams2.get("tag").toString());

                                // The label must be a String; any other type throws
                                // ClassCastException here.
                                String titleName = (String)stageData.get("label");
                                if(titleName == null || titleName.equals("") == true)
                                {
                                    //no label found, tagged collection will show the tag title as the page title
                                    Logging.logInfoIfEnabled(TAG, "Tagged Collection label NOT found!  Using default implementation just showing the tag title.", 4);
                                } else
                                {
                                    //label found, add it to the page title
                                    Logging.logInfoIfEnabled(TAG, "Tagged Collection label found!  Adding label to intent data.", 4);
                                    i.putExtra("label", titleName);
                                }

                                targetClass = context.getString(R.string.screen_Browse);
                                eventCategory = "Browse Catalog";
                                eventAction = "from stage";
                                eventLabel = actionParams2.get("tag").toString();

                            }
                            else if(actionParams2.get("web") != null) {

                                // The web link starts directly, bypassing doStageSelection and its
                                // event tracking. A failure, for example when no activity handles
                                // the URI, is only logged.
                                String actionParamsWeb = actionParams2.get("web").toString();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(actionParamsWeb));
                                try{
                                    context.startActivity(i);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    Logging.logInfoIfEnabled(TAG, "Cannot start activity to show stage url, maybe http:// missing", 3);
                                }
                                return;
                            }
                            else if(actionParams2.get("setlist") != null)
                            {
                                i.putExtra("setlist_id", actionParams2.get("setlist").toString());

                                targetClass = context.getString(R.string.screen_SetlistView);
                                eventCategory = "Viewed Setlist";
                                eventAction = "from stage";
                                eventLabel = actionParams2.get("setlist").toString();
                            }
                            else
                            {
                                //try to map old IDs
                                if(!concertActionId.equalsIgnoreCase(""))
                                {
                                    // Params with none of the known keys fall back to the appended
                                    // concept ID, just like empty params do.
                                    parseParamsFromConcertId(i, Integer.parseInt(concertActionId));
                                }
                                return;
                            }
                            break;

                        default:
                            // Opens the concert with the full concert_id string, minus sign
                            // included.
                            openConcert(stageData.get("concert_id").toString());
                            return;
                    }
            }

			// Shared exit for every action branch that breaks out of the switch.
			doStageSelection(i, targetClass, eventCategory, eventAction, eventLabel);
        }
        else
        {
            openConcert(stageData.get("concert_id").toString());
        }
    }


	/**
	 * Each adapter item must be a stage HashMap; any other item type throws ClassCastException.
	 */
	public AdapterView.OnItemClickListener stageItemClickListener = new AdapterView.OnItemClickListener()
	{	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			HashMap stageData = (HashMap)parent.getItemAtPosition(position);
			
			stageItemClick(stageData);
		} 
	};

	/**
	 * Returns {width, height}: the width is unchanged, and the height is the width divided by a
	 * ratio, truncated to int. TV builds use a single ratio for every type. Otherwise, type 1 is
	 * portrait and type 2 landscape, and any other type returns {0, 0}. Example: phone portrait at
	 * width 720 divides by about 1.682, giving a height near 428.
	 */
	public static int [] dynamicStageImageWidthAndHeight(int stageImageType, int imageScreenWidth, int imageScreenHeight)
	{
		int [] widthAndHeight = new int[] {0 , 0};

		if(FenberenApplication.isTVBuild()){
			widthAndHeight[0] = imageScreenWidth;
			// TV builds skip the device and width checks entirely.
			widthAndHeight[1] = (int)(imageScreenWidth/Stage.STAGE_ASPECT_RATIO_TV);
			return widthAndHeight;
		}
		if(!FenberenApplication.isTablet(FenberenApplication.Fenberen))
		{
			//PHONE DEVICE
			switch(stageImageType)
			{
				case 1:
					widthAndHeight[0] = imageScreenWidth;
					//default aspect ratio in case the width doesn't match a known resolution
					float stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_PORT_720;
					// A width without a listed value keeps the default ratio set just above.
					if(imageScreenWidth == 800)
					{
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_PORT_800;
				}
				else if(imageScreenWidth == 768)
				{
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_PORT_768;
				}
                else if(imageScreenWidth == 720)
                {
                    stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_PORT_720;
                }
                // The float cast makes this a float division, and the int cast truncates toward
                // zero.
                widthAndHeight[1] = (int)((float)imageScreenWidth/stageAspectRatio);
				break;
				
				case 2:
					widthAndHeight[0] = imageScreenWidth;
					//default aspect ratio in case the width doesn't match a known resolution
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1196;
					// A width of 2560 uses the ratio constant named for 2392, and the 1196 ratio
					// is also the default for unlisted widths.
					if(imageScreenWidth == 800)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_800;
					}
					else if(imageScreenWidth == 1024)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_7IN_NO_OSBAR_LAND_1024;
					}
					else if(imageScreenWidth == 1196)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1196;	
					}
					else if(imageScreenWidth == 1200)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1200;				
					}
					else if(imageScreenWidth == 1280)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_1280;					
					}
					else if(imageScreenWidth == 2560)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_10IN_OSBAR_LAND_2392;
					}
				widthAndHeight[1] = (int)((float)imageScreenWidth/stageAspectRatio);
				break;
			}
		}
		else
		{
			//TABLET DEVICE
			switch(stageImageType)
			{
				case 1:
				widthAndHeight[0] = imageScreenWidth;
				//default aspect ratio in case the width doesn't match a known resolution
				float stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_PORT_720;
				// Portrait tablets use the larger divisors, so they get a shorter image than a
				// phone of the same width.
				if(imageScreenWidth == 720)
				{
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_PORT_720;
				}
				else if(imageScreenWidth == 768)
				{
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_PORT_768;
				}
				else if(imageScreenWidth == 800)
				{
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_PORT_800;
				}
				widthAndHeight[1] = (int)((float)imageScreenWidth/stageAspectRatio);
				break;
				
				case 2:
					widthAndHeight[0] = imageScreenWidth;
					//default aspect ratio in case the width doesn't match a known resolution
					stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1196;
					if(imageScreenWidth == 800)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_800;
					}
					else if(imageScreenWidth == 1024)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_7IN_NO_OSBAR_LAND_1024;
					}
					else if(imageScreenWidth == 1196)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1196;	
					}
					else if(imageScreenWidth == 1200)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_OSBAR_LAND_1200;				
					}
					else if(imageScreenWidth == 1280)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_NORMAL_NO_OSBAR_LAND_1280;					
					}
					else if(imageScreenWidth == 2560)
					{
						stageAspectRatio = Stage.STAGE_ASPECT_RATIO_TABLET_10IN_OSBAR_LAND_2392;
					}
					// Last case of the switch, so the missing break causes no fall-through.
					widthAndHeight[1] = (int)((float)imageScreenWidth/stageAspectRatio);
			}
		}
		
		// Still {0, 0} when a non-TV device passed a type other than 1 or 2.
		return widthAndHeight;
	}
	
}
