/*
 * Sends each runtime request that MainActivity answers and checks both the Android side effect,
 * such as a started Intent, a dialog or a log line, and the respond call written to the runtime's
 * record. Many answers wait for the user to come back. controller.pause().resume() stands for that
 * return, and repeating it shows the answer is sent once. The ad tests count "loadAd" log lines
 * per tag to see loads and retries, and they move time forward with the main looper's clock
 * instead of waiting.
 */
package com.fenroren.tsugunai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static com.fenroren.tsugunai.AppHarness.calls;
import static com.fenroren.tsugunai.AppHarness.idle;
import static com.fenroren.tsugunai.AppHarness.launch;
import static com.fenroren.tsugunai.AppHarness.runtime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequesterTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        controller = launch();
    }

    private Intent nextStartedActivity() {
        // Robolectric pops the Intent it returns, or gives null if none was started, so each call
        // sees only intents started since the previous one.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static long loads(String tag) {
        // Ad loads are counted by the "loadAd" messages logged under the given tag.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals("loadAd")).count();
    }

    @Test
    public void openedUrlIsAnsweredOnceWhenTheUserComesBack() {
        runtime().requestOpenURL(7, "https://example.com/page");
        idle();

        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());
        // Nothing is answered while the user is away; only the return sends the answer.
        assertEquals(Collections.emptyList(), calls("respondOpenURL"));
        controller.pause().resume();
        // A second return must not answer again.
        controller.pause().resume();
        assertEquals(Collections.singletonList("respondOpenURL 7"), calls("respondOpenURL"));
    }

    @Test
    public void adsAnswerOnceWithWhatTheUserSaw() {
        runtime().requestAdsInitialize();
        idle();
        runtime().requestInterstitialAds(8, true);
        idle();
        runtime().requestRewardedAds(9, true);
        idle();
        // The ads' close has answered; the resume after them answers nothing more.
        controller.pause().resume();
        // With false, neither ad is shown, yet each request is still answered, with false.
        runtime().requestInterstitialAds(10, false);
        runtime().requestRewardedAds(11, false);
        idle();

        assertEquals(Arrays.asList("respondInterstitialAds 8 true", "respondInterstitialAds 10 false"), calls("respondInterstitialAds"));
        assertEquals(Arrays.asList("respondRewardedAds 9 true", "respondRewardedAds 11 false"), calls("respondRewardedAds"));
        // Only request 8 showed an interstitial, so request 10 answered without showing.
        assertEquals(1, ShadowLog.getLogsForTag("interstitialAd").stream().filter(log -> log.msg.equals("show")).count());
    }

    @Test
    public void failedAdLoadsAreRetriedAfterTheirDelayAndNoSooner() {
        // Both first loads fail, so each ad type starts its retry timer.
        InterstitialAd.failNextLoad();
        RewardedAd.failNextLoad();
        runtime().requestAdsInitialize();
        idle();
        // Showing with no ad answers false and leaves the failed load's retry to its timer.
        runtime().requestInterstitialAds(12, true);
        idle();
        assertEquals(Collections.singletonList("respondInterstitialAds 12 false"), calls("respondInterstitialAds"));
        // The one load counted is the failed one, so the show request did not start another.
        assertEquals(1, loads("interstitialAd"));

        // After 30 s the rewarded retry has run but the interstitial one has not, which puts the
        // rewarded delay at 30 s or less and the interstitial delay between 30 s and 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, loads("rewardedAds"));
        assertEquals(1, loads("interstitialAd"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, loads("interstitialAd"));
        // Both retries succeeded, and each type reported itself loaded once.
        assertEquals(1, calls("setPlatformData interstitial_ads_loaded true").size());
        assertEquals(1, calls("setPlatformData rewarded_ads_loaded true").size());
    }

    @Test
    public void adsThatFailToShowAnswerFalseAndLoadAgain() {
        runtime().requestAdsInitialize();
        idle();
        // The ads loaded at initialize will now fail when shown.
        InterstitialAd.failNextShow();
        RewardedAd.failNextShow();
        runtime().requestInterstitialAds(16, true);
        idle();
        runtime().requestRewardedAds(17, true);
        idle();

        assertEquals(Collections.singletonList("respondInterstitialAds 16 false"), calls("respondInterstitialAds"));
        assertEquals(Collections.singletonList("respondRewardedAds 17 false"), calls("respondRewardedAds"));
        // Each type shows two loads: one at initialize and a reload after the failed show.
        assertEquals(2, loads("interstitialAd"));
        assertEquals(2, loads("rewardedAds"));
    }

    @Test
    public void removedAdsAreNotLoaded() {
        KeyValueDB.init(RuntimeEnvironment.getApplication());
        // Owning premium counts as removed ads, so no ad type loads and a show request answers
        // true without showing anything.
        new UserModel().setPurchases(new JSONArray().put("com.fenroren.tsugunai.premium"));

        runtime().requestAdsInitialize();
        runtime().requestInterstitialAds(13, true);
        idle();

        assertEquals(0, loads("interstitialAd") + loads("rewardedAds"));
        assertEquals(Collections.singletonList("respondInterstitialAds 13 true"), calls("respondInterstitialAds"));
    }

    @Test
    public void storeAndReviewPagesAreAnsweredWhenTheUserComesBack() {
        // A store request without androidAppId starts nothing and is answered at once.
        runtime().requestOpenStore(18, "{\"id\":\"web\"}".getBytes(StandardCharsets.UTF_8));
        idle();
        assertNull(nextStartedActivity());
        assertEquals(Collections.singletonList("respondOpenStore 18"), calls("respondOpenStore"));

        runtime().requestOpenStore(19, "{\"androidAppId\":\"com.example.other\"}".getBytes(StandardCharsets.UTF_8));
        idle();
        // With androidAppId, the store page opens and the answer waits for the return.
        assertEquals(Uri.parse("market://details?id=com.example.other"), nextStartedActivity().getData());
        assertEquals(1, calls("respondOpenStore").size());
        controller.pause().resume();
        assertEquals(Arrays.asList("respondOpenStore 18", "respondOpenStore 19"), calls("respondOpenStore"));

        runtime().requestOpenReview(20);
        idle();
        // The review request opens the app's own package in the store.
        assertEquals(Uri.parse("market://details?id=com.fenroren.tsugunai"), nextStartedActivity().getData());
        assertEquals(Collections.emptyList(), calls("respondOpenReview"));
        controller.pause().resume();
        assertEquals(Collections.singletonList("respondOpenReview 20"), calls("respondOpenReview"));
    }

    @Test
    public void reviewRequestLaunchesTheReviewFlow() {
        runtime().requestReview();
        idle();
        // The in-app review flow is seen as one log line under the ReviewManager tag.
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }

    @Test
    public void gameViewsAlertUrlCheckAndGameError() {
        RuntimeView game = (RuntimeView) AppHarness.contentView(controller.get()).getChildAt(0);
        List<String> settled = new ArrayList<>();
        // showAlert resolves its callback with null once the positive button is clicked.
        game.showAlert("Title", "Body", value -> settled.add("resolved " + value));
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Body", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty URL is rejected with the code invalid_url.
        game.canOpenURL("", value -> settled.add("resolved " + value), (code, message, e) -> settled.add("rejected " + code));
        assertEquals(Arrays.asList("resolved null", "rejected invalid_url"), settled);

        // A game error is rethrown with only its first line as the message, while the Crashlytics
        // log keeps the full text.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> game.onErrorOnGameUpdate(new Exception("index out of range\ngoroutine 1")));
        assertEquals("index out of range", thrown.getMessage());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.throwable != null && log.throwable.getMessage().equals("index out of range\ngoroutine 1")));
    }

    @Test
    public void openAppFallsBackWhenNothingHandlesItsScheme() {
        // Nothing handles the first URL's scheme here, so the fallback URL is opened, and the
        // answer still waits for the return.
        runtime().requestOpenApp(14, "twitter://user?screen_name=fenroren", "https://www.twitter.com/fenroren");
        idle();
        assertEquals(Uri.parse("https://www.twitter.com/fenroren"), nextStartedActivity().getData());
        controller.pause().resume();
        assertEquals(Collections.singletonList("respondOpenApp 14"), calls("respondOpenApp"));
    }

    @Test
    public void changedLanguageIsWhatTheAppsDialogsSpeak() {
        // Both requests are queued before the looper runs, so the popup is built after the
        // language change and speaks Japanese.
        runtime().requestChangeLanguage(15, "{\"lang\":\"ja\"}");
        runtime().requestCreditPostPopup(16);
        idle();

        assertEquals(Collections.singletonList("respondChangeLanguage 15"), calls("respondChangeLanguage"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // This is the Japanese form of the sponsors-only message, shown because no purchases are
        // set and the user has no tier.
        assertEquals("クレジットに名前を載せられるのはスポンサーだけです。", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void sharedImageGoesToAChooserAndIsAnswered() {
        runtime().requestShareImage(17, "My score", "Share", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        idle();

        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send Intent is nested inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Sharing is answered at once, without waiting for the user to return.
        assertEquals(Collections.singletonList("respondShareImage 17"), calls("respondShareImage"));
    }

    @Test
    public void terminateFinishesTheActivity() {
        runtime().requestTerminateGame();
        idle();
        // requestTerminateGame finishes the activity instead of leaving it running.
        assertTrue(controller.get().isFinishing());
    }
}
