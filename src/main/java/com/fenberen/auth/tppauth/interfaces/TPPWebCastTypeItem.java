/*
 * Webcast type entry: its type name, an owned flag and its play URL.
 */
package com.fenberen.auth.tppauth.interfaces;

public interface TPPWebCastTypeItem extends Item {
    String getType();

    boolean getOwned();

    String getPlayUrl();
}
