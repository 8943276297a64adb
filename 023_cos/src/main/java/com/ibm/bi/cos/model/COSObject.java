package com.ibm.bi.cos.model;

import com.ibm.cloud.objectstorage.services.s3.model.S3Object;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

/**
 * A <code>COSObject</code> Represents an Object stored in Cloud Object Storage. The object consists of data and metadata that
 * descirbe the data.
 * 
 */
public class COSObject implements Closeable {

	/**
	 * Holds the live content stream of the object, so callers must close this wrapper.
	 */
	private String key = null;
	private String bucketName = null;
	/**
	 * TreeMap keeps metadata keys sorted.
	 */
	private Map<String, Object> metadata = new TreeMap<String, Object>();
	/**
	 * Transient keeps the stream out of serialization.
	 */
	private transient InputStream objectContent;

	/**
	 * constructor
	 * 
	 * @param s3Object
	 */
	public COSObject(S3Object s3Object) {
		this.key = s3Object.getKey();
		this.bucketName = s3Object.getBucketName();
		this.objectContent = s3Object.getObjectContent();
		this.metadata.putAll(s3Object.getObjectMetadata().getRawMetadata());
		// User metadata is added second, so it overrides raw metadata under the same key.
		this.metadata.putAll(s3Object.getObjectMetadata().getUserMetadata());
	}

	public String getKey() {
		return key;
	}

	public String getBucketName() {
		return bucketName;
	}

	/**
	 * Get the metadata for this Object
	 * 
	 * @return the metadata for this Object
	 */
	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public InputStream getObjectContent() {
		return objectContent;
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		// Swallows IOException and tolerates null content.
		IOUtils.closeQuietly(objectContent);
	}
}
