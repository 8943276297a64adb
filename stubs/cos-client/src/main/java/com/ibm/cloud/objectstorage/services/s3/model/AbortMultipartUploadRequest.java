/*
 * Stand-in for the cloud object storage client: drops a multipart upload and its parts.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class AbortMultipartUploadRequest {

	private final String bucketName;
	private final String key;
	private final String uploadId;

	public AbortMultipartUploadRequest(String bucketName, String key, String uploadId) {
		this.bucketName = bucketName;
		this.key = key;
		this.uploadId = uploadId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getUploadId() {
		return uploadId;
	}
}
