/*
 * Converts SOAP failures into JSON HTTP responses, using the status code the exception carries. A
 * CAM fault sends its details object as the body, without errorCode and severity. It also adds an
 * X-CAM-Location header that points the client at either the credentials resource or the login
 * resource. Recoverable login prompts are further reduced to a single message. Other SOAP
 * exceptions send their message string as the body. In both cases a SoapContext attached to the
 * request, if any, saves its state into the response before it is built.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.CamException;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.utilities.LoginSoapContext.CAMAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class SoapExceptionMapper implements ExceptionMapper<SoapException> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoapExceptionMapper.class);

    private HttpServletRequest request;
    /**
     * Both are injected per request through the constructor; the X-CAM-Location header is written
     * straight to this response, outside the returned ResponseBuilder.
     */
    private HttpServletResponse response;

    public SoapExceptionMapper(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse) {
        this.request = servletRequest;
        this.response = servletResponse;
    }

    @Override
    public Response toResponse(SoapException exception) {
        Object entity;
        //builds a JsonObject containing faultbody for cam fault (type = CamException)
        if (exception instanceof CamException) {
            // The casts below rely on CAM fault details being a JsonObject.
            entity = exception.getErrorDetails();
            // remove the error code and severity from the fault object
            ((JsonObject) entity).remove("errorCode");
            ((JsonObject) entity).remove("severity");
            // tell the client where to go next through an extra header
            CAMAction action = getCamActionFromFault(exception);
            // Only the generateTC action sends the client to the credentials resource; no action,
            // an unrecognised one or any other action sends it to login.
            if (action != null && action.equals(CAMAction.generateTC)) {
                // With context path "/bi", servlet path "/v1" and no X-Original-URI attribute, the
                // header becomes "/bi/v1/users/~/credentials".
                response.addHeader("X-CAM-Location", buildBaseURL() + "/users/~/credentials");
            }
            else {
                response.addHeader("X-CAM-Location", buildBaseURL() + "/login");
            }
            //Removes all unneccesary fields from fault for login prompts
            if (isLoginPrompt((JsonObject) entity)) {
                // Runs after the header is chosen, so sanitising never changes which location is
                // sent.
                sanitizeFault((JsonObject) entity);
            }
        }
        else {
            // Non-CAM exceptions send only their message text as the JSON entity.
            entity = exception.getMessage();

        }
        //Build a json error response with the errorDetails

        LOGGER.trace("fault is" + entity);

        SoapContext context = SoapContext.getRequestInstance(request);

        ResponseBuilder responseBuilder = Response.status(exception.getStatusCode()).entity(entity)
            .type(MediaType.APPLICATION_JSON);

        if (context != null) {
            // Lets the request's SoapContext save its state into the response builder before the
            // response is built.
            return context.saveState(responseBuilder).build();
        }
        return responseBuilder.build();
    }

    /**
     * Inspect ErrorDetails for CAM action from fault
     *
     * @return {@link CAMAction}
     */
    private CAMAction getCamActionFromFault(SoapException exception) {
        JsonObject fault = (JsonObject) exception.getErrorDetails();
        // Both promptInfo and its displayObjects must be present, otherwise no action is found and
        // null is returned.
        if (fault.containsKey("promptInfo") && fault.getObject("promptInfo").containsKey("displayObjects")) {
            JsonArray displayObjects = fault.getObject("promptInfo").getArray("displayObjects");
            for (Object o : displayObjects) {
                JsonObject obj = (JsonObject) o;
                // The name match ignores letter case, but valueOf needs the value to match a
                // CAMAction constant name exactly.
                if (obj.containsKey("name") && "h_CAM_action".equalsIgnoreCase(obj.getString("name"))) {
                    // An unknown value throws IllegalArgumentException, which is swallowed so the
                    // scan moves on to the next display object.
                    try {
                        return CAMAction.valueOf(obj.getString("value"));
                    }
                    catch (IllegalArgumentException iae) {
                        // just return null below this
                    }
                }
            }
        }

        return null;
    }

    private String buildBaseURL() {
        // A request attribute named X-Original-URI, when set, is used as the entire base in place
        // of the context and servlet paths.
        String original = (String) request.getAttribute("X-Original-URI");
        if (original != null) {
            return original;
        }

        StringBuilder buf = new StringBuilder();
        buf.append(request.getContextPath());
        buf.append(request.getServletPath());
        return buf.toString();
    }

    /**
     * Determines if a fault contains a prompt
     *
     * @return boolean
     */
    private boolean isLoginPrompt(JsonObject fault) {
        if (fault != null && fault.containsKey("errorCodeString") && fault.getString("errorCodeString") != null) {
            // Only the code camAuthUserRecoverable, in any letter case, counts as a login prompt;
            // a missing or null errorCodeString gives false.
            boolean result = "camAuthUserRecoverable".equalsIgnoreCase(fault.getString("errorCodeString"));
            LOGGER.trace("isLoginPrompt returnning {}", result);
            return result;
        }
        LOGGER.trace("isLoginPrompt returnning false");
        return false;
    }

    /**
     * Replaces the messages of a CAM fault with a single message built from the
     * prompt captions, or from the first existing message when there are no captions.
     *
     * @param fault JsonObject
     */
    private void sanitizeFault(JsonObject fault) {
        String captions = "";
        if (fault != null && fault.containsKey("promptInfo") && fault.getObject("promptInfo") != null
            && fault.getObject("promptInfo").containsKey("captions")
            && fault.getObject("promptInfo").getArray("captions") != null) {
            // Concatenate and set captions in promptInfo as messageString
            JsonArray messages = fault.getObject("promptInfo").getArray("captions");
            for (int i = 0; i < messages.size(); i++) {
                // Each caption is followed by a space, so the captions "User ID:" and "Password:"
                // give "User ID: Password: " with a trailing space.
                captions += messages.getString(i) + " ";
            }
        }
        // Messages are rewritten only when the fault already has at least one message; otherwise
        // the collected captions are discarded and the fault is left unchanged.
        if (fault != null && fault.containsKey("messages") && fault.getArray("messages") != null
            && fault.getArray("messages").size() >= 1) {
            if (captions.isEmpty()) {
                // With no captions, the first message's messageString becomes the sole message.
                captions = fault.getArray("messages").getObject(0).getString("messageString");
            }
            JsonObject messageObject = new JsonObject();
            messageObject.put("messageString", captions);

            JsonArray messages = new JsonArray();
            messages.add(messageObject);

            // Replaces the whole messages array, so every other message and any field besides
            // messageString is dropped.
            fault.put("messages", messages);
        }
    }
}
