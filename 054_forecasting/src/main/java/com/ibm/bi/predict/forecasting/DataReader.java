package com.ibm.bi.predict.forecasting;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeIndexMapper;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.TwoDimensionalList;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Static helpers that turn data columns into one SeriesResult per combination of series
 * categories. Each result holds a NaN-filled history array indexed by time index.
 */
public class DataReader {

    private static final Logger LOG = PredictLoggerFactory.getLogger(DataReader.class);

    /**
     * The key must stay equal to the identifier 0 given to NULL_HIERARCHY_CATEGORY below.
     * Otherwise getSeriesResult cannot find the single series used when there are no series
     * columns.
     */
    public static final String NULL_HIERARCHY_KEY = "0";

    /**
     * isNullHierarchyCategory compares by reference, so only this instance counts as the null
     * hierarchy.
     */
    private static final Category NULL_HIERARCHY_CATEGORY = Category.forString(NULL_HIERARCHY_KEY, 0);

    /**
     * Default for forecast.config.minimumSeriesLength in isSeriesTooShort.
     */
    private static final int MINIMUM_SERIES_LENGTH = 5;

    /**
     * Default for forecast.config.missingValueThreshold, a fraction of the considered time points.
     */
    private static final double MISSING_VALUE_THRESHOLD = 0.33;

    private DataReader() {
        //static methods only present
    }

    /** Creates Series objects for all series passed in the dataset
     * @param columns The columns to create series from
     * @param context The {@link ForecastingContext} to use
     * @param groups The column groups to use
     * @return A map of String to {@link SeriesResult}, one entry in the map per keyed series
     */
    public static Map<String, SeriesResult> makeSeries(List<DataColumn> columns,
                                                       ForecastingContext context,
                                                       List<ColumnGroup> groups) {
        // Steps:
        // 1. Extract the time column from the given columns and validate
        // 2. Extract the metric column from the given columns and validate
        // 3. Extract the series category columns from the given columns
        // 4. Compare time and metric column against the series categories and validate
        // 5. Create SeriesResult objects corresponding to each series category
        // 6. Invoke model options setter methods to populate SeriesResult with model options
        // 7. Return list of series

        // Step 1: Extract the time column
        final DataColumn timeColumn = getTimeColumn(context);
        // Step 2: Extract the value column
        final DataColumn valueColumn = getValueColumn(context, columns, groups);
        // Step 3: Extract the series columns
        final List<DataColumn> seriesColumns = getSeriesColumn(context, columns, groups);

        // Same path as the other overload, except that the value column comes from the VALUE
        // column group.
        return makeSeries(context, timeColumn, valueColumn, seriesColumns);
    }

    /**
     * The value column is the first index of the "target" list, and the series columns come from
     * the context's own column groups.
     */
    public static Map<String, SeriesResult> makeSeries(List<DataColumn> columns, ForecastingContext context) {
        // Steps:
        // 1. Extract the time column from the given columns and validate
        // 2. Extract the metric column from the given columns and validate
        // 3. Extract the series category columns from the given columns
        // 4. Compare time and metric column against the series categories and validate
        // 5. Create SeriesResult objects corresponding to each series category
        // 6. Invoke model options setter methods to populate SeriesResult with model options
        // 7. Return list of series

        // Step 1: Extract the time column
        final DataColumn timeColumn = getTimeColumn(context);
        // Step 2: Extract the value column
        final DataColumn valueColumn = getValueColumn(context, columns);
        // Step 3: Extract the series columns
        final List<DataColumn> seriesColumns = getSeriesColumn(context, columns, context.getColumnGroups());

        return makeSeries(context, timeColumn, valueColumn, seriesColumns);
    }

    /**
     * Generate the map from string-valued identifiers to {@link SeriesResult} from the given context, time
     * dimension column, value column and list of columns
     * @param context The {@link ForecastingContext} to use
     * @param timeColumn The time column
     * @param valueColumn The metric column
     * @param seriesColumns The columns used for grouping values into series
     * @return A map of String to {@link SeriesResult}, one entry in the map per keyed series
     */
    private static Map<String, SeriesResult> makeSeries(ForecastingContext context,
                                                        DataColumn timeColumn,
                                                        DataColumn valueColumn,
                                                        List<DataColumn> seriesColumns) {
        // Distinct time categories in first-seen row order; a category's position in this list is
        // what the mapper turns into a time index.
        final List<Category> orderedTimeCategories = getOrderedCategoryList(timeColumn);
        final TimeIndexMapper timeMapper = new TimeIndexMapper(context.getTimeDimension(), timeColumn);
        context.getTimeDimension().setTimeIndexMapper(timeMapper);
        // Counts the points kept after ignoring the last periods. The too-short check asks for
        // missing points up to index numberOfTimePoints - 1, the last kept point.
        final long numberOfTimePoints = getNumberOfTimePointsToConsider(timeColumn, context, timeMapper);
        // TODO what about series whose last point is a long way back?
        // also, what if numberOfTimepoints gets set to 0?
        context.getTimeDimension().setIsSeriesTooShort(isSeriesTooShort(context, numberOfTimePoints,
                                                                        timeMapper.missingCountTo(numberOfTimePoints - 1)));
        // Every series starts with all slots NaN and a missing count equal to the number of kept
        // points; the loop below fills them.
        Map<String, SeriesResult> seriesMap = getSeriesMap(context, seriesColumns, timeColumn, timeMapper, valueColumn.getId());

        /*
         * For each index in the valueColumn,
         *
         * 1. Retrieve the corresponding time category from the time column
         * 2. Retrieve the corresponding series category by indexing into each of the series columns
         * 3. Retrieve the value, if it is not null
         * 4. The value corresponding to (1) should by NaN
         * 5. Fill in the value corresponding to (1) by this value
         */

        for (int rowIndex = 0; rowIndex < valueColumn.rowCount(); rowIndex++) {

            // The loop stops at the first row whose time index is at or past the kept points, and
            // every later row is skipped too. Only rows before that point are read.
            final int timeCategoryIndex = (int) rowIndexToTimeCategoryIndex(timeColumn, orderedTimeCategories, timeMapper, rowIndex);

            // Temporary check to ensure there is no timeIndex greater than the time point assuming that there is
            //  a missing row for each missing time point
            // should not throw an exception here maybe compute this before computing values?
            if (timeCategoryIndex >= numberOfTimePoints) break;

            // The row's category indices in each series column are combined into the same ordinal
            // used as the series key.
            final SeriesResult seriesResult = getSeriesResult(seriesColumns, seriesMap, rowIndex);
            int missingCount = seriesResult.getHistoricalValuesMissingCount();
            double metricValue = valueColumn.getValue(rowIndex);
            // A slot still NaN counts as unfilled. A row whose metric is NaN leaves the slot open,
            // so a later row for the same series and time is accepted.
            if (!Double.isNaN(seriesResult.getHistoricalValues()[timeCategoryIndex])) {
                // If we already had a previous non-Null value, raise an exception
                // TODO - add resource string
                LOG.error("Found multiple metric values for the same series category for a particular time point");
                throw new ForecastingParametersException("Found multiple metric values for the same series category for a particular time point",
                                                         ForecastingParametersExceptionKey.MULTIPLE_VALUES);
            }
            // Decrement missing count iff metricValue is not missing
            if (!Double.isNaN(metricValue)) {
                // The count starts at the number of kept points and drops once per non-NaN value.
                // For example, 10 points with 7 values written leaves 3.
                missingCount--;
            }
            seriesResult.getHistoricalValues()[timeCategoryIndex] = metricValue;
            seriesResult.setHistoricalValuesMissingCount(missingCount);
        }

        return seriesMap;
    }

    /**
     * With the defaults 5 and 0.33, 12 points allow (int) 3.96 = 3 missing, so 4 missing makes the
     * series too short. Any count under 5 is too short however few are missing.
     */
    protected static boolean isSeriesTooShort(ForecastingContext context, long numberOfTimePoints,
                                              long missingTimeValues) {
        int minSeriesLength = context.getInt("forecast.config.minimumSeriesLength", MINIMUM_SERIES_LENGTH);
        double missingValueThreshold = context.getDouble("forecast.config.missingValueThreshold", MISSING_VALUE_THRESHOLD);
        // The cast truncates, so fewer than 4 points with the default threshold allow no missing
        // values.
        int maxMissingAllowed = (int) (numberOfTimePoints * missingValueThreshold);
        return numberOfTimePoints < minSeriesLength || missingTimeValues > maxMissingAllowed;
    }

    /**
     * Convert a row index (int) into an index corresponding to the internal representation
     * of TimePoint to a Category object in the timeDimension column
     *
     * @param timeColumn The timeDimension column under consideration
     * @param orederedTimeCategories The ordered list of Category objects corresponding to the specific column
     * @param timeMapper The {@link TimeIndexMapper} for the specific {@link TimeDimension}
     * @param rowIndex The row index under consideration
     * @return The index corresponding to the TimePoint value of the row
     */
    private static long rowIndexToTimeCategoryIndex(DataColumn timeColumn, List<Category> orederedTimeCategories,
                                                    TimeIndexMapper timeMapper, int rowIndex) {
        final Category timeCategory = getCategory(timeColumn, rowIndex);
        // indexOf scans the whole category list on every row. A category is always found, since
        // the list was built from this same column.
        return timeMapper.toTimeIndex(orederedTimeCategories.indexOf(timeCategory));
    }

    /**
     * Create an ordered list of categories from the {@link DataColumn} passed
     */
    private static List<Category> getOrderedCategoryList(DataColumn timeColumn) {
        final Set<Category> categories = new LinkedHashSet<>();
        for (int i = 0; i < timeColumn.rowCount(); i++) {
            // A categorical column stores category indices as values. The LinkedHashSet drops
            // repeats and keeps first occurrence order.
            categories.add(timeColumn.getCategory((int) timeColumn.getValue(i)));
        }
        return new ArrayList<>(categories);
    }

    /**
     * A helper method to return the {@link SeriesResult} object that corresponds to new rowIndex under consideration
     *
     * @param seriesColumns The list of columns used for series grouping
     * @param seriesMap The map of series
     * @param rowIndex The row index under consideration
     * @return The {@link SeriesResult} object
     */
    private static SeriesResult getSeriesResult(List<DataColumn> seriesColumns,
                                                Map<String, SeriesResult> seriesMap, int rowIndex) {
        // With no series columns, every row belongs to the single series stored under
        // NULL_HIERARCHY_KEY.
        if (seriesColumns.isEmpty()) {
            return seriesMap.get(NULL_HIERARCHY_KEY);
        } else {
            // Sizes must be taken in the same column order as in getSeriesCategories, so the
            // ordinal here matches the identifier given at creation.
            final int[] sizes = seriesColumns.stream()
                    .map(DataColumn::getCategories)
                    .mapToInt(List::size)
                    .toArray();
            final int[] indices = seriesColumns.stream().mapToInt(d -> (int) d.getValue(rowIndex)).toArray();
            return seriesMap.get(getSeriesIdentifierString(indices, sizes));
        }
    }

    /**
     * Function to get the processed {@link TimeDimension} column.
     * Processing of TimeDimension column includes consolidated duplicate entries,
     * as well as reordering entries based on the rowOrder property.
     */
    private static DataColumn getTimeColumn(ForecastingContext context) {
        // Step 1: Get TimeDimension object
        final TimeDimension time = context.getTimeDimension();
        // Step 2: Consolidate column
        final DataColumn timeColumn = time.consolidate();
        // Step 3: Reorder the consolidated column according to the rowOrder. This is particularly
        //         useful when describe data is used
        return timeColumn.reorder(time.getRowOrder());
    }

    /**
     * Get the processed metric column.
     * Processing of the metric column includes removing entries in the invalidRows property
     * as well as reordering entries based on the rowOrder property.
     */
    private static DataColumn getValueColumn(ForecastingContext context, List<DataColumn> columns) {
        // Only the first target index is used; an empty target list makes get(0) throw
        // IndexOutOfBoundsException.
        final int metricColumnIndex = context.getIntList("target", new ArrayList<>()).get(0);
        final DataColumn metricColumn = columns.get(metricColumnIndex);
        final TimeDimension time = context.getTimeDimension();
        // Value and series columns get the same invalid-row removal and row order, so their rows
        // line up with each other.
        return metricColumn.copyWithoutRows(time.getInvalidRowIndices()).reorder(time.getRowOrder());
    }

    private static DataColumn getValueColumn(ForecastingContext context, List<DataColumn> columns, List<ColumnGroup> groups) {
        // Only the first VALUE column is used; if no group is of that type, the index lookup
        // throws.
        final int[] valueColumnIndices = ColumnGroup.columnsIndices(groups, Sets.newHashSet(ColumnGroupType.VALUE));
        final DataColumn valueColumn = columns.get(valueColumnIndices[0]);
        final TimeDimension time = context.getTimeDimension();
        return valueColumn.copyWithoutRows(time.getInvalidRowIndices()).reorder(time.getRowOrder());
    }

    /**
     * Get processed list of series columns.
     * Processing of the series columns includes removing entries in the invalidRows property
     * as well as reordering entries based on the rowOrder property.
     */
    private static List<DataColumn> getSeriesColumn(ForecastingContext context, List<DataColumn> columns, List<ColumnGroup> groups) {

        // TODO - should all the 'drop' (remove those rows) operations actually be applied to every column in the DataSet?
        // should also not be happening for the validation case where you have just pasted and metric in, it will fail!
        // If invalidRows in TimeDimension is removed, this will have to change

        final int[] seriesColumnIndices = ColumnGroup.columnsIndices(groups, Sets.newHashSet(ColumnGroupType.OTHER, ColumnGroupType.METRIC));
        // OTHER and METRIC groups are the grouping columns. With none of them, all rows form one
        // series.
        if (seriesColumnIndices.length == 0) {
            return Collections.emptyList();
        }

        final TimeDimension time = context.getTimeDimension();
        final List<DataColumn> seriesColumns = new ArrayList<>();

        for (int col: seriesColumnIndices) {
            final DataColumn seriesColumn = columns.get(col);
            seriesColumns.add(seriesColumn.copyWithoutRows(time.getInvalidRowIndices()).reorder(time.getRowOrder()));
        }

        return seriesColumns;
    }

    /**
     * Generates a list of categories of the series.  Each category is a crossjoin of the categories of the columns.
     * If there are no series columns for the current context then a singleton list containing {@link #NULL_HIERARCHY_CATEGORY}  is returned.
     */
    private static List<Category> getSeriesCategories(List<DataColumn> seriesColumns) {
        // The single category here is the one isNullHierarchyCategory recognises by reference.
        if (seriesColumns.isEmpty()) {
            return Collections.singletonList(NULL_HIERARCHY_CATEGORY);
        } else {
            final List<List<Category>> categories = seriesColumns.stream()
                    .map(DataColumn::getCategories)
                    .collect(Collectors.toList());

            // The size order follows the column order. toOrdinal makes the last column vary
            // fastest.
            final int[] sizes = categories.stream().mapToInt(List::size).toArray();

            // One category per combination. For example, columns with 2 and 4 categories yield 8
            // series.
            return new TwoDimensionalList<Category, Category>(categories)
                    .crossjoin((l, i) -> combineCategories(l, i, sizes));
        }
    }

    /**
     * Creates a category (i.e. keyed series) from a list of categories from different dimensions.
     * The identifier of the category is set to the ordinal number of the crossjoin; e.g. of the
     * crossjoin categories is indices are (1,2) and sizes are (2,4) then the identifier is
     * 1 * 4 + 2 = 6.
     */
    private static Category combineCategories(List<Category> categories, int[] indices, int[] sizes) {
        // Label from the parts in column order, e.g. "East|Retail".
        String combinedCategoryName = categories.stream()
                .map(Category::toString)
                .collect(Collectors.joining("|"));
         // The first non-null aggregation type among the parts wins; null if no part has one.
         AggregationType aggType = categories.stream()
                .map(Category::getAggregationType)
                .filter(t -> t != null)
                .findFirst()
                .orElse(null);
        // The identifier is the crossjoin ordinal, the same number getSeriesIdentifierString
        // computes per row.
        return Category.forString(combinedCategoryName, toOrdinal(indices, sizes))
                .setAggregationType(aggType);
    }

    /**
     *
     * Create a mapping of '{@link Category}' to actual '{@link SeriesResult}' object
     * based on the input columns. This is used to store different values of the "result" column
     * in the final computer {@link SeriesResult}. Each of these "result"s has a unique
     * combination of the category columns
     */
    private static Map<String, SeriesResult> getSeriesMap(ForecastingContext context,
                                                          List<DataColumn> seriesColumns,
                                                          DataColumn timeColumn,
                                                          TimeIndexMapper timeMapper,
                                                          String fieldId) {
        // TODO this may be the same number as calculated outside
        final int numberOfTimePoints = (int) getNumberOfTimePointsToConsider(timeColumn, context, timeMapper);
        // Every series records the indices of all grouping columns, not only its own categories.
        final int[] columns = seriesColumns.stream().mapToInt(DataColumn::getIndex).toArray();

        final Map<String, SeriesResult> seriesMap = new HashMap<>();

        final List<Category> seriesCategories = getSeriesCategories(seriesColumns);
        final int numberOfSeriesCategories = seriesCategories.size();

        // Writes the point count and the ignored last periods onto the time dimension before any
        // series is built.
        updateTimeDimension(context, numberOfTimePoints, numberOfSeriesCategories);

        IntStream.range(0, numberOfSeriesCategories).forEach(i -> {
            // A fresh array per series, so filling one series never touches another.
            final double[] historical = makeHistoricalDataArray(numberOfTimePoints);
            final Category seriesCategory = seriesCategories.get(i);
                final SeriesResult seriesResult = makeSeriesResult(numberOfTimePoints, historical,
                        columns, seriesCategory, context);
                seriesResult.setFieldId(fieldId);
                // getSeriesResult looks entries up by the ordinal string, which is the identifier
                // passed to the SeriesResult constructor.
                seriesMap.put(seriesResult.id(), seriesResult);
        });

        return seriesMap;
    }

    // TODO should also make this based on the category
    private static boolean isNullHierarchyCategory(Category c) {
        // Reference equality: a separately built category named "0" does not count.
        return c == NULL_HIERARCHY_CATEGORY;
    }

    /**
     * Update the number of time points to be considered totalCategories
     * This statement implicitly depends on the order in which things are called
     * @param context The {@link ForecastingContext} to use
     * @param numberOfTimePoints The number of TimePoints to be considered
     * @param numberOfSeriesCategories The number of Series categories to be considered
     */
    private static void updateTimeDimension(ForecastingContext context, int numberOfTimePoints, int numberOfSeriesCategories) {
        final TimeDimension timeDimension = context.getTimeDimension();
        timeDimension.setNumberOfTimePointsConsidered(numberOfTimePoints);
        timeDimension.setLastNPointsIgnored(context.getLastNPeriodsIgnored());
        context.setTimeDimension(timeDimension);
    }

    /**
     * Generate a new historical data array of the specified size where all the elements are initialised to NaN
     *
     * @param numHistoricalPoints Size of the historical data array
     * @return Historical data array of the specified size
     */
    private static double[] makeHistoricalDataArray(int numHistoricalPoints) {
        // A negative count gives an empty array instead of NegativeArraySizeException.
        final double[] historical = new double[Math.max(0, numHistoricalPoints)];
        Arrays.fill(historical, Double.NaN);
        return historical;
    }

    private static SeriesResult makeSeriesResult(int numberOfTimePoints, double[] historical, int[] columns,
                                                 Category seriesCategory, ForecastingContext context) {
        final String identifier = getCategoryIdentifierString(seriesCategory);
        final String label = seriesCategory.toString();

        // The missing count starts at the full length; makeSeries decrements it per value written.
        final SeriesResult seriesResult = new SeriesResult(identifier, label, columns,
                                                           new String[] {label},
                                                           isNullHierarchyCategory(seriesCategory))
                .setHistoricalValues(historical)
                .setHistoricalValuesMissingCount(numberOfTimePoints)
                .setIgnoreLastNPeriods(context.getLastNPeriodsIgnored())
                .setAggregationType(seriesCategory.getAggregationType());

        // Throws PredictException when no confidence level is configured, so every series creation
        // fails in that case.
        setUserInputs(seriesResult, context);
        return seriesResult;
    }

    /**
     * If the time dimension has only period concepts then the number of Points is the number of
     * categories decremented by getLastNPeriodsIgnored();
     * Otherwise, the number of non-empty categories is decremented by getLastNPeriodsIgnored() and
     * increased by the number of missing points.
     * @param timeColumn The timeDimension column under consideration
     * @param context The {@link ForecastingContext} to use
     * @param timeMapper The {@link TimeIndexMapper} for the specific {@link TimeDimension}
     * @return Number of time points to be considered
     */
    private static long getNumberOfTimePointsToConsider(DataColumn timeColumn, ForecastingContext context, TimeIndexMapper timeMapper) {
        final TimeDimension time = context.getTimeDimension();
        if (isPeriodConcept(time)) {
            // Period-only time: all categories minus ignored periods. For example, 12 categories
            // with 2 ignored give 10, and the result never drops below 0.
            return Math.max(0, timeColumn.getCategories().size() - context.getLastNPeriodsIgnored());
        } else {
            // Otherwise, gaps count as points. For example, 10 non-empty categories, 1 ignored and
            // 3 missing give 12.
            return Math.max(0, timeColumn.getNonEmptyCategoryCount() - context.getLastNPeriodsIgnored() +
                    timeMapper.missingCount());
        }
    }

    private static boolean isPeriodConcept(TimeDimension time) {
        // allMatch is true for an empty array, so a time dimension with no concepts is treated as
        // period-only.
        return Arrays.stream(time.allConcepts()).allMatch(ConceptUtils::isPeriodConcept);
    }

    private static SeriesResult setUserInputs(SeriesResult result, ForecastingContext context) {
            final Optional<Double> confidenceLevel = context.getDoubleOpt("forecast.config.confidenceLevel");
            if (!confidenceLevel.isPresent()) {
                throw new PredictException(String.format("Confidence level should be set in configuration using property: %s", "forecast.config.confidenceLevel"));
            }
            return result.setConfidenceLevel(confidenceLevel.get());
    }

    private static Category getCategory(DataColumn column, int index) {
        return column.getCategory((int) column.getValue(index));
    }

    private static String getCategoryIdentifierString(Category c) {
        return Integer.toString(c.identifier());
    }

    private static String getSeriesIdentifierString(int[] indices, int[] sizes) {
        return Integer.toString(toOrdinal(indices, sizes));
    }

    private static int toOrdinal(int[] indices, int[] sizes) {
        // Mixed-radix ordinal. Indices (1,2) with sizes (2,4) give 1 * 4 + 2 = 6. It wraps without
        // error if the product of sizes exceeds Integer.MAX_VALUE.
        int ord = 0;
        for (int i = 0; i < sizes.length; i++) {
            ord = ord * sizes[i] + indices[i];
        }
        return ord;
    }
}
