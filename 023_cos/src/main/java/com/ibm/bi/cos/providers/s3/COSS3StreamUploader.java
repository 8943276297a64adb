package com.ibm.bi.cos.providers.s3;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.model.AbortMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PartETag;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartRequest;
import com.netflix.config.DynamicIntProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for performing a multipart upload to S3 from a stream of unknown length.
 * <p/>
 * Multipart uploads to S3 break a stream into smaller parts, but we need to know the length of
 * the parts before starting an upload.
 * <p/>
 * This class delays the actual upload of a part until it's completely read, allowing for viewing a
 * stream of unknown length as a sequence of smaller, known length streams. Doing this requires a
 * part buffer (of size COS.uploadPartSizeBytes).
 */
public class COSS3StreamUploader {
  private static final Logger LOGGER = LoggerFactory.getLogger(COSS3StreamUploader.class);

  /**
   * The default is 5 * 1024 * 1024 = 5,242,880 bytes. S3 requires every part except the last to be
   * at least 5 MiB, so smaller settings can fail once a stream spans several parts. The value is
   * read only in the constructor, so a change affects only uploaders created afterwards.
   */
  private static DynamicIntProperty partSize = ConfigurationPropertyFactory.getInstance()
      .getIntProperty("COS.uploadPartSizeBytes", 5 * 1024 * 1024);

  private byte[] buffer;
  private final String bucket;
  private final String key;
  private final AmazonS3 s3Client;
  private final ObjectMetadata objectMetadata;

  public COSS3StreamUploader(String bucket, String key, ObjectMetadata objectMetadata,
      AmazonS3 s3Client) {
    // One buffer is reused for every part. Memory per upload is one part size, no matter how long
    // the stream is.
    this.buffer = new byte[partSize.get()];

    this.bucket = bucket;
    this.key = key;
    this.objectMetadata = objectMetadata;
    this.s3Client = s3Client;
  }

  /**
   * Starts a multipart upload and sends each filled buffer as a part, numbered from 1. It then
   * completes the upload with the ETags in part order. Any failure aborts the upload and rethrows
   * the original exception.
   */
  public void doUpload(InputStream in) throws Exception {
    List<PartETag> partETags = new ArrayList<>();
    InitiateMultipartUploadRequest initRequest =
        new InitiateMultipartUploadRequest(bucket, key).withObjectMetadata(objectMetadata);
    InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
    String uploadId = initResponse.getUploadId();

    try {
      int partno = 1;
      int bytesRead = 0;
      while ((bytesRead = readPart(in)) > 0 || partno == 1) {
        LOGGER.debug("uploading part {} with size {}", partno, bytesRead);
        // The part size limits the part to the first bytesRead bytes of the buffer. The part must
        // be fully sent before the next readPart overwrites the buffer.
        UploadPartRequest uploadPartRequest = new UploadPartRequest().withPartNumber(partno++)
            .withBucketName(bucket).withKey(key).withUploadId(uploadId)
            .withInputStream(new ByteArrayInputStream(buffer)).withPartSize(bytesRead);
        partETags.add(s3Client.uploadPart(uploadPartRequest).getPartETag());
      }
      CompleteMultipartUploadRequest compRequest =
          new CompleteMultipartUploadRequest(bucket, key, uploadId, partETags);
      s3Client.completeMultipartUpload(compRequest);
      LOGGER.debug("upload complete");
    } catch (Exception e) {
      s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, uploadId));
      throw e;
    }
  }

  // fills the buffer until it is full or the stream ends; returns the number of bytes read
  private int readPart(InputStream in) throws IOException {
    int total = 0;
    int n;
    // A single read may return fewer bytes than requested. Looping keeps every part except the
    // last exactly buffer.length long. The method returns 0 only when the stream is already at its
    // end.
    while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1) {
      total += n;
    }
    return total;
  }

}
