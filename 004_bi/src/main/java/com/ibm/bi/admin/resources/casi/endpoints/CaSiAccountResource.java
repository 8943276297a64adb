package com.ibm.bi.admin.resources.casi.endpoints;

import com.ibm.bi.admin.resources.casi.service.CaSiBaseResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Social Insights endpoints
 *
 */
public class CaSiAccountResource extends CaSiBaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(CaSiAccountResource.class);
  private static final String SIACCOUNT_KEYS = "SI.accountId,SI.accountName,SI.SQSURL,SI.accountKey";

  /**
   * Constructor
   * @param servletRequest servletRequest
   * @param jaxrsRequest   jaxrsRequest
   * @throws Exception exception
   */
  public CaSiAccountResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }

  /**
   * Get Social Insights account information
   * @return Response
   * @throws Exception exception
   */
  public Response getSiAccount() throws Exception {
    return queryConfigService(HttpUtils.urlEncode(SIACCOUNT_KEYS), false);
  }

  /**
   * Get Social Insights account information with a trusted request
   * @return Response
   * @throws Exception exception
   */
    public Response getSiAccountViaTrustedRequest() throws Exception {
        return queryConfigService(HttpUtils.urlEncode(SIACCOUNT_KEYS), true);
    }

  /**
   * Delete  account information
   * @return response
   */
    public Response deleteSiAccount() {
        return deleteFromConfigService(Arrays.asList(SIACCOUNT_KEYS.split("\\s*,\\s*")), true);
    }

  /**
   * Update Social Insights account information
   *
   * @param objectIn The json information 
   * @return Response
   */
  public Response createOrUpdateAccountInfo(
          @ApiParam(value = "The account details", required = true) @NotNull JsonObject objectIn) {
    LOG.info("createOrUpdateAccountInfo() is called: /social_insights/si_account");
    String errorMsg = validatePutPayload(objectIn, SIACCOUNT_KEYS.split(","), new String[0]);
    if (errorMsg != null) {
        LOG.error("createOrUpdateAccountInfo - bad request : {}", errorMsg);
        return buildFailedResponseMsg(Response.Status.BAD_REQUEST, errorMsg);
    }
    return updateConfigService(objectIn, true);
  }
}
