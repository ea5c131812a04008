/*
 * Starts ServerStandIn, launches the app's launcher activity through Host, and waits until the
 * main screen's drawer and its first module's list both have rows. It then prints the toolbar
 * title, the drawer rows and the list rows, and draws the whole window into a PNG file. The server
 * is stopped in a finally block, so the port is freed even when a wait fails. rows, firstList and
 * texts walk the view tree depth first, and save draws the decor view into a bitmap of its own
 * size.
 */
package ch.nth.android.apload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.stubs.server.ServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): starts the server stand-in, launches the app from its
 * manifest under Robolectric with the host's part done by {@link Host}, prints what the main
 * screen shows and saves it as target/main-screen.png. Not a test: its name keeps it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // StandIn.start retries while another run holds the port, so this line can block for up to
        // two minutes before anything is launched.
        ServerStandIn server = StandIn.start();
        try {
            Host host = Host.launch();
            System.out.println("launched " + host.current().getClass().getName());
            // runUntilShown keeps handing each started activity to Host until a MainActivity is on
            // top, so a launcher screen that starts MainActivity later is followed through.
            MainActivity main = host.runUntilShown(MainActivity.class);
            ListView drawer = main.findViewById(R.id.navigation_list);
            // Both halves are needed because the drawer and the first module's list fill at
            // different times; rows gives an empty list while no ListView or RecyclerView exists
            // yet, so the wait cannot pass early.
            host.runUntil(() -> drawer.getCount() > 0 && !rows(main.findViewById(R.id.content)).isEmpty());
            // One more simulated second lets work posted after the rows appear run before the
            // screen is read and drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            Toolbar toolbar = main.findViewById(R.id.toolbar);
            System.out.println("toolbar: " + toolbar.getTitle());
            System.out.println("drawer rows: " + rows(drawer));
            System.out.println("first module's rows: " + rows(main.findViewById(R.id.content)));
            // FileOutputStream does not create missing folders, so the target folder must already
            // exist.
            save(main, new File("target/main-screen.png"));
            System.out.println("saved target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * The texts of each row of the first list inside the view.
     */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = firstList(view);
        // When the view holds no list, the null check stops the loop at once and an empty list
        // comes back.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each child row is flattened into its visible non-empty texts, joined with " | ", so
            // a row with a title and a subtitle gives "title | subtitle".
            texts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static ViewGroup firstList(View view) {
        // The search is depth first in child order, so the list found is the earliest in the tree;
        // a list's own children are never searched.
        if (view instanceof ListView || view instanceof RecyclerView) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so texts under it are skipped even
        // if they are marked visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text ends the descent there; an empty one adds nothing, since it is not
        // a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the last layout; a decor view that was never laid out has zero width
        // and height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
