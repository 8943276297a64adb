/*
 * Revokes a token by sending a request through a REST client created for the stored servlet
 * request and reading the JSON reply. An IOException is logged and rethrown as a
 * WebApplicationException.
 */
package com.ibm.bi.collaboration.resources.slack;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackAuthHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(SlackAuthHelper.class);

  HttpServletRequest servletRequest;
  public SlackAuthHelper(HttpServletRequest servletRequest) {
    this.servletRequest = servletRequest;
  }

  RESTClient createRESTClient() {
    return RESTClientFactory.getInstance().getClient(servletRequest);
  }

  public JsonObject revokeToken(String uri, String token) {
      try (RESTClient restClient = createRESTClient()) {
        // The token is added as the single query parameter, so for uri U and token T the request
        // goes to U?token=T and expects JSON back.
        return restClient.getResourceAsJson(uri + "?token=" + token, "application/json");
      } catch (IOException e) {
        LOGGER.error("Failed to revoke token.", e);
        throw new WebApplicationException(e);
      }
  }
}
