/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.ontology.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/** An ontology concept: its IRI, its short name (the IRI's fragment) and its ancestors (none known here: no ontology is loaded). */
public class Concept {
    private final String iri;
    private final String name;
    private final Collection<Concept> ancestors;

    public Concept(String iri) {
        this.iri = iri;
        int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
        this.name = iri.substring(cut + 1);
        this.ancestors = Collections.emptyList();
    }

    public String getIRI() { return iri; }
    public String getName() { return name; }
    public Collection<Concept> getAncestors() { return ancestors; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Concept && ((Concept) o).iri.equals(iri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(iri);
    }
}
