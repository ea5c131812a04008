// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

/**
 * Reads the body that {@link HurlCache} holds for a URL, however old it is.
 */
public class CacheRequest extends Request {

    private final String mUrl;

    private CacheRequest(String url) {
        mUrl = url;
    }

    public static CacheRequest create(String url) {
        return new CacheRequest(url);
    }

    @Override
    <T> T perform(Parser<T> parser, RequestInfo info) throws Exception {
        byte[] body = HurlCache.get(mUrl);
        if (body == null) {
            throw new FileNotFoundException("not in the cache: " + mUrl);
        }
        return parser.parse(new ByteArrayInputStream(body));
    }

    @Override
    RequestInfo newInfo() {
        return new RequestInfo(this);
    }

    @Override
    public String toString() {
        return "CacheRequest{" + mUrl + '}';
    }
}
