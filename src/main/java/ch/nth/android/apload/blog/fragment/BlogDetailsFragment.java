/*
 * Shows one blog post in a collapsing app-bar screen: a media pager or placeholder header, title,
 * date, likes, optional link buttons, a PDF button, the HTML body in a WebView and the comment
 * list. newInstance stores the arguments, onCreate reads them, onCreateView binds and styles the
 * views, and setData fills them once onActivityCreated has prepared the date formats and
 * translations. After a reload, onBlogAvailable finds the same post again by its guid and reruns
 * setData. App-bar scrolling drives onOffsetChanged, which fades the header and status bar and
 * turns bottom pull-to-load on only when the bar is fully collapsed; a finished pull is passed to
 * the PullListener.
 */
package ch.nth.android.apload.blog.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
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
 * One object serves as its own listener for app-bar offsets, view clicks, in-page navigation from
 * the web client, blog load results and pull-to-load progress.
 */
public class BlogDetailsFragment extends AploadBaseFragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, NavigationController, BlogListener, PullToLoadLayout.Listener {

    /**
     * Interface to relate first and last items on the list
     */
    public interface PullListener {
        /**
         * Called with the pull direction after the user releases a full pull at the bottom of this
         * post.
         */
        void onPullTriggered(int direction);

        boolean isFirstItem();

        /**
         * When this returns true, setData and onOffsetChanged keep bottom pull-to-load disabled,
         * so no further post can be pulled in.
         */
        boolean isLastItem();
    }

    private static final String TAG = "BlogDetailsFragment";
    // Alpha animations transition durations
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    // Values that define the scale of the media cover
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.7f;
    /**
     * Both thresholds are compared against the collapsed fraction of the app bar, from 0 when
     * expanded to 1 when fully collapsed. The title block fades out from 0.7, and the toolbar text
     * switches from 0.9.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private ViewPager mViewPager;
    private View mGradientView;
    private LinearLayout mTitleContainer;
    private ImageView mPhotoIconImage;
    private NumericPageIndicator mNumericPageIndicator;
    private ImageView mLikesImage;
    private TextView mLikesCount;
    private TextView mDate;
    private TextView mTitle;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTopTextButton;
    private TextView mBottomTextButton;
    private ImageView mPlaceholderImage;
    private PullToLoadLayout mPullToLoadLayout;
    /**
     * Sits above the bottom pull text, and its level follows the pull progress in
     * onPullToTriggerUpdate.
     */
    private RotateDrawable rotateDrawable;
    private PullIndicatorRelativeLayout mPullIndicatorBottom;
    private TextView mPullTextBottom;
    private PullListener mPullListener;
    private LinearLayout mPdfButtonContainer;
    private Button mOpenPdfViewerButton;
    private WebView mWebViewContent;
    private LinearLayout mCommentsContainer;
    private TextView mCommentsLabel;
    private TextView mCommentsCount;
    private Button mAddCommentButton;
    private LinearLayout mCommentsPlaceHolder;
    private Context mContext;
    private Config mConfig;
    private ConfigItem mConfigItem;
    private ChannelItem mChannelItem;
    private List<ChannelItem> mChannelItems;
    private Article mArticle;
    private BlogDetailsImagePagerAdapter mImagePagerAdapter;
    /**
     * Together with the next flag, this records the title state already shown, so each fade runs
     * once per threshold crossing and not on every offset event. The starting values match an
     * expanded app bar.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;
    private Translation mTranslations;
    /**
     * Parses feed dates in the form "yyyy-MM-dd HH:mm:ss". mSdfTo then rewrites them as
     * "dd.MM.yyyy, HH:mm". Both are created in onActivityCreated, before setData first runs.
     */
    private SimpleDateFormat mSdfFrom;
    private SimpleDateFormat mSdfTo;
    /**
     * Holds the HTML template, loaded lazily by getHtml. If a read fails it is left empty, so the
     * next call reads the resource again.
     */
    private String mBaseHtml;
    /**
     * Holds the config's nav bar colour. The window's status bar uses it, and onOffsetChanged
     * lowers its alpha as the bar collapses.
     */
    private int mStatusBarColor;
    /**
     * Stores the guid of the post passed in, so onBlogAvailable can find the same post in a
     * freshly loaded feed.
     */
    private String mGuid;

    /**
     * Returns early unless both views, the item, its button, the button label and the activity are
     * all present. Both text buttons get the same label, colours, background instance and click
     * listener, and the button's position only decides which of them is visible.
     */
    private void addTopAndBottomButtons(final TextView topButton, final TextView bottomButton, final ChannelItem item, final Config config) {
        if (topButton == null || bottomButton == null || item == null || item.getButton() == null || item.getButton().getLabel() == null || getActivity() == null) {
            return;
        }
        final ChannelItemButton button = item.getButton();
        final String position = item.getButton().getPosition();
        // "both", "top" and "bottom" show the matching buttons. "none" and any other value hide
        // both.
        switch (position) {
            case "both":
                topButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.VISIBLE);
                break;
            case "top":
                topButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.GONE);
                break;
            case "bottom":
                topButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.VISIBLE);
                break;
            case "none":
            default:
                topButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.GONE);
                break;
        }
        topButton.setText(button.getLabel());
        bottomButton.setText(button.getLabel());
        topButton.setTextColor(Color.parseColor(button.getLabelColor()));
        bottomButton.setTextColor(Color.parseColor(button.getLabelColor()));
        // mutate() gives this drawable its own state, so the new stroke and fill do not change
        // other drawables loaded from the same resource. The two buttons still share this single
        // mutated instance.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.background_button_border);
        if (drawable != null) {
            drawable.mutate();
            drawable.setStroke(1, Color.parseColor(button.getLabelColor()));
            drawable.setColor(Color.parseColor(button.getBgColor()));
            topButton.setBackground(drawable);
            bottomButton.setBackground(drawable);
        }
        // A non-empty url takes priority: it is appended, already encoded, to the config domain
        // and opened in WebActivity, and the list is flagged for refresh. Otherwise the link is
        // split on "/". "mod/42" calls navigate("mod", "42"), and "mod" or "mod/" calls
        // navigate("mod", "") because split drops trailing empty parts. Three or more parts do
        // nothing.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(button.getUrl())) {
                    Prefs.setRefreshList(true);
                    Uri uri = Uri.parse(config.getDomain()).buildUpon().appendEncodedPath(button.getUrl()).build();
                    WebBundle.Builder builder = Utils.getDefaultWebBundleBuilder(config);
                    builder.buildUpon().setTitle(button.getLabel()).setDomain(config.getDomain()).setUri(uri.toString());
                    Intent intent = WebActivity.getLaunchIntent(getActivity(), config, builder.build());
                    startActivity(intent);
                } else if (!TextUtils.isEmpty(button.getLink())) {
                    final String[] link = button.getLink().split("/");
                    if (link.length == 2) {
                        final String moduleId = link[0];
                        final String guid = link[1];
                        if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(guid)) {
                            navigate(moduleId, guid);
                        }
                    } else if (link.length == 1) {
                        final String moduleId = link[0];
                        if (!TextUtils.isEmpty(moduleId)) {
                            navigate(moduleId, "");
                        }
                    }
                }
            }
        };
        topButton.setOnClickListener(clickListener);
        bottomButton.setOnClickListener(clickListener);
    }

    /**
     * Builds a text/plain share with the post title as subject, and the title plus a newline plus
     * the post link as text. It is wrapped in a chooser titled from the translations.
     */
    private Intent createShareIntent() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mChannelItem.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, mChannelItem.getTitle() + "\n" + Uri.parse(mChannelItem.getLink()).buildUpon().toString());
        return Intent.createChooser(shareIntent, mTranslations.get("blog.details.share.title"));
    }

    /**
     * Synchronized so the lazy load and caching of mBaseHtml happen under the fragment's lock. The
     * raw template is copied in 4096-byte chunks and converted with the platform default charset.
     * The body then replaces the marker token. If the template is empty, the body is returned on
     * its own.
     */
    private synchronized String getHtml(String body) {
        if (TextUtils.isEmpty(mBaseHtml)) {
            final InputStream input = mContext.getResources().openRawResource(R.raw.article);
            final ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                mBaseHtml = output.toString();
            } catch (IOException e) {
                mBaseHtml = "";
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        return TextUtils.isEmpty(mBaseHtml) ? body : mBaseHtml.replace("###_news_details_body_text_###", body);
    }

    /**
     * Fades the title block out once the bar is at least 70% collapsed and back in below that. For
     * example, moving from 0.6 to 0.75 fades it out once, and further offsets above 0.7 do
     * nothing.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if (mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }
        } else {
            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * At 90% collapsed or more, the toolbar text becomes the post title; below that it goes back
     * to the module title from mConfigItem. Both changes replay a fade-in, and the flag stops
     * repeats within the same range.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            if (!mIsTheTitleVisible) {
                if (mChannelItem != null) {
                    mToolbarTitle.setText(mChannelItem.getTitle());
                }
                startAlphaAnimation(mToolbarTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else {
            if (mIsTheTitleVisible) {
                if (mConfigItem != null) {
                    mToolbarTitle.setText(mConfigItem.getTitle());
                }
                startAlphaAnimation(mToolbarTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * The three objects travel as Serializable arguments under the keys that onCreate reads back,
     * so the fragment can be recreated from them.
     */
    public static BlogDetailsFragment newInstance(Config config, ConfigItem configItem, final ChannelItem channelItem) {
        final Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_channel_item", channelItem);
        final BlogDetailsFragment fragment = new BlogDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes all existing rows first, so calling this again after a refresh does not duplicate
     * comments. Each comment gets an inflated row with its author, date and text. If a date cannot
     * be parsed, the raw pubdate string is shown instead. The header label, button text and count
     * come from the translations and the list size.
     */
    private void setCommentsList() {
        final LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCommentsPlaceHolder.removeAllViews();
        for (int i = 0; i < mChannelItem.getComments().size(); i++) {
            final ChannelItemComment comment = mChannelItem.getComments().get(i);
            // Inflating with a null parent means the root layout params from the XML are not
            // applied, and addView later supplies default ones.
            final View view = inflater.inflate(R.layout.comment_list_item, null);
            final TextView user = (TextView) view.findViewById(R.id.comment_list_item_user);
            final TextView date = (TextView) view.findViewById(R.id.comment_list_item_date);
            final TextView text = (TextView) view.findViewById(R.id.comment_list_item_content);
            user.setText(comment.getAuthor());
            String parsedDate = comment.getPubdate();
            try {
                Date parseDate = mSdfFrom.parse(parsedDate);
                parsedDate = mSdfTo.format(parseDate.getTime());
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            date.setText(parsedDate);
            text.setText(comment.getText());
            text.setBackgroundColor(Color.TRANSPARENT);
            mCommentsPlaceHolder.addView(view);
        }
        mCommentsLabel.setText(mTranslations.get("blog.details.comments.label"));
        mAddCommentButton.setText(mTranslations.get("blog.details.add.comment.button"));
        mCommentsCount.setText(String.valueOf(mChannelItem.getComments().size()));
        mCommentsCount.setTextColor(Utils.parseColor(mConfig.getIconColor()));
    }

    /**
     * The last-item check runs before the null return, so bottom pull is disabled even when there
     * is no post to show. Everything after that needs mChannelItem, mTranslations and the date
     * formats to be set.
     */
    private void setData() {

        if (mPullListener != null) {
            if (mPullListener.isLastItem()) {
                mPullToLoadLayout.setEnabledPullBottom(false);
            }
        }

        if (mChannelItem == null) {
            return;
        }

        mPullTextBottom.setText(mTranslations.get("blog.details.load.more.label.pull"));
        // Identifies this post by module id and guid. The like request and the liked-state lookup
        // in onPrepareOptionsMenu both use it.
        mArticle = new Article(mConfigItem.getId(), String.valueOf(mChannelItem.getGuid()));

        // The options menu is requested only once a post is known, and onCreateOptionsMenu
        // inflates it only in that case.
        setHasOptionsMenu(true);
        mTitle.setText(mChannelItem.getTitle());
        mToolbarTitle.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        // Stays empty if parsing fails, and an empty value hides the date view below.
        String formattedDate = "";

        String date = mChannelItem.getPubDate();

        try {
            final Date parseDate = mSdfFrom.parse(date);
            formattedDate = mSdfTo.format(parseDate.getTime());
        } catch (ParseException e) {
            Log.e(TAG, "setData date parse: " + e);
        }

        if (TextUtils.isEmpty(formattedDate)) {
            mDate.setVisibility(View.GONE);
        } else {
            mDate.setText(formattedDate);
        }

        // Hides the likes icon and count when the likes text is empty or parses to 0. Otherwise
        // the text is shown as it is.
        int likesInt = 0;
        if (!TextUtils.isEmpty(mChannelItem.getLikes())) {
            likesInt = Integer.parseInt(mChannelItem.getLikes());
        }
        if (TextUtils.isEmpty(mChannelItem.getLikes()) || likesInt == 0) {
            mLikesCount.setVisibility(View.GONE);
            mLikesImage.setVisibility(View.GONE);
        } else {
            mLikesCount.setText(mChannelItem.getLikes());
        }
        // With at least one image or video, the pager gets an adapter. With none, a placeholder
        // image replaces the pager, gallery icon and indicator.
        if (mChannelItem.getImageAndVideoCount() >= 1) {
            // For a video-only post with no connection, the placeholder replaces the pager. When
            // online, the indicator and gallery icon are hidden unless there are two or more
            // items.
            if (mChannelItem.isOnlyVideo()) {
                mImagePagerAdapter = new BlogDetailsImagePagerAdapter(mContext, mConfig, mConfigItem, mChannelItem);
                mViewPager.setAdapter(mImagePagerAdapter);
                mNumericPageIndicator.setVisibility(View.GONE);
                if (!Utils.isConnectedToInternet(mContext)) {
                    mPlaceholderImage.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        // Both branches load the same placeholder. When the display needs it, the
                        // image is also stretched to fill the view.
                        if (Display.placeholderShouldFillView(getActivity())) {
                            Glide.with(getActivity()).load(R.drawable.placeholder).into(mPlaceholderImage);
                            mPlaceholderImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            Glide.with(getActivity()).load(R.drawable.placeholder).into(mPlaceholderImage);
                        }
                    }
                    mViewPager.setVisibility(View.GONE);
                    mPhotoIconImage.setVisibility(View.GONE);
                    mNumericPageIndicator.setVisibility(View.GONE);
                } else {
                    if (mChannelItem.getImageAndVideoCount() <= 1) {
                        mNumericPageIndicator.setVisibility(View.GONE);
                        mPhotoIconImage.setVisibility(View.GONE);
                    }
                }
            } else {
                mImagePagerAdapter = new BlogDetailsImagePagerAdapter(mContext, mConfig, mConfigItem, mChannelItem);
                mViewPager.setAdapter(mImagePagerAdapter);
                mNumericPageIndicator.setViewPager(mViewPager);
                // Offline, only images count toward showing the indicator. For example, 1 image
                // and 2 videos shows the indicator online (3 items) but hides it offline (1
                // image).
                if (Utils.isConnectedToInternet(mContext) ? mChannelItem.getImageAndVideoCount() <= 1 : mChannelItem.getImageCount() <= 1) {
                    mNumericPageIndicator.setVisibility(View.GONE);
                    mPhotoIconImage.setVisibility(View.GONE);
                }
            }
        } else {
            mPlaceholderImage.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                if (Display.placeholderShouldFillView(getActivity())) {
                    Glide.with(getActivity()).load(R.drawable.placeholder).into(mPlaceholderImage);
                    mPlaceholderImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    Glide.with(getActivity()).load(R.drawable.placeholder).into(mPlaceholderImage);
                }
            }
            mViewPager.setVisibility(View.GONE);
            mPhotoIconImage.setVisibility(View.GONE);
            mNumericPageIndicator.setVisibility(View.GONE);
        }
        // Shows the PDF button with the post's PDF title and tints a mutated copy of its
        // background, so other users of that drawable keep their colour.
        if (mChannelItem.containsPdf()) {
            mPdfButtonContainer.setVisibility(View.VISIBLE);
            mOpenPdfViewerButton.setText(mChannelItem.getPdfTitle());
            mOpenPdfViewerButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
            final GradientDrawable gradientDrawable = (GradientDrawable) mOpenPdfViewerButton.getBackground();
            gradientDrawable.mutate();
            gradientDrawable.setColor(Utils.parseColor(mConfig.getNavBarColor()));
        }
        final String description = mChannelItem.getDescription();
        // Wraps the post's HTML in the template and loads it with no base URL.
        if (description != null && !TextUtils.isEmpty(description)) {
            mWebViewContent.loadDataWithBaseURL(null, getHtml(description), "text/html", "utf-8", null);
        }
        // An upload flag of "False", in any letter case, hides the whole comments section. Any
        // other value rebuilds the comment list.
        if (mChannelItem.upload.equalsIgnoreCase("False")) {
            mCommentsContainer.setVisibility(View.GONE);
            mCommentsPlaceHolder.setVisibility(View.GONE);
            mAddCommentButton.setVisibility(View.GONE);
        } else {
            setCommentsList();
        }
    }

    /**
     * The visibility argument only chooses fading in or out; the view's own visibility property is
     * not changed. setFillAfter keeps the final alpha once the animation ends.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    /**
     * Finds the main activity by class name and starts it with the module id and guid as extras.
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes the activities above it.
     * The buttons call this, and so does the web client, which gets this fragment as its
     * navigation controller.
     */
    @Override
    public void navigate(String moduleId, String guid) {
        Class<?> cls = null;
        try {
            cls = Class.forName("ch.nth.android.apload.main.activity.MainActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        final Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("extra_module_id", moduleId);
        intent.putExtra("extra_guid", guid);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * The date formats and translations must be ready before setData, since setData and
     * setCommentsList use both of them.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSdfTo = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        mTranslations = getProvider().getTranslations();
        setData();
    }

    /**
     * After a comment is posted successfully, the blog is fetched again without the cache so the
     * new comment reaches onBlogAvailable. The list is also flagged to refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Extras.REQUEST_ADD_COMMENT == requestCode
                && resultCode == AppCompatActivity.RESULT_OK){
            onRefresh(false);
            Prefs.setRefreshList(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Keeps the new item list and picks the entry whose guid matches mGuid, ignoring case; if
     * several match, the last one wins. If none match, the post already held stays, and setData
     * rebuilds the screen from it.
     */
    @Override
    public void onBlogAvailable(final BlogRss blogRss) {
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

    /**
     * A failed reload leaves the current content on screen unchanged.
     */
    @Override
    public void onBlogFailure(Exception e) {

    }

    /**
     * The PDF button opens the PDF viewer for this post. The add-comment button starts the comment
     * screen for a result, which onActivityResult handles under REQUEST_ADD_COMMENT.
     */
    @Override
    public void onClick(View v) {
        if (v == mOpenPdfViewerButton) {
            final String url = mChannelItem.getPdfUrl();
            startActivity(AploadPdfActivity.getLaunchIntent(getContext(), mConfig, mChannelItem.getTitle(), url, mChannelItem));
        } else if (v == mAddCommentButton) {
            startActivityForResult(BlogAddCommentActivity.getLaunchIntent(getActivity(), mConfig, mConfigItem, mChannelItem), Extras.REQUEST_ADD_COMMENT);
        }
    }

    /**
     * On phones, the host activity follows the sensor orientation. The arguments from newInstance
     * are read back here, and the status bar colour is derived from the nav bar colour. A details
     * event is tracked only when the post has a title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        final Bundle bundle = getArguments();
        if (bundle != null) {
            mConfig = (Config) bundle.getSerializable("extra_config");
            mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
            mChannelItem = (ChannelItem) bundle.getSerializable("extra_channel_item");
            mStatusBarColor = Utils.parseColor(mConfig.getNavBarColor());
        }
        if (mChannelItem != null) {
            mGuid = mChannelItem.getGuid();
            if (!TextUtils.isEmpty(mChannelItem.getTitle())) {
                Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "details", mChannelItem.getTitle());
            }
        }
    }

    /**
     * Inflates the share and like items only when a post is present. It then translates their
     * titles and tints their icons with the config label colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mChannelItem != null) {
            inflater.inflate(R.menu.menu_blog_details, menu);

            menu.findItem(R.id.menu_blog_share).setTitle(mTranslations.get("blog.details.share.title"));
            menu.findItem(R.id.menu_blog_like).setTitle(mTranslations.get("blog.details.like.title"));

            Display.tintMenuItems(menu.findItem(R.id.menu_blog_share).getIcon(), Utils.parseColor(mConfig.getLabelColor()));
            Display.tintMenuItems(menu.findItem(R.id.menu_blog_like).getIcon(), Utils.parseColor(mConfig.getLabelColor()));
        }
    }

    /**
     * Binds every view and styles the buttons from the config. It also sets up the WebView and its
     * client, installs the toolbar as the support action bar, and subscribes to app-bar offset
     * changes. Data is filled in later by setData.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_blog_details, container, false);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.blog_details_appbar);
        mCollapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.blog_details_collapsing_toolbar);
        mViewPager = (ViewPager) view.findViewById(R.id.blog_details_image_adapter);
        mGradientView = view.findViewById(R.id.blog_details_gradient_view);
        mTitleContainer = (LinearLayout) view.findViewById(R.id.blog_details_title_container);
        mPhotoIconImage = (ImageView) view.findViewById(R.id.blog_details_gallery_icon_image);
        mPhotoIconImage.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white));
        mNumericPageIndicator = (NumericPageIndicator) view.findViewById(R.id.blog_details_numeric_page_indicator);
        mLikesImage = (ImageView) view.findViewById(R.id.blog_details_likes_image);
        mLikesImage.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white));
        mLikesCount = (TextView) view.findViewById(R.id.blog_details_likes_count);
        mDate = (TextView) view.findViewById(R.id.blog_details_date);
        mTitle = (TextView) view.findViewById(R.id.blog_details_title);
        mPlaceholderImage = (ImageView) view.findViewById(R.id.blog_details_placeholder_image);

        mToolbar = (Toolbar) view.findViewById(R.id.blog_details_toolbar);
        mToolbarTitle = (TextView) view.findViewById(R.id.blog_details_toolbar_title);
        // Tapping the toolbar text behaves like the back key.
        mToolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // Reads the theme's action bar height in pixels, and recycles the TypedArray once the
        // value is taken.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) typedArray.getDimension(0, 0.0f);
        typedArray.recycle();

        // On Lollipop and later, 24dp for the status bar is added to the top padding. For example,
        // if the action bar is 168px and 24dp is 72px, the pager starts 240px from the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = (int) Utils.dpToPx(getActivity(), 24.0f);
            actionBarSize += statusBarHeight;
            mViewPager.setPadding(mViewPager.getPaddingLeft(), actionBarSize, mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
        } else {
            mViewPager.setPadding(mViewPager.getPaddingLeft(), actionBarSize, mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
        }
        // The gradient overlay and placeholder take the same top padding, plus the pager's side
        // and bottom padding, so all three line up.
        mGradientView.setPadding(mViewPager.getPaddingLeft(), actionBarSize, mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
        mPlaceholderImage.setPadding(mViewPager.getPaddingLeft(), actionBarSize, mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());

        mTopTextButton = (TextView) view.findViewById(R.id.top_text_button);
        mBottomTextButton = (TextView) view.findViewById(R.id.bottom_text_button);
        // The link buttons are set up from the post passed in the arguments.
        if (mChannelItem != null && mChannelItem.getButton() != null) {
            addTopAndBottomButtons(mTopTextButton, mBottomTextButton, mChannelItem, mConfig);
        }

        mPullToLoadLayout = (PullToLoadLayout) view.findViewById(R.id.blog_details_pull_load_layout);
        mPullIndicatorBottom = (PullIndicatorRelativeLayout) view.findViewById(R.id.blog_details_pull_indicator_bottom);
        mPullTextBottom = (TextView) view.findViewById(R.id.blog_details_pull_text_bottom);

        mPdfButtonContainer = (LinearLayout) view.findViewById(R.id.blog_details_pdf_button_container);
        mOpenPdfViewerButton = (Button) view.findViewById(R.id.blog_details_open_pdf_viewer_button);

        mWebViewContent = (WebView) view.findViewById(R.id.blog_details_web_view);
        // The web client gets this fragment as its navigation controller, so links in the body can
        // reach navigate.
        final WebAploadClient webAploadClient = new WebAploadClient(getContext(), Utils.getDefaultWebBundle(mConfig));
        webAploadClient.setNavigationController(this);
        mWebViewContent.setWebViewClient(webAploadClient);

        mCommentsContainer = (LinearLayout) view.findViewById(R.id.blog_details_comments_title_container);
        mCommentsLabel = (TextView) view.findViewById(R.id.blog_details_comments_label);
        mCommentsCount = (TextView) view.findViewById(R.id.blog_details_comments_count);
        mAddCommentButton = (Button) view.findViewById(R.id.blog_details_add_comment_button);
        mCommentsPlaceHolder = (LinearLayout) view.findViewById(R.id.blog_details_comments_placeholder);
        // Mutates the comment button's background before tinting it, so the colour applies only to
        // this instance.
        final GradientDrawable gradientDrawable = (GradientDrawable) mAddCommentButton.getBackground();
        gradientDrawable.mutate();
        gradientDrawable.setColor(Utils.parseColor(mConfig.getNavBarColor()));
        mAddCommentButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));

        mOpenPdfViewerButton.setOnClickListener(this);
        mAddCommentButton.setOnClickListener(this);

        // Only the bottom edge can be pulled, and onOffsetChanged decides when that is allowed.
        mPullToLoadLayout.setEnabledPullTop(false);
        mPullToLoadLayout.setOnRefreshListener(this);

        mToolbar.setTitle(null);

        mCollapsingToolbar.setTitleEnabled(false);
        mToolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));

        // Puts the rotation drawable above the bottom pull text, so it turns as the pull
        // progresses.
        rotateDrawable = (RotateDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.rotation_animation);
        mPullTextBottom.setCompoundDrawablesWithIntrinsicBounds(null, rotateDrawable, null, null);

        final WebSettings webSettings = mWebViewContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);

        // Sets the initial status bar colour, which onOffsetChanged later fades as the bar
        // collapses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getActivity().getWindow();
            if (window != null) {
                window.setStatusBarColor(mStatusBarColor);
            }
        }

        if (mAppBarLayout != null) {
            mAppBarLayout.addOnOffsetChangedListener(this);
        }

        // The toolbar becomes the support action bar with its own title hidden, because
        // mToolbarTitle shows the title instead.
        if (mToolbar != null) {
            activity.setSupportActionBar(mToolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        if (activity.getSupportActionBar() != null) {
            Display.tintBackIconAndTitle(activity, mConfig);
        }
        // Starts with the module title, which matches mIsTheTitleVisible being false.
        mToolbarTitle.setText(mConfigItem.getTitle());

        return view;
    }

    /**
     * The collapsed fraction is the absolute offset divided by the total scroll range. For
     * example, a range of 600 and an offset of -450 gives 0.75. The title block fades out, the
     * toolbar text stays the same, and alpha becomes (int)(255 - 191.25) = 63.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
        final int maxScroll = appBarLayout.getTotalScrollRange();
        final float percentage = (float) Math.abs(offset) / (float) maxScroll;

        // Bottom pull is turned on only when the bar is exactly fully collapsed and this is not
        // the last item. Any smaller fraction turns it off again.
        if (percentage == 1f) {
            mPullToLoadLayout.setEnabledPullBottom(true);
            if (mPullListener != null) {
                if (mPullListener.isLastItem()) {
                    mPullToLoadLayout.setEnabledPullBottom(false);
                }
            }
        } else {
            mPullToLoadLayout.setEnabledPullBottom(false);
        }
        // With a media header, the toolbar background, play icon and status bar fade together, and
        // the clamp keeps alpha within 0..255. Without a header, only the toolbar text switch
        // runs.
        if (mViewPager.getVisibility() == View.VISIBLE) {
            handleAlphaOnTitle(percentage);
            handleToolbarTitleVisibility(percentage);
            int a = (int) (255 - (255 * percentage));
            if (a < 0) a = 0;
            if (a > 255) a = 255;
            final int alpha = a;
            int statusBarAlpha = ColorUtils.setAlphaComponent(mStatusBarColor, alpha);
            mToolbar.getBackground().setAlpha(alpha);
            if (mImagePagerAdapter != null) {
                ImageView imageView = mImagePagerAdapter.getPlayImageView();
                if (imageView != null) {
                    imageView.setImageAlpha(alpha);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getActivity().getWindow();
                if (window != null) {
                    window.setStatusBarColor(statusBarAlpha);
                }
            }
            // A transparent scrim stops the collapsing toolbar from drawing over the status bar
            // colour set just above.
            mCollapsingToolbar.setStatusBarScrimColor(Color.TRANSPARENT);
        } else {
            handleToolbarTitleVisibility(percentage);
        }
    }

    /**
     * Liking posts to the domain plus the like URL, records the article locally and invalidates
     * the menu, so onPrepareOptionsMenu disables the like item. The shown count then rises by one
     * from the feed value; "4" shows 5. When the feed has no likes text, the method returns before
     * touching the count views.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_blog_share) {
            startActivity(createShareIntent());
            return true;
        } else if (item.getItemId() == R.id.menu_blog_like) {
            Prefs.setRefreshList(true);
            String likeUrl = mConfig.getDomain() + mConfig.getLikeUrl();
            getProvider().postArticleLiked(likeUrl, mArticle);
            LikedArticlesManager.getInstance(getActivity()).appendLikedArticle(mArticle);
            getActivity().supportInvalidateOptionsMenu();
            int likesInt = 0;
            if (!TextUtils.isEmpty(mChannelItem.getLikes())) {
                likesInt = Integer.parseInt(mChannelItem.getLikes());
            }
            if (TextUtils.isEmpty(mChannelItem.getLikes()) && likesInt == 0) {
                return super.onOptionsItemSelected(item);
            }
            try {
                likesInt = Integer.parseInt(mChannelItem.getLikes());
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString());
            }
            mLikesCount.setVisibility(View.VISIBLE);
            mLikesImage.setVisibility(View.VISIBLE);
            mLikesCount.setText(String.valueOf(likesInt + 1));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the WebView together with the fragment, and onResume resumes it.
     */
    @Override
    public void onPause() {
        mWebViewContent.onPause();
        super.onPause();
    }

    /**
     * Share is removed for posts whose public flag is "False". Like is removed when there is no
     * like URL or liking is turned off for the module or the post. A post already liked keeps a
     * disabled like item tinted with the accent colour.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mChannelItem == null) {
            return;
        }
        if (mChannelItem.getPublicStr().equalsIgnoreCase("False")) {
            menu.removeItem(R.id.menu_blog_share);
        }
        String likeUrl = mConfig.getLikeUrl();
        if (TextUtils.isEmpty(likeUrl) || mConfigItem.like.equalsIgnoreCase("false") || mChannelItem.likeEnabled.equalsIgnoreCase("false")) {
            menu.removeItem(R.id.menu_blog_like);
        } else if (LikedArticlesManager.getInstance(getActivity()).isArticleLiked(mArticle)) {
            menu.findItem(R.id.menu_blog_like).setEnabled(false);
            Display.tintMenuItems(menu.findItem(R.id.menu_blog_like).getIcon(), ContextCompat.getColor(getActivity(), R.color.colorAccent));
            Log.d(TAG, "onPrepareOptionsMenu: Article already liked");
        }
    }

    /**
     * Progress from 0 to 1 maps to drawable levels 0 to 10000, and slides the indicator up from
     * its full height to 0. For example, 0.5 on a 120px indicator gives level 5000 and a 60px
     * shift. The release label appears only at a progress of exactly 1.
     */
    @Override
    public void onPullToTriggerUpdate(int direction, float progress, int verticalTranslation, boolean willTriggerOnRelease) {
        rotateDrawable.setLevel((int) (progress * 10_000));
        mPullIndicatorBottom.setTranslationY((1f - progress) * mPullIndicatorBottom.getHeight());
        mPullTextBottom.setText(progress == 1.0 ? mTranslations.get("blog.details.load.more.label.release") : mTranslations.get("blog.details.load.more.label.pull"));
    }

    /**
     * Passes the completed pull to the host through the PullListener, if one is set.
     */
    @Override
    public void onPullTriggered(int direction) {
        if (mPullListener != null) {
            mPullListener.onPullTriggered(direction);
        }
    }

    /**
     * Asks the provider for the blog with this fragment as listener. The result arrives in
     * onBlogAvailable or onBlogFailure.
     */
    public void onRefresh(boolean allowCached) {
        getProvider().getBlog(allowCached, this, mConfigItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebViewContent.onResume();
    }

    /**
     * Should be set before setData runs, so the last-item check can disable bottom pull at the
     * start.
     */
    public void setPullListener(PullListener pullListener) {
        mPullListener = pullListener;
    }
}
