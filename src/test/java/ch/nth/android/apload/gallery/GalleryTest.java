package ch.nth.android.apload.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.main.App;
import ch.nth.networking.hauler.Result;
import ch.nth.stubs.server.ServerStandIn;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Gallery module (jobs 19 to 24) through its screens against the server stand-in's gallery feed:
 * gal-1 three images, gal-2 two images and a video, gal-3 one image and a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private ServerStandIn server;
    private App app;
    private Config config;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        AtomicReference<Config> loaded = new AtomicReference<>();
        app.getProvider().getConfig(false, new ConfigurationListener() {
            @Override
            public void onConfigurationAvailable(Config c) {
                loaded.set(c);
            }

            @Override
            public void onConfigurationFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        StandIn.await(() -> loaded.get() != null);
        config = loaded.get();
        // As the splash does: the stand-in's translations into the cache.
        AtomicReference<Result<Translation>> translations = new AtomicReference<>();
        app.getProvider().requestTranslations(translations::set);
        StandIn.await(() -> translations.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Glide keeps the first test's cache folder in three statics: fresh ones for each test.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        diskCache.setAccessible(true);
        diskCache.set(null, null);
        Field appManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        appManager.setAccessible(true);
        appManager.set(RequestManagerRetriever.get(), null);
    }

    private ChannelItem item(String guid) {
        AtomicReference<BlogRss> rss = new AtomicReference<>();
        app.getProvider().getBlog(false, new BlogListener() {
            @Override
            public void onBlogAvailable(BlogRss blogRss) {
                rss.set(blogRss);
            }

            @Override
            public void onBlogFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        }, config.getModuleById("gallery"));
        StandIn.await(() -> rss.get() != null);
        for (ChannelItem item : rss.get().getChannel().getItems()) {
            if (item.getGuid().equals(guid)) {
                return item;
            }
        }
        throw new AssertionError(guid);
    }

    private GalleryHostActivity showGallery() {
        Intent intent = new Intent(app, GalleryHostActivity.class)
                .putExtra("config", config).putExtra("item", config.getModuleById("gallery"));
        return Robolectric.buildActivity(GalleryHostActivity.class, intent).setup().get();
    }

    private GalleryDetailsGridActivity showGrid(String guid) {
        Intent intent = new Intent(app, GalleryDetailsGridActivity.class)
                .putExtra("extra_config", config)
                .putExtra("extra_config_item", config.getModuleById("gallery"))
                .putExtra("extra_channel_item", item(guid))
                .putExtra("extra_guid", guid);
        return Robolectric.buildActivity(GalleryDetailsGridActivity.class, intent).setup().get();
    }

    private GalleryDetailsPagerActivity showPager(Intent intent) {
        return Robolectric.buildActivity(GalleryDetailsPagerActivity.class, intent).setup().get();
    }

    private GalleryDetailsPagerActivity showPager(String guid, int position) {
        return showPager(new Intent(app, GalleryDetailsPagerActivity.class)
                .putExtra("extra_config", config)
                .putExtra("extra_config_item", config.getModuleById("gallery"))
                .putExtra("extra_channel_item", item(guid))
                .putExtra("extra_position", position));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String counter(Activity activity) {
        return ((CircleProgressView) activity.findViewById(R.id.gallery_details_pager_progress)).getText();
    }

    private static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.gallery_details_pager_toolbar)).getMenu();
    }

    private byte[] media(String name) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "media/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listShowsTheFeedAndATapOpensTheItemsGrid() {
        GalleryHostActivity activity = showGallery();
        RecyclerView list = activity.findViewById(R.id.gallery_list_recycler);
        StandIn.await(() -> list.getChildCount() == 3);

        View row = list.getChildAt(0);
        assertEquals("Herbstfest", ((TextView) row.findViewById(R.id.item_gallery_title)).getText().toString());
        assertEquals("3 Bilder", ((TextView) row.findViewById(R.id.item_gallery_desc)).getText().toString());
        assertEquals("21.11.2026", ((TextView) row.findViewById(R.id.item_gallery_date)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.item_gallery_imagecount)).getText().toString());

        row.performClick();
        Intent grid = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryDetailsGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("gal-1", ((ChannelItem) grid.getSerializableExtra("extra_channel_item")).getGuid());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletTheGridOfTheChosenItemIsBesideTheList() {
        GalleryHostActivity activity = showGallery();
        RecyclerView list = activity.findViewById(R.id.gallery_list_recycler);
        RecyclerView grid = activity.findViewById(R.id.gallery_details_grid);
        StandIn.await(() -> list.getChildCount() == 3 && grid.getAdapter().getItemCount() == 3);

        list.getChildAt(1).performClick();
        StandIn.await(() -> grid.getAdapter().getItemCount() == 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gridShowsTheImagesAndUploadsOneFromTheLibrary() throws Exception {
        GalleryDetailsGridActivity activity = showGrid("gal-1");
        RecyclerView grid = activity.findViewById(R.id.gallery_details_grid);
        assertEquals(3, grid.getAdapter().getItemCount());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_gallery_details_grid_upload);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Uri picked = Uri.parse("content://com.example.photos/images/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(media("blue.png")));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.await(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals("Bild hochgeladen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagerShowsTheZoomableImageWithCounterAndDescriptionAndATapTogglesTheBars() {
        GalleryDetailsPagerActivity activity = showPager("gal-1", 0);
        ViewPager pager = activity.findViewById(R.id.gallery_details_pager);
        ImageView image = pager.getChildAt(0).findViewById(R.id.gallery_details_image);
        StandIn.await(() -> image.getDrawable() != null);
        // PhotoView zooms through the image matrix, which fits the image into the page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertFalse(image.getImageMatrix().isIdentity());
        assertEquals("1/3", counter(activity));
        assertEquals("Die Bühne am Abend", text(activity, R.id.gallery_details_pager_description));

        View toolbar = activity.findViewById(R.id.gallery_details_pager_toolbar);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, toolbar.getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void likingAnImageReachesTheServerAndShowsOneMore() {
        GalleryDetailsPagerActivity activity = showPager("gal-1", 0);
        Menu menu = toolbarMenu(activity);
        assertEquals("4", menu.findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());

        menu.performIdentifierAction(R.id.menu_gallery_details_pager_like, 0);
        StandIn.await(() -> !menu.findItem(R.id.menu_gallery_details_pager_like).isEnabled());
        assertEquals(5, server.likes("gal-1", "img-1"));
        assertEquals("5", menu.findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());
    }

    @Test
    public void sharingAnImageHandsTheDownloadedFileThroughTheFileProvider() throws Exception {
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        gmail.nonLocalizedLabel = "Gmail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
        GalleryDetailsPagerActivity activity = showPager("gal-1", 0);

        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_share, 0);
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent target = (Intent) targets[0];
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ch.nth.android.apload.fileprovider", stream.getAuthority());
        assertEquals("image/png", target.getType());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(media("red.png"), in.readAllBytes());
        }
    }

    @Test
    public void savingAnImagePutsItIntoTheMediaStore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryDetailsPagerActivity activity = showPager("gal-1", 0);

        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_save, 0);
        StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bild gespeichert", ShadowToast.getTextOfLatestToast());
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("red.jpg", saved.getString(1));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            try (InputStream in = activity.getContentResolver().openInputStream(image)) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
    }

    @Test
    public void pagerLeavesOutVideosAndPdfs() {
        GalleryDetailsPagerActivity withVideo = showPager("gal-2", 0);
        assertEquals(2, ((ViewPager) withVideo.findViewById(R.id.gallery_details_pager)).getAdapter().getCount());
        assertEquals("1/2", counter(withVideo));

        GalleryDetailsPagerActivity withPdf = showPager("gal-3", 0);
        assertEquals(1, ((ViewPager) withPdf.findViewById(R.id.gallery_details_pager)).getAdapter().getCount());
        assertEquals("1/1", counter(withPdf));
    }

    @Test
    public void aGridTapOpensThePagerAtThatImage() {
        // gal-2: img-4 (0 likes), img-5 (2 likes), then a video the grid and the pager leave out
        GalleryDetailsGridActivity grid = showGrid("gal-2");
        RecyclerView cells = grid.findViewById(R.id.gallery_details_grid);
        assertEquals(2, cells.getAdapter().getItemCount());

        cells.getChildAt(1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("extra_position", -1));
        GalleryDetailsPagerActivity pager = showPager(intent);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.gallery_details_pager)).getCurrentItem());
        assertEquals("2/2", counter(pager));
        assertEquals("2", toolbarMenu(pager).findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());
    }
}
