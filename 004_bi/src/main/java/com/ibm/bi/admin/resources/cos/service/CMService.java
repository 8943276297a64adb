package com.ibm.bi.admin.resources.cos.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.apache.commons.lang.StringUtils;

/**
 * Separating actual CM API invocations from barebone impl that handles the REST APIs.
 */
public class CMService {

	/**
	 * Supplies field lists and permission filters for every query built here.
	 */
	protected QueryParams queryParams;
	protected ContentManager cm;
	/**
	 * Used only by queryCosLocationById. Every other call goes through cm.
	 */
	protected ContentManager trustedCm;

	public CMService(ContentManager cmRes, ContentManager trustedCM, QueryParams queryParamsRes) {
		cm = cmRes;
		queryParams = queryParamsRes;
		trustedCm = trustedCM;
	}

	/**
 	* Returns the cm result of the entire connection folder containing connection's names
 	* @param endPoint
 	* @param tenantID
 	* @return
 	* @throws Exception
 	*/
	public JsonArray checkIfConnectionsFolderExists (EndpointProperty endPoint, String tenantID)  throws Exception { 
		JsonArray cmOptions = new JsonArray();
		// tenantID must not be null, since isEmpty is called on it. An empty ID selects the shared
		// "connections" folder.
		String folderToSearch = (!tenantID.isEmpty() ? CosCMProperties.getConnectionResourceFolderName(tenantID) : "connections");
		cmOptions.add("defaultName");
		String path = getParentSearchPath(folderToSearch);
		// Only defaultName is requested. The cast assumes CM puts a JsonArray under "objects".
		JsonObject existingItems = cm.query(path, cmOptions, null, false, endPoint);
		return (JsonArray)existingItems.get("objects");
	}
	
	/**
	 * Create the default resource folder for cosConnection
	 * @param tenantID
	 * @param endpoint
	 * @throws Exception
	 */
	public void createResourceFolder(String tenantID, EndpointProperty endpoint) throws Exception {
		// Parent is the cosConnections root. The folder name follows the same rule as
		// checkIfConnectionsFolderExists, so that check finds what this creates.
		String parentPath = "/resourceFolder/resourceFolder[@name='cosConnections']";
		String type = "resourceFolder";
		JsonObject data = new JsonObject ();
		// hidden and disabled are sent as the strings "false", not booleans.
		data.put("hidden", "false");
		data.put("disabled", "false");
		data.put("type", "resourceFolder");
		data.put("defaultName", tenantID.isEmpty() ? "connections" : CosCMProperties.getConnectionResourceFolderName(tenantID));
		cm.add(parentPath, type, data, "fail", endpoint); 
		
	}
	
	/**
	 * the common method to do the CM part
	 * @throws Exception 
	 */
	public JsonObject createConnectionObject (JsonObject dataForCM, EndpointProperty endPoint, String tenantId) throws Exception {
		// A non-empty tenant ID is suffixed directly. For example, "t1" gives folder
		// "t1Connections". tenantId must not be null.
		String parentFolder = (!tenantId.isEmpty() ? tenantId + "Connections" : "connections");
		String pathPath = getParentSearchPath(parentFolder);
		return cm.add(pathPath, "cosConnection", dataForCM, "fail", endPoint);
	}
	
	private String getParentSearchPath(String parentFolder) {
		PathBuilder pb = new PathBuilder("/resourceFolder/resourceFolder[@name='cosConnections']");
		pb.children("resourceFolder").equalsTo("@name", parentFolder);
		return pb.toString();
	}

	/**
	 * Query CM for connections data
	 * @param storeID
	 * @param endpoint
	 * @param cosServiceOnly
	 * @param schedulingOnly
	 * @return JsonObject resultFromCM
	 * @throws Exception
	 */
	public JsonObject queryCMForConnections(String storeID, EndpointProperty endpoint, Boolean cosServiceOnly,
			Boolean schedulingOnly) throws Exception {
		FieldsQueryParam fields;
		String path;		
		// No storeID lists connections across all tenant folders. With a storeID, cosServiceOnly
		// returns credentials filtered by permission, and otherwise the full property set is
		// returned.
		if (StringUtils.isEmpty(storeID)) {
			// Auto-unboxed, so schedulingOnly must not be null. cosServiceOnly is read only when
			// storeID is non-empty.
			if (schedulingOnly) {
				// "execute,traverse" is passed as the default for the permissions parameter.
				String[] permissions = queryParams.getStringArray("permissions", "execute,traverse");
				fields = queryParams.getFields("id,defaultName,disabled");
				path = new PathBuilder("/resourceFolder/resourceFolder[@name='cosConnections']/resourceFolder")
						.children("*").anyPermission(permissions).toString();
			} else {
				fields = queryParams.getFields("hasChildren,creationTime,type,connectionType,uri,modificationTime,tenantID,storeID,defaultName,disabled,hidden,permissions");
				path = new PathBuilder("/resourceFolder/resourceFolder[@name='cosConnections']/resourceFolder")
						.children("*").navigationFilter().toString(); 
			}
		} else if (cosServiceOnly) {
			// Only "execute" is passed as the default here, unlike the listing branch.
			String[] permissions = queryParams.getStringArray("permissions", "execute");
			fields = queryParams.getFields("defaultName,storeID,connectionType,credentials,uri,hidden,disabled");
			path = new PathBuilder().id(storeID).anyPermission(permissions).toString();
		} else {
			path = PathBuilder.fromId(storeID); 
			fields = queryParams.getFields("storeID,defaultName,type,creationTime,modificationTime,connectionType,credentials,uri,policies,permissions,tenantID,disabled,hidden,description,defaultDescription,searchPath,owner.defaultName,ancestors");
		}
		
		return cm.query(path, fields, false, true, endpoint);
	}
	
	
	/**
	 * Returns list of locations for a given connection id
	 * 
	 * @param connectionId
	 * @param schedulingOnly
	 * @param endPoint
	 * @return
	 * @throws Exception
	 */
	public JsonObject getCMLocationsByConnectionId(String connectionId, Boolean schedulingOnly, EndpointProperty endPoint)
			throws Exception {
		FieldsQueryParam fields;
		String path;
		// Auto-unboxed, so schedulingOnly must not be null.
		if (schedulingOnly) {
			String[] permissions = queryParams.getStringArray("permissions", "execute");
			fields = queryParams.getFields("id,defaultName"
					+ "," + "disabled");
			// Only cosLocation children of the connection are selected.
			path = new PathBuilder().id(connectionId).children("cosLocation")
					.anyPermission(permissions).toString();
		} else {
			fields = queryParams.getFields("id,defaultName,type,creationTime,modificationTime,specification,tenantID,disabled,hidden,permissions");
			path = new PathBuilder().id(connectionId).children("cosLocation")
					.navigationFilter().toString();
		}
		return cm.query(path, fields, false, true, endPoint);
	}
	

	/**
	 * Return query result from CM for a given location's storeID, including the parent connection's properties
	 * @param locStoreID
	 * @param endpoint
	 * @return JsonObject
	 */
	public JsonObject queryCosLocationById(String locStoreID, EndpointProperty endpoint) throws Exception {
		
		String[] permissions = queryParams.getStringArray("permissions", "execute");
		
		// Filtered by permission, so a caller without execute gets no object back.
		String path = new PathBuilder().id(locStoreID).anyPermission(permissions).toString();
		FieldsQueryParam fields = queryParams.getFields("defaultName,storeID,specification,hidden,disabled");
		// Adds the parent connection's properties, including credentials, so one query returns
		// location and connection together.
		addCosConnAsParentProps(fields);
		// The only query that goes through the trusted content manager.
		return trustedCm.query(path, fields, false, true, endpoint);
	}
	
	protected void addCosConnAsParentProps(FieldsQueryParam fields) {
		JsonArray propValues = new JsonArray();
		propValues.add("defaultName");
		propValues.add("storeID");
		propValues.add("connectionType");
		propValues.add("credentials");
		propValues.add("uri");
		propValues.add("hidden");
		propValues.add("disabled");
		fields.addRefProp("parent", propValues);
	}
		
	/**
	 * Return query result from CM for a given location's storeID and fields
	 * @param storeID
	 * @param props
	 * @param endPoint
	 * @return JsonObject result from CM
	 * @throws Exception
	 */
	public JsonObject getCMLocation(String storeID, String props, EndpointProperty endPoint) throws Exception {
		String path = PathBuilder.fromId(storeID);
		// The props string is passed through as the caller gives it.
		FieldsQueryParam fields= queryParams.getFields(props, false);
		//Query CM for the above path
		return cm.query(path, fields, false, true, endPoint);
	}
	

	public JsonObject createLocationObject (JsonObject dataForCM, String parentStoreID, EndpointProperty endPoint) throws Exception {
		String type = "cosLocation";
		// The location is added as a child of the connection identified by parentStoreID.
		return cm.add(PathBuilder.fromId(parentStoreID), type, dataForCM, "fail", endPoint);
	}
	
	/**
	 * returns the CM result for the given id with props list containing "specification" property only
	 * @param id
	 * @param endPoint
	 * @return
	 * @throws Exception
	 */
	public JsonObject getCMObjForSpec(String id, EndpointProperty endPoint) throws Exception {
		return cm.query(PathBuilder.fromId(id), queryParams.getFields("specification"), false, true, endPoint);	
	}
	
	/**
	 * returns the CM result for the given id with props list containing "credentials" property only
	 * @param id
	 * @param endPoint
	 * @return
	 * @throws Exception
	 */
	public JsonObject getCMObjForCredentials(String id, EndpointProperty endPoint) throws Exception {
		return cm.query(PathBuilder.fromId(id), queryParams.getFields("credentials"), false, true, endPoint);	
	}
	
	/**
	 * Updates the CM object with the given id
	 * @param id
	 * @param objectIn
	 * @param type
	 * @param endpoint
	 * @throws Exception
	 */
	public JsonObject updateCMObject(String id, JsonObject objectIn, String type, EndpointProperty endpoint) throws Exception {
		return cm.update(id, type, objectIn, endpoint);
	}
	
	/**
	 * Deletes the CM object with the given id, forced and recursive
	 * @param id
	 * @param endPoint
	 * @return Long
	 * @throws Exception
	 */
	public Long deleteCMObject(String id, EndpointProperty endPoint) throws Exception {
		// Both force and recursive are true, so children are removed with the object.
		JsonObject deleteOptions = buildDeleteOptions();
		return cm.delete(id, deleteOptions, endPoint);
	}
	
	public JsonObject buildDeleteOptions() {
		JsonObject result = new JsonObject();
		result.put("force", true);
		result.put("recursive", true);
		return result;
	}

}
