// Stand-in for AndroidPdfViewer's (com.github.barteksc:android-pdf-viewer) OnTapListener.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {

    boolean onTap(MotionEvent e);
}
