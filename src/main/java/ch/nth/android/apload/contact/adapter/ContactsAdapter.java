/*
 * Backs a list of contacts that has pinned alphabetic section headers. setData copies the given
 * contacts, sorts them and builds one label per row for a StringArrayAlphabetIndexer, so the
 * sections follow the same order as the rows. By default rows are sorted by Contact's natural
 * order and labelled by full name. When isSortByCompany is set, contacts without a company
 * property are dropped, and the rest are sorted and labelled by their first company value. getView
 * binds recycled rows through a view holder and highlights the row whose contact id matches the
 * selected id.
 */
package ch.nth.android.apload.contact.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.data.contact.ContactProperty;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.PinnedHeader.IndexedPinnedHeaderListViewAdapter;
import ch.nth.android.apload.common.view.PinnedHeader.StringArrayAlphabetIndexer;
import ch.nth.android.apload.contact.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAdapter extends IndexedPinnedHeaderListViewAdapter {

  /**
   * Owned by the adapter. setData clears and refills it rather than replacing the reference.
   */
  private final List<Contact> mContactsList;
  /**
   * Starts at -1, so no row is highlighted until an id is set, unless a contact has id -1.
   */
  private int mSelectedContactId = -1;
  private LayoutInflater mInflater;
  private Context mContext;
  private Config mConfig;
  /**
   * Parsed once from the config's icon colour and used for every section header's text.
   */
  private int mColor;
  private boolean isSortByCompany = false;

  public ContactsAdapter(final Context context, final Config config) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mContactsList = new ArrayList<>();
    mConfig = config;
    // A null config throws here, because the colour is read in the constructor.
    mColor = Utils.parseColor(mConfig.getIconColor());
  }

  @Override
  public int getCount() {
    return mContactsList.size();
  }

  @Override
  public Contact getItem(final int position) {
    return mContactsList.get(position);
  }

  @Override
  public CharSequence getSectionTitle(final int sectionIndex) {
    // The cast holds only while the sections come from the StringArrayAlphabetIndexer installed by
    // setData.
    return ((StringArrayAlphabetIndexer.AlphaBetSection) getSections()[sectionIndex]).getName();
  }

  public int getSelectedContactId() {
    return mSelectedContactId;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    ContactViewHolder holder;

    // A new row inflates its layout and caches its three text views in a holder; a recycled row
    // reuses the holder kept in its tag.
    if (convertView == null) {
      holder = new ContactViewHolder();

      convertView = mInflater.inflate(R.layout.contact_list_item, parent, false);

      holder.mContactName = (TextView) convertView.findViewById(R.id.contacts_list_item_name);
      holder.mContactCompany = (TextView) convertView.findViewById(R.id.contacts_list_item_company);
      holder.mHeaderView = (TextView) convertView.findViewById(R.id.contacts_header_text);

      convertView.setTag(holder);
    } else {
      holder = (ContactViewHolder) convertView.getTag();
    }

    Contact contact = getItem(position);
    if (contact != null) {
      final String displayName = contact.getFullName();
      String company = "";

      holder.mHeaderView.setTextColor(mColor);

      // Type names are matched case-insensitively, and the loop keeps overwriting, so the last
      // COMPANY property supplies the value.
      for(int i = 0; i < contact.getAdditional().size(); i++) {
        final ContactProperty contactProperty = contact.getAdditional().get(i);
        if (ContactProperty.Type.COMPANY.toString().equalsIgnoreCase(contactProperty.type)) {
          company = contactProperty.value;
        }
      }

      // In company mode the company fills the main line and the person's name moves to the second
      // line.
      if (isSortByCompany) {
        holder.mContactName.setText(company);
        holder.mContactCompany.setText(displayName);
      } else {
        holder.mContactName.setText(displayName);
        if(!TextUtils.isEmpty(company)) {
          holder.mContactCompany.setText(company);
        } else {
          // The empty text is set explicitly so a recycled row doesn't keep the previous contact's
          // company.
          holder.mContactCompany.setText("");
        }
      }

      // The background is set on every bind, so a recycled row that was highlighted turns white
      // again.
      convertView.setBackgroundColor(
        contact.id == mSelectedContactId ? ContextCompat.getColor(mContext, R.color.image_placeholder_background)
          : ContextCompat.getColor(mContext, android.R.color.white));
    }

    bindSectionHeader(holder.mHeaderView, null, position);

    return convertView;
  }

  public void setData(final List<Contact> data) {
    // Null clears the rows but leaves the previous section indexer in place.
    if (data != null) {
      mContactsList.clear();

      if (isSortByCompany) {
        mContactsList.addAll(removeNoCompanyContacts(data));
        Collections.sort(mContactsList, new CompanyComparator());
      } else {
        mContactsList.addAll(data);
        Collections.sort(mContactsList);
      }

      // The labels are built from the already sorted list, so label i describes row i.
      final String[] names = generateContactNames(mContactsList);
      final StringArrayAlphabetIndexer indexer = new StringArrayAlphabetIndexer(names, true);
      setSectionIndexer(indexer);
    } else {
      mContactsList.clear();
    }

    notifyDataSetChanged();
  }

  /**
   * Only the id is stored; the redraw lets getView compare each row's contact id against it.
   */
  public void setSelectedPositionByContactId(final int contactId) {
    mSelectedContactId = contactId;
    notifyDataSetChanged();
  }

  private String[] generateContactNames(final List<Contact> contacts) {
    final List<String> contactNames = new ArrayList<>();

    if (contacts != null) {
      for (final Contact contact : contacts) {
        String contactName;
        if (isSortByCompany) {
          final List<ContactProperty> companyProperties =
            contact.getAdditionalPropertiesByType(ContactProperty.Type.COMPANY);

          // In company mode the label is the first company value, or "" when the contact has none.
          contactName = companyProperties.isEmpty() ? "" : companyProperties.get(0).value;
        } else {
          contactName = contact.getFullName();
        }

        contactNames.add(contactName);
      }
    }

    return contactNames.toArray(new String[contactNames.size()]);
  }

  /**
   * Keeps every contact with at least one COMPANY property, in input order; the input list is not
   * changed.
   */
  private List<Contact> removeNoCompanyContacts(final List<Contact> unSortedContacts) {
    final List<Contact> contacts = new ArrayList<>();

    for (final Contact contact : unSortedContacts) {
      final List<ContactProperty> companyProperties =
        contact.getAdditionalPropertiesByType(ContactProperty.Type.COMPANY);

      if (!companyProperties.isEmpty()) {
        contacts.add(contact);
      }
    }

    return contacts;
  }

  /**
   * Orders contacts by their first company value, using "" for none. String.compareTo is
   * case-sensitive, so "Zeta" sorts before "alpha".
   */
  private static class CompanyComparator implements Comparator<Contact> {

    @Override
    public int compare(final Contact c1, final Contact c2) {
      final List<ContactProperty> c1Companies =
        c1.getAdditionalPropertiesByType(ContactProperty.Type.COMPANY);
      final List<ContactProperty> c2Companies =
        c2.getAdditionalPropertiesByType(ContactProperty.Type.COMPANY);
      final String cName1 = c1Companies.isEmpty() ? "" :
              c1Companies.get(0).value;
      final String cName2 = c2Companies.isEmpty() ? "" :
              c2Companies.get(0).value;

      return cName1.compareTo(cName2);
    }
  }

  public class ContactViewHolder {
    public TextView mHeaderView;
    public TextView mContactName;
    public TextView mContactCompany;
  }
}
