// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

/**
 * One source of data in a chain given to {@link Hauler}: the network ({@link HurlRequest}), the
 * response cache ({@link CacheRequest}) or the app's assets ({@link AssetsRequest}).
 */
public abstract class Request {

    Request() {
    }

    /**
     * Opens the source, hands its body to the parser and returns the parsed data. Throws when the
     * source has no body or the parser fails; the info records what happened either way.
     */
    abstract <T> T perform(Parser<T> parser, RequestInfo info) throws Exception;

    abstract RequestInfo newInfo();
}
