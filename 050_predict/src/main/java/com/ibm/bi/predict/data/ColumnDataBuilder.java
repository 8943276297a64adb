/*
 * Reads every row from a DataAccessProvider once, at construction, into an in-memory cache of
 * doubles and builds per-column data arrays and Category lists from it. The constructor calls
 * makeRows, which calls makeRow for each provider row. makeRow skips rows whose target value fails
 * the filter and copies the selected fields into a double[]. It also records the distinct
 * non-missing values of each non-numerical field in uniqueCategories. buildData, buildCategories
 * and buildNestedCategories read that cache and set afterwards, each addressed by position in
 * metaDataColumns. If scratch allocation fails, the row cache is left empty.
 */
package com.ibm.bi.predict.data;

import com.google.common.primitives.Doubles;
import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.ScratchMemoryAllocation;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * Builds Columns from the DataProvide/FileMetaData
 */
public class ColumnDataBuilder {
    private final DataAccessProvider provider;
    /**
     * Cached rows, one double[] per accepted provider row, each holding the selected fields in
     * metaDataColumns order; empty when memory ran out while loading.
     */
    private final Optional<List<double[]>> rows;
    /**
     * One set per entry of metaDataColumns holding the distinct non-missing values seen for that
     * field; sets for numerical fields stay empty.
     */
    private final List<Set<Double>> uniqueCategories;
    /**
     * Maps a local column position (the dataRowIndex argument of the build methods) to the
     * provider's field index.
     */
    private int[] metaDataColumns;

    private final static Logger LOGGER = PredictLoggerFactory.getLogger(ColumnDataBuilder.class);
    private int allocationTimeout;

    /**
     * Constructor for filtering columns and caching the rows.
     * 
     * @param provider A DataAccessProvider
     * @param metaDataColumns the column indices
     * @param targetIndex
     * @param targetValueFilter
     * @param allocationTimeout
     */
    public ColumnDataBuilder(DataAccessProvider provider, int[] metaDataColumns, Optional<Integer> targetIndex, BiPredicate<Double, FieldType> targetValueFilter, int allocationTimeout) {
        this.provider = provider;
        this.metaDataColumns = metaDataColumns;
        this.allocationTimeout = allocationTimeout;
        // Must run before makeRows, because makeRow adds each collected value into these sets.
        this.uniqueCategories = initUniqueCategories(metaDataColumns.length);
        this.rows = makeRows(targetIndex, targetValueFilter);
    }
    
    /**
     * Builds one column of the cache, where dataRowIndex is a position in metaDataColumns, not a
     * row number; returns empty if no rows were cached or the new array cannot be allocated.
     */
    public Optional<double[]> buildData(int dataRowIndex) {

        if(rows.isPresent()){
            List<double[]> localRowsCache = rows.get();
            
            MetaData meta = provider.getMetaData();
            Map<Double, Double> uniqueValuesMap = new HashMap<Double, Double>();
    
            if(meta.getFieldType(metaDataColumns[dataRowIndex]) == FieldType.CATEGORICAL){
                // When a categorical field holds fewer or more distinct values than the metadata
                // reports, the sorted values are renumbered densely, e.g. distinct {2.0, 5.0, 9.0}
                // with 10 declared categories gives 2→0, 5→1, 9→2.
                if(uniqueCategories.get(dataRowIndex).size() != meta.getFieldCategories(metaDataColumns[dataRowIndex])){
    
                    //TODO check on method of remapping categories for edge cases like missing values.
                    uniqueCategories.get(dataRowIndex).stream()
                        .sorted()
                        .forEachOrdered(v -> uniqueValuesMap.put(v, (double) uniqueValuesMap.size())
                     );
                }
            }

            Optional<double[]> maybeData = ScratchMemoryAllocation.allocate(() -> new double[localRowsCache.size()], allocationTimeout);
            
            if(maybeData.isPresent()) {
                double[] data = maybeData.get();
                for(int rowIndex = 0; rowIndex < localRowsCache.size(); rowIndex ++){
                    double d = localRowsCache.get(rowIndex)[dataRowIndex];
                    // Missing values pass through unchanged; every other value of a categorical
                    // field was collected into uniqueCategories, so the map lookup finds it
                    // whenever a remapping exists.
                    data[rowIndex] = (!NumericUtils.isMissingValue(d) && !uniqueValuesMap.isEmpty()) ? uniqueValuesMap.get(d):d;
                }
                return maybeData;
            }
            else {
                return Optional.empty();
            }
        }
        else{
            return Optional.empty();
        }
    }

    /**
     * Builds one Category per distinct value of the column, in the same ascending order buildData
     * uses for renumbering; numerical fields yield null.
     */
    public List<Category> buildCategories(int dataRowIndex) {

        final MetaData meta = provider.getMetaData();
        // If this is a continuous column, return null, because we don't care, most likely.
        if (meta.getFieldType(metaDataColumns[dataRowIndex]) == FieldType.NUMERICAL) {
            return null;
        }
        // TODO: should we check if 'rows' is present and not empty, as we do above?
        final List<Category> categories = new ArrayList<>();

        uniqueCategories.get(dataRowIndex).stream()
                        .sorted()
                        .forEachOrdered(category -> {
                            // The stored double is truncated to an int and used both as the
                            // metadata lookup key and as the Category identifier.
                            final int identifier = category.intValue();

                            // Label
                            String label = null;
                            List<AggregationType> aggregationTypes = Collections.emptyList();

                            try {
                                label = meta.getFieldCategoryLabel(metaDataColumns[dataRowIndex], identifier);
                            } catch (UnsupportedOperationException e) {
                                // Providers without label support fall back to the value's own
                                // text, e.g. "3.0".
                                label = category.toString();
                                LOGGER.warn("Unsupported operation, getFieldCategoryLabel() not implemented", e); //$NON-NLS-1$
                            }

                            // Aggregation Type
                            try {
                                aggregationTypes = meta.getFieldCategoryAggregations(metaDataColumns[dataRowIndex], identifier);
                            } catch (UnsupportedOperationException e) {
                                LOGGER.warn("getFieldCategoryAggregations() is not implemented, continuing with empty list", e); //$NON-NLS-1$
                            }

                            // Note: There might be the same Category with mulitple AggregationType
                            // We won't currently support this
                            // Display only first category in this list
                            categories.add(
                                    Category.forString(label, identifier)
                                            .setAggregationType(
                                                    aggregationTypes.isEmpty() ? AggregationType.NONE
                                                            : aggregationTypes.get(0)));
                        });

        return categories;
    }

    /**
     * For a composite field, splits each distinct value's label list into one category set per
     * nesting level, plus a DataArray per level giving, for each distinct value in ascending
     * order, the position of its label in that level's set.
     */
    public Tuple<List<Set<Category>>, List<DataArray>> buildNestedCategories(int dataRowIndex) {
        final MetaData meta = provider.getMetaData();
        List<Set<Category>> nestedCategories = new ArrayList<>();
        List<List<Integer>> dataValues = new ArrayList<>();

        uniqueCategories.get(dataRowIndex).stream()
                .sorted()
                .forEachOrdered(category -> {
                    List<String> label = meta.getFieldCategoryLabels(metaDataColumns[dataRowIndex], category.intValue());

                    // Levels are created lazily, so a level exists once any value has a label that
                    // deep; values with shorter label lists add no entry there.
                    for (int i = 0; i < label.size(); i++) {
                        if (nestedCategories.size() <= i) {
                            nestedCategories.add(new LinkedHashSet<>());
                            dataValues.add(new ArrayList<>());
                        }

                        // Category equality compares content, so a repeated label is found and its
                        // insertion-order position reused, e.g. labels [A,X],[A,Y],[B,X] give
                        // level 0 {A,B} with [0,0,1] and level 1 {X,Y} with [0,1,0].
                        if (nestedCategories.get(i).contains(Category.forString(label.get(i)))) {
                            List<Category> categoryList = new ArrayList<>(nestedCategories.get(i));
                            int pos = categoryList.indexOf(Category.forString(label.get(i)));
                            dataValues.get(i).add(pos);

                        }
                        else {
                            // A new label takes the next position, equal to the set's size before
                            // it is added.
                            dataValues.get(i).add(nestedCategories.get(i).size());
                        }
                        nestedCategories.get(i).add(Category.forString(label.get(i)));
                    }
                });
        return Tuple.of(nestedCategories, getDataArrays(dataValues));
    }

    private List<DataArray> getDataArrays(List<List<Integer>> dataValues) {
        return dataValues.stream()
                .map(v -> DataArray.of(Doubles.toArray(v)))
                .collect(Collectors.toList());
    }


    /**
     * Lets makeRow tell apart a row skipped by the filter (no holder) from a failed allocation
     * (holder with an empty row).
     */
    private static class RowHolder {
        Optional<double[]> currRow;
    }
    
    /**
     * Handles the creation of all rows.
     * 
     * @return all the rows, or {@link Optional#empty()} if we've run out of space
     */
    private Optional<List<double[]>> makeRows(Optional<Integer> targetIndex,
            BiPredicate<Double, FieldType> targetValueFilter) {

        // Resolved once for all rows; stays null, and the filter is not consulted, when there is
        // no target.
        final FieldType targetType = targetIndex.isPresent() ? provider.getMetaData().getFieldType(targetIndex.get()) : null;
        List<double[]> newRows = new ArrayList<>();
        DataIterator it = provider.getDataIterator();

        while(it.hasNext()) {
            DataRow row = it.next();
            Optional<RowHolder> newRow = makeRow(row, metaDataColumns, targetValueFilter, targetIndex, targetType);
            if (newRow.isPresent()) {
                // Empty is returned when we're in an OOM state
                if (newRow.get().currRow.isPresent()) {
                    newRows.add(newRow.get().currRow.get());
                } else {
                    // A single failed allocation discards every row read so far.
                    return Optional.empty();
                }
            }
        }
        return Optional.of(newRows);
    }

    /**
     * Creates a new row
     */
    private Optional<RowHolder> makeRow(DataRow row, int[] metaDataColumns, BiPredicate<Double, FieldType> targetValueFilter,
    		Optional<Integer> targetIndex, FieldType targetType) {

        RowHolder holder = new RowHolder();

        // Rows whose target value the filter rejects are skipped before any memory is requested
        // for them.
        if(targetIndex.isPresent() && !targetValueFilter.test(row.getValue(targetIndex.get()), targetType)){
            return Optional.empty();
        }
        // Scratch allocation waits up to allocationTimeout and yields empty instead of failing
        // when no memory is available.
        holder.currRow = ScratchMemoryAllocation.allocate(() -> new double[metaDataColumns.length], allocationTimeout);

        if (holder.currRow.isPresent()) {
            double[] currRow = holder.currRow.get();
            for (int k = 0; k < metaDataColumns.length; k++) {
                currRow[k] = row.getValue(metaDataColumns[k]);
                if (collectCategory(k, currRow[k])) {
                    try {
                        uniqueCategories.get(k).add(currRow[k]);
                    }
                    catch (OutOfMemoryError e) {
                        // Running out of memory while growing a value set is treated like a failed
                        // row allocation.
                        LOGGER.warn("Handling OOM by returning Optional.empty()", e); //$NON-NLS-1$
                        holder.currRow = Optional.empty();
                        return Optional.of(holder);
                    }
                }
            }
            return Optional.of(holder);
        } else {
            // Nested optional is used to capture an empty result when we'd usually
            // be returning just `Optional.of(holder)`
            holder.currRow = Optional.empty();
            return Optional.of(holder);
        }
    }
    
    /**
     * Collects only non-missing values of fields the metadata does not mark as NUMERICAL.
     */
    private boolean collectCategory(int column, double data) {
        MetaData md = provider.getMetaData();
        return !(NumericUtils.isMissingValue(data) || (md.getFieldType(metaDataColumns[column]) == FieldType.NUMERICAL));
    }
    
    /**
     * Creates one empty set per selected column, indexed like metaDataColumns.
     */
    private static List<Set<Double>> initUniqueCategories(int numCols) {
        List<Set<Double>> uniqueCategories = new ArrayList<>();
        for (int i = 0; i < numCols; i++) {
            uniqueCategories.add(new HashSet<>());
        }
        return uniqueCategories;
    }
}
