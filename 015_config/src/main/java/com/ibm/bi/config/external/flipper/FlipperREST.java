/*
 * Talks to the flipper service for properties files: get, put, post and delete go through
 * CachingRESTClient against a base URL ending in files/config/, while listPaths and testReady
 * build URLs from the flipper context path root. The scheme comes from ConfigurationUtils when
 * running on cloud or when the static test flag is set, and is https otherwise. The flag is read
 * at construction, so setIsForTest must be called before the two-argument constructor to affect
 * the URLs. getConfiguration turns every failure into null, and store retries a 404 PUT as a POST.
 */
package com.ibm.bi.config.external.flipper;

import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperREST extends CachingRESTClient<PropertiesConfiguration> implements FlipperRestInterface
 {
	 private static final Logger log = LoggerFactory.getLogger(FlipperREST.class);
	    private static final String FLIPPER_CONTEXTPATH = "/flipper-service/v1/flipper/";
	    private static final String FLIPPER_CONTEXTPATH_FILES = "files/config/";
	    private static final String FLIPPER_CONTEXTPATH_FOLDERS = "folders/config/";
		private static final String FLIPPER_CONTEXTPATH_REPOS = "repos";
		
		private static final String SCHEME_HTTPS = "https";

		private int port;
	    private String hostname;
	    private String urlscheme;

		@Override
		Logger getLogger() {
			return log;
		}

		private static boolean isForTest = false;
		/**
		 * Leaves the inherited factory, converter, base URL and cache unset; only the two-argument
		 * constructor prepares them.
		 */
		public FlipperREST() {
		} 
		public static void setIsForTest(boolean bTest) {
			isForTest = bTest;
		}
		public FlipperREST(String hostname, int port) {
			super(RESTClientFactory.getInstance(), new PropertiesConfigurationConverter(), makeURL(port, hostname));
			this.port = port;
	        this.hostname = hostname;
	        urlscheme = getURLScheme();
	        log.info("config-service talks to flipper-service using host:port, {}://{}:{}", urlscheme, hostname, port);	
		}

		static String makeURL(int port, String hostname) {
			return new StringBuilder().append(getURLScheme())
	        		                  .append("://")
	                                  .append(hostname)
	                                  .append(":")
	                                  .append(port)
	                                  .append(FLIPPER_CONTEXTPATH)
	                                  .append(FLIPPER_CONTEXTPATH_FILES)
	                                  .toString();
		}
		
		static String getURLScheme() {
		    //flipper using https for on-prem. 
			if (ConfigurationUtils.runningOnCloud() || isForTest) {
				return ConfigurationUtils.getFlipperScheme();
			} else {
				return SCHEME_HTTPS;
			}
		}

	    String makeFlipperURL(String path) {
	    	return urlscheme + "://" + hostname + ":" + port + FLIPPER_CONTEXTPATH + path;
	    }

		@Override
		public PropertiesConfiguration getConfiguration(String pathName) {
			try {
				// A 404 arrives as FileNotFoundException and is logged only at debug; every other
				// failure is logged at error. Both return null, which LiveProperties replaces with
				// an empty configuration.
				return get(pathName);
			}
			catch(FileNotFoundException e) {
				log.debug("resource not found: "+pathName);
			}
			catch(Exception e) {
				log.error("get of {} from flipper failed", pathName);
				log.error("with exception", e);
			}
			return null;
		}

		@Override
		public void store(String pathName, PropertiesConfiguration config) throws Exception {
			// put invalidates the cached entry. A 404 is taken to mean the file does not exist
			// yet, so it is created with POST. Any other status of 300 or more is only logged, and
			// no exception is thrown.
			int statusCode = put(pathName, config);

			if (statusCode == 404)
			{
				getLogger().debug("PUT to {} failed with 404, retry as POST", pathName);
				statusCode = post(pathName, config);
				getLogger().debug("POST to {} result {}", pathName, statusCode);
			}
			else if (statusCode >= 300)
			{
				getLogger().warn("POST to {}, unexpected status code {}", pathName, statusCode);
			}
		}

	    @Override
	    public Collection<String> listPaths() throws Exception {
	        try (RESTClient client = getRESTClient())
	        {
	            // The body is parsed before the status is checked. It is expected to have the form
	            // {"folders":[{"name":...}]}.
	            JsonObject result = client.getResource(makeFlipperURL(FLIPPER_CONTEXTPATH_FOLDERS), "application/json");

				if(client.getResponseCode() >= Response.Status.BAD_REQUEST.getStatusCode()) {
					Response.Status status = Response.Status.fromStatusCode(client.getResponseCode());
					throw new Exception(status != null ? status.toString() : String.valueOf(client.getResponseCode()));
				}

	            List<String> folderNames = new ArrayList<String>();
	            for(Object folderObj : result.getArray("folders"))
	            {
	                JsonObject folder = (JsonObject)folderObj;
	                folderNames.add(folder.getString("name"));
	            }

	            return folderNames;
	        }
	        catch (IOException e) {
				log.warn("listPaths() Exception - " + e.getMessage());
				throw e;
	        }
	    }
	    
        /**
         * @param pathName  An subpath name
         * @return true if the cached configuration for pathName changed on its last load.
         */
	    @Override
	    public boolean configurationChanged(String pathName) {
	    	// Reads only the cache, without a request. It returns false once the entry has expired
	    	// after a minute without access or has been evicted beyond eight entries. isChanged is
	    	// true after a fresh 200 load and false after a 304.
	    	TaggedResource<PropertiesConfiguration> cachedResource = cache.getIfPresent(pathName);
	    	return cachedResource == null ? false : cachedResource.isChanged();
	    }
	    
	    @Override
	    protected RESTClient getRESTClient() {
	        RESTClient client = super.getRESTClient();
			client.makeTrusted("config-service");
	        return client;
	    }

	    @Override
	    public boolean testReady()
	    {
			boolean isReady = false;
			// Any exception, including one while building the client, yields false; only exactly
			// 200 counts as ready. FlipperRESTFactory polls this until it returns true.
			try (RESTClient client = getRESTClient()) {
				client.accept("application/json");
				String pingurl = makeFlipperURL(FLIPPER_CONTEXTPATH_REPOS);

				int statusCode = client.getResource(pingurl);
				getLogger().debug("testReady() - ping flipper service  return {}", statusCode);
				if (statusCode == Response.Status.OK.getStatusCode()) {
					isReady = true;
					getLogger().info("testReady - flipper service is ready.");
				}
			} catch (Exception e) {
				getLogger().debug("testReady() - ping flipper service return Exception - " + e.getMessage());
			}
	        return isReady;
	    }
 }
