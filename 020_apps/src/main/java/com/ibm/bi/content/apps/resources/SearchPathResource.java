/*
 * Takes a raw content-store search path in the "searchPath" parameter instead of a name path. It
 * runs a light syntax check, then reuses PathResource's query and redirect logic. The Location
 * then drops both searchPath and path.
 */
package com.ibm.bi.content.apps.resources;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Path("/search_path")
@Api(value = "search_path")
public class SearchPathResource extends PathResource {
    
    private static Pattern namePredicate = Pattern.compile("@name=('[^']*')|(\"[^\"]*\")");


    public SearchPathResource() {
        super();
    }
    
    SearchPathResource (UriInfo uriInfo) {
        super(uriInfo);
    }
    
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return properties of object specified by search path.")
    public Response getByPathParameter(@QueryParam("searchPath") String searchPath, @QueryParam("fields") String fields) {
        // A failed check returns a bare 400 with no body, unlike the RestException thrown by
        // PathResource.
        if (isValid(searchPath)) {
            return getPathResponse(searchPath);
        } else {
            return Response.status(Status.BAD_REQUEST).build();
        }
    }

    @Override
    protected boolean skipKey(String key) {
        return "searchPath".equalsIgnoreCase(key) || super.skipKey(key);
    }
    
    boolean isValid(String searchPath) {
        if (searchPath == null) {
            return false;
        }
        // we are going to validate path removing predicates
        String newPath = namePredicate.matcher(searchPath).replaceAll("");
        // Rejects "//" anywhere outside the removed names, so "//report" fails.
        if (newPath.contains("//")) {
            return false;
        }
        if (searchPath.endsWith("/*")) {
            return false;
        }
        return true;
    }

}
