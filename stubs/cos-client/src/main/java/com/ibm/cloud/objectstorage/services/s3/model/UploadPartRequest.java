/*
 * Stand-in for the cloud object storage client: one part of a multipart upload, the first partSize bytes of its
 * stream.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.io.InputStream;

/**
 * Unlike the library class, this stub takes a part only from a stream, with no file, file offset
 * or last-part setting.
 */
public class UploadPartRequest {

	private String bucketName;
	private String key;
	private String uploadId;
	private int partNumber;
	private long partSize;
	private InputStream inputStream;

	public UploadPartRequest withBucketName(String bucketName) {
		this.bucketName = bucketName;
		return this;
	}

	public UploadPartRequest withKey(String key) {
		this.key = key;
		return this;
	}

	public UploadPartRequest withUploadId(String uploadId) {
		this.uploadId = uploadId;
		return this;
	}

	public UploadPartRequest withPartNumber(int partNumber) {
		this.partNumber = partNumber;
		return this;
	}

	public UploadPartRequest withPartSize(long partSize) {
		this.partSize = partSize;
		return this;
	}

	public UploadPartRequest withInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getUploadId() {
		return uploadId;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public long getPartSize() {
		return partSize;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
