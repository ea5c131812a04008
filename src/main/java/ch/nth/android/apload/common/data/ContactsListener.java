package ch.nth.android.apload.common.data;

import ch.nth.android.apload.common.data.contact.Contacts;

/**
 * Receives getContacts results. A failure arrives as an exception instead of contacts.
 */
public interface ContactsListener
{
    void onContactsAvailable(Contacts contacts);

    void onContactsFailure(Exception exception);
}
