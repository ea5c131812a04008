/*
 * Receives getEvents results: an EventRss on success, or the failure exception.
 */
package ch.nth.android.apload.common.data;

import ch.nth.android.apload.common.data.calendar.EventRss;

public interface CalendarListener
{
    void onCalendarAvailable(EventRss eventRss);

    void onCalendarFailure(Exception exception);
}
