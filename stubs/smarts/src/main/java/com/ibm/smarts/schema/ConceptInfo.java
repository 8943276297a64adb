/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

/** A reference to an ontology concept by its id (the concept's IRI). */
public class ConceptInfo {
    private String conceptID;

    public String getConceptID() { return conceptID; }
    public void setConceptID(String conceptID) { this.conceptID = conceptID; }
}
