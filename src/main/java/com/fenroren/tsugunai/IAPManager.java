/*
 * Wraps the Play Billing client for one-time in-app products, settling a Promise for each
 * operation. getItems, getAvailableItems and buyItem each go through ensureConnection, which
 * builds and connects a new BillingClient when none is ready and only then runs the operation as a
 * callback. getItems queries product details, caches them in productDetailsList and resolves a
 * JSON array. buyItem can only buy a product found in that cache, so getItems must have fetched it
 * first. The purchase result arrives later in onPurchasesUpdated, which settles the promises
 * registered with BillingUtils under the key PROMISE_BUY_ITEM.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passed as the purchases listener of every BillingClient built here, so purchase flows launched
 * by buyItem report back through onPurchasesUpdated.
 */
public class IAPManager implements PurchasesUpdatedListener {
    private final String TAG = "IAPManager";
    /**
     * Null until the first connecting call, then replaced by a new instance each time
     * ensureConnection finds it null or not ready.
     */
    private BillingClient billingClient;
    /**
     * Used as the context for building the client and as the host of the purchase screen; buyItem
     * rejects at once when it is null.
     */
    private Activity activity;

    private HashMap<String, Promise> promises = new HashMap<>();

    /**
     * Holds every product detail returned by getItems; entries are appended, skipping ones already
     * present, and the list is never cleared.
     */
    private List<ProductDetails> productDetailsList;

    public IAPManager(Activity activity) {
        this.activity = activity;
        productDetailsList = new ArrayList<>();
    }

    /**
     * Runs callback only once a ready client exists, otherwise rejects promise. With a ready
     * client the callback runs synchronously on the caller's thread. Otherwise a new client is
     * built and the callback runs later, from the setup listener, after setup reports OK.
     */
    private void ensureConnection(final Promise promise, final Runnable callback) {

        if (billingClient == null || !billingClient.isReady()) {
            class BillingClientStateListenerImpl implements BillingClientStateListener {
                /**
                 * Set by the first setup callback so later setup callbacks on this listener do
                 * nothing, and read by the catch block below to tell whether the promise was
                 * already settled.
                 */
                private boolean bSetupCallbackConsumed = false;

                public void onBillingSetupFinished(BillingResult resultCode) {
                    // handle the setup result only once
                    if (!bSetupCallbackConsumed) {
                        bSetupCallbackConsumed = true;

                        int responseCode = resultCode.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // Reads the field, which was assigned before startConnection, so this
                            // checks the client this listener was attached to unless another call
                            // replaced it meanwhile; a not-ready client rejects with
                            // E_NOT_PREPARED instead of running the callback.
                            if (billingClient == null || !billingClient.isReady()) {
                                FirebaseCrashlytics.getInstance().log("BillingClientError3");
                                promise.reject("E_NOT_PREPARED", "BillingClient reported as ready but is not ready", null);
                            } else {
                                FirebaseCrashlytics.getInstance().log("BillingClient Callback 2");
                                callback.run();
                            }
                        } else {
                            // Any non-OK setup code is logged as a purchase-error event with its
                            // code and debug message, and then the promise is rejected with that
                            // same code.
                            JSONObject evtData = new JSONObject();
                            try {
                                evtData.put("responseCode", resultCode.getResponseCode());
                                evtData.put("debugMessage", resultCode.getDebugMessage());
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                            sendEvent("purchase-error", evtData);
                            FirebaseCrashlytics.getInstance().log("BillingClientError1");
                            BillingUtils.getInstance().rejectPromiseWithBillingError(promise, responseCode);
                        }
                    }
                }

                /**
                 * Only logs; it neither reconnects nor settles any promise.
                 */
                public void onBillingServiceDisconnected() {
                    FirebaseCrashlytics.getInstance().log("onBillingServiceDisconnected");
                    Log.d(TAG, "billing client disconnected");
                }

                public boolean isSetupCallbackConsumed() {
                    return bSetupCallbackConsumed;
                }
            }

            BillingClientStateListenerImpl listener = new BillingClientStateListenerImpl();

            try {
                // The client is stored in the field before startConnection so that the setup
                // callback's readiness check sees it. Pending purchases are enabled for one-time
                // products only.
                billingClient =
                        BillingClient.newBuilder(activity)
                                .setListener(this)
                                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                                .build();
                billingClient.startConnection(listener);
            } catch (Exception e) {
                // If building or starting the client throws, the promise is rejected with the
                // exception message, but only when the setup callback has not already settled it.
                FirebaseCrashlytics.getInstance().log("BillingClientError2 : bSetupCallbackConsumed=" + listener.isSetupCallbackConsumed());
                // reject only if the setup callback has not already handled the promise
                if (!listener.isSetupCallbackConsumed()) {
                    promise.reject("E_NOT_PREPARED", e.getMessage(), e);
                }
            }


        } else {
            // A client that is already ready is reused without any new setup.
            FirebaseCrashlytics.getInstance().log("BillingClient Callback 1");
            callback.run();
        }
    }

    public void destroy() {
        endConnection();
    }

    /**
     * Does nothing when no client was ever built; an exception while ending is logged and
     * swallowed.
     */
    public void endConnection() {
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The name and JSON text are only appended to the Crashlytics log; no other listener receives
     * them.
     */
    private void sendEvent(String eventName, JSONObject evtData) {
        FirebaseCrashlytics.getInstance().log(eventName + " " + evtData);
    }

    //PRODUCT DATA
    public void getItems(final String[] productArr, final Promise promise) {
        // Resolves with one JSON object per product returned by the query, with every id queried
        // as an INAPP product; a failed connection or a non-OK query code rejects instead.
        FirebaseCrashlytics.getInstance().log("getItems()");
        ensureConnection(promise, new Runnable() {
            public void run() {
                FirebaseCrashlytics.getInstance().log("ensureConnection() callback");
                // One query entry per id, in input order.
                List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
                for (int i = 0; i < productArr.length; i++) {
                    skuList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productArr[i])
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(skuList)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 QueryProductDetailsResult queryProductDetailsResult) {
                                FirebaseCrashlytics.getInstance().log("onProductDetailsResponse");
                                Log.d(TAG, "responseCode: " + billingResult.getResponseCode());
                                int responseCode = billingResult.getResponseCode();

                                // A non-OK query rejects with that code and leaves the cache
                                // unchanged.
                                if (responseCode != BillingClient.BillingResponseCode.OK) {
                                    BillingUtils.getInstance().rejectPromiseWithBillingError(promise, responseCode);
                                } else {
                                    // The cache is filled before the JSON is built so buyItem can
                                    // later find these products; contains uses equals, so an entry
                                    // is skipped only when an equal one is already cached.
                                    for (ProductDetails productDetails :
                                            queryProductDetailsResult.getProductDetailsList()) {
                                        if (!productDetailsList.contains(productDetails)) {
                                            productDetailsList.add(productDetails);
                                        }
                                    }

                                    JSONArray products = new JSONArray();

                                    for (ProductDetails productDetails :
                                            queryProductDetailsResult.getProductDetailsList()) {
                                        JSONObject productObject = new JSONObject();

                                        try {
                                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                                            productObject.put("productId", productDetails.getProductId());

                                            if (oneTimePurchaseOfferDetails != null) {
                                                // Micros are millionths of the currency unit, so
                                                // 1990000 micros becomes 1.99; the value is a float.
                                                // Products without one-time offer details get no
                                                // price, currency or localizedPrice keys.
                                                float price = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000f;
                                                productObject.put("price", price);
                                                productObject.put("currency", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                                                productObject.put("localizedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());
                                            }

                                            productObject.put("type", productDetails.getProductType());
                                            productObject.put("title", productDetails.getTitle());
                                            productObject.put("description", productDetails.getDescription());
                                        } catch (Exception e) {
                                            Log.e(TAG, e.toString());
                                        }

                                        products.put(productObject);
                                    }

                                    // An exception from resolve is only logged.
                                    try {
                                        promise.resolve(products);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    //AVAILABLE PRODUCTS
    public void getAvailableItems(final Promise promise) {
        // Resolves with one JSON object per purchase that the client reports for INAPP products;
        // only a failed connection rejects.
        ensureConnection(promise, new Runnable() {
            public void run() {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                JSONArray purchases = new JSONArray();

                                for (Purchase purchase : list) {
                                    JSONObject purchaseData = new JSONObject();
                                    try {
                                        List<String> products = purchase.getProducts();
                                        // Only the first product id of each purchase is reported;
                                        // a purchase with an empty list is still added, just
                                        // without productId.
                                        if (!products.isEmpty()) {
                                            purchaseData.put("productId", products.get(0));
                                        } else {
                                            Log.w(TAG, "Purchase has an empty product list.");
                                        }

                                        // transactionId and orderId carry the same value, as do
                                        // transactionReceipt and dataAndroid; transactionDate is
                                        // the purchase time in milliseconds since the epoch, as a
                                        // string.
                                        purchaseData.put("transactionId", purchase.getOrderId());
                                        purchaseData.put("transactionDate", String.valueOf(purchase.getPurchaseTime()));
                                        purchaseData.put("transactionReceipt", purchase.getOriginalJson());

                                        purchaseData.put("orderId", purchase.getOrderId());
                                        purchaseData.put("purchaseToken", purchase.getPurchaseToken());
                                        purchaseData.put("developerPayloadAndroid", purchase.getDeveloperPayload());
                                        purchaseData.put("dataAndroid", purchase.getOriginalJson());
                                        purchaseData.put("signatureAndroid", purchase.getSignature());
                                        purchaseData.put("purchaseStateAndroid", purchase.getPurchaseState());
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }

                                    purchases.put(purchaseData);
                                }

                                try {
                                    promise.resolve(purchases);
                                } catch (Exception e) {
                                    Log.e(TAG, "getAvailableItems: " + e.getMessage());
                                }

                            }
                        }
                );
            }
        });
    }

    /**
     * Returns the first cached entry with this id, or null when no earlier getItems call returned
     * it.
     */
    public ProductDetails getProductDetails(String productId) {
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    //BUY ITEM
    public void buyItem(final String product, final Promise promise) {
        // The activity is checked before connecting, so a null activity rejects with E_UNKNOWN
        // without building a client.
        final Activity activity = this.activity;
        if (activity == null) {
            promise.reject("E_UNKNOWN", "getCurrentActivity returned null", null);
            return;
        }

        ensureConnection(promise, new Runnable() {
            // The buy promise is registered under PROMISE_BUY_ITEM before any check, because the
            // purchase result comes back later through onPurchasesUpdated rather than from the
            // launch call.
            public void run() {
                // PROMISE for Purchase
                BillingUtils.getInstance().addPromiseForKey("PROMISE_BUY_ITEM", promise);

                //BuyItem
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();

                ProductDetails pd = getProductDetails(product);

                // A product not in the cache is reported as a purchase-error event and the promise
                // is rejected without launching the flow.
                if (pd == null) {
                    JSONObject evtData = new JSONObject();
                    try {
                        evtData.put("debugMessage", "The product was not found. Please fetch products first by calling getItems");
                    } catch (Exception e) {
                        Log.e(TAG, "buyItem" + e.toString());
                    }

                    sendEvent("purchase-error", evtData);

                    promise.reject("PROMISE_BUY_ITEM", "The product was not found. Please fetch products first by calling getItems", null);
                    return;
                }

                // A product without one-time offer details, for example one not sold as a one-time
                // purchase, is rejected the same way.
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = pd.getOneTimePurchaseOfferDetails();

                if (oneTimePurchaseOfferDetails == null) {
                    JSONObject evtData = new JSONObject();
                    try {
                        evtData.put("debugMessage", "No offer details found for this product");
                    } catch (Exception e) {
                        Log.e(TAG, "buyItem" + e.toString());
                    }

                    sendEvent("purchase-error", evtData);

                    promise.reject("PROMISE_BUY_ITEM", "No offer details found for this product", null);

                    return;
                }

                // The flow is launched for exactly one product, the cached details found above.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Arrays.asList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(pd)
                                        .build()
                        );

                billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
                BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                // The launch result is only logged together with its code name; the promise is
                // settled later by onPurchasesUpdated, which looks it up by the key registered
                // above.
                BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.d(TAG, "buyItemByType (product: " + product + ") responseCode: " + responseCode.getResponseCode()
                        + "(" + BillingUtils.getInstance().getBillingResponseCodeName(responseCode.getResponseCode()) + ")");
            }
        });
    }

    /**
     * Acknowledges the purchase with this token through the current client without calling
     * ensureConnection, so billingClient must already have been built by an earlier call. A non-OK
     * code is passed to BillingUtils for rejection, and the response object carries the code and
     * debug message.
     */
    public void acknowledgePurchase(String purchaseToken, final Promise promise) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {

                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            BillingUtils.getInstance().rejectPromiseWithBillingError(promise, billingResult.getResponseCode());
                        }

                        try {
                            JSONObject response = new JSONObject();
                            response.put("responseCode", billingResult.getResponseCode());
                            response.put("debugMessage", billingResult.getDebugMessage());

                            promise.resolve(response);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
    }


    /**
     * Receives purchase flow results from the client. A non-OK result is logged as a
     * purchase-error event and its code goes to BillingUtils to reject the promises under
     * PROMISE_BUY_ITEM; an OK result is handled purchase by purchase below.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            JSONObject response = new JSONObject();
            try {
                response.put("responseCode", result.getResponseCode());
                response.put("debugMessage", result.getDebugMessage());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            sendEvent("purchase-error", response);

            BillingUtils.getInstance().rejectPromisesWithBillingError("PROMISE_BUY_ITEM", responseCode);
            return;
        }

        // With several purchases in one update, the resolve call below runs once per purchase,
        // each time with that purchase's data.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                JSONObject purchaseData = new JSONObject();
                try {
                    List<String> products = purchase.getProducts();
                    if (products.isEmpty()) {
                        Log.w(TAG, "Purchase has no products or products list is empty.");
                        // continue skips both the purchase-updated event and the resolve for this
                        // purchase.
                        continue;
                    }
                    purchaseData.put("productId", products.get(0));
                    purchaseData.put("transactionId", purchase.getOrderId());
                    purchaseData.put("transactionDate", String.valueOf(purchase.getPurchaseTime()));
                    purchaseData.put("transactionReceipt", purchase.getOriginalJson());
                    purchaseData.put("purchaseToken", purchase.getPurchaseToken());
                    purchaseData.put("dataAndroid", purchase.getOriginalJson());
                    purchaseData.put("signatureAndroid", purchase.getSignature());

                    purchaseData.put("autoRenewingAndroid", purchase.isAutoRenewing());
                    purchaseData.put("isAcknowledgedAndroid", purchase.isAcknowledged());
                    purchaseData.put("purchaseStateAndroid", purchase.getPurchaseState());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                sendEvent("purchase-updated", purchaseData);

                //resolve promises
                BillingUtils.getInstance().resolvePromisesForKey("PROMISE_BUY_ITEM", purchaseData);
            }
        }
    }
}
