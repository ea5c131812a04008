/*
 * Shows a searchable, pull-to-refresh list of contacts for one config item, first narrowed by that
 * item's filter maps and then by typed search text. Loaded contacts arrive in onContactsAvailable,
 * pass through filterItems into mAllContacts, and are handed to mFilter. Typing schedules a
 * delayed runnable that posts the search string on the EventBus; this fragment's onEvent methods
 * relay it to mFilter and show the Result in mFilteredContacts. EventBus registration happens in
 * onStart and removal in onDestroy. The filter menu opens ActivityFilter with request code 1234,
 * whose result brings back a new config item and triggers a reload.
 */
package ch.nth.android.apload.contact.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;

import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.ContactsListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.data.contact.ContactProperty;
import ch.nth.android.apload.common.data.contact.Contacts;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AboveListButtonFragment;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.PinnedHeader.PinnedHeaderListView;
import ch.nth.android.apload.contact.OnItemClickListener;
import ch.nth.android.apload.contact.R;
import ch.nth.android.apload.contact.activities.ContactDetailsActivity;
import ch.nth.android.apload.contact.adapter.ContactsAdapter;
import ch.nth.android.apload.contact.filtering.ContactSearchStringChangedEvent;
import ch.nth.android.apload.contact.filtering.ContactsFilter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsListFragment extends AboveListButtonFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ContactsListener {

    @SuppressWarnings("unused")
    private static final String TAG = "ContactsListFragment";

    /**
     * Define an arbitrary source ID to allow distinguishing the source fragment of the filter result.
     */
    private static final int SOURCE_LIST_FRAGMENT = 512;

    /**
     * Created in onCreate from mConfig; setupList switches its data between the full list and the
     * search result.
     */
    private ContactsAdapter mContactsAdapter;

    private Config mConfig;

    private PinnedHeaderListView mListView;

    private EditText mSearchEditText;

    private View mSearchContainer;

    private ProgressBar mProgressBar;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Translation mTranslations;

    private ConfigItem mConfigItem;

    private OnItemClickListener<Contact> onItemClickListener;

    /**
     * Contacts that survived filterItems; it is cleared and refilled in place rather than
     * reassigned, and the same list object is given to mFilter.
     */
    private List<Contact> mAllContacts = new ArrayList<>();

    /**
     * Replaced in onCreateView by a copy of mAllContacts, then cleared and refilled by each filter
     * Result event.
     */
    private List<Contact> mFilteredContacts = new ArrayList<>();

    /**
     * Once selectFirstItem has run this stays true, so every later contact load clicks the first
     * row again.
     */
    private boolean mSelectFirstItem;

    private final Handler mHandler = new Handler();
    private final ContactsFilter mFilter = new ContactsFilter();

    /**
     * When true, the next text change is swallowed without filtering and the flag is reset.
     */
    private boolean mSkipNextTextChangedEvent;

    /**
     * The swipe layout exists only after onCreateView, hence the null check.
     */
    private void hideRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Both objects travel as serializable arguments and are read back in onCreate.
     */
    public static ContactsListFragment newInstance(Config config, ConfigItem configItem) {
        final Bundle args = new Bundle();
        args.putSerializable(Extras.EXTRA_CONFIG, config);
        args.putSerializable(Extras.EXTRA_CONFIG_ITEM, configItem);
        final ContactsListFragment fragment = new ContactsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Schedules reading the search string from the edit text and filtering per delayed runnable.
     */
    private void scheduleFiltering() {
        // Removing the pending runnable first means a burst of keystrokes yields one filter pass,
        // 250 ms after the last change; typing three letters quickly posts the search string once.
        mHandler.removeCallbacks(filteringRunnable);
        mHandler.postDelayed(filteringRunnable, 250);
    }

    private void setupList() {
        // Empty search text shows every loaded contact; otherwise the adapter shows the latest
        // filter result, which may lag behind the text until the next Result event arrives.
        if (TextUtils.isEmpty(mSearchEditText.getText())) {
            mContactsAdapter.setData(mAllContacts);
        } else {
            mContactsAdapter.setData(mFilteredContacts);
        }
    }

    /**
     * A contact is kept unless one of its additional properties conflicts with the config item's
     * filters; each property is checked against three accepting cases, and the first property that
     * matches none rejects the contact and stops the loop. For example, with filter dept=sales of
     * type text, a property dept=hr is rejected, while dept=sales or an empty dept is kept.
     */
    public List<Contact> filterItems(List<Contact> allcontacts, ConfigItem pConfigItem){
        List<Contact> returnList = new ArrayList<Contact>();
        HashMap<String, String> filterDict = pConfigItem.filterDict();
        HashMap<String, String> filterTypeDict = pConfigItem.filterTypeDict();
        HashMap<String, String> filterFirstUseDict = pConfigItem.filterIsFirstUseDict();

        for (Contact contact : allcontacts){
            boolean addContact = true;
            for (ContactProperty property : contact.getAdditional()){
                String filterValue = filterDict.get(property.key);
                String filterType = filterTypeDict.get(property.key);
                boolean isFirstUseMode = TextUtils.equals(filterFirstUseDict.get(property.key), "true");
                // First-use mode with filter type "empty" accepts a property whose value is null
                // or empty.
                if (isFirstUseMode && TextUtils.equals(filterType, "empty") && (property.value == null || TextUtils.equals(property.value, ""))){
                    addContact = true;
                }
                else if (filterValue !=null && (TextUtils.equals(property.value, filterValue) || property.value ==null || TextUtils.equals(property.value, "")) && TextUtils.equals(filterType, "combo")){
                    addContact = true;
                }
                else if (TextUtils.isEmpty(filterValue) || TextUtils.isEmpty(property.value) || TextUtils.equals(property.value, filterValue)){
                    addContact = true;
                }
                else {
                    addContact = false;
                    break;
                }
            }
            // Contacts without additional properties skip the loop; they are dropped only when no
            // filter type anywhere is "empty" or "combo" and at least one filter value exists, so
            // with dept=sales of type text such a contact is removed.
            if (contact.getAdditional().size() == 0) {
                if (!filterTypeDict.containsValue("empty") && !filterTypeDict.containsValue("combo")) {
                    if (filterDict.size() != 0) {
                        addContact = false;
                    }
                }
                else {
                    addContact = true;
                }
            }
            if (addContact){
                returnList.add(contact);
            }
        }
        return returnList;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses the config item read from the arguments.
        getProvider().getContacts(false, this, mConfigItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1234 matches the request code used when onOptionsItemSelected starts ActivityFilter.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // Search text is cleared so the reloaded list is shown in full, then the spinner is
            // shown until onContactsAvailable or onContactsFailure hides it.
            mSearchEditText.getText().clear();
            mSwipeRefreshLayout.setRefreshing(true);

            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The returned config item replaces the current one only when the result carries
                // extras, so the reload below uses the new filters.
                mConfigItem = (ConfigItem) bundle.getSerializable(Extras.EXTRA_CONFIG_ITEM);
            }

            onRefresh();
        }
    }

    @Override
    public void onContactsAvailable(Contacts pContacts) {
        // A null result is ignored entirely, leaving the progress bar and refresh spinner as they
        // were.
        if (pContacts != null) {
            mAllContacts.clear();
            mAllContacts.addAll(filterItems(pContacts.getContacts(), mConfigItem));
            // mAllContacts must be filled before the filter and the adapter see it, since both
            // read this list.
            mFilter.setAllContacts(mAllContacts);
            mProgressBar.setVisibility(View.GONE);
            setupList();
            hideRefreshing();

            if (mSelectFirstItem) {
                selectFirstItem();
            }

        }
    }

    @Override
    public void onContactsFailure(Exception exception) {
        // On failure whatever list was shown before remains.
        mProgressBar.setVisibility(View.GONE);
        hideRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep free rotation.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable(Extras.EXTRA_CONFIG);
            mConfigItem = (ConfigItem) args.getSerializable(Extras.EXTRA_CONFIG_ITEM);
        }

        // The adapter needs mConfig, so the arguments must be read before this line.
        mContactsAdapter = new ContactsAdapter(getActivity(), mConfig);
        mTranslations = getProvider().getTranslations();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filter, menu);
        menu.findItem(R.id.menu_filter).setTitle(mTranslations.get("filter.menu"));

        // Stays 0 when the fragment has no activity.
        int color = 0;
        if (getActivity() != null) {
            // Tablets use the drawer icon color when one is configured, otherwise the label color.
            color = Utils.parseColor(Utils.isTablet(getActivity()) && !TextUtils.isEmpty(mConfig.getDrawerIconColor()) ? mConfig.getDrawerIconColor() : mConfig.getLabelColor());
        }
        Display.tintMenuItems(menu.findItem(R.id.menu_filter).getIcon(), color);

        // The filter entry is hidden when the config item has no default filter items.
        if (mConfigItem.getDefaultFilterItems().size() == 0) {
            menu.findItem(R.id.menu_filter).setVisible(false);
        } else {
            menu.findItem(R.id.menu_filter).setVisible(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        // Starts the search result as a copy of the current full list.
        mFilteredContacts = new ArrayList<>(mAllContacts);

        mSearchContainer = rootView.findViewById(R.id.contacts_search_container);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.contacts_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.contacts_progress_bar);

        mSearchEditText = (EditText) rootView.findViewById(R.id.contacts_search_edit_text);

        // Index 0 is the left compound drawable of the search field, tinted with the label color.
        Drawable drawable = mSearchEditText.getCompoundDrawables()[0];
        if (drawable != null) {
            drawable.setColorFilter(Utils.parseColor(mConfig.getLabelColor()), PorterDuff.Mode.SRC_ATOP);
        }
        mSearchContainer.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
        mSearchEditText.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        mSearchEditText.addTextChangedListener(textChangedListener);
        mSearchEditText.setHint(mTranslations.get("contact.search"));

        mListView = (PinnedHeaderListView) rootView.findViewById(R.id.contacts_list);
        mListView.setOnItemClickListener(this);
        mContactsAdapter.setPinnedHeaderBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        mContactsAdapter.setPinnedHeaderTextColor(Utils.parseColor(mConfig.getIconColor()));
        mListView.setPinnedHeaderView(inflater.inflate(R.layout.contacts_header_item, mListView, false));
        mListView.setAdapter(mContactsAdapter);
        // The adapter is also the list's scroll listener.
        mListView.setOnScrollListener(mContactsAdapter);
        mListView.setEnableHeaderTransparencyChanges(false);

        final View aboveListView =rootView.findViewById(R.id.above_list_layout);
        // The extra button is added only when the view, config, config item, button and its label
        // are all present.
        if (aboveListView != null && mConfigItem != null && mConfigItem.getButton()!= null && mConfigItem.getButton().getLabel() != null && mConfig!=null) {
            addAboveListButton(aboveListView, mConfigItem, mConfig);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removal happens here, not in onStop, so events keep arriving while the fragment is
        // stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Called due to new filter string.
     *
     * @param event posted by filter
     */
    public void onEvent(ContactSearchStringChangedEvent event) {
        // Relaying text for filtering.
        mFilter.filter(event.getSearchString());
    }

    /**
     * Filter.Result event callback. Shows filtered data in list.
     *
     * @param event posted by filter
     */
    public void onEvent(ContactsFilter.Result event) {
        // The list is cleared and refilled rather than reassigned, and setupList shows it only
        // while search text is present.
        mFilteredContacts.clear();
        mFilteredContacts.addAll(event.getResult());
        setupList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Contact contact = mContactsAdapter.getItem(position);
        // A listener returning true handles the click itself and the row is marked selected by
        // contact id; false opens ContactDetailsActivity with the contact, config and config item.
        if (onItemClickListener.onItemClick(view, position, contact)) {
            mContactsAdapter.setSelectedPositionByContactId(contact.id);
        } else {
            final Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
            intent.putExtra(Extras.EXTRA_CONTACT, contact);
            intent.putExtra(Extras.EXTRA_CONFIG, mConfig);
            intent.putExtra(Extras.EXTRA_CONFIG_ITEM, mConfigItem);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result of super is returned even when the filter item was handled here.
        if (item.getItemId() == R.id.menu_filter) {
            Intent intent = new Intent(getActivity(), ActivityFilter.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(Extras.EXTRA_CONFIG, mConfig);
            bundle.putSerializable(Extras.EXTRA_CONFIG_ITEM, mConfigItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1234);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onRefresh() {
        getProvider().getContacts(false, this, mConfigItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check prevents double registration, since onStart runs on every restart while
        // unregister happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void selectFirstItem() {
        // The flag is set first so that, if the list is still empty, the click happens after the
        // next contact load.
        mSelectFirstItem = true;
        if (mListView != null && mListView.getCount() > 0) {
            // Clicks the first visible child at position 0, which runs through onItemClick like a
            // user tap.
            mListView.performItemClick(mListView.getChildAt(0), 0, mListView.getId());
        }
    }

    public void setOnItemClickListener(OnItemClickListener<Contact> listener) {
        onItemClickListener = listener;
    }

    /**
     * Text change listener schedules filtering of the search string.
     */
    private final TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Continue if no skipping is needed.
            if (mSkipNextTextChangedEvent) {
                mSkipNextTextChangedEvent = false;
            } else {
                scheduleFiltering();
            }
        }
    };

    /**
     * Picks up the new edit text string and relays it to the filter as an event.
     */
    private final Runnable filteringRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable may fire after the view is gone, so a missing edit text skips posting;
            // the source id marks this fragment as the origin of the event.
            if (mSearchEditText != null) {
                String searchString = mSearchEditText.getText().toString();
                EventBus.getDefault().post(new ContactSearchStringChangedEvent(searchString, SOURCE_LIST_FRAGMENT));
            }
        }
    };
}
