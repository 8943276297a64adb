/*
 * Serves the /subscriptions REST endpoints that list, read, update and revoke subscriptions. Each
 * handler gets a RESTClient from the shared factory for the current request held by BaseResource
 * and passes the work to the Subscription model. The client is closed when the handler ends. Any
 * IOException from opening, using or closing the client becomes a ScheduleException carrying a
 * message key and, where there is one, the subscription id.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.Schedule;
import com.ibm.bi.platform.scheduling.models.Subscription;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "subscriptions", 
     description = "Operations to subscriptions")
@Path("/subscriptions")
public class SubscriptionResource extends BaseResource {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionResource.class);
    
    /**
     * A single factory serves every request; a separate client is built per call from
     * this.request, so no client is shared between requests.
     */
    private final RESTClientFactory clientFactory = RESTClientFactory.getInstance();
    
    @GET
    @Produces({"application/vnd.ibm.bi.platform.subscription+json"})
    @ApiOperation(value = "Retrieve all subscriptions", 
                  response = Schedule.class, responseContainer = "Array")
    public Subscription[] getAllSubscriptions() throws ScheduleException {
        logger.debug("#getAllSubscriptions: BaseResource.request = " + this.request);
        Subscription[] subscriptions;
        // Try-with-resources closes the client even when getSubscriptions throws, and an
        // IOException raised while closing is also caught below.
        try(RESTClient client = clientFactory.getClient(this.request)) {
            subscriptions = Subscription.getSubscriptions(client);
        } catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_retrieve_failed,e);
        }
        logger.trace("return getAllSubscriptions");
        return subscriptions;
    }
    /**
     * The path pattern admits only ids of five or more letters, digits, hyphens or underscores:
     * "ab_12" matches, while "ab12" (four characters) or "ab.12" never reach these methods.
     */
    @GET
    @Path("/{subscriptionId:[-a-zA-Z0-9_]{5,}}")
    @Produces({"application/vnd.ibm.bi.platform.subscription+json"})
    @ApiOperation(value = "Retrieve a subscription", response = Subscription.class)
    public Subscription getSubscription(
            @ApiParam("subscription object identifier") @PathParam("subscriptionId") String subscriptionId)
                    throws ScheduleException {
        logger.trace("getSubscription {}",subscriptionId);
        // The empty model is filled in place by initialize, and that same instance is returned.
        Subscription sub = new Subscription();
       
        try(RESTClient client = clientFactory.getClient(this.request)) {
            sub.initialize(client, subscriptionId);
        } catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_init_failed,e,subscriptionId);
        }
        
        logger.trace("return getSubscription");
        return sub;
    }
    @PUT
    @Path("/{subscriptionId:[-a-zA-Z0-9_]{5,}}")
    @Consumes({"application/vnd.ibm.bi.platform.subscription+json"})
    @Produces({"application/vnd.ibm.bi.platform.subscription+json"})
    @ApiOperation(value = "Update a subscription", response = Schedule.class)
    public Subscription update(
            @ApiParam("subscription object identifier") @PathParam("subscriptionId") String subscriptionId,
            @ApiParam("Subscription") Subscription subscription)
                    throws ScheduleException {
        logger.trace("getSubscription {}",subscriptionId);
        
        try(RESTClient client = clientFactory.getClient(this.request)) {
            // The request body is pushed to the server under the path id, so an id inside the body
            // does not choose the target; the same object is returned afterwards.
            subscription.update(client, subscriptionId);
        } catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_update_failed,e,subscriptionId);
        }
        logger.trace("return getSubscription");
        return subscription;
    }
    @DELETE
    @Path("/{subscriptionId:[-a-zA-Z0-9_]{5,}}")
    @Produces({"application/vnd.ibm.bi.platform.subscription+json"})
    @ApiOperation(value = "Revoke a subscription", response = Schedule.class)
    public Response delete(
            @ApiParam("subscription object identifier") @PathParam("subscriptionId") String subscriptionId)
                    throws ScheduleException {
        logger.trace("delete {}",subscriptionId);
        Subscription sub = new Subscription();
        
        try(RESTClient client = clientFactory.getClient(this.request)) {
            // A fresh Subscription is used only as the means of issuing the delete by id; its own
            // fields are not read here.
            sub.delete(client, subscriptionId);
        } catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_delete_failed,e,subscriptionId);
        }
        logger.trace("return delete");
        // Success is always a 200 response whose body is the literal empty JSON object {}, not the
        // deleted subscription.
        return Response.ok().entity("{}").build();
    }
}
