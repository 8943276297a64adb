package com.ibm.bi.admin.resources.cos.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.resources.cos.endpoints.CosLocationResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Service implementation for Cos Location
 * Should have all the business logic of CosLocationService
 *
 */
public class CosLocationService {

	// --------------------------------------------------------------------------------------
	// Constants Section
	// --------------------------------------------------------------------------------------
	
	/** The class logger. */
	private static final Logger LOG = LoggerFactory.getLogger(CosLocationService.class);
	
	// --------------------------------------------------------------------------------------
	// Variables Section
	// --------------------------------------------------------------------------------------
			
	/** The CM service. */
	protected CMService m_cmService;

	// --------------------------------------------------------------------------------------
	// Constructor Section
	// --------------------------------------------------------------------------------------
	
	public CosLocationService(CMService cmreq) {
		m_cmService = cmreq;
	}
	
	// --------------------------------------------------------------------------------------
	// Public Methods Section
	// --------------------------------------------------------------------------------------
	
    /**
     * Create a new cos location.
     * Build the cos location stuff into CM connection object.
     *   
     * @param locResource The CosLocationResource instance
     * @param id The storeID to assign to the CM object
     * @param inputPayload The JSON data 
     * @param endPoint  The EndpointProperty instance.	
     * @return Response containing a Location as JSON object
     *  
     */
	public Response createLocation(CosLocationResource locResource, String id, JsonObject inputPayload, EndpointProperty endPoint){
		
		JsonObject cmObject = null;
		
        // SoapException is handled first so known CM faults get the specific response from
        // handleKnownCMErrors; any other failure becomes a 500 with a fixed message.
        try {
        	cmObject = createLocationInCM(inputPayload, id, endPoint);        	
        } catch (SoapException se) {
        	LOG.error("SoapException while creating cm connection object : ", se);
        	return locResource.handleKnownCMErrors(se);
        } catch (Exception e) {
            LOG.error("CosLocationService.createLocation() : Error creating location in CM)", e);
            return locResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to create cos location in CM.");
        }

        // Convert the data for UI before return 
        JsonObject response = locResource.prepareDataforUI( cmObject);      
        // Success returns 201 with the CM object converted to the UI form, not the raw CM result.
        return Response.status(Response.Status.CREATED).entity(response).build();

	}

	/**
	 * Create cos location in CM
	 * 
	 * @param inputPayload The JSON data
	 * @param id The storeID to assign to the CM object 
	 * @param endPoint  The EndpointProperty instance.	
	 * @return the JSON object created in CM
	 * @throws Exception
	 */
	protected JsonObject createLocationInCM(JsonObject inputPayload, String id, EndpointProperty endPoint)
			throws Exception {
		// Assign the cos location data to the specification property
        String spec = buildSpecJson(inputPayload);
        // buildSpecJson must run before convertPayload, because convertPayload removes the four
        // fields buildSpecJson reads. Reversed, the spec would hold a null bucket and empty
        // strings for the rest.
        convertPayload(inputPayload, spec);
        
		// inputPayload has been changed in place: the caller's object now lacks bucket, prefix,
		// region and endpointUrl and carries a "specification" string instead.
		return m_cmService.createLocationObject(inputPayload, id, endPoint);		
	}

	/**
	 * Convert JSON payload for persisting in the CM Store. Note that individual specification properties are inside a
	 * single specification JSON document.
	 * 
	 * @param inputPayload	The JSON payload from REST call
	 * @param spec a string encoded specification document
	 */
	private void convertPayload(JsonObject inputPayload, String spec) {
		
		// These four values are persisted only inside the specification document, so they are
		// dropped from the top level of the CM object.
		inputPayload.remove("bucket");
        inputPayload.remove("prefix");
        inputPayload.remove("region");
        inputPayload.remove("endpointUrl");
        
        // The specification is stored as a JSON string, not as a nested object.
        inputPayload.put("specification", spec);
	}

	/**
	 * Build the JSON document correctly formatted for persisting in the Specification property.
	 * @param inputPayload	The JSON payload from REST call
	 * @return string encoded JSON with the specification document
	 */
	private String buildSpecJson(JsonObject inputPayload) {
                
        JsonObject specJson = new JsonObject();        
        // The bucket is copied as given, so a null or blank bucket passes through, unlike the
        // three fields below.
        specJson.put("bucket", inputPayload.get("bucket"));
        
        // A non-string value here throws ClassCastException, which createLocation reports as a
        // 500.
        String prefix = (String) inputPayload.get("prefix");
        String region = (String) inputPayload.get("region");
        String endpointUrl = (String) inputPayload.get("endpointUrl");
        
        // Null, empty and whitespace-only values are stored as "". For example, region "  " is
        // saved as "".
        specJson.put("prefix", StringUtils.isNotBlank(prefix) ? prefix : "");
        specJson.put("region", StringUtils.isNotBlank(region) ? region : "");
        specJson.put("endpointUrl", StringUtils.isNotBlank(endpointUrl) ? endpointUrl : "");
        
        return specJson.toString();
	}

	/**
     * Get a Location by StoreID based on given parameters
     * 
     * @param cosLocationResource
     * @param id - The ID associated with the CM object
     * @param endPoint The EndPointProperty object        
     * 
     * @return JSON object with location and connection data
     */
    public Response getLocationByIDWithConnectionCred(CosLocationResource cosLocationResource, String id, EndpointProperty endPoint) {
        try {
        	JsonObject response = getLocationWithConnectionCredForConsumption(cosLocationResource, id, endPoint);
        	// A null result means the location or its connection data was not found, and it maps
        	// to 404. Any exception gives a 500 with no body.
        	if(response == null) {
        		return Response.status(Response.Status.NOT_FOUND).build();
        	}
        	 return Response.status(Response.Status.OK).entity(response).build();	
        } catch (Exception e) {
            LOG.error("getLocationByIDWithConnectionCred - failed with exception {}", e);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

	/**
	 * 
	 * @param cosLocationResource
	 * @param id - The ID associated with the CM object
	 * @param endPoint - The EndPointProperty object        
	 * 
	 * @return JSON object representing the Cos Location together with its connection
	 * @throws Exception
	 */
	protected JsonObject getLocationWithConnectionCredForConsumption(CosLocationResource cosLocationResource, String id, EndpointProperty endPoint) throws Exception{
        // The query result is expected to hold an "objects" array. If it does not, the exception
        // surfaces as a 500 in the caller.
        JsonObject res = m_cmService.queryCosLocationById(id, endPoint);

        JsonArray jsonObjs = res.getArray("objects");
        if(jsonObjs.isEmpty()) {
            return null;
        }
        // We expect that the search of the store will result in only one object
        JsonObject cmResult = jsonObjs.getObject(0);

        // Only the first parent is used as the location's connection.
        JsonArray parentConnArr = cmResult.getArray("parent");
        
        // Spec property contains the CosLocation data
        JsonObject specObject = cosLocationResource.getSpecObj(cmResult);

		// A location with no parent connection or an empty spec is reported the same way as one
		// that does not exist.
		if (parentConnArr == null || parentConnArr.size() == 0 || specObject == null || specObject.size() == 0) {
			return null;
		}

		JsonObject getResponse = buildGetLocationByIdResponse(cmResult, parentConnArr.getObject(0), specObject);
		LOG.debug("getLocationNConnectionCred - after process: {}", getResponse);

		return getResponse;
	}

	/**
	 * Build the JSON response containing both Location and related Connection data
	 * 
	 * @param cmResult - The CM object represeting the CosLocation data
	 * @param parentConnObj - The CM object represeting the CosLocation connection/credentials data 
	 * @param specObject - the Spec JSON document containing the CosLocation data
	 * 
	 * @return JSON document
	 */
	protected JsonObject buildGetLocationByIdResponse(JsonObject cmResult, JsonObject parentConnObj, JsonObject specObject) {
		 // Result shape is {"data": [location]}, where location holds the spec fields at top level
		 // and the connection under "cosConnection".
		 JsonObject restResponse = new JsonObject();
	        // The storeID key is mapped through getUIPropName both when reading from CM and when
	        // writing the response.
	        restResponse.put(CosCMProperties.getUIPropName("storeID"), cmResult.get(CosCMProperties.getUIPropName(("storeID"))));
	        restResponse.put("defaultName", cmResult.get("defaultName"));

	        // Extracting cos location specific data from spec property
	        restResponse.put("bucket", specObject.get("bucket"));
	        restResponse.put("prefix", specObject.get("prefix"));
	        restResponse.put("region", specObject.get("region"));
	        restResponse.put("endpointUrl", specObject.get("endpointUrl"));
	        
	        restResponse.put("hidden", cmResult.get("hidden"));
	        restResponse.put("disabled", cmResult.get("disabled"));

	        // Grab the connection and its credentials and apply them into "cosConnection"
	        JsonObject cosConnObj = new JsonObject();
	        cosConnObj.put(CosCMProperties.getUIPropName("storeID"), parentConnObj.get(CosCMProperties.getUIPropName(("storeID"))));	            
	        cosConnObj.put("defaultName", parentConnObj.get("defaultName"));
	        cosConnObj.put("connectionType", parentConnObj.get("connectionType"));
	        // The connection's credentials are copied into the response. This is what separates
	        // this call from getLocationByID.
	        cosConnObj.put("credentials", parentConnObj.get("credentials"));

	        Object connectionUri = parentConnObj.get("uri");
	        // The connection URI is returned under its UI property name, not as "uri".
	        cosConnObj.put(CosCMProperties.getUIPropName("uri"), connectionUri);
	        cosConnObj.put("hidden", parentConnObj.get("hidden"));
	        cosConnObj.put("disabled", parentConnObj.get("disabled"));

	        restResponse.put("cosConnection", cosConnObj);

	        JsonArray result = new JsonArray();
	        result.add(restResponse);

	        JsonObject getResponse = new JsonObject();
	        getResponse.put("data", result);
	        
		return getResponse;
	}

	/**
     * Get a Location by ID based on given parameters
     * 
     * @param cosLocationResource
     * @param locationID The locationID of the object to retrieve
     * 
     * @return Response containing a Location as JSON object
     */
	public Response getLocationByID(CosLocationResource cosLocationResource, String locationID, EndpointProperty endPoint) {
		JsonObject cmResult = null;
        Response.Status status = Response.Status.OK;
        
    	Object response;
    	try {
    		cmResult = getLocationFromCM(locationID, endPoint);

    		// When not found, getLocationResponseData returns null, so the 404 has no body.
    		if (cmResult == null) {
    			status = Response.Status.NOT_FOUND;
    		}
    		
            // Convert to the data form for UI before return 
            response = getLocationResponseData(cosLocationResource, cmResult);
            
    	} catch (Exception e) {
            status = Response.Status.INTERNAL_SERVER_ERROR;
            // On failure the entity is a plain string rather than JSON.
            response = "Error happened when retrieving location object from CM.";
            LOG.error("Error querying CM.", e);
        }
        
    	 return Response.status(status).entity(response).build();
	}

	/**
	 * Query CM
	 * 
	 * @param locationID The locationID of the object to retrieve
	 * @return The CM obj
	 * @throws Exception 
	 */
	protected JsonObject getLocationFromCM(String locationID, EndpointProperty endPoint) throws Exception {
		// Only these properties come back from CM. "specification" must stay in the list for the
		// spec fields to be expanded in the response.
		JsonObject cmObjects = m_cmService.getCMLocation(locationID,
				"id,defaultName,type,creationTime,modificationTime,specification,policies,permissions,tenantID,disabled,hidden,description,defaultDescription,searchPath,owner.defaultName,ancestors",
				endPoint);

		JsonArray jsonObjs = cmObjects.getArray("objects");
		// No match returns null. Otherwise only the first object is used.
		if (jsonObjs.size() <= 0) {
			return null;
		}
		return jsonObjs.getObject(0);
	}

	/**
	 * Convert CM response object to UI data format.
	 * 
	 * @param cosLocationResource The CosLocation instance with resource related utility method definition
	 * @param cmResult	The CosLocation data retrieved from CM
	 * @return	UI data format
	 */
	protected JsonObject getLocationResponseData(CosLocationResource cosLocationResource, JsonObject cmResult) {
		JsonObject responseData = null;
        JsonArray responseArray = new JsonArray(); 
        if (cmResult != null) {            
            // Get the location-specific properties from the specification property and set it to the root so it gets displayed in UI
            JsonObject specJson = cosLocationResource.getSpecObj(cmResult);    
            
            responseData = new JsonObject(); 
            
            if(specJson != null){ //If there was spec property in the cm object found in CM,
                // The raw specification string is removed before merging, so the response holds
                // only the expanded fields. Note this changes cmResult itself.
                cmResult.remove("specification");
            	JsonObject mergedJson = cosLocationResource.mergeJson(cmResult, specJson);
            	responseArray.add(mergedJson);
            } else {
            	// Without a spec, the CM object is returned unchanged.
            	responseArray.add(cmResult);
            }
            
            responseData.put("data", responseArray);
        }
		return responseData;
	}
    
    
	public Response deleteCosLocation(CosLocationResource cosLocationResource, String id, EndpointProperty endpointProperty) {
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	/**
     * Update location object in the CM.
     * Update it to the specification property.
     *   
     * @param locResource The CosLocationResource instance
     * @param id The storeID 
     * @param objectIn The JSON data 
     * @param endpoint  The EndpointProperty instance.	
     * @return Response containing a Location as JSON object
     *  
     */
	public Response updateCosLocation(CosLocationResource locResource, String id, JsonObject objectIn, EndpointProperty endpoint) {
		
		String spec = null;
        JsonObject response = null;
        
        try {
        	
        	spec = getSpec(objectIn, id, endpoint);    
        	// A null spec means the object was not found in CM, so nothing is updated.
        	if (spec == null) {
        		return Response.status(Response.Status.NOT_FOUND).build();
        	}
        	
        	// A blank spec means the stored object has no spec. The payload is then sent as
        	// received, top-level location fields included.
        	if (StringUtils.isNotBlank(spec)) {
                convertPayload(objectIn, spec);
        	}   
        	JsonObject cmResult = m_cmService.updateCMObject(id, objectIn, "cosLocation", endpoint);
        	
        	// Convert to the data form for UI before return 
            response = locResource.prepareDataforUI(cmResult);
        	
        } catch (SoapException se) {
        	LOG.error("SoapException while creating cm connection object : ", se);
        	return locResource.handleKnownCMErrors(se);
        } catch (Exception e) {
            LOG.error("CosLocationService.createLocation() : Error creating location in CM)", e);
            return locResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to create cos location in CM.");
        }
  
        return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Get spec property value.
	 * 1. If all the cos location spec properties are in the objectIn: get the spec from the objectIn.
	 * 2. If some cos location specific spec properties are missing from objectIn:
	 * 		2.1 fetch the original object from CM by id.
	 * 		2.2 if the object is not in CM: feedback 404 or "object not found"
	 * 		2.3 if found the spec property:
	 * 			2.3.1 if spec property is not blank: Update the json from spec with cos location specific data from the objectIn. Return the spec
	 * 			2.3.2 if the spec property is blank: return blank
	 * 
	 * @param objectIn
	 * @param id
	 * @param endpoint
	 * @return null: location not found; blank: location found but with no spec; JSON string of the spec 
	 * @throws Exception
	 */
	protected String getSpec(JsonObject objectIn, String id, EndpointProperty endpoint) throws Exception{
		
		String bucket = objectIn.getString("bucket");
    	String prefix = objectIn.getString("prefix");
    	String region = (String) objectIn.get("region");
    	String endpointUrl = (String) objectIn.get("endpointUrl");
    	
    	JsonObject spec = null;
    	// If any of the four fields is missing or blank, this is a partial update: the stored spec
    	// is read and overlaid. If all four are present, the spec is built from the input alone,
    	// with no CM read.
    	if (StringUtils.isBlank(bucket) || StringUtils.isBlank(prefix) ||StringUtils.isBlank(region) || StringUtils.isBlank(endpointUrl)) {  
    		JsonObject cmResult = m_cmService.getCMObjForSpec(id, endpoint);
            // The return values are distinct: null means the object was not found, "" means it was
            // found with a blank spec.
            if(cmResult == null || cmResult.getArray("objects").size() < 1) {
                LOG.error("query CM object with storeID, {}, returns empty result.", id);
                return null;
            }
            
            String cmSpec = cmResult.getArray("objects").getObject(0).getString("specification");
            if(!StringUtils.isNotBlank(cmSpec)) {
            	return "";
            }
            
            JsonObject oldSpec = JsonObject.parseString(cmSpec, false);
            spec = getUpdatedSpec(oldSpec, bucket, prefix, region, endpointUrl);
    	} else {
    		spec = new JsonObject();
    		spec.put("bucket", bucket);
            spec.put("prefix", prefix);
            spec.put("region", region);
            spec.put("endpointUrl", endpointUrl);
    	}
    	
    	return spec.toString();
	}

	/**
	 * Update the old spec property with the new data from objectIn
	 * 
	 * @param oldSpec
	 * @param bucket
	 * @param prefix
	 * @param region
	 * @param endpointUrl
	 * @return the updated spec
	 */
	private JsonObject getUpdatedSpec(JsonObject oldSpec, String bucket, String prefix, String region,
			String endpointUrl) {
		// update the spec with value from objectIn
    	if (StringUtils.isNotBlank(bucket)) {
    		// Bucket is overwritten only when non-blank, while the other three are overwritten
    		// whenever non-null. So an empty string clears prefix, region or endpointUrl but never
    		// bucket. For example, input prefix "" with no bucket stores prefix "".
    		oldSpec.put("bucket", bucket);
    	}
    	if (region != null) {
    		oldSpec.put("region", region);
    	}
    	if (prefix != null) {
    		oldSpec.put("prefix", prefix);
    	}
    	if (endpointUrl != null) {
    		oldSpec.put("endpointUrl", endpointUrl);
    	}
		return oldSpec;
	}

	/**
     * get all Locations
     * 
     * @return Response containing the List of Locations as JSON object
     */
    public Response getAllLocations(){
    // NOTE: You should only return a minimal set of properties for each  cosLoc to enable retrieval of many locations.
    // To retrieve the full data of a single cosLocation, use the getLocationByID method!
    
    return  Response.status(Response.Status.OK).entity("Not Implemented yet").build();
    }
	
	
}
