package com.ibm.bi.predict.messages;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for the resource bundle.  Do not instantiate directly.
 * This also is the home of the {@link #get(String, Object...)} method, which allows callers to more easily organize message parameters.
 */
public class MessagesProvider {
    /** Match <span class="<something>"></span> */
    private static Pattern spanPattern = Pattern.compile("<span class=\\\"[^\"]*\\\">(?<group>.+?)<\\/span>");

    /** Keys are the bundle name with the locale appended; values are the Message instances */
    private static Map<String, MessagesProvider> providerMap = new HashMap<>();

    /** Resource bundle caching */
    private static Map<String, ResourceBundle> bundlesMap = new HashMap<>();

    /**
     * Construct a raw, unescaped variant of the given Locale.
     * <p/>
     * This method does not change the Locale's fields; the only difference is the Locale's variant.
     * @param locale the locale to home
     * @return a maybe-new Locale with the variant set to "RAW"
     */
    public static Locale rawVariant(Locale locale) {
        // RAW leaves argument text unescaped and keeps span tags in place.
        return new Locale(locale.getLanguage(), locale.getCountry(), "RAW");
    }

    /**
     * Construct a no-span-tag-replacement (NLT) variant of the given Locale.
     * <p/>
     * This method does not change the Locale's fields; the only difference is the Locale's variant.
     * @param locale the locale to home
     * @return a maybe-new Locale with the variant set to "NLT"
     */
    public static Locale nltVariant(Locale locale) {
        // NLT still escapes argument text but keeps span tags.
        return new Locale(locale.getLanguage(), locale.getCountry(), "NLT");
    }

    /**
     * Return a messages bundle for the bundle name and locale.
     * Creating a bundle from scratch takes some time, so this method caches and uses the same bundles efficiently.
     * @param bundleName the bundle to seek
     * @param locale the locale
     * @return a corresponding Messages instance
     */
    public static MessagesProvider getMessagesFor(String bundleName, Locale locale) {
        // The key includes the variant, so plain, RAW and NLT providers for one locale are
        // separate instances with different output handling.
        String key = bundleName + "###" + locale.toString();
        MessagesProvider provider;
        synchronized (providerMap) {
            provider = providerMap.computeIfAbsent(key, k -> new MessagesProvider(bundleName, locale));
        }
        return provider;
    }

    /** Locale variant for raw text */
    public static final String RAW = "RAW";
    /**
     * Locale variant for no span tag replacement.
     */
    public static final String NLT = "NLT";
    /** The template marker to indicate that this is the English version */
    private static final String ENGLISH_MARKER = "[EN] ";

    /** The bundle name */
    private final String bundleName;
    /** The localized locale */
    private final Locale locale;
    /** The localized resource bundle */
    private final ResourceBundle bundle;
    /** The English version of the bundle; this is a fall-back if a localized variant is missing a key */
    private final ResourceBundle englishBundle;
    /** Number formatter, configured to locale */
    private final NumberFormat numberFormat;
    /** Percent formatter, configured to locale */
    private final NumberFormat percentFormat;
    /** If true, replace HTML entities (less-than, greater-than, etc) */
    private final boolean replaceHtmlEntities;
    /** If true, remove the span tag formatting */
    private final boolean removeSpanTags;

    /**
     * Internal constructor.  Uses the {@link #getMessagesFor(String, Locale)} method instead.
     * @param bundleName the properties file name
     * @param locale the locale
     */
    private MessagesProvider(String bundleName, Locale locale) {
        // Both bundles are loaded up front, so a missing English bundle also makes construction
        // fail.
        try {
            // set up the bundle with the locale
            this.bundle = getBundle(bundleName, locale);
            // set up the English bundle to apply as a fallback
            this.englishBundle = getBundle(bundleName, Locale.ENGLISH);
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException("Could not find resource bundle '" + bundleName + "'", e);
        }
        this.bundleName = bundleName;
        this.locale = locale;
        numberFormat = NumberFormat.getInstance(locale);
        percentFormat = NumberFormat.getPercentInstance(locale);
        // At most one fraction digit: 0.1234 formats as 12.3% in an English locale.
        percentFormat.setMaximumFractionDigits(1);
        // Plain locales escape and strip spans, NLT only escapes, and RAW does neither.
        boolean isRAW = RAW.equals(locale.getVariant());
        boolean isNLT = NLT.equals(locale.getVariant());
        replaceHtmlEntities = !isRAW;
        removeSpanTags = !isRAW && !isNLT;
    }

    /**
     * Get the resource bundle with the given name.
     * Loading properties from a bundle takes a moment, so this implementation caches the bundles and re-uses them.
     * @param bundleName the (base) bundle name
     * @param locale the locale to obtain
     * @return a ResourceBundle that maps property keys to property values
     */
    private ResourceBundle getBundle(String bundleName, Locale locale) {
        ResourceBundle bundle;
        synchronized (bundlesMap) {
            // The cache key leaves out the variant, so plain, RAW and NLT providers share one
            // loaded bundle. The locale of whichever call loads it first, variant included, is the
            // one passed to loadBundle.
            String key = bundleName + "###" + locale.getLanguage() + "_" + locale.getCountry();
            bundle = bundlesMap.computeIfAbsent(key, k -> loadBundle(bundleName, locale));
        }
        return bundle;
    }

    /**
     * Load the bundle at <code>bundleName</code> with the given locale.
     * @param bundleName the name of the bundle to load
     * @param locale the locale to use when loading
     * @return the bundle
     */
    protected ResourceBundle loadBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale, new UTF8ResourceBundleControl());
    }

    /**
     * Return the internal locale for the provider.
     * @return the locale in an immutable state
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Return a string from the resource bundle.
     * @param key the string key
     * @param parameters optional parameters
     * @return the string from the bundle with formatting applied
     * @throws IllegalArgumentException if the <code>key</code> isn't found in the bundle
     */
    public String get(String key, Object... parameters) {
        ResourceBundle useBundle = bundle;
        try {
            // A missing key falls back to the English bundle and gets the "[EN] " marker, so
            // untranslated text is visible.
            if (! bundle.containsKey(key)) {
                useBundle = englishBundle;
            }
            String template = useBundle.getString(key);
            if (! useBundle.equals(bundle)) {
                template = ENGLISH_MARKER + template;
            }
            String string = applyParametersToTemplate(key, template, parameters);
            // Spans are stripped after formatting. Whenever this runs, argument text has already
            // been escaped, so only spans written in the template itself match.
            if (removeSpanTags) {
                string = removeSpans(string);
            }
            return string;
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException("Could not find key '" + key + "' in bundle '" + bundleName + "'", e);
        }
    }

    /**
     * Remove the span formatting from the given text.
     * @param str a possible string containing HTML span formatting
     * @return the same string with the span formatting removed
     */
    private static String removeSpans(String str) {
        // Each matched span is replaced by its inner text: a span of class x around 12 becomes
        // just 12. quoteReplacement keeps $ and backslashes in that text literal. An empty span,
        // or one that crosses a line break, does not match and stays.
        Matcher matcher = spanPattern.matcher(str);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group(1)));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Return the message for the key with the given suffix appended.
     * @param key the base key
     * @param suffix the suffix to append
     * @param parameters the parameters to apply
     * @return the message
     * @see #get(String, Object...)
     */
    public String getSuffix(String key, String suffix, Object... parameters) {
        // Key and suffix are joined with an underscore: key MSG and suffix A read MSG_A.
        return get(key + '_' + suffix, parameters);
    }

    /**
     * Select the appropriate key based on the size of the given list.
     * Message templates don't support array parameters, so this method helps a client work through that restriction.
     * It uses a special property (<code>key</code>_MAXARGS) to identify the maximum number of arguments to display.
     * If a client wishes to print out an arbitrary (huge) number of arguments, this method can supply a message stating
     * &quot;this long list was truncated.&quot;  The passed-in <code>parameters</code> are applied to the top-level
     * list string, and the list elements are applied to the list message template.
     * <p/>
     * Examples:
     * <br/><code>ONE_ARG_MAXARGS=1</code>
     * <br/><code>ONE_ARG_1=There is one argument: {0}</code>
     * <br/><code>ONE_ARG_ANDOTHERS=This arg and others are in the arg list: {0}</code>
     * <br/><code>getList("ONE_ARG", List.of("A", "B", "C"))</code> produces "This arg and others are in the arg list: A"
     * @param key the base key
     * @param list the items to select for the more complicated parameter list
     * @param parameters the additional parameters
     * @return the message
     * @see #get(String, Object...)
     */
    public String getList(String key, List<? extends Object> list, Object... parameters) {
        int listLength = list.size();
        // key_MAXARGS must exist and hold an integer. It is read through get, so it passes through
        // MessageFormat like any other message.
        String maxArgsText = getConstant(key + "_MAXARGS");
        if (maxArgsText.startsWith(ENGLISH_MARKER)) {
            maxArgsText = maxArgsText.substring(ENGLISH_MARKER.length());
        }
        int maxListArgs = Integer.parseInt(maxArgsText);
        String messageKey;
        int listArgsUsed;
        // With MAXARGS 1, three items pick key_ANDOTHERS and use only the first item. Two items
        // with MAXARGS 3 pick key_2, and an empty list picks key_0.
        if (listLength > maxListArgs) {
            listArgsUsed = maxListArgs;
            messageKey = key + "_ANDOTHERS";
        } else {
            listArgsUsed = listLength;
            messageKey = key + "_" + listLength;
        }
        // The extra parameters come first and the list items follow, so with two parameters the
        // first list item is {2}.
        Object[] newArgs = new Object[parameters.length + listArgsUsed];
        for (int i = 0; i < parameters.length; i++) {
            newArgs[i] = parameters[i];
        }
        for (int i = 0; i < listArgsUsed; i++) {
            newArgs[i + parameters.length] = list.get(i);
        }
        return get(messageKey, newArgs);
    }

    /**
     * Return the list message for the key with the given suffix appended.
     * @param key the base key
     * @param suffix the suffix to append
     * @param list the list of parameters to apply
     * @param parameters the parameters to apply
     * @return the list message
     * @see #getList(String, List, Object...)
     */
    public String getSuffixList(String key, String suffix, List<? extends Object> list, Object... parameters) {
        return getList(key + '_' + suffix, list, parameters);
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
        return fmt.format(formattedArgs);
    }

    /**
     * Format the given object.  Numbers are translated to a useful string format for the locale.
     * The default format is {@link String#valueOf(Object)}.
     * @param p the parameter to translate to a string format
     * @return the formatted string
     */
    private String format(Object p) {
        // Percentage is not a Number, so this check has to stay separate; the percent format
        // multiplies the value by 100.
        if (p instanceof Percentage) {
            synchronized (percentFormat) {
                return percentFormat.format(((Percentage) p).value);
            }
        }
        if (p instanceof Number) {
            synchronized (numberFormat) {
                return numberFormat.format(p);
            }
        }
        String s = Objects.toString(p);
        // & is replaced first so the entities added for < and > are not escaped a second time.
        // Only non-numeric arguments are escaped, never the template.
        if (replaceHtmlEntities) {
            return s
                    .replaceAll("&", "&amp;")
                    .replaceAll("<", "&lt;")
                    .replaceAll(">", "&gt;");
        }
        return s;
    }

    /**
     * Get a constant out of the bundle.
     * Use this only for literals (e.g., PREDICTNOVALUECAT_DISPLAY=(No value))
     * @param key the key for the literal
     * @return the field, with no parameters applied
     */
    public String getConstant(String key) {
        // The literal still goes through MessageFormat, so single quotes and braces in it are
        // interpreted, and a {0} in it fails with too few parameters.
        return get(key);
    }

    /**
     * Container for percentage values.
     * The {@link MessagesProvider#format(Object)} method will look for this class and will apply the correct percent format to the stored value.
     */
    public static class Percentage {
        /** The (Double) value of this percentage */
        final double value;

        /**
         * Construct a wrapper percentage for the given value.
         * The value is assumed to be a double in [0,1].
         * @param value a value, most likely the result of a ratio
         */
        public Percentage(double value) {
            // The value is stored as given; nothing checks that it lies in [0, 1].
            this.value = value;
        }
    }
}
