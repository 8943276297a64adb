/*
 * Stand-in for the cloud object storage client: the S3 operations 023_cos uses (see AmazonS3Client).
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.ibm.cloud.objectstorage.services.s3.model.AbortMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartRequest;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartResult;

import java.net.URL;
import java.util.List;

public interface AmazonS3 {

	List<Bucket> listBuckets();

	ObjectListing listObjects(ListObjectsRequest request);

	/** The page of objects that follows a truncated listing. */
	ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing);

	/** The object, or null when a constraint of the request (ETag, modified since) is not met. */
	S3Object getObject(GetObjectRequest request);

	PutObjectResult putObject(PutObjectRequest request);

	void deleteObject(String bucketName, String key);

	URL getUrl(String bucketName, String key);

	InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

	UploadPartResult uploadPart(UploadPartRequest request);

	void completeMultipartUpload(CompleteMultipartUploadRequest request);

	void abortMultipartUpload(AbortMultipartUploadRequest request);
}
