package com.ibm.bi.admin.resources.casi.endpoints;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.resources.casi.service.CaSiBaseResource;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Social Insights endpoints
 *
 */
public class CaSiSubscriptionResource extends CaSiBaseResource {
  private static final  Logger LOG = LoggerFactory.getLogger(CaSiSubscriptionResource.class);
  private static final String[] SUBSCRIPTION_POST = { "subscriptionId", "defaultName" };

  /**
   * Constructor
   * @param servletRequest servletRequest
   * @param jaxrsRequest   jaxrsRequest
   * @throws Exception if it failed to create the resource
   */
  public CaSiSubscriptionResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }

  /**
   * Create Social Insights subscription object into CM.
   *
   * @param objectIn  The input request.
   * @return Response Http Response
   * @throws Exception if it failed to create a Social Insights subscription
   */
  public Response createSubscription(
      @ApiParam(value = "The si subscription details", required = true) JsonObject objectIn) throws Exception {
    EndpointProperty endPoint = new EndpointProperty("CREATE", "/social_insights/subscription");
    String errorMsg = validatePostPayload(objectIn, SUBSCRIPTION_POST);
    if (errorMsg != null) {
      LOG.error("createSubscription - bad request : {}", errorMsg);
      return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
    }
    return subscriptionService.createSubscription(this, objectIn, endPoint);
  }
}
