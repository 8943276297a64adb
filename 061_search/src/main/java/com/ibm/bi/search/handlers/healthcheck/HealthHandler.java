/*
 * Serves two health probe routes under /health, readiness and liveness, which share one path: each
 * logs the request and hands a new HealthTask to callTask. HealthTask answers 200 when its
 * SearchStatus reports initialized and 503 otherwise. Both probes therefore give the same answer
 * for the same container state, and neither checks anything the other does not.
 */
package com.ibm.bi.search.handlers.healthcheck;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/health")
@Api(value="/health", description="Probes to check liveness and readiness of search container")
public class HealthHandler extends BaseHandler {

  @GET
  @Path("readiness")
  @ApiOperation(value="Readiness probe to know when search container is ready to start accepting traffic", produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=503, message="Service unavailable")
  })
  public Response readiness() {
    return healthCheck();
  }

  @GET
  @Path("liveness")
  @ApiOperation(value="Liveness probe to know when to restart search container", produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=503, message="Service unavailable")
  })
  public Response liveness() {
    return healthCheck();
  }

  /**
   * This is shared by both probes. The request is logged before callTask runs, so a probe whose
   * task fails still leaves a log entry.
   */
  private Response healthCheck() {
    logRequest(httpServletRequest, uriInfo);

    return callTask(HealthTask.create(this));
  }

}
