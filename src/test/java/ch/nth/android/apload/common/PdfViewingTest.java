/*
 * Robolectric tests for the PDF screens: AploadPdfActivity and AploadPdfFragment fetch a PDF from
 * the server started in setUp through FileDownloader, while the two PdfActivity classes open a
 * local file by path or by file URI. Robolectric records the download service FileDownloader asks
 * for but does not run it. So each download test launches the screen, then runDownloadService
 * builds and starts that service, then awaitAsTimePasses steps the main looper until the expected
 * view state appears. tearDown waits for background work and unbinds FileDownloader before
 * stopping the server, because the downloader keeps its service link in statics that outlive one
 * test. Every assertion expects guide.pdf to have two pages, so the first page reads "1 / 2".
 */
package ch.nth.android.apload.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.translations.T;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.pdf.AploadPdfFragment;
import ch.nth.android.apload.common.pdf.PdfActivity;
import ch.nth.android.apload.main.App;
import ch.nth.stubs.server.ServerStandIn;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfViewingTest {

    /**
     * Started anew in setUp and stopped in tearDown; its baseUrl() is the prefix of every remote
     * PDF URL below.
     */
    private ServerStandIn server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The order matters: background work is awaited first, then FileDownloader drops its
        // service, and only then does the server go away.
        StandIn.awaitBackgroundWork();
        // FileDownloader keeps its link to the service in statics: the next test starts one anew.
        FileDownloader.getImpl().unBindService();
        server.stop();
    }

    /** StandIn.await, with the main looper's clock moving on: FileDownloader posts its callbacks delayed. */
    private static void awaitAsTimePasses(BooleanSupplier condition) {
        // Each poll first moves the main looper's clock on by 20 ms and runs what became due. A
        // callback posted with a 50 ms delay therefore runs on the third poll; without idleFor,
        // delayed posts would not run while the test is waiting.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The host's part: Android would run the download service that FileDownloader started. */
    private void runDownloadService() {
        // peek only looks at the queued service intent without taking it, so the next line's
        // getNextStartedService can still consume that same intent.
        awaitAsTimePasses(() -> shadowOf(app).peekNextStartedService() != null);
        // The service is built from the very intent FileDownloader sent, then created and given
        // one start command, as Android would do for a started service; 0 and 1 are the flags and
        // startId of a first start.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Copies guide.pdf from the server with a plain URL stream, bypassing FileDownloader, and
     * returns the same file so calls can be chained. mkdirs lets the target sit in a directory
     * that does not exist yet, and REPLACE_EXISTING overwrites a copy left over from before.
     */
    private File fetchGuide(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(server.baseUrl() + "media/guide.pdf").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void pdfFromTheServerIsDownloadedThenShownWithItsPageCount() {
        String url = server.baseUrl() + "media/guide.pdf";
        AploadPdfActivity activity = Robolectric.buildActivity(AploadPdfActivity.class,
                AploadPdfActivity.getLaunchIntent(app, StandIn.config(app.getProvider()), "Guide", url)).setup().get();
        // Right after setup the download has only been queued, so the progress bar is still
        // showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        runDownloadService();

        // pdf_text is looked up until it exists, because the label only appears once the PDF is
        // shown; the first of two pages then reads 1 / 2.
        awaitAsTimePasses(() -> activity.findViewById(R.id.pdf_text) != null);
        TextView label = activity.findViewById(R.id.pdf_text);
        assertEquals("1 / 2", label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void failedDownloadEndsTheProgressWithAMessage() {
        // The URL points to media/gone.pdf, which this test expects the download to fail on.
        AploadPdfActivity activity = Robolectric.buildActivity(AploadPdfActivity.class, AploadPdfActivity.getLaunchIntent(app,
                StandIn.config(app.getProvider()), "Gone", server.baseUrl() + "media/gone.pdf")).setup().get();
        runDownloadService();
        // The test waits on the bar going GONE rather than on the toast, since that marks the end
        // of the failed download; the latest toast must then carry the error title.
        awaitAsTimePasses(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(activity.getString(T.string.errorAlert_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadEndingAfterThePdfButtonsScreenIsLeftOpensNothing() {
        // The ?left query makes this URL differ from the plain guide.pdf one, so the default save
        // path checked below differs from the other tests' path too.
        String url = server.baseUrl() + "media/guide.pdf?left";
        // A bare FragmentActivity hosts the fragment, so any activity the fragment starts shows up
        // on this activity's shadow.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AploadPdfFragment fragment = AploadPdfFragment.newInstance("Guide", null, url);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The click starts the download, and removing the fragment at once leaves the screen
        // before the download can end.
        activity.findViewById(R.id.pdf_button).performClick();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        runDownloadService();
        // The file on disk shows the download did finish, although nothing on screen was left to
        // receive it.
        awaitAsTimePasses(() -> new File(FileDownloadUtils.getDefaultSaveFilePath(url)).exists());
        // The looper then keeps running for about one more second of wall-clock time, so that a
        // callback posted after completion has had time to run before the test checks that no
        // activity was started.
        long end = System.currentTimeMillis() + 1000;
        awaitAsTimePasses(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pdfDownloadedBeforeIsShownAtOnceWithoutDownloading() throws Exception {
        String url = server.baseUrl() + "media/guide.pdf";
        // Putting the file at the path FileDownloader would use for this URL lets the activity
        // find it already at launch.
        fetchGuide(new File(FileDownloadUtils.getDefaultSaveFilePath(url)));
        AploadPdfActivity activity = Robolectric.buildActivity(AploadPdfActivity.class,
                AploadPdfActivity.getLaunchIntent(app, StandIn.config(app.getProvider()), "Guide", url)).setup().get();

        // There is no polling here: the label is already set by the end of setup, and no download
        // service was asked for.
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.pdf_text)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void localPdfOpensByPathWithPageLabelAndSeekBar() throws Exception {
        File file = fetchGuide(new File(app.getFilesDir(), "guide.pdf"));
        Intent intent = new Intent(app, ch.nth.android.pdf.PdfActivity.class).setData(Uri.parse(file.getPath()));
        ch.nth.android.pdf.PdfActivity activity = Robolectric.buildActivity(ch.nth.android.pdf.PdfActivity.class, intent)
                .setup().get();

        TextView label = activity.findViewById(R.id.pdf_text);
        SeekBar seek = activity.findViewById(R.id.pdf_seek);
        assertEquals("1 / 2", label.getText().toString());
        // With two pages, the seek bar runs from 0 to 1.
        assertEquals(1, seek.getMax());

        // The fragment in android.R.id.content serves as the seek bar's listener. So the test
        // calls onStopTrackingTouch on it, as the end of a drag would; progress 1 is the second
        // page, which gives 2 / 2.
        seek.setProgress(1);
        ((SeekBar.OnSeekBarChangeListener) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).onStopTrackingTouch(seek);
        assertEquals("2 / 2", label.getText().toString());
    }

    @Test
    public void bothViewersOpenAFileUri() throws Exception {
        Uri uri = Uri.fromFile(fetchGuide(new File(app.getFilesDir(), "guide.pdf")));
        for (Class<? extends Activity> viewer : List.of(ch.nth.android.pdf.PdfActivity.class, PdfActivity.class)) {
            Activity activity = Robolectric.buildActivity(viewer, new Intent(app, viewer).setData(uri)).setup().get();
            assertEquals(viewer.getName(), "1 / 2", ((TextView) activity.findViewById(R.id.pdf_text)).getText().toString());
        }
    }
}
