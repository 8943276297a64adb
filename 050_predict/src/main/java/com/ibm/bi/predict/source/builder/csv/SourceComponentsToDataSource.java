package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnFormat;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.SourceMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Constructs columns of double values and a mapping of those values to the
 * categorical values encountered in the underlying data. Each data value in
 * the provided object[]s is expected to be a Category (or a Number for
 * numeric columns). No additional general to/from string conversion is
 * performed.
 *
 */
public class SourceComponentsToDataSource
{
    /**
     * One array per row, indexed by column; each entry is a Category, a Number or null.
     */
    private final List<Object[]> rows;

    /**
     * @param rows the raw categories
     */
    public SourceComponentsToDataSource(final List<Object[]> rows)
    {
        this.rows = rows;
    }

    /**
     * Build the rows, backed by one column of doubles per column in the metadata.
     * 
     * @param meta the column metadata
     * @return the indexed rows
     */
    public Collection<Row> makeRows(final List<ColumnMetaData> meta)
    {
        final int n = meta.size();
        // The entry is null for numeric columns, and makeColumn uses that to choose numeric
        // storage.
        @SuppressWarnings("unchecked")
        final List<Category>[] categories = meta.stream()
                        .map(ColumnMetaData::categories)
                        .toArray(List[]::new);

        // Columns are built in parallel. Each task only reads the rows and fills its own array, so
        // the rows must not change while this runs.
        final DataArray[] columns =
            IntStream
                .range(0, n)
                .parallel()
                .mapToObj(c -> makeColumn(c, categories[c], rows))
                .toArray(DataArray[]::new);
        // A single shared instance; each row created below reads position r of every column
        // through it.
        final IndexedRow.Common common = new IndexedRow.Common(columns, categories);

        return IntStream
            .range(0, rows.size())
            .mapToObj(r -> new IndexedRow(r, common))
            .collect(Collectors.toList());
    }

    /**
     * @param names the column identifiers
     * @param dateFormats the date format per column, or null
     * @param numericPlaces the number of decimal places per numeric column, or null
     * @return the source metadata
     */
    public SourceMetaData makeMetaData(final ColumnIdentifier[] names,
                                       final DeducedDateFormat[] dateFormats,
                                       final Integer[] numericPlaces)
    {
        // All three arrays must be at least as long as names, with null where a column has no date
        // format or numeric places.
        final List<ColumnMetaData> columns = IntStream
            .range(0, names.length)
            .mapToObj(i -> makeColumnMetaData(names[i], dateFormats[i], numericPlaces[i]))
            .collect(Collectors.toList());
        return new SourceMetaData(columns);
    }

    /**
     * A date format makes a date column, numeric places a numeric column,
     * otherwise the column is categorical.
     * 
     * @param id the column identifier
     * @param dateFormat the date format, or null
     * @param numericPlaces the number of decimal places, or null
     * @return the column metadata
     */
    private ColumnMetaData makeColumnMetaData(final ColumnIdentifier id,
                                              final DeducedDateFormat dateFormat,
                                              final Integer numericPlaces)
    {
        final FieldType type;
        final ColumnFormat format;
        final List<Category> categories;
        final Map<String, Double> concepts;
        // A date format wins over numeric places if a column has both.
        if (dateFormat != null)
        {
            type = FieldType.DATETIME;
            format = ColumnFormat.formatForDate(dateFormat.pattern());
            // The category order fixed here is the order of the indices stored by makeColumn. The
            // identifier's index must match the column's position in the raw rows.
            categories = distinctCategories(id.index());
            concepts = Collections.singletonMap(dateFormat.conceptName(), 1.0);
        }
        else if (numericPlaces != null)
        {
            type = FieldType.NUMERICAL;
            format = ColumnFormat.formatForNumber(numericPlaces, null, null);
            categories = null;
            concepts = Collections.emptyMap();
        }
        else
        {
            type = FieldType.CATEGORICAL;
            format = ColumnFormat.formatForString();
            categories = distinctCategories(id.index());
            concepts = Collections.emptyMap();
        }
        return new ColumnMetaData(id, rows.size(), type, AggregationType.NONE, categories, format, concepts);
    }

    /**
     * Numeric columns keep their values; categorical columns store the index
     * of each value in the category list.
     * 
     * @param columnIndex the column index
     * @param categories the categories of the column, or null for numeric columns
     * @param rows the raw rows
     * @return the column data
     */
    private DataArray makeColumn(final int columnIndex, final List<Category> categories, final List<Object[]> rows)
    {
        final double[] data = new double[rows.size()];
        if (categories == null)
        {
            for (int i = 0; i < data.length; i++)
            {
                // Numeric cells must be Number or null; null is stored as NaN.
                final Number value = (Number) rows.get(i)[columnIndex];
                data[i] = value == null ? Double.NaN : value.doubleValue();
            }
        }
        else
        {
            // Each category maps to its position in the list, so a stored double decodes back
            // through categories.get.
            final Map<Category, Double> valueToIndex = new HashMap<>();
            int n = 0;
            for (final Category category : categories)
            {
                valueToIndex.put(category, (double) n++);
            }
            for (int i = 0; i < data.length; i++)
            {
                final Category value = (Category) rows.get(i)[columnIndex];
                // Null, or a value missing from the list, is stored as NaN.
                data[i] = valueToIndex.getOrDefault(value, Double.NaN).doubleValue();
            }
        }
        return DataArray.of(data);
    }

    /**
     * @param i the column index
     * @return the distinct non-null categories of the column, in order of appearance
     */
    private List<Category> distinctCategories(final int i)
    {
        // Keeps first-seen order and drops repeats. For example, B, A, B, null gives [B, A], and
        // makeColumn then stores 0, 1, 0, NaN.
        final Set<Category> result = new LinkedHashSet<>();
        for (final Object[] row : rows)
        {
            final Category c = (Category) row[i];
            if (c != null)
            {
                result.add(c);
            }
        }
        return new ArrayList<>(result);
    }
}
