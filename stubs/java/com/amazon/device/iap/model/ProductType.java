// Stand-in for Amazon In-App Purchasing's ProductType.
package com.amazon.device.iap.model;

/**
 * Amazon also has CONSUMABLE and ENTITLED.
 */
public enum ProductType {
    SUBSCRIPTION
}
