/*
 * Serves the current user's identity in three forms. The main endpoint queries Content Manager for
 * the "~~" session object and returns its identity list, with "_meta" removed, under "objects".
 * The deprecated "full" endpoint adds the SaCamService identity under "camIdentity". The
 * "internal" endpoint returns the SaCamService identity alone. Every response is built by
 * UserIdentityResponder, which adds a cookie-based Vary header and hour-long caching.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.restful.FieldsQueryParam;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SaCamService;
import com.ibm.bi.soap.services.SoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Api(value = "/users/~/identity", description = "user identity")
@Path("/users/~/identity")
public class UserIdentityResource extends BaseResource {

    private ContentManager cm;
    private SaCamService saCamService;
    private UserIdentityResponder responder;

    public UserIdentityResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
        super(servletRequest);
        // Both services are built on the bus set up by the base-class constructor. The responder
        // uses the base-class SOAP context.
        saCamService = new SaCamService(bus);
        this.cm = new ContentManager(servletRequest, bus);
        this.responder = new UserIdentityResponder(context, jaxrsRequest);
    }

    UserIdentityResource(HttpServletRequest servletRequest, BiBus bus, SoapContext context) throws Exception {
        super(servletRequest, null, bus, context);
    }

    @GET
    @ApiOperation("Get user identity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getIdentity() throws Exception {
        // getCMIdentity wraps the identity array under "objects", and allowNotFound is false.
        return responder.cmQueryResponse(getCMIdentity(), false);
    }

    JsonObject getCMIdentity() throws Exception {
        JsonObject result = new JsonObject();
        result.put("objects", getCMIdentityArray());
        return result;
    }

    JsonArray getCMIdentityArray() throws Exception {
        JsonArray identity = new JsonArray();
        // Asks only for each identity entry's id, searchPath and defaultName.
        FieldsQueryParam fields = new FieldsQueryParam("identity{id,searchPath,defaultName}");
        JsonObject result = cm.query("~~", fields, false, true);
        JsonArray items = result.getArray("objects");
        // An empty result leaves the identity array empty. Only the first returned session object
        // is read.
        if (!items.isEmpty()) {
            JsonObject session = items.getObject(0);
            identity = session.getArray("identity");
            for (Object o : identity) {
                JsonObject item = (JsonObject) o;
                // Each identity item is changed in place, so the returned array no longer has
                // "_meta".
                item.remove("_meta");
            }
        }

        return identity;
    }

    @GET
    @Path("full")
    @ApiOperation("Get user's full identity - include tenant info")
    @Produces({ MediaType.APPLICATION_JSON })
    @Deprecated
    public Response getFullIdentity() throws Exception {
        JsonObject result = new JsonObject();
        // Combines the Content Manager identity list under "identity" with the SaCamService
        // identity under "camIdentity".
        result.put("identity", getCMIdentityArray());
        result.put("camIdentity", getSaCamIdentity());
        return responder.fullResponse(result, false);
    }

    @GET
    @Path("internal")
    @ApiOperation("Get user's internal identity - include tenant info")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getInternalIdentity() throws Exception {
        return responder.internalResponse(getSaCamIdentity(), false);
    }

    JsonObject getSaCamIdentity() throws Exception {
        return (JsonObject)saCamService.getIdentity();
    }
}
