/*
 * Makes bundle lookups read each properties file through a UTF-8 reader.
 */
package com.lorvezo.vpn.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads a bundle's .properties file as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        // Builds the file path from the base name and locale; for example, base "lang" with French
        // gives "lang_fr.properties".
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        try (InputStream stream = loader.getResourceAsStream(resourceName)) {
            // Returning null lets the bundle lookup go on to the next candidate locale.
            if (stream == null) {
                return null;
            }
            return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }
}
