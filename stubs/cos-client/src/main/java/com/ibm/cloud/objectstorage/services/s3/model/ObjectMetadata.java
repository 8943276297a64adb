/*
 * Stand-in for the cloud object storage client: the metadata of an object, kept under the names of the HTTP
 * headers that carry them (Content-Type, Content-Length, Content-Disposition, ETag, Last-Modified, Content-Range),
 * plus user metadata.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ObjectMetadata {

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String ETAG = "ETag";
	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String CONTENT_RANGE = "Content-Range";

	private final Map<String, Object> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> userMetadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void setContentType(String contentType) {
		setHeader(CONTENT_TYPE, contentType);
	}

	public String getContentType() {
		return (String) metadata.get(CONTENT_TYPE);
	}

	public void setContentLength(long contentLength) {
		setHeader(CONTENT_LENGTH, contentLength);
	}

	public void setContentDisposition(String disposition) {
		setHeader(CONTENT_DISPOSITION, disposition);
	}

	public String getContentDisposition() {
		return (String) metadata.get(CONTENT_DISPOSITION);
	}

	/** Sets a header value; null removes it. */
	public void setHeader(String name, Object value) {
		if (value == null) {
			metadata.remove(name);
		} else {
			metadata.put(name, value);
		}
	}

	public Map<String, Object> getRawMetadata() {
		return Collections.unmodifiableMap(new TreeMap<>(metadata));
	}

	public Map<String, String> getUserMetadata() {
		return userMetadata;
	}
}
