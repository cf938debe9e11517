/*
 * Holds one Tenjin SDK instance for the activity. initializeTenjin sets the opt-in state and
 * connects; resume reconnects and sendPurchaseEvent reports a transaction, and both of these do
 * nothing until initializeTenjin has run. The static helpers read the device language tag and load
 * a JSON file from the app assets.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tenjin.android.TenjinSDK;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager {

	/**
	 * Stays null until initializeTenjin runs, which is why resume and sendPurchaseEvent check it
	 * first.
	 */
	@Nullable
	private TenjinSDK tenjinInstance;
	public ActivityManager(){

	}

	public void initializeTenjin(Activity activity, String token, boolean isTenjinEnabled){
		tenjinInstance = TenjinSDK.getInstance(activity, token);
		// The opt-in or opt-out choice is applied before connect is called.
		if (isTenjinEnabled){
			tenjinInstance.optIn();
		} else {
			tenjinInstance.optOut();
		}
		tenjinInstance.connect();
	}

	public void resume(){
		if (tenjinInstance != null){
			tenjinInstance.connect();
		}
	}
	/**
	 * Uses the first locale of the resource configuration and returns it as a BCP 47 tag such as
	 * "en-US".
	 */
	public static String getCurrentLanguage(@NonNull Activity activity){
		return activity.getResources().getConfiguration().locale.toLanguageTag();
	}
	/**
	 * Returns an empty JSONObject, never null, when the asset cannot be opened or its text is not
	 * valid JSON, so callers can go straight to the opt accessors.
	 */
	public static JSONObject loadJSONObject(@NonNull Activity activity, @NonNull String fileName) {
		String json;
		try {
		    InputStream is = activity.getAssets().open(fileName);
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();
		    json = new String(buffer, StandardCharsets.UTF_8);
		    return new JSONObject(json);
		} catch (IOException ex) {
		    Log.v("ActivityManager", "Failed to load: " + ex.toString());
			return new JSONObject();
		} catch (JSONException ex) {
			Log.v("ActivityManager", "Failed to parse JSON: " + ex.toString());
			return new JSONObject();
		}
	}

	public void sendPurchaseEvent(String purchaseIdentifier, String currencyCode, double localizedPrice, String transactionID, String signedData){
		if (tenjinInstance == null) {
			return;
		}
		Log.w("ActivityManager", String.format("Tenjin Transaction %s, %s, %.2f, %s, %s", purchaseIdentifier, currencyCode, localizedPrice, transactionID, signedData));
		// The quantity is always reported as 1, and the price is passed on as given.
		tenjinInstance.transaction(purchaseIdentifier, currencyCode, 1, localizedPrice, transactionID, signedData);
	}
}
