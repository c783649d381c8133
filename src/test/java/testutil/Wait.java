package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the paused main looper until a condition holds: loaders and AsyncTasks work on real threads. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier done) {
        until(done, 15000);
    }

    public static void until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the main looper's clock on in 100 ms steps (media plays with it, while timers run on
     * real time) for at most millis, or until a condition holds.
     */
    public static void advanceClock(long millis, BooleanSupplier until) throws InterruptedException {
        for (long played = 0; played < millis && !until.getAsBoolean(); played += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
