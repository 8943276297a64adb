/*
 * Exposes notifications under /notifications as REST operations: sending one, listing those of the
 * current user, and reading, marking as read or deleting one by id. Each handler takes the
 * caller's passport (and, for sending, the XSRF token) from request cookies through BaseResource
 * and hands the work to the Notification model or to query commands. Listing is a two-step chain:
 * a CMSimpleQueryCommand for "~" resolves the current user's search path, and that path drives the
 * HTSQueryCommand whose results Notification.getNotifications turns into the returned array.
 */
package com.ibm.bi.notification.resources;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.commands.CMCommand;
import com.ibm.bi.notification.commands.CMSimpleQueryCommand;
import com.ibm.bi.notification.commands.HTSQueryCommand;
import com.ibm.bi.notification.models.Notification;
import com.ibm.bi.notification.utils.Dispatcher;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification Service resources
 *
 */
@Path("/notifications")
@Api(value="notifications", description="Operations to send and receive notifications")
public class NotificationResource extends BaseResource
{
  private final static Logger logger = LoggerFactory.getLogger(NotificationResource.class);


  // POST implementation ----------------------------------------------------

  @POST
  @Consumes("application/vnd.ibm.bi.notification+json")
  @Produces("application/vnd.ibm.bi.notification+json")
  @ApiOperation(value="Send a notification to a user", response=Notification.class)
  public Response send(Notification notification) throws NotificationException
  {
    logger.trace("send notfication to {}", notification.getRecipient());

    // Passes the caller's passport and XSRF token cookies; either is null when its cookie is
    // absent, and how that is handled is up to send.
    notification.send(getPassport(), getXsrfToken());

    // Answers 201 Created with the notification as body and a Location of the request URI plus the
    // id: for URI "/api/notifications" and id "abc" the location is "/api/notifications/abc".
    return getPOSTResponse(notification, String.format("%s/%s", getHttpRequest().getRequestURI(), notification.getId()));
  }

  @GET
  @Produces("application/vnd.ibm.bi.notification+json")
  @ApiOperation(value="Get the list of notifications sent to a user", response=Notification.class)
  @ApiParam(value="Boolean flag to filter only new notifications.")
  @DefaultValue("false")
  public Notification[] getNotifications(
      @ApiParam(value="Boolean flag to filter only new notifications." ) @DefaultValue("false") @QueryParam("unread-only") boolean unreadOnly,
      @ApiParam(value="Maximum number of notifications to retrieve" ) @DefaultValue("100") @QueryParam("max") long max,
      @ApiParam(value="Starting offset index to retrieve from" ) @DefaultValue("0") @QueryParam("offset") long offset,
      @ApiParam(value="Type of notifications" ) @DefaultValue("MESSAGE") @QueryParam("type") Notification.Type type)
          throws NotificationException
  {
    // set defaults
    unreadOnly = getParameter("unread-only", false);
    // As with unread-only just above, the injected query values are overwritten by getParameter,
    // which reads the raw request parameters with the same defaults. The Long defaults 100L and 0L
    // make it parse with Long.valueOf, so a non-numeric max or offset raises
    // NumberFormatException. type is not re-read and keeps its injected value.
    max = getParameter("max", 100L);
    offset = getParameter("offset", 0L);

    logger.trace("getNotifications unreadonly:{} max:{} offset:{} type:{}",new Object[]{unreadOnly, max, offset, type});

    // get the camid of current user
    CMCommand camIdCmd = new CMSimpleQueryCommand(Dispatcher.getURI(), getPassport(), "~", "searchPath");
    // Must run before getSearchPath, which reads the query's results.
    camIdCmd.executeCommand();

    // The first search path returned is used as the user's identifier in the HTSQueryCommand.
    String camId = camIdCmd.getSearchPath(0);
    HTSQueryCommand cmd = new HTSQueryCommand(Dispatcher.getURI(), getPassport(), camId, max, offset, type);
    // Executed here, so the command handed to Notification.getNotifications already holds its
    // results.
    cmd.executeCommand();

    // get the list of notifications
    return Notification.getNotifications(request, getPassport(), unreadOnly, cmd);
  }


  /**
   * Ids must be at least 32 characters of letters, digits, hyphens or underscores; shorter ids or
   * other characters do not match this route.
   */
  @GET
  @Path("/{notificationId:[-a-zA-Z0-9_]{32,}}")
  @Produces("application/vnd.ibm.bi.notification+json")
  @ApiOperation(value="Get the details of a notification", response=Notification.class)
  public Notification getNotification(
      @ApiParam(value="notification identifier") @PathParam("notificationId") String id)
          throws NotificationException
  {
    logger.trace("getNotification >{}<", id);
    Notification notification = new Notification(getPassport(), id, request);
    // Loads the notification by id first; initializeLinks then adds links built from the URL
    // returned by buildBaseURL.
    notification.initialize();
    notification.initializeLinks(buildBaseURL());
    return notification;
  }


  @PUT
  @Path("/{notificationId:[-a-zA-Z0-9_]{32,}}")
  @Produces("application/vnd.ibm.bi.notification+json")
  @ApiOperation(value="Mark the notification as read", response=Notification.class)
  public Notification markRead(
      @ApiParam(value="notification identifier") @PathParam("notificationId") String id)
          throws NotificationException
  {
    logger.trace("mark >{}< as read", id);
    Notification notification = new Notification(getPassport(), id, request);
    notification.initialize();
    // Marked only after initialize, so the returned object carries the loaded data; unlike
    // getNotification, no links are added.
    notification.markAsRead();
    return notification;
  }

  @DELETE
  @Path("/{notificationId:[-a-zA-Z0-9_]{32,}}")
  @ApiOperation(value="Delete the notification")
  public void delete(@ApiParam(value="notification identifier") @PathParam("notificationId") String id)
      throws NotificationException
  {
    logger.trace("delete >{}<", id);
    Notification notification = new Notification(getPassport(), id, request);
    // There is no initialize call: deletion works from the id and passport alone. The void return
    // makes JAX-RS answer 204 No Content.
    notification.delete();
  }
}
