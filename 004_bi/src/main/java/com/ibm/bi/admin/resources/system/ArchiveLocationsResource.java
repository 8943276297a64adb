/*
 * Exposes archive location listing and single-object lookup as JSON GET endpoints, and hands each
 * request to a new ArchiveLocationsResourceImpl. Each handler passes the inherited queryParams, cm
 * and responder, plus an EndpointProperty holding the HTTP method and route template. The impl
 * builds the content-manager query and the responder shapes the reply.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/archive_locations")
@Api(value = "Archive locations service", description = "Handles archiveLocation objects")
public class ArchiveLocationsResource extends BaseResource {

    private static final String ENDPOINT_PATH_ARCHIVE_LOCATIONS = "/archive_locations";
    /**
     * Template for the single-object route. The regex accepts only ids that start with "i" and
     * have at least one more character, so "/archive_locations/iAbc" is routed here and
     * "/archive_locations/abc" is not.
     */
    private static final String ENDPOINT_PATH_ARCHIVE_LOCATIONS_ID = "/archive_locations/{id:i.+?}";

	public ArchiveLocationsResource() {
		super();
	}

	public ArchiveLocationsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
		super(servletRequest, jaxrsRequest);
	}

	@GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "List available archiveLocation objects.")
    public Response getArchiveLocations(
    		@QueryParam("fields") FieldsQueryParam fieldsForSwagger,
			@ApiParam(value="A comma-separated list of permissions. Only objects that have one of specified permissions will be included", required=false) @QueryParam("permissions") String permissionsForSwager,
			@ApiParam(value="Search path of a single archive location. Value must be url encoded. Use the parameter to return a single archive location", required=false) @QueryParam("searchPath") String searchPathForSwagger
    		) throws Exception {

		// The annotated query parameters are not read in this body. Fields, permissions and
		// searchPath reach the impl through the inherited queryParams.
		ArchiveLocationsResourceImpl ar = new ArchiveLocationsResourceImpl();

		EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, ENDPOINT_PATH_ARCHIVE_LOCATIONS);

		return ar.getArchiveLocations(queryParams, cm, responder, endPoint);

	}

	@GET
    @Path("/{id:i.+?}")
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "List available archiveLocation objects.")
    public Response getArchiveLocation(@PathParam("id") String id,
    		@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {
		
		// The id is turned into a content-manager search path first, so the impl receives a path
		// rather than the raw id.
		String path = PathBuilder.fromId(id);

		ArchiveLocationsResourceImpl ar = new ArchiveLocationsResourceImpl();

		// The EndpointProperty carries the route template, not the concrete URL of this request.
		EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, ENDPOINT_PATH_ARCHIVE_LOCATIONS_ID);

		return ar.getArchiveLocationByID(queryParams, cm, responder, path, endPoint);

	}

}
