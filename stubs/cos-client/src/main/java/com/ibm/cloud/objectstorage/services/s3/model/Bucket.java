/*
 * Stand-in for the cloud object storage client: a bucket as listed (name, creation date, owner if known).
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.Date;

public class Bucket {

	private final String name;
	private final Date creationDate;
	private final Owner owner;

	public Bucket(String name, Date creationDate, Owner owner) {
		this.name = name;
		this.creationDate = creationDate;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Owner getOwner() {
		return owner;
	}
}
