/*
 * Reads an XML stream into a Translation object with the Simple XML Persister, serving as the
 * networking parser for translations; a null stream gives null instead of an exception.
 */
package ch.nth.android.apload.common.data.translations.parser;

import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.networking.hauler.Parser;

import java.io.InputStream;

import org.simpleframework.xml.core.Persister;

/**
 * Parses the translations from the stream
 */
public class TranslationsParser implements Parser<Translation> {

    @Override
    public Translation parse(InputStream inputStream) throws Exception {
        if(inputStream != null) {
            Persister persister = new Persister();
            // Non-strict read: XML elements and attributes with no matching field in Translation
            // are skipped instead of failing the parse.
            Translation translation = persister.read(Translation.class, inputStream, false);
            return translation;
        }
        return null;
    }
}
