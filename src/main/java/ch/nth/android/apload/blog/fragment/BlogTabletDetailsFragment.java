/*
 * Shows one blog item on a tablet: title, formatted date, like count, a media pager or
 * placeholder, an optional PDF button, the HTML description in a WebView, the comment list and
 * optional top and bottom action buttons. newInstance puts the config, config item and item in the
 * arguments, and onCreate reads them back. onCreateView binds and styles the views.
 * onActivityCreated then builds the date formats and translations before setData fills everything,
 * so that order must hold. Adding a comment reloads the blog through the provider; onBlogAvailable
 * finds the item again by guid and calls setData again. Moving to the next or previous item is
 * passed to a TabletPullListener supplied by the host.
 */
package ch.nth.android.apload.blog.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.blog.activities.BlogAddCommentActivity;
import ch.nth.android.apload.blog.adapter.BlogDetailsImagePagerAdapter;
import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemButton;
import ch.nth.android.apload.common.data.blog.ChannelItemComment;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.LikedArticlesManager;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.NumericPageIndicator;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.common.web.WebAploadClient;
import ch.nth.android.apload.common.web.WebBundle;
import ch.nth.android.support.v14.widget.PullIndicatorRelativeLayout;
import ch.nth.android.support.v14.widget.PullToLoadLayout;

import com.bumptech.glide.Glide;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, web navigation controller, blog load callback and pull listener,
 * so one instance handles every event the screen produces.
 */
public class BlogTabletDetailsFragment extends AploadBaseFragment implements View.OnClickListener, NavigationController, BlogListener, PullToLoadLayout.Listener {

    private static final String TAG = "BlogTabletDetailsFragment";

    /**
     * Kept from onAttach and used for layout inflation, raw resources, the pager adapter and
     * connectivity checks.
     */
    private Context mContext;

    private ViewPager mViewPager;
    private ImageView mPhotoIconImage;
    private NumericPageIndicator mNumericPageIndicator;
    private ImageView mLikesImage;
    private TextView mLikesCount;
    private TextView mDate;
    private TextView mTitle;
    private WebView mWebViewContent;
    private ImageView mPlaceholderImage;
    private PullToLoadLayout mPullToLoadLayout;
    private TextView mPullNextText;
    private PullIndicatorRelativeLayout mPullPrevious;
    private PullIndicatorRelativeLayout mPullNext;
    private TextView mPullPreviousText;
    private TextView mCommentsCount;
    private Button mAddCommentButton;
    private LinearLayout mPdfButtonContainer;
    private LinearLayout mCommentsPlaceHolder;
    private Button mOpenPdfViewerButton;
    private LinearLayout mCommentsContainer;
    private TextView mCommentsLabel;
    private TextView mTopTextButton;
    private TextView mBottomTextButton;

    private BlogDetailsImagePagerAdapter mImagePagerAdapter;

    private ChannelItem mChannelItem;
    private Config mConfig;
    private ConfigItem mConfigItem;
    /**
     * Latest item list from onBlogAvailable; only the entry whose guid matches mGuid is used.
     */
    private List<ChannelItem> mChannelItems;

    /**
     * Parses item and comment dates in the "yyyy-MM-dd HH:mm:ss" form; created in
     * onActivityCreated, so it is null before then.
     */
    private SimpleDateFormat mSdfFrom;
    /**
     * Output pattern "dd.MM.yyyy, HH:mm": day, month and year with dots, then a comma and the
     * 24-hour time without seconds.
     */
    private SimpleDateFormat mSdfTo;

    private Translation mTranslations;

    private BlogTabletDetailsFragment.TabletPullListener mPullListener;

    /**
     * HTML template read once from the raw article resource by getHtml. It is set to "" after a
     * read failure, so the next call tries to read it again.
     */
    private String mBaseHtml;
    /**
     * Guid of the shown item, kept separately so the item can be found again in a reloaded list
     * after a refresh.
     */
    private String mGuid;

    /**
     * Like key built from the config item id and the item guid in setData; the like menu uses it,
     * so it is null until setData runs with an item.
     */
    private Article mArticle;


    /**
     * Host callbacks for moving between neighbouring items: the fragment asks whether its item is
     * first or last, and reports which side was pulled or tapped.
     */
    public interface TabletPullListener {
        int getPosition();

        void onPullTriggered(int direction);

        boolean isLastItem();

        boolean isFirstItem();
    }

    /**
     * The bundle keys here must match the ones onCreate reads back.
     */
    public static BlogTabletDetailsFragment newInstance(Config config, ConfigItem configItem, ChannelItem channelItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", configItem);
        bundle.putSerializable("extra_channel_item", channelItem);
        BlogTabletDetailsFragment fragment = new BlogTabletDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public BlogTabletDetailsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mConfig = (Config) bundle.getSerializable("extra_config");
            mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
            mChannelItem = (ChannelItem) bundle.getSerializable("extra_channel_item");
        }

        // The item title is tracked only when it is non-empty; this needs mConfigItem to be
        // present whenever an item with a title is given.
        if (mChannelItem != null) {
            mGuid = mChannelItem.getGuid();
            if (!TextUtils.isEmpty(mChannelItem.getTitle())) {
                Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "details", mChannelItem.getTitle());
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tablet_blog_details, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.blog_details_image_adapter);
        mPhotoIconImage = (ImageView) rootView.findViewById(R.id.blog_details_gallery_icon_image);
        // Tints the gallery icon white so it stays visible over the media pager.
        mPhotoIconImage.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white));

        mNumericPageIndicator = (NumericPageIndicator) rootView.findViewById(R.id.blog_details_numeric_page_indicator);
        mLikesImage = (ImageView) rootView.findViewById(R.id.blog_details_likes_image);
        mLikesImage.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white));
        mLikesCount = (TextView) rootView.findViewById(R.id.blog_details_likes_count);
        mDate = (TextView) rootView.findViewById(R.id.blog_details_date);
        mTitle = (TextView) rootView.findViewById(R.id.blog_details_title);
        mPlaceholderImage = (ImageView) rootView.findViewById(R.id.blog_details_placeholder_image);

        //Top & Bottom Buttons
        mTopTextButton = (TextView) rootView.findViewById(R.id.top_text_button);
        mBottomTextButton = (TextView) rootView.findViewById(R.id.bottom_text_button);
        // Buttons are configured only when the item defines one; otherwise both views keep their
        // layout defaults.
        if (mChannelItem != null && mChannelItem.getButton() != null) {
            addTopAndBottomButtons(mTopTextButton, mBottomTextButton, mChannelItem, mConfig);
        }

        mPullToLoadLayout = (PullToLoadLayout) rootView.findViewById(R.id.blog_details_pull_load_layout);
        // Both pull gestures are switched off here and nothing in this class turns them back on,
        // so moving to neighbours goes through clicks on the indicator views.
        mPullToLoadLayout.setEnabledPullBottom(false);
        mPullToLoadLayout.setEnabledPullTop(false);
        mPullNext = (PullIndicatorRelativeLayout) rootView.findViewById(R.id.blog_details_pull_indicator_next);
        mPullNextText = (TextView) rootView.findViewById(R.id.blog_details_pull_text_next);
        mPullPrevious = (PullIndicatorRelativeLayout) rootView.findViewById(R.id.blog_details_pull_indicator_previous);
        mPullPreviousText = (TextView) rootView.findViewById(R.id.blog_details_pull_text_previous);
        mPdfButtonContainer = (LinearLayout) rootView.findViewById(R.id.blog_details_pdf_button_container);
        mOpenPdfViewerButton = (Button) rootView.findViewById(R.id.blog_details_open_pdf_viewer_button);
        mWebViewContent = (WebView) rootView.findViewById(R.id.blog_details_web_view);

        // The client gets this fragment as its navigation controller, so links inside the
        // description can call navigate.
        WebAploadClient client = new WebAploadClient(getContext(), Utils.getDefaultWebBundle(mConfig));
        client.setNavigationController(this);
        mWebViewContent.setWebViewClient(client);

        mCommentsContainer = (LinearLayout) rootView.findViewById(R.id.blog_details_comments_title_container);
        mCommentsLabel = (TextView) rootView.findViewById(R.id.blog_details_comments_label);
        mCommentsCount = (TextView) rootView.findViewById(R.id.blog_details_comments_count);
        mAddCommentButton = (Button) rootView.findViewById(R.id.blog_details_add_comment_button);
        mCommentsPlaceHolder = (LinearLayout) rootView.findViewById(R.id.blog_details_comments_placeholder);

        // The background is cast to GradientDrawable and mutated before colouring, so the nav bar
        // colour does not spread to other views that share the same drawable resource.
        GradientDrawable bgShape = (GradientDrawable) mAddCommentButton.getBackground();
        bgShape.mutate();
        bgShape.setColor(Utils.parseColor(mConfig.getNavBarColor()));
        // mConfig must be present here; its label colour becomes the button text colour.
        mAddCommentButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));

        mOpenPdfViewerButton.setOnClickListener(this);
        mAddCommentButton.setOnClickListener(this);
        mPullToLoadLayout.setOnRefreshListener(this);
        mPullNext.setOnClickListener(this);
        mPullPrevious.setOnClickListener(this);

        // JavaScript, DOM storage, database, app cache and file access are turned on for the
        // description page; zoom controls and the wide viewport are turned off.
        WebSettings viewSettings = mWebViewContent.getSettings();
        viewSettings.setJavaScriptEnabled(true);
        viewSettings.setAppCacheEnabled(true);
        viewSettings.setDatabaseEnabled(true);
        viewSettings.setDomStorageEnabled(true);
        viewSettings.setAllowFileAccess(true);
        viewSettings.setBuiltInZoomControls(false);
        viewSettings.setUseWideViewPort(false);


        return rootView;
    }

    private void addTopAndBottomButtons(final TextView top, final TextView bottom, final ChannelItem channelItem, final Config config) {
        // Returns early when a view, the button, its label or the host activity is missing; in
        // that case the visibility of the views is left unchanged.
        if (top == null || bottom == null || channelItem == null || channelItem.getButton() == null || channelItem.getButton().getLabel() == null || getActivity() == null) {
            return;
        }

        final ChannelItemButton button = channelItem.getButton();

        // Position text chooses which views show: "top", "bottom", "both", or none for any other
        // value. It must not be null, because a switch on a null String throws.
        switch (channelItem.getButton().getPosition()) {
            case "top":
                top.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.GONE);
                break;
            case "bottom":
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                break;
            case "both":
                top.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.VISIBLE);
                break;
            default:
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
                break;
        }

        top.setText(button.getLabel());
        bottom.setText(button.getLabel());
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the label
        // and background colours must be valid colour strings.
        top.setTextColor(Color.parseColor(button.getLabelColor()));
        bottom.setTextColor(Color.parseColor(button.getLabelColor()));

        // The drawable is mutated so its colours stay off other users of the resource. The same
        // instance is set on both top and bottom, so they always share stroke and fill.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.background_button_border);

        if (drawable != null) {
            drawable.mutate();
            drawable.setStroke(1, Color.parseColor(button.getLabelColor()));
            drawable.setColor(Color.parseColor(button.getBgColor()));
            top.setBackground(drawable);
            bottom.setBackground(drawable);
        }

        // A shared listener for both views. A non-empty url opens a web page and takes precedence;
        // otherwise the link text is read as an in-app destination.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(button.getUrl())) {
                    Prefs.setRefreshList(true);
                    // The button url is appended to the configured domain as an already-encoded
                    // path, so any escaping in it is kept as is.
                    Uri.Builder uriBuilder = Uri.parse(config.getDomain()).buildUpon().appendEncodedPath(button.getUrl());
                    Uri uri = uriBuilder.build();

                    WebBundle.Builder webBundleBuilder = Utils.getDefaultWebBundleBuilder(config);
                    webBundleBuilder.buildUpon()
                            .setTitle(button.getLabel())
                            .setDomain(config.getDomain())
                            .setUri(uri.toString());
                    WebBundle webBundle = webBundleBuilder.build();
                    // Launches WebActivity with the label as the title. Prefs.setRefreshList(true)
                    // was set just before, which marks the list for a refresh.
                    Intent webActivityIntent = WebActivity.getLaunchIntent(getActivity(), config, webBundle);
                    startActivity(webActivityIntent);
                } else {
                    if (!TextUtils.isEmpty(button.getLink())) {
                        // Link text is "module/guid" or just "module". For example "news/42" calls
                        // navigate("news", "42"), and "news" or "news/" calls navigate("news", "")
                        // because split drops trailing empty parts. Three or more parts do
                        // nothing.
                        String[] inputSplit = button.getLink().split("/");
                        if (inputSplit.length == 2) {
                            String moduleId = inputSplit[0];
                            String guid = inputSplit[1];
                            if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(guid)) {
                                navigate(moduleId, guid);
                            }
                        } else if (inputSplit.length == 1) {
                            String moduleId = inputSplit[0];
                            if (!TextUtils.isEmpty(moduleId)) {
                                navigate(moduleId, "");
                            }
                        }
                    }
                }
            }
        };
        top.setOnClickListener(onClickListener);
        bottom.setOnClickListener(onClickListener);
    }


    //    Inflate a comment_list_item view for each comment
    private void setCommentsList() {
        // Needs mChannelItem with a non-null comment list and the date formats from
        // onActivityCreated, so it can only run after setData has started.
        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are cleared first, so calling this again after a refresh redraws the list
        // without duplicate rows.
        mCommentsPlaceHolder.removeAllViews();

        for (int j = 0; j < mChannelItem.getComments().size(); j++) {
            ChannelItemComment comment = mChannelItem.getComments().get(j);
            // Inflated with no parent and added below; the row gets its layout params from the
            // placeholder when it is added.
            View commentListItem = inflater.inflate(R.layout.comment_list_item, null);
            TextView commentUser = (TextView) commentListItem.findViewById(R.id.comment_list_item_user);
            TextView commentDate = (TextView) commentListItem.findViewById(R.id.comment_list_item_date);
            TextView commentText = (TextView) commentListItem.findViewById(R.id.comment_list_item_content);

            commentUser.setText(comment.getAuthor());
            String pubDate = comment.getPubdate();
            // If the date cannot be parsed, the raw pubdate text is shown and the error is logged.
            try {
                Date convertedDate = mSdfFrom.parse(pubDate);
                pubDate = mSdfTo.format(convertedDate.getTime());
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            commentDate.setText(pubDate);
            commentText.setText(comment.getText());
            commentText.setBackgroundColor(Color.TRANSPARENT);

            mCommentsPlaceHolder.addView(commentListItem);
        }

        mCommentsLabel.setText(mTranslations.get("blog.details.comments.label"));
        mAddCommentButton.setText(mTranslations.get("blog.details.add.comment.button"));
        // The count is the size of the comment list, for example 3 rows gives "3", and it is
        // coloured with the configured icon colour.
        mCommentsCount.setText(String.valueOf(mChannelItem.getComments().size()));
        mCommentsCount.setTextColor(Utils.parseColor(mConfig.getIconColor()));

    }





    /**
     * Fills every view from mChannelItem. It runs from onActivityCreated and again after each
     * reload. It only ever hides views or sets content, so views hidden in an earlier run stay
     * hidden.
     */
    private void setData() {
        // Hides the next or previous indicator when the host reports that this item is last or
        // first. This needs setPullListener to be called before setData runs.
        if (mPullListener != null) {
            if (mPullListener.isLastItem()) {
                mPullToLoadLayout.setEnabledPullBottom(false);
                mPullNext.setVisibility(View.GONE);
            }
            if (mPullListener.isFirstItem()) {
                mPullToLoadLayout.setEnabledPullTop(false);
                mPullPrevious.setVisibility(View.GONE);
            }
        }

        // The neighbour checks above run even without an item; everything below needs one.
        if (mChannelItem == null) return;

        mPullNextText.setText(mTranslations.get("blog.details.next.article"));
        mPullPreviousText.setText(mTranslations.get("blog.details.previous.article"));

        mArticle = new Article(mConfigItem.getId(), String.valueOf(mChannelItem.getGuid()));
        // The options menu is turned on only once an item exists, so the share and like entries
        // are built from a complete item.
        setHasOptionsMenu(true);

            /* Title */
        mTitle.setText(mChannelItem.getTitle());
            /* Date */
        String pubDate = mChannelItem.getPubDate();
        // Stays empty when parsing fails, and in that case the date view is hidden rather than
        // showing raw text.
        String formattedDate = "";

        try {
            Date convertedDate = mSdfFrom.parse(pubDate);
            formattedDate = mSdfTo.format(convertedDate.getTime());
        } catch (ParseException e) {
            Log.e(TAG, "setData: " + e);
        }
        if (TextUtils.isEmpty(formattedDate)) {
            mDate.setVisibility(View.GONE);
        } else {
            mDate.setText(formattedDate);
        }

            /* Likes */
        int likesCount = 0;
        if (!TextUtils.isEmpty(mChannelItem.getLikes())) {
            likesCount = Integer.parseInt(mChannelItem.getLikes());
        }

        // Likes are hidden when the text is empty or parses to zero. For example "0" hides both
        // the count and the icon, and "12" shows "12".
        if (TextUtils.isEmpty(mChannelItem.getLikes()) || likesCount == 0) {
            mLikesCount.setVisibility(View.GONE);
            mLikesImage.setVisibility(View.GONE);
            } else {
                mLikesCount.setText(mChannelItem.getLikes());
            }

            /*Media*/
            if (mChannelItem.getImageAndVideoCount() >= 1) {
                if (mChannelItem.isOnlyVideo()) {
                    mImagePagerAdapter = new BlogDetailsImagePagerAdapter(mContext, mConfig, mConfigItem, mChannelItem);
                    mViewPager.setAdapter(mImagePagerAdapter);
                    mNumericPageIndicator.setVisibility(View.GONE);

                    // Offline, a video-only item shows the placeholder in place of the pager and
                    // hides the icon and the indicator.
                    if (!Utils.isConnectedToInternet(mContext)) { //No connection to internet
                        mPlaceholderImage.setVisibility(View.VISIBLE);
                        if (getActivity() != null) {
                            // Both branches load the same placeholder; the only difference is that
                            // FIT_XY stretching is applied when Display says the placeholder
                            // should fill the view.
                            if (!Display.placeholderShouldFillView(getActivity())) {
                                Glide.with(getActivity())
                                        .load(R.drawable.placeholder)
                                        .into(mPlaceholderImage);
                            } else {
                                Glide.with(getActivity())
                                        .load(R.drawable.placeholder)
                                        .into(mPlaceholderImage);
                                mPlaceholderImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }
                        mViewPager.setVisibility(View.GONE);

                        mPhotoIconImage.setVisibility(View.GONE);
                        mNumericPageIndicator.setVisibility(View.GONE);
                    } else {

                        // Online, the gallery icon and counter are shown only when there are at
                        // least two media entries.
                        if (mChannelItem.getImageAndVideoCount() <= 1) { //No icon if we have 1 image or 1 video
                            mNumericPageIndicator.setVisibility(View.GONE);
                            mPhotoIconImage.setVisibility(View.GONE);
                        }
                    }

                } else {
                    mImagePagerAdapter = new BlogDetailsImagePagerAdapter(mContext, mConfig, mConfigItem, mChannelItem);
                    mViewPager.setAdapter(mImagePagerAdapter);
                    // The numeric indicator follows the pager's pages when the item has images.
                    mNumericPageIndicator.setViewPager(mViewPager);

                    if (Utils.isConnectedToInternet(mContext)) {
                        if (mChannelItem.getImageAndVideoCount() <= 1) { //No icon if we have 1 image or 1 video
                            mNumericPageIndicator.setVisibility(View.GONE);
                            mPhotoIconImage.setVisibility(View.GONE);
                        }
                    } else {
                        // Offline, only images are counted. For example, one image and two videos
                        // hides the icon, while two images keeps it.
                        if (mChannelItem.getImageCount() <= 1) { //No icon if there is at most 1 image and no connection
                            mNumericPageIndicator.setVisibility(View.GONE);
                            mPhotoIconImage.setVisibility(View.GONE);
                        }
                    }
                }

            } else { // No images and no videos
                mPlaceholderImage.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    if (!Display.placeholderShouldFillView(getActivity())) {
                        Glide.with(getActivity())
                                .load(R.drawable.placeholder)
                                .into(mPlaceholderImage);
                    } else {
                        Glide.with(getActivity())
                                .load(R.drawable.placeholder)
                                .into(mPlaceholderImage);
                        mPlaceholderImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
                mViewPager.setVisibility(View.GONE);
                mPhotoIconImage.setVisibility(View.GONE);
                mNumericPageIndicator.setVisibility(View.GONE);
            }

            /*PDF*/
            if (mChannelItem.containsPdf()) {
                mPdfButtonContainer.setVisibility(View.VISIBLE);
                mOpenPdfViewerButton.setText(mChannelItem.getPdfTitle());
                mOpenPdfViewerButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
                GradientDrawable bgShape = (GradientDrawable) mOpenPdfViewerButton.getBackground();
                bgShape.mutate();
                bgShape.setColor(Utils.parseColor(mConfig.getNavBarColor()));
            }

            /* Content */
        String description = mChannelItem.getDescription();
        // The description is placed into the HTML template and loaded with no base URL; links are
        // handled by the WebAploadClient set in onCreateView.
        String descriptionHtml = getHtml(description);
        mWebViewContent.loadDataWithBaseURL(null, descriptionHtml, "text/html", "utf-8", null);

        // An upload flag of "False" (in any case) hides the comment header, the list and the add
        // button; any other value builds the comment list.
        if (mChannelItem.upload.equalsIgnoreCase("False")) {
            mCommentsContainer.setVisibility(View.GONE);
            mCommentsPlaceHolder.setVisibility(View.GONE);
            mAddCommentButton.setVisibility(View.GONE);
        } else {

            /* Comments */
            setCommentsList();
        }
    }

    @Override
    public void navigate(String moduleId, String guid) {
        // MainActivity is looked up by class name at runtime, and the target module and guid are
        // passed as extras.
        Class<?> cls = null;
        try {
            cls = Class.forName("ch.nth.android.apload.main.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("extra_module_id", moduleId);
        intent.putExtra("extra_guid", guid);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // hands it the new extras, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }


    /**
     * Synchronized because it fills the shared mBaseHtml cache. The template is read in 4096-byte
     * chunks and turned into a string with the default charset. The single placeholder token is
     * then replaced with the content. If the template is empty, the content is returned on its
     * own.
     */
    private synchronized String getHtml(String content) {
        if (TextUtils.isEmpty(mBaseHtml)) {
            InputStream is = mContext.getResources().openRawResource(R.raw.article);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                mBaseHtml = out.toString();
            } catch (IOException e) {
                mBaseHtml = "";
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        if (TextUtils.isEmpty(mBaseHtml)) {
            return content;
        }

        return mBaseHtml.replace("###_news_details_body_text_###", content);
    }



    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The formats and translations are created here, before setData, because setData and
        // setCommentsList use all three.
        mSdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSdfTo = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        mTranslations = getProvider().getTranslations();

        setData();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes and pauses the WebView together with the fragment, so page scripts and timers
        // stop while the fragment is not in the foreground.
        mWebViewContent.onResume();
    }


    @Override
    public void onPause() {
        mWebViewContent.onPause();
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu entries are added only when an item exists. The icons are tinted with the drawer
        // icon colour, or with the label colour when that is empty.
        if (mChannelItem != null) {
            inflater.inflate(R.menu.menu_blog_details, menu);
            menu.findItem(R.id.menu_blog_share).setTitle(mTranslations.get("blog.details.share.title"));
            menu.findItem(R.id.menu_blog_like).setTitle(mTranslations.get("blog.details.like.title"));

            String colorStr;
            if (TextUtils.isEmpty(mConfig.getDrawerIconColor())) {
                colorStr = mConfig.getLabelColor();
            } else {
                colorStr = mConfig.getDrawerIconColor();
            }

            int color = Utils.parseColor(colorStr);
            Display.tintMenuItems(menu.findItem(R.id.menu_blog_share).getIcon(), color);
            Display.tintMenuItems(menu.findItem(R.id.menu_blog_like).getIcon(), color);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mChannelItem != null) {
            //Remove share menu if the channel item is not public
            if (mChannelItem.getPublicStr().equalsIgnoreCase("False")) {
                menu.removeItem(R.id.menu_blog_share);
            }


            // The like entry is removed when no like URL is configured or when the config item or
            // the item turns likes off. Otherwise it stays, and it is disabled and tinted with the
            // accent colour once the article is recorded as liked.
            if (TextUtils.isEmpty(mConfig.getLikeUrl()) || mConfigItem.like.equalsIgnoreCase("false") || mChannelItem.likeEnabled.equalsIgnoreCase("false")) {
                menu.removeItem(R.id.menu_blog_like);
            } else {
                if (LikedArticlesManager.getInstance(getActivity()).isArticleLiked(mArticle)) {
                    menu.findItem(R.id.menu_blog_like).setEnabled(false);

                    Display.tintMenuItems(menu.findItem(R.id.menu_blog_like).getIcon(), ContextCompat.getColor(getActivity(), R.color.colorAccent));
                    Log.d(TAG, "onPrepareOptionsMenu: Article already liked");
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_blog_share) {
            Intent intent = createShareIntent();
            startActivity(intent);
            return true;
        }

        if (id == R.id.menu_blog_like) {
            // The like is posted to the domain plus the like path and recorded locally.
            // Invalidating the menu then runs onPrepareOptionsMenu, which disables the entry.
            String url = mConfig.getDomain() + mConfig.getLikeUrl();
            getProvider().postArticleLiked(url, mArticle);
            LikedArticlesManager.getInstance(getActivity()).appendLikedArticle(mArticle);
            getActivity().supportInvalidateOptionsMenu();

            int likesCount = 0;
            if (!TextUtils.isEmpty(mChannelItem.getLikes())) {
                likesCount = Integer.parseInt(mChannelItem.getLikes());
            }

            // The shown count is one more than the feed value; for example "7" shows 8 and "0"
            // shows 1. When the likes text is empty, likesCount stays 0, so the count stays
            // hidden.
            if (!TextUtils.isEmpty(mChannelItem.getLikes()) || likesCount != 0) {
                try {
                    likesCount = Integer.parseInt(mChannelItem.getLikes());
                } catch (NumberFormatException exception) {
                    Log.e(TAG, exception.toString());
                }
                mLikesCount.setVisibility(View.VISIBLE);
                mLikesImage.setVisibility(View.VISIBLE);
                mLikesCount.setText(String.valueOf(likesCount + 1));
            }
            // Refreshes the list fragment when it sits in the blog container, so the list shows
            // the new like. The method then falls through to the superclass result.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.blog_container);
            if (fragment != null && fragment instanceof BlogListFragment) {
                ((BlogListFragment) fragment).refreshList();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mChannelItem.getTitle());
        // The share text is the title, a newline, then the item link.
        String link = mChannelItem.getTitle() + "\n" + Uri.parse(mChannelItem.getLink()).buildUpon().toString();
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        return Intent.createChooser(shareIntent, mTranslations.get("blog.details.share.title"));
    }



    @Override
    public void onClick(View v) {

        if (v == mOpenPdfViewerButton) {
            String pdfUrl = mChannelItem.getPdfUrl();
            // Opens the PDF viewer with the item's PDF url and the item title.
            Intent intent = AploadPdfActivity.getLaunchIntent(getContext(), mConfig, mChannelItem.getTitle(), pdfUrl, mChannelItem);
            startActivity(intent);

        } else if (v == mAddCommentButton) {
            Intent intent = BlogAddCommentActivity.getLaunchIntent(getActivity(), mConfig, mConfigItem, mChannelItem);
            // The request code must match the check in onActivityResult.
            getActivity().startActivityForResult(intent, Extras.REQUEST_ADD_COMMENT);

        } else if (v == mPullPrevious) {
            // Previous maps to the top side and next to the bottom side; the host decides what
            // each direction does.
            onPullTriggered(PullToLoadLayout.SIDE_TOP);

        } else if (v == mPullNext) {
            onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Extras.REQUEST_ADD_COMMENT == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // After a comment is added, the blog is reloaded from the network.
                // onBlogAvailable then re-selects this item by guid and redraws it.
                onRefresh(false);
                // The list fragment is refreshed as well, so its comment counts match the updated
                // item.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.blog_container);
                if (fragment != null && fragment instanceof BlogListFragment) {
                    ((BlogListFragment) fragment).refreshList();
                }
            }
        }
    }

    public void onRefresh(boolean allowCached) {
        // The provider calls back onBlogAvailable or onBlogFailure on this fragment with the
        // result.
        getProvider().getBlog(allowCached, this, mConfigItem);
    }

    @Override
    public void onBlogAvailable(BlogRss blogRss) {
        // Finds the item by guid, ignoring case, and the last match wins. If none matches, the
        // previous item is kept, and it is redrawn as before.
        if (blogRss != null && blogRss.getChannel().getItems() != null) {
            mChannelItems = blogRss.getChannel().getItems();
            for (int i = 0; i < mChannelItems.size(); i++) {
                if (mChannelItems.get(i).getGuid().equalsIgnoreCase(mGuid)) {
                    mChannelItem = mChannelItems.get(i);
                }
            }
        }

        if (mChannelItem != null) {
            setData();
        }

    }

    @Override
    public void onBlogFailure(Exception exception) {
        // Do Nothing
    }

    @Override
    public void onPullToTriggerUpdate(int side, float percentage, int verticalTranslation, boolean willTriggerOnRelease) {
    }

    @Override
    public void onPullTriggered(int direction) {
        // With no listener set, pulls and indicator taps do nothing.
        if (mPullListener != null)
            mPullListener.onPullTriggered(direction);
    }

    public void setPullListener(BlogTabletDetailsFragment.TabletPullListener pullListener) {
        // Should be set before onActivityCreated, because setData reads the first and last checks
        // only when it runs.
        mPullListener = pullListener;
    }
}
