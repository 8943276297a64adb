/*
 * Lightweight GET endpoints under /ping, used to check that the service is running. The status
 * call answers with a fixed text and touches no backend. The warmup call first asks the
 * RsvpManager obtained from RsvpManagerFactory to warm up, and only then returns its text.
 */
package com.ibm.bi.report.resources;

import com.ibm.bi.report.rsvpmanager.RsvpManager;
import com.ibm.bi.report.rsvpmanager.RsvpManagerFactory;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/ping")
@Api(value="ping", description = "Does a ping")
public class PingResource extends BaseResource {
	@GET
	@Path("/status")
	@Produces("text/plain")
	@ApiOperation(value = "Returns status of the service")
	public Response getStatus() {
		// The status body is built locally without contacting any backend, so a 200 here shows
		// only that the JAX-RS layer is running.
		return Response.ok("Pong", "text/plain").build();
	}

	@GET
	@Path("/warmup")
	@Produces("text/plain")
	@ApiOperation(value = "Returns status of the service")
	public Response getWarmup() {
		RsvpManager manager = RsvpManagerFactory.getInstance();
		manager.warmup();
		// Reached only when warmup() returns normally; any exception it throws goes to the JAX-RS
		// runtime instead of this text.
		return Response.ok("Warmed up OK!", "text/plain").build();
	}
}
