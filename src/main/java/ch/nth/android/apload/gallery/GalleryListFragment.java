/*
 * Fragment showing a gallery channel in a RecyclerView with swipe-to-refresh. onCreate reads the
 * arguments and builds the adapter, onCreateView wires the list, and onActivityCreated asks the
 * provider for the blog, using the cache unless a guid was passed in. Each delivered blog fills
 * the adapter and then replays any pending selection, first-item or by guid. Clicks go to the
 * listener set from outside first. If that listener does not handle them, the fragment marks the
 * article as read and opens the details grid.
 */
package ch.nth.android.apload.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.blog.Channel;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.fragment.AboveListButtonFragment;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.DividerItemDecoration;

import java.util.List;

public class GalleryListFragment extends AboveListButtonFragment implements SwipeRefreshLayout.OnRefreshListener,
        BlogListener, OnItemClickListener<ChannelItem> {

    private static final String TAG = "GalleryListFragment";
    private int mPosition = 0;
    private ConfigItem mConfigItem;
    private Config mConfig;

    private FrameLayout mAboveListContainer;
    private TextView mAboveListText;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private GalleryListAdapter mAdapter;
    /**
     * Latest delivered channel. The selection methods search it rather than the adapter.
     */
    private Channel mChannel;

    private boolean isTablet;
    private boolean wasScreenOriented;
    private Article mArticle;
    private String mGuid;
    /**
     * Pending-selection flags, checked again each time a blog arrives in onBlogAvailable.
     */
    private boolean mSelectWithGuid;
    private boolean mSelectFirstItem;
    private static final String STATE_SELECTED_ITEM_POSITION = "selected_item_position";
    private OnItemClickListener<ChannelItem> onItemClickListener;

    /**
     * The argument keys must match the ones onCreate reads back.
     */
    public static GalleryListFragment newInstance(Config config, ConfigItem configItem, String guid) {
        Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putString("extra_guid", guid);
        GalleryListFragment fragment = new GalleryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(STATE_SELECTED_ITEM_POSITION);
            wasScreenOriented = true;
        }
        boolean readCache = true;
        // A target guid skips the cache so that a fresh feed is requested.
        if (!TextUtils.isEmpty(mGuid)) {
            mSelectWithGuid = true;
            readCache = false;
        }

        getProvider().getBlog(readCache, this, mConfigItem);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isTablet = Utils.isTablet(context);
    }

    @Override
    public void onBlogAvailable(BlogRss blogRss) {
        // A callback that arrives after the fragment has left its activity is ignored.
        if (!isAdded()) {
            return;
        }

        // Reset 'swipe to refresh' in case it was spinning
        mSwipeRefreshLayout.setRefreshing(false);

        // Reset list header loading spinner
        mProgressBar.setVisibility(View.GONE);

        mChannel = blogRss.getChannel();
        // Add channel items to the adapter
        List<ChannelItem> items = blogRss.getChannel().getItems();

        mAdapter.setData(items);

        // mSelectFirstItem is only ever set to true, so after selectFirstItem each later delivery
        // opens the first item again.
        if (mSelectFirstItem) {
            selectFirstItem();
        }

        if (mSelectWithGuid) {
            selectItemWithGuid(mGuid);
        }
    }

    @Override
    public void onBlogFailure(Exception exception) {
        // Stop both spinners, as onBlogAvailable does
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, while tablets keep any orientation.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");
            mGuid = args.getString("extra_guid");
        }

        // Created here, before onCreateView, so the view can attach it. mConfigItem must be
        // non-null because its title is read on the next line.
        mAdapter = new GalleryListAdapter(getActivity(), mConfig, mConfigItem);
        Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "list", null);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_gallery_list, container, false);

        mAboveListContainer = (FrameLayout) v.findViewById(R.id.above_list_container);
        mAboveListText = (TextView) v.findViewById(R.id.above_list_text);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.gallery_list_recycler);
        mProgressBar = (ProgressBar) v.findViewById(R.id.gallery_list_progress);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.gallery_list_refresh);

        mRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(this);

        // The button is added only when the layout has this container and the config item defines
        // a button with a label.
        View above = v.findViewById(R.id.above_list_layout);
        if (above != null) {
            if (mConfigItem != null && mConfigItem.getButton() != null && mConfigItem.getButton().getLabel()
                    != null && mConfig != null) {
                addAboveListButton(above, mConfigItem, mConfig);
            }
        }

        // Setup swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public boolean onItemClick(View view, int position, ChannelItem data) {
        // data is dereferenced here, so callers must pass a non-null item.
        Log.d(TAG, "onItemClick() called with: " + " position = [" + position + "], data = [" + data.getGuid() + "]");

        // setOnItemClickListener must have been called before any click, because this field is
        // used without a null check. A true result means the outside listener handled the click
        // and the default handling is skipped.
        if (onItemClickListener.onItemClick(view, position, data)) {
            return true;
        } else {
            // The item is read from the adapter at the position, not from the data argument.
            ChannelItem item = mAdapter.getItem(position);
            mArticle = new Article(mConfigItem.getId(), String.valueOf(item.getGuid()));

            ReadArticlesManager manager = ReadArticlesManager.getInstance(getActivity());
            if (!manager.isArticleRead(mArticle)) {
                manager.appendReadArticle(mArticle);
            }

            Intent i = new Intent(getActivity(), GalleryDetailsGridActivity.class);
            i.putExtra("extra_config", mConfig);
            i.putExtra("extra_config_item", mConfigItem);
            i.putExtra("extra_channel_item", item);
            i.putExtra("extra_guid", mAdapter.getItem(position).getGuid());
            startActivity(i);

            return true;
        }
    }

    @Override
    public void onRefresh() {
        // A swipe already shows the spinner, so it is turned on here only for other callers.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // Refreshing always bypasses the cache. The result comes back through onBlogAvailable,
        // which stops the spinner.
        getProvider().getBlog(false, this, mConfigItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // on phones, reload the list when a refresh was requested
        if (!isTablet && Prefs.isRefreshList()) {
            // The flag is cleared before the request, so one refresh request causes one reload.
            Prefs.setRefreshList(false);

            // This listener only swaps the data. It does not stop spinners or replay pending
            // selections, and a failure is ignored.
            getProvider().getBlog(false, new BlogListener() {
                @Override
                public void onBlogAvailable(BlogRss blogRss) {
                    mChannel = blogRss.getChannel();
                    // Add channel items to the adapter
                    List<ChannelItem> items = blogRss.getChannel().getItems();
                    mAdapter.setData(items);
                }

                @Override
                public void onBlogFailure(Exception exception) {

                }
            }, mConfigItem);
        }
    }

    public void selectFirstItem() {
        mSelectFirstItem = true;
        // With no data yet, only the flag is set and onBlogAvailable performs the click later.
        if (mChannel != null && mChannel.getItems() != null && !mChannel.getItems().isEmpty()) {
            onItemClick(null, 0, mChannel.getItems().get(0));
        }
    }

    public void selectItemWithGuid(String guid) {
        mGuid = guid;
        mSelectWithGuid = true;
        if (mChannel != null && mChannel.getItems() != null) {
            boolean isFound = false;
            List<ChannelItem> items = mChannel.getItems();
            int selectPosition = 0;
            // The match ignores case and does not stop early, so the last matching item is picked.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getGuid().equalsIgnoreCase(mGuid)) {
                    isFound = true;
                    selectPosition = i;
                }
            }

            // An unmatched guid stays pending and is tried again on the next delivery. A match
            // clears it so it is not reopened.
            if (isFound) {
                onItemClick(null, selectPosition, mChannel.getItems().get(selectPosition));
                mGuid = null;
                mSelectWithGuid = false;
            }
        }
    }

    // allows to change in a background the content of the list
    public void setChannelData(BlogRss blogRss) {
        if (!isAdded()) {
            return;
        }

        mChannel = blogRss.getChannel();
        // Add channel items to the adapter
        List<ChannelItem> items = blogRss.getChannel().getItems();

        mAdapter.setData(items);
    }

    public void setOnItemClickListener(OnItemClickListener<ChannelItem> l) {
        onItemClickListener = l;
    }

}
