package ch.nth.android.fcm;

/**
 * Marks the parameters of one action of this library, so a CallResult can carry any of them.
 */
public interface FcmActionParams {
}
