/*
 * Lists the ids of assets the caller can read in one or more scopes. For each scope value it
 * builds a content-store search path with PathBuilder, queries only the "id" property and appends
 * the returned "objects" array to one result, in the order the scopes were given. One
 * ContentManager is created lazily and reused for every scope queried on this resource instance.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.restful.QueryParams;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * User's assets.
 * <p>NB. This API is intended for internal use only</p>
 *  
 */
@Path("/my_assets")
@Api(value = "my_assets", description = "Internal API for listing assets (uploaded files, packages, modules) ")
public class MyAssetsResource extends BaseResource {
    /**
     * The object classes matched below the folder roots for the "private" and "public" scopes; the
     * "server" scope does not use them.
     */
    private static final String[] ASSET_CLASSES = new String[]{"uploadedFile", "package", "module", "dataset2"};

    /**
     * Null until the first getCM call.
     */
    private ContentManager cm;
    
 
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns a list of assets (uploaded files, packages, modules, etc) for which user has read access")
    public Response listMyAssets(@ApiParam(value = "a comma separated list of search contexts. Valid values: 'public' - Team Content, 'private' - My Folders, 'server' - data sources under Norbevia namespace")
                                 @QueryParam("scope") String scopeForSwagger) throws Exception {
        QueryParams qp = new QueryParams(servletRequest);
        // Scopes are read from the raw request and default to "private" when absent. A scope
        // given twice is queried twice, so the result holds duplicate entries.
        String[] scope = qp.getStringArray("scope", "private");
        JsonArray result = new JsonArray();
        for (String s: scope) {
            PathBuilder path = new PathBuilder();
            // Unknown scope values hit the default branch and add nothing, so "private,foo"
            // returns only the private results and does not raise an error.
            switch (s) {
                case "private":
                    // Takes descendants at any depth under the caller's folders that have one of
                    // the asset classes and that the caller can read.
                    path.id(".my_folders").descendants(ASSET_CLASSES).allPermissions("read");
                    result.addAll(findAssets(path));
                    break;
                case "public":
                    path.id(".public_folders").descendants(ASSET_CLASSES).allPermissions("read");
                    result.addAll(findAssets(path));
                    break;
                case "server":
                    // Walks from a fixed root id down one level at a time through dataSource,
                    // dataSourceConnection and dataSourceSchema, and keeps only the schemas the
                    // caller can read.
                    path.id("xOg__").children("dataSource").children("dataSourceConnection").children("dataSourceSchema").allPermissions("read");
                    result.addAll(findAssets(path));
                    break;
                default:
                    break;
            }
        }
		return Response.ok(result).build();
    }
    
    private JsonArray findAssets(PathBuilder pb) throws Exception {
        // Only the "id" property is requested, so each returned entry carries just the id.
        JsonObject result = getCM().query(pb.toString(), new JsonArray(new Object[]{"id"}), null, false);
        return result.getArray("objects");
    }

    protected ContentManager getCM() throws Exception {
        // Lazy creation means several scopes in one request share a single ContentManager and
        // BiBus.
        if (cm == null) {
            cm = new ContentManager(servletRequest, getNewBiBus());
        }
        return cm;
    }

}
