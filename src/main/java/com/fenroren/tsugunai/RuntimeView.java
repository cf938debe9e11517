/*
 * Hosts the game runtime in an Ebiten view and connects it to Android services. On first layout it
 * measures the view in dp and starts the runtime once with purchase prices, tags and news
 * settings. After that it pushes platform data such as ad readiness, IAP prices, credits and
 * remote config values to the runtime through the requester as key/value strings. Requests that
 * send the user away (ads, URLs and other external screens) record waitingRequestID and
 * waitingRequestType, and are finished either by an ad close callback or by resumeGame when the
 * user returns. Clearing the ID afterwards keeps a request from being finished twice.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {
    private final Object mutex = new Object();
    private final Activity activity;
    private ConfigModel configModel;
    private UserModel userModel;
    private CreditService creditService;
    /**
     * Identifier of the request waiting for the user to come back, or 0 when none; it is cast to
     * int when passed to the requester.
     */
    private long waitingRequestID;
    /**
     * Selects which finish call resumeGame makes for waitingRequestID.
     */
    private RequesterImpl.RequestType waitingRequestType;
    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;
    RequesterImpl mRequester;
    CreditPostPopupController mCreditPostPopupController;
    private int mWidth;
    private int mHeight;
    /**
     * Cached display density; 0.0 means not yet read, and pxToDp fills it on first use.
     */
    private double mDeviceScale = 0.0;
    /**
     * Static, so both flags outlive any single view: isRunGameCalled lets runGame proceed only on
     * its first call while the class is loaded, and isRuntimeInitialized is set only after
     * Mobile.start returns.
     */
    static boolean isRuntimeInitialized;
    static boolean isRunGameCalled;
    private FirebaseRemoteConfig remoteConfig;
    private ShopService shopService;
    private String bootupLanguage;

    public RuntimeView(Activity activity, ConfigModel config, LocalizeModel localize, UserModel userModel, CreditService credit, ShopService shopService) {
        super(activity);
        this.activity = activity;
        configModel = config;
        this.userModel = userModel;
        creditService = credit;
        this.shopService = shopService;
        mRequester = new RequesterImpl(config, localize, userModel, credit, shopService);
        mRequester.setDelegate(this);
        mCreditPostPopupController = new CreditPostPopupController(activity, localize, userModel, credit, shopService);
        // Captured once at construction, so this is the language sent to the runtime at startup
        // and in the bootup analytics event.
        bootupLanguage = localize.getLanguage();
        shopService.setDelegate(this);

        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(config.getInterstitialAdUnitID());
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean shown) {
                // A positive ID means an interstitial request is still waiting; it is finished
                // with the shown flag and cleared so resumeGame does not finish it a second time.
                if (waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, shown);
                    waitingRequestID = 0;
                    interstitialAdsService.loadAd();
                }
                // The activity's own launching intent is started after every close, whether or not
                // a request was pending.
                startActivity(activity.getIntent());
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(config.getRewardedAdUnitID());
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                // Same handling as the interstitial close, with the service's reward flag; a
                // failed show or a missing ad arrives here as false.
                if (waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    rewardedAdsService.loadAd();
                }
                startActivity(activity.getIntent());
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });

        this.userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });

        // Registered before the runtime starts, so its storage reads and writes go to KeyValueDB
        // through LocalStorageImpl.
        Mobile.setLocalStorage(new LocalStorageImpl());

        // Open Firebase Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        fetchRemoteConfig();

    }

    /**
     * Each ad type is preloaded unless shopService reports it as removed;
     * forceInitializeRewardedAds loads rewarded ads regardless.
     */
    public void initializeAds() {
        if (!shopService.isInterstitialAdsRemoved()) {
            interstitialAdsService.loadAd();
        }
        if (!shopService.isRewardedAdsRemoved()) {
            rewardedAdsService.loadAd();
        }
    }

    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Remote flags reach the runtime as strings: unlikely_purchase_android becomes
                // "true" or "false", and group_android is passed through unchanged as
                // experiment_group.
                if (task.isSuccessful()) {
                    // Send the remote config values to the runtime.
                    FirebaseRemoteConfigValue unlikelyConfigValue = remoteConfig.getValue("unlikely_purchase_android");
                    Log.d("RuntimeView", "FIRRemoteConfig fetched! unlikelyPurchase: " + unlikelyConfigValue.asString());
                    boolean unlikelyPurchase = unlikelyConfigValue.asBoolean();
                    mRequester.setPlatformDataWithKey("unlikely_purchase", unlikelyPurchase ? "true" : "false");

                    FirebaseRemoteConfigValue groupConfigValue = remoteConfig.getValue("group_android");
                    Log.d("RuntimeView", "FIRRemoteConfig fetched! group: " + groupConfigValue.asString());
                    mRequester.setPlatformDataWithKey("experiment_group", groupConfigValue.asString());
                } else {
                    Log.d("RuntimeView", "FIRRemoteConfig not fetched");
                    // On failure the whole fetch is retried after 30 s (30 × 1000 = 30000 ms), and
                    // this repeats until a fetch succeeds.
                    final int interval = 30;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchRemoteConfig();
                        }
                    }, interval * 1000);
                }
            }
        });
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void pressBackKey() {
        // The back key is reported to the runtime as platform data rather than acted on here.
        mRequester.setPlatformDataWithKey("backbutton", "true");
    }

    public void onStart() {
        // The news popup check runs only after runGame has started the runtime.
        if (! isRuntimeInitialized) {
            return;
        }

        userModel.showNewsPopupIfNeeded(false);
    }

    @Override
    public void resumeGame() {
        super.resumeGame();
        // Returning to the view finishes whatever request sent the user away. Interstitials are
        // reported as shown and rewarded ads with the service's last reward flag, and both reload
        // an ad. A request an ad close callback already finished has an ID of 0 and is skipped.
        if (waitingRequestID > 0) {
            switch (waitingRequestType) {
                case RequestTypeOpenApp:
                    mRequester.finishOpenApp((int) waitingRequestID);
                    break;
                case RequestTypeOpenURL:
                    mRequester.finishOpenURL((int) waitingRequestID);
                    break;
                case RequestTypeOpenStore:
                    mRequester.finishOpenStore((int) waitingRequestID);
                    break;
                case RequestTypeOpenReview:
                    mRequester.finishOpenReview((int) waitingRequestID);
                    break;
                case RequestTypeShowInterstitial:
                    interstitialAdsClosed(waitingRequestID, true);
                    interstitialAdsService.loadAd();
                    break;
                case RequestTypeShowRewarded:
                    rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                    rewardedAdsService.loadAd();
                    break;
            }
            waitingRequestID = 0;
        }
        // Mobile.resume is called only after any pending request has been settled.
        Mobile.resume();
    }

    public void forceInitializeRewardedAds() {
        rewardedAdsService.loadAd();
    }

    @Override
    protected void onErrorOnGameUpdate(Exception e) {
        handleError(e);
    }

    /**
     * Logs the raw and formatted messages, records the formatted one in Crashlytics, then throws a
     * RuntimeException carrying only its first line, so it never returns normally to its caller.
     */
    private void handleError(Exception e) {
        Log.e("Go Error1", e.getMessage());
        final String msg = Mobile.formatErrorString(e.getMessage());
        Log.e("Go Error2", msg);
        FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
        final String[] lines = msg.split("\n");
        throw new RuntimeException(lines[0]);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizes are passed to the runtime in dp and rounded up; for example, 1080 px at density
        // 2.625 gives 411.43, so mWidth becomes 412.
        mWidth = (int)Math.ceil(pxToDp(r - l));
        mHeight = (int)Math.ceil(pxToDp(b - t));
        // Layout can run many times; runGame itself prevents a second start.
        runGame();
    }

    public void showAlert(String title, String body, final ResolveCallback resolve) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so the dialog is built on the UI thread whatever thread calls
        // this. The dialog cannot be cancelled, so resolve is called only from the positive
        // button, with null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resolve.invoke(null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void interstitialAdsLoaded() {
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long requestID, boolean shown) {
        mRequester.finishInterstitialAds((int)requestID, shown);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long requestID, boolean rewarded) {
        mRequester.finishRewardedAds((int)requestID, rewarded);
    }

    class LocalStorageImpl implements LocalStorage {

        @Override
        public byte[] get(String key) {
            try {
                // A missing key gives null; stored strings are encoded back into UTF-8 bytes,
                // mirroring how set decodes them.
                String value = KeyValueDB.get(key, null);
                if (value == null) {
                    return null;
                }
                return value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Storage failures go down the same log, report and throw path as game errors.
                handleError(e);
            }

            return null;
        }

        @Override
        public void set(String key, byte[] value) {
            try {
                KeyValueDB.set(key, new String(value, StandardCharsets.UTF_8));
            } catch (Exception e) {
                handleError(e);
            }
        }

    }

    public void showInterstitialAds(long requestID) {
        if (shopService.isInterstitialAdsRemoved()) {
            // With interstitials removed, the request is finished at once as shown, without
            // displaying anything.
            mRequester.finishInterstitialAds((int)requestID, true);
        } else {
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
            interstitialAdsService.show();
        }
    }

    public void showRewardedAds(long requestID, boolean force) {
        // force shows an ad even when rewarded ads have been removed; otherwise the removed state
        // is reported as rewarded without showing an ad.
        if (!force && shopService.isRewardedAdsRemoved()) {
            mRequester.finishRewardedAds((int)requestID, true);
        } else {
            // The request is recorded before show because show calls OnClose immediately when no
            // ad is loaded, and that callback needs the ID.
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
            rewardedAdsService.show();
        }
    }

    @Override
    public void updatedIAPPrices(JSONObject prices) {
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    private void updateCredits() {
        // Credits go to the runtime as a JSON object of the form {"sections": [...]}, serialized
        // to a string; if building it fails, the error is only logged and nothing is sent.
        JSONArray credit = creditService.generateFullCredits();
        JSONObject jsonCredits = new JSONObject();
        try {
            jsonCredits.put("sections", credit);
            mRequester.setPlatformDataWithKey("credits", jsonCredits.toString());
        } catch (Exception e) {
            Log.e("RuntimeView", "Failed to create credit data");
        }
    }

    public void showCreditPostPopup(final long requestID) {
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                mRequester.finishCreditPostPopup(requestID);
            }
        });
    }

    public void openURL(long requestID, RequesterImpl.RequestType requestType, String url) {
        // The request is recorded as waiting so that resumeGame finishes it with the finish call
        // matching requestType when the user comes back.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        waitingRequestID = requestID;
        waitingRequestType = requestType;
    }

    public void canOpenURL(String url, ResolveCallback resolve, RejectCallback reject) {
        if (url == null || url.isEmpty()) {
            reject.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolves true when some installed activity can handle a VIEW intent for the URL and
            // false otherwise; only a null or empty URL, or an exception, leads to a rejection.
            resolve.invoke(intent.resolveActivity(activity.getPackageManager()) != null);
        } catch (Exception e) {
            reject.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    private void initService() {
        updateCredits();
    }

    private void runGame() {
        // onLayout calls this on every layout pass, so only the first call continues.
        if (isRunGameCalled) {
            return;
        }
        isRunGameCalled = true;

        Handler handler = new Handler(Looper.getMainLooper());
        // Startup is posted to the main looper rather than run inside the layout pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] prices = null;
                byte[] tags = null;
                byte[] newsSpec = null;
                try {
                    try {
                        // Each payload is prepared separately. A failure goes to handleError,
                        // which throws, so the outer catch calls handleError again and
                        // Mobile.start is never reached.
                        prices = configModel.mapIAPProducts(userModel.getPurchases(), true).toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }
                    try {
                        tags = configModel.getTags().toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }
                    try {
                        JSONObject newsSpecJson = new JSONObject();
                        newsSpecJson.put("lang", bootupLanguage);
                        newsSpecJson.put("news_url", configModel.getNewsUrl());
                        newsSpecJson.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        newsSpec = newsSpecJson.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }
                    // Mobile.start receives the dp size measured in onLayout, the requester, the
                    // three JSON payloads as bytes and the app cache directory path.
                    Mobile.start(mWidth, mHeight, mRequester, null, null, null, null, prices, tags, newsSpec, getContext().getCacheDir().getAbsolutePath());
                    isRuntimeInitialized = true;

                    Handler handler = new Handler(Looper.getMainLooper());
                    // Credits are sent 100 ms after the runtime starts rather than straight away.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initService();
                        }
                    }, 100);
                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    private double pxToDp(double px) {
        // Density is read once from the real display metrics and cached; at a density of 2, 720 px
        // becomes 360 dp.
        if (mDeviceScale == 0.0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            mDeviceScale = displayMetrics.density;
        }
        return px / mDeviceScale;
    }

    public void ShowReviewPopup() {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // If the review info request fails, the failure is logged and no review flow is
                // shown.
                if (!task.isSuccessful()){
                    Log.w("Review", "GetReviewInfo failed", task.getException());
                    return;
                }

                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(activity, reviewInfo);
                }
            }
        });
    }
}
