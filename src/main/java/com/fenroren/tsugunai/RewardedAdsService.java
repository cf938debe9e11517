/*
 * Keeps at most one Google Mobile Ads rewarded ad loaded and hands it out on demand. loadAd starts
 * a load, and after a failed load posts a retry to a main-thread handler 30 seconds later, so
 * loading repeats until an ad arrives. show consumes the cached ad, tracks whether the user earned
 * the reward and reports that through OnClose, then starts loading the next ad. OnLoad fires after
 * each successful load, and OnClose fires after every show attempt, including when no ad was
 * ready.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdsService {
    private final Activity activity;
    private RewardedAd mRewardedAd;
    private String adUnitId;
    /**
     * Reset to false at the start of each show and set to true by the reward listener, so it
     * reflects only the most recent ad.
     */
    private boolean rewarded;
    private AdRequest.Builder request;
    /**
     * True from the start of a load until it succeeds or its scheduled retry runs; while true,
     * loadAd returns without starting another request.
     */
    private boolean isLoading;
    private Handler handler;
    /**
     * Pending retry posted after a failed load; loadAd cancels it before starting a fresh request
     * so a stale retry does not also fire.
     */
    private Runnable runnable;
    private OnLoad onLoad;
    private OnClose onClose;

    RewardedAdsService(Activity act) {
        activity = act;
        request = new AdRequest.Builder();
        handler = new Handler(Looper.getMainLooper());
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void loadAd() {
        if (isLoading) {
            return;
        }
        // An ad that is loaded but not yet shown is kept; show clears this field so the next
        // loadAd can proceed.
        if (mRewardedAd != null) {
            return;
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        Log.w("rewardedAds", "loadAd");
        isLoading = true;
        RewardedAd.load(activity, adUnitId, request.build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                Log.d("rewardedAd", "The ad was loaded.");
                mRewardedAd = rewardedAd;
                isLoading = false;
                if (onLoad != null) {
                    onLoad.invoke();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
                // Retry delay in seconds; 30 becomes 30000 ms when posted below. isLoading stays
                // true until the retry runs, so loadAd calls made in between do nothing.
                int interval = 30;
                Log.w("rewardedAd", String.format("onAdFailedToLoad retry in %d sec error=%s ", interval, loadAdError.toString()));
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("rewardedAd", "Retry loading the ad.");
                        isLoading = false;
                        loadAd();
                    }
                };
                handler.postDelayed(runnable, interval * 1000);
            }
        });
    }

    public void show() {
        Log.w("rewardedAd", "show");
        if (mRewardedAd != null) {
            // The callback is attached before show so that both dismissal and a failed show are
            // reported through onClose and followed by a new load.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("rewardedAd", "The ad was dismissed.");
                    if (onClose != null) {
                        onClose.invoke(rewarded);
                    }
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("rewardedAd", "The ad failed to show: " + adError.toString());
                    if (onClose != null) {
                        onClose.invoke(false);
                    }
                    loadAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.w("rewardedAd", "onAdOpened");
                }
            });
            // Cleared before showing so a reward from an earlier ad does not carry over into this
            // one.
            rewarded = false;
            mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Log.d("rewardedAd", String.format("The user earned the reward. Amount=%d", rewardItem.getAmount()));
                    rewarded = true;
                }
            });
            // Ads instances are single use.
            mRewardedAd = null;
        } else {
            // No ad is ready: a load is started and the caller is told at once, synchronously,
            // that no reward was earned.
            loadAd();
            if (onClose != null) {
                onClose.invoke(false);
            }
        }
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void setOnLoaded(OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public void setOnClose(OnClose onClose) {
        this.onClose = onClose;
    }

    public interface OnLoad {
        void invoke();
    }

    public interface OnClose {
        void invoke(boolean rewarded);
    }
}
