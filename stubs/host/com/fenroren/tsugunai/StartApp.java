// The start: Android's part, played by Robolectric. Not a test (surefire's default includes leave it
// out); run it with -Dtest=StartApp. It starts the credits server's stand-in, launches MainActivity
// as Android would, and lets the main looper run past the credits push; the runtime's stand-in
// prints each call that the runtime gets.
package com.fenroren.tsugunai;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        CreditsServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
