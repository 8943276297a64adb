/*
 * Accumulates per-field metadata, data columns and named statistics, then exposes them through
 * inner classes implementing DataAccessProvider, MetaData and DataIterator. These inner classes
 * read the builder's live field list and dataLength, so they reflect later changes to the builder.
 * The first data or statistic array fixes the row count, and later arrays of any other length are
 * rejected. makeProvider checks that every field's data has that length before it returns a
 * provider.
 */
package com.ibm.bi.predict.explore.data;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.exceptions.InvalidDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

public class DataAccessProviderBuilder {
    /**
     * Stays empty until the first non-null data or statistic array arrives; makeProvider, rowCount
     * and the iterator all treat empty as zero rows.
     */
    private Optional<Integer> dataLength;
    /**
     * Insertion order here defines each field's column index, while fieldMap looks up the same
     * builder objects by ID.
     */
    private final List<FieldBuilder> fields;
    private final Map<String, FieldBuilder> fieldMap;

    public DataAccessProviderBuilder() {
        dataLength = Optional.empty();
        fields = new ArrayList<>();
        fieldMap = new HashMap<>();
    }

    public FieldBuilder addField(String fieldId) {
        if (fieldId == null) {
            throw new IllegalArgumentException("Field ID must not be null");
        } else if (fieldMap.containsKey(fieldId)) {
            throw new IllegalArgumentException("Field ID '" + fieldId + "' already defined");
        }
        FieldBuilder builder = new FieldBuilder(fieldId);
        fields.add(builder);
        fieldMap.put(fieldId, builder);
        return builder;
    }

    public FieldBuilder getField(String fieldId) {
        if (fieldId == null) {
            throw new IllegalArgumentException("Field ID must not be null");
        } else if (!fieldMap.containsKey(fieldId)) {
            throw new IllegalArgumentException("Field ID '" + fieldId + "' is not defined");
        }
        return fieldMap.get(fieldId);
    }

    public FieldBuilder getField(int index) {
        if (index < 0 || index >= fields.size()) {
            throw new IllegalArgumentException("Illegal field index " + index);
        }
        return fields.get(index);
    }

    public DataAccessProvider makeProvider() {
        // With no data at all, rowCount is 0 and fields keeping the default empty data pass. A
        // field given only a statistic of length 5 and no data fails, because its data length 0
        // differs from 5.
        int rowCount = (dataLength.isPresent()) ? dataLength.get() : 0;
        for (FieldBuilder f : fields) {
            if (f.data.length != rowCount) {
                throw new InvalidDataException("Field '" + f.fieldId + "' does not have data");
            }
        }
        // Each call returns a new provider with its own RecordingDecorator, while sharing this
        // builder's fields and row count.
        return new DataAccessProviderImpl();
    }

    /**
     * Runs before an array is stored, so a mismatch throws and leaves the field's previous array
     * in place.
     */
    private void checkDataLength(int len) {
        if (dataLength.isPresent()) {
            if (dataLength.get() != len) {
                throw new IllegalArgumentException("Data length does not match previous data");
            }
        } else {
            dataLength = Optional.of(len);
        }
    }

    /**
     * Setters ignore null arguments, keeping the constructor defaults, and return this so calls
     * can be chained.
     */
    public class FieldBuilder {
        final String fieldId;
        String label;
        FieldType type;
        AggregationType aggregation;
        String[] categories;
        double[] data;
        final Map<String, double[]> statistics;

        FieldBuilder(String fieldId) {
            this.fieldId = fieldId;
            label = fieldId;
            type = FieldType.NUMERICAL;
            aggregation = AggregationType.NONE;
            categories = new String[0];
            data = new double[0];
            statistics = new HashMap<>();
        }

        public FieldBuilder label(String label) {
            if (label != null)
                this.label = label;
            return this;
        }

        public FieldBuilder type(FieldType type) {
            if (type != null)
                this.type = type;
            return this;
        }

        public FieldBuilder aggregation(AggregationType aggregation) {
            if (aggregation != null)
                this.aggregation = aggregation;
            return this;
        }

        /**
         * Labels are generated from the current label, so label() must be called first; for
         * example label "Sales" with n=2 gives "Sales_CAT0" and "Sales_CAT1", and a negative n
         * gives no categories.
         */
        public FieldBuilder categories(int n) {
            int ncats = (n < 0) ? 0 : n;
            categories = new String[ncats];
            for (int i = 0; i < ncats; i++) {
                categories[i] = label + "_CAT" + i;
            }
            return this;
        }

        public FieldBuilder categories(String[] categories) {
            if (categories != null)
                this.categories = categories;
            return this;
        }

        public FieldBuilder data(double[] data) {
            if (data != null) {
                checkDataLength(data.length);
                this.data = data;
            }
            return this;
        }

        /**
         * A null name or null array is ignored without error, and reusing a name replaces the
         * earlier array.
         */
        public FieldBuilder statistic(String statisticName, double[] data) {
            if (statisticName != null && data != null) {
                checkDataLength(data.length);
                statistics.put(statisticName, data);
            }
            return this;
        }
    }

    public class MetaDataImpl implements MetaData {

        @Override
        public int fieldCount() {
            return fields.size();
        }

        @Override
        public String getFieldIdentifier(int col) {
            return fields.get(col).fieldId;
        }

        /**
         * Not part of the interface; it wraps the single identifier in a one-element list.
         */
        public List<String> getFieldIdentifiers(int col) {
            return Arrays.asList(getFieldIdentifier(col));
        }

        @Override
        public String getFieldDisplayLabel(int col) {
            return fields.get(col).label;
        }

        @Override
        public FieldType getFieldType(int col) {
            return fields.get(col).type;
        }

        @Override
        public AggregationType getFieldAggregation(int col) {
            return fields.get(col).aggregation;
        }

        @Override
        public int getFieldCategories(int col) {
            return fields.get(col).categories.length;
        }

        @Override
        public String getFieldCategoryLabel(int col, int cat) {
            // Neither col nor cat is range-checked, so an out-of-range index throws from the list
            // or array access.
            return fields.get(col).categories[cat];
        }

        @Override
        public StatisticStatus getStatisticStatus(String statName, int col) {
            return (fields.get(col).statistics.containsKey(statName))
                    ? StatisticStatus.AVAILABLE : StatisticStatus.UNAVAILABLE;
        }

        @Override
        public int rowCount() {
            return (dataLength.isPresent()) ? dataLength.get() : 0;
        }
    }

    public class DataAccessProviderImpl implements DataAccessProvider {
        private final MetaData meta;
        private final Decorator deco;

        public DataAccessProviderImpl() {
            meta = new MetaDataImpl();
            deco = new RecordingDecorator();
        }

        @Override
        public DataIterator getDataIterator() {
            return new DataIteratorImpl();
        }

        @Override
        public Decorator getDecorator() {
            return deco;
        }

        @Override
        public MetaData getMetaData() {
            return meta;
        }
    }

    /**
     * Walks rows 0 to rowCount-1, and each returned DataRow reads values from the fields by column
     * index when asked.
     */
    public class DataIteratorImpl implements DataIterator {
        int row;

        public DataIteratorImpl() {
            row = 0;
        }

        @Override
        public boolean hasNext() {
            return row < ((dataLength.isPresent()) ? dataLength.get() : 0);
        }

        @Override
        public DataRow next() {
            if (!hasNext()) {
                throw new NoSuchElementException("DataIterator next() called");
            }
            // The index is captured before the increment so that the returned row keeps its own
            // position after the iterator moves on.
            final int currRow = row;
            row += 1;
            return new DataRow() {
                @Override
                public double getStatistic(String statName, int col) {
                    FieldBuilder field = fields.get(col);
                    // A missing statistic returns 0.0 rather than failing; callers can tell the
                    // cases apart through getStatisticStatus.
                    return (field.statistics.containsKey(statName)) ? field.statistics.get(statName)[currRow] : 0.0;
                }

                @Override
                public double getValue(int col) {
                    return fields.get(col).data[currRow];
                }
            };
        }

        /**
         * Rewinds to row 0 so that the same iterator can read the data again.
         */
        public void reset() {
            row = 0;
        }
    }
}
