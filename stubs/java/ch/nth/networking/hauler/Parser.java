// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import java.io.InputStream;

/**
 * Turns the body of a response into data. An exception thrown here makes the request fail, and
 * the next request of the chain is tried.
 */
public interface Parser<T> {

    T parse(InputStream inputStream) throws Exception;
}
