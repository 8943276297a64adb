/*
 * Stand-in for the cloud object storage client: starts a multipart upload of an object.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class InitiateMultipartUploadRequest {

	private final String bucketName;
	private final String key;
	private ObjectMetadata objectMetadata;

	public InitiateMultipartUploadRequest(String bucketName, String key) {
		this.bucketName = bucketName;
		this.key = key;
	}

	public InitiateMultipartUploadRequest withObjectMetadata(ObjectMetadata objectMetadata) {
		this.objectMetadata = objectMetadata;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public ObjectMetadata getObjectMetadata() {
		return objectMetadata;
	}
}
