/*
 * Coordinates a blog's list and detail screens as child fragments and steps through a channel's
 * items when the user pulls. On tablets, detected in onAttach, the list sits in blog_container and
 * the details in blog_details_container; on phones a detail fragment replaces the list in
 * blog_container. onItemClick, onActivityCreated and the pull callback share mChannel,
 * mChannelItems and mPosition. onPullTriggered turns the current index into a new detail fragment
 * that gets this fragment as its pull listener. The three newInstance variants differ only in
 * whether a channel and a starting guid are supplied.
 */
package ch.nth.android.apload.blog.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.android.apload.blog.OnItemClickListener;
import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.common.data.blog.Channel;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.support.v14.widget.PullToLoadLayout;

import java.util.List;

public class BlogFragment extends Fragment implements OnItemClickListener<Channel>,
        BlogDetailsFragment.PullListener,
        BlogTabletDetailsFragment.TabletPullListener{

    private final static String TAG = "BlogFragment";

    private Channel mChannel;
    private List<ChannelItem> mChannelItems;

    private Config mConfig;
    private ConfigItem mConfigItem;

    private BlogListFragment mBlogFragmentList;
    private BlogDetailsFragment mBlogFragmentDetails;
    private BlogTabletDetailsFragment mBlogTabletFragmentDetails;

    /**
     * Index into mChannelItems of the item being shown; onPullTriggered clamps it into 0 to size
     * minus 1.
     */
    private int mPosition = 0;
    /**
     * Guid of an item to open first; when it is empty on a tablet with a details pane, the first
     * list item is selected instead.
     */
    private String mGuid;
    private boolean isTablet;
    private View mBlogListContainer;
    private View mBlogDetailsContainer;

    public static BlogFragment newInstance(Config config, ConfigItem configItem) {
        final Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);

        final BlogFragment fragment = new BlogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * When given a channel and a guid, a phone opens straight onto that item's details instead of
     * the list.
     */
    public static BlogFragment newInstance(Config config, ConfigItem configItem, Channel channel, String channelItemId) {

        final Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_channel", channel);
        args.putString("extra_guid", channelItemId);

        final BlogFragment fragment = new BlogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The guid is only passed on to the list fragment through its own newInstance.
     */
    public static BlogFragment newInstance(Config config, ConfigItem configItem, String channelItemId) {

        final Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putString("extra_guid", channelItemId);

        final BlogFragment fragment = new BlogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * These position queries are exposed through the pull listener interfaces; isLastItem compares
     * against the last index of the current item list.
     */
    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean isFirstItem() {
        return mPosition == 0;
    }

    @Override
    public boolean isLastItem() {
        return mPosition == mChannelItems.size() - 1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on isTablet having been set in onAttach, which runs earlier. The list is only set
        // up when the layout has a list container.
        if(isTablet) {
            if(mBlogListContainer != null) {
                // After recreation the restored list is kept and only needs this listener again.
                mBlogFragmentList = (BlogListFragment) getChildFragmentManager().findFragmentById(R.id.blog_container);
                if (mBlogFragmentList == null) {
                    mBlogFragmentList = BlogListFragment.newInstance(mConfig, mConfigItem, mGuid);
                    getChildFragmentManager().beginTransaction().add(R.id.blog_container, mBlogFragmentList).commit();
                }
                mBlogFragmentList.setOnItemClickListener(this);
            }
            // With a details pane but no requested guid, the list selects its first item.
            if(mBlogDetailsContainer != null && TextUtils.isEmpty(mGuid)) {
                mBlogFragmentList.selectFirstItem();
            }
        }
        else if(!TextUtils.isEmpty(mGuid) && mChannel != null) {
            // Searches the channel for the requested guid, and with duplicates the last match
            // wins. The stored i + 1 is handed to onPullTriggered(0); unless 0 equals SIDE_BOTTOM
            // that steps back once. A guid at index 2 then gives 3, which steps back to 2.
            mChannelItems = mChannel.getItems();
            if(mChannelItems.size() > 0) {
                for(int i = 0; i < mChannelItems.size(); i++) {
                    if(mChannelItems.get(i).getGuid().equals(mGuid)) {
                        mPosition = i + 1;
                    }
                }
                onPullTriggered(0);
            }
        }
        else {
            // After recreation the restored list is kept and only needs this listener again.
            mBlogFragmentList = (BlogListFragment) getChildFragmentManager().findFragmentById(R.id.blog_container);
            if (mBlogFragmentList == null) {
                mBlogFragmentList = BlogListFragment.newInstance(mConfig, mConfigItem, mGuid);
                getChildFragmentManager().beginTransaction().add(R.id.blog_container, mBlogFragmentList).commit();
            }
            mBlogFragmentList.setOnItemClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result on to each child fragment; getFragments may return null or hold null
        // entries, hence both checks.
        List<Fragment> list = getChildFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here so that it is already known when onActivityCreated and onPullTriggered branch
        // on it.
        isTablet = Utils.isTablet(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            mConfig = (Config) arguments.getSerializable("extra_config");
            mConfigItem = (ConfigItem) arguments.getSerializable("extra_config_item");
            mChannel = (Channel) arguments.getSerializable("extra_channel");
            mGuid = arguments.getString("extra_guid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blog, container, false);
        mBlogListContainer = view.findViewById(R.id.blog_container);
        mBlogDetailsContainer = view.findViewById(R.id.blog_details_container);
        return view;
    }

    @Override
    public boolean onItemClick(View itemView, int adapterPosition, Channel channel) {
        mChannel = channel;

        if (mChannel != null) {
            mChannelItems = mChannel.getItems();
            if (mChannelItems.size() > 0) {
                for (int i = 0; i < mChannelItems.size(); i++) {
                    if (i == adapterPosition) {
                        mPosition = i + 1;
                    }
                }
            }
        }

        onPullTriggered(0);
        return true;
    }

    @Override
    public void onPullTriggered(int direction) {
        // SIDE_BOTTOM advances and any other direction moves back, clamped to the list. With 5
        // items, a bottom pull at index 4 stays at 4, and any other pull at index 0 stays at 0.
        mPosition = direction == PullToLoadLayout.SIDE_BOTTOM ? Math.min(mPosition + 1, mChannelItems.size() - 1) :  Math.max(0, mPosition - 1);
        // Keeps the list's highlight in step with the shown item, then swaps the details pane with
        // enter and exit slides that follow the pull direction.
        if(isTablet) {
            if(mBlogFragmentList != null) {
                mBlogFragmentList.setSelectedItemPosition(mPosition);
            }

            mBlogTabletFragmentDetails = BlogTabletDetailsFragment.newInstance(mConfig, mConfigItem, mChannelItems.get(mPosition));
            mBlogTabletFragmentDetails.setPullListener(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            int enterAnim = direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_in_to_top : R.anim.slide_in_to_bottom;
            int exitAnim = direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_out_to_bottom : R.anim.slide_out_to_top;
            // Skipped while the activity is finishing; commitAllowingStateLoss does not throw if
            // state has already been saved, but then the swap may not be restored later.
            if(!getActivity().isFinishing()) {
                transaction.setCustomAnimations(enterAnim, exitAnim)
                        .replace(R.id.blog_details_container, mBlogTabletFragmentDetails).commitAllowingStateLoss();
            }

        }
        else {
            // On phones the details replace the list in the same container, with the same
            // direction-based animations, committed with plain commit.
            mBlogFragmentDetails = BlogDetailsFragment.newInstance(mConfig, mConfigItem, mChannelItems.get(mPosition));
            mBlogFragmentDetails.setPullListener(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_in_to_top : R.anim.slide_in_to_bottom,
                            direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_out_to_bottom : R.anim.slide_out_to_top)
                    .replace(R.id.blog_container, mBlogFragmentDetails).commit();
        }
    }
}
