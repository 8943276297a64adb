/*
 * Lets clients poll or cancel a batch execution by its identifier. Each call builds a fresh
 * service object from httpServletRequest. Status comes from MonitorService and is wrapped in an
 * ExecutionsResponse, while cancellation goes to EventManagementService and answers with an empty
 * JSON object. Service failures surface as ScheduleException.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.Schedule;
import com.ibm.bi.platform.scheduling.models.response.ExecutionsResponse;
import com.ibm.bi.platform.scheduling.utils.EventManagementService;
import com.ibm.bi.platform.scheduling.utils.MonitorService;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "executions", description = "Monitor or cancel batch executions")
@Path("/executions")
public class ExecutionsResource extends BaseResource {
	
	private static final Logger logger = LoggerFactory.getLogger(ExecutionsResource.class);
	
	@GET
	@Path("/{executionId:[a-fA-F0-9]{45,}}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Retrieve status of an execution", response = Schedule.class)
	public JsonObject getStatus(@ApiParam("execution identifier") @PathParam("executionId") final String id) throws ScheduleException {
		
		logger.trace("getStatus {}", id);
		
		MonitorService monitorService = new MonitorService(httpServletRequest);
		
		// checkStatus's result is wrapped so the reply has the same ExecutionsResponse shape the
		// execute endpoints return.
		ExecutionsResponse response = new ExecutionsResponse(monitorService.checkStatus(id));
		
		logger.trace("return getStatus : {}", response.toString());
		
		return response;
	}
	
	@DELETE
	@Path("/{executionId:[a-fA-F0-9]{45,}}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Retrieve status of an execution", response = Schedule.class)
	public JsonObject cancelEvent(@ApiParam("execution identifier") @PathParam("executionId") final String id) throws ScheduleException {
		
		logger.trace("cancelEvent {}", id);
		
		EventManagementService ems = new EventManagementService(httpServletRequest);
		// If cancelEvent throws, the exception propagates and no empty object is returned.
		ems.cancelEvent(id);
		
		logger.trace("return cancelEvent");
		
		// An empty object signals success with no further detail.
		return new JsonObject();
	}
}
