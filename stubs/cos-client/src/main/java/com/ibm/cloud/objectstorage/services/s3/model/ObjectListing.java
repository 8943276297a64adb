/*
 * Stand-in for the cloud object storage client: the objects of a listing.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.List;

public class ObjectListing {

	private final List<S3ObjectSummary> objectSummaries;

	public ObjectListing(List<S3ObjectSummary> objectSummaries) {
		this.objectSummaries = objectSummaries;
	}

	public List<S3ObjectSummary> getObjectSummaries() {
		return objectSummaries;
	}
}
