package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.fenberen.auth.tppauth.interfaces.TPPEventItem;
import com.fenberen.utils.Logging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This 3rd party event item is used to hold 3rd party event item information
 *
 */
public class TPPEvent implements TPPEventItem {

    public final static String TAG = TPPEvent.class.getSimpleName();

    private String qId;
    private String qName;
    private String qArtistName;
    private String qDescription;
    private String qDate;
    private String qDateUTC;
    private String qTimeZone;
    private String qVenue;
    private String qImageUrl;
    private String qProvider;
    private ArrayList<TPPWebCastType> qWebCastTypes;
    public final static String EVENT_DATE_FORMAT_SERVER = "yyyy-MM-dd HH:mm:ss";
    public final static String EVENT_DATE_FORMAT_MONTH_DAY = "EEE, MMM d";
    public final static String EVENT_DATE_FORMAT_TIME_WITH_AM_PM = "h:mm a";

    /**
     * Builds the event from a decoded server map. The "webcast_types" entry must be present and
     * hold an Object[] of HashMaps; if it is missing, the length call throws NullPointerException.
     * An empty array gives an empty list, which later makes checkAllowPlayback and checkRights
     * throw.
     */
    TPPEvent (HashMap mapEvent) {
        qId = (String) mapEvent.get("id");
        qName = (String) mapEvent.get("name");
        qArtistName = (String) mapEvent.get("artist_name");
        qDescription = (String) mapEvent.get("description");
        qDate = (String) mapEvent.get("date");
        qDateUTC = (String) mapEvent.get("dateUTC");
        qTimeZone = (String) mapEvent.get("timezone");
        qVenue = (String) mapEvent.get("venue");
        qImageUrl = (String) mapEvent.get("image_url");
        qProvider = (String) mapEvent.get("provider");

        // The cast fails with ClassCastException if the decoder hands back a List rather than an
        // array.
        Object[] objWebCastTypes = (Object[]) mapEvent.get("webcast_types");
        qWebCastTypes = new ArrayList<>(objWebCastTypes.length);
        for (int i = 0; i < objWebCastTypes.length; i++) {
            HashMap mapWebCast = (HashMap) objWebCastTypes[i];
            qWebCastTypes.add(i, new TPPWebCastType(mapWebCast));
        }
    }

    /**
     * Only the first webcast type is consulted for both rights and content type. Playback is
     * allowed when the viewer owns it and either the type is not live or the start time has
     * passed. Passing false skips the time check, so owned live content plays at once.
     */
    public boolean checkAllowPlayback (boolean validateStartTime) {
        TPPWebCastType webCastType = getWebCastTypes().get(0);

        boolean hasRights = this.checkRights(); //Does the viewer have rights to watch the event?
        //Is this content type considered live? If so, we also need to check for start time
        boolean isContentTypeLive = webCastType.checkContentType(TPPWebCastType.TPP_WEB_CAST_CONTENT_TYPES_LIVE,
                webCastType.getType());

        //Is validation for the event start time enabled? If not, bypass.
        boolean dateHasPassed;
        if ( validateStartTime ) {
            // If neither date string parses, getEventDate returns null, and calEvent.setTime(null)
            // in checkEventStarted then throws.
            dateHasPassed = this.checkEventStarted(this.getEventDate());
        } else {
            Logging.logInfoIfEnabled(TAG, "checkAllowPlayback :: Event start-time validation will not be " +
                    "considered.  Bypassing start-time check.", Log.WARN);
            dateHasPassed = true;
        }

        //The start time only matters if the event is considered "live" (if not, we consider this event as
        //"passed"/"live" immediately).
        return ( hasRights && (!isContentTypeLive || dateHasPassed) );
    }

    /**
     * Returns true only when now is strictly after the event instant; equal times count as not
     * started. Both calendars are built in UTC, but after() compares absolute instants, so the
     * zone does not change the result.
     */
    public boolean checkEventStarted (Date dateEvent) {

        Logging.logInfoIfEnabled(TAG, "checkEventStarted() :: invoked...", Log.DEBUG );
        //Get the date of the event specified
        Calendar calEvent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calEvent.setTime(dateEvent);

        //Crate a calendar object for the present/future and validate if the future is after the event date.
        Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean eventHasStarted = calNow.after(calEvent);

        //Log some useful details to the logcat so we can debug
        Logging.logInfoIfEnabled(TAG, "checkEventStarted() :: event start time local    :: " +
                this.getFormattedEventDateString(calEvent.getTime(), "EEE, d MMM yyyy HH:mm:ss Z"), Log.INFO );
        Logging.logInfoIfEnabled(TAG, "checkEventStarted() :: current device time local :: " +
                this.getFormattedEventDateString(calNow.getTime(), "EEE, d MMM yyyy HH:mm:ss Z"), Log.INFO );
        Logging.logInfoIfEnabled(TAG, "checkEventStarted() :: event has " +
                (!eventHasStarted ? "not ":"") + "started", (!eventHasStarted ? Log.ERROR : Log.DEBUG) );

        // This compares against the same calNow as eventHasStarted, so the returned value matches
        // what was logged.
        return (calNow.after(calEvent));
    }

    /**
     * Reads ownership from the first webcast type only, and throws if the list is empty.
     */
    public boolean checkRights () {
        return getWebCastTypes().get(0).getOwned();
    }

    /**
     * All this does is specify that we don't have any special data types to specify.
     */
    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public String getArtistName() {
        return qArtistName;
    }

    @Override
    public String getDate() {
        return qDate;
    }

    @Override
    public String getDateUTC() {
        return qDateUTC;
    }

    @Override
    public String getDescription() {
        return qDescription;
    }

    /**
     * This will attempt to get the data from the UTC date string first.  If it cannot get it from UTC it will attempt
     * to fall back to local.
     * @return The Date object of the string date from the event object, if it can be parsed or null if a parse error
     * occurs.
     */
    public Date getEventDate () {
        //Parse the date into a Date object
        Date eventDate = null;
        // One formatter is reused for both parse attempts, so each attempt must set its own zone
        // before parsing. The same "yyyy-MM-dd HH:mm:ss" pattern is expected for both strings.
        SimpleDateFormat sdFormatter = new SimpleDateFormat(TPPEvent.EVENT_DATE_FORMAT_SERVER, Locale.getDefault());

        //If the UTC date has a value, attempt to parse it to the Date object
        if ( !TextUtils.isEmpty(this.getDateUTC()) ) {
            try {
                //Attempt to set the date in the new UTC parameter into a Date object in UTC time
                sdFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                eventDate = sdFormatter.parse(this.getDateUTC());
            } catch ( ParseException e ) {
                e.printStackTrace();
            }
        }

        // This is the fallback when dateUTC is empty or fails to parse. "date" is read in the
        // event's own time zone when one is given, else in the device's default zone.
        // A null "date" is not caught here, because parse throws NullPointerException
        // rather than ParseException.
        if ( eventDate == null ) {
            try {
                // the server sends the date time in this format:
                // "2015-10-31 11:59:59" and we store this as eventDate
                sdFormatter.setTimeZone(TextUtils.isEmpty(this.getTimeZone()) ? TimeZone.getDefault()
                        : TimeZone.getTimeZone(this.getTimeZone()));
                eventDate = sdFormatter.parse(this.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // build the local timezone string of the date in the EVENT_DATE_FORMAT_SERVER format
        if ( eventDate != null ) {
            // The formatted string is discarded, so this call does not affect the returned value.
            sdFormatter.format(eventDate);
        }

        return eventDate;
    }

    public String getFormattedEventDateString (Date dateEvent, String formatString) {
        //Use the user's default Locale
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.getDefault());
        return simpleDateFormat.format(dateEvent);
    }

    @Override
    public String getId() {
        return qId;
    }

    @Override
    public String getImageUrl() {
        return qImageUrl;
    }

    @Override
    public String getName() {
        return qName;
    }

    @Override
    public String getProvider() {
        return qProvider;
    }

    @Override
    public String getTimeZone() {
        return qTimeZone;
    }

    @Override
    public String getVenue() {
        return qVenue;
    }

    @Override
    public ArrayList<TPPWebCastType> getWebCastTypes() {
        return qWebCastTypes;
    }

    /**
     * Prepare the TPPEvent for transport to the next Activity/fragment object.
     * Ordering is important!  This will be retrieved in same exact order.
     * Also note the types.  Careful about booleans/Integers here on retrieval, etc...
     */
    @Override
    public void writeToParcel (Parcel out, int flags) {
        // The field order must match the Parcel constructor exactly, since Parcel values carry no
        // names. Adding a field means adding it in the same position in both places.
        out.writeString(qId);
        out.writeString(qName);
        out.writeString(qArtistName);
        out.writeString(qDescription);
        out.writeString(qDate);
        out.writeString(qDateUTC);
        out.writeString(qTimeZone);
        out.writeString(qVenue);
        out.writeString(qImageUrl);
        out.writeString(qProvider);
        out.writeTypedList(qWebCastTypes);
    }

    public static final Parcelable.Creator<TPPEvent> CREATOR
            = new Parcelable.Creator<TPPEvent>() {
        public TPPEvent createFromParcel (Parcel in) {
            return new TPPEvent(in);
        }

        public TPPEvent[] newArray (int size) {
            return new TPPEvent[size];
        }
    };

    //Private constructor for parcelable impl.
    private TPPEvent (Parcel in) {
        qId = in.readString();
        qName = in.readString();
        qArtistName = in.readString();
        qDescription = in.readString();
        qDate = in.readString();
        qDateUTC = in.readString();
        qTimeZone = in.readString();
        qVenue = in.readString();
        qImageUrl = in.readString();
        qProvider = in.readString();
        // The webcast list is rebuilt through TPPWebCastType.CREATOR, which pairs with
        // writeTypedList in writeToParcel.
        qWebCastTypes = in.createTypedArrayList(TPPWebCastType.CREATOR);
    }
}
