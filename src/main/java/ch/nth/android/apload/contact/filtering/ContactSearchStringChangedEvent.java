/*
 * Immutable event that carries a search string and the int id of its source.
 */
package ch.nth.android.apload.contact.filtering;

public class ContactSearchStringChangedEvent {

  private final String mSearchString;
  private final int mSourceId;

  public ContactSearchStringChangedEvent(final String searchString, final int sourceId) {
    mSearchString = searchString;
    mSourceId = sourceId;
  }

  public String getSearchString() {
    return mSearchString;
  }

  public int getSourceId() {
    return mSourceId;
  }
}
