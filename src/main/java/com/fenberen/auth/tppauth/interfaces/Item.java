/*
 * Base contract for list entries: a parcelable object identified by a string id.
 */
package com.fenberen.auth.tppauth.interfaces;

import android.os.Parcelable;

public interface Item extends Parcelable {
    String getId();
}
