package ch.nth.android.apload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.nth.stubs.server.ServerStandIn;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the server stand-in on the port that the app's resources name, and waiting for
 * callbacks that come back to the main looper.
 */
public final class StandIn {

    public static final int PORT = 8765;

    private StandIn() {
    }

    public static ServerStandIn start() throws IOException {
        return ServerStandIn.start(PORT);
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
