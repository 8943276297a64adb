/*
 * Turns one parsed JSON request body, with its locale and extra HTTP information, into the list of
 * service requests that the endpoint runs together.
 */
package com.ibm.bi.predict.endpoint;

import com.ibm.bi.predict.service.PredictServiceRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONObject;

public interface PredictServiceRequestsFactory {
  List<PredictServiceRequest> getRequests(JSONObject request, Locale locale,
      Map<String, Object> extraInfo);
}
