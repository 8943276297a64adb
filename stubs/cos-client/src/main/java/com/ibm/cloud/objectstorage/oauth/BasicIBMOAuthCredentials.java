/*
 * Stand-in for the cloud object storage client: an API key and the service instance it belongs to (token-based
 * sign-in instead of an access key pair; see AWSCredentials).
 */
package com.ibm.cloud.objectstorage.oauth;

import com.ibm.cloud.objectstorage.auth.AWSCredentials;

public class BasicIBMOAuthCredentials implements AWSCredentials {

	public BasicIBMOAuthCredentials(String apiKey, String serviceInstanceId) {
	}
}
