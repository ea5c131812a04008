/*
 * Collects key and string pairs from a plist XML stream into a map and answers lookups with a
 * default. parse must run before getConfigurationWithDefault; it reads the stream it is given, or
 * the constructor's stream when that is null. Pull-parser errors come out as IOException.
 */
package ch.nth.android.apload.common.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the login answer, a plist whose <dict> pairs each <key> with the <string> after it.
 */
public class PlistParser {

    private final Map<String, String> mValues = new HashMap<>();
    private final InputStream mInputStream;

    public PlistParser(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public void parse(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream != null ? inputStream : mInputStream, null);
            // Holds the last key until a string tag uses it. With key A, an integer tag, then key
            // B and string x, only B maps to x, and A is dropped.
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (key != null && "string".equals(parser.getName())) {
                    // A repeated key keeps the later string.
                    mValues.put(key, parser.nextText());
                    key = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * The default is returned only when parse stored nothing under the key.
     */
    public String getConfigurationWithDefault(String key, String defaultValue) {
        String value = mValues.get(key);
        return value != null ? value : defaultValue;
    }
}
