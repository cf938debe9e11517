/*
 * Builds the app's models and services when the activity is created, then forwards start, resume,
 * pause and the back key to ContentView, and releases IAPManager on destroy. Services are built
 * after the models they take, and ContentView after all of them. Tenjin is initialised last, from
 * the "tenjin" object in config.json's data.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenroren.keyvaluedb.KeyValueDB;

import org.json.JSONObject;

/**
 * The launcher: builds the app's models and services, and hands the activity's life to ContentView.
 */
public class MainActivity extends Activity {
    private ActivityManager activityManager;
    private IAPManager iapManager;
    private ContentView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyValueDB.init(this);

        activityManager = new ActivityManager();
        ConfigModel configModel = new ConfigModel(getPackageName(), ActivityManager.loadJSONObject(this, "config.json"));
        LocalizeModel localizeModel = new LocalizeModel(ActivityManager.loadJSONObject(this, "localize.json"), ActivityManager.getCurrentLanguage(this));
        UserModel userModel = new UserModel();
        iapManager = new IAPManager(this);
        // ShopService takes the IAPManager and UserModel built above. CreditService begins
        // fetching the sponsor list on a background thread as soon as it is constructed.
        ShopService shopService = new ShopService(iapManager, configModel, userModel, activityManager);
        CreditService creditService = new CreditService(configModel, userModel);

        contentView = new ContentView(this, activityManager, iapManager, configModel, localizeModel, userModel, shopService, creditService);
        setContentView(contentView);

        // The token and the optIn flag both come from this one config object.
        JSONObject tenjin = configModel.data().optJSONObject("tenjin");
        activityManager.initializeTenjin(this, tenjin.optString("token"), tenjin.optBoolean("optIn"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentView.onResume();
        // ContentView resumes before activityManager does.
        activityManager.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        contentView.onPause();
    }

    /**
     * The back key goes to the game, which decides what it does; the activity stays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            contentView.pressBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // IAPManager is released before super.onDestroy runs.
        iapManager.destroy();
        super.onDestroy();
    }
}
