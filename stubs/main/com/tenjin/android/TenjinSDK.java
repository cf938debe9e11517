// Stand-in for the Tenjin attribution SDK, which is not served as a jar here. It sends nothing: the
// opt-in choice, the connects and the transactions are kept in memory and logged.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static TenjinSDK instance;

    public final List<String> transactions = new ArrayList<>();
    public boolean optedIn;
    public int connects;

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new TenjinSDK();
        }
        return instance;
    }

    public void optIn() {
        optedIn = true;
        Log.i(TAG, "optIn");
    }

    public void optOut() {
        optedIn = false;
        Log.i(TAG, "optOut");
    }

    public void connect() {
        connects++;
        Log.i(TAG, "connect, opted in: " + optedIn);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice, String purchaseData, String dataSignature) {
        String transaction = productName + " " + currencyCode + " " + quantity + " " + unitPrice + " " + purchaseData + " " + dataSignature;
        transactions.add(transaction);
        Log.i(TAG, "transaction " + transaction);
    }
}
