/*
 * Binds a list of blog channel items to rows inflated from the item_blog layout in a RecyclerView,
 * and reports taps on those rows to a listener. setData replaces the list and works out once
 * whether any item has a thumbnail. onBindViewHolder then reads that flag, the read-article state
 * and the config colors to fill each row's title, subtitle, tags, counts, date, image and status
 * icon. A selected position, moved through setSelectedItemPosition, is highlighted during binding
 * on tablets only. Each view holder sends clicks back with the item at its current adapter
 * position.
 */
package ch.nth.android.apload.blog.adapter;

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

import ch.nth.android.apload.blog.OnItemClickListener;
import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.android.widgets.typeface.TypefaceTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BlogListAdapter";
    /**
     * Optional receiver for row taps; when it is null, clicks are silently dropped.
     */
    private OnItemClickListener<ChannelItem> mOnItemClickListener;
    /**
     * Backing list owned by the adapter; setData refills it in place instead of keeping the
     * caller's list.
     */
    private List<ChannelItem> mData;
    private Context mContext;
    /**
     * Input and output date patterns used by the date step of onBindViewHolder, created only when
     * a context was given.
     */
    private SimpleDateFormat mSdfFrom, mSdfTo;
    private ReadArticlesManager mArticleManager;
    /**
     * Starts at 0, so on a tablet the first row is highlighted until another position is selected.
     */
    private int mSelectedViewPosition = 0;
    /**
     * Recomputed by setData; when true, every row shows the image area, using the placeholder for
     * items without a thumbnail.
     */
    private boolean isIndented;
    private ConfigItem mConfigItem;
    private Config mConfig;

    public BlogListAdapter(Context context, Config config, ConfigItem configItem) {
        mContext = context;
        mConfigItem = configItem;
        mConfig = config;
        mData = new ArrayList<>();
        if (mContext != null) {
            mSdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mSdfTo = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
            mArticleManager = ReadArticlesManager.getInstance(mContext);
        }
    }

    /**
     * Returns true as soon as one item has a non-empty thumbnail URL, and false for a null or
     * empty list. For example, with three items of which only the second has a URL, the loop stops
     * at the second and rows 1 and 3 still reserve space for an image.
     */
    private boolean checkIfListIsIndented(List<ChannelItem> list) {
        if (list != null && !list.isEmpty()) {
            for (ChannelItem item : list) {
                if (!TextUtils.isEmpty(item.getThumbUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ChannelItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedItemPosition() {
        return mSelectedViewPosition;
    }

    public boolean isItemSelected(int position) {
        return mSelectedViewPosition == position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final ChannelItem item = getItem(position);

        if (viewHolder instanceof BlogItemViewHolder) {
            final BlogItemViewHolder blogItemHolder = (BlogItemViewHolder) viewHolder;

            // *** handle background for selected item
            if (Utils.isTablet(mContext)) {
                if (isItemSelected(position)) {
                    blogItemHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.image_placeholder_background));
                } else {
                    blogItemHolder.itemView.setBackgroundColor(Color.WHITE);
                }
            }

            if (item != null) {

                // *** TITLE ***
                String titleString = item.getTitle();
                if (!TextUtils.isEmpty(titleString)) {
                    blogItemHolder.mTitleTextView.setVisibility(View.VISIBLE);
                    // Read state is keyed by the config item's id together with the item's guid,
                    // so the same guid under another config item counts separately. Unread titles
                    // are drawn bold and read ones normal, and rebinding after a row is marked
                    // read updates the weight.
                    if (mArticleManager.isArticleRead(new Article(mConfigItem.getId(), item.getGuid()))) {
                        blogItemHolder.mTitleTextView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        blogItemHolder.mTitleTextView.setTypeface(null, Typeface.BOLD);
                    }
                    blogItemHolder.mTitleTextView.setText(titleString);
                } else {
                    blogItemHolder.mTitleTextView.setVisibility(View.GONE);
                }


                // *** SUBTITLE ***
                String subtitleText = item.getSubtitle();
                if (!TextUtils.isEmpty(subtitleText)) {
                    blogItemHolder.mSubtitleTextView.setVisibility(View.VISIBLE);
                    blogItemHolder.mSubtitleTextView.setText(subtitleText);
                } else {
                    blogItemHolder.mSubtitleTextView.setVisibility(View.GONE);
                }


                // *** TAGS ***
                blogItemHolder.mTagContainer.removeAllViews();
                if (item.additional != null && !item.additional.isEmpty()) {

                    for (Property property : item.additional) {
                        // Only properties whose display flag equals "true", in any letter case,
                        // become tags; other properties are skipped.
                        if (property.display != null && property.display.equalsIgnoreCase("true")) {

                            // show the container as soon as there is a tag to display
                            blogItemHolder.mTagContainer.setVisibility(View.VISIBLE);

                            TypefaceTextView tag = new TypefaceTextView(viewHolder.itemView.getContext(), null);


                            tag.setText(property.value); // set tag string

                            // set tag style
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                tag.setTextAppearance(R.style.BlogListItemTag);
                            } else {
                                tag.setTextAppearance(viewHolder.itemView.getContext(), R.style.BlogListItemTag);
                            }

                            // A tag's own colors take precedence; when they are empty, the
                            // background falls back to the config's nav bar color and the text to
                            // its icon color.
                            tag.setBackgroundColor(Utils.parseColor(!TextUtils.isEmpty(property.backgroundColor) ? property.backgroundColor : mConfig.getNavBarColor()));
                            tag.setTextColor(Utils.parseColor(!TextUtils.isEmpty(property.labelColor) ? property.labelColor : mConfig.getIconColor()));

                            // Padding is 6dp left and right and 1dp top and bottom, converted to
                            // pixels with the screen density and truncated by the int cast. At
                            // density 2.0 that gives 12px and 2px, and at 1.5 it gives 9px and
                            // 1px.
                            tag.setPadding(
                                    (int) (6 * AppContext.get().getResources().getDisplayMetrics().density),
                                    (int) (1 * AppContext.get().getResources().getDisplayMetrics().density),
                                    (int) (6 * AppContext.get().getResources().getDisplayMetrics().density),
                                    (int) (1 * AppContext.get().getResources().getDisplayMetrics().density)
                            );

                            blogItemHolder.mTagContainer.addView(tag); // add tag to container
                        }
                    }
                } else {
                    blogItemHolder.mTagContainer.setVisibility(View.GONE);
                }


                // *** COMMENTS COUNT ***
                final String comments = item.getUpload();
                // Comments are shown only when the item's upload flag reads "true" in any letter
                // case. The number displayed is the size of the item's comment list, so an empty
                // list shows "0".
                if (comments.equalsIgnoreCase("True")) {
                    final String commentsCount = String.valueOf(item.getComments().size());
                    blogItemHolder.mCommentsCountTextView.setVisibility(View.VISIBLE);
                    blogItemHolder.mCommentsImageView.setColorFilter(Utils.parseColor(mConfig.getIconColor()));
                    blogItemHolder.mCommentsImageView.setVisibility(View.VISIBLE);
                    blogItemHolder.mCommentsCountTextView.setText(commentsCount);
                } else {
                    blogItemHolder.mCommentsCountTextView.setVisibility(View.GONE);
                    blogItemHolder.mCommentsImageView.setVisibility(View.GONE);
                }

                // *** LIKES COUNT ***
                String likes = item.getLikes();
                String likeUrl = mConfig.getLikeUrl();
                // Likes need a non-empty count, a configured like URL and a count other than "0".
                // A count of "12" with a like URL shows the row, while "0" or a missing URL hides
                // both the icon and the text.
                boolean showLikes = !TextUtils.isEmpty(likes) && !TextUtils.isEmpty(likeUrl) && !item.getLikes().equalsIgnoreCase("0");
                if (showLikes) {
                    final String likesCount = item.getLikes();
                    blogItemHolder.mLikesImageView.setColorFilter(Utils.parseColor(mConfig.getIconColor()));
                    blogItemHolder.mLikesImageView.setVisibility(View.VISIBLE);
                    blogItemHolder.mLikeCountTextView.setVisibility(View.VISIBLE);
                    blogItemHolder.mLikeCountTextView.setText(likesCount);
                } else {
                    blogItemHolder.mLikesImageView.setVisibility(View.GONE);
                    blogItemHolder.mLikeCountTextView.setVisibility(View.GONE);
                }

                // *** DATE ***
                String date = "";
                String pubDate = item.getPubDate();

                // Converts the input pattern (year-month-day with seconds) into day.month.year
                // with hours and minutes, dropping the seconds. On a parse failure date stays
                // empty, and the date view is hidden below.
                try {
                    Date d = mSdfFrom.parse(pubDate);
                    date = mSdfTo.format(d.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(date)) {
                    blogItemHolder.mDateTextView.setVisibility(View.VISIBLE);
                    blogItemHolder.mDateTextView.setText(date);
                } else {
                    blogItemHolder.mDateTextView.setVisibility(View.GONE);
                }


                // **** IMAGE ***
                String url = item.getThumbUrl();

                // The flag applies to the whole list, so a row with no thumbnail still shows its
                // image container when any other item has one.
                if (isIndented) {
                    blogItemHolder.mImageContainer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(url)) {
                        Glide.with(mContext)
                                .load(url)
                                .into(new ImageViewTarget<GlideDrawable>(blogItemHolder.mImageView) {
                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        blogItemHolder.mProgressBar.setVisibility(View.GONE);
                                        if (Utils.isTablet(mContext)) {
                                            blogItemHolder.mImageView.setAdjustViewBounds(true);
                                            blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        } else {
                                            blogItemHolder.mImageView.setAdjustViewBounds(true);
                                            blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        setDrawable(resource);
                                    }
                                });

                    } else {
                        // Items without a thumbnail load the bundled placeholder through Glide as
                        // well, so the same target path hides the progress bar and replaces any
                        // image left from recycling.
                        Glide.with(mContext)
                                .load(R.drawable.placeholder)
                                .into(new ImageViewTarget<GlideDrawable>(blogItemHolder.mImageView) {
                                    @Override
                                    protected void setResource(GlideDrawable resource) {
                                        blogItemHolder.mProgressBar.setVisibility(View.GONE);
                                        if (Utils.isTablet(mContext)) {
                                            // When the placeholder should not fill the view,
                                            // CENTER_INSIDE keeps its aspect ratio and never
                                            // scales it up. Otherwise FIT_XY stretches it to the
                                            // container, with adjustViewBounds turned on only on
                                            // tablets.
                                            if (!Display.placeholderShouldFillView(mContext)) {
                                                blogItemHolder.mImageView.setAdjustViewBounds(false);
                                                blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            } else {
                                                blogItemHolder.mImageView.setAdjustViewBounds(true);
                                                blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        } else {
                                            if (!Display.placeholderShouldFillView(mContext)) {
                                                blogItemHolder.mImageView.setAdjustViewBounds(false);
                                                blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            } else {
                                                blogItemHolder.mImageView.setAdjustViewBounds(false);
                                                blogItemHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        }
                                        setDrawable(resource);
                                    }
                                });
                    }

                } else {
                    blogItemHolder.mImageContainer.setVisibility(View.GONE);
                }

                // Reply status icon
                if (item.getButton() != null && !TextUtils.isEmpty(item.getButton().getStatus())) {
                    blogItemHolder.mStatusIcon.setVisibility(View.VISIBLE);
                    switch (item.getButton().getStatus()) {
                        case "1": {
                            blogItemHolder.mStatusIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.event_yes));
                            break;
                        }
                        case "2": {
                            blogItemHolder.mStatusIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.event_no));
                            break;
                        }
                        case "0": {
                            blogItemHolder.mStatusIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.event_notdecided));
                            break;
                        }
                    }
                } else {
                    blogItemHolder.mStatusIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself; the
        // parent is still passed so the layout's params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_blog, viewGroup, false);
        return new BlogItemViewHolder(view);
    }


    /**
     * Copies the given items into the adapter's own list, and recomputes the image flag before
     * notifying, so the full rebind already sees the new value.
     */
    public void setData(List<ChannelItem> data) {
        mData.clear();
        mData.addAll(data);
        isIndented = checkIfListIsIndented(mData);
        notifyDataSetChanged();
    }


    public void setOnItemClickListener(OnItemClickListener<ChannelItem> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Both the old and the new position are rebound, so the old highlight is cleared and the new
     * one drawn. Moving from 3 to 5 rebinds rows 3 and 5; selecting the current position rebinds
     * that one row twice.
     */
    public void setSelectedItemPosition(int position) {
        int previous = mSelectedViewPosition;
        mSelectedViewPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(mSelectedViewPosition);
    }

    /**
     * Holds the looked-up child views of one row so binding avoids repeated findViewById calls,
     * and handles taps on the whole row.
     */
    public class BlogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mImageView;
        public View mImageContainer;
        public TextView mDateTextView;
        public TextView mLikeCountTextView;
        public TextView mCommentsCountTextView;
        public TextView mTitleTextView;
        public TextView mSubtitleTextView;
        public ProgressBar mProgressBar;
        public FlexboxLayout mTagContainer;
        public ImageView mStatusIcon;
        public ImageView mLikesImageView;
        public ImageView mCommentsImageView;


        public BlogItemViewHolder(View itemView) {
            super(itemView);
            // The image container is kept as a plain View, since binding only toggles its
            // visibility.
            mImageContainer = itemView.findViewById(R.id.blog_list_item_image_container);
            mImageView = (ImageView) itemView.findViewById(R.id.blog_list_item_image);
            mDateTextView = (TextView) itemView.findViewById(R.id.blog_list_item_date);
            mCommentsImageView = (ImageView) itemView.findViewById(R.id.blog_list_item_comments_img);
            mCommentsCountTextView = (TextView) itemView.findViewById(R.id.blog_list_item_comments_count);
            mLikesImageView = (ImageView) itemView.findViewById(R.id.blog_list_item_likes_img);
            mLikeCountTextView = (TextView) itemView.findViewById(R.id.blog_list_item_likes_count);
            mTitleTextView = (TextView) itemView.findViewById(R.id.blog_list_item_title);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.blog_list_item_subtitle);
            mTagContainer = (FlexboxLayout) itemView.findViewById(R.id.blog_list_item_tag_container);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.blog_list_item_progress_bar);
            mStatusIcon = (ImageView) itemView.findViewById(R.id.blog_list_status_icon);
            // The listener is set on the root view only, so taps on child views reach it only if
            // those children do not consume the click themselves.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                if (v == itemView) {
                    int position = getAdapterPosition();
                    // The item is looked up by the holder's current adapter position rather than
                    // the position it was bound at. Right after a data change that position is not
                    // known yet, and the tap is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(v, position, mData.get(position));
                    }
                }
            }
        }
    }
}
