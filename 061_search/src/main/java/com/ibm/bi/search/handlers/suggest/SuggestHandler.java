/*
 * Exposes GET /suggest/{indexId}, which copies the path and query values into a
 * SuggestQueryParameters object and runs a SuggestTask for it through the handler's callTask. The
 * request is logged before any parameter is handled. HideInternal.parse turns the hide_internal
 * string into a HideInternal value; the other values pass through unchanged. The public
 * no-argument constructor supplies a new RESTHelper, while the protected one accepts any helper.
 */
package com.ibm.bi.search.handlers.suggest;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.handlers.common.SuggestQueryParameters;
import com.ibm.bi.search.util.RESTHelper;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.lang.invoke.MethodHandles;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST interface for suggestions.
 */
@Path("/suggest")
@Api(value = "/suggest", description = "")
public class SuggestHandler extends BaseHandler {

  /**
   * Logger for this class, found through MethodHandles.lookup so the class name is not written
   * out; returned by the getLog override.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public SuggestHandler() {
    this(new RESTHelper());
  }

  protected SuggestHandler(RESTHelper restHelper) {
    super(restHelper);
  }

  @Override
  protected Logger getLog() {
    return SuggestHandler.LOG;
  }

  /**
   * Implements GET /{indexId}
   */
  @GET
  @Path("/{indexId}")
  @Produces({ MediaType.APPLICATION_JSON })
  @ApiOperation(
      value = "Return suggestions for the search string",
      notes = "Return search suggestions for the string the user has typed in.",
      produces = MediaType.APPLICATION_JSON)
  @ApiResponses(
      value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error")
      })
  public Response get(
      @PathParam("indexId")
      @ApiParam(
          name = "indexId",
          value = "The index the operation is performed in.",
          required = true)
      String indexId,
      @QueryParam("term")
      @ApiParam(
          name = "term",
          value = "The term to get suggestions for.",
          required = false)
      String term,
      @QueryParam("filter")
      @ApiParam(
          name = "filter",
          value = "The field in the index and a list of allowed values for "
              + "that field that will be used to limit the suggestion results. "
              + "The first value in the array is the name of the field, while the rest are the values. "
              + "More than one such parameter can be defined. "
              + "Values are separated with '|'. ",
          required = false)
      List<String> filters,
      @QueryParam("ancestors")
      @ApiParam(
          name = "ancestors",
          value = "The storeIDs of one or more ancestors as an additional filter to the query. "
              + "Only documents located under these ancestors (including descendants) will be returned in the results. "
              + "The storeID values must be separated with '|' characters.")
      String ancestors,
      @QueryParam("hide_internal")
      @ApiParam(
          name = "hide_internal",
          value = "Controls whether the internal objects should show up in the search results. "
              + "Valid values are 'all', 'default' and 'none'. "
              + "'all' means hiding all internal objects, "
              + "'default' means only hiding objects under the accounts of other users, "
              + "'none' means to hide nothing. When nothing is specified 'default' is assumed.",
          required = false)
      String hideInternal) {

    // httpServletRequest and uriInfo come from BaseHandler, since they are not declared here.
    logRequest(httpServletRequest, uriInfo);

    // Omitted term and ancestors arrive as null and an omitted filter as an empty list, as JAX-RS
    // does for absent query parameters; the setters receive these values as they are.
    SuggestQueryParameters qp = new SuggestQueryParameters();
    qp.setIndexId(indexId);

    qp.setQueryTerm(term);
    qp.setFilters(filters);
    qp.setAncestors(ancestors);
    // hideInternal is null when the parameter is omitted, and the parsed value is what the task
    // sees.
    qp.setHideInternal(HideInternal.parse(hideInternal));

    // Goes through SuggestTask.create rather than the constructor so a substituted factory decides
    // which task runs; the handler's callTask produces the returned Response.
    return callTask(SuggestTask.create(this, qp));
  }
}
