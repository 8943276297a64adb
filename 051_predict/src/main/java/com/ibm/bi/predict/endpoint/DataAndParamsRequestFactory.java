/*
 * Turns a request body holding a data value and a parameters value into one or more service
 * requests. getRequests reads both values, by configurable key names, and dispatches on whether
 * each is a JSON object or a JSON array. Each data and parameters pair becomes a request: the
 * context is built at once from the parameters, and the data provider is created only when its
 * supplier is called. Any failure, including unsupported shapes and mismatched lengths, is
 * rethrown as a BadParametersException that names both keys.
 */
package com.ibm.bi.predict.endpoint;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.source.builder.JsonStatToDataSource;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A {@link PredictServiceRequestsFactory} implementation that expects the request provider the keys 'data' and 'params'
 * (the actual names can be configured when instances are created).
 * <p>
 * The 'data' key providers the data (for a data access provider, or JSONSTAT).
 * <p>
 * The 'params' key provides the parameters used to build the request context.
 */
public class DataAndParamsRequestFactory implements PredictServiceRequestsFactory {
  /**
   * The format takes the data key, the parameters key and the cause's message, in that order.
   */
  protected static final String BAD_REQUEST_MESSAGE =
      "The request must have a '%s' and '%s' properties: %s";
  protected static final String DATA_KEY = "data";
  protected static final String PARAMS_KEY = "params";
  protected final PredictContextFactory contextFactory;
  protected final String dataKey;
  protected final String parametersKey;

  public DataAndParamsRequestFactory(PredictContextFactory contextFactory) {
    this(contextFactory, DATA_KEY, PARAMS_KEY);
  }

  /**
   * The key names chosen here are used both for reading the request and in error messages.
   */
  public DataAndParamsRequestFactory(PredictContextFactory contextFactory, String dataKey, String parametersKey) {
    this.contextFactory = contextFactory;
    this.dataKey = dataKey;
    this.parametersKey = parametersKey;
  }

  /**
   * The four object and array combinations map to the four process overloads, and every other
   * shape goes to processOther. Subclasses can change the behaviour of any of these by overriding
   * that method alone.
   */
  @Override
  public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale,
      Map<String, Object> extraInfo) {

    try {

      Object data = getData(request);
      Object params = getParameters(request);
      if (data instanceof JSONObject) {
        if (params instanceof JSONObject) {
          return process((JSONObject)data, (JSONObject)params, locale, extraInfo);
        } else if (params instanceof JSONArray) {
          return process((JSONObject)data, (JSONArray)params, locale, extraInfo);
        } else {
          return processOther(data, params, locale, extraInfo);
        }
      } else {
        if (data instanceof JSONArray) {
          if (params instanceof JSONObject) {
            return process((JSONArray)data, (JSONObject)params, locale, extraInfo);
          } else if (params instanceof JSONArray) {
            return process((JSONArray)data, (JSONArray)params, locale, extraInfo);
          } else {
            return processOther(data, params, locale, extraInfo);
          }
        } else {
          return processOther(data, params, locale, extraInfo);
        }
      }
    } catch (Exception e) {
      // With the default keys, mismatched arrays give "The request must have a 'data' and 'params'
      // properties: data and parameters arrays are not the same length", which the endpoint
      // returns as a 400.
      throw new BadParametersException(String.format(exceptionFormat(), dataKey, parametersKey,
          e.getMessage()), e);
    }
  }

  protected Object getData(JSONObject request) throws JSONException {
    return request.get(dataKey);
  }

  protected Object getParameters(JSONObject request) throws JSONException {
    return request.get(parametersKey);
  }

  protected String exceptionFormat() {
    return BAD_REQUEST_MESSAGE;
  }

  protected List<PredictServiceRequest> process(JSONObject data, JSONObject params, Locale locale,
      Map<String, Object> extraInfo) throws JSONException {
    Tuple<Supplier<DataProvider>, Context> info = getRequestInfo(data, params);
    return Collections.singletonList(new PredictServiceRequest(info._1, info._2, locale, extraInfo));
  }

  protected List<PredictServiceRequest> process(JSONObject data, JSONArray params, Locale locale,
      Map<String, Object> extraInfo) throws JSONException {
    // A single data object with an array of parameters is rejected, and the rejection is wrapped
    // by getRequests.
    throw new RuntimeException("array of parameters not supported when data is a single object");
  }

  protected List<PredictServiceRequest> process(JSONArray data, JSONObject params, Locale locale,
      Map<String, Object> extraInfo) throws JSONException {
    List<PredictServiceRequest> result = new ArrayList<>();
    // One request is made per data element, all sharing the same parameters, so data [d1, d2] with
    // params {p} gives two requests, each built with p.
    for (int i = 0; i < data.size(); i++) {
      Tuple<Supplier<DataProvider>, Context> info = getRequestInfo(data.getJSONObject(i), params);
      result.add(new PredictServiceRequest(info._1, info._2, locale, extraInfo));
    }
    return result;
  }

  protected List<PredictServiceRequest> process(JSONArray data, JSONArray params, Locale locale,
      Map<String, Object> extraInfo) throws JSONException {
    // Elements are paired by index, so data [d1, d2] with params [p1] fails here before any
    // request is built.
    if (data.size() != params.size()) {
      throw new RuntimeException("data and parameters arrays are not the same length");
    }
    List<PredictServiceRequest> result = new ArrayList<>();
    for (int i = 0; i < data.size(); i++) {
      Tuple<Supplier<DataProvider>, Context> info = getRequestInfo(data.getJSONObject(i), params.
          getJSONObject(i));
      result.add(new PredictServiceRequest(info._1, info._2, locale, extraInfo));
    }
    return result;
  }

  protected List<PredictServiceRequest> processOther(Object data, Object params, Locale locale,
      Map<String, Object> extraInfo) throws JSONException {
    // Any data or parameters value that is not a JSON object or array, which includes a missing
    // key if get returns null, ends up here.
    throw new RuntimeException("data and parameters must be JSON array or JSON object");
  }

  protected Tuple<Supplier<DataProvider>, Context> getRequestInfo(JSONObject providerObject,
      JSONObject paramsObject) throws JSONException {
    // The context is made eagerly, so parameter errors surface inside getRequests, whereas data
    // errors surface only when the provider supplier runs.
    return new Tuple(getProvider(providerObject), contextFactory.make(paramsObject));
  }

  /**
   * Discover provider type from JSON object. If it is JSON-stat, unpack the JSON into a data source. Otherwise create a
   * data access provider.
   */
  protected Supplier<DataProvider> getProvider(JSONObject json) {
	  // Nothing is parsed yet. Each call to the returned supplier builds a new provider from the
	  // same JSON.
	  return () -> discoverProviderType(json);
  }

  private DataProvider discoverProviderType(JSONObject json) {
	  // source is JSON-stat if it has the keys "id" and "size"
	  boolean isJsonStat = json.containsKey("id") && json.containsKey("size");
	  if (isJsonStat) {
		  return DataProvider.fromDataSource(new JsonStatToDataSource(json).parse());
	  }
	  return DataProvider.fromDataAccessProvider(new JsonDataAccessProvider(json));
  }
}
