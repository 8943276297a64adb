/*
 * Lets JAX-RS answer a thrown BIApiException with the response that the exception builds itself,
 * carrying its status code and JSON error list.
 */
package com.ibm.bi.api;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Map BIApiException to HTTP response.
 */
@Provider
public class BIApiExceptionMapper implements ExceptionMapper<BIApiException> {

  @Override
  public Response toResponse(BIApiException cause) {
    return cause.buildResponse();
  }
}
