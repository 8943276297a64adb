/*
 * Serves REST endpoints to list, read, create, replace and delete custom logging topics, kept as
 * JSON resources under logging/topics through the module's Flipper REST helper. Reads pass a hash
 * of the response text to HTTPUtils.cacheHelper. Writes first require one of two capabilities,
 * then run the body through processTopicInput, which caps its size, parses it, stamps the path's
 * topic name and validates it. Only a topic that passes is re-serialized and sent to the helper,
 * whose status code becomes the response status. FlipperRestException from reads and deletes keeps
 * its own status and error body.
 */
package com.ibm.bi.logging.glug.rs.resources;

import com.google.gson.Gson;
import com.ibm.bi.flipper.auth.CapabilityChecker;
import com.ibm.bi.logging.glug.config.compat.LoggingTopic;
import com.ibm.bi.logging.glug.internal.GlugMessage;
import com.ibm.bi.logging.glug.internal.GsonFactory;
import com.ibm.bi.logging.glug.internal.Messages;
import com.ibm.bi.logging.glug.internal.ValidationResult;
import com.ibm.bi.logging.glug.rs.BaseGlugResource;
import com.ibm.bi.logging.glug.rs.FlipperRestException;
import com.ibm.bi.logging.glug.rs.internal.SizeLimitedInputStream;
import com.ibm.bi.logging.glug.rs.utils.HTTPUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/topics/custom")
@Api(value = "CustomLoggingTopics", description = "Rest API for custom logging topics.")
public class CustomLoggingTopics extends BaseGlugResource
{
	private static final Logger LOG = LoggerFactory.getLogger(CustomLoggingTopics.class);

	/**
	 * A caller needs just one of these, since every check uses hasAnyCapability.
	 */
	private static final String[] capabilities = { "canUseServerAdministrationTool",
			"canUseContentStoreTool" };

	private static final String ERROR_UPDATING_CONFIG = "error occurred when updating logging configuration";

	private static final String ERROR_LOADING_TOPIC = "failed to load logging topic";

	/**
	 * 200 * 1024 = 204800 bytes, counted on the raw request body before any character decoding.
	 */
	private static final long TOPIC_SIZE_LIMIT = 200 * 1024;

	/**
	 * Same shape as a real listing, so getTopicList parses it the normal way and returns an empty
	 * topicNames array.
	 */
	static final String EMPTY_LIST_JSON = "{ \"files\":[] }";

	@Context
	private Request request;

	/**
	 * Returns the helper's listing, or the empty listing when it throws FileNotFoundException, so
	 * a missing topics folder reads as "no topics" and not as an error.
	 */
	private InputStream listResources(String path) throws IOException
	{
		try
		{
			return glugModule().getFlipperRestHelper().listResources("logging/topics");
		}
		catch (FileNotFoundException nfx)
		{
			LOG.debug("can't list resources at path {}", path);
		}
		return IOUtils.toInputStream(EMPTY_LIST_JSON);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getTopicList", response = Response.class,
			notes = "Get topic list.")
	public Response getTopicList() throws IOException
	{
		LOG.info("Glug service: GET /topics/custom");
		try (InputStream is = listResources("logging/topics"))
		{
			JSONObject listing = JSONObject.parse(is);

			JSONArray topics = new JSONArray();
			JSONObject result = new JSONObject();
			result.put("topicNames", topics);

			// A listing without a files key leaves topicNames empty instead of failing.
			JSONArray files = (JSONArray) listing.get("files");
			if (files != null)
			{
				for (Object file : files)
				{
					// Each entry must be a JSON object; only its name field is kept, and a missing
					// name adds null to the array.
					topics.add(((JSONObject) file).get("name"));
				}
			}

			 Response.ResponseBuilder builder = HTTPUtils.cacheHelper(request, result.toString().hashCode(), result) ;
			LOG.info("Glug service: GET /topics/custom success");
			return builder.build();

		}
		catch (FlipperRestException frx)
		{
			// The helper's own status code and error body pass straight through to the client.
			return Response.status(frx.getStatusCode()).entity(frx.getErrorResponse()).build();
		}
		catch (Exception x)
		{
			LOG.warn(ERROR_UPDATING_CONFIG, x);
			return Response.serverError().entity(x.getMessage()).build();
		}
	}

	@GET
	@Path("/{topicName}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getTopic", response = Response.class, notes = "Get topic.")
	public Response getTopic(@ApiParam(value = "topicName", required = true) @PathParam("topicName") String topicName) throws IOException
	{
		LOG.info("Glug service: GET /{topicName}");

		try (InputStream is = glugModule().getFlipperRestHelper().getResource("logging/topics/" + topicName))
		{
			try (Reader rdr = new InputStreamReader(is))
			{
				Gson gson = GsonFactory.makeGson();

				LoggingTopic lt = gson.fromJson(rdr, LoggingTopic.class);
				// The stored JSON supplies only the logger definitions; the name always comes from
				// the request path.
				LoggingTopic topic = LoggingTopic.makeWithLoggerDefs(topicName, lt.getLoggerDefinitions());

				// Serialized twice with plain Gson; the identical text keeps the hash in step with
				// the entity.
				Response.ResponseBuilder builder = HTTPUtils.cacheHelper(request, new Gson().toJson(topic).toString().hashCode(),new Gson().toJson(topic) ) ;

				LOG.info("Glug service: GET /{topicName} success");
				return builder.build();

			}
		}
		catch (FlipperRestException frx)
		{
			return Response.status(frx.getStatusCode()).entity(frx.getErrorResponse()).build();
		}
		catch (Exception x)
		{
			LOG.warn(ERROR_LOADING_TOPIC, x);
			return Response.serverError().entity(makeErrorEntity(ERROR_LOADING_TOPIC + x.toString())).build();
		}
	}

	/**
	 * Holds either a validated topic or a ready error response; isOk looks only at the error
	 * response, so a result built from a topic is always ok.
	 */
	static class TopicCheckResult
	{
		private Response errorResponse;
		private LoggingTopic topic;

		TopicCheckResult(LoggingTopic topic)
		{
			this.topic = topic;
		}

		public TopicCheckResult(Response errorResponse)
		{
			this.errorResponse = errorResponse;
		}

		boolean isOk()
		{
			return errorResponse == null;
		}

		LoggingTopic getTopic()
		{
			return this.topic;
		}

		Response getErrorResponse()
		{
			return errorResponse;
		}
	}

	/*
	 * Read and validate the topic input. If there is an error, then return it as an error response
	 * entity. If no error, returns the parsed, validated topic.
	 */
	TopicCheckResult processTopicInput(Gson gson, String topicName, InputStream inputStream)
	{
		LoggingTopic topic = null;
		ValidationResult validationResult;
		try
		{
			// Wrapping before the reader means the limit cuts off the parse mid-read: a
			// 300000-byte body throws once 204800 bytes are passed, rather than being fully
			// buffered.
			InputStream sis = new SizeLimitedInputStream(inputStream, TOPIC_SIZE_LIMIT);
			// InputStreamReader with no charset argument decodes with the platform default
			// charset.
			Reader rdr = new InputStreamReader(sis);
			topic = gson.fromJson(rdr, LoggingTopic.class);
			// The path's topic name overwrites any name given in the body. If the body parses to
			// no topic, this call throws and the general catch reports a read or parse error.
			topic.setTopicName(topicName);
			validationResult = topic.validate();
		}
		catch (SizeLimitedInputStream.SizeLimitException slx)
		{
			validationResult = new ValidationResult(false);
			// The message carries the limit as text, here "204800".
			GlugMessage msg = new GlugMessage(Messages.TOPIC_INPUT_TOO_BIG, Long.toString(TOPIC_SIZE_LIMIT));
			validationResult.addMessage(msg);
		}
		catch (Exception x)
		{
			validationResult = new ValidationResult(false);

			GlugMessage msg = new GlugMessage(Messages.TOPIC_READ_OR_PARSE_ERROR);
			// Exception class name and message become details, so the client can tell, say, a
			// syntax error from an I/O failure.
			msg.addDetail(x.getClass().getSimpleName());
			msg.addDetail(x.getMessage());
			validationResult.addMessage(msg);
		}

		// Oversize, unparsable and invalid input all end here as a 400 whose body is the
		// serialized ValidationResult with its messages.
		if (!validationResult.isOk())
		{
			LOG.debug("bad topic input {}", validationResult);

			Response response = Response.status(Status.BAD_REQUEST).entity(gson.toJson(validationResult)).build();
			return new TopicCheckResult(response);
		}

		return new TopicCheckResult(topic);
	}

	@PUT
	@Path("/{topicName}")
	@Consumes( { MediaType.APPLICATION_JSON })
	@ApiOperation(httpMethod = "PUT", value = "updateLoggingTopic", response = Response.class,
			notes = "Update the named logging topic.")
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid logging topic input."),
			@ApiResponse(code = 500, message = "Failed to update logging topic.") })
	public Response updateLoggingTopic(@Context HttpServletRequest httpServletRequest, @ApiParam(value = "CustomTopicDefinition", required = true) InputStream requestBodyStream, @ApiParam(value = "topicName", required = true) @PathParam("topicName") String topicName)
	{
		LOG.info("Glug service: PUT /{topicName}");

		// Authorization comes before the body is read, so an unauthorized caller gets 401 without
		// any parsing.
		if (!(new CapabilityChecker().hasAnyCapability(httpServletRequest, capabilities)))
		{
			return Response.status(Status.UNAUTHORIZED).entity(makeErrorEntity("not authorized")).build();
		}

		Gson gson = GsonFactory.makeGson();
		TopicCheckResult tcr = processTopicInput(gson, topicName, requestBodyStream);
		if (!tcr.isOk())
		{
			return tcr.getErrorResponse();
		}

		LoggingTopic topic = tcr.getTopic();
		try
		{
			// The stored text is re-serialized from the parsed topic, so it carries the path's
			// name and only what LoggingTopic maps; the helper's status code is returned as the
			// response status.
			int sc = glugModule().getFlipperRestHelper().updateExistingResource("logging/topics/" + topicName, IOUtils.toInputStream(new Gson().toJson(topic)));
			LOG.info("Glug service: PUT /{topicName} success");
			return Response.status(sc).build();

		}
		catch (Exception x)
		{
			// Any failure in the update call becomes a 500 with the exception message as the error
			// entity.
			LOG.warn(ERROR_UPDATING_CONFIG, x);
			return Response.serverError().entity(makeErrorEntity(x.getMessage())).build();
		}
	}

	@POST
	@Path("/{topicName}")
	@Consumes( { MediaType.APPLICATION_JSON })
	@ApiOperation(httpMethod = "POST", value = "createLoggingTopic", response = Response.class,
			notes = "Create the named logging topic.")
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid logging topic input."),
			@ApiResponse(code = 500, message = "Failed to update logging topic.") })
	public Response createLoggingTopic(@Context HttpServletRequest httpServletRequest, @ApiParam(value = "CustomTopicDefinition", required = true) InputStream requestBodyStream, @ApiParam(value = "topicName", required = true) @PathParam("topicName") String topicName)
	{
		LOG.info("Glug service: POST /{topicName}");

		// Same capability gate as the update endpoint, checked before the body is touched.
		if (!(new CapabilityChecker().hasAnyCapability(httpServletRequest, capabilities)))
		{
			return Response.status(Status.UNAUTHORIZED).entity(makeErrorEntity("not authorized")).build();
		}

		Gson gson = GsonFactory.makeGson();
		TopicCheckResult tcr = processTopicInput(gson, topicName, requestBodyStream);
		if (!tcr.isOk())
		{
			return tcr.getErrorResponse();
		}

		LoggingTopic topic = tcr.getTopic();
		try
		{
			// Differs from the update endpoint only in calling createResource; the body is again
			// the re-serialized, validated topic.
			int sc = glugModule().getFlipperRestHelper().createResource("logging/topics/" + topicName, IOUtils.toInputStream(new Gson().toJson(topic)));
			LOG.info("Glug service: POST /{topicName} success");
			return Response.status(sc).build();
			
		}
		catch (Exception x)
		{
			LOG.warn(ERROR_UPDATING_CONFIG, x);
			return Response.serverError().entity(makeErrorEntity(x.getMessage())).build();
		}
	}

	@DELETE
	@Path("/{topicName}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "DELETE", value = "getTopic", response = Response.class, notes = "Delete topic.")
	public Response deleteTopic(@ApiParam(value = "topicName", required = true) @PathParam("topicName") String topicName) throws IOException
	{
		LOG.info("Glug service: DELETE /{topicName}");

		if (!(new CapabilityChecker().hasAnyCapability(httpServletRequest, capabilities)))
		{
			return Response.status(Status.UNAUTHORIZED).entity(makeErrorEntity("not authorized")).build();
		}

		try
		{
			// The helper's status code for the delete is returned as the response status, with no
			// body.
			int sc = glugModule().getFlipperRestHelper().deleteResource("logging/topics/" + topicName);
			LOG.info("Glug service: DELETE /{topicName} success");
			return Response.status(sc).build();
		}
		catch (FlipperRestException frx)
		{
			return Response.status(frx.getStatusCode()).entity(frx.getErrorResponse()).build();
		}
		catch (Exception x)
		{
			LOG.warn(ERROR_LOADING_TOPIC, x);
			return Response.serverError().entity(makeErrorEntity(ERROR_LOADING_TOPIC + x.toString())).build();
		}
	}
}
