/*
 * Stand-in for the cloud object storage client: lists the objects of a bucket whose keys start with a prefix, at most
 * maxKeys of them (1000 unless set, as S3) whose keys follow the marker.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class ListObjectsRequest {

	private String bucketName;
	private String prefix;
	private String marker;
	private Integer maxKeys;

	public ListObjectsRequest withBucketName(String bucketName) {
		this.bucketName = bucketName;
		return this;
	}

	public ListObjectsRequest withPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public ListObjectsRequest withMarker(String marker) {
		this.marker = marker;
		return this;
	}

	public ListObjectsRequest withMaxKeys(Integer maxKeys) {
		this.maxKeys = maxKeys;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getMarker() {
		return marker;
	}

	public Integer getMaxKeys() {
		return maxKeys;
	}
}
