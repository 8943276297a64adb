package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the requests for the the Content Manager (CM).
 * The various methods perform the manner in which the requests are built before they are dispatched to CM.
 */
public class CMRequest extends SecureGatewayRequestBase {

    private static final Logger LOG = LoggerFactory.getLogger(CMRequest.class);

    protected QueryParams queryParams;
    protected ContentManager cm;
    /**
     * In this class trustedCm is used only to create objects. Queries, updates and deletes all go
     * through cm.
     */
    protected ContentManager trustedCm;

    /**
     * Constructor
     */
    public CMRequest()
    {
    }

    /**
     * Constructor
     * @param cmRes the CM object
     * @param queryParamsRes the QueryParams object
     * @param trustedCM the CM for trust object
     */
    public CMRequest(ContentManager cmRes, QueryParams queryParamsRes, ContentManager trustedCM)
    {
         cm = cmRes;
         queryParams = queryParamsRes;
         trustedCm = trustedCM;
    }
    
    /**
     * Queries CM for all secure gateways, or for the one with the given store ID.
     * @param storeID the gateway store ID, or empty for all gateways
     * @param endpoint the endpoint
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryCMForSGs(String storeID, EndpointProperty endpoint) throws Exception 
    {
        FieldsQueryParam fields;
        String path;
        // A null or empty storeID searches all gateways. A single-gateway lookup also requests
        // owner.defaultName.
        if (StringUtils.isEmpty(storeID)) {
            path = buildCMSGsSearchPath();
            fields = queryParams.getFields("storeID,defaultName,tenantID,disabled,hasChildren,modificationTime,specification");
        }
        else {
            path = buildCMSGSearchPath(storeID);
            fields = queryParams.getFields("owner.defaultName,storeID,defaultName,tenantID,disabled,hasChildren,modificationTime,specification");
        }

        return cm.query(path, fields, false, true, endpoint);
    }
    
    /**
     * @return the CM search path for all secure gateways
     */
    private String buildCMSGsSearchPath()
    {
        // This matches every secureGateway object under CAMID(":") with no tenant filter.
        return "CAMID(\":\")//secureGateway";
    }

    /**
     * @param storeID
     * @return the CM path of the given store ID
     * @throws Exception
     */
    public String buildCMSGSearchPath(String storeID) throws Exception
    {
        return PathBuilder.fromId(storeID);
    }
    
    /**
     * With an empty destinationStoreID this returns the gateway path plus "/gatewayDestination",
     * covering all of its destinations. Otherwise it returns the destination's own path, and
     * gatewayStoreID is ignored.
     */
    public String buildDestCMPath(String gatewayStoreID, String destinationStoreID) throws Exception
    {
        String path;
        if (StringUtils.isEmpty(destinationStoreID)) {
            String gatewayPath = PathBuilder.fromId(gatewayStoreID);
            path = gatewayPath + "/" + "gatewayDestination";
        }
        else {
            path = PathBuilder.fromId(destinationStoreID);
        }
        return path;
    }
    
    /**
     * Queries CM for all destinations of a gateway, or for the one with the given store ID.
     * @param gatewayStoreID the gateway store ID
     * @param destStoreID the destination store ID, or empty for all destinations
     * @param endpoint the endpoint
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryCMForDestinations(String gatewayStoreID, String destStoreID, EndpointProperty endpoint) throws Exception 
    {
        String path = buildDestCMPath(gatewayStoreID, destStoreID);
        FieldsQueryParam fields;
        // The same empty-ID rule as buildDestCMPath applies: a single destination also gets
        // owner.defaultName.
        if (StringUtils.isEmpty(destStoreID)) {
            fields = queryParams.getFields("storeID,defaultName,tenantID,disabled,modificationTime,specification");
        }
        else {
            fields = queryParams.getFields("owner.defaultName,storeID,defaultName,tenantID,disabled,modificationTime,specification");
        }
        return cm.query(path, fields, false, true, endpoint);
    }    
    
    /**
     * Queries CM for the children of the given destination.
     * @param destStoreID
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryCMSecurekeyForDestinations(String destStoreID, EndpointProperty endpoint) throws Exception 
    {
        String path = PathBuilder.fromId(destStoreID)+ "/*";
        FieldsQueryParam fields = queryParams.getFields("owner.defaultName,storeID,defaultName");
        return cm.query(path, fields, false, true, endpoint);
    }     
    
    /**
     * Queries CM for the data source connections that reference the given destination.
     * @param destId
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryCMDSConForDestinations(String destId, EndpointProperty endpoint) throws Exception 
    { 
        // This matches every dataSourceConnection whose gatewayDestination references contain the
        // given store ID. destId is placed inside the quoted storeID literal.
        String path = "CAMID(\":\")/dataSource/dataSourceConnection[containsReferences(@gatewayDestination, storeID(\""
                   + destId + "\"))]";
        FieldsQueryParam fields = queryParams.getFields("defaultName");
        return cm.query(path, fields, false, true, endpoint);
    }
    
     /**
     * Queries CM for the object including its parent's store ID and specification.
     * @param currentStoreID
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryParentWithSpecAndId(String currentStoreID, EndpointProperty endpoint) throws Exception 
    {
        String path = PathBuilder.fromId(currentStoreID);
        // Starts from the fields for a null list, then adds the parent's storeID and specification
        // as a reference property.
        FieldsQueryParam fields = queryParams.getFields(null);
        addParentProps(fields);
        return cm.query(path, fields, false, true, endpoint);
    }

    /**
     * @param fields the FIELDS Property
     */
    protected void addParentProps(FieldsQueryParam fields) {
        JsonArray propValues = new JsonArray();
        propValues.add("storeID");
        propValues.add("specification");
        fields.addRefProp("parent", propValues);
    }

    /**
     * @param parentPath the Parent Path Property
     * @param type the Type Property
     * @param updateAction the Update Action Property
     * @param data the Data Property
     * @param endPoint 
     * @return the json JsonObject
     */
    protected JsonObject createCMObject(String parentPath, String type, String updateAction, JsonObject data, EndpointProperty endPoint) throws Exception 
    {
        return trustedCm.add(parentPath, type, data, updateAction, endPoint);
    }

    /**
     * @param id the Id Property
     * @param type the Type Property
     * @param data the Data Property
     * @param endPoint 
     */
    public void update(String id, String type, JsonObject data, EndpointProperty endPoint) throws Exception 
    {
        cm.update(id, type, data, endPoint);
    }

    /**
     * @param storeID the Store ID Property
     * @param endPoint 
     * @return JsonObject the JsonObject
     */
    protected JsonObject getSGObject(String storeID, EndpointProperty endPoint) throws Exception 
    {
        FieldsQueryParam fields = queryParams.getFields("defaultName,specification", false);
        
        // This expects at least one object in the result. Unlike getPermissions, it makes no size
        // check before taking index 0.
        String path = PathBuilder.fromId(storeID);
        JsonObject result = cm.query(path, fields, false, true, endPoint);
        
        JsonArray jsonObjs = result.getArray("objects");
        return jsonObjs.getObject(0);
    }

    /**
     * @param storeID the Store ID Property
     * @return JsonObject the JsonObject
     */
    protected JsonObject getPermissions(String storeID, EndpointProperty endPoint) throws Exception 
    {
        FieldsQueryParam fields = queryParams.getFields("owner,permissions,parent{permissions}", false);

        String path = PathBuilder.fromId(storeID);
        JsonObject result = cm.query(path, fields, false, true, endPoint);
    
        JsonArray jsonObjs = result.getArray("objects");
        // An empty result gives an empty JsonObject, never null.
        if (jsonObjs.size() > 0) {
            return jsonObjs.getObject(0);
        }
        
        return new JsonObject();
    }

    /**
     * @return JsonObject the JsonObject
     */
    public JsonObject getCurrentUser(EndpointProperty endPoint) throws Exception 
    {
        FieldsQueryParam fields = queryParams.getFields("storeID", false);

        String path = "~";
        JsonObject result = cm.query(path, fields, false, true, endPoint);
    
        JsonArray jsonObjs = result.getArray("objects");
        return jsonObjs.getObject(0);
    }

    /**
     * @param storeID the Store ID Property
     * @param endPoint 
     * @return Long the long
     */
    public Long deleteObject(String storeID, EndpointProperty endPoint) throws Exception 
    {
        JsonObject deleteOptions = buildDeleteOptions();
        return cm.delete(storeID, deleteOptions, endPoint);
    }

    /**
     * Every delete issued through deleteObject uses these options, with both force and recursive
     * set to true.
     */
    public JsonObject buildDeleteOptions() {
        JsonObject result = new JsonObject();
        result.put("force", true);
        result.put("recursive", true);
        
        return result;
    }
    
    /**
     * Queries CM for the secure gateways of the given tenant.
     * @param tenantID
     * @return the CM query result
     * @throws Exception
     */
    public JsonObject queryCMSGsForTenant(String tenantID, EndpointProperty endpoint) throws Exception 
    {
        FieldsQueryParam fields;
        String path;
        path = buildCMSGSearchPathForTenant(tenantID);
        fields = queryParams.getFields("storeID,defaultName,tenantID,disabled,hasChildren,modificationTime,specification");

        return cm.query(path, fields, false, true, endpoint);
    }

    /**
     * Build CM Path for given tenant.
     * @param tenantID tenant id
     * @return CM search query for given tenant.
     */
    protected String buildCMSGSearchPathForTenant(String tenantID) {
        // A null or empty tenantID leaves out the @tenantID filter, so gateways of all tenants
        // match.
        PathBuilder pathBuilder = new PathBuilder().camid(":").children("secureGateway");
        
        if (tenantID != null && !tenantID.isEmpty()) {
            pathBuilder.equalsTo("@tenantID", tenantID);
        }
        
        return pathBuilder.toString();
    }
    
}
