// Stand-in for the Google Play In-app Billing v3 helper's Inventory. The stand-in store reports that the
// user owns nothing and lists no SKU details.
package com.fenberen.billing.google.v3.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
