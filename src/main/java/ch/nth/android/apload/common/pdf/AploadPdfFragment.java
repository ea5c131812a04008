/*
 * Fragment that shows one PDF as a title, a size line, a progress bar and a button. Arguments come
 * from newInstance, views are bound in onCreateView, and onActivityCreated fills them in, relying
 * on the views already existing. Whether the downloader's default file for the URL exists decides
 * both the button label and what a tap does: open the file in PdfActivity, or download it with
 * live progress and then open it. Download progress and errors are written into the size line.
 */
package ch.nth.android.apload.common.pdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.translations.T;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class AploadPdfFragment extends AploadBaseFragment implements View.OnClickListener {

    /**
     * View references are assigned in onCreateView and used by onActivityCreated and the download
     * callbacks.
     */
    private TextView titleTextView;
    private ProgressBar progressView;
    private TextView sizeTextView;
    private String mTitle;
    private String mSize;
    private String mUrl;
    private Button button;
    /**
     * Taken from the provider in onActivityCreated, but only when a URL is present; the download
     * error callback reads it.
     */
    private Translation mTranslations;

    /**
     * Uses the bundle as given, so it should carry the AploadPdfExtras title, size and URL keys.
     */
    public static AploadPdfFragment newInstance(Bundle bundle) {
        AploadPdfFragment fragment = new AploadPdfFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static AploadPdfFragment newInstance(String title, String size, String url) {

        Bundle bundle = new Bundle();
        bundle.putString(AploadPdfExtras.EXTRA_TITLE, title);
        bundle.putString(AploadPdfExtras.EXTRA_SIZE, size);
        bundle.putString(AploadPdfExtras.EXTRA_URL, url);
        AploadPdfFragment fragment = new AploadPdfFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(AploadPdfExtras.EXTRA_TITLE);
            mSize = args.getString(AploadPdfExtras.EXTRA_SIZE);
            mUrl = args.getString(AploadPdfExtras.EXTRA_URL);
        }
        // With no URL, the fixed untranslated text "No file" is shown and the size line, progress
        // bar and button are all hidden, so nothing can be tapped.
        if (TextUtils.isEmpty(mUrl)) {
            titleTextView.setText("No file");
            sizeTextView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(mTitle)) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(mTitle);
            }
            if (TextUtils.isEmpty(mSize)) {
                sizeTextView.setVisibility(View.GONE);
            } else {
                sizeTextView.setVisibility(View.VISIBLE);
                sizeTextView.setText(mSize);
            }

            // The progress bar stays hidden until a download starts from the button.
            progressView.setVisibility(View.GONE);
            mTranslations = getProvider().getTranslations();

            // The same URL-derived path as the download target, so a finished download switches
            // the label from "download" to the open-PDF translation the next time this view is set
            // up.
            File file = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
            if (file.exists()) {
                button.setText(mTranslations.get("blog.details.open.pdf.button"));
            } else {
                button.setText(mTranslations.get("download"));
            }
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the PDF button is handled; other views that use this listener are ignored.
        if (view.getId() == R.id.pdf_button) {

            File file = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
            if (file.exists()) {
                // An existing file opens directly, with its path passed as the intent data Uri
                // that PdfActivity requires.
                Intent intent = new Intent(getContext(), PdfActivity.class);
                intent.setData(Uri.parse(file.getPath()));
                startActivity(intent);
            } else {
                sizeTextView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                // Progress 0 with a maximum of 1 shows an empty bar until the first progress
                // callback supplies real byte counts.
                progressView.setProgress(0);
                progressView.setMax(1);

                FileDownloader.getImpl().create(mUrl)
                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

                            }

                            @Override
                            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                                // Sizes are whole kilobytes by integer division. For example,
                                // 1536000 of 3072000 bytes reads "1500 / 3000 kB".
                                sizeTextView.setText(String.format("%1$s / %2$s kB", soFarBytes / 1024, totalBytes / 1024));
                                progressView.setProgress(soFarBytes);
                                progressView.setMax(totalBytes);
                            }

                            @Override
                            protected void blockComplete(final BaseDownloadTask task) {

                            }

                            @Override
                            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                            }

                            @Override
                            protected void completed(final BaseDownloadTask task) {
                                // On completion PdfActivity opens straight away, unless the user
                                // has left the screen meanwhile.
                                if (!isAdded()) {
                                    return;
                                }
                                // task.getPath is the local file the download was written to, the
                                // same default path checked on the next tap.
                                Intent intent = new Intent(getContext(), PdfActivity.class);
                                intent.setData(Uri.parse(task.getPath()));
                                startActivity(intent);
                            }

                            @Override
                            protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

                            }

                            @Override
                            protected void error(final BaseDownloadTask task, final Throwable e) {
                                // The progress views go and the size line says the download failed.
                                progressView.setVisibility(View.GONE);
                                // The size line now shows the translated error title. The button
                                // stays visible, so another tap starts the download again, because
                                // the file still does not exist.
                                sizeTextView.setText(mTranslations.get(T.string.errorAlert_title));
                            }

                            @Override
                            protected void warn(final BaseDownloadTask task) {

                            }
                        })
                        .start();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created without being attached; the container is only used for layout
        // parameters.
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        progressView = view.findViewById(R.id.pdf_progress);
        sizeTextView = view.findViewById(R.id.pdf_size);
        titleTextView = view.findViewById(R.id.pdf_title);
        button = view.findViewById(R.id.pdf_button);
        // The fragment itself handles clicks and tells views apart by id in onClick.
        button.setOnClickListener(this);

        return view;
    }
}
