package com.ibm.bi.predict.explore.frf.moser;

import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.moser.module.MoserTableParser;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This class loads Moser's JSON for a selected module and parses it into table characteristics. 
 */
public class MoserAccess {
	
	/**
	 * LOGGER for MoserAccess.
	 */
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(MoserAccess.class);

	/**
	 * Context containing module id.
	 */
	private final FRFContext context;

	/**
	 * Used to store diagnostic message.
	 */
	private final Consumer<String> diagnostic;
	
	/**
	 * Thirdparty dependency : Moser Service used to get model information
	 */
	private final MoserService moserService;
	
	/**
	 * Thirdparty Dependency : contentService used to get datasource and connection information
	 */
	private final ContentService contentService;

	/**
	 * Constructor for MoserAccess.
	 * @param context - (FRF context)
	 * @param diagnostic - Consumer<String> receiving diagnostic messages
	 */
	public MoserAccess(FRFContext context, Consumer<String> diagnostic) {
		// Both services are built from the same HTTP context taken from the FRF context.
		this(context, diagnostic, new MoserService(context.getHttpContext()), new ContentService(context.getHttpContext()));
	}
	
	/**
	 * Constructor for MoserAccess.
	 * @param context - (FRF context)
	 * @param diagnostic - Consumer<String> receiving diagnostic messages
	 * @param moserService - Moser Service used to get model information
	 * @param contentService - contentService used to get datasource and connection information
	 */
	public MoserAccess(FRFContext context, Consumer<String> diagnostic, MoserService moserService, ContentService contentService) {
		this.context = context;
		this.diagnostic = diagnostic;
		this.moserService = moserService;
		this.contentService = contentService;
	}
	
	/**
	 * Returns an empty list when no module is obtained. Otherwise parsing is delegated along with
	 * the executor and content service.
	 */
	public List<TableCharacteristics> build(ExecutorService executor) throws Exception {
		JSONObject moduleJson = getMoserModule();
		if (moduleJson == null) {
			return Collections.emptyList();
		}
		return new MoserTableParser(context, diagnostic).build(executor, contentService, moduleJson);
	}

	/**
	 * Method to build Moser Module from JSON
	 * @return JSONObject - Moser module from JSON
	 * @throws Exception - Indicates exception occurred
	 */
	private JSONObject getMoserModule() throws Exception {
		// Prefer the temporary module; otherwise load the module from the Moser service.
		Optional<JSONObject> module = getFromTempModule();
		// The moduleId parameter is consulted only when the temporary module is absent or could
		// not be parsed.
		if (!module.isPresent()) {
			module = getFromMoserService();
		}
		return module.orElse(null);
	}
	
	/**
	 * Method to retrieve temporary module from MoserJSON created within UI
	 * @return Optional<JSONObject> - JSONObject contained in {@link Optional}
	 */
	private Optional<JSONObject> getFromTempModule() {
		// The mapper returning null yields an empty Optional, so a parse failure falls back to the
		// service.
		return Optional.ofNullable(context.getString("frf.params.tempModule", null))
			.map(tempModule -> {
				try {
					return (JSONObject) JSON.parse(tempModule, false);	//temporary module
				} catch (JSONException | NullPointerException e) {
					// Ignore the error and continue processing.
					LOGGER.debug("Error while producing new MoserModule", e);
					// A parse error is logged only at debug level and is not reported to
					// diagnostics.
					return null;
				}
			});
	}
	
	/**
	 * Gets the module json from {@link MoserService#module(String)}.
	 * @return Optional<JSONObject> - JSONObject contained within {@link Optional}
	 * @throws Exception - Indicates exception thrown during processing
	 */
	private Optional<JSONObject> getFromMoserService() throws Exception {
		try {
			JSONObject module = moserService.module(context.getString("frf.params.moduleId", null));
			return Optional.of(module);
		} catch (Throwable e) {
			// The error message goes to diagnostics before rethrowing, so a service failure fails
			// build rather than producing an empty list.
			diagnostic.accept(e.getMessage());
			throw e;
		}
	}
}
