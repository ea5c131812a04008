package com.squareup.okhttp;

import java.io.IOException;
import java.io.InputStream;

public class OkExtensionsUtil {

    private OkExtensionsUtil() {
    }

    static void closeBody(Response response) {
        if (response == null) return;

        try {
            response.body().close();
        } catch (IOException ignored) {
        }
    }

    public static final String CACHE_FALLBACK_HEADER = "X-Nth-Cache-Fallback";
    public static final String CACHE_FALLBACK_HEADER_VALUE = "true";

    /**
     * Drains the body to its end before closing it. Read or close failures are swallowed, so this
     * never throws.
     */
    static void consumeBody(Response response) {
        if (response == null) return;

        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            // Read and discard the whole body
            final byte[] tmpBuffer = new byte[4096];
            while (inputStream.read(tmpBuffer) != -1) {
            }
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Null on either side counts as a difference. Otherwise the responses match if they share the
     * same fallback header value, a non-empty equal ETag, or a non-empty equal Last-Modified,
     * checked in that order.
     */
    static boolean responsesDiffer(Response r1, Response r2) {
        if (r1 == null || r2 == null) return true;
        if (r1 == r2) return false;

        // Let's do some heuristics
        {
            String c1 = r1.headers().get(CACHE_FALLBACK_HEADER);
            String c2 = r2.headers().get(CACHE_FALLBACK_HEADER);
            if (c1 != null && c1.equals(c2)) {
                return false;
            }
        }
        {
            String c1 = r1.headers().get("ETag");
            String c2 = r2.headers().get("ETag");
            if (c1 != null && c1.length() > 0 && c1.equals(c2)) {
                return false;
            }
        }
        {
            String c1 = r1.headers().get("Last-Modified");
            String c2 = r2.headers().get("Last-Modified");
            if (c1 != null && c1.length() > 0 && c1.equals(c2)) {
                return false;
            }
        }

        return true;
    }
}
