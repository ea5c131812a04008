/*
 * Supplies one page fragment for each enclosure, choosing a PDF, video or image page from the
 * enclosure's type string.
 */
package ch.nth.android.apload.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

import java.util.ArrayList;
import java.util.List;

class GalleryDetailsPagerAdapter extends FragmentPagerAdapter {

	private List<ChannelItemEnclosure> mData = new ArrayList<>();

	public GalleryDetailsPagerAdapter(final FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Fragment getItem(final int position) {
		final ChannelItemEnclosure item = mData.get(position);

		final Fragment f;
		String type = item.getType();

		// The checks run in order. A type containing "pdf" gives a PDF page, else one starting
		// with "video" gives a video page, and anything else, e.g. "image/jpeg", gives an image
		// page. The type must be non-null.
		if (type.contains("pdf")) {
			f = GalleryDetailsPdfFragment.newInstance(item.getFileNameFromUrl(), null, item.getUrl());
		} else if (type.startsWith("video")) {
			f = GalleryDetailsVideoFragment.newInstance(item);
		} else {
			f = GalleryDetailsImageFragment.newInstance(item);
		}
		return f;
	}

	/**
	 * The same list object is refilled. Null leaves no pages.
	 */
	public void setData(List<ChannelItemEnclosure> data) {
		mData.clear();

		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}
}
