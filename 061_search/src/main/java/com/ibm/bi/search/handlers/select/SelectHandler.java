/*
 * Serves GET /collections/{collectionId}/select by turning the request's query parameters into a
 * SolrQueryParameters map and passing it to a select task run through BaseHandler.callTask. With
 * one q, the map keeps the query and SelectQueryTask runs it. With more than one, the q entries
 * are left out of the map and SelectBatchQueryTask gets the list to set per query. Locale values
 * are never put in the map; they go to the task separately.
 */
package com.ibm.bi.search.handlers.select;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.handlers.select.tasks.SelectBatchQueryTask;
import com.ibm.bi.search.handlers.select.tasks.SelectQueryTask;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource for raw Solr select queries on a collection, /collections/{collectionId}/select. The request's
 * query parameters are the Solr parameters; "locale" names locale cores to query besides the collection (e.g. es
 * for collection_es). One q runs one query; several q run one after another and are answered keyed by query.
 */
@Path("/collections")
@Api(value = "/collections", description = "Solr select queries on a collection")
public class SelectHandler extends BaseHandler {

    /**
     * Returned by getLog so the logging shared in BaseHandler writes under this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Used both as the JAX-RS parameter name and as the key dropped from the map for a batch.
     */
    private static final String QUERY = "q";
    /**
     * Used both as the JAX-RS parameter name and as the key dropped from the map on every request.
     */
    private static final String LOCALE = "locale";

    @Override
    protected Logger getLog() {
        return LOG;
    }

    @GET
    @Path("{collectionId}/select")
    @Produces("application/json")
    @ApiOperation(
        value = "Run Solr select queries on a collection.",
        notes = "Runs the query (q) with the given Solr parameters on the collection and its locale cores. Several q parameters run as a batch.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response select(
        @PathParam("collectionId")
        @ApiParam(name = "collectionId", value = "The collection the operation is performed in.", required = true)
            final String collectionId,
        @QueryParam(QUERY)
        @ApiParam(name = QUERY, value = "A Solr query; more than one runs them as a batch.", required = false)
            final List<String> queries,
        @QueryParam(LOCALE)
        @ApiParam(name = LOCALE, value = "Locales whose cores (collectionId_locale) are queried too.", required = false)
            final List<String> locales)
    {
        // httpServletRequest and uriInfo are not declared here; they come from BaseHandler.
        logRequest(httpServletRequest, uriInfo);
        // When no q is sent, the JAX-RS List parameter is empty, so the request takes the
        // single-query path with no q in the map. Example: q=a&q=b&rows=5 gives a batch whose map
        // holds only rows=5.
        final SolrQueryParameters qp = toSolrParameters(uriInfo.getQueryParameters(), queries.size() > 1);
        if (queries.size() > 1) {
            // The batch task gets the whole q list and the locales; the shared map has no q in it.
            return callTask(new SelectBatchQueryTask(this, collectionId, qp, queries, locales));
        }
        // One q or none: any q value is already in qp.
        return callTask(new SelectQueryTask(this, collectionId, qp, locales));
    }

    /**
     * Single values stay strings and repeated ones become lists. A batch's queries are set one at a time by the task.
     */
    private static SolrQueryParameters toSolrParameters(MultivaluedMap<String, String> parameters, boolean batch) {
        final SolrQueryParameters qp = new SolrQueryParameters();
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
            final String name = parameter.getKey();
            // Locale names cores, not a Solr parameter, so it is never forwarded. For a batch, q
            // is dropped because each query is set one at a time.
            if (LOCALE.equals(name) || (batch && QUERY.equals(name))) {
                continue;
            }
            final List<String> values = parameter.getValue();
            // Example: rows=5 stores the string "5", and fq=a&fq=b stores the list [a, b]. An
            // entry with no values stores its empty list, because get(0) is only reached when the
            // size is 1.
            qp.put(name, values.size() == 1 ? values.get(0) : values);
        }
        return qp;
    }
}
