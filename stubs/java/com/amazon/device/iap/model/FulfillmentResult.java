// Stand-in for Amazon In-App Purchasing's FulfillmentResult.
package com.amazon.device.iap.model;

/**
 * Amazon also has UNAVAILABLE.
 */
public enum FulfillmentResult {
    FULFILLED
}
