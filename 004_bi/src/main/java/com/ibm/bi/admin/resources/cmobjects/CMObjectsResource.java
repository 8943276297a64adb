/*
 * Serves read-only JSON endpoints under /admin/objects that fetch one content store object by its
 * id or list that object's children. Each handler builds a query path with PathBuilder, chooses
 * the properties to return, passes the query to the inherited cm client, and wraps the resulting
 * JsonObject through the inherited responder. When role, group or namespaceFolder types are
 * requested, the children listing first runs one extra lookup through sendDummyQuery and only then
 * runs its paged query.
 */
package com.ibm.bi.admin.resources.cmobjects;

import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/admin/objects")
@Api(value = "CM Objects", description = "CM Objects API")
public class CMObjectsResource extends BaseResource {

    /**
     * Relative route recorded in each EndpointProperty passed to cm; both the single-object lookup
     * and the extra lookup in sendDummyQuery use this /{id} template.
     */
    private static final String ENDPOINT_PATH_CMOBJECTS_ID = "/{id}";
    private static final String ENDPOINT_PATH_CMOBJECTS_ID_CHILDREN = "/{id}/items";

    public CMObjectsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
        super(servletRequest, jaxrsRequest);
    }

    /**
     * Implicitly invokes the base class's no-argument constructor, so no request objects are
     * handed to BaseResource on this path.
     */
    CMObjectsResource() {
    }

    /**
     * Get the properties of the given object storeID
     *
     * @param id
     *        storeid of the object
     * @return the properties for the given object
     * @throws Exception
     */
    @GET
    @Path("/{id}")
    @Produces("application/json")
    @ApiOperation("Get the properties of the given object storeID.")
    public Response getObjectsIDInfo(
            @ApiParam(value = "a valid folder storeid", required = true) @PathParam("id") final String id,
            @QueryParam("fields") FieldsQueryParam fieldsForSwagger
            ) throws Exception {
        // The navigation filter is always applied here, whereas the children listing adds it only
        // when nav_filter is true.
        PathBuilder pb = new PathBuilder().id(id).navigationFilter();
        // The comma-separated list is handed to getFields as the default set of properties
        // returned for the object.
        FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,permissions,owner.defaultName,creationTime,hidden,capabilities,hasChildren");
        EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_CMOBJECTS_ID);

        // The flags passed here are false, true, while sendDummyQuery calls the same method with
        // false, false, so the second flag is the only difference between the two calls.
        final JsonObject result = cm.query(pb.toString(), fields, false, true, endPoint);
        return responder.cmQueryResponse(result, false);
    }

    /**
     * Get the list of children of the given object of the given type
     *
     * @param id
     *        the id of the object for which children are listed
     * @return list of children for the given object
     * @throws Exception
     */
    @GET
    @Path("/{id}/items")
    @Produces("application/json")
    @ApiOperation("Get the list of children of the given object of the given type.")
    public Response getObjectsIDChildren(
            @ApiParam(value = "A valid folder storeid", required = true) @PathParam("id") final String id,
            @ApiParam("Pagination values. Should be like:startFrom|numbersOf") @QueryParam("page") String pagesForSwagger,
            @ApiParam("Sorting type. Should be like: objectClass|asc/desc") @QueryParam("sorting") String sortingForSwagger,
            @ApiParam("Comma separated list of objectClasses") @QueryParam("types") String types,
            @ApiParam("Comma separated list of object properties") @QueryParam("fields") FieldsQueryParam fieldsForSwagger,
            @ApiParam("Show hidden objects") @QueryParam("nav_filter") Boolean navfilterForSwagger
            ) throws Exception {
        // children("*") selects every child of the object; the type and navigation filters below
        // can only narrow that set.
        final PathBuilder path = new PathBuilder().id(id).children("*");

        final String[] objectClasses = getArrayQueryParam("types");
        // The path is restricted only when a types parameter is present; for example,
        // types=folder,report allows the two @objectClass values folder and report.
        if (types != null) {
            path.oneOf("@objectClass", objectClasses);
        }

        // getBooleanQueryParam reads nav_filter from the request, and only a true value adds the
        // same navigation filter that the single-object lookup always uses.
        if (getBooleanQueryParam("nav_filter")) {
            path.navigationFilter();
        }
        // Paging and ordering come from a CMQueryOption parsed from the raw servlet request; the
        // parent id is stored on it, and calOptions turns its start offset and count into the page
        // map passed to queryCMObjects.
        CMQueryOption options = CMQueryOption.parseFrom(httpServletRequest);
        options.setPid(id);
        Map<String, Integer> pageOption = calOptions(options.getObjectsFrom(), options.getObjectsNumber());

        // Fields are read straight from the fields request parameter with no default list, and
        // only their property set is sent with the children query.
        FieldsQueryParam fields = new FieldsQueryParam(httpServletRequest.getParameter("fields"), null);
        // As the method's own comment requires, this must run before queryCMObjects; it receives
        // the same id and the parsed type array.
        sendDummyQuery(objectClasses, id);

        final JsonObject result = cm.queryCMObjects(path.toString(), fields.getProperties(), pageOption, options.getOrderBy());
        return responder.cmQueryResponse(result, false);
    }

    // send a query request to CM before the odata query
    // when role, group or namespaceFolder objects are requested
    public void sendDummyQuery(String[] objectClasses, String id) throws Exception {
        // Issues at most one lookup, because the loop returns after the first matching class; a
        // null or empty array, or one holding none of the three classes, sends nothing, and the
        // lookup asks only for the object's searchPath.
        if (objectClasses != null && objectClasses.length > 0) {
            for (String s : objectClasses) {
                EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_CMOBJECTS_ID);
                // The match uses exact, case-sensitive equals, so a value such as "Role" does not
                // trigger the lookup.
                if (s.equals("role") || s.equals("group") || s.equals("namespaceFolder")) {
                    String dummyQueryPath = PathBuilder.fromId(id);
                    FieldsQueryParam dummyQueryFields = new FieldsQueryParam("searchPath", null);
                    // The returned JsonObject is not kept; the call matters only because it
                    // reaches cm before the children query.
                    cm.query(dummyQueryPath, dummyQueryFields, false, false, endPoint);
                    return;
                }
            }
        }
    }

}
