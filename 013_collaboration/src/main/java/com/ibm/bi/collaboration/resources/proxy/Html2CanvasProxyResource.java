/*
 * Fetches the resource at a URL given in the query string through a REST client bound to the
 * current request, and returns its bytes with the upstream media type. When the client returns no
 * stream, a PNG bundled on the classpath is served in its place.
 */
package com.ibm.bi.collaboration.resources.proxy;

import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

@Path("/collaboration/proxy/html2canvas")
@Api(value = "html2canvas proxy", description = "html2canvas proxy for external resources")
public class Html2CanvasProxyResource extends BIResource {
    public static final String IMAGE_DEFAULT = "/com/ibm/bi/collaboration/resources/proxy/external_image_default.png";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve external resources")
    public Response getResource(@ApiParam(required = true, value = "resource url") @QueryParam("url") String url
    ) throws IOException {
        try (RESTClient  restClient = createRESTClient()) {
            // A null stream means the fetch yielded nothing usable, which selects the fallback
            // image.
            InputStream is = restClient.getResourceStream(url, "");
            // in case of errors, serve up a default picture
            if (is == null) {
                return Response.ok(loadDefaultImage(), "image/png").build();
            }

            // The whole body is read into memory before responding, and the client is closed after
            // the read.
            return Response.ok(IOUtils.toByteArray(is), restClient.getMediaType()).build();
        }
    }

    private byte[] loadDefaultImage() throws IOException {
        // ClassLoader resource names take no leading slash, so the first character of the absolute
        // path is dropped.
        try (InputStream is = getClassLoader().getResourceAsStream(IMAGE_DEFAULT.substring(1))) {
            return IOUtils.toByteArray(is);
        }
    }

    ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    RESTClient createRESTClient() {
        return RESTClientFactory.getInstance().getClient(httpServletRequest);
    }
}
