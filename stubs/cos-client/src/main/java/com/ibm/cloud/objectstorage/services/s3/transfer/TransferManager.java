/*
 * Stand-in for the cloud object storage client: uploads through a client. An upload runs on its own thread; the
 * manager's threads end when it is shut down (the client stays open unless asked to shut down too).
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferManager {

	private final AmazonS3 s3Client;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	TransferManager(AmazonS3 s3Client) {
		this.s3Client = s3Client;
	}

	public Upload upload(PutObjectRequest request) {
		return new Upload(executor.submit(() -> {
			PutObjectResult result = s3Client.putObject(request);
			return new UploadResult(request.getBucketName(), request.getKey(), result.getETag(), result.getVersionId());
		}));
	}

	/** Stops the manager's threads; the local client has nothing to close, whatever shutDownS3Client says. */
	public void shutdownNow(boolean shutDownS3Client) {
		executor.shutdownNow();
	}
}
