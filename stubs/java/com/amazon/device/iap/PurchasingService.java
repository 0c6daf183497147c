// Stand-in for Amazon In-App Purchasing's PurchasingService (requests to the Amazon Appstore).
// No store can be reached here: the user is known and every requested SKU is on sale, the user owns
// nothing and every purchase fails. Only a test's own call to queueTestPurchase makes the next purchase go
// through. The registered listener is answered at once, on the calling thread.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** Nothing is ever charged through the stand-in. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("standInAmazonUser", "US");

    private static PurchasingListener sListener;
    private static String sTestReceiptId;

    private PurchasingService() {
    }

    /** Test hook: the next purchase succeeds with a subscription receipt carrying this receipt id. */
    public static void queueTestPurchase(String receiptId) {
        sTestReceiptId = receiptId;
    }

    /**
     * The context is ignored in this stub; Amazon's service needs it to reach the Appstore.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        if (sListener != null) {
            sListener.onUserDataResponse(new UserDataResponse(id,
                    UserDataResponse.RequestStatus.SUCCESSFUL, USER));
        }
        return id;
    }

    /**
     * reset is ignored in this stub; Amazon's service uses it to resend all receipts from the
     * start.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        if (sListener != null) {
            sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, new ArrayList<Receipt>(), false));
        }
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new Product(sku));
        }
        if (sListener != null) {
            sListener.onProductDataResponse(new ProductDataResponse(
                    ProductDataResponse.RequestStatus.SUCCESSFUL, new HashSet<String>(), products));
        }
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse response;
        if (sTestReceiptId == null) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, USER, null);
        } else {
            Receipt receipt = new Receipt(sTestReceiptId, sku, ProductType.SUBSCRIPTION, new Date(), null);
            sTestReceiptId = null;
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, USER, receipt);
        }
        if (sListener != null) {
            sListener.onPurchaseResponse(response);
        }
        return id;
    }

    /** The stand-in store keeps no record of fulfilment. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }
}
