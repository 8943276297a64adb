/*
 * Builds S3-compatible storage clients for stored connections and locations, and caches one client
 * per ID. getS3Client first looks in a Guava cache. On a miss it assembles a builder with
 * credentials from the injected S3CredentialsProvider, path-style access and timeouts from dynamic
 * configuration, then adds either an Amazon region or an endpoint URL. A location's own endpoint
 * URL, when set, replaces the one derived from its connection. init must run before any client is
 * requested, because the cache is created there.
 */
package com.ibm.bi.cos.providers.s3;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.cos.COSConnectionType;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSCredentials;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.regions.Regions;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3ClientBuilder;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.Produces;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class S3Factory {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3Factory.class);

	/**
	 * Clients are keyed by connection or location ID, and each entry is dropped 30 seconds after
	 * its last read or write, so an idle client is rebuilt on its next request.
	 */
	private Cache<String, AmazonS3> clients;

	/**
	 * Timeouts are in milliseconds and are read on each getClientConfig call, so a configuration
	 * change reaches newly built clients but not ones already cached.
	 */
	private DynamicIntProperty requestTimeout = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("COS.s3RequestTimeoutMS", 5000);
	private DynamicIntProperty connectionTimeout = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("COS.s3ConnectionTimeoutMS", 10000);
	private DynamicIntProperty socketTimeout = ConfigurationPropertyFactory.getInstance()
			.getIntProperty("COS.s3SocketTimeoutMS", 50000);

	/**
	 * The %s receives either an empty string or a dot followed by the region, giving for example
	 * s3.us.cloud-object-storage.appdomain.cloud.
	 */
	private DynamicStringProperty ibmDefaultEndpoint = ConfigurationPropertyFactory.getInstance().getStringProperty(
			"COS.IBMCOSEndpointPattern", "s3%s.cloud-object-storage.appdomain.cloud");

	@Inject
	private S3CredentialsProvider credentialsProvider;

	public S3Factory() {
	}

	S3Factory(S3CredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	@PostConstruct
	public void init() {
		clients = CacheBuilder.newBuilder()
			      .expireAfterAccess(30, TimeUnit.SECONDS)
			      .build();
	}
	
	@PreDestroy
	public void shutdown() { 							
		clients.invalidateAll();
		clients.cleanUp();
	}
	
	/**
	 * Evicting an ID makes the next getS3Client call for it build a fresh client; a blank ID is
	 * ignored because such clients are never cached.
	 */
	public void removeClient(String connectionId) {
		if (StringUtils.isNotBlank(connectionId)) {	
			clients.invalidate(connectionId);
		}
	}

	@Produces
	public AmazonS3 getS3Client(CACOSConnection connection) throws IOException {
		AmazonS3 cosClient = null;
		String id = connection.getID();

		// A blank ID cannot serve as a cache key, so such a connection gets a newly built client
		// on every call.
		if (StringUtils.isNotBlank(id)) {  
			cosClient = clients.getIfPresent(id);
		}
		if (cosClient == null) {
			cosClient = getBuilder(connection, null).build(); 
			if (StringUtils.isNotBlank(id)) {			
				clients.put(id, cosClient);
			}
		}
		return cosClient;
	}

	@Produces
	public AmazonS3 getS3Client(CACOSLocation location) throws IOException {
		AmazonS3 cosClient = null;
		String id = location.getID();
		
		if (StringUtils.isNotBlank(id)) {							
			cosClient = clients.getIfPresent(id);
		}
		if (cosClient == null) {
			cosClient = getBuilder(location).build();  
			if (StringUtils.isNotBlank(id)) { 			
				clients.put(id, cosClient);
			}
		}
		return cosClient;
	}

	ClientConfiguration getClientConfig() {
		return new ClientConfiguration().withRequestTimeout(requestTimeout.get())
				.withConnectionTimeout(connectionTimeout.get()).withSocketTimeout(socketTimeout.get())
				.withTcpKeepAlive(true);
	}

	String getDefaultEndPointUrl(CACOSConnection connection, String region) {
		String template = null;

		// Only the IBM Cloud storage types use the configured pattern, and for them a missing
		// region falls back to us; every other type leaves template null and returns the
		// connection's own endpoint URL.
		switch (connection.getCOSType()) {
		case IBMCloudStorageBasic:
		case IBMCloudStorageOAuth:
			template = ibmDefaultEndpoint.get();
			if (StringUtils.isBlank(region)) {
				region = "us";
			}
			break;
		default:
			break;
		}

		if (StringUtils.isNotBlank(template)) {
			// With region eu-de the pattern yields s3.eu-de.cloud-object-storage.appdomain.cloud.
			return String.format(template, (StringUtils.isNotBlank(region) ? ("." + region) : ""));
		}
		return connection.getEndpointUrl();
	}

	AmazonS3ClientBuilder getBuilder(CACOSLocation location) {
		AmazonS3ClientBuilder builder = getBuilder(location.getConnection(), location.getRegion());

		String endpointUrl = location.getEndpointUrl();
		if (StringUtils.isNotBlank(endpointUrl)) {
			LOGGER.debug("overriding connection endpoint definition");

			// This is applied after the connection-based builder is set up, so the location's
			// endpoint replaces the derived one, with the location's region as signing region.
			builder.withEndpointConfiguration(getEndpointConfiguration(endpointUrl, location.getRegion()));
		}
		return builder;
	}

	AmazonS3ClientBuilder getBuilder(CACOSConnection connection, String region) {
		LOGGER.debug("building a new client");

		// Path-style access puts the bucket name in the URL path rather than in the host name.
		AmazonS3ClientBuilder builder = getStandardBuilder()
				.withCredentials(new AWSStaticCredentialsProvider(getCredentials(connection)))
				.withPathStyleAccessEnabled(true).withClientConfiguration(getClientConfig());

		if (connection.getCOSType() == COSConnectionType.AmazonS3) {
			LOGGER.debug("building client for Amazon");

			// Amazon clients are addressed by region alone; a null region falls back to the SDK
			// default region.
			builder.withRegion((region != null) ? Regions.fromName(region) : Regions.DEFAULT_REGION);
		} else {
			LOGGER.debug("building client for IBM or Other");

			builder.withEndpointConfiguration(getEndpointConfiguration(getDefaultEndPointUrl(connection, region), region));
		}
		return builder;
	}

	AwsClientBuilder.EndpointConfiguration getEndpointConfiguration(String url, String region) {
		return new AwsClientBuilder.EndpointConfiguration(url, region);
	}

	AmazonS3ClientBuilder getStandardBuilder() {
		return AmazonS3ClientBuilder.standard();
	}

	AWSCredentials getCredentials(CACOSConnection connection) {
		return credentialsProvider.getCredentials(connection);
	}

	void setClientCache(Cache<String, AmazonS3> clients) {
		this.clients = clients;
	}

}
