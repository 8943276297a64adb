package com.ibm.bi.predict.explore.frf;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.explore.ExploreService;
import com.ibm.bi.predict.explore.frf.async.AsyncList;
import com.ibm.bi.predict.explore.frf.async.AsyncServiceExecutor;
import com.ibm.bi.predict.explore.frf.async.MoserJoinGraphAsyncService;
import com.ibm.bi.predict.explore.frf.async.SmartsAsyncService;
import com.ibm.bi.predict.explore.frf.async.SmartsResponse;
import com.ibm.bi.predict.explore.frf.async.TablesResponse;
import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.IdentifierUtilities;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableConnectionFilter;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.framework.RelevantFields;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsFailureResult;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsResult;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsSuccessResult;
import com.ibm.bi.predict.explore.frf.performance.ListBuilder;
import com.ibm.bi.predict.explore.frf.performance.PerformanceModel;
import com.ibm.bi.predict.explore.frf.smarts.FieldSmartsRelevance;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Fast Relevant Fields
 *
 */
public class FastRelevantFieldService implements PredictServiceFramework {

	/**
	 * Service logger
	 */
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(ExploreService.class);

	/**
	 * Error string for throwable exceptions
	 */
	private static final String CATASTROPHIC_ERROR_MESSAGE = "Unexpected internal error in FastRelevantFieldService";

	/**
	 * Number of worker threads for the executor
	 */
	private static final int NUM_THREADS = 3;

	/**
	 * Package-private constructor, use <code>getService</code> to construct an instance
	 */
	FastRelevantFieldService() {
		// do nothing
	}

	/**
	 * Returns an instance of the Fast Relevant Fields service.
	 *
	 * @return service
	 */
	public static FastRelevantFieldService getService() { return new FastRelevantFieldService(); }

	/**
	 * Evaluate a request for fast relevant fields using data from smarts and database metadata.
	 * @param context the request to evaluate
	 * @return the recommendation
	 */
	public RelevantFieldsResult evaluate(FRFContext context) {
		long startTime = System.currentTimeMillis();
		LOGGER.debug("Starting evaluate, moduleId={}, maxRelevantFields={}, targets={}",
				context.getString("frf.params.moduleId", null),
				context.getInt("frf.params.maxRelevantFields", 0),
				Objects.toString(context.getStringList("frf.params.targets", null)));

		AsyncList<String> allMessages = new AsyncList<>();
		// Messages reported through the executor's callback are gathered in allMessages, which
		// every return path attaches to its result as diagnostics.
		AsyncServiceExecutor executor = new AsyncServiceExecutor(NUM_THREADS, allMessages::accept);
		try {
			// An absent targets parameter becomes an empty list, so the code below never sees null
			// targets.
			List<String> targetFieldIds = context.getStringList("frf.params.targets", new ArrayList<>());
			
			LOGGER.debug(() -> "FRF: Begin submit request, targets = " + Objects.toString(targetFieldIds));
			
			// Both requests are submitted before either get() is called, so the table and smarts
			// lookups run at the same time. Calling get() straight after each submit would make
			// them run one after the other.
			Supplier<TablesResponse> tablesRequest = submitTablesRequest(context, executor);
			Supplier<SmartsResponse> smartsRequest = submitSmartsRequest(context, executor);
			TablesResponse tablesResponse = tablesRequest.get();
			SmartsResponse smartsResponse = smartsRequest.get();
			LOGGER.debug("Finished getting Tables and Smarts at {} ms", elapsedTime(startTime));

			// Smarts is checked first because no recommendation is possible without it. Whatever
			// the tables request returned is then discarded.
			if (!smartsResponse.isUsable()) {
				// can't provide a recommendation if smarts could not be used
				return getFailedRelevantFieldsResult(context, smartsResponse, startTime, allMessages);
			}

			// if table could not be processed, fill in with smarts results only
			if (!tablesResponse.isUsable()) {
				// Replaces an unusable join graph with one built only from smarts field ids and
				// the targets, so the filter below always receives table data.
				tablesResponse = makeTablesResponseFromSmarts(smartsResponse, targetFieldIds);
			}

			// limit the join graph to only those tables with targets and drivers
			tablesResponse = new TablesResponse(true,
					TableConnectionFilter.filter(tablesResponse.get(), targetFieldIds));

			return determineRelevantFields(context, smartsResponse, tablesResponse, startTime, allMessages);
		} catch (Exception e) {
			LOGGER.error(CATASTROPHIC_ERROR_MESSAGE, e);
			allMessages.add(CATASTROPHIC_ERROR_MESSAGE);
			return getErrorRelevantFieldsResult(context, allMessages);
		} finally {
			// Runs on every exit, including the early smarts failure return and the catch, so no
			// worker threads outlive the request.
			executor.shutdownNow();
		}
	}

	/**
	 * Submit a SMARTS async service request.
	 * @param context the relevant field request
	 * @param executor the async service executor
	 * @return a supplier to return the SMARTS result
	 */
	Supplier<SmartsResponse> submitSmartsRequest(FRFContext context, AsyncServiceExecutor executor) {
		return executor.submit(new SmartsAsyncService(context));
	}
	
	/**
	 * Submit a database services Moser join graph async service request.
	 * @param context the relevant field request
	 * @param executor the async service executor
	 * @return a supplier to return the Moser join graph result
	 */
	Supplier<TablesResponse> submitTablesRequest(FRFContext context, AsyncServiceExecutor executor) {
		return executor.submit(new MoserJoinGraphAsyncService(context));
	}

	/**
	 * Perform the final step of using the performance model to evaluate
	 * the table and SMARTS results to determine a recommendation.
	 *
	 * @param context the relevant fields request that was originally submitted
	 * @param smartsResponse the SMARTS relevance ratings for fields
	 * @param tablesResponse the table metadata in the cluster required by the request
	 * @param startTime the millisecond time the process was started
	 * @param diagnosticMessages a list of messages for logging
	 *
	 * @return the final result to send back to the caller
	 */
	private RelevantFieldsResult determineRelevantFields(FRFContext context, SmartsResponse smartsResponse,
			TablesResponse tablesResponse, long startTime, List<String> diagnosticMessages) {
		PerformanceModel perfModel = getPerformanceModel(context, tablesResponse, startTime);

		// evaluate and filter field combinations to come up with a recommendation
		RelevantFields relevantFields = buildRelevantFields(context, tablesResponse, smartsResponse,
				perfModel, diagnosticMessages);

		LOGGER.debug("Time to build relevant fields {} ms", elapsedTime(startTime));

		RelevantFieldsResult rfr = new RelevantFieldsSuccessResult(
				relevantFields, context.getBoolean("frf.params.getAllJoinableFields", false),
				context.getBoolean("frf.params.getAlternateFields", false));

		if (tablesResponse.isUsable()) {
			// record a diagnostic if some of the targets were not found
			List<FieldCharacteristics> targetFields = tablesResponse.getFieldCharacteristicsForTargets(context.getStringList("frf.params.targets", new ArrayList<>()));
			// Fewer matched field characteristics than requested target ids means some targets
			// were not found in the table metadata.
			if (targetFields.size() < context.getStringList("frf.params.targets", new ArrayList<>()).size()) {
				diagnosticMessages.add(AsyncServiceExecutor.formatDiagnostics("Unmatched targets. params.targets={}", context.getStringList("frf.params.targets", new ArrayList<>()).toString()));
			}

			// if this was called from FM, warn that we are limited to the query subject
			if (context.isFMPackage()) {
				// The query subject warning is only added when the table response is usable.
				rfr.addWarningMessage(new Message(MessageCode.FRF_22_LIMIT_TO_QUERY_SUBJECT, context.getLocale("locale")));
			}
		}
		// warn if no fields could be recommended

		if (relevantFields.recommendedFields().isEmpty())
			rfr.addWarningMessage(new Message(MessageCode.FRF_42_NO_DRIVERS, context.getLocale("locale")));

		// The smarts count is the size of the relevance map after the build step, which may by
		// then hold the -1.0 entries added by relevanceOf.
		diagnosticMessages.add(recordFieldCounts(relevantFields, smartsResponse.fieldsRelevanceAsMap().size()));
		rfr.addDiagnosticMessages(diagnosticMessages);

		LOGGER.debug("Returning success, elapsed time {} ms", elapsedTime(startTime));

		return rfr;
	}

    /**
     * Return the performance model to use for evaluating the response.
     *
     * @param context the relevant field request
     * @param tablesResponse the response from the tables service
     * @param startTime the time the request processing started
     * @return a model
     */
    private PerformanceModel getPerformanceModel(FRFContext context, TablesResponse tablesResponse, long startTime) {
    	if (tablesResponse.isUsable()) {
			// A minimum model confidence of 0.6 is used when the request does not configure one.
			PerformanceModel perfModel = PerformanceModel.makeFor(context.identifierPrefix(),
					tablesResponse.tableCharacteristicsAsMap(),
					context.getDouble("frf.config.minimumModelConfidence", 0.6));

			LOGGER.debug("Got performance model, elapsed time {} ms", elapsedTime(startTime));
			return perfModel;
		} else {
			// do not evaluate a performance model without a sensible join graph
			LOGGER.debug("No table results, using default model, elapsed time {} ms", elapsedTime(startTime));
			// The default model is used when there is no usable table data to evaluate.
			return PerformanceModel.defaultModel();
		}
    }

	/**
	 * Build the relevant field list by combining metadata and smarts data, applying
	 * models and filters to produce the final list.
	 *
	 * @param context contains request data to be used for filtering
	 * @param tableResponse the response from the database services table request
	 * @param smartsResponse the response to parse for relevance data
	 * @param perfModel the default or evaluated performance model
	 * @param diagnosticMessages messages generated from building the response
	 * @return a response for the original relevant fields request
	 */
	private RelevantFields buildRelevantFields(FRFContext context, TablesResponse tableResponse,
			SmartsResponse smartsResponse, PerformanceModel perfModel, List<String> diagnosticMessages) {
		List<String> targetsList = context.getStringList("frf.params.targets", new ArrayList<>());
		// ListBuilder takes the targets as an array, so the list is copied element by element in
		// the same order.
		String[] targetsArray = new String[targetsList.size()];
		for (int i = 0; i < targetsList.size(); i++) {
			targetsArray[i] = targetsList.get(i);
		}
		ListBuilder builder = new ListBuilder(tableResponse.tableCharacteristicsAsMap(),
												smartsResponse.fieldsRelevanceAsMap(),
												targetsArray,
												context.getInt("frf.params.maxRelevantFields", 0),
												context.identifierPrefix(),
												diagnosticMessages::add);
		// The builder's results are read below only after build has run. Performance is predicted
		// by the model, and relevance comes from the smarts map.
		builder.build(relevantFields -> perfModel.predict(relevantFields),
				        field -> relevanceOf(smartsResponse.fieldsRelevanceAsMap(), field));

		RelevantFields result = new RelevantFields()
				.setAllJoinableFields(builder.allFields())
				.setRecommendedFields(builder.recommendedFields(), builder.recommendedPerformance());

		// Alternate fields are set only when the builder produced an alternate recommendation.
		// Otherwise RelevantFields keeps its default.
		if (builder.hasAlternateRecommendation()) {
			result.setAlternateFields(builder.alternateFields(), builder.alternatePerformance());
		}

		return result;
	}

	/**
	 * Make up a table response from smarts data. Table and field details for fields
	 * in the smarts response are unknown, so arbitrary length estimates are used.
	 *
	 * @param smartsResponse the smarts response
	 * @param targets target fields for the request
	 *
	 * @return table response with table and field metadata pulled from smarts
	 */
	private TablesResponse makeTablesResponseFromSmarts(SmartsResponse smartsResponse, List<String> targets) {
		// Targets are added to the smarts ids so that targets smarts did not rate still appear as
		// fields. An id present in both sets counts once.
		Set<String> allIds = Sets.union(smartsResponse.relevantFieldIds(),
				                        Sets.newHashSet(targets));
		// Field ids are grouped by their table id into sets of field names. For example, three ids
		// where two belong to the same table give a map with two entries, one holding two names
		// and one holding a single name.
		Map<String, Set<String>> tableInfo = allIds
				.stream()
				.collect(Collectors.groupingBy(IdentifierUtilities::tableIdFromFieldId,
						                       Collectors.mapping(IdentifierUtilities::fieldNameFromFieldId,
								                                  Collectors.toSet())));

		List<TableCharacteristics> tableCharacteristics = tableInfo.keySet()
				                                                   .stream()
				                                                   .map( id -> makeSmartsTable(id, tableInfo.get(id)) )
				                                                   .collect(Collectors.toList());
		return new TablesResponse(true, tableCharacteristics);
	}

	/**
	 * Map table information from smarts into table characteristics.
	 * @param id the unique table id
	 * @param fields a list of field names belonging to the table
	 * @return table characteristics with fields having an arbitrary length
	 */
	private TableCharacteristics makeSmartsTable(String id, Set<String> fields) {
		TableCharacteristics table = new TableCharacteristics(id, DatabaseProvider.UNKNOWN, null);
		// Every field gets the same CHAR(20) type because real types and lengths are unknown. Each
		// field id is rebuilt as the table id, a dot and the field name.
		fields.forEach( fid -> table.addField(new FieldCharacteristics( id + "." + fid, fid, "CHAR(20)" )));
		return table;
	}

	/**
	 * Return an smarts relevance structure for use in building relevant lists, populate
	 * the map if that field did not exist from one of the request sources.
	 *
	 * @param fieldSmartsRelevances map of current relevance for all fields
	 * @param field field to get relevance for
	 * @return the field smarts relevance data
	 */
	private FieldSmartsRelevance relevanceOf(Map<String, FieldSmartsRelevance> fieldSmartsRelevances, FieldCharacteristics field) {
		// A field that smarts did not rate gets relevance -1.0. The new entry is stored in the map
		// passed in, so later lookups of the same id return the same object.
		return fieldSmartsRelevances.computeIfAbsent(field.id(), f -> new FieldSmartsRelevance(f, -1.0));
	}

    /**
     * Attempt to generate result data to pass back to the caller when relevant fields
     * is unable to provide a recommendation.
     *
     * @param context the request details
     * @param smartsResponse the SMARTS response details
     * @param startTime the start time of processing the request
     * @param diagnosticMessages messages generated from producing the response
	 * @return a result with no relevant fields
	 */
	private RelevantFieldsResult getFailedRelevantFieldsResult(FRFContext context,
															   SmartsResponse smartsResponse,
															   long startTime,
															   List<String> diagnosticMessages) {
		// return an empty result
		RelevantFieldsResult rfr = new RelevantFieldsSuccessResult(new RelevantFields(),
				context.getBoolean("frf.params.getAllJoinableFields", false),
				context.getBoolean("frf.params.getAlternateFields", false));
		// A failed smarts request produces an error message with a timing diagnostic. A smarts
		// response that is unusable but did not fail produces only a warning and zero counts. Both
		// cases use the no-drivers code and still return a success result holding no fields.
		if (smartsResponse.requestFailed()) {
			String message = AsyncServiceExecutor.formatDiagnostics("Returning Smarts failure, elapsed time {} ms", elapsedTime(startTime));
			diagnosticMessages.add(message);
			LOGGER.debug(message);
			rfr.addErrorMessage(new Message(MessageCode.FRF_42_NO_DRIVERS, context.getLocale("locale")));
		} else {
			LOGGER.debug("received empty smarts result.");
			rfr.addWarningMessage(new Message(MessageCode.FRF_42_NO_DRIVERS, context.getLocale("locale")));
			diagnosticMessages.add(recordFieldCounts(new RelevantFields(), 0));
		}
		rfr.addDiagnosticMessages(diagnosticMessages);
		return rfr;
	}

	/**
     * Return an error result with no relevant fields.
     *
     * @param context the original request
	 * @param diagnosticMessages any messages generated by the attempt to service the request
	 * @return a failed result with no driver fields
     */
	private static RelevantFieldsResult getErrorRelevantFieldsResult(FRFContext context, List<String> diagnosticMessages) {
		// The failure result type is used only for unexpected exceptions caught in evaluate.
		RelevantFieldsResult rfr = new RelevantFieldsFailureResult(RelevantFields.EMPTY);
		rfr.addErrorMessage(new Message(MessageCode.FRF_50_SERVICE_ERROR, context.getLocale("locale")));
		rfr.addDiagnosticMessages(diagnosticMessages);
		return rfr;
	}

	/**
     * Format diagnostic counts for the smarts request and the final
     * fast relevant fields result.
     *
	 * @param result the result of a fast relevant fields evaluation
	 * @param smartsSize the number of relevant fields found by SMARTS
	 * @return the formatted diagnostic message
	 */
	private String recordFieldCounts(RelevantFields result, int smartsSize) {
		int recommendedFields = result.recommendedFields().size();
		int alternateFields = result.getAlternateFields().size();
		int joinableFields = result.allJoinableFields().size();
		return AsyncServiceExecutor.formatDiagnostics (
				"Counts - Smarts recommended fields: {}, FRF recommended fields: {}, alternates: {}, joinable fields: {}",
				smartsSize, recommendedFields, alternateFields, joinableFields);
	}

	/**
	 * Return the time that has elapsed since the given startTime.
	 * @param startTime compare this start time to the current system time
	 * @return the current system time minus the given startTime
	 */
	private static long elapsedTime(long startTime) {
		// This is wall-clock time, so a system clock change during a request can skew the value or
		// make it negative.
		return System.currentTimeMillis() - startTime;
	}
}
