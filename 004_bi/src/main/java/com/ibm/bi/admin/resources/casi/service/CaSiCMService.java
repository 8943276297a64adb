package com.ibm.bi.admin.resources.casi.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonObject;

/**
 * ContentManager Service for CaSi service
 *
 */
public class CaSiCMService {
  protected QueryParams queryParams;
  protected ContentManager cm;
  protected ContentManager trustedCm;
  protected CaSiBaseResource baseResource;

  /**
   * initialize CaSiCMService
   * @param cmRes
   *          ContentManager
   * @param trustedCM
   *          ContentManager
   * @param queryParamsRes
   *          QueryParams
   */
  public CaSiCMService(ContentManager cmRes, ContentManager trustedCM, QueryParams queryParamsRes) {
    cm = cmRes;
    queryParams = queryParamsRes;
    trustedCm = trustedCM;
  }


  /**
   * Create subscription
   *
   * @param dataForCM
   * @param endPoint
   * @param tenantID
   *          tenant id
   * @return results addResults
   * @throws Exception
   */

  public JsonObject createSubscription(JsonObject dataForCM, EndpointProperty endPoint, String tenantID) throws Exception {
    String targetFolder;
    if (tenantID.isEmpty()) {
      targetFolder = "subscriptions";
    } else {
      targetFolder = tenantID + "Subscriptions";
      dataForCM.put("tenantID", tenantID);
    }
    String path = cm.getFeatureResourceFolder(targetFolder, "siSubscriptions");
    return cm.add(path, "siSubscription", dataForCM, "fail", endPoint);
  }
}
