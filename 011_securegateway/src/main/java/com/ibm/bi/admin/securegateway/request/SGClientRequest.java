/*
 * Looks up a gateway's record for a given ID through the inherited getSGListFromCM, then calls the
 * gateway service through an SGClientResource with an authorization header built from that
 * record's security token. It offers two operations, a client latency test and a client log fetch.
 * Each returns an object whose "data" key holds an array of zero or one result.
 */
package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.resources.SGClientResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SGClientRequest extends SGRequest {
    public SGClientRequest(CMRequest cmreq) {
        super(cmreq);
    }

    private static final Logger LOG = LoggerFactory.getLogger(SGClientRequest.class);

    /**
     * Only the first entry of the gateway list is used. A null or empty list skips the remote call
     * and yields {"data": []}. Any exception while reading the entry or calling the resource is
     * logged and rethrown unchanged.
     */
    public JsonObject checkClientLatency(SGClientResource clientResource, String sgID, String clientID, EndpointProperty endPoint) throws Exception {
        JsonObject resultdata = new JsonObject();
        JsonArray testResults = new JsonArray();

        JsonArray gwcmlist = getSGListFromCM(sgID, endPoint);

        if (gwcmlist != null && gwcmlist.size() > 0) {
            try
            {
                JsonObject jsonobj = (JsonObject) gwcmlist.get(0);                
                LOG.debug("checkClientLatency() - gwcm object = {}", (jsonobj != null ? jsonobj.getString("gatewayID") : "null"));

                String jwttoken = jsonobj.getString("securityToken");
                String host = jsonobj.getString("host");
                long port = jsonobj.getLong("port");
                String gatewayID = jsonobj.getString("gatewayID");
                // The test path is built from the record's host, port and gateway ID plus the
                // caller's clientID, and the header from the record's token.
                JsonObject testResult = clientResource.getSGCloudResourceWithToken(clientResource.buildDestLatencyTestPath(host, port, gatewayID, clientID), SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken));
                LOG.debug("checkClientLatency() - output : {}", (testResult != null ? testResult: "null"));
                // A null result from the resource is left out, so "data" stays empty rather than
                // holding null.
                if (testResult != null) {
                    testResults.add(testResult);
                }
            }
            catch (Exception e)
            {
                LOG.debug("checkClientLatency() - Exception occurred", e);
                throw e;            
            }
        }
        
        resultdata.put("data", testResults);        
        return resultdata;
    }
    
    
    public JsonObject getClientLogs(SGClientResource clientResource, String sgID, String clientID, EndpointProperty endPoint) throws Exception {
        JsonObject resultdata = new JsonObject();
        JsonArray clientLogs = new JsonArray();
        // These start empty, so a missing or empty gateway list falls through to the check below
        // and throws.
        String jwttoken = "";
        String gatewayID = "";

        JsonArray gwcmlist = getSGListFromCM(sgID, endPoint);
        if (gwcmlist != null && gwcmlist.size() > 0) {
            JsonObject jsonobj = (JsonObject) gwcmlist.get(0);
            jwttoken = jsonobj.getString("securityToken");
            gatewayID = jsonobj.getString("gatewayID");
        }
        // StringUtils.isEmpty is true for both null and "", so a record lacking either field fails
        // the same way as no record at all.
        if (StringUtils.isEmpty(jwttoken) || StringUtils.isEmpty(gatewayID)) {
            LOG.debug("getClientLogs - Uable to find jwt token or gateway ID {} in CM for given gateway {}.", gatewayID, sgID);
            throw new Exception("Unable to find jwt token or gateway ID for given gateway.");
        }
        
        // The logs are fetched for the whole gateway; only the entry keyed by clientID is kept
        // below.
        JsonObject logsResult = clientResource.getSGResourceWithToken(clientResource.buildClientLogsPath(gatewayID), SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken));
        LOG.debug("getClientLogs() - output : {}", (logsResult != null ? logsResult: "null"));
        // A null or empty result, or no entry for the client, is not an error and gives {"data":
        // []}.
        if (logsResult != null && !logsResult.isEmpty()) {
            JsonObject clogObj = logsResult.getObject(clientID);
            if (clogObj != null && !clogObj.isEmpty()) {
                clientLogs.add(clogObj);                
            } else {
                LOG.debug("getClientLogs() - No logs for client {}", clientID);
            }
        } else {
            LOG.debug("getClientLogs() - No logs for client {}", clientID);
        }     
        
        resultdata.put("data", clientLogs);        
        return resultdata;
    }

}
