package ch.nth.android.apload.common.view.swipe;

/**
 * What a {@link SwipeRecyclerView} reports about its rows; positions are adapter positions. Every
 * method does nothing here: override the ones needed.
 */
public abstract class BaseRecyclerViewListener {

    /**
     * The row's front view was tapped.
     */
    public void onClickFrontView(int position) {
    }

    /**
     * The row's back view (shown while the row is open) was tapped.
     */
    public void onClickBackView(int position) {
    }

    /**
     * Rows removed by a swipe; this list's rows only open and close, so it is not called.
     */
    public void onDismiss(int[] reverseSortedPositions) {
    }

    /**
     * The adapter's data changed.
     */
    public void onListChanged() {
    }

    /**
     * The front view follows the finger; x is its horizontal offset in pixels.
     */
    public void onMove(int position, float x) {
    }

    /**
     * A closed row begins to be swiped open; action is 0 (reveal the back view), right tells the
     * swipe goes to the right.
     */
    public void onStartOpen(int position, int action, boolean right) {
    }

    /**
     * An open row begins to close; right tells it was open to the right.
     */
    public void onStartClose(int position, boolean right) {
    }

    /**
     * The row is closed; fromMove tells a swipe closed it (not closeOpenedItems).
     */
    public void onClosed(int position, boolean fromMove) {
    }

    /**
     * The row is open; fromMove tells a swipe opened it.
     */
    public void onOpened(int position, boolean fromMove) {
    }
}
