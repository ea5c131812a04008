package ch.nth.android.apload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.android.apload.main.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host's part, as Android would do it: launches the manifest's launcher activity, then runs
 * each service the app starts and builds each activity it starts (the newest is the current one;
 * the one it covers is paused and stopped), destroys the activities that finish, hands their
 * result to the activity that started them for one and resumes the one below. Intents for other
 * apps are kept in {@link #outside}. An intent with FLAG_ACTIVITY_CLEAR_TASK ends the running
 * activities; one with FLAG_ACTIVITY_CLEAR_TOP ends those above the newest of its class, and that
 * one too unless FLAG_ACTIVITY_SINGLE_TOP hands it the intent through onNewIntent.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, Intent> startedForResult = new HashMap<>();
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
     * Ends every activity still running, newest first, as Android does when the task goes away, so
     * that none of them stays registered in the app's statics after a test.
     */
    public void close() {
        while (!activities.isEmpty()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
        }
    }

    /**
     * Recreates the current screen, as a rotation does: its state is saved and handed to a new
     * instance, which is returned.
     */
    public Activity recreate() {
        activities.get(activities.size() - 1).recreate();
        return current();
    }

    /**
     * Plays the host's part until the condition holds, for at most 20 seconds.
     */
    public Host runUntil(BooleanSupplier condition) {
        return runUntil(condition, Duration.ofSeconds(20));
    }

    /**
     * Plays the host's part until the condition holds, for at most the given time.
     */
    public Host runUntil(BooleanSupplier condition, Duration limit) {
        long end = System.currentTimeMillis() + limit.toMillis();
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

    /**
     * Taps the main screen's drawer row with the title, as a person does, and lets the main screen
     * put that module in place.
     */
    public MainActivity openModule(String title) {
        MainActivity main = runUntilShown(MainActivity.class);
        ListView drawer = main.findViewById(R.id.navigation_list);
        int row = drawerRows(main).indexOf(title);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getItemIdAtPosition(row));
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    /**
     * The titles of the main screen's drawer rows.
     */
    public static List<String> drawerRows(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.navigation_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            rows.add(((TextView) row.findViewById(R.id.TextView_list_item_title)).getText().toString());
        }
        return rows;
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
            Activity finished = controller.get();
            if (finished.isFinishing() && activities.size() > 1) {
                boolean wasCurrent = finished == current();
                activities.remove(controller);
                controller.pause().stop().destroy();
                Intent request = startedForResult.remove(finished);
                if (wasCurrent) {
                    if (request != null) {
                        shadowOf(current()).receiveResult(request, shadowOf(finished).getResultCode(),
                                shadowOf(finished).getResultIntent());
                    }
                    activities.get(activities.size() - 1).restart().start().resume();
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
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int kept = activities.size();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            kept = 0;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().getClass() == type) {
                    kept = singleTop ? i + 1 : i;
                    break;
                }
            }
        }
        boolean uncovered = activities.size() > kept;
        while (activities.size() > kept) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
        }
        if (singleTop && kept > 0 && activities.get(kept - 1).get().getClass() == type) {
            activities.get(kept - 1).newIntent(intent);
            if (uncovered) {
                activities.get(kept - 1).restart().start().resume();
            }
            return;
        }
        Activity covered = activities.isEmpty() ? null : current();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (covered != null) {
            IntentForResult forResult = shadowOf(covered).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                startedForResult.put(controller.get(), intent);
            }
            if (!uncovered) {
                activities.get(activities.size() - 1).pause().stop();
            }
        }
        activities.add(controller);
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
