package ch.nth.android.apload.common.data;

import ch.nth.android.apload.common.data.contact.Contacts;

/**
 * Receives getContacts results. This interface has no failure callback.
 */
public interface ContactsListener
{
    void onContactsAvailable(Contacts contacts);
}
