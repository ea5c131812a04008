package ch.nth.android.fcm;

/**
 * Receives the result of a call started through one of the asynchronous FcmApi methods. It is
 * called on the main thread.
 */
public interface CallListener<T> {

    void onResult(T result);
}
