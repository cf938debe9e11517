/*
 * Hosts a single Google Mobile Ads AdView inside a RelativeLayout, with the ad size fixed at
 * construction. Setting a different ad unit ID replaces any current AdView and loads a new ad.
 * Pause, resume and destroy are passed on to the current AdView when one exists.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

public class BannerView extends RelativeLayout {

	private AdView adView;

	private String adUnitId;

	/**
	 * A single builder serves both the first load and the reload triggered in the ad listener.
	 */
	private AdRequest.Builder request = new AdRequest.Builder();

	private AdSize adSize;

	public BannerView(Context context, AdSize adSize) {
		super(context);
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdUnitId(String adUnitId) {
		// An unchanged ID causes no reload. A null argument throws NullPointerException on this
		// line.
		if (!adUnitId.equals(this.adUnitId)) {
			this.adUnitId = adUnitId;

			load();
		}
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	private void load() {
		Log.w("banner", "load");

		// The old AdView is removed and destroyed before its replacement is added, so the layout
		// never holds two at once.
		if (adView != null) {
			removeView(adView);
			adView.destroy();
		}

		adView = new AdView(getContext());
		addView(adView);

		setAdListener(adView);

		adView.setAdUnitId(adUnitId);
		adView.setAdSize(adSize);

		AdRequest adRequest = request.build();
		adView.loadAd(adRequest);
	}

	private void setAdListener(AdView adView) {
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				int x = adView.getLeft();
				int y = adView.getTop();

				AdSize adSize = adView.getAdSize();
				// When the loaded ad reports a size, the view is laid out at that size in pixels
				// from its current top-left corner. Otherwise another ad is requested on the same
				// AdView.
				if (adSize != null) {
					int width = adSize.getWidthInPixels(getContext());
					int height = adSize.getHeightInPixels(getContext());

					adView.measure(width, height);
					adView.layout(x, y, x + width, y + height);

					Log.w("banner", String.format("onAdLoaded %dx%d", width, height));
				} else {
					Log.w("banner", "onAdLoaded, but the size was not set, reload the banner");
					adView.loadAd(request.build());
				}
			}
		});
	}

	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
	}
}
