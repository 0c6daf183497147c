// Stand-in for Amazon In-App Purchasing's ProductDataResponse.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mRequestStatus;
    private final Set<String> mUnavailableSkus;
    private final Map<String, Product> mProductData;

    /**
     * Takes no RequestId, unlike the Amazon SDK's response, which offers getRequestId.
     */
    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus,
            Map<String, Product> productData) {
        mRequestStatus = requestStatus;
        mUnavailableSkus = unavailableSkus;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
