// Stand-in for AndroidPdfViewer's (com.github.barteksc:android-pdf-viewer) OnPageChangeListener.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
