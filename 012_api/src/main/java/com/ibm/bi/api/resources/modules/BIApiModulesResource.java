/*
 * Exposes module listing, single-module properties, module metadata and a bulk update as JAX-RS
 * endpoints that forward to back-end BI paths. The three GET methods only build a back-end path
 * from the format constants below and hand it to getResponse. updateModules instead opens its own
 * RESTClient and streams the request body through. The massageResponse override reshapes back-end
 * JSON: a "results" wrapper becomes a bare array, and a "data" wrapper becomes its first object.
 */
package com.ibm.bi.api.resources.modules;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.ModuleId;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;

/**
 * All REST API capabilities for working with modules.
 */
@Api(
    value = "/modules",
    description = "work with modules")
@Path("modules")
public class BIApiModulesResource extends BIApiBaseResource {
    /**
     * The %s receives either nothing or an "&fields=" clause, and the field names in that clause
     * are separated by "|" rather than commas.
     */
    private static final String MODULES = "/bi/v1/search/cm?filter=type|module|package%s";
    /**
     * Takes the module id, then a comma-separated field list that is inserted unchanged.
     */
    private static final String MODULE = "/bi/v1/objects/%s?fields=%s";
    private static final String MODULE_METADATA = "/bi/v1/metadata/modules/%s/metadata";
    /**
     * Package-private, unlike the other constants, so code in the same package can read it; used
     * when the caller gives no fields.
     */
    final static String DEFAULT_FIELDS = "modificationTime,id,type,defaultName,version";
    private static final String MODULE_UPDATE = "/bi/v1/sync/modules/update";

    /**
     * Return a list of modules
     *
     * @param fields
     *            optional parameter that specifies property fields to return
     * @return the list of modules.
     * @throws BIApiException
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get list of modules.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation."),
                           @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED,
                                        message = "Authentication required.")})
    public Response getModules(@ApiParam(
            name = "fields",
            value = "Comma-separated list of fields to return for each object.",
            required = false) @QueryParam("fields") String fields) throws BIApiException {
        // Commas become pipes for the search filter, so fields "id,type" gives "id|type". A null
        // fields value falls back to the defaults, giving
        // "modificationTime|id|type|defaultName|version".
        String theFields = fields != null ? fields.replace(",", "|") : DEFAULT_FIELDS.replace(",", "|");
        // Only an exact "*" drops the fields clause altogether. An empty fields string is not
        // caught here and yields a bare "&fields=".
        if(StringUtils.equals(theFields, "*")) {
            theFields = "";
        } else {
        	theFields = "&fields=" + theFields;
        }
        // For example, "id|type" produces
        // "/bi/v1/search/cm?filter=type|module|package&fields=id|type".
        return getResponse(String.format(MODULES, theFields));
    }

    /**
     * Return the properties for a specific module.
     *
     * @param id
     *            the id of the specific module
     * @param fields
     *            an optional parameter specifying the fields to return
     * @return the properties of a specified module.
     * @throws BIApiException
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return fields of specified module.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation."),
                           @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED,
                                        message = "Authentication required.")})
    public Response getModuleProperties(@ApiParam(
            name = "id",
            value = "ID of the object.",
            required = true) @ModuleId @PathParam("id") String id,
            @ApiParam(
                    name = "fields",
                    value = "Comma-separated list of fields to return for each object.",
                    required = false) @QueryParam("fields") String fields) throws BIApiException {
        // Unlike getModules, the field list keeps its commas, and "*" is passed through as a
        // literal value. The id is inserted as given once it has passed the @ModuleId constraint.
        return getResponse(String.format(MODULE, id, fields != null ? fields : DEFAULT_FIELDS));
    }

	/**
     * Query for the metadata of the specified module.
     *
     * @param id
     *            the id of the module
     * @return the metadata
     * @throws BIApiException
     */
    @GET
    @Path("/{id}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return metadata of the specified module.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation."),
                           @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED,
                                        message = "Authentication required.")})
    public Response getMetadata(@ApiParam(
            name = "id",
            value = "ID of the object.",
            required = true) @ModuleId @PathParam("id") String id) throws BIApiException {
        return getResponse(String.format(MODULE_METADATA, id));
    }

    @Override
    protected Object massageResponse(Object response) {
    	// A body that is not a JsonObject, or an object with neither key, is returned unchanged.
    	if (response instanceof JsonObject) {
    		JsonObject resp = (JsonObject)response;
    		// "results" is checked first, so a body carrying both keys is reduced to its results
    		// array.
    		if (resp.containsKey("results")) {
    			return resp.getArray("results");
    		} else if (resp.containsKey("data")) {
    			JsonArray data = resp.getArray("data");
    			// An empty data array falls through and the whole wrapper is returned. Otherwise
    			// only the first element is kept and any further elements are dropped.
    			if (data.size() > 0) {
    				JsonObject obj = data.getObject(0);
    				// The "_meta" entry is removed in place on the object taken from the response,
    				// so the returned object lacks it.
    				obj.remove("_meta");
    				return obj;
    			}
    		}
    	}
    	return response;
    }

    /**
	 * A command that updates one or more modules.
	 *
	 * @param command JsonObject representing the update command
	 * @return the response of the update service
	 */
    @POST
    @Path("update")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update modules using update commands.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_NO_CONTENT,
                                        message = "Successful operation."),
                           @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED,
                                        message = "Authentication required.")})
    public Response updateModules(@ApiParam(
            name = "command",
            value = "A JSON object containg the update command(s).",
            required = true) @NotNull final InputStream command) {
        // Try-with-resources closes the client on every path, after the response has been built.
        try (RESTClient client = getClient()) {
            // 204 is successful operation
            final int status = client.createResource(MODULE_UPDATE,
                                                     new InputStreamEntity(command, ContentType.APPLICATION_JSON));
            // A null entity is given, so the caller receives the back-end status without a body
            // built here.
            return buildResponse(client, status, null).build();
        } catch (final IOException e) {
            // Only IOException is caught; it becomes an INTERNAL_ERROR BIApiException, which is
            // unchecked since the method declares no throws clause.
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

}
