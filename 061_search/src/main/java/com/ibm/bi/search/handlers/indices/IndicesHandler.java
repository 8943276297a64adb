/*
 * Exposes the index operations as REST routes under /indices. Every route takes the same two
 * steps: it logs the request through logRequest, adding the raw body when the route takes one,
 * then builds a task for the operation and returns whatever callTask produces. Request bodies
 * arrive as unparsed strings and are handed to the task unchanged, together with any path
 * parameters. The Swagger annotations only document the routes and status codes; the actual status
 * comes from the task and callTask.
 */
package com.ibm.bi.search.handlers.indices;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.indices.tasks.AddDocumentsTask;
import com.ibm.bi.search.handlers.indices.tasks.BatchRequestTask;
import com.ibm.bi.search.handlers.indices.tasks.CreateIndexTask;
import com.ibm.bi.search.handlers.indices.tasks.DeleteDocumentTask;
import com.ibm.bi.search.handlers.indices.tasks.DeleteDocumentsTask;
import com.ibm.bi.search.handlers.indices.tasks.DeleteIndexTask;
import com.ibm.bi.search.handlers.indices.tasks.GetIndexTask;
import com.ibm.bi.search.handlers.indices.tasks.GetIndicesTask;
import com.ibm.bi.search.handlers.indices.tasks.UpdateDocumentsTask;
import com.ibm.bi.search.handlers.indices.tasks.UpdatePermissionsTask;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.lang.invoke.MethodHandles;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/indices")
@Api(value="/indices", description="Index management")
public class IndicesHandler extends BaseHandler {

  /**
   * Logger named after this class, found through MethodHandles so the line needs no class literal.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @Override
  protected Logger getLog() {
    return LOG;
  }

  /**
   * Handles POST /indices with a JSON schema body, and the whole schema is logged before the task
   * is built. Nothing in this method checks whether the index already exists.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Create new search index",
  notes="Create new search index. If the index already exists an error is returned.",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=400, message="Invalid payload"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response createIndex(@ApiParam(name = "schema", value = "The JSON document describing the schema for the index.", required = true) String schema) {
    logRequest(httpServletRequest, uriInfo, schema);

    return callTask(new CreateIndexTask(this, schema));
  }

  /**
   * Handles GET /indices/{indexId}. It has no body, so the request is logged without a payload.
   * The bare /indices path matches getAllIndices instead.
   */
  @GET
  @Path("{indexId}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Get information about an index.",
  notes="Get information about an index. If the index does not exit an error is returned.",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=404, message="Index not found"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response getIndex(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId) {
    logRequest(httpServletRequest, uriInfo);

    return callTask(new GetIndexTask(this, indexId));
  }

  /**
   * Handles GET /indices with no path segment and takes no parameters.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Get information about all indices.",
  notes="Get information about all indices.",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response getAllIndices() {
    logRequest(httpServletRequest, uriInfo);

    return callTask(new GetIndicesTask(this));
  }

  /**
   * Handles POST /indices/{indexId}/objects to add documents. The body string goes unchanged to
   * AddDocumentsTask along with the index ID.
   */
  @POST
  @Path("{indexId}/objects")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Create new index entry",
  notes="Create new index entry. Index entry content is driven by the " +
      "index schema that was defined when the index was created.",
      produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=400, message="Invalid payload"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response addDocuments(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                               @ApiParam(name = "sentDocument", value = "JSON representation of the document to be added", required = true) String sentDocument) {
    logRequest(httpServletRequest, uriInfo, sentDocument);

    return callTask(new AddDocumentsTask(this, indexId, sentDocument));
  }

  /**
   * Uses the same path as addDocuments, and the HTTP method alone selects this route. It builds an
   * UpdateDocumentsTask instead of an AddDocumentsTask.
   */
  @PUT
  @Path("{indexId}/objects")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Create new index entry",
  notes="Create new index entry. Index entry content is driven by the " +
      "index schema that was defined when the index was created.",
      produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=400, message="Invalid payload"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response updateDocuments(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                                  @ApiParam(name = "sentDocument", value = "JSON representation of the document to be updated", required = true) String sentDocument) {
    logRequest(httpServletRequest, uriInfo, sentDocument);

    return callTask(new UpdateDocumentsTask(this, indexId, sentDocument));
  }

  /**
   * Handles POST /indices/{indexId}/objects/batch. The longer literal path keeps it apart from the
   * POST on /objects, and the whole payload goes to BatchRequestTask.
   */
  @POST
  @Path("{indexId}/objects/batch")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Handles a batch request.",
  notes="Executes a group of add/update/delete commands.",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=400, message="Invalid payload"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response batchRequest(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                               @ApiParam(name = "payload", value = "JSON representation of the batch to be processed", required = true) String payload) {
    logRequest(httpServletRequest, uriInfo, payload);

    return callTask(new BatchRequestTask(this, indexId, payload));
  }

  /**
   * Handles DELETE /indices/{indexId}, which shares its path with getIndex and is told apart only
   * by the HTTP method.
   */
  @DELETE
  @Path("{indexId}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Delete an index",
  notes="Erase all index contents and delete the index.",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response deleteIndex(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId) {
    logRequest(httpServletRequest, uriInfo);

    return callTask(new DeleteIndexTask(this, indexId));
  }

  /**
   * Handles DELETE /indices/{indexId}/objects/{objectId}. The ID comes from the path, so no body
   * is logged.
   */
  @DELETE
  @Path("{indexId}/objects/{objectId}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Delete a document from an index",
  notes="Deletes the document specified by the object id",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response deleteDocument(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                                 @PathParam("objectId") @ApiParam(name = "objectId", value = "The id of the document to be deleted.", required = true) String objectId) {
    logRequest(httpServletRequest, uriInfo);

    return callTask(new DeleteDocumentTask(this, indexId, objectId));
  }

  /**
   * Handles DELETE /indices/{indexId}/objects, which reads the IDs from the request body rather
   * than the path and logs that body.
   */
  @DELETE
  @Path("{indexId}/objects")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Delete a set of documents from an index",
  notes="Deletes a set of documents from the index",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response deleteDocuments(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                                  @ApiParam(name = "objectIds", value = "JSON representation of the document ids to be deleted.", required = true) String objectIds) {
    logRequest(httpServletRequest, uriInfo, objectIds);

    return callTask(new DeleteDocumentsTask(this, indexId, objectIds));
  }

  /**
   * Handles PUT /indices/{indexId}/permissions. The permissions body is logged and passed to
   * UpdatePermissionsTask with the index ID.
   */
  @PUT
  @Path("{indexId}/permissions")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value="Update the ACL for the indexed document",
  notes="Update the ACL for the indexed document in this specific index",
  produces=MediaType.APPLICATION_JSON)
  @ApiResponses(value={@ApiResponse(code=200, message="Success"),
      @ApiResponse(code=401, message="Unauthorized request"),
      @ApiResponse(code=400, message="Invalid payload"),
      @ApiResponse(code=500, message="Internal error")
  })
  public Response updatePermissions(@PathParam("indexId") @ApiParam(name = "indexId", value = "The index the operation is performed in.", required = true) String indexId,
                                    @ApiParam(name = "permissions", value = "JSON representation of the permissions to be updated.", required = true) String permissions) {
    logRequest(httpServletRequest, uriInfo, permissions);

    return callTask(new UpdatePermissionsTask(this, indexId, permissions));
  }
}
