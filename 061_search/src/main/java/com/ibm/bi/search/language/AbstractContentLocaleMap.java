/*
 * Resolves a locale through a key-to-locale mapping that subclasses fill. An exact key match is
 * returned directly; otherwise keys are tried as patterns in which each * matches any text, and
 * the result is cached per input locale.
 */
package com.ibm.bi.search.language;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContentLocaleMap implements ContentLocaleMap
{
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String WILDCARD_REGEX = "(.*)";

    protected final Map<String, String> localeMapping = new HashMap<>();

    private final Map<String, String> mappedLocalesCache = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> getLocaleMapping()
    {
        return localeMapping;
    }

    @Override
    public String getMappedLocale(String locale)
    {
        if (mappingContainsExactMatch(locale))
        {
            return localeMapping.get(locale);
        }
        else
        {
            return getMappedLocaleUsingWildcard(locale);
        }
    }

    private boolean mappingContainsExactMatch(String locale)
    {
        return localeMapping.containsKey(locale);
    }

    private String getMappedLocaleUsingWildcard(String locale)
    {
        // Only wildcard lookups are cached, and a locale with no matching key caches and returns
        // itself. A null locale without an exact null key fails here, because ConcurrentHashMap
        // rejects null keys.
        String mappedLocale = mappedLocalesCache.get(locale);
        if (mappedLocale != null)
        {
            return mappedLocale;
        }

        mappedLocale = findMappedLocaleUsingWildcard(locale);
        mappedLocalesCache.put(locale, mappedLocale.intern());
        LOG.debug("Saving mapped locale [{}:{}]. Cache has {} entries now.", locale, mappedLocale, mappedLocalesCache.size());

        return mappedLocale;
    }

    private String findMappedLocaleUsingWildcard(String locale)
    {
        // HashMap order is unspecified, so when several wildcard keys match, which value wins is
        // not fixed. For example, key fr* becomes fr(.*) and matches fr-ca.
        for (Map.Entry<String, String> entry : localeMapping.entrySet())
        {
            if (locale.matches(convertKeyToRegex(entry.getKey())))
            {
                return entry.getValue();
            }
        }

        return locale;
    }

    /**
     * Only * is translated; other characters keep their regex meaning, so a . matches any
     * character.
     */
    private static String convertKeyToRegex(String key)
    {
        return key.replace("*", WILDCARD_REGEX);
    }

}
