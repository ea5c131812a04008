/*
 * Shows a PDF file, whose path comes in the fragment arguments, in a viewer that swipes
 * horizontally page by page, with an overlay holding a page label and a seek bar. The viewer's
 * callbacks pass page changes to pageUpdated, which keeps the label and seek bar in step, and
 * releasing the seek bar jumps the viewer to the chosen page. A tap fades the overlay in or out,
 * and a Handler hides it five seconds after it was last shown or used. The current page is kept
 * across recreation in the saved state and becomes the default page on load. onCreateView binds
 * the views that onActivityCreated then uses.
 */
package ch.nth.android.apload.common.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.nth.android.apload.common.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class PdfFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

	public interface PdfMainDocClickListener {
		
		void onPdfMainDocClick();
	}
	
	private PdfMainDocClickListener	mPdfMainDocClickListener;
	
	
	public static final String EXTRA_FILENAME = "extra_filename";
	public static final String EXTRA_HIDE_TOOLBAR = "hide_toolbar";

	private static final String STATE_CURRENT_PAGE = "current_page";

	/**
	 * Set by the page-change callback, written to the saved state, read back in onActivityCreated
	 * and passed to the viewer as the default page.
	 */
	protected int mCurrentPage;

	private PDFView mPdfView;
	private View mExtraContainer;
	private TextView mText;
	private SeekBar mSeek;

	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageChanged(int page, int pageCount) {
			mCurrentPage = page;
			pageUpdated();
		}
	};

	private OnErrorListener onErrorListener = new OnErrorListener() {
		@Override
		public void onError(Throwable t) {
			// A document that fails to load has no pages, so the page label and seek bar go.
			mExtraContainer.setVisibility(View.GONE);
		}
	};

	/**
	 * The outside listener is told first, then the overlay flips between shown and hidden.
	 */
	private OnTapListener onTapListener = new OnTapListener() {
		@Override
		public boolean onTap(MotionEvent e) {
			if (mPdfMainDocClickListener != null) {
				mPdfMainDocClickListener.onPdfMainDocClick();
			}
			if (isExtraContainerVisible()) {
				hideExtraContainer();
			} else {
				showExtraContainer();
			}
			return false;
		}
	};

	private OnLoadCompleteListener onLoadCompleteListener = new OnLoadCompleteListener() {
		@Override
		public void loadComplete(int nbPages) {
			// Seek bar positions are zero-based page indices, so a 10-page document gives a range
			// of 0 to 9.
			mSeek.setMax(nbPages - 1);
		}
	};

	private Handler mHandler = new Handler();

	private Runnable mScheduleHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideExtraContainer();
		}
	};

	private void hideExtraContainer() {
		// Each call sets its own listener on the view's animator, replacing the one from the last
		// show or hide. GONE is applied only after the fade ends, so the fade stays visible.
		ViewPropertyAnimator animator = mExtraContainer.animate().alpha(0);
		animator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mExtraContainer.setVisibility(View.GONE);
			}
		});
		animator.start();
	}

	/**
	 * Both checks are needed: the container starts INVISIBLE at full alpha, and this counts it as
	 * hidden, so the first tap shows it.
	 */
	private boolean isExtraContainerVisible() {
		return mExtraContainer.getAlpha() > 0
				&& mExtraContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * The extras are merged after the filename, so an EXTRA_FILENAME entry inside extras replaces
	 * the filename argument.
	 */
	public static PdfFragment newInstance(String filename, Bundle extras) {
		Bundle args = new Bundle();
		args.putString(PdfFragment.EXTRA_FILENAME, filename);
		if (extras != null) {
			args.putAll(extras);
		}

		PdfFragment fragment = new PdfFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void pageUpdated() {
		int currentPage = mPdfView.getCurrentPage();
		// The label is one-based, so page index 2 of 5 pages reads "3 / 5".
		mText.setText((currentPage + 1) + " / " + mPdfView.getPageCount());
		mSeek.setProgress(currentPage);
	}

	private void scheduleHideExtraContainer() {
		// Removing first leaves only one pending hide, so every show or seek release restarts the
		// 5000 ms countdown.
		mHandler.removeCallbacks(mScheduleHideRunnable);
		mHandler.postDelayed(mScheduleHideRunnable, 5000);
	}

	private void showExtraContainer() {
		ViewPropertyAnimator animator = mExtraContainer.animate().alpha(1);
		animator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				mExtraContainer.setVisibility(View.VISIBLE);
			}
		});
		animator.start();
		scheduleHideExtraContainer();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The overlay becomes VISIBLE below only when the file exists and can be read.
		mExtraContainer.setVisibility(View.INVISIBLE);

		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		String filename = args.getString(PdfFragment.EXTRA_FILENAME);
		if (TextUtils.isEmpty(filename)) {
			return;
		}

		// This flag hides only the page label. The seek bar stays.
		boolean hideToolbar = args.getBoolean(PdfFragment.EXTRA_HIDE_TOOLBAR,
				false);
		if (hideToolbar) {
			mText.setVisibility(View.GONE);
		}
		// Restored before showPdf, which passes mCurrentPage as the default page.
		if (savedInstanceState != null) {
			mCurrentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, 0);
		}

		File file = new File(filename);
		if (file.exists() && file.canRead()) {
			mExtraContainer.setVisibility(View.VISIBLE);
			showPdf(file);
		}

		// This runs even when the file was not shown, in which case hiding fades an already
		// invisible container.
		scheduleHideExtraContainer();
	}

	@Override
	public View onCreateView(@NonNull
	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pdf_fragment, container, false);

		mPdfView = view.findViewById(R.id.pdfView);
		mExtraContainer = view.findViewById(R.id.pdf_extra_container);
		mText = view.findViewById(R.id.pdf_text);
		mSeek = view.findViewById(R.id.pdf_seek);
		mSeek.setOnSeekBarChangeListener(this);

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// While dragging, the label follows the thumb. The viewer itself moves only on release.
		mText.setText((progress + 1) + " / " + mPdfView.getPageCount());
	}

	@Override
	public void onSaveInstanceState(@NonNull
	Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Cancels the pending hide so the overlay stays up during a drag.
		mHandler.removeCallbacks(mScheduleHideRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mPdfView.jumpTo(seekBar.getProgress());
		scheduleHideExtraContainer();
	}

	public void setPdfMainDocClickListener(
			PdfMainDocClickListener pdfMainDocClickListener) {
		mPdfMainDocClickListener = pdfMainDocClickListener;
	}

	protected void showPdf(File file) {
		mPdfView.fromFile(file).enableSwipe(true).enableDoubletap(true).onLoad(onLoadCompleteListener)
				.onPageChange(onPageChangeListener).onError(onErrorListener)
				.onTap(onTapListener).pageFitPolicy(FitPolicy.BOTH)
				.swipeHorizontal(true).pageSnap(true).pageFling(true).defaultPage(mCurrentPage).load();
		// Fills the label and seek bar at once from the viewer's state instead of waiting for a
		// page-change callback.
		pageUpdated();
	}
}
