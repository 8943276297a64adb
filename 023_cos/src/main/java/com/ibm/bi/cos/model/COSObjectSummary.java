/*
 * Wraps one listed S3 object summary and classifies it against a listing path, either as an object
 * directly under that path or as a folder one level down. The constructor normalises the path,
 * sets the folder flag and derives the display name. The getters then return null for object-only
 * fields on folders.
 */
package com.ibm.bi.cos.model;

import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;

/**
 * A <code>COSObjectSummary</code> is a wrapper for {@link S3ObjectSummary}. It provides some
 * properties (lastModified, eTag, key, size, bucketName, storageClass) of the COS object and other
 * reference information.
 * 
 */
@SuppressWarnings("squid:S1192")
public class COSObjectSummary {

	private final S3ObjectSummary s3Summary;
	private final String key;
	private final boolean isFolder;
	private final String displayName;
	private String url = "";

	/**
	 * constructor
	 * 
	 * @param s3Summary
	 * @param path
	 */
	public COSObjectSummary(S3ObjectSummary s3Summary, String path) {
		// A blank path becomes empty, and any other path gets a trailing slash, so "a/b" becomes
		// "a/b/".
		String pathSlash = StringUtils.isBlank(path) ? "" : StringUtils.endsWith(path, "/") ? path : path + "/";

		this.s3Summary = s3Summary;
		this.key = s3Summary.getKey();
		// A key is a folder when a slash remains after the path. For example, path "a/" with key
		// "a/b/c.txt" leaves "b/c.txt", so it is a folder.
		this.isFolder = StringUtils.contains(StringUtils.substringAfter(key, pathSlash), "/");
		this.displayName = extractDisplayName(pathSlash);
	}

	private String extractDisplayName(String pathSlash) {
		String name = StringUtils.substringAfter(key, pathSlash);
		if (isFolder) {
			// Keeps only the first segment, which is "b" in that example, so every deeper key
			// collapses to one folder name.
			name = StringUtils.substringBefore(name, "/");
		}
		return name;
	}

	S3ObjectSummary getSummary() {
		return s3Summary;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLastModified() {
		// Files are formatted in RFC 1123 form in UTC, and folders have no date.
		return isFolder ? null : DateTimeFormatter.RFC_1123_DATE_TIME
				.withZone(ZoneId.of("UTC"))
				.format(s3Summary.getLastModified().toInstant());

	}

	public String getBucketName() {
		return getSummary().getBucketName();
	}

	public String getType() {
		return isFolder ? "folder" : "object";
	}

	public String getKey() {
		return isFolder ? null : key;
	}

	public Long getSize() {
		return isFolder ? null : getSummary().getSize();
	}

	public String getStorageClass() {
		return isFolder ? null : getSummary().getStorageClass();
	}

	public String getETag() {
		return isFolder ? null : getSummary().getETag();
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
