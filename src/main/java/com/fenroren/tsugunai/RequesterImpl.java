/*
 * Implements the runtime's Requester. Each request is either answered at once through a
 * Mobile.respond* call, or posted to the main looper and handed to the RuntimeView delegate,
 * ShopService or LocalizeModel. setDelegate must run before any posted request executes, because
 * each runnable reads delegate on the main thread. Each Mobile call in this class sits in its own
 * try block, so a failure is logged rather than thrown back into the runtime. Purchases and
 * restores answer through promises, and other answers go through the public finish* methods.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * What the runtime calls on the app. The runtime calls from its own threads, so work that touches
 * views, dialogs or activities is posted to the main looper. Requests with an id are answered
 * through the matching Mobile.respond* method, here or through the finish* methods.
 */
public class RequesterImpl implements Requester {
    private static final String TAG = "RequesterImpl";

    /**
     * Passed with each URL to delegate.openURL to tell which kind of open request it is.
     */
    public enum RequestType {
        RequestTypeOpenApp,
        RequestTypeOpenURL,
        RequestTypeOpenStore,
        RequestTypeOpenReview,
        RequestTypeShowInterstitial,
        RequestTypeShowRewarded,
    }

    private final ConfigModel configModel;
    private final LocalizeModel localizeModel;
    private final ShopService shopService;
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever runtime
     * thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setDelegate is called.
     */
    private RuntimeView delegate;

    public RequesterImpl(ConfigModel config, LocalizeModel localize, UserModel userModel, CreditService credit, ShopService shopService) {
        this.configModel = config;
        this.localizeModel = localize;
        this.shopService = shopService;
    }

    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    /**
     * Any exception from the runtime is logged with its key and swallowed.
     */
    public void setPlatformDataWithKey(String key, String value) {
        try {
            Mobile.setPlatformData(key, value);
        } catch (Exception e) {
            Log.e(TAG, "setPlatformData " + key + ": " + e);
        }
    }

    @Override
    public void requestAdsInitialize() {
        // Ads are set up on the main thread through the delegate, and this request gets no answer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.initializeAds();
            }
        });
    }

    @Override
    public void requestChangeLanguage(long reqID, String uiStringsJSON) {
        // A malformed JSON or a missing "lang" field is logged and leaves the language as it was,
        // yet the response below is still sent.
        try {
            localizeModel.setLanguage(new JSONObject(uiStringsJSON).getString("lang"));
        } catch (Exception e) {
            Log.e(TAG, "requestChangeLanguage: " + e);
        }
        try {
            Mobile.respondChangeLanguage(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondChangeLanguage: " + e);
        }
    }

    @Override
    public void requestCreditPostPopup(final long reqID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.showCreditPostPopup(reqID);
            }
        });
    }

    @Override
    public void requestInterstitialAds(final long reqID, boolean show) {
        // When show is false, nothing is displayed and the request is answered at once with shown
        // false. The long id is narrowed to int for finishInterstitialAds.
        if (!show) {
            finishInterstitialAds((int) reqID, false);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.showInterstitialAds(reqID);
            }
        });
    }

    @Override
    public void requestRewardedAds(final long reqID, boolean show) {
        // When show is false, the request is answered at once with rewarded false. Otherwise the
        // delegate is called with false as its second argument.
        if (!show) {
            finishRewardedAds((int) reqID, false);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.showRewardedAds(reqID, false);
            }
        });
    }

    /**
     * appName is the other app's URL. When no app handles it, fallbackURL is opened instead.
     */
    @Override
    public void requestOpenApp(final long reqID, final String appName, final String fallbackURL) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a Boolean TRUE picks appName. For example, FALSE, null or any other value
                // opens fallbackURL, and so does a rejection from canOpenURL.
                delegate.canOpenURL(appName, new ResolveCallback() {
                    @Override
                    public void invoke(Object canOpen) {
                        openURL(reqID, RequestType.RequestTypeOpenApp, Boolean.TRUE.equals(canOpen) ? appName : fallbackURL);
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Exception e) {
                        openURL(reqID, RequestType.RequestTypeOpenApp, fallbackURL);
                    }
                });
            }
        });
    }

    @Override
    public void requestOpenReview(long reqID) {
        // The review page URL comes straight from the config.
        openURL(reqID, RequestType.RequestTypeOpenReview, configModel.getReviewUrl());
    }

    /**
     * dataJSON is an app as config.json's "app" describes one. An app without an Android id has
     * no store page: the request is answered at once.
     */
    @Override
    public void requestOpenStore(long reqID, byte[] dataJSON) {
        // url stays empty when parsing or the lookup throws, so a bad payload takes the
        // answer-at-once branch below.
        String url = "";
        try {
            url = configModel.getAppUrl(new JSONObject(new String(dataJSON, StandardCharsets.UTF_8)).optString("androidAppId"));
        } catch (Exception e) {
            Log.e(TAG, "requestOpenStore: " + e);
        }
        // With no URL, the request is answered without opening anything.
        if (url.isEmpty()) {
            finishOpenStore((int) reqID);
            return;
        }
        openURL(reqID, RequestType.RequestTypeOpenStore, url);
    }

    @Override
    public void requestOpenURL(long reqID, String url) {
        openURL(reqID, RequestType.RequestTypeOpenURL, url);
    }

    /**
     * RuntimeView answers in resumeGame, when the user comes back.
     */
    private void openURL(final long reqID, final RequestType requestType, final String url) {
        // Every open request ends here; no answer is sent from this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.openURL(reqID, requestType, url);
            }
        });
    }

    @Override
    public void requestPreloadStore(byte[] dataJSON) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                shopService.preloadPrices();
            }
        });
    }

    @Override
    public void requestPurchase(final long reqID, final String purchaseIdentifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // On success, the resolved value is cast to bytes and passed on as the signed
                // data. On failure, the code and message are logged and the runtime gets false
                // with null data.
                shopService.purchase(purchaseIdentifier, new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object signedData) {
                        finishPurchase(reqID, true, (byte[]) signedData);
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Exception e) {
                        Log.w(TAG, "Purchase failed: " + code + " " + message);
                        finishPurchase(reqID, false, null);
                    }
                }));
            }
        });
    }

    @Override
    public void requestRestorePurchases(final long reqID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same shape as the purchase: bytes on success, false and null after a logged
                // rejection.
                shopService.restorePurchases(new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object signedData) {
                        finishRestorePurchases(reqID, true, (byte[]) signedData);
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Exception e) {
                        Log.w(TAG, "Restore failed: " + code + " " + message);
                        finishRestorePurchases(reqID, false, null);
                    }
                }));
            }
        });
    }

    @Override
    public void requestReview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.ShowReviewPopup();
            }
        });
    }

    @Override
    public void requestSendAnalytics(String eventName, String values) {
        String event = "analytics " + eventName + ": " + values;
        // The same text goes to the Crashlytics log and to logcat.
        FirebaseCrashlytics.getInstance().log(event);
        Log.i(TAG, event);
    }

    /**
     * The PNG goes to the shared images, where a share target can read it through its content
     * URI, and a chooser offers the targets.
     */
    @Override
    public void requestShareImage(final long reqID, final String text, final String title, final byte[] pngData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver resolver = delegate.getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    // A millisecond timestamp in the display name keeps each shared file's name
                    // distinct.
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // The content URI returned here is what the share target reads and what the
                    // intent grants access to.
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        out.write(pngData);
                    }
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/png");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // Grants the receiving app read access to the inserted image.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    delegate.startActivity(Intent.createChooser(send, title));
                } catch (Exception e) {
                    Log.e(TAG, "requestShareImage: " + e);
                }
                // The request is answered whether or not the insert, write or chooser worked;
                // those failures are only logged above.
                try {
                    Mobile.respondShareImage(reqID);
                } catch (Exception e) {
                    Log.e(TAG, "respondShareImage: " + e);
                }
            }
        });
    }

    @Override
    public void requestTerminateGame() {
        // The delegate's context is cast to Activity and finished on the main thread; no answer is
        // sent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Activity) delegate.getContext()).finish();
            }
        });
    }

    /**
     * Each finish method forwards to its Mobile.respond* call and logs instead of throwing. The
     * public ones taking an int id are called here with a long id narrowed by a cast.
     */
    public void finishOpenApp(int reqID) {
        try {
            Mobile.respondOpenApp(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondOpenApp: " + e);
        }
    }

    public void finishOpenURL(int reqID) {
        try {
            Mobile.respondOpenURL(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondOpenURL: " + e);
        }
    }

    public void finishOpenStore(int reqID) {
        try {
            Mobile.respondOpenStore(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondOpenStore: " + e);
        }
    }

    public void finishOpenReview(int reqID) {
        try {
            Mobile.respondOpenReview(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondOpenReview: " + e);
        }
    }

    /**
     * shown tells the runtime whether the ad was displayed; it is false when the request asked not
     * to show one.
     */
    public void finishInterstitialAds(int reqID, boolean shown) {
        try {
            Mobile.respondInterstitialAds(reqID, shown);
        } catch (Exception e) {
            Log.e(TAG, "respondInterstitialAds: " + e);
        }
    }

    /**
     * rewarded is false when the request asked not to show an ad.
     */
    public void finishRewardedAds(int reqID, boolean rewarded) {
        try {
            Mobile.respondRewardedAds(reqID, rewarded);
        } catch (Exception e) {
            Log.e(TAG, "respondRewardedAds: " + e);
        }
    }

    /**
     * Takes the long id unchanged, unlike the int-taking finish methods above.
     */
    public void finishCreditPostPopup(long reqID) {
        try {
            Mobile.respondCreditPostPopup(reqID);
        } catch (Exception e) {
            Log.e(TAG, "respondCreditPostPopup: " + e);
        }
    }

    /**
     * result false is always paired with null signedData by the reject paths above.
     */
    private void finishPurchase(long reqID, boolean result, byte[] signedData) {
        try {
            Mobile.respondPurchase(reqID, result, signedData);
        } catch (Exception e) {
            Log.e(TAG, "respondPurchase: " + e);
        }
    }

    private void finishRestorePurchases(long reqID, boolean result, byte[] signedData) {
        try {
            Mobile.respondRestorePurchases(reqID, result, signedData);
        } catch (Exception e) {
            Log.e(TAG, "respondRestorePurchases: " + e);
        }
    }
}
