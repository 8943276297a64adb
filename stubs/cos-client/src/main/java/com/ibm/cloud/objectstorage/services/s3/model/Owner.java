/*
 * Stand-in for the cloud object storage client: the owner of a bucket.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class Owner {

	private final String id;
	private final String displayName;

	public Owner(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
