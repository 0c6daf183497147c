// Stand-in for Amazon In-App Purchasing's Product (an item on sale in the Amazon Appstore).
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;

    public Product(String sku) {
        mSku = sku;
    }

    @Override
    public String toString() {
        return "Product(sku:" + mSku + ")";
    }
}
