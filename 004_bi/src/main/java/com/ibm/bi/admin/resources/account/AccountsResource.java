/*
 * Serves GET /accounts by building a content-manager query path for accounts narrowed by the
 * idSearchFilter query parameter, running it through the inherited cm and returning the result
 * through the inherited responder. The requested field names are read straight from the servlet
 * request's "fields" parameter and passed together with a fixed list of field names. The
 * httpServletRequest, cm and responder used here are not declared in this class, so they come from
 * the BaseAccountResource chain.
 */
package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * This API is used to get all accounts within the system.
 */
@Path("/accounts")
@Api(value = "Accounts", description = "Account APIs")
public class AccountsResource extends BaseAccountResource {
  private final String ENDPOINT_PATH_ACCOUNTS = "/accounts";
  
  public AccountsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }

  // ================================================================================= /accounts
  /**
   * This API is used to find all account objects. It is possible to retrieve a specific set of
   * fields utilizing the 'fields' query parameter.
   *
   * @throws Exception
   */
  @GET
  @Produces({ MediaType.APPLICATION_JSON })
  @ApiOperation(value = "Get the properties of the given object storeID.")
  public Response findAccountObject(
      @ApiParam(value = "a comma separated list of ID pieces", required = true) @QueryParam("idSearchFilter")
      String idSearchFilter,
      @ApiParam(value = "a comma separated list of field names", required = false) @QueryParam("fields")
      FieldsQueryParam fieldsForSwagger)

          throws Exception {
    // The string form of this builder is the query that is sent, so the filter text given by the
    // caller goes into that path.
    PathBuilder pb = new PathBuilder()
        .addAccount()
        .addIDSearchFilter(idSearchFilter);

 // ?fields=id,searchPath,defaultName
    FieldsQueryParam fields = new FieldsQueryParam(httpServletRequest.getParameter("fields"), "defaultName,disabled,permissions,owner.defaultName,creationTime,hidden,tenantID,capabilities,hasChildren");
    // Pairs the HTTP method with the route template, and it is passed along with the query.
    EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, ENDPOINT_PATH_ACCOUNTS);
    JsonObject result = cm.query(pb.toString(), fields,  false, true, endPoint);
    return responder.cmQueryResponse(result, false);
  }
}
