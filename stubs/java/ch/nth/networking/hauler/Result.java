// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of a chain of requests: the data of the first request that succeeded, and one
 * {@link RequestInfo} for each request that was tried, in order.
 */
public class Result<T> {

    private final boolean mSuccess;
    private final T mData;
    private final List<RequestInfo> mRequestsInfo;

    Result(boolean success, T data, List<RequestInfo> requestsInfo) {
        mSuccess = success;
        mData = data;
        mRequestsInfo = Collections.unmodifiableList(requestsInfo);
    }

    /**
     * @return The parsed data, or null when no request succeeded.
     */
    public T getData() {
        return mData;
    }

    public List<RequestInfo> getRequestsInfo() {
        return mRequestsInfo;
    }

    /**
     * @return true when one of the requests delivered a body and the parser accepted it.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "Result{success=" + mSuccess + ", data=" + mData + ", requests=" + mRequestsInfo + '}';
    }
}
