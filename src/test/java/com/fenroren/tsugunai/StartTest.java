/*
 * Drives MainActivity under Robolectric and checks what it hands the runtime, read back from the
 * one-line records in ShadowMobile.calls, which AppHarness.calls picks out by prefix. Each test
 * starts from AppHarness.reset(), seeds what it needs (saved purchases, screen qualifiers, remote
 * config values, the TenjinSDK instance), launches through AppHarness.launch and then checks the
 * records, the view tree or the SDK objects. Delayed work runs only when a test idles the main
 * looper.
 */
package com.fenroren.tsugunai;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.ShadowMobile;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tenjin.android.TenjinSDK;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static com.fenroren.tsugunai.AppHarness.calls;
import static com.fenroren.tsugunai.AppHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-xhdpi")
    public void launchStartsTheRuntimeWithTheAppsData() {
        KeyValueDB.init(RuntimeEnvironment.getApplication());
        new UserModel().setPurchases(new JSONArray().put("com.fenroren.tsugunai.premium").put("bronze"));

        launch();

        // The premium product removes the banner, so the game view fills the 640x940 px screen.
        String start = calls("start ").get(0);
        // At xhdpi's density of 2, the 640x940 px view reaches start as 320x470. The first four
        // byte arguments are null. revealTags carries the saved purchases with the package prefix
        // cut, so "com.fenroren.tsugunai.premium" becomes "premium" and "bronze" stays as it is.
        // readFlags is ["tsugunai"] and saveData opens with the language.
        assertTrue(start, start.startsWith("start 320x470 null null null null [\"premium\",\"bronze\"] [\"tsugunai\"] {\"lang\":\"en\","));
        assertTrue(start, start.contains("\"news_url\":"));
        // Both records sit in the one shared list, so comparing their indexes checks that the
        // credits data is pushed only after start.
        assertTrue(ShadowMobile.calls.indexOf(start) < ShadowMobile.calls.indexOf(calls("setPlatformData credits ").get(0)));
        assertEquals("setPlatformData credits {\"sections\":[{\"title\":\"Game Design\",\"names\":[\"Fenro Ren\"]},"
                + "{\"title\":\"Music\",\"names\":[\"Fenro Ren\"]}]}", calls("setPlatformData credits ").get(0));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.msg.equals("analytics bootup_language: en")));
    }

    @Test
    public void runtimeStorageOutlivesTheActivity() {
        launch().pause().stop().destroy();
        LocalStorage first = ShadowMobile.localStorage;
        first.set("save", "{\"stage\":3}".getBytes(StandardCharsets.UTF_8));

        launch();

        // The second launch hands the runtime a new LocalStorage, yet it reads what was written
        // through the first one, so saved data outlives the object. A key that was never written
        // gives null.
        assertNotSame(first, ShadowMobile.localStorage);
        assertEquals("{\"stage\":3}", new String(ShadowMobile.localStorage.get("save"), StandardCharsets.UTF_8));
        assertNull(ShadowMobile.localStorage.get("missing"));
    }

    @Test
    public void bannerSitsUnderTheGameWithTheUnitForTheScreensShape() {
        // At mdpi one dp is one px, so the expected bounds equal the qualifier sizes; 360x640
        // takes the phone unit and 800x1000 the tablet unit.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        assertBanner(launch().get(), "banner-phone", 360, 640);

        RuntimeEnvironment.setQualifiers("w800dp-h1000dp-mdpi");
        assertBanner(launch().get(), "banner-tablet", 800, 1000);
    }

    @Test
    public void remoteConfigReachesTheRuntimeAndAFailedFetchIsRetriedAfter30s() {
        FirebaseRemoteConfig.setValue("unlikely_purchase_android", "true");
        FirebaseRemoteConfig.setValue("group_android", "B");
        // Only the first fetch fails and its retry waits on the main looper's clock, so nothing
        // arrives by 29 s and both values arrive once at 30 s, renamed to unlikely_purchase and
        // experiment_group.
        FirebaseRemoteConfig.failNextFetch();

        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(Collections.emptyList(), calls("setPlatformData unlikely_purchase"));
        assertEquals(Collections.emptyList(), calls("setPlatformData experiment_group"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("setPlatformData unlikely_purchase true"), calls("setPlatformData unlikely_purchase"));
        assertEquals(Collections.singletonList("setPlatformData experiment_group B"), calls("setPlatformData experiment_group"));
    }

    @Test
    public void backKeyGoesToTheGameAndTheActivityStays() {
        MainActivity activity = launch().get();
        // Both halves of the press are sent, yet the runtime hears of it once and the activity
        // keeps running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(Collections.singletonList("setPlatformData backbutton true"), calls("setPlatformData backbutton"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newsPopupIsAskedForWhenTheUserComesBackNotAtTheFirstStart() {
        KeyValueDB.init(RuntimeEnvironment.getApplication());
        new UserModel().setPurchases(new JSONArray().put("bronze"));

        ActivityController<MainActivity> controller = launch();
        assertEquals(Collections.emptyList(), calls("showNewsPopupIfNeeded"));
        controller.pause().stop().restart();
        assertEquals(Collections.singletonList("showNewsPopupIfNeeded {\"purchases\":[\"bronze\"]} false"), calls("showNewsPopupIfNeeded"));
    }

    @Test
    public void tenjinOptsInAsConfiguredAndConnectsAtLaunchAndEachResume() {
        TenjinSDK tenjin = TenjinSDK.getInstance(RuntimeEnvironment.getApplication(), null);
        // optedIn is cleared and connects is read as a baseline first, so launch must set the flag
        // and add two connects, and one pause and resume adds one more.
        tenjin.optedIn = false;
        int connects = tenjin.connects;

        ActivityController<MainActivity> controller = launch();
        assertTrue(tenjin.optedIn);
        assertEquals(connects + 2, tenjin.connects);
        controller.pause().resume();
        assertEquals(connects + 3, tenjin.connects);
    }

    /**
     * The content view holds the game first and the banner second, with a 50 px banner at the
     * bottom. For a 640 px screen, the game ends and the banner starts at 590, and the banner ends
     * at 640.
     */
    private static void assertBanner(MainActivity activity, String adUnitId, int width, int height) {
        ContentView content = AppHarness.contentView(activity);
        View game = content.getChildAt(0);
        BannerView banner = (BannerView) content.getChildAt(1);
        assertEquals(adUnitId, ((AdView) banner.getChildAt(0)).getAdUnitId());
        assertEquals(height - 50, game.getBottom());
        assertEquals(width, game.getWidth());
        assertEquals(height - 50, banner.getTop());
        assertEquals(height, banner.getBottom());
    }
}
