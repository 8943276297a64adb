package com.ibm.bi.config.external.flipper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.bi.config.RequestContext;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * This is a generic REST based configuration client.
 * 
 * A REST service that exposes configuration through REST can be accessed using this client.
 * It will cache the successful response.  On the subsequent request, a header of If-None-match
 * will be issued so the server can take advantage of that to avoid sending duplicate resource.
 */
public abstract class CachingRESTClient<T> {
	final static String USER_NAME_HDR = "x-bi-flipper-username";
	
	private RESTClientFactory restClientFactory;
	private ResourceConverter<T> converter;
	private String baseURL;

	protected Cache<String, TaggedResource<T>> cache;


	abstract Logger getLogger();

	protected CachingRESTClient() {
		// empty on purpose
	}

	protected CachingRESTClient(RESTClientFactory restClientFactory, ResourceConverter<T> converter, String baseURL) {
		this.restClientFactory = restClientFactory;
		this.converter = converter;
		this.baseURL = baseURL;
		// Entries expire one minute after last access, and at most 8 paths are held. An expired or
		// evicted path is fetched in full again, without If-None-Match.
		this.cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.MINUTES).maximumSize(8).build();
	}

	/**
	 * @return A prepared RESTClient instance for use.  Caller should not call setTrustedKeyStore as that is painful.
	 *         Caller also must call client.close().
	 */
	protected RESTClient getRESTClient() {
		RESTClient client = restClientFactory.getClient(new RESTClientConfig());
		client.setRequestHeader("Cache-Control", "no-cache");
		
		boolean res = client.makeTrusted("config-service");
		getLogger().debug("CachingRESTClient::getRESTClient - makeTrusted('config-service') returned {}", res);
		
		addUserInfo(client);
		
		return client;
	}
	
	/**
	 * The user header is added only when this thread has an open RequestContext with a non-empty
	 * user name. Otherwise the request goes without it.
	 */
	void addUserInfo(RESTClient client) {
		RequestContext.Info info = RequestContext.getInfo();
		if(info!=null) {
			String userName = info.getUserName();
			if(!StringUtils.isEmpty(userName)) {
				getLogger().debug("pass user name {} to flipper", userName);
				client.setRequestHeader(USER_NAME_HDR, userName);
			}
		}
	}

	private String buildURL(String path) {
		return this.baseURL + path;
	}

	/**
	 * Retrieve a resource
	 * 
	 * @return The resource that matches the input path.  Cannot be null.
	 * @throws Exception If the resource isn't found or some other error occurs.
	 */
	public T get(String path) throws Exception {
		// This stays null on a cache miss, so no If-None-Match is sent and the server has to
		// return the full body.
		String ifNoneMatch = null;

		TaggedResource<T> cachedResource = cache.getIfPresent(path);
		if (cachedResource != null) {
			ifNoneMatch = cachedResource.getTagAsEtag();
		} else {
			getLogger().debug("resource {} not found in cache", path);
		}

		try (RESTClient client = getRESTClient()) {
			client.accept("application/octet-stream");

			if (StringUtils.isNotEmpty(ifNoneMatch)) {
				client.setRequestHeader("If-None-Match", ifNoneMatch);
			}

			int statusCode = client.getResource(buildURL(path));

			// Only a 304 that has a cached entry returns the cached value. The changed flag is
			// cleared, so configurationChanged reports false until the next full load of this
			// path.
			if (cachedResource != null && statusCode == Response.Status.NOT_MODIFIED.getStatusCode()) {
				cachedResource.setChanged(false);
				getLogger().debug("returning cached value for {}", path);
				return cachedResource.getResource();
			}

			// 404 is checked before the general 400-and-above branch, so callers can tell a
			// missing resource apart by catching FileNotFoundException.
			if (statusCode == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new FileNotFoundException("resource not found: " + path);
			}

			if (statusCode >= Response.Status.BAD_REQUEST.getStatusCode()) {
				Response.Status status = Response.Status.fromStatusCode(statusCode);
				throw new Exception(status != null ? status.toString() : String.valueOf(statusCode));
			}

			getLogger().debug("loading resource from response {}", path);
			T resource = converter.load(client.getResponseStream());
			// The Etag stored here becomes the If-None-Match on the next get of the same path.
			// setChanged(true) marks the value as freshly loaded.
			cachedResource = new TaggedResource<>(resource, client.getResponseHeader("Etag"));
			cachedResource.setChanged(true);
			cache.put(path, cachedResource);

			// There is still risk that we return a different resource than is put into the cache.
			// But the cache will be invalidated on update/delete thus we'll reload immediately, and the LRU
			//   eviction cycle should prevent stalling under extremely high load.
			return resource;
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is an IOException, so it is caught first to log at debug
			// rather than warn. Exceptions built from status codes are not IOExceptions and pass
			// through both handlers unlogged.
			getLogger().debug("resource not found {}", fnfe.getMessage());
			throw fnfe;
		} catch (IOException e) {
			getLogger().warn("GET() Exception - {}", e.getMessage());
			throw e;
		}
	}

	/**
	 * Update a whole resource
	 * 
	 * @return HTTP result status
	 * @throws Exception If an I/O error occurs.
	 */
	public int put(String path, T t) throws Exception {
		int statusCode = 500;
		try (RESTClient client = getRESTClient()) {
			statusCode = client.updateResource(buildURL(path), "application/octet-stream", -1, converter.asStream(t));
			// The path is invalidated whenever updateResource returns, whatever the status code,
			// so the next get refetches it in full.
			cache.invalidate(path);
		} catch (IOException e) {
			getLogger().warn("PUT() Exception - " + e.getMessage());
			throw e;
		}

		return statusCode;
	}

	/**
	 * Create a new resource.  If one already exists, the response will vary by implementation.
	 * 
	 * @return HTTP result status
	 * @throws Exception If an I/O error occurs.
	 */
	public int post(String path, T t) throws Exception {
		int statusCode = 500;
		try (RESTClient client = getRESTClient()) {
			statusCode = client.createResource(buildURL(path), "application/octet-stream", -1, converter.asStream(t));
			cache.invalidate(path);
		} catch (IOException e) {
			getLogger().warn("PUT() Exception - " + e.getMessage());
			throw e;
		}

		return statusCode;
	}

	/**
	 * Delete a resource
	 * 
	 * @return HTTP result status
	 * @throws Exception If an I/O error occurs.
	 */
	public int delete(String path) throws Exception {
		int statusCode = 500;
		try (RESTClient client = getRESTClient()) {
			statusCode = client.deleteResource(buildURL(path), "application/octet-stream");
			cache.invalidate(path);
		} catch (IOException e) {
			getLogger().warn("PUT() Exception - " + e.getMessage());
			throw e;
		}

		return statusCode;
	}
}
