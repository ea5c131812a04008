/*
 * Filters the contact list on Android's Filter worker thread and delivers the outcome as a Result
 * posted on the default EventBus. setAllContacts stores a copy of the full list. Each filter pass
 * keeps the contacts whose full name, company, address or city contains the trimmed, lowercased
 * search text. Empty search text returns the whole list, and an empty source list returns an empty
 * one. publishResults runs on the UI thread and only posts the list.
 */
package ch.nth.android.apload.contact.filtering;

import de.greenrobot.event.EventBus;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Filter;

import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.data.contact.ContactProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsFilter extends Filter {

  // Replaced, never changed, by setAllContacts: a filter pass on the worker thread and a result
  // handed out keep the list they were given.
  private volatile List<Contact> mAllContacts = new ArrayList<>();

  @Override
  protected FilterResults performFiltering(CharSequence constraint) {

    // Trimming happens only after the emptiness check, so "  " becomes "" and falls into the
    // unfiltered branch below. " Ann " becomes "ann" and matches a name such as "Anne".
    if (!TextUtils.isEmpty(constraint)) {
      constraint = constraint.toString().trim().toLowerCase();
    }

    FilterResults results = new FilterResults();

    if (mAllContacts.isEmpty()) {
      results.values = Collections.emptyList();
      results.count = 0;
      return results;
    }

    // Reading the volatile field once keeps the whole pass on one list, even if setAllContacts
    // runs in the meantime.
    final List<Contact> source = mAllContacts;
    final boolean searchStringEmpty = TextUtils.isEmpty(constraint);
    if (searchStringEmpty) {
      // The search filter is not set - return the whole unfiltered data set
      results.values = source;
      results.count = source.size();
      return results;
    }

    final List<Contact> result = new ArrayList<>();

    for (final Contact contact : source) {
      final String name = contact.getFullName();
      final String address = contact.address;
      final String city = contact.city;
      String company = "";

      // As in the adapter, type names match case-insensitively and the last COMPANY property wins.
      for(int i = 0; i < contact.getAdditional().size(); i++) {
        final ContactProperty contactProperty = contact.getAdditional().get(i);
        if (ContactProperty.Type.COMPANY.toString().equalsIgnoreCase(contactProperty.type)) {
          company = contactProperty.value;
        }
      }

      // Any one field is enough. With the text "ber", a contact living in the city "Bern" passes
      // even if its name and company don't match. Empty or null fields are skipped rather than
      // matched.
      final boolean isPassed = (name != null && name.toLowerCase().contains(constraint))
            || (!TextUtils.isEmpty(company) && company.toLowerCase().contains(constraint))
            || (!TextUtils.isEmpty(address) && address.toLowerCase().contains(constraint))
            || (!TextUtils.isEmpty(city) && city.toLowerCase().contains(constraint));

      if (isPassed) {
        result.add(contact);
      }
    }

    results.values = result;
    results.count = result.size();

    return results;
  }

  @Override
  protected void publishResults(CharSequence constraint, FilterResults results) {
    // The unchecked cast relies on performFiltering always putting a List of Contact into values.
    EventBus.getDefault().post(new Result((List<Contact>) results.values));
  }

  public void setAllContacts(@NonNull final List<Contact> allContacts) {
    // Copying means later changes to the caller's list don't reach a filter pass.
    mAllContacts = new ArrayList<>(allContacts);
  }

  public static class Result {

    private final List<Contact> mResult;

    public Result(final List<Contact> result) {
      mResult = result;
    }

    public List<Contact> getResult() {
      // A null list becomes an empty one, so receivers can iterate without a null check.
      if (mResult == null) {
        return Collections.emptyList();
      }
      return mResult;
    }
  }
}
