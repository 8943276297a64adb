package com.ibm.bi.search.language;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.JSONBuilder;
import com.ibm.bi.search.util.RequestContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;

/**
 * Maps user and request locales to the language codes used in language-specific field names and in
 * locale selection.
 */
public class SolrLanguageHandler
{
    /**
     * Escaped because String.split takes a regex; a bare "|" would match the empty string and
     * split between every character.
     */
    protected static final String FILTER_SEPARATOR = "\\|";

    protected static final String UNDERSCORE = "_";

    protected static final String LANGUAGE_CODE_CHINESE_TAIWAN = "zh-tw";

    protected static final String LANGUAGE_CODE_CHINESE = "zh-cn";

    protected final static String DEFAULT_LANGUAGE = Locale.ENGLISH.toLanguageTag();

    private static final String SOLR_SUPPORTED_LOCALES_FILE = "/data/supportedLocales.json";

    /**
     * Shared by all instances and set once by lazyInitialize unless replaced through
     * replaceContentLocaleMapForTesting.
     */
    private static ContentLocaleMap localeMap;

    private static Set<String> supportedLocales;

    /**
     * Construct the Solr language handler. Upon construction, the content locale map and the
     * supported languages are initialized if they have not been yet.
     */
    public SolrLanguageHandler()
    {
        lazyInitialize();
    }

    /**
     * Initializes only what is necessary for locale handling
     */
    private static synchronized void lazyInitialize()
    {
        if (localeMap == null)
        {
            localeMap = new ConfigurationContentLocaleMap();
        }
        if (supportedLocales == null)
        {
            supportedLocales = loadSupportedLocales();
        }
    }

    /**
     * Means of replacing the content locale map. This may be used for testing purposes or by classes
     * that maintain the content locale map outside the scope of the usual mechanisms.
     * 
     * @param newLocaleMap New content locale map
     * @return The existing content locale map
     */
    public static synchronized ContentLocaleMap replaceContentLocaleMapForTesting(ContentLocaleMap newLocaleMap)
    {

        ContentLocaleMap oldLocaleMap = localeMap;
        localeMap = newLocaleMap;

        return oldLocaleMap;
    }

    /**
     * Builds a list of languages to be used for searches, lists, and facets. If a list was provided,
     * that list will be used. Otherwise, all supported languages are used.
     * 
     * @param languageParam A string containing the languages desired, delimited by a |. May be empty
     *        or null.
     * @return A set of languages.
     */
    Set<String> getLanguagesForSearchQueries(String languageParam)
    {
        // Empty input returns the shared unmodifiable set; otherwise a new set whose tokens are
        // used verbatim, e.g. "en|fr|en" gives {en, fr}.
        return StringUtils.isEmpty(languageParam) ? getSupportedLanguages() : new HashSet<>(
                    Arrays.asList(languageParam.split(FILTER_SEPARATOR)));
    }

    /**
     * Builds a list of languages to be used for fields. If a list was provided, that list will be
     * used. Otherwise, a list will be calculated that includes the language defined on the user's
     * identity.
     * 
     * @param languageParam A string containing the languages desired, delimited by a |. May be empty
     *        or null
     * @return A set of languages. Will contain only one language if no list was provided.
     * 
     */
    Set<String> getLanguagesForSearchFields(String languageParam)
    {
        // Only the identity's locale goes through getLanguageCode; explicit tokens are used
        // unmapped.
        return new HashSet<>(Arrays.asList(StringUtils.isEmpty(languageParam) ? getUserContentLocale() : languageParam
                    .split(FILTER_SEPARATOR)));
    }

    private String[] getUserContentLocale()
    {
        Identity identity = RequestContext.getCurrentIdentity();

        // Parse the identity's locale to get the language.
        String language = Identity.getContentLocaleAsString(identity);
        // If the locale string is null, getLanguageCode returns null and the set holds a single
        // null element.
        return new String[] { getLanguageCode(language) };
    }

    /**
     * Maps the given locale through the content locale map and returns its language portion. The
     * mapped locale is kept whole when it is zh-tw (Chinese Taiwan) or the default locale;
     * otherwise only its first two characters are returned.
     * 
     * @param locale the language locale. May be empty or null.
     */
    public String getLanguageCode(String locale)
    {
        if (locale == null)
        {
            return locale;
        }

        String mappedLocale = localeMap.getMappedLocale(locale);

        if (needsNoTrimming(mappedLocale))
        {
            // zh-tw and the default locale are kept whole
            return mappedLocale;
        }
        else
        {
            // For example, "pt-br" gives "pt". StringUtils.substring returns a string shorter than
            // two characters whole.
            return StringUtils.substring(mappedLocale, 0, 2);
        }
    }

    private static boolean needsNoTrimming(String language)
    {
        return LANGUAGE_CODE_CHINESE_TAIWAN.equalsIgnoreCase(language) || isDefaultLocale(language);
    }

    private static boolean isDefaultLocale(String language)
    {
        return FieldNames.DEFAULT_LOCALE.toString().equalsIgnoreCase(language);
    }

    /**
     * Returns the default language for Solr
     * 
     * @return Value of default language
     */
    public String getDefaultLanguage()
    {
        return DEFAULT_LANGUAGE;
    }

    /**
     * Loads the supported locales from a bundled JSON file.
     */
    private static Set<String> loadSupportedLocales()
    {
        Set<String> locales = new HashSet<>();

        for (Object o : getSupportedLocales())
        {
            locales.add(o.toString());
        }

        // Unmodifiable, because getSupportedLanguages hands this same set to callers.
        return Collections.unmodifiableSet(locales);
    }

    /**
     * Reads the supported locales JSON file.
     * 
     * @return array of supported locales
     */
    private static JsonArray getSupportedLocales()
    {
        // The file's top-level value must be a JSON array; anything else fails this cast.
        return ((JsonArray) JSONBuilder.loadJsonFromFile(SolrLanguageHandler.class, SOLR_SUPPORTED_LOCALES_FILE));
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public Map<String, Analyzer> getAnalyzers()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the set of supported languages for search.
     * 
     * @return a set of strings
     */
    public Set<String> getSupportedLanguages()
    {
        return supportedLocales;
    }

    /**
     * Returns the user's preferred locale. If that locale is not available among the set, returns the given
     * default.
     * 
     * @param locales the set of available locales for the given response.
     * @param defaultLocale the backup locale. may be null.
     * @return A locale.
     */
    public String getUserPreferredLocale(SortedSet<String> locales, String defaultLocale)
    {
        Identity identity = RequestContext.getCurrentIdentity();
        if (identity != null && identity.getContentLocale() != null)
        {
            // Lowercased before mapping, so on this path only keys written in lowercase can match
            // literally.
            String mappedLocale = localeMap.getMappedLocale(identity.getContentLocale().toLowerCase());
            String preferredLocale = getSolrSupportedLocaleFromMappedLocale(mappedLocale);
            return pickFinalLocaleFromAvailableLocales(preferredLocale, locales, defaultLocale);
        }
        else
        {
            // With no identity or content locale, the caller's default wins, then English.
            return (StringUtils.isNotEmpty(defaultLocale)) ? defaultLocale : DEFAULT_LANGUAGE;
        }
    }

    private String getSolrSupportedLocaleFromMappedLocale(String mappedLocale)
    {
        String locale = trimLocaleIfNeeded(mappedLocale);
        return isSupported(locale) ? locale : DEFAULT_LANGUAGE;
    }

    private static String trimLocaleIfNeeded(String mappedLocale)
    {
        // Only zh-cn is cut to "zh"; zh-tw and every other mapped locale stay whole and must
        // appear verbatim in the supported set, or English is used instead.
        if (LANGUAGE_CODE_CHINESE.equalsIgnoreCase(mappedLocale))
        {
            return mappedLocale.substring(0, 2);
        }
        else
            return mappedLocale;
    }

    /**
     * Checks whether the given locale is supported by Solr.
     * 
     * @param locale Locale to check.
     * @return true, if locale is supported by Solr.
     */
    public boolean isSupported(String locale)
    {
        // Exact, case-sensitive match against the entries loaded from the bundled file.
        return supportedLocales.contains(locale);
    }

    /**
     * Order: preferred locale, then the caller's non-empty default, then the alphabetically first
     * available locale, then English. availableLocales must not be null.
     */
    private static String pickFinalLocaleFromAvailableLocales(String preferredLocale,
            SortedSet<String> availableLocales, String defaultLocale)
    {
        if (availableLocales.contains(preferredLocale))
        {
            return preferredLocale;
        }
        else if (StringUtils.isNotEmpty(defaultLocale))
        {
            return defaultLocale;
        }
        else if (!availableLocales.isEmpty())
        {
            return availableLocales.first();
        }
        else
        {
            return DEFAULT_LANGUAGE;
        }
    }

    /**
     * Get the language specific field name for search fields. Currently this method does
     * appending the language code to the given name of the field i.e. name_languagecode.
     * 
     * @param name name of the search field
     * @param language language code
     * @return Language specific field name.
     */
    public String getLanguageSpecificFieldName(String name, String language)
    {
        String languageCode = getLanguageCode(language);
        // Null or empty codes give the bare name. For example, ("title", "fr-ca") with no mapping
        // entry gives "title_fr".
        if (StringUtils.isEmpty(languageCode))
        {
            return name;
        }

        return name + UNDERSCORE + getLanguageCode(language);

    }
}
