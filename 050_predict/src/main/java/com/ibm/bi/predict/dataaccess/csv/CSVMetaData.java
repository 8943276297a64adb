/*
 * Answers column questions for parsed CSV data from a row count and a list of CSVField objects,
 * one per column in column order. Most per-column methods first check columnIndex against that
 * list and throw IllegalDataAccessRequest when it is out of range, then defer to the matching
 * CSVField. Statistic status is not supported, and aggregation is always reported as none.
 */
package com.ibm.bi.predict.dataaccess.csv;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;

import java.util.Collections;
import java.util.List;

/**
 * An implementation of {@link MetaData}.
 */
@SuppressWarnings("unused")
public class CSVMetaData implements MetaData {
    /**
     * Row count in the input file
     */
    private int rowCount;

    /**
     * List of CSVField's for this file
     */
    private List<CSVField> fields;

    /**
     * The list is stored as passed, not copied, and every lookup indexes it by columnIndex, so its
     * order must match the column order of the data rows.
     */
    public CSVMetaData(int rowCount, List<CSVField> fields){
        this.rowCount = rowCount;
        this.fields = fields;
    }

    @Override
    public int rowCount() {
        return rowCount;
    }

    @Override
    public int fieldCount() {
        return this.fields.size();
    }

    @Override
    public String getFieldIdentifier(int columnIndex) throws IllegalDataAccessRequest {
        if( columnIndex < 0 || columnIndex >= fields.size() ){
            throw new IllegalDataAccessRequest();
        }
        return fields.get(columnIndex).getId();
    }

    @Override
    public FieldType getFieldType(int columnIndex) throws IllegalDataAccessRequest {
        if( columnIndex < 0 || columnIndex >= fields.size() ){
            throw new IllegalDataAccessRequest();
        }
        return fields.get(columnIndex).getType();
    }

    /**
     * A field with no recorded categories, such as a numerical column, yields -1 rather than 0.
     */
    @Override
    public int getFieldCategories(int columnIndex) throws IllegalDataAccessRequest {
        if( columnIndex < 0 || columnIndex >= fields.size() ){
            throw new IllegalDataAccessRequest();
        }
        return fields.get(columnIndex).getCategories();
    }

    /**
     * Throws for every statistic name and column, so callers must not rely on statistic support
     * from CSV input.
     */
    @Override
    public StatisticStatus getStatisticStatus(String statisticName, int columnIndex) throws IllegalDataAccessRequest {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFieldCategoryLabel(int columnIndex, int categoryIndex) {
        if( columnIndex < 0 || columnIndex >= fields.size() ){
            throw new IllegalDataAccessRequest("Illegal column index requested: " + columnIndex);
        }

        CSVField field = fields.get(columnIndex);
        if( field.getType() != FieldType.CATEGORICAL) {
            throw new IllegalDataAccessRequest("Requested category label when field was not categorical: " + field.getId());
        }
        // A field with 3 categories accepts indices 0 to 2; index 3 or -1 is rejected here before
        // the byte array is read.
        if( categoryIndex < 0 || categoryIndex >= field.getCategories()){
            throw new IllegalDataAccessRequest("Illegal category index requested: " + categoryIndex);
        }
        return field.getCategoryValue(categoryIndex);
    }

    @Override
    public List<AggregationType> getFieldCategoryAggregations(int columnIndex, int categoryIndex) {
        // No bounds check is made, so any indices, valid or not, give an empty list.
        return Collections.<AggregationType>emptyList();
    }

    @Override
    public AggregationType getFieldAggregation(int columnIndex) {
        return AggregationType.NONE;
    }

    @Override
    public String getFieldDisplayLabel(int columnIndex) {
        if( columnIndex < 0 || columnIndex >= fields.size() ){
            throw new IllegalDataAccessRequest("Illegal column index requested");
        }
        // The label is derived from the identifier, so an id of "age" gives "age_label".
        return String.format("%s_label",fields.get(columnIndex).getId());
    }

    public int getFieldIndex(String fieldName) {
        int fieldIdx = -1;
        // The loop does not stop at a match, so a repeated header name resolves to its last
        // column; an unknown name leaves -1.
        for (int i = 0 ; i < fields.size() ; ++i) {
            if (fields.get(i).getId().equals(fieldName))
                fieldIdx = i;
        }
        return fieldIdx;
    }
}
