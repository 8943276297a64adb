/*
 * Stand-in for the cloud object storage client: the objects of a listing, one page of at most the request's maximum
 * number of keys; a truncated listing is continued with AmazonS3.listNextBatchOfObjects.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.List;

public class ObjectListing {

	private final List<S3ObjectSummary> objectSummaries;
	private String bucketName;
	private String prefix;
	private int maxKeys;
	private boolean truncated;
	private String nextMarker;

	public ObjectListing(List<S3ObjectSummary> objectSummaries) {
		this.objectSummaries = objectSummaries;
	}

	public ObjectListing(List<S3ObjectSummary> objectSummaries, String bucketName, String prefix, int maxKeys,
			boolean truncated, String nextMarker) {
		this(objectSummaries);
		this.bucketName = bucketName;
		this.prefix = prefix;
		this.maxKeys = maxKeys;
		this.truncated = truncated;
		this.nextMarker = nextMarker;
	}

	public List<S3ObjectSummary> getObjectSummaries() {
		return objectSummaries;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getMaxKeys() {
		return maxKeys;
	}

	/** Whether more objects follow this page. */
	public boolean isTruncated() {
		return truncated;
	}

	/** The last key of this page, where the next page starts after; null when the listing is not truncated. */
	public String getNextMarker() {
		return nextMarker;
	}
}
