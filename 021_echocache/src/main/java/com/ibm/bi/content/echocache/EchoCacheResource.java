/*
 * Exposes the HTTP endpoints under /echo: POST stores a request body under a generated id, PUT
 * stores it under the id in the path, and GET returns it. Each call looks up the current
 * implementation through a supplier that EchoComponentManager places in the servlet context, so a
 * request made while that supplier yields nothing gets 503. Stored items are keyed by the
 * cam_passport cookie as well as the id, so a GET only finds content stored with the same cookie
 * value.
 */
package com.ibm.bi.content.echocache;

import com.ibm.bi.content.apps.resources.BaseResource;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/echo")
@Api(value = "echocache", description = "bounce stuff off the server to trick the browser into caching it")
public class EchoCacheResource extends BaseResource {
	private static final Logger LOG = LoggerFactory.getLogger(EchoCacheResource.class);

	/**
	 * DefaultValue takes a string, which JAX-RS converts to the int ttlDays parameter when the
	 * query has no ttl.
	 */
	private static final String DEFAULT_TTL_DAYS = "180";

	@GET
	@Path("/{cacheId:.*}")
	@Produces("*/*")
	@ApiOperation(value = "reply with content temporarily stored by previous PUT")
	public Response readFromCache(@PathParam("cacheId") String cacheId,
			@CookieParam(value = "cam_passport") String passportID) throws Exception {

		return getImpl().getCachedContent(cacheId, passportID);
	}

	// creates a uniqueId and specifies only content-type
	@POST
	@Path("/")
	@Consumes({ "text/plain", "*/*" })
	@ApiOperation(value = "stash some content temporarily, at a new location.  GET it within 30 seconds.")
	public Response addNewToCache(@HeaderParam("Content-Type") MediaType mediaType,
			@CookieParam(value = "cam_passport") String passportID,
			@DefaultValue(DEFAULT_TTL_DAYS) @QueryParam("ttl") int ttlDays, @ApiParam InputStream body)
			throws Exception {
		// The base URL goes into the Location header of the 201 reply, as base + "/echo/" + the
		// generated id.
		return getImpl().updater().withPassport(passportID).withBaseUrl(buildBaseURL()).withTTL(ttlDays)
				.withContent(mediaType, body).updateCache();
	}

	// creates/updates a cache value via PUT, specifying a uniqueId value in the
	// URI
	@PUT
	@Path("/{contentId:.*}")
	@Consumes({ "text/plain", "*/*" })
	@ApiOperation(value = "stash some content temporarily at specified location.  GET it within 30 seconds.")
	public Response addToCache(@PathParam("contentId") String contentId,
			@HeaderParam("Content-Type") MediaType mediaType, @CookieParam(value = "cam_passport") String passportID,
			@DefaultValue(DEFAULT_TTL_DAYS) @QueryParam("ttl") int ttlDays, @ApiParam InputStream body)
			throws Exception {
		return getImpl().updater(contentId).withPassport(passportID).withBaseUrl(buildBaseURL()).withTTL(ttlDays)
				.withContent(mediaType, body).updateCache();
	}

	/**
	 * The supplier is fetched on every request rather than kept, so an implementation swapped in
	 * by a reconfigure is used by the next call; a null result becomes a 503.
	 */
	private EchoCacheResourceImpl getImpl() {
		@SuppressWarnings("unchecked")
		Supplier<EchoCacheResourceImpl> implSupplier = (Supplier<EchoCacheResourceImpl>) servletRequest
				.getServletContext().getAttribute(EchoComponentManager.IMPL_CONTEXT_KEY);
		EchoCacheResourceImpl impl = implSupplier.get();
		if (impl == null) {
			LOG.warn("EchoCacheResourceImpl not available yet.");
			throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
		}

		return impl;
	}

	void setServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}
}
