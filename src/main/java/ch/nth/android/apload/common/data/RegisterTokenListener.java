/*
 * Receives registerToken outcomes: the response string or the failure exception.
 */
package ch.nth.android.apload.common.data;

public interface RegisterTokenListener
{
    void onRegisterTokenResult(String response);

    void onRegisterTokenFailure(Exception exception);
}
