/*
 * Turns a DataSource into one DataColumn per source column plus, when two or more columns are in
 * time groups, a parent column whose categories are all combinations of the time columns' labels.
 * Per-column DataColumnInfo objects are sized from the metadata, filled in a single pass over the
 * rows, then built with column metadata, and the time columns are linked to the shared parent.
 * Time column indices are looked up separately for categories, values and links, all from the same
 * groups, so all three follow one column order.
 */
package com.ibm.bi.predict.source;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataColumnBuilder
{
    /**
     * Group types that select the time columns; passed to ColumnGroup.columnsIndices to get their
     * column positions.
     */
    static final Set<Enum> TIME_GROUP_TYPES = Sets.<Enum>newHashSet(ColumnGroupType.TIME);
    private final DataSource dataSource;

    private DataColumnBuilder(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public static List<DataColumn> build(DataSource dataSource)
    {
        return new DataColumnBuilder(dataSource).build();
    }

    private List<DataColumn> build()
    {
        List<DataColumnInfo> columnInfo = initColumnInfo();
        // The parent info is always created, but it has no categories and is neither filled nor
        // built unless there are at least two time columns.
        DataColumnInfo parentColumnInfo = new DataColumnInfo(dataSource.meta().rowCount(), makeParentCategories());
        populateColumnData(columnInfo, parentColumnInfo);
        return makeDataColumns(columnInfo, parentColumnInfo);
    }

    private List<DataColumn> makeDataColumns(List<DataColumnInfo> columnInfo, DataColumnInfo parentColumnInfo)
    {
        List<DataColumn> dataColumns = new ArrayList<>();
        for (int i = 0; i < columnInfo.size(); i++)
            dataColumns.add(columnInfo.get(i).build(makeColumnMeta(i), i));
        return setTimeColumnsParent(dataColumns, parentColumnInfo);
    }

    private List<DataColumn> setTimeColumnsParent(List<DataColumn> dataColumns, DataColumnInfo parentColumnInfo)
    {
        int[] timeIndices = ColumnGroup.columnsIndices(dataSource.groups(), TIME_GROUP_TYPES);
        if (timeIndices.length <= 1)
            return dataColumns; // single column == no need to make parent -- the only column is the parent

        // Only reached with two or more time columns, and the parent meta builder reads the first
        // of them.
        DataColumn parentColumn = parentColumnInfo.build(dataColumns, timeIndices);
        for (int i = 0; i < timeIndices.length; i++)
            dataColumns.get(timeIndices[i]).setParent(parentColumn);

        return dataColumns;
    }

    private void populateColumnData(List<DataColumnInfo> columnInfo, DataColumnInfo parentColumnInfo)
    {
        Iterator<Row> rowIter = dataSource.rowIterator();
        int[] timeIndices = ColumnGroup.columnsIndices(dataSource.groups(), TIME_GROUP_TYPES);
        int[] timeCatSizes = timeCategorySizes(timeIndices);

        int rowIndex = 0;
        // Rows are numbered in iteration order; arrays are sized from meta().rowCount(), so more
        // rows than that makes add throw ArrayIndexOutOfBoundsException.
        while(rowIter.hasNext())
        {
            Row row = rowIter.next();
            addRowFieldsToColumns(row, columnInfo, rowIndex);
            //if there is one column skip adding to parents because this will be just the same as the child
            if (timeIndices.length > 1)
            {
                int catIndex = makeParentCategoryIndex(row, timeIndices, timeCatSizes);
                parentColumnInfo.add(catIndex, rowIndex);
            }
            rowIndex++;
        }
    }

    /**
     * Combines the category indices of the time columns into the index of the matching cross-joined parent category.
     */
    private static int makeParentCategoryIndex(Row row, int[] timeIndices, int[] timeCatSizes)
    {
        // Mixed-radix number with the last time column varying fastest, the order crossjoin uses
        // for the parent categories; values are cast to int as category positions. Sizes [3, 4]
        // and values (2, 1) give 0*3+2 = 2, then 2*4+1 = 9, the tenth combination.
        int index = 0;
        for (int i = 0; i < timeIndices.length; i++)
            index = index * timeCatSizes[i] + (int)row.valueAt(timeIndices[i]);

        return index;
    }

    private int[] timeCategorySizes(final int[] timeIndices)
    {
        final List<ColumnMetaData> colMeta = dataSource.meta().columnMetaData();
        // Category count of each time column in timeIndices order; these are the radices for
        // makeParentCategoryIndex.
        return Arrays.stream(timeIndices).mapToObj(colMeta::get).mapToInt(ColumnMetaData::categoryCount).toArray();
    }

    private void addRowFieldsToColumns(Row row, List<DataColumnInfo> columnInfo, int rowIndex)
    {
        SourceMetaData metaData = dataSource.meta();
        for (int colIndex = 0; colIndex < metaData.columnCount(); colIndex++)
            columnInfo.get(colIndex).add(row.valueAt(colIndex), rowIndex);
    }

    private List<DataColumnInfo> initColumnInfo()
    {
        SourceMetaData metaData = dataSource.meta();
        List<DataColumnInfo> columnInfo = new ArrayList<>();
        for (int i = 0; i < metaData.columnCount(); i++)
            columnInfo.add(new DataColumnInfo(metaData.rowCount(), metaData.columnMetaData().get(i).categories()));
        return columnInfo;
    }

    private List<Category> makeParentCategories()
    {
        int[] timeIndices = ColumnGroup.columnsIndices(dataSource.groups(), TIME_GROUP_TYPES);
        if (timeIndices.length <= 1)
            return Collections.emptyList();

        List<List<String>> categories = Arrays.stream(timeIndices)
            .mapToObj(dataSource.meta().columnMetaData()::get)
            .map(ColumnMetaData::categories)
            .map(l -> l.stream().map(LabeledIdentifier::label).collect(Collectors.toList()))
            .collect(Collectors.toList());

        // One Category per label combination, last time column varying fastest; the combiner's
        // index argument is unused.
        return new TwoDimensionalList<String, Category>(categories)
            .crossjoin((l, i) -> combineCategories(l));
    }

    private Category combineCategories(List<String> categories)
    {
        // Labels are joined with a pipe, so "A" and "x" give "A|x", which is passed as both
        // arguments of the Category.
        String category = String.join("|", categories);
        return new Category(category, category);
    }

    private DataColumn.ColumnMeta makeColumnMeta(int col)
    {
        List<ColumnMetaData> columnMetaData = dataSource.meta().columnMetaData();
        ColumnMetaData metaData = columnMetaData.get(col);

        return new DataColumn.ColumnMeta(
                metaData.identifier().id().toString(),
                metaData.identifier().label(),
                metaData.type(),
                metaData.aggregation(),
                toTupleList(columnMetaData.get(col).concepts())
        );
    }

    private static List<Tuple<String, Double>> toTupleList(Map<String, Double> map)
    {
        return map.entrySet().stream().map(e -> Tuple.of(e.getKey(), e.getValue())).collect(Collectors.toList());
    }
}
