/*
 * Stand-in for the cloud object storage client: the ID of a started multipart upload.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class InitiateMultipartUploadResult {

	private final String uploadId;

	public InitiateMultipartUploadResult(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getUploadId() {
		return uploadId;
	}
}
