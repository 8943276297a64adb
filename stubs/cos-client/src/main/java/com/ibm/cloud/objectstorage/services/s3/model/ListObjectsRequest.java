/*
 * Stand-in for the cloud object storage client: lists the objects of a bucket whose keys start with a prefix.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class ListObjectsRequest {

	private String bucketName;
	private String prefix;

	public ListObjectsRequest withBucketName(String bucketName) {
		this.bucketName = bucketName;
		return this;
	}

	public ListObjectsRequest withPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getPrefix() {
		return prefix;
	}
}
