/*
 * Checks the fq string FilterParameterBuilder builds from one filter: the alternatives are ORed, a
 * negated filter ANDs one exclusion per term, and the hidden:false clause is appended either way.
 */
package com.ibm.bi.search.solr.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.search.handlers.common.HideInternal;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FilterParameterBuilderTest {

    private static String fq(String filter) {
        // Arguments: collection "cm", the single filter, no hiding of internal items, two nulls,
        // and the locale set {en}.
        return new FilterParameterBuilder("cm", Collections.singletonList(filter), HideInternal.NONE, null, null,
                Collections.singleton("en")).buildFQ();
    }

    /** A filter's terms are alternatives; a negated filter excludes every one of them. */
    @Test
    void negatedFilterExcludesEveryTerm() {
        // "type|folder|report" is read as the field type with the alternatives folder and report.
        assertEquals("((type:folder) OR (type:report)) AND ((hidden:false))", fq("type|folder|report"));
        // Each exclusion is written as *:* AND -term, because a clause made only of a negation
        // would match nothing.
        assertEquals("((*:* AND -type:folder) AND (*:* AND -type:report)) AND ((hidden:false))", fq("-type|folder|report"));
    }
}
