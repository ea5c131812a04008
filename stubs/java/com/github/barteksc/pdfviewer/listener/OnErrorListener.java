// Stand-in for AndroidPdfViewer's (com.github.barteksc:android-pdf-viewer) OnErrorListener.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    void onError(Throwable t);
}
