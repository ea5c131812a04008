/*
 * Shows a blog feed's items in a list that the user can search and that the config's filters
 * narrow down. onActivityCreated asks the provider for the feed. The provider answers through
 * onBlogAvailable, which filters the items, marks them read the first time the module is seen,
 * clears the search, fills the adapter and then runs any pending selection (first item, or the
 * item with a given guid). A click marks the item read, then opens a details or PDF activity on
 * phones, or passes the whole channel to the host listener on tablets. The add and filter menu
 * actions return through onActivityResult, which triggers a network reload. mChannel is shared:
 * the search, the selection and the tablet click all read the list that the last load stored
 * there.
 */
package ch.nth.android.apload.blog.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import ch.nth.android.apload.blog.OnItemClickListener;
import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.blog.activities.BlogAddActivity;
import ch.nth.android.apload.blog.activities.BlogDetailsActivity;
import ch.nth.android.apload.blog.adapter.BlogListAdapter;
import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.blog.Channel;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.Create;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AboveListButtonFragment;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Acts as the swipe-to-refresh listener, the adapter's item-click listener and the callback target
 * for the provider's getBlog.
 */
public class BlogListFragment extends AboveListButtonFragment implements SwipeRefreshLayout.OnRefreshListener,
                                                                OnItemClickListener<ChannelItem>,
                                                                BlogListener {

    private static final String TAG = BlogListFragment.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Set by the host through setOnItemClickListener; onItemClick calls it on tablets, with the
     * whole channel.
     */
    private OnItemClickListener<Channel> onItemClickListener;
    private BlogListAdapter mAdapter;
    /**
     * Holds the last loaded channel, whose items were already replaced by the filterItems result,
     * so the search can never bring back items that a filter removed.
     */
    private Channel mChannel;
    private ProgressBar mProgressBar;
    private Config mConfig;
    private ConfigItem mConfigItem;
    private String mGuid;
    private Translation mTranslations;
    private boolean isTablet;
    /**
     * Never reset once selectFirstItem sets it, so on a tablet every later load selects the first
     * item again.
     */
    private boolean mSelectFirstItem;
    private EditText mSearchEditText;
    private View mSearchContainer;
    private Article mArticle;
    /**
     * Marks a guid selection as pending; selectItemWithGuid clears it only once the guid is found.
     */
    private boolean mSelectWithGuid;

    /**
     * The null check covers a call made before onCreateView has inflated the layout.
     */
    private void hideRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * onCreate reads the arguments back under these same keys. A null or empty guid means nothing
     * to select, and it also allows a cached feed to be used.
     */
    public static BlogListFragment newInstance(Config config, ConfigItem item, String guid) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", item);
        bundle.putString("extra_guid", guid);
        BlogListFragment fragment = new BlogListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private final TextWatcher textChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // Before the first load mChannel is null and edits are ignored. onBlogAvailable's
            // setText("") also comes through here and resets the list.
            if (mAdapter != null && mChannel != null && mChannel.getItems() != null) {
                mAdapter.setData(queryChannelItems(mChannel.getItems(), editable.toString()));
            }
        }

    };

    /**
     * Does a case-insensitive literal substring match, checking the title, then the subtitle, then
     * the description with its HTML markup removed. The first field that matches adds the item,
     * and continue keeps it from being added twice. Pattern.quote makes "c++" match "C++ tips"
     * instead of failing as a regex. An empty query matches every item that has any non-empty
     * field, so an item whose three fields are all empty is dropped even then.
     */
    private List<ChannelItem> queryChannelItems(final List<ChannelItem> items, final String query) {
        List<ChannelItem> channelItems = new ArrayList<>();
        for (ChannelItem item : items) {
            String title = item.getTitle();
            if (!TextUtils.isEmpty(title) && Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(title).find()) {
                channelItems.add(item);
                continue;
            }
            String subTitle = item.getSubtitle();
            if (!TextUtils.isEmpty(subTitle) && Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(subTitle).find()) {
                channelItems.add(item);
                continue;
            }
            String description = item.getDescription();
            if (!TextUtils.isEmpty(description) && Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(Html.fromHtml(description).toString()).find()) {
                channelItems.add(item);
            }
        }
        return channelItems;
    }

    /**
     * Checks each item's additional properties against the config's filter maps, keyed by property
     * key. The net rule is that an item is dropped at the first property where both the property
     * value and the filter value are non-empty and differ. Example with the filter
     * {"region":"north"}: region="south" is dropped, while region="" is kept, and any key without
     * a filter gives filterValue null and is kept. item.getAdditional() is iterated without a
     * check, so it must not be null.
     */
    public List<ChannelItem> filterItems(final List<ChannelItem> channelItems, ConfigItem configItem) {
        List<ChannelItem> filteredChannelItems = new ArrayList<>();
        HashMap<String, String> filterDict = configItem.filterDict();
        HashMap<String, String> filterTypeDict = configItem.filterTypeDict();
        HashMap<String, String> filterIsFirstUseDict = configItem.filterIsFirstUseDict();

        for (ChannelItem item : channelItems) {
            boolean add = true;
            for (Property property : item.getAdditional()) {
                String filterValue = filterDict.get(property.key);
                String filterType = filterTypeDict.get(property.key);
                boolean firstFilter = TextUtils.equals(filterIsFirstUseDict.get(property.key), "true");
                //Text properties can be ignored, if this is the first filter
                if (firstFilter && TextUtils.equals(filterType, "empty") && (property.value == null || TextUtils.equals(property.value, "")))
                    continue;
                //if value of filter and property are equal or the property is empty and the filterType is combo, the item will be added
                if (filterValue != null && (TextUtils.equals(property.value, filterValue) || property.value == null || TextUtils.equals(property.value, "")) && TextUtils.equals(filterType, "combo")) {
                    continue;
                }
                //if the filter or the property has no value, or both values are equal, the item is kept
                else if (TextUtils.isEmpty(filterValue) || TextUtils.isEmpty(property.value) || TextUtils.equals(property.value, filterValue)) {
                    continue;
                }
                add = false;
                break;
            }
            //items without additional properties are kept for empty or combo filters, otherwise only if no filter is set
            if (item.getAdditional().size() == 0) {
                // containsValue looks at the filter types of every key, not just this item's keys.
                // So one empty or combo filter anywhere keeps every item that has no properties.
                // Otherwise, any entry in filterDict, even one with an empty value, drops such
                // items.
                if (filterTypeDict.containsValue("empty") || filterTypeDict.containsValue("combo"))
                    add = true;
                else if (filterDict.size() != 0)
                    add = false;
            }
            if (add)
                filteredChannelItems.add(item);
        }
        return filteredChannelItems;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cached feed may be used only when no guid was passed. With a guid, the selection waits
        // until onBlogAvailable has items to search.
        boolean allowCached = TextUtils.isEmpty(mGuid);
        if (!allowCached) {
            mSelectWithGuid = true;
        }
        // With a guid, false forces a network load, and onBlogAvailable then calls
        // selectItemWithGuid.
        getProvider().getBlog(allowCached, this, mConfigItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // New blog entry was created
        if (Extras.REQUEST_ADD_BLOG == requestCode && Activity.RESULT_OK == resultCode) {
            // Reloads from the network so the new entry appears.
            onRefresh(false);
        } else if (1234 == requestCode && Activity.RESULT_OK == resultCode) {
            // Filter was changed
            mSwipeRefreshLayout.setRefreshing(true);
            // If the filter activity returns no extras, the old config item stays, but the reload
            // still runs.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // filterItems and onPrepareOptionsMenu read this field, so the new filters take
                // effect from the reload below.
                mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
            }
            onRefresh(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach, before any load or click, because it decides which click path
        // onItemClick takes.
        isTablet = Utils.isTablet(context);
    }

    @Override
    public void onBlogAvailable(BlogRss blogRss) {
        // The callback can arrive after the fragment is detached, when getActivity() and the views
        // can no longer be used.
        if (!isAdded()) {
            return;
        }
        if (blogRss.getChannel() != null) {
            mChannel = blogRss.getChannel();
            if (mChannel.getItems() != null) {
                // Replaces the channel's own list, so the search, the guid lookup and the tablet
                // index lookup all work on filtered items.
                mChannel.setItems(filterItems(mChannel.getItems(), mConfigItem));
                // On the module's first load, every item is recorded as read, and the module id is
                // stored so this happens only once.
                if(!Prefs.isModuleRead(mConfigItem.getId())){
                    ReadArticlesManager readArticlesManager = ReadArticlesManager.getInstance(getActivity());
                    for (final ChannelItem channelItem : mChannel.getItems()) {
                        readArticlesManager.appendReadArticle(new Article(mConfigItem.getId(), String.valueOf(channelItem.getGuid())));
                    }
                    // Works on a copy so the set returned by Prefs is not changed in place.
                    Set<String> readModules = new HashSet<>(Prefs.getReadModules());
                    readModules.add(mConfigItem.getId());
                    Prefs.setReadModules(readModules);
                }
                // Clearing the search fires the TextWatcher before the full filtered list is set.
                mSearchEditText.setText("");
                mAdapter.setData(mChannel.getItems());
            }
        }
        hideRefreshing();

        // The selection runs only after the adapter has the new data, because onItemClick reads
        // the adapter and the channel.
        if (isTablet && mSelectFirstItem) {
            selectFirstItem();
        }

        if (mSelectWithGuid) {
            selectItemWithGuid(mGuid);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBlogFailure(Exception e) {
        mProgressBar.setVisibility(View.GONE);
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mTranslations = getProvider().getTranslations();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mConfig = (Config) bundle.getSerializable("extra_config");
            mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
            mGuid = bundle.getString("extra_guid");
        }

        // Created once per fragment here, so onCreateView can attach the same adapter each time
        // the view is rebuilt.
        mAdapter = new BlogListAdapter(getActivity(), mConfig, mConfigItem);
        // The menu is inflated for a create config or a filter. mConfigItem must be non-null from
        // here on.
        if (mConfigItem.getCreate() != null || mConfigItem.getDefaultFilterItems().size() > 0) {
            setHasOptionsMenu(true);
        }
        // Track event for statistics
        Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "list", null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items are shown or hidden later in onPrepareOptionsMenu.
        inflater.inflate(R.menu.blog, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_blog_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.blog_recycler_item_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.blog_swipe_refresh);
        mSearchContainer = view.findViewById(R.id.blog_search_container);
        mSearchEditText = (EditText) view.findViewById(R.id.blog_search_edit_text);
        // Index 0 of getCompoundDrawables() is the left drawable, which is tinted with the label
        // color.
        final Drawable drawable = mSearchEditText.getCompoundDrawables()[0];
        if (drawable != null) {
            drawable.setColorFilter(Utils.parseColor(mConfig.getLabelColor()), PorterDuff.Mode.SRC_ATOP);
        }
        mSearchContainer.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
        mSearchEditText.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        mSearchEditText.addTextChangedListener(textChangedListener);

        mSearchEditText.setHint(mTranslations.get("contact.search"));

        // When search is null, the container keeps the visibility set in the layout; any value
        // other than "true" hides it.
        if (mConfigItem != null && mConfigItem.getSearch() != null) {
            mSearchContainer.setVisibility(
                    mConfigItem.getSearch().equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
        }

        mRecyclerView.setHasFixedSize(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        // Disable change animations so updated items don't flash
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Add the button above the list
        final View aboveListView = view.findViewById(R.id.above_list_layout);
        // The button is added only when its label is set.
        if (aboveListView != null
                && mConfigItem != null && mConfigItem.getButton() != null
                && mConfigItem.getButton().getLabel() != null && mConfig != null) {
            addAboveListButton(aboveListView, mConfigItem, mConfig);
        }

        mAdapter.setOnItemClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    /**
     * The adapter calls this with the row position. selectFirstItem and selectItemWithGuid call it
     * with a null view and an index into the channel's items.
     */
    @Override
    public boolean onItemClick(View view, int position, ChannelItem blogItem) {
        if (mAdapter.getItemCount() == 0) {
            return false;
        }
        if (blogItem == null) {
            return false;
        }
        if (blogItem != null) {
            Log.d(TAG, "onItemClick() called with: " + " position = [" + position + "], data = [" + blogItem.getGuid() + "]");
        }
        // A read article is keyed by module id plus the item's guid as a string.
        mArticle = new Article(mConfigItem.getId(), String.valueOf(blogItem.getGuid()));
        ReadArticlesManager readArticlesManager = ReadArticlesManager.getInstance(getActivity());
        if (!readArticlesManager.isArticleRead(mArticle)) {
            readArticlesManager.appendReadArticle(mArticle);
            // Rebinds only this row so its read state shows.
            mAdapter.notifyItemChanged(position);
        }

        if (!isTablet) {
            Intent intent;

            // An item with no description, no video and at most one image opens its PDF. Without a
            // PDF URL, the click does nothing further but still counts as handled, and the item
            // stays marked read.
            if (TextUtils.isEmpty(blogItem.description) && !blogItem.containsVideo() && blogItem.getImageCount() <= 1) {
                if (TextUtils.isEmpty(blogItem.getPdfUrl())) {
                    return true;
                }
                final String url = blogItem.getPdfUrl();
                intent = AploadPdfActivity.getLaunchIntent(getContext(), mConfig, blogItem.getTitle(), url, blogItem);
            } else {
                intent = new Intent(getActivity(), BlogDetailsActivity.class);
                intent.putExtra("extra_config", mConfig);
                intent.putExtra("extra_config_item", mConfigItem);
                intent.putExtra("extra_channel", mChannel);
                // The guid comes from the adapter's row at this position. The details activity
                // gets the whole channel.
                intent.putExtra("extra_guid", mAdapter.getItem(position).getGuid());
            }

            startActivity(intent);
        } else if (onItemClickListener.onItemClick(view, mChannel.getItems().indexOf(blogItem), mChannel)) {
            // The host indexes the channel's items, so the item's index there is handed on, not
            // its position in a searched list.
            // Nothing to do here
        }

        // Returns true once the item has been handled; false only when the list is empty or the
        // item is null.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        int requestCode;
        if (item.getItemId() == R.id.menu_blog_new) {
            intent = new Intent(getContext(), BlogAddActivity.class);
            intent.putExtra("extra_config_item", mConfigItem);
            intent.putExtra("extra_config", mConfig);
            requestCode = Extras.REQUEST_ADD_BLOG;
        } else if (item.getItemId() == R.id.menu_filter) {
            intent = new Intent(getActivity(), ActivityFilter.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_config", mConfig);
            bundle.putSerializable("extra_config_item", mConfigItem);
            intent.putExtras(bundle);
            // This literal must match the request code checked in onActivityResult.
            requestCode = 1234;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem newItem = menu.findItem(R.id.menu_blog_new);
        final MenuItem filterItem = menu.findItem(R.id.menu_filter);
        // Tablets use the drawer icon color if one is configured
        final int menuIconColor = Utils.parseColor(Utils.isTablet(requireContext())
                && !TextUtils.isEmpty(mConfig.getDrawerIconColor()) ? mConfig.getDrawerIconColor()
                : mConfig.getLabelColor());
        if (filterItem != null) {
            filterItem.setTitle(mTranslations.get("filter.menu"));
            Display.tintMenuItems(filterItem.getIcon(), menuIconColor);
            // The filter action is shown only when the config defines default filter items.
            if (mConfigItem.getDefaultFilterItems().size() == 0) {
                filterItem.setVisible(false);
            } else {
                filterItem.setVisible(true);
            }
        }
        if (newItem != null) {
            Display.tintMenuItems(newItem.getIcon(), menuIconColor);
            final Create create = mConfigItem.getCreate();
            // This check is stricter than the one in onCreate: a create config without a URL
            // enables the menu but hides this item.
            if (create != null && !TextUtils.isEmpty(create.getUrl())) {
                newItem.setVisible(true);
            } else {
                newItem.setVisible(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe already shows the spinner; the check makes the state right when this is called
        // in code.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        onRefresh(false);
    }

    /**
     * allowCached is passed to the provider's getBlog, and callers here pass false (load from the
     * network) except when no guid was given at start.
     */
    public void onRefresh(boolean allowCached) {
        // Results arrive in onBlogAvailable or onBlogFailure.
        getProvider().getBlog(allowCached, this, mConfigItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one request causes exactly one reload.
        if (Prefs.isRefreshList()) {
            Prefs.setRefreshList(false);
            onRefresh(false);
        }
    }

    public void refreshList() {
        onRefresh(false);
    }

    /**
     * The flag is set even when nothing is loaded yet, so onBlogAvailable repeats the selection
     * after the next load, but only on a tablet. Called directly on a phone, it starts the first
     * item's activity.
     */
    public void selectFirstItem() {
        mSelectFirstItem = true;
        if (mChannel != null && mChannel.getItems() != null && !mChannel.getItems().isEmpty()) {
            onItemClick(null, 0, mChannel.getItems().get(0));
        }
    }

    /**
     * The guid is stored so that, if the channel isn't loaded or lacks the item, the next
     * onBlogAvailable tries again.
     */
    public void selectItemWithGuid(String guid) {
        mGuid = guid;
        mSelectWithGuid=true;
        if (mChannel != null && mChannel.getItems() != null) {
            List<ChannelItem> items = mChannel.getItems();
            boolean guidSelected = false;
            int position = 0;
            // The match ignores case, and the loop does not break, so the last match wins: for
            // guids ["a1","B2","b2"] and "b2", position ends at 2. Every item's guid must be
            // non-null.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getGuid().equalsIgnoreCase(mGuid)) {
                    position = i;
                    guidSelected = true;
                }
            }
            if (guidSelected) {
                // Once the item is selected, the pending guid is cleared so later loads do not
                // select it again.
                onItemClick(null, position, items.get(position));
                mGuid = null;
                mSelectWithGuid=false;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener<Channel> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Scrolls to the row and highlights it; the view must already be created.
     */
    public void setSelectedItemPosition(final int position) {
        mRecyclerView.smoothScrollToPosition(position);
        mAdapter.setSelectedItemPosition(position);
    }
}
