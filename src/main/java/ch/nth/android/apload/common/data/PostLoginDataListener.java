/*
 * Receives postLoginData outcomes: submission, request failure, or an authorization response code.
 */
package ch.nth.android.apload.common.data;

public interface PostLoginDataListener
{
    void onPostDataSubmitted();

    void onPostDataRequestFailure(Exception exception);

    void onPostDataAuthorizationError(int responseCode);
}
