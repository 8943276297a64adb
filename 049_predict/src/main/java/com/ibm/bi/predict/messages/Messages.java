package com.ibm.bi.predict.messages;

import com.ibm.bi.predict.math.NumberFormatter;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Wrapper for the resource bundle.  Do not instantiate directly.
 * <p/>
 * This also is the home of the {@link #get(String, Object...)} method, which allows callers to more easily organize message parameters.
 */
public class Messages {
    /** Keys are the bundle name with the locale appended; values are the Message instances */
    private static Map<String, Messages> messagesByBundleLocale = new HashMap<>();
    /** The template marker to indicate that this is the English version */
    private static final String ENGLISH_MARKER = "[EN] ";
    /** The bundle name */
    private final String bundleName;
    /** The resource bundle */
    private final ResourceBundle bundle;
    /** Number formatter, configured to locale */
    private final NumberFormat numberFormat;
    /** The locale */
    private final Locale locale;

    /**
     * Internal constructor.  Uses the {@link #getMessagesFor(String, Locale)} method instead.
     * @param bundleName the properties file name
     * @param locale the locale
     */
    Messages(String bundleName, Locale locale) {
        try {
            // A failed bundle lookup becomes an IllegalArgumentException that names the bundle.
            this.bundle = ResourceBundle.getBundle(bundleName, locale, new UTF8ResourceBundleControl());
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException("Could not find resource bundle '" + bundleName + "'", e);
        }
        this.bundleName = bundleName;
        this.locale = locale;
        numberFormat = NumberFormat.getInstance(locale);
    }

    /** Hold the english bundles, since there is no appropriate method to
     * look quickly for a translation or default to english
     */
    private static Map<String, ResourceBundle> englishBundleMap = new HashMap<>();

    /**
     * Return a string from the resource bundle.
     * @param key the string key
     * @param parameters optional parameters
     * @return the string from the bundle with formatting applied
     * @throws IllegalArgumentException if the <code>key</code> isn't found in the bundle
     */
    public String get(String key, Object... parameters) {
        // A key missing from the localized bundle is taken from the English bundle and prefixed
        // with "[EN] ", so untranslated text stays visible.
        ResourceBundle useBundle = bundle;
        String baseBundleName = bundle.getBaseBundleName();
        try {
            if (! bundle.containsKey(key)) {
                useBundle = getEnglishBundle(baseBundleName);
            }
            String template = useBundle.getString(key);
            if (! useBundle.equals(bundle)) {
                template = ENGLISH_MARKER + template;
            }
            return applyParametersToTemplate(key, template, parameters);
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException("Could not find key '" + key + "' in bundle '" + useBundle.toString() + "'", e);
        }
    }

    /**
     * English bundles are cached by base name and shared by every Messages instance; loading and
     * inserting happen under the map's lock.
     */
    private ResourceBundle getEnglishBundle(String bundleBaseName) {
        ResourceBundle englishBundle;
        synchronized(englishBundleMap) {
            if (englishBundleMap.containsKey(bundleBaseName)) {
                return englishBundleMap.get(bundleBaseName);
            }
            englishBundle = ResourceBundle.getBundle(bundleBaseName, Locale.ENGLISH, new UTF8ResourceBundleControl());
            englishBundleMap.put(bundleBaseName, englishBundle);
        }
        return englishBundle;
    }

    /**
     * Return a messages bundle for the bundle name and locale.
     * Creating a bundle from scratch takes some time, so this method caches and uses the same bundles efficiently.
     * @param bundleName the bundle to seek
     * @param locale the locale
     * @return a corresponding Messages instance
     */
    public static Messages getMessagesFor(String bundleName, Locale locale) {
        // The key includes the full locale, variant too, so each pair of bundle and locale gets
        // its own instance.
        String key = bundleName + "###" + locale.toString();
        Messages messages;
        // HashMap is not thread-safe, so the lookup and insert happen under its lock. If the
        // constructor throws, no entry is stored and the next call tries again.
        synchronized (messagesByBundleLocale) {
            messages = messagesByBundleLocale.computeIfAbsent(key, k -> new Messages(bundleName, locale));
        }
        return messages;
    }

    /**
     * Apply the parameters to the given template.
     * This verifies that the number of parameters required in the template matches the passed-in number of parameters.
     * @param key the message key
     * @param template the template text
     * @param arguments the arguments to apply
     * @return the formatted message, with arguments applied and ready for consumption
     * @throws IllegalArgumentException if the number of supplied and requested parameters
     *     don't match, or a parameter fails to apply
     */
    private String applyParametersToTemplate(String key, String template, Object[] arguments) {
        MessageFormat fmt = new MessageFormat(template);

        // The count is the highest argument index plus one, so a template using {0} and {2} needs
        // exactly three arguments, and a template without placeholders needs none.
        int nFormats = fmt.getFormatsByArgumentIndex().length;
        if (nFormats < arguments.length) {
            throw new IllegalArgumentException(bundleName + " " + key + ": too many parameters passed in.");
        }
        if (nFormats > arguments.length) {
            throw new IllegalArgumentException(bundleName + " " + key + ": too few parameters passed in.");
        }
        // handle i18n format
        Object[] formattedArgs = Arrays.stream(arguments)
                .map(this::format)
                .toArray(Object[]::new);
        // Every argument is already a String here, so plain {n} placeholders are expected; a typed
        // one such as {0,number} would receive text.
        return fmt.format(formattedArgs);
    }

    /**
     * Format the given object.  Numbers are translated to a useful string format for the locale.
     * The default format is {@link String#valueOf(Object)}.
     * @param p the parameter to translate to a string format
     * @return the formatted string
     */
    private String format(Object p) {
        if (p instanceof Number) {
            // Doubles go through NumberFormatter and other numbers use the locale format; null
            // becomes "null".
            if (p instanceof Double) {
                // very common in outputs; use NF to prettify / properly display
                return NumberFormatter.format(locale, true, (Double) p);
            }
            synchronized (numberFormat) {
                return numberFormat.format(p);
            }
        }
        return Objects.toString(p);
    }

    /**
     * Return the raw resource bundle.
     * @return the raw resource bundle.
     */
    protected ResourceBundle getBundle() {
        return bundle;
    }

}
