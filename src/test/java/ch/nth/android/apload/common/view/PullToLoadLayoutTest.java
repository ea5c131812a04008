/*
 * Drives PullToLoadLayout with synthetic touch events to check the bottom-side load trigger and a
 * disabled top side. The layout() helper builds the widget with a 60 dp trigger distance and gives
 * the target the pull_to_load_layout_target id. It also turns off the top side, records listener
 * callbacks in the test's fields and lays the widget out at 480 x 800 inside a FrameLayout. Each
 * test sends a down event followed by moves, then reads the recorded progress, the triggered sides
 * and the target's top offset.
 */
package ch.nth.android.apload.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.nth.android.support.v14.widget.PullToLoadLayout;
import ch.nth.android.support.v14.widget.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullToLoadLayoutTest {

    /**
     * Sides passed to onPullTriggered, in call order; JUnit makes a new test instance per method,
     * so each test starts with an empty list.
     */
    private final List<Integer> triggered = new ArrayList<>();
    /**
     * Starts at -1 so that a test can tell when no progress update has arrived.
     */
    private float lastPercentage = -1;

    /**
     * Builds a one-pointer event at x = 100 and the given y, and sends it through the normal
     * dispatch path. The event is recycled after use, and the result says whether the view
     * consumed it.
     */
    private static boolean touch(View view, int action, float y) {
        final MotionEvent event = MotionEvent.obtain(0, 0, action, 100, y, 0);
        final boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** A layout of 480 x 800 with the target, a trigger distance of 60 dp and its top side disabled. */
    private PullToLoadLayout layout(View target) {
        final Context context = RuntimeEnvironment.getApplication();
        final PullToLoadLayout layout = new PullToLoadLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.triggerDistance, "60dp").build());
        target.setId(R.id.pull_to_load_layout_target);
        layout.addView(target, new PullToLoadLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setEnabledPullTop(false);
        layout.setOnRefreshListener(new PullToLoadLayout.Listener() {
            @Override
            public void onPullToTriggerUpdate(int side, float percentage, int verticalTranslation, boolean willTriggerOnRelease) {
                lastPercentage = percentage;
            }

            @Override
            public void onPullTriggered(int side) {
                triggered.add(side);
            }
        });
        final FrameLayout parent = new FrameLayout(context);
        parent.addView(layout);
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 800);
        return layout;
    }

    @Test
    public void pullingUpTheTargetTriggersTheBottomLoadPastItsTriggerDistance() {
        final Context context = RuntimeEnvironment.getApplication();
        final View target = new View(context);
        final PullToLoadLayout layout = layout(target);
        // The 60 dp trigger is converted to pixels; at density 1 this is 60, so a 59 px pull stays
        // just short and a 61 px pull goes just past.
        final int trigger = (int) (60 * context.getResources().getDisplayMetrics().density);

        assertTrue(touch(layout, MotionEvent.ACTION_DOWN, 500));
        // A smaller y moves the finger upward, which pulls on the bottom side.
        touch(layout, MotionEvent.ACTION_MOVE, 500 - (trigger - 1));
        assertTrue(triggered.isEmpty());
        // Progress is pull distance over trigger distance, e.g. 59 / 60 ≈ 0.983 at density 1. The
        // target moves up by the same 59 px.
        assertEquals((trigger - 1) / (float) trigger, lastPercentage, 0.001f);
        assertEquals(-(trigger - 1), target.getTop());

        // Going past the trigger distance fires onPullTriggered once, for the bottom side, and
        // puts the layout into its refreshing state.
        touch(layout, MotionEvent.ACTION_MOVE, 500 - (trigger + 1));
        assertEquals(1, triggered.size());
        assertEquals(PullToLoadLayout.SIDE_BOTTOM, (int) triggered.get(0));
        assertTrue(layout.isRefreshing());
    }

    @Test
    public void pullingDownDoesNothingWhileTheTopSideIsDisabled() {
        final View target = new View(RuntimeEnvironment.getApplication());
        final PullToLoadLayout layout = layout(target);
        final int trigger = (int) (60 * target.getResources().getDisplayMetrics().density);

        // Downward moves of one pixel short of and one past the trigger would fire on an enabled
        // top side. Here nothing fires and the target stays at its laid-out top of 0.
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        touch(layout, MotionEvent.ACTION_MOVE, 100 + trigger - 1);
        touch(layout, MotionEvent.ACTION_MOVE, 100 + trigger + 1);
        assertTrue(triggered.isEmpty());
        assertEquals(0, target.getTop());
    }
}
