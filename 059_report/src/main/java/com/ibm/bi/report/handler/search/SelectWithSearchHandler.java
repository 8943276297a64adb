/*
 * Serves a select-with-search request by checking the caller's capabilities and, when a store id
 * is given, confirming the stored object. It then turns the supplied report spec into a filtered
 * single-list search report, runs it through the report service and hands the reply to a
 * search-specific responder. The status and response builder start at 500 and are rewritten to 403
 * where access is refused, so the catch block only attaches a text body to whichever status is
 * current. The caption flag goes both into the spec builder and, as responder context, into result
 * parsing.
 */
package com.ibm.bi.report.handler.search;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.ReportSpecManager;
import com.ibm.bi.report.utilities.ReportSpecProcessor;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectWithSearchHandler extends RestApiHandlerBase {
	/**
	 * Method name handed to the responder together with the caption flag.
	 */
	private static String HANDLERMETHOD = "runSelectWithSearch";
	private static final Logger LOGGER = LoggerFactory.getLogger(SelectWithSearchHandler.class);
	
	public SelectWithSearchHandler(HttpServletRequest inServletRequest, HttpServletResponse inServletResponse, Request inRequest, String inBaseURL){
		super(inServletRequest, inServletResponse, inRequest, inBaseURL);
	}

	/**
	 * Returns a built response on every path, because exceptions are caught and turned into the
	 * current status plus an optional plain-text message.
	 */
	public Response runSelectWithSearch(String reportSpec, String cmStoreId, String searchFor, 
			String option, boolean bCaseInsensitive, long rowsPerPage, String refQuery, 
			String dataItemName, boolean bCaption, String productLocale, String contentLocale) {
		Status code = Status.INTERNAL_SERVER_ERROR;
		ResponseBuilder response = Response.status(code);
		UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
		boolean allowToContinue = false;
		// Without a store id, both canUseReportStudio and canUseNorbeviaViewer must hold; with
		// one, only canUseNorbeviaViewer is checked.
		if(!Util.containsString(cmStoreId)){
			if(userCapabilities.canUseReportStudio() && userCapabilities.canUseNorbeviaViewer()){
				allowToContinue = true;
			}
		}else{
			if(userCapabilities.canUseNorbeviaViewer()){
				allowToContinue = true;
			}
		}
		try {
			if(!allowToContinue){
				code = Status.FORBIDDEN;
				response = Response.status(code);
				// Thrown with no message, so the catch block adds no body and the client gets a
				// bare 403.
				throw new Exception();
			}
			QuerySpecCM querySpecCM = new QuerySpecCM(getBusRequestContext());
			BiBus biBus = createBiBus();		
			if(Util.containsString(cmStoreId)){
				String searchPath = Util.getSearchPathFromId(cmStoreId);
				List<String> props = new ArrayList<String>();
				props.add("modificationTime");	
				// Only modificationTime is requested by name, and type is also read below. A
				// missing object or an empty result leaves properties null, which falls into the
				// 403 branch.
				JsonArray queryResult = querySpecCM.getCMPropertiesCached(biBus, searchPath, props, null);
				JsonObject properties = null;	
				if(queryResult!=null && queryResult.size()>0){
					properties = (JsonObject)queryResult.get(0);	
				}
				// The empty branch is the accepted case: the object type must be supported and
				// modificationTime non-empty, otherwise the request is refused with 403.
				if(properties != null && Util.isSupportedObjectType(RestApiHandlerBase.getProperty(properties, "type"))
						&& !RestApiHandlerBase.getProperty(properties, "modificationTime").isEmpty()){}
				else{
					code = Status.FORBIDDEN;
					response = Response.status(code);
					throw new Exception("Failed trying to get access to: " + searchPath);
				}
			}
			// Checked after the store lookup, so a missing spec yields 500 with this message.
			if (!Util.containsString(reportSpec)) {
				throw new Exception("The reportSpec is not a valid string.");     
			}	
			String reportSpec_full = null;
			// In consumer mode a stubbed spec is used as is; otherwise the stored spec is fetched
			// by store id and merged with the supplied one.
			if(Util.containsString(cmStoreId) && Util.useRsConsumerMode(servletRequest)){
				try{
					if(ReportSpecProcessor.isSpecStubbed(reportSpec)){
						reportSpec_full = reportSpec;
					}else{
						String originalReportSpec = ReportSpecManager.getReportSpec(cmStoreId, getBusRequestContext());
						reportSpec_full = ReportSpecProcessor.createFullReportSpec(originalReportSpec, reportSpec);
					}
				}catch (Exception e) {
					Exception e2 = new Exception("Exception raised while calling runSelectWithSearch, storeID:" + cmStoreId + ", " + e.getMessage(), e);
					throw e2;
				}
			}
			StringBuilder sb = null;
			try {
				// The merged spec is used when present; otherwise the supplied spec is parsed.
				SelectWithSearchSpecBuilder builder = new SelectWithSearchSpecBuilder(
						Util.containsString(reportSpec_full) ? reportSpec_full : reportSpec,
						refQuery, dataItemName, rowsPerPage, bCaption);
				sb = builder.build(searchFor, option, bCaseInsensitive);
			}
			catch (Exception e) {
				Exception e2 = new Exception("Failed building search report from input report, " + cmStoreId, e);
				throw e2;
			}

			// Both locales are set on the bus context before the run call, so they are part of
			// that request.
			biBus.getContext().addUserPreferenceVars("productLocale", productLocale);
			biBus.getContext().addUserPreferenceVars("contentLocale", contentLocale);				
			// Runs within the configured primary and secondary wait thresholds, asking for base64
			// output; the raw SOAP response is kept alongside the JSON result for the responder.
			JsonObject runSpecificationResult = (JsonObject) biBus.reportService.runReportSpecification(
					sb, ReportServiceConfig.getInstance().getPrimaryWaitThreshold(), ReportServiceConfig.getInstance().getSecondaryWaitThreshold(), "base64");
			RestApiResponder.ServiceResponse runSpecificationResponse = new RestApiResponder.ServiceResponse(
					runSpecificationResult, biBus.reportService.getSoapResponse());
			RestApiResponder responder = getResponder(null, HANDLERMETHOD, bCaption);
			response = responder.processResponse(response, runSpecificationResponse, servletRequest, 
					soapContext, baseURL, ReportService.Function.runReportSpecification);

		} catch (Exception e) {
			LOGGER.error("Failed in select with search", e);
			// A message-less exception leaves the status without a body. The call stack is
			// appended only for users allowed detailed errors.
			String errorMessage = e.getMessage();
			if (Util.containsString(errorMessage)) {
				boolean canReceiveDetailedErrors = userCapabilities.canReceiveDetailedErrors();
				response = response.entity(errorMessage
						+ (canReceiveDetailedErrors ? ("\r\n" + Util
								.printCallStack(e)) : (""))).type("text/plain");
			}
		}
		return response.build();
	}

	@Override
	protected RestApiResponder getResponder(EntityTag etag, String method, Object context) {
		return new SelectWithSearchResponder(etag, method, context);
	}

}
