/*
 * Serves a second, separate set of endpoints under the /v2 path. Its three endpoint classes are
 * listed directly rather than gathered from service registrations, and the constructor logs system
 * information the same way the /v1 application does.
 */
package com.ibm.bi.predict;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.insights.ChartInsightsEndpoint;
import com.ibm.bi.predict.sa.execution2.SAExecutionEndpoint;
import com.ibm.bi.predict.sa.suggestion2.SASuggestionEndpoint;
import com.ibm.bi.predict.utils.EnvironmentInfo;

import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/v2")
public class MainApplication2 extends Application {
  public MainApplication2() {
    new EnvironmentInfo().logSystemInfo();
  }

  @Override
  public Set<Class<?>> getClasses() {
    return Sets.<Class<?>>newHashSet(ChartInsightsEndpoint.class, SASuggestionEndpoint.class, SAExecutionEndpoint.class);
  }
}
