// Stand-in for AndroidPdfViewer's (com.github.barteksc:android-pdf-viewer) FitPolicy.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
