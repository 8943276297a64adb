/*
 * Exposes collection and document management over HTTP under /collections, mapping each JAX-RS
 * route to a task object. Every endpoint follows the same two steps. First it logs the incoming
 * request through logRequest, also passing the raw JSON body on routes that take one. Then it
 * builds a new task carrying this handler and the path, query or body values, and returns the
 * Response that callTask gives for it. The Swagger annotations only document the routes and their
 * expected status codes; bodies arrive as plain strings and are passed on unparsed.
 */
package com.ibm.bi.search.handlers.collections;

import com.ibm.bi.search.handlers.collections.tasks.AddBatchDocumentsTask;
import com.ibm.bi.search.handlers.collections.tasks.AddDocumentTask;
import com.ibm.bi.search.handlers.collections.tasks.CreateCollectionTask;
import com.ibm.bi.search.handlers.collections.tasks.DeleteCollectionTask;
import com.ibm.bi.search.handlers.collections.tasks.DeleteDocumentTask;
import com.ibm.bi.search.handlers.collections.tasks.DeleteDocumentsByQueryTask;
import com.ibm.bi.search.handlers.collections.tasks.GetCollectionTask;
import com.ibm.bi.search.handlers.collections.tasks.GetCollectionsTask;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.lang.invoke.MethodHandles;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collections")
@Api(value="/collections", description="Solr collection management")
public class CollectionsHandler extends BaseHandler
{
    /**
     * lookupClass resolves to CollectionsHandler, so the logger is named after this class without
     * spelling out the class name.
     */
    private final static Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Context private HttpServletRequest httpRequest;

    @Context private Request rsRequest;

    /**
     * Overrides the logger hook inherited through BaseHandler by returning this class's static
     * logger.
     */
    @Override
    protected Logger getLog()
    {
        return LOG;
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(
        value = "Create new search collection.",
        notes = "Create new search collection in Solr. If the index already exists, return an error.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Created"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response createCollection(
        @ApiParam(
            name = "schema",
            value = "The JSON representation describing the new collection.",
            required = true)
            final String schema)
    {
        // Unlike the routes without a body, this call also hands the schema text to logRequest.
        logRequest(httpServletRequest, uriInfo, schema);
        return callTask(new CreateCollectionTask(this, schema));
    }
    
    /**
     * Shares the bare /collections path with createCollection; only the HTTP method decides which
     * of the two runs.
     */
    @GET
    @Produces("application/json")
    @ApiOperation(
        value = "Get information about all cores/collections.",
        notes = "Get information about cores/collections.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response getCollections()
    {
        logRequest(httpServletRequest, uriInfo);
        return callTask(new GetCollectionsTask(this));
    }

    /**
     * With the default template, {collectionId} matches exactly one path segment, so a collection
     * name containing '/' cannot reach this route.
     */
    @GET
    @Path("{collectionId}")
    @Produces("application/json")
    @ApiOperation(
        value = "Get information about a core/collection.",
        notes = "Get information about a core/collection. If the core/collection does not exist an error is returned.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response getCollection(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId)
    {
        logRequest(httpServletRequest, uriInfo);
        return callTask(new GetCollectionTask(this, collectionId));
    }

    /**
     * This DELETE removes the collection itself; the two DELETE routes further down act on
     * documents inside a collection.
     */
    @DELETE
    @Path("{collectionId}")
    @Produces("application/json")
    @ApiOperation(
        value = "Delete the specified collection.",
        notes = "Remove all collection documents and delete the collection.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response deleteCollection(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId)
    {
        logRequest(httpServletRequest, uriInfo);
        return callTask(new DeleteCollectionTask(this, collectionId));
    }

    /**
     * POST on this path adds a single document, while PUT on the same path is the batch variant;
     * the JAX-RS method annotation alone selects between them.
     */
    @POST
    @Path("{collectionId}/documents")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(
      value = "Add new document to a collection.",
      notes = "Create new collection document that matches defined collection schema.",
      produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 403, message = "Forbidden"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal error")
    })
    public Response addDocument(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId,
        @ApiParam(
            name = "documents",
            value = "Json of the document wish to be added",
            required = true)
            final String documentBody)
    {
        logRequest(httpServletRequest, uriInfo, documentBody);
        // The collection id and body are passed on as received; nothing in this method checks that
        // the collection exists or that the body is valid JSON.
        return callTask(new AddDocumentTask(this, collectionId, documentBody));
    }
    
    /**
     * PUT is documented with 200 rather than the 201 of the single-document POST. Its body is one
     * JSON text holding the documents for AddBatchDocumentsTask.
     */
    @PUT
    @Path("{collectionId}/documents")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(
      value = "Add new document(s) to a collection.",
      notes = "Create new collection document that matches defined collection schema.",
      produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 403, message = "Forbidden"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 500, message = "Internal error")
    })
    public Response addBatchDocuments(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId,
        @ApiParam(
            name = "documents",
            value = "Json of the documents wish to be added",
            required = true)
            final String documents)
    {
        logRequest(httpServletRequest, uriInfo, documents);
        return callTask(new AddBatchDocumentsTask(this, collectionId, documents));
    }

    /**
     * The query comes from the URL query string, as in ?query=..., not from a body. If the
     * parameter is absent, JAX-RS injects null, and that null is handed to the task as is.
     */
    @DELETE
    @Path("{collectionId}/documents")
    @Produces("application/json")
    @ApiOperation(
        value = "Delete documents from a collection by Solr query.",
        notes = "Deletes the documents returned by the specified Solr query.",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response deleteDocumentsByQuery(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId,
        @QueryParam("query")
        @ApiParam(
            name = "query",
            value = "Specify a search query by using the official Solr query syntax.",
            required = true)
            final String query)
    {
        logRequest(httpServletRequest, uriInfo);
        return callTask(new DeleteDocumentsByQueryTask(this, collectionId, query));
    }
    
    /**
     * The extra {documentId} segment sets this template apart from the delete-by-query route. A
     * request to /documents/abc lands here, while /documents?query=... lands on
     * deleteDocumentsByQuery.
     */
    @DELETE
    @Path("{collectionId}/documents/{documentId}")
    @Produces("application/json")
    @ApiOperation(
        value = "Delete a document from a collection.",
        notes = "Deletes the document specified by the object id",
        produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 500, message = "Internal error")
    })
    public Response deleteDocument(
        @PathParam("collectionId")
        @ApiParam(
            name = "collectionId",
            value = "The collection the operation is performed in.",
            required = true)
            final String collectionId,
        @PathParam("documentId")
        @ApiParam(
            name = "documentId",
            value = "The id of the document to remove.",
            required = true)
            final String documentId)
    {
        logRequest(httpServletRequest, uriInfo);
        // Both ids come straight from the URL path and are not checked here, so a documentId that
        // does not exist is left for the task and callTask to report.
        return callTask(new DeleteDocumentTask(this, collectionId, documentId));
    }
}
