/*
 * Declares static native entry points into a Go library reached through go.Seq, and its static
 * initializer loads that library before any of them can run. The host passes start a Requester,
 * through which the native side asks Java for platform work. Requester methods that take a long
 * reqID each have a respond method here that takes the ID back along with the result. The two
 * nested proxy classes stand in for objects that live on the native side, and each is tracked in
 * Seq by its refnum.
 */
package com.fenroren.runtime.mobile;

import go.Seq;

public abstract class Mobile {
private  Mobile() {} // uninstantiable
private static native void _init();

static {
Seq.touch(); // for loading the shared lib
// This runs only after Seq.touch has loaded the shared library, because a native method called
// before its library is loaded fails with UnsatisfiedLinkError.
_init();
}
public static native void appendAssetBytes(byte[] b);
public static native String formatErrorString(String s);
public static native void respondChangeLanguage(long reqID) throws Exception;
public static native void respondCreditPostPopup(long reqID) throws Exception;
public static native void respondInterstitialAds(long reqID, boolean result) throws Exception;
public static native void respondOpenApp(long reqID) throws Exception;
public static native void respondOpenNews(long reqID) throws Exception;
public static native void respondOpenReview(long reqID) throws Exception;
public static native void respondOpenStore(long reqID) throws Exception;
public static native void respondOpenURL(long reqID) throws Exception;
public static native void respondPurchase(long reqID, boolean result, byte[] signedData) throws Exception;
public static native void respondRestorePurchases(long reqID, boolean result, byte[] signedData) throws Exception;
public static native void respondRewardedAds(long reqID, boolean result) throws Exception;
public static native void respondShareImage(long reqID) throws Exception;
public static native void resume();
public static native void setLocalStorage(LocalStorage ls);
public static native void setPlatformData(String specName, String dataJSON) throws Exception;
public static native void setTags(byte[] b) throws Exception;
public static native void showNewsPopupIfNeeded(String dataJSON, boolean force);
/**
 * The Requester given here is the object the native side calls for platform work. Its
 * reqID-carrying calls are answered through the respond methods above.
 */
public static native void start(long width, long height, Requester ng, byte[] configJSON, byte[] uiStringsJSON, byte[] gameDataJSON, byte[] otherData, byte[] revealTags, byte[] readFlags, byte[] saveData, String cacheDir) throws Exception;
/**
 * Has no body, but calling it forces class initialization, which runs the static block and so
 * loads the native library.
 */
public static void touch() {}
/**
 * Implements Requester for an object on the native side named by refnum, so each call crosses into
 * native code instead of running Java.
 */
private static final class proxyRequester implements Seq.Proxy, Requester {
private final int refnum;

/**
 * Adds a native-side reference for this proxy through Seq and returns the same refnum that
 * identifies it.
 */
@Override public final int incRefnum() {
Seq.incGoRef(refnum, this);
return refnum;
}

/**
 * Registers the proxy with Seq under its refnum as soon as it is built, so every instance is
 * tracked from construction on.
 */
proxyRequester(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public native void requestAdsInitialize();
public native void requestChangeLanguage(long reqID, String uiStringsJSON);
public native void requestCreditPostPopup(long reqID);
public native void requestInterstitialAds(long reqID, boolean show);
public native void requestOpenApp(long reqID, String appName, String fallbackURL);
public native void requestOpenReview(long reqID);
public native void requestOpenStore(long reqID, byte[] dataJSON);
public native void requestOpenURL(long reqID, String url);
public native void requestPreloadStore(byte[] dataJSON);
public native void requestPurchase(long reqID, String purchaseIdentifier);
public native void requestRestorePurchases(long reqID);
public native void requestReview();
public native void requestRewardedAds(long reqID, boolean show);
public native void requestSendAnalytics(String eventName, String values);
public native void requestShareImage(long reqID, String text, String title, byte[] pngData);
public native void requestTerminateGame();
}
/**
 * The LocalStorage counterpart of proxyRequester: get and set run on the native-side object named
 * by refnum.
 */
private static final class proxyLocalStorage implements Seq.Proxy, LocalStorage {
private final int refnum;

@Override public final int incRefnum() {
Seq.incGoRef(refnum, this);
return refnum;
}

proxyLocalStorage(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public native byte[] get(String key);
public native void set(String key, byte[] value);
}
}
