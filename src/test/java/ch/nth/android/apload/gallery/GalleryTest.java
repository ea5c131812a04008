/*
 * Drives the gallery screens end to end under Robolectric. Each test starts a local test server,
 * launches the app through Host, opens the gallery from the drawer, and taps through the list,
 * grid and pager as a person would. openGallery, openGrid and openPager build on one another and
 * keep the Host and the list RecyclerView in fields, so later steps reuse the running app.
 * tearDown waits for background work, stops the server and resets Glide before the next test. The
 * assertions read visible text, Android shadows and the likes the server has recorded.
 */
package ch.nth.android.apload.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import ch.nth.android.apload.Host;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.stubs.server.ServerStandIn;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Gallery module through its screens, reached from the app's start through the
 * drawer as a person would, against the server stand-in's gallery feed: gal-1 three images, gal-2
 * two images and a video, gal-3 one image and a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Started afresh for every test. media() and the like assertion read from it.
     */
    private ServerStandIn server;
    private Application app;
    private Host host;
    /**
     * The gallery list RecyclerView. The wait in openGallery assigns it, and openGrid and the
     * tests read it.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Background work is awaited before the server stops, so pending requests end against a
        // running server.
        StandIn.awaitBackgroundWork();
        server.stop();
        StandIn.resetGlide();
    }

    /**
     * As a person reaches the gallery: the app from its start, then the drawer row "Galerie"; the
     * main screen once the gallery's list shows its three rows.
     */
    private MainActivity openGallery() {
        host = Host.launch();
        MainActivity main = host.openModule("Galerie");
        // The lambda assigns list while it waits, because the view may not exist on the first
        // checks. The wait ends only once the list has laid out all three feed rows.
        host.runUntil(() -> (list = main.findViewById(R.id.gallery_list_recycler)) != null && list.getChildCount() == 3);
        return main;
    }

    /**
     * The grid a tap on the gallery list's row opens (rows: gal-1, gal-2, gal-3).
     */
    private GalleryDetailsGridActivity openGrid(int row) {
        // A test that has already opened the gallery has a host, so the running app and its list
        // are reused rather than launched again.
        if (host == null) {
            openGallery();
        }
        list.getChildAt(row).performClick();
        return host.runUntilShown(GalleryDetailsGridActivity.class);
    }

    /**
     * The pager a tap on the cell of the row's grid opens.
     */
    private GalleryDetailsPagerActivity openPager(int row, int cell) {
        RecyclerView cells = openGrid(row).findViewById(R.id.gallery_details_grid);
        // The grid fills its cells after it opens, so the tap waits until a child exists at that
        // index.
        host.runUntil(() -> cells.getChildCount() > cell);
        cells.getChildAt(cell).performClick();
        return host.runUntilShown(GalleryDetailsPagerActivity.class);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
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

    /**
     * Fetches a media file's bytes from the test server. The tests use them as upload input and as
     * the expected content of a shared file.
     */
    private byte[] media(String name) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "media/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listShowsTheFeedAndATapOpensTheItemsGrid() {
        openGallery();
        View row = list.getChildAt(0);
        assertEquals("Herbstfest", text(row, R.id.item_gallery_title));
        assertEquals("3 Bilder", text(row, R.id.item_gallery_desc));
        assertEquals("21.11.2026", text(row, R.id.item_gallery_date));
        assertEquals("3", text(row, R.id.item_gallery_imagecount));
        // an item whose pubDate element is empty (read as null) shows its row without a date
        GalleryListAdapter adapter = (GalleryListAdapter) list.getAdapter();
        // The item's date is cleared in the adapter's data and its row is rebound. Waiting for
        // layout makes sure the rebound view is the one that gets checked.
        adapter.getItem(2).setPubDate(null);
        adapter.notifyItemChanged(2);
        host.runUntil(() -> !list.isLayoutRequested());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_gallery_date).getVisibility());

        GalleryDetailsGridActivity grid = openGrid(0);
        // The grid receives the tapped item in the intent extra "extra_channel_item", and row 0
        // carries gal-1.
        assertEquals("gal-1", ((ChannelItem) grid.getIntent().getSerializableExtra("extra_channel_item")).getGuid());
        assertEquals(3, ((RecyclerView) grid.findViewById(R.id.gallery_details_grid)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletTheGridOfTheChosenItemIsBesideTheList() {
        MainActivity main = openGallery();
        // In this tablet configuration the main screen holds the grid beside the list, showing the
        // first item's three images.
        RecyclerView grid = main.findViewById(R.id.gallery_details_grid);
        host.runUntil(() -> grid.getChildCount() == 3);

        list.getChildAt(1).performClick();
        // a cell tapped before the grid has laid out the new item's images opens nothing
        grid.getChildAt(0).performClick();
        // The grid then switches to gal-2's two images. The screen in front is still the main
        // screen, so the early tap opened no pager.
        host.runUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertSame(main, host.current());
    }

    @Test
    public void gridShowsTheImagesAndUploadsOneFromTheLibrary() throws Exception {
        GalleryDetailsGridActivity activity = openGrid(0);
        RecyclerView grid = activity.findViewById(R.id.gallery_details_grid);
        assertEquals(3, grid.getAdapter().getItemCount());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_gallery_details_grid_upload);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the source dialog picks from the library, which starts an
        // ACTION_GET_CONTENT intent for a result.
        sources.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Uri picked = Uri.parse("content://com.example.photos/images/7");
        // The picked content URI is backed by a PNG's bytes from the server. It is registered with
        // the shadow content resolver before the result is delivered.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(media("blue.png")));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload has finished once the grid shows one more cell than its three images.
        host.runUntil(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals("Bild hochgeladen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagerShowsTheZoomableImageWithCounterAndDescriptionAndATapTogglesTheBars() {
        GalleryDetailsPagerActivity activity = openPager(0, 0);
        ViewPager pager = activity.findViewById(R.id.gallery_details_pager);
        ImageView image = pager.getChildAt(0).findViewById(R.id.gallery_details_image);
        // The image arrives after the pager shows, so the test waits for its drawable.
        host.runUntil(() -> image.getDrawable() != null);
        // PhotoView zooms through the image matrix, which fits the image into the page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertFalse(image.getImageMatrix().isIdentity());
        // The counter reads position plus one over the image count, so the first of gal-1's three
        // images gives 1/3.
        assertEquals("1/3", counter(activity));
        assertEquals("Die Bühne am Abend", text(activity, R.id.gallery_details_pager_description));

        View toolbar = activity.findViewById(R.id.gallery_details_pager_toolbar);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a single tap. Idling one second lets
        // any delayed tap handling run, after which the toolbar must be hidden.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, toolbar.getVisibility());
        // A click on the page itself brings the bars back.
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void likingAnImageReachesTheServerAndShowsOneMore() {
        GalleryDetailsPagerActivity activity = openPager(0, 0);
        Menu menu = toolbarMenu(activity);
        // gal-1's first image starts with four likes on the server.
        assertEquals("4", menu.findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());

        menu.performIdentifierAction(R.id.menu_gallery_details_pager_like, 0);
        // The like item becomes disabled once the like has been handled, so the server and the
        // count are read only after that point.
        host.runUntil(() -> !menu.findItem(R.id.menu_gallery_details_pager_like).isEnabled());
        assertEquals(5, server.likes("gal-1", "img-1"));
        assertEquals("5", menu.findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());
    }

    @Test
    public void sharingAnImageHandsTheDownloadedFileThroughTheFileProvider() throws Exception {
        // Two apps are registered for a plain-text ACTION_SEND. The chooser's initial intents are
        // checked in order: the first carries the image file, the second the URL as text.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        gmail.nonLocalizedLabel = "Gmail";
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.NewNote";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
        GalleryDetailsPagerActivity activity = openPager(0, 0);

        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_share, 0);
        // host.outside collects intents meant for other apps. The wait ends once the share has
        // downloaded the image and started the chooser.
        host.runUntil(() -> !host.outside.isEmpty());
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent target = (Intent) targets[0];
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file reaches the other app as a content URI under the app's FileProvider authority.
        // Reading it returns exactly the bytes the server serves for red.png.
        assertEquals("ch.nth.android.apload.fileprovider", stream.getAuthority());
        assertEquals("image/png", target.getType());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(media("red.png"), in.readAllBytes());
        }
        // any other app gets the image's URL as plain text
        assertEquals("com.example.notes", ((Intent) targets[1]).getComponent().getPackageName());
        assertEquals("text/plain", ((Intent) targets[1]).getType());
    }

    @Test
    public void leavingThePagerWhileAShareAndASaveStillLoadCrashesNothingAndTheImageIsStillSaved() throws Exception {
        // Storage permissions are granted up front, so the save goes straight to its download
        // instead of asking first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryDetailsPagerActivity activity = openPager(0, 0);
        // the downloads wait until the person has left the pager
        Glide.with(app).pauseRequests();
        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_share, 0);
        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_save, 0);
        // Back is pressed while both loads are paused, so they complete only after the pager has
        // gone.
        activity.onBackPressed();
        host.runUntilShown(GalleryDetailsGridActivity.class);
        Glide.with(app).resumeRequests();

        // The save still shows its success toast after the pager is gone.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bild gespeichert", ShadowToast.getTextOfLatestToast());
        AtomicBoolean shareTaskDone = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order. Once this marker task has run,
        // any task queued on it before has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> shareTaskDone.set(true));
        host.runUntil(shareTaskDone::get);
        shadowOf(Looper.getMainLooper()).idle();
        // No intent left the app, so the share that finished after the pager closed started no
        // chooser.
        assertTrue(host.outside.isEmpty());
    }

    @Test
    public void savingAnImageAsksForStorageThenPutsItIntoTheMediaStore() throws Exception {
        // Android 13 and later refuse storage requests without asking from apps that target 33 on
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);
        GalleryDetailsPagerActivity activity = openPager(0, 0);

        toolbarMenu(activity).performIdentifierAction(R.id.menu_gallery_details_pager_save, 0);
        // The save first asks for storage permission. Granting it in the shadow and passing the
        // result back lets the save go on.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bild gespeichert", ShadowToast.getTextOfLatestToast());
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // The first row of the media store is the saved image, stored under the display name
            // red.jpg.
            assertEquals("red.jpg", saved.getString(1));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            try (InputStream in = activity.getContentResolver().openInputStream(image)) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
    }

    @Test
    public void aFailedLoadStopsTheProgressAndTheRefreshSpinner() throws Exception {
        host = Host.launch();
        host.runUntilShown(MainActivity.class);
        // The server stops after the main screen shows but before the gallery opens, so only the
        // gallery's own load fails.
        server.stop();
        MainActivity main = host.openModule("Galerie");
        View progress = main.findViewById(R.id.gallery_list_progress);
        // The failed request gets up to five seconds to return. After that the progress view must
        // be gone.
        host.runUntil(() -> progress.getVisibility() == View.GONE, Duration.ofSeconds(5));

        SwipeRefreshLayout refresh = main.findViewById(R.id.gallery_list_refresh);
        GalleryFragment gallery = (GalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        ((GalleryListFragment) gallery.getChildFragmentManager().findFragmentById(R.id.gallery_container_list)).onRefresh();
        host.runUntil(() -> !refresh.isRefreshing(), Duration.ofSeconds(5));
    }

    @Test
    public void pagerLeavesOutVideosAndPdfs() {
        GalleryDetailsPagerActivity withVideo = openPager(1, 0);
        // gal-2 holds two images and a video, so its pager has two pages.
        assertEquals(2, ((ViewPager) withVideo.findViewById(R.id.gallery_details_pager)).getAdapter().getCount());
        assertEquals("1/2", counter(withVideo));

        // Back twice goes from the pager to the grid to the main screen. host stays set, so
        // openPager reuses the running app and its list.
        withVideo.onBackPressed();
        host.runUntilShown(GalleryDetailsGridActivity.class).onBackPressed();
        host.runUntilShown(MainActivity.class);
        GalleryDetailsPagerActivity withPdf = openPager(2, 0);
        // gal-3's image and PDF leave a single page.
        assertEquals(1, ((ViewPager) withPdf.findViewById(R.id.gallery_details_pager)).getAdapter().getCount());
        assertEquals("1/1", counter(withPdf));
    }

    @Test
    public void aGridTapOpensThePagerAtThatImage() {
        // gal-2: img-4 (0 likes), img-5 (2 likes), then a video the grid and the pager leave out
        GalleryDetailsPagerActivity pager = openPager(1, 1);
        // The tapped cell's index travels as "extra_position" and the pager opens on it. img-5's
        // two likes in the menu confirm which image is shown.
        assertEquals(1, pager.getIntent().getIntExtra("extra_position", -1));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.gallery_details_pager)).getCurrentItem());
        assertEquals("2/2", counter(pager));
        assertEquals("2", toolbarMenu(pager).findItem(R.id.menu_gallery_details_likes_count).getTitle().toString());
    }
}
