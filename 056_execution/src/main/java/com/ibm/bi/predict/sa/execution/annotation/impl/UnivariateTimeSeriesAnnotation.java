/*
 * Forecasts each series of the response field over one explanatory time field and turns the
 * forecasts into annotation results, decorations and a new row order. computeResult does the work
 * first: it builds a map from each row's explanatory and group values to that row's position,
 * rejects requests with more than one explanatory field, and runs the forecasting service. It
 * keeps two results: the full one and a copy holding only the successful series. buildResult reads
 * the full result, and sort reads the successful copy. Both therefore depend on computeResult
 * having succeeded first, and decorate and addData pass the stored map to TimeSeriesDecoration.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingNoModelException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.IrregularDataException;
import com.ibm.bi.predict.algorithms.forecasting.hierarchy.Hierarchy;
import com.ibm.bi.predict.algorithms.forecasting.result.ColumnUpdater;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResult;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResultData;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.forecasting.ForecastingContext;
import com.ibm.bi.predict.forecasting.ForecastingIntegration;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.TimeSeriesDecoration;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.ExecutionResultToConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult;
import com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult.ForecastedPoint;
import com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult.TimeSeriesData;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Annotation that forecasts future time-series points for each value of the response field.
 * A maximum of one explanatory field is allowed.  
 */
public class UnivariateTimeSeriesAnnotation extends FullDataAnnotation<List<TimeSeriesData>> {
    
    private static final Logger LOG = PredictLoggerFactory.getLogger(UnivariateTimeSeriesAnnotation.class);
    private final ForecastingIntegration forecastingService;
    /**
     * Key is the row's explanatory value followed by its group value, each as an int. Value is the
     * row's position in the provider's iteration order. Null until the first computeResult call.
     */
    private Map<List<Integer>, Integer> dataCellIndices;
    private ForecastingResult forecastingResult;
    /**
     * Same status and time dimension as forecastingResult, but with failed series filtered out;
     * only getRowOrder reads it.
     */
    private ForecastingResult successfulForecastingResults;
    
    public UnivariateTimeSeriesAnnotation(ForecastingIntegration forecastingService, MetaDataAdapter metadata) {
        super(metadata);
        this.forecastingService = forecastingService;
    }

    public UnivariateTimeSeriesAnnotation(MetaDataAdapter metadata) {
        this(ForecastingIntegration.getService(), metadata);
    }
    
    /**
     *  Time Series Annotation requires access to the DataProvider object 
     */
    public Set<ConditionalResponse> computeResult(DataAccessProvider dataProvider, Locale locale) {
       
        // set dataCellIndices if it hasn't already been done
        if (dataCellIndices == null) {
            // Built only once, so later calls with a different provider reuse the map from the
            // first provider.
            dataCellIndices = setDataCellIndices(dataProvider, metadata);
        }
        // can only handle one explanatory field at this point
        if (moreThanOneTimeField()) {
            LOG.warn("Cannot handle multiple explanatory fields");
            return Collections.emptySet();
        }
        // invoke forecasting service
        try {
            // createForecastContext runs inside the try, so its failures are mapped to responses
            // like those of the service itself.
            forecastingResult = forecastingService.runAlgorithms(dataProvider, createForecastContext(locale));
            // So that we can re-order rows, put only the successful results in
            // successfulForecastingResults
            successfulForecastingResults =
                    new ForecastingResult(forecastingResult.getStatus(),
                            forecastingResult
                                    .getContent()
                                    .getSeriesResults()
                                    .entrySet()
                                    .stream()
                                    .filter(v -> v.getValue().isForecastSuccessful())
                                    .collect(
                                            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                            forecastingResult.getContent().getTimeDimension());
        }
        catch (ForecastingParametersException e) {
            // The specific forecasting exceptions must stay before the generic Exception catch, or
            // they would all be reported as internal errors.
            LOG.warn("Error in input passed to forecasting service", e);
            return ExecutionResultToConditionalResponses.convertException(e);
        }
        catch (ForecastingNoModelException e) {
            LOG.warn("Forecasting model error", e);
            ConditionalResponse response = ConditionalResponses.FORECAST_SERVICE_NOMODEL_ERROR;
            return Collections.singleton(response);
        }
        catch (IrregularDataException e) {
            LOG.warn("Forecasting model error", e);
            ConditionalResponse response = ConditionalResponses.FORECAST_SERVICE_IRREGULAR_DATA;
            return Collections.singleton(response);
        }
        catch (Exception e) {
            LOG.warn("Forecast service internal error: " + e.getMessage(), e);
            ConditionalResponse response = ConditionalResponses.FORECAST_SERVICE_INTERNAL_ERROR;
            return Collections.singleton(response);
        }

        // Converts the full result, failed series included, not the filtered copy.
        return ExecutionResultToConditionalResponses.convertResult(forecastingResult);
    }

    public AnnotationResult<List<TimeSeriesData>> buildResult() {

        // Convert forecasting results to TimeSeriesData
        List<TimeSeriesData> tsData = new ArrayList<>();
        // Uses the full result, so a failed series still yields a TimeSeriesData entry, but with
        // an empty point list; entries follow getOrderedSeriesResults order.
        List<SeriesResult> seriesResults = forecastingResult.getContent().getOrderedSeriesResults();
        for (SeriesResult seriesResult : seriesResults) {
            List<TimeSeriesResult.ForecastedPoint> forecastedPoints = Collections.emptyList();
            if (seriesResult.isForecastSuccessful()) {
                forecastedPoints =
                        Arrays
                                .stream(seriesResult.getForecastValues())
                                .map(
                                        fv -> {
                                            // Multi-level time values are joined with a pipe, e.g.
                                            // values "A" and "B" give the label "A|B".
                                            String categoryLabel =
                                                    String.join("|", fv.getTime().getValues());
                                            return new ForecastedPoint(fv.getValue(), fv
                                                    .getUpperBound(), fv.getLowerBound(),
                                                    categoryLabel);
                                        }).collect(Collectors.toList());
            }

            tsData.add(new TimeSeriesData(seriesResult, forecastedPoints));
        }
        return new TimeSeriesResult(tsData);
    }

    public void decorate(Decorator decorator, SuggestedAnnotation suggestion, Locale locale) {
        // A new decoration with a new MessageServiceImpl is built per call; getResult and
        // dataCellIndices must already be set by an earlier computeResult.
        new TimeSeriesDecoration(suggestion, metadata, new MessageServiceImpl(), dataCellIndices)
                .decorate(decorator, getResult(), locale);
    }

    @Override
    public void addData(Decorator decorator, SuggestedAnnotation suggestion, Locale locale) {
        new TimeSeriesDecoration(suggestion, metadata, new MessageServiceImpl(), dataCellIndices)
                .addData(decorator, getResult(), locale);
    }

    @Override
    public boolean sort(DataAccessProvider provider, Locale locale) {
        // Rows are reordered on the time field column; timeFieldIndex throws unless exactly one
        // explanatory field exists.
        return provider.getDecorator().reorderRows(timeFieldIndex(), getRowOrder());

    }

    private int[] getRowOrder() {
        ColumnUpdater labelUpdater = new ColumnUpdater(successfulForecastingResults);
        TimeDimension time = labelUpdater.update();
        Set<Integer> invalidRowIndices = time.getInvalidRowIndices();
        // This order covers only the valid rows and uses compacted positions that skip the invalid
        // rows, so it must be remapped when any row is invalid.
        int[] rowOrder = time.newRowOrder();

        if (invalidRowIndices.isEmpty()) {
            return rowOrder;
        }
        return rowOrderWithInvalidIndices(rowOrder, invalidRowIndices);
    }

    /**
     * Place invalid rows at the front. Keep ordered rows in the same order as produced by
     * {@link TimeDimension}.
     */
    private int[] rowOrderWithInvalidIndices(int[] rowOrder, Set<Integer> invalidRowIndices) {
        // The full row count is the valid rows plus the invalid ones. Example: invalid {1} and
        // rowOrder [1,0,2] give size 4.
        int size = rowOrder.length + invalidRowIndices.size();
        Map<Integer, Integer> rowOrderMap = mapRowOrderIndices(invalidRowIndices, size);

        return rowOrderIncludingInvalidIndices(rowOrder, invalidRowIndices, rowOrderMap);
    }

    private int[] rowOrderIncludingInvalidIndices(int[] rowOrder, Set<Integer> invalidRowIndices,
            Map<Integer, Integer> rowOrderMap) {
        // Invalid rows come first, in the set's iteration order. Each compacted entry is then
        // translated through rowOrderMap. Continuing the example, with the map {0→0,1→2,2→3}, the
        // result is [1,2,0,3].
        List<Integer> newRowOrder = new ArrayList<>(invalidRowIndices);
        newRowOrder.addAll(Arrays.stream(rowOrder).mapToObj(rowOrderMap::get).collect(
                Collectors.toList()));
        return newRowOrder.stream().mapToInt(i -> i).toArray();
    }

    /**
     * Map existing row order indices around the invalid row indices using the invalid row indices
     * as a filter.
     */
    private Map<Integer, Integer> mapRowOrderIndices(Set<Integer> invalidRowIndices, int size) {
        AtomicInteger rowOrderIndex = new AtomicInteger(0);
        // Walks real row indices in ascending order, skips invalid ones, and numbers the rest
        // 0,1,2…; the AtomicInteger is the counter because a lambda cannot change a plain local.
        // Example: size 4 and invalid {1} keep 0,2,3 and map 0→0, 1→2, 2→3.
        return IntStream.range(0, size).boxed().filter(i -> !invalidRowIndices.contains(i)).collect(
                Collectors.toMap(i -> rowOrderIndex.getAndIncrement(), i -> i));
    }

    /**
     * Create the forecasting context to pass into the forecasting service.
     * 
     * @return ForecastingContext
     */
    private ForecastingContext createForecastContext(Locale locale) {
        ForecastingContext context = new ForecastingContext();
        // Set model options
        Map<String, Object> modelOptions = metadata.getModelOptions();
        context.setModelOptions(modelOptions);

        // Find time and series hierarchies.
        int explanatoryIndex = timeFieldIndex();

        // The time hierarchy is a single level made of the one explanatory field.
        Hierarchy timeHierarchy =
                new Hierarchy(metadata.getNameOfField(explanatoryIndex),
                        new int[] {explanatoryIndex});
        // Without a GROUP-role field no series hierarchy is set (null); otherwise the one group
        // field forms a single-level series hierarchy.
        Hierarchy[] seriesHierarchies =
                metadata.getIndexByRole(FieldRole.GROUP).map(
                        groupIndex -> new Hierarchy[] {new Hierarchy(metadata
                                .getNameOfField(groupIndex), new int[] {groupIndex})}).orElse(null);

        context.setSeriesHierarchies(seriesHierarchies);
        context.setTimeHierarchy(timeHierarchy);
        // The target is passed as a one-element list holding the response field index.
        context.setValue("target", Arrays.asList(metadata.getResponseIndex()));
        context.setValue("releaseProvider", false);
        // The locale is passed in its toString form, e.g. "en_US".
        context.setValue("locale", locale.toString());
        return context;
    }
    
    /**
     * Generates and returns a list of keys (indices of explanatory and 
     * group fields) that can each be used to retrieve the indices of 
     * datacells in the dataProvider that are part of a each model.
     * 
     * @return keys generated from indexOfGroupField and indexOfExplanatoryField
     */
    static Map<List<Integer>, Integer> setDataCellIndices(DataAccessProvider dataProvider, MetaDataAdapter metaData) {
        // Reads every row once. Rows that produce the same key keep only the index of the last
        // such row, because put replaces the earlier entry.
        Map<List<Integer>, Integer> dataCellIndices = new HashMap<List<Integer>, Integer>();
        DataIterator iterator = dataProvider.getDataIterator();
        
        int index = 0;
        while (iterator.hasNext()) {
            DataRow row = iterator.next();
            dataCellIndices.put(getIndices(row, metaData), index);
            index++;
        }
        return dataCellIndices;
    }
    
    /**
     * Generates a key (which is a list of field indices)
     * from the row data.
     * 
     * @param row DataRow of the dataset
     * 
     * @return a key that can be used to access the indices of datacells in the
     * dataProvider that are part of a particular time-series model
     */
    private static List<Integer> getIndices(DataRow row, MetaDataAdapter metaData) {
        List<Integer> indices = new ArrayList<Integer>();
        Optional<Integer> explanatoryIdx = metaData.getIndexByRole(FieldRole.EXPLANATORY);
        Optional<Integer> groupIdx = metaData.getIndexByRole(FieldRole.GROUP); 
        
        if (explanatoryIdx.isPresent()) {
            // The field values are cast to int category codes. The key order is explanatory then
            // group; if neither role exists, every key is the empty list and all rows share one
            // entry.
            indices.add((int)row.getValue(explanatoryIdx.get()));
        }
        
        if (groupIdx.isPresent()) {
            indices.add((int)row.getValue(groupIdx.get()));
        }
        
        return indices;
    }
    
    /**
     * Package-private accessor; returns null until computeResult has run.
     */
    Map<List<Integer>, Integer> getDataCellIndices() {
        return dataCellIndices;
    }

    private boolean moreThanOneTimeField() {
        return metadata.getExplanatoryFieldIndices().size() > 1;
    }

    private int timeFieldIndex() {
        // The check is "not exactly one", so it also rejects zero explanatory fields.
        if (metadata.getExplanatoryFieldIndices().size() != 1) {
            LOG.error("Time series annotation request containing multiple explanatory field");
            throw new PredictException(
                    "Time series annotation request containing multiple explanatory field");
        }
        return metadata.getExplanatoryFieldIndices().get(0);
    }

}
