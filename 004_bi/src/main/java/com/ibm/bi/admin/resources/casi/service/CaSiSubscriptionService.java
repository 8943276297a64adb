/*
 * Turns a subscription request into a content-store object. It picks a tenant id, checks that
 * tenant's resource folder, fetches the matching record from the casa-client service through the
 * resource, builds the stored data (name, XML credentials, a JSON spec) and adds it through the
 * shared CaSiCMService. Exceptions never escape to the caller: they become error responses. SOAP
 * errors from the add go to the resource's known-error handler, and other failures give a bare
 * 500. On success, a 201 response carries only the new object's id and default name.
 */
package com.ibm.bi.admin.resources.casi.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.admin.resources.casi.endpoints.CaSiSubscriptionResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscription Service for CaSi service
 *
 */
public class CaSiSubscriptionService {
  private static final Logger LOG = LoggerFactory.getLogger(CaSiSubscriptionService.class);
  protected CaSiCMService cmService;

  /**
   * Initialize CaSiSubscriptionService
   * @param cm
   *          CaSiCMService
   */
  public CaSiSubscriptionService(CaSiCMService cm) {
    cmService = cm;
  }
  
  /**
   * Create Social Insights subscription object into CM.
   * @param subscriptionResource
   *          Subscription resource
   * @param payload
   *          The input request.
   * @param endPoint
   *          The endpoint property.
   * @return Response Http Response
   * @throws Exception
   */
  public Response createSubscription(CaSiSubscriptionResource subscriptionResource, JsonObject payload, EndpointProperty endPoint) throws Exception {
    try {
      
      // A tenantID in the payload takes precedence over the requester's tenant. When both are
      // null, the empty string is passed, which makes CaSiCMService store the object in the shared
      // "subscriptions" folder instead of "<tenant>Subscriptions".
      String requestTid = (String) payload.get("tenantID");
      String tenantId = requestTid != null ? requestTid : subscriptionResource.getTenantId();
      if (tenantId != null) {
        return createCMSubscription(subscriptionResource, payload, tenantId, endPoint);
      } else {
        return createCMSubscription(subscriptionResource, payload, "", endPoint);
      }
    } catch (Exception e) {
      // Catches anything that createCMSubscription lets through and uses the exception message as
      // the error text.
      return subscriptionResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }

  }

  private Response createCMSubscription(CaSiSubscriptionResource subscriptionResource, JsonObject payload, String tenantId, EndpointProperty endPoint) throws Exception {
    try {
      // The folder check runs before the casa-client lookup, so a failed check returns a bare 500
      // before any remote query is made.
      cmService.cm.validateResourceFolder(endPoint, tenantId, "si", "subscriptions");
    } catch (Exception e) {
      LOG.error("validateResourceFolder() - failed with exception: ", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    try {
      // getSqsSubscription throws AdminException on any non-200 status, and the outer catch
      // answers that with a plain 500.
      JsonObject sqsSubscription = subscriptionResource.getSqsSubscription((String) payload.get("subscriptionId"));
      JsonObject dataForCM = prepareDataForCMAdd(payload, sqsSubscription);
      JsonObject addResultsFromCM = null;

      try {
        addResultsFromCM = cmService.createSubscription(dataForCM, endPoint, tenantId);
      } catch (SoapException se) {
        LOG.error("SoapException while creating cm connection object : ", se);
        // Only SoapException from the add is mapped through the resource's known-error handler;
        // any other exception returns a bare 500.
        return subscriptionResource.handleKnownCMErrors(se);
      } catch (Exception ex) {
        LOG.error("createCosConnection() - failed with exception: ", ex);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
      }
      JsonObject response = subscriptionResource.prepareDataforUI(addResultsFromCM);
      return Response.status(Response.Status.CREATED).entity(response).type(MediaType.APPLICATION_JSON).build();
    } catch (Exception e) {
      LOG.error("createCosConnection() - failed with exception:", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }


  /**
   * Only defaultName comes from the request; the API key and the spec both come from the
   * casa-client record.
   */
  private JsonObject prepareDataForCMAdd(JsonObject requestObj, JsonObject sqsObj) {
    JsonObject dataForCM = new JsonObject();
    dataForCM.put("defaultName", requestObj.getString("defaultName"));
    Map<String, Object> cred = new JsonObject();

    cred.put("apiKey", sqsObj.getString("apiKey"));
    // The apiKey is stored as XML produced by CredentialHelper, not as a JSON field.
    String xml = CredentialHelper.convertToXML(cred);
    dataForCM.put("credentials", xml);

    String spec = buildSpecJson(sqsObj);
    dataForCM.put("specification", spec);

    return dataForCM;
  }


  /**
   * Build Spec json string
   *
   * @param inputPayload inputPayload
   * @return spec json string
   */
  private String buildSpecJson(JsonObject inputPayload) {
    // The casa-client record's "id" is stored under "subscriptionId". For a record with id "abc",
    // the result is the string {"subscriptionId":"abc"}.
    JsonObject specJson = new JsonObject();
    // copy the subscription id from the payload
    specJson.put("subscriptionId", inputPayload.get("id"));
    return specJson.toString(); // convert json to string
  }

}
