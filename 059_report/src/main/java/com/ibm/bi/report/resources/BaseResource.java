/*
 * Base class for the JAX-RS report resources, turning each protected or public call into a single
 * delegation to a request handler. Each method builds a new handler from the servlet request and
 * response inherited from BIResource, the injected JAX-RS request and buildBaseURL(). It calls one
 * handler method and returns that Response unchanged. Handlers are never reused between calls, so
 * the only per-request state is what the container injects. Subclasses check their inputs before
 * calling these methods, and the methods themselves do no validation.
 */
package com.ibm.bi.report.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.report.handler.ConvertSpecHandler;
import com.ibm.bi.report.handler.GetCapabilitiesHandler;
import com.ibm.bi.report.handler.GetTemplatesHandler;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.add.Add;
import com.ibm.bi.report.handler.getmodelroot.GetModelRootHandler;
import com.ibm.bi.report.handler.getspec.GetSingleReportHandler;
import com.ibm.bi.report.handler.normalizespec.GetNormalizedSpec;
import com.ibm.bi.report.handler.parameters.GetParametersHandler;
import com.ibm.bi.report.handler.rsconfig.GetStartupConfigurationHandler;
import com.ibm.bi.report.handler.search.SelectWithSearchHandler;

import java.io.InputStream;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

public class BaseResource extends BIResource {
	/**
	 * Filled in by the JAX-RS container for each request and passed to every handler constructed
	 * below together with the servlet request and response.
	 */
	@Context protected Request request;

	protected Response convertStubbedReportSpecToFull(String cmStoreId, String reportSpec_stubbed) {
		ConvertSpecHandler handler = new ConvertSpecHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.convertStubbedReportSpecToFull(cmStoreId, reportSpec_stubbed);
	}

	protected Response runSelectWithSearch(String reportSpec, String cmStoreId, String searchFor, String option, boolean bCaseInsensitive, long rowsPerPage, String refQuery, String dataItemName, boolean bCaption, String productLocale, String contentLocale) {
		SelectWithSearchHandler handler = new SelectWithSearchHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.runSelectWithSearch(reportSpec, cmStoreId, searchFor, option, bCaseInsensitive, rowsPerPage, refQuery, dataItemName, bCaption, productLocale, contentLocale);
	}

	protected Response getSingleReport(String searchPath) {
		GetSingleReportHandler handler = new GetSingleReportHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		// The caller gives no locale here; the product language from BIResource is appended as the
		// handler's second argument.
		return handler.getSingleReport(searchPath, getProductLanguage());
	}

	protected Response getModelRoot(String modelPath, boolean cached, String locale, JsonArray parameters) {
		GetModelRootHandler handler = new GetModelRootHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		// parameters may be null, which is what ReportResource passes when the query string
		// carries no credential parameters.
		return handler.getModelRoot(modelPath, cached, locale, parameters);
	}

	protected Response getStartupConfiguration(String keys, String locale) {
		GetStartupConfigurationHandler handler = new GetStartupConfigurationHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.getConfiguration(keys, locale);
	}

	protected Response getCapabilities(String locale) {
		GetCapabilitiesHandler handler = new GetCapabilitiesHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.getCapabilities(locale);
	}

	protected Response getTemplates(String templatePath, long maxResults, String locale) {
		GetTemplatesHandler handler = new GetTemplatesHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.getTemplates(templatePath, maxResults, locale);
	}
	
	protected Response getConversation(String id) {
		// Conversation calls use RestApiHandlerBase directly, because no specialised handler
		// exists for them.
		RestApiHandlerBase handler = new RestApiHandlerBase(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.conversationWait(id);
	}
		
	protected Response deleteConversation(String id) {
		RestApiHandlerBase handler = new RestApiHandlerBase(httpServletRequest, httpServletResponse, request,  buildBaseURL());
		return handler.deleteConversation(id);
	}
	
	protected Response getPrompt(String id) {
		RestApiHandlerBase handler = new RestApiHandlerBase(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.conversationPrompt(id);
	}
	
	protected Response deletePrompt(String id) {
		// Prompts share their id space with conversations, so deleting a prompt runs exactly the
		// conversation delete path.
		return deleteConversation(id);
	}	
	
	protected Response postPromptResults(String id, InputStream soapResponse) {
		RestApiHandlerBase handler = new RestApiHandlerBase(httpServletRequest, httpServletResponse, request, buildBaseURL());
		// The stream is handed over unread; reading and closing it is left to processPrompt.
		return handler.processPrompt(id, soapResponse);
	}
	
	protected Response getParameters(String id, Integer wait, Boolean layoutParameters) {
		GetParametersHandler handler = new GetParametersHandler(httpServletRequest, httpServletResponse, request, buildBaseURL());
		// wait and layoutParameters are boxed and reach the handler as null when the matching
		// query parameters were omitted.
		return handler.getParameters(id, wait, layoutParameters);
	}
	
	public Response getNormalizedSpec(String objectPath, String specification) {
		GetNormalizedSpec handler = new GetNormalizedSpec(httpServletRequest, httpServletResponse, request, buildBaseURL());
		// Like getSingleReport, this adds the product language instead of taking a locale from the
		// caller.
		return handler.getNormalizedSpec(objectPath, specification, getProductLanguage());
	}
		
	public Response add(String parentId, JsonObject requestJson, String updateAction) {
		Add handler = new Add(httpServletRequest, httpServletResponse, request, buildBaseURL());
		return handler.add(parentId, requestJson, updateAction);
	}
}
