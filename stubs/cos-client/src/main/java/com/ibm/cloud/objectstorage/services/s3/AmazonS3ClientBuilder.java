/*
 * Stand-in for the cloud object storage client: builds a client of the local store. The client's endpoint is the
 * endpoint configuration's URL (https when it names no scheme) or else https://s3.<region>.amazonaws.com; its
 * buckets are the folders of <root>/<endpoint host>[_<port>], root being ${install.dir}/../data/cos (beside the
 * install directory, with the program's other runtime data).
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AmazonS3ClientBuilder extends AwsClientBuilder<AmazonS3ClientBuilder, AmazonS3> {

	private boolean pathStyleAccess;

	private AmazonS3ClientBuilder() {
	}

	public static AmazonS3ClientBuilder standard() {
		return new AmazonS3ClientBuilder();
	}

	public AmazonS3ClientBuilder withPathStyleAccessEnabled(Boolean pathStyleAccessEnabled) {
		this.pathStyleAccess = Boolean.TRUE.equals(pathStyleAccessEnabled);
		return this;
	}

	@Override
	public AmazonS3 build() {
		String url;
		if (endpointConfiguration != null && endpointConfiguration.getServiceEndpoint() != null) {
			url = endpointConfiguration.getServiceEndpoint();
		} else if (region != null) {
			url = "s3." + region.getName() + ".amazonaws.com";
		} else {
			throw new IllegalArgumentException("Unable to find an endpoint or a region for the client.");
		}
		URI endpoint = URI.create(url.contains("://") ? url : "https://" + url);
		if (endpoint.getHost() == null) {
			throw new IllegalArgumentException("Endpoint " + url + " names no host.");
		}
		Path root = Paths.get(System.getProperty("install.dir", "."), "..", "data", "cos").normalize();
		String folder = endpoint.getHost() + (endpoint.getPort() > 0 ? "_" + endpoint.getPort() : "");
		return new AmazonS3Client(root.resolve(folder), endpoint, pathStyleAccess);
	}
}
