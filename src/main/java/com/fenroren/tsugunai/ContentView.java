/*
 * Lays out the game's RuntimeView and, unless banner ads have been removed, a BannerView anchored
 * at the bottom. Both are rebuilt on each layout pass that follows a size change or a purchase
 * update. Lifecycle calls from the host are passed on to the banner and the runtime view. A
 * purchase update marks the layout dirty and posts requestLayout, so the next onLayout recreates
 * the banner or drops it.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;

public class ContentView extends ViewGroup {

    private final @NonNull RuntimeView runtimeView;
    private final @NonNull Activity activity;

    @Nullable
    private BannerView bannerView;

    /**
     * Starts true, so the first layout always runs. updateUserPurchases sets it again, and each
     * completed layout clears it.
     */
    private boolean needLayoutUpdate;
    private final ConfigModel configModel;
    private final ShopService shopService;

    public ContentView(
      @NonNull Activity activity,
      @NonNull ActivityManager activityManager,
      @NonNull IAPManager iapManager,
      @NonNull ConfigModel configModel,
      @NonNull LocalizeModel localizeModel,
      @NonNull UserModel userModel,
      @NonNull ShopService shopService,
      @NonNull CreditService creditService) {
        super(activity);

        this.activity = activity;
        needLayoutUpdate = true;
        runtimeView = new RuntimeView(activity, configModel, localizeModel, userModel, creditService, shopService);
        addView(runtimeView);
        userModel.setOnPurchaseUpdate(new UserModel.OnPurchaseUpdate() {
			@Override
			public void invoke() {
				updateUserPurchases();
			}
		});
		this.configModel = configModel;
        this.shopService = shopService;
    }

    public void initializeAds() {
        runtimeView.initializeAds();
    }

    public void updateUserPurchases(){
        needLayoutUpdate = true;
        // Posting to the main looper lets this be called from any thread, since requestLayout has
        // to run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void pressBackKey() {
        runtimeView.pressBackKey();
    }

    public void onStart() {
        runtimeView.onStart();
    }

    public void onResume() {
        if (bannerView != null) {
            bannerView.onResume();
        }
        runtimeView.resumeGame();
    }

    public void onPause() {
        if (bannerView != null) {
            bannerView.onPause();
        }
        runtimeView.suspendGame();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skips the rebuild when the size is unchanged and no purchase update is pending.
        if (!needLayoutUpdate && !changed) {
            return;
        }
        updateLayout(left, top, right, bottom);

        needLayoutUpdate = false;
    }

    public boolean isBannerAdsRemoved(){
        return  shopService.isBannerAdsRemoved();
    }

    private void updateLayout(int left, int top, int right, int bottom) {
        // Any existing banner is torn down first, so each layout pass builds a fresh banner and
        // loads a new ad.
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.destroy();
            bannerView = null;
        }

        // With banners removed, the runtime view takes the whole area and no banner is created.
        if (isBannerAdsRemoved()) {
            runtimeView.layout(left, top, right, bottom);
            return;
        }

        String adUnitID;

        int width = right - left;
        int height = bottom - top;

        // Both branches use the same adaptive size; only the ad unit ID differs.
        if (isTablet(width, height)) {
            adUnitID = configModel.getTabletBannerAdUnitID();
            bannerView = new BannerView(getContext(), getAdSize());

        } else {
            adUnitID = configModel.getBannerAdUnitID();
            bannerView = new BannerView(getContext(), getAdSize());
        }

        int bannerWidth = bannerView.getAdSize().getWidthInPixels(getContext());
        int bannerHeight = bannerView.getAdSize().getHeightInPixels(getContext());

        // Example: bottom 2000 and banner height 150 give y2 1850, so the runtime view spans 0 to
        // 1850 and the banner 1850 to 2000.
        int y2 = bottom - bannerHeight;

        runtimeView.layout(0, 0, right, y2);

        // Centers the banner: width 1080 and banner width 1000 give bannerLeft 40, so the banner
        // spans 40 to 1040 when left is 0.
        int bannerLeft = (width - bannerWidth) / 2;
        bannerView.layout(bannerLeft, y2, right - bannerLeft, bottom);

        // A new BannerView holds no ID yet, so this call always triggers its load.
        bannerView.setAdUnitId(adUnitID);

        addView(bannerView);
    }

    private AdSize getAdSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getRealMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Converts the full screen width to density-independent pixels for the adaptive size. For
        // example, 1080 pixels at density 3.0 gives 360.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    // Treats screens with a height-to-width ratio of at most 1.5 as tablets
    private boolean isTablet(int width, int height) {
        // Example: 1000 by 1500 gives a ratio of exactly 1.5, which counts as a tablet, while 1080
        // by 2400 gives about 2.22, which does not.
        return (float)height / width <= 1.5;
    }
}
