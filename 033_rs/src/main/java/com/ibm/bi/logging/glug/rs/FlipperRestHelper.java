/*
 * Talks to a flipper service at a fixed host and port to read, list, write, create and delete
 * config files and folders. Each public method takes a fresh client from the factory, builds an
 * https URL by appending the given path to the files or folders context path, issues one request
 * and turns the status code into a return value or an exception. Error statuses become
 * FlipperRestException carrying the status and the client's error response. A missing folder in a
 * listing becomes FileNotFoundException instead.
 */
package com.ibm.bi.logging.glug.rs;

import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperRestHelper {

    private Logger LOG = LoggerFactory.getLogger(FlipperRestHelper.class);

	private static final String FLIPPER_CONTEXTPATH_FILES = "/flipper-service/v1/flipper/files/config/";
	private static final String FLIPPER_CONTEXTPATH_FOLDERS = "/flipper-service/v1/flipper/folders/config/";

    private final String flipperHost;
    private final int flipperPort;
    private final RESTClientFactory restClientFactory;

    public FlipperRestHelper(final String flipperHost, final int flipperPort, final RESTClientFactory restClientFactory) {
        this.flipperHost = flipperHost;
        this.flipperPort = flipperPort;
        this.restClientFactory = restClientFactory;
    }

    /**
     * No client is cached: each call builds a new one from the given config and marks it trusted
     * under a fixed name before use.
     */
    private RESTClient getClient(final RESTClientConfig restClientConfig) {
        final RESTClient rc = restClientFactory.getClient(restClientConfig);
        rc.makeTrusted( "glug-service" );
        return rc;
    }

    public InputStream getResource(final String path) throws IOException {

        final RESTClient flipperRestClient = getClient(new RESTClientConfig());

        // Only exactly 200 counts as success here, so 201, 204 or any other 2xx status still
        // throws.
        final int rc = flipperRestClient.getResource(makeURL(path));
        if (rc != HttpURLConnection.HTTP_OK) {
            throw new FlipperRestException(rc, flipperRestClient.getErrorResponse());
        }
        return flipperRestClient.getResponseStream();
    }

    public int deleteResource(final String path) throws IOException {

        final RESTClient flipperRestClient = getClient(new RESTClientConfig());
        // The delete status is returned unchecked; only an IOException is converted, always to
        // status 500, with whatever error response the client holds.
        try {
            return flipperRestClient.deleteResource( makeURL(path), "application/json" );
        } catch ( IOException iox ) {
            throw new FlipperRestException( Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), flipperRestClient.getErrorResponse() );
        }
    }

    /** list resources named by path */
    public InputStream listResources(final String path) throws IOException {
        final String url = makeFolderURL( path );
        LOG.debug( "updating resource {}", url );

        final RESTClient flipperRestClient = getClient( new RESTClientConfig( ) );

        final int rc = flipperRestClient.getResource( url );
        // A 404 throws FileNotFoundException rather than FlipperRestException, so callers can
        // treat a missing folder apart from other failures; any status from 200 to 399 returns the
        // stream.
        if ( rc == HttpURLConnection.HTTP_NOT_FOUND ) {
            LOG.debug( "resource path not found, returning empty stream" );
            throw new FileNotFoundException( );
        } else if ( rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_BAD_REQUEST/* 400 */ ) {
            return flipperRestClient.getResponseStream( );
        } else {
            throw new FlipperRestException( rc, flipperRestClient.getErrorResponse( ) );
        }

    }

    public int updateResource(final String path, final InputStream inputStream) throws IOException {

        final String url = makeURL(path);
        LOG.debug("updating resource {}", url);

        final RESTClient flipperRestClient = getClient(new RESTClientConfig());
        // The input is read fully into memory so its exact length can be sent and the same bytes
        // replayed if the update has to fall back to a create.
        final byte[] payload = IOUtils.toByteArray(inputStream);
        int rc = flipperRestClient.updateResource(makeURL(path), "application/octet-stream", payload.length, new ByteArrayInputStream(payload));

        if (rc == HttpURLConnection.HTTP_OK || rc == HttpURLConnection.HTTP_CREATED) {
            LOG.debug("resource updated successfully");
            return HttpURLConnection.HTTP_OK;
        }

        // A 404 on update means the file does not exist yet, so the same payload is sent as a
        // create: update 404 then create 201 returns 200, while update 404 then create 409 throws
        // with 409.
        if (rc == HttpURLConnection.HTTP_NOT_FOUND ) {
            LOG.debug("resource not found hence not updated, so have to create instead");
            rc = flipperRestClient.createResource(makeURL(path), "application/octet-stream", payload.length, new ByteArrayInputStream(payload));
        }

        // Reached with the create status or any update status other than 200, 201 or 404; any 2xx
        // becomes 200, and anything else throws.
        if (rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE) {
            return HttpURLConnection.HTTP_OK;
        } else {
            LOG.error("update of resource {} failed with status code {}", url, rc);
            throw new FlipperRestException(rc, flipperRestClient.getErrorResponse());
        }
    }

    /**
     * update a resource which already exists - will fail if the resource isn't there
     */
    public int updateExistingResource(final String path, final InputStream inputStream) throws IOException {
        final String url = makeURL(path);
        LOG.debug("updating existing resource {}", url);

        final RESTClient flipperRestClient = getClient(new RESTClientConfig());

        // The caller's stream is passed straight through with length -1, so there is no buffering
        // and no create fallback; the real 2xx status is returned, not 200.
        final int rc = flipperRestClient.updateResource(makeURL(path), "application/octet-stream", -1, inputStream);
        if (rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE) {
            LOG.debug("resource {} updated successfully, status code: {}", url, rc);
        } else {
            LOG.error("update of resource {} failed with status code {}", url, rc);
            throw new FlipperRestException(rc, flipperRestClient.getErrorResponse());
        }
        return rc;
    }

    /**
     * create a new resource - will fail if it already exists
     */
    public int createResource(final String path, final InputStream inputStream) throws IOException {
        final String url = makeURL(path);
        LOG.debug("creating resource {}", url);

        final RESTClient flipperRestClient = getClient(new RESTClientConfig());

        final int rc = flipperRestClient.createResource(makeURL(path), "application/octet-stream", -1, inputStream);
        if (rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE) {
            LOG.debug("resource {} created successfully, status code: {}", url, rc);
        } else if ( rc >= HttpURLConnection.HTTP_BAD_REQUEST && rc < 499 ) {
            LOG.debug( "resource {} not created, status code: {}", url, rc );
        } else {
            LOG.error("create of resource {} failed with status code {}", url, rc);
            throw new FlipperRestException(rc, flipperRestClient.getErrorResponse());
        }
        return rc;
    }

    /* package */ String makeURL(final String filepath) {
		return MessageFormat.format(
            "https://{0}:{1,number,#}{2}{3}", flipperHost, flipperPort, FLIPPER_CONTEXTPATH_FILES, filepath
        );
    }

	/* package */ String makeFolderURL(final String filepath) {
		// Same layout as makeURL but under the folders context path, used by listResources.
		return MessageFormat.format(
            "https://{0}:{1,number,#}{2}{3}", flipperHost, flipperPort, FLIPPER_CONTEXTPATH_FOLDERS, filepath
        );
    }

}
