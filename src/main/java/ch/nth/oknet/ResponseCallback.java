package ch.nth.oknet;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Outcome of an OkNet call, delivered on the main thread: onResponse with the parsed data, or
 * onFailure with the network or parser exception.
 */
public interface ResponseCallback<T> {

    void onFailure(Request request, Exception e);

    void onResponse(Response response, T parsedData);
}
