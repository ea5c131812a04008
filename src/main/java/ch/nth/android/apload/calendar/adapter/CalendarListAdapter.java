/*
 * Binds an event channel's items to calendar list rows in a RecyclerView. setData copies the
 * channel's items into an internal list and recomputes whether any item has a thumbnail.
 * onBindViewHolder then fills each row's title, read-state typeface, registration icon, image,
 * date, subtitle and tag chips from the item, the Config colors and the ConfigItem. A single
 * selected position is kept for tablet highlighting and moved with setSelectedItemPosition. Row
 * and add-to-calendar taps go through the view holder to the registered OnItemClickListener, which
 * receives the position and the whole channel.
 */
package ch.nth.android.apload.calendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.calendar.OnItemClickListener;
import ch.nth.android.apload.calendar.R;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.calendar.EventChannel;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.android.widgets.typeface.TypefaceTextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class CalendarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row and add-to-calendar taps; while it is null, taps are ignored.
     */
    private OnItemClickListener<EventChannel> mOnItemClickListener;
    /**
     * May be null; icon tinting is then skipped and tag chips fall back only to their own property
     * colors.
     */
    private Config mConfig;
    /**
     * Read-state lookups and the upload URL check dereference this without a null check, so
     * binding needs it non-null.
     */
    private ConfigItem mConfigItem;
    /**
     * Copy of the channel's items, cleared and refilled by setData; never null.
     */
    private List<EventItem> mData;
    private Context mContext;
    /**
     * True when any item has a thumbnail URL; then every row shows its image container, with the
     * placeholder for items lacking one.
     */
    private boolean isIndented;
    /**
     * Last non-null channel passed to setData; handed whole to item-click callbacks.
     */
    private EventChannel mEventChannel;
    /**
     * Starts at 0, so on tablets the first row is highlighted until another position is set.
     */
    private int mSelectedViewPosition = 0;
    /**
     * Queried on every bind to choose a bold or normal title.
     */
    private ReadArticlesManager mArticleManager;

    public CalendarListAdapter(Context context, Config config, ConfigItem configItem) {
        mContext = context;
        mConfigItem = configItem;
        mConfig = config;
        mData = new ArrayList<>();
        mArticleManager = ReadArticlesManager.getInstance(mContext);
    }

    /**
     * Returns false for a null or empty list, otherwise true as soon as one item has a non-empty
     * thumbnail URL; e.g. [no thumb, thumb] returns true at the second item.
     */
    private boolean checkIfListIsIndented(List<EventItem> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (EventItem item : list) {
            if (!TextUtils.isEmpty(item.getThumbUrl())) {
                return true;
            }
        }
        return false;
    }

    public EventChannel getEventChannel() {
        return mEventChannel;
    }

    /**
     * Bounds-checked: out-of-range positions, including -1, give null instead of throwing.
     */
    public EventItem getItem(int position) {
        return position < 0 || position >= mData.size() ? null : mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hashCode widened to long; unlike getItem, this throws
        // IndexOutOfBoundsException for a position outside the list.
        return mData.get(position).hashCode();
    }

    public int getSelectedItemPosition() {
        return mSelectedViewPosition;
    }

    public boolean isItemSelected(int position) {
        return mSelectedViewPosition == position;
    }

    /**
     * Each branch sets visibility both ways because holders are recycled; a view hidden for one
     * item would otherwise stay hidden for the next. When the position has no item, the holder
     * keeps whatever it showed before.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventItem item = getItem(position);
        if (holder instanceof CalendarItemViewHolder) {
            CalendarItemViewHolder calendarItemViewHolder = (CalendarItemViewHolder) holder;
            if (item != null) {
                String title = item.title;
                String subtitle = item.subtitle;
                String date = item.getPubDate();
                String imageUrl = item.getThumbUrl();

                // The selection highlight applies only on tablets; on phones the front view's
                // background is left as inflated.
                if (Utils.isTablet(mContext)) {
                    // Set bg color of list item
                    if (isItemSelected(position)) {
                        calendarItemViewHolder.mFrontView.setBackgroundColor(
                                ContextCompat.getColor(mContext, R.color.image_placeholder_background));
                    } else {
                        calendarItemViewHolder.mFrontView.setBackgroundColor(
                                Color.WHITE);
                    }
                }

                // Set title
                if (TextUtils.isEmpty(title)) {
                    calendarItemViewHolder.mTitleTextView.setVisibility(View.GONE);
                } else {
                    calendarItemViewHolder.mTitleTextView.setVisibility(View.VISIBLE);

                    // Check if article has been read and bold is needed or not
                    if (mArticleManager.isArticleRead(new Article(mConfigItem.getId(), item.getGuid()))) {
                        calendarItemViewHolder.mTitleTextView.setTypeface(null,
                                Typeface.NORMAL);
                    } else {
                        calendarItemViewHolder.mTitleTextView.setTypeface(null,
                                Typeface.BOLD);
                    }

                    calendarItemViewHolder.mTitleTextView.setText(title);

                }

                // Set subscription status
                if (Prefs.isAuthorized() && !item.upload.equalsIgnoreCase("false")
                        && !TextUtils.isEmpty(mConfigItem.upload.getUrl())) {
                    calendarItemViewHolder.mSubscriptionStatusIcon.setVisibility(View.VISIBLE);

                    // Each registration state maps to its own drawable; any other value, including
                    // null, hides the icon.
                    if (item.getRegistered() == EventItem.RegisterStatus.REGISTERED) {
                        calendarItemViewHolder.mSubscriptionStatusIcon.setImageDrawable(
                                ContextCompat.getDrawable(mContext, R.drawable.event_yes));
                    } else if (item.getRegistered() == EventItem.RegisterStatus.UNREGISTERED) {
                        calendarItemViewHolder.mSubscriptionStatusIcon.setImageDrawable(
                                ContextCompat.getDrawable(mContext, R.drawable.event_no));
                    } else if (item.getRegistered() == EventItem.RegisterStatus.UNDEFINED) {
                        calendarItemViewHolder.mSubscriptionStatusIcon.setImageDrawable(
                                ContextCompat.getDrawable(mContext, R.drawable.event_notdecided));
                    } else {
                        calendarItemViewHolder.mSubscriptionStatusIcon.setVisibility(View.GONE);
                    }
                } else {
                    calendarItemViewHolder.mSubscriptionStatusIcon.setVisibility(View.GONE);
                }

                // If list is indented, display item image into imageView; otherwise hide image container
                if (isIndented) {
                    calendarItemViewHolder.mImageContainer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        calendarItemViewHolder.mImageView.setVisibility(View.VISIBLE);
                        // The custom target hides the progress bar only once the drawable arrives.
                        // On tablets, adjustViewBounds lets the view follow the image's aspect,
                        // and CENTER_CROP fills the frame in both cases.
                        Glide.with(mContext)
                                .load(imageUrl)
                                .into(new ImageViewTarget<GlideDrawable>(calendarItemViewHolder.mImageView) {
                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        calendarItemViewHolder.mProgressBar.setVisibility(View.GONE);
                                        calendarItemViewHolder.mImageView.setAdjustViewBounds(Utils.isTablet(mContext));
                                        calendarItemViewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        setDrawable(resource);
                                    }
                                });
                    } else {
                        // Items without a thumbnail still get the bundled placeholder, so every
                        // row of an indented list shows an image.
                        calendarItemViewHolder.mImageView.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(R.drawable.placeholder)
                                .into(new ImageViewTarget<GlideDrawable>(calendarItemViewHolder.mImageView) {
                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        calendarItemViewHolder.mProgressBar.setVisibility(View.GONE);
                                        // When the placeholder should not fill the view, it is
                                        // centered without upscaling (CENTER_INSIDE); when it
                                        // should, FIT_XY stretches it, and only tablets also let
                                        // the view bounds follow the drawable.
                                        if (Utils.isTablet(mContext)) {
                                            if (!Display.placeholderShouldFillView(mContext)) {
                                                calendarItemViewHolder.mImageView.setAdjustViewBounds(false);
                                                calendarItemViewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                            } else {
                                                calendarItemViewHolder.mImageView.setAdjustViewBounds(true);
                                                calendarItemViewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        } else {
                                            if (!Display.placeholderShouldFillView(mContext)) {
                                                calendarItemViewHolder.mImageView.setAdjustViewBounds(false);
                                                calendarItemViewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            } else {
                                                calendarItemViewHolder.mImageView.setAdjustViewBounds(false);
                                                calendarItemViewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        }
                                        setDrawable(resource);
                                    }
                                });
                    }
                } else {
                    calendarItemViewHolder.mImageContainer.setVisibility(View.GONE);
                }

                // Without a Config, the add-to-calendar icon keeps its layout tint.
                if (mConfig != null) {
                    calendarItemViewHolder.mAddToCalendarImageView.setColorFilter(
                            Utils.parseColor(mConfig.getIconColor()));
                }

                // Set date
                if (TextUtils.isEmpty(date)) {
                    calendarItemViewHolder.mDateTextView.setVisibility(View.GONE);
                } else {
                    calendarItemViewHolder.mDateTextView.setVisibility(View.VISIBLE);
                    calendarItemViewHolder.mDateTextView.setText(date);
                }

                // Set subtitle
                if (TextUtils.isEmpty(subtitle)) {
                    calendarItemViewHolder.mSubtitleTextView.setVisibility(View.GONE);
                } else {
                    calendarItemViewHolder.mSubtitleTextView.setVisibility(View.VISIBLE);
                    calendarItemViewHolder.mSubtitleTextView.setText(subtitle);
                }

                // Set tags
                calendarItemViewHolder.mTagContainer.removeAllViews();
                // Old chips were removed just above because the holder may be recycled. The
                // container is made visible only when a property is marked for display, so a list
                // where none are displayed leaves its visibility as it was.
                if (item.additional != null && !item.additional.isEmpty()) {
                    for (Property entry : item.additional) {
                        // Only properties whose display flag is "true", ignoring case, become
                        // chips; null flags are skipped.
                        if (entry.display != null && entry.display.equalsIgnoreCase("true")) {
                            calendarItemViewHolder.mTagContainer.setVisibility(View.VISIBLE);
                            TypefaceTextView textView = new TypefaceTextView(
                                    calendarItemViewHolder.itemView.getContext(), null);
                            textView.setText(entry.value);

                            // Tag colors fall back to the config's colors when the property has none;
                            // without a Config they keep the style's
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // setTextAppearance(int) exists only from API 23; older releases
                                // need the Context overload, the deprecated call this method
                                // suppresses warnings for.
                                textView.setTextAppearance(R.style.CalendarListItemTag);
                            } else {
                                textView.setTextAppearance(calendarItemViewHolder.itemView.getContext(),
                                        R.style.CalendarListItemTag);
                            }
                            if (!TextUtils.isEmpty(entry.backgroundColor) || mConfig != null) {
                                textView.setBackgroundColor(Utils.parseColor(!TextUtils.isEmpty(entry.backgroundColor)
                                        ? entry.backgroundColor : mConfig.getNavBarColor()));
                            }
                            if (!TextUtils.isEmpty(entry.labelColor) || mConfig != null) {
                                textView.setTextColor(Utils.parseColor(!TextUtils.isEmpty(entry.labelColor)
                                        ? entry.labelColor : mConfig.getIconColor()));
                            }
                            // Padding is 6dp left and right and 1dp top and bottom, converted to
                            // pixels with the screen density and truncated; e.g. density 2.75
                            // gives 16px and 2px.
                            textView.setPadding(
                                    (int) (6 * AppContext.get().getResources().getDisplayMetrics().density), // left
                                    (int) (1 * AppContext.get().getResources().getDisplayMetrics().density), // top
                                    (int) (6 * AppContext.get().getResources().getDisplayMetrics().density), // right
                                    (int) (1 * AppContext.get().getResources().getDisplayMetrics().density)); // bottom
                            calendarItemViewHolder.mTagContainer.addView(textView);
                        }
                    }
                } else {
                    // An item with no properties at all hides the tag row.
                    calendarItemViewHolder.mTagContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public CalendarItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself;
        // viewType is ignored since there is one row layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_calendar, parent, false);
        return new CalendarItemViewHolder(view);
    }

    /**
     * A null channel leaves the current rows and channel in place but still triggers a full
     * refresh. The list is cleared before copying, so repeated calls replace rows rather than
     * append them.
     */
    public void setData(EventChannel data) {
        if (data != null) {
            mEventChannel = data;
            mData.clear();
            if (mEventChannel.getItems() != null) {
                mData.addAll(mEventChannel.getItems());
                isIndented = checkIfListIsIndented(mData);
            }
        }
        // notifyDataSetChanged rebinds every row, so no per-item change animations run.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<EventChannel> listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Both the old and new rows are notified, so the old one loses the tablet highlight and the
     * new one gains it; e.g. moving from 2 to 5 rebinds rows 2 and 5. The position is not
     * range-checked.
     */
    public void setSelectedItemPosition(int position) {
        int oldViewPosition = mSelectedViewPosition;
        mSelectedViewPosition = position;
        notifyItemChanged(oldViewPosition);
        notifyItemChanged(mSelectedViewPosition);
    }

    public class CalendarItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public ImageView mImageView;
        public ProgressBar mProgressBar;
        public TextView mDateTextView, mTitleTextView, mSubtitleTextView;
        public View mImageContainer;
        public FlexboxLayout mTagContainer;
        public ImageView mAddToCalendarImageView;
        /**
         * The part of the row whose background carries the tablet selection highlight.
         */
        public View mFrontView;
        public ImageView mSubscriptionStatusIcon;

        public CalendarItemViewHolder(View itemView) {
            super(itemView);

            mImageContainer = itemView.findViewById(R.id.calendar_list_item_image_container);
            mImageView = (ImageView) itemView.findViewById(R.id.calendar_list_item_image);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.calendar_list_item_progress_bar);
            mDateTextView = (TextView) itemView.findViewById(R.id.calendar_list_item_date);
            mTitleTextView = (TextView) itemView.findViewById(R.id.calendar_list_item_title);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.calendar_list_item_subtitle);
            mTagContainer = (FlexboxLayout) itemView.findViewById(R.id.calendar_list_item_tag_container);
            mAddToCalendarImageView = (ImageView) itemView
                    .findViewById(R.id.calendar_list_item_add_to_calendar_image);
            mFrontView = itemView.findViewById(R.id.calendar_list_item_front_layout);
            mSubscriptionStatusIcon = (ImageView) itemView
                    .findViewById(R.id.calendar_list_item_subscription_status_icon);

            // The whole row and the add-to-calendar icon both route to onClick, which tells them
            // apart by view identity.
            mAddToCalendarImageView.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is
                // pending; it is passed on unchecked.
                final int position = getAdapterPosition();
                if (view == mAddToCalendarImageView) {
                    mOnItemClickListener.onAddToCalendarItemClick(view, position);
                } else if (view == itemView) {
                    // The callback gets the whole channel rather than the row's item, so the
                    // receiver has to use the position to find the tapped event.
                    mOnItemClickListener.onItemClick(view, position, mEventChannel);
                }
            }
        }
    }
}
