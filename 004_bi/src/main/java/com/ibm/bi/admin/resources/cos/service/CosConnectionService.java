/*
 * Turns COS connection and location requests into calls on the CM service and shapes the CM
 * results into JAX-RS responses. Reads ask the CM for an "objects" array, rename each item's uri
 * to endpointUrl and wrap the items as {"data": [...]}; a null result or an empty array gives 404.
 * Creation first makes sure the tenant's connections folder exists, then sends a trimmed object
 * whose key pair is converted to credential XML. Updates rewrite the request body in place into CM
 * form, merging a partial key change with the stored, decrypted credentials. A SoapException goes
 * to the resource's known-error handler, and other failures become 500.
 */
package com.ibm.bi.admin.resources.cos.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.admin.resources.cos.endpoints.CosConnectionResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosConnectionService {

    private static final Logger LOG = LoggerFactory.getLogger(CosConnectionService.class);

	/**
	 * This is the only state; every CM read and write goes through it, and it is set once by the
	 * constructor.
	 */
	protected CMService m_cmService;

	public CosConnectionService(CMService cmreq) {
		m_cmService = cmreq;
	}


    /**
     * StringUtils.isBlank treats null, empty and whitespace-only ids as a request for the whole
     * list. Any Exception from either branch is caught here, including the AdminException the
     * helpers throw, and becomes a bodiless 500.
     */
    public Response getConnections(CosConnectionResource cosConnectionResource, String id, EndpointProperty endPoint, Boolean cosServiceOnly, Boolean schedulingOnly) throws Exception {
        try {
            if (StringUtils.isBlank(id)) {
                return getListOfConnections(cosConnectionResource, endPoint, cosServiceOnly, schedulingOnly);
            }
            return getConnectionById(cosConnectionResource, id, endPoint, cosServiceOnly, schedulingOnly);
        } catch (Exception e) {
            LOG.error("getConnections() - failed with exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Passing "" as the id asks the CM for all connections. cosServiceOnly affects only the query
     * here, not how the list is shaped, and a null result gives 404.
     */
    private Response getListOfConnections(CosConnectionResource cosConnectionResource, EndpointProperty endPoint, Boolean cosServiceOnly, Boolean schedulingOnly) throws Exception {

        JsonObject cmResult = null;
        try {
            cmResult = m_cmService.queryCMForConnections("", endPoint, cosServiceOnly, schedulingOnly);
        } catch (SoapException se) {
            LOG.error("SoapException while retrieving cm connection object : ", se);
            return cosConnectionResource.handleKnownCMErrors(se);
        } catch (Exception ex) {
            LOG.error("getListOfConnections() - failed with exception: ", ex);
            throw new AdminException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        if (cmResult != null) {
            return getResponseForConnectionsList(cmResult, schedulingOnly);
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * SOAP errors are answered by the resource's handler, while other failures are rethrown as
     * AdminException and end up as 500 in getConnections.
     */
    private Response getConnectionById(CosConnectionResource cosConnectionResource, String id, EndpointProperty endPoint, Boolean cosServiceOnly, Boolean schedulingOnly) throws Exception{
        JsonObject cmResult = null;
        try {
            cmResult = m_cmService.queryCMForConnections(id, endPoint, cosServiceOnly, schedulingOnly);  
        } catch (SoapException se) {
            LOG.error("SoapException while retrieving cm connection for id:{} with exception:{} ", id, se);
            return cosConnectionResource.handleKnownCMErrors(se);
        } catch (Exception ex) {
            LOG.error("getConnectionById() - failed for id:{} with exception:{} ", id, ex);
            throw new AdminException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        
        if (cmResult != null) {
            return getResponseForConnection(cosConnectionResource, cmResult, cosServiceOnly);
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Each item's credentials are decrypted through the resource. When cosServiceOnly is false,
     * the decrypted accessKey and secretKey are copied onto the item. cosServiceOnly is unboxed by
     * the negation, so it must not be null here.
     */
    private Response getResponseForConnection(CosConnectionResource cosConnectionResource, JsonObject cmResult, Boolean cosServiceOnly) throws IOException {
        JsonObject response = new JsonObject();
        JsonArray result = new JsonArray();
        
        JsonArray objects = cmResult.getArray(CosCMProperties.CM_OBJECTS);
        if ( (objects != null) &&
                !objects.isEmpty()) {

        
            for (Object sgobj : objects) {
                JsonObject uiResponse = (JsonObject) sgobj;
                JsonObject credentials = cosConnectionResource.decryptCredentials(uiResponse, true);
                if (!cosServiceOnly) {
                	uiResponse.put(CosCMProperties.ACCESSKEY, credentials.getString(CosCMProperties.ACCESSKEY));
                    uiResponse.put(CosCMProperties.SECRETKEY, credentials.getString(CosCMProperties.SECRETKEY));
                }
                
                // uri is read before it is removed, so its value moves to endpointUrl instead of
                // being lost.
                String endpointUrl = uiResponse.getString(CosCMProperties.CMPROP_URI);
            	uiResponse.put(CosCMProperties.ENDPOINTURL, endpointUrl);
                uiResponse.remove(CosCMProperties.CMPROP_URI);
                
                result.add(uiResponse);
            }
            response.put(CosCMProperties.CMPROP_DATA, result);
            return Response.status(Response.Status.OK).entity(response).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }


    /**
     * With schedulingOnly exactly FALSE every item is kept. With TRUE, or with null, only items
     * whose disabled value equals Boolean.FALSE are kept, and their disabled key is dropped. For
     * example, items with disabled false and true give a one-item data array.
     */
    private Response getResponseForConnectionsList(JsonObject cmResult, Boolean schedulingOnly) {
        JsonObject response = new JsonObject();
        JsonArray result = new JsonArray();

        JsonArray objects = cmResult.getArray(CosCMProperties.CM_OBJECTS);
        if ( (objects != null) && !objects.isEmpty() ) {

            for (Object connection : objects) {

                JsonObject jsonobj = (JsonObject)connection;
                if (Boolean.FALSE.equals(schedulingOnly)) {
                    addConnectionItemToJsonResponse(result, jsonobj);
                } else {
                    if (Boolean.FALSE.equals(jsonobj.getBoolean(CosCMProperties.CMPROP_DISABLED))) {
                        jsonobj.remove(CosCMProperties.CMPROP_DISABLED);
                        addConnectionItemToJsonResponse(result, jsonobj);
                    }
                }    
            }
            response.put(CosCMProperties.CMPROP_DATA, result);
            return Response.status(Response.Status.OK).entity(response).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
    
    
    /**
     * Mutates the CM item in place, moving uri to endpointUrl, and appends that same object to
     * result.
     */
    private void addConnectionItemToJsonResponse(JsonArray result, JsonObject jsonobj) {
        String endpointUrl = jsonobj.getString(CosCMProperties.CMPROP_URI);
        jsonobj.remove(CosCMProperties.CMPROP_URI);
        jsonobj.put(CosCMProperties.ENDPOINTURL, endpointUrl);
        result.add(jsonobj);        
    }


    /**
     * A null tenant id is replaced by "", which the folder check treats as the public objects
     * folder. Any Exception is reported through the resource's failure message with 500 and the
     * exception's message.
     */
    public Response createCosConnection(CosConnectionResource cosConnectionResource, JsonObject objectIn, EndpointProperty endPoint) throws Exception {
        try {

            String tenantId = cosConnectionResource.getTenantId();
            if (tenantId != null) {
                return createCosConnection(cosConnectionResource, objectIn, tenantId, endPoint);
            } 
            return createCosConnection(cosConnectionResource, objectIn, "", endPoint);
        } catch (Exception e) {
            return cosConnectionResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }


    /**
     * Order matters: the connections folder must exist before the object is created in it. If the
     * folder check or creation fails, the method returns a bodiless 500 without trying the add.
     */
    private Response createCosConnection(CosConnectionResource cosConnectionResource, JsonObject objectIn, String tenantId, EndpointProperty endPoint) throws Exception {
        try {
            validateResourceFolder(endPoint, tenantId);
        } catch (Exception e) {
            LOG.error("validateResourceFolder() - failed with exception: ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        try {
            // prepare data to create in CM
            JsonObject dataForCM = prepareDataForCMAdd(objectIn);

            JsonObject addResultsFromCM = null;
            try {
                addResultsFromCM = m_cmService.createConnectionObject(dataForCM, endPoint, tenantId);
            } catch (SoapException se) {
                LOG.error("SoapException while creating cm connection object : ", se);
                return cosConnectionResource.handleKnownCMErrors(se);
            } catch (Exception ex) {
                // This AdminException is caught by the enclosing catch below, so the caller
                // receives a bodiless 500.
                LOG.error("createCosConnection() - failed with exception: ", ex);
                throw new AdminException(Response.Status.INTERNAL_SERVER_ERROR);
            }
            JsonObject response = cosConnectionResource.prepareDataforUI(addResultsFromCM);
            // On success the response is 201 with the CM add result converted by the resource for
            // the UI.
            return Response.status(Response.Status.CREATED).entity(response).type("application/json").build();
        } catch (Exception e) {
            LOG.error("createCosConnection() - failed with exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }


    /**
     * Copies only defaultName, connectionType and endpointUrl (stored as uri), so any other
     * request fields are dropped. The plain accessKey and secretKey are replaced by a credentials
     * string that CredentialHelper builds from a JsonObject used as a map.
     */
    private JsonObject prepareDataForCMAdd(JsonObject objectIn) {
        JsonObject dataForCM = new JsonObject();

        dataForCM.put(CosCMProperties.CMPROP_DEFAULTNAME, objectIn.getString(CosCMProperties.CMPROP_DEFAULTNAME));
        dataForCM.put(CosCMProperties.CMPROP_CONNECTIONTYPE, objectIn.getString(CosCMProperties.CMPROP_CONNECTIONTYPE));
        dataForCM.put(CosCMProperties.CMPROP_URI, objectIn.getString(CosCMProperties.ENDPOINTURL));

        Map<String, Object> cred = new JsonObject();
        cred.put(CosCMProperties.ACCESSKEY, objectIn.getString(CosCMProperties.ACCESSKEY));
        cred.put(CosCMProperties.SECRETKEY, objectIn.getString(CosCMProperties.SECRETKEY));

        String xml = CredentialHelper.convertToXML(cred);
        dataForCM.put(CosCMProperties.CMPROP_CREDENTIALS, xml);

        return dataForCM;
    }


    /**
     * The folder counts as present when the CM check returns at least one entry; otherwise a
     * folder is created for the tenant. tenantID must not be null, because isEmpty is called on it
     * for the log text.
     */
    private void validateResourceFolder(EndpointProperty endPoint, String tenantID) throws Exception{
        JsonArray data = m_cmService.checkIfConnectionsFolderExists(endPoint, tenantID);
        if (data.size() > 0) {
            LOG.info("Connection resource folder exists for {}", tenantID.isEmpty()?"public objects":"tenant id:" + tenantID);
        } else {
            LOG.info("Connection resource folder does not folder exist for {}, creating one", tenantID.isEmpty()?"public objects":"tenant id:" + tenantID);
            // create resource folder connections under this tenant
            m_cmService.createResourceFolder(tenantID, endPoint);
        }        
    }


    /**
     * Mutates objectIn into CM form. It returns false only when prepareCredentials cannot rebuild
     * the credentials from the stored object.
     */
    protected boolean prepareDataForCMUpdate(CosConnectionResource cosConnectionResource, JsonObject objectIn, String id, EndpointProperty endpoint) throws Exception {

        // replace the endpointUrl prop to uri
        if (objectIn.containsKey(CosCMProperties.ENDPOINTURL)) {
            objectIn.put(CosCMProperties.CMPROP_URI, objectIn.getString(CosCMProperties.ENDPOINTURL));
            objectIn.remove(CosCMProperties.ENDPOINTURL);
        }

        return prepareCredentials(cosConnectionResource, objectIn, id, endpoint);
    }


    /**
     * Neither key present leaves objectIn untouched. Both keys present build the credentials from
     * the request alone. If only one key is sent, the stored credentials are fetched and decrypted
     * to supply the other: sending just secretKey S2 for a connection stored with accessKey A1
     * gives credentials for A1 and S2.
     */
    protected boolean prepareCredentials(CosConnectionResource cosConnectionResource, JsonObject objectIn, String id, EndpointProperty endpoint) throws Exception {
        
        // these properties are both not in request body then no need to change anything with credentials 
        if (!objectIn.containsKey(CosCMProperties.ACCESSKEY) && !objectIn.containsKey(CosCMProperties.SECRETKEY)) {
            return true;
        }

        Map<String, Object> cred = new JsonObject();

        if (objectIn.containsKey(CosCMProperties.ACCESSKEY) && objectIn.containsKey(CosCMProperties.SECRETKEY)) {
            cred.put(CosCMProperties.ACCESSKEY, objectIn.getString(CosCMProperties.ACCESSKEY));
            cred.put(CosCMProperties.SECRETKEY, objectIn.getString(CosCMProperties.SECRETKEY));

            objectIn.remove(CosCMProperties.ACCESSKEY);
            objectIn.remove(CosCMProperties.SECRETKEY);
        } else { // otherwise the entire credential needs to be queried from the CM object
            JsonObject cmResult = m_cmService.getCMObjForCredentials(id, endpoint);
            LOG.debug("prepareCredentials - query credentials with id {} return: {} ", id, cmResult);

            // The update is refused (false) when the CM returns nothing or an empty objects array
            // for this id.
            if (!((cmResult != null) && (cmResult.getArray(CosCMProperties.CM_OBJECTS).size() >= 1))) {
                LOG.error("prepareCredentials - query cosConnection CM object for credentials with storeID, {}, returns empty result.", id);
                return false;
            }

            JsonObject cmCredentials = cmResult.getArray(CosCMProperties.CM_OBJECTS).getObject(0);
            JsonObject decryptedCred = cosConnectionResource.decryptCredentials(cmCredentials, false);
            // At least two decrypted entries are required before either stored value is reused;
            // fewer means the stored credential string is treated as unusable.
            if (decryptedCred.size() < 2) {
                LOG.error("prepareCredentials - query cosConnection CM object for credentials with storeID, {}, return invalid credential string with less than 2 entries.", id);
                return false;
            }

            if (!objectIn.containsKey(CosCMProperties.ACCESSKEY)) {
                cred.put(CosCMProperties.ACCESSKEY, decryptedCred.getString(CosCMProperties.ACCESSKEY));
            } else {
                cred.put(CosCMProperties.ACCESSKEY, objectIn.getString(CosCMProperties.ACCESSKEY));
                objectIn.remove(CosCMProperties.ACCESSKEY);
            }

            if (!objectIn.containsKey(CosCMProperties.SECRETKEY)) {
                cred.put(CosCMProperties.SECRETKEY, decryptedCred.getString(CosCMProperties.SECRETKEY));
            } else {
                cred.put(CosCMProperties.SECRETKEY, objectIn.getString(CosCMProperties.SECRETKEY));
                objectIn.remove(CosCMProperties.SECRETKEY);
            }
        }
        // Plain keys that came with the request have already been removed from objectIn, so it
        // ends up carrying only the credentials XML.
        String xml = CredentialHelper.convertToXML(cred);

        objectIn.put(CosCMProperties.CMPROP_CREDENTIALS, xml); // replace the credentials as xml string

        return true;
    }


    /**
     * A delete count below 1 means nothing matched the id and gives 404; otherwise the response is
     * 204 with no body. A null count fails to unbox and ends in the generic 500 branch.
     */
    public Response deleteCosConnection(CosConnectionResource cosConnectionResource, String id, EndpointProperty endPoint) throws Exception {
        try {
            Long deleteCount = m_cmService.deleteCMObject(id, endPoint);
            if (deleteCount < 1) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (SoapException se) {
            LOG.error("SoapException while deleting cm connection object : ", se);
            return cosConnectionResource.handleKnownCMErrors(se);
        } catch (Exception e) {
            LOG.error("deleteCosConnection() - failed with exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }


    /**
     * The body is prepared before the CM call because updateCMObject receives objectIn after it
     * has been rewritten in place. A false result from preparation means the stored credentials
     * could not be used and gives 500 with a message.
     */
    public Response updateCosConnection(CosConnectionResource cosConnectionResource, String id, JsonObject objectIn, EndpointProperty endPoint) {
        JsonObject response = null;
        try {
            if (!prepareDataForCMUpdate(cosConnectionResource, objectIn, id, endPoint)) {
                LOG.error("updateCosConnection() : Unable to update cos connection in CM. Most likely the credentials stored in CM are corrupted. ");
                return cosConnectionResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to update cos connection in CM.");
            }
            JsonObject cmResult = m_cmService.updateCMObject(id, objectIn, CosCMProperties.CMOBJTYPE_COSCONNECTION, endPoint);
            response = cosConnectionResource.prepareDataforUI(cmResult);
        } catch (SoapException se) {
            LOG.error("SoapException while updating cos connection object : ", se);
            return cosConnectionResource.handleKnownCMErrors(se);
        } catch (Exception e) {
            LOG.error("updateCosConnection() : Error updating cos connection object in CM)", e);
            return cosConnectionResource.buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to update cos connection in CM.");
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }


    /**
     * Unlike the connection readers, a non-SOAP failure here returns 500 directly instead of
     * throwing. A null CM result gives 404.
     */
    public Response getLocationsByConnectionId(CosConnectionResource cosConnectionResource, String id, EndpointProperty endPoint, boolean schedulingOnly) throws Exception {
        JsonObject cmResult = null;

        try {
            cmResult = m_cmService.getCMLocationsByConnectionId(id, schedulingOnly, endPoint);
        } catch (SoapException se) {
            LOG.error("SoapException while retrieving locations of connection of id:{} with exception:{} ", id, se);
            return cosConnectionResource.handleKnownCMErrors(se);
        } catch (Exception ex) {
            LOG.error("getLocationsByConnectionId() - failed for id:{} with exception:{} ", id, ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        if (cmResult != null) {
            JsonArray locationItems = cmResult.getArray(CosCMProperties.CM_OBJECTS);
            return getResponseForLocations(cosConnectionResource, locationItems, schedulingOnly);
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }


    /**
     * The primitive schedulingOnly is boxed for Boolean.FALSE.equals, so it can only be TRUE or
     * FALSE here. The filter on disabled is the same as for connections. Any exception while
     * shaping items, such as one from the spec helpers, is logged and gives 500.
     */
    private Response getResponseForLocations(CosConnectionResource cosConnectionResource, JsonArray cmLocationItems, boolean schedulingOnly) {
        try {
            JsonObject response = new JsonObject();
            JsonArray result = new JsonArray();
            if ( (cmLocationItems != null) && !cmLocationItems.isEmpty()) { 
                for (Object location : cmLocationItems) {
                    JsonObject jsonobj = (JsonObject)location;
                    if (Boolean.FALSE.equals(schedulingOnly)) {
                        addLocationItemtoJsonResponse(cosConnectionResource, result, jsonobj);
                    } else {
                        if (Boolean.FALSE.equals(jsonobj.getBoolean(CosCMProperties.CMPROP_DISABLED))) {
                            jsonobj.remove(CosCMProperties.CMPROP_DISABLED);
                            addLocationItemtoJsonResponse(cosConnectionResource, result, jsonobj);
                        }
                    }
                }
                response.put(CosCMProperties.CMPROP_DATA, result);
                return Response.status(Response.Status.OK).entity(response).build();
            } 
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (Exception e) {
            LOG.error("getResponseForLocations() - failed with exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }


    /**
     * When the resource finds a specification object, the specification key is removed from the
     * item and the item is passed to mergeJson together with that object. Otherwise the item is
     * added as it came from the CM.
     */
    private void addLocationItemtoJsonResponse(CosConnectionResource cosConnectionResource, JsonArray result, JsonObject jsonobj) {
        JsonObject specJson = cosConnectionResource.getSpecObj(jsonobj);
        if (specJson != null) {
            jsonobj.remove(CosCMProperties.CMPROP_SPEC);
            cosConnectionResource.mergeJson(jsonobj, specJson);            
        } 
        result.add(jsonobj);
    }

}
