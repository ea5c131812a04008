/*
 * Shows the details of one calendar event and lets the user subscribe to it, open its PDF or image
 * gallery, save it to the device calendar and move to the neighbouring event. onCreate reads the
 * config, config item and event from the arguments, and onCreateView binds the views and
 * configures the WebView and pull layout. onActivityCreated then loads the first enclosure image
 * with Glide, or skips it, and calls setupLayouts to fill every view. The subscribe button drives
 * registerToEvent, which posts through the provider and updates the event item, button and host
 * list. Moving to another event is left to a PullListener supplied by the host, reached by pulling
 * or by tapping an indicator.
 */
package ch.nth.android.apload.calendar.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.nth.android.apload.calendar.R;
import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.fragment.OnDialogClickListener;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.PermissionUtils;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.common.web.WebAploadClient;
import ch.nth.android.apload.common.web.WebBundle;
import ch.nth.android.apload.gallery.GalleryDetailsPagerActivity;
import ch.nth.android.support.v14.widget.PullIndicatorRelativeLayout;
import ch.nth.android.support.v14.widget.PullToLoadLayout;
import ch.nth.oknet.ResponseCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CalendarDetailsFragment extends AploadBaseFragment implements View.OnClickListener, NavigationController, PullToLoadLayout.Listener {
    /**
     * Used only as the log tag when calendar permission is denied.
     */
    private static final String TAG = CalendarDetailsFragment.class.getSimpleName();

    /**
     * Form parameter names sent with every subscribe request built by getParams; the access token
     * value comes from Prefs.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ACCESS_TOKEN = "hast";

    /**
     * View references bound in onCreateView; they stay null until it runs, and setupLayouts and
     * the subscribe callbacks use them without null checks.
     */
    private ProgressBar mProgressBar;
    private PullToLoadLayout mPullToLoadLayout;
    private PullIndicatorRelativeLayout mPullIndicatorBottomMobile;
    private TextView mPullTextBottomMobile;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mSubtitle;
    /**
     * setupLayouts hides exactly one of this container and mSingleDateContainer, depending on
     * whether the event spans two distinct moments.
     */
    private View mMultipleDateContainer;
    private TextView mMultipleDateStartText;
    private TextView mMultipleDateStart;
    private TextView mMultipleDateTimeStart;
    private TextView mMultipleDateEndText;
    private TextView mMultipleDateEnd;
    private TextView mMultipleDateTimeEnd;
    private View mSingleDateContainer;
    private TextView mSingleDateStart;
    private TextView mSingleDateStartText;
    private TextView mSingleDateStartTime;
    private TextView mSingleDateEndText;
    private TextView mSingleDateEndTime;
    private WebView mWebView;
    /**
     * Holds the tap-to-navigate previous and next indicators; it is hidden on phones, where
     * mPullIndicatorBottomMobile is used instead.
     */
    private View mTabletPullContainer;
    private PullIndicatorRelativeLayout mPullIndicatorPrevious;
    private TextView mPullPreviousText;
    private PullIndicatorRelativeLayout mPullIndicatorNext;
    private TextView mPullNextText;
    private Button mSubscribeButton;
    private Button mOpenPdfButton;
    private ProgressBar mSubscribeProgress;
    private View mSingleDateLine;

    /**
     * Set in onAttach, so it is ready before onCreateView and setupLayouts branch on it.
     */
    private boolean isTablet;
    private View mGradientView;

    /**
     * mConfigItem and mEventItem come from the fragment arguments in onCreate; mEventItem is also
     * updated in place after each successful subscribe request.
     */
    private ConfigItem mConfigItem;
    private EventItem mEventItem;

    private String mGuid;

    /**
     * Cached article template; it holds an empty string after a read failure, and because getHtml
     * treats empty as unloaded, the next call tries to read the resource again.
     */
    private String mBaseHtml;

    /**
     * Cached in onAttach and used for resources and for starting the gallery activity.
     */
    private Context mContext;
    private Config mConfig;

    /**
     * Supplied by the host through setPullListener; while it is null, pulls and indicator taps do
     * nothing and no indicator is hidden at the list ends.
     */
    private PullListener mPullListener;
    /**
     * Shown above the mobile pull text; its level follows pull progress in onPullToTriggerUpdate.
     */
    private RotateDrawable rotateDrawable;

    /**
     * Fetched in onCreate, before any view code runs; every visible label is looked up in it by
     * key.
     */
    private Translation mTranslations;

    public CalendarDetailsFragment() {
    }

    /**
     * Lazily reads the raw article template into memory in 4096-byte chunks, then substitutes the
     * event description into its placeholder. It is synchronized so the lazy fill of mBaseHtml is
     * not done twice at once. For a template "<body>###_news_details_body_text_###</body>" and
     * description "<p>Hi</p>", the result is "<body><p>Hi</p></body>".
     */
    private synchronized String getHtml(String description) {
        if (TextUtils.isEmpty(mBaseHtml)) {
            InputStream in = mContext.getResources().openRawResource(R.raw.article);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            try {
                while ((len = in.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                mBaseHtml = outStream.toString();
            } catch (IOException e) {
                mBaseHtml = "";
            } finally {
                // The raw resource stream is closed whether the read finished or threw.
                IOUtils.closeQuietly(in);
            }
        }

        // When the template could not be read, the bare description is shown without the
        // surrounding article markup.
        if (TextUtils.isEmpty(mBaseHtml)) {
            return description;
        }

        // String.replace substitutes every occurrence of the placeholder, not just the first.
        return mBaseHtml.replace("###_news_details_body_text_###", description);
    }

    /**
     * Builds the subscribe request body for the current event. Only the exact status "register"
     * maps to "1", and any other value, such as "unregister", maps to "0". Requires mEventItem to
     * be set.
     */
    private HashMap<String, String> getParams(@NonNull String status) {
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_ID, mEventItem.getGuid());
        map.put(KEY_STATUS, TextUtils.equals(status, "register") ? "1" : "0");
        map.put(KEY_ACCESS_TOKEN, Prefs.getAccessToken());
        return map;
    }

    /**
     * Stores the three objects as Serializable arguments under the same keys that onCreate reads
     * back. The gallery intent in onClick uses the same keys.
     */
    public static CalendarDetailsFragment newInstance(Config config, ConfigItem item, EventItem eventItem) {
        Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", item);
        args.putSerializable("extra_event_item", eventItem);
        CalendarDetailsFragment fragment = new CalendarDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a subscribe or unsubscribe request chosen by the event's current registration state.
     * REGISTERED unregisters, and UNREGISTERED and UNAVAILABLE register directly. UNDEFINED first
     * asks the user, where the positive button registers and the negative one unregisters. Each
     * path swaps the button for a spinner, and on failure it restores the button with state
     * unchanged. On success it updates the event item, button label and colour, then calls
     * refreshLists.
     */
    private void registerToEvent() {
        if (mEventItem.getRegistered() == EventItem.RegisterStatus.REGISTERED) {
            mSubscribeButton.setVisibility(View.INVISIBLE);
            mSubscribeProgress.setVisibility(View.VISIBLE);
            // getParams("unregister") sends status "0".
            getProvider().postEventSubscribe(mConfigItem, getParams("unregister"), new ResponseCallback<String>() {
                @Override
                public void onFailure(Request request, Exception e) {
                    mSubscribeProgress.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(Response response, String html) {
                    // Local state changes only after the server answers, so a failed request
                    // leaves the item and label as they were.
                    mEventItem.setRegistered(EventItem.RegisterStatus.UNREGISTERED);
                    mEventItem.setEventSubscribed("false");
                    mSubscribeButton.setText(mTranslations.get("calendar.subscribe"));

                    // The background is assumed to be a GradientDrawable; mutate() gives this
                    // button its own drawable state, so setColor does not recolour other views
                    // sharing the same background.
                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_unregistered_color));
                    mSubscribeProgress.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    refreshLists();
                }
            });
        } else if (mEventItem.getRegistered() == EventItem.RegisterStatus.UNREGISTERED) {
            mSubscribeButton.setVisibility(View.INVISIBLE);
            mSubscribeProgress.setVisibility(View.VISIBLE);
            // getParams("register") sends status "1".
            getProvider().postEventSubscribe(mConfigItem, getParams("register"), new ResponseCallback<String>() {
                @Override
                public void onFailure(Request request, Exception e) {
                    mSubscribeProgress.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(Response response, String html) {
                    mEventItem.setRegistered(EventItem.RegisterStatus.REGISTERED);
                    mEventItem.setEventSubscribed("true");
                    mSubscribeButton.setText(mTranslations.get("calendar.unsubscribe"));

                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_registered_color));

                    // After registering, the uploader page opens in WebActivity only when the
                    // event has a non-empty uploader URL and its upload flag equals "true",
                    // ignoring case. upload must be non-null whenever uploader is non-empty.
                    if (!TextUtils.isEmpty(mEventItem.uploader) && mEventItem.upload.equalsIgnoreCase("true")) {
                        Uri uploaderUri = Uri.parse(mEventItem.uploader);
                        Intent intent = WebActivity.getLaunchIntent(getActivity(), mConfig, new WebBundle(uploaderUri.toString(), ""));
                        startActivity(intent);
                    }

                    // When an uploader URL exists, the button is left invisible after registering;
                    // it comes back only for events without one.
                    if (TextUtils.isEmpty(mEventItem.uploader)) {
                        mSubscribeButton.setVisibility(View.VISIBLE);
                    }
                    mSubscribeProgress.setVisibility(View.GONE);
                    refreshLists();
                }
            });
        } else if (mEventItem.getRegistered() == EventItem.RegisterStatus.UNDEFINED) {
            mSubscribeButton.setVisibility(View.INVISIBLE);
            mSubscribeProgress.setVisibility(View.VISIBLE);
            // The dialog's positive label is the subscribe text and its negative label the
            // unsubscribe text, so the user's choice decides the request sent.
            showAlertDialog(getActivity(), mTranslations.get("calendar.subscribeAlert.title"), mTranslations.get("calendar.subscribeAlert.message"), mTranslations.get("calendar.subscribe"), mTranslations.get("calendar.unsubscribe"), "", new OnDialogClickListener() {
                @Override
                public void onPositiveBtnClicked() {
                    getProvider().postEventSubscribe(mConfigItem, getParams("register"), new ResponseCallback<String>() {
                        @Override
                        public void onFailure(Request request, Exception e) {
                            mSubscribeProgress.setVisibility(View.GONE);
                            mSubscribeButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onResponse(Response response, String html) {
                            mEventItem.setRegistered(EventItem.RegisterStatus.REGISTERED);
                            mEventItem.setEventSubscribed("true");
                            mSubscribeButton.setText(mTranslations.get("calendar.unsubscribe"));

                            GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                            drawable.mutate();
                            drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_registered_color));
                            if (TextUtils.isEmpty(mEventItem.uploader)) {
                                mSubscribeButton.setVisibility(View.VISIBLE);
                            }
                            mSubscribeProgress.setVisibility(View.GONE);
                            refreshLists();

                            // In this branch the uploader page is launched after the list refresh,
                            // whereas the direct register branches launch it first.
                            if (!TextUtils.isEmpty(mEventItem.uploader) && mEventItem.upload.equalsIgnoreCase("true")) {
                                Uri uploaderUri = Uri.parse(mEventItem.uploader);
                                Intent intent = WebActivity.getLaunchIntent(getActivity(), mConfig, new WebBundle(uploaderUri.toString(), ""));
                                startActivity(intent);
                            }
                        }
                    });
                }

                @Override
                public void onNegativeBtnClicked() {
                    getProvider().postEventSubscribe(mConfigItem, getParams("unregister"), new ResponseCallback<String>() {
                        @Override
                        public void onFailure(Request request, Exception e) {
                            mSubscribeProgress.setVisibility(View.GONE);
                            mSubscribeButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onResponse(Response response, String html) {
                            mEventItem.setRegistered(EventItem.RegisterStatus.UNREGISTERED);
                            mEventItem.setEventSubscribed("false");
                            mSubscribeButton.setText(mTranslations.get("calendar.subscribe"));

                            GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                            drawable.mutate();
                            drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_unregistered_color));
                            mSubscribeProgress.setVisibility(View.GONE);
                            mSubscribeButton.setVisibility(View.VISIBLE);
                            refreshLists();
                        }
                    });
                }

                @Override
                public void onNeutralBtnClicked() {
                }
            });
        } else if (mEventItem.getRegistered() == EventItem.RegisterStatus.UNAVAILABLE) {
            // An UNAVAILABLE event is registered without asking, with the same success handling as
            // the UNREGISTERED branch.
            mSubscribeButton.setVisibility(View.INVISIBLE);
            mSubscribeProgress.setVisibility(View.VISIBLE);
            getProvider().postEventSubscribe(mConfigItem, getParams("register"), new ResponseCallback<String>() {
                @Override
                public void onFailure(Request request, Exception e) {
                    mSubscribeProgress.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(Response response, String html) {
                    mEventItem.setRegistered(EventItem.RegisterStatus.REGISTERED);
                    mEventItem.setEventSubscribed("true");
                    mSubscribeButton.setText(mTranslations.get("calendar.unsubscribe"));

                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_registered_color));

                    if (!TextUtils.isEmpty(mEventItem.uploader) && mEventItem.upload.equalsIgnoreCase("true")) {
                        Uri uploaderUri = Uri.parse(mEventItem.uploader);
                        Intent intent = WebActivity.getLaunchIntent(getActivity(), mConfig, new WebBundle(uploaderUri.toString(), ""));
                        startActivity(intent);
                    }

                    if (TextUtils.isEmpty(mEventItem.uploader)) {
                        mSubscribeButton.setVisibility(View.VISIBLE);
                    }
                    mSubscribeProgress.setVisibility(View.GONE);
                    refreshLists();
                }
            });
        }
    }

    /**
     * Below Android M, calendar permissions come from the manifest, so nothing is requested here.
     * The request code must match the check in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                // Only the "yes" button leads to the system permission prompt; "no" leaves the
                // permissions ungranted, so no event is added.
                showAlertDialog(getActivity(), mTranslations.get("calendar.permission.request.title"), mTranslations.get("calendar.permission.request.calendar.allow.permission"), mTranslations.get("dialog_yes"), mTranslations.get("dialog_no"), "", new OnDialogClickListener() {
                    @Override
                    public void onPositiveBtnClicked() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(PermissionUtils.CALENDAR_PERMISSIONS, PermissionUtils.CALENDAR_PERMISSION_RESULT);
                        }
                    }

                    @Override
                    public void onNegativeBtnClicked() {

                    }

                    @Override
                    public void onNeutralBtnClicked() {

                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(PermissionUtils.CALENDAR_PERMISSIONS, PermissionUtils.CALENDAR_PERMISSION_RESULT);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setTitleAndSubtitleTextAppearance(int titleTextAppearance, int subtitleTextAppearance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mTitle != null) {
                mTitle.setTextAppearance(getActivity(), titleTextAppearance);
            }
            if (mSubtitle != null && mSubtitle.getVisibility() == View.VISIBLE) {
                mSubtitle.setTextAppearance(getActivity(), subtitleTextAppearance);
            }
        } else {
            if (mTitle != null) {
                mTitle.setTextAppearance(titleTextAppearance);
            }
            if (mSubtitle != null && mSubtitle.getVisibility() == View.VISIBLE) {
                mSubtitle.setTextAppearance(subtitleTextAppearance);
            }
        }
    }

    /**
     * Fills every content view from mEventItem and finally swaps the progress bar for the content.
     * When mEventItem is null it does nothing, so the progress bar stays visible. It is called
     * from onActivityCreated, either directly or from a Glide callback, so views and translations
     * must already exist.
     */
    private void setupLayouts() {
        if (mEventItem != null) {
            String body = mEventItem.description;
            // An empty description leaves the WebView blank; a null base URL loads the HTML
            // without a page origin.
            if (body != null && !TextUtils.isEmpty(body)) {
                mWebView.loadDataWithBaseURL(null, getHtml(body), "text/html", "utf-8", null);
            }

            mTitle.setText(mEventItem.title);

            if (!TextUtils.isEmpty(mEventItem.subtitle)) {
                mSubtitle.setText(mEventItem.subtitle);
            } else {
                mSubtitle.setVisibility(View.GONE);
            }
            mSingleDateStartText.setText(mTranslations.get("calendar.details.start"));
            mSingleDateEndText.setText(mTranslations.get("calendar.details.end"));
            mMultipleDateStartText.setText(mTranslations.get("calendar.details.start"));
            mMultipleDateEndText.setText(mTranslations.get("calendar.details.end"));
            // Uses the single-moment layout when the end is empty, when start and end are
            // identical, or when both fall on the same day and either share the time or the end
            // has no time part. For example, 10:00 to 12:00 on one day shows the start and end
            // rows. 10:00 to 10:00 on one day, or an end without a time, shows only the start.
            // getEventEndDateTime() must not return null here.
            if (mEventItem.getEventEndDateTime().isEmpty()
                    || TextUtils.equals(mEventItem.getEventStartDateTime(), mEventItem.getEventEndDateTime())
                    || (TextUtils.equals(mEventItem.getStartDateOnly(), mEventItem.getEndDateOnly()) && (TextUtils.equals(mEventItem.getEventStartTime(), mEventItem.getEventEndTime()) || !mEventItem.doesEndDateContainTime()))) {
                // In the single layout, only the start date and time are shown; the end time,
                // separator line and end label are hidden.
                mMultipleDateContainer.setVisibility(View.GONE);
                String time = mEventItem.getEventStartTime();
                String date = mEventItem.getStartDateOnly();

                mSingleDateStart.setText(date);
                mSingleDateStartTime.setText(time);
                mSingleDateEndTime.setVisibility(View.GONE);
                mSingleDateLine.setVisibility(View.GONE);
                mSingleDateEndText.setVisibility(View.GONE);
            } else {
                mSingleDateContainer.setVisibility(View.GONE);

                String startDate = mEventItem.getStartDateOnly();
                String endDate = mEventItem.getEndDateOnly();

                String startTime = mEventItem.getEventStartTime();
                String endTime = mEventItem.getEventEndTime();

                mMultipleDateStart.setText(startDate);
                mMultipleDateEnd.setText(endDate);

                mMultipleDateTimeStart.setText(startTime);
                mMultipleDateTimeEnd.setText(endTime);


            }

            // At either end of the list, the listener's answers disable pulling that way and hide
            // the matching tap indicator. The top pull is already off from onCreateView, so only
            // the indicator changes there.
            if (mPullListener != null) {
                if (mPullListener.isLastItem()) {
                    mPullToLoadLayout.setEnabledPullBottom(false);
                    mPullIndicatorNext.setVisibility(View.GONE);
                }
                if (mPullListener.isFirstItem()) {
                    mPullToLoadLayout.setEnabledPullTop(false);
                    mPullIndicatorPrevious.setVisibility(View.GONE);
                }
            }

            // Tablets navigate with the previous and next tap indicators; phones use the bottom
            // pull indicator only.
            if (isTablet) {
                mPullIndicatorBottomMobile.setVisibility(View.GONE);
                mPullNextText.setText(mTranslations.get("calendar.details.next.event"));
                mPullPreviousText.setText(mTranslations.get("calendar.details.previous.event"));
            } else {
                mTabletPullContainer.setVisibility(View.GONE);
                mPullTextBottomMobile.setText(mTranslations.get("calendar.details.load.more.label.pull"));
            }

            // The PDF button takes its label from the event, its text colour from the config label
            // colour and its fill from the nav bar colour.
            if (mEventItem.containsPdf()) {
                mOpenPdfButton.setVisibility(View.VISIBLE);
                mOpenPdfButton.setText(mEventItem.getPdfTitle());
                mOpenPdfButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));

                GradientDrawable drawable = (GradientDrawable) mOpenPdfButton.getBackground();
                drawable.mutate();
                drawable.setColor(Utils.parseColor(mConfig.getNavBarColor()));
            } else {
                mOpenPdfButton.setVisibility(View.GONE);
            }

            // The subscribe button appears only for an authorized user, an event whose upload flag
            // is not "false", and a config item with a non-empty upload URL; otherwise it is
            // removed from the layout. mEventItem.upload must be non-null here.
            if (Prefs.isAuthorized() && !mEventItem.upload.equalsIgnoreCase("false") && !TextUtils.isEmpty(mConfigItem.upload.getUrl())) {

                if (mEventItem.getRegistered() == EventItem.RegisterStatus.REGISTERED) {
                    mSubscribeButton.setText(mTranslations.get("calendar.unsubscribe"));

                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_registered_color));
                } else if (mEventItem.getRegistered() == EventItem.RegisterStatus.UNREGISTERED) {
                    mSubscribeButton.setText(mTranslations.get("calendar.subscribe"));

                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_unregistered_color));
                } else if ((mEventItem.getRegistered() == EventItem.RegisterStatus.UNDEFINED) || (mEventItem.getRegistered() == EventItem.RegisterStatus.UNAVAILABLE)) {
                    mSubscribeButton.setText(mTranslations.get("calendar.subscribeUnsubscribe"));

                    GradientDrawable drawable = (GradientDrawable) mSubscribeButton.getBackground();
                    drawable.mutate();
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.calendar_button_undefined_color));
                }
            } else {
                mSubscribeButton.setVisibility(View.GONE);
            }

            // The content is revealed only at this point, after every view has been filled.
            mProgressBar.setVisibility(View.GONE);
            mPullToLoadLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void navigate(String moduleId, String info) {
        Class mainActivityClass = null;
        try {
            mainActivityClass = Class.forName("ch.nth.android.apload.main.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), mainActivityClass);
        intent.putExtra("extra_module_id", moduleId);
        intent.putExtra("extra_guid", info);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mEventItem != null) {
            // Enables the options menu on every device here, while onCreate enables it only on
            // phones.
            setHasOptionsMenu(true);

            if ((mEventItem.getEnclosure() != null) && (!mEventItem.getEnclosure().isEmpty())) {
                ChannelItemEnclosure mediaItem = mEventItem.getEnclosure().get(0);
                String thumbnailUrl = mediaItem.getUrl();
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    Glide.with(getActivity())
                            .load(thumbnailUrl)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    mImage.setVisibility(View.GONE);
                                    mGradientView.setVisibility(View.GONE);
                                    setupLayouts();
                                    setTitleAndSubtitleTextAppearance(R.style.CalendarDetailsTitleBig, R.style.CalendarDetailsSubtitleBig);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    setupLayouts();
                                    setTitleAndSubtitleTextAppearance(R.style.CalendarDetailsTitleSmall, R.style.CalendarDetailsSubtitleSmall);
                                    return false;
                                }
                            })
                            .into(mImage);
                    // Returns so the no-image fallback below does not also run while the image is
                    // loading.
                    return;
                }
            }
            mImage.setVisibility(View.GONE);
            mGradientView.setVisibility(View.GONE);
            setupLayouts();
            setTitleAndSubtitleTextAppearance(R.style.CalendarDetailsTitleBig, R.style.CalendarDetailsSubtitleBig);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        isTablet = Utils.isTablet(context);
    }

    @Override
    public void onClick(View v) {
        if (v == mSubscribeButton) {
            if (Utils.isConnectedToInternet(getActivity())) {
                registerToEvent();
            } else {
                Toast.makeText(getActivity(), mTranslations.get("internet_connection_error"), Toast.LENGTH_SHORT).show();
            }
        } else if (v == mPullIndicatorNext) {
            onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        } else if (v == mPullIndicatorPrevious) {
            onPullTriggered(PullToLoadLayout.SIDE_TOP);
        } else if (v == mOpenPdfButton) {
            String pdfUrl = mEventItem.getPdfUrl();
            startActivity(AploadPdfActivity.getLaunchIntent(getContext(), mConfig, mEventItem.title, pdfUrl));
        } else if (v == mImage) {
            Intent intent = new Intent(mContext, GalleryDetailsPagerActivity.class);
            intent.putExtra("extra_config", mConfig);
            intent.putExtra("extra_config_item", mConfigItem);
            intent.putExtra("extra_event_item", mEventItem);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");
            mEventItem = (EventItem) args.getSerializable("extra_event_item");
        }

        if (mEventItem != null) {
            mGuid = mEventItem.getGuid();
            if (!TextUtils.isEmpty(mEventItem.title)) {
                Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "details", mEventItem.title);
            }
        }

        if (!Utils.isTablet(getActivity())) {
            setHasOptionsMenu(true);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        mTranslations = getProvider().getTranslations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mEventItem != null) {
            inflater.inflate(R.menu.add_to_calendar, menu);
            menu.findItem(R.id.menu_add_to_calendar).setTitle(mTranslations.get("save.to.calendar"));
            int color = 0;
            if (getActivity() != null) {
                color = Utils.parseColor(Utils.isTablet(getActivity()) && !TextUtils.isEmpty(mConfig.getDrawerIconColor()) ? mConfig.getDrawerIconColor() : mConfig.getLabelColor());
            }

            Display.tintMenuItems(menu.findItem(R.id.menu_add_to_calendar).getIcon(), color);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_details, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.calendar_details_progress_bar);
        mPullToLoadLayout = (PullToLoadLayout) v.findViewById(R.id.calendar_details_pull_load_layout);
        mPullIndicatorBottomMobile = (PullIndicatorRelativeLayout) v.findViewById(R.id.calendar_details_pull_indicator_bottom);
        mPullTextBottomMobile = (TextView) v.findViewById(R.id.calendar_details_pull_text_bottom);
        mImage = (ImageView) v.findViewById(R.id.calendar_details_image);
        mTitle = (TextView) v.findViewById(R.id.calendar_details_title);
        mSubtitle = (TextView) v.findViewById(R.id.calendar_details_subtitle);
        mMultipleDateContainer = v.findViewById(R.id.calendar_details_multiple_date_container);
        mMultipleDateStartText = (TextView) v.findViewById(R.id.calendar_details_start_text);
        mMultipleDateStart = (TextView) v.findViewById(R.id.calendar_details_date_start);
        mMultipleDateTimeStart = (TextView) v.findViewById(R.id.calendar_details_time_start);
        mMultipleDateEndText = (TextView) v.findViewById(R.id.calendar_details_end_text);
        mMultipleDateEnd = (TextView) v.findViewById(R.id.calendar_details_date_end);
        mMultipleDateTimeEnd = (TextView) v.findViewById(R.id.calendar_details_time_end);
        mSingleDateContainer = v.findViewById(R.id.calendar_details_single_date_container);
        mSingleDateStart = (TextView) v.findViewById(R.id.calendar_details_single_date_start);
        mSingleDateStartText = (TextView) v.findViewById(R.id.calendar_details_single_start_text);
        mSingleDateStartTime = (TextView) v.findViewById(R.id.calendar_details_single_time_start);
        mSingleDateEndText = (TextView) v.findViewById(R.id.calendar_details_single_end_text);
        mSingleDateEndTime = (TextView) v.findViewById(R.id.calendar_details_single_time_end);
        mWebView = (WebView) v.findViewById(R.id.calendar_details_web_view);
        mTabletPullContainer = v.findViewById(R.id.calendar_details_tablet_pull_container);
        mPullIndicatorPrevious = (PullIndicatorRelativeLayout) v.findViewById(R.id.calendar_details_pull_indicator_previous);
        mPullPreviousText = (TextView) v.findViewById(R.id.calendar_details_pull_text_previous);
        mPullIndicatorNext = (PullIndicatorRelativeLayout) v.findViewById(R.id.calendar_details_pull_indicator_next);
        mPullNextText = (TextView) v.findViewById(R.id.calendar_details_pull_text_next);
        mGradientView = v.findViewById(R.id.calendar_details_gradient_view);
        mSubscribeButton = (Button) v.findViewById(R.id.calendar_details_subscribe_button);
        mSubscribeProgress = (ProgressBar) v.findViewById(R.id.calendar_details_subscribe_progress_bar);
        mOpenPdfButton = (Button) v.findViewById(R.id.calendar_details_pdf_button);
        mSingleDateLine = v.findViewById(R.id.calendar_details_single_line);

        mOpenPdfButton.setOnClickListener(this);
        mPullIndicatorNext.setOnClickListener(this);
        mPullIndicatorPrevious.setOnClickListener(this);
        mSubscribeButton.setOnClickListener(this);
        mImage.setOnClickListener(this);

        // The web client gets this fragment as its navigation controller, so navigation it
        // requests arrives in navigate.
        WebAploadClient webClient = new WebAploadClient(getContext(), Utils.getDefaultWebBundle(mConfig));
        webClient.setNavigationController(this);

        mWebView.setWebViewClient(webClient);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);

        mPullToLoadLayout.setEnabledPullTop(false);
        if (isTablet) {
            mPullToLoadLayout.setEnabledPullBottom(false);
        }
        mPullToLoadLayout.setOnRefreshListener(this);

        rotateDrawable = (RotateDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.rotation_animation);
        // The rotate drawable sits above the mobile pull text and is turned by
        // onPullToTriggerUpdate.
        mPullTextBottomMobile.setCompoundDrawablesWithIntrinsicBounds(null, rotateDrawable, null, null);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_add_to_calendar) {
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
            } else {
                Utils.addEventToCalendar(getActivity(), mEventItem);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        mWebView.onPause();
        super.onPause();

    }

    @Override
    public void onPullToTriggerUpdate(int side, float percent, int verticalTranslation, boolean willTriggerOnRelease) {
        rotateDrawable.setLevel((int) (10000f * percent));
        mPullIndicatorBottomMobile.setTranslationY((1 - percent) * mPullIndicatorBottomMobile.getHeight());
        mPullTextBottomMobile.setText(percent == 1 ? mTranslations.get("calendar.details.load.more.label.release") : mTranslations.get("calendar.details.load.more.label.pull"));
    }

    /**
     * direction is the pull side or the tapped offset, 1 or -1. Without a listener, nothing
     * happens.
     */
    @Override
    public void onPullTriggered(int direction) {
        if (mPullListener != null) {
            mPullListener.onPullTriggered(direction);
        }
    }

    /**
     * The request code matches requestPermissions(). Denial is only logged, and no event is added.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.CALENDAR_PERMISSION_RESULT) {
            // Check if the calendar permissions have been granted
            if (PermissionUtils.verifyPermissions(grantResults)) {
                Utils.addEventToCalendar(getActivity(), mEventItem);
            } else {
                Log.d(TAG, "Calendar permission denied");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    /**
     * On phones, it only sets a preference flag so the list reloads later. On tablets, it
     * refreshes the list fragment in calendar_container immediately, and does nothing if another
     * fragment is there.
     */
    public void refreshLists() {
        if (!isTablet) {
            Prefs.setRefreshList(true);
        } else {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.calendar_container);
            //fragment != null -> used on tablet
            if (fragment != null && fragment instanceof CalendarListFragment) {
                ((CalendarListFragment)fragment).refreshList();
            }
        }
    }

    /**
     * Must be set before setupLayouts runs for the first and last checks to hide indicators; a
     * listener set later still receives pulls and taps.
     */
    public void setPullListener(PullListener listener) {
        mPullListener = listener;
    }

    /**
     * Implemented by the host that pages between events. onPullTriggered receives the
     * PullToLoadLayout side constants, and isFirstItem and isLastItem decide which directions
     * setupLayouts disables. getPosition is not called in this fragment.
     */
    public interface PullListener {
        public void onPullTriggered(int direction);
        public boolean isFirstItem();
        public boolean isLastItem();
        public int getPosition();
    }
}
