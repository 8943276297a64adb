/*
 * Returns a model's root metadata by running a metadata specification through the report service,
 * with ETag-based conditional GET. With no parameters, it reads the model's modificationTime
 * through QuerySpecCM. If the client sent If-None-Match, it builds an ETag and evaluates
 * preconditions, which may return a cached reply such as 304. Otherwise the full specification
 * runs, cube metadata is taken from its result to form the ETag, and the result goes to the
 * responder. An ETag prefixed "c" covers cube timestamps, and "x" means there were none.
 */
package com.ibm.bi.report.handler.getmodelroot;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.report.utilities.XMLEventUtils;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for retrieving the root metadata of a model.
 */
public class GetModelRootHandler extends RestApiHandlerBase {
	private final static Logger LOGGER = LoggerFactory.getLogger(GetModelRootHandler.class);

	/**
	 * A shared static factory used by extractMetadata to parse metadata XML.
	 */
	private static final XMLInputFactory xmlInputFactory = XmlStreamUtils.getInputFactory();

	public GetModelRootHandler(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL) {
		super(servletRequest, servletResponse, request, baseURL);
	}

	public Response getModelRoot(String modelPath, boolean cached, String locale, JsonArray parameters) {
		// The default is 500, so the catch block only adds an entity. An empty specification also
		// leaves this 500 in place, with no body.
		Response.ResponseBuilder response = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		try {
			Response.ResponseBuilder responseCached = null;
			final BiBus biBus = createBiBus();

			EntityTag eTag = null;
			String modelModificationTime = null;
			String cubeMetadata = null;
			// With parameters there is no modification time, so generateEtag later returns null
			// and the response has no ETag.
			if (parameters == null || parameters.size() == 0) {
				final QuerySpecCM querySpecCM = new QuerySpecCM(getBusRequestContext());
				// The unescaped path is used only for the content manager lookup. The spec
				// builders still get the original modelPath.
				final String unescapedPath = StringEscapeUtils.unescapeXml(modelPath);
				final List<String> props = new ArrayList<String>();
				props.add("modificationTime");
				final JsonArray properties = querySpecCM.getCMPropertiesCached(biBus, unescapedPath, props, null);
				if (properties == null) {
					throw new Exception("Unable to retrieve properties of \"" + unescapedPath + "\" from cm.");
				}

				// check etags against "If-None-Match" header
				for (int i = 0; i < properties.size(); i++) {
					final JsonObject obj = properties.getObject(i);
					final String value = obj.getString("modificationTime");
					if (Util.containsString(value)) {
						modelModificationTime = value;
						break;
					}
				}

				final String ifNoneMatch = servletRequest.getHeader("If-None-Match");
				if (ifNoneMatch != null && modelModificationTime != null) {
					// This matches when the first tag, with an optional W/ prefix, starts with c.
					// For example, W/"c12" matches but "x12" does not. Only then is cube metadata
					// queried; otherwise the empty string yields an "x" tag.
					final boolean needCubeMetadata = ifNoneMatch.matches("^\\s*(W\\/)?\\\"c.*");
					cubeMetadata = needCubeMetadata ? getCubeMetadata(biBus, modelPath, cached, locale) : "";

					eTag = generateEtag(modelModificationTime, cubeMetadata);
					// If getCubeMetadata failed and returned null, eTag is null, responseCached
					// stays null and the full run follows.
					responseCached = (eTag != null) ? evaluatePreconditions(eTag) : null;
				}
			}

			if (responseCached == null) {
				final MetadataSpecificationBuilder metadataSpecbuilder = new MetadataSpecificationBuilder(modelPath, cached, locale);
				// The argument is true only when cube metadata is still unknown: no If-None-Match,
				// no modification time, parameters given, or the cube query failed.
				final StringBuilder sb = metadataSpecbuilder.buildFullSpec(cubeMetadata == null);

				if (sb != null && sb.length() > 0) {
					final JsonObject runSpecificationResult = (JsonObject) biBus.reportService.runMetadataSpecification(sb, ReportServiceConfig.getInstance().getPrimaryWaitThreshold(), ReportServiceConfig.getInstance().getSecondaryWaitThreshold(), "base64", parameters);

					if (cubeMetadata == null) {
						// extractCubeMetadata also removes the report-metadata detail from this
						// result before the responder sees it, and the ETag is recomputed from the
						// fresh values.
						cubeMetadata = extractCubeMetadata(runSpecificationResult);
						eTag = generateEtag(modelModificationTime, cubeMetadata);
					}

					final RestApiResponder.ServiceResponse runSpecificationResponse = new RestApiResponder.ServiceResponse(runSpecificationResult, biBus.reportService.getSoapResponse());
					final RestApiResponder responder = getResponder(eTag, "runMetadataSpecification", null);
					response = responder.processResponse(response, runSpecificationResponse, servletRequest, soapContext, baseURL, ReportService.Function.runMetadataSpecification);
				}
			}

			else {
				// return cached response (e.g. 304 Not Modified)
				response = responseCached;
			}
		} catch (Exception e) {
			LOGGER.error("Failed to get model root", e);
			UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
			// Only users allowed detailed errors get the call stack. A non-empty message is always
			// followed by CRLF.
			if (userCapabilities.canReceiveDetailedErrors()) {
				response = response.entity((Util.containsString(e.getMessage()) ? e.getMessage()+ "\r\n" : "") + Util.printCallStack(e)).type("text/plain");
			} else {
				response = response.entity((Util.containsString(e.getMessage()) ? e.getMessage()+ "\r\n" : "")).type("text/plain");
			}
		}
		return response.build();
	}

	/**
	 * Returns null if either input is null. Otherwise the tag is "x" for empty cube metadata or
	 * "c" for non-empty, followed by a checksum of both strings. This is the prefix the
	 * If-None-Match regex tests.
	 */
	private EntityTag generateEtag(String modificationTime, String cubeMetadata) {
		EntityTag eTag = null;
		if (modificationTime != null && cubeMetadata != null) {
			final String cubeMetadataIndicator = cubeMetadata.isEmpty() ? "x" : "c"; 
			eTag = new EntityTag(cubeMetadataIndicator + Util.getChecksum(modificationTime, cubeMetadata));
		}
		return eTag;
	}

	/**
	 * Runs a cube-only specification with a primary wait threshold of 30. Any exception returns
	 * null, so the caller falls back to the full run.
	 */
	private String getCubeMetadata(BiBus biBus, String modelPath, boolean cached, String locale) {
		final MetadataSpecificationBuilder metadataSpecbuilder = new MetadataSpecificationBuilder(modelPath, cached, locale);
		final StringBuilder sb = metadataSpecbuilder.buildCubeSpec();

		try {
			final JsonObject runSpecificationResult = (JsonObject) biBus.reportService.runMetadataSpecification(sb, 30L, ReportServiceConfig.getInstance().getSecondaryWaitThreshold(), "base64", null);
			return extractCubeMetadata(runSpecificationResult);
		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * Returns null when there is no result, no body, or no asynchDetailReportMetadata detail.
	 * Removing that detail changes the caller's result object.
	 */
	private String extractCubeMetadata(JsonObject runSpecificationResult) throws Exception {
		String cubeMetadata = null;
		if (runSpecificationResult != null) {
			final JsonObject body = (JsonObject) runSpecificationResult.get("body");
			final JsonArray details = (body != null) ? body.getArray("details") : null;
			final JsonObject reportMetadata = RestApiResponder.getDetail(details, "asynchDetailReportMetadata");
			if (reportMetadata != null) {
				details.remove(reportMetadata);
				cubeMetadata = extractMetadata(reportMetadata.getString("metadata"));
			}
		}
		return cubeMetadata;
	}

	/**
	 * Reads events only up to the first dataSource element. It returns schema time plus data time
	 * when both are non-empty, for example "A" and "B" give "AB". It returns "" when either is
	 * missing, and null when there is no metadata or no dataSource element.
	 */
	private static String extractMetadata(String metadata) throws Exception {
		String result = null;
		if (metadata != null) {
			String cubeSchemaUpdatedOn = null;
			String cubeDataUpdatedOn = null;
	
			final XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(metadata.getBytes("UTF-8")), "UTF-8");
			while (reader.hasNext()) {
				final XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						final String elementName = event.asStartElement().getName().getLocalPart();
						if (elementName.equals("dataSource")) {
							result = "";
							cubeSchemaUpdatedOn = XMLEventUtils.getAttributeValue(event, "cubeSchemaUpdatedOn");
							cubeDataUpdatedOn = XMLEventUtils.getAttributeValue(event, "cubeDataUpdatedOn");
							if (cubeSchemaUpdatedOn != null && cubeDataUpdatedOn != null && cubeSchemaUpdatedOn.length() > 0 && cubeDataUpdatedOn.length() > 0) {
								result = cubeSchemaUpdatedOn + cubeDataUpdatedOn;
							}
							return result;
						}
						break;
				}
			}
		}
		return result;
	}

	private Response.ResponseBuilder evaluatePreconditions(EntityTag eTag) {
		Response.ResponseBuilder result = null;

		// JAX-RS returns null when the request may proceed. A non-null builder, such as a 304,
		// gets cache control and the ETag added.
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);
		if (builder != null) {
			builder = builder.cacheControl(Util.createCC());
			result = builder.tag(eTag);
		}

		return result;
	}

}
