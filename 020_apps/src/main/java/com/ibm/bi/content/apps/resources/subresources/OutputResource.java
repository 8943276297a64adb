/*
 * Sub-resource for the report outputs of a content object. GET serves the list of report versions,
 * all outputs or the default output, chosen by the sub-resource name. PUT stores the request body
 * as the object's output data. Output listings are queried with default properties, and each
 * item's self link is then turned into a content link that carries the MIME type and a download
 * URL built from the base URL, "/disp" and the item's dataPathInfo.
 */
package com.ibm.bi.content.apps.resources.subresources;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.apps.resources.ObjectResource;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.MimeAttachment;
import com.ibm.bi.soap.services.SoapException;
import com.wordnik.swagger.annotations.Api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api(hidden = true)
public class OutputResource extends ObjectResource {
	/**
	 * dataType and dataPathInfo are read and then removed by postProcessOutputQuery when it builds
	 * the content link.
	 */
	private static final String DEFAULT_PROPS = "burstKey,dataType,dataPathInfo,format,locale";

	public OutputResource(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Request request,
			UriInfo uriInfo) {
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		this.request = request;
		this.uriInfo = uriInfo;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getResource(@PathParam("id") String storeID,
			@PathParam("subResource") String subResource,
			@QueryParam("fields") FieldsQueryParam fields) throws Exception {
		switch (subResource) {
		case "versions":
			return getVersions(storeID);
		case "outputs":
			return getOutputs(storeID, false);
		case "default_output":
			return getOutputs(storeID, true);
		default:
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	public Response getVersions(String storeID) throws Exception {
		// Versions are the reportVersion children of storeID, filtered with allPermissions("read")
		// and listed through getCMObjects.
		PathBuilder path = new PathBuilder().id(storeID)
			.children("reportVersion").allPermissions("read");
		return getCMObjects(path.toString(), true, "modificationTime");
	}

	public Response getOutputs(String storeID, boolean getDefault)
			throws Exception {
		String path;

		// default_output queries the defaultOutput path instead of the output children.
		if (!getDefault)
			path = new PathBuilder().id(storeID).children("output").allPermissions("read").toString();
		else
			path = new PathBuilder().defaultOutput(storeID).toString();

		Response result = checkPreconditions(path);
		if (result != null)
			return result;

		FieldsQueryParam fields = new FieldsQueryParam(
				getQueryParam("fields"), DEFAULT_PROPS);
		JsonObject options = buildQueryOptions(fields,
				getBooleanQueryParam("schemaInfo"));

		Map data = queryMultipleCache(path, fields.getProperties(), options);
		// This has to run before wrapResult, because it rewrites the links inside data.
		postProcessOutputQuery(data);

		return wrapResult(data).build();
	}

	@PUT
	@Consumes("*/*")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addData(@PathParam("id") String storeID,
			@HeaderParam("Content-Type") MediaType contentType,
			InputStream incoming) throws SoapException {
		// A cmEmptySelection SoapException becomes a 404 with no body, and any other SoapException
		// is rethrown. RestException passes through unchanged because its clause comes before the
		// general one, and every other exception is wrapped in ContentException. On success the
		// response is 200 with storeID as the body.
		try {
			tryAddData(storeID, incoming, contentType);
		} catch (SoapException e) {
			// have to catch NOT_FOUND and return this specific code
			if (isNotFoundException(e))
				return Response.status(Response.Status.NOT_FOUND).build();

			throw e;
		} catch (RestException e) {
			// specifically don't change this type of exception
			throw e;
		} catch (Exception e) {
			throw new ContentException(e);
		}

		return Response.status(Response.Status.OK).entity(storeID).build();
	}

	@SuppressWarnings("boxing")
	private void tryAddData(String storeID, InputStream incoming,
			MediaType contentType) throws Exception {
		// The update sets only the type and a data attachment made from the request stream and its
		// Content-Type, and updateObjectProperties applies it to storeID.
		JsonObject obj = new JsonObject();
		obj.put("type", "output");
		obj.put("data", new MimeAttachment(incoming, contentType));

		updateObjectProperties(storeID, obj);
	}

	private boolean isNotFoundException(SoapException e) {
		// Putting the constant first means a null error code gives false instead of an exception.
		return "cmEmptySelection".equals(e.getErrorCode());
	}

	// change the dataPathInfo into URL (no need for dataType anymore)
	@SuppressWarnings("unchecked")
	void postProcessOutputQuery(Map data) {
		// len marks the end of base + "/disp", so each item resets the buffer to that length and
		// appends its own path; a dataPathInfo of "/x" gives base + "/disp/x".
		StringBuilder url = new StringBuilder(buildBaseURL());
		url.append("/disp");
		int len = url.length();

		for (JsonObject reply : (List<JsonObject>) data.get("replies"))
			for (JsonObject item : (List<JsonObject>) reply.get("queryResult")) {
				JsonObject links = item.getObject("_meta").getObject("links");

				// The self link is removed and reused as the content link, so each item ends up
				// with a content link carrying mimeType and url in place of self.
				JsonObject self = (JsonObject) links.remove("self");
				self.put("mimeType", item.getString("dataType"));

				url.setLength(len);
				url.append(item.getString("dataPathInfo"));
				self.put("url", url.toString());

				links.put("content", self);

				// clean up json
				item.remove("dataType");
				// The raw fields are removed only after the URL and MIME type have been copied
				// into the link.
				item.remove("dataPathInfo");
			}
	}
}
