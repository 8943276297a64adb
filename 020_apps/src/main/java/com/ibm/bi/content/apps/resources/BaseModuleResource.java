package com.ibm.bi.content.apps.resources;

import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * IDs must start with 'i', 'x' or '.'; others do not reach this resource.
 */
@Path("/objects/{id:[ix.].+?}/base_module")
@Api(value = "base_module", description = "Operations on baseModule")
public class BaseModuleResource extends BaseModuleObject
{
	/**
	 * Gets a basemodule with physical and base definition and analytics
	 * @param storeID For handling of types supported basemodule types, see {@link #isBaseModuleStoredUnderReportVersion(String)}
	 * @param fields Number of properties returned can be limited, or expanded, by using the <i>fields</i> query parameter.
	 * The default properties returned are {@value BaseModuleObject#DEFAULT_BASEMODULE_PROPS}.
	 * 
	 * @return The baseModule
	 * @throws Exception
	 */
	@GET
	@Produces("application/json")
	@ApiOperation(value = "Returns a " + BASEMODULE)
	public Response getBaseModuleObject
	(
		@PathParam("id") String storeID, 
			
		@QueryParam("fields") FieldsQueryParam fields
	)
	throws Exception
	{
		return getBaseModule(storeID);
	}


	/**
	 * Update properties of a baseModule object, if it doesnt exist.. it creates a new baseModule.
	 * @param data Object definition.<p>For update, specifies properties to update. Must specify the type of the object that's being updated.
	 * @param storeID For handling of types supported by baseModule, see {@link #isBaseModuleStoredUnderReportVersion(String)}
	 * 
	 * @return Nothing in response body
	 * @throws Exception
	 */
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Update properties of a " + BASEMODULE + " object, if it doesnt exist.. it creates a new baseModule.")
	public Response updateBaseModule
	(
		@ApiParam(value = "Object definition.<p>For update, specifies properties to update. Must specify the type of the object that's being updated.")
		JsonObject data,
		
		@PathParam("id") String storeID,
        
        @QueryParam("updateAction") String updateActionForSwagger
		
	) 
	throws Exception
	{
		String parentId = storeID;

		// dataSet2 and uploadedFile keep their baseModule under a reportVersion, which may not
		// exist yet.
		if (isBaseModuleStoredUnderReportVersion(storeID))
		{
			PathBuilder path = new PathBuilder()
				.id(storeID)
				.children(REPORTVERSION)
				.last();
			
			parentId = getObjectStoreID(path.toString());

			// With no reportVersion there can be no baseModule, so both are created without a
			// further lookup.
			if (parentId == null) 
			{
				parentId = createReportVersionObject(storeID);
				return createBaseModuleObject(parentId, data);
			}
		}

		// parentId is now either storeID or its existing reportVersion.
		PathBuilder path = new PathBuilder()
			.id(parentId)
			.children(BASEMODULE)
			.last();

		String baseModuleId = getObjectStoreID(path.toString());

		// Missing baseModule: created with the request data. Otherwise its properties are updated
		// and 204 is returned.
		if (baseModuleId == null) return createBaseModuleObject(parentId, data);
		
		updateObjectProperties(baseModuleId, data);

		return noContent();
	}


	/**
	 * Deletes a baseModule and its child objects.
	 * @param storeID For handling of types supported by baseModule, see {@link #isBaseModuleStoredUnderReportVersion(String)}
	 * @return The number of deleted objects
	 * @throws Exception 
	 */
	@DELETE
	@Produces("application/json")
	@ApiOperation(value = "Deletes an object")
	public Response deleteObject
	(
		@PathParam("id") String storeID, 
			
		@QueryParam("force") Boolean forceForSwagger,
	    
	    @QueryParam("recursive") Boolean recursiveForSwagger
	)
	throws Exception
	{
		PathBuilder path = new PathBuilder()
			.id(storeID);
		
		// For report-version types the reportVersion itself is deleted, not only its baseModule.
		if (isBaseModuleStoredUnderReportVersion(storeID)) {
			path.children(REPORTVERSION)
				.last();
		}
		else {
			path.children(BASEMODULE);
		}
			
		return deleteObjects(path.toString());
	}

	
	private Response createBaseModuleObject(String parentID, JsonObject data) throws Exception
	{
		return wrapPostResult(addObject(parentID, BASEMODULE, data));
	}
}
