package ch.nth.oknet.parser;

import com.squareup.okhttp.Response;

/**
 * Turns a response into data on the OkHttp callback thread. A null result is reported to the
 * caller as a failure.
 */
public abstract class ResponseParser<T> {

    public abstract T parseNetworkResponse(Response response) throws Exception;
}
