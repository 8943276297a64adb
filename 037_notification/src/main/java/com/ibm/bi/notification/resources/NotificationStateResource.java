/*
 * Reads and writes the notification state of a report at /reports/{reportId}/notification_state,
 * where reportId must be at least 32 letters, digits, hyphens or underscores. GET builds a
 * NotificationState from the request and initializes it with the id and the caller's passport. PUT
 * receives the state already parsed from the request body and saves it under the id from the path.
 */
package com.ibm.bi.notification.resources;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.NotificationState;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification State resources
 *
 */
@Path("")
@Api(value="notification_state", description="Operations to get and set notification state of a report")
public class NotificationStateResource extends BaseResource
{
  private final static Logger logger = LoggerFactory.getLogger(NotificationStateResource.class);


  @GET
  @Path("/reports/{reportId:[-a-zA-Z0-9_]{32,}}/notification_state")
  @Produces("application/vnd.ibm.bi.notification-state+json")
  @ApiOperation(value="Get the state of a report notification", response = NotificationState.class)
  public NotificationState getNotificationState(
      @ApiParam(value="report identifier") @PathParam("reportId") String reportId)
          throws NotificationException
  {
    logger.trace("getNotificationState >{}<", reportId);

    NotificationState state = new NotificationState(request);
    // The passport comes from the cam_passport cookie and is null when that cookie is absent.
    state.initialize(reportId, getPassport());
    return state;
  }


  @PUT
  @Path("/reports/{reportId:[-a-zA-Z0-9_]{32,}}/notification_state")
  @Consumes("application/vnd.ibm.bi.notification-state+json")
  @Produces("application/vnd.ibm.bi.notification-state+json")
  @ApiOperation(value="Put the state of a report notification", response = NotificationState.class)
  public NotificationState putNotificationState(
      @ApiParam(value="report identifier") @PathParam("reportId") String reportId,
      @ApiParam(value="NotificationState") NotificationState state)
          throws NotificationException
  {
    logger.trace("putNotificationState >{}<", reportId);
    // The report id from the path decides where the state is saved; the same object is then echoed
    // back as the response body.
    state.save(reportId);
    return state;
  }
}
