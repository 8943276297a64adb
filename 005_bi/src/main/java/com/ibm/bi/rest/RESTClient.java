package com.ibm.bi.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.http.BaseHttpClientConfig;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One conversation with REST services. The headers and cookies set on it go with each request it
 * makes; the response to the last request stays readable until the next request or close().
 * <p>
 * A URL without a scheme (e.g. /bi/v1/me) is on the program's own address,
 * HttpUtils.getDefaultAddress(). Cookies go only to the program's own host: the host of that
 * address, or the host the caller's request was sent to. Cookies set by the responses are kept for
 * the later requests of this client.
 * <p>
 * The methods that return a resource (a JsonObject, JsonArray or stream) throw an
 * HttpResponseException for a status of 400 or more; the others return the status. Either way the
 * status, headers and body stay readable through the getResponse... and getError... methods.
 */
public class RESTClient implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(RESTClient.class);

	/**
	 * The header that carries a trust token (see TrustVerificationFilter).
	 */
	public static final String TRUST_HEADER = "X-CA-Authorization";

	private static final Pattern ABSOLUTE_URL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");

	private final CloseableHttpClient httpClient;
	private final String name;
	private final HeaderGroup requestHeaders = new HeaderGroup();
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private final HttpClientContext context = HttpClientContext.create();
	private final Set<String> cookieHosts = new LinkedHashSet<>();

	private CloseableHttpResponse response;
	private int responseCode;

	RESTClient(CloseableHttpClient httpClient, RESTClientConfig config) {
		this.httpClient = httpClient;
		this.name = config.getName();
		context.setCookieStore(cookieStore);
		cookieHosts.add(URI.create(HttpUtils.getDefaultAddress()).getHost());
		if (config.getRequestHost() != null) {
			cookieHosts.add(config.getRequestHost());
		}
		for (Header header : config.getRequestHeaders()) {
			if (!"Cookie".equalsIgnoreCase(header.getName())) {
				requestHeaders.addHeader(header);
			}
		}
		for (HttpCookie cookie : config.getCookies()) {
			setCookie(cookie.getName(), cookie.getValue());
		}
	}

	// ---------------------------------------------------------------- request settings

	/**
	 * Sets a header for the following requests, replacing any of the same name; a null value
	 * removes it.
	 */
	public void setRequestHeader(String name, String value) {
		for (Header header : requestHeaders.getHeaders(name)) {
			requestHeaders.removeHeader(header);
		}
		if (value != null) {
			requestHeaders.addHeader(new BasicHeader(name, value));
		}
	}

	/**
	 * Sets the Accept header for the following requests.
	 */
	public void accept(String mediaType) {
		setRequestHeader(HttpHeaders.ACCEPT, mediaType);
	}

	/**
	 * Sets the cam_passport cookie, the sign-in session the following requests run in.
	 */
	public void setPassportCookie(String passport) {
		setCookie(BaseHttpClientConfig.PASSPORT_COOKIE, passport);
	}

	/**
	 * Makes the following requests trusted requests of the service serviceName: they carry, in the
	 * X-CA-Authorization header, a trust token that names the service (valid for five minutes).
	 * 
	 * @return false if no token could be made; the requests then go untrusted
	 */
	public boolean makeTrusted(String serviceName) {
		String token = null;
		try {
			token = JCAMCrypto.createTrustedRequestSession().generateToken(serviceName);
		} catch (CAMCryptoException e) {
			LOGGER.error("cannot make a trust token for {}", serviceName, e);
		}
		if (token == null) {
			return false;
		}
		setRequestHeader(TRUST_HEADER, token);
		return true;
	}

	private void setCookie(String cookieName, String value) {
		for (String host : cookieHosts) {
			BasicClientCookie cookie = new BasicClientCookie(cookieName, value);
			cookie.setDomain(host);
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
		}
	}

	// ---------------------------------------------------------------- GET

	/**
	 * GET
	 * 
	 * @return the response status
	 */
	public int getResource(String url) throws IOException {
		return execute(new HttpGet(resolve(url)), null);
	}

	/**
	 * GET a JSON object.
	 * 
	 * @return the object, or null for an empty body
	 * @throws HttpResponseException
	 *             for a status of 400 or more
	 */
	public JsonObject getResource(String url, String accept) throws IOException {
		getSuccessful(url, accept);
		return getResponseAsJsonObject();
	}

	/**
	 * GET a JSON object, where an error status means there is none.
	 * 
	 * @return the object, or null for an empty body or a status of 400 or more
	 */
	public JsonObject getResourceAsJson(String url, String accept) throws IOException {
		if (execute(new HttpGet(resolve(url)), accept) >= 400) {
			return null;
		}
		return getResponseAsJsonObject();
	}

	/**
	 * GET a JSON array.
	 * 
	 * @return the array, or null for an empty body
	 * @throws HttpResponseException
	 *             for a status of 400 or more
	 */
	public JsonArray getResources(String url, String accept) throws IOException {
		getSuccessful(url, accept);
		return getResponseAsJsonArray();
	}

	/**
	 * GET a body as a stream, open until the next request or close(); null for a status of 400 or more.
	 */
	public InputStream getResourceStream(String url, String accept) throws IOException {
		return execute(new HttpGet(resolve(url)), accept) >= 400 ? null : getResponseStream();
	}

	private void getSuccessful(String url, String accept) throws IOException {
		int status = execute(new HttpGet(resolve(url)), accept);
		if (status >= 400) {
			throw new HttpResponseException(status, "GET " + url + " answered " + status);
		}
	}

	// ---------------------------------------------------------------- POST, PUT, DELETE

	/**
	 * POST a JSON object.
	 * 
	 * @return the response status
	 */
	public int createResource(String url, String contentType, JsonObject resource) throws IOException {
		return send(new HttpPost(resolve(url)), jsonEntity(contentType, resource));
	}

	/**
	 * POST the content of a stream.
	 * 
	 * @param length
	 *            the length of the content, or -1 if not known
	 * @return the response status
	 */
	public int createResource(String url, String contentType, long length, InputStream content) throws IOException {
		return send(new HttpPost(resolve(url)), streamEntity(contentType, length, content));
	}

	/**
	 * POST an entity.
	 * 
	 * @return the response status
	 */
	public int createResource(String url, HttpEntity entity) throws IOException {
		return send(new HttpPost(resolve(url)), entity);
	}

	/**
	 * PUT a JSON object.
	 * 
	 * @return the response status
	 */
	public int updateResource(String url, String contentType, JsonObject resource) throws IOException {
		return send(new HttpPut(resolve(url)), jsonEntity(contentType, resource));
	}

	/**
	 * PUT the content of a stream.
	 * 
	 * @param length
	 *            the length of the content, or -1 if not known
	 * @return the response status
	 */
	public int updateResource(String url, String contentType, long length, InputStream content) throws IOException {
		return send(new HttpPut(resolve(url)), streamEntity(contentType, length, content));
	}

	/**
	 * PUT an entity.
	 * 
	 * @return the response status
	 */
	public int updateResource(String url, HttpEntity entity) throws IOException {
		return send(new HttpPut(resolve(url)), entity);
	}

	/**
	 * DELETE
	 * 
	 * @return the response status
	 */
	public int deleteResource(String url, String accept) throws IOException {
		return execute(new HttpDelete(resolve(url)), accept);
	}

	private int send(HttpEntityEnclosingRequestBase request, HttpEntity entity) throws IOException {
		request.setEntity(entity);
		return execute(request, null);
	}

	private static HttpEntity jsonEntity(String contentType, JsonObject resource) {
		AbstractHttpEntity entity = new StringEntity(resource.toString(), StandardCharsets.UTF_8);
		entity.setContentType(contentType);
		return entity;
	}

	private static HttpEntity streamEntity(String contentType, long length, InputStream content) {
		AbstractHttpEntity entity = new InputStreamEntity(content, length);
		entity.setContentType(contentType);
		return entity;
	}

	/**
	 * @return url itself if it has a scheme, else url on the program's own address
	 */
	static String resolve(String url) {
		// callers write search filters and field lists with a raw '|', which a URI does not allow
		url = url.replace("|", "%7C");
		if (ABSOLUTE_URL.matcher(url).lookingAt()) {
			return url;
		}
		return HttpUtils.getDefaultAddress() + (url.startsWith("/") ? "" : "/") + url;
	}

	private int execute(HttpRequestBase request, String accept) throws IOException {
		releaseResponse();
		request.setHeaders(requestHeaders.getAllHeaders());
		if (StringUtils.isNotEmpty(accept)) {
			request.setHeader(HttpHeaders.ACCEPT, accept);
		}
		response = httpClient.execute(request, context);
		responseCode = response.getStatusLine().getStatusCode();
		LOGGER.debug("{} {} {} answered {}", name, request.getMethod(), request.getURI(), responseCode);
		return responseCode;
	}

	private void releaseResponse() throws IOException {
		if (response != null) {
			try {
				response.close();
			} finally {
				response = null;
				responseCode = 0;
			}
		}
	}

	// ---------------------------------------------------------------- the last response

	/**
	 * @return the status of the last response, 0 before any
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return the value of the first response header of that name, or null
	 */
	public String getResponseHeader(String headerName) {
		Header header = response == null ? null : response.getFirstHeader(headerName);
		return header == null ? null : header.getValue();
	}

	/**
	 * Same as getResponseHeader.
	 */
	public String getHeader(String headerName) {
		return getResponseHeader(headerName);
	}

	/**
	 * @return all response headers, none before any response
	 */
	public Header[] getResponseHeaders() {
		return response == null ? new Header[0] : response.getAllHeaders();
	}

	/**
	 * @return the Content-Type of the response body, or null
	 */
	public String getMediaType() {
		HttpEntity entity = response == null ? null : response.getEntity();
		Header contentType = entity == null ? null : entity.getContentType();
		return contentType == null ? null : contentType.getValue();
	}

	/**
	 * @return the response body, or null if it has none
	 */
	public InputStream getResponseStream() throws IOException {
		HttpEntity entity = response == null ? null : response.getEntity();
		// kept in memory, so that the stream stays readable after close() (callers hand it on as a response entity)
		if (entity != null && !entity.isRepeatable()) {
			entity = new BufferedHttpEntity(entity);
			response.setEntity(entity);
		}
		return entity == null ? null : entity.getContent();
	}

	/**
	 * @return the response body as a JSON object, or null for an empty body
	 * @throws IOException
	 *             if the body is not a JSON object
	 */
	public JsonObject getResponseAsJsonObject() throws IOException {
		String body = getResponseString();
		return StringUtils.isBlank(body) ? null : JsonObject.parseString(body, false);
	}

	/**
	 * @return the response body as a JSON array, or null for an empty body
	 * @throws IOException
	 *             if the body is not a JSON array
	 */
	public JsonArray getResponseAsJsonArray() throws IOException {
		String body = getResponseString();
		return StringUtils.isBlank(body) ? null : JsonArray.parseString(body, false);
	}

	/**
	 * @return the body of an error response as a JSON object, or null if it is empty or not a JSON
	 *         object
	 */
	public JsonObject getErrorResponse() throws IOException {
		String body = getResponseString();
		if (StringUtils.isBlank(body)) {
			return null;
		}
		try {
			return JsonObject.parseString(body, false);
		} catch (IOException e) {
			LOGGER.debug("error response is not a JSON object: {}", body);
			return null;
		}
	}

	/**
	 * @return the body of an error response as text, or null if it has none
	 */
	public String getErrorResponseString() throws IOException {
		return getResponseString();
	}

	/**
	 * @return the body of an error response, or null if it has none
	 */
	public InputStream getErrorResponseStream() throws IOException {
		return getResponseStream();
	}

	/**
	 * Reads the body as text (UTF-8 unless the response names a charset). The body is kept, so it
	 * can be read again.
	 */
	private String getResponseString() throws IOException {
		HttpEntity entity = response == null ? null : response.getEntity();
		if (entity == null) {
			return null;
		}
		if (!entity.isRepeatable()) {
			entity = new BufferedHttpEntity(entity);
			response.setEntity(entity);
		}
		return EntityUtils.toString(entity, StandardCharsets.UTF_8);
	}

	/**
	 * Releases the last response and its connection.
	 */
	@Override
	public void close() throws IOException {
		releaseResponse();
	}
}
