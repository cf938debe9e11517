package com.fenroren.tsugunai;

import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.fenroren.runtime.mobile.Requester;
import com.fenroren.runtime.mobile.ShadowMobile;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every test needs: a fresh start, MainActivity as Android starts it, and the runtime's record. */
final class AppHarness {
    private AppHarness() {}

    /** The app's statics and the stand-ins' records outlive a test in Robolectric's sandbox. */
    static void reset() throws Exception {
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        Field promises = BillingUtils.class.getDeclaredField("promises");
        promises.setAccessible(true);
        promises.set(BillingUtils.getInstance(), new HashMap<>());
        ShadowMobile.reset();
        BillingClient.reset();
        FirebaseRemoteConfig.reset();
        CreditsServer.start();
        CreditsServer.clear();
    }

    /** Launches MainActivity and runs the main looper past the 100 ms credits push. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Requester runtime() {
        return ShadowMobile.requester;
    }

    /** The runtime's record: each call that starts with the prefix. */
    static List<String> calls(String prefix) {
        return ShadowMobile.calls.stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    static ContentView contentView(MainActivity activity) {
        return (ContentView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
