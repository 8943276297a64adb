/*
 * Stand-in for the cloud object storage client: an upload under way.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Upload {

	private final Future<UploadResult> result;

	Upload(Future<UploadResult> result) {
		this.result = result;
	}

	/** Waits for the upload to end; its failure is thrown as it was raised. */
	public UploadResult waitForUploadResult() throws InterruptedException {
		try {
			return result.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		}
	}
}
