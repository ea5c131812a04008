// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler.toolbox;

import ch.nth.networking.hauler.Parser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the whole body as UTF-8 text.
 */
public class StringParser implements Parser<String> {

    @Override
    public String parse(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
