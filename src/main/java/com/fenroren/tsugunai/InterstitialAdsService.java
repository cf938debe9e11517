/*
 * Keeps at most one loaded interstitial ad and shows it on request, loading the next one after
 * each show attempt. loadAd starts a load unless one is running or an ad is already held, and
 * after a failed load it schedules a retry 60 seconds later on the main thread. show uses the held
 * ad, or starts a load when none is held. setAdUnitId must be called before the first load; onLoad
 * fires when an ad arrives and onClose reports whether an ad was displayed.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialAdsService {
    private final Activity activity;

    private final AdRequest.Builder request;
    private final Handler handler;
    /**
     * Stays true from the start of a load until it succeeds or its retry fires, so loadAd calls
     * during the 60-second wait return early.
     */
    private boolean isLoading;
    private String adUnitId;
    private InterstitialAd mInterstitialAd;
    private Runnable runnable;
    private OnLoad onLoad;
    private OnClose onClose;

    InterstitialAdsService(Activity activity) {
        this.activity = activity;
        this.request = new AdRequest.Builder();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        if (this.isLoading || this.mInterstitialAd != null) {
            return;
        }

        if (this.runnable != null) {
            this.handler.removeCallbacks(this.runnable);
            this.runnable = null;
        }

        Log.w("interstitialAd", "loadAd");

        this.isLoading = true;
        InterstitialAd.load(this.activity, this.adUnitId, this.request.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d("interstitialAd", "The ad was loaded.");

                InterstitialAdsService.this.mInterstitialAd = interstitialAd;
                InterstitialAdsService.this.isLoading = false;

                if (onLoad != null) {
                    onLoad.invoke();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                InterstitialAdsService.this.mInterstitialAd = null;

                // Each failure schedules one more retry, so loading repeats every 60 seconds until
                // an ad loads; the handler delay is 60 * 1000 = 60000 ms.
                int second = 60;

                Log.w("interstitialAd", String.format("onAdFailedToLoad retry in %d sec error=%s ", second, loadAdError.toString()));

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("interstitialAd", "Retry loading the ad.");

                        // isLoading is cleared here rather than in the failure callback, so the
                        // guard in loadAd lets this retry through.
                        InterstitialAdsService.this.isLoading = false;
                        InterstitialAdsService.this.loadAd();
                    }
                };

                handler.postDelayed(runnable, second * 1000);
            }
        });
    }

    public void show() {
        Log.w("interstitialAd", "show");

        if (this.mInterstitialAd != null) {
            this.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("interstitialAd", "The ad was dismissed.");

                    if (onClose != null) {
                        onClose.invoke(true);
                    }

                    InterstitialAdsService.this.loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("interstitialAd", "The ad failed to show: " + adError.toString());

                    if (onClose != null) {
                        onClose.invoke(false);
                    }

                    InterstitialAdsService.this.loadAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.w("interstitialAd", "onAdOpened");
                }
            });

            this.mInterstitialAd.show(this.activity);

            // The reference is dropped right after show so the same ad is not shown twice and the
            // guard in loadAd no longer blocks; the dismiss and failure callbacks above start the
            // next load.
            this.mInterstitialAd = null;
        } else {
            // With no ad ready, a load is started and onClose reports false at once, so callers
            // are not left waiting.
            this.loadAd();

            if (this.onClose != null) {
                this.onClose.invoke(false);
            }
        }
    }

    public void setOnLoaded(OnLoad callback) {
        this.onLoad = callback;
    }

    public void setOnClose(OnClose callback) {
        this.onClose = callback;
    }

    public interface OnLoad {
        void invoke();
    }

    public interface OnClose {
        void invoke(boolean shown);
    }
}
