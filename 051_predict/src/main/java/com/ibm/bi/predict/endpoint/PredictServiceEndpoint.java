/*
 * Defines the shared POST handler that subclasses reuse by supplying a name, a logger, a request
 * factory and a service framework. The handler first validates the body, and validation failures
 * return 400 with details. It then collects the locale and the servlet request and headers into
 * extraInfo, builds the requests with the factory and runs them with the framework. The
 * framework's own status code and body become the response. A BadParametersException maps to 400,
 * any other exception maps to 500, and the performance timer started at entry is always stopped.
 */
package com.ibm.bi.predict.endpoint;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.sa.api.error.ErrorResponseBuilder;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.LocaleUtil;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.validation.JsonValidator;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.concurrent.ConcurrentException;

@Api(value = "/predict_endpoint", description = "Base class for service endpoint.", hidden = true)
public abstract class PredictServiceEndpoint {
  protected abstract String serviceName();

  protected abstract Logger getLogger();

  protected abstract PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo,
      Locale locale);

  protected abstract PredictServiceFramework serviceFramework(Map<String, Object> extraInfo,
      Locale locale);

  /**
   * Subclasses can override if they support a POST JSON payload.
   *
   * @return Validator for type service.
   */
  protected JsonValidator getValidator() {
    // A null return means PredictServiceValidator skips validation and every body passes.
    return null;
  }

  /**
   * @param request The request.
   * @param httpServletRequest HTTP actual request
   * @param httpHeaders HTTP headers
   * @return The response.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "POST from this endpoint")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "Bad Request"),
      @ApiResponse(code = 500, message = "Internal Server Error") })
  public Response postRequest(
      @ApiParam(name = "request", required = true) final JSONObject request,
      @Context HttpServletRequest httpServletRequest,
      @Context HttpHeaders httpHeaders) throws ConcurrentException {
    // Paired with perfStop in the finally block, so the timer closes on validation failures and
    // exceptions too.
    getLogger().perfStart();
    try {
      getLogger().perfLog(String.format("%s: start POST request", serviceName()));
      getLogger().debug("Request::" + request.toString());
      PredictServiceValidator validator = new PredictServiceValidator(getValidator());
      Optional<JSONObject> validationResult = validator.validate(request);
      if (validationResult.isPresent()) {
        // The body holds the validator's result, {"details": {"failedValidation": [...]}}.
        return Response.status(400).type(MediaType.APPLICATION_JSON).entity(validationResult.get()).build();
      }

      Locale locale = LocaleUtil.getLocale(httpHeaders);
      Map<String, Object> extraInfo = new HashMap<>();
      // The same map is handed to the factory selector, the framework selector and each request,
      // so all of them can read the original HTTP request and headers.
      extraInfo.put("httpServletRequest", httpServletRequest);
      extraInfo.put("httpHeaders", httpHeaders);

      List<PredictServiceRequest> requests =
          requestsFactory(extraInfo, locale).getRequests(request, locale, extraInfo);
      getLogger().perfLog(String.format("%s: built requests", serviceName()));
      // All requests from one body run in a single framework call, which produces one combined
      // response.
      PredictServiceResponse response = serviceFramework(extraInfo, locale).run(requests, locale);
      getLogger().perfLog(String.format("%s: ran service", serviceName()));
      JSONObject responseBody = response.getResponseBody();
      getLogger().debug("Response::" + responseBody.toString());
      // The framework chooses the HTTP status, so a successful run need not return 200.
      return Response.status(response.getResponseCode().getCode()).entity(responseBody).build();
    } catch (BadParametersException e) {
      getLogger().error("{}: Parameters exception {}", serviceName(), e.getMessage(), e);
      return new ErrorResponseBuilder()
          .withStatus(Status.BAD_REQUEST)
          .withDeveloper("BadRequest")
          .withMessage("Error in parameters: " + e.getMessage()).build();
    } catch (Exception e) {
      getLogger().error("{}: Unknown error {}", serviceName(), e.getMessage(), e);
      return new ErrorResponseBuilder()
          .withStatus(Status.INTERNAL_SERVER_ERROR)
          .withMessage("Application error: " + e.getMessage())
          .build();
    } finally {
      getLogger().perfStop(String.format("%s: finished POST request", serviceName()));
    }
  }
}
