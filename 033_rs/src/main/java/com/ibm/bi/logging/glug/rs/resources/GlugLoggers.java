/*
 * JAX-RS resource that reads and writes one JSON logging configuration, stored as the resource
 * "logging/loggingConfig.json" through the flipper REST helper from glugModule(). GET returns the
 * stored JSON if isValid accepts it, otherwise a default built by getDefaultConfigJSON; successful
 * reads go through HTTPUtils.cacheHelper with the content's hashCode. PUT and POST share one path:
 * capability check, size-limited parse, validation against the configernator's topic name tester,
 * then storing the re-serialized object. GET /current follows the first enabled logger to its
 * topic, either from the built-in library or from "logging/topics/<name>". Most read failures fall
 * back to the default configuration; a flipper error other than 404 gives a 500.
 */
package com.ibm.bi.logging.glug.rs.resources;

import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

import com.google.gson.Gson;
import com.ibm.bi.flipper.auth.CapabilityChecker;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.logging.glug.config.compat.LoggingTopic;
import com.ibm.bi.logging.glug.internal.GlugMessage;
import com.ibm.bi.logging.glug.internal.GsonFactory;
import com.ibm.bi.logging.glug.internal.LogEnabler;
import com.ibm.bi.logging.glug.internal.LoggingConfiguration;
import com.ibm.bi.logging.glug.internal.Messages;
import com.ibm.bi.logging.glug.internal.TopicType;
import com.ibm.bi.logging.glug.internal.ValidationResult;
import com.ibm.bi.logging.glug.rs.BaseGlugResource;
import com.ibm.bi.logging.glug.rs.FlipperRestException;
import com.ibm.bi.logging.glug.rs.internal.SizeLimitedInputStream;
import com.ibm.bi.logging.glug.rs.utils.HTTPUtils;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/logging")
@Api(value = "GlugLoggers", description = "Rest API for logging configuration.")
public class GlugLoggers extends BaseGlugResource
{
    private static final Logger LOG = LoggerFactory.getLogger(GlugLoggers.class);

    /**
     * Either capability is enough, because the check uses hasAnyCapability.
     */
    private static final String[] capabilities = { "canUseServerAdministrationTool", "canUseContentStoreTool"};

    /**
     * 200 * 1024l evaluates to 204800; the long suffix keeps the product long. It is passed as the
     * limit to SizeLimitedInputStream in the PUT handler.
     */
    private static long SIZE_LIMIT = 200 * 1024l;  //200KB

    /**
     * Injected by the container, or set through setTestRequest; it is passed to
     * HTTPUtils.cacheHelper with each successful GET body.
     */
    @Context
    private Request request;

    public GlugLoggers() {}

    public GlugLoggers(HttpServletRequest servletRequest)
    {
        // Forwards the servlet request with null as the base class's second argument.
        super(servletRequest, null);
    }

    /**
     * Setter for the request, used by tests
     *
     * @param request
     */
    public void setTestRequest(Request request)
    {
        this.request = request;
    }


    /**
     * Return the stored Glug logging configuration.
     * If it is missing or invalid, return the default Glug logging configuration.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(httpMethod = "GET", value = "getLoggingConfiguration", response = Response.class, notes = "Get logging configuration file.")
    public Response getLoggingConfiguration()
    {
        LOG.info("Glug service: GET /config/logging");
        // try-with-resources closes the stream from flipper on every exit path, including the
        // early default-config returns.
        try (InputStream inputStream = glugModule().getFlipperRestHelper().getResource("logging/loggingConfig.json"))
        {
            String resp = IOUtils.toString(inputStream);

            // isValid parses with Gson; a parse exception thrown there is caught by the generic
            // catch below, so malformed stored JSON also yields the default configuration with
            // status 200.
            if( !isValid(resp) )
            {
                LOG.warn("Invalid logging configuration from flipper. Load default " + resp);
                return Response.ok(getDefaultConfigJSON()).build();
            }
            else
            {
                // The body's hashCode is the value cacheHelper receives with the body, so an
                // unchanged stored configuration always gives the same value.
                ResponseBuilder rb = HTTPUtils.cacheHelper(request, resp.hashCode(), resp);
                LOG.info("Glug service: GET /config/logging success");
                return rb.build();
            }

        }
        catch (FlipperRestException e)
        {
            // 404 means no configuration has been stored yet, which is not an error here: the
            // client gets the default with 200.
            if( e.getStatusCode() == 404 )
            {
                LOG.warn("logging configuration not found, return empty/default configuration");
                return Response.ok(getDefaultConfigJSON()).build();
            }
            // Any other flipper status falls through to the 500 response after the try block.
            LOG.error("failed to read loggers from flipper", e);
        }
        catch(Exception e)
        {
            LOG.error("failed to read logging configuration from flipper", e);
            return Response.ok(getDefaultConfigJSON()).build();
        }
        return Response.serverError().entity(makeErrorEntity("failed to read logger definitions")).build();
    }

    /**
     * Builds a new LoggingConfiguration on each call, so the output is whatever
     * setupDefaultLogging produces serialized by the factory Gson.
     */
    String getDefaultConfigJSON()
    {
        LoggingConfiguration loggingConfig = new LoggingConfiguration();
        loggingConfig.setupDefaultLogging();
        Gson gson = GsonFactory.makeGson();
        return gson.toJson(loggingConfig);
    }

    /**
     * PUT /logging(JSON) <br>
     * 401: missing capability <br>
     * 400: invalid input <br>
     * 500: other errors <br>
     *
     * @param jsonInputStream
     *            logging configuration in JSON format
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "createOrUpdateLoggerFile", httpMethod = "PUT", notes = "Create or update the logging configuration file.", response = Response.class)
    @ApiResponses(@ApiResponse(code = 422, message = "Invalid logging configuration input."))
    public Response createOrUpdateLoggerFile(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Definition", required = true) InputStream jsonInputStream)
    {
        LoggingConfiguration loggingConfiguration;

        LOG.info("Glug service: PUT /config/logging");
        // capability check first
        CapabilityChecker capabilityChecker = new CapabilityChecker();
        // Checked before the body is touched, so a caller without either capability gets 401 and
        // nothing is parsed or stored.
        if( !capabilityChecker.hasAnyCapability(httpServletRequest, capabilities) )
        {
            // not been given the capability
            return Response.status(UNAUTHORIZED).entity(makeErrorEntity("user must be sysadmin or reportadmin")).build();
        }

        Gson gson = GsonFactory.makeGson();
        // The size-limited wrapper makes an oversized body fail while Gson reads it; that
        // exception lands in the catch below and becomes a 400.
        try ( InputStreamReader isReader = new InputStreamReader(new SizeLimitedInputStream(jsonInputStream, SIZE_LIMIT)) )
        {
            loggingConfiguration = gson.fromJson(isReader, LoggingConfiguration.class);
            // The tester decides which topic names testValidity accepts.
            Predicate<String> topicNameTester = glugModule().getGlugConfigernator().buildTopicNameTester();
            ValidationResult res = loggingConfiguration.testValidity(topicNameTester);
            if (!res.isOk())
            {
                LOG.error("invalid logging configuration input, " + res.toString());
                // The 400 body is the serialized ValidationResult, so clients receive the list of
                // validation messages rather than a plain error entity.
                return Response.status(Response.Status.BAD_REQUEST).entity(gson.toJson(res)).build();
            }
        }
        catch (Exception e)
        {
            LOG.error("invalid logging configuration input", e);
            // Read, size and parse failures are reported in the same ValidationResult shape as
            // validation failures, with the exception's simple class name and message as details.
            ValidationResult res = new ValidationResult(false);
            GlugMessage msg = new GlugMessage(Messages.CFG_READ_OR_PARSE_ERROR);
            msg.addDetail(e.getClass().getSimpleName());
            msg.addDetail(e.getMessage());
            res.addMessage(msg);
            return Response.status(Response.Status.BAD_REQUEST).entity(gson.toJson(res)).build();
        }
        try
        {
            // The parsed object is serialized again instead of storing the raw body, so only what
            // Gson mapped onto LoggingConfiguration is written.
            int sc = glugModule().getFlipperRestHelper().updateResource("logging/loggingConfig.json",
                    IOUtils.toInputStream(gson.toJson(loggingConfiguration)));
            LOG.info("Glug service: PUT /config/logging success");
            // The status code returned by the flipper helper is passed straight through to the
            // client.
            return Response.status(sc).build();
        }
        catch (Exception x)
        {
            LOG.warn("error occured when updating logging configuration", x);
            // Storage failures give 500 with the exception message as the error entity.
            return Response.serverError().entity(makeErrorEntity(x.getMessage())).build();
        }
    }

    /**
     * POST /logging(JSON), same as PUT <br>
     * 401: missing capability <br>
     * 400: invalid input <br>
     * 500: other errors <br>
     *
     * @param jsonInputStream
     *            logging configuration in JSON format
     * @throws IOException
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "createLoggerFile", httpMethod = "POST", notes = "Create or update the logging configuration file.", response = Response.class)
    @ApiResponses(@ApiResponse(code = 422, message = "Invalid logging configuration input."))
    public Response createLoggerFile(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Definition", required = true) InputStream jsonInputStream)
                    throws IOException
    {
        LOG.info("Glug service: POST /config/logging");
        // Delegates fully, so POST has the same capability check, limits and status codes as PUT.
        return createOrUpdateLoggerFile(httpServletRequest, jsonInputStream);
    }

    /**
     * get current enabled topic
     * GET /current
     *
     * @return result: current enabled topic name and its loggers
     */
    @GET
    @Path("/current")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "getCurrentLoggingConfigurationInfo", httpMethod = "GET", notes = "Get current active logging configuration info.", response = Response.class)
    @ApiResponses({ @ApiResponse(code = 200, message = "Returns object indicating current enabled topic and its loggers.") })
    public Response getCurrentLoggingConfiguration()
    {
        LOG.info("Glug service: GET /current");
        // A 404 from this read is handled by the FlipperRestException catch and returns the
        // default configuration.
        try (InputStreamReader isReader = new InputStreamReader(glugModule().getFlipperRestHelper().getResource("logging/loggingConfig.json")); )
        {
            LoggingConfiguration config = GsonFactory.makeGson().fromJson(isReader, LoggingConfiguration.class);
            // A stored configuration with no enabled loggers counts as the default, so the default
            // JSON is returned.
            if(config.getEnabledLoggers().isEmpty())
            {
                // current empty config file in flipper is considered as the default config
                config.setupDefaultLogging();
                return Response.ok(getDefaultConfigJSON()).build();
            }
            // Only the first enabled logger is considered; the same rule is used by isValid.
            LogEnabler current = config.getEnabledLoggers().get(0);
            // A null entry or a blank topic name gives 404 with no body.
            if( current == null || StringUtils.isBlank(current.getTopicName()) ) {
                return Response.status(Status.NOT_FOUND).build();
            }
            else
            {
                String topicName = current.getTopicName();
                TopicType type = current.getTopicType();
                //TODO find out if built-in topic has diff from code
                if( type.equals(TopicType.BUILTIN) || type.equals(TopicType.UNSPECIFIED) )
                {
                    BuiltinTopicLibrary topicLibrary = glugModule().getBuiltinTopicLibrary();
                    LoggingTopic topic = topicLibrary.getTopic(topicName);
                    if( topic == null || StringUtils.isBlank(topic.getTopicName()) )
                    {
                        return Response.status(Status.NOT_FOUND).build();
                    }
                    else
                    {
                        // The topic is serialized with a plain Gson instance, not GsonFactory, and
                        // the hash of that JSON string is the value given to cacheHelper.
                        ResponseBuilder rb = HTTPUtils.cacheHelper(request, new Gson().toJson(topic).toString().hashCode(), new Gson().toJson(topic));
                        LOG.info("Glug service: GET /current succcess");
                        return rb.build();
                    }
                }
                // A missing custom topic file raises FlipperRestException with 404, which the
                // outer catch turns into the default configuration, not a 404 response.
                if( type.equals(TopicType.CUSTOM) )
                {
                    try(InputStream inputStream = glugModule().getFlipperRestHelper()
                        .getResource("logging/topics/" + topicName))
                    {
                        String topicJson = IOUtils.toString(inputStream);
                        ResponseBuilder rb = HTTPUtils.cacheHelper(request, topicJson.hashCode(), topicJson);
                        return rb.build();
                    }
                }
            }
        }
        catch (FlipperRestException e)
        {
            // Same fallback as the top-level GET: no stored configuration means the default with
            // 200.
            if( e.getStatusCode() == 404 )
            {
                LOG.warn("logging configuration not found, return empty/default configuration");
                return Response.ok(getDefaultConfigJSON()).build();
            }
            LOG.warn("failed to read loggers from flipper", e);
        }
        catch(Exception e)
        {
            LOG.error("failed to read logging configuration from flipper", e);
            return Response.ok(getDefaultConfigJSON()).build();
        }
        // Reached after a non-404 flipper error, or when the topic type is none of BUILTIN,
        // UNSPECIFIED or CUSTOM.
        return Response.serverError().entity(makeErrorEntity("failed to read logger definitions")).build();
    }

    /**
     * test if data is valid Logging Configuration
     * @param data
     */
    private boolean isValid(String data)
    {
        // Null, empty or whitespace-only data is rejected before parsing.
        if( StringUtils.isBlank(data) )
        {
            return false;
        }
        // Parse errors are not caught here; they propagate to the caller.
        LoggingConfiguration config = GsonFactory.makeGson().fromJson(data, LoggingConfiguration.class);
        if( CollectionUtils.isEmpty(config.getEnabledLoggers()) )
        {
            return false;
        }
        // Valid means at least one enabled logger and the first one has a non-blank topic name;
        // later entries are not checked.
        LogEnabler current = config.getEnabledLoggers().get(0);
        if( current == null )
        {
            return false;
        } else {
            if( StringUtils.isBlank(current.getTopicName()))
            {
                return false;
            }
        }
        return true;
    }

}
