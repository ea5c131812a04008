/*
 * Shows the image attachments of one channel item or one event item as a full-screen swipeable
 * pager, with a description, an "n/total" progress ring and a toolbar offering like, share and
 * save. The arguments are read in onCreate, and the view is wired in onActivityCreated, which
 * filters out video and PDF attachments and fills the adapter. After that, every page change runs
 * updateViews and updateToolbar against mEnclosures and the pager's current item, so that list
 * must be set before any of them runs. Sharing downloads the image on a background task and builds
 * a chooser of per-app intents. Saving first asks for storage permissions and then inserts the
 * loaded bitmap into the device gallery.
 */
package ch.nth.android.apload.gallery;

import android.Manifest.permission;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.fragment.OnDialogClickListener;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.LikedImagesManager;
import ch.nth.android.apload.common.utils.PermissionUtils;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.HackyViewPager;
import ch.nth.oknet.ResponseCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to its own pager for page selection and to its own toolbar for menu clicks, and both
 * feed back into updateViews and onMenuItemClick.
 */
public class GalleryDetailsPagerFragment extends AploadBaseFragment implements ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = GalleryDetailsPagerFragment.class.getSimpleName();

    /**
     * Request code that onActivityResult matches in order to delete the content at uri.
     */
    public static final int REQUEST_SHARE_INTENT = 9;

    private Toolbar mToolbar;
    private HackyViewPager mPagerView;
    private TextView mDescriptionView;
    private CircleProgressView mProgressView;

    private View mGradientTop;
    private View mGradientBottom;

    private Translation mTranslations;

    private Config mConfig;
    private ConfigItem mConfigItem;

    private ChannelItem mChannelItem;

    private EventItem mEventItem;

    private ChannelItemEnclosure mEnclosure;
    private List<ChannelItemEnclosure> mEnclosures;

    private GalleryDetailsPagerAdapter mAdapter;

    /**
     * Start page taken from the arguments; it indexes the filtered attachment list and is 0 for
     * event items, which pass no position.
     */
    private int mPosition;
    /**
     * Last bitmap delivered by Glide for saving, overwritten on each save.
     */
    private Bitmap mBitmap;
    private Uri uri;

    /**
     * Ids of attachments liked while this fragment lives; updateToolbar adds one to the stored
     * count for these, because the count in the item's properties was read before the like.
     */
    private List<String> sessionLikedList = new ArrayList<>();

    /**
     * Compares package names case-insensitively, so only the first resolved activity of a package
     * gets an entry in the chooser list.
     */
    private boolean doesIntentListContainsPackagename(String sourcePackageName, List<LabeledIntent> intentList) {
        for (LabeledIntent intent : intentList) {
            if (intent.getSourcePackage().equalsIgnoreCase(sourcePackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the attachment URL passed to execute and then opens a share chooser; it reads
     * mEnclosure, mChannelItem, mEventItem and mTranslations from the fragment, so shareIntent
     * must set mEnclosure first.
     */
    class ShareTask extends AsyncTask<String, Void, File> {
        private final Context context;
        private String fileName;

        public ShareTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(String... strings) {
            String url = strings[0];
            // Keeps the text after the last slash as the share file name, so "a/b/pic.jpg" gives
            // "pic.jpg", and a URL with no slash keeps the whole string.
            fileName = url.substring(url.lastIndexOf('/') + 1);

            try {
                // Blocks on get(), which is allowed only because doInBackground runs off the main
                // thread; the result is Glide's cached copy at full size.
                return Glide.with(context).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            } catch (Exception e) {
                Log.w("SHARE", "Sharing " + uri + " failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // A failed download ends here, with no chooser and no message to the user, and so does
            // one that ends after the person has left the screen.
            if (file == null || !isAdded()) {
                return;
            }

            // Asks for every activity that accepts ACTION_SEND with plain text and builds a
            // separate explicit intent for each one.
            PackageManager pm = getActivity().getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            Intent intent = null;
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                intent = new Intent();
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                // For packages whose name contains one of three fragments, the image itself is
                // attached; all other targets get only the URL as plain text.
                if (packageName.contains("android.gm")) { // If Gmail shows up
                    // Renames the cached download to the original file name, so the receiver sees
                    // a real name and an extension that matches the MIME type from
                    // getImageMimeType.
                    File renameFile = new File(file.getParent(), fileName);
                    file.renameTo(renameFile);
                    // The authority is the app's package name plus ".fileprovider"; it has to
                    // match the provider the app declares, or getUriForFile throws.
                    Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", renameFile);
                    context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // A channel item's title is preferred as the subject; an event's title is used
                    // only when there is no channel item.
                    if (mChannelItem != null) {
                        String subject = mChannelItem.getTitle();
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    else if(mEventItem != null){
                        String subject = mEventItem.title;
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, mEnclosure.getUrl());
                    intent.setType(getImageMimeType(fileName));
                } else if (packageName.contains("android.email")) {

                    File renameFile = new File(file.getParent(), fileName);
                    file.renameTo(renameFile);
                    Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", renameFile);
                    context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    if (mChannelItem != null) {
                        String subject = mChannelItem.getTitle();
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    else if(mEventItem != null){
                        String subject = mEventItem.title;
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    intent.putExtra(Intent.EXTRA_TEXT, mEnclosure.getUrl());
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.setType(getImageMimeType(fileName));
                } else if (packageName.contains("facebook")) {

                    File renameFile = new File(file.getParent(), fileName);
                    file.renameTo(renameFile);
                    Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", renameFile);
                    context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    if (mChannelItem != null) {
                        String subject = mChannelItem.getTitle();
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    else if(mEventItem != null){
                        String subject = mEventItem.title;
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    intent.putExtra(Intent.EXTRA_TEXT, mEnclosure.getUrl());
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.setType(getImageMimeType(fileName));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, mEnclosure.getUrl());
                    intent.setType("text/plain");
                }

                // Wraps each intent with its app's label and icon, skipping packages that are
                // already in the list.
                if (!doesIntentListContainsPackagename(packageName, intentList)) {
                    // Wrap the intent with the target's label and icon
                    LabeledIntent newIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);

                    // Add the new intent to the array list of intents
                    intentList.add(newIntent);
                }
            }

            // Only the last intent built gets these flags, and that intent is the one the chooser
            // is built from.
            if (intent != null) {
                // Give permission for the receiving package to read and write the image
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Convert the intentList to an array of LabeledIntent (array of LabeledIntent required for the EXTRA_INITIAL_INTENTS param for the chooser)
            LabeledIntent[] intentArray = intentList.toArray(new LabeledIntent[intentList.size()]);

            // Create the chooser based on the last intent that was built
            Intent chooser = Intent.createChooser(intent, mTranslations.get("blog.details.share.title"));

            // Offer the labeled intents as initial choices in the chooser
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Start the chooser, with the LabeledIntent array as EXTRA_INITIAL_INTENTS
            startActivity(chooser);
        }
    }

    /**
     * Factory for a channel item, opening on the given attachment index.
     */
    public static GalleryDetailsPagerFragment newInstance(Config config, ConfigItem configItem, ChannelItem channelItem, int position) {
        Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_channel_item", channelItem);
        args.putInt("extra_position", position);

        GalleryDetailsPagerFragment fragment = new GalleryDetailsPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for an event item, which has no position argument, so the pager opens on its first
     * attachment.
     */
    public static GalleryDetailsPagerFragment newInstance(Config config, ConfigItem configItem, EventItem eventItem) {
        Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_event_item", eventItem);

        GalleryDetailsPagerFragment fragment = new GalleryDetailsPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only reads the arguments and creates the adapter; the data is given to the adapter later, in
     * onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");

            mChannelItem = (ChannelItem) args.getSerializable("extra_channel_item");
            mEventItem = (EventItem) args.getSerializable("extra_event_item");

            mPosition = args.getInt("extra_position");
        }

        mAdapter = new GalleryDetailsPagerAdapter(getChildFragmentManager());
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_details_pager, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.gallery_details_pager_toolbar);

        mPagerView = (HackyViewPager) view.findViewById(R.id.gallery_details_pager);
        // Asks the parent views not to intercept touches, so that swipes reach the pager.
        mPagerView.requestDisallowInterceptTouchEvent(true);

        mDescriptionView = (TextView) view.findViewById(R.id.gallery_details_pager_description);

        mProgressView = (CircleProgressView) view.findViewById(R.id.gallery_details_pager_progress);
        // Starts the ring at 0 of 1 until the real attachment count is known in onActivityCreated.
        mProgressView.setTextMode(TextMode.TEXT);
        mProgressView.setValue(0);
        mProgressView.setMaxValue(1);

        mGradientTop = view.findViewById(R.id.gallery_details_gradient_top);
        mGradientBottom = view.findViewById(R.id.gallery_details_gradient_bottom);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Translations have to be loaded before anything below uses mTranslations, and so do the
        // share task and the save toasts.
        mTranslations = getProvider().getTranslations();

        mPagerView.setAdapter(mAdapter);

        if(mChannelItem != null) {
            // Removes attachments whose type contains "video" or "pdf" through the iterator of the
            // list the item returns, so that positions and the count refer to images only.
            mEnclosures = mChannelItem.getEnclosure();

            // videos and PDFs are not shown in the image pager
            for(Iterator<ChannelItemEnclosure> it = mEnclosures.iterator(); it.hasNext(); ){
                ChannelItemEnclosure e = it.next();
                if(e.getType().contains("video") || e.getType().contains("pdf")){
                    it.remove();
                }
            }

            mAdapter.setData(mEnclosures);
            // The ring's maximum becomes the image count, so the third of seven images fills 3/7
            // of the ring.
            mProgressView.setMaxValue(mEnclosures.size());
        }
        else if(mEventItem != null){
            mEnclosures = mEventItem.getEnclosure();

            for(Iterator<ChannelItemEnclosure> it = mEnclosures.iterator(); it.hasNext(); ){
                ChannelItemEnclosure e = it.next();
                if(e.getType().contains("video") || e.getType().contains("pdf")){
                    it.remove();
                }
            }

            mAdapter.setData(mEnclosures);
            mProgressView.setMaxValue(mEnclosures.size());
        }

        // Moves to the start page without animation, after the adapter has its data, so that the
        // index exists.
        mPagerView.setCurrentItem(mPosition, false);

        mToolbar.inflateMenu(R.menu.gallery_details_pager);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        Menu menu = mToolbar.getMenu();
        MenuItem shareItem = menu.findItem(R.id.menu_gallery_details_pager_share);
        shareItem.setTitle(mTranslations.get("blog.details.share.title"));

        MenuItem menuItemLike = menu.findItem(R.id.menu_gallery_details_pager_like);
        menuItemLike.setTitle(mTranslations.get("blog.details.like.title"));

        MenuItem menuItemSave = menu.findItem(R.id.menu_gallery_details_pager_save);
        menuItemSave.setTitle(mTranslations.get("Sharing.Option.SaveToGallery"));

        Display.tintMenuItems(menu.findItem(R.id.menu_gallery_details_pager_share).getIcon(), ContextCompat.getColor(getActivity(), android.R.color.white));

        Display.tintMenuItems(menu.findItem(R.id.menu_gallery_details_pager_like).getIcon(), ContextCompat.getColor(getActivity(), android.R.color.white));

        Display.tintMenuItems(menu.findItem(R.id.menu_gallery_details_pager_save).getIcon(), ContextCompat.getColor(getActivity(), android.R.color.white));

        // A public string of "False", in any case, removes sharing; the check and the like check
        // below apply to channel items only, so event items keep every menu item.
        if (mChannelItem != null) {
            String allowSharing = mChannelItem.getPublicStr();
            if (allowSharing.equalsIgnoreCase("False")) {
                menu.removeItem(R.id.menu_gallery_details_pager_share);
            }


            // The like button and count stay only when a like URL is configured and both the
            // config item and the channel item have like set to "true"; otherwise both items are
            // removed for this fragment's life.
            if (!TextUtils.isEmpty(mConfig.getLikeUrl()) && mConfigItem.like.equalsIgnoreCase("true") && mChannelItem.likeEnabled.equalsIgnoreCase("true")) {
                // Shows the start page's like count as the title of the count item, read from the
                // channel item's enclosure list at mPosition.
                String likes = mChannelItem.enclosure.get(mPosition).properties.get("likes");

                MenuItem likesCount = menu.findItem(R.id.menu_gallery_details_likes_count);
                likesCount.setTitle(likes);
            }
            else {
                menu.removeItem(R.id.menu_gallery_details_pager_like);
                menu.removeItem(R.id.menu_gallery_details_likes_count);
            }
        }

        // Fills the description, the progress ring and the like state for the start page.
        updateViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* NOP */
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* NOP */
    }

    /**
     * Redraws the description, the progress ring and the like state whenever the visible page
     * changes.
     */
    @Override
    public void onPageSelected(int position) {
        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code does nothing here beyond the superclass call.
        switch (requestCode) {
            case REQUEST_SHARE_INTENT:
                if (null != uri) {
                    getActivity().getContentResolver().delete(uri, null, null);
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Saving resumes only when every requested permission was granted; a refusal is just
            // logged.
            case PermissionUtils.EXTERNAL_STORAGE_RESULT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    saveImageToGallery();
                } else {
                    Log.d(TAG, "Storage permission denied");
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The page listener is attached only between onStart and onStop, so page changes are not
     * handled while the fragment is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPagerView.addOnPageChangeListener(this);
    }

    @Override
    public void onStop() {
        mPagerView.removeOnPageChangeListener(this);
        super.onStop();
    }

    /**
     * Uses the toolbar as the source of truth: all five views are hidden when it shows and shown
     * when it is hidden, so they always switch together.
     */
    private void toggleViewsVisibility() {
        int visibility = (mToolbar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
        mToolbar.setVisibility(visibility);
        mDescriptionView.setVisibility(visibility);
        mProgressView.setVisibility(visibility);
        mGradientTop.setVisibility(visibility);
        mGradientBottom.setVisibility(visibility);
    }

    private View.OnClickListener mPagerChildClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleViewsVisibility();
        }
    };

    /**
     * Reads the pager's current item, not a passed position, so it has to run after the adapter is
     * set and mEnclosures is filled.
     */
    public void updateViews() {
        int pos = mPagerView.getCurrentItem();
        ChannelItemEnclosure e = mEnclosures.get(pos);

        String description = e.getProperty("description");
        if (TextUtils.isEmpty(description)) {
            mDescriptionView.setVisibility(View.GONE);
        } else {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(description);
        }

        // Shows a one-based count: page index 2 of 7 images reads "3/7", and the ring animates to
        // 3.
        mProgressView.setText(pos + 1 + "/" + mEnclosures.size());
        mProgressView.setValueAnimated(pos + 1);

        updateToolbar();

        // Attaches the click listener only to page views that exist right now, which is why this
        // runs on every page change and picks up pages created later.
        for (int i = 0, l = mPagerView.getChildCount(); i < l; i++) {
            View v = mPagerView.getChildAt(i);
            v.setOnClickListener(mPagerChildClickListener);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Like works only for channel items; for an event item the click is consumed and nothing
        // happens.
        if (id == R.id.menu_gallery_details_pager_like) {
            if (mChannelItem != null) {
                final ChannelItemEnclosure enclosure = mEnclosures.get(mPagerView.getCurrentItem());

                getProvider().postGalleryImageLike(mChannelItem.getGuid(), enclosure.getId(), new ResponseCallback<Boolean>() {

                    @Override
                    public void onFailure(Request request, Exception e) {
                        Log.w(TAG, "Failed to like gallery item " + enclosure.getId());
                    }

                    @Override
                    public void onResponse(Response response, Boolean result) {
                        // On success the list is flagged for refresh, the attachment is recorded
                        // as liked on the device and for this session, and the toolbar is redrawn,
                        // which disables the button and shows the count plus one.
                        Prefs.setRefreshList(true);

                        LikedImagesManager.getInstance(GalleryDetailsPagerFragment.this.getContext())
                                .appendLikedEnclosure(enclosure);

                        sessionLikedList.add(enclosure.getId());
                        // The answer may come after the person has left the screen.
                        if (isAdded()) {
                            updateToolbar();
                        }
                    }
                });

                // Runs right after the request is sent, without waiting for the response.
                requireActivity().invalidateOptionsMenu();
            }
            return true;
        } else if (id == R.id.menu_gallery_details_pager_share) {
            shareIntent();
            return true;
        } else if (id == R.id.menu_gallery_details_pager_save) {
            // Both read and write storage permissions must already be granted to save at once;
            // otherwise the request flow starts and saving resumes in onRequestPermissionsResult.
            if ((PermissionChecker.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (PermissionChecker.checkSelfPermission(getActivity(), permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                saveImageToGallery();
            } else {
                requestPermissions();
            }
            return true;
        }
        return false;
    }

    /**
     * Below Android M nothing is requested, because permissions are granted at install time there.
     * When the system says a rationale should be shown, a yes/no dialog comes first and only "yes"
     * asks again.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                showAlertDialog(getActivity(),
                        mTranslations.get("gallery.permission.request.storage.title"),
                        mTranslations.get("gallery.permission.request.storage.message"),
                        mTranslations.get("dialog_yes"),
                        mTranslations.get("dialog_no"),
                        "",
                        new OnDialogClickListener() {
                            @Override
                            public void onNegativeBtnClicked() {}

                            @Override
                            public void onPositiveBtnClicked() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(PermissionUtils.EXTERNAL_STORAGE_PERMISSIONS, PermissionUtils.EXTERNAL_STORAGE_RESULT);
                                }
                            }

                            @Override
                            public void onNeutralBtnClicked() {}
                        });
            } else {
                requestPermissions(PermissionUtils.EXTERNAL_STORAGE_PERMISSIONS, PermissionUtils.EXTERNAL_STORAGE_RESULT);
            }
        }
    }

    /**
     * Loads the current attachment as a bitmap through Glide and writes it into the gallery with
     * Utils.insertImage, then reports success or failure in a toast.
     */
    private void saveImageToGallery() {
        final ChannelItemEnclosure enclosure = mEnclosures.get(mPagerView.getCurrentItem());
        final Context context = getActivity().getApplicationContext();

        Glide.with(context).load(enclosure.getUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                mBitmap = bitmap;
                // The error toast also covers a null bitmap and a failed insert. The application
                // context still serves when the person has left the screen meanwhile.
                if (mBitmap != null && Utils.insertImage(context.getContentResolver(), mBitmap, enclosure)) {
                    Toast.makeText(context, mTranslations.get("gallery.image.save.success"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, mTranslations.get("gallery.image.save.error"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the current attachment in mEnclosure before the task starts, because onPostExecute
     * reads the URL from that field.
     */
    private void shareIntent() {
        mEnclosure = mEnclosures.get(mPagerView.getCurrentItem());
        new ShareTask(getActivity()).execute(mEnclosure.getUrl());
    }

    /**
     * Does nothing once the like item has been removed from the menu. An attachment with no id
     * loses both like items for good, even when the person later swipes to one that has an id.
     */
    private void updateToolbar() {
        Menu menu = mToolbar.getMenu();
        MenuItem menuItemLike = menu.findItem(R.id.menu_gallery_details_pager_like);
        if (menuItemLike != null) {
            ChannelItemEnclosure enclosure = mEnclosures.get(mPagerView.getCurrentItem());

            if(TextUtils.isEmpty(enclosure.getId())){
                menu.removeItem(R.id.menu_gallery_details_pager_like);
                menu.removeItem(R.id.menu_gallery_details_likes_count);
            }

            else if (LikedImagesManager.getInstance(getActivity()).isEnclosureLiked(enclosure)) {
                menuItemLike.setEnabled(false);

                if (!TextUtils.isEmpty(enclosure.getProperties().get("likes"))) {

                    String likeCount = enclosure.getProperties().get("likes");

                    // A count that is not a number is logged and treated as 0, so it shows "1"
                    // when liked this session and "0" otherwise.
                    int likes = 0;

                    try {
                        likes = Integer.valueOf(likeCount);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.toString());
                    }

                    // A stored count of "12" shows "13" when the like happened in this session,
                    // and "12" when it came from an earlier session whose count already includes
                    // it.
                    if(sessionLikedList.contains(enclosure.getId())){
                        menu.findItem(R.id.menu_gallery_details_likes_count).setTitle(String.valueOf(likes + 1));
                    } else {
                        menu.findItem(R.id.menu_gallery_details_likes_count).setTitle(String.valueOf(likes));
                    }

                }

                Display.tintMenuItems(menu.findItem(R.id.menu_gallery_details_pager_like).getIcon(), ContextCompat.getColor(getActivity(), R.color.colorAccent));
              } else {
                menuItemLike.setEnabled(true);

                Display.tintMenuItems(menu.findItem(R.id.menu_gallery_details_pager_like).getIcon(), ContextCompat.getColor(getActivity(), android.R.color.white));

                String likeCount = enclosure.getProperties().get("likes");

                menu.findItem(R.id.menu_gallery_details_likes_count).setTitle(likeCount);
            }

        }
    }

    /**
     * Matches the end of the name case-sensitively: "pic.png" gives image/png, while "pic.PNG" and
     * names with no known ending fall back to image/jpeg.
     */
    private String getImageMimeType(@NonNull String url) {
        if (url.endsWith(".png")) {
            return "image/png";
        } else if (url.endsWith(".gif")) {
            return "image/gif";
        } else {
            return "image/jpeg";
        }
    }
}
