/*
 * Stand-in for the cloud object storage client: an error answer of the store, with its HTTP status and error code
 * (e.g. 404 NoSuchBucket).
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class AmazonS3Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public AmazonS3Exception(String message, int statusCode, String errorCode) {
		super(message + " (Service: Amazon S3; Status Code: " + statusCode + "; Error Code: " + errorCode + ")");
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
