package ch.nth.android.support.v14.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The indicator (label, arrow) shown while the target of a {@link PullToLoadLayout} is pulled. As a
 * child of the PullToLoadLayout other than its target, it is placed against the side its
 * app:layout_gravity names (top or bottom) and lies under the target (declare it before the
 * target), so a pull uncovers it. The screen moves it and changes its label from
 * {@link PullToLoadLayout.Listener#onPullToTriggerUpdate}; tapped, it can also stand for the pull.
 */
public class PullIndicatorRelativeLayout extends RelativeLayout {

    public PullIndicatorRelativeLayout(Context context) {
        super(context);
    }

    public PullIndicatorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullIndicatorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
