/*
 * Stand-in for the cloud object storage client: the number and ETag of an uploaded part.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class UploadPartResult {

	private final PartETag partETag;

	public UploadPartResult(PartETag partETag) {
		this.partETag = partETag;
	}

	public PartETag getPartETag() {
		return partETag;
	}
}
