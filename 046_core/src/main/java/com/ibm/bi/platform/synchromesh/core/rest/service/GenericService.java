package com.ibm.bi.platform.synchromesh.core.rest.service;

import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshException;
import com.ibm.bi.platform.synchromesh.core.rest.RESTClientResponse;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Sends JSON REST requests with the headers and cookies of the configuration it was built with
 * (those of the caller's request). A URL without a scheme is on the program's own address. Each
 * call uses a client of its own and reads the whole body before releasing it, so the returned
 * response stays readable. A request that cannot be sent throws a SynchromeshException.
 */
public class GenericService {

    private static final String APPLICATION_JSON = ContentType.APPLICATION_JSON.getMimeType();

    private final RESTClientConfig config;

    public GenericService(RESTClientConfig config) {
        this.config = config;
    }

    /**
     * One request on a client.
     */
    private interface Request {
        int send(RESTClient client) throws IOException;
    }

    public RESTClientResponse get(String url) {
        return execute(client -> client.getResource(url));
    }

    public RESTClientResponse delete(String url) {
        return execute(client -> client.deleteResource(url, APPLICATION_JSON));
    }

    /**
     * @param body JSON text, may be null for no body
     */
    public RESTClientResponse post(String url, String body) {
        return execute(client -> client.createResource(url, entity(body)));
    }

    /**
     * @param value a JSON object (its text is sent), may be null for no body
     */
    public RESTClientResponse post(String url, Object value) {
        return post(url, value == null ? null : value.toString());
    }

    /**
     * @param body JSON text, may be null for no body
     */
    public RESTClientResponse put(String url, String body) {
        return execute(client -> client.updateResource(url, entity(body)));
    }

    /**
     * @param value a JSON object (its text is sent), may be null for no body
     */
    public RESTClientResponse put(String url, Object value) {
        return put(url, value == null ? null : value.toString());
    }

    private static StringEntity entity(String body) {
        return body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
    }

    private RESTClientResponse execute(Request request) {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(this.config)) {
            client.accept(APPLICATION_JSON);
            int status = request.send(client);
            InputStream body = client.getResponseStream();
            byte[] bytes = body == null ? new byte[0] : IOUtils.toByteArray(body);
            return new RESTClientResponse(status, new ByteArrayInputStream(bytes));
        }
        catch (IOException e) {
            throw new SynchromeshException(e);
        }
    }

    /**
     * Builds a URL. Without scheme and host it is a path on the program's own address; a port of
     * -1 leaves the port out.
     *
     * @param options query parameters as flat pairs: name, value, name, value...
     */
    public static URIBuilder uriBuilder(String scheme, String host, int port, String path, String[] options) {
        URIBuilder builder = new URIBuilder().setScheme(scheme).setHost(host).setPort(port).setPath(path);
        for (int i = 0; i + 1 < options.length; i += 2) {
            builder.addParameter(options[i], options[i + 1]);
        }
        return builder;
    }
}
