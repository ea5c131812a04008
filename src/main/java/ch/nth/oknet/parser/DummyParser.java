package ch.nth.oknet.parser;

import com.squareup.okhttp.Response;

/**
 * Ignores the body: any response, whatever its status, is handed on as the parsed data.
 */
public class DummyParser extends ResponseParser<Object> {

    @Override
    public Object parseNetworkResponse(Response response) throws Exception {
        response.body().close();
        return response;
    }
}
