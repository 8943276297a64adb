/*
 * Turns a forecasting result into the service's JSON response: a status block with state,
 * warnings, errors and diagnostics, plus a JSON-stat forecast and, on request, per-series
 * statistical details. The forecast is a new DataSource shaped like the input one. Time columns
 * are reshaped to cover only the forecast horizon, and a _forecast_type column is appended last.
 * Values sit in one flat array in row-major order over the columns that have categories, with the
 * last column varying fastest. getValues, getOrdinal, indexToIndices and getRows all use this one
 * layout, so series ordinals, cell ordinals and row positions line up. Columns with no categories
 * are skipped when counting cells and are read back as the cell's forecast value.
 */
package com.ibm.bi.predict.forecasting;

import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResult;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingStatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.result.ModelValue;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnFormat;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.source.writer.JsonStatWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Holds the provider, result and context given to the constructor; the response body is rebuilt
 * from them on each call.
 */
public class TimeSeriesResult implements PredictServiceResponse {

    private final DataProvider dataProvider;
    private final ForecastingResult result;
    private final ForecastingContext context;
    public TimeSeriesResult(DataProvider dataProvider,
                            ForecastingResult result,
                            ForecastingContext context) {
        this.dataProvider = dataProvider;
        this.result = result;
        this.context = context;
    }

    @Override
    public PredictServiceResponse.HttpStatusCode getResponseCode() {
        // Only a FAILURE status maps to an error code; any other status, including one that
        // carries warnings, is reported as success.
        return result.getStatus() == StatusCode.FAILURE
            ? PredictServiceResponse.HttpStatusCode.ERROR
            : PredictServiceResponse.HttpStatusCode.SUCCESS;
    }

    @Override
    public JSONObject getResponseBody() throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONObject statusObject = new JSONObject();
        final JSONObject resultObject = new JSONObject();

        statusObject.put("state", result.getStatus().toString());
        statusObject.put("warnings", serializeMessages(result.getWarningMessages()));
        statusObject.put("errors", serializeMessages(result.getErrorMessages()));
        // Diagnostics are handed to JSONArray as they are, unlike warnings and errors, which are
        // reduced to id and caption and de-duplicated.
        statusObject.put("diagnostics", new JSONArray(result.getDiagnosticMessages()));

        // The input data source supplies the column layout and groups the forecast is shaped on,
        // so no output can be built without it.
        DataSource dataSource = dataProvider.asDataSource();
        if(dataSource == null) {
            throw new IllegalArgumentException("DataSource is null");
        }

        List<SeriesResult> seriesResults = new ArrayList<>();
        // Series are taken in the map's iteration order; their position here does not decide where
        // values land, because getValues places each series by its parsed id.
        result.getContent().getSeriesResults().forEach((seriesId, seriesResult) -> seriesResults.add(seriesResult));

        dataSource = outputDataSource(dataSource, seriesResults, context.getIncludeConfidenceIntervals());

        // The reshaped data source is written as JSON-stat in the output format the context asks
        // for.
        resultObject.put("forecast", JsonStatWriter.toJsonStat(dataSource, context.getOutputFormat()));
        if (context.getIncludeStatisticalDetails()) {
            resultObject.put("statisticalDetails", getStatDetailsArray());
        }

        json.put("version", "1.0");
        json.put("predictStatus", statusObject);
        json.put("predictResults", resultObject);

        return json;
    }

    public ForecastingResult getResult() {
        return result;
    }

    private JSONArray getStatDetailsArray() {
        JSONArray statDetailsArray = new JSONArray();
        // Details follow the ordered series list, and series without details are left out, so
        // array entries need not match the forecast series one to one.
        List<SeriesResult> seriesResults = result.getContent().getOrderedSeriesResults();
        for(SeriesResult sr : seriesResults) {
            ForecastingStatisticalDetails statisticalDetails = sr.getStatisticalDetails();
            if (statisticalDetails != null) {
                statDetailsArray.add(statisticalDetails.get());
            }
        }
        return statDetailsArray;
    }

    private static int forecastPeriods(List<SeriesResult> seriesResults) {
        int forecastPeriods = 0;
        for(SeriesResult sr : seriesResults) {
            if (sr.getForecastValues() != null) {
                // Periods are the forecast values past the offset, e.g. 15 values with offset 12
                // give 3 periods. Only the first series with values is read, and its count sizes
                // the time column for every series. Returns 0 when no series has values.
                forecastPeriods = sr.getForecastValues().length - sr.getForecastOffset();
                break;
            }
        }

        return forecastPeriods;
    }

    /*
     * The data source returned with the response is based on the input data source. It has a _forecast_type
     * dimension added to it, with one category for each forecast type. The categories
     * 'forecastHighConfidence' and 'forecastLowConfidence' are only present when confidence
     * intervals were requested.
     *
     * Non-leaf time columns are reduced to a single 't0' entry and the leaf time column gets one
     * entry per forecast period.  The rest of the columns are copied.
     */
    public static DataSource outputDataSource(DataSource inputDataSource,
                                               List<SeriesResult> seriesResults,
                                               boolean includeConfidenceIntervals) {
        int leafTimeColumnIndex = leafTimeColumnIndex(inputDataSource.groups());
        int forecastPeriods = forecastPeriods(seriesResults);

        List<ColumnMetaData> columns = new ArrayList<>();
        for(ColumnMetaData inputColumn : inputDataSource.meta().columnMetaData()) {
            if(isTime(inputDataSource.groups(), inputColumn.identifier())) {
                // the leaf time column holds the forecast periods, the other time columns just one value
                if(leafTimeColumnIndex == inputColumn.identifier().index()) {
                    columns.add(getLeafTimeColumn(inputColumn, forecastPeriods));
                } else {
                    columns.add(getNonLeafTimeColumn(inputColumn));
                }
            } else {
                // Non-time columns, including measures with no categories, keep their metadata
                // unchanged.
                columns.add(inputColumn);
            }
        }
        // Appended last with an index equal to its position, so it varies fastest in the cell
        // layout and the confidence values of one period fall in consecutive cells.
        columns.add(getForecastTypeColumn(columns.size(), includeConfidenceIntervals));

        SourceMetaData meta = new SourceMetaData(columns);
        // Values and rows come from the same reshaped column list, so entry i of values belongs to
        // row i.
        List<Double> values = getValues(columns, leafTimeColumnIndex, seriesResults, includeConfidenceIntervals);
        Collection<Row> rows = getRows(columns, values);

        // Groups with the OTHER property are dropped from the output; the rest are kept as they
        // are, including time groups whose columns were reshaped.
        List<ColumnGroup> groups = inputDataSource.groups().stream()
            .filter(group -> !group.hasProperty(ColumnGroupType.OTHER))
            .collect(Collectors.toList());

        return new DataSource(meta, rows, groups);
    }

    private static ColumnMetaData getForecastTypeColumn(int colIndex, boolean includeConfidenceIntervals) {
        List<Category> categories = new ArrayList<>();
        // Order matters: getValues writes upper bound, value and lower bound into consecutive
        // cells starting at category 0, so this list must stay high, value, low.
        if(includeConfidenceIntervals) {
            categories.add(new Category("forecastHighConfidence", "forecastHighConfidence"));
            categories.add(new Category("forecastValue", "forecastValue"));
            categories.add(new Category("forecastLowConfidence", "forecastLowConfidence"));
        } else {
            categories.add(new Category("forecastValue", "forecastValue"));
        }
        // The category count multiplies the output's cell count by 1, or by 3 with intervals.
        return new ColumnMetaData(ColumnIdentifier.make("_forecast_type", "_forecast_type", colIndex),
                categories.size(),
                FieldType.CATEGORICAL,
                AggregationType.NONE,
                categories,
                ColumnFormat.formatForString(),
                Collections.emptyMap());
    }

    private static ColumnMetaData getNonLeafTimeColumn(ColumnMetaData column) {
           // A single category means this column's index is 0 in every cell and does not multiply
           // the cell count.
           Category t0 = new Category("t0", "t0");
           return new ColumnMetaData(column.identifier(),
                                     1,
                                     column.type(),
                                     column.aggregation(),
                                     Arrays.asList(t0),
                                     column.format(),
                                     Collections.emptyMap());
    }

    private static ColumnMetaData getLeafTimeColumn(ColumnMetaData column, int forecastPeriods) {
        List<Category> categories = new ArrayList<>();
        // Periods are labelled t0 to t(n-1), counted from the first forecast step. With 0 periods
        // the column has no categories and is skipped in the cell layout like a measure.
        for(int i=0; i < forecastPeriods; i++) {
            String id = "t" + i;
            Category cat = new Category(id, id);
            categories.add(cat);
        }

        return new ColumnMetaData(column.identifier(),
                categories.size(),
                column.type(),
                column.aggregation(),
                categories,
                column.format(),
                Collections.emptyMap());
    }

    /**
     * Returns the identifier index of the leaf time column; get() throws NoSuchElementException
     * when no group has the TIME property.
     */
    private static int leafTimeColumnIndex(List<ColumnGroup> groups) {
        // there must be a time dimension
        ColumnGroup timeGroup = groups.stream().filter(group -> group.hasProperty(ColumnGroupType.TIME)).findFirst().get();

        // the leaf is the last column of the first time group
        return timeGroup.columns().get(timeGroup.columns().size() - 1).index();
    }

    /**
     * True when any TIME group lists the identifier, compared with equals; a column in a later
     * time group is also reshaped, as a non-leaf column.
     */
    private static boolean isTime(List<ColumnGroup> groups, ColumnIdentifier identifier) {
        for(int i=0; i <groups.size(); i++) {
            ColumnGroup group = groups.get(i);
            if (group.hasProperty(ColumnGroupType.TIME)) {
                if (group.columns().contains(identifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Double> getValues(List<ColumnMetaData> columns,
                                          int leafTimeColumnIndex,
                                          List<SeriesResult> seriesResults,
                                          boolean includeConfidenceIntervals) {
        // The split-by columns are read from the first series' column indices and are then used to
        // decode every series.
        List<ColumnMetaData> seriesColumns = getSeriesColumns(columns, seriesResults);

        // Cell count is the product of all positive category counts, e.g. region 2 × time 3 ×
        // forecast type 3 = 18; columns with no categories add nothing.
        int totalSize = columns.stream().map(column -> column.categoryCount())
                .filter(size -> size > 0)
                .reduce(1, (product, size) -> product * size);
        // Cells that no series writes stay null and are read as NaN by getRows.
        Double[] forecastData = new Double[totalSize];

        List<Integer> seriesColumnSizes = seriesColumns.stream()
                .map(column -> column.categoryCount())
                .collect(Collectors.toList());

        for(int seriesIndex = 0; seriesIndex < seriesResults.size(); seriesIndex++) {
            SeriesResult seriesResult = seriesResults.get(seriesIndex);

            ModelValue[] future = seriesResult.getForecastValues();
            if (future != null ) {
                // The id is the series' ordinal among the split-by category combinations; a
                // non-numeric id makes parseInt throw NumberFormatException.
                int seriesOrdinal = Integer.parseInt(seriesResult.id());

                // E.g. with split-by sizes [2, 3], ordinal 4 decodes to category indices (1, 1),
                // since 1*3+1 = 4.
                int[] seriesIndices = indexToIndices(seriesOrdinal, seriesColumnSizes);
                // Indices are filed by each column's identifier index, so identifiers must match
                // positions in columns. Other columns stay 0, which for reduced time columns is
                // their only t0 category, and the forecast type starts at category 0.
                int[] indices = new int[columns.size()];
                for(int j=0; j < seriesColumns.size(); j++) {
                    int colIndex = seriesColumns.get(j).identifier().index();
                    indices[colIndex] = seriesIndices[j];
                }

                int forecastOffset = seriesResult.getForecastOffset();
                // Values before the offset are skipped, so the first value written goes to period
                // t0.
                for(int timeIndex=forecastOffset; timeIndex < future.length; timeIndex++) {
                    indices[leafTimeColumnIndex] = timeIndex - forecastOffset;
                    // E.g. region 1, period t2 and type 0 over sizes 2, 3, 3 give ((1*3)+2)*3+0 =
                    // 15; with intervals, cells 15, 16 and 17 get upper bound, value and lower
                    // bound.
                    int ord = getOrdinal(columns, indices);
                    if (includeConfidenceIntervals) {
                        forecastData[ord++] = future[timeIndex].getUpperBound();
                        forecastData[ord++] = future[timeIndex].getValue();
                        forecastData[ord] = future[timeIndex].getLowerBound();
                    } else {
                        forecastData[ord] = future[timeIndex].getValue();
                    }

                }
            }
        }

        return Arrays.asList(forecastData);
    }

    private static List<ColumnMetaData> getSeriesColumns(List<ColumnMetaData> columns,
                                                         List<SeriesResult> seriesResults) {
        List<ColumnMetaData> seriesColumns;

        // No series, or a first series with no column list, means there are no split-by columns,
        // so every series decodes to empty indices.
        if(seriesResults.isEmpty() || seriesResults.get(0).getColumns() == null) {
            seriesColumns = Collections.emptyList();
        } else {
            seriesColumns = new ArrayList<>();
            for(int colIndex : seriesResults.get(0).getColumns()) {
                seriesColumns.add(columns.get(colIndex));
            }
        }

        return seriesColumns;
    }

    private static int getOrdinal(List<ColumnMetaData> columns, int[] indices) {
        int ord = 0;
        for(int i=0; i < columns.size(); i++) {
            if(columns.get(i).categoryCount() > 0) {
                // Mixed-radix encoding with the last categorical column fastest: each step scales
                // the ordinal so far by the column's size and adds its index; zero-size columns
                // are passed over, so their index is ignored.
                ord = ord * columns.get(i).categoryCount() + indices[i];
            }
        }
        return ord;
    }

    /*
     * This creates a collection of rows that allow getting the values by index
     */
    private static Collection<Row> getRows(final List<ColumnMetaData> columns,
                                            final List<Double> values) {

        // Sizes keep their zeros so indexToIndices returns one entry per column, keeping indices
        // aligned with column positions.
        final List<Integer> sizes = columns.stream().map(
                                        column -> column.categoryCount())
                                        .collect(Collectors.toList());
        int totalSize = sizes.stream()
                .filter(size -> size > 0)
                .reduce(1, (product, size) -> product * size);

        // Row i covers cell ordinal i, because indexToIndices inverts getOrdinal over the same
        // sizes.
        List<Row> rows = IntStream.range(0, totalSize)
             .mapToObj(i -> {

                final int indices[] = indexToIndices(i, sizes);

                return new Row() {

                    @Override
                    public double valueAt(int index) {
                        if(index >= indices.length) {
                            throw new IllegalArgumentException("Invalid index. Index exceeds size of indices - index=" + index);
                        }
                        // A column with no categories is a value column and returns this cell's
                        // forecast; otherwise the cell's category index is returned as a number.
                        if(sizes.get(index) == 0) {
                            return values.get(i) == null ? Double.NaN : values.get(i);
                        } else {
                            return indices[index];
                        }
                    }

                    @Override
                    public Category categoryAt(int index) {
                        if (index >= indices.length) {
                            throw new IllegalArgumentException("Invalid index. Index exceeds size of indices - index=" + index);
                        }
                        int catIdx = indices[index];
                        List<Category> categories = columns.get(index).categories();
                        // Columns whose categories are null cannot be asked for a category.
                        if(categories != null) {
                            return categories.get(catIdx);
                        } else {
                            throw new IllegalStateException("Cannot access categories of numeric field at position " + index);
                        }
                    }
                };
            })
            .collect(Collectors.toList());

        return rows;
    }

    private static int[] indexToIndices(int index, List<Integer> sizes) {
        int[] indices = new int[sizes.size()];

        // compute each index from the fastest changing (last) to the slowest changing (first)
        for(int j=sizes.size() - 1; j >= 0; j--) {
            // Zero-size columns stay at index 0 and do not take part in the decoding.
            if(sizes.get(j) == 0) {
                continue;
            }
            int idx = index;
            for(int p = j + 1; p < sizes.size(); p ++) {
                int n = (p + 1) < sizes.size() ? sizes.get(p+1) : 1;
                idx -= indices[p] * n;
            }

            // Trace for index 5 over sizes [2, 3]: j=1 gives 5/1 % 3 = 2; j=0 subtracts 2*1,
            // leaving 3, then 3/3 % 2 = 1, so the result is (1, 2), matching 1*3+2 = 5 in
            // getOrdinal.
            indices[j] = (idx / product(sizes, j+1)) % sizes.get(j);
        }

        return indices;
    }

    private static int product(List<Integer> sizes, int from) {
        // Product of the positive sizes from position from to the end, which is the stride of
        // column from-1; 1 when none remain.
        return sizes.subList(from, sizes.size()).stream().filter(size -> size > 0).reduce(1, (product, size) -> product * size);
    }

    private JSONArray serializeMessages(List<Message> messages) {
        final JSONArray serializedMessages = new JSONArray();
        messages.stream()
            .map(this::serializeMessage)
            .distinct()
            .forEach(serializedMessages::add);
        return serializedMessages;
    }

    private JSONObject serializeMessage(Message message) {
        // Only the message code, rendered with toString, and the caption are sent.
        return JsonHelpers.makeObj("id", message.getMessageCode().toString(),
                "caption", message.getCaption());
    }

}
