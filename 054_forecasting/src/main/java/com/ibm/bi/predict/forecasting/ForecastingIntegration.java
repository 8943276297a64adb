package com.ibm.bi.predict.forecasting;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithm;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResult;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResultData;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingStatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.data.StandardDataPrep;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.exceptions.UserMessageException;
import com.ibm.bi.predict.graph.Tree;
import com.ibm.bi.predict.result.DataPrepResult;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.DataColumnBuilder;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Entry point for the Forecasting.
 */
public class ForecastingIntegration implements PredictServiceFramework {

	private static final Logger LOG = PredictLoggerFactory.getLogger(ForecastingIntegration.class);
	
	// Defaults used when the context does not configure these values
	protected static final int MINIMUM_SERIES_LENGTH = 5;
	/**
	 * This is the fraction of historical values that may be missing before a series is dropped.
	 * The context key missingValueThreshold overrides it.
	 */
	private static final double MISSING_VALUE_THRESHOLD = 0.33;

	/**
	 * Gets a new instance of the forecasting service.
	 * @return The new instance of the forecasting service
	 */
	public static ForecastingIntegration getService() {
		return new ForecastingIntegration();
	}
	
	@Override
	public PredictServiceResponse run(Collection<PredictServiceRequest> requests, Locale locale) {
		if (requests.isEmpty()) {
			return PredictServiceResponse.emptyResponse();
		}
		// Only the first request is used; any further requests are ignored. The context must be a
		// ForecastingContext, or the cast throws.
		PredictServiceRequest request = requests.iterator().next();
		ForecastingContext context = (ForecastingContext) request.getContext();
		validateArguments(request.getData(), context);
		ForecastingResult result = runForecast(context,
				requestToDataColumns(request),
				requestToColumnGroups(request)
				);
		return new TimeSeriesResult(request.getData(), result, context); 
	}
	
	private List<DataColumn> requestToDataColumns(PredictServiceRequest request) {
		DataProvider dataProvider = request.getData();
		// A data source takes precedence. Without one, data preparation runs on the access
		// provider, which can throw on insufficient memory.
		if (dataProvider.asDataSource() != null) {
			return DataColumnBuilder.build(dataProvider.asDataSource());
		} else {
			ForecastingContext context = (ForecastingContext) request.getContext();
			return prepareData(dataProvider.asDataAccessProvider(), context).getContent().driverColumns();
		}
	}
	
	private List<ColumnGroup> requestToColumnGroups(PredictServiceRequest request) {
		DataProvider dataProvider = request.getData();
		if (dataProvider.asDataSource() != null) {
			return dataProvider.asDataSource().groups();
		} else {
			ForecastingContext context = (ForecastingContext) request.getContext();
			return context.getColumnGroups();
		}
	}

	/**
	 * Run Forecasting logic
	 * @param dataProvider
	 * @param context
	 * @return {@link ForecastingResult}
	 */
	public ForecastingResult runAlgorithms(DataAccessProvider dataProvider, ForecastingContext context) {
		LOG.perfStart();
		LOG.perfLog("Starting execution of forecasting.");
		// Arguments are validated before data preparation, so a null provider or a bad context
		// fails before any data is read.
		validateArguments(dataProvider, context);
		
		DataPrep dataPrep = prepareData(dataProvider, context).getContent();
        List<DataColumn> columns = dataPrep.driverColumns();
        List<ColumnGroup> columnGroups = context.getColumnGroups();
		
        ForecastingResult algorithmResult = runForecast(context, columns, columnGroups);
        
		LOG.infoPerfLog("Finished execution of forecasting");
		LOG.perfStop();
		return algorithmResult;
	}

	/**
	 * The logic for filtering the series and running the ForecastingAlgorithm
	 * @param context The forecast context
	 * @param columns The data columns
	 * @param columnGroups The column groups
	 * @return The forecasting result
	 */
	private ForecastingResult runForecast(ForecastingContext context, List<DataColumn> columns, List<ColumnGroup> columnGroups) {
		List<Message> errorMessages = new ArrayList<>();
		List<Message> warningMessages = new ArrayList<>();
		
		setTimeDimension(context, columns, columnGroups, warningMessages);
		
        Map<String, SeriesResult> unfilteredSeriesMap = DataReader.makeSeries(columns, context, columnGroups);
        Map<String, SeriesResult> seriesMap = filterMissingValues(unfilteredSeriesMap, errorMessages, warningMessages, context);
        
        // If there is no series, generate an error series map 
        // and return an error result
        if(seriesMap.isEmpty() || context.getTimeDimension().isSeriesTooShort())
            return makeErrorSeriesMap(context, errorMessages, warningMessages, unfilteredSeriesMap);
        
        final List<Tree<SeriesResult>> hierarchyTree = makeHierarchyTree(seriesMap);
		
        ForecastingAlgorithm algorithm = new ForecastingAlgorithm(hierarchyTree, context);
        LOG.perfLog("Running forecasting algorithm");
        ForecastingResult algorithmResult = algorithm.run(context.getIntOpt("forecast.config.forecastPeriods"));
        LOG.perfLog("Finished running forecasting algorithm");
        
        // Catch the special case where the algorithm successfully finishes on some keys
        // not on others. Set the status code to partial success and add the failed series.
        if (StatusCode.SUCCESS == algorithmResult.getStatus()) {
            Map<String, SeriesResult> seriesResults = algorithmResult.getContent().getSeriesResults();
            boolean allSuccess = true;
            // This checks the unfiltered map because the filtered map holds the same SeriesResult
            // instances. Series that were filtered out, or that the algorithm failed, both show up
            // here through their flag.
            for(Entry<String, SeriesResult> entry : unfilteredSeriesMap.entrySet()){
                if(!entry.getValue().isForecastSuccessful()) {
                    allSuccess = false;
                    
                    seriesResults.put(
                            entry.getKey(),
                            entry.getValue().setStatisticalDetails(generateForecastingStatisticalDetails(entry.getValue(), context)));
                }
            }
            
            StatusCode statusBasedOnMessages = allSuccess ? StatusCode.SUCCESS : StatusCode.PARTIAL_SUCCESS;
            // The map is rebuilt into a new result so the status reflects series that failed or
            // were filtered out.
            algorithmResult = new ForecastingResult(statusBasedOnMessages, seriesResults, context.getTimeDimension());
        }
        
        algorithmResult.addErrorMessages(errorMessages);
        algorithmResult.addWarningMessages(warningMessages);
        
        // The message is built in a supplier, so the string is only formatted when info logging is
        // enabled.
        hierarchyTree
            .forEach(v -> v.nodes()
                           .forEach(n-> LOG.info(() -> String.format("ID: %s %s", n.id(), n.content().toString()))));
        
		return algorithmResult;
	}

	/**
	 * Creates an error map which holds {@link SeriesResult} objects but always has a non-successful
	 * result. This can be used because a map will hold all series even when errors occur on all of them.
	 * @param context The context
	 * @param errorMessages Messages that occur in creating the error result which get added to the result
	 * @param warningMessages Same but warnings
	 * @param unfilteredSeriesMap The map containing the series. Usually without errors or statistical logic applied.
	 * @return The {@link ForecastingResult} containing the above conditions
	 */
	private static ForecastingResult makeErrorSeriesMap(ForecastingContext context,
			List<Message> errorMessages, List<Message> warningMessages,
			Map<String, SeriesResult> unfilteredSeriesMap) {
		for (Entry<String, SeriesResult> entry : unfilteredSeriesMap.entrySet()) {
		    // Every series is marked unsuccessful before its details are generated, so the details
		    // reflect the failure.
		    entry.getValue()
		         .setStatisticalDetails(generateForecastingStatisticalDetails(entry.getValue().setIsForecastSuccessful(false),
		                                                                      context));
		}
		
		// The status is PARTIAL_SUCCESS even when every series is marked unsuccessful. The error
		// and warning messages carry the failure.
		ForecastingResult result = new ForecastingResult(StatusCode.PARTIAL_SUCCESS, unfilteredSeriesMap, context.getTimeDimension());
		result.addErrorMessages(errorMessages);
		result.addWarningMessages(warningMessages);
		return result;
	}

	/**
	 * Generate the {@link ForecastingStatisticalDetails} for this {@link SeriesResult}
	 * @param context The {@link ForecastingContext}
	 * @param series The {@link SeriesResult}
	 * @return generated {@link ForecastingStatisticalDetails}
	 */
	private static ForecastingStatisticalDetails generateForecastingStatisticalDetails(SeriesResult series,
	                                                                                   ForecastingContext context) {
	    ForecastingStatisticalDetails details = new ForecastingStatisticalDetails(series, context);
        Message errorMessage = series.getErrorMessage();
        if(errorMessage != null){
            // Only message codes flagged as notes messages become a note. concatNotes runs only
            // when an error message is present.
            addErrorNote(details, errorMessage.getMessageCode(), context.getLocale("locale"));
            details.concatNotes();
        }
        return details;
    }

    /**
     * Add an error note if the message code is a notes message.
     * @param details The details to add to
     * @param messageCode The message code
     * @param locale The desired locale
     */
	private static void addErrorNote(ForecastingStatisticalDetails details, MessageCode messageCode, Locale locale) {
	    if(MessageCode.isNotesMessage(messageCode))
            details.addNote(messageCode, locale);
    }

	/**
	 * Filters out series that have too few points or too many missing values,
	 * adding warning messages and setting an error message on the removed series.
	 * @param seriesMap The series map
	 * @param warningMessages Analysis warning messages
	 * @param context 
	 * @param errorMessages 
	 * @return The filtered series map
	 */
	private Map<String, SeriesResult> filterMissingValues(Map<String, SeriesResult> seriesMap,
	                                                      List<Message> errorMessages, List<Message> warningMessages, ForecastingContext context) {
		Map<String, SeriesResult> resultMap =
			seriesMap.entrySet().stream()
				.filter(v -> {
			        // Length and missing count are taken after trimming. The collected map keeps
			        // the entry's own value.
			        SeriesResult seriesResult = v.getValue().trimMissingValues();
					
					double missingValueCount = seriesResult.getHistoricalValuesMissingCount();
					int totalNumberOfHistoricValues = seriesResult.getHistoricalValues().length;
					
					double missingValueThreshold = context.getDouble("forecast.config.missingValueThreshold",
					                                                 MISSING_VALUE_THRESHOLD);
					int minSeriesLength = context.getInt("forecast.config.minimumSeriesLength",
					                                     MINIMUM_SERIES_LENGTH);
					
					// One warning is added per short series, so several short series give repeated
					// warnings. With a configured minimum of 0 or less, an empty series skips this
					// branch and the next one, and it is kept.
					if (totalNumberOfHistoricValues < minSeriesLength){
						warningMessages.add(
							new Message(MessageCode.FORECASTING_TOO_FEW_POINTS, 
							    context.getLocale("locale")));
						seriesResult.setErrorMessage(
						            new Message(MessageCode.FORECASTING_NOTES_TOO_FEW_POINTS,
						                        context.getLocale("locale")));
					} else if (missingValueCount > 0 && totalNumberOfHistoricValues > 0){
						// Example with the default threshold of 0.33: 12 values give a limit of
						// 3.96, so 4 missing values drop the series and 3 keep it with a
						// below-threshold warning. The comparison is strict.
						if (missingValueCount > totalNumberOfHistoricValues * missingValueThreshold){
							warningMessages.add(
								new Message(MessageCode.FORECASTING_MISSING_EXCEEDS_THRESHOLD, 
								    context.getLocale("locale")));
							seriesResult.setErrorMessage(
							            new Message(MessageCode.FORECASTING_NOTES_TOO_MANY_MISSING,
							                        context.getLocale("locale")));
						} else {
							warningMessages.add(
								new Message(MessageCode.FORECASTING_MISSING_BELOW_THRESHOLD,
								    context.getLocale("locale")));
							return true;
						}
					} else {
						return true;
					}
					return false;
				})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		return resultMap;
	}

	private void validateArguments(DataProvider dataProvider, ForecastingContext context) {
		// The && binds tighter than ||, so this rejects a null provider or one that exposes
		// neither view.
		if (dataProvider == null || dataProvider.asDataAccessProvider() == null && dataProvider.asDataSource() == null) {
			LOG.error("Null data provider passed in");
			throw new ForecastingParametersException("Data provider cannot be null", 
			    ForecastingParametersExceptionKey.DATA_SOURCE);
		}
		validateContext(context);
	}
	
	private void validateArguments(DataAccessProvider dataProvider, ForecastingContext context) {
		if (dataProvider == null) {
			LOG.error("Null data provider passed in");
			throw new ForecastingParametersException("Data provider cannot be null", 
			    ForecastingParametersExceptionKey.DATA_SOURCE);
		}
		validateContext(context);
	}

	private void validateContext(ForecastingContext context) {
		if (context == null) {
			LOG.error("Null context passed in");
			throw new ForecastingParametersException("Context cannot be null", 
			    ForecastingParametersExceptionKey.CONTEXT);
		}
		validateConfidenceLevel(context);
		// Bounds are inclusive and only checked when the key is present. The period maximum is
		// itself configurable and defaults to 1500.
		int maxPeriods = context.getInt("forecast.config.maximumForecastPeriods", 1500);
		validateTimePeriod(context, "forecast.config.forecastPeriods", "Forecasting periods",
				ForecastingParametersExceptionKey.TIME_PERIODS, 0, maxPeriods);
		validateTimePeriod(context, "forecast.config.seasonalityPeriod", "Seasonality periods",
				ForecastingParametersExceptionKey.SEASONALITY_PERIODS, 0, 10000);
		validateTimePeriod(context, "forecast.config.ignoreLastNPeriods", "Ignore periods",
				ForecastingParametersExceptionKey.IGNORE_PERIODS, 0, 100);
		List<Integer> targetList = context.getIntList("target", new ArrayList<>());
		// Checked after the period ranges, so a bad period is reported before a missing target.
		if (targetList.isEmpty()){
			throw new ForecastingParametersException("Context should always have one or more targets",
			    ForecastingParametersExceptionKey.TARGET);
		}
	}

	private void validateTimePeriod(ForecastingContext context, String key, String label,
			ForecastingParametersExceptionKey errorCode, int minValue, int maxValue) {
		context.getIntOpt(key)
			.ifPresent(timePeriods -> {
				if (timePeriods < minValue || timePeriods > maxValue) {
				     throw new ForecastingParametersException(
						 label + " parameter should be between " + minValue + " and " + maxValue,
						 errorCode);
				}
			});
	}

	private void validateConfidenceLevel(ForecastingContext context) {
		Optional<Double> confidenceLevelOpt = context.getDoubleOpt("forecast.config.confidenceLevel");
		if (confidenceLevelOpt.isPresent()) {
			double confidenceLevel = confidenceLevelOpt.get();
			// The accepted range is 0.5 inclusive to 1 exclusive: 0.95 passes, while 1.0 and 0.4
			// throw.
			if (confidenceLevel < 0.5 || confidenceLevel >= 1) {
				throw new ForecastingParametersException("Confidence level option was not a legal enumeration value",
				    ForecastingParametersExceptionKey.CONFIDENCE_LEVEL);
			}
		}
	}

	/**
	 * Set the time dimension for the context.
	 * @param context forecasting context
	 * @param dataColumns The data columns
	 */
	protected static void setTimeDimension(ForecastingContext context, List<DataColumn> dataColumns, List<ColumnGroup> groups) {
		// The warnings from this overload are collected and then discarded.
		List<Message> warningMessages = new ArrayList<>();
		setTimeDimension(context, dataColumns, groups, warningMessages);
	}
	
	/**
	 * Set the time dimension for the context.
	 * @param context The context
	 * @param columns The data columns
	 * @param warningMessages 
	 */
	protected static void setTimeDimension(ForecastingContext context, List<DataColumn> columns, List<ColumnGroup> groups, List<Message> warningMessages) {

        int[] timeIndices = ColumnGroup.columnsIndices(groups, Sets.newHashSet(ColumnGroupType.TIME));
	    
	    // FOR hierarchy check to see if any of the time columns has nested
	    List<DataColumn> explodedCols = new ArrayList<>();
	    
	    for(int i = 0; i < timeIndices.length; i ++){
	        DataColumn dataCol = columns.get(timeIndices[i]);
	        // If this is a nested hierarchy, add the nested as we only care
	        // about the most fine level
	        if(dataCol.hasNestedDataColumns())
	            explodedCols.addAll(dataCol.getNestedDataColumns());
	        else
	            explodedCols.add(dataCol);
	    }
	    
	    DataColumn[] timeColumns = explodedCols.stream().toArray(DataColumn[]::new);
	    TimeDimension dimension = TimeDimension.makeForColumns(context.getLocale("locale"), timeColumns);
	    reportInvalidTime(dimension, context, warningMessages);
		context.setTimeDimension(dimension);
		
		// The cycle length comes from the dimension just built, so it must follow makeForColumns.
		context.setCycleLength(dimension.findCycleLengthByTimeDelta());
	}

	/**
	 * Store a warning if the specified time dimension has invalid time categories.
	 * @param dimension The time dimension
	 * @param context The forecast context
	 * @param warningMessages The current list of warnings
	 */
	private static void reportInvalidTime(TimeDimension dimension, ForecastingContext context,
	                                      List<Message> warningMessages) {
		if (!dimension.getInvalidCategories().isEmpty()) {
			warningMessages.add(new Message(MessageCode.FORECASTING_INVALID_TIME_CATEGORIES,
			                                context.getLocale("locale")));
		}
	}

	/**
	 * Takes a map of series and turns it into a tree
	 * @param seriesMap The series map
	 * @return The tree of {@link SeriesResult} objects
	 */
	private static List<Tree<SeriesResult>> makeHierarchyTree(Map<String, SeriesResult> seriesMap)
	{
		// The child function returns an empty list for every key.
		return Tree.buildForest(seriesMap.keySet(), s -> Collections.emptyList(), seriesMap::get);
	}
	/**
	 * Prepare the data for use with the forecasting algorithms.
	 * @param dataAccessProvider DataAccessProvider
	 * @param context ForecastingContext
	 * 
	 * @return DataPrepResult
	 */
	private static DataPrepResult prepareData(DataAccessProvider dataAccessProvider, ForecastingContext context)
	{
		LOG.perfLog("Starting data preparation.");

		DataPrep preparation = StandardDataPrep.prepareOutliers(dataAccessProvider, context);
		// Degenerate columns are logged before the result is built.
		logDegenerateFields(preparation);
		DataPrepResult dataPrepResult = preparation.buildResult();

		// Check for not-enough-memory error and throw Exception
		if (dataPrepOutOfMemory(dataPrepResult)) {
			throw new UserMessageException(MessageCode.INSUFFICIENT_MEMORY);
		}

		LOG.perfLog("Finished data preparation");
		return dataPrepResult;
	}

	/**
	 * Log identified degenerate fields.
	 * @param prep The data preparation object
	 */
	private static void logDegenerateFields(DataPrep prep) {
		if (!prep.degenerateColumns().isEmpty()) {
			LOG.debug(() -> String.format("Removed degenerate fields: %s", prep.degenerateColumns()));
		}
	}

	/**
	 * @param dataPrepResult the target data prep result
	 * @return true if a not-enough-memory error occurred during the data preparation
	 */
	private static boolean dataPrepOutOfMemory(DataPrepResult dataPrepResult) {
		boolean outOfMemoryError = dataPrepResult.getErrorMessages().stream()
			.anyMatch(error -> error.getMessageCode() == MessageCode.INSUFFICIENT_MEMORY);
		return dataPrepResult.getStatus() == StatusCode.FAILURE && outOfMemoryError;
	}
}
