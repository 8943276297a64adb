/*
 * Turns a set of Solr field names into boosted field specs of the form fieldName^boost, for
 * example "name_exact" becomes "name_exact^25.0". The boost for each field comes from a fixed
 * priority chain. The name and description fields for the current locale are worked out from the
 * content locale of the current request identity, so the same input can give different boosts for
 * different users.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.language.SolrLanguageHandler;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BoostBuilder {

    private static final String NAME = "name_";
    private static final String NAME_LOCALE = "name_%s";
    private static final String DESCRIPTION = "description_";
    private static final String DESCRIPTION_LOCALE = "description_%s";
    private static final String NAME_EXACT = "name_exact";
    private static final float EXACT_NAME_BOOST_FACTOR = 25f;
    private static final float NAME_CONTENT_LOCALE_BOOST_FACTOR = 20.5f;
    private static final float NAME_BOOST_FACTOR = 8f;
    private static final float DESCRIPTION_CONTENT_LOCALE_BOOST_FACTOR = 6f;
    private static final float DESCRIPTION_BOOST_FACTOR = 4f;
    private static final float DEFAULT_BOOST_FACTOR = 1f;
    /**
     * %.1f keeps one decimal place, so 20.5 stays "20.5" and 8 becomes "8.0".
     */
    private static final String BOOSTED_FIELD_TEMPLATE = "%s^%.1f";

    /**
     * The checks run in priority order and the first match wins: exact name, then the locale's
     * name field, then any other name_ prefix, then the same pair for description. Any other field
     * gets 1.0. The locale field test must come before the prefix test, because the locale field
     * would also pass the prefix test. The result is an unordered HashSet.
     */
    public Set<String> createSearchBoosts(Set<String> fields) {
        final Set<String> fieldsWithBoosts = new HashSet<>();

        for (String fieldName : fields) {
            Float boost = DEFAULT_BOOST_FACTOR;
            // Only the exact-name test and the two prefix tests ignore case; the locale field
            // comparisons are case-sensitive.
            if (fieldName.equalsIgnoreCase(NAME_EXACT)) {
                boost = EXACT_NAME_BOOST_FACTOR;
            } else if (fieldName.equals(getFieldForIdentityContentLocale(NAME_LOCALE))) {
                boost = NAME_CONTENT_LOCALE_BOOST_FACTOR;
            } else if (fieldName.toLowerCase().startsWith(NAME)) {
                boost = NAME_BOOST_FACTOR;
            } else if (fieldName.equals(getFieldForIdentityContentLocale(DESCRIPTION_LOCALE))) {
                boost = DESCRIPTION_CONTENT_LOCALE_BOOST_FACTOR;
            } else if (fieldName.toLowerCase().startsWith(DESCRIPTION)) {
                boost = DESCRIPTION_BOOST_FACTOR;
            }

            // The extra locale param is to prevent any international issues when formatting down the line when
            // compared with us expecting a "." for decimal place and the system/ant task could be internationalised
            // to localise this eg: Locale.UK,  Locale.CANADA, Locale.CHINA etc
            // so always using Locale.US which should maintain all the rules.
            fieldsWithBoosts.add(String.format(Locale.US, BOOSTED_FIELD_TEMPLATE, fieldName, boost));
        }

        return fieldsWithBoosts;
    }

    private String getFieldForIdentityContentLocale(String baseFieldName) {
        // This runs up to twice per field, and each call reads the current identity and creates a
        // new SolrLanguageHandler. The language code fills the %s in a template such as "name_%s".
        String contentLocale = Identity.getContentLocaleAsString(RequestContext.getCurrentIdentity());
        String langCode = new SolrLanguageHandler().getLanguageCode(contentLocale);
        return String.format(baseFieldName, langCode);
    }
}
