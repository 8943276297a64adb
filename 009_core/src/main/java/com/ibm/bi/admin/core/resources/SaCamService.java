/*
 * Passes session and tenant-selection calls for one request to the bus's saCamService, turning a
 * tenant ID into a session search path before terminating that tenant's sessions.
 */
package com.ibm.bi.admin.core.resources;

import com.ibm.bi.soap.services.BiBus;

import javax.servlet.http.HttpServletRequest;

public class SaCamService {
  protected HttpServletRequest servletRequest;
  protected BiBus biBus;
  
  public SaCamService(HttpServletRequest servletRequest, BiBus biBus) {
    this.servletRequest = servletRequest;
    this.biBus = biBus;
  }

  public Long terminateSessions(String tenantID) throws Exception {
    return (Long)biBus.saCamService.terminateSessions(buildSessionPath(tenantID));
  }

  public void selectTenants(String writeTenantID, String readTenantID) throws Exception {
    biBus.saCamService.selectTenants(writeTenantID, readTenantID);
  }

  private static String buildSessionPath(String tenantID)
  {
    return "/session/*[@tenantID='" + tenantID + "']";
  }
}
