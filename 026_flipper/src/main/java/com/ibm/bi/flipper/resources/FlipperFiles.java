package com.ibm.bi.flipper.resources;

import com.ibm.bi.flipper.exceptions.UpdateConflictException;
import com.ibm.bi.flipper.gitops.ContentResult;
import com.ibm.bi.flipper.gitops.CreateResult;
import com.ibm.bi.flipper.gitops.DeleteResult;
import com.ibm.bi.flipper.gitops.UpdateResult;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flipper API's
 */
@ITrustVerificationFilter(services={"config-service", "flipper-service", "glug-service"})
@Path("/files")
@Api(value="Files", description="Flipper Service APIs")
public class FlipperFiles extends BaseFlipperResource {
	private static final Logger LOG = LoggerFactory.getLogger(FlipperFiles.class);
	
	/**
	 * Jersey request.
	 * Optional; when present and not null, the request's entity tag preconditions are evaluated
	 * against the requested entity.  If they match, GET requests return the precondition response
	 * (for example 304 Not Modified) rather than the entity content.  This value will be null if not
	 * running in Jersey, for example under JUnit or Swagger.
	 */
	@Context private Request request;


	public FlipperFiles() {
		super();
	}
	
	public FlipperFiles(HttpServletRequest servletRequest) {
		super(servletRequest, null);
	}
	
	public void setTestRequest(Request request) {
		this.request = request;
	}
	
	/**
	 * Build a response for the given content, setting ETag based on the content hash.
	 * @param content
	 */
	private Response buildResponse(ContentResult content) {
		// must-revalidate makes caches check back with the ETag before reusing the stored content.
		CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true); // ensure the client will revalidate the data through etag
		cc.setNoTransform(false);
		// The ETag is the repository's content hash, so unchanged content keeps the same tag.
		return Response.ok(content.getInputStream()).tag(new EntityTag(content.getHash())).cacheControl(cc).build();
	}
	
	/**
	 * Simple means of factoring out similarly wrapped operation methods.
	 */
	private interface Doer {
		Response doit();
	}
	
	/**
	 * Timed wrapper for arbitrary operations against the Flipper repo.
	 * @param method - op type for logging purposes
	 * @param pathname - identify the file.
	 * @param doer - Inline implementation of the operation
	 * @return result of doer.doit()
	 */
	private Response timeAndLog(String method, String pathname, Doer doer) {
		// Elapsed time is logged in finally, so it is recorded even if doit throws. Each operation
		// normally catches its own exceptions and returns a response.
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		int status = HttpStatus.SC_OK;
		try {
			Response response = doer.doit();
			status = response.getStatus();
			return response;
		} finally {
			stopwatch.stop();
			LOG.debug("Flipper {} of {}, result {}, elapsed time {}", 
					new Object[]{method, pathname, status, stopwatch.toString()});			
		}
	}
	
	@GET
	@Path("/{reponame}/{pathname:.*}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ApiOperation(httpMethod = "GET",  value = "Get file content.",
			response = Response.class, notes="Get file content.")
	public Response getFileContent(
			@PathParam("reponame") final String reponame,
			@PathParam("pathname") final String pathname)
					throws IOException {
		
		return timeAndLog("GET", pathname, new Doer() {
			@Override
			public Response doit() {
				Response response;
				try {
					// The repository returns work as a Callable that runs on the module's
					// executor. The catch blocks below expect getOrThrowCause to rethrow the
					// task's own exception, such as FileNotFoundException.
					Callable<ContentResult> callable = flipperModule().getFlipperRepo(reponame).getFileContent(pathname);
					ContentResult content = flipperModule().executorService().submit(callable, "get file content: " + pathname)
							.getOrThrowCause();
					// Preconditions can be checked only after the content is loaded, because the
					// ETag is the content hash. A matching If-None-Match returns 304 with no body.
					response = checkPreconditions(content.getHash());
					if (response != null) {
						return response;
					}
					
					response = buildResponse(content);
				} catch (FileNotFoundException nfx) {
					LOG.debug("resource {} not found", pathname);
					response = buildFailedResponse(Response.Status.NOT_FOUND);
				} catch (Exception e) {
					LOG.warn("GET failed, exception was thrown", e);
					response = buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR, e);
				} 			
				
				return response;
			}
		});
	}

	/**
	 * Check request preconditions. 
	 * @param hash
	 * @return a 304 Not Modified  response if the client has an up-to-date cached response, 
	 * or null if there are no preconditions or they do not match (processing should continue).
	 */
	private Response checkPreconditions(String hash) {
		// With no JAX-RS Request, no preconditions are evaluated and full content is always
		// returned.
		if (request == null) return null;  // this won't be null in regular use, but will be in UTs.
			
		EntityTag etag = new EntityTag(hash);
		try {
			// evaluatePreconditions returns null when no precondition matches, and processing
			// continues.
			Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
			return builder != null ? builder.build() : null;
		}
		catch (Exception x) {
			// evaluating the preconditions can fail on etags with illegal characters;
			// treat that as no match and continue processing.
			LOG.debug("ignore exception checking preconditions as workaround for malformed etag", x);
		}
		return null;  
	}

	/* ------------------------------------------------------------------------------------------------------------ */
	/* -- POST																										-- */
	/* ------------------------------------------------------------------------------------------------------------ */
	
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Path("/{reponame}/{pathname:.*}")
	@ApiOperation(httpMethod = "POST",  value = "Create a file with content.",
			response = Response.class, notes = "Create a file with content.")
	public Response createFileWithContent(
			@PathParam("reponame") final String reponame,
			@PathParam("pathname") final String pathname,
			@HeaderParam("x-bi-flipper-username") final String userName,
			@ApiParam("File content") final InputStream requestBodyStream)
			throws IOException {
	
		return timeAndLog("POST", pathname,	new Doer() {
			@Override
			public Response doit() {
				Response response;
				try {
					Callable<CreateResult> callable = flipperModule().getFlipperRepo(reponame).createFileWithContent(userName, pathname, requestBodyStream);
					CreateResult result = flipperModule().executorService().submit(callable, "create file: " + pathname).getOrThrowCause();
					// For example, reponame "cfg" and pathname "a/b.json" give Location
					// "/files/cfg/a/b.json". Characters that are illegal in a URI path are
					// percent-encoded.
					URI location = new URI(null, null, String.format("/files/%s/%s", reponame, pathname), null);
					response = Response.created(location).tag(new EntityTag(result.getHash())).build();		
				} catch (IOException nfx) {
					LOG.debug("resource {} already exists", pathname);
					LOG.debug("exception details:", nfx);
					response = buildFailedResponse(Response.Status.CONFLICT);
				} catch (Exception e) {
					LOG.debug("failed to create resource {}", pathname);
					LOG.debug("exception details:", e);
					response = buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR, e);
				}
				return response;
			}
		});
	}
	
	
	/* ------------------------------------------------------------------------------------------------------------ */
	/* -- PUT																										-- */
	/* ------------------------------------------------------------------------------------------------------------ */

	@PUT
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Path("/{reponame}/{pathname:.*}")
	@ApiOperation(httpMethod = "PUT",  value = "Update a file with content.",
			response = Response.class, notes = "Update a file with content.")
	public Response updateFileWithContent(
			@PathParam("reponame") final String reponame,
			@PathParam("pathname") final String pathname,
			@HeaderParam("if-match") final String ifMatchHash,
			@HeaderParam("x-bi-flipper-username") final String userName,
			@ApiParam("File content") final InputStream requestBodyStream)
					throws IOException {
		return timeAndLog("PUT", pathname, new Doer() {
			@Override
			public Response doit() {
				Response response;
				try {
					// Quotes are stripped from the If-Match value, so "\"abc\"" becomes "abc".
					// strip is null-safe, so a missing header passes null to the repository.
					String hash =  StringUtils.strip(ifMatchHash, "\"");
					Callable<UpdateResult> callable = flipperModule().getFlipperRepo(reponame).updateFileWithContent(userName, hash, pathname, requestBodyStream);
					UpdateResult result = flipperModule().executorService().submit(callable, "update file: " + pathname).getOrThrowCause();
					response = Response.ok().tag(new EntityTag(result.getHash())).build();
				} catch (FileNotFoundException nfx) {
					LOG.debug("can't update resource {}, not found", pathname);
					LOG.debug("exception details:", nfx);
					response = buildFailedResponse(Response.Status.NOT_FOUND);
				} catch (UpdateConflictException | IOException ucx) {
					LOG.debug("can't update resource {}, update conflict.", pathname);
					LOG.debug("exception details:", ucx);
					response = buildFailedResponse(Response.Status.CONFLICT);
				} catch (Exception e) {
					LOG.debug("failed to update resource {}", pathname);
					LOG.debug("exception details:", e);
					response = buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR, e);
				}
				return response;
			}
		});
	}
	
	/* ------------------------------------------------------------------------------------------------------------ */
	/* -- DELETE																									-- */
	/* ------------------------------------------------------------------------------------------------------------ */

	@DELETE
	// allow any characters in pathname, must be a regex because possible path separators
	@Path("/{reponame}/{pathname:.*}")
	@ApiOperation(httpMethod = "DELETE",  value = "Delete a file.",
			response = Response.class, notes ="Delete a file.")
	public Response deleteFile(
			@HeaderParam("if-match") final String ifMatchHash,
			@PathParam("reponame") final String reponame,
			@PathParam("pathname") final String pathname,
			@HeaderParam("x-bi-flipper-username") final String userName) throws IOException {
		
		return timeAndLog("DELETE", pathname, new Doer() {
			@Override
			public Response doit() {
				Response response;
				try {
					String hash = StringUtils.strip(ifMatchHash, "\"");
					Callable<DeleteResult> callable = flipperModule().getFlipperRepo(reponame).deleteFile(userName, hash, pathname);
					flipperModule().executorService().submit(callable, "deleteFile: " + pathname).getOrThrowCause();
					// A successful delete returns 204, and the DeleteResult is not used.
					response = Response.status(Response.Status.NO_CONTENT).build();
				} catch (UpdateConflictException ucx) {
					LOG.debug("can't delete resource {}, due to conflict.", pathname);
					LOG.debug("exception details:", ucx);
					response = buildFailedResponse(Response.Status.CONFLICT);
				} catch (Exception nfx) {
					LOG.debug("failed to delete resource {}.", pathname);
					LOG.debug("exception details:", nfx);
					response = buildFailedResponse(Response.Status.NOT_FOUND);
				}
				return response;
			}
		});
	}
}
