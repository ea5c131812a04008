package ch.nth.android.apload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.stubs.server.ServerStandIn;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the server stand-in on the port that the app's resources name, waiting for
 * callbacks that come back to the main looper, the provider's config and login against the
 * stand-in, and, between tests, the app's background work and Glide's statics.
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

    /**
     * Loads the config through the provider and waits for it.
     */
    public static Config config(AploadProvider provider) {
        AtomicReference<Config> config = new AtomicReference<>();
        provider.getConfig(false, new ConfigurationListener() {
            @Override
            public void onConfigurationAvailable(Config c) {
                config.set(c);
            }

            @Override
            public void onConfigurationFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> config.get() != null);
        return config.get();
    }

    /**
     * Logs the user in through the provider and waits until the login is stored.
     */
    public static void login(AploadProvider provider, Config config, String user, String pass) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        provider.postLoginData(config, user, pass, new PostLoginDataListener() {
            @Override
            public void onPostDataSubmitted() {
                done.set(true);
            }

            @Override
            public void onPostDataRequestFailure(Exception exception) {
                throw new AssertionError(exception);
            }

            @Override
            public void onPostDataAuthorizationError(int responseCode) {
                throw new AssertionError(responseCode);
            }
        });
        await(() -> done.get() != null);
    }

    /**
     * Glide keeps the first test's cache folder in three statics: fresh ones for each test.
     */
    public static void resetGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        diskCache.setAccessible(true);
        diskCache.set(null, null);
        Field appManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        appManager.setAccessible(true);
        appManager.set(RequestManagerRetriever.get(), null);
    }

    /**
     * Waits, for at most 20 seconds, until no other thread runs the app's code or one of its HTTP
     * calls (the server stand-in's threads aside). A test's tearDown calls this first: work left
     * running would post its result to the main thread while Robolectric sets up the next test,
     * before that test's application exists.
     */
    public static void awaitBackgroundWork() {
        long end = System.currentTimeMillis() + 20_000;
        while (runsAppWork() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean runsAppWork() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if ((type.startsWith("ch.nth.") && !type.startsWith("ch.nth.stubs."))
                        || type.startsWith("com.squareup.okhttp.Call$AsyncCall")) {
                    return true;
                }
            }
        }
        return false;
    }
}
