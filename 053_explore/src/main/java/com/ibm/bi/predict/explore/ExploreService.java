package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.explore.relationship.RelationshipStrengthsAlgorithm;
import com.ibm.bi.predict.explore.relationship.RelationshipStrengthsResult;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.result.DataPrepResult;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import org.apache.commons.json.JSONObject;

/**
 * ExploreService validates the request parameters, prepares the data and
 * calculates the relationship strengths.
 */
public class ExploreService implements PredictServiceFramework {
	/** The logger */
	private final static Logger LOGGER = PredictLoggerFactory.getLogger(ExploreService.class);
	
	private final ExploreContext context;
	
	/**
	 * Instances are made only through getService.
	 */
	private ExploreService(ExploreContext context) {
		this.context = context;
	}
	
	/**
	 * Return an ExploreService.
	 * 
	 * @return
	 * 		The ExploreService with a new ExploreContext
	 */
	public static ExploreService getService() {
		return getService(new ExploreContext());
	}
 
	/**
	 * Return an ExploreService.
	 * 
	 * @param context
	 * 		The ExploreContext that supports versions
	 * @return
	 * 		The ExploreService
	 */
	public static ExploreService getService(ExploreContext context) {
		return new ExploreService(context);
	}
	
	/**
	 * Validate the parameters, mix them into the context and run the
	 * algorithms.
	 * @param provider
	 * 		The data access provider
	 * @param jparams
	 * 		The parameters in JSON format
	 * @return
	 * 		The result of the run
	 */
	@Override
	public ExploreResult runAlgorithms(DataAccessProvider provider, JSONObject jparams) {
		LOGGER.debug("PEXALG - received request, parsing parameters");
		try {
			ExploreParamsValidator.validateParams(provider, jparams);
			// The context receives the parameters only after validation succeeds.
			context.mixin(jparams);
		} catch (Exception e) {
			LOGGER.error("PEXALG - exception while parsing and validating JSON parameters", e);
			// The exception is rethrown unchanged after logging.
			throw e;
		}
		// This runs on this service's context, which mixin has just updated.
		return runAlgorithms(provider, context);
	}

	/**
	 * Run the algorithms.
	 * @param provider
	 * 		The data access provider
	 * @param context
	 * 		The Explore context containing the parameters
	 * @return
	 * 		The ExploreResult
	 */
	public ExploreResult runAlgorithms(DataAccessProvider provider, ExploreContext context) {
		// Every exit below must call perfStop, so each catch stops the timer before it rethrows.
		LOGGER.perfStart();
		final String requestId = context.getExploreRequestId();
		DataPrepResult dataPrepResult;

		// Each step runs in a try-catch block so that any Exception is logged
		// and the performance timer stopped before it is rethrown.

		LOGGER.debug("PEXALG - {} - beginning processing", requestId);
		LOGGER.perfLog("PEXALG - {} - prepare data     ", requestId);
		// Prepare the data.
		try {
			dataPrepResult = ExploreDataPrep.prepareData(provider, context).buildResult();
		} catch (Exception e) {
			LOGGER.error(String.format("PEXALG - %s - exception while preparing data", requestId), e);
			LOGGER.perfStop();
			throw e;
		}

		LOGGER.perfLog("PEXALG - {} - run strengths    ", requestId);
		RelationshipStrengthsResult relationshipStrengthsResult;
		try {
			final RelationshipStrengthsAlgorithm alg = new RelationshipStrengthsAlgorithm(context);
			// The cast relies on the data prep result's content being a DataPrep.
			relationshipStrengthsResult = alg.prepareResults(dataPrepResult.getContent());
		} catch (Exception e) {
			LOGGER.error(String.format("PEXALG - %s - exception while calculating relationship strength result.", requestId), e);
			LOGGER.perfStop();
			throw e;
		}

		LOGGER.perfLog("PEXALG - {} - merging results    ", requestId);
		final ExploreResult result = mergeResults(dataPrepResult, relationshipStrengthsResult);

		LOGGER.perfLog("PEXALG - {} - done             ", requestId);
		LOGGER.perfStop();
		LOGGER.debug("PEXALG - {} - finished", requestId);
		
		return result;
	}

	/**
	 * Merge the results of the executions and the data prep.
	 * The result is an ExploreResult that has the messages
	 * from the data prep and the results.
	 * @param dataResult
	 * 		The result of data prep
	 * @param relationshipStrengthsResult
	 * 		The result of executions
	 * @return
	 * 		The merged ExploreResult
	 */
	private static ExploreResult mergeResults(DataPrepResult dataResult,
			RelationshipStrengthsResult relationshipStrengthsResult) {
		// Status, content and context come only from the strengths result; data prep contributes
		// only its messages, which are added before the strengths messages.
		final ExploreResult result = new ExploreResult(
			relationshipStrengthsResult.getStatus(),
			relationshipStrengthsResult.getContent(),
			relationshipStrengthsResult.getContext());
		result.addMessages(dataResult);
		result.addMessages(relationshipStrengthsResult);
		return result;
	}
}
