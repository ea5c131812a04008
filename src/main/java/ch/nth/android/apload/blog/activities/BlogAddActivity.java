/*
 * Builds an entry form from the post fields of the config item in the intent, lets the user fill
 * it in, and uploads it. onCreate reads the extras and styles the screen, then createViews fills
 * three structures: mFields, mFieldViews and mImages, the last two keyed by field key. A pick
 * button stores its mFields index in mPickFieldIndex and opens a chooser with request code 1.
 * onActivityResult copies the picked image into the cache and adds it to mImages and the row's
 * preview. send reads every row back, checks it, adds the id field and hands the set to the
 * provider, whose callbacks toggle showProgress and may finish with RESULT_OK.
 */
package ch.nth.android.apload.blog.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.Option;
import ch.nth.android.apload.common.data.config.Post;
import ch.nth.android.apload.common.data.translations.T;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.oknet.ResponseCallback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * New blog entry: a form built from the module's create fields (string, select with its options,
 * image), posted with the module id through AploadProvider.postBlogItem. RESULT_OK tells the list
 * to reload.
 */
public class BlogAddActivity extends AploadBaseActivity {

    private static final String TAG = "BlogAddActivity";

    /**
     * Key of the post field that carries the module id; createViews skips it ignoring case, and
     * send adds it back with mConfigItem's id.
     */
    private static final String KEY_ID = "id";

    /**
     * Set once in onCreate from the intent: mConfig gives the colours, mConfigItem the create form
     * and the id.
     */
    private Config mConfig;
    private ConfigItem mConfigItem;

    private LinearLayout mFormContainer;
    private ProgressBar mProgressBar;
    private Button mSendButton;

    /** Field key -> its row in the form. */
    private final Map<String, View> mFieldViews = new HashMap<>();
    /** The fields that got a row, in config order. */
    private final List<Post.Field> mFields = new ArrayList<>();
    /** Image field key -> the files picked for it. */
    private final Map<String, ArrayList<File>> mImages = new HashMap<>();
    /** Index in mFields of the image field a pick was started for. */
    private int mPickFieldIndex;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_add_activity);

        // Both extras must be present and the item must have a create section; otherwise the
        // activity finishes before any view is looked up, so every view field stays null.
        mConfig = (Config) getIntent().getSerializableExtra("extra_config");
        mConfigItem = (ConfigItem) getIntent().getSerializableExtra("extra_config_item");
        if (mConfig == null || mConfigItem == null || mConfigItem.getCreate() == null) {
            finish();
            return;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // parseColor gives black for an empty or unparseable colour, so a config missing these
        // colours still shows a usable toolbar.
        toolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
        toolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(T.string.blog_new_title));
            // mutate() gives this drawable its own state, so the tint is not shared with other
            // users of ic_arrow_back.
            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back).mutate();
            DrawableCompat.setTint(DrawableCompat.wrap(upArrow), Utils.parseColor(mConfig.getLabelColor()));
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null) {
            getWindow().setStatusBarColor(Utils.parseColor(mConfig.getNavBarColor()));
        }

        mFormContainer = (LinearLayout) findViewById(R.id.blog_add_form_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSendButton = (Button) findViewById(R.id.blog_add_send_button);
        mSendButton.setText(getString(T.string.blog_new_create));
        mSendButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        // The cast requires the button's background in the layout to be a GradientDrawable; mutate
        // keeps the colour change to this button.
        final GradientDrawable sendBackground = (GradientDrawable) mSendButton.getBackground().mutate();
        sendBackground.setColor(Utils.parseColor(mConfig.getNavBarColor()));
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Without a post list the form stays empty, and send then posts only the id field.
        if (mConfigItem.getCreate().getPost() != null) {
            createViews(getLayoutInflater(), mConfigItem.getCreate().getPost());
        }
    }

    /**
     * One row per field: string as a text input, select as a spinner of its options, image as a
     * pick button with the picked images below it. The id field gets no row: it is always the
     * module id.
     */
    private void createViews(LayoutInflater inflater, List<Post.Field> fields) {
        // Rows are added in the order of the config list, skipping the id field and any unknown
        // type.
        for (final Post.Field field : fields) {
            if (field.getKey().equalsIgnoreCase(KEY_ID)) {
                continue;
            }
            final View row;
            // Types are compared ignoring case; a type other than select, image or string hits the
            // final continue and gets no row and no entry in mFields.
            if (field.getType().equalsIgnoreCase("select")) {
                row = inflater.inflate(R.layout.blog_add_field_select, mFormContainer, false);
                ((TextView) row.findViewById(R.id.blog_add_field_label)).setText(field.getName());
                final ArrayAdapter<Option> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, field.getOptions());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) row.findViewById(R.id.blog_add_field_spinner)).setAdapter(adapter);
            } else if (field.getType().equalsIgnoreCase("image")) {
                row = inflater.inflate(R.layout.blog_add_field_image, mFormContainer, false);
                ((TextView) row.findViewById(R.id.blog_add_field_label)).setText(field.getName());
                final Button pick = (Button) row.findViewById(R.id.blog_add_field_image_button);
                // This is the position the field will take in mFields, because the add below runs
                // after this point. For example, with [id, title(string), photo(image)], id is
                // skipped, title takes 0 and photo captures 1.
                final int index = mFields.size();
                pick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPickFieldIndex = index;
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // Request code 1 is the only one onActivityResult accepts; the chooser is
                        // titled with the field's name.
                        startActivityForResult(Intent.createChooser(intent, field.getName()), 1);
                    }
                });
                // Every image field starts with an empty list, so onActivityResult and send can
                // read mImages without a null check.
                mImages.put(field.getKey(), new ArrayList<File>());
            } else if (field.getType().equalsIgnoreCase("string")) {
                row = inflater.inflate(R.layout.blog_add_field_string, mFormContainer, false);
                ((TextInputLayout) row).setHint(field.getName());
            } else {
                continue;
            }
            // Only fields that got a row reach these three structures, so mFields indices and
            // mFieldViews keys always match a view in the form.
            mFields.add(field);
            mFieldViews.put(field.getKey(), row);
            mFormContainer.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick, or a result without a uri leave the form
        // unchanged.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // mPickFieldIndex was set by the last tapped pick button, so the image goes to that field.
        final Post.Field field = mFields.get(mPickFieldIndex);
        final ArrayList<File> files = mImages.get(field.getKey());
        // The name is the field key plus the current millis, for example photo_<millis>.jpg, so
        // repeated picks for one field do not overwrite each other.
        final File file = copyToCache(data.getData(), field.getKey() + "_" + System.currentTimeMillis() + ".jpg");
        // The copy failed; the field's files and preview stay as they were.
        if (file == null) {
            return;
        }
        final LinearLayout preview = (LinearLayout) mFieldViews.get(field.getKey()).findViewById(R.id.blog_add_field_image_container);
        // A single-image field keeps only its latest pick.
        if (!field.getMultiple().equalsIgnoreCase("true")) {
            files.clear();
            preview.removeAllViews();
        }
        files.add(file);
        final ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.blog_add_image_preview, preview, false);
        // The whole cached file is decoded into a bitmap for the preview.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        preview.addView(imageView);
    }

    /**
     * Streams the content uri into the app cache dir in 8 KB chunks and returns the file. Returns
     * null when the resolver gives no stream or an IOException occurs; try-with-resources closes
     * both streams either way.
     */
    private File copyToCache(Uri uri, String name) {
        final File file = new File(getCacheDir(), name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "copyToCache: " + uri, e);
            return null;
        }
    }

    /**
     * Checks the mandatory fields (all at once, so every error shows), then posts the values with
     * the module id. Empty optional fields are left out.
     */
    private void send() {
        final Set<Post.ExtendedField<Object>> values = new HashSet<>();
        boolean valid = true;
        for (Post.Field field : mFields) {
            // "True" is matched ignoring case; any other value, including "false", makes the field
            // optional.
            final boolean mandatory = field.getMandatory().equalsIgnoreCase("True");
            final View row = mFieldViews.get(field.getKey());
            Object value = null;
            if (field.getType().equalsIgnoreCase("select")) {
                value = ((Spinner) row.findViewById(R.id.blog_add_field_spinner)).getSelectedItem();
            } else if (field.getType().equalsIgnoreCase("image")) {
                final ArrayList<File> files = mImages.get(field.getKey());
                // No files gives null. A multiple field sends a copy of its list, and a single
                // field sends its one file, because onActivityResult clears earlier picks for it.
                value = files.isEmpty() ? null : field.getMultiple().equalsIgnoreCase("true") ? new ArrayList<>(files) : files.get(0);
                ((TextView) row.findViewById(R.id.blog_add_field_label)).setError(mandatory && value == null ? getString(T.string.blog_new_mandatory) : null);
            } else {
                final TextInputLayout input = (TextInputLayout) row;
                final String text = input.getEditText() != null ? input.getEditText().getText().toString() : "";
                value = TextUtils.isEmpty(text) ? null : text;
                input.setError(mandatory && value == null ? getString(T.string.blog_new_mandatory) : null);
            }
            // The loop goes on after a missing mandatory value instead of returning. For example,
            // with two empty mandatory rows, both get their error and valid ends up false.
            if (value == null) {
                valid &= !mandatory;
                continue;
            }
            // A selected Option is sent as its string value; strings, files and file lists are
            // sent as they are.
            values.add(new Post.ExtendedField<Object>(field, value instanceof Option ? ((Option) value).getValue() : value));
        }
        if (!valid) {
            return;
        }
        // The id travels as a built "hidden" field that has no row in the form.
        final Post.Field idField = new Post.Field();
        idField.setKey(KEY_ID);
        idField.setType("hidden");
        values.add(new Post.ExtendedField<Object>(idField, mConfigItem.getId()));

        // The send button stays disabled until a callback calls showProgress(false), so repeated
        // taps cannot start a second upload.
        showProgress(true);
        getProvider().postBlogItem(values, new ResponseCallback<Boolean>() {
            @Override
            public void onFailure(Request request, Exception e) {
                // On failure the form keeps its values, so the user can tap send again.
                Log.e(TAG, "postBlogItem failed", e);
                showProgress(false);
                Toast.makeText(BlogAddActivity.this, getString(T.string.blog_new_upload_fail), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Response response, Boolean success) {
                showProgress(false);
                // A false or null result counts as failure: the screen stays open with its values.
                if (Boolean.TRUE.equals(success)) {
                    Toast.makeText(BlogAddActivity.this, getString(T.string.blog_new_upload_success), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(BlogAddActivity.this, getString(T.string.blog_new_upload_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the bar and disables sending while an upload runs; the "uploading" toast appears only
     * when starting.
     */
    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mSendButton.setEnabled(!show);
        if (show) {
            Toast.makeText(this, getString(T.string.blog_new_uploading), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the form without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
