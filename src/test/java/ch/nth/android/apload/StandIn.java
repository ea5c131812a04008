package ch.nth.android.apload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.nth.stubs.server.ServerStandIn;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the server stand-in on the port that the app's resources name, and waiting for
 * callbacks that come back to the main looper.
 */
public final class StandIn {

    public static final int PORT = 8765;

    private StandIn() {
    }

    /**
     * Waits up to two minutes for the port when another test run on this machine holds it.
     */
    public static ServerStandIn start() throws IOException {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return ServerStandIn.start(PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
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
