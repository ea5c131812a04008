/*
 * Supplies ViewPager pages for a blog item's media. The constructor filters the channel item's
 * enclosures into mEnclosureItems, and getCount and instantiateItem index that list by position.
 * Each page loads the image, or the "thumburl" thumbnail of a video, with Glide and shows a
 * spinner until the load succeeds or fails. Tapping a video opens an external viewer for its URL
 * and MIME type. Tapping an image opens GalleryDetailsPagerActivity at that image's index.
 */
package ch.nth.android.apload.blog.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.gallery.GalleryDetailsGridFragment;
import ch.nth.android.apload.gallery.GalleryDetailsPagerActivity;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Image details
 */
public class BlogDetailsImagePagerAdapter extends PagerAdapter {

	/* Log tag */
	private static final String TAG = "BlogDetailsImagePagerAdapter";

	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Both fields are overwritten by every instantiateItem call, so they refer to the last page
	 * built. ViewPager also builds neighbouring pages, so that may not be the visible one.
	 */
	private ImageView mImageView, mPlayImageView;

	private List<ChannelItemEnclosure> mEnclosureItems;
	private ChannelItem mChannelItem;

	private final Config mConfig;
	private final ConfigItem mConfigItem;

	public BlogDetailsImagePagerAdapter(final Context context, final Config config, final ConfigItem configItem, final ChannelItem channelItem) {
		mContext = context;
		this.mConfig = config;
		this.mConfigItem = configItem;
		mChannelItem = channelItem;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEnclosureItems = new ArrayList<>();

		extractImagesAndVideos(mChannelItem);
	}

	/**
	 * Types are matched by substring, so "image/jpeg" and "video/mp4" both qualify. Videos are
	 * kept only if the device is online when the adapter is built. For example, a video-only item
	 * built offline gives getCount 0.
	 */
	private void extractImagesAndVideos(ChannelItem item) {
		for (ChannelItemEnclosure enclosure : item.getEnclosure()) {
			if (enclosure.getType().contains("image") && !TextUtils.isEmpty(enclosure.getUrl())) {
				mEnclosureItems.add(enclosure);
			}
			if (enclosure.getType().contains("video") && !TextUtils.isEmpty(enclosure.getUrl()) && Utils.isConnectedToInternet(mContext)) {
				mEnclosureItems.add(enclosure);
			}
		}
	}


	/**
	 * The object is the page view that instantiateItem returned, so it can be removed from the
	 * container directly.
	 */
	@Override
	public void destroyItem(final ViewGroup container, int position, final Object object)
	{
		container.removeView((View) object);
	}


	@Override
	public int getCount()
	{
		return mEnclosureItems.size();
	}


	/**
	 * Returns the play icon of the most recently built page only when it is shown, which happens
	 * only for videos. Otherwise it returns null.
	 */
	public ImageView getPlayImageView() {
		if (mPlayImageView != null && mPlayImageView.getVisibility() == View.VISIBLE) {
			return mPlayImageView;
		}

		return null;
	}


	@Override
	public Object instantiateItem(final ViewGroup container, final int position)
	{
		// inflate the layout, find views and fill them with content
		View viewLayout = mInflater.inflate(R.layout.blog_details_pager_adapter_image, null);
		mImageView = (ImageView) viewLayout.findViewById(R.id.blog_details_image);
		mPlayImageView = (ImageView) viewLayout.findViewById(R.id.blog_details_play_image);
		final ProgressBar progressBar = (ProgressBar) viewLayout.findViewById(R.id.blog_details_image_adapter_progress);
		// type and position are used again later inside the click listener.
		final String type = mEnclosureItems.get(position).getType();
		String url;
		if (type.contains("video")) {
			mPlayImageView.setVisibility(View.VISIBLE);
			// Video pages show a thumbnail taken from the enclosure's "thumburl" property, not the
			// video itself.
			url = mEnclosureItems.get(position).getProperty("thumburl");
		} else {
			mPlayImageView.setVisibility(View.GONE);
			url = mEnclosureItems.get(position).getUrl();
		}

		progressBar.setVisibility(View.VISIBLE);
		// Both callbacks return false, so Glide still handles the result into mImageView itself;
		// the callbacks only hide the spinner.
		Glide.with(mContext).load(url)
			.listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					return false;
				}
			})
			.into(mImageView);

		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (type.contains("video")) {
					intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(mEnclosureItems.get(position).getUrl());
					// NEW_TASK lets startActivity work even when mContext is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(data, type);

				} else {
					// Images open the gallery with the whole channel item and this image's index
					// among the enclosures the gallery pager keeps (it leaves out videos and PDFs).
					int imagePosition = GalleryDetailsGridFragment.getImages(mChannelItem).indexOf(mEnclosureItems.get(position));
					intent = new Intent(mContext, GalleryDetailsPagerActivity.class);
					intent.putExtra("extra_config", mConfig);
					intent.putExtra("extra_config_item", mConfigItem);
					intent.putExtra("extra_channel_item", mChannelItem);
					intent.putExtra("extra_position", imagePosition);
				}

				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app on the device plays this video type: the tap does nothing.
				}
			}
		});

		// finally, add the inflated object to the Container
		container.addView(viewLayout);

		// The returned view is the key that ViewPager later passes to isViewFromObject and
		// destroyItem.
		return viewLayout;
	}


	@Override
	public boolean isViewFromObject(final View view, final Object object)
	{
		// The key object is the page view itself, so an identity comparison is enough.
		return view == object;
	}
}
