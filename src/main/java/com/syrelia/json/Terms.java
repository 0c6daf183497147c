/*
 * Fetches term lists and term category lists synchronously, caching each raw JSON reply in the
 * app-wide terms map. getTerms and getDetailTerms do the fetching and parsing and return the
 * "terms" array, or null when it can't be read. The array helpers map each term to one field. List
 * replies are cached under the bare pattern and category replies under "getcategories/" plus the
 * pattern.
 */
package com.syrelia.json;

import android.content.Context;
import androidx.fragment.app.Fragment;

import com.fenberen.core.FenberenApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Terms {

	public Terms() {
		
	}

	/**
	 * Get all terms and return them as an array
	 */

	public Object[] getTerms(Context context, UserProfile up, int webServices, int secureWebServices) throws UnsupportedEncodingException {

		// An empty pattern is both the cache key and the URL suffix, so the request goes to
		// "terms/getlist/".
		return getTerms(context, up, "", webServices, secureWebServices);
	}
	
	/**
	 * Returns the "name" of each term, in order. A null from getTerms makes terms.length throw
	 * NullPointerException.
	 */
	public String[] getTermsArray(Context context, UserProfile up, String pattern, int webServices, int secureWebServices)throws UnsupportedEncodingException{
		Object[] terms = getTerms(context, up, pattern, webServices, secureWebServices);
		String[] urlRet;	
		urlRet = new String[terms.length];
		for(int i = 0; i < terms.length; i++){
			
			HashMap<String,Object>tempMap = (HashMap<String,Object>) terms[i];
			urlRet[i] = (String) tempMap.get("name");
		}
		return urlRet;
	}
	

	/**
	 * Returns the category terms for a pattern, or null when the reply can't be parsed into a map
	 * holding a terms array. Any exception in that step is swallowed.
	 */
	public Object[] getDetailTerms(Context context, UserProfile up, String pattern, int webServices, int secureWebServices){

		Object[] urlRet = null;
		String properJson = null;
		String jsonRet = null;
		boolean downloadedNewData = false;
		// fetch the term categories unless they are cached
		if( (properJson = FenberenApplication.Fenberen.terms.get("getcategories/" + pattern)) == null){
			// A cache miss fetches the categories synchronously, blocking the calling thread until
			// the reply arrives.
			properJson = JSONHandlers.wrapJSONArgs(up.getToken().getJsonString());

			jsonRet = JSONHandlers.getJSONData(context, "terms/getcategories/" + URLEncoder.encode(pattern), properJson, webServices, secureWebServices, FenberenApplication.getFenberenPackageUserAgent(context));
			downloadedNewData = true;
		}
		
		if(downloadedNewData){
			// Only freshly downloaded replies are written to the cache; a cache hit leaves the map
			// untouched.
			FenberenApplication.Fenberen.terms.put("getcategories/" + pattern, jsonRet);
			properJson = jsonRet;			
		}

		HashMap JSONterms = null;

		 JSONterms = (HashMap) GeneralObjectDeserializer.fromJson(properJson);
		
		 try{
			urlRet = (Object[]) JSONterms.get("terms");
		 } catch(Exception e){
		 }
		 return urlRet;	
	}
	
	/**
	 * Uses the fragment's activity as the context; getActivity returns null when the fragment is
	 * not attached.
	 */
	public String[] getTermsArray(Fragment context, UserProfile up, String pattern, int webServices, int secureWebServices)throws UnsupportedEncodingException{
		return getTermsArray(context.getActivity(), up, pattern, webServices, secureWebServices);
	}
	
	/**
	 * Returns each term's "icon_wide" value, index for index with the terms array. A term without
	 * one yields null at that index.
	 */
	public String[] getTermsUrls(Context context, UserProfile up, String pattern, int webServices, int secureWebServices) throws UnsupportedEncodingException {
		Object[] terms = getTerms(context, up, pattern, webServices, secureWebServices);
		String[] urlRet = new String[terms.length];
		
		for(int i = 0; i < terms.length; i++){	
			HashMap<String,Object>tempMap = (HashMap<String, Object>) terms[i];
			urlRet[i] = (String)tempMap.get("icon_wide");

		}
		return urlRet;
	}
	
	
	
	/**
	 * Get the terms matching the pattern and cache them.
	 */
	
	public Object[] getTerms(Context context, UserProfile up, String pattern, int webServices, int secureWebServices) throws UnsupportedEncodingException {

		// Unlike getDetailTerms, this writes to the cache even on a hit, putting back the same
		// value.
		String properJson = null;

		// fetch the terms unless they are cached
		if((properJson = FenberenApplication.Fenberen.terms.get(pattern))== null){
			// Encodes the pattern as UTF-8, so "rock & roll" goes out as
			// "terms/getlist/rock+%26+roll", while the cache key keeps the raw text.
			properJson = JSONHandlers.getJSONData(context, "terms/getlist/" + URLEncoder.encode(pattern, "UTF-8"), JSONHandlers.wrapJSONArgs(up.getToken().getJsonString()), webServices, secureWebServices, FenberenApplication.getFenberenPackageUserAgent(context));
		}
		
		FenberenApplication.Fenberen.terms.put(pattern, properJson);
		
		HashMap JSONterms = null;

		JSONterms = (HashMap) GeneralObjectDeserializer.fromJson(properJson);

		Object[] urlRet = null;
		
		// try to put it in terms and handle error if not able to
		try{
			// A non-map reply makes JSONterms null; the NullPointerException here is swallowed and
			// null is returned.
			urlRet = (Object[]) JSONterms.get("terms");
		}catch(Exception e){
		}
		return urlRet;
	}	
}
