/*
 * Turns Play Billing response codes into promise rejections, each with an error code and a
 * message. It also keeps one process-wide map from a string key to the promises waiting on it.
 * Callers queue promises with addPromiseForKey and later settle the whole group for a key with
 * resolvePromisesForKey or rejectPromisesWithBillingError. Settling a group removes its key from
 * the map.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingUtils {
    /**
     * Created eagerly, and getInstance always returns this object, so every caller shares one
     * promise map.
     */
    private static BillingUtils instance = new BillingUtils();
    /**
     * Maps each key to the promises waiting on it.
     */
    private HashMap<String, ArrayList<Promise>> promises = new HashMap<>();

    public static BillingUtils getInstance() {
        return instance;
    }

    /**
     * Each listed code rejects with a fixed error code and message. FEATURE_NOT_SUPPORTED,
     * SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE get distinct E_SERVICE_ERROR codes, so callers
     * can tell them apart.
     */
    public void rejectPromiseWithBillingError(Promise promise, int resultCode) {
        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                promise.reject(
                  "E_SERVICE_TIMEOUT",
                  "The request has reached the maximum timeout before Google Play responds.",
                  null);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                promise.reject("E_SERVICE_ERROR1", "This feature is not available on your device.", null);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                promise.reject("E_NETWORK_ERROR", "The service is disconnected (check your internet connection.)", null);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                promise.reject("E_USER_CANCELLED", "Payment is Cancelled.", null);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                promise.reject(
                  "E_SERVICE_ERROR2",
                  "The service is unreachable. This may be your internet connection, or the Play Store may be down.",
                  null);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                promise.reject(
                  "E_SERVICE_ERROR3",
                  "Billing is unavailable. This may be a problem with your device, or the Play Store may be down.",
                  null);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                promise.reject("E_ITEM_UNAVAILABLE", "That item is unavailable.", null);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                promise.reject("E_DEVELOPER_ERROR", "Google is indicating that we have some issue connecting to payment.", null);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                promise.reject("E_UNKNOWN", "An unknown or unexpected error has occured. Please try again later.", null);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                promise.reject("E_ALREADY_OWNED", "You already own this item.", null);
                break;
            // Only codes not listed above reach this branch. For OK the message ends in "(OK)".
            // For a code that neither switch lists it ends in "(null)", because
            // getBillingResponseCodeName returns null and string concatenation prints null as
            // "null".
            default:
                promise.reject(
                  "E_UNKNOWN",
                  "Purchase failed with code: "
                    + resultCode
                    + "("
                    + getBillingResponseCodeName(resultCode)
                    + ")", null);
        }
    }

    /**
     * Covers one code fewer than rejectPromiseWithBillingError: SERVICE_TIMEOUT is missing here
     * and OK is added. Any other code returns null.
     */
    public String getBillingResponseCodeName(int resultCode) {
        switch (resultCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            default:
                return null;
        }
    }

    /**
     * Lists are created on first use of a key. Adding the same promise twice keeps both entries,
     * so it is settled twice. A null key is allowed, since HashMap accepts one.
     */
    public void addPromiseForKey(String key, Promise promise) {
        try {
            ArrayList<Promise> list;
            if (promises.containsKey(key)){
                list = promises.get(key);
            } else {
                list = new ArrayList<>();
                promises.put(key, list);
            }
            list.add(promise);
        } catch (Exception ex){
            Log.e("FenroRenUtils", ex.getMessage());
        }
    }

    /**
     * The resolve calls run in the order the promises were added. Once they finish, the key is
     * removed, so a later add for the same key starts a new list.
     */
    public void resolvePromisesForKey(String key, Object value){
        try {
            if (promises.containsKey(key)) {
                ArrayList<Promise> list = promises.get(key);
                int size = list.size();
                // The size is read once before the loop. A promise added to this key during
                // resolution is neither resolved in this pass nor kept, because the remove that
                // follows drops it. If a resolve throws, the rest are skipped and the key stays in
                // the map.
                for (int i = 0; i < size; i++) {
                    list.get(i).resolve(value);
                }
                promises.remove(key);
            }
        } catch (Exception ex){
            Log.e("FenroRenUtils", ex.getMessage());
        }
    }

    /**
     * Follows the same order and removal as resolvePromisesForKey, but rejects each promise
     * through rejectPromiseWithBillingError with the one resultCode.
     */
    public void rejectPromisesWithBillingError(String key, int resultCode){
        try {
            if (promises.containsKey(key)) {
                ArrayList<Promise> list = promises.get(key);
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    rejectPromiseWithBillingError(list.get(i), resultCode);
                }
                promises.remove(key);
            }
        } catch (Exception ex){
            Log.e("FenroRenUtils", ex.getMessage());
        }
    }
}
