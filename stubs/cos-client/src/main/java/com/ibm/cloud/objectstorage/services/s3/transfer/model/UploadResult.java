/*
 * Stand-in for the cloud object storage client: the bucket, key, ETag and version of an uploaded object.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer.model;

public class UploadResult {

	private final String bucketName;
	private final String key;
	private final String eTag;
	private final String versionId;

	public UploadResult(String bucketName, String key, String eTag, String versionId) {
		this.bucketName = bucketName;
		this.key = key;
		this.eTag = eTag;
		this.versionId = versionId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getETag() {
		return eTag;
	}

	public String getVersionId() {
		return versionId;
	}
}
