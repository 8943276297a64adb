/*
 * Stand-in for the cloud object storage client: the credentials a client signs its requests with. The local store
 * has no accounts: a client takes any credentials and checks none.
 */
package com.ibm.cloud.objectstorage.auth;

public interface AWSCredentials {
}
