package com.ibm.bi.admin.core.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UserCapabilities {
  private static final String CAPABILITIES_URL = "/bi/v1/users/~/capabilities";

  protected HashSet<String> capabilities = null;
  protected String baseUrl;

  /**
   * Create the capabilities holder by fetching the current user's capabilities with the given
   * HttpServletRequest
   *
   * @param servletRequest
   */
  public UserCapabilities(HttpServletRequest servletRequest) {
    // Runs in the constructor, so every instance costs one REST request. A response without
    // "userCapabilities" makes the HashSet constructor throw NullPointerException.
    JsonObject obj = fetchCapabilities(servletRequest, CAPABILITIES_URL);
    List<String> caps = (List<String>) obj.get("userCapabilities");
    capabilities = new HashSet<String>(caps);
  }

  /**
   * Full control constructor, should only be used for testing.
   *
   * @param caps The list of capabilities
   */
  public UserCapabilities(List<String> caps) {
    // Duplicates collapse, and a null list throws NullPointerException.
    capabilities = new HashSet<String>(caps);
  }

  /**
   * Checks for a capability
   *
   * @param name The capability in question
   * @return true if it is in the list, false if not in the list
   */
  public boolean contains(String name) {
    return capabilities.contains(name);
  }

  /**
   * Checks if the user has all of the capabilities in the given list
   *
   * @param names The list of capabilities
   * @return true if all are present, false if any are missing
   */
  public boolean containsAll(List<String> names) {
    return capabilities.containsAll(names);
  }

  /**
   * Fetches the captabilities of the current user
   *
   * @return
   */
  public JsonObject fetchCapabilities(HttpServletRequest servletRequest, String baseUrl) {
    // try-with-resources closes the client even when the request fails. Any failure is rethrown as
    // RuntimeException.
    try (RESTClient rest = getRESTClient(servletRequest)) {
      return rest.getResource(baseUrl, "application/json");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks if the user has all of the given capabilities
   */
  public boolean verify(String... capabilities) throws HttpException {
    // The parameter hides the field, but contains() checks the field. With no arguments the result
    // is true.
    for (String capability : capabilities) {
      if (!contains(capability)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Public and non-final, so a subclass can supply its own client.
   */
  public RESTClient getRESTClient(HttpServletRequest servletRequest) {
    return RESTClientFactory.getInstance().getClient(servletRequest);
  }

}
