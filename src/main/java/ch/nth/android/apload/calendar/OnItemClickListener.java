/*
 * Receives taps on a list row, with its data, and on its add-to-calendar control.
 */
package ch.nth.android.apload.calendar;

import android.view.View;

public interface OnItemClickListener<T> {
    boolean onItemClick(View view, int position, T item);

    void onAddToCalendarItemClick(View view, int position);
}
