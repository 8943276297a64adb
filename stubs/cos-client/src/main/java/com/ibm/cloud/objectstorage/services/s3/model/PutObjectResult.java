/*
 * Stand-in for the cloud object storage client: the ETag of a written object (the store keeps no versions).
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class PutObjectResult {

	private final String eTag;

	public PutObjectResult(String eTag) {
		this.eTag = eTag;
	}

	public String getETag() {
		return eTag;
	}

	public String getVersionId() {
		return null;
	}
}
