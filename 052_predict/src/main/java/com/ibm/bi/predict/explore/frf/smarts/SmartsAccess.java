/*
 * Asks the Smarts influencers endpoint which fields relate to a target field and turns the reply
 * into relevance scores. call() builds a JSON payload from the context settings, posts it through
 * SmartsService, keeps the reply in the recommendation field, reports the reply's status to the
 * diagnostic consumer, then reads the recommended fields into FieldSmartsRelevance objects. The
 * stored reply is the only state shared between call() and the parsing step, so parsing works only
 * after call() has stored a reply. Any failure is passed to the diagnostic, logged and rethrown
 * unchanged.
 */
package com.ibm.bi.predict.explore.frf.smarts;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.framework.FRFParams;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Use the smarts API to return relationships of variables
 */
public class SmartsAccess {

	private static final Logger LOG = PredictLoggerFactory.getLogger(SmartsAccess.class);

	private static final String MISSING_JSON_KEY = "The response does not have the necessary JSON key element.";
	private static final String ERROR_TO_RUN_SMARTS_CALL = "Internal error to Calling the Smarts Influencers.";

	private final FRFContext context;
	private final Consumer<String> diagnostic;

	/**
	 * The two keys form the path read from the reply: the recommendation object, then the
	 * recommendedFields array inside it.
	 */
	private static final String RECOMMENDATION = "recommendation";

	private static final String RECOMMENDED_FIELDS = "recommendedFields";

	private final SmartsService smartsService;

	/**
	 * Holds the most recent reply; call() overwrites it on each run and getFieldSmartsRelevance
	 * reads it.
	 */
	private JSONObject recommendation;

	/**
	 * Create a SmartsAccess from the given parameters.
	 */
	public SmartsAccess(FRFParams parameters, Consumer<String> diagnostic) {
		// Builds a new context holding the given parameters and a service bound to the parameters'
		// HTTP context.
		this(new FRFContext().addParams(parameters), diagnostic, new SmartsService(parameters.httpContext()));
	}

	/**
	 * Create a SmartsAccess from an already prepared context.
	 */
	public SmartsAccess(FRFContext context, Consumer<String> diagnostic) {
		// The service is bound to the HTTP context already stored in the supplied context.
		this(context, diagnostic, new SmartsService(context.getHttpContext()));
	}

	/**
	 * Takes the service as an argument, so a different SmartsService can be supplied instead of
	 * one built from the context.
	 */
	public SmartsAccess(FRFContext context,
			Consumer<String> diagnostic,
			SmartsService smartsService) {
		this.context = context;
		this.diagnostic = diagnostic;
		this.smartsService = smartsService;
	}

	/**
	 * Get a list of relevant inputs for the configured module and target
	 */
	public List<FieldSmartsRelevance> call() throws Exception {

		try {
			// The payload is built first; if building it throws, the reply field keeps its
			// previous value.
			recommendation = smartsService.influencers(createPayLoad());

			// The status object is reported for every reply before the recommended fields are
			// read.
			diagnostic.accept("Smarts status " + recommendation.getJSONObject("status").toString());

			return getFieldSmartsRelevance();

		} catch (Throwable e) {
			diagnostic.accept(e.getMessage());
			LOG.error(ERROR_TO_RUN_SMARTS_CALL, e);
			throw e;
		}
	}

	/**
	 * Create payload to send to Smarts
	 *
	 * @return JSONObject
	 */
	protected JSONObject createPayLoad() throws JSONException {

		JSONObject payload = new JSONObject();

		// Each setting falls back to a default when its key is absent: null for both ids, false
		// for shaped.
		String moduleId = context.getString("frf.params.moduleId", null);
		String tempModuleId = context.getString("frf.params.tempModuleId", null);
		boolean shaped = context.getBoolean("frf.params.shapedModule", false);

		// Inconsistent settings are only logged; the payload is still built and sent as
		// configured.
		logParameterIssues( moduleId, tempModuleId, shaped);

		payload.put("moduleId", moduleId);
		// tempModuleId is sent only when shaped is true and an id exists, so an id given with
		// shaped false is logged but left out.
		if (shaped && tempModuleId != null)
			payload.put("tempModuleId", tempModuleId);
		// Only the first configured target is sent; at least one target is required, because
		// get(0) on the empty default list throws IndexOutOfBoundsException.
		payload.put("targetFieldIDForExpression",
				context.getStringList("frf.params.targets", new ArrayList()).get(0));
		payload.put("tuningParams", createTuningParams());

		payload.put("shapedModule", shaped);

		if (context.getAnalysisScope() != null) {
			payload.put("analysisScope", context.getAnalysisScope());
		}
		// numResults is added only when the context holds a value, so otherwise the key is absent
		// from the payload.
		if (context.getIntOpt("frf.params.numResults").isPresent()) {
			payload.put("numResults", context.getIntOpt("frf.params.numResults").get());
		}
		payload.put("tempModule", context.getString("frf.params.tempModule", null));
		return payload;
	}

	private void logParameterIssues(String moduleId, String tempModuleId, boolean shaped) {
		if (shaped && tempModuleId == null)
			LOG.error("For moduleId " + moduleId
					+ " shaped was true but no tempModuleId was provided");

		if (!shaped && tempModuleId != null)
			LOG.error("For moduleId " + moduleId
					+ " shaped was false but a tempModuleId " + tempModuleId + " was provided");
	}

	private JSONObject createTuningParams() throws JSONException {

		JSONObject tuningParams = new JSONObject();
		// The tuning flags are fixed here and do not depend on any context setting.
		tuningParams.put("allowCategoryTarget", true);
		tuningParams.put("noCorrelationLimit", true);

		return tuningParams;
	}

	/**
	 * Reads the "recommendedFields" array of the Smarts response; each entry
	 * provides a "fieldIDForExpression" and a "confidence".
	 *
	 * @return List of recommendedFields for a given model and target.
	 */
	private List<FieldSmartsRelevance> getFieldSmartsRelevance()
			throws JSONException {

		// A reply without the expected keys produces an empty list instead of an exception, so
		// callers cannot tell this case from a reply with no recommended fields.
		if (!recommendation.containsKey(RECOMMENDATION)) {
			LOG.error(MISSING_JSON_KEY);
			return Collections.emptyList();
		}

		JSONObject rec = recommendation.getJSONObject(RECOMMENDATION);

		if (!rec.containsKey(RECOMMENDED_FIELDS)) {
			LOG.error(MISSING_JSON_KEY);
			return Collections.emptyList();
		}

		JSONArray relationships = rec.getJSONArray(RECOMMENDED_FIELDS);

		List<FieldSmartsRelevance> relevance = new ArrayList<>();

		// Entries keep the order of the reply's array, and each confidence becomes that field's
		// relevance.
		for (int i = 0; i < relationships.length(); i++) {
			String fieldIDForExpression =
					relationships.getJSONObject(i).getString ("fieldIDForExpression");
			double confidence =
					relationships.getJSONObject(i).getDouble ("confidence");
			relevance.add(new FieldSmartsRelevance(fieldIDForExpression, confidence));

			// Runs once per entry, so the debug log shows the running count, not only the final
			// total.
			LOG.debug("Number of relevant fields: {}", relevance.size());
		}
		return relevance;
	}
}
