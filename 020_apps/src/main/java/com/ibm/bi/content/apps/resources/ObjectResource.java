/*
 * JAX-RS resource for content-store objects addressed by id. It reads properties, lists children,
 * reads permissions, deletes one or many objects, updates or moves an object, adds or copies into
 * a folder, and hands package, history and output paths to sub-resources. Handlers turn ids into
 * search paths with PathBuilder and then either call inherited helpers or call contentManager on a
 * fresh BiBus. Most parameters ending in "ForSwagger" are not read; the values are read again from
 * the raw request through getArrayQueryParam, getBooleanQueryParam or servletRequest. Payload and
 * parent checks throw a 400 RestException before any move, copy or rename call reaches the store.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.application.IPFPathOverrideFilter;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.apps.resources.subresources.HistoryResource;
import com.ibm.bi.content.apps.resources.subresources.OutputResource;
import com.ibm.bi.content.apps.resources.subresources.PackageResource;
import com.ibm.bi.content.apps.utils.CmRest;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * It implements the content operations on object IDs.
 *  
 */
@Path("/objects")
@Api(value = "objects", description = "Operations on object IDs")
@IPFPathOverrideFilter
public class ObjectResource extends BaseResource {

    @GET
    @Path("/{id:[ix.].+?}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns properties of specified object")
    public Response getObjectProperties(
            @PathParam("id") String storeID, 
            @QueryParam("fields") FieldsQueryParam fieldsForSwagger,
            @QueryParam("schemaInfo") Boolean schemaInfoForSwagger) throws Exception {
        // Converts the id into a search path; the fields and schemaInfo parameters are not passed
        // on, and the second argument is null.
        String path = PathBuilder.fromId(storeID);
        return getSingleCMObject(path, null);
    }

    @GET
    @Path("/{id:[ix.].+?}/items")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns content of specified object")
    public Response getItems(@PathParam("id") String storeID,
                             @QueryParam("fields") FieldsQueryParam fieldsForSwagger,
                             @QueryParam("nav_filter") Boolean navfilterForSwagger,
                             @QueryParam("types") String typesForSwagger,
                             @QueryParam("tags") String tagForSwagger) throws Exception {
        // Starts from every direct child of the object; the filters below are then chained onto
        // this path.
        PathBuilder path = new PathBuilder().id(storeID).children("*");
        String[] types = getArrayQueryParam("types");
        // An explicit types list replaces the default exclusion completely, so "types=model" does
        // return models, while no types parameter hides model, packageConfiguration, drillPath and
        // baseModule.
        if(types != null){
        	path.oneOf("@objectClass",types);
        } else {
        	path.noneOf("@objectClass","model","packageConfiguration","drillPath", "baseModule");
        }
        // The navigation filter is added only when nav_filter reads as true.
        if (getBooleanQueryParam("nav_filter")) { // check and add navigation filter
            path.navigationFilter();
        }	
        // A tags list is chained after the class filter, keeping children whose @tags value is one
        // of the given tags.
        String[] tags = getArrayQueryParam("tags");
        if(tags != null){
        	path.oneOf("@tags",tags);
        }
        return getCMObjects(path.toString());
    }

    @GET
    @Path("/{id:[ix.].+?}/permissions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns the user's permissions",
        response = JsonObject.class)
    public Response getObjectPermissions(@PathParam("id") String storeID) throws Exception {
        // try-with-resources closes CmRest when the method returns, so the body is read into the
        // response before the block exits.
        try (CmRest cmRest = new CmRest(servletRequest)) {
            int status = cmRest.getObjectProperty(storeID, "permissions");
            // On 200 the body is returned as a JSON array; any other status is passed through
            // unchanged with the raw body text wrapped as {"error": text}.
            if (status == Status.OK.getStatusCode()) {
                return Response.ok(cmRest.getResponseAsJsonArray()).build();
            } else {
                JsonObject error = new JsonObject();
                error.put("error", cmRest.getResponseAsString());
                return Response.status(status).entity(error).build();
            }
        }
    }

    @DELETE
    @Path("/{id:[ix.].+?}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes an object")
    public Response deleteObject(@PathParam("id") String storeID,
            @QueryParam("force") Boolean forceForSwagger,
            @QueryParam("recursive") Boolean recursiveForSwagger) throws Exception {
        BiBus bus = getNewBiBus();
        JsonArray objects = new JsonArray(new Object[]{PathBuilder.fromId(storeID)});
        // delete returns the number of objects removed, which is cast to Long and passed to
        // wrapCount.
        Long count = (Long) bus.contentManager.delete(objects, buildDeleteOptions());
        return wrapCount(count);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Bulk delete")
    public Response deleteObjects(@QueryParam("ids")
                                  @ApiParam(value = "Comma-separated list of object ids", required = true)
                                  String idsForSwagger,
                                  @QueryParam("force") Boolean forceForSwagger,
                                  @QueryParam("recursive") Boolean recursiveForSwagger) throws Exception {
        // Read from the raw request; the BiBus is created before the null check, so a missing ids
        // parameter still builds one before the 400 is thrown.
        String ids = servletRequest.getParameter("ids");
        BiBus bus = getNewBiBus();
        if (ids == null) {
            throw new RestException(Status.BAD_REQUEST.getStatusCode(), new ContentMessage(MessageKeys.MISSING_FIELD, "ids"));
        }
        JsonArray objects = new JsonArray();
        // A plain split on commas, so "a,,b" yields "a", "" and "b", and the empty id is still
        // passed through fromId.
        for(String id: ids.split(",")) objects.add(PathBuilder.fromId(id));  
        Long count = (Long) bus.contentManager.delete(objects, buildDeleteOptions());
        return wrapCount(count);
    }

    @PUT
    @Path("/{id:[ix.].+?}")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update or move object")
    public Response updateObject(
            @ApiParam(value = "Object definition.<p>For update, specifies properties to update. Must spicify the type of the object that's being updated.<p>For move request, should only include parent id.") JsonObject data,
            @PathParam("id") String storeID, 
            @QueryParam("updateAction") String updateActionForSwagger) throws Exception {
        // The presence of a "parent" array decides the action: without it the payload is a
        // property update, with it the request is a move.
        JsonArray parent = data.getArray("parent");
        if (parent == null) {
            updateObjectProperties(storeID, data); // update
        } else { 
            validateParentForMove(parent);                                       // move
            // After validation the only element of parent is an object holding just "id", which
            // becomes the move target.
            moveObject(storeID, PathBuilder.fromId(((JsonObject)parent.get(0)).getString("id")), data);
        }
        return noContent();
    }

    /**
     * Passes only when parent has exactly one element whose object has exactly one key, "id". For
     * example, [{"id":"i1"}] passes, while [{"id":"i1","type":"folder"}] or two elements cause a
     * 400; otherwise the method returns true.
     */
    private Boolean validateParentForMove(JsonArray parent) {
        if (!(parent.size() == 1 && ((JsonObject)parent.get(0)).containsKey("id") && ((JsonObject)parent.get(0)).size() == 1))
            throw new RestException(Status.BAD_REQUEST.getStatusCode(), 
                    new ContentMessage(MessageKeys.BAD_REQUEST_CONTENT), 
                    new ContentException("Properties other than a single 'id' under parent is not supported for this request."));
        return true;
    }
    
    private void moveObject(String storeID, String targetParent, JsonObject data) throws Exception {
    	BiBus biBus = super.getNewBiBus();
        
        JsonArray fromObjectArray = new JsonArray();
        fromObjectArray.add(PathBuilder.fromId(storeID));
        
        // Any payload key other than defaultName and parent causes a 400 before the store is
        // called.
        validateMoveProperties(data); // we support only defaultName and parent
        // A defaultName turns the move into moveRename with a one-element name array; without it
        // the object keeps its name.
        if (data.containsKey("defaultName")) {
        	JsonArray newNameArray = new JsonArray();
    	    newNameArray.add(data.getString("defaultName"));
    	    biBus.contentManager.moveRename(fromObjectArray, targetParent, newNameArray, buildMoveOptions());
        } else {
        	biBus.contentManager.move(fromObjectArray, targetParent, buildMoveOptions());
        }
    }
    
    private void validateMoveProperties(JsonObject data) {
        validateAcceptedProperties(data, "defaultName", "parent");
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id:[ix.].+?}/items")
    @ApiOperation(value = "Add a new or create a copy of existing object")
    public Response addFolderChildren(
            @ApiParam(value = "Object definition.<p> For add request, 'type' property is required.<p>For copy request can specify optional 'defaultName' (and only it).") JsonObject data, 
            @PathParam("id") String parentId,
            @ApiParam(value = "a comma separated list of object ids to copy. Required for copy. Must not be set for add.")
            @QueryParam("source") String sourceForSwagger,
            @QueryParam("recursive") Boolean recursiveForSwagger,
            @QueryParam("updateAction") String updateActionForSwagger) throws Exception {
    	// The presence of "source" decides between copying the listed objects into the folder and
    	// adding a new object from the payload.
    	String[] sourceIDs = getArrayQueryParam("source");
        List<?> items = null;
        if (sourceIDs != null) { // copy objects
        	items = copyObject(parentId, sourceIDs, data);
        } else { // add object
        	// The class argument is null here, unlike ModuleResource, which passes "module".
        	items = addObject(parentId, null, data);
        }
        return wrapPostResult(items);
    }
    
    private List<?> copyObject(String parentId, String[] sourceIDs, JsonObject data) throws Exception {
    	BiBus biBus = super.getNewBiBus();
        String targetParent = PathBuilder.fromId(parentId);
        
        JsonArray fromObjectArray = new JsonArray();
        for (String id : sourceIDs) {
            fromObjectArray.add(PathBuilder.fromId(id));
        }
        // Renaming is allowed only for a single source, so source=a,b with a defaultName causes a
        // 400 even though the payload itself is valid.
        if (data != null && data.containsKey("defaultName")) { // rename copied object
        	if (sourceIDs.length != 1)
        		throw new RestException(Status.BAD_REQUEST.getStatusCode(), 
        				new ContentMessage(MessageKeys.BAD_REQUEST_CONTENT),
        				new ContentException("Bulk copy/rename is unsupported. Request payload must be empty when multiple source objects are specified"));
    		validateCopyProperties(data);
        	JsonArray newNameArray = new JsonArray();
            newNameArray.add(data.getString("defaultName"));
            return biBus.contentManager.copyRename(fromObjectArray, targetParent, newNameArray, buildCopyOptions());
        } else {
        	// data may be null. When it is present but has no defaultName, any key causes a 400,
        	// so {} passes but {"type":"report"} is rejected.
        	if (data != null) validateCopyProperties(data);
        	return biBus.contentManager.copy(fromObjectArray, targetParent, buildCopyOptions());
        }
    }
    
    private void validateCopyProperties(JsonObject data) {
        validateAcceptedProperties(data, "defaultName");
    }
    
    /**
     * Takes the set difference of the payload keys and the accepted names. For example, keys
     * {defaultName, parent, type} with accepted {defaultName, parent} leave {type}, giving
     * "Properties type are not supported". The order of names in the message follows HashSet
     * iteration and is not fixed.
     */
    private void validateAcceptedProperties(JsonObject data, String... acceptedProperties) {
        Set<String> properties = new HashSet<>(data.keySet());
        Set<String> expectedProperties = new HashSet<>(Arrays.asList(acceptedProperties));
        properties.removeAll(expectedProperties);
        if (!properties.isEmpty()) {
            throw new RestException(Status.BAD_REQUEST.getStatusCode(), 
                    new ContentMessage(MessageKeys.BAD_REQUEST_CONTENT), 
                    new ContentException("Properties " + String.join(", ", properties) + " are not supported for this request."));
        }
    }

    /**
     * Sub-resource locator: the subResource group picks which of models, configuration or
     * drill_paths matched, but the new PackageResource receives only the request context objects,
     * not the parameters declared here.
     */
    @Path("/{id:[ix.].+?}/{subResource:models|configuration|drill_paths}")
    public PackageResource packageResource(@PathParam("id") String storeID,
    		@PathParam("subResource") String subResource,
            @QueryParam("fields") FieldsQueryParam fields,
            @QueryParam("last") Boolean last,
            @QueryParam("navFilter") Boolean navfilter
           ) {
    	return new PackageResource(servletRequest, servletResponse, request, uriInfo);
    }
    
    /**
     * Same locator pattern for histories and history_details; the declared parameters are not
     * passed to HistoryResource.
     */
    @Path("/{id:[ix.].+?}/{subResource:histories|history_details}")
    public HistoryResource historyResource(@PathParam("id") String storeID,
    		@PathParam("subResource") String subResource,
    		@QueryParam("fields") FieldsQueryParam fields,
    		@QueryParam("status") String status,
    		@QueryParam("updateAction") String updateAction) {
    	return new HistoryResource(servletRequest, servletResponse, request, uriInfo);
    }

    /**
     * Same locator pattern for versions, outputs, data and default_output, handled by
     * OutputResource.
     */
    @Path("/{id:[ix.].+?}/{subResource:versions|outputs|data|default_output}")
    public OutputResource outputResource(@PathParam("id") String storeID,
    		@PathParam("subResource") String subResource,
    		@QueryParam("fields") FieldsQueryParam fields) {
    	return new OutputResource(servletRequest, servletResponse, request, uriInfo);
    }
    
}
