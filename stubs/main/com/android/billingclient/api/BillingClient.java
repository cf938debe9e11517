// Stand-in for the Play Billing Library, which is not served as a jar here. Only the members that the
// app calls. The store answers on the main looper. It knows no products and no purchases until a
// test adds them, and it is unpaid: a billing flow ends USER_CANCELED unless a test's own call to
// succeedNextFlow() has said that the next one is paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean nextFlowPaid;
    private static int nextSetupCode = BillingResponseCode.OK;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: the store lists this product. */
    public static void addProduct(ProductDetails productDetails) {
        products.put(productDetails.getProductId(), productDetails);
    }

    /** For tests: the user owns this purchase. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests: the user pays in the next billing flow. */
    public static void succeedNextFlow() {
        nextFlowPaid = true;
    }

    /** For tests: the next connection's setup ends with this code. */
    public static void failNextSetup(int responseCode) {
        nextSetupCode = responseCode;
    }

    /** For tests: an empty, unpaid store. */
    public static void reset() {
        products.clear();
        purchases.clear();
        nextFlowPaid = false;
        nextSetupCode = BillingResponseCode.OK;
    }

    /**
     * The context is ignored here, while the library's builder uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = nextSetupCode;
        nextSetupCode = BillingResponseCode.OK;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = code == BillingResponseCode.OK;
                stateListener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "Billing setup failed."));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.productList) {
                    if (products.containsKey(product.productId)) {
                        found.add(products.get(product.productId));
                    }
                }
                responseListener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found));
            }
        });
    }

    /**
     * The params are ignored and every stored purchase comes back, whereas the library returns
     * only purchases of the queried product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(purchases));
            }
        });
    }

    /**
     * This returns OK even when the connection is not ready, where the library answers
     * SERVICE_DISCONNECTED. Only the first ProductDetailsParams is used.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        final boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled."), null);
                    return;
                }
                int number = purchases.size() + 1;
                Purchase purchase = new Purchase(productDetails.getProductId(), "GPA.0000-" + number, "token-" + number);
                purchases.add(purchase);
                List<Purchase> updated = new ArrayList<>();
                updated.add(purchase);
                listener.onPurchasesUpdated(ok(), updated);
            }
        });
        return ok();
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        purchase.acknowledged = true;
                    }
                }
                responseListener.onAcknowledgePurchaseResponse(ok());
            }
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored and build() works without this call, whereas the library's
         * build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }
}
