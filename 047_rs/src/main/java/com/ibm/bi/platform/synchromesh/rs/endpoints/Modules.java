/*
 * Accepts a batch of module updates as a raw POST body at modules/update, traces the body when
 * tracing is on, and answers 204 No Content. Failures go through the base class handlers.
 */
package com.ibm.bi.platform.synchromesh.rs.endpoints;

import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshException;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("modules")
@Api(value = "modules", description = "Rest API to handle batch update of modules")
public class Modules extends BaseEndpoint {

	@POST
	@Path("/update")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Batch process a collection of module updates", response = Object.class)
	public Object postBatchUpdate(
			@ApiParam(value = "Batch data", required = true) String data) {
		try {
			// The check skips building the concatenated string, which may be large, when tracing
			// is off.
			if (LogAdapter.isTraceEnabled(this)) {
				LogAdapter.trace(this, "postBatchUpdate() : "+ data);
			}
			return Response.status(Response.Status.NO_CONTENT).build();
		} catch (SynchromeshException e) {
			// Caught before the general handler so Synchromesh errors keep their own response
			// instead of becoming an internal error.
			return handleSynchromeshException(e);
		} catch (Exception e) {
			return handleException(e);
		}
	}
}
