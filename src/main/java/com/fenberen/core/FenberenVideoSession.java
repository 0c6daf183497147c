/*
 * Holds the metadata for the media now playing: a title, an artist name, an art URI and two image
 * URIs. Static helpers read the title and artist out of a concert map and a set-list array. Other
 * helpers convert a session type to and from its string form and to and from
 * NavDrawerActivity.FenberenFragmentEnum. Only CONCERT, SETLIST and QELLOTV have a mapping; any
 * other value throws IllegalArgumentException. The per-type image setters add a height and quality
 * suffix to the URI for every type except TPP_EVENT.
 */
package com.fenberen.core;

import java.util.HashMap;

public class FenberenVideoSession {
	private String mArtistName;
	private String mTitle;
	private String mMediaSessionMetaDataKeyArtUri;

	//image urls to be set and get from session
	private String image4x3Uri;
	private String image3x4Uri;

	/**
	 * NONE and TPP_EVENT have no string or fragment mapping, so passing either to the conversion
	 * helpers below throws.
	 */
	public enum FenberenSessionTypeEnum {
		NONE, CONCERT, SETLIST, QELLOTV, TPP_EVENT
	}
	
	/**
	 * Pulls out the title of the media: the track title when a track index is given, otherwise the concert name.
	 */
	public static String getCurrentTrackTitle(HashMap<Object, Object> pConcertMap, Object[] pSetList, int pTrackIndex) {
		String title;
		// A non-negative index reads the set-list entry, which must be a HashMap, preferring
		// "song_name" over "title": an entry holding only title "Intro" gives "Intro". A negative
		// index reads "concert_name" instead, so pConcertMap must then be non-null.
		if(pTrackIndex >= 0)
			title = (String)((HashMap<?, ?>) pSetList[pTrackIndex]).get(((HashMap<?, ?>) pSetList[pTrackIndex]).containsKey("song_name") ? "song_name" : "title");
		else
			title = (String)pConcertMap.get("concert_name");
		return title;
	}
		
	/**
	 * Pulls out the artist name from the concert, falling back to the track at the given index.
	 */
	public static String getCurrentTrackArtistName(HashMap<Object, Object> pConcertMap, Object[] pSetList, int pTrackIndex) {
		// Returned unchanged when the concert map has no "artist_name" and the set list is null or
		// empty.
		String artist = "**";
		// The concert-level artist takes priority; the set-list fallback indexes pTrackIndex
		// directly, so it must then lie in 0..length-1.
		if(pConcertMap != null && pConcertMap.containsKey("artist_name"))
			artist = (String)pConcertMap.get("artist_name");
		else if(pSetList != null && pSetList.length > 0)
			artist = (String)((HashMap<?, ?>) pSetList[pTrackIndex]).get("artist_name");
		return artist;
	}
	
	public String get4x3ImageUri() {
		return image4x3Uri;
	}
	
	public String get3x4ImageUri() {
		return image3x4Uri;
	}
	

	public String getArtistName() {
		return mArtistName;
	}
	
	public String getMediaSessionMetaDataKeyArtUri() {
		return mMediaSessionMetaDataKeyArtUri;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public static FenberenSessionTypeEnum getFenberenSessionTypeFromString(String pFenberenSessionTypeString) {
		// Matching uses the enum's toString, which is the constant name, so it is case-sensitive
		// ("SETLIST" matches, "setlist" throws), and a null string throws NullPointerException.
		if(pFenberenSessionTypeString.equals(FenberenSessionTypeEnum.CONCERT.toString()))
			return FenberenSessionTypeEnum.CONCERT;
		else if(pFenberenSessionTypeString.equals(FenberenSessionTypeEnum.SETLIST.toString()))
			return FenberenSessionTypeEnum.SETLIST;
		else if(pFenberenSessionTypeString.equals(FenberenSessionTypeEnum.QELLOTV.toString()))
			return FenberenSessionTypeEnum.QELLOTV;
		else
			throw new IllegalArgumentException("Could not find a FenberenSessionType for the string " + pFenberenSessionTypeString);
	}
	
	/**
	 * Inverse of getFenberenSessionTypeFromFenberenFragmentEnum: CONCERT pairs with CONCERTVIEW,
	 * SETLIST with SETLISTVIEW, and QELLOTV with FENBEREN_TV.
	 */
	public static NavDrawerActivity.FenberenFragmentEnum getFenberenFragmentEnumTypeFromFenberenSessionEnum(FenberenSessionTypeEnum pFenberenSessionTypeEnum) {
		if(pFenberenSessionTypeEnum.equals(FenberenSessionTypeEnum.CONCERT))
			return NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW;
		else if(pFenberenSessionTypeEnum.equals(FenberenSessionTypeEnum.SETLIST))
			return NavDrawerActivity.FenberenFragmentEnum.SETLISTVIEW;
		else if(pFenberenSessionTypeEnum.equals(FenberenSessionTypeEnum.QELLOTV))
			return NavDrawerActivity.FenberenFragmentEnum.FENBEREN_TV;
		else throw new IllegalArgumentException("Could not find a corresponding FenberenFragmentEnum for " + pFenberenSessionTypeEnum.toString());
	}
	
	public static FenberenSessionTypeEnum getFenberenSessionTypeFromFenberenFragmentEnum(NavDrawerActivity.FenberenFragmentEnum pFenberenFragmentType) {
		if(pFenberenFragmentType.equals(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW))
			return FenberenSessionTypeEnum.CONCERT;
		else if(pFenberenFragmentType.equals(NavDrawerActivity.FenberenFragmentEnum.SETLISTVIEW))
			return FenberenSessionTypeEnum.SETLIST;
		else if(pFenberenFragmentType.equals(NavDrawerActivity.FenberenFragmentEnum.FENBEREN_TV))
			return FenberenSessionTypeEnum.QELLOTV;
		else throw new IllegalArgumentException("This is not a valid FenberenSessionType.");
	}
	
	public void set3x4ImageUri(String image3x4Uri) {
		this.image3x4Uri = image3x4Uri;
	}
	
	public void set3x4ImageUriForType(String image3x4Uri, FenberenSessionTypeEnum pFenberenSessionTypeEnum) {
		// Example: a base of "img/42" with CONCERT is stored as "img/42/height/350/quality/80",
		// while TPP_EVENT stores "img/42" as given. The suffix is appended with no separator
		// check.
		String uriFormatting = "";
		switch (pFenberenSessionTypeEnum) {
		case TPP_EVENT:
			uriFormatting = "";
			break;
		default:
			uriFormatting = "/height/350/quality/80";
			break;
		}
		String computedUri = image3x4Uri + uriFormatting;
		set3x4ImageUri(computedUri);
	}
	
	public void set4x3ImageUri(String image4x3Uri) {
		this.image4x3Uri = image4x3Uri;
	}
	
	public void set4x3ImageUriForType(String image4x3Uri, FenberenSessionTypeEnum pFenberenSessionTypeEnum) {
		// Same suffix rule as set3x4ImageUriForType, applied to the 4x3 image URI.
		String uriFormatting = "";
		switch (pFenberenSessionTypeEnum) {
		case TPP_EVENT:
			uriFormatting = "";
			break;
		default:
			uriFormatting = "/height/350/quality/80";
			break;
		}
		String computedUri = image4x3Uri + uriFormatting;
		set4x3ImageUri(computedUri);
	}
	
	public void setArtistName(String pArtistName) {
		mArtistName = pArtistName;
	}
	
	public void setMediaSessionMetaDataKeyArtUri(String pArtUri) {
		mMediaSessionMetaDataKeyArtUri = pArtUri;
	}
	
	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}
}
