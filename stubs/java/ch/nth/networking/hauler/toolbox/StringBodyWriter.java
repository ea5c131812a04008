// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler.toolbox;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a text request body in the given charset, e.g. a form body "k=v&..." in ISO-8859-1.
 */
public class StringBodyWriter {

    private final String mBody;
    private final String mCharsetName;

    public StringBodyWriter(String body, String charsetName) {
        mBody = body;
        mCharsetName = charsetName;
    }

    public void write(OutputStream out) throws IOException {
        if (mBody != null) {
            out.write(mBody.getBytes(mCharsetName));
        }
    }
}
