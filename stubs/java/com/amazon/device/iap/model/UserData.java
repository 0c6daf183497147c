// Stand-in for Amazon In-App Purchasing's UserData (the Amazon user and marketplace).
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }
}
