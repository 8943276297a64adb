/*
 * Serves the resource synchronization API: a fixed version document, plus a batch endpoint. The
 * batch endpoint parses the POST body as a JSON object, passes it to the sync manager of this
 * request's environment, and replies 204 No Content. Errors are logged and mapped to error
 * responses by the base class.
 */
package com.ibm.bi.platform.synchromesh.rs.endpoints;

import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshException;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("resources")
@Api(value = "resources", description = "Rest API to handle synchronization of resources with an external system")
public class Resources extends BaseEndpoint {

	@GET
	@Path("/version")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Return synchromesh version.", response = String.class)
	public String getVersion() {
		// A hard-coded literal that reads no build or package version.
		return "{\"version\":\"1.0\"}";
	}

	@POST
	@Path("/batch")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Batch process a collection of resources", response = Object.class)
	public Object postBatchResources(
			@ApiParam(value = "Content data", required = true) String data) {
		try {
			if (LogAdapter.isTraceEnabled(this)) {
				LogAdapter.trace(this, "postBatchResources() : "+ data);
			}
			// A body that fails to parse throws here and is reported through handleException.
			JSONObject json = JSONObject.parse(data);
			
			getRequestEnv().getSyncManager().handleBatch(json);
			
			return Response.status(Response.Status.NO_CONTENT).build();
		} catch (SynchromeshException e) {
			return handleSynchromeshException(e);
		} catch (Exception e) {
			return handleException(e);
		}
	}
}
