/*
 * Stand-in for the cloud object storage client: a part's number and ETag, as a multipart upload is completed
 * with them.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class PartETag {

	private final int partNumber;
	private final String eTag;

	public PartETag(int partNumber, String eTag) {
		this.partNumber = partNumber;
		this.eTag = eTag;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public String getETag() {
		return eTag;
	}
}
