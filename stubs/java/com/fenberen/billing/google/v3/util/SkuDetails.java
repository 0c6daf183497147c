// Stand-in for the Google Play In-app Billing v3 helper's SkuDetails (store listing of one SKU).
package com.fenberen.billing.google.v3.util;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
