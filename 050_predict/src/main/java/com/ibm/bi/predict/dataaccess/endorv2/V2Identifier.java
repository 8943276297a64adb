/*
 * Holds one identifier's string id, integer hierarchy id, display label and unique id. V2MetaData
 * uses the label for category labels and the unique id for category identifiers.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

public class V2Identifier
{
    private final String id;
    private final int hierarchyId;
    private final String label;
    private final String uniqueId;

    public V2Identifier(String id, int hierarchyId, String label, String uniqueId) {
        this.id = id;
        this.hierarchyId = hierarchyId;
        this.label = label;
        this.uniqueId = uniqueId;
    }

    public String id() {
        return id;
    }

    public int hierarchyId() {
        return hierarchyId;
    }

    public String label() {
        return label;
    }

    public String uniqueId() {
        return uniqueId;
    }
}
