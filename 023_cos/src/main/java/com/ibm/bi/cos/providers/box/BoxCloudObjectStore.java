/*
 * Registers a CloudObjectStore under the CDI name "BOX" as a single application-scoped bean, so a
 * lookup by that name resolves here. Each operation throws UnsupportedOperationException before it
 * touches any argument, so a caller selecting this provider fails on its first call.
 */
package com.ibm.bi.cos.providers.box;

import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.model.COSBucket;
import com.ibm.bi.cos.model.COSObject;
import com.ibm.bi.cos.model.COSObjectSummary;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.cos.providers.CloudObjectStore;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Placeholder for a {@link CloudObjectStore} implementation.
 */
@Named("BOX")
@ApplicationScoped
public class BoxCloudObjectStore implements CloudObjectStore {

  /**
   * Both put overloads throw before reading the stream or file. The caller keeps ownership of the
   * InputStream or File and must close or delete it.
   */
  @Override
  public COSUploadResult put(CACOSLocation location, String key, InputStream data,
      MultivaluedMap<String, String> metadata) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public COSUploadResult put(CACOSLocation location, String key, File file,
      MultivaluedMap<String, String> metadata) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public COSObject get(CACOSLocation location, String key, HttpHeaders headers)
      throws CommonsRuntimeException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(CACOSConnection connection, String location, String key) throws COSException {
    throw new UnsupportedOperationException();
  }

  /**
   * The parameter is named folder here but receives whatever the caller passes as the interface's
   * prefix argument.
   */
  @Override
  public Set<COSObjectSummary> list(CACOSLocation location, String folder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<COSBucket> listBuckets(CACOSConnection connection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public URL getLocationURL(CACOSLocation location, String key) throws IOException {
    throw new UnsupportedOperationException();
  }

}
