package com.ibm.bi.content.apps.resources.subresources;

import com.ibm.bi.content.apps.resources.ObjectResource;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api( hidden = true )
public class PackageResource extends ObjectResource{

	/** Define a resource for packages.
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param request
	 * @param uriInfo
	 */
	public PackageResource(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Request request, UriInfo uriInfo) {
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		this.request = request;
		this.uriInfo = uriInfo;
	}

	/** Return a sub-resource of a package object
	 * 
	 * @param storeID store ID of the package
	 * @param subResource name of the subresource to return
	 * @param fields query parameter that specifies which columns to return
	 * @return sub-resource of the package
	 * @throws Exception thrown if there is a problem retrieving the package
	 */
	@GET
	@Produces("application/json")
	public Response getResponse(
			@PathParam("id") String storeID, @PathParam("subResource") String  subResource, 
			@QueryParam("fields") FieldsQueryParam fields, 
			@QueryParam("last") Boolean last,
			@QueryParam("navFilter") Boolean navfilter) 
					throws Exception {

		switch(subResource){
		case "models": 
			return getModels(storeID, fields, last);
		case "configuration":
			return getPackageConfiguration(storeID,fields);
		case "drill_paths":
			return getPackageDrillPaths(storeID,fields, navfilter);
		default:
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	/** Return the models within a package object
	 * 
	 * @param storeID store ID of the package
	 * @param fields 
	 * @param last parameter specifies whether to return the last (most recent) model only. 
	 * @return Response object containing models
	 * @throws Exception if there is problem retrieving models
	 */
	public Response getModels(String storeID, FieldsQueryParam fields, Boolean last) throws Exception {

			PathBuilder path = new PathBuilder()
			.id(storeID)
			.children("model");			

		if (getBooleanQueryParam("last")){
			path.last();
		}

		return getCMObjects(path.toString());

	}
	
	/**Return the package configuration within a package
	 * 
	 * @param storeID store ID of the package
	 * @param fields
	 * @return Response object containing the package configuration
	 * @throws Exception if there is problem retrieving the package configuration
	 */
	public Response getPackageConfiguration(String storeID, FieldsQueryParam fields) throws Exception{
		
		PathBuilder path = new PathBuilder()
		.id(storeID)
		.children("packageConfiguration");
		
		
		return getCMObjects(path.toString());
	}
	
	/**Return the package drill paths within a package
	 * 
	 * @param storeID store ID of the package
	 * @param fields
	 * @param navfilter
	 * @return Response object containing a list of package drill paths
	 * @throws Exception if there is problem retrieving the drill paths
	 */
	public Response getPackageDrillPaths(String storeID, FieldsQueryParam fields, Boolean navfilter) throws Exception{
		PathBuilder path = new PathBuilder()
		.id(storeID)
		.children("drillPath");
		
		if (Boolean.TRUE.equals(navfilter) || getBooleanQueryParam("nav_filter")) {
			path.navigationFilter();
		}
		
		return getCMObjects(path.toString());
	}
	
	/** Add a new model to a package. This is invoked from POST method with storeID 
	 * containing "/models" sub-resource.
	 * 
	 * @param data json object containing model data
	 * @param parentId storeID of the package
	 * @param updateAction
	 * @return json object containing model ID
	 * @throws Exception
	 */
	public Response addModel(JsonObject data, String parentId, String updateAction) 
			throws Exception{

		List<?> items = addObject(parentId, "model", data);
		return wrapPostResult(items);
	}
}
