/*
 * Keeps a user's setlists and sends setlist commands to the API. Every request joins the user's
 * token JSON string with comma-separated name:value pairs, wraps it with JSONHandlers.wrapJSONArgs
 * and posts it with JSONHandlers.getJSONData; most methods then parse the reply with
 * GeneralObjectDeserializer. getSetlists must succeed before the local list exists; after that,
 * checkUpdateCachedSetlists edits that list in place and rewrites the matching entry in the
 * application's loadedsetlists soft-reference cache, so later getSetlists calls without
 * forcerefresh see the change. getSetlist stores its last result for getSetlistData.
 */
package com.syrelia.json;

import android.content.Context;
import androidx.fragment.app.Fragment;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * setlists contains a ListHash datastructure (ArrayList of HashMap objects) which contains all setlists
 * created by a given user for the current device.
 *
 */
public class Setlist implements Logging.MessageLogger {
	public static final String TAG = Setlist.class.getSimpleName();

	/**
	 * Sentinel id for a failed creation; createSetlistForId returns it as an int and
	 * copySetlistForId as the string "0".
	 */
	public static final int SETLIST_CREATION_FAILED = 0;

	/**
	 * The per-setlist paths are followed directly by the setlist id, so DELETE_SETLIST + "42"
	 * posts to setlist/delete/42.
	 */
	public static final String CREATE_SETLIST = "setlist/create/";

	public static final String GET_SETLISTS = "setlist/getlist/";
	public static final String GET_SETLISTS_FEATURED = "setlist/featured/";
	public static final String GET_SETLIST = "setlist/info/";
	public static final String COPY_SETLIST = "setlist/copy/";
	public static final String DELETE_SETLIST = "setlist/delete/";
	public static final String UPDATE_SETLIST = "setlist/update/";
	public static final String ADD_TO_SETLIST = "setlist/add/";
	public static final String DELETE_TRACK_SETLIST = "setlist/deleteTrack/";

	/**
	 * Action codes accepted by checkUpdateCachedSetlists; any other value makes it return false
	 * without touching the list.
	 */
	public static final int UPDATE_OR_ADD_SETLIST = 400;
	public static final int REMOVE_SETLIST = -400;

	/**
	 * Mutable copy of the last setlists array parsed by getSetlists; it is null until that
	 * succeeds and again after it fails, and while null the local add, update and remove steps
	 * return false.
	 */
	private ArrayList<Object> setlists;
	private Context context;
	private UserProfile up;
	/**
	 * Last map parsed by getSetlist, returned by getSetlistData.
	 */
	private HashMap setlistInfo;

    /**
     * logMessage forwards to Logging only when this is true; it starts off.
     */
    public boolean qLogging = false;

	public Setlist( Context context_, UserProfile up_ ) {
		up = up_;
		context = context_;
		setlists = null;
	}

	/**
	 * getActivity() is read once here, so the context stays null if the fragment is not yet
	 * attached.
	 */
	public Setlist( Fragment fragment, UserProfile up_ ) {
		up = up_;
		context = fragment.getActivity();
		setlists = null;
	}

	/**
	 * Keeps list order: an entry with the same setlist_id is removed and the new map is put at
	 * that same index; otherwise the map is appended. With ids 5, 9, 12, an update for 9 stays at
	 * index 1 and a new id 7 goes to index 3. The map must contain setlist_id, or toString throws.
	 */
	private boolean addOrUpdateSetlist( HashMap updatedsetlist ) {
		if( setlists == null ) return false;
		//calculate where we need to insert set list setlist
		//if setlist already exists, replace that object in our local ListHash representation

		String submittedsetlistname = updatedsetlist.get( "setlist_id" ).toString();
		Object[] setlistlocation = getSetlistLocation( submittedsetlistname );

		int insertedlocation = setlists.size();
		if( (Boolean) setlistlocation[0] == true ) {
			insertedlocation = (Integer) setlistlocation[1];
			setlists.remove( insertedlocation );
		}
		setlists.add( insertedlocation, updatedsetlist );

		updateApplicationCache();
		return true;
	}

	//returns an object array, first value is boolean for setlist exists, second value is value, valid only if first is true
	private Object[] getSetlistLocation( String setlist_id) {
		// The counter stops at the first match, so on a hit it is that entry's index; on a miss it
		// ends equal to the list size, which addOrUpdateSetlist uses as the append position. With
		// ids 5, 9, 12 the result is {true, 1} for "9" and {false, 3} for "7". Every entry must
		// have a setlist_id.
		boolean exists = false;
		int setlists_size = 0;
		for( Object currsetlist : setlists ) {
			HashMap currsetlisthash = (HashMap) currsetlist;
			String templistid = currsetlisthash.get( "setlist_id" ).toString();
			if( templistid != null && templistid.equals( setlist_id ) ) {
				exists = true;
				break;
			} else
				setlists_size++;
		}
		return new Object[]{exists,setlists_size};
	}

	/**
	 * Returns false when no list is loaded or the id is absent; only an actual removal refreshes
	 * the application cache.
	 */
	private boolean removeSetlist(String setlist_id) {
		if( setlists == null ) return false;

		Object[] setlistlocation = getSetlistLocation( setlist_id );
		if( (Boolean)setlistlocation[0] == true ) {
			setlists.remove( ((Integer)setlistlocation[1]).intValue() );
			updateApplicationCache();
			return true;
		}
		return false;
	}

	//updates only the SUBMITTED into the given setlist
	public boolean updateSetlist( String setlist_id,String[] cids, String[] tracks, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		// Each index i pairs cids[i] with tracks[i], so tracks must be at least as long as cids.
		// For cids {"11","12"} and tracks {"3","1"} this builds
		// ",setlist[0][concert_id]:11,setlist[0][track]:3,setlist[1][concert_id]:12,setlist[1][track]:1",
		// which JSONHandlers.urlEncode turns into &-separated form fields.
		String jsonmodifycmd = "";
		for( int i = 0; i < cids.length; i++ ) {
			jsonmodifycmd += ",setlist[" + i + "][concert_id]:" + cids[i] + ",setlist[" + i + "][track]:" + tracks[i];
		}

		String apiupdatesetlistargs = up.getToken().getJsonString() + jsonmodifycmd;
		String updateresultjson = JSONHandlers.getJSONData( context, UPDATE_SETLIST + setlist_id, JSONHandlers.wrapJSONArgs( apiupdatesetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );
		// Success means only that a response body came back; the body is not parsed and the local
		// list is not changed.
		return ( updateresultjson != null );
	}

	/**
	 * Removes one concert and track pair from a setlist on the server; the local list and cache
	 * are left as they are.
	 */
	public boolean deleteFromSetlist( String setlistid, String cid, String track, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String jsonmodifydelete = "";

		jsonmodifydelete += ",delete[concert_id]:" + cid + ",delete[track]:" + track;

		String apideletefromsetlistargs = up.getToken().getJsonString() + jsonmodifydelete;
		logMessage("deleteFromSetlist :: json request string is :: " + JSONHandlers.hideToken( apideletefromsetlistargs ), 3 );
		String updateresultjson = JSONHandlers.getJSONData( context, DELETE_TRACK_SETLIST + setlistid, JSONHandlers.wrapJSONArgs( apideletefromsetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );

        // A missing or non-JSON reply, or one without a success key, throws while parsing or
        // unboxing and is reported as false.
        boolean deletesuccess = false;
        try {
            HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( updateresultjson );
            deletesuccess = (Boolean) returnhash.get( "success" );
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }

        if ( deletesuccess ) {
            return true;
        }

        return false;
    }

	/**
	 * Only a reply with success true removes the setlist locally through
	 * checkUpdateCachedSetlists; any parse error is swallowed and gives false.
	 */
	public boolean deleteSetlist( String setlistid, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String apideletesetlistargs = up.getToken().getJsonString();
		String deleteresultjson = JSONHandlers.getJSONData( context, DELETE_SETLIST + setlistid, JSONHandlers.wrapJSONArgs( apideletesetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );
		try {
			HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( deleteresultjson );
			if ( returnhash != null && returnhash.containsKey( "success" ) && (Boolean)returnhash.get( "success" ) ) {
                HashMap jsonocc = new HashMap();
                jsonocc.put( "setlist_id", setlistid );
                checkUpdateCachedSetlists( REMOVE_SETLIST, jsonocc );
				return true;
			}
		} catch( Exception e ) { }
		return false;
	}

	public boolean addToSetlist( String setlistid, String[] videoids, String[] startpositions, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String jsonaddtosetlistadditions = "";
		// Like updateSetlist, this pairs videoids[i] with startpositions[i] as additions[i]
		// fields, so startpositions must be at least as long as videoids.
		for( int i = 0; i < videoids.length; i++ ) {
			jsonaddtosetlistadditions += ",additions[" + i + "][concert_id]:" + videoids[i] + ",additions[" + i + "][track]:" + startpositions[i];
		}
		String addtosetlistjson_currentuser = up.getToken().getJsonString() + jsonaddtosetlistadditions;
		String addtosetlist_resultjson = JSONHandlers.getJSONData( context, ADD_TO_SETLIST + setlistid, JSONHandlers.wrapJSONArgs( addtosetlistjson_currentuser ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );

        // Same success handling as deleteFromSetlist, and the local list is not updated either.
        boolean addsuccess = false;

        try {
            HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( addtosetlist_resultjson );
            addsuccess = (Boolean) returnhash.get( "success" );
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }

		if ( addsuccess ) {
            return true;
        }

        return false;
    }

	@Deprecated
	public boolean createSetlist( String setlistname, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		// Reports only whether the reply contains a setlist_id; the id itself is discarded.
		String apicreatesetlistargs = up.getToken().getJsonString() + ",name:" + setlistname;
		String createresultjson = JSONHandlers.getJSONData( context, CREATE_SETLIST, JSONHandlers.wrapJSONArgs( apicreatesetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );
		try {
			HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( createresultjson );
			if ( returnhash != null && returnhash.containsKey( "setlist_id" ) ) {
				return true;
			}
		} catch( Exception e ) { }
		return false;
	}

	/**
	 * Returns the new id parsed as an int, or SETLIST_CREATION_FAILED when the request fails, the
	 * reply lacks setlist_id or the id is not an integer.
	 */
	public int createSetlistForId( String setlistname, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String apicreatesetlistargs = up.getToken().getJsonString() + ",name:" + setlistname;
		String createresultjson = JSONHandlers.getJSONData( context, CREATE_SETLIST, JSONHandlers.wrapJSONArgs( apicreatesetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );

		int setlistid = SETLIST_CREATION_FAILED;
		try {
			HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( createresultjson );
			if ( returnhash != null && returnhash.containsKey( "setlist_id" ) ) {
				setlistid = Integer.parseInt( returnhash.get( "setlist_id" ).toString() );
			}
		} catch( Exception e ) { logMessage( "createSetlistForId :: Could not create Setlist", 5 ); logMessage( "createSetlistForId :: " + e.toString(), 6 ); }

		return setlistid;
	}

	public String copySetlistForId( String setlistid, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String apicreatesetlistargs = up.getToken().getJsonString();
		String createresultjson = JSONHandlers.getJSONData( context, COPY_SETLIST + setlistid, JSONHandlers.wrapJSONArgs( apicreatesetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );

		String returnedsetlistid = Integer.toString( SETLIST_CREATION_FAILED );
		try {
			HashMap returnhash = (HashMap) GeneralObjectDeserializer.fromJson( createresultjson );
			// Only the presence of the success key is checked, not its value; the result stays "0"
			// unless setlist_id is present too.
			if ( returnhash != null && returnhash.containsKey( "success" ) ) {
				if ( returnhash.containsKey( "setlist_id" ) ) {
					returnedsetlistid = returnhash.get( "setlist_id" ).toString();
				}
			}
		} catch( Exception e ) { logMessage( "copySetlistForId :: Could not copy Setlist", 5 ); logMessage( "copySetlistForId :: " + e.toString(), 6 ); }

		return returnedsetlistid;
	}

	/**
	 * setlistdata must hold setlist_id; for REMOVE_SETLIST that is the only key read.
	 */
	public boolean checkUpdateCachedSetlists( int updateaction, HashMap setlistdata ) {
		logMessage( "checkUpdateCachedSetlists :: Invoked...type is " + Integer.toString( updateaction ), 3 );
		switch( updateaction ) {
			case UPDATE_OR_ADD_SETLIST :
				return addOrUpdateSetlist( setlistdata );
			case REMOVE_SETLIST :
				return removeSetlist( setlistdata.get( "setlist_id" ).toString() );

			default : return false; //do nothing
		}
	}


	public HashMap<String,Object> getSetlist( Context context,
												UserProfile up,
												String setlistid,
												int resFenberenHttpUrl,
												int resFenberenHttpsUrl
											) {
		return getSetlist( context,
							up,
							setlistid,
							false,
							resFenberenHttpUrl,
							resFenberenHttpsUrl
		);
	}

	/**
	 * Uses the context and up parameters rather than the fields. When the reply cannot be parsed
	 * it returns null and setlistInfo keeps its earlier value.
	 */
	public HashMap<String,Object> getSetlist( Context context,
													UserProfile up,
													String setlistid,
													boolean forpromostorefront,
													int resFenberenHttpUrl,
													int resFenberenHttpsUrl
	) {
		// The codec string and the optional promo flag are appended straight after the token JSON,
		// so they travel as extra ListHash pairs in the request.
		String codec = Utils.getCodec(FenberenApplication.Fenberen);

		String promo = "";

		if ( forpromostorefront ) { //promo pass off from the promo storefront has a promo hash key value to pass to the backend
			promo = ",promo:1";
		}

		String getsetlistargs = up.getToken().getJsonString() + codec + promo;
		String setlistjson = JSONHandlers.getJSONData( context, GET_SETLIST + setlistid, JSONHandlers.wrapJSONArgs( getsetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );

		try {
			setlistInfo = (HashMap) GeneralObjectDeserializer.fromJson( setlistjson );
		} catch( Exception e ) { return null; }
		return setlistInfo;
	}

	//no caching here
	public HashMap<String,Object> getSetlist( Fragment fragment,
													UserProfile up,
													String setlistid,
													boolean forpromostorefront,
													int resFenberenHttpUrl,
													int resFenberenHttpsUrl
	) {
		return getSetlist( fragment.getActivity(),
							up,
							setlistid,
							forpromostorefront,
							resFenberenHttpUrl,
							resFenberenHttpsUrl
		);
	}

	//returns the result of the last getSetlist call
	public HashMap getSetlistData() {
		return setlistInfo;
	}

	//setlistURL can be either GET_SETLISTS or GET_SETLISTS_FEATURED
	public Object[] getSetlists( String setlistURL, boolean forcerefresh, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		// The cache key joins the endpoint with the exact argument string, so a different token or
		// codec misses the cache.
		String codec = Utils.getCodec(FenberenApplication.Fenberen);
		String getsetlistargs = up.getToken().getJsonString() + codec;

		String setlistCacheURL = setlistURL + getsetlistargs;
		String setlistjson = null;

		// The soft reference may already be cleared, in which case get() yields null and the
		// request below is made.
		if ( FenberenApplication.Fenberen.loadedsetlists.get( setlistCacheURL ) != null ) {
			setlistjson = FenberenApplication.Fenberen.loadedsetlists.get( setlistCacheURL ).get();
		}

		//if we can't find a cached setlist, or have specified to forcerefresh, then try an API request
		if( forcerefresh || setlistjson == null ) {
			setlistjson = JSONHandlers.getJSONData( context, setlistURL, JSONHandlers.wrapJSONArgs( getsetlistargs ), resFenberenHttpUrl , resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent() );
		}

		// A null or unparsable reply, or one without a setlists array, lands in the catch and
		// clears the local list.
		try {
			HashMap setlistshash = (HashMap) GeneralObjectDeserializer.fromJson( setlistjson );

			Object[] setliststmp = (Object[]) setlistshash.get("setlists");
			// Copied into an ArrayList because Arrays.asList is fixed in size, while
			// addOrUpdateSetlist and removeSetlist insert and remove entries.
			setlists = new ArrayList<Object>( Arrays.asList( setliststmp ) );
			// A reply is cached only after it has parsed, so a bad reply never replaces a cache
			// entry.
			FenberenApplication.Fenberen.loadedsetlists.put( setlistCacheURL, new SoftReference<String>( setlistjson ) );
		} catch( Exception e ) {
			setlists = null;
			return null;
		}

		// toArray returns a new array, so callers cannot change the local list through it.
		return setlists.toArray();
	}

	/**
	 * Returns the list from the last successful getSetlists plus any later local edits, without
	 * making a request.
	 */
	public Object[] getCachedSetlists() {
		if( setlists != null ) return setlists.toArray();
		return null;
	}

	private boolean updateApplicationCache() {
        // Go through the current loadedsetlists HashMap and find the first one that has GET_SETLISTS, then regenerate its cache string
        java.util.Set<String> thissetlists = FenberenApplication.Fenberen.loadedsetlists.keySet();
        for( String cachedsetlistsurl : thissetlists ) {
            if( cachedsetlistsurl.contains( GET_SETLISTS ) ) {
                // Only the first key holding setlist/getlist/ that the key set yields is
                // rewritten; featured keys hold setlist/featured/ and are skipped. The value is
                // built from the in-memory list, so it reflects local edits rather than a new
                // server reply, and false means no such key was cached.
                HashMap collectionshashmap = new HashMap();
                collectionshashmap.put( "setlists", setlists.toArray() );
                JSONObject mymaybebrokencollectionspayload = new JSONObject( collectionshashmap );
                FenberenApplication.Fenberen.loadedsetlists.put( cachedsetlistsurl, new SoftReference<String>( mymaybebrokencollectionspayload.toString() ) );
                return true;
            }
        }
        return false;
    }

    @Override
    public void logMessage(String message, int severity) {
        if( qLogging ) Logging.logInfoIfEnabled( TAG, message, severity );
    }

    /**
     * Later requests use the token of the new profile; the local list is not reloaded.
     */
    public void updateUserProfile(UserProfile up ) { this.up = up; }
}
