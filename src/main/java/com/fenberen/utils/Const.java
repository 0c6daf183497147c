/*
 * Holds shared constants: intent-extra keys, shared-preference keys, TV screen class names, API
 * parameter and JSON field names, image quality values, one TV row height and a package prefix.
 * The class is final and deprecated, and its own notes forbid new entries. DeepLinkRouter reads
 * the filter and value extra names as keys in its deep-link parameter arrays, and maps push-note
 * destinations onto the TV class names below. Every field is a compile-time constant, so Java
 * copies each value into the classes that use it, and a changed value only reaches them once they
 * are recompiled.
 */
package com.fenberen.utils;

/**
 * Common strings intended to be used globally.
 *
 * DO NOT ADD TO THIS FILE!!!.
 */
@Deprecated
public final class Const {


    //Android TV Builds
    public final static int ANDROID_TV_RECOMMEND_ITEM_HEIGHT = 350;

    //===================
    // NOTE
    // DO NOT ADD TO THIS FILE!!!.
    //===================


    //===================
    // General strings
    //===================
    public final static String GENERAL_UNKNOWN = "unknown";
    public final static String GENERAL_TRUE = "true";
    public final static String GENERAL_NA = "N/A";
    /**
     * GENERAL_NULL is the four-letter text, not a null reference; DevHelper starts its density
     * label with it and keeps it when no density case sets a name.
     */
    public final static String GENERAL_NULL = "null";
    public final static String GENERAL_GUEST_USER = "Guest User";
    /**
     * The three URL suffixes begin and end with a slash, so a value appended to one, for example
     * "/width/" + 640, needs no extra separator; GENERAL_SLASH is the bare separator.
     */
    public final static String GENERAL_URL_SUFFIX_WIDTH = "/width/";
    public final static String GENERAL_URL_SUFFIX_HEIGHT = "/height/";
    public final static String GENERAL_URL_SUFFIX_QUALITY = "/quality/";
    public final static String GENERAL_SLASH = "/";

    //===================
    // Intent Extras:  Tags (names)
    //===================
    public final static String INTENT_EXTRA_TAG_FILTER = "filter";
    /**
     * DeepLinkRouter uses the filter and value names as the keys inside its params arrays, so
     * renaming either changes what those arrays carry.
     */
    public final static String INTENT_EXTRA_TAG_VALUE = "value";
    public final static String INTENT_EXTRA_TAG_ARTIST_NAME = "artist_name";
    public final static String INTENT_EXTRA_TAG_CONCERT_NAME = "concert_name";
    public final static String INTENT_EXTRA_TAG_CONCERT_ID = "concert_id";
    public final static String INTENT_EXTRA_TAG_TRACK_NAME = "track_name";
    /**
     * These two keys are camel-case while most names here are snake_case; a receiver must look
     * them up with exactly this spelling.
     */
    public final static String INTENT_EXTRA_TAG_SETLIST_TRACKS = "setlistTracks";
    public final static String INTENT_EXTRA_TAG_SETLIST_DATA = "setlistData";
    public final static String INTENT_EXTRA_TAG_SHOW_CRATE_SETLIST_DIALOG = "showCreateSetlistDialog";
    public final static String INTENT_EXTRA_TAG_TAG = "tag";
    public final static String INTENT_EXTRA_TAG_OWNED = "owned";
    public final static String INTENT_EXTRA_TAG_PROMO = "promo";
    public final static String INTENT_EXTRA_TAG_SEARCH = "search";
    public final static String INTENT_EXTRA_TAG_IS_RELATED_SHOWS = "is_related_shows";
    public final static String INTENT_EXTRA_TAG_IS_TAGGED_COLLECTION = "is_tagged_collection";
    public final static String INTENT_EXTRA_TAG_ID = "id";

    //===================
    // Shared Prefs:  Keys
    //===================
    public final static String PREFS_MY_Q_CONCERTS_UPDATE_TIME = "myQConcertsUpdateTime";
    public final static String PREFS_MY_Q_TRACKS_UPDATE_TIME = "myQTracksUpdateTime";

    //===================
    // TV Class Names
    //===================
    public final static String TV_CLASSNAME_MY_Q = "MyQGTV";
    /**
     * Each TV class name is a bare simple name ending in GTV;
     * DeepLinkRouter.convertGCMDestinationForTVBuilds returns these, and TV_PACKAGENAME, which
     * ends in a dot, can be placed before one to form a full name.
     */
    public final static String TV_CLASSNAME_SPOTLIGHT = "SpotlightGTV";
    public final static String TV_CLASSNAME_CONCERTBROWSE = "ConcertBrowseGTV";
    public final static String TV_CLASSNAME_CONCERTVIEW = "ConcertViewGTV";
    public final static String TV_CLASSNAME_SETLISTBROWSE = "SetlistBrowseGTV";
    /**
     * The FenberenTV push-note destination maps to this name in DeepLinkRouter.
     */
    public final static String TV_CLASSNAME_QELLOTV = "FenberenTVGTV";

    //===================
    // Audio's Codecs
    //===================
    public final static String CODEC_HLS = "HLS";

    // API param names
    public static final String API_PARAM_OWNED = "owned";
    /**
     * These carry the same text as the owned and tag intent extras but are separate constants, so
     * one set can change without the other.
     */
    public static final String API_PARAM_TAG = "tag";

    // API JSON value names
    public static final String API_FENBEREN_JSON_NAME_PROMO = "promo";
    public static final String API_FENBEREN_JSON_NAME_CONCERTS = "concerts";
    public static final String API_FENBEREN_JSON_NAME_CONCERT_ID = "concert_id";
    public static final String API_FENBEREN_JSON_NAME_CONCERT_DURATION = "concert_duration";
    public static final String API_FENBEREN_JSON_NAME_ASSET_TYPE = "asset_type";
    public static final String API_FENBEREN_JSON_NAME_EXPIRATION = "expiration";
    public static final String API_FENBEREN_JSON_NAME_ARTIST = "artist";
    public static final String API_FENBEREN_JSON_NAME_COLLECTIONS = "collections";
    public static final String API_FENBEREN_JSON_NAME_TRACKS = "tracks";
    public static final String API_FENBEREN_JSON_NAME_IMAGE4X3 = "image4x3";
    public static final String API_FENBEREN_JSON_NAME_IMAGE3X4 = "image3x4";
    public static final String API_FENBEREN_JSON_NAME_SUCCESS = "success";
    public static final String API_FENBEREN_JSON_NAME_TOTAL_RECORDS = "total_records";
    public static final String API_FENBEREN_JSON_NAME_CONCERT_NAME = "concert_name";
    public static final String API_FENBEREN_JSON_NAME_ARTIST_NAME = "artist_name";
    public static final String API_FENBEREN_JSON_NAME_NAME = "name";
    public static final String API_FENBEREN_JSON_NAME_TITLE = "title";
    public static final String API_FENBEREN_JSON_NAME_SONGS = "songs";
    public static final String API_FENBEREN_JSON_NAME_SONG_NAME = "song_name";
    /**
     * JSON member lookups are case-sensitive, so the upper-case URL in song_URL and play_URL must
     * be kept exactly.
     */
    public static final String API_FENBEREN_JSON_NAME_SONG_URL = "song_URL";
    public static final String API_FENBEREN_JSON_NAME_PLAY_URL = "play_URL";
    public static final String API_FENBEREN_JSON_NAME_SONG_TIME = "song_time";
    public static final String API_FENBEREN_JSON_NAME_TRACK = "track";
    public static final String API_FENBEREN_JSON_NAME_TRACK_NUMBER = "track_number";

    //===================
    // Fenberen.tv Screen
    //===================
    public final static String QUALITY_IMAGES_QELLOTV_INFO = "90";

    //===================
    // TV Screens
    //===================
    public final static String QUALITY_IMAGES_TV_DEFAULT = "80";
    /**
     * Quality values are held as decimal text rather than ints; on TV, spotlight rows use 90,
     * setlists 70 and browse 60, against a default of 80.
     */
    public final static String QUALITY_IMAGES_TV_SPOTLIGHT_ROWS = "90";
    public final static String QUALITY_IMAGES_TV_SETLISTS = "70";
    public final static String QUALITY_IMAGES_TV_BROWSE = "60";

    //===================
    // Mobile Screens
    //===================
    public final static String QUALITY_IMAGES_DEFAULT = "80";

    //===================
    // Android Device Paths (i.e. com.fenberen.fenberenGTV.*, etc.)
    //===================
    public final static String TV_PACKAGENAME = "com.fenberen.fenberenGTV.";

}
