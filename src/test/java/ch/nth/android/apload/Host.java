package ch.nth.android.apload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as Android would do it: launches the manifest's launcher activity, then runs
 * each service the app starts and builds each activity it starts (the newest is the current one,
 * the one it covers is paused and stopped), and destroys the activities that finish (the one
 * beneath is started and resumed again when the current one goes). Intents for other apps are
 * kept in {@link #outside}.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Activity> covered = new HashSet<>();
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    public static Host launch() {
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.start(launcher);
        return host;
    }

    public static Host launch(Intent intent) {
        Host host = new Host();
        host.start(intent);
        return host;
    }

    /**
     * The activity on top, the one a person sees.
     */
    public Activity current() {
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Plays the host's part until the condition holds, for at most 20 seconds.
     */
    public Host runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; current screen " + current().getClass().getSimpleName());
            }
            step();
        }
        return this;
    }

    /**
     * Plays the host's part until the current screen is of the given class.
     */
    public <T extends Activity> T runUntilShown(Class<T> screen) {
        runUntil(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = classOf(service, Service.class);
            if (type != null) {
                Robolectric.buildService(type, service).create().startCommand(0, ++startId);
            }
        }
        Intent activity;
        while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
            start(activity);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && activities.size() > 1) {
                boolean top = controller.get() == current();
                activities.remove(controller);
                (covered.remove(controller.get()) ? controller : controller.pause().stop()).destroy();
                if (top && covered.remove(current())) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
    }

    private void start(Intent intent) {
        Class<? extends Activity> type = classOf(intent, Activity.class);
        if (type == null) {
            outside.add(intent);
            return;
        }
        if (!activities.isEmpty() && covered.add(current())) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
