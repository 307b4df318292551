/*
 * Lets a test wait for work on the link's background threads by running the Robolectric main
 * looper until a condition holds, failing after 20 seconds.
 */
package com.obtevia.enigma.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while the link's threads work. */
public final class Wait {
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks that the background threads posted to the main looper, and the
            // 5 ms sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the tasks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
