/*
 * Resolves a name-based path to a content-store object and answers with a 301 redirect to that
 * object's self URL. The path comes either from the "path" query parameter or from the URL path of
 * the deprecated endpoint. Both are turned into a PathBuilder search path whose first segment is
 * used as an id and whose later segments become child-by-name steps. getPathResponse queries only
 * the id, then builds the Location from the first result's self link plus the request's query
 * parameters minus those skipKey drops. Subclasses change the input by overriding
 * getByPathParameter and skipKey.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * The /path resource.
 *  
 */
@Path("/path")
@Api(value = "path")
public class PathResource extends BaseResource {

    /**
     * The charset used both to encode query values into the Location and to decode name segments.
     */
    private static String CHARSET = "UTF-8";

    /**
     * Injected by JAX-RS, or set through the one-argument constructor when the resource is built
     * directly.
     */
    @Context
    private UriInfo uriInfo;
    
    public PathResource() {
    }

    public PathResource(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return properties of object specified by name-based path.")
    public Response getByPathParameter(@QueryParam("path") String path, @QueryParam("fields") String fields) {
        // fields is not used here but still reaches the redirect:
        // "?path=.my_folders/Sales&fields=id" redirects to the self URL followed by "?fields=id".
        return getPathResponse(buildSearchPathFromPathParm(path));
    }
    
    @GET
    @Path("/{path:(\\.public_folders|\\.my_folders|\\.library).*}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deprecated - do not use")
    @Deprecated
    public Response getByPath(
                @ApiParam(value = "Object path. First path segment must be a predifiened alias: .public_folders, .my_folders, etc. " +
                                  "Following segments should be an URL-encoded name of ancestor object", required = true)
                @PathParam("path") String pathforSwagger,
                @QueryParam("fields") String fields) throws Exception {
        // A 299 Warning header marks the response as deprecated while still resolving the path.
        servletResponse.setHeader("Warning", "299 - \"Deprecated API : use /bi/v1/path?path={urlencodedpath}\"");

        return getPathResponse(buildSearchPathFromPathInfo());
    }
    
    protected  Response getPathResponse(String searchPath) throws RestException{
        JsonArray props = new JsonArray();
        props.add("id");
        // buildLocationURL also runs inside this try, so a failure while building the Location
        // also becomes a 400 carrying the request path.
        try {
            Map data = queryMultipleCache(searchPath, props, null);
            JsonArray result = extractQueryMultipleCacheResults(data);
            // When several objects match, only the first one decides the Location, although the
            // whole array is returned as the body.
            if (result.size() > 0) {
                return Response.status(Status.MOVED_PERMANENTLY).header(HttpHeaders.LOCATION, buildLocationURL(result)).entity(result).build();
            } else {
                return Response.status(Status.NOT_FOUND).build();
            }
        } catch (Exception e) {
            // for invalid search paths return 400 - bad request
           throw new RestException(Status.BAD_REQUEST.getStatusCode(), new ContentMessage(MessageKeys.INVALID_PATH, uriInfo.getPath()));
        }
    }

    String buildLocationURL(JsonArray result) {
        StringBuilder sb = new StringBuilder();
        // Expects the first result to carry _meta.links.self.url.
        sb.append(result.getObject(0).getObject("_meta").getObject("links").getObject("self").getString("url"));
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        if (queryParams != null && !queryParams.isEmpty()) {
            sb.append("?");
            queryParams.forEach((String key, List<String> values) -> {
                if (!skipKey(key)) {
                    for(String val: values) {
                        String encVal = null;
                        try {
                            // URLEncoder turns a space into '+', which is rewritten to %20, so "a
                            // b" becomes "a%20b".
                            encVal = URLEncoder.encode(val, CHARSET).replaceAll("\\+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            throw new RestException(Status.BAD_REQUEST.getStatusCode(), new ContentMessage(MessageKeys.INVALID_PATH, CHARSET + " is unknown " + val));
                        }
                        sb.append(key).append("=").append(encVal).append("&");
                    }
                }
            });
        // Removes the trailing '&'. If every key was skipped, it removes the lone '?' instead, so
        // "?path=x" alone yields the bare self URL.
        sb.deleteCharAt(sb.length() - 1);
        }
        return buildLocationURI(sb.toString());
    }

    protected boolean skipKey(String key) {
        // The path parameter is dropped case-insensitively because the redirect target already
        // identifies the object.
        return "path".equalsIgnoreCase(key);
    }

    String buildSearchPathFromPathInfo() throws RestException{
        PathBuilder pb = new PathBuilder();
        // Segments are kept encoded so that an escaped '/' inside a name stays within one segment
        // until urlDecode runs.
        List<PathSegment> pathParts = uriInfo.getPathSegments(false); // false here indicates NOT decoding path
        for (int i = 0; i < pathParts.size(); i++) {
            PathSegment segment = pathParts.get(i);
            // Segment 0 is the resource's own "path" segment and segment 1 is the alias, used
            // undecoded as the id. For example, /path/.my_folders/Sales%20Data becomes the
            // .my_folders id with a child named "Sales Data".
            if (i == 0) {
                // the first segment is skipped
            } else if (i == 1) {
                pb.id(segment.getPath());
            } else {
                String decoded = urlDecode(segment.getPath());
                if (StringUtils.isNotEmpty(decoded)) {
                    pb.children("*").name(decoded);
                }
            }
        }
        return pb.toString();
    }
    
    /**
     * Splits on '/' before decoding, so "/.public_folders/A%2FB" gives the .public_folders id and
     * a child named "A/B". Empty parts from leading or doubled slashes are skipped, and the first
     * non-empty part becomes the undecoded id.
     */
    String buildSearchPathFromPathParm(String path) throws RestException{
        PathBuilder pb = new PathBuilder();
        if (path == null) {
            throw new RestException(Status.BAD_REQUEST.getStatusCode(), new ContentMessage(MessageKeys.INVALID_PATH, uriInfo.getPath()));
        }
        String[] pathParts = path.split("/");
        boolean first = true;
        for (int i = 0; i < pathParts.length; i++) {
            String part = pathParts[i];
            if(StringUtils.isNotEmpty(part)){
                if (first) {
                    pb.id(part);
                    first = false;
                } else {
                    String decoded = urlDecode(part);
                    if (StringUtils.isNotEmpty(decoded)) {
                        pb.children("*").name(decoded);
                    }
                }
            }
        }
        return pb.toString();
    }

    /**
     * An unknown charset is reported as a 400 INVALID_PATH.
     */
    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RestException(Status.BAD_REQUEST.getStatusCode(), new ContentMessage(MessageKeys.INVALID_PATH, CHARSET + " is unknown " + s));
        }
    }
}
