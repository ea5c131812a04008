// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import android.content.Context;

import java.io.InputStream;

/**
 * Reads a file from the app's assets.
 */
public class AssetsRequest extends Request {

    private final Context mContext;
    private final String mFileName;

    private AssetsRequest(Context context, String fileName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mFileName = fileName;
    }

    public static AssetsRequest create(Context context, String fileName) {
        return new AssetsRequest(context, fileName);
    }

    @Override
    <T> T perform(Parser<T> parser, RequestInfo info) throws Exception {
        InputStream in = mContext.getAssets().open(mFileName);
        try {
            return parser.parse(in);
        } finally {
            HurlCache.closeQuietly(in);
        }
    }

    @Override
    RequestInfo newInfo() {
        return new RequestInfo(this);
    }

    @Override
    public String toString() {
        return "AssetsRequest{" + mFileName + '}';
    }
}
