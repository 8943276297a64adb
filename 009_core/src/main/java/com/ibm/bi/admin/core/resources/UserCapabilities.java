/*
 * Holds the current user's capability names as a set, and answers membership checks against it.
 * The set is either fetched as JSON from the capabilities REST resource using the servlet request,
 * or taken from a given list. verify turns the first missing capability into a 403 error.
 */
package com.ibm.bi.admin.core.resources;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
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
   * The response must carry a "userCapabilities" list. Its entries are copied into a set, so
   * duplicates collapse and lookups are constant time.
   */
  public UserCapabilities(HttpServletRequest servletRequest) throws AdminException {
    JsonObject obj = fetchCapabilities(servletRequest, CAPABILITIES_URL);
    @SuppressWarnings("unchecked")
    List<String> caps = (List<String>)obj.get("userCapabilities");
    this.capabilities = new HashSet<String>(caps);
  }
  
  public UserCapabilities(List<String> caps) {
    this.capabilities = new HashSet<String>(caps);
  }
  
  public boolean contains(String name) {
    return capabilities.contains(name);
  }
  
  /**
   * Checks the names in the given order and stops at the first missing one, so the 403 message
   * names only that capability; an empty argument list passes.
   */
  public void verify(String... capabilities) throws HttpException {
    for (String capability : capabilities) {
      if (!contains(capability)) {
        throw new HttpException(403, new Message(MessageKeys.NO_CAPABILITY, capability));
      }
    }
  }

  public boolean containsAll(List<String> names) {
    return capabilities.containsAll(names);
  }
  
  /**
   * Any failure, including one raised while closing the client, is rethrown unchecked as a
   * RuntimeException that wraps the cause.
   */
  protected JsonObject fetchCapabilities(HttpServletRequest servletRequest, String baseUrl) {
    try {
      try (RESTClient rest = RESTClientFactory.getInstance().getClient(servletRequest)) {
        return rest.getResource(baseUrl, "application/json");
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
