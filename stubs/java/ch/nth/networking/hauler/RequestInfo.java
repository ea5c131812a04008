// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

/**
 * What became of one request of a chain.
 */
public class RequestInfo {

    final Request mRequest;
    boolean mSuccess;
    Exception mError;

    RequestInfo(Request request) {
        mRequest = request;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mRequest + ", success=" + mSuccess
                + (mError != null ? ", error=" + mError : "") + '}';
    }
}
