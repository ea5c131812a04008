/*
 * Tests the blog module end to end against ServerStandIn's "news" module. Each UI test launches
 * the app through Host, waits for the news list in MainActivity, and then drives taps, menu items,
 * forms and pulls, checking both what the views show and which requests reached the server. setUp
 * clears the device's read and liked article sets, and tearDown waits for background work before
 * stopping the server, so one test's leftover callbacks do not run in the next. Robolectric does
 * not lay views out by itself, so the row helpers force a fixed 800 by 4000 layout before reading
 * rows. Two tests call BlogListFragment.filterItems directly with hand-built items.
 */
package ch.nth.android.apload.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ch.nth.android.apload.Host;
import ch.nth.android.apload.R;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.blog.activities.BlogAddActivity;
import ch.nth.android.apload.blog.activities.BlogAddCommentActivity;
import ch.nth.android.apload.blog.activities.BlogDetailsActivity;
import ch.nth.android.apload.blog.adapter.BlogListAdapter;
import ch.nth.android.apload.blog.fragment.BlogFragment;
import ch.nth.android.apload.blog.fragment.BlogListFragment;
import ch.nth.android.apload.calendar.activities.CalendarDetailsActivity;
import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.Channel;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.FilterItem;
import ch.nth.android.apload.common.utils.LikedArticlesManager;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.gallery.GalleryDetailsPagerActivity;
import ch.nth.android.apload.gallery.GalleryFragment;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.android.support.v14.widget.PullToLoadLayout;
import ch.nth.stubs.server.ServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The blog module against the server stand-in's "news" module, reached as the app
 * does: launched from the manifest, MainActivity shows the news list first; the host's part is
 * {@link Host}'s. Results of forms are handed back as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to a server it started itself.
     */
    private ServerStandIn server;
    private App app;
    /**
     * Assigned in openList; openDetails and the form tests use it to follow the activities the app
     * starts and the results it hands back.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        // the device's read and liked articles live in singletons that outlast a test
        ReadArticlesManager.getInstance(app).getArticles().clear();
        LikedArticlesManager.getInstance(app).getArticles().clear();
    }

    @After
    public void tearDown() {
        // awaitBackgroundWork runs before server.stop, so calls still in flight finish against a
        // running server instead of failing during the next test's setup.
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    // --- helpers: the host's part and reading the screen

    /** Starts the app and waits until MainActivity shows the news list with its four rows. */
    private MainActivity openList() {
        host = Host.launch();
        MainActivity main = host.runUntilShown(MainActivity.class);
        // The wait checks the adapter's count rather than the rows, because rows exist only after
        // layout; four is the full news list before any search or filter.
        host.runUntil(() -> list(main) != null && list(main).getAdapter().getItemCount() == 4);
        // The RecyclerView creates view holders only during layout, so without this call row()
        // would find none.
        layout(list(main));
        return main;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.blog_recycler_item_list);
    }

    /** Waits until the list holds n rows and lays them out. */
    private static void awaitRows(Activity activity, int n) {
        // StandIn.await only idles the main looper and does not hand started activities to Host,
        // so it suits changes inside one screen, such as a search or filter result.
        StandIn.await(() -> list(activity).getAdapter().getItemCount() == n);
        layout(list(activity));
    }

    private static void layout(View view) {
        // Idling first lets pending adapter updates reach the RecyclerView; the fixed 4000 pixel
        // height then leaves room for every row of these short lists to get a view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 4000);
    }

    private static View row(Activity activity, int position) {
        // If the position has no view holder, for example before layout or past the last row, this
        // throws a NullPointerException.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean bold(View row) {
        TextView title = row.findViewById(R.id.blog_list_item_title);
        // A null typeface counts as not bold; because a bit is tested, BOLD_ITALIC also counts as
        // bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** The module MainActivity shows. */
    private static Fragment module(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static BlogListFragment listFragment(MainActivity main) {
        // On a phone the list fragment sits in BlogFragment's blog_container; the tablet tests
        // read blog_details_container through the same helper.
        return (BlogListFragment) shownDetails(main, R.id.blog_container);
    }

    /** Taps a row and waits for the details screen the list starts (phone). */
    private BlogDetailsActivity openDetails(MainActivity main, int position) {
        row(main, position).performClick();
        BlogDetailsActivity details = host.runUntilShown(BlogDetailsActivity.class);
        // Idling lets the details screen's posted work, such as loading its HTML into the WebView,
        // run before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** The fragment in a container of the BlogFragment inside an activity. */
    private static Fragment shownDetails(FragmentActivity activity, int containerId) {
        // This takes the first fragment to be the BlogFragment, and it is used that way for both
        // MainActivity and BlogDetailsActivity.
        BlogFragment blog = (BlogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return blog.getChildFragmentManager().findFragmentById(containerId);
    }

    private static String lastHtml(Activity activity) {
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.blog_details_web_view));
        // The WebView renders nothing under Robolectric, so the test checks the HTML last passed
        // to loadDataWithBaseURL, as recorded by ShadowWebView.
        return web.getLastLoadDataWithBaseURL().data;
    }

    // --- the list

    @Test
    public void listShowsTheFeedWithItsButtonAndReloadsOnPull() {
        MainActivity main = openList();

        View first = row(main, 0);
        assertEquals("Willkommen in der App", text(first, R.id.blog_list_item_title));
        assertEquals("Redaktion", text(first, R.id.blog_list_item_subtitle));
        assertEquals("15.12.2026, 09:30", text(first, R.id.blog_list_item_date));
        ViewGroup tags = first.findViewById(R.id.blog_list_item_tag_container);
        assertEquals("Bern", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("1", text(first, R.id.blog_list_item_comments_count));
        assertEquals("3", text(first, R.id.blog_list_item_likes_count));
        assertTrue(shown(first, R.id.blog_list_status_icon));
        assertTrue(shown(first, R.id.blog_list_item_image_container));
        // no likes, comments closed, no button: those parts are hidden
        View third = row(main, 2);
        assertFalse(shown(third, R.id.blog_list_item_likes_count));
        assertFalse(shown(third, R.id.blog_list_item_comments_count));
        assertFalse(shown(third, R.id.blog_list_status_icon));

        // The button above the list is looked up from the decor view because it lies outside the
        // RecyclerView's rows.
        assertTrue(shown(main.getWindow().getDecorView(), R.id.above_list_layout));
        assertEquals("Zur Galerie", text(main.getWindow().getDecorView(), R.id.above_list_text));

        // The count is taken before the refresh, so the wait passes only on a new request and not
        // on the one from the first load.
        int before = server.requestCount("xml/feeds/news.xml");
        // onRefresh is what the pull gesture would call; no gesture is simulated.
        listFragment(main).onRefresh();
        StandIn.await(() -> server.requestCount("xml/feeds/news.xml") > before);
    }

    @Test
    public void searchMatchesTitleSubtitleAndTextIgnoringCaseButNotMarkup() {
        MainActivity main = openList();
        assertTrue(shown(main.getWindow().getDecorView(), R.id.blog_search_container));
        EditText search = main.findViewById(R.id.blog_search_edit_text);

        View first = row(main, 0);
        // The mixed case shows that matching ignores case.
        search.setText("herbstFEST");
        first.performClick(); // before the list is laid out again the row has no position: ignored
        // awaitRows waits for the filtered count and lays the list out again, so row(main, 0) now
        // refers to the single remaining item.
        awaitRows(main, 1);
        assertEquals("Rückblick Herbstfest", text(row(main, 0), R.id.blog_list_item_title));
        search.setText("Verwaltung");
        awaitRows(main, 1);
        assertEquals("Neue Öffnungszeiten", text(row(main, 0), R.id.blog_list_item_title));
        search.setText("Samstag");
        awaitRows(main, 1);
        assertEquals("Intern: Wartung", text(row(main, 0), R.id.blog_list_item_title));
        // "href" is expected to occur only inside an article's markup, so zero rows show that
        // markup is not searched.
        search.setText("href");
        awaitRows(main, 0);
        search.setText("");
        // Clearing the search brings back all four rows.
        awaitRows(main, 4);
        // rows recycled from the list without thumbnails show their image area again
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(row(main, i), R.id.blog_list_item_image_container));
        }
    }

    @Test
    public void filterScreenNarrowsTheListToTheChosenRegion() {
        MainActivity main = openList();

        // clickMenuItem calls the menu handler directly; Host picks up the filter screen the app
        // starts.
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        ActivityFilter filter = host.runUntilShown(ActivityFilter.class);
        LinearLayout groups = filter.findViewById(R.id.filter_container);
        ((RadioGroup) groups.getChildAt(0).findViewById(R.id.item_filter_radio_group)).check("Thun".hashCode());
        filter.findViewById(R.id.button_apply_filter).performClick();
        // Applying the filter finishes the filter screen; Host destroys it and resumes
        // MainActivity, which then shows the narrowed list.
        host.runUntil(() -> host.current() == main);

        awaitRows(main, 1);
        assertEquals("Neue Öffnungszeiten", text(row(main, 0), R.id.blog_list_item_title));
    }

    // --- the list's and the items' link buttons open their module in MainActivity

    @Test
    public void aboveListButtonOpensTheGalleryInMainActivity() {
        MainActivity main = openList();

        main.findViewById(R.id.above_list_text).performClick(); // "Zur Galerie": link gallery

        // The link is handled inside MainActivity by swapping its content fragment; assertSame
        // checks that no other activity came on top.
        host.runUntil(() -> module(main) instanceof GalleryFragment);
        assertSame(main, host.current());
    }

    @Test
    public void itemButtonOpensItsModuleInMainActivity() {
        MainActivity main = openList();
        BlogDetailsActivity details = openDetails(main, 0);

        details.findViewById(R.id.top_text_button).performClick(); // "Zum Anlass": link calendar/event-1

        // the calendar module opens in MainActivity and shows the event
        CalendarDetailsActivity event = host.runUntilShown(CalendarDetailsActivity.class);
        assertTrue(module(main) instanceof CalendarFragment);
        assertEquals("event-1", event.getIntent().getStringExtra("extra_guid"));
        assertTrue(details.isDestroyed());
    }

    // --- the rules the list rests on: filter and read marks

    private static ChannelItem item(String guid, String region) {
        // A null region gives the item no property at all, while an empty string gives a property
        // with an empty value; the filter treats these two cases differently.
        ChannelItem item = new ChannelItem();
        item.guid = guid;
        if (region != null) {
            Property property = new Property();
            property.key = "region";
            property.value = region;
            item.getAdditional().add(property);
        }
        return item;
    }

    private static List<String> guids(List<ChannelItem> items) {
        List<String> guids = new ArrayList<>();
        for (ChannelItem item : items) {
            guids.add(item.guid);
        }
        return guids;
    }

    @Test
    public void filterKeepsMatchingAndEmptyValuesAndDropsItemsWithoutPropertiesUnlessCombo() {
        // The four items cover a matching value, a non-matching value, an empty value and a
        // missing property.
        List<ChannelItem> items = Arrays.asList(item("bern", "Bern"), item("thun", "Thun"), item("empty", ""), item("none", null));
        BlogListFragment list = new BlogListFragment();

        // The stored choice below is saved under blogF1, which joins this item's "blog" and "F1";
        // the combo item uses F2, so that choice does not reach it.
        ConfigItem single = new ConfigItem("f1", "blog", "F1", null);
        single.defaultFilterItems = new ArrayList<>(Collections.singletonList(
                new FilterItem("Region", "single", "region", "false", Arrays.asList("Bern", "Thun"))));
        // nothing chosen yet: a single filter lets everything through
        assertEquals(Arrays.asList("bern", "thun", "empty", "none"), guids(list.filterItems(items, single)));
        HashMap<String, String> chosen = new HashMap<>();
        chosen.put("region", "Thun");
        Prefs.setFilterDict(chosen, "blogF1");
        // With Thun chosen, Bern and the item without a property are dropped, while the empty
        // value still passes.
        assertEquals(Arrays.asList("thun", "empty"), guids(list.filterItems(items, single)));

        // a combo filter defaults to its first option and keeps items without properties
        ConfigItem combo = new ConfigItem("f2", "blog", "F2", null);
        combo.defaultFilterItems = new ArrayList<>(Collections.singletonList(
                new FilterItem("Region", "combo", "region", "false", Arrays.asList("Bern", "Thun"))));
        // Nothing is stored under blogF2, so the first option, Bern, applies: the Thun item is
        // dropped, while the empty value and the item without a property stay.
        assertEquals(Arrays.asList("bern", "empty", "none"), guids(list.filterItems(items, combo)));
    }

    @Test
    public void firstLoadMarksEverythingReadLaterItemsAreBoldUntilOpened() {
        MainActivity main = openList();
        // On the first load every article counts as read, so none is bold, and Prefs records the
        // module as read.
        assertFalse(bold(row(main, 0)));
        assertTrue(Prefs.getReadModules().contains("news"));

        // at the next start, the articles the device has not seen are bold until tapped
        ReadArticlesManager.getInstance(app).getArticles().clear();
        // This second launch runs while the first Host's activities stay up; since "news" is
        // already a read module, articles missing from the cleared set show bold.
        MainActivity again = openList();
        assertTrue(bold(row(again, 1)));
        // The tap marks the row's article read; laying the list out again rebinds the row, which
        // is then no longer bold, while the first row stays bold.
        row(again, 1).performClick();
        layout(list(again));
        assertFalse(bold(row(again, 1)));
        assertTrue(bold(row(again, 0)));
        // A read mark is keyed by the module id and the item's guid.
        assertTrue(ReadArticlesManager.getInstance(app).isArticleRead(new Article("news", "news-2")));
    }

    // --- details

    @Test
    public void phoneDetailsShowImagesTextPdfCommentsButtonsAndPullUpOpensTheNext() {
        BlogDetailsActivity details = openDetails(openList(), 0);

        assertEquals("Willkommen in der App", text(details.getWindow().getDecorView(), R.id.blog_details_title));
        ViewPager pager = details.findViewById(R.id.blog_details_image_adapter);
        assertEquals(2, pager.getAdapter().getCount());
        // The indicator counts from one, so this shows the first of two images.
        assertEquals("1 / 2", text(details.getWindow().getDecorView(), R.id.blog_details_numeric_page_indicator));
        String html = lastHtml(details);
        assertTrue(html.contains("<html"));
        assertTrue(html.contains("Willkommen! Bilder gibt es"));
        assertTrue(shown(details.getWindow().getDecorView(), R.id.blog_details_pdf_button_container));
        assertEquals("Anleitung", text(details.getWindow().getDecorView(), R.id.blog_details_open_pdf_viewer_button));
        assertEquals("1", text(details.getWindow().getDecorView(), R.id.blog_details_comments_count));
        LinearLayout comments = details.findViewById(R.id.blog_details_comments_placeholder);
        assertEquals("Schön!", text(comments.getChildAt(0), R.id.comment_list_item_content));
        assertEquals("Zum Anlass", text(details.getWindow().getDecorView(), R.id.top_text_button));
        assertTrue(shown(details.getWindow().getDecorView(), R.id.bottom_text_button));

        details.findViewById(R.id.blog_details_open_pdf_viewer_button).performClick();
        // getNextStartedActivity takes the intent from the shadow's own queue, so Host never sees
        // this start; only the class name's ending is checked.
        assertTrue(shadowOf(details).getNextStartedActivity().getComponent().getClassName().endsWith("AploadPdfActivity"));

        ((PullToLoadLayout.Listener) shownDetails(details, R.id.blog_container)).onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Neue Öffnungszeiten", text(details.getWindow().getDecorView(), R.id.blog_details_title));
        // this article's button opens its url in the web screen
        details.findViewById(R.id.bottom_text_button).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getComponent().getClassName().endsWith("WebActivity"));
        // comments closed: no add-comment button either
        ((PullToLoadLayout.Listener) shownDetails(details, R.id.blog_container)).onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Intern: Wartung", text(details.getWindow().getDecorView(), R.id.blog_details_title));
        assertFalse(shown(details.getWindow().getDecorView(), R.id.blog_details_add_comment_button));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsTheFirstArticleBesideTheListAndStepsNextAndPrevious() {
        MainActivity main = openList();
        // With the tablet qualifiers, the list and the details share MainActivity, and the first
        // article's details appear in blog_details_container without a tap.
        StandIn.await(() -> shownDetails(main, R.id.blog_details_container) != null);
        View pane = main.findViewById(R.id.blog_details_container);
        StandIn.await(() -> "Willkommen in der App".equals(text(pane, R.id.blog_details_title)));
        // The first article has no previous one, so its previous indicator is hidden.
        assertFalse(shown(pane, R.id.blog_details_pull_indicator_previous));
        assertEquals("Anleitung", text(pane, R.id.blog_details_open_pdf_viewer_button));

        // On a tablet the next and previous indicators take the place of pulls; each click steps
        // by one article.
        pane.findViewById(R.id.blog_details_pull_indicator_next).performClick();
        StandIn.await(() -> "Neue Öffnungszeiten".equals(text(pane, R.id.blog_details_title)));
        pane.findViewById(R.id.blog_details_pull_indicator_next).performClick();
        StandIn.await(() -> "Intern: Wartung".equals(text(pane, R.id.blog_details_title)));
        // comments closed: no add-comment button either
        assertFalse(shown(pane, R.id.blog_details_add_comment_button));
        pane.findViewById(R.id.blog_details_pull_indicator_previous).performClick();
        StandIn.await(() -> "Neue Öffnungszeiten".equals(text(pane, R.id.blog_details_title)));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletOpensTheTappedArticleOfASearchedList() {
        MainActivity main = openList();
        ((EditText) main.findViewById(R.id.blog_search_edit_text)).setText("Herbstfest");
        awaitRows(main, 1);
        // The tapped row is the only one left, so the pane must show the searched article and not
        // the first one of the full list.
        row(main, 0).performClick();
        View pane = main.findViewById(R.id.blog_details_container);
        StandIn.await(() -> "Rückblick Herbstfest".equals(text(pane, R.id.blog_details_title)));
    }

    @Test
    public void imagePageOpensTheGalleryAtItsIndexAmongImages() {
        // The hand-built item has a video first and then an image, so the image is pager page 1
        // but gallery index 0; this checks that the index counts images only.
        ChannelItem item = item("mixed", null);
        item.title = "Mit Video";
        item.description = "<p>Video und Bild</p>";
        item.upload = "False";
        item.enclosure = new ArrayList<>();
        for (String[] e : new String[][] {{"video/mp4", "media/clip.mp4"}, {"image/png", "media/red.png"}}) {
            ChannelItemEnclosure enclosure = new ChannelItemEnclosure();
            enclosure.type = e[0];
            enclosure.url = server.baseUrl() + e[1];
            item.enclosure.add(enclosure);
        }
        Channel channel = new Channel();
        channel.items = new ArrayList<>(Collections.singletonList(item));
        // The config comes from MainActivity's launch intent, so the details screen gets the same
        // module settings as the running app.
        Config config = (Config) openList().getIntent().getSerializableExtra("extra_config");
        Intent intent = new Intent(app, BlogDetailsActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtra("extra_config_item", config.getModuleById("news"));
        intent.putExtra("extra_channel", channel);
        intent.putExtra("extra_guid", "mixed");
        // Built directly instead of through Host, so the intents it starts stay in its own shadow
        // for the test to read.
        BlogDetailsActivity details = Robolectric.buildActivity(BlogDetailsActivity.class, intent).setup().get();
        ViewPager pager = details.findViewById(R.id.blog_details_image_adapter);

        // instantiateItem builds page 1's view on demand, so the pager does not have to be laid
        // out.
        View imagePage = (View) pager.getAdapter().instantiateItem(pager, 1);
        imagePage.findViewById(R.id.blog_details_image).performClick();

        Intent gallery = shadowOf(details).getNextStartedActivity();
        assertEquals(GalleryDetailsPagerActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(0, gallery.getIntExtra("extra_position", -1));

        // no app on the device plays the video: its page's tap does nothing
        shadowOf(app).checkActivities(true);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.blog_details_image).performClick();
        assertSame(null, shadowOf(details).getNextStartedActivity());
    }

    // --- like and share

    @Test
    public void likeReachesTheServerIsStoredAndCountsOneMore() {
        BlogDetailsActivity details = openDetails(openList(), 0);
        assertEquals("3", text(details.getWindow().getDecorView(), R.id.blog_details_likes_count));

        shadowOf(details).clickMenuItem(R.id.menu_blog_like);

        // The count rises on screen at once, while the server's own like count is awaited
        // separately below.
        assertEquals("4", text(details.getWindow().getDecorView(), R.id.blog_details_likes_count));
        StandIn.await(() -> server.likes("news-1") == 4);
        assertTrue(LikedArticlesManager.getInstance(details).isArticleLiked(new Article("news", "news-1")));
    }

    @Test
    public void shareOffersAChooserWithTitleAndLink() {
        BlogDetailsActivity details = openDetails(openList(), 0);

        shadowOf(details).clickMenuItem(R.id.menu_blog_share);

        // The chooser wraps the actual send intent in EXTRA_INTENT, which carries the subject and
        // text.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Teilen", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Willkommen in der App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a newline, and then the article's link built from the server's
        // base URL, the module id and the guid.
        assertEquals("Willkommen in der App\n" + server.baseUrl() + "news/news-1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- add a comment

    private static TextInputLayout field(Activity activity, String key) {
        // Form fields are found by their tag, which holds the field's key.
        return activity.findViewById(R.id.form_container).findViewWithTag(key);
    }

    @Test
    public void commentFormChecksItsFieldsAndThePostedCommentShowsAfterReload() {
        // The second article accepts comments and has none yet.
        BlogDetailsActivity details = openDetails(openList(), 1);
        assertEquals("0", text(details.getWindow().getDecorView(), R.id.blog_details_comments_count));

        details.findViewById(R.id.blog_details_add_comment_button).performClick();
        BlogAddCommentActivity form = host.runUntilShown(BlogAddCommentActivity.class);
        LinearLayout fields = form.findViewById(R.id.form_container);
        assertEquals(3, fields.getChildCount()); // name, email, message; the id is the article's

        // Sending with no name and an email without a domain sets both errors in one pass, and the
        // form stays open.
        field(form, "email").getEditText().setText("beat@");
        field(form, "message").getEditText().setText("Super Artikel");
        form.findViewById(R.id.add_comment_fragment_send_button).performClick();
        assertEquals("Pflichtfeld", field(form, "name").getError().toString());
        assertEquals("Ungültige E-Mail", field(form, "email").getError().toString());
        assertFalse(form.isFinishing());

        field(form, "name").getEditText().setText("Beat");
        field(form, "email").getEditText().setText("beat@example.org");
        form.findViewById(R.id.add_comment_fragment_send_button).performClick();
        // A valid send sets RESULT_OK and finishes the form.
        StandIn.await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Danke! Der Kommentar wird geprüft.", ShadowToast.getTextOfLatestToast());

        // Host.runUntil is needed here, not StandIn.await: Host destroys the finished form, hands
        // its result to the details screen and resumes it, and the details then reload to show the
        // new comment.
        host.runUntil(() -> "1".equals(text(details.getWindow().getDecorView(), R.id.blog_details_comments_count)));
        LinearLayout comments = details.findViewById(R.id.blog_details_comments_placeholder);
        assertEquals("Beat", text(comments.getChildAt(0), R.id.comment_list_item_user));
    }

    @Test
    public void commentFormKeepsTheTypedTextWhenRecreated() {
        BlogDetailsActivity details = openDetails(openList(), 1);
        details.findViewById(R.id.blog_details_add_comment_button).performClick();
        BlogAddCommentActivity form = host.runUntilShown(BlogAddCommentActivity.class);
        field(form, "message").getEditText().setText("Super Artikel");

        // Host.recreate saves the form's state and builds a new instance, so the typed text can
        // come back only through that saved state.
        Activity again = host.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Super Artikel", field(again, "message").getEditText().getText().toString());
    }

    @Test
    public void commentFormWithoutPostFieldsSendsAndStaysOpenWhenRefused() {
        MainActivity main = openList();
        Config config = (Config) main.getIntent().getSerializableExtra("extra_config");
        ConfigItem news = config.getModuleById("news");
        // The post settings are removed on the same Config object the form receives, so the form
        // is built without its own fields.
        news.getUpload().setPost(null);
        ChannelItem item = ((BlogListAdapter) list(main).getAdapter()).getItem(1);
        // Built directly, outside Host, for the same item the list shows second.
        Activity form = Robolectric.buildActivity(BlogAddCommentActivity.class,
                BlogAddCommentActivity.getLaunchIntent(app, config, news, item)).setup().get();

        form.findViewById(R.id.add_comment_fragment_send_button).performClick();

        // the stand-in refuses a comment without a message; the form stays open
        StandIn.await(() -> server.requestCount("xml/service/comment.asp") == 1);
        // The progress bar being hidden shows that the refused request has been handled.
        StandIn.await(() -> !shown(form.getWindow().getDecorView(), R.id.progress_bar));
        assertFalse(form.isFinishing());
    }

    // --- new entry

    @Test
    public void newEntryFormPostsItsFieldsAndTheListShowsTheEntry() throws Exception {
        MainActivity main = openList();

        shadowOf(main).clickMenuItem(R.id.menu_blog_new);
        BlogAddActivity add = host.runUntilShown(BlogAddActivity.class);
        LinearLayout form = add.findViewById(R.id.blog_add_form_container);
        assertEquals(4, form.getChildCount()); // title, text, region, image

        // Sending the empty form flags the title and posts nothing.
        add.findViewById(R.id.blog_add_send_button).performClick();
        assertEquals("Pflichtfeld", ((TextInputLayout) form.getChildAt(0)).getError().toString());
        assertEquals(0, server.requestCount("xml/service/create.asp"));

        ((TextInputLayout) form.getChildAt(0)).getEditText().setText("Neuer Beitrag aus der App");
        ((TextInputLayout) form.getChildAt(1)).getEditText().setText("Hallo zusammen");
        ((Spinner) form.getChildAt(2).findViewById(R.id.blog_add_field_spinner)).setSelection(1);
        form.getChildAt(3).findViewById(R.id.blog_add_field_image_button).performClick();
        // The image button starts a picker intent; no picker exists, so the test answers it itself
        // with receiveResult.
        Intent pick = shadowOf(add).getNextStartedActivity();
        // A small temporary file gives the returned Uri a real file to read.
        File image = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image shows up as one entry in the image container.
        assertEquals(1, ((ViewGroup) form.getChildAt(3).findViewById(R.id.blog_add_field_image_container)).getChildCount());

        add.findViewById(R.id.blog_add_send_button).performClick();
        StandIn.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Host destroys the finished form and resumes MainActivity; the reloaded list shows the
        // new entry first, bold because it is unread.
        host.runUntil(() -> host.current() == main);
        awaitRows(main, 5);
        View first = row(main, 0);
        assertEquals("Neuer Beitrag aus der App", text(first, R.id.blog_list_item_title));
        assertEquals("Thun", ((TextView) ((ViewGroup) first.findViewById(R.id.blog_list_item_tag_container)).getChildAt(0)).getText().toString());
        assertTrue(bold(first));
    }
}
