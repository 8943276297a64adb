/*
 * Stand-in for the cloud object storage client: an access key and its secret key (both required).
 */
package com.ibm.cloud.objectstorage.auth;

public class BasicAWSCredentials implements AWSCredentials {

	public BasicAWSCredentials(String accessKey, String secretKey) {
		if (accessKey == null) {
			throw new IllegalArgumentException("Access key cannot be null.");
		}
		if (secretKey == null) {
			throw new IllegalArgumentException("Secret key cannot be null.");
		}
	}
}
