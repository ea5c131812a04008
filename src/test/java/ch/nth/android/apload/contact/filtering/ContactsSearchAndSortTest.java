/*
 * Checks contact search through ContactsFilter, and contact order and section headers through
 * ContactsAdapter, against a fixed list of four contacts built by the contact helper. The search
 * helper runs performFiltering on a new filter over that list and reads the result's "values"
 * field by reflection. It turns each match into its full name, so the assertions compare plain
 * strings. The sort tests give the adapter, built on the Robolectric application, a copy of the
 * list plus extra contacts, then read back the item order and section names.
 */
package ch.nth.android.apload.contact.filtering;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.data.contact.ContactProperty;
import ch.nth.android.apload.common.view.PinnedHeader.StringArrayAlphabetIndexer;
import ch.nth.android.apload.contact.adapter.ContactsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsSearchAndSortTest {

    /**
     * Builds a contact from the given fields. The company, when not null, is added as an
     * additional property whose type and key are both "company". Every contact also gets an
     * "address" property keyed "office" with the same text, which lets the search test show that
     * such extra properties are not matched.
     */
    private static Contact contact(String lastName, String name, String address, String city, String company) {
        Contact contact = new Contact();
        contact.lastName = lastName;
        contact.name = name;
        contact.address = address;
        contact.city = city;
        if (company != null) {
            ContactProperty property = new ContactProperty();
            property.type = "company";
            property.key = "company";
            property.value = company;
            contact.getAdditional().add(property);
        }
        ContactProperty office = new ContactProperty();
        office.type = "address";
        office.key = "office";
        office.value = "Seestrasse 9, Spiez";
        contact.getAdditional().add(office);
        return contact;
    }

    /**
     * A fixed-size list from asList, shared by all tests; a test that needs more contacts copies
     * it first. Two contacts have no address and one of them also has no city, so the search has
     * to cope with null fields.
     */
    private static final List<Contact> CONTACTS = asList(
            contact("Muster", "Anna", "Hauptstrasse 1", "3000 Bern", "Beispiel AG"),
            contact("Brunner", "Eva", "Marktgasse 5", "3011 Bern", null),
            contact("Zürcher", "Claudia", null, "3600 Thun", null),
            contact("von Gunten", "Felix", null, null, null));

    private static List<String> search(String text) {
        ContactsFilter filter = new ContactsFilter();
        filter.setAllContacts(CONTACTS);
        // performFiltering is called directly, so it runs on this thread, and the matched contacts
        // are read from the result's "values" field by reflection.
        List<Contact> found = ReflectionHelpers.getField(filter.performFiltering(text), "values");
        List<String> names = new ArrayList<>();
        for (Contact contact : found) {
            names.add(contact.getFullName());
        }
        return names;
    }

    @Test
    public void searchMatchesNameCompanyAddressAndCityIgnoringCaseAndOuterBlanks() {
        // Lower-cased, "gunten f" is a substring of the full name "von gunten felix", so the query
        // can span the last and first name.
        assertEquals(asList("von Gunten Felix"), search("GUNTEN f"));
        // The blanks around the word are dropped before matching, so "beispiel" hits the company
        // property of Anna Muster.
        assertEquals(asList("Muster Anna"), search("  beispiel "));
        assertEquals(asList("Brunner Eva"), search("marktGASSE"));
        // Only the city "3600 Thun" holds "thun", and this contact's address is null.
        assertEquals(asList("Zürcher Claudia"), search("thun"));
        // extra address properties are not searched
        assertEquals(asList(), search("spiez"));
    }

    @Test
    public void blankSearchKeepsEveryContact() {
        // A query of blanks, once trimmed, behaves like the empty query, and both return all four
        // contacts.
        assertEquals(4, search("   ").size());
        assertEquals(4, search("").size());

        // a result handed out keeps its contacts when the list is set again
        ContactsFilter filter = new ContactsFilter();
        filter.setAllContacts(CONTACTS);
        List<Contact> all = ReflectionHelpers.getField(filter.performFiltering(""), "values");
        // The filter gets a one-contact list after the result was taken. The earlier result must
        // still equal all four contacts, so setting the list again must not change a list already
        // handed out.
        filter.setAllContacts(CONTACTS.subList(0, 1));
        assertEquals(CONTACTS, all);
    }

    @Test
    public void contactsSortByLastThenFirstNameWithALowercasePrefixUnderItsCapital() {
        Config config = new Config();
        config.setIconColor("#1F5FA8");
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), config);
        List<Contact> contacts = new ArrayList<>(CONTACTS);
        // A second Muster shows that equal last names fall back to the first name, which puts Adam
        // before Anna.
        contacts.add(contact("Muster", "Adam", null, null, null));
        adapter.setData(contacts);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getFullName());
        }
        // "von Gunten" sorts between Muster and Zürcher, as if it began with a capital V.
        assertEquals(asList("Brunner Eva", "Muster Adam", "Muster Anna", "von Gunten Felix", "Zürcher Claudia"), names);
        List<String> sections = new ArrayList<>();
        for (Object section : adapter.getSections()) {
            sections.add(((StringArrayAlphabetIndexer.AlphaBetSection) section).getName());
        }
        // There is one upper-case section per first letter of the sorted last names. "von" falls
        // under "V" rather than forming a lowercase section of its own.
        assertEquals(asList("B", "M", "V", "Z"), sections);
    }

    @Test
    public void aContactWithoutLastNameDoesNotStopTheSort() {
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), new Config());
        // The second contact has a null last name. Sorting must not fail on it, and the assertion
        // below shows that it is placed first.
        adapter.setData(asList(contact("Muster", "Anna", null, null, null), contact(null, "Eva", null, null, null)));
        assertEquals(2, adapter.getCount());
        assertEquals("Eva", adapter.getItem(0).name);
    }
}
