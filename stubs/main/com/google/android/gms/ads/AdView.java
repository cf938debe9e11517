// Stand-in for the Google Mobile Ads SDK, which is not served as a jar here. Only the members that
// the app calls; loads succeed on the main looper unless a test has asked the next one to fail.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
