// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

/**
 * What became of one {@link HurlRequest}: adds the HTTP status code.
 */
public class HurlRequestInfo extends RequestInfo {

    int mResponseCode = -1;

    HurlRequestInfo(HurlRequest request) {
        super(request);
    }

    /**
     * @return The HTTP status code, or -1 when no response arrived.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return "HurlRequestInfo{" + mRequest + ", code=" + mResponseCode + ", success=" + mSuccess
                + (mError != null ? ", error=" + mError : "") + '}';
    }
}
