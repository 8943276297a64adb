/*
 * Serves GET /folders/{reponame}/{dir} as a JSON listing of one folder in a named repository.
 * getDirectoryJson first asks checkPreconditions for an early response. buildDirectoryJSONReponse
 * then gets the repository from the shared flipper module, runs its listing task on the module's
 * executor service and converts the resulting FlipperFolder with FolderJSONifier. A missing folder
 * becomes 404 and any other failure 500.
 */
package com.ibm.bi.flipper.resources;

import com.ibm.bi.flipper.FlipperFolder;
import com.ibm.bi.flipper.resources.json.FolderJSONifier;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A REST resource the enables access to the contents of a repository.
 *
 */
@ITrustVerificationFilter(services = {"config-service",	"flipper-service", "glug-service"})
@Path("/folders")
@Api(value = "Folders", description = "Flipper Service APIs")
public class FlipperFolders extends BaseFlipperResource {

	private static final Logger LOG = LoggerFactory.getLogger(FlipperFolders.class);
	
	@Context
	private Request request;

	@Context
	private HttpServletRequest servletRequest;

	// Set once when this resource instance is created and sent as Last-Modified on each listing it
	// builds; it does not track changes in the repository.
	private Date lastModified = new Date();
	
	// ------------------------------------------------------------------------------------------------------

	private Response buildResponse(JsonObject object) {
		
		// must-revalidate makes caches check back before reusing a stale listing; no-transform
		// stays off, so intermediaries may alter the body.
		CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true);
		cc.setNoTransform(false);
		
		return Response.ok(object).lastModified(lastModified).cacheControl(cc).build();
	}

	// The dir template matches any characters including slashes, so /folders/main/a/b gives
	// reponame main and dir a/b, and /folders/main/ gives an empty dir.
	@GET
	@Path("/{reponame}/{dir:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			httpMethod = "GET",
			value = "Get the directory list for folders.",
			response = javax.ws.rs.core.Response.class,
			notes = "Reply with directory listing for folders as JSON. " +
					"Each contained file or folder is described by a JSON object."
		)
	public Response getDirectoryJson(@PathParam("reponame") String reponame,
									 @PathParam("dir") String dir) throws IOException {
		// A non-null result is sent as-is and the repository is never touched.
		Response response = checkPreconditions();
		
		if (response != null) {
			return response;
		}
		try {
			response = buildDirectoryJSONReponse(reponame, dir);
		}
		catch (FileNotFoundException nfx) {
			// Not-found is an ordinary outcome, so it is logged only at debug level and answered
			// with 404.
			LOG.debug("resource {} not found", dir);
			LOG.debug("exception details:", nfx);
			response = buildFailedResponse(Response.Status.NOT_FOUND);
		}
		catch (Exception e) {
			LOG.warn("getDirectoryJson() failed for path " + dir, e);
			response = buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR);
		}
		return response;
	}

	private Response buildDirectoryJSONReponse(final String reponame, final String dir) throws Exception {
		
		try {
			// listFolderContent only builds a Callable; the listing runs when it is submitted to
			// the executor below.
			Callable<FlipperFolder> cff = flipperModule().getFlipperRepo(reponame).listFolderContent(dir);
			FlipperFolder ff =
					flipperModule().executorService().submit(cff, "list folder content").getOrThrowCause();
			return buildResponse(FolderJSONifier.asJson(ff));
		} catch (ExecutionException xx) {
			// Unwrapping lets a FileNotFoundException thrown inside the task reach the 404 branch
			// of getDirectoryJson; if the cause is an Error, the ExecutionException itself is
			// rethrown and ends up as 500.
			if (xx.getCause() instanceof Exception) {
				throw (Exception) xx.getCause();
			}
			throw xx;
		}
	}
	
	// ------------------------------------------------------------------------------------------------------
	
	protected Response checkPreconditions() {
		return null; // no precondition failures found
	}
}
