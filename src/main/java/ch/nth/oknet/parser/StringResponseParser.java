package ch.nth.oknet.parser;

import ch.nth.oknet.OkUtils;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * The body as text, decoded with the charset of its content type (UTF-8 when none is given).
 */
public class StringResponseParser extends ResponseParser<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        return new String(body.bytes(), OkUtils.getCharset(body));
    }
}
