// Stand-in for MuPDF's (com.artifex.mupdfdemo) MuPDFCore: opens a PDF file and counts its pages; renders nothing.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    /** A page object, not the page tree ("/Pages"). */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        String text = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
        int count = 0;
        if (text.startsWith("%PDF")) {
            Matcher matcher = PAGE.matcher(text);
            while (matcher.find()) {
                count++;
            }
        }
        if (count == 0) {
            throw new Exception("Cannot open document: " + filename);
        }
        pageCount = count;
    }

    public int countPages() {
        return pageCount;
    }

    public void onDestroy() {
    }
}
