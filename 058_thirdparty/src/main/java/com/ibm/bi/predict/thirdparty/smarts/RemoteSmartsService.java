/*
 * Implements SmartsService on top of BIService. A module is fetched by ID with a GET to
 * "bi/v1/smarts/module/<id>", or from a temporary module JSON string with a POST to
 * "bi/v1/smarts/module", and the reply is turned into a SmartsModule by SmartsModuleParser. Null
 * or empty input raises IllegalArgumentException before any request. Call, I/O and JSON failures
 * are rethrown as PredictException with the original as cause.
 */
package com.ibm.bi.predict.thirdparty.smarts;

import com.google.common.base.Strings;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.thirdparty.BIService;
import com.ibm.bi.predict.thirdparty.BiServiceCallException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.io.IOException;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class RemoteSmartsService implements SmartsService {
  private static final Logger logger = PredictLoggerFactory.getLogger(RemoteSmartsService.class);

  private final static String SMARTS_GET_URL = "bi/v1/smarts/module/%s";
  
  private final static String SMARTS_POST_URL = "bi/v1/smarts/module";

  private final BIService biService;

  public RemoteSmartsService(BIService service) {
    this.biService = service;
  }

  @Override
  public SmartsModule smartsModuleByModuleId(String moduleId) {
    logger.info("Getting Smarts module by id - id={}", moduleId);

    // Only null and "" are rejected; a whitespace-only ID reaches the service.
    if (Strings.isNullOrEmpty(moduleId)) {
      logger.warn("Error getting Smarts module. Found null or empty module ID");

      throw new IllegalArgumentException("Module ID must be present and non-empty");
    }

    try {
      String smartsModuleUrl = getSmartsModuleUrl(moduleId);

      logger.info("Requesting Smarts module - url={}", smartsModuleUrl);

      // A non-200 reply arrives here as BiServiceCallException and is wrapped below.
      JSONObject smartsModule = biService.get(smartsModuleUrl);

      logger.info("Successfully retrieved Smarts module");

      return SmartsModuleParser.parse(smartsModule);
    } catch (BiServiceCallException | IOException | JSONException e) {
      logger.warn("Failed to get Smarts module by id - reason=" + e.getMessage(), e);

      throw new PredictException("Failed to get Smarts module - reason=" + e.getMessage(), e);
    }
  }

  private String getSmartsModuleUrl(String moduleId) {
    return String.format(SMARTS_GET_URL, moduleId);
  }

  @Override
  public SmartsModule smartsModuleByTempModule(String tempModule) {
    logger.info("Getting Smarts module from tempModule");

    if (Strings.isNullOrEmpty(tempModule)) {
      logger.warn("Error getting Smarts module. Found null or empty module ID");

      throw new IllegalArgumentException("Module ID must be present and non-empty");
    }

    try {
      // The string must parse to a JSON object, which becomes the POST body unchanged.
      JSONObject jsonTempModule = (JSONObject) JSON.parse(tempModule);
      
      String smartsModuleUrl = SMARTS_POST_URL ;

      logger.info("Requesting Smarts module by POST - url={}", smartsModuleUrl);

      JSONObject smartsModule = biService.post(smartsModuleUrl, jsonTempModule);

      logger.info("Successfully retrieved Smarts module");

      return SmartsModuleParser.parse(smartsModule);
    } catch (BiServiceCallException | IOException | JSONException e) {
      logger.warn("Failed to get Smarts module from tempModule - reason=" + e.getMessage(), e);

      throw new PredictException("Failed to get Smarts module - reason=" + e.getMessage(), e);
    }
  }
}
