/*
 * Builds a master-detail gallery screen. The inflated layout may hold a list container, a details
 * container or both. onActivityCreated adds a GalleryListFragment and a GalleryDetailsGridFragment
 * into whichever are present. Config, ConfigItem and an optional guid come from the arguments set
 * by newInstance. Clicks in the list arrive in onItemClick and are pushed into the details grid
 * through setChannelItem. Activity results are passed on to all child fragments.
 */
package ch.nth.android.apload.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

public class GalleryFragment extends Fragment implements OnItemClickListener<ChannelItem> {

	private Config mConfig;
	private ConfigItem mConfigItem;
	private GalleryListFragment mFragmentList;
	private GalleryDetailsGridFragment mFragmentDetails;
	private String mGuid;
	private View mContainerList;
	private View mContainerDetails;

	public static GalleryFragment newInstance(final Config config, final ConfigItem item) {
		Bundle args = new Bundle();
		args.putSerializable("extra_config", config);
		args.putSerializable("extra_config_item", item);

		GalleryFragment fragment = new GalleryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The guid is handed to the list fragment, and a non-empty guid stops the first list item from
	 * being selected automatically.
	 */
	public static GalleryFragment newInstance(final Config config, final ConfigItem item, final String guid) {
		Bundle args = new Bundle();
		args.putSerializable("extra_config", config);
		args.putSerializable("extra_config_item", item);
		args.putString("extra_guid", guid);

		GalleryFragment fragment = new GalleryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The containers found in onCreateView decide what is added. E.g. a layout with only the
		// list container gives a list and no details, so onItemClick later returns false.
		if (mContainerList != null) {
			mFragmentList = GalleryListFragment.newInstance(mConfig, mConfigItem, mGuid);
			mFragmentList.setOnItemClickListener(this);
			getChildFragmentManager().beginTransaction().add(R.id.gallery_container_list, mFragmentList).commit();
		}

		if (mContainerDetails != null) {
			// The grid starts with no channel item and no guid; its item arrives later through
			// setChannelItem.
			mFragmentDetails = GalleryDetailsGridFragment.newInstance(mConfig, mConfigItem, null, null);
			getChildFragmentManager().beginTransaction().add(R.id.gallery_container_details, mFragmentDetails).commit();

			// Relies on the list fragment created above, so a layout with a details container
			// needs the list container too.
			if (TextUtils.isEmpty(mGuid)) {
				mFragmentList.selectFirstItem();
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each non-null child fragment gets every result, whatever its request code.
		for (Fragment f : getChildFragmentManager().getFragments()) {
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mConfig = (Config) bundle.getSerializable("extra_config");
			mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
			mGuid = bundle.getString("extra_guid");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gallery, container, false);
		mContainerList = v.findViewById(R.id.gallery_container_list);
		mContainerDetails = v.findViewById(R.id.gallery_container_details);
		return v;
	}

	@Override
	public boolean onItemClick(final View view, final int position, final ChannelItem item) {
		// Stays null when the layout has no details container; false then reports the click as
		// unhandled.
		if (mFragmentDetails == null) {
			return false;
		}
		mFragmentDetails.setChannelItem(item);
		return true;
	}
}
