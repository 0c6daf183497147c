/*
 * Loads the user's news articles as soon as it is constructed: the token JSON is wrapped, posted
 * to articles/getlist/ through JSONHandlers.getJSONData, and the reply is parsed into a map whose
 * total_records and articles entries are kept.
 */
package com.syrelia.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenberen.core.FenberenApplication;

import java.util.HashMap;

/**
 * News holds the list of news articles to be displayed to the user.
 *
 */
public class News {
	private Object[] articles;
	private int totalrecords;
	private Gson gson = new GsonBuilder().create();

	public News( Context context, UserProfile up, int resFenberenHttpUrl, int resFenberenHttpsUrl ) {

		String apinewsarg = JSONHandlers.wrapJSONArgs( up.getToken().getJsonString() );
		String newsjsonstring = JSONHandlers.getJSONData( context, "articles/getlist/", apinewsarg, resFenberenHttpUrl, resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent(context) );

		HashMap newshash = (HashMap) GeneralObjectDeserializer.fromJson( newsjsonstring );

		// The reply must hold both keys; total_records is parsed from its string form.
		totalrecords = Integer.parseInt( newshash.get( "total_records" ).toString() );
		articles = (Object[]) newshash.get( "articles" );
	} 

	public Object[] getArticles() { return articles; }
	public int length() { return articles.length; }

}
