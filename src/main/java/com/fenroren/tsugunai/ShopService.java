/*
 * Answers the game's shop questions from the store ids the user owns, and drives IAPManager for
 * prices, purchases and restores. A purchase or restore updates UserModel, then sends premium or
 * non-premium tags to the runtime, then resolves with the owned game ids encoded as UTF-8 JSON
 * bytes. Loading prices hands the delegate a map from game id to localized price, or the config's
 * mock prices when the store query is rejected. Ad-removal and sponsor checks test the config's
 * product lists against ownership.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.fenroren.runtime.mobile.Mobile;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop as the game sees it: prices, purchases and restores through IAPManager, and what the
 * user's purchases remove or unlock. The game knows products by game id, the store by store id;
 * ConfigModel maps between the two, and UserModel keeps store ids.
 */
public class ShopService {
    private static final String TAG = "ShopService";

    private final IAPManager iapManager;
    private final ConfigModel configModel;
    private final UserModel userModel;
    private final ActivityManager activityManager;
    /**
     * Optional; while it is unset, loaded prices are dropped.
     */
    private PriceUpdateDelegate delegate;

    public ShopService(IAPManager iapManager, ConfigModel configModel, UserModel userModel, ActivityManager activityManager) {
        this.iapManager = iapManager;
        this.configModel = configModel;
        this.userModel = userModel;
        this.activityManager = activityManager;
    }

    public void setDelegate(PriceUpdateDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isBannerAdsRemoved() {
        return ownsAny(configModel.getForcedAdsRemoves());
    }

    public boolean isInterstitialAdsRemoved() {
        return ownsAny(configModel.getForcedAdsRemoves());
    }

    public boolean isRewardedAdsRemoved() {
        return ownsAny(configModel.getRewardedAdsRemoves());
    }

    /**
     * The highest entry of Const.Tiers whose sponsor product the user owns, or null for none.
     */
    public String getSponsorTier() {
        // Entry i of the config's sponsor products pairs with Const.Tiers[i], and the loop walks
        // down from the shorter length. For example, with three config products and two tiers, i
        // starts at 1; owning only the product at index 0 returns Const.Tiers[0], and owning none
        // returns null.
        JSONArray tiers = configModel.getSponsorTiers();
        for (int i = Math.min(tiers.length(), Const.Tiers.length) - 1; i >= 0; i--) {
            if (userModel.hasPurchase(tiers.optString(i))) {
                return Const.Tiers[i];
            }
        }
        return null;
    }

    /**
     * Hands the delegate the store's localized prices keyed by game id, or the config's mock
     * prices when the store cannot be asked.
     */
    public void preloadPrices() {
        iapManager.getItems(configModel.getIapProductStrings(), new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONArray products = (JSONArray) value;
                JSONObject prices = new JSONObject();
                try {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.optJSONObject(i);
                        // Each store productId becomes the key; the true flag is the direction
                        // used wherever a store id is turned into a game id.
                        prices.put(configModel.mapIAPProduct(product.optString("productId"), true), product.optString("localizedPrice"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to build the prices: " + e);
                }
                updatePrices(prices);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Exception e) {
                Log.w(TAG, "Prices not loaded, using the mock prices: " + code + " " + message);
                // The mock prices replace the store prices only when the store query is rejected.
                updatePrices(configModel.getMockPrices());
            }
        }));
    }

    private void updatePrices(JSONObject prices) {
        if (delegate != null) {
            delegate.updatedIAPPrices(prices);
        }
    }

    /**
     * Buys the product with this game id. Resolves with signedData(); rejects when the store does.
     */
    public void purchase(String gameId, final Promise promise) {
        // The false flag turns the game id into the store id that IAPManager expects.
        final String productId = configModel.mapIAPProduct(gameId, false);
        // Cached product details let the purchase start at once.
        if (iapManager.getProductDetails(productId) != null) {
            buy(productId, promise);
            return;
        }
        // IAPManager only buys products that getItems has returned.
        iapManager.getItems(new String[]{productId}, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                // buy runs whenever getItems resolves, without inspecting the returned list.
                buy(productId, promise);
            }
        }, rejectTo(promise)));
    }

    private void buy(String productId, final Promise promise) {
        iapManager.buyItem(productId, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONObject purchase = (JSONObject) value;
                String purchasedId = purchase.optString("productId");
                // The store id is recorded first. Acknowledgement runs without being awaited, and
                // its outcome is only logged.
                userModel.addPurchase(purchasedId);
                if (!purchase.optBoolean("isAcknowledgedAndroid")) {
                    acknowledge(purchase.optString("purchaseToken"));
                }
                ProductDetails.OneTimePurchaseOfferDetails offer = iapManager.getProductDetails(purchasedId).getOneTimePurchaseOfferDetails();
                // The store gives prices in micros, so for example 1990000 micros becomes 1.99.
                activityManager.sendPurchaseEvent(purchasedId, offer.getPriceCurrencyCode(), offer.getPriceAmountMicros() / 1000000.0,
                        purchase.optString("transactionId"), purchase.optString("dataAndroid"));
                updateTags();
                // Tags are updated before resolving, so they already reflect the new ownership
                // when the purchase is answered.
                promise.resolve(signedData());
            }
        }, rejectTo(promise)));
    }

    private void acknowledge(String purchaseToken) {
        iapManager.acknowledgePurchase(purchaseToken, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                Log.d(TAG, "Purchase acknowledged: " + value);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Exception e) {
                Log.e(TAG, "Failed to acknowledge the purchase: " + code + " " + message);
            }
        }));
    }

    /**
     * The user's purchases become what the store holds. Resolves with signedData().
     */
    public void restorePurchases(final Promise promise) {
        iapManager.getAvailableItems(new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONArray purchases = (JSONArray) value;
                JSONArray productIds = new JSONArray();
                // Entries without a productId are skipped. setPurchases replaces the stored list,
                // so ids the store no longer returns are dropped.
                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject purchase = purchases.optJSONObject(i);
                    if (purchase.has("productId")) {
                        productIds.put(purchase.optString("productId"));
                    }
                }
                userModel.setPurchases(productIds);
                updateTags();
                promise.resolve(signedData());
            }
        }, rejectTo(promise)));
    }

    /**
     * Passes a store rejection's code, message and exception unchanged to the outer promise.
     */
    private static RejectCallback rejectTo(final Promise promise) {
        return new RejectCallback() {
            @Override
            public void invoke(String code, String message, Exception e) {
                promise.reject(code, message, e);
            }
        };
    }

    private void updateTags() {
        // Premium tags apply when the premium-unlock product is owned, otherwise non-premium tags;
        // either list is sent to the runtime as UTF-8 JSON.
        JSONArray tags = userModel.hasPurchase(configModel.premiumUnlock()) ? configModel.getPremiumTags() : configModel.getNonPremiumTags();
        try {
            Mobile.setTags(tags.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "Failed to set the tags: " + e);
        }
    }

    /**
     * The game ids that the user owns, as a UTF-8 JSON array.
     */
    private byte[] signedData() {
        // UserModel's store ids are mapped to game ids before encoding.
        return configModel.mapIAPProducts(userModel.getPurchases(), true).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * True on the first owned id; an empty array returns false.
     */
    private boolean ownsAny(JSONArray productIds) {
        for (int i = 0; i < productIds.length(); i++) {
            if (userModel.hasPurchase(productIds.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the price map keyed by game id.
     */
    public interface PriceUpdateDelegate {
        void updatedIAPPrices(JSONObject prices);
    }
}
