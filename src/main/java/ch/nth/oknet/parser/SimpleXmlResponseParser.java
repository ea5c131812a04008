/*
 * Turns a response body into T with a Simple XML Serializer, a default Persister unless one is
 * supplied, reading the body in the charset OkUtils derives. The reader is always closed and close
 * errors are ignored. With no body it returns null, which OkNet's CallbackProxy reports as a parse
 * failure.
 */
package ch.nth.oknet.parser;

import ch.nth.oknet.OkUtils;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SimpleXmlResponseParser<T> extends ResponseParser<T> {

    private static final String TAG = "SimpleXmlResponseParser";

    protected final Serializer mSerializer;
    protected Class<T> mClazz;
    /**
     * Defaults to false and is passed as the strict flag of Serializer.read; in non-strict mode,
     * XML elements with no matching field do not cause an error.
     */
    protected boolean mStrict;

    public SimpleXmlResponseParser(Class<T> clazz) {
        this(clazz, new Persister());
    }

    public SimpleXmlResponseParser(Class<T> clazz, Serializer serializer) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz == null");
        }
        if (serializer == null) {
            throw new IllegalArgumentException("serializer == null");
        }

        mClazz = clazz;
        mSerializer = serializer;
    }

    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        ResponseBody responseBody = response.body();

        if (responseBody != null) {
            Charset charset = OkUtils.getCharset(responseBody);

            InputStreamReader reader = null;
            Object result = null;

            try {
                reader = new InputStreamReader(responseBody.byteStream(), charset);

                if (mClazz != null) {
                    // Exceptions from the serializer propagate to the caller after the finally
                    // block closes the reader.
                    result = mSerializer.read(mClazz, reader, mStrict);
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                        // No need to handle this
                    }
                }
            }

            @SuppressWarnings("unchecked")
            T t = (T) result;

            return t;
        }

        return null;
    }

}
