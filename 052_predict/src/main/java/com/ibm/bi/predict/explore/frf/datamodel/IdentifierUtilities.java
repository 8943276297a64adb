/*
 * Splits dotted field ids and looks a field up across a map of tables.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.Map;

public class IdentifierUtilities {

    private IdentifierUtilities() {}

    /**
     * For "s.t.c" the table id is "s.t" and the name "c"; without a dot the table id is empty and
     * the name is the whole id.
     */
    public static String tableIdFromFieldId(String fieldId) {
        final int ix = fieldId.lastIndexOf('.');
        return ix >= 0? fieldId.substring(0, ix) : "";
    }

    public static String fieldNameFromFieldId(String fieldId) {
        final int ix = fieldId.lastIndexOf('.');
        return ix >= 0? fieldId.substring(ix + 1) : fieldId;
    }

    /**
     * Returns the first match in the map's iteration order, or null if no table holds the id.
     */
    public static FieldCharacteristics findTargetByID(String id, Map<String, TableCharacteristics> tableCharacteristics) {
        for (TableCharacteristics table : tableCharacteristics.values()) {
            FieldCharacteristics field =  table.getFieldById(id);
            if (field != null) return field;
        }
        return null;
    }
}
