/*
 * Maps dataset operations onto BI content-manager objects, search, metadata and file-upload
 * endpoints, and reshapes the payloads in both directions. On the way in, create passes the
 * caller's JSON through fixUpInputDataset, which moves every property except name and description
 * into an extensions object. On the way out, massageResponse strips "_meta" and "ancestors", and
 * fixHeaderValue rewrites Location headers from /objects/ to /datasets/ so that returned links
 * point into this API. getDataSet chains two backend calls, for the object and its default output,
 * and merges them. upload relies on the header-injected contentLength and transferEncoding fields.
 * Every endpoint wraps any exception as a BIApiException with INTERNAL_ERROR.
 */
package com.ibm.bi.api.resources.datasets;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.DataSet;
import com.ibm.bi.api.validation.constraints.DatasetId;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;

@Api(value = "/datasets", description = "Data sets")
@Path("datasets")
public class BIApiDataSets extends BIApiBaseResource {

	private static final String CSV_TYPE = "text/csv";
	private static final String XLS_TYPE = "application/vnd.ms-excel";
	private static final String XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    // The API we have to call to actually upload a data file to BI.
    private static final String FILES_PATH = "/bi/v1/metadata/base_modules/files";

    // The API we have to use to get a list of data sets from BI.
    private static final String DATASETS_PATH = "/bi/v1/search/cm?filter=type|uploadedFile|dataSet2"
	    + "&fields=id|defaultName|modificationTime|defaultDescription|extensions";

    /**
     * This is the base path for reading an object by ID, creating under .my_folders/items,
     * recursive deletion and DATASET_DETAILS.
     */
    private static final String CM_PATH = "/bi/v1/objects/";

    // The API we have to use to get metadata for a given data set.
    private static final String METADATA_PATH = "/bi/v1/datasets/";

    /**
     * This is appended directly after CM_PATH plus the ID, so it has to begin with "?".
     */
    private static final String FIELDS = "?fields=id,defaultName,defaultDescription,extensions";
    
    // Returns the details about the given dataset.
    private static final String DATASET_DETAILS = CM_PATH
	    + "%s/default_output?fields=creationTime,dataSize,dataDescriptor,owner.defaultName";
 

    /**
     * Injected from the request's Content-Length header; as a primitive it is 0 when the header is
     * absent, and upload overwrites it with -1 for chunked bodies.
     */
    @HeaderParam(HttpHeaders.CONTENT_LENGTH)
    private long  contentLength;

    /**
     * This is null when the request has no Transfer-Encoding header.
     */
    @HeaderParam(HttpHeaders.TRANSFER_ENCODING)
    private String transferEncoding;

    public BIApiDataSets() {
    }
    
    /**
     * Sets the same two fields that header injection would fill, so an instance can carry upload
     * lengths without a request.
     */
    public BIApiDataSets(long length, String encoding) {
    	  this.contentLength = length;
    	  this.transferEncoding = encoding;
    }

    // Returns a list of data sets.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a list of all datasets.")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation.") })
    public Response getAll() throws BIApiException {
	    try (RESTClient client = getClient()) {
	
		    int responseCode = client.getResource(DATASETS_PATH);
		    if (success(responseCode)) {
			    // The search endpoint wraps its list in a "results" member; only that array is
			    // stripped and returned.
			    final JsonArray results = client.getResponseAsJsonObject().getArray("results");
				return buildResponse(client, responseCode, massageResponse(results)).build();
	    	}
		    return buildResponse(client, responseCode, null).build();
	    } catch(Exception e) {
	    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
	    }
    }

    // Create a new data set object in the user's folders.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new dataset.")
    @ApiImplicitParam(dataType="com.ibm.bi.api.swaggerStubs.Dataset", paramType="body")
    @ApiResponses(value = {
	    @ApiResponse(code = HttpURLConnection.HTTP_CREATED, message = "Dataset created."),
	    @ApiResponse(code = 422, message = "Invalid input.") })
    public Response create(@ApiParam("dataset") @DataSet JsonObject dataSet) throws BIApiException {
	    try (RESTClient client = getClient()) {
		    // The input object is reshaped in place before it is posted; the backend's status, for
		    // example 201, is passed on with no body.
		    int responseCode = client.createResource(CM_PATH + ".my_folders/items", MediaType.APPLICATION_JSON, fixUpInputDataset(dataSet));
		    return buildResponse(client, responseCode, null).build();
	    } catch(Exception e) {
	    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
	    }
    }

    /**
     * Move properties from root level to extensions structure.
     * @param dataSet
     * @return
     */
    JsonObject fixUpInputDataset(JsonObject dataSet) {
    	final JsonObject extensions = new JsonObject();
    	// Entries are removed through the iterator, so the map can be changed while it is being
    	// walked.
    	Iterator<Map.Entry<String, Object>> iter = dataSet.entrySet().iterator();
    	while(iter.hasNext()) {
    		Map.Entry<String, Object> entry = iter.next();
    		String key = entry.getKey();
    		// name and description stay at root level, everything else moves.
    		switch(key) {
    		case "name":
    		case "description":
    			// renamed to defaultName/defaultDescription below
    			break;
    		default:
        		// move the field into extensions
        		extensions.put(key, dataSet.get(key));
        		iter.remove();
    		}
    	}
		dataSet.put("defaultName", dataSet.remove("name"));
		dataSet.put("defaultDescription", dataSet.remove("description"));
		// A caller-supplied "type" has already been moved into extensions by the loop, so the root
		// type is always "uploadedFile".
		dataSet.put("type","uploadedFile");
		// This must run after defaultName is set, because it copies that value.
		dataSet.put("referenceToFileOnSharedDisk", dataSet.get("defaultName"));
		// extensions refresh by default false
		extensions.put("refresh", false);
		dataSet.put("extensions", extensions);
    	return dataSet;
    }
    
    // Get a single data set.
    @Path("/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a dataset.")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation.") })
    public Response getDataSet(@ApiParam(name = "id", value="Data set ID", required = true) @DatasetId @PathParam("id") String dataSetId) throws BIApiException {
    	try (RESTClient client = getClient()) {
			int responseCode;
			JsonObject dataSet = null;
			// Starts as an empty array, so "details" is present even when the details call fails.
			JsonArray details = new JsonArray();
			responseCode = client.getResource(CM_PATH + dataSetId + FIELDS);
			if (success(responseCode)) {
				// The object lookup wraps its result in a "data" array; only the first element is
				// used.
				final JsonArray results = client.getResponseAsJsonObject().getArray("data");
				if (!results.isEmpty()) {
					dataSet = results.getObject(0);

					// fetch the details of the default output
					int detailCode = client.getResource(
						    String.format(DATASET_DETAILS, dataSetId));
					// A failed details call does not fail the request, and the reply keeps the
					// status of the first call.
					if (success(detailCode)) {
							final JsonArray massageResponse = 
									(JsonArray)massageResponse(client.getResponseAsJsonObject().getArray("data"));
							details = massageResponse;
					}
					dataSet.put("details", details);
					// Only the top-level object is stripped here; the details array was stripped
					// above.
					return buildResponse(client, responseCode, massageResponse(dataSet)).build();
				} else {
					// A successful lookup that returns no objects is reported as 404 with no body.
					responseCode = Response.Status.NOT_FOUND.getStatusCode();
				}
			}
			return buildResponse(client, responseCode, null).build();
		} catch(Exception e) {
			throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
    }

    // Get a data set's metadata.
    @Path("/{id}/metadata")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a dataset's metadata.")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation.") })
    public Response getDataSetMetadata(@ApiParam(name = "id", value="Data set ID", required = true) @DatasetId @PathParam("id") String dataSetId) throws BIApiException {
    	try (RESTClient client = getClient()) {
			final int responseCode = client.getResource(METADATA_PATH + dataSetId);
			// Only the status and the client are handed to buildResponse; no parsed body is given
			// here.
			return buildResponse(client, responseCode, null).build();
		} catch(Exception e) {
		    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
		}
    }

    // Upload a data file to the given data set.
    @Path("{id}/data")
    @PUT
    @Consumes({ CSV_TYPE, XLS_TYPE, XLSX_TYPE })
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Upload data to the given dataset.")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_ACCEPTED, message = "Data accepted.") })
    public Response upload(@HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
	    				   @ApiParam(name = "id", value="Data set ID", required = true)
	    				   @DatasetId 
	    				   @PathParam("id") String dataSetId, 
	    				   @ApiParam(value="data") InputStream data) throws BIApiException {
	    try (RESTClient client = getClient()) {
		    StringBuilder qs = new StringBuilder();
		    // Example: ID "abc" with text/csv gives "/abc?filename=abc.csv&async=true", appended
		    // to FILES_PATH.
		    qs.append("/").append(dataSetId).append("?filename=").
		    	append(dataSetId).append(getSuffix(contentType)).append("&async=true");
		
		    // chunked uploads have no known length
		    if (transferEncoding != null && "chunked".equalsIgnoreCase(transferEncoding)) {
			    // With chunked transfer encoding any header length does not describe the body, so
			    // -1 is passed instead of the injected value.
			    contentLength = -1;
		    }
		    int responseCode = client.updateResource(FILES_PATH + qs.toString(), contentType, contentLength, data);
		    return buildResponse(client, responseCode, null).build();
	    } catch(Exception e){
	    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
	    }
    }

    /**
     * @param contentType Mime-type
     * @return Extension for mime-type
     */
    private String getSuffix(String contentType) {
		// A Content-Type that carries parameters, such as "text/csv; charset=UTF-8", matches none
		// of the cases and gets an empty suffix; a null value makes the switch throw
		// NullPointerException, which upload's catch wraps.
		switch (contentType) {
		case CSV_TYPE:
		    return ".csv";
		case XLS_TYPE:
		    return ".xls";
		case XLSX_TYPE:
		    return ".xlsx";
		default:
		    return "";
		}
    }

    // Delete a data set, recursively.
    @Path("/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete a dataset.")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Successful operation.") })
    public Response deleteDataSet(@ApiParam(name = "id", value="Data set ID", required = true) @DatasetId @PathParam("id") String dataSetId) throws BIApiException {
	try (RESTClient client = getClient()) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(dataSetId);
	    sb.append("?recursive=true");
	    // recursive=true is sent so the object is deleted together with its children.
	    int responseCode = client.deleteResource(CM_PATH + sb.toString(), MediaType.APPLICATION_JSON);
	    if (success(responseCode)) {
		JsonObject jso = client.getResponseAsJsonObject();
		// A success response reporting a count of 0 means nothing was deleted, so it is turned
		// into 404; a null body keeps the original status.
		if (jso == null || jso.getLong("count") != 0) {
			return buildResponse(client, responseCode, jso).build();
		}
		responseCode = Response.Status.NOT_FOUND.getStatusCode();
	    }
	    return buildResponse(client, responseCode, null).build();
	} catch(Exception e) {
	    	throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
	}
    }

    @Override
    protected String fixHeaderValue(Header header) {
    	// This overrides the inherited header hook; for example, ".../bi/v1/objects/x1" becomes
    	// ".../bi/v1/datasets/x1", and only the first occurrence is replaced.
    	switch(header.getName()){
    	case HttpHeaders.LOCATION:
    		return header.getValue().replaceFirst("/objects/", "/datasets/");
    	default:
    		return super.fixHeaderValue(header);
    	}
    }
    
    @Override
    protected Object massageResponse(Object obj) {
		// The objects are changed in place and the same reference is returned. Array elements are
		// cast to JsonObject, so an element that is not an object throws ClassCastException.
		if (obj != null) {
			if (obj instanceof JsonObject) {
				// hide "_meta" and "ancestors" from the response
				((JsonObject) obj).remove("_meta");
				((JsonObject) obj).remove("ancestors");
			}
			if (obj instanceof JsonArray) {
				// hide "_meta" and "ancestors" from the response
				((JsonArray) obj).forEach(o2 -> {
					((JsonObject) o2).remove("_meta");
					((JsonObject) o2).remove("ancestors");
				});
			}
		}
		return obj;
    }
}
