/*
 * Stand-in for the cloud object storage client: the settings common to client builders. A client goes to its
 * endpoint configuration's URL, or else to the S3 endpoint of its region.
 */
package com.ibm.cloud.objectstorage.client.builder;

import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.regions.Regions;

@SuppressWarnings("unchecked")
public abstract class AwsClientBuilder<Subclass extends AwsClientBuilder<Subclass, TypeToBuild>, TypeToBuild> {

	protected Regions region;
	protected EndpointConfiguration endpointConfiguration;

	/** The local store has no accounts (see AWSCredentials). */
	public Subclass withCredentials(AWSStaticCredentialsProvider credentials) {
		return (Subclass) this;
	}

	/** The local store makes no network connections (see ClientConfiguration). */
	public Subclass withClientConfiguration(ClientConfiguration clientConfiguration) {
		return (Subclass) this;
	}

	public Subclass withRegion(Regions region) {
		this.region = region;
		return (Subclass) this;
	}

	public Subclass withEndpointConfiguration(EndpointConfiguration endpointConfiguration) {
		this.endpointConfiguration = endpointConfiguration;
		return (Subclass) this;
	}

	public abstract TypeToBuild build();

	/** The URL of a service endpoint (with or without its scheme, https by default); requests need no signing region. */
	public static class EndpointConfiguration {

		private final String serviceEndpoint;

		public EndpointConfiguration(String serviceEndpoint, String signingRegion) {
			this.serviceEndpoint = serviceEndpoint;
		}

		public String getServiceEndpoint() {
			return serviceEndpoint;
		}
	}
}
