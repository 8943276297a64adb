/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

import java.util.ArrayList;
import java.util.List;

/** The concepts a column was tagged with. */
public class SemanticInfo {
    private List<ConceptInfo> concepts = new ArrayList<>();

    public List<ConceptInfo> getConcepts() { return concepts; }
    public void setConcepts(List<ConceptInfo> concepts) { this.concepts = concepts; }
}
