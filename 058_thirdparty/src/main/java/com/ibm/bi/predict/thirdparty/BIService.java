/*
 * Sends GET, JSON POST and multipart POST requests to BI REST services and returns each response
 * body as a JSONObject. Every call takes a new RESTClient from the factory for the
 * HttpServletRequest stored in the shared context map, and try-with-resources closes it once the
 * response has been read. Any status other than 200 becomes a BiServiceCallException that carries
 * the status code and the URL.
 */
package com.ibm.bi.predict.thirdparty;

import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.apache.http.entity.ContentType.MULTIPART_FORM_DATA;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Calls BI REST services with a client obtained for the current HTTP request.
 */
public class BIService {
	private final static Logger LOG = PredictLoggerFactory.getLogger(BIService.class);

	private final RESTClientFactory clientFactory;
	/**
	 * Read on every call rather than at construction, so the "httpServletRequest" entry must be
	 * present when a request is made.
	 */
	private final Map<String, Object> httpContext;

	public BIService(RESTClientFactory clientFactory, Map<String, Object> httpContext) {
		this.clientFactory = clientFactory;
		this.httpContext = httpContext;
	}

	public BIService(Map<String, Object> httpContext) {
		this.httpContext = httpContext;
		// Falls back to the factory's shared instance when no factory is injected.
		clientFactory = RESTClientFactory.getInstance();
	}

	/**
	 * The payload must be non-null, because callService calls payload.toString() for every method
	 * except GET.
	 */
	public JSONObject post(String url, JSONObject payload) throws IOException, JSONException {
		return makeServiceCall(url, "POST", payload);
	}

	public JSONObject get(String url) throws IOException, JSONException {
		// The null payload is never read, since callService returns before touching it on the GET
		// path.
		return makeServiceCall(url, "GET", null);
	}

	/**
	 * Builds a single text part named by the caller that holds the JSON as application/json. The
	 * same boundary is set on both the entity and the Content-Type header so that the server can
	 * split the body. Unlike post and get, checked failures come back as an unchecked
	 * PredictException.
	 */
	public JSONObject postJsonAsMultipart(String url, String name, JSONObject multipartData) {
		String boundary = generateBoundary();

		HttpEntity entity = MultipartEntityBuilder.create()
																		  .addTextBody(name, multipartData.toString(), APPLICATION_JSON)
																			.setBoundary(boundary)
																			.build();

		ImmutableMap<String, String> headers = ImmutableMap.<String, String>builder().put(HttpHeaders.CONTENT_TYPE, multipartContentType(boundary))
																										.put(HttpHeaders.ACCEPT, APPLICATION_JSON.getMimeType())
																										.build();
		
		return postEntity(url, entity, Maps.newHashMap(headers));		
	}

	   private JSONObject postEntity(String url, HttpEntity entity, Map<String, String> headers) {
	        try (RESTClient client = getRestClient()){
	            headers.forEach(client::setRequestHeader);
	            // Only 200 counts as success here, so a 201 or 204 reply is also treated as an
	            // error.
	            int statusCode = client.createResource(url, entity);
	            if (statusCode != HttpStatus.SC_OK) {
	                String message = String.format("Error calling bi service. URL: %s, Message: %s", url, client.getErrorResponseString());
	                throw new BiServiceCallException(message, statusCode, url);
	            }
	            // The client's parsed response is serialized and parsed again into a new
	            // JSONObject.
	            return new JSONObject(getResponseBody(client, url));
	        } catch (IOException | JSONException e) {
	            LOG.warn("Error while posting entity. Reason: " + e.getMessage(), e);
	            throw new PredictException("Error while posting entity. Reason: " + e.getMessage(), e);
	        }
	    }

	    private String getResponseBody(RESTClient client, String url) {
	        try {
	            return client.getResponseAsJsonObject().toString();
	        } catch (IOException e) {
	            LOG.warn("Error while getting response body. Reason: " + e.getMessage(), e);
	            // A failure to read the body is reported with status 500 even though the server
	            // answered 200.
	            throw new BiServiceCallException("Error while getting response body. Reason: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR, url, e);
	        }
	    }

    private String generateBoundary() {
		// Fifteen dashes followed by a random UUID, so each request gets its own boundary.
		return "---------------" + UUID.randomUUID().toString();
	}

	private String multipartContentType(String boundary) {
		// The string form of the multipart content type followed by the boundary parameter that
		// the entity was built with.
		return MULTIPART_FORM_DATA
				+ ";boundary=" + boundary;
	}

	/**
	 * Checked IOException and JSONException propagate to callers, whereas postEntity wraps them.
	 */
	private JSONObject makeServiceCall(String url, String method, JSONObject payload) throws IOException, JSONException {
		try (RESTClient client = getRestClient()) {
			int statusCode = callService(client, url, method, payload);

			if (statusCode != HttpServletResponse.SC_OK) {
				// The error text is read before the client is closed.
				String message = String.format("Error calling bi service. URL: %s, Message: %s", url, client.getErrorResponseString());
				LOG.error(message);
				throw new BiServiceCallException(message, statusCode, url);
			}

			return new JSONObject(client.getResponseAsJsonObject().toString());
		}
	}

	private int callService(RESTClient client, String url, String method, JSONObject payload) throws IOException {
		if ("GET".equals(method)) {
			return client.getResource(url);
		}
		// UTF-8 bytes are measured so that the declared length is a byte count, not a character
		// count; "é" is one char but two bytes.
		byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
		InputStream stream = new ByteArrayInputStream(body);
		return client.createResource(url, "application/json", body.length, stream);
	}

	private RESTClient getRestClient() {
		// The cast fails if the entry holds some other type, and a missing entry passes a null
		// request to the factory.
		HttpServletRequest request = (HttpServletRequest) httpContext.get("httpServletRequest");
		return clientFactory.getClient(request);
	}
}
