package com.ibm.bi.admin.resources.casi.service;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseResource for CaSi service
 *
 */
public class CaSiBaseResource extends BaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(CaSiBaseResource.class);
  protected CaSiCMService cmService;
  protected CaSiSubscriptionService subscriptionService;

  private static final String CONFIG_SERVICE_UPDATE_URL = "/bi/v1/configuration/keys/global";
  private static final String CONFIG_SERVICE_UPDATE_TRUSTED_URL = "/bi/v1/configuration/securekeys/global";
  private static final String CONFIG_SERVICE_GET_URL = "/bi/v1/configuration/keys?keys=";
  private static final String CONFIG_SERVICE_GET_TRUSTED_URL = "/bi/v1/configuration/securekeys?keys=";

  private static final String SQS_SUBSCRIPTIONS  = "/bi/v1/casaclient/subscription";

  private static final String SERVICE_NAME = "admin-service";

  // Values equal to this placeholder are treated as unset when querying keys
  private static final String CONFIG_DEFAULT_VALUE = "myDefault";


  /**
   * Constructor
   * @param servletRequest HttpServletRequest
   * @param request Request
   * @throws Exception ex
   */

  public CaSiBaseResource(HttpServletRequest servletRequest, Request request) throws Exception {
    super(servletRequest, request);
    cmService = new CaSiCMService(cm, getTrustedCM(), queryParams);
    subscriptionService = new CaSiSubscriptionService(cmService);
  }

  
  /**
   * Default constructor
   */
  public CaSiBaseResource() {
  }
  
  /**
   * Update CaSiBaseResource with the given request and content managers
   * @param servletRequest HttpServletRequest
   * @param jaxrsRequest jaxrsRequest
   * @param cm ContentManager
   * @param trustedCM trusted ContentManager
   * @param queryParams QueryParams
   * @throws Exception ex
   */
  public void updateCaSiBaseResource(HttpServletRequest servletRequest, Request jaxrsRequest, ContentManager cm,
          ContentManager trustedCM, QueryParams queryParams) throws Exception {
    updateBaseResource(servletRequest, jaxrsRequest);
    cmService = new CaSiCMService(cm, trustedCM, queryParams);
    subscriptionService = new CaSiSubscriptionService(cmService);
  }


  /**
   * updates configService keys
   * @param payload request payload
   * @param trusted  whether you make trusted update to config service
   * @return Response
   */
  protected Response updateConfigService(JsonObject payload, boolean trusted) {
    try (RESTClient client = getCARESTClient()) {
      String url = CONFIG_SERVICE_UPDATE_URL;
      if (trusted) {
        client.makeTrusted(SERVICE_NAME);
        LOG.debug("updateConfigService(): request to configuration service is trusted");
        url = CONFIG_SERVICE_UPDATE_TRUSTED_URL;
      }
      int rc = client.updateResource(url, "application/json", payload);
      if (rc >= 400) {
        // log detailed message as rc from config service may be useless
        LOG.error("Unable to update configuration parameter. Status code return from config-service:" + rc);
        return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, new Message(MessageKeys.INTERNAL_ERROR).toString());
      }
    } catch (IOException e) {
      LOG.error("Unable to update configuration parameter, error:", e);
      return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, new Message(MessageKeys.INTERNAL_ERROR).toString());
    }
    return Response.noContent().build();
  }

  /**
   * Queries a keys from config service
   *
   * @param keys   query keys
   * @param trusted trusted request to config service
   * @return query results
   */
  protected Response queryConfigService(String keys, boolean trusted) {
    try (RESTClient client = getCARESTClient()) {
      String url = CONFIG_SERVICE_GET_URL;
      if (trusted) {
        client.makeTrusted(SERVICE_NAME);
        LOG.debug("queryConfigService(): request to configuration service is trusted");
        url = CONFIG_SERVICE_GET_TRUSTED_URL;
      }
      int httpstatus = client.getResource(url + keys);
      if (httpstatus == HttpURLConnection.HTTP_FORBIDDEN) {
        return buildFailedResponseMsg(Response.Status.FORBIDDEN, new Message(MessageKeys.ACCESS_DENIED).toString());
      }
      if (httpstatus != HttpURLConnection.HTTP_OK) {
        return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, new Message(MessageKeys.INTERNAL_ERROR).toString());
      }
      JsonObject configValues = sanitizeEmptyorDefaultValues(client.getResponseAsJsonObject());
      if (configValues.isEmpty()) {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      return Response.status(Response.Status.OK).entity(configValues).build();
    } catch (IOException ioe) {
      LOG.error("Unable to query configuration parameter " + keys, ioe);
      return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, new Message(MessageKeys.INTERNAL_ERROR).toString());
    }
  }

    /**
     * deletes keys from config service
     *
     * @param keys query keys
     * @param trusted trusted request to config service
     * @return query results
     */
    protected Response deleteFromConfigService(List<String> keys, boolean trusted) {
        for (String parameter : keys) {
            try (RESTClient client = getCARESTClient()) {
                if (trusted) {
                    client.makeTrusted(SERVICE_NAME);
                    LOG.debug("deleteFromConfigService(): request to configuration service is trusted");
                }

                int rc = client.deleteResource((trusted ? CONFIG_SERVICE_UPDATE_TRUSTED_URL : CONFIG_SERVICE_UPDATE_URL) + "/" + parameter, "application/json");

                if (rc >= 400) {
                    // log detailed message as rc from config service may be useless
                    LOG.error("Unable to update configuration parameter ");
                    throw new AdminException(Response.Status.fromStatusCode(rc));
                }


            } catch (IOException e) {
                LOG.error("Unable to delete configuration parameter " + parameter, e);
                return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, new Message(MessageKeys.INTERNAL_ERROR).toString());
            }
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
   * querying subscription information from SQS
   * @param id the subscription id
   * @return SQS subscription information
   */
  public JsonObject getSqsSubscription(String id) {

    try (RESTClient client = getCARESTClient()) {
      String url = id != null ? SQS_SUBSCRIPTIONS + "/" + id : SQS_SUBSCRIPTIONS;
      int rc = client.getResource(url);
      if (rc != HttpURLConnection.HTTP_OK) {
        LOG.error("Unable to query casa-client");
        throw new AdminException(Response.Status.fromStatusCode(rc));
      }
      return client.getResponseAsJsonObject();
    } catch (IOException ioe) {
      LOG.error("Unable to query casa-client, error:", ioe);
      throw new AdminException(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * prepare response data for UI
   * @param resultsFromCM The result from CM add/update
   * @return JsonObject
   */
  public JsonObject prepareDataforUI(JsonObject resultsFromCM) {
    JsonObject response = new JsonObject();
    if (resultsFromCM != null) {
      JsonObject restResponse = new JsonObject();
      JsonArray result = new JsonArray();
      restResponse.put("id", resultsFromCM.get("id"));
      restResponse.put("defaultName", resultsFromCM.get("defaultName"));
      result.add(restResponse);
      response.put("data", result);
    }
    return response;
  }

  private JsonObject sanitizeEmptyorDefaultValues(JsonObject response) {
    JsonObject sanitized = new JsonObject();
    for (String key : response.keySet()) {
      String value = (String) response.get(key);
      if (!(StringUtils.isBlank(value) || value.equals(CONFIG_DEFAULT_VALUE))) {
        sanitized.put(key, value);
      }
    }
    return sanitized;
  }

  /**
   * Validate the POST payload if all required properties as inputPayload
   *
   * @param inputPayload   : the payload
   * @param supportedProps : the required properties
   * @return error message if has missing properties
   */
  protected String validatePostPayload(JsonObject inputPayload, String[] supportedProps) {
    if (inputPayload.isEmpty()) {
      return MessageKeys.EMPTY_PAYLOAD.toString();
    }
    for (String key: supportedProps) {
      if (!inputPayload.containsKey(key) || StringUtils.isBlank(inputPayload.getString(key))) {
        LOG.debug("Missging key, {}, in payload, {}", key, inputPayload);
        return new Message(MessageKeys.MISSING_FIELD_VALUE, key).toString();
      }
    }
    return null;
  }
}
