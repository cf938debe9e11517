/*
 * Lists the calls the native side can make on the Requester passed to Mobile.start. Each method
 * taking a long reqID has a respond method of the same name in Mobile. The methods without an ID,
 * such as requestReview and requestSendAnalytics, get no answer through that path.
 */
package com.fenroren.runtime.mobile;

public interface Requester {
void requestAdsInitialize();
void requestChangeLanguage(long reqID, String uiStringsJSON);
void requestCreditPostPopup(long reqID);
void requestInterstitialAds(long reqID, boolean show);
void requestOpenApp(long reqID, String appName, String fallbackURL);
void requestOpenReview(long reqID);
void requestOpenStore(long reqID, byte[] dataJSON);
void requestOpenURL(long reqID, String url);
void requestPreloadStore(byte[] dataJSON);
void requestPurchase(long reqID, String purchaseIdentifier);
void requestRestorePurchases(long reqID);
void requestReview();
void requestRewardedAds(long reqID, boolean show);
void requestSendAnalytics(String eventName, String values);
void requestShareImage(long reqID, String text, String title, byte[] pngData);
void requestTerminateGame();
}
