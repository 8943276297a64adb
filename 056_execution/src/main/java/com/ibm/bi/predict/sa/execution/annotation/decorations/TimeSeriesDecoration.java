package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.algorithms.forecasting.result.ResultSorter;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Tuple3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Time Series decoration class used for rendering decorations on the grid for the TimeSeries Annotation
 * The immediate results for TimeSeries only contain forecast values. Historical datapoints that are also
 * needed for the visualization of the forecast are not included. Therefore, existing categories in the
 * dataset must be searched for the appropriate forecast datapoints in order to decorate them. Also, since
 * the forecast may extend beyond the existing categories, these forecast values may also need to be added
 * onto the data grid as well. The logic for adding or decorating
 * the appropriate categories and forecast values, for existing datapoints and new ones, is detailed more
 * in the comments of this methods in this class
 *
 */
public class TimeSeriesDecoration implements DecorationStrategy<List<TimeSeriesResult.TimeSeriesData>> {

    private static final String BUNDLE_NAME = "Predict_Smart_Annotations";

    /** Used to create unique category_ids for new categories */
    private static int INITIAL_CATEGORY_ID_VALUE = 98543451;
    /**
     * Every generated category id is this prefix followed by a decimal int, for example
     * "__ibm_ba_forecast__47".
     */
    private static String ID_PREFIX = "__ibm_ba_" +"forecast" + "__";

    private final SuggestedAnnotation suggestion;
    private final MetaDataAdapter metadata;
    private final MessageService messages;

    /**
     * Contains the categories indices for each of the {@link com.ibm.bi.predict.dataaccess.DataRow}'s in the {@link com.ibm.bi.predict.dataaccess.DataGrid}.
     * These values are used to determine if a new {@link com.ibm.bi.predict.dataaccess.DataRow} must be created
     */
    private final Map<List<Integer>, Integer> dataCellIndices;
    /**
     * Built once in the constructor with one entry for every field index from 0 to fieldCount - 1,
     * so the lookup in the field loop never misses.
     */
    private final Map<Integer, FieldRole> fieldRoles;

    /** counter for category_ids that would fall outside the integer range */
    private int category_id_prefix;

    public TimeSeriesDecoration(SuggestedAnnotation suggestion, MetaDataAdapter metadata,
                                MessageService messageService, Map<List<Integer>, Integer> dataCellIndices) {
        this.suggestion = suggestion;
        this.metadata = metadata;
        this.messages = messageService;
        this.dataCellIndices = dataCellIndices;
        // This must come after suggestion and metadata are assigned, because getFieldRole reads
        // both. It throws IllegalArgumentException if a non-statistic field id is absent from the
        // suggestion's data items.
        this.fieldRoles = getFieldRoles();
        // Each instance starts its fallback counter from the same base, so fallback ids are unique
        // only within one decoration instance.
        category_id_prefix = INITIAL_CATEGORY_ID_VALUE;
    }

    @Override
    public void decorate(Decorator decorator, AnnotationResult<List<TimeSeriesResult.TimeSeriesData>> result, Locale locale) {
        decorateOrAddData(decorator, result, locale, false);
    }

    @Override
    public void addData(Decorator decorator, AnnotationResult<List<TimeSeriesResult.TimeSeriesData>> result, Locale locale) {
        decorateOrAddData(decorator, result, locale, true);
    }

    /**
     *
     * For every {@link com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult.ForecastedPoint}, all of the fields in the respective {@link com.ibm.bi.predict.dataaccess.DataRow}, the grid, must be updated.
     * For explanoratory values, this requires finding the corresponding category index in the grid, or in the case of {@param addData} true,
     * the index of the new category being added. These indices are used to determine if this point is new point in the time series
     * or an existing point is being updated.
     *
     * Response values and response statistics are also added to the {@link com.ibm.bi.predict.dataaccess.DataRow}.
     *
     * @param decorator the {@link com.ibm.bi.predict.dataaccess.Decorator} used to modify the grid
     * @param result the result object from the TimeSeries Annotation to use for decoration
     * @param locale the {@link Locale}
     * @param addData true if the decoration is adding new data to the grid, false for only decoration
     */
    private void decorateOrAddData(Decorator decorator, AnnotationResult<List<TimeSeriesResult.TimeSeriesData>> result,
                          Locale locale, boolean addData) {
        // set the measure name based on the possible index of a Multiple Measures field
        final int multipleMeasuresIndex = metadata.multipleMeasuresIndex();
        // The measure name and the aggregation type are not reset per series. In a multitrend they
        // keep the value set by the last GROUP field seen.
        String measureName = metadata.getResponseName();

        // set the aggregation of the response. If the trend is a multiple measures, this index will change with the group category
        Optional<AggregationType> aggregationType = metadata.getAggregationTypeOfField(metadata.getResponseIndex());

        // sort the results by the time series id value
        List<TimeSeriesResult.TimeSeriesData> orderedResults =
                ResultSorter.getOrderedResults(result.getResult(), d -> d.seriesResult.id());

        // Processing in series id order makes addData append new rows grouped by series, in a
        // repeatable order.
        for(TimeSeriesResult.TimeSeriesData data : orderedResults) {
            List<TimeSeriesResult.ForecastedPoint> forecastedValues = data.forecastedPoints;

            // an array containing all the values of a particular row
            Number[] values = new Number[metadata.fieldCount()];

            for(int f = 0; f < forecastedValues.size(); f++) {
                TimeSeriesResult.ForecastedPoint point = forecastedValues.get(f);
                List<Tuple3<Integer, String, Object>> cellDecorations = new ArrayList<>(); // all decorations for a single point

                // will be used to determine if this is a new point or updating an existing one
                List<Integer> intIndices = new ArrayList<>();

                // This is appended to the row key after the explanatory indices, so it must stay
                // null when there is no GROUP field.
                Integer groupCategoryIndex = null; // index of the current multitrend category - null if no multishape field

                for(int fieldIndex = 0; fieldIndex < metadata.fieldCount(); fieldIndex++) {
                    // Statistic fields, whose ids contain ':', have role NONE and fall to the
                    // default case, which writes 0.0.
                    switch (fieldRoles.get(fieldIndex)) {
                        case RESPONSE: {
                            values[fieldIndex] = point.value;
                            handleResponse(cellDecorations, point, fieldIndex, addData);
                            break;
                        }
                        case GROUP: {
                            // The series id must parse as an int, otherwise NumberFormatException
                            // is thrown.
                            values[fieldIndex] = groupCategoryIndex = Integer.parseInt(data.seriesId); // either shape index, multishape index, or 0

                            if(multipleMeasuresIndex >= 0) { // this is a multitrend
                                // In a multitrend, each group category carries its own lists of
                                // measure names and aggregations. The entry at the multiple
                                // measures index picks the one for this series.
                                measureName = metadata.getCategoryNamesForField(fieldIndex, groupCategoryIndex).get(multipleMeasuresIndex);
                                aggregationType = metadata.getCategoryAggregationsForField(fieldIndex, groupCategoryIndex).get(multipleMeasuresIndex);
                            }
                            break;
                        }
                        case EXPLANATORY: {
                            int categoryIdx;
                            Optional<Integer> maybeCategoryIndex = getCategoryIndexByLabel(fieldIndex, point.label);

                            if(maybeCategoryIndex.isPresent()) {
                                categoryIdx = maybeCategoryIndex.get();
                            }
                            else if (addData) {
                                // if the category doesnt exist, add it to the grid
                                categoryIdx = metadata.getCountOfFieldCategories(fieldIndex);
                                addCategory(decorator, point, fieldIndex, categoryIdx);
                            }
                            else {
                                // When only decorating, a label that is not in the grid adds
                                // nothing to values or intIndices.
                                break;
                            }

                            values[fieldIndex] = categoryIdx;
                            // Explanatory indices are collected in field order. Together with the
                            // group index appended after the loop, they must match the key layout
                            // of dataCellIndices.
                            intIndices.add(categoryIdx);
                            break;
                        }
                        default: {
                            values[fieldIndex] = 0.0;
                            break;
                        }
                    }
                }

                // add the tooltips
                String aggregate = aggregationType.isPresent() ? aggregationType.get().toString() : "none";
                // The tooltip always goes on the response column, whichever field triggered it.
                cellDecorations.add(Tuple3.of(
                        metadata.getResponseIndex(),
                        "tooltip",
                        tooltip(locale, point, measureName, aggregate)));

                // The group index goes last in the key, after all explanatory indices.
                if(groupCategoryIndex != null) {
                    intIndices.add(groupCategoryIndex);
                }

                // if the datacell map contains the indices, update the response/explanatories for the cell
                boolean containsIndices = dataCellIndices.containsKey(intIndices);

                // If add data is true, and the grid does not contain the explanatories of the current point,
                // this must be a new forecasted datapoint. The explanatories were added above in the case new categories
                // were added. Add the response and its statistics
                if(addData && !containsIndices) {
                    // Only points with no existing row become new rows. In addData mode, points
                    // whose row already exists are skipped, and in decorate mode points without a
                    // row are skipped.
                    int newRowIdx = decorator.addDataRow(values); // the index of the new row being added
                    addAllDecorations(decorator, cellDecorations, newRowIdx);
                }
                // If add data is false, and the grid does contain the explanatories of the current point,
                // this must be an existing point. Get the index of the existing point and update as needed
                else if (!addData && containsIndices) {
                    int newRowIdx = dataCellIndices.get(intIndices); // the index of the existing row
                    addAllDecorations(decorator, cellDecorations, newRowIdx);
                }
            }
        }
    }

    /**
     * Decorates every cell on the given row {@param rowIdx}. The cells are stored in {@param cellDecorations}
     *
     * @param decorator The decorator to use for the decoration
     * @param cellDecorations Each {@link Tuple3} contained is (fieldIndex, statisticName, statisticValue)
     * @param rowIdx the index of the row in the grid
     */
    private void addAllDecorations(Decorator decorator,
                                   List<Tuple3<Integer, String, Object>> cellDecorations, int rowIdx) {
        for(Tuple3<Integer, String, Object> decoration : cellDecorations) {
            decorateCell(rowIdx, decorator, decoration);
        }
    }

    /**
     * This method is called when adding data to the grid and a new category is being added to the grid.
     * It adds the category name(s) pointed to by the current expanatory field identified by the fieldIndex.
     * The category name(s) are taken from the label of the point. The category_ids are generated
     * using pre-existing id fields and the index of the new category
     *
     * @param decorator The {@link com.ibm.bi.predict.dataaccess.Decorator} used to update the grid
     * @param point The forecasted point containing the category names and values
     * @param fieldIndex The index of the explanatory field getting categories added
     * @param idx The index in the grid where the category is getting added
     */
    private void addCategory(Decorator decorator, TimeSeriesResult.ForecastedPoint point, int fieldIndex, int idx) {
        // The backslash makes the pipe a literal separator. Each segment becomes one display label
        // of the new category.
        String[] displayLabels = point.label.split("\\|");
        String[] uniqueIds = metadata.getFieldIds(fieldIndex).stream()
                .map(id -> generateCategoryId(id, idx))
                .toArray(String[]::new);
        decorator.addCategory(fieldIndex, displayLabels, uniqueIds);
    }

    /**
     * The "forecast" flag receives the addData flag, so it is true only on rows added as new
     * forecast points and false on existing rows.
     */
    private void handleResponse(List<Tuple3<Integer, String, Object>> cellDecorations,
                                TimeSeriesResult.ForecastedPoint point,
                                int fieldIndex,
                                boolean isForecast) {
        // add the response value and its confidence bounds to the cell
        cellDecorations.add(Tuple3.of(
                fieldIndex,
                "forecastHighConfidence",
                point.upperBound));
        cellDecorations.add(Tuple3.of(
                fieldIndex,
                "forecastLowConfidence",
                point.lowerBound));
        cellDecorations.add(Tuple3.of(
                fieldIndex,
                "forecast",
                isForecast));
        cellDecorations.add(Tuple3.of(
                fieldIndex,
                "forecastValue",
                point.value));
    }

    /**
     * Generates a unique id for the forecast category that is being added to the grid
     * This is done by using the preexisting id for the category field
     * If the combination of the previous id and offset is outside
     * the bounds of an integer, a counter incremented by the category index is used instead.
     *
     * The resulting id for the category is the concatenation of ID_PREFIX and the offset value
     *
     * @param fieldId the preexisting id of the category field
     * @param categoryIndex the index of the category to use as the unique identifer
     * @return the resulting id for the new category to be added
     */
    public String generateCategoryId(String fieldId, int categoryIndex) {
        // Worked example: fieldId "id42" with categoryIndex 5 gives 42 + 5 = 47, and the result is
        // "__ibm_ba_forecast__47".
        long initialBase;
        // use the numeric part after a two or three character prefix, else the hash of the id
        if (isNumeric(fieldId.substring(2))) {
            // fieldId needs at least 2 characters. The check on the next branch also needs 3
            // characters, unless this branch has already matched.
            initialBase = Long.parseLong(fieldId.substring(2));
        }
        else if (isNumeric(fieldId.substring(3))) {
            initialBase = Long.parseLong(fieldId.substring(3));
        }
        else {
            // A hash can be negative. When it is, adding a small index stays negative, so the
            // counter fallback below is used.
            initialBase = fieldId.hashCode();
        }

        // Summing as a long lets the range check below catch values that would not fit in an int.
        long id = initialBase + categoryIndex;

        if (id < 0L || id > Integer.MAX_VALUE){
            // The counter is cumulative across calls. For example, starting at 98543451, an index
            // of 3 yields 98543454, and a later index of 2 yields 98543456.
            category_id_prefix += categoryIndex;
            id = category_id_prefix;
        }
        // The cast cannot truncate, because id is either within 0..Integer.MAX_VALUE or taken from
        // the int counter.
        return ID_PREFIX + Integer.toString((int)id);
    }

    private boolean isNumeric(String field) {
        return NumberUtils.isNumber(field);
    }

    /**
     * This is a linear scan over all categories, and the first category with an equal label wins.
     * A null label throws NullPointerException.
     */
    private Optional<Integer> getCategoryIndexByLabel(int fieldIdx, String categoryLabel) {
        for(int i = 0; i < metadata.getCountOfFieldCategories(fieldIdx); i++) {
            if(categoryLabel.equals(metadata.getCategoryNameForField(fieldIdx, i))) {
                return Optional.of(i);
            }
        }

        return Optional.empty();
    }

    /**
     * @return maps each field to a field role
     */
    private Map<Integer, FieldRole> getFieldRoles() {
        return IntStream.range(0, metadata.fieldCount())
                .boxed()
                .collect(Collectors.toMap(
                        Function.identity(),
                        this::getFieldRole));
    }

    private FieldRole getFieldRole(int index) {
        String identifier = metadata.getFieldId(index);
        if(identifier.contains(":")) { // statistic fields
            return FieldRole.NONE;
        }

        // suggestion.roles is read in parallel with dataItems. The role for an id is taken at the
        // position of its first occurrence.
        int dataItemIdx = suggestion.dataItems.indexOf(identifier);
        if(dataItemIdx < 0) {
            throw new IllegalArgumentException("Found no element with ID" + identifier);
        }

        return FieldRole.fromString(suggestion.roles.get(dataItemIdx));
    }

    private void decorateCell(int rowIdx, Decorator decorator, Tuple3<Integer, String, Object> decoration) {
        // The overload is chosen by runtime type. A null value matches no branch and ends in the
        // IllegalArgumentException below.
        if(decoration._3 instanceof String[][]) {
            decorator.decorateCell(decoration._1, rowIdx, decoration._2, (String[][])decoration._3); // tooltip
        }
        else if(decoration._3 instanceof Number) {
            decorator.decorateCell(decoration._1, rowIdx, decoration._2, (Number)decoration._3); // statistic
        }
        else if(decoration._3 instanceof Boolean) {
            decorator.decorateCell(decoration._1, rowIdx, decoration._2, (Boolean)decoration._3); // statistic
        }
        else {
            throw new IllegalArgumentException("Invalid type for decoration");
        }
    }

    /**
     * Returns three rows of label and formatted value, always ordered upper bound, forecast, lower
     * bound. When there is no aggregation, the aggregate is looked up as the message key "none".
     */
    private String[][] tooltip(Locale locale, TimeSeriesResult.ForecastedPoint point,
                               String measureName, String aggregate) {
        MessageService.MessageBundle msgBundle = messages
                .getMessageBundle(BUNDLE_NAME, locale);
        String aggregateName = msgBundle.getMessage(aggregate);

        final String valueKey = "TIME_SERIES_DECO_TOOLTIP_VALUE";
        return new String[][] {
               {msgBundle.getMessage("TIME_SERIES_DECO_TOOLTIP_UPPER_BOUND"),
                    msgBundle.getMessage(valueKey, point.upperBound)},
               {msgBundle.getMessage("TIME_SERIES_DECO_TOOLTIP_FORECAST", measureName, aggregateName),
                    msgBundle.getMessage(valueKey, point.value)},
               {msgBundle.getMessage("TIME_SERIES_DECO_TOOLTIP_LOWER_BOUND"),
                    msgBundle.getMessage(valueKey, point.lowerBound)}
        };
    }


}
