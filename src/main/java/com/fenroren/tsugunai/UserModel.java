/*
 * Keeps the store product ids the user owns as a JSON array string under one KeyValueDB key, and
 * lets one listener hear about purchase changes and another about credit changes. Every read
 * parses the stored string again, so no cached copy can go stale. addPurchase reads the list,
 * checks for the id, appends it and writes back through setPurchases, which fires the purchase
 * listener after each write. showNewsPopupIfNeeded hands the same list to Mobile inside a JSON
 * object.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own data: the store product ids that the user owns, kept in KeyValueDB.
 */
public class UserModel {
    private static final String TAG = "UserModel";
    private static final String PURCHASES_KEY = "user_purchases";

    private OnPurchaseUpdate onPurchaseUpdate;
    private OnCreditsUpdate onCreditsUpdate;

    public JSONArray getPurchases() {
        try {
            // A missing key yields "[]", so a new user reads as an empty array rather than an
            // error, and an unparsable stored value falls to the catch and also reads as empty.
            return new JSONArray(KeyValueDB.get(PURCHASES_KEY, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to read the purchases: " + e);
            return new JSONArray();
        }
    }

    public boolean hasPurchase(String productId) {
        JSONArray purchases = getPurchases();
        for (int i = 0; i < purchases.length(); i++) {
            // equals is called on the stored entry, so a null productId never matches and the
            // method returns false.
            if (purchases.optString(i).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    public void addPurchase(String productId) {
        // Ids already stored are skipped, so each id is kept once and a repeat fires no listener.
        if (!hasPurchase(productId)) {
            setPurchases(getPurchases().put(productId));
        }
    }

    public void setPurchases(JSONArray productIds) {
        // The whole stored list is replaced before notifying, and the listener may never have been
        // set, hence the null check.
        KeyValueDB.set(PURCHASES_KEY, productIds.toString());
        if (onPurchaseUpdate != null) {
            onPurchaseUpdate.invoke();
        }
    }

    /**
     * Called when the credits that the user sees have changed.
     */
    public void creditsUpdated() {
        if (onCreditsUpdate != null) {
            onCreditsUpdate.invoke();
        }
    }

    public void setOnPurchaseUpdate(OnPurchaseUpdate onPurchaseUpdate) {
        this.onPurchaseUpdate = onPurchaseUpdate;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate onCreditsUpdate) {
        this.onCreditsUpdate = onCreditsUpdate;
    }

    public void showNewsPopupIfNeeded(boolean force) {
        JSONObject data = new JSONObject();
        try {
            data.put("purchases", getPurchases());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the user data: " + e);
        }
        // If the put failed, the popup is still shown, with data that lacks the purchases field.
        Mobile.showNewsPopupIfNeeded(data.toString(), force);
    }

    public interface OnPurchaseUpdate {
        void invoke();
    }

    public interface OnCreditsUpdate {
        void invoke();
    }
}
