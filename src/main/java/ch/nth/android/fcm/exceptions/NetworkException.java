package ch.nth.android.fcm.exceptions;

/**
 * The request to the app server got no successful (2xx) answer.
 */
public class NetworkException extends Exception {

    public NetworkException() {
        super("the app server request was not successful");
    }
}
