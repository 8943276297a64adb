/*
 * Serves GET /search/{indexId}. The request's path and query parameters are copied into one
 * SearchQueryParameters object, which a SearchTask then runs through the inherited callTask. The
 * handler does no searching itself: it logs the request, fills the parameters and returns whatever
 * response the task produces. The large annotations document the endpoint and its parameters for
 * Swagger.
 */
package com.ibm.bi.search.handlers.search;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.handlers.common.SearchQueryParameters;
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
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource root for search requests; the method-level path appends the index id.
 */
@Path("/search")
@Api(value = "/search", description = "Searching index contents for specific search terms")
public class SearchHandler extends BaseHandler {
    /**
     * The class logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * JAX-RS needs a public no-argument constructor for the resource class; this one supplies a
     * fresh RESTHelper.
     */
    public SearchHandler() {
        this(new RESTHelper());
    }

    /**
     * Lets a caller pass in its own RESTHelper, which BaseHandler receives.
     */
    protected SearchHandler(RESTHelper restHelper) {
        super(restHelper);
    }

    /**
     * Returns this class's logger to BaseHandler, which declares this hook.
     */
    @Override
    protected Logger getLog()
    {
        return LOG;
    }

    /**
     * Missing query parameters follow JAX-RS defaults: absent String parameters arrive as null,
     * results as 0, hideUnknown and ignoreHiddenAncestor as false, and facet and filter as empty
     * lists. A repeated facet or filter parameter adds one list element per occurrence, so
     * ?filter=a&filter=b gives [a, b]. A non-numeric results value fails conversion before this
     * method runs.
     */
    @GET
    @Path("/{indexId}")
    @Produces( "application/json" )
    @ApiOperation(value = "Search for the specified string", notes = "Search for the specified list of search terms (**Note: in the initial implementation only a single search term is supported**). "
            + "Search is case-insensitive. The search goes against a specified index. Search parameters modify search behavior - filtering search results, highlighting matches and selecting what fields to return.", produces = "application/json")
    @ApiResponses({
        // These entries only describe the endpoint in the generated documentation; the status
        // actually sent comes from the task run by callTask.
        @ApiResponse(code = 200,
                message = "Success"),
        @ApiResponse(code = 500,
                message = "Internal error"),
        @ApiResponse(code = 401,
                message = "Unauthorized")
    })
    public Response get(
            @PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
            @QueryParam("query") @ApiParam(name = "query", value = "The search string consisting of search terms separated by spaces. No search operators are currently supported.", required = false) String query,
            @QueryParam("fields") @ApiParam(name = "fields", value = "The list of fields to be included in the returned documents. Values are separated with '|'.", required = false) String returnFields,
            @QueryParam("results") @ApiParam(name = "results", value = "The number of search results to be returned. ", required = false) int results,
            @QueryParam("facet") @ApiParam(name = "facet", value = "The facet information to be returned in the search result. The first value in the array is the name of the field, "
                    + "the second value in the array is the maximum number of labels to be returned. Additional values are one or more "
                    + "ranges used only for fields of DATE type. Each range consists of 5 values: label, min, max, mininclusive, maxinclusive. More than one such parameter can be defined. Values are separated with '|'.", required = false) List<String> facet,
            @QueryParam("filter") @ApiParam(name = "filter", value = "The field in the index and a list of allowed values, or a range, for that field that will be used to limit the search results. "
                    + "The first value in the array is the name of the field. For field types other than DATE, the rest values in the array are the values for the field. For field type DATE, the rest of the 4 values are: min, max, mininclusive, maxinclusive. More than one such parameter can be defined. Values are separated with '|'. ", required = false) List<String> filter,
            @QueryParam("lang") @ApiParam(name = "lang", value = "The list of languages that will be used to search. Values are separated with '|'. By default the product locale defined in preference is used as the search language.", required = false) String lang,
            @QueryParam("hide_internal") @ApiParam(name = "hide_internal", value = "Controls whether the internal objects should show up in the search results. Valid values are 'all', 'default' and 'none'. 'all' means hiding all internal objects, 'default' means only hiding objects under the accounts of other users, 'none' means to hide nothing. When nothing is specified 'default' is assumed.", required = false) String hideInternal,
            @QueryParam("hideUnknown") @ApiParam(name="hideUnknown", value="Controls whether objects with unknown visibility permissions should be excluded from search results. The default value is false (neutral). If the value is set to true, objects with unknown visibility will always be skipped.", required = false) boolean hideUnknown,
            @QueryParam("ignoreHiddenAncestor") @ApiParam(name="ignoreHiddenAncestor", value="Controls whether the object's ancestors hidden status will be checked or not.The default value is false. If the value is set to true, the ancestors hidden status checking will be skipped. ", required = false) boolean ignoreHiddenAncestor,
            @QueryParam("ancestors") @ApiParam(name="ancestors", value="The storeIDs of one or more ancestors as an additional filter to the query. Only documents located under these ancestors (including descendants) will be returned in the results. The storeID values must be separated with '|' characters.") String ancestors,
            @QueryParam("scope") @ApiParam(name="scope", value="Specify either 'mycontent' or 'teamcontent' to add an additional filter on search results based on the folder location of a document.") String scope
    ) {
        // Logs the incoming request with the request and URI info inherited from BaseHandler
        // before any parameter is used.
        logRequest(httpServletRequest, uriInfo);
        // All setters run before the task is built, so SearchTask receives a fully populated
        // parameter object.
        final SearchQueryParameters qp = new SearchQueryParameters();
        qp.setIndexId(indexId);
        qp.setQueryTerm(query);
        qp.setReturnFields(returnFields);
        // A missing results parameter passes 0 here; this handler does not decide what 0 means.
        qp.setMaxResults(results);
        qp.setFacet(facet);
        qp.setFilters(filter);
        qp.setLang(lang);
        // The raw hide_internal string is converted to a HideInternal value here rather than
        // stored as text; an absent parameter passes null to parse.
        qp.setHideInternal(HideInternal.parse(hideInternal));
        // Both flags are kept on the parameters, and SearchTask later copies them into
        // RequestContext.
        qp.setHideUnknown(hideUnknown);
        qp.setIgnoreHiddenAncestor(ignoreHiddenAncestor);
        qp.setAncestors(ancestors);
        qp.setScope(scope);
        
        // The Response that callTask returns for this SearchTask becomes this method's reply.
        return callTask(new SearchTask(this, qp));
    }

}
