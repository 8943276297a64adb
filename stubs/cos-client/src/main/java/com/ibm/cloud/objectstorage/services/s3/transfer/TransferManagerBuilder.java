/*
 * Stand-in for the cloud object storage client: builds a transfer manager over a client.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.ibm.cloud.objectstorage.services.s3.AmazonS3;

public final class TransferManagerBuilder {

	private AmazonS3 s3Client;

	private TransferManagerBuilder() {
	}

	public static TransferManagerBuilder standard() {
		return new TransferManagerBuilder();
	}

	public TransferManagerBuilder withS3Client(AmazonS3 s3Client) {
		this.s3Client = s3Client;
		return this;
	}

	public TransferManager build() {
		return new TransferManager(s3Client);
	}
}
