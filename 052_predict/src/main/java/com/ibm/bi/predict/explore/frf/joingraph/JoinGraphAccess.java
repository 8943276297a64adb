/*
 * Fetches the join graph JSON for the context's module through JoinGraphService and parses it into
 * table characteristics. build returns these as a list. Any failure is first reported to the
 * diagnostics consumer, tagged with this class name and the exception class, and then rethrown
 * unchanged.
 */
package com.ibm.bi.predict.explore.frf.joingraph;

import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.json.JSONObject;

/**
 * Provides access to the JoinGraph and processes the results.
 * 
 */
public class JoinGraphAccess {

	private final FRFContext context;
	private final Consumer<String> diagnostics;
	private final JoinGraphService service;

	public JoinGraphAccess(FRFContext context, Consumer<String> diagnostics) {
		this(context, diagnostics, new JoinGraphService(context.getHttpContext()));
	}

	/**
	 * Package-private so that a different JoinGraphService can be supplied in place of the one
	 * built from the HTTP context.
	 */
	JoinGraphAccess(FRFContext context, Consumer<String> diagnostics, JoinGraphService service) {
		this.context = context;
		this.diagnostics = diagnostics;
		this.service = service;
	}
	
	public List<TableCharacteristics> build() throws Exception {
		try {
			JSONObject json = service.joinGraph(context.getModuleIdToUse());
			Map<String, TableCharacteristics> tables = JoinGraphParser.parseJoinGraph(json, context.isFMPackage());
			// The list order follows the parser map's value iteration order, not the group order
			// in the JSON.
			return new ArrayList<TableCharacteristics>(tables.values());
		} catch (Throwable e) {
			diagnostics.accept("JoinGraphAccess: " + e.getClass() + ": " + e.getMessage());
			throw e;
		}
	}
}
