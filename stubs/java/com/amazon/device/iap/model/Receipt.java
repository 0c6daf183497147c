// Stand-in for Amazon In-App Purchasing's Receipt (the Amazon Appstore's record of one purchase).
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final Date mPurchaseDate;
    private final Date mCancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mPurchaseDate = purchaseDate;
        mCancelDate = cancelDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public Date getCancelDate() {
        return mCancelDate;
    }

    public boolean isCanceled() {
        return mCancelDate != null;
    }

    public JSONObject toJSON() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("receiptId", mReceiptId);
        map.put("sku", mSku);
        map.put("itemType", mProductType.toString());
        map.put("purchaseDate", mPurchaseDate.getTime());
        if (mCancelDate != null) {
            map.put("cancelDate", mCancelDate.getTime());
        }
        return new JSONObject(map);
    }
}
