/*
 * Turns a response body into T with Gson, decoding the body bytes in the charset OkUtils derives
 * from Content-Type. The constructor stores either a Class or a Type as the target. The Type form
 * lets generic targets such as List<Foo> keep their type arguments. With no body it returns null,
 * which OkNet's CallbackProxy reports as a parse failure.
 */
package ch.nth.oknet.parser;

import ch.nth.oknet.OkUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class GsonResponseParser<T> extends ResponseParser<T> {

    private static final String TAG = "GsonResponseParser";

    protected final Gson mGson;
    /**
     * The constructors set exactly one of mClazz and mType; parseNetworkResponse checks mClazz
     * first.
     */
    protected Class<T> mClazz;
    protected Type mType;

    public GsonResponseParser(Class<T> clazz) {
        this(clazz, new Gson());
    }

    public GsonResponseParser(Class<T> clazz, Gson gson) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz == null");
        }
        if (gson == null) {
            throw new IllegalArgumentException("gson == null");
        }

        mClazz = clazz;
        mGson = gson;
    }

    public GsonResponseParser(Type type) {
        this(type, new Gson());
    }

    public GsonResponseParser(Type type, Gson gson) {
        if (type == null) {
            throw new IllegalArgumentException("type == null");
        }
        if (gson == null) {
            throw new IllegalArgumentException("gson == null");
        }

        mType = type;
        mGson = gson;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        ResponseBody responseBody = response.body();

        if (responseBody != null) {
            Charset charset = OkUtils.getCharset(responseBody);

            JsonReader reader = null;
            Object result = null;

            try {
                // Closing this reader in the finally block also closes the body's byte stream, so
                // the body cannot be read again afterwards.
                reader = new JsonReader(new InputStreamReader(responseBody.byteStream(), charset));

                if (mClazz != null) {
                    result = mGson.fromJson(reader, mClazz);
                } else if (mType != null) {
                    result = mGson.fromJson(reader, mType);
                }
            } finally {
                // Close errors are swallowed so they neither replace a parsed result nor hide an
                // exception thrown by Gson.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                        // No need to handle this
                    }
                }
            }

            // Unchecked cast: with the Type constructor, a mismatch between the Type and T shows
            // up as a ClassCastException where the caller uses the value, not here.
            return (T) result;
        }

        return null;
    }

}
