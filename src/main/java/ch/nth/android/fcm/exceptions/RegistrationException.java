package ch.nth.android.fcm.exceptions;

/**
 * The current token is not the one registered with the app server, so the action was not sent.
 * Registering again fixes it.
 */
public class RegistrationException extends Exception {

    public RegistrationException() {
        super("the current token is not registered with the app server");
    }
}
