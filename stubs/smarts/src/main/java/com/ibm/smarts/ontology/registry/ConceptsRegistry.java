/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.ontology.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The concepts known by IRI: a concept id (its IRI) is known from its first lookup on. */
public final class ConceptsRegistry {
    private static final ConceptsRegistry INSTANCE = new ConceptsRegistry();
    private final Map<String, Concept> concepts = new ConcurrentHashMap<>();

    private ConceptsRegistry() {
    }

    public static ConceptsRegistry instance() {
        return INSTANCE;
    }

    /** The concepts of the given ids, in order; null or empty ids are skipped. */
    public List<Concept> getConcepts(List<String> ids) {
        List<Concept> found = new ArrayList<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty()) {
                found.add(concepts.computeIfAbsent(id, Concept::new));
            }
        }
        return found;
    }
}
