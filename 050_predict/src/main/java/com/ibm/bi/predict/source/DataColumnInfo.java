/*
 * Collects one column's values by row and its categories, then turns them into a DataColumn,
 * either for a source column or for a parent over several time columns. It is sized once, filled
 * with add, and built last.
 */
package com.ibm.bi.predict.source;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataColumnInfo
{
    // internal state
    private List<com.ibm.bi.predict.data.Category> categories;
    /**
     * One slot per row; rows never written stay 0.0.
     */
    private double [] data;

    public DataColumnInfo(int rowCount, List<Category> categories)
    {
        this.categories = makeColumnCategories(categories);
        this.data = new double[rowCount];
    }

    public void add(double value, int rowIndex)
    {
        // rowIndex must be below the row count given to the constructor, or an
        // ArrayIndexOutOfBoundsException is thrown.
        data[rowIndex] = value;
    }

    public DataColumn build(DataColumn.ColumnMeta columnMeta, int columnIndex)
    {
        return new DataColumn(columnMeta, categories, data, columnIndex);
    }

    public DataColumn build(List<DataColumn> childColumns, int [] timeIndices)
    {
        DataColumn.ColumnMeta columnMeta = makeParentColumnMeta(childColumns, timeIndices);
        // A parent column has no source position, so it gets column index -1.
        return new DataColumn(columnMeta, categories, data, -1);
    }

    private static List<com.ibm.bi.predict.data.Category> makeColumnCategories(List<Category> categories)
    {
        // Null means no categories.
        if (categories == null)
            return Collections.emptyList();

        List<com.ibm.bi.predict.data.Category> columnCategories = new ArrayList<>();
        for (Category category : categories)
            columnCategories.add(com.ibm.bi.predict.data.Category.forString(category.label(), columnCategories.size()));

        return columnCategories;
    }

    private static DataColumn.ColumnMeta makeParentColumnMeta(
        List<DataColumn> dataColumns, int[] timeIndices)
    {
        StringBuilder parentIdBuilder = new StringBuilder();
        // there is at least one time index
        parentIdBuilder.append(dataColumns.get(timeIndices[0]).getMeta().getId());

        StringBuilder parentLabelBuilder = new StringBuilder();
        parentLabelBuilder.append(dataColumns.get(timeIndices[0]).getMeta().getLabel());

        // Ids and labels of the time columns are joined with pipes in timeIndices order; ids "y"
        // and "m" give parent id "y|m".
        for (int i = 1; i < timeIndices.length; i++)
        {
            DataColumn.ColumnMeta meta = dataColumns.get(timeIndices[i]).getMeta();
            parentIdBuilder.append("|").append(meta.getId());
            parentLabelBuilder.append("|").append(meta.getLabel());
        }

        // The parent is always typed DATETIME, with no aggregation and no concepts.
        return new DataColumn.ColumnMeta(
            parentIdBuilder.toString(), parentLabelBuilder.toString(),
            FieldType.DATETIME,
            AggregationType.NONE,
            Collections.emptyList()
        );
    }
}
