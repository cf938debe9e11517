// Stand-in for the Google Mobile Ads SDK, which is not served as a jar here. Only the members that
// the app calls; loads and shows succeed on the main looper unless a test has asked the next one to fail.
// show() calls onAdShowedFullScreenContent, then onAdDismissedFullScreenContent, on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static boolean failNextLoad;
    private static boolean failNextShow;
    private FullScreenContentCallback callback;

    /** For tests: the next load fails with a no-fill error. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    /** For tests: the next show fails, as when the app has gone to the background. */
    public static void failNextShow() {
        failNextShow = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final boolean fail = failNextShow;
        failNextShow = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(1, "The app is not in the foreground."));
                    return;
                }
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
