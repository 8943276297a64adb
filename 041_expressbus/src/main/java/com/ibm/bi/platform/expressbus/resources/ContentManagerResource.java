package com.ibm.bi.platform.expressbus.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.expressbus.ExpressBus;
import com.ibm.bi.platform.expressbus.ExpressBusFactory;
import com.ibm.bi.platform.expressbus.ExpressBusResponder;
import com.ibm.bi.platform.expressbus.routes.ContentManagerRoute;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource mounted at /expressbus/content-manager that forwards add, query, update and
 * delete calls to a ContentManagerRoute. Every handler has the same shape: resolve the route, call
 * it, pick a status from the outcome, and turn any Exception raised inside the try into a 500
 * whose body carries the message.
 */
@Api(value = "ContentManager", description = "Lightweight API for sending REST calls to ContentManager via BiBus")
@Path("/expressbus/content-manager")
public class ContentManagerResource extends BIResource	{

	/**
	 * Null means a route is resolved per request from the inherited httpServletRequest, and only
	 * the two-argument constructor sets it. Once set, every request handled by this instance uses
	 * that one route.
	 */
	private ContentManagerRoute contentManagerRoute = null;	
    /**
     * Builds every HTTP response, including error responses. Both constructors assign it.
     */
    private ExpressBusResponder responder; 
	
	private static final Logger logger = LoggerFactory.getLogger(ContentManagerResource.class);
	
	

    /**
     * No-argument constructor for the container. It leaves contentManagerRoute null and obtains
     * the responder from ExpressBusFactory. Any failure there propagates out of construction.
     */
    public ContentManagerResource() throws Exception	{
        super();
        logger.debug("ContentManagerResource#ContentManagerResource()");
        this.responder = ExpressBusFactory.getExpressBusResponder();
    }
    
    /**
     * Injects both collaborators. A null route keeps the per-request lookup; every handler uses
     * the responder as given.
     */
    public ContentManagerResource(ContentManagerRoute contentManagerRoute, ExpressBusResponder responder)	{
    	
        super();
        logger.debug("ContentManagerResource#ContentManagerResource(ContentManagerRoute, ExpressBusResponder)");
        this.contentManagerRoute = contentManagerRoute;
        this.responder = responder;
    }
    
    
    /**
     * A POST of a CM add request body without a parent ID in the request path.
     * 
     * @param requestBody - an object containing one or more of the following properties:
     * 						parentPath - search path of parent object of the new object(s)
     * 						objects - JSON array of objects to add
     * 						options - an object of add operations
     * 
     * 					A valid payload will include only the required "parentPath" property and 
     * 					objects array listing a single object type (i.e., {"parentPath":"/Folder", 
     * 					"objects":[{"type":20}]}. This will create an object of the given type with
     * 					a default name under the parent identified by parentPath.
     * 					
     * @return - an CM object creation template (JSON), list of new item IDs, or, error JSON.
     */
    @Path("")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add one or more objects to the content store via Content Manager",
        notes = "<p><b>parentPath (required)</b> - the search path to the parent of the object(s) being created.<p>"
        		+ "<b>objects (required)</b> - a JSON array of objects to add, e.g:</p>"
        		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;&quot;objects&quot; : [ { $object_1 } , { $object_2 } , ...]</p>"
        		+ "<p><b>options</b> - a JSON object of options for the add operation, e.g:</p>"
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;{<br>"
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;ignoreInvalidObjectReference &quot;:  boolean,<br>  "
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;updateAction&quot;:  &quot;fail | replace | update&quot;<br>  "
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;returnProperties&quot;: [$prop_name, ...]<br>  "
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;}</p>"
        		+ "<p>The minimum JSON payload required is</p>"
        		+ "&nbsp;&nbsp;&nbsp;&nbsp;{ &quot;parentPath&quot; : $parent_path, &quot;objects&quot; : [ { &quot;type&quot; : $object_type } ] }</p>"
        		+ "<p>which will create an object of type $object_type with a generated default name and parent identified by"
        		+ " $parent_path.</p>" + "")
    	@ApiResponses(value = { 
		@ApiResponse(code = 201, message = "Object created"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly, and that the request body is not blank/null"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getAddResponse(
    			@ApiParam(value = "List of objects to create and any creation options", required = true) JsonObject requestBody) throws Exception	{	// entity can be returned (create template)

        // Requires a non-empty parentPath in the body. Answers 201 only when the route returns at
        // least one entry; every other outcome inside the try is 500.
        logger.debug("ContentManagerResource#getAddResponse: requestBody={}", requestBody);

        // Created before the try so the catch can always append to it. When the route call throws,
        // this is still the empty array, so an error body is a one-element array holding the
        // "error: ..." string.
        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;
        
        // Route resolution sits inside the try, so a failure in
        // ExpressBusFactory.getContentManagerRoute is reported as a 500 with its message rather
        // than propagating.
        try {
        	
            //check that the parentPath property is present and not empty
        	 String parentPath = ExpressBus.getValidString(requestBody, "parentPath");
        	 // A missing or empty parentPath is rejected before any route is resolved or called,
        	 // so nothing reaches Content Manager. The thrown message becomes the 500 body.
        	 if(parentPath == null || parentPath.isEmpty())
         		throw new Exception("Request body must have a non-empty parentPath property");
        	 
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
			ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;
			jsonResponse = route.add(parentPath, requestBody);        	
            logger.debug("ContentManagerResource#getAddResponse: jsonResponse={}", jsonResponse);
            // An empty array from the route counts as a failure, not as a success with nothing
            // created. This path therefore answers 500 with the message below instead of 201.
            if(jsonResponse.isEmpty())
            	throw new Exception("No objects were added, check that object properties and values were properly defined");
            status = Response.Status.CREATED; 
        
        } catch(Exception e) {
            logger.error("ContentManagerResource#getAddResponse: Exception thrown", e);
            // getMessage() may return null, in which case the body reads "error: null". The
            // parentPath check above and the empty-result check also land here and are reported
            // with status 500.
            jsonResponse.add("error: " + e.getMessage());
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }

        // The responder call is outside the try, so an exception thrown by it leaves the method
        // instead of becoming an error body.
        return this.responder.respondWithEntity(status, jsonResponse);
    }

    /**
     * A POST of a CM add request that specifies the id of the parent object.
     * 
     * @param requestBody - an object containing one or more of the following properties:
     * 						objects - JSON array of objects to add
     * 						options - an object of add operations
     * 
     * 					A valid payload will include an objects array listing a single object type 
     * 					(i.e., {"objects":[{"type":20}]}. 
     * 					
     * @return - an CM object creation template (JSON), list of new item IDs, or, error JSON.
     */
    @Path("/{id:[-a-zA-Z0-9_]{5,}}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add one or more objects via Content Manager, where {id} is the parentId of the new object(s)",
    notes = "<p><b>objects</b> - a JSON array of objects to add, e.g:</p>"
    		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;&quot;objects&quot; : [ { $object_1 } , { $object_2 } , ...]</p>"
    		+ "<p><b>options</b> - a JSON object of options for the add operation, e.g:</p>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;{<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;ignoreInvalidObjectReference &quot;:  boolean,<br>  "
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;updateAction&quot;:  &quot;fail | replace | update&quot;<br>  "
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;returnProperties&quot;: [$prop_name, ...]<br>  "
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;}</p>"
    		+ "<p>The minimum JSON payload required is</p>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;{ &quot;objects&quot; : [ { &quot;type&quot; : $object_type } ] }</p>"
    		+ "<p>which will create an object of type $object_type with a default name and the given parent.</p>")
    	@ApiResponses(value = { 
		@ApiResponse(code = 201, message = "Object created"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly, and that the request body is not blank/null"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getAddByIdResponse(
    			@ApiParam(value = "CM parent object identifier", required = true) @PathParam("id") String id,
    			@ApiParam(value = "List of objects to create and any creation options", required = true) JsonObject requestBody) throws Exception	{	// entity can be returned (create template)

        logger.debug("ContentManagerResource#getAddResponse: id={}, requestBody={}", id, requestBody);

        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;
        
        try {
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
			ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;
			// The path id goes through ExpressBus.formatStoreID and is used as the parent, and
			// unlike getAddResponse no parentPath is read from the body. The path template admits
			// only ids of five or more letters, digits, hyphens or underscores, so for example
			// "abcd" never reaches this handler. An empty route result is again a 500.
			jsonResponse = route.add(ExpressBus.formatStoreID(id), requestBody);        	
            logger.debug("ContentManagerResource#getAddResponse: jsonResponse={}", jsonResponse);
            if(jsonResponse.isEmpty())
            	throw new Exception("No objects were added, check that object properties and values were properly defined");
            status = Response.Status.CREATED; 
        
        } catch(Exception e) {
            logger.error("ContentManagerResource#getAddResponse: Exception thrown", e);
            jsonResponse.add("error: " + e.getMessage());
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }

        return this.responder.respondWithEntity(status, jsonResponse);
    }

    /**
     * A GET request of a CM query that uses the search path to specify target object(s).
     * 
     * @param searchPath (required) - the search path for the object(s) being queried.
     * @param properties - a comma-separated string of property names for the object properties to return.
     * @param options - a JSON object (as a string) containing query options - see documentation.
     * 
     * @return - an array of JSON objects
     */
    @Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Queries Content Manager for one or more objects, where the search path is passed as a query parameter",
    notes = "<p><b>properties</b> - the set of properties to return as a string of comma-separated property names, e.g:</p>"
    		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;$prop_name1,$prop_name2,...</p>"
    			+ "<p>The value * will return all properties.<br>If this parameter is omitted, a default set of properties"
    			+ " (i.e., searchPath, type) is returned.</p>"
    		+ "<p><b>sortBy</b> - a JSON array pf sort criteria, where each element is a JSON object specifying a property"
    			+ " and sort order, e.g:</p><p>&nbsp;&nbsp;&nbsp;&nbsp;"
    			+ "[{&quot;propName&quot;:&quot;$prop_name&quot;,&quot;order&quot;:&quot;ascending|descending&quot;,},...]</p>"
    		+ "<p><b>options</b> - a JSON object of query options, e.g:</p>"
    			+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;{&quot;refProps&quot;:[{&quot;refPropName&quot;:&quot;$prop_name&quot;,&quot;properties&quot;:[&quot;$prop_name&quot;...]},...],&quot;schemaInfo&quot;:boolean}</p>")
       	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK"), 
		@ApiResponse(code = 204, message = "No objects found for search path provided"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getQueryResponse(
    			@ApiParam(value = "A valid search path to query for one or more objects in the content store", required = true) @QueryParam("searchPath") String searchPath,
    			@ApiParam(value = "Comma-separated list of property names to return") @QueryParam("properties") String properties,
                @ApiParam(value = "Sort criteria (JSON array of JSON objects)") @QueryParam("sortBy") String sortBy,
    			@ApiParam(value = "Query options (JSON object)") @QueryParam("options") String options) throws Exception	{

        logger.debug("ContentManagerResource#getQueryResponse: searchPath={}, properties={}, options={}", searchPath, properties, options);

        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;

            try {
	            // if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
				ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;            
	            // searchPath is marked required in the API description but is not checked here; a
	            // missing query parameter arrives as null and goes to the route as is. Only this
	            // handler forwards sortBy.
	            jsonResponse = route.query(searchPath, properties, sortBy, options, null);
	            logger.debug("ContentManagerResource#getQueryResponse: jsonResponse={}", jsonResponse);
	            // An empty result maps to 204. By HTTP rules a 204 response carries no body, so
	            // clients should not expect to see the empty array.
	            status = (jsonResponse.isEmpty() ?  Response.Status.NO_CONTENT : Response.Status.OK);
	        
            } catch(Exception e) {
	            // Only the exception message is logged here, not the stack trace as in the add
	            // handlers.
	            logger.error("ContentManagerResource#getQueryByIdResponse: Exception thrown: " + e.getMessage());
	    		jsonResponse.add("error: "+ e.getMessage());
	    		status = Response.Status.INTERNAL_SERVER_ERROR; 
	    	}
        return this.responder.respondWithEntity(status, jsonResponse);
    }

    /**
     * A GET request of a CM query that uses the object id to specify target object.
     * 
     * @param id (required) - the object ID for the object being queried.
     * @param properties - a comma-separated string of property names for the object properties to return.
     * @param options - a JSON object (as a string) containing query options - see documentation.
     * 
     * @return - an array of JSON objects
     */
    @Path("/{id:[-a-zA-Z0-9_].+?}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets a single object in the Content Store via Content Manager, where {id} is the object's id",
    notes = "<p><b>properties</b> - the set of properties to return as a comma-separated string of valid property names, e.g:</p>"
    		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;$prop_name1,$prop_name2,...</p>"
    			+ "<p>The value * will return all properties. If this query parameter is omitted, a default set"
    			+ " of properties (i.e., searchPath, type) is returned.<p>"
    		+ "<b>options</b> - a JSON object specifying query options, e.g:</p>"
    			+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;{&quot;refProps&quot;:[{&quot;refPropName&quot;:&quot;$prop_name&quot;,"
    			+ "&quot;properties&quot;:[&quot;$prop_name&quot;...]},...],&quot;schemaInfo&quot;:boolean}</p>")
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK"), 
		@ApiResponse(code = 204, message = "No object found with id provided"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getQueryByIdResponse(
    		@ApiParam(value = "CM object identifier", required = true) @PathParam("id") String id,
    		@ApiParam(value = "Properties to retrieve for the queried object as a comma-separated list of names") @QueryParam("properties") String properties,
			@ApiParam(value = "Options for the query as a JSON object") @QueryParam("options") String options) throws Exception	{

        // This path template differs from the other id routes. It is one letter, digit, hyphen or
        // underscore followed by a lazy ".+?", so any id of two or more characters matches.
        // Because the regex replaces the default segment pattern it can span slashes, so
        // ".../content-manager/ab/cd" arrives here as id "ab/cd". The POST, PUT and DELETE id
        // routes instead require five or more characters from that class and allow no slash.
        logger.debug("ContentManagerResource#getQueryByIdResponse: id={}, properties={}, options={}", id, properties, options);

        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;

        try {
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
    		ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;            
            // The formatted id takes the place that getQueryResponse gives to a search path.
            // sortBy is always null here, so an id lookup applies no sort criteria.
            jsonResponse = route.query(ExpressBus.formatStoreID(id), properties, null, options, null);
            logger.debug("ContentManagerResource#getQueryByIdResponse: jsonResponse={}", jsonResponse);
            status = (jsonResponse.isEmpty() ? Response.Status.NO_CONTENT : Response.Status.OK);
        } catch(Exception e) {
            logger.error("ContentManagerResource#getQueryByIdResponse: Exception thrown: " + e.getMessage());
    		jsonResponse.add("error: "+ e.getMessage());
    		status = Response.Status.INTERNAL_SERVER_ERROR; 
        }
        
        return this.responder.respondWithEntity(status, jsonResponse);
    }


    /**
     * A PUT request of a CM update using the search path to specify object(s) to be updated.
     * 
     * @param requestBody - a JSON object specifying the values of properties to modify in one or more objects.
     * 		Each element of the objects array specifies the values of properties of a single object. Each element
     * 		of the array <b>must</b> specify a searchPath that is the target of the update, along with any new property
     * 		values that are being applied to that object. If a property is not named, the corresponding value
     * 		for the targeted object is left unchanged. To delete a property from an object, set the property
     * 		value for that object to null.
     * 
     * 		The form of the request body is:
     * 
     * 		{
     * 			"objects": [
     * 				{ "searchPath": $searchPath1, "type": $type1, "prop_name1": "newValue", ... },
     * 				{ "searchPath": $searchPath2, "type": $type2, "prop_name2": null, ... },
     * 				. . .
     * 			]
     * 			"options": {
     * 				"ignoreInvalidObjectReference" : boolean,
	 *				"returnProperties" : [ "prop_name_1", "prop_name_2", ... ]
     * 			}
     * 		}
     * 
     * @return - a JSON object with the default name, type, and searchPath of the updated objects.
     * 	
     */
	@Path("")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates one or more objects in the Content Store via Content Manager",
    notes = "<b>objects</b>"
    		+ "<p>The request body must contain a JSON array for property objects. Each element in the array specifies an object "
    		+ "to be updated and the new values to assign, and <i>must</i> include both the object type and searchPath of the "
    		+ "object(s) to be updated, e.g:</p>"
    		+ "<p>&quot;objects&quot;: [<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;{&quot;searchPath&quot;: &quot;<i>$searchPath1</i>&quot;, &quot;type&quot;: &quot;<i>$type1</i>&quot;, "
    		+ "&quot;<i>$prop_name</i>&quot;: &quot;<i>$new_value</i>&quot;, ... },<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;{&quot;searchPath&quot;: &quot;<i>$searchPath2</i>&quot;, &quot;type&quot;: &quot;<i>$type2</i>&quot;, "
    		+ "&quot;<i>$prop_name</i>&quot;: &quot;<i>$new_value</i>&quot;, ... },<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;... ]</p>"
    		+ "<p>If an object property is not included, the property is not modified.<br>"
    		+ "If a property is included but you don't specify a value, the value of that property is deleted from the object.<br>"
    		+  "If the value of an acquired property (e.g: the policies property) is deleted from an object, the value "
    		+ "will be re-acquired from an ancestor of the object.</p>"
    		+ "<b>options</b><p>The request body may also include an optional options JSON object:</p>"
    		+ "<p>&quot;options&quot;: {<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;ignoreInvalidObjectReference &quot;: <i>boolean</i>,<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;returnProperties&quot;: [&quot;<i>$prop_name1</i>&quot;, &quot;<i>$prop_name2</i>&quot;, ...]<br>}</p>"
    		+ "<p>If the update is successful, the response will include the id, type, and default name for the updated object, as well as any "
    		+ "additional properties specified by returnProperties.")
    	 @ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Object updated"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly, and that the request body is not blank/null"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getUpdateResponse(
    		@ApiParam(value = "Objects to update, and update values", required = true) JsonObject requestBody) throws Exception	{

        // The body goes to the route whole; no field of it is checked here.
        logger.debug("ContentManagerResource#getUpdateResponse: requestBody={}", requestBody);

        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;

        try {
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
    		ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;            
            // The status is 200 whenever the route returns, even if the returned array is empty;
            // only an exception yields 500. This differs from the add handlers, which treat an
            // empty result as a failure.
            jsonResponse = route.update(requestBody);
            logger.debug("ContentManagerResource#getUpdateResponse: jsonResponse={}", jsonResponse);
            status = Response.Status.OK;
        } catch(Exception e) {
            logger.error("ContentManagerResource#getUpdateResponse: Exception thrown: " + e.getMessage());
    		jsonResponse.add("error: "+ e.getMessage());
    		status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        
        return this.responder.respondWithEntity(status, jsonResponse);
    }

    /**
     * A PUT request of a CM modify operation that uses the object id to specify target object.
     * 
     * @param id - the object ID of the object being modified
     * @param requestBody - a JSON object specifying the values of properties to modify in the object.
     * 		Only those properties to be added or modified are required. The form of the request body is:
     * 
     * 		{
     * 			"properties": {
     * 				"prop_name_1" : "new_value_1",
     * 				"prop_name_2" : "new_value_2",
     * 				...
     * 			},
     * 			"options": {
     * 				"ignoreInvalidObjectReference" : boolean,
	 *				"returnProperties" : [ "prop_name_1", "prop_name_2", ... ]
     * 			}
     * 		}
     * 	
     * @return - a JSON object with the same format as the create template and default name of the modified object.
     * @throws Exception - any failure to create CM request object or execute route or process response.
     */
    @Path("/{id:[-a-zA-Z0-9_]{5,}}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates an object via Content Manager, where {id} is the object's id",
    notes = "<p><b>properties (required)</b> - Specifies the properties to update and the values to assign. "
    		+ "Must include the object type, e.g:</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&quot;properties&quot;: {<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;type&quot;: $object_type,&nbsp;&nbsp;&nbsp;&nbsp;/* Required "
    		+ "*/<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$prop_name1: $new_value1,<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$prop_name2: null,&nbsp;&nbsp;&nbsp;&nbsp;/* "
    		+ "Deletes property $prop_name2 from the object */<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$prop_name3: $new_value3,<br>&nbsp;&nbsp;&nbsp;&nbsp;"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;...<br>&nbsp;&nbsp;&nbsp;&nbsp;}</p>"
    		+ "<p>If an object property is not included, the property is not modified.<br>"
    		+ "If a property is included but you don't specify a value, the property is deleted from the object (see $prop_name2 above)."
    		+  "<br>If an acquired property is deleted from an object, (e.g: the &quot;policies&quot; property) the value will "
    		+ "be re-acquired from an ancestor of the object.</p><p><b>options</b> - </p>"
    		+ "<p>&quot;options&quot;: {<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;ignoreInvalidObjectReference &quot;:  boolean,<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;returnProperties&quot;: [&quot;$prop_name&quot;, ...]<br>}</p>"
    		+ "<p>If the update is successful, the response will include the id, type, and default name for the updated object, as well as any "
    		+ "additional properties specified by returnProperties.")
    	 @ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Object updated"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly, and that the request body is not blank/null"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getUpdateByIdResponse(
    		@ApiParam(value = "CM object identifier", required = true) @PathParam("id") String id,
    		@ApiParam(value = "Update values", required = true) JsonObject requestBody) throws Exception	{

        // requestBody is not inspected here either. The status is 200 whenever route.update
        // returns and 500 on any exception.
        logger.debug("ContentManagerResource#getUpdateResponse: id={}, body={}", id, requestBody);

        JsonArray jsonResponse = new JsonArray();
        Response.Status status = null;

        try {
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
    		ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;
    		jsonResponse = route.update(id, requestBody);
            logger.debug("ContentManagerResource#getUpdateResponse: jsonResponse={}", jsonResponse);
            status = Response.Status.OK;
        } catch(Exception e) {
            logger.error("ContentManagerResource#getUpdateResponse: Exception thrown: " + e.getMessage());
    		jsonResponse.add("error: "+ e.getMessage());
    		status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        
        return this.responder.respondWithEntity(status, jsonResponse);
    }
	
    /**
     * A DELETE request of a CM delete operation that uses the object id to specify target object.
     * 
     * @param id - the object ID of the object being deleted
     * @param options - a JSON object in String form with the following:
	 *					{
     *					"force" : boolean,
     *					"recursive" : boolean
	 *					}
     * 	
     * @return - a JSON object with a count field giving the number of deleted objects (can be 0 if nothing was deleted).
     * @throws Exception - any failure to create CM request object or execute route or process response.
     */
    @Path("/{id:[-a-zA-Z0-9_]{5,}}")  
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes an existing object in the Content Store via Content Manager, where {id} is the object's id",
    notes = "<p><b>options</b> - an optional JSON object with any of the following properties:</p>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;force&quot;:boolean,<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;recursive&quot;:boolean</p><p><b>Returns:</b></p>"
    		+ "<p>a JSON object giving the number of deleted objects (can be 0 if nothing was deleted), e.g:</p>"
    		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;{ &quot;count&quot; : n }</p>")
    	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Success"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getDeleteByIdResponse(	
    		@ApiParam(value = "CM object identifier", required = true)  @PathParam("id") String id, 
    		@QueryParam("options") String options) throws Exception	{

        logger.debug("ContentManagerResource#getDeleteResponse: id={}, options={}", id, options);

        // Delete answers with a JSON object instead of an array, so an error goes under the
        // "error" key rather than being appended as a string. When route.delete throws, this is
        // still the fresh empty object, which gives {"error": message}.
        JsonObject jsonResponse = new JsonObject();
        Response.Status status = null;

        try {
        	// if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
    		ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;            
            // The same two-string route.delete serves both delete handlers. Here it gets a single
            // id passed through ExpressBus.formatStoreID, while getDeleteResponse hands it a
            // comma-separated list of search paths as received. Keep both callers in mind when
            // changing how the route reads this argument.
            jsonResponse = route.delete(ExpressBus.formatStoreID(id), options);
            logger.debug("ContentManagerResource#getDeleteResponse: jsonResponse={}", jsonResponse);
            status = Response.Status.OK;
        } catch(Exception e) {
            logger.error("ContentManagerResource#getDeleteResponse: Exception thrown: " + e.getMessage());
    		jsonResponse.put("error", e.getMessage());
    		status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        
        return this.responder.respondWithEntity(status, jsonResponse);
    }

    /**
     * A DELETE request of a CM delete operation that uses the search path(s) to specify target(s).
     * 
     * @param searchPaths - a comma-separated list of searchPaths identifying object(s) to be deleted.
     * @param options - a JSON object in String form with the following:
	 *					{
     *					"force" : boolean,
     *					"recursive" : boolean
	 *					}
     * 	
     * @return - a JSON object with a count field giving the number of deleted objects (can be 0 if nothing was deleted).
     * @throws Exception - any failure to create CM request object or execute route or process response.
     */
    @Path("")  
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes one or more objects in the Content Store via Content Manager",
    notes = "<p><b>searchPaths (required)</b> - a comma-separated list of search paths of objects to delete</p>"
    		+ "<p><b>options</b> - a json object with any of the following properties:</p>"
    		+  "&nbsp;&nbsp;&nbsp;&nbsp;&quot;force&quot;:boolean,<br>"
    		+ "&nbsp;&nbsp;&nbsp;&nbsp;&quot;recursive&quot;:boolean</p>"
    		+ "<p><b>Returns:</b></p><p>a JSON object giving the number of deleted objects (can be 0 if nothing was deleted), e.g:</p>"
    		+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;{ &quot;count&quot; : n }</p>")
    	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Success"), 
		@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"), 
		@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly"),
		@ApiResponse(code = 500, message = "Internal server error - check validity of JSON syntax, enable EXPRESSBUS debug topic on server, and check p2pd_messages.log for additional information")
	})
    public Response getDeleteResponse(
    		@ApiParam(value = "Comma-separated list of search Paths identifying objects to delete", required = true) @QueryParam("searchPaths") String searchPaths, 
    		@QueryParam("options") String options) throws Exception	{

        logger.debug("ContentManagerResource#getDeleteResponse: searchPaths={}, options={}", searchPaths, options);

        JsonObject jsonResponse = new JsonObject();
        Response.Status status = null;

        try {
            // if contentManagerRoute has not been set by a test case, get a route with the current httpServletRequest
    		ContentManagerRoute route = (contentManagerRoute == null) ? ExpressBusFactory.getContentManagerRoute(httpServletRequest) : contentManagerRoute;            
            // searchPaths reaches the route without being split or checked, and a missing query
            // parameter arrives as null. The status is 200 whenever the route returns.
            jsonResponse = route.delete(searchPaths, options);
            logger.debug("ContentManagerResource#getDeleteResponse: jsonResponse={}", jsonResponse);
            status = Response.Status.OK;
        } catch(Exception e) {
            logger.error("ContentManagerResource#getDeleteResponse: Exception thrown: " + e.getMessage());
    		jsonResponse.put("error", e.getMessage());
    		status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        
        return this.responder.respondWithEntity(status, jsonResponse);
    }
	

}
