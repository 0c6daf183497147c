/*
 * Holds a provider username and password and carries them across a Parcel as two strings.
 */
package com.fenberen.auth.tppauth;

import android.os.Parcel;
import android.os.Parcelable;

public class TPPUserProfile implements Parcelable {

	public static final Parcelable.Creator<TPPUserProfile> CREATOR = new Parcelable.Creator<TPPUserProfile>() {
		public TPPUserProfile createFromParcel(Parcel in) {
			return new TPPUserProfile(in);
		}

		public TPPUserProfile[] newArray(int size) {
			return new TPPUserProfile[size];
		}
	};
	/* private variables */

	private String qUserName;
	private String qPassword;

	/**
	 * Leaves both fields null until init or the two-argument constructor sets them.
	 */
	public TPPUserProfile() {
		init(null, null);
	}

	private TPPUserProfile(Parcel in) {
		// Reads username then password, the order writeToParcel writes them.
		qUserName = in.readString();
		qPassword = in.readString();
	}

	public TPPUserProfile(String pUserName, String pPassword) {
		init(pUserName, pPassword);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/* public methods */

	public String getPassword() {
		return qPassword;
	}

	public String getUserName() {
		return qUserName;
	}

	public void init(String pUserName, String pPassword) {
		// Overwrites both fields, so passing null clears one.
		qUserName = pUserName;
		qPassword = pPassword;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(qUserName);
		dest.writeString(qPassword);
	}
}
