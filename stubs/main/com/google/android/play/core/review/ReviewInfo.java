// Stand-in for the Play In-App Review library, which is not served as a jar here.
package com.google.android.play.core.review;

public final class ReviewInfo {
}
