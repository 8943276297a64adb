/*
 * Stand-in for the cloud object storage client: writes an object from a file or a stream.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.io.File;
import java.io.InputStream;

/**
 * Unlike the library class, whose file and stream have setters, this stub fixes them at
 * construction and lets only the metadata be replaced.
 */
public class PutObjectRequest {

	private final String bucketName;
	private final String key;
	private final File file;
	private final InputStream inputStream;
	private ObjectMetadata metadata;

	public PutObjectRequest(String bucketName, String key, File file) {
		this(bucketName, key, file, null, null);
	}

	public PutObjectRequest(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
		this(bucketName, key, null, input, metadata);
	}

	private PutObjectRequest(String bucketName, String key, File file, InputStream input, ObjectMetadata metadata) {
		this.bucketName = bucketName;
		this.key = key;
		this.file = file;
		this.inputStream = input;
		this.metadata = metadata;
	}

	public PutObjectRequest withMetadata(ObjectMetadata metadata) {
		this.metadata = metadata;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}
}
