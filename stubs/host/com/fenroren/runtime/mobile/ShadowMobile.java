// Stand-in for the native runtime library, which is not part of this project: a Robolectric shadow
// of Mobile's native methods. It keeps what the app hands the runtime (the LocalStorage and start's
// Requester), records each call it gets as one line, and prints that line. Tests and the start act
// as the runtime through the kept Requester and LocalStorage.
package com.fenroren.runtime.mobile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile Requester requester;
    public static volatile LocalStorage localStorage;

    public static void reset() {
        calls.clear();
        requester = null;
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("runtime: " + call);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String formatErrorString(String s) {
        return s;
    }

    @Implementation
    protected static void setLocalStorage(LocalStorage ls) {
        localStorage = ls;
    }

    @Implementation
    protected static void start(long width, long height, Requester ng, byte[] configJSON, byte[] uiStringsJSON, byte[] gameDataJSON,
                                byte[] otherData, byte[] revealTags, byte[] readFlags, byte[] saveData, String cacheDir) {
        requester = ng;
        record("start " + width + "x" + height + " " + text(configJSON) + " " + text(uiStringsJSON) + " " + text(gameDataJSON)
                + " " + text(otherData) + " " + text(revealTags) + " " + text(readFlags) + " " + text(saveData));
    }

    @Implementation
    protected static void resume() {
        record("resume");
    }

    @Implementation
    protected static void setPlatformData(String specName, String dataJSON) {
        record("setPlatformData " + specName + " " + dataJSON);
    }

    @Implementation
    protected static void setTags(byte[] b) {
        record("setTags " + text(b));
    }

    @Implementation
    protected static void showNewsPopupIfNeeded(String dataJSON, boolean force) {
        record("showNewsPopupIfNeeded " + dataJSON + " " + force);
    }

    @Implementation
    protected static void respondChangeLanguage(long reqID) {
        record("respondChangeLanguage " + reqID);
    }

    @Implementation
    protected static void respondCreditPostPopup(long reqID) {
        record("respondCreditPostPopup " + reqID);
    }

    @Implementation
    protected static void respondInterstitialAds(long reqID, boolean result) {
        record("respondInterstitialAds " + reqID + " " + result);
    }

    @Implementation
    protected static void respondOpenApp(long reqID) {
        record("respondOpenApp " + reqID);
    }

    @Implementation
    protected static void respondOpenNews(long reqID) {
        record("respondOpenNews " + reqID);
    }

    @Implementation
    protected static void respondOpenReview(long reqID) {
        record("respondOpenReview " + reqID);
    }

    @Implementation
    protected static void respondOpenStore(long reqID) {
        record("respondOpenStore " + reqID);
    }

    @Implementation
    protected static void respondOpenURL(long reqID) {
        record("respondOpenURL " + reqID);
    }

    @Implementation
    protected static void respondPurchase(long reqID, boolean result, byte[] signedData) {
        record("respondPurchase " + reqID + " " + result + " " + text(signedData));
    }

    @Implementation
    protected static void respondRestorePurchases(long reqID, boolean result, byte[] signedData) {
        record("respondRestorePurchases " + reqID + " " + result + " " + text(signedData));
    }

    @Implementation
    protected static void respondRewardedAds(long reqID, boolean result) {
        record("respondRewardedAds " + reqID + " " + result);
    }

    @Implementation
    protected static void respondShareImage(long reqID) {
        record("respondShareImage " + reqID);
    }
}
