/*
 * Read-only event entry that adds name, artist, local and UTC dates, description, image, venue,
 * time zone, provider and webcast types.
 */
package com.fenberen.auth.tppauth.interfaces;

import java.util.ArrayList;

public interface TPPEventItem extends Item {
    String getName();

    String getArtistName();

    String getDate();

    String getDateUTC();

    String getDescription();

    String getImageUrl();

    String getVenue();

    String getTimeZone();

    String getProvider();

    ArrayList getWebCastTypes();
}
