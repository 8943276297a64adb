/*
 * REST endpoints under /reports that check request values and then hand off to the BaseResource
 * delegates. Most methods follow one pattern: test each required value with Util.containsString
 * and answer a bodiless 400 on failure. Store ids are first turned into search paths with
 * Util.getSearchPathFromId. The localRsvp endpoint flips the dispatcher flag in the shared
 * ReportServiceConfig, which SOAPServlet reads on each POST. The cache endpoints return nothing
 * and leave the reply to ReportCache, which writes straight to the servlet response.
 */
package com.ibm.bi.report.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.rsvpmanager.ReportCache;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.Util;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Path("/reports")
@Api(value="reports", description = "Operations on report specified by path")
public class ReportResource extends BaseResource {
	/**
	 * Gathers each query parameter whose name starts with "credential:" into a report-parameter
	 * array, keeping the full name including the prefix. Only the first value of a repeated
	 * parameter is used. For example, ?credential:x=1&path=p yields one entry named "credential:x"
	 * with use "1". When no such parameter exists the result is null, not an empty array.
	 */
	private JsonArray extractCredentialParameters(UriInfo info) throws UnsupportedEncodingException {
		JsonArray parameters = null;
		for(String uriParam : info.getQueryParameters().keySet()) {
			if(uriParam.startsWith("credential:")) {
				if(parameters == null) {
					parameters = new JsonArray();
				}
				parameters.add(buildSimpleParmValueParameter(uriParam, info.getQueryParameters().getFirst(uriParam)));
			}
		}
		return parameters;
	}

	/**
	 * Produces {"name": name, "value": [{"type": "simpleParmValueItem", "inclusive": true, "use":
	 * use}]}, a single inclusive simple value.
	 */
	private JsonObject buildSimpleParmValueParameter(String name, String use) throws UnsupportedEncodingException {

		JsonObject parameter = new JsonObject();
		parameter.put("name", name);
	    JsonArray value = new JsonArray();
	    parameter.put("value",  value);
	    JsonObject simpleParmValueItem = new JsonObject();
	    value.add(simpleParmValueItem);
	    simpleParmValueItem.put("type", "simpleParmValueItem");
	    simpleParmValueItem.put("inclusive", true);
	    simpleParmValueItem.put("use", use);

	    return parameter;
	}
	
	@GET
	@Path("/properties")
	@Produces("application/json")
	@ApiOperation(value = "Returns properties of specified report")
	public Response getReportProperties(@QueryParam("path") String path) {
		// Here the path is passed through as a search path, while the id-based routes below must
		// convert it first.
		if (Util.containsString(path)) {
			return getSingleReport(path);
		}

		return Response.status(Status.BAD_REQUEST).build();
	}

	@GET
	@Path("/{id}")
	@Produces("application/json")
	@ApiOperation(value = "Returns properties of specified report")
	public Response getReport(@PathParam("id") String storeID) {
		if(Util.containsString(storeID)) {
			return getSingleReport(Util.getSearchPathFromId(storeID));
		}

		return Response.status(Status.BAD_REQUEST).build();
	}
	
	/**
	 * Runs the same lookup as getReport; the /stubbed suffix changes only the route, not the
	 * request sent to the handler.
	 */
	@GET
	@Path("/{id}/stubbed")
	@Produces("application/json")
	@ApiOperation(value = "Returns properties of specified report")
	public Response getReportStubbed(@PathParam("id") String storeID) {
		if(Util.containsString(storeID)) {
			return getSingleReport(Util.getSearchPathFromId(storeID));
		}

		return Response.status(Status.BAD_REQUEST).build();
	}	

	@Override
	@GET
	@Path("/{id}/parameters")
	@Produces("application/json")
	@ApiOperation(value = "Returns parameters of specified report")
	public Response getParameters(@PathParam("id") String storeID, @QueryParam("wait") Integer wait, @QueryParam("layoutParameters")Boolean layoutParameters) {
		if(Util.containsString(storeID)) {
			// The base method receives a search path built from the store id, not the raw id, and
			// wait and layoutParameters may still be null.
			return super.getParameters(Util.getSearchPathFromId(storeID), wait, layoutParameters);
		}

		return Response.status(Status.BAD_REQUEST).build();
	}

	/**
	 * cached is reduced to a boolean by the same Util.containsString test used for required values
	 * rather than parsed with Boolean.parseBoolean. locale falls back to "en" when absent.
	 */
	@GET
	@Path("/fmmodels")
	@Produces("application/json")
	@ApiOperation(value="Returns root information of specified model")
	public Response getModelRoot(@QueryParam("path") String path, @QueryParam("cached") String cached, @DefaultValue("en") @QueryParam("locale") String locale, @Context UriInfo info) throws UnsupportedEncodingException {
		if(Util.containsString(path)) {
			// Credential parameters are read only after the path check passes, so a bad path never
			// walks the query string.
			JsonArray parameters = extractCredentialParameters(info);
			return super.getModelRoot(path, Util.containsString(cached), locale, parameters);
		}
		
		return Response.status(Status.BAD_REQUEST).build();
	}

	@POST
	@Path("/unstubreport")
	@Produces("application/json")
	@Consumes("application/json")
	@ApiOperation(value = "Takes a stubbed report spec and returns a full report spec")
	public Response unstubReport(JsonObject requestJson) {
		// Both casts throw ClassCastException if the JSON value is present but is not a string.
		String cmStoreId = (String) requestJson.get("storeid");
		String reportSpec_stubbed = (String) requestJson.get("reportspec_stubbed");

		if (Util.containsString(cmStoreId) && Util.containsString(reportSpec_stubbed)) {
			return convertStubbedReportSpecToFull(cmStoreId, reportSpec_stubbed);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
	
	@POST
	@Path("/normalizedspec")
	@Produces("text/xml")
	@Consumes("application/json")
	@ApiOperation(value="Takes an objectPath and/or a report spec and returns a full processed report spec")
	public Response normalizeSpec(JsonObject requestJson) {
		String objectPath = (String) requestJson.get("objectPath");
		String specification = (String) requestJson.get("specification");

		// At least one of objectPath and specification must be given; the other may reach
		// getNormalizedSpec as null.
		if(!Util.containsString(objectPath) && !Util.containsString(specification)) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		return super.getNormalizedSpec(objectPath, specification);
	}
	
	/**
	 * The id pattern accepts an i, an x or a dot as the first character, followed by at least one
	 * more character. This /item form and the plain form below run identical checks and make the
	 * same delegate call.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/{id:[ix.].+?}/item")
	@ApiOperation(value = "Add a new object under a parent store ID")
	public Response add_(JsonObject requestJson, @PathParam("id") String parentId, @QueryParam("updateAction") String updateAction) throws Exception {
		// The body must carry a non-empty "type" before anything is added under parentId;
		// updateAction may be null.
		if (Util.containsString(parentId) && Util.containsString(requestJson.getString("type"))) {
			return super.add(parentId, requestJson, updateAction);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/{id:[ix.].+?}")
	@ApiOperation(value = "Add a new object under a parent store ID")
	public Response add(JsonObject requestJson, @PathParam("id") String parentId, @QueryParam("updateAction") String updateAction) throws Exception {
		if (Util.containsString(parentId) && Util.containsString(requestJson.getString("type"))) {
			return super.add(parentId, requestJson, updateAction);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
	
	@POST
	@Path("/runselectsearchreport")
	@Produces("application/json")
	@Consumes("application/json")
	@ApiOperation(value = "Perform select with search operation")
	public Response promptSelectWithSearch(JsonObject requestJson) {
		// Every failure is turned into a bodiless 400 by the catch below. That covers a missing or
		// wrongly typed field, the explicit check, or any exception raised inside
		// runSelectWithSearch.
		try {
			String reportSpec = (String) requestJson.get("reportspec");
			String cmStoreId = requestJson.getString("storeid");
			String searchFor  = requestJson.getString("searchFor");
			String option = requestJson.getString("option");
			boolean bCaseInsensitive = (boolean) requestJson.getBoolean("caseInsensitive");
			long rowsPerPage = (long) requestJson.getLong("rowsPerPage");
			String refQuery = (String) requestJson.get("refQuery");
			String dataItemName = (String) requestJson.get("dataItemName");
			boolean bCaption = (boolean) requestJson.getBoolean("caption");
			String productLocale;
			String contentLocale;
			// expressionLocale, when present, overrides both locales. For example,
			// {"expressionLocale": "fr", "productLocale": "en"} sends "fr" as both product and
			// content locale.
			if (requestJson.containsKey("expressionLocale")) {
				productLocale = requestJson.getString("expressionLocale");
				contentLocale = requestJson.getString("expressionLocale");
			}
			else {
				productLocale = requestJson.getString("productLocale");
				contentLocale = requestJson.getString("contentLocale");
			}

			// storeid and the two locales are not checked and may be passed on as null.
			if (!Util.containsString(reportSpec) || !Util.containsString(refQuery) || !Util.containsString(dataItemName) || !Util.containsString(searchFor) || !Util.containsString(option)) {
				// Thrown only so that control reaches the shared 400 response in the catch block.
				throw new Exception("Bad parameters.");
			}

			return runSelectWithSearch(reportSpec, cmStoreId, searchFor, option, bCaseInsensitive, rowsPerPage, refQuery, dataItemName, bCaption, productLocale, contentLocale);
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
	}

	@Override
	@GET
	@Path("/startupconfig")
	@Produces("application/json")
	@ApiOperation(value = "Returns configuration required by rs client")
	public Response getStartupConfiguration(@QueryParam("keys") String keys, @DefaultValue("en") @QueryParam("locale") String locale) {
		// keys is required, and locale defaults to "en" through @DefaultValue.
		if(Util.containsString(keys)) {
			return super.getStartupConfiguration(keys, locale);
		}

		return Response.status(Status.BAD_REQUEST).build();
	}

	@Override
	@GET
	@Path("/capabilities")
	@Produces("application/json")
	@ApiOperation(value = "Returns current user's capabilities")
	public Response getCapabilities(@DefaultValue("en") @QueryParam("locale") String locale) {
		// Unlike its neighbours, this route checks nothing, since the locale always has the "en"
		// default.
		return super.getCapabilities(locale);
	}

	@Override
	@GET
	@Path("/templates")
	@Produces("application/json")
	@ApiOperation(value = "Returns templates")
	public Response getTemplates(@QueryParam("path") String templatePath, @DefaultValue("100")@QueryParam("maxResults") long maxResults, @DefaultValue("en") @QueryParam("locale") String locale) {
		if(Util.containsString(templatePath)) {
			return super.getTemplates(templatePath, maxResults, locale);
		}

		return Response.status(Status.BAD_REQUEST).build();
	}
	
	
	@Override
	@GET
	@Path("/conversations/{id}")
	@Produces("application/json")
	@ApiOperation(value = "Continues conversation")
	public Response getConversation(@PathParam("id") String id) {
		if (Util.containsString(id)) {
			return super.getConversation(id);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}

	
	@Override
	@DELETE
	@Path("/conversations/{id}")
	@ApiOperation(value = "Deletes conversation, releasing server resources")
	public Response deleteConversation(@PathParam("id") String id) {
		if (Util.containsString(id)) {
			return super.deleteConversation(id);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}	
	
	@Override
	@GET
	@Path("/prompts/{id}")
	@Produces("text/xml")
	@ApiOperation(value = "Retrieve prompt response")
	public Response getPrompt(@PathParam("id") String id) {
		if (Util.containsString(id)) {
			return super.getPrompt(id);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
	
	/**
	 * Not an override, since the base method is named deletePrompt. Through it, the request ends
	 * in the conversation delete.
	 */
	@DELETE
	@Path("/prompts/{id}")
	@ApiOperation(value = "Deletes conversation, releasing server resources")
	public Response deletePrompts(@PathParam("id") String id) {
		if (Util.containsString(id)) {
			return super.deletePrompt(id);
		}
		return Response.status(Status.BAD_REQUEST).build();
	}	
	
	@Override
	@POST
	@Path("/prompts/{id}/promptResults")
	@Produces("application/json")
	@Consumes("text/xml")
	@ApiOperation(value = "Convert the given XML into a JSON representation")
	public Response postPromptResults(@PathParam("id") String id, InputStream promptResults) {
		if (Util.containsString(id)) {
			// The XML body arrives as an unread stream and is passed on as is.
			return super.postPromptResults(id, promptResults);
		}
		return Response.status(Status.BAD_REQUEST).build();		
	}
	
	/**
	 * Changes the process-wide ReportServiceConfig flag that SOAPServlet checks before each
	 * forward. It is refused with 400 unless getConfigLocalRsvp() allows local RSVP.
	 */
	@GET
	@Path("/localRsvp")
	public Response getLocalRsvp(@QueryParam("enabled") String enabled)
	{
		if (!ReportServiceConfig.getConfigLocalRsvp()) 
		{
			return Response.status(Status.BAD_REQUEST).build();
		}
		// enabled=true turns dispatcher use off. Any other value, or a missing one, which
		// Boolean.parseBoolean reads as false, turns dispatcher use back on.
		ReportServiceConfig.getInstance().setUseDispatcher(!Boolean.parseBoolean(enabled));
		return Response.status(Status.OK).build();
	}

	@GET
	@Path("/rc")
	public void getReportCachedObject(@QueryParam("b_action") String action, @QueryParam("rsid") String rsid, @QueryParam("f") String fValue, @QueryParam("k") String kValue, @QueryParam("s") String sValue)
	{
		// The constant comes first so that a missing b_action, passed as null, also fails the
		// check rather than throwing NullPointerException.
		if (!"rc".equals(action)) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}
		// A null part name asks ReportCache for the main content, as the /content route below
		// does.
		doGetReportCache(fValue, kValue, sValue, null);
	}

	/*
	 * Returns a cached report's part: /active/rc/{dispatcherId}:{reportServerId}/{f}/{k}/{s}/content/{partName}.
	 * {f}, {k} and {s} are ReportCache routing parameters.
	 * {partName} is the name of the report part to return.
	 */
	@GET
	@Path("/active/rc/{dispatcherId}:{reportServerId}/{f}/{k}/{s}/content/{partName}")
	public void getActiveReportCachedPart(@PathParam("dispatcherId") String dispatcherId, @PathParam("reportServerId") String reportServerId, @PathParam("f") String fValue, @PathParam("k") String kValue, @PathParam("s") String sValue, @PathParam("partName") String partName)
	{
		// Only f, k, s and the part name go to ReportCache; the dispatcher and report server ids
		// serve only to match the route.
		doGetReportCache(fValue, kValue, sValue, partName);
	}

	/*
	 * Returns a cached report's main content: /active/rc/{dispatcherId}:{reportServerId}/{f}/{k}/{s}/content.
	 * {f}, {k} and {s} are ReportCache routing parameters.
	 */
	@GET 
	@Path("/active/rc/{dispatcherId}:{reportServerId}/{f}/{k}/{s}/content")
	public void getActiveReportCachedContent(@PathParam("dispatcherId") String dispatcherId, @PathParam("reportServerId") String reportServerId, @PathParam("f") String fValue, @PathParam("k") String kValue, @PathParam("s") String sValue)
	{
		doGetReportCache(fValue, kValue, sValue, null);
	}

	/**
	 * Nothing is returned, because ReportCache writes its reply through the servlet request and
	 * response it is built with.
	 */
	private void doGetReportCache(String fValue, String kValue, String sValue, String partName)
	{
		ReportCache rc = new ReportCache(this.httpServletRequest, this.httpServletResponse);
		rc.processRequest(fValue, kValue, sValue, partName);
	}
}
