/*
 * Stand-in for the cloud object storage client: the client's connection settings. The local store makes no network
 * connections, so its timeouts have nothing to apply to.
 */
package com.ibm.cloud.objectstorage;

public class ClientConfiguration {

	public ClientConfiguration withRequestTimeout(int requestTimeout) {
		return this;
	}

	public ClientConfiguration withConnectionTimeout(int connectionTimeout) {
		return this;
	}

	public ClientConfiguration withSocketTimeout(int socketTimeout) {
		return this;
	}

	public ClientConfiguration withTcpKeepAlive(boolean tcpKeepAlive) {
		return this;
	}
}
