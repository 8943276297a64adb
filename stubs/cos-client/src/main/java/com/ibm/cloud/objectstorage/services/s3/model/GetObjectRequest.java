/*
 * Stand-in for the cloud object storage client: reads an object, optionally a byte range (both ends inclusive),
 * and only if its ETag is none of the given ones and it was modified after a date.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetObjectRequest {

	private final String bucketName;
	private final String key;
	private final List<String> nonmatchingETagConstraints = new ArrayList<>();
	private Date modifiedSinceConstraint;
	private long[] range;

	public GetObjectRequest(String bucketName, String key) {
		this.bucketName = bucketName;
		this.key = key;
	}

	public GetObjectRequest withNonmatchingETagConstraint(String eTag) {
		nonmatchingETagConstraints.add(eTag);
		return this;
	}

	public GetObjectRequest withModifiedSinceConstraint(Date date) {
		this.modifiedSinceConstraint = date;
		return this;
	}

	public GetObjectRequest withRange(long start, long end) {
		this.range = new long[] { start, end };
		return this;
	}

	public long[] getRange() {
		return range == null ? null : range.clone();
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public List<String> getNonmatchingETagConstraints() {
		return nonmatchingETagConstraints;
	}

	public Date getModifiedSinceConstraint() {
		return modifiedSinceConstraint;
	}
}
