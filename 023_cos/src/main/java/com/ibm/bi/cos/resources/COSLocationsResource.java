/*
 * REST endpoints under coslocations that upload files to a storage location, download a single
 * object, list folder contents with navigable URLs and test location definitions. Each handler
 * first validates the injected location through validateLocation. It then works through the store
 * from getStore and the upload helpers inherited from COSBaseResource. Listings are rewritten so
 * that each entry carries a URL back into these same endpoints.
 */
package com.ibm.bi.cos.resources;

import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.model.COSObjectSummary;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.cos.validation.constraints.COSAttachmentList;
import com.ibm.bi.cos.validation.constraints.ObjectID;
import com.ibm.bi.cos.validation.constraints.ObjectKey;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("coslocations")
public class COSLocationsResource extends COSBaseResource {

	static final Logger LOGGER = LoggerFactory.getLogger(COSLocationsResource.class);

	public COSLocationsResource() {
		super();
	}

	/**
	 * This uses the same error mapping as getStore, but the message names a location: a
	 * WebApplicationException keeps its status and any other failure becomes 400.
	 */
	void validateLocation(String locationID) {

		try {
			location.validate();
		} catch (Exception e) {

			Message msg = COSMessageKeys.S3_ERROR.buildMessage("location", locationID);
			if (e instanceof WebApplicationException) {
				throw new COSException(((WebApplicationException) e).getResponse().getStatus(), e, msg);
			} else {
				throw new COSException(Response.Status.BAD_REQUEST.getStatusCode(), e, msg);
			}
		}
	}

	@POST
	@Path("{locationID}/files")
	@Consumes("multipart/*")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canSaveToCloud" })
	public Response addOrUpdateMP(@ObjectID @PathParam("locationID") String locationID,
			@Size(min = 2, max = 2, message = "{com.ibm.bi.cos.validation.attachments.message}") @COSAttachmentList List<IAttachment> attachments)
			throws Exception {

		validateLocation(locationID);
		COSUploadResult upload = doUpload(attachments);

		return Response.status(Response.Status.ACCEPTED).entity(upload.getPayload()).build();
	}

	@POST
	@Path("{locationID}/files")
	@Consumes("*/*")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canSaveToCloud" })
	public Response addOrUpdate(@ObjectID @PathParam("locationID") String locationID,
			@ObjectKey @QueryParam("fileName") String fileName, @QueryParam("async") Boolean async, InputStream data)
			throws Exception {

		// A missing or blank fileName is rejected with 400 before the location is validated.
		if (StringUtils.isBlank(fileName)) {
			throw new COSException(Response.Status.BAD_REQUEST.getStatusCode(),
					COSMessageKeys.FILENAME_REQUIRED.buildMessage());
		}
		validateLocation(locationID);

		// Only an explicit async=true queues the upload; an absent parameter means a synchronous
		// upload, yet the response is 202 in both cases.
		COSUploadResult upload = doUpload(location, buildKey(location.getPrefix(), fileName), data, getRequestHeaders(),
				Boolean.TRUE.equals(async));

		return Response.status(Response.Status.ACCEPTED).entity(upload.asJson()).build();
	}

	@GET
	@Path("{locationID}/files")
	@Produces(MediaType.WILDCARD)
	@ICapabilitiesFilter(capabilities = { "canViewContentInRepository" })
	public Response get(@ObjectID @PathParam("locationID") String locationID, @ObjectKey @QueryParam("key") String key)
			throws Exception {

		validateLocation(locationID);

		// With a key the object itself is streamed back; without one the location's top level is
		// listed as JSON.
		if (StringUtils.isNotBlank(key)) {
			return getObject(location, key);
		} else {
			return Response.ok(listObjects("")).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
		}
	}
	
	/**
	 * The path segment captures everything after files/, slashes included, and is listed as a
	 * folder relative to the location prefix.
	 */
	@GET
	@Path("{locationID}/files/{path:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canViewContentInRepository" })
	public Response getFolder(@ObjectID @PathParam("locationID") String locationID, 
			@PathParam("path") String path) throws Exception {

		validateLocation(locationID);
		return Response.ok(listObjects(path)).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}
	
	Set<COSObjectSummary> listObjects(String path) {
		
		// The path is appended directly to the prefix, so prefix data/ with path sales lists under
		// data/sales.
		Set<COSObjectSummary> objs = getStore(location.getID()).list(location, location.getPrefix() + path);
		
		objs.forEach(s -> addUrl(s, path));
		return objs;
	}
	
	void addUrl(COSObjectSummary s, String path) {
		StringBuilder url = new StringBuilder(getUrlBase()).append("/coslocations/").append(location.getID())
				.append("/files");

		// Folders link back to getFolder: with path sales and display name q1/ the URL ends in
		// /files/sales/q1, while files link to get with the URL-encoded key as the key query
		// parameter.
		if (s.isFolder()) {
			url.append("/");
			if (StringUtils.isNotBlank(path)) {
				url.append(path).append("/");
			}
			url.append(StringUtils.substringBeforeLast(s.getDisplayName(), "/"));
		} else {
			url.append("?key=").append(HttpUtils.urlEncode(s.getKey()));
		}
		s.setUrl(url.toString());
	}

	String getUrlBase() {
		return buildBaseURL();
	}

	public Response getObject(CACOSLocation location, String key) throws Exception {

		return buildGETResponder(getStore(location.getID()).get(location, key, httpHeaders), httpHeaders).build();
	}

	@POST
	@Path("test")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canManageCloudConnections", "canSaveToCloud" })
	public JsonObject testLocation(JsonObject obj) throws Exception {

		obj.remove("id");
		location.setSelf(obj);

		// The posted definition has no ID yet, so a placeholder labels any validation error;
		// listing the root with an empty path shows whether the location can be read.
		validateLocation("tempid");
		getStore("").list(location, "");
		return new JsonObject().set("ok", "OK");
	}
	
	@GET
	@Path("{locationID}/test")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canManageCloudConnections", "canSaveToCloud" })
	public JsonObject testExistingLocation(@ObjectID @PathParam("locationID") String locationID) {
		validateLocation(locationID);
		// Listing the location's root serves as the reachability check; any exception reaches the
		// caller instead of the OK reply.
		getStore("").list(location, "");
		return new JsonObject().set("ok", "OK");
	}

}
