/*
 * REST endpoints for the single "module" child of a content-store object whose id is in the URL.
 * GET returns that module, PUT updates it or creates it if it is missing, and POST always adds a
 * new module child. All store access goes through helpers inherited from ModuleObject, so the id
 * pattern and the fixed class name "module" are what tie these handlers together.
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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The id must start with 'i', 'x' or '.', followed by at least one more character, so
 * "/objects/i123/module" matches but "/objects/abc/module" does not.
 */
@Path("/objects/{id:[ix.].+?}/module")
@Api(value = "module", description = "Operations on module")
public class ModuleResource extends ModuleObject {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns a module")
    public Response getModuleObject(@PathParam("id") String storeID, @QueryParam("fields") FieldsQueryParam fields) throws Exception {
        // The fields parameter is not passed on, and getModule receives only the id.
        return getModule(storeID);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update properties of a module object, if it doesnt exist.. it creates a new module.")
    public Response updateModule(
            @ApiParam(value = "Object definition.<p>For update, specifies properties to update. Must specify the type of the object that's being updated.") JsonObject data,
            @PathParam("id") String storeID,
            @QueryParam("updateAction") String updateActionForSwagger) throws Exception {
        String parentId = storeID;
        // Builds a search path for the module-class children of the given object, which
        // getObjectStoreID resolves to one store id or to null.
        PathBuilder path = new PathBuilder().id(parentId).children("module");
        String moduleId = getObjectStoreID(path.toString());
        // A null id means the object has no module child yet, so the request takes the create path
        // and returns the POST-style result instead of 204 No Content.
        if (moduleId == null) {
            // create a new module
            return createModuleObject(parentId, data);
        } else {
            // update the exiting module
            updateObjectProperties(moduleId, data);
            return noContent();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Stores a new module")
    public Response addModule(
            @ApiParam(value = "Object definition.") JsonObject data,
            @PathParam("id") String storeID,
            @QueryParam("updateAction") String updateActionForSwagger) throws Exception {
        // Same call as createModuleObject, so POST adds another module child even when one already
        // exists.
        List<?> items = addObject(storeID, "module", data);
        return wrapPostResult(items);
    }

    /**
     * Used only by the PUT create branch, so that a create via PUT returns the same response shape
     * as POST.
     */
    private Response createModuleObject(String parentID, JsonObject data) throws Exception {
        return wrapPostResult(addObject(parentID, "module", data));
    }

}
