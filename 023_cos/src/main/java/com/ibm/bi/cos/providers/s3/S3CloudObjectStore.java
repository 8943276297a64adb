/*
 * Maps the CloudObjectStore operations onto an S3 client that the injected factory supplies for
 * each call, keyed by the connection or location passed in. Stream puts go through
 * COSS3StreamUploader as a multipart upload of unknown length. File puts use a short-lived
 * TransferManager around the same client. Request headers become object metadata on upload and
 * ETag, date and byte-range constraints on download. Client failures inside each operation's try
 * block go through wrapException, which logs a COSException and, except for
 * IllegalArgumentException, asks the factory to drop the client for that object's ID.
 */
package com.ibm.bi.cos.providers.s3;

import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.exceptions.COSExceptionHelper;
import com.ibm.bi.cos.model.COSBucket;
import com.ibm.bi.cos.model.COSObject;
import com.ibm.bi.cos.model.COSObjectSummary;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.cos.model.ca.CACOSObject;
import com.ibm.bi.cos.providers.CloudObjectStore;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;
import com.ibm.cloud.objectstorage.services.s3.transfer.TransferManager;
import com.ibm.cloud.objectstorage.services.s3.transfer.TransferManagerBuilder;
import com.ibm.cloud.objectstorage.services.s3.transfer.Upload;
import com.ibm.cloud.objectstorage.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CloudObjectStore} implementation which supports connecting to any S3-implementer via the
 * AWS Java SDK. This class does <em>not</em> manage the connections with COS but rather delegates
 * to a {@link S3Factory} to manage the lifecycle of each COS client.
 */
@Named("S3")
@ApplicationScoped
public class S3CloudObjectStore implements CloudObjectStore {
  private static final Logger LOGGER = LoggerFactory.getLogger(S3CloudObjectStore.class);
  /**
   * Type labels for the S3_ERROR message; wrapException picks one by whether the failing object is
   * a connection or a location.
   */
  private static final String CONNECTION = "connection";
  private static final String LOCATION = "location";

  /**
   * Supplies and removes every S3 client used here. wrapException checks it for null before
   * removing a client.
   */
  @Inject
  private S3Factory cosFactory;

  @Override
  public COSUploadResult put(CACOSLocation location, String key, InputStream data,
      MultivaluedMap<String, String> metadata) throws Exception {
    ObjectMetadata md = buildObjectMetadata(metadata);
    // Streams take the multipart path, which reads the data in fixed-size parts and needs no total
    // length up front.
    return streamUpload(location, buildPutObjectRequest(location.getBucket(), key, data, md));
  }

  @Override
  public COSUploadResult put(CACOSLocation location, String key, File file,
      MultivaluedMap<String, String> metadata) throws Exception {
    ObjectMetadata md = buildObjectMetadata(metadata);
    return doUpload(location, buildPutObjectRequest(location.getBucket(), key, file, md));
  }

  COSUploadResult doUpload(CACOSLocation location, PutObjectRequest putObjectRequest)
      throws COSException {
    // Stays null if getTransferManager throws, so the finally block only shuts down a manager that
    // was actually built.
    TransferManager tm = null;
    try {
      tm = getTransferManager(location);
      LOGGER.debug("Saving object to {}", location.getID());
      Upload upload = tm.upload(putObjectRequest);
      // Blocks until the transfer finishes; a failed transfer surfaces here as an exception and is
      // wrapped below.
      return new COSUploadResult(upload.waitForUploadResult());
    } catch (Exception e) {
      throw wrapException(location, e);
    } finally {
      if (tm != null) {
        tm.shutdownNow(false); // leave the underlying S3 client open
      }
    }
  }

  COSUploadResult streamUpload(CACOSLocation location, PutObjectRequest putObjectRequest)
      throws COSException {
    try {
      COSS3StreamUploader streamUploader = new COSS3StreamUploader(putObjectRequest.getBucketName(),
          putObjectRequest.getKey(), putObjectRequest.getMetadata(), getS3Client(location));
      // On failure the uploader aborts its multipart upload and rethrows, and that exception is
      // wrapped below.
      streamUploader.doUpload(putObjectRequest.getInputStream());
      // The uploader returns nothing, so the result is built from the bucket and key alone.
      return new COSUploadResult(putObjectRequest.getBucketName(), putObjectRequest.getKey());
    } catch (Exception e) {
      throw wrapException(location, e);
    }
  }

  TransferManager getTransferManager(CACOSLocation location) throws IOException {
    return TransferManagerBuilder.standard().withS3Client(getS3Client(location)).build();
  }

  /*
   * Builds the object metadata from the following request headers:
   * <ul>
   * <li>Content-Type</li>
   * <li>Content-Length</li>
   * <li>Content-Disposition</li>
   * </ul>
   */
  ObjectMetadata buildObjectMetadata(MultivaluedMap<String, String> headers) {
    ObjectMetadata md = new ObjectMetadata();

    md.setContentType(headers.getFirst("Content-Type"));
    // getContentLength never returns null, so unboxing it here cannot throw.
    md.setContentLength(getContentLength(headers.getFirst("Content-Length")));
    String cd = headers.getFirst("Content-Disposition");
    // A blank Content-Disposition is skipped, so the metadata does not store an empty disposition.
    if (StringUtils.isNotBlank(cd)) {
      md.setContentDisposition(cd);
    }
    LOGGER.debug("PUT metadata: {}", md.getRawMetadata().toString());
    return md;
  }

  /**
   * Missing, blank or non-numeric values all give -1: "1024" gives 1024, while "" or "abc" gives
   * -1.
   */
  private Long getContentLength(String headerValue) {
    try {
      return StringUtils.isNotBlank(headerValue) ? Long.parseLong(headerValue) : -1;
    } catch (NumberFormatException e) {
      return -1L;
    }
  }

  PutObjectRequest buildPutObjectRequest(String location, String key, InputStream data,
      ObjectMetadata metadata) {
    return new PutObjectRequest(location, key, data, metadata);
  }

  PutObjectRequest buildPutObjectRequest(String location, String key, File file,
      ObjectMetadata metadata) {
    return new PutObjectRequest(location, key, file).withMetadata(metadata);
  }

  /*
   * Supports the following criteria from the request headers:
   * <ul>
   * <li>If-None-Match</li>
   * <li>If-Modified-Since</li>
   * <li>Range</li>
   * </ul>
   */
  @Override
  public COSObject get(CACOSLocation location, String key, HttpHeaders headers)
      throws CommonsRuntimeException {
    // The request is built outside the try, so exceptions from header parsing (e.g. the
    // If-Modified-Since date) propagate unwrapped and do not cause client removal.
    GetObjectRequest request = buildGetObjectRequest(location.getBucket(), key, headers);
    try {
      LOGGER.debug("Retrieving object from {}", location.getID());
      S3Object obj = getS3Client(location).getObject(request);
      // A null object from the client is passed back as null, not wrapped.
      return obj != null ? new COSObject(obj) : null;
    } catch (Exception e) {
      throw wrapException(location, e);
    }
  }

  GetObjectRequest buildGetObjectRequest(String bucket, String key, HttpHeaders headers) {
    GetObjectRequest request = new GetObjectRequest(bucket, key);

    String inm = headers.getHeaderString("If-None-Match");
    if (StringUtils.isNotBlank(inm)) {
      request.withNonmatchingETagConstraint(inm);
    }

    String ims = headers.getHeaderString("If-Modified-Since");
    if (StringUtils.isNotBlank(ims)) {
      request.withModifiedSinceConstraint(DateUtils.parseRFC822Date(ims));
    }

    String range = headers.getHeaderString("Range");
    if (StringUtils.isNotBlank(range)) {
      // "bytes=0-99" becomes "0-99", so start is 0 and end is 99. A header without "bytes="
      // becomes "", which fails to parse below.
      range = StringUtils.substringAfter(range, "bytes=");
      try {
        request.withRange(start(range), end(range));
      } catch (NumberFormatException e) {
        // Forms such as "bytes=500-" (empty end) or "bytes=0-1,5-9" (end "1,5-9") land here. The
        // request then carries no range and fetches the whole object.
        LOGGER.error("couldn't parse Range header: {}", range);
      }
    }

    LOGGER.debug("GetObjectRequest range: {}", request.getRange());
    return request;
  }

  /**
   * Parses everything after the first "-"; an open-ended range yields "" and throws
   * NumberFormatException.
   */
  private long end(String range) {
    return Long.parseLong(StringUtils.substringAfter(range, "-"));
  }

  private long start(String range) {
    return Long.parseLong(StringUtils.substringBefore(range, "-"));
  }

  @Override
  public void delete(CACOSConnection connection, String bucket, String key) throws COSException {
    try {
      LOGGER.debug("Deleting object from {}", connection.getID());
      // The second argument is a bucket name, used directly; it is not looked up through a
      // location.
      getS3Client(connection).deleteObject(bucket, key);
    } catch (Exception e) {
      throw wrapException(connection, e);
    }
  }

  @Override
  public Set<COSObjectSummary> list(CACOSLocation location, String prefix) {
    try {
      LOGGER.debug("Listing objects in {}, with path '{}'", location.getID(), prefix);
      ObjectListing objs = getS3Client(location)
          .listObjects(getListObjectsRequest(location.getBucket(), prefix));
      // Follows the listing batch by batch until it is no longer truncated, so the result covers
      // every matching key in the bucket.
      List<S3ObjectSummary> s3Objects = new ArrayList<>(objs.getObjectSummaries());
      while (objs.isTruncated()) {
        objs = getS3Client(location).listNextBatchOfObjects(objs);
        s3Objects.addAll(objs.getObjectSummaries());
      }
      // Sorted by display name; two summaries with equal display names compare as 0, so the
      // TreeSet keeps only the first.
      Set<COSObjectSummary> result = new TreeSet<COSObjectSummary>(new Comparator<COSObjectSummary>() {

        public int compare(COSObjectSummary o1, COSObjectSummary o2) {
          return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
      });
      for(S3ObjectSummary summary : s3Objects) {
        // keep only the S3 objects that belong to the folder of the given path
        if(isInCurrentFolder(summary.getKey(), prefix)) {
            result.add(new COSObjectSummary(summary, prefix));
        }
      }
      return result;
    } catch(Exception e) {
      throw wrapException(location, e);
    }
  }
    
  // checks whether the key starts with the folder part of the prefix (everything before the last /)
  boolean isInCurrentFolder(String key, String prefix) {
	  // Prefix "reports/2020/jan" gives folder "reports/2020", so the key "reports/2020/jan.csv"
	  // passes. A null prefix becomes "", which matches every key. A prefix with no "/" is used
	  // whole.
	  return StringUtils.startsWith(key,
	        StringUtils.substringBeforeLast(StringUtils.defaultString(prefix), "/"));
  }

  ListObjectsRequest getListObjectsRequest(String bucket, String prefix) {
    ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucket);
    // A blank prefix leaves the request unfiltered, listing the whole bucket.
    if (StringUtils.isNotBlank(prefix)) {
      request.withPrefix(prefix);
    }
    return request;
  }

  @Override
  public List<COSBucket> listBuckets(CACOSConnection connection) {
    try {
      LOGGER.debug("Listing buckets in {}", connection.getID());
      List<COSBucket> buckets = new ArrayList<>();
      getS3Client(connection).listBuckets().forEach(b -> buckets.add(new COSBucket(b)));
      return buckets;
    } catch (Exception e) {
      throw wrapException(connection, e);
    }
  }

  COSException wrapException(CACOSObject object, Exception e) throws COSException {
    // A null object still yields a message, using "tempname" and "unknown" as name and type.
    String name = object != null ? object.getDefaultName() : "tempname";
    String type = object == null ? "unknown"
        : object instanceof CACOSConnection ? CONNECTION : LOCATION;

    Message msg = COSMessageKeys.S3_ERROR.buildMessage(type, name);
    COSException ce = null;
    // An IllegalArgumentException maps to status 400 and keeps the client. Any other failure
    // removes the client for that ID, so the next call gets it from the factory again.
    if (e instanceof IllegalArgumentException) {
      // likely a malformed request
      ce = new COSException(Response.Status.BAD_REQUEST.getStatusCode(), e, msg);
    } else {
      if (cosFactory != null && object != null) {
        cosFactory.removeClient(object.getID());
      }
      ce = new COSException(e, msg);
    }

    // The exception is logged here and returned; the caller throws it.
    LOGGER.error(COSExceptionHelper.buildError(ce).toString());

    return ce;
  }

  /**
   * Both overloads delegate client lookup to the factory, which handles connections and locations
   * separately.
   */
  AmazonS3 getS3Client(CACOSConnection connection) throws IOException {
    return cosFactory.getS3Client(connection);
  }

  AmazonS3 getS3Client(CACOSLocation location) throws IOException {
    return cosFactory.getS3Client(location);
  }

  @Override
  public URL getLocationURL(CACOSLocation location, String key) throws COSException {
    try {
      return getS3Client(location).getUrl(location.getBucket(), key);
    } catch (Exception e) {
      throw wrapException(location, e);
    }
  }

}
