/*
 * Turns a deep-link URI into a destination fragment class name plus a String array of alternating
 * keys and values, and maps push-note destination names onto screen class names for TV and mobile
 * builds. getDeeplinkParamsAndDestination branches on the first path segment, ignoring case, reads
 * either a digit run from the path or query parameters, and returns a map under the destination
 * and params keys, or null when nothing resolved. The two convert methods share one set of
 * push-note names and return an empty string for unknown ones; getGCMDeeplinkingMobileClasspath
 * picks the package prefix for a mobile destination name.
 */
package com.fenberen.utils;

import android.net.Uri;

import com.fenberen.handheld.fragments.ConcertBrowseFragmentController;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.fragments.FenberenTVFragmentController;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class takes a compatible Fenberen URI and turns it into useable parameters.
 */
public class DeepLinkRouter {

    private final static String TAG = DeepLinkRouter.class.getSimpleName();
    private static final String CLASSPATH_MOBILE_SETLIST_FRAGMENTS = "com.fenberen.handheld.setlist.fragments.";
    private static final String CLASSPATH_MOBILE_NON_SETLIST_FRAGMENTS = "com.fenberen.handheld.fragments.";
    /**
     * Matches one run of digits; the concert and setlist branches each compile it anew on every
     * use.
     */
    private static final String COMPILE_PATTERN_CONCERT_AND_SETLIST = "[0-9]+";
    private static final String SEGMENT_BROWSE = "browse";
    private static final String URL_PARAM_ORDERBY = "orderby";
    private static final String URL_PARAM_CATEGORY = "cat";
    private static final String SEGMENT_CONCERT = "concert";
    private static final String DEEPLINK_PARAM_FILTER = Const.INTENT_EXTRA_TAG_FILTER;
    private static final String DEEPLINK_PARAM_VALUE = Const.INTENT_EXTRA_TAG_VALUE;
    private static final String SEGMENT_SEARCH = "search";
    private static final String URL_PARAM_QUERY = "q";
    private static final String SEARCH = "search";
    private static final String SEGMENT_SETLIST = "setlist";
    private static final String SEGMENT_SETLISTS = "setlists";
    private static final String SEGMENT_MY_SETLISTS = "my";
    private static final String CATEGORY_ALPHA = "alpha";
    private static final String CATEGORY_A_Z = "A-Z";
    private static final String SEGMENT_TV = "tv";
    private static final String URL_PARAM_CHANNEL = "channel";
    /**
     * Callers read the returned map with these two keys: the first holds a fully qualified class
     * name, the second a String array.
     */
    public static final String PARAM_DESTINATION = "destination";
    public static final String PARAM_PARAMS = "params";


    /**
     * Takes in a URI and splits into an object that includes the class to be routed to.
     * as well as the filters & values needed to complete the API call.
     */
    public static HashMap<String, Object> getDeeplinkParamsAndDestination(Uri uri) {
        // Both start null, and the closing check returns a map only when some branch has set both.
        String destination = null;
        String[] params = null;
        HashMap<String, Object> deeplinkParamsAndDestination = null;
        // With no path segments, for example a URI with only a host, the method returns null
        // without creating a map.
        List<String> uriList = uri.getPathSegments();
        if (uriList.size() > 0) {
            String deeplinkPathKey = uriList.get(0);
            // The map is created before the branch is known and dropped at the end if the link
            // stays unresolved.
            deeplinkParamsAndDestination = new HashMap<String, Object>();
            if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_CONCERT)) {
                Iterator<String> iterator = uriList.iterator();
                while (iterator.hasNext()) {
                    // Every segment is walked, including the first; any segment containing the
                    // word concert, such as "concert" itself or "concerts", is skipped and yields
                    // no id.
                    String s = iterator.next();
                    Logging.logInfoIfEnabled(TAG, s, 3);
                    //skip the concert segment itself
                    if (s.contains(SEGMENT_CONCERT)) {
                        //leave null
                    } else { //filter is concert_id
                        //extract the numeric id (no digits leaves the result null)
                        Pattern p = Pattern.compile(COMPILE_PATTERN_CONCERT_AND_SETLIST);
                        Matcher m = p.matcher(s);
                        // Each digit run found overwrites the one before, so the last wins: a
                        // segment "abc12-34" yields 34, and a later segment with digits also
                        // overrides an earlier one.
                        while (m.find()) {
                            params = new String[]{DEEPLINK_PARAM_FILTER, m.group()};
                            destination = ConcertViewFragment.class.getName();
                        }

                    }
                }
            } else if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_BROWSE)) {
                //browse goes to the concert browse screen
                String catValue = uri.getQueryParameter(URL_PARAM_CATEGORY);
                //change alpha to A-Z
                if (CATEGORY_ALPHA.equals(catValue)) {
                    // The alpha category is renamed to A-Z before it becomes the filter value; the
                    // comparison is case-sensitive, so "ALPHA" passes through unchanged.
                    catValue = CATEGORY_A_Z;
                }
                String orderByValue = uri.getQueryParameter(URL_PARAM_ORDERBY);
                // Both query values are required: /browse?cat=alpha&orderby=new gives filter A-Z
                // and value new, while a missing orderby leaves the link unresolved.
                if (catValue != null && orderByValue != null) {
                    params = new String[]{DEEPLINK_PARAM_FILTER, catValue, DEEPLINK_PARAM_VALUE, orderByValue};
                    destination = ConcertBrowseFragmentController.class.getName();
                }
            } else if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_SEARCH)) {
                //if search, to concertBrowse
                String qValue = uri.getQueryParameter(URL_PARAM_QUERY);
                if (qValue == null) {
                    //leave null
                } else {
                    // Search opens the browse screen with the literal filter "search" and the
                    // query text as value.
                    params = new String[]{DEEPLINK_PARAM_FILTER, SEARCH, DEEPLINK_PARAM_VALUE, qValue};
                    destination = ConcertBrowseFragmentController.class.getName();
                }
            } else if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_SETLISTS)) {
                //if set lists -- browse fragment
                String lastFilterInList = uriList.get(uriList.size() - 1);
                //false for all-private setlists      true for public setlists
                boolean isFeatured = !lastFilterInList.equalsIgnoreCase(SEGMENT_MY_SETLISTS);
                // The last path segment decides: /setlists/my gives value false, while /setlists
                // alone, whose last segment is "setlists", gives true; this branch always
                // resolves.
                params = new String[]{DEEPLINK_PARAM_VALUE, String.valueOf(isFeatured)};
                destination = SetlistBrowseHandsetFragment.class.getName();
            } else if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_SETLIST)) {
                //if setlist -- setlist view
                String s = uriList.get(uriList.size() - 1);
                //extract the numeric id (no digits leaves the result null)
                Pattern p = Pattern.compile(COMPILE_PATTERN_CONCERT_AND_SETLIST);
                Matcher m = p.matcher(s);
                // Only the last segment is searched, with the same last-digit-run rule as concert
                // ids; /setlist alone has no digits and the method returns null.
                while (m.find()) {
                    params = new String[]{DEEPLINK_PARAM_FILTER, m.group()};
                    destination = SetlistViewHandsetFragment.class.getName();
                }
            } else if (deeplinkPathKey.equalsIgnoreCase(SEGMENT_TV)) {
                //if channel, to fenberen.tv channels screen
                String channelParam = uri.getQueryParameter(URL_PARAM_CHANNEL);
                if (channelParam == null) {
                    //leave null
                } else {
                    // The channel query value is passed under the filter key as given.
                    params = new String[]{DEEPLINK_PARAM_FILTER, channelParam};
                    destination = FenberenTVFragmentController.class.getName();
                }
            }

            //If the deep link could not be resolved, return null
            if (params == null) {
                // Either field still null discards the whole map, so callers get null rather than
                // a partial map; an unrecognised first segment also lands here.
                deeplinkParamsAndDestination = null;
            } else if (destination == null) {
                deeplinkParamsAndDestination = null;
            } else  {
                deeplinkParamsAndDestination.put(PARAM_DESTINATION, destination);
                deeplinkParamsAndDestination.put(PARAM_PARAMS, params);
            }
        }

        return deeplinkParamsAndDestination;
    }

    //===================
    // Android TV Builds Only.  NOTE: There should be no need to renewse these strings.
    //===================
    private static final String PUSH_NOTE_DESTINATION_CONCERT_BROWSE = "ConcertBrowse";
    private static final String PUSH_NOTE_DESTINATION_CONCERT_VIEW = "ConcertView";
    private static final String PUSH_NOTE_DESTINATION_SETLIST_BROWSE_HANDSET = "SetlistBrowseHandset";
    private static final String PUSH_NOTE_DESTINATION_SETLIST_VIEW_HANDSET = "SetlistViewHandset";
    private static final String PUSH_NOTE_DESTINATION_MAINHOME = "MainHome";
    private static final String PUSH_NOTE_DESTINATION_FENBEREN_TV = "FenberenTV";

    /**
     * Maps a push-note destination to a TV class name from Const, ignoring case; both setlist
     * destinations go to the single setlist browse screen, and any other name, including an empty
     * one, gives an empty string. A null destination throws NullPointerException at the first
     * comparison.
     */
    public static String convertGCMDestinationForTVBuilds(String destination) {
        String newName = "";
        if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_MAINHOME)) {
            newName = Const.TV_CLASSNAME_SPOTLIGHT;
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_CONCERT_VIEW)) {
            newName = Const.TV_CLASSNAME_CONCERTVIEW;
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_CONCERT_BROWSE)) {
            newName = Const.TV_CLASSNAME_CONCERTBROWSE;
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_SETLIST_VIEW_HANDSET)
                || destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_SETLIST_BROWSE_HANDSET) ) {
            newName = Const.TV_CLASSNAME_SETLISTBROWSE;
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_FENBEREN_TV)) {
            newName = Const.TV_CLASSNAME_QELLOTV;
        }
        Logging.logInfoIfEnabled(TAG, "convertGCMDestinationForTVBuilds :: replace: " + destination + " with: " + newName, 3);
        return newName;
    }

    //===================
    // Mobile Builds Only. - NOTE: CHANGE CONSTANTS IN SYNCH WITH THE TV BUILD VALUES
    //===================
    public static String convertGCMDestination(String destination) {
        // Uses the same push-note names as the TV mapping but returns fragment simple names,
        // keeping setlist view and browse apart; an unknown name gives an empty string.
        String newName = "";
        if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_MAINHOME)) {
            newName = SuperSpotlightFragmentController.class.getSimpleName();
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_CONCERT_VIEW)) {
            newName = ConcertViewFragment.class.getSimpleName();
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_CONCERT_BROWSE)) {
            newName = ConcertBrowseFragmentController.class.getSimpleName();
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_SETLIST_VIEW_HANDSET)) {
            newName = SetlistViewHandsetFragment.class.getSimpleName();
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_SETLIST_BROWSE_HANDSET) ) {
            newName = SetlistBrowseHandsetFragment.class.getSimpleName();
        } else if (destination.equalsIgnoreCase(PUSH_NOTE_DESTINATION_FENBEREN_TV)) {
            newName = FenberenTVFragmentController.class.getSimpleName();
        }
        Logging.logInfoIfEnabled(TAG, "convertGCMDestination:: replace: " + destination + " with: " + newName, 3);
        return newName;
    }


    /**
     * Any name containing "setlist" once lower-cased, such as SetlistViewHandsetFragment, gets the
     * setlist fragments package and all others the general fragments package; both prefixes end in
     * a dot so a simple name can be appended directly.
     */
    public static String getGCMDeeplinkingMobileClasspath(String destination) {
        if (!destination.toLowerCase().contains(SEGMENT_SETLIST)) {
            return CLASSPATH_MOBILE_NON_SETLIST_FRAGMENTS;
        } else {
            return CLASSPATH_MOBILE_SETLIST_FRAGMENTS;
        }
    }
}
