/*
 * Exposes list, create and delete operations for the smartsModule children of a content object,
 * with each request handled by helpers inherited from BaseModuleObject. Create and delete first
 * resolve a parent id from the store id and work under that parent, while list hands the store id
 * straight to its helper.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The template matches only ids whose first character is i, x or a dot and that have at least one
 * more character after it.
 */
@Path("/objects/{id:[ix.].+?}/smarts_modules")
@Api(value = "smarts_modules", description = "Operations on smartsModule")
public class SmartsModuleResource extends BaseModuleObject
{
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns a List of smartsModule")
    public Response listSmartsModules(@PathParam("id") String storeID, @QueryParam("tags") String tagForSwagger,
                                      @QueryParam("fields") FieldsQueryParam fields)
        throws Exception
    {
        // Unlike create and delete, listing passes the raw store id to the helper without first
        // resolving a parent id.
        return getSmartsModules(storeID);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Stores a new smartsModule")
    public Response addSmartsModule(@ApiParam(value = "Object definition.") JsonObject data,
                                    @PathParam("id") String storeID, @QueryParam("updateAction") String updateActionForSwagger)
        throws Exception
    {
        // The new module is stored under the resolved parent id, not directly under storeID.
        String parentId = getSmartsParentId(storeID);
        List<?> items = addObject(parentId, "smartsModule", data);
        return wrapPostResult(items);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes all the smarts Module objects")
    public Response deleteSmartsModules(@PathParam("id") String storeID, @QueryParam("force") Boolean forceForSwagger,
                                        @QueryParam("recursive") Boolean recursiveForSwagger)
        throws Exception
    {
        String parentId = getSmartsParentId(storeID);
        // The search path selects every smartsModule child of the parent, so deleteObjects removes
        // all of them in one call.
        PathBuilder path = new PathBuilder().id(parentId).children("smartsModule");
        return deleteObjects(path.toString());
    }
}
