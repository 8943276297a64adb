/*
 * Serves GET /repos, returning the flipper module's repository names as JSON. The Last-Modified
 * header comes from the module's own last-modified time, and buildResponse adds must-revalidate
 * cache control so clients recheck before reusing a cached list.
 */
package com.ibm.bi.flipper.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * FlipperRepos REST resource
 *
 */

@ITrustVerificationFilter(services = {"config-service",	"flipper-service", "glug-service"})
@Path("/")
@Api(value = "Repos", description = "Flipper Service APIs")
public class FlipperRepos extends BaseFlipperResource {

	// Injected by JAX-RS from the current request context.
	@Context
	private Request request;

	@Context
	private HttpServletRequest servletRequest;

	// ------------------------------------------------------------------------------------------------------

	private Response buildResponse(JsonObject object, Date lastModified) {
		
		CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true);
		cc.setNoTransform(false);
		
		return Response.ok(object).lastModified(lastModified).cacheControl(cc).build();
	}
	
	// ------------------------------------------------------------------------------------------------------
	
	@GET
	@Path("/repos")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			httpMethod = "GET",
			value = "Get list of names of replicated file systems.",
			response = javax.ws.rs.core.Response.class,
			notes = "Get list of names of replicated file systems."
		)
	public Response getRepos() throws IOException {
		// The timestamp is read from the module separately from the names and becomes the
		// response's Last-Modified header.
		Date lastModified = flipperModule().getLastModified();
		return buildResponse(flipperModule().getRepoNames(), lastModified);
	}
	// ------------------------------------------------------------------------------------------------------
	
	private Response checkPreconditions(final Date lastModified) {
		if (request == null) {
			return null; // no request context available
		}
		final ResponseBuilder rb = request.evaluatePreconditions(lastModified);
		return rb != null ? rb.build() : null;
	}

	/**
	 * needCheckUserIdentify checks whether we need to identify the userId of
	 * the request or not.
	 * 
	 * @param dir  the path, need to check if it starts with expandconfig/ or not
	 * @return true if the path starts with expandconfig/
	 */
	@SuppressWarnings("unused")
	private boolean needCheckUserIdentify(String dir) {
		if (dir != null && dir.startsWith("expandconfig/")) {
			return true;
		}
		return false;
	}
}
