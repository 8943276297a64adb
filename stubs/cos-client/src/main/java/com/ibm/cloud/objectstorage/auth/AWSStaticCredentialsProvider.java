/*
 * Stand-in for the cloud object storage client: the same credentials for every request (see AWSCredentials).
 */
package com.ibm.cloud.objectstorage.auth;

public class AWSStaticCredentialsProvider {

	public AWSStaticCredentialsProvider(AWSCredentials credentials) {
	}
}
