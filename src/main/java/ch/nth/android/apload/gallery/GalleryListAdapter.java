/*
 * Shows a list of channel items as gallery rows and remembers which row is selected.
 * onBindViewHolder fills each row with a reformatted date, title, subtitle, enclosure count and a
 * preview image that Glide loads while a spinner shows. setData replaces the backing list. A click
 * on a row first moves the selection through setSelectedViewPosition, which rebinds the old and
 * new rows so only one root is checked, and then passes the position and item to the listener.
 */
package ch.nth.android.apload.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for the gallery list view
 */
class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryItemViewHolder> {

    private final Context mContext;
    private final Config mConfig;
    private final ConfigItem mConfigItem;
    private List<ChannelItem> mData;
    /**
     * Parse pattern "yyyy-MM-dd" and display pattern "dd.MM.yyyy". Both are built only when a
     * context is given.
     */
    private SimpleDateFormat mDateFormatFrom;
    private SimpleDateFormat mDateFormatTo;
    private ReadArticlesManager mArticleManager;
    private OnItemClickListener<ChannelItem> mItemClickListener;
    /**
     * Position of the checked row. -1 means none, so no position matches in onBindViewHolder.
     */
    private int mSelectedViewPosition = -1;

    public GalleryListAdapter(Context context, Config config, ConfigItem configItem) {
        mContext = context;
        mConfig = config;
        mConfigItem = configItem;

        mData = new ArrayList<ChannelItem>();

        if (mContext != null) {
            mDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            mDateFormatTo = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            mArticleManager = ReadArticlesManager.getInstance(mContext);
        }
    }

    /**
     * Returns null for any position outside the list instead of throwing, so callers can pass
     * stale or negative positions.
     */
    public ChannelItem getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, this indexes the list directly, so an out-of-range position throws.
        return mData.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(GalleryItemViewHolder holder, int position) {
        ChannelItem data = getItem(position);

        String title = data.getTitle();
        String description = data.getSubtitle();
        String pubDate = data.getPubDate();
        String date = "";

        // parse(String) reads from the start of the text, so trailing text after the date is
        // ignored. Without a date (null) or on ParseException the date stays empty and its view
        // is hidden below.
        try {
            if (pubDate != null) {
                Date d = mDateFormatFrom.parse(pubDate);
                // Only the order changes: year-month-day from the feed becomes day.month.year.
                date = mDateFormatTo.format(d.getTime());
            }
        } catch (ParseException e) {
            // no-op
        }

        if (TextUtils.isEmpty(date)) {
            holder.dateTextView.setVisibility(View.GONE);
        } else {
            holder.dateTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setText(date);
        }

        if (TextUtils.isEmpty(title)) {
            holder.titleTextView.setVisibility(View.GONE);
        } else {
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.titleTextView.setText(title);
        }

        if (TextUtils.isEmpty(description)) {
            holder.descriptionTextView.setVisibility(View.GONE);
        } else {
            holder.descriptionTextView.setVisibility(View.VISIBLE);
            holder.descriptionTextView.setText(description);
        }

        // The tint is set again on every bind, so recycled rows always carry the configured icon
        // colour.
        holder.imagePhotoIcon.setColorFilter(Utils.parseColor(mConfig.getIconColor()));

        // The count is the number of enclosures, or 0 when the item has none.
        holder.imageCountTextView.setText(String.valueOf(data.getEnclosure() == null ? 0 : data.getEnclosure().size()));

        // An enclosure flagged "useAsItemPreview" supplies the preview thumbnail
        String headerImageUrl = null;
        if (data.getEnclosure() != null) {
            // The loop never breaks, so the last flagged enclosure wins. With two flagged
            // enclosures A then B, B's "thumburl" is used. Only the key's presence counts, not its
            // value, and a flagged enclosure without "thumburl" sets the URL back to null.
            for (ChannelItemEnclosure channelItemEnclosure: data.getEnclosure()) {
                Map<String, String> properties = channelItemEnclosure.getProperties();
                for (Map.Entry<String, String> entry: properties.entrySet()) {
                    if (entry.getKey().equals("useAsItemPreview")) {
                        headerImageUrl = properties.get("thumburl");
                    }
                }
            }
        }

        // Falls back to the item's own thumbnail when no flagged enclosure gave a URL.
        if (headerImageUrl == null) {
            headerImageUrl = data.getThumbUrl();
        }

        // A recycled holder may have the spinner GONE from its earlier item, so it is shown again.
        // Both callbacks hide it. Returning false lets Glide still apply the loaded drawable or
        // its error handling itself.
        holder.progressView.setVisibility(View.VISIBLE);
        Glide.with(mContext)
                .load(headerImageUrl).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.progressView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.progressView.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.imageView);

        // Set on every bind, so a recycled holder never keeps the checked state of its earlier
        // item.
        holder.rootView.setChecked(position == mSelectedViewPosition);
    }

    @Override
    public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GalleryItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_gallery, parent, false));
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not reach the adapter until setData is called again. A null list clears the adapter.
     */
    public void setData(List<ChannelItem> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }

        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<ChannelItem> l) {
        mItemClickListener = l;
    }

    /**
     * Example: moving the selection from 2 to 5 notifies both rows, so row 2 rebinds unchecked and
     * row 5 rebinds checked.
     */
    public void setSelectedViewPosition(int position) {
        int old = mSelectedViewPosition;

        mSelectedViewPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    /**
     * Holds the views of one row. The layout must give every id below, and the root must implement
     * Checkable or the cast throws.
     */
    public class GalleryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Checkable rootView;

        public ImageView imageView;

        public ImageView imagePhotoIcon;

        public ProgressBar progressView;

        public TextView imageCountTextView;

        public TextView dateTextView;

        public TextView titleTextView;

        public TextView descriptionTextView;

        public GalleryItemViewHolder(View itemView) {
            super(itemView);

            rootView = (Checkable) itemView.findViewById(R.id.item_gallery_root);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            imagePhotoIcon = (ImageView) itemView.findViewById(R.id.item_gallery_photo_icon);
            progressView = (ProgressBar) itemView.findViewById(R.id.item_progress);
            imageCountTextView = (TextView) itemView.findViewById(R.id.item_gallery_imagecount);
            dateTextView = (TextView) itemView.findViewById(R.id.item_gallery_date);
            titleTextView = (TextView) itemView.findViewById(R.id.item_gallery_title);
            descriptionTextView = (TextView) itemView.findViewById(R.id.item_gallery_desc);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, or between setData and the next layout (no position), a click
            // changes nothing, not even the selection.
            if (v == itemView && mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                final int position = getAdapterPosition();
                // The selection moves before the listener runs, so the clicked row is already
                // marked even when the listener opens another screen.
                setSelectedViewPosition(position);
                mItemClickListener.onItemClick(v, position, getItem(position));
            }
        }

    }


}
