// Stand-in for the Play Billing Library, which is not served as a jar here. Only the members that the
// app calls. The store answers on the main looper and is unpaid: see BillingClient.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
