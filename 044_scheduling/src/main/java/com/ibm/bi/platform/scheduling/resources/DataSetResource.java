/*
 * Exposes one REST endpoint that starts a one-time execution for a dataset. The model providers
 * read the posted body into a DataSetExecution, and the execution is then created from the current
 * request. The resulting event id comes back in a 201 response whose Location points under
 * /executions.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.DataSetExecution;
import com.ibm.bi.platform.scheduling.models.response.ExecutionsResponse;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "datasets", description = "Operations to target datasets for schedules and subscriptions")
@Path("/datasets")
public class DataSetResource extends BaseResource {
	
	private static final Logger logger = LoggerFactory.getLogger(DataSetResource.class);
	
	@POST
	@Path("/{datasetId:[-a-zA-Z0-9_]{5,}}/executions")
	@Consumes({ "application/vnd.ibm.bi.platform.execution+json" })
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Create a one-time dataset execution that can be run now or later", response = DataSetExecution.class)
	@ApiResponses(@ApiResponse(code = 201, message = "Dataset execution created"))
	public Response execute(@ApiParam("dataset identifier") @PathParam("datasetId") final String datasetId,
		@ApiParam("dataset execution") final DataSetExecution execution) throws ScheduleException {
		
		logger.trace("execute {}", datasetId);
		
		// create receives the live servlet request together with the dataset id. Its result is
		// wrapped so the event id can be read back.
		ExecutionsResponse response = new ExecutionsResponse(execution.create(getHttpRequest(), datasetId));
		
		logger.trace("return execute");
		// For an event id "e1" the Location becomes the base URL plus "/executions/e1", and the
		// ExecutionsResponse itself is the body.
		return getPOSTResponse(response, String.format("/executions/%s", response.getEventId()));
	}
}
