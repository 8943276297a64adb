/*
 * Serves the tasks endpoints by passing list, read and cancel calls through to
 * /bi/v1/metadata/tasks. Each call opens a RESTClient in try-with-resources and hands the backend
 * status, and a parsed body where one is read, to buildResponse. Backend success is turned into
 * 404 in two cases: an empty task list, and a single task whose state is "NOT_AVAILBLE". The
 * taskId path pattern admits only lowercase hex digits and underscores, so other IDs never reach
 * getTask or deleteTask. Every exception is wrapped as a BIApiException with INTERNAL_ERROR.
 */
package com.ibm.bi.api.resources.datasets;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "/tasks", description = "Long running tasks")
@Path("tasks")
public class BIApiTasks extends BIApiBaseResource {

    // Path constants
    private static final String TASKS_PATH = "/bi/v1/metadata/tasks";

    /**
     * Return the current list of tasks.
     * @return List of all tasks.
     * @throws BIApiException
     */
    @GET
    @ApiOperation(value = "Get all tasks.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
	    @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Returns the list of current tasks.")
    })
    public Response getAllTasks() throws BIApiException {

    	try (RESTClient client = getClient()) {
			int responseCode = client.getResource(TASKS_PATH);
	
			if(success(responseCode)) {
			    JsonArray tasks = client.getResponseAsJsonArray();
			    // An empty list is reported as 404, but the empty array is still sent as the body.
			    if (tasks.isEmpty()) {
			    	responseCode = Response.Status.NOT_FOUND.getStatusCode();
			    }
				return buildResponse(client, responseCode, tasks).build();
			}
			// A non-success backend status is passed through with no body.
			return buildResponse(client, responseCode, null).build();
		} catch(Exception e) {
			throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
    }

    /**
     * Return information about the given task.
     * @param taskId Unique ID for task.
     * @return JSON representing task.
     * @throws BIApiException 
     */
    @GET
    @Path("{taskId: [0-9a-f_]+}")
    @ApiOperation(value = "Get the task.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
	    @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Returns the task information.")
    })
    public Response getTask(@PathParam("taskId") String taskId) throws BIApiException {
	try (RESTClient client = getClient()) {
	    // The ID is appended unescaped; the path pattern has already limited it to [0-9a-f_].
	    int responseCode = client.getResource(TASKS_PATH + "/" + taskId);

	    if(success(responseCode)) {
		JsonObject task = client.getResponseAsJsonObject();
		// The state is compared with this exact literal. When it matches, the status becomes 404
		// but the task JSON is still returned.
		if(task.getString("state").equals("NOT_AVAILBLE")) {
		    responseCode = Response.Status.NOT_FOUND.getStatusCode();
		} 
		return buildResponse(client, responseCode, task).build();
	    }
	    return buildResponse(client, responseCode, null).build();
	} catch(Exception e) {
	    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
	}
    }

    /**
     * Cancel a given task.
     * @param taskId ID of task to cancel.
     * @return Response.
     * @throws BIApiException 
     */
    @DELETE
    @Path("{taskId: [0-9a-f_]+}")
    @ApiOperation(value = "Cancel the task.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
	    @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Cancels the task.")
    })
    public Response deleteTask(@PathParam("taskId") String taskId) throws BIApiException {
    	try (RESTClient client = getClient()) {
			// Cancelling is a backend DELETE; its status is passed on without a parsed body.
			int responseCode = client.deleteResource(TASKS_PATH + "/" + taskId, MediaType.APPLICATION_JSON);
			
			return buildResponse(client, responseCode, null).build();
		} catch(Exception e) {
		    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
    }

    
}
