/*
 * Stand-in for the cloud object storage client: no credentials (anonymous requests).
 */
package com.ibm.cloud.objectstorage.auth;

public class AnonymousAWSCredentials implements AWSCredentials {
}
