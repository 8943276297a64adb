/*
 * Builds an insertion-ordered map of Solr parameters from a flat argument list read as key, value,
 * key, value. The argument count is checked before anything is stored. Key types are checked pair
 * by pair while storing, so a bad key throws from the constructor after earlier pairs were already
 * put. Both failures are reported as internal errors.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * {@link LinkedHashMap} of Solr query parameters built from alternating key/value pairs; pairs with a
 * <code>null</code> value are skipped.
 */
public class SolrQueryParameters extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public SolrQueryParameters(Object... keyValuePairs) {
        validate(keyValuePairs);
        store(keyValuePairs);
    }

    private static void validate(Object... keyValuePairs) {
        if (isOdd(keyValuePairs.length)) {
            // Example: ("q", "*:*", "rows") has length 3 and throws, with the whole array in the
            // message.
            throw createException("A query parameter value is missing (%s).", Arrays.toString(keyValuePairs));
        }
    }

    private static boolean isOdd(int number) {
        return number % 2 > 0;
    }

    private static SearchException createException(String msg, Object... args) {
        // Reported under INTERNAL_ERROR with the formatted text, with no HTTP status given here.
        return new SearchException(SearchMessageKeys.INTERNAL_ERROR, String.format(msg, args));
    }

    private void store(Object[] keyValuePairs) {
        // i advances twice inside the body, once for the key and once for the value; the even
        // length checked by validate keeps the second read in range.
        for (int i = 0; i < keyValuePairs.length;) {
            String key = validateKey(keyValuePairs[i++]);
            Object value = keyValuePairs[i++];
            storeIfItHasAValue(key, value);
        }
    }

    private static String validateKey(Object key) {
        if (key instanceof String) {
            return (String) key;
        }
        // A null key also fails, since null is not an instance of String.
        throw createException("Query parameter '%s' is not a String.", key);
    }

    private void storeIfItHasAValue(String key, Object value) {
        // Example: ("fq", null, "rows", 10) stores only rows. A repeated key overwrites the
        // earlier value but keeps its first position.
        if (value != null) {
            put(key, value);
        }
    }
}
