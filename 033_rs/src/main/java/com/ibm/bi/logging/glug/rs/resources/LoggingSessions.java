/*
 * Serves the /sessions REST endpoints that start, report, extend and end a logging session carried
 * in the "ba-logging-session" cookie. POST reads a duration from a JSON body through readDuration
 * and readNumber, clamps it, creates a LoggingCookie, and returns that cookie as a Set-Cookie and
 * as JSON from buildResponse. GET parses the cookie and returns the same JSON through
 * HTTPUtils.cacheHelper, so a matching conditional request can be answered without a body. PUT
 * renews the parsed cookie through LoggingCookie.update, and DELETE issues a zero-length cookie.
 * Only POST and PUT check the config flag that allows session logging.
 */
package com.ibm.bi.logging.glug.rs.resources;

import com.ibm.bi.logging.glug.rs.BaseGlugResource;
import com.ibm.bi.logging.glug.rs.utils.HTTPUtils;
import com.ibm.bi.logging.glug.support.LoggingCookie;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sessions")
@Api(value = "LoggingSessions", description = "Rest API for session logging")
public class LoggingSessions extends BaseGlugResource {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingSessions.class);

    /**
     * Clamp bounds for any requested duration: 30 seconds up to one hour (3600 seconds).
     */
    static final int MIN_DURATION_SEC = 30;
    static final int MAX_DURATION_SEC = 60 * 60;

    /**
     * Accepted input keys for the duration; durationSec is also the output key written by
     * buildResponse.
     */
    private static final String DURATION_SEC = "durationSec";
    private static final String DURATION_MIN = "durationMin";

    private static final String EXPIRY = "expiry";
    private static final String SESSIONID = "sessionID";

    /**
     * Injected per request and used only by GET to evaluate conditional headers against the ETag.
     */
    @Context
    private Request request;

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(httpMethod = "POST", value = "createSession", response = Response.class, notes = "Create an session cookie.")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Started session logging."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Request is invalid."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Session logging is not allowed.")
        })
    public Response createSession(InputStream requestBodyStream) throws IOException {
        LOG.info("Glug service: POST /sessions");
        // The config check comes before the body is read, so a disabled service answers 403 even
        // for a malformed body.
        if (!glugModule().getLoggingSystemConfig().isSessionLoggingEnabled()) {
            return Response.status(Status.FORBIDDEN).entity(makeErrorEntity("Session logging is not allowed.")).build();
        }

        try {
            JSONObject jo = JSONObject.parse(requestBodyStream);
            // An IllegalArgumentException from readDuration and an IOException from parsing are
            // both turned into 400 by the catch below.
            final int duration = readDuration(jo);

            LoggingCookie cookie = LoggingCookie.makeNew(duration);
            // The cookie's max-age equals the clamped duration, so the client drops it when the
            // session ends; path, domain and comment are null and the cookie is not secure-only.
            NewCookie newCookie = new NewCookie("ba-logging-session", cookie.toEncodedString(), null, null, null, duration, false);

            JSONObject result = buildResponse(duration, cookie.getExpiry(), cookie.getSessionId());
            LOG.info("Glug service: POST /sessions success");
            return Response.ok(result).cookie(newCookie).build();

        } catch (IllegalArgumentException | IOException x) {
            LOG.warn("createSession(), exception occured", x);
            // serverError() is overridden by status(BAD_REQUEST), so the reply is 400 with the
            // exception message.
            return Response.serverError().status(Response.Status.BAD_REQUEST).entity(makeErrorEntity(x.getMessage())).build();
        }
    }

    /**
     * Given a json object that contains a duration value, read that value and verify
     * that it conforms to our requirements or modify the value as appropriate.
     *
     * @param jo The JSONObject that describes the duration.
     * @return An integer value in seconds.
     * @throws IllegalArgumentException If a value could not be parsed.
     */
    static int readDuration(JSONObject jo) throws IllegalArgumentException {
        // A one-element array acts as an out-parameter for readNumber; -1 is only a placeholder,
        // because a false return leads to the throw.
        int value[] = new int[] { -1 };
        // durationSec wins; durationMin is consulted only when durationSec is absent or
        // unreadable, and it is scaled by 60, so {"durationMin": 2.5} gives 150 seconds.
        if (!readNumber(jo, DURATION_SEC, 1, value) &&
            !readNumber(jo, DURATION_MIN, 60, value)) {
            throw new IllegalArgumentException("missing or invalid duration");
        }

        // For example, 7200 becomes 3600, 10 becomes 30, and 0 or any negative number becomes 30.
        int result = Integer.min(value[0], MAX_DURATION_SEC);
        result     = Integer.max(result,   MIN_DURATION_SEC);
        return result;
    }

    /**
     * Extract a number from a JSONObject.
     *
     * @param  jo The JSONObject that might have a number within it.
     * @param  key The key to look for within 'jo'.
     * @param  secsPerUnit The number of seconds per unit for this key.
     * @param  result Where to store the result if successful.
     * @return True if a result was stored; otherwise false.
     */
    static boolean readNumber(JSONObject jo, String key, int secsPerUnit, int result[]) {
        Object o = jo.get(key);
        // Both an absent key and a JSON null yield false, which lets the caller try the next key.
        if (o == null) {
            return false;
        }

        if (o instanceof String) {
            String val = (String)o;

            double dbl = NumberUtils.toDouble(val, -1.0);
            if (dbl <= -1.0) {
                return false;
            }

            // The cast truncates toward zero: "1.5" with 60 seconds per unit gives 90, and "0.9"
            // with 1 gives 0, which readDuration then raises to 30.
            result[0] = (int)(dbl * secsPerUnit);
            return true;
        }

        if (o instanceof Number) {
            // Numeric values are not range-checked here; negative or oversized results are left
            // for readDuration to clamp, since the int cast saturates at Integer.MAX_VALUE.
            result[0] = (int)(((Number)o).doubleValue() * secsPerUnit);
            return true;
        }

        // Other value types, such as booleans or nested objects, count as unreadable.
        return false;
    }

    @GET
    @Path("/current")
    @Produces("application/json")
    @ApiOperation(httpMethod = "GET", value = "getCurrentSessionInfo", response = Response.class, notes = "Get current active session info.")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Returns object indicating session duration or message indicating session logging is not currently enabled."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Failed to parse logging session cookie.")
        })
    public Response getCurrentSessionInfo(
        @ApiParam(value = "ba-logging-session", required = true) @CookieParam("ba-logging-session") String cookieValue
    ) throws IOException {
        LOG.info("Glug service: GET /sessions/current");
        // A missing cookie is answered with status 200 and a message entity, not an error status.
        if (StringUtils.isEmpty(cookieValue)) {
            return Response.status(Status.OK).entity(makeErrorEntity("No active session.")).build();
        }

        try {
            LoggingCookie logCookie = LoggingCookie.parseCookie(cookieValue);

            // The reported duration comes from the cookie itself and is not clamped again here.
            JSONObject result = buildResponse(logCookie.getDurationSeconds(), logCookie.getExpiry(), logCookie.getSessionId());
            // The ETag is the hash of the JSON text, so identical session info yields the same tag
            // and a repeat request may get a 304 instead of a body.
            Response.ResponseBuilder builder = HTTPUtils.cacheHelper(request, result.toString().hashCode(), result);
            LOG.info("Glug service: GET /sessions/current success");
            return builder.build();
        } catch (Exception x) {
            LOG.warn("failed to parse logging session cookie", x);
            return Response.serverError().status(Response.Status.BAD_REQUEST).entity(makeErrorEntity("failed to parse logging session cookie " + x.getMessage())).build();
        }
    }

    @DELETE
    @Path("/current")
    @Produces("application/json")
    @ApiOperation(httpMethod = "DELETE", value = "disableSession", response = Response.class, notes = "Set current active session to be expired.")
    public Response disableSession() throws IOException {
        LOG.info("Glug service: DELETE /sessions/current");
        // No existing cookie is read: a fresh cookie with zero duration and max-age 0 tells the
        // client to discard its session cookie.
        LoggingCookie cookie = LoggingCookie.makeNew(0);
        NewCookie newCookie = new NewCookie("ba-logging-session", cookie.toEncodedString(), null, null, null, 0, false);

        LOG.info("Glug service: DELETE /sessions/current success");
        // The reply is 204 No Content that carries only the Set-Cookie header.
        return Response.noContent().cookie(newCookie).build();
    }

    @PUT
    @Path("/current")
    @Produces("application/json")
    @ApiOperation(httpMethod = "PUT", value = "resetSession", response = Response.class, notes = "Reset current active session's timer to extend its expiration.")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No active session to update."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Session logging is not allowed."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Failed to parse logging session cookie.")
        })
    public Response resetSession(
        @ApiParam(value = "ba-logging-session", required = true) @CookieParam("ba-logging-session") String cookieValue
    ) throws IOException {
        LOG.info("Glug service: PUT /sessions/current");
        // The config check runs before the cookie check, so a disabled service answers 403 even
        // when no cookie is sent.
        if (!glugModule().getLoggingSystemConfig().isSessionLoggingEnabled()) {
            return Response.status(Status.FORBIDDEN).entity(makeErrorEntity("session logging is not allowed.")).build();
        } else if (StringUtils.isEmpty(cookieValue)) {
            // A missing cookie answers 404 with a message body.
            return Response.status(Status.NOT_FOUND).entity(makeErrorEntity("active session not found")).build();
        }

        try {
            LoggingCookie logCookie = LoggingCookie.parseCookie(cookieValue);

            // update derives a new cookie from the parsed one; the max-age comes from the original
            // cookie's duration, while the JSON body reports the updated cookie's values.
            LoggingCookie cookie = LoggingCookie.update(logCookie);
            NewCookie newCookie = new NewCookie("ba-logging-session", cookie.toEncodedString(), null, null, null, logCookie.getDurationSeconds(), false);
            JSONObject result = buildResponse(cookie.getDurationSeconds(), cookie.getExpiry(), cookie.getSessionId());
            LOG.info("Glug service: PUT /sessions/current success");
            return Response.ok(result).cookie(newCookie).build();
        } catch (Exception x) {
            LOG.warn("failed to parse logging session cookie", x);
            return Response.serverError().status(Response.Status.BAD_REQUEST).entity(makeErrorEntity("failed to parse logging session cookie " + x.getMessage())).build();
        }
    }

    /**
     * @param durationSeconds The number of seconds duration of the response.
     * @return A JSONObject that contains various fields of information about the session.
     */
    static JSONObject buildResponse(int durationSeconds, long expiry, String sessionId) {
        // The reply always holds the same three keys: durationSec, expiry and sessionID, with
        // values taken as given.
        JSONObject result = new JSONObject();
        result.put(DURATION_SEC, durationSeconds);
        result.put(EXPIRY, expiry);
        result.put(SESSIONID, sessionId);
        return result;
    }
}
