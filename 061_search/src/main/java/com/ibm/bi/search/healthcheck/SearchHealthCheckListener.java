/*
 * Servlet listener, registered through @WebListener, that supplies a new SearchHealthCheck to its
 * HealthContextListener base class.
 */
package com.ibm.bi.search.healthcheck;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.health.HealthContextListener;

import javax.servlet.annotation.WebListener;

@WebListener
public class SearchHealthCheckListener extends HealthContextListener {

  @Override
  protected HealthCheck getHealthCheck() {
    return new SearchHealthCheck();
  }
}
