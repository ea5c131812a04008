package ch.nth.android.apload.contact.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.contact.OnItemClickListener;
import ch.nth.android.apload.contact.R;

/**
 * ContactFragment is like a holder fragment for the contact list and contact details.
 * When the layout has a details container, the list and the details are shown together.
 */
public class ContactFragment extends AploadBaseFragment implements OnItemClickListener<Contact> {

    /**
     * Holds the contact list and, when the layout provides a details container, the details beside
     * it.
     */
    private static final String TAG = ContactFragment.class.getSimpleName();
    private View mContactsListContainer;
    private View mContactsDetailsContainer;
    private ContactDetailsFragment mContactFragmentDetails;
    private ContactsListFragment mContactsFragmentList;
    private Config mConfig;
    private ConfigItem mConfigItem;

    /**
     * The config and config item are passed on unchanged to the list and details fragments.
     */
    public static ContactFragment newInstance(Config config, ConfigItem configItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Extras.EXTRA_CONFIG, config);
        bundle.putSerializable(Extras.EXTRA_CONFIG_ITEM, configItem);

        ContactFragment contactFragment = new ContactFragment();
        contactFragment.setArguments(bundle);
        return contactFragment;
    }

    /**
     * The children are added here, after onCreateView has looked up the containers; a null
     * container means that pane is not part of this layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mContactsListContainer != null) {
            // Add the contacts fragment to container, unless it was restored with this fragment
            mContactsFragmentList = (ContactsListFragment) getChildFragmentManager().findFragmentById(R.id.contacts_container_list);
            if (mContactsFragmentList == null) {
                mContactsFragmentList = ContactsListFragment.newInstance(mConfig, mConfigItem);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.contacts_container_list, mContactsFragmentList)
                        .commit();
            }
            mContactsFragmentList.setOnItemClickListener(this);
        }

        // In the two-pane layout, selecting the first item fills the details pane through
        // onItemClick. This relies on the list fragment found or created just above.
        if (mContactsDetailsContainer != null) {
            mContactsFragmentList.selectFirstItem();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable(Extras.EXTRA_CONFIG);
            mConfigItem = (ConfigItem) args.getSerializable(Extras.EXTRA_CONFIG_ITEM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        mContactsListContainer = view.findViewById(R.id.contacts_container_list);
        mContactsDetailsContainer = view.findViewById(R.id.contact_details_container);

        return view;
    }

    /**
     * Returns true when the details were shown in this layout, replacing any earlier details
     * fragment; false means this fragment did not show them.
     */
    @Override
    public boolean onItemClick(View v, int position, Contact contact) {
        if (mContactsDetailsContainer != null) {
            mContactFragmentDetails = ContactDetailsFragment.newInstance(mConfig, mConfigItem, contact);
            // A load that ends after the screen was left selects the first row after its state
            // was saved.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.contact_details_container, mContactFragmentDetails)
                    .commitAllowingStateLoss();
            return true;
        }

        return false;
    }
}
