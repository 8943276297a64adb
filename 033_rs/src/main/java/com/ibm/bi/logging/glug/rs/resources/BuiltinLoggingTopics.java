/*
 * Serves read-only REST endpoints for the built-in logging topics held by the module's
 * BuiltinTopicLibrary: one lists the library's topics under topicNames, the other returns one
 * named topic as JSON. Both serialize their result, hash that text, and pass request, hash and
 * entity to HTTPUtils.cacheHelper, whose builder becomes the response. Any exception becomes a 500
 * with an error entity.
 */
package com.ibm.bi.logging.glug.rs.resources;

import com.google.gson.Gson;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.logging.glug.config.compat.LoggingTopic;
import com.ibm.bi.logging.glug.rs.BaseGlugResource;
import com.ibm.bi.logging.glug.rs.utils.HTTPUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/topics/builtin")
@Api(value = "LoggingTopics", description = "Rest API for built-in logging topics.")
public class BuiltinLoggingTopics extends BaseGlugResource
{
	private static final Logger LOG = LoggerFactory.getLogger(BuiltinLoggingTopics.class);

	/**
	 * Injected per call by JAX-RS; both endpoints hand it to cacheHelper with the response hash.
	 */
	@Context
	private Request request;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getTopicList", response = Response.class,
			notes = "Get topic list.")
	public Response getTopicList()
	{
		LOG.info("Glug service: GET /topics/builtin is called");
		try
		{
			JSONArray ja = new JSONArray();
			// Everything getTopics returns is copied into the array, so an empty library yields
			// {"topicNames":[]} and still a normal response.
			ja.addAll(glugModule().getBuiltinTopicLibrary().getTopics());

			JSONObject result = new JSONObject();
			result.put("topicNames", ja);

			// The hash is taken from the full JSON text, so two calls over the same library
			// contents give the same value.
			Response.ResponseBuilder builder = HTTPUtils.cacheHelper(request, result.toString().hashCode(), result) ;

			LOG.info("Glug service: GET /topics/builtin success");
			return builder.build();
		}
		catch (Exception x)
		{
			LOG.warn("failed to parse logging session cookie", x);
			return Response.serverError()
					.entity(makeErrorEntity("failed to parse logging session cookie " + x.getMessage()))
					.build();
		}
	}

	@GET
	@Path("/{topicName}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getTopic", response = Response.class, notes = "Get topic.")
	public Response getTopic(@ApiParam(value = "topicName", required = true) @PathParam("topicName") String topicName) throws IOException
	{
		LOG.info("Glug service: GET /{topicName} is called");
		BuiltinTopicLibrary topicLibrary = glugModule().getBuiltinTopicLibrary();

		try
		{
			LoggingTopic topic = topicLibrary.getTopic(topicName);
			// An unknown name comes back as null here and maps to a bare 404 with no body, not to
			// the 500 path below.
			if (null == topic)
			{
				return Response.status(Status.NOT_FOUND).build();
			}

			// The topic is serialized twice with fresh Gson instances; both give the same text, so
			// the hash matches the entity that is sent.
			Response.ResponseBuilder builder = HTTPUtils.cacheHelper(request , new Gson().toJson(topic).toString().hashCode(),new Gson().toJson(topic) ) ;

			LOG.info("Glug service: GET /{topicName} success");
			return builder.build();
		}
		catch (Exception x)
		{
			LOG.debug("failed to load logging topic", x);
			return Response.serverError()
				.entity(makeErrorEntity("failed to load logging topic " + x.toString())).build();
		}
	}
}
