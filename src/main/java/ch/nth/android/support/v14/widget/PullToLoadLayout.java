/*
 * A ViewGroup that lets the user drag the child with id pull_to_load_layout_target down from its
 * top edge or up from its bottom edge, once that child cannot scroll further that way.
 * onInterceptTouchEvent decides when a gesture becomes a drag, and onTouchEvent moves the target
 * and reports progress to the Listener. It calls triggerLoad either as soon as the drag passes the
 * trigger distance (distance mode) or when the finger lifts past it (release mode). The mCancel
 * and mReturnToStartPosition runnables run the shared mAnimateToStartPosition animation to bring
 * the target back. Other children are not dragged and are pinned to the top or bottom by their
 * LayoutParams gravity.
 */
package ch.nth.android.support.v14.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Creates a layout where the user can pull the child {@link View} with id
 * 'pull_to_load_layout_target' from its top or bottom side to trigger a load.
 */

public class PullToLoadLayout extends ViewGroup {

    private static final String LOG_TAG = PullToLoadLayout.class.getSimpleName();

    private static final float ACCELERATE_INTERPOLATION_FACTOR = 1.5f;
    /**
     * Values of LayoutParams.gravity for children other than the target; layoutChildren sends any
     * value besides BOTTOM to the top branch.
     */
    private static final int CHILD_GRAVITY_BOTTOM = 1;
    private static final int CHILD_GRAVITY_TOP = 0;
    /**
     * Deceleration strength of the interpolator used when the target animates back to rest.
     */
    private static final float DECELERATE_INTERPOLATION_FACTOR = 2f;
    private static final int DEFAULT_CHILD_GRAVITY = CHILD_GRAVITY_TOP;
    /**
     * The default maximum distance in dp the target can be pulled.
     */
    private static final int DEFAULT_MAX_PULL_DISTANCE = 120;
    /**
     * Default trigger distance in dp; the constructor converts it with the display density, so
     * 100dp at density 2 gives 200px.
     */
    private static final int DEFAULT_TRIGGER_DISTANCE = 100;
    /**
     * Marks that no pointer is being tracked; set on ACTION_UP and ACTION_CANCEL, and checked
     * before reading the pointer's y on ACTION_MOVE.
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Share of the available half-height the target may be pulled: 360px available gives a 352px
     * limit before the desired value is applied.
     */
    private static final float MAX_PULL_DISTANCE_FACTOR = 0.98f;
    /**
     * Share of the available half-height used as the upper limit for the trigger distance.
     */
    private static final float MAX_TRIGGER_DISTANCE_FACTOR = 0.9f;
    /**
     * Ensure that the trigger distance will always be at most 90% of the max pull distance.
     */
    private static final float MAX_TRIGGER_TO_MAX_PULL_FACTOR = 0.9f;
    /**
     * Delay in ms before mCancel returns the target in distance mode; each move reschedules it, so
     * the return starts this long after the last move.
     */
    private static final long RETURN_TO_ORIGINAL_POSITION_TIMEOUT = 300;

    /**
     * Pull sides passed to the Listener: SIDE_TOP means the target is dragged downward and
     * SIDE_BOTTOM means it is dragged upward.
     */
    public static final int SIDE_BOTTOM = 1;
    private static final int SIDE_NONE = 0;
    public static final int SIDE_TOP = -1;

    /**
     * DISTANCE triggers a load during the move that passes the trigger distance, while RELEASE
     * waits for the finger to lift and checks mWillTriggerOnRelease.
     */
    public static final int TRIGGER_MODE_DISTANCE = 0;
    public static final int TRIGGER_MODE_RELEASE = 1;

    /**
     * Absolute top of the target as last set by setTargetOffsetTopAndBottom. onLayout uses it to
     * keep the dragged position across layout passes and the return animation starts from it. It
     * is set to 0 when that animation ends.
     */
    private int mCurrentTargetOffsetTop;
    /**
     * Top from which the current return animation starts; applyTransformation interpolates from
     * here to mOriginalOffsetTop.
     */
    private int mFrom;
    /**
     * Reference y for the drag distance. It is moved when the touch slop is crossed and when the
     * tracked pointer changes, so the distance carries on without a jump.
     */
    private float mInitialMotionY;
    private boolean mIsBeingDragged;
    private Listener mListener;

    private int mMediumAnimationDuration;
    /**
     * Resting top of the target, taken from its top plus top padding the first time ensureTarget
     * finds it.
     */
    private int mOriginalOffsetTop;
    /**
     * True once triggerLoad has run; only setRefreshing changes it.
     */
    private boolean mRefreshing = false;
    /**
     * Set when a return to start begins and cleared only by the next ACTION_DOWN; while set, both
     * touch methods ignore the gesture.
     */
    private boolean mReturningToStart;
    private float mFromPercentage = 0f;
    /**
     * Pull progress clamped to 0..1 by notifyPullUpdate, and reset to 0 on down, up, cancel and
     * setRefreshing.
     */
    private float mCurrPercentage = 0f;
    /**
     * Side of the gesture in progress. It is SIDE_NONE until the first dragging move picks it from
     * the move's direction, and it is then kept for the rest of the gesture.
     */
    private int mCurrentPullSide = SIDE_NONE;
    /**
     * Copy of the chosen side that survives the end of the gesture, so the return animation and
     * notifyPullUpdate can still report it.
     */
    private int mLastActivePullSide = SIDE_NONE;
    /**
     * Id of the pointer whose y drives the drag. An id is used instead of an index because indexes
     * shift when other fingers go down or up.
     */
    private int mActivePointerId = INVALID_POINTER;

    /**
     * Effective distances in px, where -1 means not yet computed. ensureTarget keeps retrying the
     * calculation while either one is still -1, that is, until the parent has a height.
     */
    private float mTriggerDistance = -1;
    private float mMaxPullDistance = -1;
    /**
     * Distances requested through attributes or setters; the effective ones are these values
     * limited by the parent's height.
     */
    private float mDesiredTriggerDistance = -1;
    private float mDesiredMaxPullDistance = -1;
    /**
     * Pixels subtracted from the parent's half-height before the pull and trigger limits are
     * derived.
     */
    private float mSideSpacing = 0;

    /**
     * The view that will be scrolled during the swipe gesture.
     */
    private View mTarget;
    /**
     * Interpolator shared by every run of the return animation.
     */
    private final DecelerateInterpolator mDecelerateInterpolator;
    /**
     * The minimum distance to travel before a drag may begin
     */
    private int mTouchSlop;
    /**
     * Whether the drag is currently past the trigger distance; release mode reads it on ACTION_UP,
     * and each return to start clears it.
     */
    private boolean mWillTriggerOnRelease;

    private boolean mEnabledPullTop;
    private boolean mEnabledPullBottom;
    /* If true, the target does not return to its original position when a load is
     * triggered from that side.
     */
    private boolean mDisableReturnWhenTriggeredTop;
    /**
     * Bottom-side counterpart of the top flag above; triggerLoad reads both flags to decide
     * whether to start the return.
     */
    private boolean mDisableReturnWhenTriggeredBottom;
    /**
     * One of TRIGGER_MODE_DISTANCE or TRIGGER_MODE_RELEASE; other values never trigger and only
     * let the timeout return the target.
     */
    private int mTriggerMode;

    /**
     * One Animation instance is reused for every return; animateOffsetToStartPosition resets and
     * restarts it, and each frame moves the real layout position of the target.
     */
    private final Animation mAnimateToStartPosition = new Animation() {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation toward the rest top: from 150 to 0 at interpolated time 0.5
            // gives 75, so with the target at 150 the offset is -75.
            int targetTop = mFrom + (int) ((mOriginalOffsetTop - mFrom) * interpolatedTime);
            int offset = targetTop - mTarget.getTop();
            final int currentTop = mTarget.getTop();

            // The offset is clamped so that a target returning from below stops at top 0, and one
            // returning from above stops at mOriginalOffsetTop, with no overshoot.
            if (mFrom >= 0 && offset < 0 - currentTop) {
                offset = 0 - currentTop;
            } else if (mFrom < 0 && offset > mOriginalOffsetTop - currentTop) {
                offset = mOriginalOffsetTop - currentTop;
            }
            setTargetOffsetTopAndBottom(offset);

            //Update the percentage;
            float targetDist = 0;
            // The percentage uses the same divisor as the drag for that side; notifyPullUpdate
            // clamps the result into 0..1.
            if (mLastActivePullSide == SIDE_TOP) {
                targetDist = mTriggerDistance;
            } else if (mLastActivePullSide == SIDE_BOTTOM) {
                targetDist = mTriggerDistance - mOriginalOffsetTop;
            }

            float perc = Math.abs(targetTop) / targetDist;
            notifyPullUpdate(perc, targetTop);
        }
    };

    /**
     * Run inline by triggerLoad to start returning at once. It blocks touches until the next down
     * and clears the pending trigger flag.
     */
    private final Runnable mReturnToStartPosition = new Runnable() {

        @Override
        public void run() {
            mReturningToStart = true;
            mWillTriggerOnRelease = false;
            animateOffsetToStartPosition(mCurrentTargetOffsetTop, mReturnToStartPositionListener);
        }
    };

    /**
     * Same body as mReturnToStartPosition, but it is posted; updatePositionTimeout and
     * updatePositionNow remove and re-post it so that only one is pending.
     */
    private final Runnable mCancel = new Runnable() {

        @Override
        public void run() {
            mReturningToStart = true;
            mWillTriggerOnRelease = false;
            animateOffsetToStartPosition(mCurrentTargetOffsetTop, mReturnToStartPositionListener);
        }
    };

    // Target is returning to its start offset because it was cancelled, or the
    // refresh was triggered.
    private final Animation.AnimationListener mReturnToStartPositionListener =
            new BaseAnimationListener() {
                // Clearing the recorded top means the next onLayout places the target at the top
                // padding, not at the offset reached while dragging.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mCurrentTargetOffsetTop = 0;
                }
            };

    public PullToLoadLayout(Context context) {
        // Delegates with no attributes, so every setting takes its attribute default.
        this(context, null);
    }

    public PullToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Touch slop comes in px already scaled for the screen and is compared directly with the y
        // differences of the gesture.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The platform's medium animation time is used as the length of the return animation.
        mMediumAnimationDuration = getResources().getInteger(
                android.R.integer.config_mediumAnimTime);

        // ViewGroup skips drawing by default; this clears that flag so the draw() override runs.
        setWillNotDraw(false);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        //By default, set the decelerate interpolator to a value of 2.
        mDecelerateInterpolator = new DecelerateInterpolator(DECELERATE_INTERPOLATION_FACTOR);

        // Only the desired distances are read here. The effective mTriggerDistance and
        // mMaxPullDistance stay -1 until ensureTarget finds a parent with a height.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                .PullToLoadLayout);
        mEnabledPullTop = a.getBoolean(R.styleable.PullToLoadLayout_enabledPullTop, true);
        mEnabledPullBottom = a.getBoolean(R.styleable.PullToLoadLayout_enabledPullBottom, true);
        mDisableReturnWhenTriggeredTop = a.getBoolean(R.styleable
                .PullToLoadLayout_disableReturnWhenTriggeredTop, false);
        mDisableReturnWhenTriggeredBottom = a.getBoolean(R.styleable
                .PullToLoadLayout_disableReturnWhenTriggeredBottom, false);
        mDesiredTriggerDistance = a.getDimensionPixelSize(R.styleable
                        .PullToLoadLayout_triggerDistance,
                (int) (DEFAULT_TRIGGER_DISTANCE * metrics.density));
        mDesiredMaxPullDistance = a.getDimensionPixelSize(R.styleable
                        .PullToLoadLayout_maxPullDistance,
                (int) (DEFAULT_MAX_PULL_DISTANCE * metrics.density));
        mSideSpacing = a.getDimensionPixelSize(R.styleable.PullToLoadLayout_sideSpacing, 0);
        mTriggerMode = a.getInt(R.styleable.PullToLoadLayout_triggerMode, TRIGGER_MODE_DISTANCE);
        // The TypedArray must be recycled after use; every value needed has already been copied
        // into fields.
        a.recycle();
    }

    /**
     * Perform a scroll from the given position to the original position.
     * @param from the previous location to be scrolled from
     * @param listener the listener where the start and end of the animation are published
     */
    private void animateOffsetToStartPosition(int from, Animation.AnimationListener listener) {
        // reset() is needed because the same Animation object is restarted; the listener and
        // interpolator are reassigned on each call.
        mFrom = from;
        mAnimateToStartPosition.reset();
        mAnimateToStartPosition.setDuration(mMediumAnimationDuration);
        mAnimateToStartPosition.setAnimationListener(listener);
        mAnimateToStartPosition.setInterpolator(mDecelerateInterpolator);
        mTarget.startAnimation(mAnimateToStartPosition);
    }

    /**
     * Calculate the max distance the target can be pulled according to the desired max pull
     * distance and to the current dimensions of the parent view (use the minimum between them).
     * Left unchanged while the parent has no height yet.
     */
    private void calculateMaxPullDistance() {
        //Use at most half of the parent's height, minus the side spacing
        if ((getParent() != null) && (((View) getParent()).getHeight() > 0)) {
            // Example: parent height 800 and spacing 40 give 360 available, and 360 × 0.98 =
            // 352.8; with a desired 240 the limit becomes 240.
            int availableSpace = ((View) getParent()).getHeight() / 2;
            availableSpace -= (int) mSideSpacing;
            mMaxPullDistance = (int) Math.min(availableSpace * MAX_PULL_DISTANCE_FACTOR,
                    mDesiredMaxPullDistance);
        }
    }

    /**
     * Calculate trigger distance according to the maximum distance and the dimensions of the
     * parent.
     */
    private void calculateTriggerDistance() {
        //Use at most half of the parent's height, minus the side spacing
        if ((getParent() != null) && (((View) getParent()).getHeight() > 0)) {
            // Example: 360 available × 0.9 = 324 against a desired 200 gives 200. The cap below
            // then allows at most 0.9 × 240 = 216.
            int availableSpace = ((View) getParent()).getHeight() / 2;
            availableSpace -= (int) mSideSpacing;
            mTriggerDistance = (int) Math.min(availableSpace * MAX_TRIGGER_DISTANCE_FACTOR,
                    mDesiredTriggerDistance);
        }
        //The trigger distance should be at max 90% of the max pull position distance;
        if (mMaxPullDistance > 0 && mTriggerDistance > mMaxPullDistance *
                MAX_TRIGGER_TO_MAX_PULL_FACTOR) {
            // This cap runs even when the parent has no height, but only once the max pull
            // distance is positive, so the -1 marker is never scaled.
            mTriggerDistance = mMaxPullDistance * MAX_TRIGGER_TO_MAX_PULL_FACTOR;
        }
    }

    /**
     * Finds the target on first use and computes any distance still at -1; it is called from
     * measure, layout, intercept and setRefreshing, so the calculation retries until the parent
     * has a height.
     */
    private void ensureTarget() {
        if (mTarget == null) {
            mTarget = findViewById(R.id.pull_to_load_layout_target);
            if (mTarget == null && !isInEditMode()) {
                // Outside edit mode a missing target is fatal; in the layout editor mTarget stays
                // null.
                throw new IllegalStateException("PullLoadLayout must have a child with" +
                        " id 'pull_load_layout_target'");
            }

            if (mTarget != null) {
                // Captured only once, on the first successful lookup, so later layout changes do
                // not move the rest position.
                mOriginalOffsetTop = mTarget.getTop() + getPaddingTop();
            }

        }

        //Calculate the maximum distance if not defined.
        if (mMaxPullDistance == -1) {
            calculateMaxPullDistance();
        }

        //Calculate the trigger distance if not defined;
        if (mTriggerDistance == -1) {
            calculateTriggerDistance();
        }

    }

    private void notifyPullUpdate(final float percentage, final int verticalOffset) {
        // Clamps, for example 1.3 to 1 and -0.2 to 0. A listener must be set before any drag,
        // since it is called without a null check.
        mCurrPercentage = Math.min(1f, Math.max(0, percentage));
        mListener.onPullToTriggerUpdate(mLastActivePullSide, mCurrPercentage, verticalOffset,
                mWillTriggerOnRelease);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId) {
            //This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // Moves the start by the gap between the fingers, so the target does not jump.
            mInitialMotionY += MotionEventCompat.getY(ev, newPointerIndex)
                    - MotionEventCompat.getY(ev, pointerIndex);
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    private void setTargetOffsetTopAndBottom(int offset) {
        // offsetTopAndBottom moves by a relative amount, and the resulting absolute top is
        // recorded for onLayout and the return animation.
        mTarget.offsetTopAndBottom(offset);
        mCurrentTargetOffsetTop = mTarget.getTop();
    }

    private void triggerLoad(int side) {
        // The pending timeout return is dropped first, so it cannot restart the animation after
        // the load fires.
        removeCallbacks(mCancel);
        //If the 'disableReturnWhenTriggered' is false, return to the original position.
        if ((side == SIDE_BOTTOM && !mDisableReturnWhenTriggeredBottom) || (side == SIDE_TOP &&
                !mDisableReturnWhenTriggeredTop)) {
            // Called inline rather than posted, so mReturningToStart is already set when
            // onPullTriggered runs and further touches are ignored until a new down.
            mReturnToStartPosition.run();
        }
        setRefreshing(true);
        // The side comes from the distance branch or, in release mode, from mCurrentPullSide.
        mListener.onPullTriggered(side);
    }

    private void updateContentOffsetTop(int targetTop) {
        // Turns an absolute top into a relative move: a target at 50 that should be at 120 moves
        // by 70.
        final int offset = targetTop - mTarget.getTop();
        setTargetOffsetTopAndBottom(offset);
    }

    private void updatePositionNow() {
        //Will force the mCancel runnable to run instantaneously.
        removeCallbacks(mCancel);
        // A zero delay still runs mCancel on a later pass of the message queue, not inside this
        // touch event.
        postDelayed(mCancel,0);
    }

    private void updatePositionTimeout() {
        removeCallbacks(mCancel);
        // Debounce: each move removes the pending return and posts a new one.
        postDelayed(mCancel, RETURN_TO_ORIGINAL_POSITION_TIMEOUT);
    }

    public boolean canChildScrollDown() {
        // Direction 1 asks whether the content can still scroll toward its end; if it can, a
        // bottom pull does not start.
        return ViewCompat.canScrollVertically(mTarget, 1);
    }

    public boolean canChildScrollUp() {
        // Before Ice Cream Sandwich an AbsListView counts as scrolled when its first visible item
        // is past 0 or that item's top is above the list's top padding; other views use scrollY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return mTarget.getScrollY() > 0;
            }
        } else {
            // Direction -1 asks whether the content can still scroll toward its start; if it can,
            // a top pull does not start.
            return ViewCompat.canScrollVertically(mTarget, -1);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When this returns false, ViewGroup passes the params through
        // generateLayoutParams(ViewGroup.LayoutParams), which converts them.
        return p instanceof LayoutParams;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the width, wrap their height and are placed at the
        // top.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Reads layout_gravity from XML through the LayoutParams attribute constructor.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The argument has the static type ViewGroup.LayoutParams, so the copy keeps no gravity
        // and ends up at the default top.
        return new LayoutParams(p);
    }

    /**
     * Returns the requested value, which may be larger than the effective limit derived from the
     * parent's height.
     */
    public float getDesiredMaxPullDistance() {
        return mDesiredMaxPullDistance;
    }

    public float getDesiredTriggerDistance() {
        return mDesiredTriggerDistance;
    }

    public float getSideSpacing() {
        return mSideSpacing;
    }

    public int getTriggerMode() {
        return mTriggerMode;
    }

    public boolean isDisableReturnWhenTriggeredBottom() {
        return mDisableReturnWhenTriggeredBottom;
    }

    public boolean isDisableReturnWhenTriggeredTop() {
        return mDisableReturnWhenTriggeredTop;
    }

    public boolean isEnabledPullBottom() {
        return mEnabledPullBottom;
    }

    public boolean isEnabledPullTop() {
        return mEnabledPullTop;
    }

    /**
     * Only triggerLoad sets this to true; it stays true until a caller passes false to
     * setRefreshing.
     */
    public boolean isRefreshing() {
        return mRefreshing;
    }

    void layoutChildren(int left, int top, int right, int bottom) {
        final int childCount = getChildCount();

        final int parentLeft = getPaddingLeft();
        final int parentTop = getPaddingTop();
        // Bottom edge in the view's own coordinates: with height 800, no padding and a 60px child
        // at bottom gravity, the child's top is 740.
        final int parentBottom = bottom - top - getPaddingBottom();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // GONE children take no space and are skipped, just as the target is.
            if (child == mTarget || child.getVisibility() == GONE) {
                // Do not layout the target. Calculated by the gestures
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();

            int childTop;
            // A gravity of -1 stands for unset and falls back to the default side.
            final int gravity = lp.gravity == -1 ? DEFAULT_CHILD_GRAVITY : lp.gravity;
            switch (gravity) {
                case CHILD_GRAVITY_BOTTOM:
                    childTop = parentBottom - height;
                    break;
                case CHILD_GRAVITY_TOP:

                default:
                    childTop = parentTop;
                    break;

            }

            // Children keep their measured size and are placed at the left padding; no horizontal
            // gravity is applied.
            child.layout(parentLeft, childTop, parentLeft + width, childTop + height);
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any return left over from an earlier attachment, so it does not fire on the new
        // one.
        removeCallbacks(mCancel);
        removeCallbacks(mReturnToStartPosition);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending returns are removed so they do not run against a detached view.
        removeCallbacks(mReturnToStartPosition);
        removeCallbacks(mCancel);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();

        final int action = MotionEventCompat.getActionMasked(ev);

        // A new touch clears the block set by a return in progress, so the next gesture can be
        // handled.
        if (mReturningToStart && action == MotionEvent.ACTION_DOWN) {
            mReturningToStart = false;
        }

        //Only handle a swipe gesture if enabled (top or bottom) and only if the target is not
        // returning to its start position
        if (!(mEnabledPullTop || mEnabledPullBottom) || !isEnabled() || mReturningToStart) {
            return false;
        }

        // Both scroll checks are made for every event, before the action is looked at.
        final boolean canTopChildScrollUp = canChildScrollUp();
        final boolean canBottomChildScrollDown = canChildScrollDown();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Resets all per-gesture state on ACTION_DOWN; the returned false lets the child
                // keep the down event.
                mInitialMotionY = ev.getY();
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsBeingDragged = false;
                mCurrPercentage = 0;
                mWillTriggerOnRelease = false;
                mCurrentPullSide = SIDE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == INVALID_POINTER) {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }

                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                if (pointerIndex < 0) {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                float yDiffToBottom = y - mInitialMotionY;
                float yDiffToTop = mInitialMotionY - y;

                if (yDiffToBottom > mTouchSlop && mEnabledPullTop) {
                    // The start moves to the point where the slop was crossed (plus the rest
                    // offset), so the target does not jump by the slop. The start moves even when
                    // the child can still scroll and no drag begins.
                    mInitialMotionY = y - mOriginalOffsetTop;
                    if (!canTopChildScrollUp) {
                        mIsBeingDragged = true;
                    }
                } else if (yDiffToTop > mTouchSlop && mEnabledPullBottom) {
                    // Same reset for an upward move; the rest offset is applied later through the
                    // trigger-distance divisor.
                    mInitialMotionY = y;
                    if (!canBottomChildScrollDown) {
                        mIsBeingDragged = true;
                    }

                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mCurrPercentage = 0;
                mActivePointerId = INVALID_POINTER;
                break;

        }

        // Once this returns true, the following events of the gesture go to onTouchEvent instead
        // of the child.
        return mIsBeingDragged;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            // With no children there is no target to find, so layout stops before ensureTarget
            // would throw.
            return;
        }
        ensureTarget();

        final View child = mTarget;
        final int childLeft = getPaddingLeft();
        // The target fills the padded area and is shifted by its last recorded top plus the top
        // padding, so a relayout during a drag keeps it moved.
        final int childTop = mCurrentTargetOffsetTop + getPaddingTop();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // Children other than the target are laid out after it, by their gravity.
        layoutChildren(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure gives the spec size for EXACTLY and AT_MOST specs; the target is sized
        // from that, not from the final size set below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();

        if (mTarget == null && !isInEditMode()) {
            // Guards the measure call below when no target was found outside edit mode.
            throw new IllegalStateException("PullLoadLayout must have a child with id" +
                    " 'pull_load_layout_target'");
        }

        //Measure the target
        mTarget.measure(MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY));

        final int layoutChildCount = getChildCount();
        int maxChildWidth = 0;
        int maxChildHeight = 0;
        int extraChildState = 0;

        for (int i = 0; i < layoutChildCount; i++) {
            //Find the child views
            final View child = getChildAt(i);
            if (child == mTarget) {
                // Do not include the target in the height and width calculated.
                continue;
            }

            // Only children other than the target decide this layout's wrapped size.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
            extraChildState = combineMeasuredStates(extraChildState, child.getMeasuredState());

        }

        maxChildHeight = Math.max(maxChildHeight, getSuggestedMinimumHeight());

        // getMeasuredState packs the height state shifted down, so it is shifted back before being
        // passed as the height state.
        setMeasuredDimension(resolveSizeAndState(Math.max(maxChildWidth, getSuggestedMinimumWidth
                        ()), widthMeasureSpec, extraChildState),
                resolveSizeAndState(maxChildHeight, heightMeasureSpec,
                        extraChildState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Children cannot stop this layout from intercepting, and the request is not passed on to the
     * parent either.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // No-op.
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // Same unblock on a new down as in onInterceptTouchEvent.
        if (mReturningToStart && action == MotionEvent.ACTION_DOWN) {
            mReturningToStart = false;
        }

        //Only handle a swipe gesture if enabled (top or bottom)
        if (!(mEnabledPullTop || mEnabledPullBottom) || !isEnabled() || mReturningToStart) {
            return false;
        }

        final boolean canTopChildScrollUp = canChildScrollUp();
        final boolean canBottomChildScrollDown = canChildScrollDown();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = ev.getY();
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsBeingDragged = false;
                mCurrPercentage = 0;
                mWillTriggerOnRelease = false;
                mCurrentPullSide = SIDE_NONE;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The newly pressed pointer becomes the tracked one. The start is moved by the
                // gap between the two fingers, so the drag distance carries on from where it was.
                final int previousIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                if (previousIndex >= 0) {
                    // The start moves by the gap between the new finger and the old one: an old
                    // finger at 400, a new one at 300 and a start at 200 give a start of 100, so
                    // the distance stays 200.
                    mInitialMotionY += MotionEventCompat.getY(ev, MotionEventCompat.getActionIndex(ev))
                            - MotionEventCompat.getY(ev, previousIndex);
                }
                mActivePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                break;

            case MotionEvent.ACTION_MOVE:

                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                if (pointerIndex < 0) {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but have an invalid active pointer id" +
                            ".");
                    return false;

                }

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                float yDiffToBottom = y - mInitialMotionY;
                float yDiffToTop = mInitialMotionY - y;

                // A drag can also begin here when the intercept did not claim it, on an enabled
                // side only.
                if (!mIsBeingDragged && ((yDiffToBottom > mTouchSlop && mEnabledPullTop && !canTopChildScrollUp)
                        || (yDiffToTop > mTouchSlop && mEnabledPullBottom && !canBottomChildScrollDown))) {
                    mIsBeingDragged = true;
                }

                if (mIsBeingDragged) {
                    //Trigger the update if it is swiping, the drag distance is greater than the
                    // desired one and it is in this mode
                    if (mTriggerMode == TRIGGER_MODE_DISTANCE && yDiffToBottom > mTriggerDistance &&
                            mCurrentPullSide == SIDE_TOP) {
                        triggerLoad(SIDE_TOP);
                    } else if (mTriggerMode == TRIGGER_MODE_DISTANCE && yDiffToTop >
                            mTriggerDistance - mOriginalOffsetTop && mCurrentPullSide == SIDE_BOTTOM) {

                        triggerLoad(SIDE_BOTTOM);
                    } else {
                        int targetTop = mOriginalOffsetTop;
                        float percentage = 0f;

                        if (mCurrentPullSide == SIDE_NONE) {
                            // The side is chosen by the first dragging move's direction and stays
                            // fixed for the gesture.
                            mCurrentPullSide = yDiffToBottom > 0 ? SIDE_TOP : SIDE_BOTTOM;
                            mLastActivePullSide = mCurrentPullSide;
                        }

                        // If the finger crosses back past its start, neither branch runs, and
                        // targetTop = rest with percentage 0 puts the target back at rest.
                        if (mCurrentPullSide == SIDE_TOP && yDiffToBottom > 0) {
                            //If pull to the bottom (pulling the top side)
                            targetTop = Math.max((int) yDiffToBottom, mOriginalOffsetTop);
                            mWillTriggerOnRelease = yDiffToBottom > mTriggerDistance;
                            // Example in release mode: rest 0, trigger 200, max 240 and a drag of
                            // 300 give a top of 240, will-trigger true and 1.5 clamped to 1.
                            targetTop = (int) Math.min(targetTop, mMaxPullDistance);
                            percentage = yDiffToBottom / mTriggerDistance;
                        } else if (mCurrentPullSide == SIDE_BOTTOM && yDiffToTop > 0) {
                            //If pulling to the top (pulling the bottom side)
                            targetTop = (int) Math.min(-yDiffToTop + mOriginalOffsetTop, 0);
                            mWillTriggerOnRelease = yDiffToTop > (mTriggerDistance -
                                    mOriginalOffsetTop);
                            // Limited to -max, so the target is never pulled up further than
                            // mMaxPullDistance.
                            targetTop = (int) Math.max(targetTop, -mMaxPullDistance);
                            percentage = yDiffToTop / (mTriggerDistance -
                                    mOriginalOffsetTop);
                        }

                        // The listener gets the new top before the target is moved to it.
                        notifyPullUpdate(percentage, targetTop);
                        updateContentOffsetTop(targetTop);

                        //The Runnable 'mCancel' is responsible for bringing back the target to
                        // their initial position
                        //Only if is released mode, don't run the runnable till the user finishes
                        // dragging the target
                        if (mTriggerMode != TRIGGER_MODE_RELEASE) {
                            updatePositionTimeout();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:
                // In release mode the outcome is settled here. In distance mode nothing happens,
                // and the pending timeout returns the target.
                if (mTriggerMode == TRIGGER_MODE_RELEASE) {
                    if (mWillTriggerOnRelease) {
                        triggerLoad(mCurrentPullSide);
                    } else {
                        updatePositionNow();
                    }
                }
                mIsBeingDragged = false;
                mCurrPercentage = 0;
                mActivePointerId = INVALID_POINTER;
                // Returns false after clearing the gesture state, so the end of the gesture is not
                // reported as consumed.
                return false;

        }

        // Returning true, including for ACTION_DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    public void setDesiredMaxPullDistance(float maxPullDistance) {
        mDesiredMaxPullDistance = maxPullDistance;
        // The trigger distance is recomputed too, because it is capped at 90% of the max. The new
        // value applies only while the parent has a height; otherwise the old limit stays.
        calculateMaxPullDistance();
        calculateTriggerDistance();
    }

    public void setDesiredTriggerDistance(float triggerDistance) {
        mDesiredTriggerDistance= triggerDistance;
        // Recomputed and capped against the current max pull distance; the max itself is not
        // touched.
        calculateTriggerDistance();
    }

    public void setDisableReturnWhenTriggeredBottom(boolean disableReturnWhenTriggeredBottom) {
        mDisableReturnWhenTriggeredBottom = disableReturnWhenTriggeredBottom;
    }

    public void setDisableReturnWhenTriggeredTop(boolean disableReturnWhenTriggeredTop) {
        mDisableReturnWhenTriggeredTop = disableReturnWhenTriggeredTop;
    }

    public void setEnabledPullBottom(boolean enabledPullBottom) {
        mEnabledPullBottom = enabledPullBottom;
    }

    public void setEnabledPullTop(boolean enabledPullTop) {
        mEnabledPullTop = enabledPullTop;
    }

    public void setOnRefreshListener(Listener listener) {
        // Must be set before the first drag, since notifyPullUpdate and triggerLoad call it
        // directly.
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // Acts only on a change. It neither moves the target nor notifies the listener, and
        // ensureTarget may throw if the target is missing.
        if (mRefreshing != refreshing) {
            ensureTarget();
            mCurrPercentage = 0;
            mRefreshing = refreshing;
        }
    }

    public void setSideSpacing(float sideSpacing) {
        // Spacing changes the available height, so both limits are recomputed, under the same
        // parent-height condition as the setters above.
        mSideSpacing = sideSpacing;
        calculateMaxPullDistance();
        calculateTriggerDistance();
    }

    public void setTriggerMode(int triggerMode) {
        // Any int is accepted; values other than the two constants never trigger a load.
        mTriggerMode = triggerMode;
    }

    public static interface Listener {

        /**
         * The side comes from mLastActivePullSide, the percentage is clamped to 0..1, and
         * verticalTranslation is the target's top the update is for.
         */
        void onPullToTriggerUpdate(int side, float percentage, int verticalTranslation, boolean
                willTriggerOnRelease);

        /**
         * Called once for each triggerLoad, after refreshing is set and any return has started.
         */
        void onPullTriggered(int side);

    }

    /**
     * Empty listener so the return listener only needs to override onAnimationEnd.
     */
    private class BaseAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // No-op. Keep implementation of the super type empty for sub classes.
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // No-op. Keep implementation of the super type empty for sub classes.
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // No-op. Keep implementation of the super type empty for sub classes.
        }
    }

    /**
     * Per child layout information associated with PullToLoadLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * CHILD_GRAVITY_TOP or CHILD_GRAVITY_BOTTOM; layoutChildren reads -1 as the default.
         */
        public int gravity = DEFAULT_CHILD_GRAVITY;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            // Gravity is taken as given; layoutChildren sends any value besides BOTTOM to the top.
            this.gravity = gravity;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable
                    .PullToLoadLayout_LayoutParams);
            // A missing layout_gravity attribute gives the default top.
            this.gravity = a.getInt(R.styleable.PullToLoadLayout_LayoutParams_layout_gravity,
                    DEFAULT_CHILD_GRAVITY);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            // A generic source carries no gravity, so the field's default top is used.
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            // Same-type copy, the only constructor apart from the gravity ones that keeps the
            // source's gravity.
            this.gravity = source.gravity;
        }

    }

    /**
     * Source retention means the compiler discards it; it has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TriggerMode {
    }

}
