package com.ibm.bi.cos.providers;

import com.ibm.bi.cos.health.COSHealthCheck;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

/**
 * A simple {@link ContainerRequestFilter} to track the number of requests received by each API
 * instance. This is a {@link PreMatching} filter, so it will run on every incoming request
 * regardless of path or other routing info.
 **/
@Provider
@PreMatching
public class COSRequestCounter implements ContainerRequestFilter {

  /**
   * Runs before resource matching, so requests to paths that match no resource are counted as
   * well. The filter never aborts or alters the request.
   */
  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // increments a counter for every incoming request in this instance of the API
    COSHealthCheck.incrementTotalRequests();
  }

}
