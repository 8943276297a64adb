/*
 * Supplies ResourceBundle lookup with a control that offers only the properties format and builds
 * each candidate bundle by reading its file as UTF-8 text; the lookup calls getFormats, then
 * newBundle once per candidate locale.
 */
package com.ibm.bi.predict.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Allows reading UTF-8-encoded messages properties files.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control
{
    private static String PROPERTIES = "properties";
    
    @Override
    public List<String> getFormats( String baseName ) {
        return Collections.singletonList(PROPERTIES);
    }

    @Override
    public ResourceBundle newBundle( String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
        checkNullInputs(baseName, locale, format, loader);
        // Returning null tells the lookup that this format has no bundle here.
        if (!format.equals(PROPERTIES)) {
            // only properties files are handled
            return null;
        }
        // For example, base name "Predict_Messages" with locale fr_FR becomes
        // "Predict_Messages_fr_FR", then "Predict_Messages_fr_FR.properties".
        String bundleName = toBundleName(baseName, locale);
        String resourceName = toResourceName(bundleName, format);
        InputStream stream = loader.getResourceAsStream(resourceName);
        // The try block closes the reader, and with it the stream, once the properties are parsed.
        try (InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
            return new PropertyResourceBundle(reader);
        }
    }

    private void checkNullInputs(String baseName, Locale locale, String format, ClassLoader loader) {
        if (baseName == null || locale == null || format == null || loader == null) {
            throw new NullPointerException("Null object in newBundle(...) call");
        }
    }
}
