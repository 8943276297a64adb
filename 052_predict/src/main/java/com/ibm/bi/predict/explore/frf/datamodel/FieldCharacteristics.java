/*
 * Describes one column: its id, its upper-cased declared type and the tables it belongs to.
 * TableCharacteristics.addField fills the table list, and the type predicates and width compare
 * the type's bare name against the DataTypes sets.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import com.ibm.bi.predict.types.Identifiable;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Characteristics of a single field: its data type and the tables it belongs to.
 */
public class FieldCharacteristics implements Identifiable {
    private static final Logger LOG = PredictLoggerFactory.getLogger(FieldCharacteristics.class);
    private final String id;
    private final String serializedName;
    private final List<TableCharacteristics> tableCharacteristics; // initially empty. added later
    private final String dataType;
    private final String typeName;

    public FieldCharacteristics(String id, String serializedName, String dataType) {
        this.id = id;
        this.serializedName = serializedName;
        this.tableCharacteristics = new ArrayList<>();
        // Upper-casing keeps lookups matching the upper-case DataTypes sets; a null type throws
        // here.
        this.dataType = dataType.toUpperCase();
        // Must follow the dataType assignment, since typeName reads it.
        this.typeName = typeName();
    }

    public String id() {
        return id;
    }

    public String serializedName() {
        return serializedName;
    }

    public String dataType() {
        return dataType;
    }

    /**
     * Returns the live list, so later addField calls show up in it.
     */
    public List<TableCharacteristics> tables() {
        return tableCharacteristics;
    }

    void addTable(TableCharacteristics table) {
        tableCharacteristics.add(table);
    }

    public boolean isChar() {return DataTypes.CHAR_TYPES.contains(typeName);}

    public boolean isUnicode() {  return DataTypes.UNICODE_TYPES.contains(typeName);}

    public boolean isDate() {return DataTypes.DATE_TYPES.contains(typeName);}

    public boolean isSimpleNonNumeric() {return DataTypes.SIMPLE_NON_NUMERIC_TYPES.contains(typeName);}

    public boolean isUnusual() {return DataTypes.UNUSUAL_TYPES.contains(typeName);}

    /**
     * Types in any fixed-width set give 1; others take the number inside the parentheses, e.g.
     * VARCHAR(40) splits into VARCHAR and 40) and gives 40.
     */
    public int width() {
        final String[] splits = dataType.split("\\(");
        if (DataTypes.DATE_TYPES.contains(splits[0])) return 1;
        if (DataTypes.NUMERIC_TYPES.contains(splits[0])) return 1;
        if (DataTypes.SIMPLE_NON_NUMERIC_TYPES.contains(splits[0])) return 1;
        if (DataTypes.UNUSUAL_TYPES.contains(splits[0])) return 1;
        return parseDataType(splits);
    }

    /**
     * Any failure gives 255: CHAR with no parentheses has no second part and throws, and
     * VARCHAR(MAX) fails to parse.
     */
    private int parseDataType(final String[] splits) {
        try {
            final String[] substring = splits[1].split("\\)");
            return Integer.parseInt(substring[0]);
        } catch (Exception e) {
            LOG.debug("Not a known datatype. The width is set to 255." + Arrays.toString(splits));
            return 255;
        }
    }

    /**
     * Text before the first parenthesis, so NUMERIC(10,2) gives NUMERIC and a type without one is
     * returned whole.
     */
    private String typeName() {
        final String[] splits = dataType.split("\\(");
        return splits[0];
    }

    @Override
    public String toString() {
        return "<FIELD-" + id + '>';
    }
}
