/*
 * Handles the CM side and the SG manager side of gateway destinations: listing, creating,
 * updating, deleting, and rotating their certificates. Each operation first reads the gateway's CM
 * specification (SG gateway id and security token) and the destination's CM specification (SG
 * destination id). It then calls the SG manager through the given resource with the token turned
 * into an authorization header. CM objects and SG responses are merged into one JSON entry for the
 * caller. Writes go to the SG manager first; CM is changed only after SG succeeds. Destination
 * certificates are stored as encrypted, Base64-encoded secure-key children of the CM destination
 * object.
 */
package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.model.SecureGatewayDestinationCertificate;
import com.ibm.bi.admin.securegateway.resources.SGDestinationsResource;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayBaseResource;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayResource;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.crypto.tunnel.TlsCredentialsException;
import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The m_cmRequest used throughout is inherited, because it is not declared here. So are the merge
 * helpers and the CM_/SG_ attribute lists, which choose which fields each merge copies from the CM
 * object and from the SG object.
 */
public class SGDestinationRequest extends SGRequest {
    
    /**
     * Every log line names its method in a prefix, so the output can be grepped per operation.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SGDestinationRequest.class);
    
    /**
     * Keys getMissingKeysPost reports when they are absent from a create body;
     * createDestinationInSGServer reads all three from that body.
     */
    private static final String[] SG_POST_REQUIRED_ENTRIES = {"defaultName", "host", "port"}; //nonNullableProperties
    
    /**
     * The CMRequest is handed to the superclass, which is where m_cmRequest comes from.
     */
    public SGDestinationRequest(CMRequest cmReq){
        super(cmReq);
    }
    
    /**
     * Get Destination list.
     * 
     * @param destResource
     *            {@link SGDestinationsResource}
     * @param sgID
     *            String
     * @param endPoint
     *            EndpointProperty
     * @return {@link JsonObject}
     * @throws Exception
     *             -- if it is failed to get destination list.
     */
    public JsonObject getDestinationList(SGDestinationsResource destResource, String sgID, EndpointProperty endPoint) throws Exception {
        // An empty destination store id is the same value getDestinationByIDWithSecurkey treats as
        // the all-destinations case.
        return getDestinationByID(destResource, sgID,"", endPoint);
    }
    
    /**
     * Get Destination by storeID.
     *
     * @param destResource
     *            {@link SGDestinationsResource}
     * @param gatewayStoreID
     *            String
     * @param destStoreID
     *            String
     * @param endPoint
     *            EndpointProperty
     * @return {@link JsonObject}
     * @throws Exception
     *             If destination by ID is failed.
     */
    public JsonObject getDestinationByID(SGDestinationsResource destResource, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {
        // Wraps the per-destination array under "data", the same envelope that
        // getDestinationByIDWithSecurkey and createDestination return.
        JsonObject resultdata = new JsonObject();
        JsonArray resultDests = new JsonArray();
        
        // The empty array created above is replaced here, so it is never returned.
        resultDests = getDestByID(destResource, gatewayStoreID, destStoreID, endPoint);
        
        resultdata.put("data", resultDests);
        return resultdata;       

    }
    
    /**
     * Builds one merged entry per CM destination object under the gateway. Destinations that
     * cannot be resolved in SG are kept, not dropped: each gets a dummy SG record and "invalid":
     * true. deleteDestInstanceInSGServer also calls this method to find the SG ids of a single
     * destination. It throws if the gateway's CM specification is missing or incomplete.
     */
    private JsonArray getDestByID(SGDestinationsResource destResource, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {
        
        JsonArray resultDests = new JsonArray();     
        
        //Query the CM DB to get the gatewayID and securityToken of SG
        JsonObject sgCMSpecJson  = getSGSpecificationInCM(gatewayStoreID, endPoint);
        String sgmGatewayID = sgCMSpecJson.getString("gatewayID");
        String jwttoken_org = sgCMSpecJson.getString("securityToken");
        // The stored token is converted to an authorization header value once and reused for every
        // SG call in the loop.
        String jwttoken = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken_org);
        JsonObject sgmGatewayObj = null;
        
        //Query by sgid to get the ACL
        try{
            // The gateway record is fetched once for the whole loop because every destination is
            // checked against the same ACL. On failure sgmGatewayObj stays null, and
            // isBlockedByACL then reports every destination as blocked rather than failing the
            // listing.
            sgmGatewayObj = destResource.getSGResourceWithToken(destResource.buildSGPath(sgmGatewayID), jwttoken);
        } catch (Exception e) {
            LOG.error("getDestByID() - Unable to query Secure Gateway with specific gateway id {}. Exception occurred.", sgmGatewayID, e);
        }

        //Query the CM DB to get the destinationID
        JsonObject destinationListInCM = m_cmRequest.queryCMForDestinations(gatewayStoreID, destStoreID, endPoint);
        // A missing "objects" array yields an empty result, not an error.
        JsonArray sgDestCMlist = destinationListInCM.getArray("objects");
        if (sgDestCMlist != null) {
            for (Object sgDestobj : sgDestCMlist) {
                
                boolean isDestValid = true;
                JsonObject sgDestinationInSG = new JsonObject();
                JsonObject sgDestinationInCM = (JsonObject)sgDestobj;
                String sgmDestinationID = getDestIDFromCMDestObject(sgDestinationInCM);
                
                // No usable SG destination id in the CM specification means the destination cannot
                // be looked up, so the dummy record stands in for the SG data.
                if (sgmDestinationID == null) {
                    isDestValid = false;
                    sgDestinationInSG = makeDummyDestResponse();
                }
                else {
                    //Get the destination realtime status from SG Manager
                    try{
                        sgDestinationInSG = destResource.getSGResourceWithToken(destResource.buildSGDestPath(sgmGatewayID,sgmDestinationID), jwttoken);
                        LOG.debug("getDestByID() - output from SG : {}", ((sgDestinationInSG != null) ? sgDestinationInSG : ""));
                        
                        // in this case, the destination instance in SG is probably deleted, so a dummy destination is returned and marked invalid.
                        if(sgDestinationInSG == null || sgDestinationInSG.isEmpty()) {
                            LOG.error("In getDestByID() - getSGResourceWithToken() with sgId = {}, destId = {} returns empty result.", sgmGatewayID, sgmDestinationID);
                            sgDestinationInSG = makeDummyDestResponse();
                            isDestValid = false;
                        }
                    } catch(Exception e) {
                        LOG.error("In getDestByID() - getSGResourceWithToken() with sgId = {}, destId = {} failed with exception: {}", sgmGatewayID, sgmDestinationID, e.getMessage());
                        sgDestinationInSG = makeDummyDestResponse();
                        isDestValid = false;
                    }
                    
                    // The ACL check and the data-server lookup run only for destinations with real
                    // SG data. The dummy record's placeholder host would otherwise be matched
                    // against the rules.
                    if (isDestValid) {

                        //Add blocked by ACL field
                        try {
                            // Each of these two try blocks fails on its own, so an ACL error still
                            // lets the connection list be added. A failure only leaves that key
                            // out of the entry.
                            sgDestinationInCM.put("blockedByACL", isBlockedByACL(sgmGatewayObj, sgDestinationInSG, sgmGatewayID, jwttoken));
                        }
                        catch (Exception e) {
                            LOG.error("getDestByID() - Unable to check isBlockedByACL with exception:", e);
                        }
                        
                        try {
                            sgDestinationInCM.put("dataserver_connections", getDSConnectionsForDest(sgDestinationInCM.getString("id"), endPoint));
                            // gatewayID is written after the connection lookup in the same try
                            // block, so it is absent if getDSConnectionsForDest throws.
                            sgDestinationInCM.put("gatewayID", sgmGatewayID);
                        }
                        catch (Exception e) {
                            LOG.error("getDestByID() - Unable to get datasource connection list with exception:", e);
                        }
                    }
                }
                if (!isDestValid) {
                    // Invalid entries still carry the SG gateway id so callers can tell which
                    // gateway they belong to.
                    sgDestinationInCM.put("gatewayID", sgmGatewayID);
                }
                
                // For an invalid entry the dummy record has no "_id", so the merged destinationID
                // is null. deleteDestInstanceInSGServer turns that null into a 404.
                JsonObject mergedObj = mergeDestForResponse(sgDestinationInCM, sgDestinationInSG);
                
                if (!isDestValid) {
                    mergedObj.put("invalid", true);
                }
                else {
                    mergedObj.put("invalid", false);
                }
                
                if (mergedObj != null) {
                    resultDests.add(mergedObj);
                }
            }
        }
        
        return resultDests;
    }
    
    /**
     * Queries CM for the data-server connections linked to one CM destination. It reduces each
     * connection to just its id and defaultName, e.g. a connection {id:"c1", defaultName:"Sales",
     * ...} becomes {"id":"c1","defaultName":"Sales"}.
     */
    private JsonArray getDSConnectionsForDest(String id, EndpointProperty endPoint) throws Exception {
        JsonArray conns = new JsonArray();
        JsonObject dsConns = m_cmRequest.queryCMDSConForDestinations(id, endPoint);
        JsonArray dsConnsList = dsConns.getArray("objects");
        for (Object sgDestobj : dsConnsList) {
            JsonObject conn = (JsonObject)sgDestobj;
            JsonObject filteredItemsFromConn = new JsonObject();
            filteredItemsFromConn.put("id", conn.get("id"));
            filteredItemsFromConn.put("defaultName", conn.get("defaultName"));
            conns.add(filteredItemsFromConn);
        }
        LOG.debug("getDSConnectionsForDest() - return with conns {}", conns);
        return conns;
    }
    
    /**
     * Reads the SG destination id back out of the JSON written by constructSGSpecForCM, e.g.
     * specification "{\"destinationID\":\"d42\"}" returns "d42". It returns null for a null
     * object, a missing specification, unparsable JSON, or an empty destinationID. Only the last
     * two are logged.
     */
    protected String getDestIDFromCMDestObject(JsonObject sgDestinationInCM)  {
        String sgmDestinationID = null;
        if (sgDestinationInCM != null) {
            String destinationObjSpec = (String)sgDestinationInCM.get("specification");
            if (destinationObjSpec != null) {
                JsonObject specObj = parseJson(destinationObjSpec);
                if (specObj == null) {
                    LOG.error("getDestIDFromCMDestObject() - Stored spec in dest cm object is invalid.");
                    return null;
                }
                sgmDestinationID = (String)specObj.get("destinationID");
                if (StringUtils.isEmpty(sgmDestinationID)) {
                    LOG.error("getDestIDFromCMDestObject() - Stored spec is missing SGManager destinationID.");
                    return null;
                }
            }
        }
        return sgmDestinationID;
    }
    
    /**
     * Uses only the first CM object returned for the gateway store id. Unlike the other lookups
     * here, it throws instead of returning null. It does so when no object exists, when the
     * specification is empty or unparsable, and when gatewayID or securityToken is empty. Callers
     * can therefore read both keys without checks.
     */
    protected JsonObject getSGSpecificationInCM(String gatewayStoreID, EndpointProperty endPoint) throws Exception {
        
        JsonObject sgCMSpecJson = null;
        
        JsonArray sgParentArr  = m_cmRequest.queryCMForSGs(gatewayStoreID, endPoint).getArray("objects");
        
        if (sgParentArr != null && sgParentArr.size() > 0) {
            JsonObject sgParentObj = (JsonObject)sgParentArr.get(0);
            String gatewayObjSpec = (String)sgParentObj.get("specification");
            if (!StringUtils.isEmpty(gatewayObjSpec)) {
                sgCMSpecJson = parseJson(gatewayObjSpec);
            }
        }
        
        if (sgCMSpecJson == null) {
            LOG.error("getSGSpecificationInCM() - Unable to get specification in SG CM object.");
            throw new Exception("Unable to get gateway id and token.");
        }
        
        String sgmGatewayID = sgCMSpecJson.getString("gatewayID");
        String jwttoken_org = sgCMSpecJson.getString("securityToken");
        if (StringUtils.isEmpty(sgmGatewayID) || StringUtils.isEmpty(jwttoken_org)) {
            throw new Exception("The gateway id or token stored in cm is empty.");
        }
        
        LOG.debug("getSGSpecificationInCM() - return specification for gateway id {}", sgmGatewayID);
        
        return sgCMSpecJson;
    }
    
    // If return true, refuse datasource connection.
    protected boolean isBlockedByACL(JsonObject sgmGatewayObj, JsonObject sgDestinationInSG, String sgmGatewayID, String jwtToken) throws Exception {
        
        LOG.debug("isBlockedByACL() - is called with sgmGatewayObj={}, sgDestinationInSG={}, sgmGatewayID={}", sgmGatewayObj, sgDestinationInSG, sgmGatewayID);
        
        // A null gateway record also covers the case where fetching the gateway failed in
        // getDestByID.
        if (sgmGatewayObj == null) {
            LOG.debug("isBlockedByACL() - null json to get ACL for sgid {}. ACL is treated as blocked", sgmGatewayID);
            return true;
        }
        
        String destinationHost;
        String destinationPort = "";
        JsonObject connectionInfo = sgDestinationInSG.getObject("connection_info");
        
        // Without an on-premises host there is nothing to compare rules against, so the
        // destination is treated as blocked.
        if (connectionInfo == null || !connectionInfo.containsKey("OnPremHost")) {
            //It's blocked in this case
            return true;
        }
        destinationHost = connectionInfo.getString("OnPremHost");
        if (connectionInfo.containsKey("OnPremPort")) {
            Object onPremPort =  connectionInfo.get("OnPremPort");
            if(onPremPort != null){
                // The port may be stored as a number. String.valueOf makes 5432 into "5432" so it
                // compares with the string port in a rule. A missing or null port stays "".
                destinationPort = String.valueOf(onPremPort);
            }
        }       
        
        JsonObject acl = sgmGatewayObj.getObject("ACL");
        
        // An absent or empty ACL object counts as blocked.
        if (acl == null || acl.size() == 0) {
            LOG.info("isBlockedByACL() - ACL is null for SG id {}", sgmGatewayID);
            return true;
        }
        
        JsonArray allowArr = acl.getArray("allow");
        JsonArray denyArr = acl.getArray("deny");

        String hostnameInRule = null;
        String portInRule = null;
        
        LOG.debug("isBlockedByACL() - check deny entries: {}", denyArr);
        
        for (Object denyEntry : denyArr) {
            String denyEntryJson = (String)denyEntry;
            //It's blocked in this case.
            if(0 == denyEntryJson.compareToIgnoreCase("All:All") || 0 == denyEntryJson.compareToIgnoreCase(":")) 
                return true;
            
            if (StringUtils.isEmpty(denyEntryJson))
                return true;
            
            // An entry such as "db1:" also loses its empty trailing part and splits into one
            // element, so it blocks through the length check below.
            String[] hostport = denyEntryJson.split(":");
            if (hostport.length != 2)
                return true;
            
            hostnameInRule = hostport[0];
            portInRule = hostport[1];
            
            
            // In deny rules an empty host part does not match anything, while in allow rules below
            // it matches every host.
            if((0 == hostnameInRule.compareToIgnoreCase(destinationHost) || 0 == hostnameInRule.compareToIgnoreCase("All")) && 
                (StringUtils.isEmpty(portInRule) || 0 == portInRule.compareToIgnoreCase(destinationPort) || 0 == portInRule.compareToIgnoreCase("All")))
                return true;
        }
        
        LOG.debug("isBlockedByACL() - check allow entries: {}", allowArr);
        
        for (Object allowEntry : allowArr) {
            String allowEntryJson = (String)allowEntry;
            
            //One match can pass this ACl, we don't care if it matches with def rule here.
            if(0 == allowEntryJson.compareToIgnoreCase("All:All") || 0 == allowEntryJson.compareToIgnoreCase(":")) 
                return false;
            
            // A malformed allow entry returns blocked and stops the scan, so allow entries after
            // it are never tried.
            if (StringUtils.isEmpty(allowEntryJson))
                return true;
            
            String[] hostport = allowEntryJson.split(":");
            if (hostport.length != 2)

                return true;
            
            hostnameInRule = hostport[0];
            portInRule = hostport[1];
            
            if((StringUtils.isEmpty(hostnameInRule) || 0 == hostnameInRule.compareToIgnoreCase(destinationHost) || 0 == hostnameInRule.compareToIgnoreCase("All")) && 
                    (StringUtils.isEmpty(portInRule) || 0 == portInRule.compareToIgnoreCase(destinationPort) || 0 == portInRule.compareToIgnoreCase("All")))
                return false;
        }
        
        LOG.debug("isBlockedByACL() - return true.");
        
        return true;
    }
    
    /**
     * Variant of the listing that is limited to destinations which own a secure-key CM child. It
     * adds "secureKeyID" to each entry. Unlike getDestByID, destinations without a key, with an
     * unusable specification, or with a missing or failing SG record are skipped instead of
     * returned as invalid. An empty destStoreID selects the all-destinations attribute list for
     * the merge; otherwise the one-destination list is used.
     */
    public JsonObject getDestinationByIDWithSecurkey(SGDestinationsResource destResource, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {       
        JsonObject resultdata = new JsonObject();
        JsonArray resultDests = new JsonArray();

        JsonObject destinationListInCM = m_cmRequest.queryCMForDestinations(gatewayStoreID, destStoreID, endPoint);
        JsonArray sgDestCMlist = destinationListInCM.getArray("objects");
        
        // This throws when the gateway specification is incomplete, after the destination query
        // has already run.
        JsonObject gatewaySpecObj = getSGSpecificationInCM(gatewayStoreID, endPoint);
        
        String sgmGatewayID = (String)gatewaySpecObj.get("gatewayID");
        String securityToken = (String)gatewaySpecObj.get("securityToken");
        //Query the CM DB to get the destination list
        if (sgDestCMlist != null) {
            for (Object sgDestobj : sgDestCMlist) {
                final JsonObject sgDestJsonObj = (JsonObject) sgDestobj;
                // This is one CM query per destination, made before the SG call so that
                // destinations without keys never reach SG.
                String securekeyIDInCM = getSecurkeyStoreId(endPoint, sgDestJsonObj);
                if (securekeyIDInCM == null) {
                    LOG.debug("getDestinationByIDWithSecurkey - No secure key found for destination.");
                    continue;
                }
                
                // The key id is put on the CM object before merging so the merge can copy it into
                // the response.
                sgDestJsonObj.put("secureKeyID", securekeyIDInCM);
                String sgmDestinationID = getDestIDFromCMDestObject(sgDestJsonObj);
                
                if(StringUtils.isEmpty(sgmDestinationID)) {
                    LOG.debug("getDestinationByIDWithSecurkey - Stored spec is invalid.");
                    continue;
                }
                
                //Get the destination realtime status from SG Manager
                JsonObject sgDestinationInSG = new JsonObject();
                
                try{                    
                    // Unlike getDestByID, the header value is rebuilt from the stored token on
                    // every loop pass.
                    sgDestinationInSG = destResource.getSGResourceWithToken(destResource.buildSGDestPath(sgmGatewayID, sgmDestinationID), SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(securityToken));
                    if(sgDestinationInSG == null || sgDestinationInSG.isEmpty()) {
                        // the destination instance in SG is probably deleted, so it is skipped.
                        LOG.debug("In getDestinationByIDWithSecurkey() - getSGResourceWithToken() with sgId = {}, destId = {} returns empty result.", sgmGatewayID, sgmDestinationID);
                        continue;                       
                    }
                } catch(Exception e) {
                    LOG.error("getSGResourceWithToken() with sgId = {}, destId = {} failed with exception: {}", sgmGatewayID, sgmDestinationID, e.getMessage());
                    continue;
                }
               
                LOG.debug("getDestinationByIDWithSecurkey() - output from SG : {}", sgDestinationInSG);               
                JsonObject mergedObj;
                if (StringUtils.isEmpty(destStoreID)) {                    
                    mergedObj = mergeAllDestForResponseForDatasource(sgDestJsonObj, sgDestinationInSG);
                }
                else{
                    mergedObj = mergeOneDestForResponseForDatasource(sgDestJsonObj, sgDestinationInSG);
                }
                
                if(mergedObj != null) {
                    resultDests.add(mergedObj);
                }
            }
        }
        resultdata.put("data", resultDests);
        return resultdata;
    }

    /**
     * Returns the id of the first secure-key object under the CM destination. It returns null when
     * the destination has none, so callers use null as the no-key signal.
     */
    private String getSecurkeyStoreId(EndpointProperty endPoint, JsonObject sgDestJsonObj) throws Exception {
        String destinationCMid = (String)sgDestJsonObj.get("id");
        
        JsonObject securekeyInCM  = m_cmRequest.queryCMSecurekeyForDestinations(destinationCMid, endPoint);
        
        JsonArray CMSecurekey = securekeyInCM.getArray("objects");
        if (CMSecurekey == null || CMSecurekey.size() == 0) {
            return null;
        }
        JsonObject CMSecurekeyData = CMSecurekey.getObject(0);
        if (CMSecurekeyData == null) {
            return null;
        }
        return CMSecurekeyData.getString("id");
    }
    
    /**
     * All four merge helpers differ only in which CM attribute list they pass. Each one tags the
     * result as "gatewayDestination" and copies the SG "_id" into destinationID.
     */
    private JsonObject mergeDestForResponse(JsonObject cmJsonObj, JsonObject destJsonObj) {
        JsonObject result = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_DEST_RESPONSE,  destJsonObj, SG_ATTRIBUTES_FOR_DEST_RESPONSE);
        result.put("type", "gatewayDestination");
        result.put("destinationID", destJsonObj.get("_id"));

        return result;
    }
    
    /**
     * Used after a create, where the CM object is the one just returned from CM rather than one
     * read back from a query.
     */
    private JsonObject mergeDestForResponseAfterCreate(JsonObject cmJsonObj, JsonObject destJsonObj) {
        JsonObject result = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_DEST_RESPONSE_AFTER_CREATE,  destJsonObj, SG_ATTRIBUTES_FOR_DEST_RESPONSE);
        result.put("type", "gatewayDestination");
        result.put("destinationID", destJsonObj.get("_id"));

        return result;
    }
    
    private JsonObject mergeAllDestForResponseForDatasource(JsonObject cmJsonObj, JsonObject destJsonObj) {
        JsonObject result = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_ALL_DEST_DATASOURCE_RESPONSE,  destJsonObj, SG_ATTRIBUTES_FOR_DEST_RESPONSE);
        result.put("type", "gatewayDestination");
        result.put("destinationID", destJsonObj.get("_id"));

        return result;
    }
    
    private JsonObject mergeOneDestForResponseForDatasource(JsonObject cmJsonObj, JsonObject destJsonObj) {
        JsonObject result = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_ONE_DEST_DATASOURCE_RESPONSE,  destJsonObj, SG_ATTRIBUTES_FOR_DEST_RESPONSE);
        result.put("type", "gatewayDestination");
        result.put("destinationID", destJsonObj.get("_id"));

        return result;
    }
    
    protected JsonObject makeDummyDestResponse() {
        JsonObject dummyResp = new JsonObject();
        
        dummyResp.put("status", "DISABLED");
        dummyResp.put("port", 0);
        dummyResp.put("hostname", null);
        JsonObject conndummy = new JsonObject();
        
        conndummy.put("OnPremHost", "xxx");
        conndummy.put("OnPremPort", 0);
        conndummy.put("sni", "");
        conndummy.put("Password","");
        
        dummyResp.put("connection_info",conndummy);
        dummyResp.put("created_at", null);
        
        return dummyResp;
    }
    
    @Override
    public ArrayList<String> getMissingKeysPost(JsonObject objectIn) {
      // Checks the create body against the three keys in SG_POST_REQUIRED_ENTRIES.
      return getMissingKeys(objectIn, SG_POST_REQUIRED_ENTRIES);   
    }
    
    /**
     * Creation order: reject a duplicate defaultName with 409, load the gateway connection info,
     * and generate a client certificate. Then create the destination in SG with that certificate,
     * fetch and encrypt the SG certificate, and only then write the CM destination and its secure
     * key. Returns 200 with the merged entry under "data", 404 if the gateway info is missing, or
     * the SG error status.
     */
    public Response createDestination(ContentManager trustedCM,
                                      SGDestinationsResource destResource,
                                      JsonObject objectIn,
                                      String gatewayStoreID,
                                      EndpointProperty endPoint) throws Exception {
        LOG.info("createDestination() - is called.");
        JsonObject resultdata = new JsonObject();
        JsonArray resultDest = new JsonArray();

        Boolean itemExists = checkifItemExists(objectIn, gatewayStoreID, endPoint);
        
        if (itemExists) {
            resultdata.put("errorMessage", "cmDuplicateName");
            return Response.status(Response.Status.CONFLICT).entity(resultdata).type("application/json").build();
        }
        
        // getSGListFromCM is expected to return the gateway entries with gatewayID and
        // securityToken; only the first entry is used.
        JsonArray gatewayConnectionInfo = getSGListFromCM(gatewayStoreID, endPoint);
        if (gatewayConnectionInfo != null) {
            JsonObject gatewaySpec = (JsonObject)gatewayConnectionInfo.get(0);
            String gId = gatewaySpec.getString("gatewayID");
            String securityToken = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(gatewaySpec.getString("securityToken"));

            // generate the certificate and create the destination in SG Manager with it
            SecureGatewayDestinationCertificate caCert = generateCertificate();
            JsonArray certArray = caCert.getCertArray();
            Response destinationSGResp = createDestinationInSGServer(destResource, objectIn, gId, securityToken, certArray);

            if (destinationSGResp.getStatus() >= 400) {
                int respstatus = destinationSGResp.getStatus();
                LOG.error("createDestination() - Secure gateway destination instance was not created in SG manager, status code: {}", respstatus);
                // An SG 401 is reported as 500, so an SG token rejection is not shown to the
                // caller as the caller's own authentication failure.
                if (respstatus == 401) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                }
                else {
                    try {
                        // Response.status(int) can throw for a code it does not accept; that case
                        // falls back to 500.
                        return Response.status(respstatus).build();
                    }
                    catch (Exception e) {
                        LOG.error("createDestination() - failed to with status {}, return 500, exception: ", respstatus, e);
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                    }
                }
            }
            JsonObject jsonDesSGResponse = (JsonObject)destinationSGResp.getEntity();
            LOG.info("createDestination() - createDestinationInSGServer succeed.");
            // build the CM specification from the SG response.
            String desSpec = constructSGSpecForCM(jsonDesSGResponse);
            
            if (desSpec != null && !desSpec.isEmpty()){
                JsonObject cMDestObject;
                try {
                    // create encoded cert first because if creating cert fails then we don't need to create CM object in CM DB
                    String encodedCert = createEncodedCertForCM(destResource, securityToken, gId, caCert, jsonDesSGResponse.getString("_id"));
                    // If anything here throws, the destination already exists in SG. The caller
                    // gets 500, but no SG cleanup is attempted.
                    cMDestObject = createCMDestinationObjects(trustedCM, objectIn, gatewayStoreID, endPoint, desSpec, encodedCert);
                }
                catch (Exception e) {
                    LOG.error("createDestination() - failed to with exception, return 500, exception: ", e);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                }
                JsonObject mergedObj = mergeDestForResponseAfterCreate(cMDestObject, jsonDesSGResponse);
                if (mergedObj != null) {
                    resultDest.add(mergedObj);
                }
                resultdata.put("data", resultDest);
            }
            else {
                resultdata.put("error", "Specification property of desitnation is invalid");
                LOG.error("Stored spec is invalid");
                return Response.status(Response.Status.BAD_REQUEST).entity(resultdata).build();
            }
            // The success response is built inside this branch, so reaching the final return means
            // the gateway info was null.
            return Response.status(Response.Status.OK).entity(resultdata).type("application/json").build();

        }
        else {
            resultdata.put("error", "failed to get gateway connection info");
        }
        return Response.status(Response.Status.NOT_FOUND).entity(resultdata).type("application/json").build();
    }

    /**
     * The destination object is created before its key because the key is added as a child of the
     * destination's id.
     */
    private JsonObject createCMDestinationObjects(ContentManager trustedCM, JsonObject objectIn, String gatewayStoreID, EndpointProperty endPoint, String desSpec, String encodedCert) throws Exception {
        // create the destination object in CM
        JsonObject cMDestObject = createDestInCM(objectIn, gatewayStoreID, endPoint, desSpec);
        // upload cert in CM
        createSecureKeyInCM(trustedCM, endPoint, cMDestObject, encodedCert);
        return cMDestObject;
    }

    /**
     * Adds one child object of type "secureKey", whose data is the encrypted certificate string,
     * under the CM destination. The "fail" action is passed to the add call. Any failure is
     * rethrown unchecked, which ends up in createDestination's catch and a 500.
     */
    private void createSecureKeyInCM(ContentManager trustedCM, EndpointProperty endPoint, JsonObject cMDestObject, String encodedCert) throws Exception {
        LOG.info("createSecureKeyInCM() - is called.");
        try {
            JsonObject destCMKeysData = new JsonObject();
            destCMKeysData.put("data", encodedCert);
            destCMKeysData.put("type", "secureKey");

            JsonArray destCMKeysDataArray = new JsonArray();
            destCMKeysDataArray.add(destCMKeysData);
            
            String parentSP = PathBuilder.fromId(cMDestObject.getString("id"));
            trustedCM.add(parentSP, destCMKeysDataArray,"fail",endPoint);
        }
        catch (Exception ex) {
            LOG.error("createSecureKeyInCM() - failed with exception.", ex);
            throw new RuntimeException(ex);
        }
        LOG.info("createSecureKeyInCM() - finish.");
    }

    /**
     * Downloads the SG certificate for the destination and adds it as trusted to the locally
     * generated credentials. It then serializes the credentials, Base64-encodes the bytes, and
     * encrypts the text with the resource's secure-key encryption. The returned string is what is
     * stored in the CM secure key. The stream is closed by try-with-resources even if adding the
     * certificate throws.
     */
    protected String createEncodedCertForCM(SecureGatewayBaseResource sgResource, String securitytoken, String gatewayID, SecureGatewayDestinationCertificate caCert, String destID) throws Exception,IOException,TlsCredentialsException {
        LOG.info("createEncodedCertForCM() - is called.");
        try (InputStream certificateAsInputStream = sgResource.getSGResourceAsStreamWithToken(sgResource.buildSGDestCertPath(gatewayID, destID), securitytoken)) {
            caCert.addAsTrustedCertificate(certificateAsInputStream);
        }
        byte[] serializedCert = caCert.serializeCert();
        String encodedCert = Base64.getEncoder().encodeToString(serializedCert);
        String encCertData = sgResource.encryptSecureKey(encodedCert);
        LOG.info("createEncodedCertForCM() - finish.");
        return encCertData;
    }

    /**
     * Writes only the specification and the defaultName to CM; host and port live only in SG.
     * Exceptions are logged and swallowed, so a failure returns null instead of throwing.
     */
    private JsonObject createDestInCM(JsonObject objectIn, String gatewayStoreID, EndpointProperty endPoint, String desSpec) {
        
        LOG.info("createDestInCM() - is called.");
        
        JsonObject cMDestObject = null;
        
        try {
            JsonObject destCMData = new JsonObject();
            destCMData.put("specification", desSpec);
            destCMData.put("defaultName", objectIn.getString("defaultName"));
            cMDestObject = createCMDestObject(PathBuilder.fromId(gatewayStoreID), destCMData, endPoint);
            LOG.info("createDestInCM() - succeed.");
        }
        catch (Exception ex) {
            LOG.error("createDestInCM() - exception occurred.", ex);
        }
        return cMDestObject;
    }
    /**
     * Queries the gateway's "gatewayDestination" children for one whose defaultName equals the
     * requested name. Any hit at all counts as a duplicate.
     */
    private Boolean checkifItemExists(JsonObject objectIn, String gatewayStoreID, EndpointProperty endPoint) throws Exception {
        Boolean itemExists = false;  
        JsonArray cmOptions = new JsonArray();
        cmOptions.add("defaultName");  
        String destinationSP = new PathBuilder().id(gatewayStoreID).children("gatewayDestination").beginOrGroup().equalsTo(
                "@defaultName", objectIn.getString("defaultName")).endGroup().toString();
        JsonObject existingItems = m_cmRequest.cm.query(destinationSP, cmOptions, null, false, endPoint);
        JsonArray data = (JsonArray)existingItems.get("objects");
        if (data.size() > 0) {           
            itemExists = true;
        }
        
        return itemExists;
        
    }
    /**
     * For example, an SG reply with _id "d42" yields the specification {"destinationID":"d42"}.
     */
    private String constructSGSpecForCM(JsonObject sgDesJson){
        JsonObject specForCm = new JsonObject();
        specForCm.put("destinationID", sgDesJson.getString("_id"));
        return specForCm.toString();
    }
    
    /**
     * The endpoint sent to CM is a fixed POST /securegateways property, not the endpoint argument.
     * The "fail" update action is passed with the create.
     */
    private JsonObject createCMDestObject(String parentPath, JsonObject objectIn, EndpointProperty endpoint) throws Exception {
        String type = "gatewayDestination";
        String updateAction = "fail";
        EndpointProperty endPoint = new EndpointProperty("POST", "/securegateways");

        return m_cmRequest.createCMObject(parentPath, type, updateAction, objectIn, endPoint);
    }
    
    /**
     * Maps the create body to the SG payload: defaultName becomes desc and host becomes ip, while
     * port is passed as given. TLS is fixed to mutual auth, and the generated certificate array
     * goes in serverCert. Client TLS is disabled and there are no IP rules. A null destination id
     * makes buildSGDestPath produce the collection path used for the POST.
     */
    protected Response createDestinationInSGServer(SGDestinationsResource destResource, JsonObject objectIn, String gatewayID, String jwttoken, JsonArray certArray) throws Exception {
        JsonObject createDestPayload = new JsonObject();
        createDestPayload.put("serverCert", certArray);
        createDestPayload.put("desc", objectIn.getString("defaultName") );
        createDestPayload.put("ip", objectIn.getString("host"));
        createDestPayload.put("port", objectIn.get("port"));
        createDestPayload.put("clientPort", null);
        createDestPayload.put("protocol", "TLS");
        createDestPayload.put("ipRules", new JsonArray());
        createDestPayload.put("enable_client_tls", false);
        createDestPayload.put("client_tls", "mutualauth");
        createDestPayload.put("sni", "");
        createDestPayload.put("timeout", 0);
        createDestPayload.put("compressData", true);
        createDestPayload.put("tls", "mutualauth");
        
        Response resp =  destResource.postSGResource(destResource.buildSGDestPath(gatewayID, null), createDestPayload, jwttoken);
        
        return resp;
    }
    
    /**
     * Only the first CM destination found is updated. SG is updated first; if SG answers 400 or
     * above, that response is returned and CM is left unchanged. Afterwards only defaultName is
     * copied into CM, because host, port and enabled are kept in SG alone. It throws when the
     * destination is not in CM or has no stored SG id.
     */
    public Response updateDestination(SGDestinationsResource destResource, JsonObject objectIn, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {
        //Query the CM DB to get the destinationID
        JsonObject destinationListInCM = m_cmRequest.queryCMForDestinations(gatewayStoreID, destStoreID, endPoint);
        JsonArray sgDestCMlist = destinationListInCM.getArray("objects");
        String sgmDestinationID = null;
        if (sgDestCMlist != null && sgDestCMlist.size() > 0) {
             JsonObject sgDestInCM = destinationListInCM.getArray("objects").getObject(0); 
             sgmDestinationID = getDestIDFromCMDestObject(sgDestInCM);
             if (sgmDestinationID == null) {
                 LOG.error("updateDestination() - The destination id stored in cm is empty. Unable to update destination. ");
                 throw new Exception ("The destination id stored in cm is empty. Unable to update destination.");
             }
             
             //Query the CM DB to get the gatewayID and securityToken of SG
             JsonObject sgCMSpecJson  = getSGSpecificationInCM(gatewayStoreID, endPoint);
             String sgmGatewayID = sgCMSpecJson.getString("gatewayID");
             String jwttoken_org = sgCMSpecJson.getString("securityToken");
             String securityToken = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken_org);
             Response response = updateDescInstanceInSGServer(destResource, objectIn, sgmGatewayID, sgmDestinationID, securityToken);            
             if (response.getStatus() >= 400) {
                 LOG.error("updateDestination() - Failed to update dest instance in SG server, status code: {}", response.getStatus());
                 return response;
             }
             LOG.info("updateDestination() - Updated dest instance in SG server.");
             
             try{
                JsonObject data = new JsonObject();
                
                 if(objectIn.containsKey("defaultName")){
                     data.put("defaultName", objectIn.getString("defaultName"));
                 }
                 String type = "gatewayDestination";
                 // An update body without defaultName still triggers a CM update, with an empty
                 // data object.
                 m_cmRequest.update(destStoreID, type, data, endPoint);
                
                LOG.debug("updateDestination() - Updated dest cm object with dest store id {}.", destStoreID);
           }catch(Exception ex){
                LOG.error("In updateDestination() - exception occurred.", ex);
                throw ex;
           }
           
           return response;

        }
        LOG.debug("updateDestination() - Unable to find dest cm object with sgid={}, destid={}.", gatewayStoreID, destStoreID);
        
        throw new Exception("Unable to find specified destination in CM.");
    }
    
    /**
     * Sends only the keys present in the body, so omitted fields keep their SG values. For
     * example, {"port":1521} yields the payload {"port":1521}. defaultName maps to desc and host
     * maps to ip.
     */
    protected Response updateDescInstanceInSGServer(SGDestinationsResource destResource, JsonObject objectIn, String gatewayID, String destID, String jwttoken) throws Exception {
        JsonObject updateDestinationPayload = new JsonObject();
        
        if (objectIn.containsKey("defaultName")) {
            updateDestinationPayload.put("desc", objectIn.getString("defaultName"));
          }
        if(objectIn.containsKey("enabled")){
            updateDestinationPayload.put("enabled", objectIn.getBoolean("enabled"));
        }
        if(objectIn.containsKey("host")){
            updateDestinationPayload.put("ip", objectIn.getString("host"));
        }
        if(objectIn.containsKey("port")){
            updateDestinationPayload.put("port", objectIn.get("port"));
        }
       
        Response resp =  destResource.putSGResource(destResource.buildSGDestPath(gatewayID, destID), updateDestinationPayload, jwttoken);
        
        return resp;
    }
    
    /**
     * Deletion is permission-checked first (403), then done in SG, then in CM. A CM delete runs
     * only after SG answers below 300. If SG fails, its response is returned and the CM object
     * stays. A CM delete count of 0 after a successful SG delete gives 500.
     */
    public Response deleteDestination(SGDestinationsResource destResource, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {       

        //check Write and delete permissions
        if(!hasPermissionsToDelete(destStoreID, endPoint)){
            //User doesn't have permissions to delete
            JsonObject noPemission = new JsonObject();
            noPemission.put("errorMessage", "CM-REQ-4012 You do not have the appropriate permissions to update or delete the object \"/Directory/Norbevia\" or a related object.");
            return Response.status(Response.Status.FORBIDDEN).entity(noPemission).type("application/json").build();
        }
        
        //Delete the destination instance in SG server
        Response response = deleteDestInstanceInSGServer(destResource, gatewayStoreID, destStoreID, endPoint);
        
        if (response.getStatus() < 300) {
            LOG.info("The deletion in the SGManager succeed, now delete the entry in CM.");
            //Delete the destination instance in CM
            Long ret = m_cmRequest.deleteObject(destStoreID, endPoint);     
            if (ret > 0) {
                return Response.status(Response.Status.NO_CONTENT).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        
        return response;
    }
    
    /**
     * Resolves the SG gateway and destination ids through getDestByID, which also gives 404 for
     * null ids, a result count other than one, or an invalid destination whose destinationID is
     * empty.
     */
    protected Response deleteDestInstanceInSGServer(SGDestinationsResource destResource, String gatewayStoreID, String destStoreID, EndpointProperty endPoint) throws Exception {
        if ((gatewayStoreID==null) || (destStoreID==null)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
      //Get gateway ID, destination ID and securityToken of the destination. Transfer securityToken.
        JsonArray destArr = getDestByID(destResource, gatewayStoreID, destStoreID, endPoint);
        String sgmDestinationID, sgmGatewayID, securityToken;
        if (destArr == null || destArr.size() != 1){
            return Response.status(Response.Status.NOT_FOUND).build();
        } else{
            JsonObject cmSGDestinationObj = (JsonObject)destArr.get(0);
            sgmGatewayID = cmSGDestinationObj.getString("gatewayID");
            // The gateway specification is read a second time here because the merged entry
            // carries gatewayID but not the token.
            JsonObject sgCMSpecJson = getSGSpecificationInCM(gatewayStoreID, endPoint);
            securityToken = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(sgCMSpecJson.getString("securityToken"));
            sgmDestinationID = cmSGDestinationObj.getString("destinationID");
            if (StringUtils.isEmpty(sgmDestinationID)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }

        return destResource.deleteSGResource(destResource.buildSGDestPath(sgmGatewayID, sgmDestinationID) , securityToken);
    }
    
    /**
     * Replaces only the data of an existing secure-key object; the object's id and parent stay the
     * same. Failures are rethrown unchecked.
     */
    protected void updateSecureKeyInCM(ContentManager trustedCM, EndpointProperty endPoint, String encodedCert, String secureKeyID) throws Exception {
        LOG.info("updateSecureKeyInCM() - is called.");
        try {
            JsonObject destCMKeysData = new JsonObject();
            destCMKeysData.put("data", encodedCert);
            trustedCM.update(secureKeyID, "secureKey", destCMKeysData,endPoint);
        }
        catch (Exception ex) {
            LOG.error("updateSecureKeyInCM() - failed with exception.", ex);
            throw new RuntimeException(ex);
        }
        LOG.info("updateSecureKeyInCM() - finish.");
    }
    
    /**
     * Replaces the destination's server certificate in SG by sending a payload that holds only
     * serverCert. The configuration property is read on each call, with 0 as its default.
     */
    public Response uploadCertInSGServer(SecureGatewayResource sgResource, String gatewayID, String destID, String jwttoken, JsonArray certArray) throws Exception {
        JsonObject updateDestPayload = new JsonObject();
        
        int expdays = ConfigurationPropertyFactory.getInstance().getIntProperty("SG.dev.certExpireInDays", 0).get();
        if(expdays == 399){//FOR TESTING only: don't upload the cert
          LOG.debug("uploadCertInSGServer - for testing: don't upload the cert, so that the moser connection will fail.");          
          return Response.status(Response.Status.OK).build();
        }
        
        updateDestPayload.put("serverCert", certArray);
        Response resp =  sgResource.putSGResource(sgResource.buildSGDestPath(gatewayID,destID), updateDestPayload, jwttoken);
        
        return resp;
        
    }
    
    /*
     * return the json object of sg info with destinationID from securekey cm object. 
     * return null if failed.
     */
    protected JsonObject getSGDestInfoFromParents(String securekeyID, EndpointProperty endPoint) throws Exception{
        
        JsonObject parentObjDest = getParentSpecAndId(securekeyID, endPoint);
        if (parentObjDest == null){
            LOG.error("getSGDestInfoFromParents - The parent info of securekey object is empty. Unable to update cert.");
            return null;
        }
        
        String destStoreId = (String)parentObjDest.get("id");
        JsonObject sgDestInfoObj = getSpecJsonFromCMObj(parentObjDest);
        if (StringUtils.isBlank(destStoreId) || sgDestInfoObj == null || StringUtils.isBlank(sgDestInfoObj.getString("destinationID"))){
            LOG.error("getSGDestInfoFromParents - The destination store id or specification is empty when query the parent of securekey object. ");
            return null;
        }
        
        JsonObject parentObjSG = getParentSpecAndId(destStoreId, endPoint);
        if (parentObjSG == null){
            return null;
        }
        JsonObject sgInfoObj = getSpecJsonFromCMObj(parentObjSG);
        if(sgInfoObj == null || StringUtils.isBlank(sgInfoObj.getString("gatewayID")) || StringUtils.isBlank(sgInfoObj.getString("securityToken"))){
            LOG.error("getSGDestInfoFromParents - The gateway id or jwt token is empty when query the parent of destination object. ");
            return null;
        }
        
        // Destination keys are copied over the gateway specification, so one object holds
        // gatewayID, securityToken and destinationID. On a shared key the destination's value
        // wins.
        sgInfoObj.putAll(sgDestInfoObj);
        LOG.debug("getSGDestInfoFromParents - return with gatewayID = {}, destinationID = {}", sgInfoObj.getString("gatewayID"), sgInfoObj.getString("destinationID"));
        return sgInfoObj;
        
    }
    
    /**
     * Rotates a destination's certificate from its secure-key store id. It makes new credentials,
     * uploads their certificate array to SG, then downloads the SG certificate, encrypts the
     * result and overwrites the CM key. It returns the stored string, or null on any failure.
     * Because SG is updated first, a failure after the upload leaves SG holding the new
     * certificate while CM keeps the old key data.
     */
    public String updateCertForDestination(SecureGatewayResource sgResource, String securekeyID, EndpointProperty endPoint, ContentManager trustedCM) throws Exception {
        
        // The certificate is generated before the CM lookups, so it is also created when those
        // lookups return null.
        SecureGatewayDestinationCertificate caCert = generateCertificate();        
        JsonObject sgDestInfo = getSGDestInfoFromParents(securekeyID, endPoint);

        if(sgDestInfo == null){
            LOG.error("updateCertForDestination - The gateway or destination info for the securekey object is empty. Unable to update cert.");
            return null;
        }
        
        String destId = sgDestInfo.getString("destinationID");
        String gatewayId = sgDestInfo.getString("gatewayID");
        String jwtToken = sgDestInfo.getString("securityToken");
        String securityToken = SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwtToken);

        //Upload the new cert.
        Response response = uploadCertInSGServer(sgResource, gatewayId, destId, securityToken, caCert.getCertArray());
        if(response.getStatus() >= 400){
            LOG.error("updateCertForDestination - Failed to uploadCertInSGServer, return code {}", response.getStatus());
            return null;
        }
        
        try {
            String encodedCert = createEncodedCertForCM(sgResource, securityToken, gatewayId,caCert,destId);
            updateSecureKeyInCM(trustedCM, endPoint, encodedCert, securekeyID);
            LOG.info("updateCertForDestination() - finish.");
            return encodedCert;
        }
        catch (Exception e) {
            LOG.error("updateCertForDestination - failed to download trusted cert from SG server with exception: ", e);
            return null;
        }
    }
    
    
    /**
     * Returns the first parent of the first object the query finds, or null if there is no object
     * or no parent. Callers read "id" and the specification from the returned object.
     */
    protected JsonObject getParentSpecAndId(String storeID, EndpointProperty endPoint) throws Exception {
        JsonObject res = m_cmRequest.queryParentWithSpecAndId(storeID, endPoint);
        JsonArray jsonObjs = res.getArray("objects");
        if (jsonObjs == null || jsonObjs.size() == 0){
            LOG.error("getParentSpecAndId - Get empty result when query the parent of current object {}.", storeID);
            return null;
        }
        JsonObject cmResult = jsonObjs.getObject(0);
        JsonArray parentArr = cmResult.getArray("parent");
        if (parentArr == null || parentArr.size() == 0){
            LOG.error("getParentSpecAndId - The parent info is empty when query the parent of current object {}.", storeID);
            return null;
        }
        return parentArr.getObject(0);
    }
    
    /**
     * New client TLS credentials are made per call, and generateCertificates must run before
     * getCertArray or serializeCert is used. That is why callers always take the certificate from
     * this method.
     */
    protected SecureGatewayDestinationCertificate generateCertificate() throws Exception {
        ClientTlsCredentials mutualAuthClientTlsCredentials = ClientTlsCredentials.newClientTlsCredentials();
        SecureGatewayDestinationCertificate caCert = new SecureGatewayDestinationCertificate(mutualAuthClientTlsCredentials);
        caCert.generateCertificates();
        return caCert;
    }

   
}
