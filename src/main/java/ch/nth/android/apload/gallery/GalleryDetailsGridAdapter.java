/*
 * Shows each ChannelItemEnclosure of a list as one grid cell, loading its URL into the cell's
 * image with Glide while a progress bar spins. setData replaces the list and redraws every cell. A
 * click on a cell goes to the listener given to setOnItemClickListener, together with the cell's
 * position and enclosure.
 */
package ch.nth.android.apload.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

class GalleryDetailsGridAdapter extends RecyclerView.Adapter<GalleryDetailsGridAdapter.GalleryDetailsItem> {

	private final Context mContext;

	/**
	 * setData replaces this with a copy of the caller's list, so later changes to that list don't
	 * reach the adapter.
	 */
	private List<ChannelItemEnclosure> mData;

	private OnItemClickListener<ChannelItemEnclosure> mItemClickListener;

	public GalleryDetailsGridAdapter(final Context context) {
		mContext = context;
		mData = new ArrayList<>();
	}

	public ChannelItemEnclosure getItem(int position) {
		return mData.get(position);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public void onBindViewHolder(final GalleryDetailsItem holder, final int position) {
		final ChannelItemEnclosure item = mData.get(position);
		// Holders are recycled, so the spinner is shown again on each bind. Both listener
		// callbacks hide it, and they return false so that Glide still does its own handling of
		// the target.
		holder.progressView.setVisibility(View.VISIBLE);
		Glide
				.with(mContext)
				.load(item.getUrl())
				.listener(new RequestListener<String, GlideDrawable>() {

					@Override
					public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
						holder.progressView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
						holder.progressView.setVisibility(View.GONE);
						return false;
					}
				})
				.into(holder.imageView);
	}

	@Override
	public GalleryDetailsItem onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView adds the view itself; the parent is still
		// passed so the item layout's layout params are kept.
		return new GalleryDetailsItem(LayoutInflater.from(mContext).inflate(R.layout.item_gallery_details, parent, false));
	}

	public void setData(List<ChannelItemEnclosure> data) {
		// With null data the cleared list stays and the grid goes empty. Otherwise the field
		// points to a new copy.
		mData.clear();
		if (data != null) {
			mData = new ArrayList<>(data);
		}
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(final OnItemClickListener<ChannelItemEnclosure> listener) {
		mItemClickListener = listener;
	}

	/**
	 * An inner, non-static class, so a click can reach the adapter's listener and getItem.
	 */
	public class GalleryDetailsItem extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final ImageView imageView;

		public final ProgressBar progressView;

		public GalleryDetailsItem(final View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.item_image);
			progressView = (ProgressBar) itemView.findViewById(R.id.item_progress);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// Only clicks on the whole cell are reported, only when a listener is set, and only while
			// the cell has a position (it has none between setData and the next layout).
			if (v == itemView && mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				int position = getAdapterPosition();
				mItemClickListener.onItemClick(v, position, getItem(position));
			}
		}
	}
}
