/*
 * Builds exactly one service request that carries an empty data provider, with the whole request
 * body passed to the context factory as parameters. Subclasses can override getParams to pick out
 * a sub-object instead. Any failure is wrapped in a BadParametersException, which the endpoint
 * turns into a 400 response.
 */
package com.ibm.bi.predict.endpoint;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceRequest;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class NoDataRequestFactory implements PredictServiceRequestsFactory {
  protected final PredictContextFactory contextFactory;

  public NoDataRequestFactory(PredictContextFactory contextFactory) {
    this.contextFactory = contextFactory;
  }

  @Override
  public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale,
      Map<String, Object> extraInfo) {
    try {
      JSONObject params = getParams(request);
      PredictServiceRequest result =
          new PredictServiceRequest(DataProvider.empty(), contextFactory.make(params), locale, extraInfo);
      return Collections.singletonList(result);
    } catch (Exception e) {
      throw new BadParametersException(String.format("Error processing request: %s", e.getMessage()), e);
    }
  }

  /**
   * Returns the body unchanged. A null request would therefore reach the context factory, and any
   * resulting exception is wrapped by getRequests.
   */
  protected JSONObject getParams(JSONObject request) throws JSONException {
    return request;
  }
}
