/*
 * Shows the images of one channel item in a grid and lets the user add a picture to that item. The
 * item comes from the arguments, from the saved state, or later from setChannelItem. It is turned
 * into the adapter's list by getImages, and its guid is kept so reload can find it again in a
 * fresh feed. An upload runs in this order: the menu item, the source dialog, then takePicture or
 * pickPicture. The host activity's result is passed back to onActivityResult, and the picture
 * becomes a file in the cache upload folder. uploadImage then sends it, and onUploadDone deletes
 * the file, closes the progress dialog and reloads the feed. mCameraFile is saved with the state,
 * so a camera result that arrives after the fragment was recreated still finds its file.
 */
package ch.nth.android.apload.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.translations.T;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.oknet.ResponseCallback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The images of one channel item in a grid; a tap opens the pager at that image. When the item
 * allows upload, the menu offers a picture from the camera or the library, which is sent to the
 * gallery module's upload URL; the grid then shows the item as the feed gives it again.
 * Both hosts (GalleryDetailsGridActivity, GalleryFragment) pass their activity results on to it.
 */
public class GalleryDetailsGridFragment extends AploadBaseFragment implements OnItemClickListener<ChannelItemEnclosure> {

    private static final String TAG = GalleryDetailsGridFragment.class.getSimpleName();

    /**
     * Started from the activity, so the results come back through the hosts with these codes.
     */
    static final int REQUEST_UPLOAD_CAMERA = 1901;
    static final int REQUEST_UPLOAD_LIBRARY = 1902;

    /**
     * Keys for onSaveInstanceState: the shown item, and the path of the pending camera file.
     */
    private static final String STATE_CHANNEL_ITEM = "state_channel_item";
    private static final String STATE_CAMERA_FILE = "state_camera_file";

    /**
     * Under the cache folder; the FileProvider paths (xml/gallery_file_paths) cover it for the
     * camera.
     */
    private static final String UPLOAD_FOLDER = "gallery_upload";

    /**
     * May be null, in which case getUploadConfig falls back to the provider's config.
     */
    private Config mConfig;
    private ConfigItem mConfigItem;
    /**
     * Null until the arguments, the saved state or setChannelItem supply it; upload stays hidden
     * while it is null.
     */
    private ChannelItem mChannelItem;
    /**
     * Kept in step with mChannelItem by setChannelItem; reload matches feed items against it.
     */
    private String mGuid;

    private GalleryDetailsGridAdapter mAdapter;
    /**
     * Set by takePicture and cleared as soon as the camera result arrives.
     */
    private File mCameraFile;
    /**
     * Shown while an upload runs; onUploadDone or onDestroyView dismisses it and sets it to null.
     */
    private ProgressDialog mUploadDialog;

    /**
     * The channel item may be null (the tablet pane gets it later through setChannelItem); the
     * guid finds the item again when the feed is reloaded.
     */
    public static GalleryDetailsGridFragment newInstance(Config config, ConfigItem configItem, ChannelItem channelItem, String guid) {
        // The same keys are read in onCreate and are passed on to the pager activity in
        // onItemClick.
        Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_channel_item", channelItem);
        args.putString("extra_guid", guid);

        GalleryDetailsGridFragment fragment = new GalleryDetailsGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The enclosures the pager shows: videos and PDFs are left out, so a grid position is the
     * pager's position.
     */
    public static List<ChannelItemEnclosure> getImages(ChannelItem item) {
        List<ChannelItemEnclosure> images = new ArrayList<>();
        if (item != null && item.getEnclosure() != null) {
            for (ChannelItemEnclosure e : item.getEnclosure()) {
                // For example, types such as "image/jpeg" are kept, while "video/mp4" and
                // "application/pdf" are dropped.
                if (!e.getType().contains("video") && !e.getType().contains("pdf")) {
                    images.add(e);
                }
            }
        }
        return images;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");
            // An item handed in through setChannelItem before onCreate is not overwritten by the
            // arguments.
            if (mChannelItem == null) {
                mChannelItem = (ChannelItem) args.getSerializable("extra_channel_item");
            }
            if (mGuid == null) {
                mGuid = args.getString("extra_guid");
            }
        }
        // The saved item wins over the arguments, because after an upload the reload may have
        // replaced the item that was passed in.
        if (savedInstanceState != null) {
            ChannelItem saved = (ChannelItem) savedInstanceState.getSerializable(STATE_CHANNEL_ITEM);
            if (saved != null) {
                mChannelItem = saved;
            }
            String cameraPath = savedInstanceState.getString(STATE_CAMERA_FILE);
            mCameraFile = cameraPath != null ? new File(cameraPath) : null;
        }

        // Created here rather than with the views, so setChannelItem can fill it as soon as
        // onCreate has run.
        mAdapter = new GalleryDetailsGridAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = (RecyclerView) inflater.inflate(R.layout.fragment_gallery_details_grid, container, false);
        // The column count comes from resources, so it can differ between screen sizes or
        // orientations.
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gallery_grid_columns)));
        grid.setAdapter(mAdapter);
        return grid;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With an item it is shown directly; with only a guid the feed is loaded to find it; with
        // neither, the grid stays empty.
        if (mChannelItem != null) {
            setChannelItem(mChannelItem);
        } else if (!TextUtils.isEmpty(mGuid)) {
            reload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null item is saved as null; onCreate then keeps the item from the arguments.
        outState.putSerializable(STATE_CHANNEL_ITEM, mChannelItem);
        if (mCameraFile != null) {
            outState.putString(STATE_CAMERA_FILE, mCameraFile.getPath());
        }
    }

    @Override
    public void onDestroyView() {
        // The upload may still finish after this; onUploadDone then finds no dialog and stops at
        // its isAdded check.
        if (mUploadDialog != null) {
            mUploadDialog.dismiss();
            mUploadDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows the item's images; may come before the views exist, then onActivityCreated shows it.
     */
    public void setChannelItem(ChannelItem item) {
        mChannelItem = item;
        if (item != null) {
            mGuid = item.getGuid();
        }
        if (mAdapter != null) {
            mAdapter.setData(getImages(item));
        }
        // This re-runs onPrepareOptionsMenu, so the upload item's visibility follows the new item.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onItemClick(View view, int position, ChannelItemEnclosure data) {
        Intent intent = new Intent(getActivity(), GalleryDetailsPagerActivity.class);
        intent.putExtra("extra_config", mConfig);
        intent.putExtra("extra_config_item", mConfigItem);
        intent.putExtra("extra_channel_item", mChannelItem);
        // The grid holds the pager's images in the same order, so the position carries over.
        intent.putExtra("extra_position", position);
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_details_grid, menu);
        MenuItem upload = menu.findItem(R.id.menu_gallery_details_grid_upload);
        // The menu resource's title is replaced by the translated one.
        upload.setTitle(getString(T.string.gallery_details_menu_upload_title));
        if (mConfig != null) {
            // Without a config, the icon keeps its own color.
            Display.tintMenuItems(upload.getIcon(), Utils.parseColor(mConfig.getLabelColor()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem upload = menu.findItem(R.id.menu_gallery_details_grid_upload);
        if (upload != null) {
            upload.setVisible(isUploadAllowed());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_gallery_details_grid_upload) {
            showUploadSourceDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item says "True" in its upload element and the gallery module has an upload URL.
     */
    private boolean isUploadAllowed() {
        Config config = getUploadConfig();
        // equalsIgnoreCase accepts "True", "TRUE" and so on, and returns false for a null upload
        // value.
        return mChannelItem != null && "true".equalsIgnoreCase(mChannelItem.getUpload())
                && config != null && config.getModuleByType("gallery") != null
                && config.getModuleByType("gallery").getUpload() != null;
    }

    private Config getUploadConfig() {
        // This lets a fragment created without a config still check and upload against the
        // provider's current config.
        return mConfig != null ? mConfig : (getProvider() != null ? getProvider().getConfig() : null);
    }

    private void showUploadSourceDialog() {
        String[] sources = {
                getString(T.string.gallery_details_upload_from_camera),
                getString(T.string.gallery_details_upload_from_gallery)};
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(T.string.gallery_details_upload_select_source_title))
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the camera entry, the first in sources; index 1 is the
                        // library.
                        if (which == 0) {
                            takePicture();
                        } else {
                            pickPicture();
                        }
                    }
                })
                .setNegativeButton(getString(T.string.gallery_details_upload_cancel), null)
                .show();
    }

    private File getUploadFolder() {
        File folder = new File(getActivity().getCacheDir(), UPLOAD_FOLDER);
        // The result of mkdirs is not checked; a folder that already exists is used as it is.
        folder.mkdirs();
        return folder;
    }

    private void takePicture() {
        Context context = getActivity();
        // The timestamp keeps names distinct; the file itself is written by the camera app through
        // the URI.
        mCameraFile = new File(getUploadFolder(), "camera_" + System.currentTimeMillis() + ".jpg");
        // The authority, the package name plus ".fileprovider", has to match the FileProvider
        // authority declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mCameraFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags let the camera app write to the content URI without a storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(intent, REQUEST_UPLOAD_CAMERA);
    }

    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, REQUEST_UPLOAD_LIBRARY);
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            getActivity().startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + intent.getAction(), e);
            Toast.makeText(getActivity(), getString(T.string.gallery_uploading_image_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_UPLOAD_CAMERA) {
            // The field is cleared before the check, so a repeated or late result cannot upload or
            // delete the same file twice.
            File file = mCameraFile;
            mCameraFile = null;
            // A cancelled or failed capture leaves the file empty or absent; for example,
            // RESULT_CANCELED goes to the delete branch.
            if (resultCode == Activity.RESULT_OK && file != null && file.length() > 0) {
                uploadImage(file);
            } else if (file != null) {
                file.delete();
            }
        } else if (requestCode == REQUEST_UPLOAD_LIBRARY && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            File file = copyToUploadFolder(data.getData());
            if (file != null) {
                uploadImage(file);
            } else {
                Toast.makeText(getActivity(), getString(T.string.gallery_uploading_image_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * addImage sends a file: the picked content is copied into the upload folder first.
     */
    private File copyToUploadFolder(Uri uri) {
        String type = getActivity().getContentResolver().getType(uri);
        File file = new File(getUploadFolder(), "library_" + System.currentTimeMillis()
                + (type != null && type.contains("png") ? ".png" : ".jpg"));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);
            if (in == null) {
                // A resolver without a stream gives null, which onActivityResult reports with the
                // error toast.
                return null;
            }
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            return file;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Reading " + uri + " failed", e);
            // The partly written copy is removed so it does not stay in the cache folder.
            file.delete();
            return null;
        } finally {
            // closeQuietly ignores null streams, so this is fine when opening failed before either
            // stream existed.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private void uploadImage(final File file) {
        // The dialog is indeterminate, because addImage reports no progress, only the final
        // outcome.
        mUploadDialog = ProgressDialog.show(getActivity(), getString(T.string.gallery_uploading_title),
                getString(T.string.gallery_upload_message), true);

        // The guid is read from the shown item, so the picture is added to this item.
        getProvider().addImage(getUploadConfig(), mChannelItem.getGuid(), file, new ResponseCallback<Boolean>() {
            @Override
            public void onFailure(Request request, Exception e) {
                Log.w(TAG, "Uploading " + file.getName() + " failed", e);
                onUploadDone(file, false);
            }

            @Override
            public void onResponse(Response response, Boolean result) {
                // Boolean.TRUE.equals makes a null or false result count as a failed upload.
                onUploadDone(file, Boolean.TRUE.equals(result));
            }
        });
    }

    private void onUploadDone(File file, boolean success) {
        // The temporary file is deleted first, whatever the outcome and even when the fragment is
        // gone.
        file.delete();
        if (mUploadDialog != null) {
            mUploadDialog.dismiss();
            mUploadDialog = null;
        }
        // The fragment may have been detached while the request ran; the toasts and the reload
        // need its activity.
        if (!isAdded()) {
            return;
        }
        if (success) {
            Toast.makeText(getActivity(), getString(T.string.gallery_image_uploaded), Toast.LENGTH_SHORT).show();
            // The list shows the new image count when it is shown again.
            Prefs.setRefreshList(true);
            // This fetches the item again so the grid includes the newly uploaded image.
            reload();
        } else {
            Toast.makeText(getActivity(), getString(T.string.gallery_uploading_image_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the feed from the server and shows the item with this fragment's guid again.
     */
    private void reload() {
        getProvider().getBlog(false, new BlogListener() {
            @Override
            public void onBlogAvailable(BlogRss blogRss) {
                // The answer may come after the fragment was detached, or the feed may have no
                // items; either way the grid is left as it is.
                if (!isAdded() || blogRss.getChannel() == null || blogRss.getChannel().getItems() == null) {
                    return;
                }
                for (ChannelItem item : blogRss.getChannel().getItems()) {
                    // The guid is compared without regard to case; when no item matches, the grid
                    // keeps what it shows.
                    if (item.getGuid().equalsIgnoreCase(mGuid)) {
                        setChannelItem(item);
                        return;
                    }
                }
            }

            @Override
            public void onBlogFailure(Exception exception) {
                // A failure is only logged, and the grid keeps the item it already shows.
                Log.w(TAG, "Reloading the gallery failed", exception);
            }
        }, mConfigItem);
    }
}
