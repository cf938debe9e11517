package com.fenroren.tsugunai;

import android.view.View;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.ShadowMobile;
import com.google.android.gms.ads.AdView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static com.fenroren.tsugunai.AppHarness.calls;
import static com.fenroren.tsugunai.AppHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertTrue(start, start.startsWith("start 320x470 null null null null [\"premium\",\"bronze\"] [\"tsugunai\"] {\"lang\":\"en\","));
        assertTrue(start, start.contains("\"news_url\":"));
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

        assertNotSame(first, ShadowMobile.localStorage);
        assertEquals("{\"stage\":3}", new String(ShadowMobile.localStorage.get("save"), StandardCharsets.UTF_8));
        assertNull(ShadowMobile.localStorage.get("missing"));
    }

    @Test
    public void bannerSitsUnderTheGameWithTheUnitForTheScreensShape() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        assertBanner(launch().get(), "banner-phone", 360, 640);

        RuntimeEnvironment.setQualifiers("w800dp-h1000dp-mdpi");
        assertBanner(launch().get(), "banner-tablet", 800, 1000);
    }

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
