/*
 * Lists report templates stored under a content store path, returning them as JSON with an ETag
 * for conditional requests. It queries content store properties through QuerySpecCM's cached
 * lookup. If that lookup supplies no ETag, the handler filters the templates itself and derives a
 * tag from their ids and versions. A matching client tag yields the precondition response;
 * otherwise the body is wrapped by RestApiResponder.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTemplatesHandler extends RestApiHandlerBase
{

	private static final Logger LOGGER = LoggerFactory.getLogger(GetTemplatesHandler.class);

	public GetTemplatesHandler(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse,
			Request request,
			String baseURL)
	{
		super(servletRequest, servletResponse, request, baseURL);
	}

	public Response getTemplates( String templatePath, long maxResults, String locale )
	{
		Response.ResponseBuilder response = Response.status( Response.Status.INTERNAL_SERVER_ERROR );
		BiBus biBus = null;
		BusRequestContext requestContext = getBusRequestContext();
		// Routing server group and bus tracking are cleared on this context before the query
		// object is built from it.
		requestContext.setRoutingServerGroup(null);
		requestContext.setBusTracking(null);
		QuerySpecCM querySpecCM = new QuerySpecCM( requestContext );
		UserCapabilities userCapabilities = new UserCapabilities( servletRequest );
		// Properties requested for each template; "specification" and "permissions" feed the
		// filter below, and "version" feeds the tag.
		List<String> prop = new ArrayList<String>();
		prop.add("defaultName");
		prop.add("name");
		prop.add("searchPath");
		prop.add("version");
		prop.add("storeID");
		prop.add("specification");
		prop.add("permissions");

		Map<String, String> options = new HashMap<String, String>();
		// maxResults is passed as the maxObjects option in decimal text, for example 50 becomes
		// "50".
		options.put("maxObjects", Long.toString(maxResults));
		try
		{
			biBus = createBiBus();
			// The path arrives XML-escaped. For example, "&amp;" becomes "&" before the query.
			String unescapedPath = StringEscapeUtils.unescapeXml(templatePath);
			JsonArray templates = querySpecCM.getCMPropertiesCached(biBus, unescapedPath, prop, options);
			EntityTag etag = querySpecCM.getCMETag();
			if ((etag == null) && (templates != null))
			{
				// calculate ETag for Templates
				String eTagString = "";
				// The index advances only when a template is kept, because after a removal the
				// next template shifts into slot i. For example, with [A, B] and A removed, B
				// moves to index 0 and is checked next.
				for (int i=0;i<templates.size();)
				{
					JsonObject template = (JsonObject) templates.get(i);
					if (Util.hasPermission(template, "read")&&template.get("specification")!=null)
					{

						String id = (String)template.get("id");
						Long version = template.getLong("version");
						// Each kept template folds its id and version into the running checksum.
						// Adding, removing or re-versioning a readable template therefore changes
						// the input to the tag.
						eTagString = Util.getChecksum(eTagString, id, version.toString());
						i++;
					}
					else
					{
						//Remove templates with no permission or no specs.
						templates.remove(i);
					}
				}
				// If every template is removed, the tag is built from the empty starting string.
				etag = new EntityTag(eTagString);
			}
			Response.ResponseBuilder responseCached = null;
			// When the query gave no tag and returned null templates, etag stays null and the
			// response remains the initial 500 with no entity.
			if (etag != null)
			{
				javax.ws.rs.core.Response.ResponseBuilder builder = this.request.evaluatePreconditions(etag);
				if (builder != null)
				{
					builder = builder.cacheControl(Util.createCC());
					responseCached = (builder).tag(etag);
				}
				if (responseCached == null)
				{
					JsonObject details = new JsonObject();
					details.put("details", templates);
					JsonObject body = new JsonObject();
					body.put("body", details);

					response = RestApiResponder.wrapResult( body, etag, this.soapContext );
				}
				else
				{
					response = responseCached;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error("failed to retrieve templates", e);
			boolean canReceiveDetailedErrors = userCapabilities.canReceiveDetailedErrors();
			// The raw exception message becomes the body here, not a localized bundle text.
			response = response.entity(e.getMessage() + (canReceiveDetailedErrors ? "\r\n" + Util.printCallStack(e): "" ) ).type("text/plain");
		}

		return response.build();
	}
}
