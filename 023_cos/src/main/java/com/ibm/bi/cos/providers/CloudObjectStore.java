package com.ibm.bi.cos.providers;

import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.model.COSBucket;
import com.ibm.bi.cos.model.COSObject;
import com.ibm.bi.cos.model.COSObjectSummary;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Interface for all vendor-specific COS clients to implement.
 */
public interface CloudObjectStore {

  /**
   * Write an object to COS from an input stream.
   * 
   * @param location the location in which to store the object
   * @param key a unique identifier for the object
   * @param data input stream representing the object content
   * @param metadata content metadata for the object (e.g. content length and type)
   * @return result for the new object
   * @throws Exception if an error occurs during PUT
   */
  public COSUploadResult put(CACOSLocation location, String key, InputStream data,
      MultivaluedMap<String, String> metadata) throws Exception;

  /**
   * Write an object to COS from an input file.
   * 
   * @param location the location in which to store the object
   * @param key a unique identifier for the object
   * @param file input file representing the object content
   * @param metadata content metadata for the object (e.g. content length and type)
   * @return result for the new object
   * @throws Exception if an error occurs during PUT
   */
  public COSUploadResult put(CACOSLocation location, String key, File file,
      MultivaluedMap<String, String> metadata) throws Exception;

  /**
   * Retrieve an object from COS.
   * 
   * @param location the definition of the object from which to retrieve
   * @param key a unique identifier for the object
   * @param headers request headers
   * @return the object
   * @throws CommonsRuntimeException if an error occurs during GET
   */
  public COSObject get(CACOSLocation location, String key, HttpHeaders headers)
      throws CommonsRuntimeException;

  /**
   * Delete an object from COS.
   * 
   * @param connection the connection to the COS
   * @param location the bucket containing the object to delete
   * @param key a unique identifier for the object
   * @throws COSException if an error occurs during DELETE
   */
  public void delete(CACOSConnection connection, String location, String key) throws COSException;

  /**
   * Get a list of all objects in a specified location.
   * 
   * @param location the definition of the location in which to list objects
   * @param prefix the search prefix by which to filter the list
   * @return the result set of objects
   */
  public Set<COSObjectSummary> list(CACOSLocation location, String prefix);

  /**
   * Lists the buckets reachable through the given connection. Unlike the object operations, it
   * takes a connection rather than a location, because no bucket is chosen yet. Failures surface
   * as unchecked exceptions, since nothing is declared.
   */
  public List<COSBucket> listBuckets(CACOSConnection connection);

  /**
   * Returns the URL of the object with the given key in the location's bucket. It declares
   * IOException, so implementations may narrow it to a subtype or drop it. Callers handle
   * IOException without knowing which subtype an implementation throws.
   */
  public URL getLocationURL(CACOSLocation location, String key) throws IOException;

}
