/*
 * Displays a PDF through the MuPDF reader view, with an overlay holding a page label and a seek
 * bar. The overlay is toggled by taps on the page and fades out after five seconds. onCreateView
 * inflates the layout and finds the views; onActivityCreated then reads the file path from the
 * arguments, opens the document, wires reader, seek bar and label together and restores the saved
 * page. Page changes flow from the reader through onMoveToChild into mCurrentPage and pageUpdated,
 * while seek bar drags move the reader only on release.
 */
package ch.nth.android.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.File;

public class PdfFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public static final String EXTRA_FILENAME = "extra_filename";
    /**
     * Argument key; when true, the page label is hidden while the seek bar stays.
     */
    public static final String EXTRA_HIDE_TOOLBAR = "hide_toolbar";
    private static final String STATE_CURRENT_PAGE = "current_page";
    private MuPDFPageAdapter mAdapter;
    private FrameLayout mContainer;
    /**
     * Zero-based page shown by the reader, restored from saved state and written back in
     * onSaveInstanceState.
     */
    private int mCurrentPage;
    private MuPDFCore mCore;
    private View mExtraContainer;
    /**
     * Handler bound to the thread that constructs the fragment; it runs the delayed hide of the
     * overlay.
     */
    private Handler mHandler = new Handler();
    private PdfMainDocClickListener mPdfMainDocClickListener;
    private Runnable mScheduleHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideExtraContainer();
        }
    };
    private SeekBar mSeek;
    private TextView mText;
    private MuPDFReaderView mDocView;

    /**
     * Fades the overlay to transparent and only then sets it GONE, so it keeps showing during the
     * fade.
     */
    private void hideExtraContainer() {
        ViewPropertyAnimator animator = mExtraContainer.animate().alpha(0.0F);
        // setListener replaces any earlier listener on the view's animator, so a pending show
        // listener no longer fires once a hide starts.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mExtraContainer.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private boolean isExtraContainerVisible() {
        // Both checks are needed: the overlay starts INVISIBLE at full alpha, and after a fade-out
        // it is GONE at alpha 0.
        return mExtraContainer.getAlpha() > 0 && mExtraContainer.getVisibility() == View.VISIBLE;
    }

    public static PdfFragment newInstance(final String filename) {
        return newInstance(filename, null);
    }

    public static PdfFragment newInstance(final String filename, final Bundle extras) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_FILENAME, filename);
        // putAll runs after the filename is stored, so an extras entry under EXTRA_FILENAME would
        // replace it.
        if (extras != null) {
            args.putAll(extras);
        }
        final PdfFragment fragment = new PdfFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void pageUpdated() {
        // The reader and adapter exist only after a successful load, so calls before that, or
        // after a failed load, do nothing.
        if (mDocView == null || mAdapter == null) {
            return;
        }
        int pageIndex = mDocView.getDisplayedViewIndex();
        // The label shows one-based numbers: index 0 of a 12-page document reads "1 / 12".
        mText.setText((pageIndex + 1) + " / " + mAdapter.getCount());
        mSeek.setProgress(pageIndex);
    }

    private void scheduleHideExtraContainer() {
        // Removing first keeps only one hide pending, so each call restarts the full five seconds
        // instead of stacking timers.
        mHandler.removeCallbacks(mScheduleHideRunnable);
        mHandler.postDelayed(mScheduleHideRunnable, 5000L);
    }

    private void showExtraContainer() {
        final ViewPropertyAnimator animator = mExtraContainer.animate().alpha(1.0F);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                mExtraContainer.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
        scheduleHideExtraContainer();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The overlay is hidden by default and becomes visible below only once the file is found
        // and readable.
        mExtraContainer.setVisibility(View.INVISIBLE);

        final Bundle args = getArguments();
        if (args == null) {
            return;
        }
        final String filename = args.getString(EXTRA_FILENAME);
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        final boolean hideToolbar = args.getBoolean(EXTRA_HIDE_TOOLBAR, false);
        if (hideToolbar) {
            mText.setVisibility(View.GONE);
        }

        // A saved page replaces the default 0 and is applied after the reader is built.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, 0);
        }

        // ====  try to load the given PDF file  ====
        final File file = new File(filename);
        // A missing or unreadable file leaves the container untouched and the overlay invisible,
        // with no error shown.
        if (file.exists() && file.canRead()) {
            try {
                mExtraContainer.setVisibility(View.VISIBLE);
                mCore = new MuPDFCore(getActivity(), filename);
                mAdapter = new MuPDFPageAdapter(getActivity(), null, mCore);
                // This anonymous subclass hooks reader events. Page moves keep mCurrentPage and
                // the controls in sync, and taps toggle the overlay and notify any listener.
                mDocView = new MuPDFReaderView(getActivity()) {
                    @Override
                    protected void onMoveToChild(final int i) {
                        super.onMoveToChild(i);
                        mCurrentPage = i;
                        pageUpdated();
                    }

                    @Override
                    protected void onTapMainDocArea() {
                        if (mPdfMainDocClickListener != null) {
                            mPdfMainDocClickListener.onPdfMainDocClick();
                        }
                        if (isExtraContainerVisible()) {
                            hideExtraContainer();
                        } else {
                            showExtraContainer();
                        }
                    }
                };
                mDocView.setAdapter(mAdapter);
                // Clears any earlier view from the container before the reader is added to fill
                // it.
                mContainer.removeAllViews();
                mContainer.addView(mDocView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Progress is the zero-based page index, so 12 pages give a range of 0 to 11. The
                // range is set first, or a page past the default maximum of 100 would be clamped.
                mSeek.setMax(mCore.countPages() - 1);
                // Restores the saved page; pageUpdated then brings the label and seek bar to that
                // index.
                mDocView.setDisplayedViewIndex(mCurrentPage);
                pageUpdated();
            } catch (final Exception ex) {
                // A document that fails to load shows no page label or seek bar.
                mExtraContainer.setVisibility(View.INVISIBLE);
            }
        }
        // Runs even when nothing loaded, so an overlay shown here is hidden after five seconds.
        scheduleHideExtraContainer();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pdf_fragment, container, false);
        mContainer = view.findViewById(R.id.pdf_container);
        mExtraContainer = view.findViewById(R.id.pdf_extra_container);
        mText = view.findViewById(R.id.pdf_text);
        mSeek = view.findViewById(R.id.pdf_seek);
        mSeek.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        if (mCore != null) {
            // Lets MuPDFCore release the opened document; it is null when loading never succeeded.
            mCore.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (mAdapter == null) {
            return;
        }
        // Only the label follows the drag; the reader switches page in onStopTrackingTouch.
        mText.setText((progress + 1) + " / " + mAdapter.getCount());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Cancels the pending hide so the overlay stays up while the user drags.
        mHandler.removeCallbacks(mScheduleHideRunnable);
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (mDocView == null) {
            return;
        }
        // Jumps to the released position and restarts the five-second hide.
        mDocView.setDisplayedViewIndex(seekBar.getProgress());
        scheduleHideExtraContainer();
    }

    public void setPdfMainDocClickListener(final PdfMainDocClickListener pdfMainDocClickListener) {
        mPdfMainDocClickListener = pdfMainDocClickListener;
    }

    public interface PdfMainDocClickListener {
        void onPdfMainDocClick();
    }
}
