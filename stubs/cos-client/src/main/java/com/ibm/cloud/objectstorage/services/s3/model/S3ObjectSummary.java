/*
 * Stand-in for the cloud object storage client: an object as listed.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.Date;

public class S3ObjectSummary {

	private final String bucketName;
	private final String key;
	private final long size;
	private final Date lastModified;
	private final String eTag;

	public S3ObjectSummary(String bucketName, String key, long size, Date lastModified, String eTag) {
		this.bucketName = bucketName;
		this.key = key;
		this.size = size;
		this.lastModified = lastModified;
		this.eTag = eTag;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public long getSize() {
		return size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getETag() {
		return eTag;
	}

	/** The local store has one storage class. */
	public String getStorageClass() {
		return "STANDARD";
	}
}
