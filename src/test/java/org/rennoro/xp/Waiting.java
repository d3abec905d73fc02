package org.rennoro.xp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Lets the engine's and the app's worker threads and the main looper run until a condition holds. */
public final class Waiting {

    private Waiting() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Fails with what was awaited and, after it, the state that explains the failure. */
    public static void waitFor(String what, BooleanSupplier condition, Supplier<String> state) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean())
            assertTrue("waiting for " + what + state.get(), false);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, () -> "");
    }
}
