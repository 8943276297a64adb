/*
 * Registers the REST classes served under the /v1 path. The JAX-RS runtime constructs this
 * application, which logs system information, and then calls getClasses. That method merges the
 * class sets reported by four service registrations with four endpoint classes it adds directly,
 * and returns the combined set.
 */
package com.ibm.bi.predict;

import com.ibm.bi.predict.endpoint.fpd.FastPatternEndpoint;
import com.ibm.bi.predict.endpoint.health.HealthEndpoint;
import com.ibm.bi.predict.endpoint.relationships.RelationshipsEndpoint;
import com.ibm.bi.predict.endpoint.timeseries.TimeSeriesEndpoint;
import com.ibm.bi.predict.explore.ExploreServiceApplication;
import com.ibm.bi.predict.frf.FRFServiceApplication;
import com.ibm.bi.predict.sa.execution.ExecutionServiceApplication;
import com.ibm.bi.predict.sa.suggestion.SuggestionServiceApplication;
import com.ibm.bi.predict.utils.EnvironmentInfo;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/v1")
public class MainApplication extends Application {
  private static final Logger logger = PredictLoggerFactory.getLogger(MainApplication.class);

  public MainApplication() {
    // System information is logged on every construction, before the runtime asks for any classes.
    new EnvironmentInfo().logSystemInfo();
  }

  @Override
  public Set<Class<?>> getClasses() {
    logger.info("*** Starting application");
    // A HashSet drops duplicates, so a class reported by more than one registration, or also added
    // below, appears only once.
    Set<Class<?>> classes = new HashSet<>();
    classes.addAll(new SuggestionServiceApplication().register());
    classes.addAll(new ExecutionServiceApplication().register());
    classes.addAll(new ExploreServiceApplication().register());
    classes.addAll(new FRFServiceApplication().register());
    // These four endpoints have no registration object, so each is added by class here.
    classes.add(FastPatternEndpoint.class);
    classes.add(RelationshipsEndpoint.class);
    classes.add(TimeSeriesEndpoint.class);
    classes.add(HealthEndpoint.class);
    return classes;
  }

}
