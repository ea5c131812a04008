// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

/**
 * Receives the result of {@link Hauler#request}, on the main thread.
 */
public interface Listener<T> {

    void onResult(Result<T> result);
}
