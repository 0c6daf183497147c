/*
 * Holds fixed analytics strings and a few int codes: event categories, actions and labels, plus
 * page-view paths, grouped by screen or feature in the comments between them. Nothing is computed
 * here. Every field is a public static final literal, so Java inlines these compile-time constants
 * into calling classes, and a changed value reaches a caller only after that caller is recompiled
 * as well.
 */
package com.fenberen.utils;

/**
 * Declared final so it cannot be subclassed; every member is static.
 */
public final class AnalyticsConstants {
	
	/**
	 * The only int besides the PLAYING_ codes; its value 1 equals PLAYING_PREVIEW_TRACK, so the
	 * two cannot be told apart by value alone.
	 */
	public static final int DEFAULT_ACTION_VALUE = 1;
	
	public static final String EVENT_ACTION_FROM_RECOMMENDED_LIST = "from recommended list";
	public static final String EVENT_ACTION_FROM_TOP_WATCHED_LIST = "from top watched list";
	/**
	 * The value reads "new releases", not "new arrivals", so code that matches on text must use
	 * the value rather than the name.
	 */
	public static final String EVENT_ACTION_FROM_NEW_ARRIVALS_LIST = "from new releases list";
	public static final String EVENT_ACTION_FROM_FEATURED_LIST = "from featured list";
	public static final String EVENT_ACTION_FROM_MY_CONCERTS_LIST = "from my concerts";
	
	public static final String EVENT_ACTION_FROM_STAGE = "from stage";
    public static final String EVENT_ACTION_FROMSETLISTVIEW = "from setlist view";
    public static final String EVENT_ACTION_FROMCONCERTVIEW = "from concert view";
    public static final String EVENT_ACTION_FROM_SETLISTBROWSE = "from setlist browse";
    /**
     * These two keep capitalised class-style words inside the value, and string comparison is
     * case-sensitive, so "from addtosetlistdialog" would not match.
     */
    public static final String EVENT_ACTION_FROM_ADDTOSETLISTDIALOG = "from AddToSetlistDialog";
    public static final String EVENT_ACTION_FROM_ADDFROMTRACKTOSETLISTDIALOG = "from AddFromTrackToSetlistDialog";
    /**
     * A label, not an action, even though it sits among the from-stage actions.
     */
    public static final String EVENT_LABEL_STAGE_DOCUMENTARIES = "documentaries";
    
    /**
     * Title-cased like the categories, although its name marks it as an action.
     */
    public static final String EVENT_ACTION_QELLOTV_VIEWEDCHANNEL = "Viewed Channel";
    public static final String EVENT_ACTION_FROM_QELLOTV = "from FenberenTV";
    
    //about
    public final static String EVENT_CATEGORY_ABOUT = "About Screen"; 
    
    //settings
    public final static String EVENT_CATEGORY_SETTINGS = "Settings Screen"; 
    
    //-login
    public final static String EVENT_CATEGORY_LOGIN = "Login";
    /**
     * Each sign-in method below repeats this registered/login pair with its own wording.
     */
    public final static String EVENT_LABEL_REGISTERED = "registered";
    public final static String EVENT_LABEL_LOGIN = "login";
    
    public final static String EVENT_LABEL_REGISTERED_GPLUS = "registered googlePlus";
    public final static String EVENT_LABEL_LOGIN_GPLUS = "googlePlus login";
    
    public final static String EVENT_LABEL_REGISTERED_FACEBOOK = "registered facebook";
    public final static String EVENT_LABEL_LOGIN_FACEBOOK = "facebook login";
    
    public final static String EVENT_LABEL_REGISTERED_AMAZON = "registered amazon";
    public final static String EVENT_LABEL_LOGIN_AMAZON = "amazon login";

    /**
     * Guest login has a login label but no matching registered label.
     */
    public final static String EVENT_LABEL_LOGIN_GUEST = "guest login";
    
    /**
     * Holds the same text as EVENT_LABEL_LOGIN, so equal strings cannot reveal whether a value was
     * used as an action or a label.
     */
    public static final String EVENT_ACTION_LOGIN = "login";
    public static final String EVENT_ACTION_LOGIN_VERSION_CHECK = "version check";
    public static final String EVENT_ACTION_LOGIN_FORM = "login form";
    public static final String EVENT_ACTION_REGISTRATION_FORM = "registration form";
    public static final String EVENT_LABEL_LOGIN_CLICKED = "clicked";
    
    //homepage
    public final static String EVENT_CATEGORY_HOMESCREEN = "Home Screen"; 
    public final static String EVENT_ACTION_FROM_HOMEPAGE_ICONS = "from homepage icons"; 
    public final static String EVENT_ACTION_FROM_MENU = "from menu"; 
    
    //-catalog browse
    public final static String EVENT_CATEGORY_CONCERTBROWSE = "Browse Catalog";
    /**
     * Named as a category, but its value is worded like the lowercase "from ..." actions.
     */
    public final static String EVENT_CATEGORY_FROM_BROWSE_LIST = "from browse list";
    
    //-mconcerts
    public final static String EVENT_CATEGORY_MYCONCERTS = "My Concerts"; 
    
    //-setlists
    public final static String EVENT_CATEGORY_SETLISTS = "Setlists"; 
    /**
     * The setlist sub-categories are title-cased like the other category strings.
     */
    public final static String EVENT_CATEGORY_SETLIST_ADDTOSETLIST = "Add To Setlist";
    public final static String EVENT_CATEGORY_SETLIST_CREATE_NEW_SETLIST = "Create New Setlist";
    public final static String EVENT_CATEGORY_SETLIST_VIEWED_SETLIST = "Viewed Setlist";
    public final static String EVENT_CATEGORY_SETLIST_DELETE_SETLIST = "Deleted Setlist";
    
    //-sharing
    public static final String EVENT_CATEGORY_SHARECONCERT = "Shared Concert"; 
    
    //-play concert 
    public static final String EVENT_CATEGORY_PLAYCONCERT = "Play Concert"; 
    public final static String EVENT_CATEGORY_CONCERT_CLICKTHROUGH = "Concert clickthrough";
    
    //-play track 
    public static final String EVENT_CATEGORY_PLAYTRACK = "Concert Track Play"; 
    
    //-play track preview
    public static final String EVENT_CATEGORY_PLAYCONCERTPREVIEWTRACK = "Concert Preview Track Play";
    /**
     * Distinct int codes for what is playing: 1 is a preview track, 2 the entire concert, 3 a
     * single track; being ints, they compare with ==.
     */
    public static final int PLAYING_PREVIEW_TRACK = 1;
    public static final int PLAYING_ENTIRE_CONCERT = 2;
    public static final int PLAYING_SINGLE_TRACK = 3;
    
    /**
     * Lowercase action pair that differs only in the ending, "processing" against "processed".
     */
    public static final String EVENT_ACTION_PROCESSING_SUBSCRIPTION = "processing";
    public static final String EVENT_ACTION_PROCESSED_SUBSCRIPTION = "processed";
    /**
     * Despite the CATEGORY name, the value is the single lowercase word "purchase".
     */
    public static final String EVENT_CATEGORY_GOOGLE_IN_APP_TYPE_APPENDAGE = "purchase";
    public static final String EVENT_CATEGORY_GOOGLE_IN_APP_TYPE_RECURRINGSUB = "Google Recurring Subscription";
    public static final String EVENT_CATEGORY_ATT_IN_APP_TYPE_RECURRINGSUB = "ATT Recurring Subscription";
    /**
     * Spelled LABLE as declared; references must use this exact spelling.
     */
    public static final String EVENT_LABLE_ATT_IN_APP_LABEL_APPENDAGE = "Fenberen Package Id";
    
    public static final String EVENT_CATEGORY_FBINVITE = "Facebook Invite";
    
    //fenberen tv
    public static final String EVENT_CATEGORY_QELLOTV = "Fenberen TV"; 
    
    /**
     * The category is title-cased and the matching action is lowercase, with the same word.
     */
    public final static String EVENT_CATEGORY_LOGOUT = "Logout"; 
    public final static String EVENT_ACTION_LOGOUT = "logout";

    /**
     * The two search actions share the prefix "User Search Query" and differ only in the last
     * word, so a prefix match catches both.
     */
    public final static String EVENT_ACTION_USER_SEARCH = "User Search Query Successful";
    public final static String EVENT_ACTION_USER_SEARCH_NO_RESULT = "User Search Query Unsuccessful";
    
    
    /**
     * Every page path starts with "/".
     */
    public final static String PAGE_VIEW_MAINHOME = "/fenberenHome"; 
    public final static String PAGE_VIEW_CONCERT_BROWSE = "/fenberenBrowse"; 
    public final static String PAGE_VIEW_SETLIST_BROWSE = "/fenberenSetlistBrowse"; 
    /**
     * Ends with "/", as do the concert view, TV, login and myQ paths, so appending a segment needs
     * no separator: "/fenberenConcertView/" + "42" gives "/fenberenConcertView/42".
     */
    public final static String PAGE_VIEW_SETLIST_VIEW = "/fenberenSetlistView/";
    public final static String PAGE_VIEW_CONCERT_VIEW = "/fenberenConcertView/"; 
    public final static String PAGE_VIEW_CONCERT_BROWSE_MY_CONCERTS = "/fenberenMyConcerts"; 
    public static final String PAGE_VIEW_SUPERSPOTLIGHT = "/superSpotlight";
    public static final String PAGE_VIEW_QELLOTV = "/fenberenFenberenTV/";
    public static final String PAGE_VIEW_LOGIN = "/login/";
    public static final String PAGE_VIEW_SETTINGS = "/fenberenSettings"; 
    public static final String PAGE_VIEW_MY_Q = "/myQ/"; 
    /**
     * These two paths differ only in the prefix, setlist against concert.
     */
    public static final String PAGE_VIEW_ADD_TO_SETLIST_FROM_SETLIST = "/setlistAddToSetlist"; 
    public static final String PAGE_VIEW_ADD_TO_SETLIST_FROM_CONCERTVIEW = "/concertAddToSetlist"; 
}
