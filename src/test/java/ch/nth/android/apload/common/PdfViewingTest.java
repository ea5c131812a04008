package ch.nth.android.apload.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.main.App;
import ch.nth.stubs.server.ServerStandIn;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfViewingTest {

    private ServerStandIn server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** StandIn.await, with the main looper's clock moving on: FileDownloader posts its callbacks delayed. */
    private static void awaitAsTimePasses(BooleanSupplier condition) {
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        // The host's part: Android would run the download service that FileDownloader started.
        awaitAsTimePasses(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        awaitAsTimePasses(() -> activity.findViewById(R.id.pdf_text) != null);
        TextView label = activity.findViewById(R.id.pdf_text);
        assertEquals("1 / 2", label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void pdfDownloadedBeforeIsShownAtOnceWithoutDownloading() throws Exception {
        String url = server.baseUrl() + "media/guide.pdf";
        fetchGuide(new File(FileDownloadUtils.getDefaultSaveFilePath(url)));
        AploadPdfActivity activity = Robolectric.buildActivity(AploadPdfActivity.class,
                AploadPdfActivity.getLaunchIntent(app, StandIn.config(app.getProvider()), "Guide", url)).setup().get();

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
        assertEquals(1, seek.getMax());

        seek.setProgress(1);
        ((SeekBar.OnSeekBarChangeListener) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).onStopTrackingTouch(seek);
        assertEquals("2 / 2", label.getText().toString());
    }
}
