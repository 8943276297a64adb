/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema.util;

import java.util.Collections;
import java.util.Set;

public final class OntologyCommon {
    /** The ontology's root, an ancestor of every concept, which says nothing about a column. */
    private static final Set<String> UNSEARCHABLE = Collections.singleton("Thing");

    private OntologyCommon() {
    }

    public static Set<String> getUnsearcableConceptShortNames() {
        return UNSEARCHABLE;
    }
}
